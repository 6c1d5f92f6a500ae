package com.calvodex.itom.healthchecker.dbanalyzer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Hook points called by the analyzer at fixed stages; each hook catches its own exceptions so a
 * failing hook never aborts the caller's flow.
 */
public class DBAExternalHooks {

    private static Logger logger = Logger.getLogger("dbanalyzer");

    /**
     * Protected constructor, so instances come from this package or from a subclass that overrides
     * the hooks.
     */
    protected DBAExternalHooks() {
    }

    /**
     * external hook to execute any SQL actions
     *
     * @param con              SQL connection object
     * @param baseBuildNumber  build number of DB when DBA is invoked
     * @param isPgSQLDB        whether PostgreSQL DB running
     * @param dbaType          type of execution; eg: cmd-line
     */
    protected void preAnalyzerUtil(final Connection con, final int baseBuildNumber, final boolean isPgSQLDB, final DBAConstants.DBAType dbaType){
        // Any exception here is logged and swallowed, so a failed pre-analysis step never stops
        // the analysis that follows.
        try {
            logger.log(Level.INFO, "Entered into preAnalyzerUtil");
            logger.log(Level.INFO, "baseBuildNumber :: {0} isPgSQLDB :: {1} :: dbaType :: {2}", new Object[] {baseBuildNumber, isPgSQLDB, dbaType});
            // The stale entry cleanup runs only for PPM runs whose base build is below 128164;
            // later builds and other run types skip it.
            if (dbaType == DBAConstants.DBAType.PPM && baseBuildNumber < 128164) {
                checkAndRemoveStaleADSEntries(con);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred in preAnalyzerUtil ", e);
        }
    }

    /**
     * perform any externally specified actions in case of null column action.
     *
     * @param con               SQL connection object
     * @param tableName         table to be checked
     * @param columnList        column list to be checked
     * @param actionFailureMessage  message to be updated in case of action failures
     */
    protected void doNullColActionExternally(final Connection con, final String tableName, final List<String> columnList, final StringBuilder actionFailureMessage) {
        try {
            // Only the default branch exists, so every table name lands in the warning; a
            // table-specific action needs its own case above default. A null tableName makes the
            // switch throw, and the catch below records that failure.
            switch (tableName) {
                default:
                    logger.log(Level.WARNING, "{0}NullColAction flow is not specified externally for tableName :: {1}", new Object[] {" [DB_ACTION] ", tableName});
            }
        } catch (Exception e) {
            // Appending the exception into the shared builder is how the caller learns that an
            // externally handled action failed.
            actionFailureMessage.append(e);
            logger.log(Level.SEVERE, "Exception occurred in doNullColActionExternally ", e);
        }
    }

    /**
     * perform any externally specified actions in case of unique column action.
     *
     * @param con               SQL connection object
     * @param tableName         table to be checked
     * @param columnList        column list to be checked
     * @param actionFailureMessage  message to be updated in case of action failures
     */
    protected void doUniqueColActionExternally(final Connection con, final String tableName, final List<String> columnList, final StringBuilder actionFailureMessage) {
        try {
            // Same layout as the null-column hook: add a case per table, otherwise only the
            // warning is logged.
            switch (tableName) {
                default:
                    logger.log(Level.WARNING, "{0}UniqueColAction flow is not specified externally for tableName :: {1}", new Object[] {" [DB_ACTION] ", tableName});
            }
        } catch (Exception e) {
            actionFailureMessage.append(e);
            logger.log(Level.SEVERE, "Exception occurred in doUniqueColActionExternally ", e);
        }
    }

    /**
     * perform any externally specified actions in case of size red action.
     *
     * @param con               SQL connection object
     * @param tableName         table to be checked
     * @param columnMaxSizeMap  map containing column name and max size details
     * @param actionFailureMessage  message to be updated in case of action failures
     */
    protected void doSizeRedActionExternally(final Connection con, final String tableName, final Map<String, Integer> columnMaxSizeMap, final StringBuilder actionFailureMessage) {
        try {
            // columnMaxSizeMap maps a column name to its maximum size; no case uses it yet.
            switch (tableName) {
                default:
                    logger.log(Level.WARNING, "{0}SizeRedAction flow is not specified externally for tableName :: {1}", new Object[] {" [DB_ACTION] ", tableName});
            }
        } catch (Exception e) {
            actionFailureMessage.append(e);
            logger.log(Level.SEVERE, "Exception occurred in doSizeRedActionExternally ", e);
        }
    }

    /**
     * perform any externally specified actions in case of data type change action.
     *
     * @param con               SQL connection object
     * @param tableName         table to be checked
     * @param columnDataTypeMap map containing column data type details
     * @param actionFailureMessage  message to be updated in case of action failures
     */
    protected void doDataTypeCompActionExternally(final Connection con, final String tableName, final Map<String, String> columnDataTypeMap, final StringBuilder actionFailureMessage) {
        try {
            // columnDataTypeMap maps a column name to its data type; every table currently falls
            // through to the warning.
            switch (tableName) {
                default:
                    logger.log(Level.WARNING, "{0}DataTypeCompAction flow is not specified externally for tableName :: {1}", new Object[] {" [DB_ACTION] ", tableName});
            }
        } catch (Exception e) {
            actionFailureMessage.append(e);
            logger.log(Level.SEVERE, "Exception occurred in doDataTypeCompActionExternally ", e);
        }
    }

    /**
     * perform any externally specified actions in case of PK constraint modification action.
     *
     * @param con               SQL connection object
     * @param tableName         table to be checked
     * @param columnList        column list to be checked
     * @param filterColList     column list to filter on
     * @param actionFailureMessage  message to be updated in case of action failures
     */
    protected void doPKConsModActionExternally(final Connection con, final String tableName, final List<String> columnList, final List<String> filterColList, final StringBuilder actionFailureMessage) {
        try {
            // filterColList is passed in next to columnList, but the default branch uses neither.
            switch (tableName) {
                default:
                    logger.log(Level.WARNING, "{0}PKConsModAction flow is not specified externally for tableName :: {1}", new Object[] {" [DB_ACTION] ", tableName});
            }
        } catch (Exception e) {
            actionFailureMessage.append(e);
            logger.log(Level.SEVERE, "Exception occurred in doPKConsModActionExternally ", e);
        }
    }

    /**
     * perform any externally specified actions in case of unique constraint modification action.
     *
     * @param con               SQL connection object
     * @param tableName         table to be checked
     * @param columnDetMap      unique constraint column details
     * @param actionFailureMessage  message to be updated in case of action failures
     */
    protected void doUKConsModActionExternally(final Connection con, final String tableName, final Map<String, List<String>> columnDetMap, final StringBuilder actionFailureMessage) {
        try {
            // columnDetMap holds unique constraint column details keyed by name; every table
            // currently falls through to the warning.
            switch (tableName) {
                default:
                    logger.log(Level.WARNING, "{0}UKConsModAction flow is not specified externally for tableName :: {1}", new Object[] {" [DB_ACTION] ", tableName});
            }
        } catch (Exception e) {
            actionFailureMessage.append(e);
            logger.log(Level.SEVERE, "Exception occurred in doUKConsModActionExternally ", e);
        }
    }

    /**
     * perform any externally specified actions to fix duplicates in null columns.
     *
     * @param con               SQL connection object
     * @param tableName         table to be checked
     * @param columnNullList    column list to be checked for null values
     * @param actionFailureMessage  message to be updated in case of action failures
     */
    protected void doColumnNullRowsActionExternally(final Connection con, final String tableName, final List<String> columnNullList, final StringBuilder actionFailureMessage) {
        try {
            // Every table falls through to the warning, so null rows are left untouched unless a
            // case is added.
            switch (tableName) {
                default:
                    logger.log(Level.WARNING, "{0}ColumnNullRowsAction flow is not specified externally for tableName :: {1}", new Object[] {" [DB_ACTION] ", tableName});
            }
        } catch (Exception e) {
            actionFailureMessage.append(e);
            logger.log(Level.SEVERE, "Exception occurred in doColumnNullRowsActionExternally ", e);
        }
    }

    /**
     * perform any externally specified actions to fix duplicate rows.
     *
     * @param con               SQL connection object
     * @param tableName         table to be checked
     * @param uniqueColumnList  column list to be considered for unique
     * @param actionFailureMessage  message to be updated in case of action failures
     */
    protected void doDuplicateRowsActionExternally(final Connection con, final String tableName, final List<String> uniqueColumnList, final StringBuilder actionFailureMessage) {
        try {
            // uniqueColumnList names the columns that define a duplicate; with no case, duplicate
            // rows are left untouched.
            switch (tableName) {
                default:
                    logger.log(Level.WARNING, "{0}DuplicateRowsAction flow is not specified externally for tableName :: {1}", new Object[] {" [DB_ACTION] ", tableName});
            }
        } catch (Exception e) {
            actionFailureMessage.append(e);
            logger.log(Level.SEVERE, "Exception occurred in doDuplicateRowsActionExternally ", e);
        }
    }

    /**
     * perform any externally specified actions to fix orphan rows.
     *
     * @param con               SQL connection object
     * @param tableName         table to be checked
     * @param actionFailureMessage  message to be updated in case of action failures
     */
    protected void doOrphanedRowsActionExternally(final Connection con, final String tableName, final StringBuilder actionFailureMessage) {
        try {
            // No case exists yet, so orphaned rows are only reported through the warning.
            switch (tableName) {
                default:
                    logger.log(Level.WARNING, "{0}OrphanedRowsAction flow is not specified externally for tableName :: {1}", new Object[] {" [DB_ACTION] ", tableName});
            }
        } catch (Exception e) {
            actionFailureMessage.append(e);
            logger.log(Level.SEVERE, "Exception occurred in doOrphanedRowsActionExternally ", e);
        }
    }

    /**
     * remove stale entries from ADSProductAPIs
     *
     * @param con                       SQL connection object
     */
    private void checkAndRemoveStaleADSEntries(final Connection con) {
        // Only the two listed API name and URL pairs are deleted; other ADSProductAPIs rows are
        // kept. Running it again deletes nothing more, so repeating it is harmless.
        String delQuery = "DELETE FROM ADSProductAPIs WHERE (API_NAME= 'UPDATE_PASSWORD' AND API_URL ='/api/json/v2/admin/assignNewPassword') OR (API_NAME= 'CHANGE_PASSWORD' AND API_URL ='/api/json/admin/changePassword');";
        logger.log(Level.INFO, "Query to remove stale entries :: {0}", delQuery);
        // try-with-resources closes the statement even when executeUpdate throws.
        try(PreparedStatement delStmt = con.prepareStatement(delQuery)) {
            int rowsCount = delStmt.executeUpdate();
            logger.log(Level.INFO, "Number of rows deleted :: {0}", rowsCount);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred in checkAndRemoveStaleADSEntries ", e);
        }
    }

}
