/*
 * Finds the differences between three views of each table and stores each as a remark in
 * dbaParams.tableDiffMap, keyed by table and subtask, for the action and audit code. The three
 * views are the data dictionary (or DatabaseSchema.conf for its own tables), the stored TD
 * metadata and the live database. The constructor clears the per-run maps of the shared DBAParams.
 * doTableAnalysis finds missing and stale tables and moves tables missing in TD out of the DD map,
 * dropping them from a later startAnalysis; doTableCorruptionScan reads PostgreSQL tables in full.
 * startAnalysis runs column, key, index and row comparisons per table. Remarks pass through
 * addIssue, which drops empty ones and subtasks not scanned, while query failures go to
 * tableScanFailureMap without stopping the scan.
 */
package com.calvodex.itom.healthchecker.dbanalyzer;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.IndexDefinition;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueKeyDefinition;
import com.calvodex.itom.healthchecker.dbanalyzer.DBASubTask.SubTaskType;
import com.calvodex.itom.healthchecker.dbanalyzer.DBATask.TaskType;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * Compares the table definitions of the data dictionary (DD), the stored metadata (TD) and the
 * live database (DB) task by task, and records each difference in tableDiffMap as the remark the
 * action code parses.
 */
public class DBAScanUtil {

    private static Logger logger = Logger.getLogger("dbanalyzer");
    private DBAParams dbaParams;

    protected DBAScanUtil(DBAParams dbaParams) {
        this.dbaParams = dbaParams;
        // Each scheduled period scans anew (the scheduler keeps one DBAParams): nothing found or
        // fixed yet, and only the first period resumes an interrupted scan.
        dbaParams.tableDiffMap.clear();
        dbaParams.tableScanFailureMap.clear();
        // Null rather than empty: DBAAuditUtil reads a null fixedIssuesMap as no fixes.
        dbaParams.fixedIssuesMap = null;
        dbaParams.removedTableDefinitionFromDD.clear();
        dbaParams.tablesMissingInTD.clear();
        dbaParams.tablesMissingInDB.clear();
        dbaParams.nullRowCountMap.clear();
        dbaParams.duplicateCountMap.clear();
        dbaParams.orphanCountMap.clear();
        dbaParams.isExit = false;
        dbaParams.isLastInterruptedSchedulerScanResumed = false;
    }

    /**
     * TABLE_ANALYSIS: which tables are missing or stale in TD and DB. A table missing in TD is
     * moved from the DD definitions to removedTableDefinitionFromDD, from where the action adds
     * it to TD.
     */
    protected void doTableAnalysis() {
        logger.log(Level.CONFIG, "Going to analyze tables...");
        // Progress starts at 30 here; startAnalysis carries it to 65.
        DBAUtil.showDBAnalyzerProgress(dbaParams.analyzerConfig.getDBAType(), "Analyzing tables", 30);
        // Iterates a copy of the keys because a table missing in TD is removed from the map inside
        // the loop.
        for (String tableName : new ArrayList<>(dbaParams.tableDefinitionFromDD.keySet())) {
            if (dbaParams.templateTablesSet.contains(tableName)) {
                continue;
            }
            if (!dbaParams.tableDefinitionFromTD.containsKey(tableName) && isScan(SubTaskType.TABLE_MISSING_IN_TD)) {
                addIssue(tableName, SubTaskType.TABLE_MISSING_IN_TD, tableName);
                // Lower-cased with the English locale so later lookups ignore case.
                dbaParams.tablesMissingInTD.add(tableName.toLowerCase(Locale.ENGLISH));
                // Once moved, getTablesToAnalyze leaves the table out, while the stale-in-DB check
                // below still knows it through removedTableDefinitionFromDD.
                dbaParams.removedTableDefinitionFromDD.put(tableName, dbaParams.tableDefinitionFromDD.remove(tableName));
            }
            if (!dbaParams.tableDefinitionFromDB.containsKey(tableName) && isScan(SubTaskType.TABLE_MISSING_IN_DB)) {
                addIssue(tableName, SubTaskType.TABLE_MISSING_IN_DB, tableName);
                dbaParams.tablesMissingInDB.add(tableName.toLowerCase(Locale.ENGLISH));
            }
        }
        // Tables only in DatabaseSchema.conf are checked against the database, not against TD.
        for (String tableName : getSchemaOnlyTables()) {
            if (!dbaParams.tableDefinitionFromDB.containsKey(tableName) && isScan(SubTaskType.TABLE_MISSING_IN_DB)) {
                addIssue(tableName, SubTaskType.TABLE_MISSING_IN_DB, tableName);
                dbaParams.tablesMissingInDB.add(tableName.toLowerCase(Locale.ENGLISH));
            }
        }
        for (String tableName : dbaParams.tableDefinitionFromTD.keySet()) {
            // A TD table that neither DD defines nor a template names is stale in TD.
            if (!dbaParams.tableDefinitionFromDD.containsKey(tableName) && !dbaParams.templateTablesSet.contains(tableName) && isScan(SubTaskType.TABLE_STALE_IN_TD)) {
                addIssue(tableName, SubTaskType.TABLE_STALE_IN_TD, tableName);
            }
        }
        // A table only in the database is stale when the whole schema is scanned; with scan lists
        // the database holds tables outside the scope.
        if (dbaParams.ddCompleteTablesToScan == null && dbaParams.analyzerConfig.getSchemaTablesToScan() == null && isScan(SubTaskType.TABLE_STALE_IN_DB)) {
            for (String tableName : dbaParams.tableDefinitionFromDB.keySet()) {
                String lowerName = tableName.toLowerCase(Locale.ENGLISH);
                // A DB table is stale only when no source defines it and no skip rule applies:
                // dynamic tables, names ending in _pidx, the skip lists, template instances and
                // tables DBAUtil.isFWADBSchemaTable accepts.
                if (!dbaParams.tableDefinitionFromDD.containsKey(tableName) && !dbaParams.removedTableDefinitionFromDD.containsKey(tableName)
                        && !dbaParams.tableDefinitionFromTD.containsKey(tableName) && !dbaParams.tableDefinitionFromDBSchemaConf.containsKey(tableName)
                        && !containsIgnoreCase(dbaParams.skipDynamicTablesSet, tableName) && !lowerName.endsWith("_pidx")
                        && (dbaParams.analyzerConfig.getDDTablesToSkip() == null || !dbaParams.analyzerConfig.getDDTablesToSkip().contains(lowerName))
                        && (dbaParams.analyzerConfig.getSchemaTablesToSkip() == null || !dbaParams.analyzerConfig.getSchemaTablesToSkip().contains(lowerName))
                        && !isTemplateInstance(lowerName) && !DBAUtil.isFWADBSchemaTable(tableName, dbaParams)) {
                    addIssue(tableName, SubTaskType.TABLE_STALE_IN_DB, tableName);
                }
            }
        }
    }

    /**
     * TABLE_CORRUPTION: reads every row of each table; a PostgreSQL table whose relation file is
     * gone is repaired on the spot and recorded as fixed.
     */
    protected void doTableCorruptionScan() {
        // Runs only on PostgreSQL and only when FIND_TABLE_CORRUPTION is scanned.
        if (!dbaParams.isPgSQLDB || !isScan(SubTaskType.FIND_TABLE_CORRUPTION)) {
            return;
        }
        logger.log(Level.CONFIG, "Going to scan tables for corruption...");
        DBAActionUtil dbaActionUtil = new DBAActionUtil(dbaParams);
        for (String tableName : getTablesToAnalyze()) {
            // Tables absent from the database have nothing to read.
            if (!dbaParams.tableDefinitionFromDB.containsKey(tableName)) {
                continue;
            }
            // One map per table, shared by every attempt and stored as the remark itself, so
            // ErrorMessage ends with the latest corruption message.
            Map<String, Object> corruptionDetails = new HashMap<>();
            // Each corruption found is repaired and the table read again, until a read gets
            // through, a repair fails or MAX_CORRUPTION_HANDLE_COUNT reads are used.
            for (int count = 0; count < DBAConstants.MAX_CORRUPTION_HANDLE_COUNT; count++) {
                try (PreparedStatement stmt = dbaParams.connection.prepareStatement("SELECT * FROM " + tableName); ResultSet rs = stmt.executeQuery()) {
                    while (rs.next()) {
                        // every row is read so that a lost relation file shows up
                    }
                    break;
                } catch (Exception ex) {
                    // An error without the PGSQL_CORRUPTION_1 text, or with no message, is a plain
                    // scan failure and ends this table's attempts.
                    if (ex.getMessage() == null || !ex.getMessage().contains(DBAConstants.PgSQLCorruption.PGSQL_CORRUPTION_1.getType())) {
                        logger.log(Level.SEVERE, " [DB_SCAN] Exception while reading table " + tableName, ex);
                        addScanFailure(tableName, TaskType.TABLE_CORRUPTION, ex);
                        break;
                    }
                    logger.log(Level.SEVERE, " [DB_SCAN] Table {0} is corrupted :: {1}", new Object[]{tableName, ex.getMessage()});
                    corruptionDetails.put("ErrorMessage", ex.getMessage());
                    addIssue(tableName, SubTaskType.FIND_TABLE_CORRUPTION, corruptionDetails);
                    // When the repair reports failure, the issue stays recorded and is not marked
                    // fixed.
                    if (!dbaActionUtil.checkPGSQLCorruption(dbaParams.connection, tableName, corruptionDetails, SubTaskType.FIND_TABLE_CORRUPTION)) {
                        break;
                    }
                    dbaActionUtil.setIssueFixed(tableName, SubTaskType.FIND_TABLE_CORRUPTION);
                }
            }
        }
    }

    /**
     * Column, key, index and row analysis of every table in the scope, comparing the expected
     * definition with TD and with DB. A failure is recorded for the table and task, and the
     * analysis goes on with the next task.
     */
    protected void startAnalysis() {
        logger.log(Level.CONFIG, "Going to analyze table structures...");
        // Sorted, with names differing only in case collapsed; see getTablesToAnalyze.
        List<String> tables = getTablesToAnalyze();
        int done = 0;
        for (String tableName : tables) {
            TableDefinition ddDefinition = dbaParams.tableDefinitionFromDD.get(tableName);
            TableDefinition expected = getExpectedDefinitionForDB(tableName);
            // TD is compared only for tables the data dictionary defines, so a conf-only table
            // gets no TD pass.
            TableDefinition tdDefinition = ddDefinition == null ? null : dbaParams.tableDefinitionFromTD.get(tableName);
            TableDefinition dbDefinition = dbaParams.tableDefinitionFromDB.get(tableName);
            logger.log(Level.FINE, " [DB_SCAN] Analyzing table {0} :: inTD {1} :: inDB {2}", new Object[]{tableName, tdDefinition != null, dbDefinition != null});
            // A try per task type, so a failing query stops only that task of this table; task
            // types without a case do nothing.
            for (TaskType taskType : TaskType.values()) {
                try {
                    switch (taskType) {
                        case COLUMN_ANALYSIS:
                            // Two passes per task: DD against TD (isDB false), then the expected
                            // definition against the live database (isDB true).
                            compareColumns(tableName, ddDefinition, tdDefinition, false);
                            compareColumns(tableName, expected, dbDefinition, true);
                            break;
                        case PK_ANALYSIS:
                            comparePrimaryKey(tableName, ddDefinition, tdDefinition, false);
                            comparePrimaryKey(tableName, expected, dbDefinition, true);
                            break;
                        case FK_ANALYSIS:
                            compareForeignKeys(tableName, ddDefinition, tdDefinition, false);
                            compareForeignKeys(tableName, expected, dbDefinition, true);
                            break;
                        case UK_ANALYSIS:
                            // Unique keys take all sides in one call because a UK_MISSING remark
                            // tells, per key, whether it exists in TD and in DB.
                            compareUniqueKeys(tableName, ddDefinition, tdDefinition, expected, dbDefinition);
                            break;
                        case INDEX_ANALYSIS:
                            compareIndexes(tableName, ddDefinition, tdDefinition, false);
                            compareIndexes(tableName, expected, dbDefinition, true);
                            break;
                        case DUPLICATE_ROW_ANALYSIS:
                            // Row checks need the table in the database.
                            if (dbDefinition != null && isScan(SubTaskType.FIND_DUPLICATE_ROWS)) {
                                Map<SubTaskType, Object> issueMap = new HashMap<>();
                                checkforDuplicateRows(expected, tableName, issueMap);
                                issueMap.forEach((subTaskType, remarks) -> addIssue(tableName, subTaskType, remarks));
                            }
                            break;
                        case ORPHANED_ROW_ANALYSIS:
                            if (dbDefinition != null && isScan(SubTaskType.FIND_ORPHANED_ROWS)) {
                                checkForOrphanedRows(tableName, expected);
                            }
                            break;
                        default:
                            break;
                    }
                } catch (Exception ex) {
                    logger.log(Level.SEVERE, " [DB_SCAN] Exception while analyzing " + taskType + " of table " + tableName, ex);
                    addScanFailure(tableName, taskType, ex);
                }
            }
            done++;
            // Shown every 50 tables and after the last, rising from 30 to 65: 100 of 200 gives 30
            // + 35*100/200 = 47 after integer division.
            if (done % 50 == 0 || done == tables.size()) {
                DBAUtil.showDBAnalyzerProgress(dbaParams.analyzerConfig.getDBAType(), "Analyzed " + done + " of " + tables.size() + " tables", 30 + (35 * done / tables.size()));
            }
        }
        logger.log(Level.CONFIG, "Analysis has been completed. Tables with issues :: {0}", dbaParams.tableDiffMap.size());
    }

    /**
     * Puts an UPDATE that sets the column's default value on its NULL rows into the issue map
     * when NULLs remain in the column, or "no-default-values" when the definition has no default.
     */
    protected void checkForNullRows(TableDefinition tableDefinition, String column, Map<String, String> issueMap) {
        String tableName = tableDefinition.getTableName();
        // The DB-specific name goes into the SQL, while the issue map is keyed by the name as
        // given.
        String columnName = DBAUtil.getDBSpecificColumnName(column, dbaParams.isPgSQLDB);
        try (PreparedStatement stmt = dbaParams.connection.prepareStatement("SELECT COUNT(*) FROM " + tableName + " WHERE " + columnName + " IS NULL"); ResultSet rs = stmt.executeQuery()) {
            int count = rs.next() ? rs.getInt(1) : 0;
            if (count > 0) {
                ColumnDefinition cd = getColumn(tableDefinition, column);
                Object defaultValue = cd == null ? null : cd.getDefaultValue();
                // An integer column defaulting to 0 gives UPDATE T SET col=0 WHERE col IS NULL;
                // other defaults are quoted by toSQLLiteral.
                issueMap.put(column, defaultValue == null ? "no-default-values"
                        : "UPDATE " + tableName + " SET " + columnName + "=" + toSQLLiteral(cd, defaultValue) + " WHERE " + columnName + " IS NULL");
                dbaParams.nullRowCountMap.computeIfAbsent(tableName, k -> new HashMap<>()).put(column, count);
                logger.log(Level.INFO, " [DB_SCAN] {0} NULL rows in {1}.{2}", new Object[]{count, tableName, column});
            }
        } catch (Exception ex) {
            // A failing count leaves the issue map unchanged and is recorded under
            // COLUMN_ANALYSIS.
            logger.log(Level.SEVERE, " [DB_SCAN] Exception while checking NULL rows of " + tableName + "." + column, ex);
            addScanFailure(tableName, TaskType.COLUMN_ANALYSIS, ex);
        }
    }

    /**
     * Puts FIND_DUPLICATE_ROWS into the issue map when rows repeat the values of the primary key
     * or of a unique key: {true={"C1","C2"=DELETE ...}} keeping the first row of each group.
     */
    protected void checkforDuplicateRows(TableDefinition tableDefinition, String tableName, Map<SubTaskType, Object> issueMap) {
        // The primary key is tried first, then each unique key in order.
        List<List<String>> keys = new ArrayList<>();
        if (tableDefinition.getPrimaryKey() != null) {
            keys.add(tableDefinition.getPrimaryKey().getColumnList());
        }
        if (tableDefinition.getUniqueKeys() != null) {
            tableDefinition.getUniqueKeys().forEach(uk -> keys.add(uk.getColumns()));
        }
        for (List<String> keyColumns : keys) {
            String columns = DBAUtil.getDBSpecificColumnName(keyColumns, dbaParams.isPgSQLDB).stream().collect(Collectors.joining(", "));
            // Per group of equal key values, counts rows beyond the first: groups of 3 and 2 rows
            // give 2 + 1 = 3 duplicates.
            try (PreparedStatement stmt = dbaParams.connection.prepareStatement("SELECT COALESCE(SUM(cnt - 1), 0) FROM (SELECT COUNT(*) AS cnt FROM " + tableName
                    + " GROUP BY " + columns + " HAVING COUNT(*) > 1) dup"); ResultSet rs = stmt.executeQuery()) {
                int count = rs.next() ? rs.getInt(1) : 0;
                if (count > 0) {
                    // Inner key is the quoted column list, e.g. "C1","C2".
                    String quotedColumns = keyColumns.stream().map(c -> "\"" + c + "\"").collect(Collectors.joining(","));
                    Map<String, String> query = new HashMap<>();
                    // One row of each group stays: the one stored first.
                    query.put(quotedColumns, "DELETE FROM " + tableName + " WHERE ctid NOT IN (SELECT MIN(ctid) FROM " + tableName + " GROUP BY " + columns + ")");
                    Map<String, Map<String, String>> remarks = new HashMap<>();
                    // The outer key is "true" or "false", from isPgSQLDB.
                    remarks.put(String.valueOf(dbaParams.isPgSQLDB), query);
                    issueMap.put(SubTaskType.FIND_DUPLICATE_ROWS, remarks);
                    dbaParams.duplicateCountMap.computeIfAbsent(tableName, k -> new HashMap<>()).put(String.join(",", keyColumns), count);
                    logger.log(Level.INFO, " [DB_SCAN] {0} duplicate rows in {1} on {2}", new Object[]{count, tableName, keyColumns});
                    // Stops at the first key with duplicates, so at most one key's DELETE is
                    // recorded per call.
                    return;
                }
            } catch (Exception ex) {
                logger.log(Level.SEVERE, " [DB_SCAN] Exception while checking duplicate rows of " + tableName, ex);
                // A failing key is recorded as a scan failure and the next key is still tried.
                addScanFailure(tableName, TaskType.DUPLICATE_ROW_ANALYSIS, ex);
            }
        }
    }

    /**
     * Exceptions propagate: startAnalysis records them under ORPHANED_ROW_ANALYSIS, and DELETE
     * queries gathered for earlier foreign keys of the table are not recorded.
     */
    private void checkForOrphanedRows(String tableName, TableDefinition expected) throws Exception {
        Map<String, String> deleteQueries = new LinkedHashMap<>();
        for (ForeignKeyDefinition fk : expected.getForeignKeyList()) {
            // A foreign key whose master table is not in the database is skipped.
            if (!dbaParams.tableDefinitionFromDB.containsKey(fk.getMasterTableName())) {
                continue;
            }
            StringBuilder match = new StringBuilder();
            StringBuilder notNull = new StringBuilder();
            for (int i = 0; i < fk.getFkColumns().size(); i++) {
                String local = "c." + DBAUtil.getDBSpecificColumnName(fk.getFkColumns().get(i), dbaParams.isPgSQLDB);
                match.append(i == 0 ? "" : " AND ").append("m.").append(DBAUtil.getDBSpecificColumnName(fk.getFkRefColumns().get(i), dbaParams.isPgSQLDB)).append(" = ").append(local);
                notNull.append(local).append(" IS NOT NULL AND ");
            }
            // For FK (A, B) on (X, Y) of M this reads " c WHERE c.A IS NOT NULL AND c.B IS NOT
            // NULL AND NOT EXISTS (SELECT 1 FROM M m WHERE m.X = c.A AND m.Y = c.B)", names in
            // DB-specific form; a row with any NULL key column is never orphaned.
            String condition = " c WHERE " + notNull + "NOT EXISTS (SELECT 1 FROM " + fk.getMasterTableName() + " m WHERE " + match + ")";
            try (PreparedStatement stmt = dbaParams.connection.prepareStatement("SELECT COUNT(*) FROM " + tableName + condition); ResultSet rs = stmt.executeQuery()) {
                int count = rs.next() ? rs.getInt(1) : 0;
                if (count > 0) {
                    // COUNT and DELETE share the condition, so both select the same rows.
                    deleteQueries.put(fk.getName(), "DELETE FROM " + tableName + condition);
                    dbaParams.orphanCountMap.computeIfAbsent(tableName, k -> new HashMap<>()).put(String.join(",", fk.getFkColumns()), count);
                    logger.log(Level.INFO, " [DB_SCAN] {0} orphaned rows in {1} under {2}", new Object[]{count, tableName, fk.getName()});
                }
            }
        }
        if (!deleteQueries.isEmpty()) {
            // Shape {deleteOrphanRow={fkName=DELETE ...}}, keys in the expected definition's
            // order.
            Map<String, Object> remarks = new LinkedHashMap<>();
            remarks.put("deleteOrphanRow", deleteQueries);
            addIssue(tableName, SubTaskType.FIND_ORPHANED_ROWS, remarks);
        }
    }

    private void compareColumns(String tableName, TableDefinition expected, TableDefinition found, boolean isDB) {
        // Nothing is compared when either side lacks the table; missing tables belong to
        // doTableAnalysis.
        if (expected == null || found == null) {
            return;
        }
        List<String> missing = new ArrayList<>();
        List<String> excess = new ArrayList<>();
        Map<String, Object> dataType = new LinkedHashMap<>();
        Map<String, Object> maxSize = new LinkedHashMap<>();
        Map<String, Object> notNull = new LinkedHashMap<>();
        Map<String, String> nullRows = new LinkedHashMap<>();
        for (ColumnDefinition cd : expected.getColumnList()) {
            // Columns match by name, case ignored.
            ColumnDefinition foundColumn = getColumn(found, cd.getColumnName());
            if (foundColumn == null) {
                missing.add(cd.getColumnName());
                continue;
            }
            String family = DatabaseReader.getTypeFamily(cd.getDataType());
            // Only a change of type family is a data type mismatch; the expected type is recorded.
            if (!family.equals(DatabaseReader.getTypeFamily(foundColumn.getDataType()))) {
                dataType.put(cd.getColumnName(), cd.getDataType());
            } else if ("CHAR".equals(family) && cd.getMaxLength() > 0 && cd.getMaxLength() != foundColumn.getMaxLength()) {
                maxSize.put(cd.getColumnName(), cd.getMaxLength());
            }
            if (cd.isNullable() != foundColumn.isNullable()) {
                // true means the column must become NOT NULL.
                notNull.put(cd.getColumnName(), !cd.isNullable());
            }
            // NULLs left in a column that must not hold them stop the NOT NULL fix, so they are
            // looked for first.
            if (isDB && !cd.isNullable() && foundColumn.isNullable() && isScan(SubTaskType.COLUMN_NULL_ROWS_IN_DB)) {
                checkForNullRows(expected, cd.getColumnName(), nullRows);
            }
        }
        for (ColumnDefinition cd : found.getColumnList()) {
            if (getColumn(expected, cd.getColumnName()) == null) {
                excess.add(cd.getColumnName());
            }
        }
        // addIssue drops empty lists and maps, so only real differences are recorded.
        addIssue(tableName, isDB ? SubTaskType.COLUMN_MISSING_IN_DB : SubTaskType.COLUMN_MISSING_IN_TD, missing);
        addIssue(tableName, isDB ? SubTaskType.COLUMN_EXCESS_IN_DB : SubTaskType.COLUMN_EXCESS_IN_TD, excess);
        addIssue(tableName, isDB ? SubTaskType.COLUMN_DATA_TYPE_MISMATCH_IN_DB : SubTaskType.COLUMN_DATA_TYPE_MISMATCH_IN_TD, dataType);
        addIssue(tableName, isDB ? SubTaskType.COLUMN_MAX_SIZE_MISMATCH_IN_DB : SubTaskType.COLUMN_MAX_SIZE_MISMATCH_IN_TD, maxSize);
        addIssue(tableName, isDB ? SubTaskType.COLUMN_NOT_NULL_MISMATCH_IN_DB : SubTaskType.COLUMN_NOT_NULL_MISMATCH_IN_TD, notNull);
        // Only the DB pass fills nullRows; in the TD pass addIssue drops the empty map.
        addIssue(tableName, SubTaskType.COLUMN_NULL_ROWS_IN_DB, nullRows);
    }

    /**
     * A mismatch is keyed by the key's current name: {NAME=[primary-key-columns=...]} when the
     * columns differ, {NAME=[primary-key-name=NAME]} when only the name does.
     */
    private void comparePrimaryKey(String tableName, TableDefinition expected, TableDefinition found, boolean isDB) {
        if (expected == null || found == null) {
            return;
        }
        PrimaryKeyDefinition expectedPK = expected.getPrimaryKey();
        PrimaryKeyDefinition foundPK = found.getPrimaryKey();
        if (expectedPK != null && foundPK == null) {
            addIssue(tableName, isDB ? SubTaskType.PK_MISSING_IN_DB : SubTaskType.PK_MISSING_IN_TD, Collections.singletonList(expectedPK.getName()));
        } else if (expectedPK == null && foundPK != null) {
            addIssue(tableName, isDB ? SubTaskType.PK_EXCESS_IN_DB : SubTaskType.PK_EXCESS_IN_TD, Collections.singletonList(foundPK.getName()));
        } else if (expectedPK != null) {
            String mismatch = null;
            // Column lists compare in order, case ignored: (A, B) against (B, A) is a column
            // mismatch.
            if (!sameNames(expectedPK.getColumnList(), foundPK.getColumnList())) {
                mismatch = "primary-key-columns=" + String.join(",", expectedPK.getColumnList());
            } else if (!expectedPK.getName().equalsIgnoreCase(foundPK.getName())) {
                mismatch = "primary-key-name=" + foundPK.getName();
            }
            if (mismatch != null) {
                Map<String, List<String>> remarks = new HashMap<>();
                remarks.put(foundPK.getName(), Collections.singletonList(mismatch));
                addIssue(tableName, isDB ? SubTaskType.PK_MISMATCH_IN_DB : SubTaskType.PK_MISMATCH_IN_TD, remarks);
            }
        }
    }

    private void compareForeignKeys(String tableName, TableDefinition expected, TableDefinition found, boolean isDB) {
        if (expected == null || found == null) {
            return;
        }
        List<String> missing = new ArrayList<>();
        HashMap<String, String> mismatch = new HashMap<>();
        for (ForeignKeyDefinition fk : expected.getForeignKeyList()) {
            // Foreign keys match by name only, case ignored.
            ForeignKeyDefinition foundFK = found.getForeignKeyList().stream().filter(f -> f.getName().equalsIgnoreCase(fk.getName())).findFirst().orElse(null);
            if (foundFK == null) {
                missing.add(fk.getName());
            } else if (!fk.getMasterTableName().equalsIgnoreCase(foundFK.getMasterTableName()) || !sameNames(fk.getFkColumns(), foundFK.getFkColumns())
                    || !sameNames(fk.getFkRefColumns(), foundFK.getFkRefColumns()) || !fk.getConstraintsAsString().equalsIgnoreCase(foundFK.getConstraintsAsString())) {
                // The found key's master table, column list and constraint string run together,
                // e.g. Orders[CustID] followed by the constraints.
                mismatch.put(fk.getName(), foundFK.getMasterTableName() + foundFK.getFkColumns() + foundFK.getConstraintsAsString());
            }
        }
        // Found keys whose name matches no expected key.
        List<String> excess = found.getForeignKeyList().stream().filter(f -> expected.getForeignKeyList().stream().noneMatch(e -> e.getName().equalsIgnoreCase(f.getName())))
                .map(ForeignKeyDefinition::getName).collect(Collectors.toList());
        addIssue(tableName, isDB ? SubTaskType.FK_MISSING_IN_DB : SubTaskType.FK_MISSING_IN_TD, missing);
        addIssue(tableName, isDB ? SubTaskType.FK_MISMATCH_IN_DB : SubTaskType.FK_MISMATCH_IN_TD, mismatch);
        addIssue(tableName, isDB ? SubTaskType.FK_EXCESS_IN_DB : SubTaskType.FK_EXCESS_IN_TD, excess);
    }

    /**
     * Unique keys are matched by their columns. A DD key found on neither side (or on one side
     * only) is UK_MISSING; a key whose name exists with other columns is a mismatch; the same
     * columns under different names in TD and DB is UK_NAME_MISMATCH; keys matching nothing in DD
     * are excess.
     */
    private void compareUniqueKeys(String tableName, TableDefinition ddDefinition, TableDefinition tdDefinition, TableDefinition expected, TableDefinition dbDefinition) {
        // A missing TD or DB side is written as holding every key and gets no excess or mismatch
        // remarks.
        if (expected == null) {
            return;
        }
        // Null key lists become empty lists so the matching below needs no null checks.
        List<UniqueKeyDefinition> tdKeys = tdDefinition == null || tdDefinition.getUniqueKeys() == null ? new ArrayList<>() : tdDefinition.getUniqueKeys();
        List<UniqueKeyDefinition> dbKeys = dbDefinition == null || dbDefinition.getUniqueKeys() == null ? new ArrayList<>() : dbDefinition.getUniqueKeys();
        List<UniqueKeyDefinition> expectedKeys = expected.getUniqueKeys() == null ? new ArrayList<>() : expected.getUniqueKeys();
        List<Properties> missing = new ArrayList<>();
        List<Properties> nameMismatch = new ArrayList<>();
        List<String> mismatchTD = new ArrayList<>();
        List<String> mismatchDB = new ArrayList<>();
        for (UniqueKeyDefinition uk : expectedKeys) {
            // Keys match by their column set, order and case ignored.
            UniqueKeyDefinition inTD = findKey(tdKeys, uk.getColumns());
            UniqueKeyDefinition inDB = findKey(dbKeys, uk.getColumns());
            // No key with these columns but a key with the expected name means that name sits on
            // other columns: a mismatch for that side, not a missing key.
            boolean tdNameTaken = tdDefinition != null && inTD == null && tdKeys.stream().anyMatch(k -> k.getName().equalsIgnoreCase(uk.getName()));
            boolean dbNameTaken = dbDefinition != null && inDB == null && dbKeys.stream().anyMatch(k -> k.getName().equalsIgnoreCase(uk.getName()));
            if (tdNameTaken) {
                mismatchTD.add(uk.getName());
            }
            if (dbNameTaken) {
                mismatchDB.add(uk.getName());
            }
            if ((tdDefinition != null && inTD == null && !tdNameTaken) || (dbDefinition != null && inDB == null && !dbNameTaken)) {
                Properties props = new Properties();
                props.setProperty("col-name", String.join(",", uk.getColumns()));
                props.setProperty("exists-in-td", String.valueOf(tdDefinition == null || inTD != null));
                props.setProperty("exists-in-db", String.valueOf(dbDefinition == null || inDB != null));
                // a name only where the key is found: the action's parser wants a value to each name
                if (inTD != null) {
                    props.setProperty("uk-name-td", inTD.getName());
                }
                if (inDB != null) {
                    props.setProperty("uk-name-db", inDB.getName());
                }
                props.setProperty("uk-name", uk.getName());
                missing.add(props);
            } else if (inTD != null && inDB != null && !inTD.getName().equalsIgnoreCase(inDB.getName())) {
                Properties props = new Properties();
                props.setProperty("col-name", String.join(",", uk.getColumns()));
                props.setProperty("uk-name-td", inTD.getName());
                props.setProperty("uk-name-db", inDB.getName());
                nameMismatch.add(props);
            }
        }
        // TD excess and mismatch are reported only when DD defines the table and TD holds it; both
        // sides are checked against the expected definition's keys.
        if (ddDefinition != null && tdDefinition != null) {
            addIssue(tableName, SubTaskType.UK_EXCESS_IN_TD, getExcessKeys(tdKeys, expectedKeys));
            addIssue(tableName, SubTaskType.UK_MISMATCH_IN_TD, mismatchTD);
        }
        if (dbDefinition != null) {
            addIssue(tableName, SubTaskType.UK_EXCESS_IN_DB, getExcessKeys(dbKeys, expectedKeys));
            addIssue(tableName, SubTaskType.UK_MISMATCH_IN_DB, mismatchDB);
        }
        addIssue(tableName, SubTaskType.UK_MISSING, missing);
        addIssue(tableName, SubTaskType.UK_NAME_MISMATCH, nameMismatch);
    }

    private Map<String, List<String>> getExcessKeys(List<UniqueKeyDefinition> keys, List<UniqueKeyDefinition> expectedKeys) {
        // Excess only when no expected key has its columns or its name; a known name on other
        // columns is a mismatch instead.
        List<String> excess = keys.stream().filter(k -> findKey(expectedKeys, k.getColumns()) == null && expectedKeys.stream().noneMatch(e -> e.getName().equalsIgnoreCase(k.getName())))
                .map(UniqueKeyDefinition::getName).collect(Collectors.toList());
        Map<String, List<String>> remarks = new HashMap<>();
        // No excess gives an empty map, which addIssue drops.
        if (!excess.isEmpty()) {
            remarks.put("excessUK", excess);
        }
        return remarks;
    }

    /**
     * {IndexNameMisMatch=[expected, found, ...]} for an index with the expected columns under
     * another name, {IndexColumnMisMatch=[name, ...]} for an index of the expected name on other
     * columns.
     */
    private void compareIndexes(String tableName, TableDefinition expected, TableDefinition found, boolean isDB) {
        if (expected == null || found == null) {
            return;
        }
        List<IndexDefinition> foundIndexes = found.getIndexes();
        List<String> missing = new ArrayList<>();
        List<String> nameMismatch = new ArrayList<>();
        List<String> columnMismatch = new ArrayList<>();
        List<IndexDefinition> matched = new ArrayList<>();
        for (IndexDefinition index : expected.getIndexes()) {
            // Name is tried first; the column match skips found indexes already claimed, so one
            // found index cannot satisfy two expected ones by columns.
            IndexDefinition byName = foundIndexes.stream().filter(i -> i.getName().equalsIgnoreCase(index.getName())).findFirst().orElse(null);
            IndexDefinition byColumns = foundIndexes.stream().filter(i -> !matched.contains(i) && sameNames(i.getColumns(), index.getColumns())).findFirst().orElse(null);
            if (byName != null) {
                matched.add(byName);
                // Same name on other columns, order counting, is a column mismatch rather than
                // missing or excess.
                if (!sameNames(byName.getColumns(), index.getColumns())) {
                    columnMismatch.add(index.getName());
                }
            } else if (byColumns != null) {
                matched.add(byColumns);
                // Pairs of expected then found: IDX_A expected and IDX_A2 found on (A) give
                // [IDX_A, IDX_A2], and IDX_A2 is not excess.
                nameMismatch.add(index.getName());
                nameMismatch.add(byColumns.getName());
            } else {
                missing.add(index.getName());
            }
        }
        // Found indexes claimed by neither match are excess.
        List<String> excess = foundIndexes.stream().filter(i -> !matched.contains(i)).map(IndexDefinition::getName).collect(Collectors.toList());
        Map<String, List<String>> mismatch = new LinkedHashMap<>();
        if (!nameMismatch.isEmpty()) {
            mismatch.put("IndexNameMisMatch", nameMismatch);
        }
        if (!columnMismatch.isEmpty()) {
            mismatch.put("IndexColumnMisMatch", columnMismatch);
        }
        addIssue(tableName, isDB ? SubTaskType.INDEX_MISSING_IN_DB : SubTaskType.INDEX_MISSING_IN_TD, missing);
        addIssue(tableName, isDB ? SubTaskType.INDEX_MISMATCH_IN_DB : SubTaskType.INDEX_MISMATCH_IN_TD, mismatch);
        addIssue(tableName, isDB ? SubTaskType.INDEX_EXCESS_IN_DB : SubTaskType.INDEX_EXCESS_IN_TD, excess);
    }

    /**
     * The tables of the scope: the DD definitions and the DatabaseSchema.conf tables that are in
     * no data dictionary, without template tables.
     */
    private List<String> getTablesToAnalyze() {
        // Case-insensitive set: names differing only in case collapse to the first added, the list
        // is sorted, and template names go regardless of case.
        Set<String> tables = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        tables.addAll(dbaParams.tableDefinitionFromDD.keySet());
        tables.addAll(getSchemaOnlyTables());
        tables.removeAll(dbaParams.templateTablesSet);
        return new ArrayList<>(tables);
    }

    private List<String> getSchemaOnlyTables() {
        List<String> tables = new ArrayList<>();
        for (String tableName : dbaParams.tableDefinitionFromDBSchemaConf.keySet()) {
            String lowerName = tableName.toLowerCase(Locale.ENGLISH);
            // In scope only if no data dictionary defines it now or before doTableAnalysis moved
            // it, it is not a dynamic table, not on the skip list and, when a scan list exists, on
            // it; list checks use the lower-cased name.
            if (!dbaParams.tableDefinitionFromDD.containsKey(tableName) && !dbaParams.removedTableDefinitionFromDD.containsKey(tableName)
                    && !containsIgnoreCase(dbaParams.skipDynamicTablesSet, tableName)
                    && (dbaParams.analyzerConfig.getSchemaTablesToSkip() == null || !dbaParams.analyzerConfig.getSchemaTablesToSkip().contains(lowerName))
                    && (dbaParams.analyzerConfig.getSchemaTablesToScan() == null || dbaParams.analyzerConfig.getSchemaTablesToScan().contains(lowerName))) {
                tables.add(tableName);
            }
        }
        return tables;
    }

    /**
     * What the database should hold: DatabaseSchema.conf for its tables, else the data dictionary.
     */
    private TableDefinition getExpectedDefinitionForDB(String tableName) {
        // The conf definition applies only to tables DBAUtil.isOpmDBSchemaTable accepts; otherwise
        // the DD definition is used even when the conf has one, and null when neither has it.
        if (dbaParams.tableDefinitionFromDBSchemaConf.containsKey(tableName) && DBAUtil.isOpmDBSchemaTable(tableName, dbaParams)) {
            return dbaParams.tableDefinitionFromDBSchemaConf.get(tableName);
        }
        return dbaParams.tableDefinitionFromDD.get(tableName);
    }

    private boolean isScan(SubTaskType subTaskType) {
        TaskType taskType = dbaParams.analyzerConfig.getTaskTypeForSubTaskType(subTaskType);
        DBATask task = taskType == null ? null : dbaParams.analyzerConfig.getDBATaskDetails(taskType);
        DBASubTask subTask = task == null ? null : task.getSubTaskDetails(subTaskType);
        // Task and subtask must both exist in the config and be set to scan; anything missing
        // gives false.
        return task != null && task.isScan() && subTask != null && subTask.isScan();
    }

    /**
     * Records a remark unless it is empty or the subtask is not scanned.
     */
    private void addIssue(String tableName, SubTaskType subTaskType, Object remarks) {
        // Empty collections and maps are not issues; other remark types such as strings are kept
        // when the subtask is scanned.
        if ((remarks instanceof java.util.Collection && ((java.util.Collection) remarks).isEmpty()) || (remarks instanceof Map && ((Map) remarks).isEmpty()) || !isScan(subTaskType)) {
            return;
        }
        // A later remark for the same table and subtask replaces the earlier one.
        dbaParams.tableDiffMap.computeIfAbsent(tableName, k -> new HashMap<>()).put(subTaskType, remarks);
        logger.log(Level.INFO, " [DB_SCAN] TableName :: {0} :: SubTaskType :: {1} :: Remarks :: {2}", new Object[]{tableName, subTaskType, remarks});
    }

    private void addScanFailure(String tableName, TaskType taskType, Exception ex) {
        // A null message becomes "null"; a later failure of the same table and task replaces the
        // earlier one.
        dbaParams.tableScanFailureMap.computeIfAbsent(tableName, k -> new HashMap<>()).put(taskType, String.valueOf(ex.getMessage()));
    }

    private boolean isTemplateInstance(String lowerName) {
        // Prefix match on lower-cased names: template Foo covers foo_12.
        return dbaParams.templateTablesSet.stream().anyMatch(t -> lowerName.startsWith(t.toLowerCase(Locale.ENGLISH)));
    }

    private static boolean containsIgnoreCase(Set<String> names, String name) {
        return names.stream().anyMatch(n -> n.equalsIgnoreCase(name));
    }

    private static ColumnDefinition getColumn(TableDefinition tableDefinition, String columnName) {
        return tableDefinition.getColumnList().stream().filter(c -> c.getColumnName().equalsIgnoreCase(columnName)).findFirst().orElse(null);
    }

    private static UniqueKeyDefinition findKey(List<UniqueKeyDefinition> keys, List<String> columns) {
        // Compared as sorted sets, so order, case and repeated columns do not matter.
        return keys.stream().filter(k -> new TreeSet<>(lower(k.getColumns())).equals(new TreeSet<>(lower(columns)))).findFirst().orElse(null);
    }

    private static boolean sameNames(List<String> first, List<String> second) {
        // Order-sensitive, unlike findKey: (A, B) and (B, A) differ.
        return lower(first).equals(lower(second));
    }

    private static List<String> lower(List<String> names) {
        return names.stream().map(n -> n.toLowerCase(Locale.ENGLISH)).collect(Collectors.toList());
    }

    private static String toSQLLiteral(ColumnDefinition cd, Object value) {
        String family = DatabaseReader.getTypeFamily(cd.getDataType());
        // Numeric and boolean families go in bare; anything else is quoted with inner quotes
        // doubled, so it's becomes 'it''s'.
        if (family.equals("INTEGER") || family.equals("BIGINT") || family.equals("TINYINT") || family.equals("BOOLEAN") || family.equals("DOUBLE") || family.equals("FLOAT") || family.equals("DECIMAL")) {
            return value.toString();
        }
        return "'" + value.toString().replace("'", "''") + "'";
    }
}
