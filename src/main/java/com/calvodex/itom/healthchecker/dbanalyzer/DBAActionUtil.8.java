package com.calvodex.itom.healthchecker.dbanalyzer;

import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.AlterTableQueryImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.OutputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.postgresql.copy.CopyManager;
import org.postgresql.core.BaseConnection;

public class DBAActionUtil {

    private static Logger logger = Logger.getLogger("dbanalyzer");
    private DBAParams dbaParams;

    private boolean takeBackup(String tableName) {
        logger.log(Level.INFO, "Entered into takeBackup for table [{0}]", tableName);
        // The timestamp carries no year and is second-granular, so two calls within the same
        // second share one directory; each call for a table list computes its own name, so tables
        // in one takeBackup(List) pass can land in different directories.
        String backupDir = DBAConstants.SERVER_HOME + "Patch" + File.separator + "DBAnalyzer" + File.separator + "DBAnalyzer_Cleanup_" + new SimpleDateFormat("MMMd_HHmmss").format(new Date()) + File.separator;
        boolean status = false;
        try {
            List<String> childTables;
            // The referring FK lookup runs twice; a null result means no table refers to this one,
            // and only the table itself is then backed up.
            if (MetaDataUtil.getReferringForeignKeyDefinitions(tableName) != null) {
                childTables = DBAUtil.getAllChildTables(MetaDataUtil.getReferringForeignKeyDefinitions(tableName));
            } else {
                childTables = new ArrayList<String>();
            }
            logger.log(Level.INFO, "childTables :: {0}", childTables);
            // The parent table is appended last, so child tables referencing it are backed up
            // before it; a child reached through several paths may appear more than once, which
            // the per-file exists check turns into a single backup.
            childTables.add(tableName);
            if (!new File(backupDir).exists()) {
                logger.log(Level.INFO, "Going to take create backup directory :: {0}", new File(backupDir).mkdirs());
                // The system property is set only when this call created the directory, so it
                // holds the directory of the most recent call that found its directory absent.
                System.setProperty("DBAnalyzer_Cleanup_Dir", backupDir);
            }
            if (dbaParams.isPgSQLDB) {
                status = takeBackupPgSQL(childTables, backupDir);
            } else {
                status = takeBackupMSSQL(childTables, backupDir);
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Error while taking backup ", ex);
            status = false;
        }
        return status;
    }

    /**
     * Returns false on the first failing table; tables before it keep their files and tables after
     * it are not attempted.
     */
    private boolean takeBackupPgSQL(List<String> tables, String backupDir) {
        logger.log(Level.INFO, "Entered for {0}", tables);
        try {
            CopyManager copyManager = new CopyManager((BaseConnection) dbaParams.connection);
            for (String tableName : tables) {
                String filePath = backupDir + tableName + ".txt";
                File file = new File(filePath);
                // An existing file is left untouched and counted as success, so a table already
                // backed up in this directory is not copied again.
                if (!file.exists()) {
                    logger.log(Level.INFO, "Going to take backup for table [{0}] in file :: {1}", new Object[]{tableName, filePath});
                    OutputStream outputStream = new FileOutputStream(filePath);
                    // The table name is concatenated into the COPY command, so it must be a plain
                    // identifier as known to the metadata.
                    String copyQuery = "COPY " + tableName + " TO STDOUT";
                    copyManager.copyOut(copyQuery, outputStream);
                    // The stream is closed only on the success path; if copyOut throws, the file
                    // stays open and may hold a partial copy that later calls will skip as already
                    // present.
                    outputStream.close();
                }
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Error while taking backup ", ex);
            return false;
        }
        return true;
    }

    /**
     * Writes each row as comma-joined column strings with no quoting, so values containing commas
     * or newlines cannot be split back reliably, and a null column is written as the text null.
     */
    private boolean takeBackupMSSQL(List<String> tables, String backupDir) {
        logger.log(Level.INFO, "Entered for {0}", tables);
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {

            for (String childName : tables) {
                logger.log(Level.INFO, "Going to take backup for table {0}", childName);
                String query = "SELECT * FROM " + childName;
                // A new statement is prepared for every table while only the last statement and
                // result set are closed in the finally block below.
                ps = dbaParams.connection.prepareStatement(query);
                // The query runs even when the backup file already exists, in which case its rows
                // are simply discarded.
                rs = ps.executeQuery();
                File file = new File(backupDir + childName + ".txt");
                if (!file.exists()) {
                    FileWriter writer = new FileWriter(file);
                    try {
                        int columnCount = rs.getMetaData().getColumnCount();
                        while (rs.next()) {
                            for (int i = 1; i <= columnCount; i++) {
                                writer.append(rs.getString(i));
                                if (i < columnCount) {
                                    writer.append(",");
                                }
                            }
                            writer.append("\n");
                        }
                        logger.log(Level.INFO, "Backup completed for table {0}", childName);
                    } finally {
                        try {
                            if (writer != null) {
                                writer.close();
                            }
                        } catch (Exception ex) {
                            logger.log(Level.INFO, "Exception while closing FileWriter ", ex);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Error while taking backup ", ex);
            return false;
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception ex) {
                logger.log(Level.SEVERE, "Exception while closing resultset ", ex);
            }
            try {
                if (ps != null) {
                    ps.close();
                }
            } catch (Exception ex) {
                logger.log(Level.SEVERE, "Exception while closing statement ", ex);
            }
        }
        return true;
    }

    /**
     * With isDrop true, drops every foreign key whose parent columns equal constraintColumns after
     * sorting both lists, and records each dropped name in alteredConstraints; with isDrop false,
     * re-adds exactly the recorded keys that still refer to this table and then clears the record.
     * Returns false if any drop or add failed for another reason.
     */
    private boolean alterConstraints(String tableName, String constraintColumns, boolean isDrop) {
        PreparedStatement stmt = null;
        boolean action = true;
        logger.log(Level.INFO, "Entered for table [{0}] :: isDrop :: {1}", new Object[]{tableName, isDrop});
        try {
            List<ForeignKeyDefinition> refFkDefs = MetaDataUtil.getReferringForeignKeyDefinitions(tableName);
            if (refFkDefs != null) {
                if (isDrop) {
                    // Comparison is order-insensitive but exact, so "A,B" matches parent columns
                    // [B,A]; spaces around commas are kept and prevent a match.
                    List<String> constraintColumnsList = Arrays.asList(constraintColumns.split(","));
                    // Sorting in place works here because Arrays.asList gives a fixed-size list
                    // that still allows element reordering.
                    Collections.sort(constraintColumnsList);
                    for (ForeignKeyDefinition refFkDef : refFkDefs) {
                        List<String> refFKColumns = refFkDef.parentColumnNames();
                        // Sorts the list returned by the definition in place.
                        Collections.sort(refFKColumns);
                        logger.log(Level.INFO, "constraintColumns :: {0}", constraintColumns);
                        logger.log(Level.INFO, "refFKColumns :: {0} :: constraintColumnsList :: {1}", new Object[]{refFKColumns, constraintColumnsList});
                        if (refFKColumns.equals(constraintColumnsList)) {
                            try {
                                AlterTableQuery atq = new AlterTableQueryImpl(refFkDef.getSlaveTableName());
                                atq.removeForeignKey(refFkDef.getName());
                                String removeFKQuery = getSQLQueryForAlterTableObject(atq);
                                logger.log(Level.INFO, "Alter query to drop referring FK :: {0}", removeFKQuery);
                                // Each drop or add reuses stmt, so only the last prepared
                                // statement is closed in the finally block.
                                stmt = dbaParams.connection.prepareStatement(removeFKQuery);
                                stmt.execute();
                                // remembered so that the same FKs can be re-created later
                                dbaParams.alteredConstraints.add(refFkDef.getName());
                            } catch (Exception ex) {
                                logger.log(Level.SEVERE, "Error while dropping fk constraints executed for duplicate or orphan ", ex);
                                dbaParams.actionFailureMessage.append(ex);
                                dbaParams.actionFailureMessage.append(" :: ");
                                logger.log(Level.SEVERE, "Exception message :: {0}", ex.getMessage());
                                // an already missing constraint is not treated as a failure
                                if ((ex.getMessage() != null) && (ex.getMessage().contains("does not exist") || (ex.getMessage().endsWith("is not a constraint")))) {
                                    continue;
                                }
                                // Any other drop error fails the action but the loop continues
                                // with the remaining foreign keys.
                                action = false;
                            }
                        } else {
                            logger.log(Level.INFO, "FK reference column and the duplicated columns are not same. Hence skipping.");
                        }
                    }
                } else {
                    logger.log(Level.INFO, "dbaParams.alteredConstraints ::  " + dbaParams.alteredConstraints);
                    logger.log(Level.INFO, "refFkDefs ::  " + refFkDefs);
                    for (ForeignKeyDefinition refFkDef : refFkDefs) {
                        if (dbaParams.alteredConstraints.contains(refFkDef.getName())) {
                            try {
                                AlterTableQuery atq = new AlterTableQueryImpl(refFkDef.getSlaveTableName());
                                atq.addForeignKey(refFkDef);
                                String addFKQuery = getSQLQueryForAlterTableObject(atq);
                                logger.log(Level.INFO, "Alter query to add referring FK :: {0}", addFKQuery);
                                stmt = dbaParams.connection.prepareStatement(addFKQuery);
                                stmt.execute();
                            } catch (Exception ex) {
                                logger.log(Level.SEVERE, "Error while adding fk constraints executed for duplicate ", ex);
                                dbaParams.actionFailureMessage.append(ex);
                                dbaParams.actionFailureMessage.append(" :: ");
                                action = false;
                            }
                        }
                    }
                    // Cleared even when some re-adds failed, so a failed key will not be retried
                    // by a later call.
                    dbaParams.alteredConstraints.clear();
                }
            } else {
                logger.log(Level.INFO, "table {0} does not have a referring FK.", tableName);
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Error while alterConstraints ", ex);
            dbaParams.actionFailureMessage.append(ex);
            dbaParams.actionFailureMessage.append(" :: ");

        } finally {
            try {
                if (stmt != null) {
                    stmt.close();
                }

            } catch (Exception ex) {
                logger.log(Level.SEVERE, "Error while closing statement ", ex);
            }
        }
        logger.log(Level.SEVERE, "return value :: {0}", action);
        return action;
    }

    /**
     * Only looks up on MSSQL; on PostgreSQL, and when no row matches or the query fails, it
     * returns null. With several matching rows, the name from the last row wins.
     */
    private String getDefValConstraintName(String tableName, String columnName) {
        String defConstraintName = null;
        if (!dbaParams.isPgSQLDB) {
            PreparedStatement stmt = null;
            ResultSet rs = null;
            try {
                String defValConstraintNameQuery = getSQLToFetchDefValConstraintName();
                logger.log(Level.INFO, "Going to execute query to retrieve default constraint name :: {0}", defValConstraintNameQuery);
                stmt = dbaParams.connection.prepareStatement(defValConstraintNameQuery);
                // The table name is bound twice because the query resolves the table id once for
                // the constraint and once for the column lookup.
                stmt.setString(1, tableName);
                stmt.setString(2, columnName);
                stmt.setString(3, tableName);
                rs = stmt.executeQuery();
                while (rs.next()) {
                    defConstraintName = rs.getString(2);
                }
            } catch (Exception ex) {
                logger.log(Level.SEVERE, "Exception while retrieving default constraint name ", ex);
                dbaParams.actionFailureMessage.append(ex);
                dbaParams.actionFailureMessage.append(" :: ");
            } finally {
                try {
                    if (rs != null) {
                        rs.close();
                    }
                } catch (Exception ex) {
                    logger.log(Level.SEVERE, "Error while closing ResultSet ", ex);
                }
                try {
                    if (stmt != null) {
                        stmt.close();
                    }
                } catch (Exception ex) {
                    logger.log(Level.SEVERE, "Error while closing PreparedStatement ", ex);
                }
            }
            logger.log(Level.INFO, "default constraint name to be returned :: {0}", defConstraintName);
        }
        return defConstraintName;
    }

    /**
     * Finds the default-value constraint (xtype 'D') on a column of a user table (xtype 'U');
     * parameters are table name, column name, table name.
     */
    private String getSQLToFetchDefValConstraintName() {
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT constid, name, xtype, colid FROM sysconstraints c,sysobjects o WHERE o.id = c.constid AND c.id = (SELECT s.id FROM sysobjects s WHERE xtype = 'U' and name = ");
        sb.append("?").append(")");
        sb.append(" and xtype = 'D' and colid = (SELECT colid FROM syscolumns WHERE name = ");
        sb.append("?");
        sb.append(" and id = (SELECT id FROM sysobjects WHERE xtype = 'U' and name = ");
        sb.append("?").append("))");
        return sb.toString();
    }

    /**
     * For each mismatch, renames the stored constraint from the name in uk-name-td to the name in
     * uk-name-db, so the metadata follows the database; a failure marks the result false, calls
     * isBlock for that key and continues with the next one.
     */
    protected boolean handleUKNameMismatch(List<Properties> mismatchedUKNameProps, String tableName, DBASubTask.SubTaskType subTaskType) {
        PreparedStatement stmt = null;
        boolean action = true;
        String ukNameInDB = null;
        try {
            for (Properties mismatchedUKNameProp : mismatchedUKNameProps) {
                try {
                    String ukColumn = mismatchedUKNameProp.getProperty("col-name");
                    String ukNameInTD = mismatchedUKNameProp.getProperty("uk-name-td");
                    ukNameInDB = mismatchedUKNameProp.getProperty("uk-name-db");
                    logger.log(Level.INFO, "handleUKNameMismatch() :: ukColumn = {0} :: ukNameInTD = {1} :: ukNameInDB = {2}", new Object[]{ukColumn, ukNameInTD, ukNameInDB});
                    String query = "UPDATE ConstraintDefinition SET CONSTRAINT_NAME=? WHERE CONSTRAINT_NAME=?";
                    // A new statement is prepared per entry and only the last is closed in the
                    // finally block.
                    stmt = dbaParams.connection.prepareStatement(query);
                    stmt.setString(1, ukNameInDB);
                    stmt.setString(2, ukNameInTD);
                    stmt.execute();

                } catch (Exception ex) {
                    logger.log(Level.SEVERE, "handleUKNameMismatch() :: Error while handling UK name mismatch for Unique key: {0} :: {1} ", new Object[]{ukNameInDB, ex});
                    dbaParams.actionFailureMessage.append(ex);
                    action = false;
                    isBlock(tableName, subTaskType, ukNameInDB);
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "handleUKNameMismatch() :: Error while handleUKNameMismatch ", e);
            dbaParams.actionFailureMessage.append(e);
        } finally {
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception ex) {
                logger.log(Level.SEVERE, "handleUKNameMismatch() :: Error while closing statement ", ex);
            }
        }
        return action;
    }

    /**
     * Backs up every table even after a failure; the result is true only when all backups
     * succeeded, and an empty list returns true.
     */
    protected boolean takeBackup(List<String> tableList) {
        boolean isBackupSuccess = true;
        logger.log(Level.INFO, "Going to take file backup for tables [{0}]", tableList);
        for (String table : tableList) {
            if (takeBackup(table)) {
                logger.log(Level.INFO, "The file backup for table [{0}] is taken successfully", table);
            } else {
                isBackupSuccess = false;
                logger.log(Level.SEVERE, "The file backup for table [{0}] has been failed :: isBackupSuccess [{1}]", new Object[]{table, isBackupSuccess});
            }
        }
        return isBackupSuccess;
    }

}
