/*
 * Builds the table definitions that a database health check compares, finds where they differ and
 * runs repair actions for each difference. prepareTableDefinitions fills three maps on the shared
 * DBAParams: definitions from bundled and per-module data-dictionary XML (DD), from metadata kept
 * by the persistence layer (TD) and from the live database (DB). It also derives per-archive
 * dynamic tables from MetaTable rows and can drop some of them from the DD map. doScan then hands
 * the same DBAParams to DBAScanUtil, and the action methods read the resulting tableDiffMap. They
 * order tables by hierarchy and each table's subtasks by a fixed priority list, then send each
 * subtask to DBAActionUtil after parsing its remark string. All state passes through dbaParams, so
 * these steps must run in the order prepare, scan, act.
 */
package com.calvodex.itom.healthchecker.dbanalyzer;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueKeyDefinition;
import com.adventnet.db.persistence.metadata.parser.DataDictionaryParser;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.persistence.PersistenceUtil;
import com.calvodex.itom.healthchecker.dbanalyzer.DBASubTask.SubTaskType;
import com.calvodex.itom.healthchecker.standalone.SHCConstants;
import com.calvodex.itom.healthchecker.standalone.UpgradeSHCCommonUtil;

import java.io.File;
import java.net.URL;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * Holds only the shared parameter object and the subtask priority list; every map it reads or
 * writes belongs to dbaParams and is shared with the helper classes.
 */
public class DatabaseAnalyzer {

    /**
     * Logger.getLogger returns one instance per name, so every class that asks for "dbanalyzer"
     * writes to this same logger.
     */
    private static Logger logger = Logger.getLogger("dbanalyzer");
    private DBAParams dbaParams;
    /**
     * Filled by assignDBActionOrder on each getTablesInHierarchy call and never cleared, so a
     * second call appends the 33 types again. That does not change the order produced, because
     * putting an existing key into a LinkedHashMap keeps its first position.
     */
    private List<SubTaskType> dbaActionOrder = new ArrayList<>();

    /**
     * The given DBAParams must already carry the connection and analyzerConfig, since every later
     * step reads them without checking for null.
     */
    protected DatabaseAnalyzer(DBAParams dbaParams) {
        this.dbaParams = dbaParams;
    }

    /**
     * To prepare table definitions for tables used in DB-Analysis from
     * data-dictionary, meta-table, data-dictionary files, DatabaseSchema.conf,
     * and database tables.
     *
     * @throws java.lang.Exception
     */
    protected void prepareTableDefinitions() throws Exception {
        // The order of steps below matters: each source reads maps that an earlier step filled.
        logger.log(Level.CONFIG, "Going to prepare table definitions for DB diagnosis");
        // each scheduled period reads the definitions afresh (the scheduler keeps one DBAParams)
        dbaParams.tableDefinitionFromDD.clear();
        dbaParams.tableDefinitionFromTD.clear();
        logger.log(Level.INFO, "DDTablesToScan :: {0}", dbaParams.analyzerConfig.getDDTablesToScan());
        logger.log(Level.INFO, "DDTablesToSkip :: {0}", dbaParams.analyzerConfig.getDDTablesToSkip());
        logger.log(Level.INFO, "SchemaTablesToScan :: {0}", dbaParams.analyzerConfig.getSchemaTablesToScan());
        logger.log(Level.INFO, "SchemaTablesToSkip :: {0}", dbaParams.analyzerConfig.getSchemaTablesToSkip());
        // Must run before the DD and TD fetches, because addToTableDefinitionListForAnalysis
        // filters on ddCompleteTablesToScan.
        DBAUtil.populateDDCompleteTables(dbaParams);
        logger.log(Level.INFO, "ddCompleteTablesToScan :: {0}", dbaParams.ddCompleteTablesToScan);
        // A fresh schema reader is built on each run and stored on dbaParams, where later steps
        // and helpers find it.
        dbaParams.dbSchemaReader = new DBSchemaReader(dbaParams);
        logger.log(Level.CONFIG, "Fetching table definition from data-dictionary...");
        DBAUtil.showDBAnalyzerProgress(dbaParams.analyzerConfig.getDBAType(), "Fetching table definition from data-dictionary", 15);
        // Fills tableDefinitionFromDD and templateTablesSet, which the dynamic-table load and the
        // TD filter read next.
        fetchTableDefinitionFromDD();
        logger.log(Level.CONFIG, "Fetching dynamic tables list...");
        // Must follow the DD fetch: each dynamic table is created by cloning a base definition
        // that is looked up in tableDefinitionFromDD.
        loadDynamicTablesListUsingQuery();
        logger.log(Level.CONFIG, "Fetching table definition from DatabaseSchema.conf...");
        // The first argument is the module name under which the schema reader files the table
        // details it reads from the schema configuration file.
        dbaParams.dbSchemaReader.getTableDetailsFromDatabaseSchema("OpManager", FileConstants.DATABASE_SCHEMA_CONF);
        dbaParams.opmSchemaDDTables = dbaParams.dbSchemaReader.getSchemaDDTables(FileConstants.DATABASE_SCHEMA_CONF);
        logger.log(Level.CONFIG, "Fetching table definition from table details...");
        DBAUtil.showDBAnalyzerProgress(dbaParams.analyzerConfig.getDBAType(), "Fetching table definition from table details", 20);
        // Runs after dynamicTablesMap and opmSchemaDDTables are set, since the PPM exception in
        // addToTableDefinitionListForAnalysis checks dynamicTablesMap and tableDefinitionFromDD.
        fetchTableDefinitionFromTD();
        // Nullable unique keys are recorded only when the database is not PostgreSQL; the
        // UK_MISSING action applies the same split when it adds a key.
        if (!dbaParams.isPgSQLDB) {
            DBAUtil.setNullableUniqueKeys(dbaParams);
        }
        logger.log(Level.CONFIG, "Fetching table definition from database...");
        DBAUtil.showDBAnalyzerProgress(dbaParams.analyzerConfig.getDBAType(), "Fetching table definition from database", 25);
        // DatabaseReader fills tableDefinitionFromDB by reading the live schema through the same
        // dbaParams.
        DatabaseReader databaseReader = new DatabaseReader(dbaParams);
        databaseReader.getTableDefinitionFromDB();
        logger.log(Level.INFO, "skipDynamicTables :: {0}", dbaParams.analyzerConfig.skipDynamicTables());
        // Dynamic tables are removed only from the DD map; the TD and DB maps keep them. removeAll
        // matches exact strings, so a skip name must match the DD key's case, for example "Views"
        // removes only a key spelled "Views".
        if (dbaParams.analyzerConfig.skipDynamicTables()) {
            loadModDynamicTablesListUsingQuery();
            logger.log(Level.INFO, "Dynamic Tables List Count :: {0}", dbaParams.skipDynamicTablesSet.size());
            logger.log(Level.INFO, "Dynamic Tables List :: {0}", dbaParams.skipDynamicTablesSet);
            dbaParams.tableDefinitionFromDD.keySet().removeAll(dbaParams.skipDynamicTablesSet);
            logger.log(Level.INFO, "Table count after skipping :: {0}", dbaParams.tableDefinitionFromDD.size());
        }

        logger.log(Level.INFO, "opmSchemaDDTables :: {0}", dbaParams.opmSchemaDDTables);
        logger.log(Level.INFO, "No. of tableDefinitionFromDD :: Primary fetching :: {0}", dbaParams.tableDefinitionFromDD.size());
        logger.log(Level.INFO, "No. of tableDefinitionFromTD :: Primary fetching :: {0}", dbaParams.tableDefinitionFromTD.size());
        logger.log(Level.INFO, "No. of tableDefinitionFromDB :: Primary fetching :: {0}", dbaParams.tableDefinitionFromDB.size());
        logger.log(Level.INFO, "templateTablesSet from data-dictionary :: {0}", dbaParams.templateTablesSet);
    }

    /**
     * To fetch TableDefinition list from the persistence and meta
     * data-dictionary files and from the data-dictionary files of each module.
     *
     * @throws Exception
     */
    private void fetchTableDefinitionFromDD() throws Exception {
        // Sources are read in this order: the persistence dictionary, the meta dictionary, then
        // each module. When two sources define the same table name, the later one wins, because
        // the filter step stores them with put.
        List<TableDefinition> tableDefinitionDDList = new ArrayList<>();
        // getResource with a relative path resolves against the package of DataDictionary, so both
        // dictionaries are loaded from the library's classpath and not from the server's conf
        // folder.
        URL persDDURL = DataDictionary.class.getResource("conf/data-dictionary.xml");
        DataDictionary persDD = DataDictionaryParser.getDataDictionary(persDDURL);
        tableDefinitionDDList.addAll(persDD.getTableDefinitions());
        URL metaDDURL = DataDictionary.class.getResource("conf/meta-dd.xml");
        DataDictionary metaDD = DataDictionaryParser.getDataDictionary(metaDDURL);
        tableDefinitionDDList.addAll(metaDD.getTableDefinitions());
        Set<String> moduleSet = MetaDataUtil.getAllModuleNames();
        logger.log(Level.INFO, "Fetching table definition from moduleSet :: {0}", moduleSet);
        // For each module the file dd-files.xml is preferred and data-dictionary.xml is the
        // fallback; a module with neither adds no tables.
        for (Iterator moduleNames = moduleSet.iterator(); moduleNames.hasNext();) {
            String moduleName = moduleNames.next().toString();
            logger.log(Level.INFO, "Fetching table definition from data-dictionary for module :: [ {0} ]", moduleName);
            File ddFiles = new File(DBAConstants.SERVER_HOME + File.separator + "conf" + File.separator + moduleName + File.separator + "dd-files.xml");
            File dataDictionary = new File(DBAConstants.SERVER_HOME + File.separator + "conf" + File.separator + moduleName + File.separator + "data-dictionary.xml");
            if (ddFiles.exists()) {
                DataDictionary dd = DataDictionaryParser.getDataDictionary(ddFiles.toURL());
                tableDefinitionDDList.addAll(dd.getTableDefinitions());
            } else if (dataDictionary.exists()) {
                DataDictionary dd = DataDictionaryParser.getDataDictionary(dataDictionary.toURL());
                tableDefinitionDDList.addAll(dd.getTableDefinitions());
            }
        }
        // isTD is false here, so tables marked as templates in these dictionaries are recorded in
        // templateTablesSet.
        addToTableDefinitionListForAnalysis(tableDefinitionDDList, dbaParams.tableDefinitionFromDD, false);
    }

    /**
     * Add TableDefinition list from various sources to
     * tableDefinitionFromDD/tableDefinitionFromTD list based on
     * opmSchemaDDTables, tables to scan/skip and ddCompleteScanTables
     * parameters specified.
     *
     * @param tableDefinitionList
     * @param tableDefinitionMap
     */
    private void addToTableDefinitionListForAnalysis(List<TableDefinition> tableDefinitionList, Map<String, TableDefinition> tableDefinitionMap, boolean isTD) {
        // Decides table by table whether a definition enters the target map. Names ending in
        // "_pidx", in any case, never enter it. All list lookups use the lower-cased name, so the
        // configured scan and skip lists must hold lower-case names to match.
        for (TableDefinition tableDefinition : tableDefinitionList) {
            String tableName = tableDefinition.getTableName();
            if (!tableName.toLowerCase().endsWith("_pidx")) {
                // A schema table is taken when it is not in the schema skip list and the schema
                // scan list is null or contains it. A schema table that fails this test is not
                // dropped outright: it falls through to the DD rules below, and the final else
                // still adds it when neither DD condition holds.
                if (DBAUtil.isOpmDBSchemaTable(tableName, dbaParams)
                        && (dbaParams.analyzerConfig.getSchemaTablesToSkip() == null || !dbaParams.analyzerConfig.getSchemaTablesToSkip().contains(tableName.toLowerCase()))
                        && (dbaParams.analyzerConfig.getSchemaTablesToScan() == null || dbaParams.analyzerConfig.getSchemaTablesToScan().contains(tableName.toLowerCase()))) {
                    tableDefinitionMap.put(tableName, tableDefinition);
                } else if ((dbaParams.analyzerConfig.getDDTablesToSkip() != null && dbaParams.analyzerConfig.getDDTablesToSkip().contains(tableName.toLowerCase()))
                        || (dbaParams.ddCompleteTablesToScan != null && !dbaParams.ddCompleteTablesToScan.contains(tableName.toLowerCase()))) {
                    // For PPM runs building the TD map, a held-back table is still added when it
                    // is a known dynamic table already present in the DD map. For example,
                    // "IfHourlyRATE_T1" cloned into the DD map keeps a TD entry, so both sides can
                    // be compared.
                    if (dbaParams.analyzerConfig.getDBAType() == DBAConstants.DBAType.PPM && isTD && (dbaParams.dynamicTablesMap.containsKey(tableName)) && (dbaParams.tableDefinitionFromDD.containsKey(tableName))) {
                        tableDefinitionMap.put(tableName, tableDefinition);
                        logger.log(Level.INFO, "Adding current dynamic table {0} to tableDefinitionFromDD", tableName);
                    }
                } else {
                    tableDefinitionMap.put(tableName, tableDefinition);
                }
            }
            // The template check sits outside the filter, so a DD table is recorded as a template
            // even when it ends in "_pidx" or was filtered out above.
            if (!isTD && tableDefinition.isTemplate()) {
                dbaParams.templateTablesSet.add(tableName);
            }
        }
    }

    /*
     * To get dynamic tables list by querying MetaTable
     */
    private void loadDynamicTablesListUsingQuery() throws Exception {
        // This placeholder is replaced by a clone before each use; it is only the holder for the
        // new definition.
        TableDefinition archiveTableDefinition = new TableDefinition();
        String query = "SELECT ARCHIVETABLENAME, LOOKUPTABLENAME, ENDTIME FROM MetaTable";
        // A NULL in any of the three columns makes trim throw, and the catch below wraps that
        // error, stopping the whole load.
        try (PreparedStatement stmt = dbaParams.connection.prepareStatement(query); ResultSet rs = stmt.executeQuery();) {
            while (rs.next()) {
                String archiveTableName = rs.getString(1).trim();
                String lookupTableName = rs.getString(2).trim();
                String endTime = rs.getString(3).trim();
                // Rows whose lookup is an interface rollup each produce two dynamic tables: a RATE
                // table and a SUM table. The regular expression ignores case, but the later map
                // lookups do not.
                if (lookupTableName.matches("(?i)IfHCHourly|IfHourly|IfDaily|IfHCDaily")) {
                    // Example: lookup "IfHourly" with archive "T1" gives "IfHourlyRATE_T1", based
                    // on the DD table "IfHourlyRATE".
                    String dynamicTableName = lookupTableName + "RATE_" + archiveTableName;
                    dbaParams.dynamicTablesMap.put(dynamicTableName, lookupTableName + "RATE");
                    TableDefinition tableDefinition = dbaParams.tableDefinitionFromDD.get(lookupTableName + "RATE");
                    if (tableDefinition != null) {
                        // The clone is renamed and stored in the DD map, so the scan compares the
                        // archive table against its base definition. When the base is absent, only
                        // the map entry is recorded.
                        archiveTableDefinition = (TableDefinition) tableDefinition.clone();
                        archiveTableDefinition.setTableName(dynamicTableName);
                        dbaParams.tableDefinitionFromDD.put(dynamicTableName, archiveTableDefinition);
                        if (dbaParams.analyzerConfig.skipDynamicTables()) {
                                // Only rows whose ENDTIME is exactly "-1" keep their table in the
                                // scan; every other row puts it in the skip set.
                                if (!endTime.equals("-1")) {
                                    dbaParams.skipDynamicTablesSet.add(dynamicTableName);
                                }
                        }
                    }
                    // Built from the original lookup name before it is replaced on the next line.
                    // For example, "IfHCDaily" with "T1" gives "IfHCDailySUM_T1", based on
                    // "IFHCRAW", while "IfHourly" gives a table based on "IFRAW".
                    dynamicTableName = lookupTableName + "SUM_" + archiveTableName;
                    lookupTableName = lookupTableName.matches("(?i)IfHCHourly|IfHCDaily") ? "IFHCRAW" : "IFRAW";
                    dbaParams.dynamicTablesMap.put(dynamicTableName, lookupTableName);
                    tableDefinition = dbaParams.tableDefinitionFromDD.get(lookupTableName);
                    if (tableDefinition != null) {
                        archiveTableDefinition = (TableDefinition) tableDefinition.clone();
                        archiveTableDefinition.setTableName(dynamicTableName);
                        dbaParams.tableDefinitionFromDD.put(dynamicTableName, archiveTableDefinition);
                        if (dbaParams.analyzerConfig.skipDynamicTables()) {
                            if (!endTime.equals("-1")) {
                                dbaParams.skipDynamicTablesSet.add(dynamicTableName);
                            }
                        }
                    }
                } else {
                    // Naming for the other rows: raw lookups add "_" between the parts, so "IfRaw"
                    // with "A1" gives "IfRaw_A1". Archive names starting with "Audit_", or already
                    // containing the lookup name, stay as they are. Anything else gets the lookup
                    // as a prefix, so "Event" with "X7" gives "EventX7".
                    if (lookupTableName.matches("(?i)IfRaw|IfHCRaw")) {
                        archiveTableName = lookupTableName + "_" + archiveTableName;
                    } else if (!(archiveTableName.startsWith("Audit_")) && !(archiveTableName.indexOf(lookupTableName) != -1)) {
                        archiveTableName = lookupTableName + archiveTableName;
                    }
                    // The mapping to the base table is recorded even when no base definition
                    // exists; only the clone and skip steps need one.
                    dbaParams.dynamicTablesMap.put(archiveTableName, lookupTableName);
                    TableDefinition tableDefinition = dbaParams.tableDefinitionFromDD.get(lookupTableName);
                    if (tableDefinition != null) {
                        archiveTableDefinition = (TableDefinition) tableDefinition.clone();
                        archiveTableDefinition.setTableName(archiveTableName);
                        dbaParams.tableDefinitionFromDD.put(archiveTableName, archiveTableDefinition);
                        if (dbaParams.analyzerConfig.skipDynamicTables()) {
                            // Tables based on "Event" (exact case) are skipped whatever their
                            // ENDTIME is.
                            if (!endTime.equals("-1") || lookupTableName.equals("Event")) {
                                dbaParams.skipDynamicTablesSet.add(archiveTableName);
                            }
                        }
                    }
                }
            }
            logger.log(Level.INFO, "Dynamic Tables Map :: {0}", dbaParams.dynamicTablesMap);
        } catch (Exception e) {
            throw new Exception("Exception occurred while loading dynamic tables list ", e);
        }
    }

    /**
     * To fetch TableDefinition list from table details persisted in database.
     *
     * @throws Exception
     */
    private void fetchTableDefinitionFromTD() throws Exception {
        // The empty list is replaced at once by the persistence layer's own definitions. isTD is
        // true, so the PPM dynamic-table exception can apply and no template names are collected.
        List<TableDefinition> tableDefinitionTDList = new ArrayList<>();
        tableDefinitionTDList = MetaDataUtil.getTableDefinitions();
        addToTableDefinitionListForAnalysis(tableDefinitionTDList, dbaParams.tableDefinitionFromTD, true);
    }

    /**
     * Method to load dynamic tables to be skipped from scanning from various
     * reference files.
     *
     * @throws Exception
     *
     */
    private void loadModDynamicTablesListUsingQuery() throws Exception {
        // Each property maps a table name to "column,criteria". Every value of that column in that
        // table is taken as the name of a table to skip. A value without a comma makes the second
        // array read throw, and the catch wraps that error.
        Properties dynamicTableProps = DBAUtil.loadProperties(DBAConstants.SERVER_HOME + File.separator + "conf" + File.separator + "DynamicTables.properties");
        logger.log(Level.INFO, "dynamicTableProps :: {0}", dynamicTableProps);
        // Declared outside the try so the finally can close the last result set. Earlier ones are
        // closed by JDBC itself, since running a new query on the same Statement closes the
        // Statement's current ResultSet.
        ResultSet rs = null;
        try (Statement stmt = dbaParams.connection.createStatement();) {
            for (String tableName : dynamicTableProps.stringPropertyNames()) {
                String[] columnNames = dynamicTableProps.getProperty(tableName).split(",");
                String colName = columnNames[0];
                String criteriaCol = columnNames[1];
                // The table and column names come straight from the properties file and are placed
                // in the SQL text as they are.
                String query = "SELECT " + colName + " FROM " + tableName;
                rs = stmt.executeQuery(query);
                while (rs.next()) {
                    dbaParams.skipDynamicTablesSet.add(rs.getString(1).trim());
                }
            }
            // These three names are added only after every configured query has succeeded; an
            // exception in the loop skips them too.
            dbaParams.skipDynamicTablesSet.add("VACMVIEWTREEFAMILYTABLE");
            dbaParams.skipDynamicTablesSet.add("Views");
            dbaParams.skipDynamicTablesSet.add("WAAS_MetaTable");
        } catch (Exception e) {
            throw new Exception("Exception occurred while loading dynamic tables list ", e);
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception occurred while trying to close resultset ", e);
            }
        }
    }

    /**
     * This method instantiate DBAScanUtil object and does table analysis and
     * corruption scan by calling the methods of DBAScanUtil.
     */
    protected void doScan() {
        // The scan helper is kept on dbaParams so later steps reach the same instance. The three
        // calls run in this order on the definition maps prepared earlier.
        logger.log(Level.CONFIG, "Going to scan tables...");
        dbaParams.dbaScanUtil = new DBAScanUtil(dbaParams);
        dbaParams.dbaScanUtil.doTableAnalysis();
        dbaParams.dbaScanUtil.doTableCorruptionScan();
        dbaParams.dbaScanUtil.startAnalysis();
    }

    /**
     * This method gets the discrepancy map and sort the tables in hierarchy
     * order. Also sorts the particular action type subtasks in order for each
     * table.
     */
    private LinkedHashMap<String, LinkedHashMap<SubTaskType, Object>> getTablesInHierarchy() {
        // Builds the ordered work list. Tables that have differences but no TD definition come
        // first, in tableDiffMap key order. Tables known to TD follow in the order returned by
        // PersistenceUtil.sortTables. Example: keys A, B, C where TD knows B and C and the sort
        // returns C, B, giving the order A, C, B.
        LinkedHashMap<String, LinkedHashMap<SubTaskType, Object>> dbTableActionMap = new LinkedHashMap<>();
        try {
            assignDBActionOrder();
            List<String> tablesList = new ArrayList<>(); //Sort the tables in hierarchy order and get the discrepancy map
            tablesList.addAll(dbaParams.tableDiffMap.keySet());
            // Only TD-known tables are passed to sortTables, since it orders tables by their
            // stored metadata.
            tablesList.retainAll(dbaParams.tableDefinitionFromTD.keySet());
            logger.log(Level.INFO, " [DB_ACTION] getTablesInHierarchy() :: tablesList before PersistenceUtil.sortTables - " + tablesList);
            tablesList = PersistenceUtil.sortTables(tablesList);
            logger.log(Level.INFO, " [DB_ACTION] getTablesInHierarchy() :: tablesList after sort - " + tablesList);
            Set<String> tableActionSet = new LinkedHashSet<>();
            tableActionSet.addAll(dbaParams.tableDiffMap.keySet());
            tableActionSet.removeAll(dbaParams.tableDefinitionFromTD.keySet());
            tableActionSet.addAll(tablesList);
            logger.log(Level.INFO, " [DB_ACTION] getTablesInHierarchy() :: PersistenceUtil.sortTables - " + tableActionSet);
            for (String table : tableActionSet) {
                Map<SubTaskType, Object> tableDiff = dbaParams.tableDiffMap.get(table);
                // Tables whose difference map is empty get no entry, so they get no actions and no
                // per-table audit.
                if (!tableDiff.isEmpty()) {
                    LinkedHashMap<SubTaskType, Object> dbActionMap = new LinkedHashMap<>();
                    // Known types are copied in priority order; putAll then appends any type
                    // missing from the priority list, such as TABLE_MISSING_IN_DB or
                    // COLUMN_EXCESS_IN_TD, after them. Keys already present keep their earlier
                    // position.
                    for (SubTaskType key : dbaActionOrder) {
                        if (tableDiff.keySet().contains(key)) {
                            dbActionMap.put(key, tableDiff.get(key));
                        }
                    }
                    dbActionMap.putAll(tableDiff);
                    dbTableActionMap.put(table, dbActionMap);
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred while trying to get and set table hierarchy ", e);
        }
        logger.log(Level.INFO, " [DB_ACTION] getTablesInHierarchy() :: dbTableActionMap - " + dbTableActionMap);
        return dbTableActionMap;
    }

    /**
     * Function for setting DB Action Order List.
     */
    private void assignDBActionOrder() {
        // The priority puts table and column creation first. Duplicate rows come before
        // primary-key steps and orphaned rows before foreign-key steps, because a database rejects
        // those constraints while violating rows remain. Removing stale TD tables comes last.
        dbaActionOrder.add(SubTaskType.TABLE_MISSING_IN_TD);
        dbaActionOrder.add(SubTaskType.COLUMN_MISSING_IN_TD);
        dbaActionOrder.add(SubTaskType.FIND_DUPLICATE_ROWS);
        dbaActionOrder.add(SubTaskType.PK_MISMATCH_IN_TD);
        dbaActionOrder.add(SubTaskType.PK_MISMATCH_IN_DB);
        dbaActionOrder.add(SubTaskType.PK_MISSING_IN_TD);
        dbaActionOrder.add(SubTaskType.PK_MISSING_IN_DB);
        dbaActionOrder.add(SubTaskType.FIND_ORPHANED_ROWS);
        dbaActionOrder.add(SubTaskType.FK_MISSING_IN_TD);
        dbaActionOrder.add(SubTaskType.FK_MISSING_IN_DB);
        dbaActionOrder.add(SubTaskType.UK_MISSING);
        dbaActionOrder.add(SubTaskType.INDEX_MISSING_IN_TD);
        dbaActionOrder.add(SubTaskType.INDEX_MISSING_IN_DB);
        dbaActionOrder.add(SubTaskType.COLUMN_NULL_ROWS_IN_DB);
        dbaActionOrder.add(SubTaskType.COLUMN_MAX_SIZE_MISMATCH_IN_TD);
        dbaActionOrder.add(SubTaskType.COLUMN_MAX_SIZE_MISMATCH_IN_DB);
        dbaActionOrder.add(SubTaskType.COLUMN_NOT_NULL_MISMATCH_IN_TD);
        dbaActionOrder.add(SubTaskType.COLUMN_NOT_NULL_MISMATCH_IN_DB);
        dbaActionOrder.add(SubTaskType.FK_MISMATCH_IN_TD);
        dbaActionOrder.add(SubTaskType.FK_MISMATCH_IN_DB);
        dbaActionOrder.add(SubTaskType.UK_EXCESS_IN_TD);
        dbaActionOrder.add(SubTaskType.UK_EXCESS_IN_DB);
        dbaActionOrder.add(SubTaskType.UK_MISMATCH_IN_TD);
        dbaActionOrder.add(SubTaskType.UK_MISMATCH_IN_DB);
        dbaActionOrder.add(SubTaskType.UK_NAME_MISMATCH);
        dbaActionOrder.add(SubTaskType.INDEX_MISMATCH_IN_TD);
        dbaActionOrder.add(SubTaskType.INDEX_MISMATCH_IN_DB);
        dbaActionOrder.add(SubTaskType.PK_EXCESS_IN_DB);
        dbaActionOrder.add(SubTaskType.FK_EXCESS_IN_TD);
        dbaActionOrder.add(SubTaskType.FK_EXCESS_IN_DB);
        dbaActionOrder.add(SubTaskType.INDEX_EXCESS_IN_TD);
        dbaActionOrder.add(SubTaskType.INDEX_EXCESS_IN_DB);
        dbaActionOrder.add(SubTaskType.TABLE_STALE_IN_TD);
    }

    /**
     * Performs the DB actions for the discrepancy tables in hierarchy order
     * during a restart action, logging any failure and going on with the rest.
     */
    protected void doRestartAction() {
        // Same loop as doAction, but without progress reporting, per-table audit or
        // restart-property writing; each outcome is audited inside doAction(String, Map.Entry)
        // because isRestartAction is set.
        LinkedHashMap<String, LinkedHashMap<SubTaskType, Object>> tableActionMap = getTablesInHierarchy();
        if ((tableActionMap == null || tableActionMap.isEmpty())) {
            logger.log(Level.INFO, " [DB_ACTION] doAction() :: Hierarchy Map returned is either null or empty!!");
        } else {
            for (Map.Entry<String, LinkedHashMap<SubTaskType, Object>> dbActionEntry : tableActionMap.entrySet()) {
                String tableName = dbActionEntry.getKey();
                for (Map.Entry<SubTaskType, Object> diffEntry : dbActionEntry.getValue().entrySet()) {
                    // Clears the shared failure message before each subtask, so a message from one
                    // action does not carry over into the next.
                    DBAUtil.initializeActionFailureMessage();
                    // A null remark throws here, outside the try, and ends the whole loop. The
                    // literal "skipped" bypasses the action without any audit.
                    String remarks = diffEntry.getValue().toString();
                    if (!remarks.equals("skipped")) {
                        try {
                            doAction(tableName, diffEntry);
                        } catch (Exception ex) {
                            logger.log(Level.SEVERE, "Exception while trying to perform restart action ", ex);
                        }
                    }
                }
            }
        }
    }

    /**
     * Performs the DB actions for the discrepancy tables in hierarchy order
     * and audits each table afterwards.
     */
    protected void doAction() {
        logger.log(Level.CONFIG, "Going to perform action for discrepancy tables...");
        String currentProgress = "Performing DB actions";
        // Reports the step to the progress display; the upgrade remark joins the same text and 95
        // with "::::".
        DBAUtil.showDBAnalyzerProgress(dbaParams.analyzerConfig.getDBAType(), currentProgress, 70);
        if (SHCConstants.IS_UPGRADE_SHC) {
            UpgradeSHCCommonUtil.getInstance().updateRemarks(currentProgress + "::::" + 95);
        }
        LinkedHashMap<String, LinkedHashMap<SubTaskType, Object>> tableActionMap = getTablesInHierarchy();
        if ((tableActionMap == null || tableActionMap.isEmpty())) {
            logger.log(Level.INFO, " [DB_ACTION] doAction() :: Hierarchy Map returned is either null or empty!!");
        } else {
            for (Map.Entry<String, LinkedHashMap<SubTaskType, Object>> dbActionEntry : tableActionMap.entrySet()) {
                String tableName = dbActionEntry.getKey();
                for (Map.Entry<SubTaskType, Object> diffEntry : dbActionEntry.getValue().entrySet()) {
                    DBAUtil.initializeActionFailureMessage();
                    String remarks = diffEntry.getValue().toString();
                    if (!remarks.equals("skipped")) {
                        try {
                            doAction(tableName, diffEntry);
                        } catch (Exception ex) {
                            logger.log(Level.SEVERE, "Exception while trying to perform action ", ex);
                        }
                    }
                }
                // The audit object is built once per table after all its subtasks, whether they
                // were fixed, failed or skipped.
                DBAUtil.checkAndConstructAuditObject(tableName, true, dbaParams);
            }
            // Restart properties are written only on a normal run with the flag set, and only when
            // there was at least one table to act on.
            if (!dbaParams.isRestartAction && dbaParams.isCreateRestartProps) {
                DBAUtil.checkAndCreateRestartProps(dbaParams);
            }
        }
    }

    /**
     * Takes care of executing a particular DB action as per the type of action.
     *
     * @param tableName - Table for which action has to be performed
     * @param diffEntry - Particular action to be performed with
     * the associated drift
     */
    private void doAction(String tableName, Map.Entry<SubTaskType, Object> diffEntry) {
        // A new action helper is built for each subtask; shared results, such as the
        // action-skipped flag and the fixed-issue records, pass through dbaParams.
        DBAActionUtil dbaActionUtil = new DBAActionUtil(dbaParams);
        boolean issueFixed = false;
        SubTaskType subTaskType = diffEntry.getKey();
        String remarks = diffEntry.getValue().toString();
        logger.log(Level.INFO, "-------------------------------- [DB_ACTION] --------------------------------");
        logger.log(Level.INFO, " [DB_ACTION]  tableName :: " + tableName + " :: subTaskTypeID :: " + subTaskType.getSubTaskTypeID() + " :: subTaskType :: " + subTaskType.toString() + " :: remarks :: " + remarks);
        // The config chain finds this subtask's parent task and its action-skip list, which is
        // matched against the lower-cased table name. A listed table returns before the switch, so
        // no outcome is recorded or audited.
        if (dbaParams.analyzerConfig.getDBATaskDetails(dbaParams.analyzerConfig.getTaskTypeForSubTaskType(subTaskType)).getSubTaskDetails(subTaskType).getActionSkipTables() != null && dbaParams.analyzerConfig.getDBATaskDetails(dbaParams.analyzerConfig.getTaskTypeForSubTaskType(subTaskType)).getSubTaskDetails(subTaskType).getActionSkipTables().contains(tableName.toLowerCase())) {
            logger.log(Level.WARNING, " [DB_ACTION]  tableName :: " + tableName + " :: subTaskTypeID :: " + subTaskType.getSubTaskTypeID() + " :: subTaskType :: " + subTaskType.toString() + " is marked for action skipping. Hence returning without performing action");
            return;
        } else if (!dbaActionUtil.canDoAction(subTaskType, tableName, diffEntry)) {
            logger.log(Level.WARNING, " [DB_ACTION]  tableName :: " + tableName + " :: subTaskTypeID :: " + subTaskType.getSubTaskTypeID() + " :: subTaskType :: " + subTaskType.toString() + " :: canDoAction() returned false. Hence returning without performing action");
            return;
        }
        switch (subTaskType) {
            // When the table is also missing in the database, nothing is done and issueFixed stays
            // false, so the entry takes the failure branch below. The definition comes from
            // removedTableDefinitionFromDD, not the live DD map.
            case TABLE_MISSING_IN_TD:
                if (!dbaParams.tablesMissingInDB.contains(tableName.toLowerCase())) {
                    TableDefinition tableDefinition = dbaParams.removedTableDefinitionFromDD.get(tableName);
                    issueFixed = dbaActionUtil.addMissingTableinTD(tableDefinition, tableName, subTaskType);
                }
                break;
            case TABLE_MISSING_IN_DB:
                if (!dbaParams.tablesMissingInTD.contains(tableName.toLowerCase())) {
                    issueFixed = dbaActionUtil.addMissingTableinDB(tableName, subTaskType);
                }
                break;
            case TABLE_STALE_IN_TD:
                // Looks the table up in the TD map; if it is absent, the null dereference throws
                // to the caller's catch before any outcome is recorded.
                issueFixed = dbaActionUtil.removeStaleTablesinTD(dbaParams.tableDefinitionFromTD.get(tableName).getTableName(), subTaskType);
                break;
            case COLUMN_MISSING_IN_TD:
                Set<String> columnMissingSetTD = new HashSet<>();
                // The remark has list form: "[C1, C2]" loses its first and last characters and
                // splits into C1 and C2. The remark "[]" yields a single empty name.
                String[] missingTDCols = remarks.substring(1, remarks.length() - 1).split(", ");
                columnMissingSetTD.addAll(new ArrayList<>(Arrays.asList(missingTDCols)));
                // The false argument makes the helper add the columns on the TD side; the DB case
                // below passes true.
                issueFixed = dbaActionUtil.addMissingColumn(tableName, columnMissingSetTD, false, subTaskType);
                break;
            case COLUMN_MISSING_IN_DB:
                Set<String> columnMissingSetDB = new HashSet<>();
                String[] missingDBCols = remarks.substring(1, remarks.length() - 1).split(", ");
                columnMissingSetDB.addAll(new ArrayList<>(Arrays.asList(missingDBCols)));
                issueFixed = dbaActionUtil.addMissingColumn(tableName, columnMissingSetDB, true, subTaskType);
                break;
            case COLUMN_MAX_SIZE_MISMATCH_IN_DB:
            case COLUMN_DATA_TYPE_MISMATCH_IN_DB:
                // The remark has the map form "{COL1=10, COL2=20}", and only the keys (COL1, COL2)
                // are used. It is split on ", " so that a value such as DECIMAL(10,2) stays whole;
                // a repeated key makes Collectors.toMap throw IllegalStateException.
                Map<String, String> columnMisMatchMap = Arrays.stream(remarks.replaceAll("\\{", "").replaceAll("\\}", "").split(", "))
                        .map(entry -> entry.split("="))
                        .collect(Collectors.toMap(entry -> entry[0], entry -> entry[1]));
                logger.log(Level.INFO, "columnMisMatchMap :: " + columnMisMatchMap);
                issueFixed = dbaActionUtil.modifyColumnMisMatch(tableName, columnMisMatchMap.keySet(), true, subTaskType);
                break;
            case COLUMN_MAX_SIZE_MISMATCH_IN_TD:
            case COLUMN_DATA_TYPE_MISMATCH_IN_TD:
                // Parsed the same way as the DB case above; false directs the change to the TD
                // side.
                Map<String, String> columnMisMatchMapTD = Arrays.stream(remarks.replaceAll("\\{", "").replaceAll("\\}", "").split(", "))
                        .map(entry -> entry.split("="))
                        .collect(Collectors.toMap(entry -> entry[0], entry -> entry[1]));
                logger.log(Level.INFO, "columnMisMatchMapTD :: " + columnMisMatchMapTD);
                issueFixed = dbaActionUtil.modifyColumnMisMatch(tableName, columnMisMatchMapTD.keySet(), false, subTaskType);
                break;
            case COLUMN_NOT_NULL_MISMATCH_IN_DB:
                // "{C1=true, C2=false}" parses to booleans, but only the key set C1, C2 is passed
                // on; true selects the DB side.
                Map<String, Boolean> columnNotNullMap = Arrays.stream(remarks.replaceAll("\\{", "")
							.replaceAll("\\}", "").split(", "))
							.map(entry -> entry.split("="))
							.collect(Collectors.toMap(entry -> entry[0], entry -> Boolean.parseBoolean(entry[1])));
				issueFixed = dbaActionUtil.modifyColumnNotNullMisMatch(tableName, columnNotNullMap.keySet(), true, subTaskType);
                break;
            case COLUMN_NOT_NULL_MISMATCH_IN_TD:
                Map<String, Boolean> columnNotNullMapTD = Arrays.stream(remarks.replaceAll("\\{", "")
							.replaceAll("\\}", "").split(", "))
							.map(entry -> entry.split("="))
							.collect(Collectors.toMap(entry -> entry[0], entry -> Boolean.parseBoolean(entry[1])));
				issueFixed = dbaActionUtil.modifyColumnNotNullMisMatch(tableName, columnNotNullMapTD.keySet(), false, subTaskType);
				break;
            case COLUMN_EXCESS_IN_TD:
                // Same list parsing as the missing-column cases; the excess columns are deleted
                // from TD (false).
                String[] excessTDCols = remarks.substring(1, remarks.length() - 1).split(", ");
                issueFixed = dbaActionUtil.deleteExcessColumns(tableName, excessTDCols, false, subTaskType);
                break;
            case PK_MISSING_IN_DB:
                issueFixed = dbaActionUtil.addMissingPKinDB(tableName, subTaskType);
                break;
            case PK_MISSING_IN_TD:
                // The missing key is added to TD using the DD definitions of the table.
                issueFixed = dbaActionUtil.addMissingPKinTD(dbaParams.tableDefinitionFromDD, tableName, subTaskType);
                break;
            case PK_EXCESS_IN_TD:
                String[] excessPKTD = remarks.substring(1, remarks.length() - 1).split(", ");
                issueFixed = dbaActionUtil.deleteExcessPK(tableName, excessPKTD, false, subTaskType);
                break;
            case PK_EXCESS_IN_DB:
                String[] excessPKDB = remarks.substring(1, remarks.length() - 1).split(", ");
                issueFixed = dbaActionUtil.deleteExcessPK(tableName, excessPKDB, true, subTaskType);
                break;
            case PK_MISMATCH_IN_TD:
                // The remark is read by splitting on "=". For "{PK1={primary-key-name=PK2}}" the
                // parts are "{PK1", "{primary-key-name" and "PK2}}". Dropping one leading
                // character gives the key PK1 and the action, and dropping two trailing characters
                // gives the new name PK2. An action other than the two checked leaves issueFixed
                // false.
                String[] remark = remarks.split("=");
                String action = remark[1].substring(1);
                if (action.equalsIgnoreCase("primary-key-name")) {
                    String keyName = remark[2];
                    keyName = keyName.substring(0, keyName.length() - 2);
                    issueFixed = dbaActionUtil.renamePKMisMatchinTD(dbaParams.tableDefinitionFromDD, tableName, keyName, subTaskType);
                } else if (action.equalsIgnoreCase("primary-key-columns")) {
                    String pkName = remark[0].substring(1);
                    issueFixed = dbaActionUtil.alterPKColumnMisMatchinDBTD(tableName, pkName, false, subTaskType);
                }
                break;
            case PK_MISMATCH_IN_DB:
                // Parsed like the TD case: "{PK1={primary-key-columns=[A, B]}}" gives the action
                // primary-key-columns and the key name PK1, and the columns are then altered on
                // the DB side (true).
                String[] remarkDB = remarks.split("=");
                String actionDB = remarkDB[1].substring(1);
                if (actionDB.equalsIgnoreCase("primary-key-name")) {
                    String keyName = remarkDB[2];
                    keyName = keyName.substring(0, keyName.length() - 2);
                    issueFixed = dbaActionUtil.renamePKMisMatchinDB(tableName, keyName, subTaskType);
                } else if (actionDB.equalsIgnoreCase("primary-key-columns")) {
                    String pkName = remarkDB[0].substring(1);
                    issueFixed = dbaActionUtil.alterPKColumnMisMatchinDBTD(tableName, pkName, true, subTaskType);
                }
                break;
            case FK_MISSING_IN_DB:
                // "[FK1, FK2]" becomes the names FK1 and FK2, which are added in the database
                // (true).
                String[] fKeys = remarks.substring(1, remarks.length() - 1).split(", ");
                issueFixed = dbaActionUtil.addMissingFKinDBTD(tableName, fKeys, true, subTaskType);
                break;
            case FK_MISSING_IN_TD:
                String[] fKeysTD = remarks.substring(1, remarks.length() - 1).split(", ");
                issueFixed = dbaActionUtil.addMissingFKinDBTD(tableName, fKeysTD, false, subTaskType);
                break;
            case FK_EXCESS_IN_TD:
                String[] excessFkeys = remarks.substring(1, remarks.length() - 1).split(", ");
                issueFixed = dbaActionUtil.removeExcessFKUKinTD(tableName, excessFkeys, true, subTaskType);
                break;
            case FK_EXCESS_IN_DB:
                String[] excessFkeysDB = remarks.substring(1, remarks.length() - 1).split(", ");
                issueFixed = dbaActionUtil.removeExcessFKUKinDB(tableName, excessFkeysDB, true, subTaskType);
                break;
            // FK column mismatches carry no parsed remark; the helper works from the table name,
            // with true for the DB side and false for TD.
            case FK_MISMATCH_IN_DB:
                issueFixed = dbaActionUtil.alterFKColumnMisMatchinDBTD(tableName, true, subTaskType);
                break;
            case FK_MISMATCH_IN_TD:
                issueFixed = dbaActionUtil.alterFKColumnMisMatchinDBTD(tableName, false, subTaskType);
                break;
            case UK_EXCESS_IN_TD:
                // After the outer brackets are stripped, a remark that parses into properties
                // names whole unique keys under "excessUK". Otherwise the full remark is taken as
                // a bracketed list of columns, for example "[C1, C2]" becomes C1, C2.
                String excessTDRemarks = remarks.substring(1, remarks.length() - 1);
                Properties excessNamedUKPropsTD = DBAUtil.convertStringToProperties(excessTDRemarks);
                if (excessNamedUKPropsTD.size() > 0) {
                    List<String> excessNamedUkinTD = (ArrayList) excessNamedUKPropsTD.get("excessUK");
                    logger.log(Level.INFO, "-- [DB_ACTION]  UK Excess in TD :: excessNamedUkinTD " + excessNamedUkinTD);
                    issueFixed = dbaActionUtil.handleExcessNamedUKinTD(tableName, excessNamedUkinTD, subTaskType);
                } else {
                    List<String> excessUKColsInTD = new ArrayList<>(Arrays.asList(remarks.replaceAll("\\[", "").replaceAll("\\]", "").split(", ")));
                    logger.log(Level.INFO, "-- [DB_ACTION]  UK Excess in TD :: excessUKColsInTD " + excessUKColsInTD);
                    // Column-based excess in TD passes the TD and DD maps with true; the DB case
                    // below passes the DB map with false.
                    issueFixed = dbaActionUtil.handleExcessUK(dbaParams.tableDefinitionFromTD, dbaParams.tableDefinitionFromDD, tableName, excessUKColsInTD, true, subTaskType);
                }
                break;
            case UK_EXCESS_IN_DB:
                String excessDBRemarks = remarks.substring(1, remarks.length() - 1);
                Properties excessNamedUKPropsDB = DBAUtil.convertStringToProperties(excessDBRemarks);
                if (excessNamedUKPropsDB.size() > 0) {
                    List<String> excessNamedUkinDB = (ArrayList) excessNamedUKPropsDB.get("excessUK");
                    logger.log(Level.INFO, "-- [DB_ACTION]  UK Excess in DB :: excessNamedUkinDB " + excessNamedUkinDB);
                    issueFixed = dbaActionUtil.handleExcessNamedUKinDB(tableName, excessNamedUkinDB, subTaskType);
                } else {
                    List<String> excessUKColsInDB = new ArrayList<>(Arrays.asList(remarks.replaceAll("\\[", "").replaceAll("\\]", "").split(", ")));
                    logger.log(Level.INFO, "-- [DB_ACTION]  UK Excess in DB :: excessUKColsInDB " + excessUKColsInDB);
                    issueFixed = dbaActionUtil.handleExcessUK(dbaParams.tableDefinitionFromDB, dbaParams.tableDefinitionFromDD, tableName, excessUKColsInDB, false, subTaskType);
                }
                break;
            case UK_MISSING:
                // Each property set describes one unique key with exists-in-td and exists-in-db
                // flags. issueFixed is overwritten on each set, so the result reported is that of
                // the last key. A missing flag makes toString throw to the caller's catch.
                List<Properties> diffProps = new ArrayList<>(DBAUtil.convertStringToListOfProperties(remarks));
                logger.log(Level.INFO, " [DB_ACTION]  diffProps :" + diffProps);
                if (!diffProps.isEmpty()) {
                    for (Properties diffProp : diffProps) {
                        String ukColumn = diffProp.getProperty("col-name");
                        boolean existsInTD = Boolean.parseBoolean(diffProp.get("exists-in-td").toString());
                        boolean existsInDB = Boolean.parseBoolean(diffProp.get("exists-in-db").toString());
                        logger.log(Level.INFO, " [DB_ACTION]  :: ukColumn :" + ukColumn + "  :: existsInTD :: " + existsInTD + " existsInDB :: " + existsInDB);
                        if (existsInTD && !existsInDB) {
                            // A key present only in TD is written to the database from its TD
                            // definition.
                            UniqueKeyDefinition uniqueKeyDefinition = dbaParams.tableDefinitionFromTD.get(tableName).getUniqueKeyDefinitionByName(diffProp.getProperty("uk-name-td"));
                            logger.log(Level.INFO, " [DB_ACTION]  existsInTD && !existsInDB :: ukName :: " + diffProp.getProperty("uk-name-td") + " :: uniqueKeyDefinition :: " + uniqueKeyDefinition);
                            issueFixed = dbaActionUtil.alterDropAddUKConstraintInDB(uniqueKeyDefinition, tableName, subTaskType);
                        } else if (existsInDB && !existsInTD) {
                            UniqueKeyDefinition uniqueKeyDefinition = dbaParams.tableDefinitionFromDB.get(tableName).getUniqueKeyDefinitionByName(diffProp.getProperty("uk-name-db"));
                            logger.log(Level.INFO, " [DB_ACTION]  existsInDB && !existsInTD :: ukName :: " + diffProp.getProperty("uk-name-db") + " :: uniqueKeyDefinition :: " + uniqueKeyDefinition);
                            // On PostgreSQL a copy with upper-cased column names is sent to TD,
                            // for example "col_a" becomes "COL_A"; other databases pass the
                            // definition read from the database as it is.
                            if (dbaParams.isPgSQLDB) {
                                UniqueKeyDefinition newUKDef = new UniqueKeyDefinition();
                                newUKDef.setName(uniqueKeyDefinition.getName());
                                for (String ukCol : uniqueKeyDefinition.getColumns()) {
                                    newUKDef.addColumn(ukCol.toUpperCase());
                                }
                                logger.log(Level.INFO, " [DB_ACTION]  existsInDB && !existsInTD :: ukName :: " + uniqueKeyDefinition.getName() + " :: newUKDef :: " + newUKDef);
                                logger.log(Level.INFO, " [DB_ACTION]  existsInDB && !existsInTD :: ukName :: " + newUKDef.getName() + " :: newUKDef :: " + newUKDef);
                                issueFixed = dbaActionUtil.alterDropAddUKConstraintInTD(newUKDef, tableName, subTaskType);
                            } else {
                                issueFixed = dbaActionUtil.alterDropAddUKConstraintInTD(uniqueKeyDefinition, tableName, subTaskType);
                            }
                        } else {
                            // This branch handles keys missing from both sides and also the case
                            // where both flags are true. The DD definition gets a generated name;
                            // when no name is generated, nothing is done and issueFixed keeps its
                            // earlier value.
                            UniqueKeyDefinition uniqueKeyDefinition = dbaParams.tableDefinitionFromDD.get(tableName).getUniqueKeyDefinitionByName(diffProp.getProperty("uk-name"));
                            logger.log(Level.INFO, " [DB_ACTION]  !existsInTD && !existsInDB :: ukName :: " + diffProp.getProperty("uk-name") + " :: uniqueKeyDefinition :: " + uniqueKeyDefinition);
                            String autoGenerateUKName = dbaActionUtil.autoGenerateUKName(tableName);
                            if (autoGenerateUKName != null) {
                                uniqueKeyDefinition.setName(autoGenerateUKName);
                                // Outside PostgreSQL, a generated single-column key on a nullable
                                // column is registered as a nullable unique key, matching the
                                // setNullableUniqueKeys step during preparation.
                                if (!dbaParams.isPgSQLDB && uniqueKeyDefinition.getColumns().size() == 1) {
                                    ColumnDefinition colDefn = dbaParams.tableDefinitionFromDD.get(tableName).getColumnDefinitionByName(uniqueKeyDefinition.getColumns().get(0));
                                    logger.log(Level.INFO, " [DB_ACTION]  !existsInTD && !existsInDB :: colDefn :: " + colDefn);
                                    if (colDefn != null && colDefn.isNullable()) {
                                        DBAUtil.setNullableUniqueKeys(autoGenerateUKName, dbaParams);
                                    }
                                }
                                logger.log(Level.INFO, " [DB_ACTION]  ukColumn :" + ukColumn + "  :: Setting Auto generated UK name :: " + uniqueKeyDefinition.getName());
                                logger.log(Level.INFO, " [DB_ACTION]  !existsInTD && !existsInDB :: ukName :: " + autoGenerateUKName + " :: uniqueKeyDefinition :: " + uniqueKeyDefinition);
                                issueFixed = dbaActionUtil.addMissingUK(dbaParams.tableDefinitionFromDD.get(tableName), uniqueKeyDefinition, tableName, subTaskType);
                            }
                        }
                    }
                }
                break;
            case UK_MISMATCH_IN_TD:
                // "[UK1, UK2]" gives the key names. A key already altered counts as fixed;
                // otherwise the DD definition is dropped and re-added in TD. As in UK_MISSING, the
                // last key decides issueFixed.
                List<String> ukListTD = new ArrayList<>(Arrays.asList(remarks.replaceAll("\\[", "").replaceAll("\\]", "").split(", ")));
                for (String ukName : ukListTD) {
                    boolean isAltered = DBAUtil.isUkAlteredAlready(ukName, true, dbaParams);
                    if (isAltered) {
                        issueFixed = true;
                        logger.log(Level.INFO, " [DB_ACTION] " + "UNIQUE_KEY_COLUMN_MISMATCH_IN_TD : UK Name :: " + ukName + "  :: Ignoring this action as it has been already altered.");
                        continue;
                    }
                    UniqueKeyDefinition mismatchUKDefn = dbaParams.tableDefinitionFromDD.get(tableName).getUniqueKeyDefinitionByName(ukName);
                    issueFixed = dbaActionUtil.alterDropAddUKConstraintInTD(mismatchUKDefn, tableName, subTaskType);
                }
                break;
            case UK_MISMATCH_IN_DB:
                // Same as the TD case, but the "already altered" check and the drop-and-add are
                // done on the database side.
                List<String> ukList = new ArrayList<>(Arrays.asList(remarks.replaceAll("\\[", "").replaceAll("\\]", "").split(", ")));
                for (String ukName : ukList) {
                    boolean isAltered = DBAUtil.isUkAlteredAlready(ukName, false, dbaParams);
                    if (isAltered) {
                        issueFixed = true;
                        logger.log(Level.INFO, " [DB_ACTION] " + "UNIQUE_KEY_COLUMN_MISMATCH_IN_DB : UK Name :: " + ukName + "  :: Ignoring this action as it has been already altered.");
                        continue;
                    }
                    UniqueKeyDefinition mismatchUKDefn = dbaParams.tableDefinitionFromDD.get(tableName).getUniqueKeyDefinitionByName(ukName);
                    issueFixed = dbaActionUtil.alterDropAddUKConstraintInDB(mismatchUKDefn, tableName, subTaskType);
                }
                break;
            case UK_NAME_MISMATCH:
                // The remark parses into one property set per mismatched name, and the helper
                // handles them all in one call.
                List<Properties> mismatchedUKNameProps = new ArrayList<>(DBAUtil.convertStringToListOfProperties(remarks));
                logger.log(Level.INFO, "{0}UK_NAME_MISMATCH  :: mismatchedUKNameProps : {1}", new Object[]{" [DB_ACTION] ", mismatchedUKNameProps});
                issueFixed = dbaActionUtil.handleUKNameMismatch(mismatchedUKNameProps, tableName, subTaskType);
                break;
            case COLUMN_NULL_ROWS_IN_DB:
                // Each entry is split at its first "=": "{COL1=UPDATE t SET COL1=v WHERE ...}" maps
                // COL1 to the UPDATE, "{COL1=no-default-values}" to that marker.
                Map<String, String> nullRowsMap = Arrays.stream(remarks.replaceAll("\\{", "").replaceAll("\\}", "").split(","))
                        .map(entry -> entry.split("=", 2))
                        .collect(Collectors.toMap(entry -> entry[0], entry -> entry[1].trim()));
                // updateNullRows receives column names mapped to an UPDATE statement or a
                // no-default-values marker.
                issueFixed = dbaActionUtil.updateNullRows(tableName, nullRowsMap, subTaskType);
                break;

            case INDEX_MISSING_IN_TD:
                // "[IDX1, IDX2]" gives the index names; false adds them to TD and the DB case
                // passes true.
                List<String> indexMissingInTDList = new ArrayList<>(Arrays.asList(remarks.replaceAll("\\[", "").replaceAll("\\]", "").split(", ")));
                issueFixed = dbaActionUtil.addMissingIndex(tableName, indexMissingInTDList, false, subTaskType);
                break;
            case INDEX_MISSING_IN_DB:
                List<String> indexMissingInDBList = new ArrayList<>(Arrays.asList(remarks.replaceAll("\\[", "").replaceAll("\\]", "").split(", ")));
                issueFixed = dbaActionUtil.addMissingIndex(tableName, indexMissingInDBList, true, subTaskType);
                break;
            case INDEX_MISMATCH_IN_TD:
                // The remark is parsed into a map from index name to a list of values, which the
                // helper uses to alter the index in TD (false) or the database (true).
                Map<String, List<String>> indexMisMatchInTDMap = DBAUtil.parseMapFromString(remarks);
                issueFixed = dbaActionUtil.alterIndexMisMatch(tableName, indexMisMatchInTDMap, false, subTaskType);
                break;
            case INDEX_MISMATCH_IN_DB:
                Map<String, List<String>> indexMisMatchInDBMap = DBAUtil.parseMapFromString(remarks);
                issueFixed = dbaActionUtil.alterIndexMisMatch(tableName, indexMisMatchInDBMap, true, subTaskType);
                break;
            case INDEX_EXCESS_IN_TD:
                // Same list parsing as the missing-index cases; the named indexes are deleted from
                // TD (false) or the database (true).
                List<String> indexExcessInTDList = new ArrayList<>(Arrays.asList(remarks.replaceAll("\\[", "").replaceAll("\\]", "").split(", ")));
                issueFixed = dbaActionUtil.deleteExcessIndex(tableName, indexExcessInTDList, false, subTaskType);
                break;
            case INDEX_EXCESS_IN_DB:
                List<String> indexExcessInDBList = new ArrayList<>(Arrays.asList(remarks.replaceAll("\\[", "").replaceAll("\\]", "").split(", ")));
                issueFixed = dbaActionUtil.deleteExcessIndex(tableName, indexExcessInDBList, true, subTaskType);
                break;
            case FIND_DUPLICATE_ROWS:
                // The duplicate-row remark parses into a nested map, which the helper uses to
                // delete duplicates.
                Map<String, Map<String, String>> duplicateRowMap = DBAUtil.convertStringToMapOfMap(remarks);
                issueFixed = dbaActionUtil.deleteDuplicateRows(tableName, duplicateRowMap, subTaskType);
                break;
            case FIND_ORPHANED_ROWS:
                // The orphaned-row remark parses into a map from string keys to objects, which the
                // helper uses to delete orphans.
                Map<String, Object> orphanRowMap = DBAUtil.convertStringToStringObjectMap(remarks);
                issueFixed = dbaActionUtil.deleteOrphanedRows(tableName, orphanRowMap, subTaskType);
                break;
            // Any subtask type without a case, such as FIND_TABLE_CORRUPTION, ends here as unfixed
            // and so takes the failure branch below.
            default:
                logger.log(Level.INFO, " [DB_ACTION] Action is not specified for issue :" + subTaskType.toString() + "  :: tableName :: " + tableName);
                issueFixed = false;
                break;
        }
        logger.log(Level.INFO, "dbaParams.isRestartAction :: {0} issueFixed :: {1} tableName :: {2} subTaskType :: {3}", new Object[]{dbaParams.isRestartAction, issueFixed, tableName, subTaskType});
        // On restart runs the outcome is audited first, before the skipped, fixed and failed
        // branches below run.
        if (dbaParams.isRestartAction) {
            dbaParams.dbaAuditUtil.updateRestartDBAActionFailureAudit(issueFixed, tableName, subTaskType);
        }
        // When the skipped flag is set, it takes precedence over issueFixed and is reset here, so
        // it affects only this one subtask.
        if (dbaParams.isActionSkipped) {
            logger.log(Level.INFO, " [DB_ACTION] Action specified :: Issue :: [" + subTaskType.toString() + "] but action skipped for :: [" + tableName + "]");
            dbaParams.isActionSkipped = false;
        } else if (issueFixed) {
            logger.log(Level.INFO, " [DB_ACTION] Issue fixed successfully for :: [" + tableName + "] :: Issue :: [" + subTaskType.toString() + "]");
            // Records the fix for this table and subtask through the helper.
            dbaActionUtil.setIssueFixed(tableName, subTaskType);
        } else {
            boolean isHandledPreviously = false;
            // A scan-with-action type already recorded as fixed for this table in fixedIssuesMap
            // is logged as handled and gets no failure audit or block call.
            if (SubTaskType.isScanWithActionIssue(subTaskType)) {
                if (dbaParams.fixedIssuesMap != null && !dbaParams.fixedIssuesMap.isEmpty()) {
                    if ((dbaParams.fixedIssuesMap.containsKey(tableName))) {
                        List<SubTaskType> fixedSubTasksList = dbaParams.fixedIssuesMap.get(tableName);
                        if (fixedSubTasksList.contains(subTaskType)) {
                            isHandledPreviously = true;
                        }
                    }
                }
            }
            if (isHandledPreviously) {
                isHandledPreviously = false;
                logger.log(Level.SEVERE, " [DB_ACTION] Issue addressed during scan and action for  :: {0} :: ISSUE :: {1}", new Object[]{tableName, subTaskType.toString()});
            } else {
                logger.log(Level.SEVERE, " [DB_ACTION] ISSUE FIX FAILED (OR) ACTION NOT MENTIONED FOR :: [" + tableName + "] :: ISSUE :: [" + subTaskType.toString() + "]");
                // Table corruption is not audited as an action failure, but it still reaches the
                // block call below.
                if (subTaskType.getSubTaskTypeID() != SubTaskType.FIND_TABLE_CORRUPTION.getSubTaskTypeID()) {
                    // Audit Action Failure Issue
                    dbaParams.dbaAuditUtil.auditActionFailure(tableName, subTaskType.getSubTaskTypeID(), DBAConstants.AUDIT_FAILURE);
                }
                // Each unhandled failure is passed to isBlock with an empty third argument.
                dbaActionUtil.isBlock(tableName, subTaskType, "");
            }
        }
    }
}
