package com.calvodex.itom.healthchecker.dbanalyzer;

import com.adventnet.db.persistence.metadata.TableDefinition;

import java.sql.Connection;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * This class holds the common params used by other classes
 */
public class DBAParams {

    protected AnalyzerConfig analyzerConfig;
    protected DBSchemaReader dbSchemaReader;
    protected DBAExternalHooks dbaExternalHooks;
    protected DBAScanUtil dbaScanUtil;
    protected DBAAuditUtil dbaAuditUtil;

    protected String analyzerName;
    protected Connection connection;
    protected Properties dbParamsProps = null;

    /**
     * true for PgSQL, false for VoltDB.
     */
    protected boolean isPgSQLDB;            //PgSQL/VoltDB
    protected boolean isStartDBServer;      //Helps to decide whether DB needs to be started
                                            //in Standalone mode.
    protected boolean isExit = false;       //Helps to decide whether DBA flow needs to be exited
                                            //at parent level itself.
    protected boolean isActionSkipped = false;  //Action skipped due to permissions issue
    protected boolean isWindows = true;     //Helps to identify whether OS is Windows or Linux.
    protected boolean isServerRunning = false;
    protected boolean isRestartAction = false;
    protected boolean isSHCRestartAction = false;
    protected boolean isRestartRequired = false;
    protected boolean isCreateRestartProps = false;
    protected int essToEEMigratedProbeCount = -1;

    protected int baseBuildNumber = -1;
    protected int ppmBuildNumber = -1;
    protected Timestamp dbaStartTime;
    /**
     * Static, so every DBAParams instance and every run in the JVM shares one failure message
     * buffer until it is cleared.
     */
    protected static StringBuilder actionFailureMessage = new StringBuilder();

    /**
     * The table definition maps use case-insensitive keys, so the same table named in different
     * case in DD, TD and the DB matches one entry.
     */
    Map<String, TableDefinition> tableDefinitionFromDD = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);  //Map containing table name and it's definition as
    //available in DataDictionary.xml
    Map<String, TableDefinition> tableDefinitionFromTD = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);  //Map containing table name and it's definition as
    //available in TableDefinition.xml
    Map<String, TableDefinition> tableDefinitionFromDB = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);  //Map containing table name and it's definition as
    //available in database
    Map<String, TableDefinition> removedTableDefinitionFromDD = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);  //Map containing removed table name and it's definition as
    //available in DataDictionary.xml
    Map<String, TableDefinition> tableDefinitionFromDBSchemaConf = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);  //Map containing table name and it's definition as
    //available in dbSchemaConf.xml.
    List<String> ddCompleteTablesToScan;            // List containing table names which are to be scanned.
    Set<String> templateTablesSet = new HashSet<>();
    /**
     * Unlike the maps above, this one is case-sensitive.
     */
    Map<String, String> dynamicTablesMap = new TreeMap<>();
    Set<String> skipDynamicTablesSet = new HashSet<>();
    List<String> opmSchemaDDTables;          //List containing table names to be skipped as defined in DD.
    List<String> opmDbSchemaTables;             //List containing table names which are dynamic and to be skipped as it is defined only in
    //schema.
    List<String> fwaDbSchemaTables;         //List containing table names which are dynamic and to be skipped as it is defined only in
    //schema only for FWA module
    Set<String> nullableUniqueKeys = new HashSet<>();
    Map<String, Map<String, List<String>>> tableVsNamedUniqueKeys = new HashMap<>();
    List<String> alteredUkConstraintInTD = new ArrayList<>();
    List<String> alteredUkConstraintInDB = new ArrayList<>();
    Map<String, Properties> checkConstraintMap = new TreeMap<>();       //Table vs CheckConstraintName and Expression

    Map<String, List<String>> textDataTypeColumn = new TreeMap<>();


    Set<String> tablesMissingInTD = new HashSet<>();
    Set<String> tablesMissingInDB = new HashSet<>();

    Map<String, Map<DBASubTask.SubTaskType, Object>> tableDiffMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER); //List of tables with their subtasks where
    // issues are found.
    Map<String, Map<DBATask.TaskType, String>> tableScanFailureMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER); //List of tables where scanning failed,
    //tableName vs their task along with table
    //name and exception cause.
    Map<String, List<DBASubTask.SubTaskType>> fixedIssuesMap = null;                               //List of table issues that have been successfully fixed
    Map<String, Map<DBASubTask.SubTaskType, List<String>>> blockVerifierMap = new HashMap<>();     //List of issues based on Block and SubTask, which helps
    //in blocking actions.
    Map<String, List<DBASubTask.SubTaskType>> granularBlockedMap = new HashMap<>();                //Map which has the list of blocked tasks
    Map<String, Map<String,String>> dbSchemaTablevsColumnType = new HashMap<>();        //TableVsColumnVsTypeFromDBSchema
    Map<String, Map<String,String>> dbSchemaTableInDBvsColumnType = new HashMap<>();    //TableVsColumnVsTypeFromDBTable

    List<String> alteredConstraints = new ArrayList<>();        // Detail about the altered constraints

    Map<String, Map<String, Integer>> duplicateCountMap = new HashMap<>();
    Map<String, Map<String, Integer>> orphanCountMap = new HashMap<>();
    Map<String, Map<String, Integer>> nullRowCountMap = new HashMap<>();

    /**
     * The executor is created with each instance, so each DBAParams owns its own scheduler thread.
     */
    ScheduledExecutorService schedulerTask = Executors.newSingleThreadScheduledExecutor();  //DBAScheduler
    boolean isLastInterruptedSchedulerScanResumed = false;
    //tableRestartActionMap - UniqueKey:actionID vs SubTaskname VS SubTaskLabelName and category
    Map<Long, Map<Long, Map<DBASubTask.SubTaskType, Object>>> tableRestartActionMap = new TreeMap<Long, Map<Long, Map<DBASubTask.SubTaskType, Object>>>();
    /**
     * Reverse lookup from a table name to the unique key used in tableRestartActionMap.
     */
    Map<String, Long> tableRestartActionNamevsIDMap = new TreeMap<String, Long>();   // TableName VS UniqueKey
}
