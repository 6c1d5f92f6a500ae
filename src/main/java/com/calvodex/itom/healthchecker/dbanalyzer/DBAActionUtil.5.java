package com.calvodex.itom.healthchecker.dbanalyzer;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.AlterTableQueryImpl;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Query;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.itom.healthchecker.dbanalyzer.DBASubTask.SubTaskType;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DBAActionUtil {

    private static java.util.logging.Logger logger = java.util.logging.Logger.getLogger("dbanalyzer");

    private DBAParams dbaParams;

    protected boolean deleteOrphanedRows(String tableName, Map orphanRowMap, SubTaskType subTaskType) {
        logger.log(Level.FINE, "------------------------------------------------------");
        logger.log(java.util.logging.Level.INFO, "{0}Going to perform action for OrphanedRows :: tableName :: {1} :: orphanRowMap :: {2} ", new Object[]{" [DB_ACTION] ", tableName, orphanRowMap});
        boolean action = false;
        boolean deleteKey = orphanRowMap.containsKey("deleteOrphanRow");
        // A missing or non-"true" value parses as false, so a backup is taken unless the flag is
        // explicitly "true".
        boolean isBackupNotRequired = Boolean.parseBoolean((String) orphanRowMap.get("isBackupNotRequired"));
        logger.log(Level.INFO, " [DB_ACTION] orphanRowMap :: {0}", orphanRowMap);
        logger.log(Level.INFO, " [DB_ACTION] tableName :: {0} :: contains delete query :: {1} :: backup not required :: {2}", new Object[]{tableName, deleteKey, isBackupNotRequired});
        boolean backupTaken = false;
        if (!isBackupNotRequired) {
            backupTaken = takeBackup(tableName);
        }
        logger.log(Level.INFO, "isBackupNotRequired :: {0} :: backupTaken :: {1} :: deleteKey :: {2}", new Object[]{isBackupNotRequired, backupTaken, deleteKey});
        // Deletion runs only when delete queries are present and either backup is waived or
        // takeBackup succeeded. A failed backup skips every delete.
        if (deleteKey && (isBackupNotRequired || backupTaken)) {
            PreparedStatement stmt = null;
            Map<String, String> deleteQueryMap = (Map) orphanRowMap.get("deleteOrphanRow");
            // Each query runs on its own, and a failure does not stop the remaining ones. The
            // result reflects only the last query: a later success sets action back to true after
            // an earlier failure.
            for (Map.Entry<String, String> entry : deleteQueryMap.entrySet()) {
                try {
                    String delQuery = entry.getValue().trim();
                    stmt = dbaParams.connection.prepareStatement(delQuery);
                    logger.log(Level.INFO, "{0}Query to delete orphan rows :: {1} ", new Object[]{" [DB_ACTION] ", delQuery});
                    stmt.execute();
                    logger.log(Level.INFO, "{0}Query to delete orphan rows has been executed successfully", " [DB_ACTION] ");
                    action = true;
                } catch (Exception ex) {
                    logger.log(Level.SEVERE, " [DB_ACTION] Error occurred while performing action for OrphanedRows ", ex);
                    dbaParams.actionFailureMessage.append(ex);
                    // A failed delete blocks the table itself, using the table name as the blocked
                    // name.
                    isBlock(tableName, subTaskType, tableName);
                    action = false;
                } finally {
                    logger.log(Level.FINE, "------------------------------------------------------");
                    try {
                        if (stmt != null) {
                            stmt.close();
                        }
                    } catch (Exception ex) {
                        logger.log(Level.SEVERE, " [DB_ACTION] Error occurred while closing the preparedStatement ", ex);
                    }
                }
            }
        } else {
            logger.log(Level.SEVERE, "Queries not available or backup failed before processing orphan rows. Skipping action.");
        }
        return action;
    }

    private boolean checkAndDropConstraintInDB(String ukName, String tableName) {
        // Unique constraints are dropped through ALTER TABLE. Plain unique indexes, and names this
        // lookup cannot find, fall through to DROP INDEX.
        if (isUniqueInDB(tableName, ukName)) {
            logger.log(Level.INFO, " [DB_ACTION] DBAnalyzerAction.checkAndDropConstraint() :: tableName ::" + tableName + " :: ukName :: " + ukName + ". Going to drop UNIQUE Constraint");
            return dropUKConstraintIfExistsInDB(ukName, tableName);
        } else {
            logger.log(Level.INFO, " [DB_ACTION] DBAnalyzerAction.checkAndDropConstraint() :: tableName ::" + tableName + " :: ukName :: " + ukName + ". Going to drop UNIQUE Index");
            PreparedStatement stmt = null;
            // Only the existence check is parameterised. The index and table names are
            // concatenated into the DROP INDEX text, because identifiers cannot be bound as
            // parameters.
            String DropConstraintQuery = "IF EXISTS (SELECT NAME FROM sysindexes WHERE NAME = ?) DROP INDEX " + ukName + " ON " + tableName;
            try {
                stmt = dbaParams.connection.prepareStatement(DropConstraintQuery);
                stmt.setString(1, ukName);
                logger.log(Level.INFO, " [DB_ACTION] DBAnalyzerAction.checkAndDropConstraint() :: Drop Constraint Query to be executed - " + DropConstraintQuery + " stmt :: " + stmt);
                stmt.execute();
                logger.log(Level.INFO, " [DB_ACTION] DBAnalyzerAction.checkAndDropConstraint() :: Drop Constraint Query executed successfully for " + tableName);
                return true;
            } catch (Exception ex) {
                ex.printStackTrace();
                logger.log(Level.INFO, " [DB_ACTION] DBAnalyzerAction.checkAndDropConstraint() :: Drop Constraint Query failed for " + tableName);
                dbaParams.actionFailureMessage.append(ex);
                dbaParams.actionFailureMessage.append(" :: ");
            } finally {
                if (stmt != null) {
                    try {
                        stmt.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            return false;
        }
    }

    private boolean isUniqueInDB(String tableName, String constraintName) {
        PreparedStatement stmt = null;
        ResultSet result = null;
        Boolean isUnique = false;
        String query = "SELECT DISTINCT Tab.name AS TableName, Ind.name AS IndexName, Col.name AS ColumnName, Ind.is_unique AS IsUnique FROM sys.indexes Ind INNER JOIN sys.tables AS Tab ON Tab.object_id = Ind.object_id INNER JOIN sys.index_columns IC ON Ind.object_id = IC.object_id AND Ind.index_id = IC.index_id";
        query += " INNER JOIN sys.all_columns Col ON Tab.object_id = Col.object_id AND IC.column_id = Col.column_id WHERE Ind.is_primary_key = 0 AND Tab.name = ? AND Ind.name = ? ORDER BY TableName , Ind.name ";
        try {
            stmt = dbaParams.connection.prepareStatement(query);
            stmt.setString(1, tableName);
            stmt.setString(2, constraintName);
            logger.log(Level.INFO, " [DB_ACTION] DBAnalyzerAction.isUniqueInDB() :: tableName ::  " + tableName + " :: constraintName :: " + constraintName + " :: query - " + query);
            result = stmt.executeQuery();
            // Only the first row is read. A multi-column index gives one row per column, but
            // is_unique is the same on each.
            if (result != null && result.next()) {
                isUnique = result.getBoolean("IsUnique");
            }
            logger.log(Level.INFO, " [DB_ACTION] DBAnalyzerAction.isUniqueInDB() :: constraintName - " + constraintName + " isUnique :: " + isUnique);
            return isUnique;
        } catch (Exception ex) {
            logger.log(Level.SEVERE, " [DB_ACTION] DBAnalyzerAction.isUniqueInDB() :: Error occurred", ex);
            dbaParams.actionFailureMessage.append(ex);
            dbaParams.actionFailureMessage.append(" :: ");
        } finally {
            if (result != null) {
                try {
                    result.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached only on an exception, which is recorded in actionFailureMessage and treated as
        // not unique.
        return false;
    }

    private boolean dropUKConstraintIfExistsInDB(String ukName, String tableName) {
        PreparedStatement stmt = null;
        try {
            AlterTableQuery atq = new AlterTableQueryImpl(tableName);
            atq.removeUniqueKey(ukName);
            String DropConstraintQuery = getSQLQueryForAlterTableObject(atq);
            stmt = dbaParams.connection.prepareStatement(DropConstraintQuery);
            logger.log(Level.INFO, " [DB_ACTION] DBAnalyzerAction.dropUKConstraintIfExistsInDB() :: Drop Constraint Query to be executed - " + DropConstraintQuery + " stmt :: " + stmt);
            stmt.execute();
            logger.log(Level.INFO, " [DB_ACTION] DBAnalyzerAction.dropUKConstraintIfExistsInDB() :: Drop Constraint Query executed successfully for " + tableName);
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            logger.log(Level.INFO, " [DB_ACTION] DBAnalyzerAction.dropUKConstraintIfExistsInDB() :: Drop Constraint Query failed for " + tableName);
            dbaParams.actionFailureMessage.append(ex);
            dbaParams.actionFailureMessage.append(" :: ");
        } finally {
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }

    /**
     * Returns true both when a definition was deleted and when none existed. Returns false only on
     * an exception.
     */
    private boolean checkAndDeleteConstraintDefinition(String constraintName) {
        SelectQueryImpl sq = new SelectQueryImpl(new Table("ConstraintDefinition"));
        sq.addSelectColumn(new Column("ConstraintDefinition", "CONSTRAINT_ID"));
        // Operator 0 is used here as an equality match on the constraint name, the same as in the
        // delete criteria below.
        Criteria constDefExistCriteria = new Criteria(new Column("ConstraintDefinition", "CONSTRAINT_NAME"), constraintName, 0);
        sq.setCriteria(constDefExistCriteria);
        try {
            logger.log(Level.FINE, " [DB_ACTION] checkAndDeleteConstraintDefinition() - SelectQuery ::: " + RelationalAPI.getInstance().getSelectSQL(sq));
            DataObject dObj = DataAccess.get(sq);
            if (dObj != null && !dObj.isEmpty()) {
                DeleteQuery delQuery = new DeleteQueryImpl("ConstraintDefinition");
                delQuery.setCriteria(new Criteria(new Column("ConstraintDefinition", "CONSTRAINT_NAME"), constraintName, 0));
                logger.log(Level.FINE, " [DB_ACTION] checkAndDeleteConstraintDefinition() - DeleteQuery ::: " + delQuery);
                DataAccess.delete(delQuery);
            }
            return true;
        } catch (Exception ex) {
            dbaParams.actionFailureMessage.append(ex);
            dbaParams.actionFailureMessage.append(" :: ");
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Removes only the listed columns from the unique key's metadata rows, not the constraint
     * itself. Returns false when no matching column or no constraint definition is found.
     */
    private boolean delExcessColsFromUniqueKeyDefn(String tableName, String constraintName, List<String> excessColumns) {
        try {
            SelectQuery sq = new SelectQueryImpl(new Table("TableDetails"));
            sq.addSelectColumn(new Column("ColumnDetails", "COLUMN_ID"));
            sq.addJoin(new Join("TableDetails", "ColumnDetails", new String[]{"TABLE_ID"}, new String[]{"TABLE_ID"}, 2));
            // Operator 8 matches any value in the array. An empty excessColumns list therefore
            // matches nothing, and the method returns false.
            Criteria cri1 = new Criteria(new Column("ColumnDetails", "COLUMN_NAME"), excessColumns.toArray(), 8);
            Criteria criteria = new Criteria(new Column("TableDetails", "TABLE_NAME"), tableName, 0);
            sq.setCriteria(criteria.and(cri1));
            SelectQuery constraintSq = new SelectQueryImpl(new Table("ConstraintDefinition"));
            constraintSq.addSelectColumn(new Column("ConstraintDefinition", "CONSTRAINT_ID"));
            Criteria constraintCri = new Criteria(new Column("ConstraintDefinition", "CONSTRAINT_NAME"), constraintName, 0);
            constraintSq.setCriteria(constraintCri);
            logger.log(Level.FINE, " [DB_ACTION] delExcessColsFromUniqueKeyDefn() - SelectQuery ::: " + RelationalAPI.getInstance().getSelectSQL((Query) sq));
            logger.log(Level.FINE, " [DB_ACTION] delExcessColsFromUniqueKeyDefn() - constraintSq ::: " + RelationalAPI.getInstance().getSelectSQL((Query) constraintSq));
            DataObject dObj = DataAccess.get(sq);
            DataObject constraintDobj = DataAccess.get(constraintSq);
            Set<Long> excessColIds = new HashSet<>();
            // This check runs before the delete, so the delete below never gets an empty column-id
            // set.
            if (dObj.isEmpty() || constraintDobj.isEmpty()) {
                return false;
            }
            // If several definitions share the name, only the first row's id is used.
            Row constraintRow = constraintDobj.getRow("ConstraintDefinition");
            long constraintId = -1;
            if (constraintRow != null) {
                // constraintId stays -1 when no row is returned, which matches no UNIQUE_CONS_ID.
                constraintId = (Long) constraintRow.get("CONSTRAINT_ID");
            }
            Iterator rows = dObj.getRows("ColumnDetails");
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                excessColIds.add((Long) row.get("COLUMN_ID"));
            }
            logger.log(Level.FINE, " [DB_ACTION] delExcessColsFromUniqueKeyDefn() - excessColIds ::: " + excessColIds + " :: constraintId :: " + constraintId);
            Criteria delCri = new Criteria(new Column("UniqueKeyDefinition", "COLUMN_ID"), excessColIds.toArray(), 8);
            Criteria delCri2 = new Criteria(new Column("UniqueKeyDefinition", "UNIQUE_CONS_ID"), constraintId, 0);
            DeleteQuery delQuery = new DeleteQueryImpl("UniqueKeyDefinition");
            delQuery.setCriteria(delCri.and(delCri2));
            logger.log(Level.FINE, " [DB_ACTION] delExcessColsFromUniqueKeyDefn() - DeleteQuery ::: " + delQuery);
            DataAccess.delete(delQuery);
            logger.log(Level.FINE, " [DB_ACTION] delExcessColsFromUniqueKeyDefn() - Successfully deleted excess columns ::: " + excessColumns + " from UK constraint :" + constraintName);
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            dbaParams.actionFailureMessage.append(ex);
            dbaParams.actionFailureMessage.append(" :: ");
        }
        return false;
    }

    /**
     * Returns a new array with each element trimmed. A null element throws NullPointerException.
     */
    private String[] trimArray(String[] inputArray) {
        String[] trimmedArray = new String[inputArray.length];
        int i = 0;
        while (i < inputArray.length) {
            trimmedArray[i] = inputArray[i].trim();
            ++i;
        }
        return trimmedArray;
    }

    protected boolean canDoAction(SubTaskType subTaskType, String tableName, Map.Entry<SubTaskType, Object> diffEntry) {
        DBASubTask subTask = dbaParams.analyzerConfig.getDBATaskDetails(dbaParams.analyzerConfig.getTaskTypeForSubTaskType(subTaskType)).getSubTaskDetails(subTaskType);
        if (subTask == null) {
            logger.log(java.util.logging.Level.INFO, " [DB_ACTION] Cannot do action since [subTask] Details is null");
            return false;
        }
        // Subtasks that can only run at restart are deferred when this is not a restart run and
        // the check is either an upgrade health check or a scheduler run. The failure is audited,
        // restart props are requested, and isExit is set before returning false.
        if (!dbaParams.isRestartAction && (Boolean.getBoolean("is.upgrade.health.check") || (dbaParams.analyzerConfig.getDBAType() == DBAConstants.DBAType.SCHEDULER)) && DBASubTask.SubTaskType.isSchedulerRestartAction(subTaskType)) {
            dbaParams.actionFailureMessage.append(diffEntry.getValue().toString());
            dbaParams.dbaAuditUtil.auditActionFailure(tableName, subTaskType.getSubTaskTypeID(), 2);
            dbaParams.isCreateRestartProps = true;
            dbaParams.isExit = true;
            logger.log(java.util.logging.Level.INFO, " [DB_ACTION] SubTaskType {0} for table {1} is marked for action during restart.", new Object[]{subTaskType, tableName});
            return false;
        }
        // The && operators bind tighter than ||, so this reads: action disabled, or (standalone
        // health check and server live and not an upgrade check). In the second case even subtasks
        // marked for action are skipped.
        if (!subTask.isAction() || Boolean.getBoolean("is.standalone.healthcheck") && Boolean.getBoolean("is.server.live.for.health.check") && !Boolean.getBoolean("is.upgrade.health.check")) {
            logger.log(java.util.logging.Level.INFO, " [DB_ACTION]  Not going to do action for the task [" + subTask.toString() + "] as \"action\" is \"false\" or IS_SERVER_HEALTH_CHECK is set :: isBlock ? " + subTask.isBlock() + " :: diffEntry :: " + diffEntry);
            if (subTask.isBlock()) {
                // With granular blocking only the affected names are blocked through isBlock.
                // Otherwise the whole run is marked to exit.
                if (dbaParams.analyzerConfig.isGranularBlock()) {
                    logger.log(java.util.logging.Level.INFO, " [DB_ACTION] ==================[" + subTask.toString() + "] Post DBAnalyzer this process will be blocked. setExit is made true (1) ==================");
                    String remarks = diffEntry.getValue().toString();
                    // Column type, size and not-null mismatches carry "column=value" pairs and
                    // take the branch below. All other subtask types are handled here.
                    if (!subTaskType.equals(SubTaskType.COLUMN_DATA_TYPE_MISMATCH_IN_TD) && !subTaskType.equals(SubTaskType.COLUMN_DATA_TYPE_MISMATCH_IN_DB) && !subTaskType.equals(SubTaskType.COLUMN_MAX_SIZE_MISMATCH_IN_TD) && !subTaskType.equals(SubTaskType.COLUMN_MAX_SIZE_MISMATCH_IN_DB) && !subTaskType.equals(SubTaskType.COLUMN_NOT_NULL_MISMATCH_IN_TD) && !subTaskType.equals(SubTaskType.COLUMN_NOT_NULL_MISMATCH_IN_DB)) {
                        if (subTaskType.equals(SubTaskType.FK_MISMATCH_IN_TD) || subTaskType.equals(SubTaskType.FK_MISMATCH_IN_DB)) {
                            // For FK mismatches the diff value is cast to HashMap and its keys are
                            // used as the names to block; any other value type throws
                            // ClassCastException here.
                            Set<String> fkDefNames = ((HashMap) diffEntry.getValue()).keySet();
                            isBlock(tableName, subTaskType, fkDefNames);
                        } else if (!dbaParams.analyzerConfig.getTaskTypeForSubTaskType(subTaskType).equals(DBATask.TaskType.TABLE_ANALYSIS)) {
                            // Strips the first and last characters of the remarks string, taken to
                            // be the brackets of a collection's toString, and splits on ", ". An
                            // empty collection "[]" yields a single empty name, and a value itself
                            // containing ", " is split in two.
                            String[] remarksArr = remarks.substring(1, remarks.length() - 1).split(", ");
                            isBlock(tableName, subTaskType, Arrays.asList(remarksArr));
                        } else {
                            isBlock(tableName, subTaskType, remarks);
                        }
                    } else {
                        // remarks holds "{column=type, ...}"; keep only the column names
                        List<String> columnNameList = new ArrayList<>();
                        // Each remarks entry is assumed to contain '='; an entry without it makes
                        // indexOf return -1 and substring(0, -1) throws.
                        for (String columnTypePair : remarks.substring(1, remarks.length() - 1).split(", ")) {
                            columnNameList.add(columnTypePair.substring(0, columnTypePair.indexOf("=")));
                        }
                        isBlock(tableName, subTaskType, columnNameList);
                    }
                } else {
                    dbaParams.isExit = true;
                }
            }
            return false;
        }
        return true;
    }

    /**
     * An empty name produces an empty list instead of a list holding "".
     */
    protected void isBlock(String tableName, SubTaskType subTaskType, String name) {
        List<String> nameList = new ArrayList<>();
        if (!name.isEmpty()) {
            nameList.add(name);
        }
        isBlock(tableName, subTaskType, nameList);
    }

    /**
     * Copies the set into a list so that all overloads go through the list-based isBlock.
     */
    protected void isBlock(String tableName, SubTaskType subTaskType, Set<String> nameSet) {
        List<String> nameList = new ArrayList<>();
        if (!nameSet.isEmpty()) {
            nameList.addAll(nameSet);
        }
        isBlock(tableName, subTaskType, nameList);
    }
}
