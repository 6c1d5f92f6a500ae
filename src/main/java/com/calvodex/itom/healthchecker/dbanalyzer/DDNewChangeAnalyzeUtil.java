/*
 * Checks the data-dictionary changes an upgrade brings against the rows the database holds now,
 * one change kind at a time. For each changed table, SQL probes count NULLs, repeated values and
 * over-long values, or try a cast. The names found broken go to the module's hook and are then
 * probed again. Whatever is still broken is written to the shared DBAParams maps, passed to
 * DBAActionUtil.isBlock and, under granular blocking, can set isExit. An exception while handling
 * one table is stored in tableScanFailureMap, and the loop moves on to the next table.
 */
package com.calvodex.itom.healthchecker.dbanalyzer;

import com.adventnet.db.adapter.postgres.ITOMPostgresSQLGenerator;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueKeyDefinition;
import com.calvodex.itom.healthchecker.dbanalyzer.DBASubTask.SubTaskType;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Analysis of the data-dictionary changes an upgrade brings (DDNewChangeDetails) against the data
 * the database holds. Each change key maps a table to the columns it changes (DDUKConsModifiedCol:
 * to the unique keys); the new definitions (sizes, types, keys) come from DDTableNewTDDetails, a
 * map of table to its new TableDefinition. Data the change would break is handed to the module's
 * hook first; what is still broken after it is an issue of the table, blocked as its subtask says.
 */
public class DDNewChangeAnalyzeUtil {

    private static Logger logger = Logger.getLogger("dbanalyzer");
    /**
     * Shared analyzer state: the connection, the config, the DB flavour and the result maps this
     * class fills in.
     */
    private DBAParams dbaParams;

    protected DDNewChangeAnalyzeUtil(DBAParams dbaParams) {
        this.dbaParams = dbaParams;
    }

    /**
     * Entry point. Nothing is probed unless the DD_NEW_CHANGE_ANALYSIS task exists and is marked
     * for scanning, though the change properties are logged either way.
     */
    protected void doDDNewChangeAnalysis() {
        Properties ddNewChangeProps = dbaParams.analyzerConfig.getDDNewChangeProps();
        logger.log(Level.INFO, "DD new change details :: {0}", ddNewChangeProps);
        DBATask task = dbaParams.analyzerConfig.getDBATaskDetails(DBATask.TaskType.DD_NEW_CHANGE_ANALYSIS);
        if (task == null || !task.isScan()) {
            logger.log(Level.INFO, "DD_NEW_CHANGE_ANALYSIS is not scanned. Hence skipping.");
            return;
        }
        // The six change kinds run in this fixed order. A property that is absent or not a map
        // makes its analyze call do nothing.
        analyze(task, SubTaskType.NOT_NULL_ADDED_COLUMN, ddNewChangeProps.get(DBAConstants.PROPS_DD_NOT_NULL_ADDED_COLUMN));
        analyze(task, SubTaskType.UK_ADDED_COLUMN, ddNewChangeProps.get(DBAConstants.PROPS_DD_UK_ADDED_COLUMN));
        analyze(task, SubTaskType.MAX_SIZE_REDUCED_COLUMN, ddNewChangeProps.get(DBAConstants.PROPS_DD_MAX_SIZE_REDUCED_COLUMN));
        analyze(task, SubTaskType.DATA_TYPE_MODIFIED_COLUMN, ddNewChangeProps.get(DBAConstants.PROPS_DD_DATA_TYPE_MODIFIED_COLUMN));
        analyze(task, SubTaskType.PK_CONSTRAINT_MODIFIED_COLUMN, ddNewChangeProps.get(DBAConstants.PROPS_DD_PK_CONSTRAINT_MODIFIED_COLUMN));
        analyze(task, SubTaskType.UK_CONSTRAINT_MODIFIED_COLUMN, ddNewChangeProps.get(DBAConstants.PROPS_DD_UK_CONSTRAINT_MODIFIED_COLUMN));
        logger.log(Level.INFO, "granularBlockedMap after DD new change analysis :: {0}", dbaParams.granularBlockedMap);
    }

    /**
     * Handles one change kind for every table it names. For each table, the order is: probe, hook,
     * probe again, then record and decide on blocking.
     */
    private void analyze(DBATask task, SubTaskType subTaskType, Object changes) {
        DBASubTask subTask = task.getSubTaskDetails(subTaskType);
        if (!(changes instanceof Map) || subTask == null || !subTask.isScan()) {
            return;
        }
        // Each entry maps a table name to a list of column names, or of unique-key names for
        // UK_CONSTRAINT_MODIFIED_COLUMN.
        for (Map.Entry<String, List<String>> change : ((Map<String, List<String>>) changes).entrySet()) {
            String tableName = change.getKey();
            // a table the database does not hold yet has no data to break
            if ((subTask.getSkipTables() != null && subTask.getSkipTables().contains(tableName.toLowerCase(Locale.ENGLISH))) || !dbaParams.tableDefinitionFromDB.containsKey(tableName)) {
                continue;
            }
            try {
                // The first probe runs over every name of the change; an empty result ends the
                // work for this table.
                List<String> broken = getBrokenNames(subTaskType, tableName, change.getValue());
                if (broken.isEmpty()) {
                    continue;
                }
                logger.log(Level.INFO, " [DB_SCAN] DD new change {0} of table {1} breaks the data of {2}", new Object[]{subTaskType, tableName, broken});
                StringBuilder actionFailureMessage = new StringBuilder();
                // The hook writes into a fresh builder, whose text is then added to the static
                // message shared by all tables.
                callHook(subTaskType, tableName, broken, actionFailureMessage);
                DBAParams.actionFailureMessage.append(actionFailureMessage);
                // The second probe covers only the names broken before. For example, with columns
                // [A, B, C] where A and C fail and the hook repairs A, the probe of [A, C] leaves
                // [C].
                broken = getBrokenNames(subTaskType, tableName, broken);
                if (broken.isEmpty()) {
                    continue;
                }
                // The map is keyed by table, then by change kind, so other change kinds of the
                // same table keep their own entries.
                dbaParams.tableDiffMap.computeIfAbsent(tableName, k -> new LinkedHashMap<>()).put(subTaskType, broken);
                new DBAActionUtil(dbaParams).isBlock(tableName, subTaskType, broken);
                // the upgrade itself makes the issue: a granular block keeps it
                if (dbaParams.analyzerConfig.isGranularBlock() && dbaParams.blockVerifierMap.getOrDefault(tableName, Collections.emptyMap()).containsKey(subTaskType)) {
                    dbaParams.granularBlockedMap.computeIfAbsent(tableName, k -> new ArrayList<>()).add(subTaskType);
                    dbaParams.isExit = true;
                }
            } catch (Exception ex) {
                logger.log(Level.SEVERE, " [DB_SCAN] Exception while analyzing DD new change " + subTaskType + " of table " + tableName, ex);
                // String.valueOf stores "null" when the exception has no message.
                dbaParams.tableScanFailureMap.computeIfAbsent(tableName, k -> new LinkedHashMap<>()).put(DBATask.TaskType.DD_NEW_CHANGE_ANALYSIS, String.valueOf(ex.getMessage()));
            }
        }
    }

    /**
     * The columns (unique keys) of the change whose present data the new definition does not
     * accept: NULLs, repeated values, longer values, values of another type.
     */
    private List<String> getBrokenNames(SubTaskType subTaskType, String tableName, List<String> names) throws Exception {
        List<String> broken = new ArrayList<>();
        // For a primary key, the names together form one composite key, so either all of them are
        // broken or none is.
        if (subTaskType == SubTaskType.PK_CONSTRAINT_MODIFIED_COLUMN) {
            // the columns together make the new key
            if (count(getDuplicateCountSQL(tableName, names)) > 0) {
                broken.addAll(names);
            }
            return broken;
        }
        for (String name : names) {
            // The name is turned into its DB-specific column form for the SQL below, while broken
            // keeps the names as given.
            String column = DBAUtil.getDBSpecificColumnName(name, dbaParams.isPgSQLDB);
            String condition;
            switch (subTaskType) {
                case NOT_NULL_ADDED_COLUMN:
                    condition = "SELECT COUNT(*) FROM " + tableName + " WHERE " + column + " IS NULL";
                    break;
                case UK_ADDED_COLUMN:
                    condition = getDuplicateCountSQL(tableName, Collections.singletonList(name));
                    break;
                case MAX_SIZE_REDUCED_COLUMN:
                    // The limit is the new definition's max length: with 50, rows with LENGTH(col)
                    // > 50 on PostgreSQL, or LEN(col) > 50 on other DBs, are counted.
                    condition = "SELECT COUNT(*) FROM " + tableName + " WHERE " + (dbaParams.isPgSQLDB ? "LENGTH(" : "LEN(") + column + ") > " + getNewColumn(tableName, name).getMaxLength();
                    break;
                case DATA_TYPE_MODIFIED_COLUMN:
                    // The answer comes from whether the cast query runs at all, not from a count,
                    // so continue skips the count step below.
                    if (!isCastable(tableName, column, new ITOMPostgresSQLGenerator().getDBDataType(getNewColumn(tableName, name)))) {
                        broken.add(name);
                    }
                    continue;
                default:
                    // Here the name is a unique key, and the duplicate probe runs over the columns
                    // of its new definition.
                    condition = getDuplicateCountSQL(tableName, getNewUniqueKey(tableName, name).getColumns());
                    break;
            }
            if (count(condition) > 0) {
                broken.add(name);
            }
        }
        return broken;
    }

    /**
     * Passes the broken names to the matching external hook together with the connection, adding
     * per kind the new size, type, key columns or current primary-key columns.
     */
    private void callHook(SubTaskType subTaskType, String tableName, List<String> names, StringBuilder actionFailureMessage) {
        DBAExternalHooks hooks = dbaParams.dbaExternalHooks;
        switch (subTaskType) {
            case NOT_NULL_ADDED_COLUMN:
                hooks.doNullColActionExternally(dbaParams.connection, tableName, names, actionFailureMessage);
                break;
            case UK_ADDED_COLUMN:
                hooks.doUniqueColActionExternally(dbaParams.connection, tableName, names, actionFailureMessage);
                break;
            case MAX_SIZE_REDUCED_COLUMN:
                Map<String, Integer> columnMaxSizeMap = new LinkedHashMap<>();
                // The map pairs each column with its new max length, in the order of the names.
                names.forEach(name -> columnMaxSizeMap.put(name, getNewColumn(tableName, name).getMaxLength()));
                hooks.doSizeRedActionExternally(dbaParams.connection, tableName, columnMaxSizeMap, actionFailureMessage);
                break;
            case DATA_TYPE_MODIFIED_COLUMN:
                Map<String, String> columnDataTypeMap = new LinkedHashMap<>();
                // The type passed on is the ColumnDefinition data type, not the SQL type string
                // used by isCastable.
                names.forEach(name -> columnDataTypeMap.put(name, getNewColumn(tableName, name).getDataType()));
                hooks.doDataTypeCompActionExternally(dbaParams.connection, tableName, columnDataTypeMap, actionFailureMessage);
                break;
            case PK_CONSTRAINT_MODIFIED_COLUMN:
                // the present key's columns pick out the rows
                TableDefinition dbDefinition = dbaParams.tableDefinitionFromDB.get(tableName);
                // A table with no primary key in the database gives the hook an empty filter list.
                List<String> filterColumns = dbDefinition.getPrimaryKey() == null ? Collections.emptyList() : dbDefinition.getPrimaryKey().getColumnList();
                hooks.doPKConsModActionExternally(dbaParams.connection, tableName, names, filterColumns, actionFailureMessage);
                break;
            default:
                // Reached for UK_CONSTRAINT_MODIFIED_COLUMN; each key name maps to the columns of
                // its new definition.
                Map<String, List<String>> columnDetMap = new LinkedHashMap<>();
                names.forEach(name -> columnDetMap.put(name, getNewUniqueKey(tableName, name).getColumns()));
                hooks.doUKConsModActionExternally(dbaParams.connection, tableName, columnDetMap, actionFailureMessage);
                break;
        }
    }

    /**
     * Counts value combinations that occur more than once, not rows. For example, columns [A, B]
     * on T group T by A, B; two repeated pairs give 2 whatever the number of rows. SQL GROUP BY
     * puts NULLs in one group, so repeated NULLs count as duplicates too.
     */
    private String getDuplicateCountSQL(String tableName, List<String> columns) {
        String columnList = String.join(", ", DBAUtil.getDBSpecificColumnName(columns, dbaParams.isPgSQLDB));
        return "SELECT COUNT(*) FROM (SELECT " + columnList + " FROM " + tableName + " GROUP BY " + columnList + " HAVING COUNT(*) > 1) dup";
    }

    /**
     * Casts the column's values in a query and never reads the result. Any exception, whether a
     * failed conversion or a failed prepare, is logged and gives false.
     */
    private boolean isCastable(String tableName, String column, String dataType) {
        try (PreparedStatement stmt = dbaParams.connection.prepareStatement("SELECT COUNT(CAST(" + column + " AS " + dataType + ")) FROM " + tableName); ResultSet rs = stmt.executeQuery()) {
            return true;
        } catch (Exception ex) {
            logger.log(Level.INFO, " [DB_SCAN] {0}.{1} does not convert to {2} :: {3}", new Object[]{tableName, column, dataType, ex.getMessage()});
            return false;
        }
    }

    /**
     * Returns the first column of the first row, or 0 when there is no row. SQL errors propagate
     * to analyze, which records them against the table.
     */
    private int count(String sql) throws Exception {
        try (PreparedStatement stmt = dbaParams.connection.prepareStatement(sql); ResultSet rs = stmt.executeQuery()) {
            return rs.next() ? rs.getInt(1) : 0;
        }
    }

    /**
     * Reads the map of new table definitions from the config on each call. A table missing from it
     * yields null, so the two lookups below throw, and analyze records that as a scan failure.
     */
    private TableDefinition getNewDefinition(String tableName) {
        Map<String, TableDefinition> newDefinitions = (Map<String, TableDefinition>) dbaParams.analyzerConfig.getDDNewChangeProps().get(DBAConstants.PROPS_DD_TABLE_NEW_TD_DETAILS);
        return newDefinitions.get(tableName);
    }

    private ColumnDefinition getNewColumn(String tableName, String columnName) {
        return getNewDefinition(tableName).getColumnDefinitionByName(columnName);
    }

    /**
     * Looks the unique key up by name in the new definition, not in the database one.
     */
    private UniqueKeyDefinition getNewUniqueKey(String tableName, String ukName) {
        return getNewDefinition(tableName).getUniqueKeyDefinitionByName(ukName);
    }
}
