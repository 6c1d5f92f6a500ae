package com.calvodex.itom.healthchecker.dbanalyzer;

import com.adventnet.db.adapter.postgres.ITOMPostgresSQLGenerator;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.IndexDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.AlterTableQueryImpl;
import com.adventnet.persistence.DataAccess;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.postgresql.util.PSQLException;

public class DBAActionUtil {

    private static Logger logger = Logger.getLogger("dbanalyzer");

    private DBAParams dbaParams;
    private ITOMPostgresSQLGenerator itompgSQLGenerator = null;

    /**
     * Applies index fixes for each mismatch kind. The returned flag reflects only the last map
     * entry processed: a failure followed by a success returns true. Every failure also blocks the
     * sub task.
     */
    protected boolean alterIndexMisMatch(String tableName, Map<String, List<String>> indexMisMatchMap, boolean isDatabase, DBASubTask.SubTaskType subTaskType) {
        logger.log(Level.FINE, "------------------------------------------------------");
        logger.log(Level.INFO, "{0}Going to perform action for index mismatch task for table :: {1} :: isDatabase :: {2} :: indexMisMatchMap :: {3}", new Object[]{" [DB_ACTION] ", tableName, isDatabase, indexMisMatchMap});
        boolean action = false;
        PreparedStatement stmt = null;

        TableDefinition tableDefinition = null;
        // The definition comes from the DB schema conf only for database checks on OPM schema
        // tables. Otherwise the data dictionary is used.
        if(isDatabase && DBAUtil.isOpmDBSchemaTable(tableName,dbaParams)){
            tableDefinition = dbaParams.tableDefinitionFromDBSchemaConf.get(tableName);
        }else{
            tableDefinition = dbaParams.tableDefinitionFromDD.get(tableName);
        }

        for (Map.Entry<String, List<String>> entry : indexMisMatchMap.entrySet()) {
            try {
                if(entry.getKey().equals("IndexNameMisMatch")){
                    // each value holds "actualIndex,mismatchIndex"
                    for(String indexName : entry.getValue()){
                        String actualIndex = indexName.split(",")[0];
                        String mismatchIndex = indexName.split(",")[1];
                        // The mismatched index is dropped before the expected one is added. Doing
                        // it the other way round could collide on columns or names.
                        deleteExcessIndex(tableName, Arrays.asList(mismatchIndex), isDatabase, subTaskType);
                        addMissingIndex(tableName, Arrays.asList(actualIndex), isDatabase, subTaskType);
                    }
                }
                if(entry.getKey().equals("IndexColumnMisMatch")){
                    for(String index : entry.getValue()){
                        IndexDefinition indexDefinition = tableDefinition.getIndexDefinitionByName(index);
                        AlterTableQuery atq = new AlterTableQueryImpl(tableName);
                        atq.modifyIndex(indexDefinition);
                        // For the data dictionary path the query is marked not executable, and
                        // DataAccess.alterTable applies it instead of raw SQL.
                        if(!isDatabase) {
                            atq.setIsExecutable(false);
                        }
                        logger.log(Level.INFO, "{0}AlterTableQuery object used :: {1}", new Object[]{" [DB_ACTION] ", atq});
                        logger.log(Level.INFO, "{0}AlterTable query used :: {1}", new Object[]{" [DB_ACTION] ", getSQLQueryForAlterTableObject(atq)});
                        if (isDatabase) {
                            // stmt is reused across indexes and closed only once per map entry, so
                            // earlier statements in the same entry stay open.
                            stmt = dbaParams.connection.prepareStatement(getSQLQueryForAlterTableObject(atq));
                            stmt.execute();
                        } else {
                            DataAccess.alterTable(atq);
                        }
                    }
                }
                logger.log(Level.INFO, "{0}Index mismatch has been corrected successfully for table :: {1}", new Object[]{" [DB_ACTION] ", tableName});
                action = true;
            }
            catch (Exception ex) {
                logger.log(Level.SEVERE, "Error occurred while correcting the index mismatch ::", ex);
                DBAParams.actionFailureMessage.append(ex);
                isBlock(tableName, subTaskType, indexMisMatchMap.toString());
                action = false;
            }
            finally{
                try {
                    if(stmt!=null){
                        stmt.close();
                    }
                }
                catch(Exception ex) {
                    logger.log(Level.SEVERE, "Exception while closing statement :: ", ex);
                }
            }
        }
        logger.log(Level.FINE, "------------------------------------------------------");
        return action;
    }

    /**
     * Alters the column type with a USING cast. This lets PgSQL convert values that have no
     * implicit cast. The column type comes from the schema conf for OPM and FWA tables. Otherwise
     * it comes from the Postgres generator, falling back to the column definition's own type if
     * that fails.
     */
    private boolean forceActionWithUsing(String tableName, String columnName) {
        String dataType = "";
        if(DBAUtil.isOpmDBSchemaTable(tableName,dbaParams) || DBAUtil.isFWADBSchemaTable(tableName,dbaParams)){
            dataType = dbaParams.dbSchemaTablevsColumnType.get(tableName).get(columnName);
        }else{
            ColumnDefinition columnDefinition = dbaParams.tableDefinitionFromDD.get(tableName).getColumnDefinitionByName(columnName);
            try{
                dataType = itompgSQLGenerator.getDBDataType(columnDefinition);
            }
            catch(Exception ex) {
                logger.log(Level.SEVERE, "xception while trying to get datatype from PostgresSQLGenerator ", ex);
                DBAParams.actionFailureMessage.append(ex);
                dataType = columnDefinition.getDataType();
            }
        }

        logger.log(Level.INFO, "{0}Going to force action for data type mismatch for table :: {1} :: columnName :: {2} :: dataType :: {3} ", new Object[]{" [DB_ACTION] ", tableName, columnName, dataType});

        PreparedStatement stmt = null;
        // The table, column and type are joined directly into the SQL text, so each must be a
        // valid identifier or type as given.
        String usingAlterQuery = "ALTER TABLE " + tableName + " ALTER COLUMN " + columnName + " TYPE " + dataType + " USING " + columnName +"::"+dataType +";";

        try {
            logger.log(Level.INFO, "Query to be executed :: {0}", usingAlterQuery);
            stmt = dbaParams.connection.prepareStatement(usingAlterQuery);
            stmt.execute();
            logger.log(Level.INFO, "Data type mismatch updated successfully with USING query for {0}.{1}", new Object[]{tableName, columnName});
            return true;
        }
        catch (Exception ex) {
            logger.log(Level.SEVERE, " [DB_ACTION] Error while trying to update datatype with using query ", ex);
            DBAParams.actionFailureMessage.append(ex);
            return false;
        }
        finally {
            try {
                if(stmt != null){
                    stmt.close();
                }
            }
            catch (Exception ex) {
                logger.log(Level.SEVERE, " [DB_ACTION] Error while closing PreparedStatement ", ex);
            }
        }
    }

    /**
     * Runs the shared corruption handler and, only when it reports failure, blocks the sub task.
     * The table name is passed as the block detail.
     */
    protected boolean checkPGSQLCorruption(Connection connection, String tableName, Map<String, Object> pgsqlCorruptionDetails, DBASubTask.SubTaskType subTaskType) {
        final boolean status = handleCorruptions(connection, tableName, pgsqlCorruptionDetails, logger);
        if (!status) {
            this.isBlock(tableName, subTaskType, tableName);
        }
        return status;
    }

    /**
     * Repairs the relation named in a PgSQL corruption error, then verifies by reading the whole
     * table. Returns true only when a recheck reads every row without error. The details map is
     * changed in place: it gets "HandledCorruptions", the relation keys from pg_class, the
     * truncate flags and any newer "ErrorMessage". Any exception thrown here ends handling with
     * false.
     */
    public static boolean handleCorruptions(Connection connection, String tableName, Map<String, Object> pgsqlCorruptionDetails, Logger corruptionHandlerLog) {
        List<String> handledCorruptions = new ArrayList<>();
        String errorMsg = (String) pgsqlCorruptionDetails.get("ErrorMessage");
        int count = 0;
        try {
            // The body runs at most four times. count is 0 on the first pass, and the loop stops
            // once ++count reaches 4.
            do{
                // The error message is refreshed only by a recheck that failed with a
                // PSQLException. If the same message comes back, the last repair did not change
                // anything, so the method gives up instead of repeating it.
                if (handledCorruptions.contains(errorMsg)) {
                    return false;
                }
                handledCorruptions.add(errorMsg);
                pgsqlCorruptionDetails.put("HandledCorruptions", handledCorruptions);
                if (errorMsg.contains(DBAConstants.PgSQLCorruption.PGSQL_CORRUPTION_1.getType())) {
                    // This relfilenode is null when the message has no "base/" path. The pg_class
                    // lookup then fails, and the details keep whatever relname and relkind they
                    // already held.
                    final String relfilenode = getRelfilenodeFromException(errorMsg,false, corruptionHandlerLog);
                    getRelfilenodeDetails(connection, relfilenode, pgsqlCorruptionDetails, corruptionHandlerLog);
                    corruptionHandlerLog.log(Level.INFO, "Going to handle corruption for Table: {0} :: Corruption details :: {1}", new Object[]{tableName, pgsqlCorruptionDetails});
                    final String relname = (String) pgsqlCorruptionDetails.get("relname");
                    final String relkindStr = (String) pgsqlCorruptionDetails.get("relkind");
                    final DBAConstants.PgSQLCorruption relkind = DBAConstants.PgSQLCorruption.getPgSQLCorruptionType(relkindStr);
                    corruptionHandlerLog.log(Level.INFO, "relname :: {0} :: relkind :: {1}", new Object[]{relname, relkind});
                    switch (relkind) {
                        // Truncating drops the damaged rows. The file is recreated only when
                        // truncation failed for a reason other than a foreign key reference.
                        // Reindexing follows either way.
                        case ORGINAL_TABLE:
                            truncateTable(connection, tableName, pgsqlCorruptionDetails, corruptionHandlerLog);
                            // NeedNewFile is set by truncateTable on both its success and failure
                            // paths, so the unboxing here always has a value.
                            if ((Boolean) pgsqlCorruptionDetails.get("NeedNewFile")) {
                                createNewFileWithRelfilenode(errorMsg, corruptionHandlerLog);
                            }
                            reindex(connection, tableName, "TABLE", relfilenode, corruptionHandlerLog);
                            break;
                        case INDEX:
                            reindex(connection, relname, "INDEX", relfilenode, corruptionHandlerLog);
                            break;
                        // The relation file is recreated before the reindex, without truncating
                        // the parent table.
                        case TOAST_TABLE:
                            createNewFileWithRelfilenode(errorMsg, corruptionHandlerLog);
                            reindex(connection, tableName, "TABLE", relfilenode, corruptionHandlerLog);
                            break;
                        default:
                            reindex(connection, tableName, "TABLE", relfilenode, corruptionHandlerLog);
                            corruptionHandlerLog.log(Level.INFO, "Corruption in {0} of relkind {1} cannot be handled. Reindexing table done.", new Object[]{relname, relkind});
                            break;
                    }
                }
                else {
                    corruptionHandlerLog.log(Level.INFO, "Corruption cannot be handled for Table: " + tableName+ " :: Corruption details: " + pgsqlCorruptionDetails + " :: Proceeding with reindexing the table.");
                    // A null relfilenode means reindex uses the given name and type as they are.
                    reindex(connection, tableName, "TABLE", null, corruptionHandlerLog);
                }
                // A failed recheck stores its PSQLException message in the details. That message
                // drives the next pass.
                if (recheckForCorruption(connection, tableName, pgsqlCorruptionDetails, corruptionHandlerLog)) {
                    corruptionHandlerLog.log(Level.INFO, "Corruption has been handled for Table: " +tableName+" :: Corruption details: " +pgsqlCorruptionDetails);
                    return true;
                }
                errorMsg = (String)pgsqlCorruptionDetails.get("ErrorMessage");
            } while (++count <= 3);
            corruptionHandlerLog.log(Level.INFO, "Corruption handling is running for more than 3 times, so exiting corruption handling for Table: " +tableName+" :: Corruption details: " +pgsqlCorruptionDetails);
        }
        catch (Exception e) {
            corruptionHandlerLog.log(Level.SEVERE, "Exception occurred while handling corruption for table: " + tableName + " :: ", e);
            DBAParams.actionFailureMessage.append(e);
            return false;
        }
        return false;
    }

    /**
     * Reads every row of the table in pages to force PgSQL to touch each block. The page size
     * comes from pgsql.corruption.recheck.rowiteratelimit and defaults to 5000. For 12000 rows
     * that means offsets 0, 5000 and 10000, so three reads. An empty table needs only the COUNT
     * query.
     */
    private static boolean recheckForCorruption(Connection connection, String tableName, Map<String, Object> pgsqlCorruptionDetails, Logger corruptionHandlerLog) {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            corruptionHandlerLog.log(Level.INFO, "Going to recheck PgSQL corruption for table: {0}", tableName);
            String countQuery = "SELECT COUNT(*) FROM " + tableName;
            ps = connection.prepareStatement(countQuery);
            rs = ps.executeQuery();
            long tableRowCount = 0L;
            while (rs.next()) {
                tableRowCount = rs.getLong(1);
            }
            corruptionHandlerLog.log(Level.INFO, "\"{0}\" query executed successfully..!", countQuery);
            long rowIterateLimit = Long.parseLong(System.getProperty("pgsql.corruption.recheck.rowiteratelimit", "5000"));
            for (long rowIterateOffset = 0L; rowIterateOffset < tableRowCount; rowIterateOffset += rowIterateLimit) {
                String query = "SELECT * FROM " + tableName + " LIMIT " + rowIterateLimit + " OFFSET " + rowIterateOffset;
                corruptionHandlerLog.log(Level.INFO, "Going to execute query: {0}", query);
                // Each page statement replaces ps, and only the last one is closed in finally.
                ps = connection.prepareStatement(query);
                ps.executeQuery();
            }
            return true;
        }
        catch (PSQLException ex) {
            pgsqlCorruptionDetails.put("ErrorMessage", ex.getMessage());
            corruptionHandlerLog.log(Level.SEVERE, "Exception occurred during recheck for corruption: ", ex);
            DBAParams.actionFailureMessage.append(ex);
            return false;
        }
        catch (Exception e) {
            corruptionHandlerLog.log(Level.SEVERE, "Exception occurred during recheck for corruption: ", e);
            DBAParams.actionFailureMessage.append(e);
            return false;
        }
        finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            }
            catch (Exception ex2) {
                corruptionHandlerLog.log(Level.SEVERE, "Exception occurred while closing result set: ", ex2);
            }
            try {
                if (ps != null) {
                    ps.close();
                }
            }
            catch (Exception ex3) {
                corruptionHandlerLog.log(Level.SEVERE, "Exception occurred while closing statement: ", ex3);
            }
        }
    }

    /**
     * Parses the path that follows "base/" up to the closing double quote. For
     * ...base/16384/24576" the result is "24576", or "16384-24576" when withDBOID is set. Returns
     * null if "base/" is absent or parsing throws.
     */
    private static String getRelfilenodeFromException(final String exceptionMsg,final boolean withDBOID,Logger corruptionHandlerLog) {
        String relfilenode = null;
        try {
            if (exceptionMsg.contains("base/")) {
                final int ind1 = exceptionMsg.indexOf("base/") + "base/".length();
                final int ind2 = exceptionMsg.indexOf("/", ind1);
                final int ind3 = exceptionMsg.indexOf("\"", ind2);
                relfilenode = exceptionMsg.substring(ind2 + 1, ind3);
                if(withDBOID){
                    relfilenode = exceptionMsg.substring(ind1,ind2)+"-"+relfilenode;
                }
            }
        }
        catch (Exception e) {
            corruptionHandlerLog.log(Level.SEVERE, "Exception occurred while getting relfilenode from Error message: ", e);
            DBAParams.actionFailureMessage.append(e);
        }
        return relfilenode;
    }

    /**
     * Copies relname, relkind and relfilenode into the map only when pg_class has a matching row.
     * Otherwise the map is left as it was. A null or non-numeric relfilenode fails in parseLong
     * and is logged.
     */
    private static void getRelfilenodeDetails(Connection connection, String relfilenode, Map<String, Object> pgsqlCorruptionDetails, Logger corruptionHandlerLog) {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            String query = "SELECT RELNAME, RELKIND FROM PG_CLASS WHERE RELFILENODE=?";
            ps = connection.prepareStatement(query);
            ps.setLong(1, Long.parseLong(relfilenode));
            rs = ps.executeQuery();
            if(rs.next()) {
                pgsqlCorruptionDetails.put("relname", String.valueOf(rs.getString("relname")));
                pgsqlCorruptionDetails.put("relkind", String.valueOf(rs.getString("relkind")));
                pgsqlCorruptionDetails.put("relfilenode",relfilenode);
            }
        }
        catch (Exception e) {
            corruptionHandlerLog.log(Level.SEVERE, "Exception occurred while getting relfilenode details from pg_class: ", e);
            DBAParams.actionFailureMessage.append(e);
        }
        finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            }
            catch (Exception ex) {
                corruptionHandlerLog.log(Level.SEVERE, "Exception occurred while closing result set: ", ex);
            }
            try {
                if (ps != null) {
                    ps.close();
                }
            }
            catch (Exception ex2) {
                corruptionHandlerLog.log(Level.SEVERE, "Exception occurred while closing statement: ", ex2);
            }
        }
    }

    /**
     * Issues REINDEX on the given name and type. pg_class is consulted only when name or type is
     * null and a relfilenode is known. Table and TOAST relkinds map to TABLE, and an index maps to
     * INDEX. Failures are logged and never thrown.
     */
    private static void reindex(Connection connection, String name, String type, String relfilenode, Logger corruptionHandlerLog) {
        PreparedStatement ps = null;
        Map<String, Object> relDetails = new HashMap<>();
        try {
            if ((type == null || name == null) && relfilenode != null) {
                getRelfilenodeDetails(connection, relfilenode, relDetails, corruptionHandlerLog);
            }
            String relkind = (String) relDetails.get("relkind");
            if (DBAConstants.PgSQLCorruption.ORGINAL_TABLE.getType().equals(relkind) || DBAConstants.PgSQLCorruption.TOAST_TABLE.getType().equals(relkind)) {
                relkind = "TABLE";
            } else if (DBAConstants.PgSQLCorruption.INDEX.getType().equals(relkind)) {
                relkind = "INDEX";
            }
            type = ((type == null) ? relkind : type);
            name = ((name == null) ? ((String)relDetails.get("relname")) : name);
            corruptionHandlerLog.log(Level.INFO, "Going to reindex " + type + " :: " + name);
            String query = "REINDEX " + type + " " + name;
            ps = connection.prepareStatement(query);
            ps.execute();
        }
        catch (Exception e) {
            corruptionHandlerLog.log(Level.SEVERE, "Exception occurred while reindexing " + name + " :: ", e);
            DBAParams.actionFailureMessage.append(e);
        }
        finally {
            try {
                if (ps != null) {
                    ps.close();
                }
            }
            catch (Exception ex) {
                corruptionHandlerLog.log(Level.SEVERE, "Exception occurred while closing statement: ", ex);
            }
        }
    }

    /**
     * Records the outcome in the details. On success, TableTrunctaed is true and NeedNewFile is
     * false. On failure, NeedNewFile is true, except when a foreign key reference blocks the
     * truncate.
     */
    private static void truncateTable(Connection connection, String tableName, Map<String, Object> pgsqlCorruptionDetails, Logger corruptionHandlerLog) {
        PreparedStatement ps = null;
        try {
            corruptionHandlerLog.log(Level.INFO, "Going to truncate table :: {0}", tableName);
            String query = "TRUNCATE TABLE " + tableName;
            ps = connection.prepareStatement(query);
            ps.execute();
            pgsqlCorruptionDetails.put("TableTrunctaed", true);
            pgsqlCorruptionDetails.put("NeedNewFile", false);
        }
        catch (Exception e) {
            corruptionHandlerLog.log(Level.SEVERE, "Exception occurred while truncating " + tableName + " :: ", e);
            DBAParams.actionFailureMessage.append(e);
            pgsqlCorruptionDetails.put("TableTrunctaed", false);
            pgsqlCorruptionDetails.put("NeedNewFile", true);
            // getMessage can be null here, and that would throw out of this catch block.
            if (e.getMessage().contains("ERROR: cannot truncate a table referenced in a foreign key constraint")) {
                corruptionHandlerLog.log(Level.SEVERE, "Truncating for Table :: {0} can't be done as it has child table reference.", tableName);
                pgsqlCorruptionDetails.put("NeedNewFile", false);
            }
        }
        finally {
            try {
                if (ps != null) {
                    ps.close();
                }
            }
            catch (Exception ex) {
                corruptionHandlerLog.log(Level.SEVERE, "Exception occurred while closing statement: ", ex);
            }
        }
    }

    /**
     * Creates an empty file at db.home/data/base/<dboid>/<relfilenode>, built from the error path.
     * createNewFile leaves an existing file untouched and returns false.
     */
    private static void createNewFileWithRelfilenode(final String errorMsg, Logger corruptionHandlerLog) {
        String filePath = null;
        try {
            String relfilenode = getRelfilenodeFromException(errorMsg,true, corruptionHandlerLog);
            // This needs the "dboid-relfilenode" form. Without a "-", substring throws, and the
            // exception is logged.
            filePath = System.getProperty("db.home") + File.separator + "data" + File.separator + "base" + File.separator + relfilenode.substring(0,relfilenode.indexOf("-")) + File.separator + relfilenode.substring(relfilenode.indexOf("-") + 1);
            corruptionHandlerLog.log(Level.INFO, "Going to create new relation file: " + filePath);
            final File file = new File(filePath);
            if (file.createNewFile()) {
                corruptionHandlerLog.log(Level.INFO, "New relation file: " + filePath + " has been created.");
            }
        }
        catch (Exception e) {
            corruptionHandlerLog.log(Level.SEVERE, "Exception occurred while creating new relation file " + filePath + " :: ", e);
            DBAParams.actionFailureMessage.append(e);
        }
    }

}
