/*
 * Runs a database health check: it reads the task configuration XML for the requested DBAType into
 * an AnalyzerConfig, opens a connection, compares table definitions and then either replays
 * restart actions or scans, fixes, granular-blocks and analyses data-dictionary changes, ending
 * with a report and an audit record. Callers either call doDBHealthCheck directly, or call
 * invokeScheduler, which initializes once and then runs doDBHealthCheck every period on
 * dbaParams.schedulerTask until stopScheduler shuts it down. One DBAParams instance carries the
 * configuration, connection, table-definition maps and result maps between the helper classes. The
 * static logger is replaced for each scheduled period, and its handlers are closed at the end of
 * every check before the logs are moved.
 */
package com.calvodex.itom.healthchecker.dbanalyzer;

import com.adventnet.me.opmanager.server.util.XmlUtil;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.persistence.ConfigurationParser;
import com.calvodex.itom.healthchecker.standalone.SHCConstants;
import com.zoho.dddiff.DataDictionaryDiff;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Only one check runs per instance at a time, because all steps read and write the single
 * dbaParams field; a new instance also replaces the static logger shared with older instances.
 */
public class DBAStarter {

    /**
     * Static so the anonymous scheduler task and stopScheduler can reach it; the task sets it to
     * null after each period, and both fall back to Logger.getLogger("dbanalyzer") when it is
     * null.
     */
    private static Logger logger;
    /**
     * Filled by validateAndInitialize and then handed to DatabaseAnalyzer, DBAGranularUtil,
     * DDNewChangeAnalyzeUtil, DBAAuditUtil and DBAUtil, so a change to one step's fields can
     * affect the steps after it.
     */
    private DBAParams dbaParams;
    /**
     * Kept so that doDBHealthCheck can reopen the same per-type log pattern at the start of every
     * scheduled period.
     */
    private String fileName;

    /**
     * Creates the log folder if it is absent and asks DBALogger for a logger writing to a per-type
     * pattern, e.g. DBAnalyzer_SCHEDULER_%g.txt inside that folder. The flag passed here is false;
     * the scheduled path in doDBHealthCheck passes true for the same pattern.
     */
    public DBAStarter(DBAConstants.DBAType dbaType) {
        File file = new File(DBAConstants.LOG_FOLDER_PATH);
        if (!file.exists()) {
            file.mkdirs();
        }
        fileName = file.getAbsolutePath() + File.separator + "DBAnalyzer_" + dbaType.toString() + "_%g.txt";
        logger = DBALogger.getInstance().getLogger("dbanalyzer", fileName,false, dbaType);
        dbaParams = new DBAParams();
    }

    /**
     * Does nothing unless the type is SCHEDULER and initialization succeeds. It then computes all
     * delays in seconds and schedules doDBHealthCheck at a fixed rate, so this call returns at
     * once and the checks run later on the scheduler.
     */
    public void invokeScheduler(final Properties initializeProps) {
        DBAConstants.DBAType dbaType = (DBAConstants.DBAType) initializeProps.get("DBAType");
        if (dbaType != DBAConstants.DBAType.SCHEDULER) { return; }
        if (!validateAndInitialize(initializeProps)) { return; }
        // The frequency fallback is in days and is turned into seconds below; the start-delay
        // fallback of 1800 is already in seconds.
        double defaultDelay = 7.0;
        double startDelay = dbaParams.analyzerConfig.getStartDelay();
        if (startDelay <= 0.0) { startDelay = 1800.0; }
        double periodicDelay = dbaParams.analyzerConfig.getScheduleFrequency();
        if (periodicDelay <= 0.0) { periodicDelay = defaultDelay; }
        // Days to seconds: the default of 7 days becomes 7 * 86400 = 604800 seconds.
        periodicDelay = periodicDelay  * 60 * 60 * 24;
        double initialDelay = 0.0;
        // A found id (anything but -1) is treated as an interrupted scan to resume: the audit util
        // reuses that id and the old analyzer name, so doDBHealthCheck keeps the name and later
        // drops the tables that scan already finished. In that case initialDelay stays 0 and the
        // resumed run starts after startDelay alone.
        long shcID = dbaParams.dbaAuditUtil.getLastSchedulerID(true);
        if (shcID != -1) {
            dbaParams.isLastInterruptedSchedulerScanResumed = true;
            dbaParams.dbaAuditUtil.isSHCIDInitialized= true;
            dbaParams.dbaAuditUtil.shcID = shcID;
            dbaParams.analyzerName = dbaParams.dbaAuditUtil.getLastScheduleAnalyzerName(shcID);
            
        } else {
            // With no scan to resume, the first run is pushed back so the period continues from
            // the last scheduler start instead of restarting the count from now.
            Timestamp lastScanStartTime = dbaParams.dbaAuditUtil.getLastSchedulerStartTime(dbaParams.dbaAuditUtil.getLastSchedulerID(false));
            if (lastScanStartTime != null) {
                // Whole days elapsed since the last scheduler start, truncated by integer
                // division; a start 47 hours ago counts as 1 day. The frequency is in seconds here.
                final long dayDiff = (new Timestamp(System.currentTimeMillis()).getTime() - lastScanStartTime.getTime()) / (1000 * 60 * 60 * 24);
                // Example: periodicDelay 604800 and a last start 2 days ago give dayDiff 2 and
                // initialDelay 604800 - 172800 = 432000 seconds. If a full period or more has
                // passed, or the stored start lies in the future (negative dayDiff), initialDelay
                // stays 0 and the run starts after startDelay only.
                if ((dayDiff >= 0L) && (dayDiff * 86400L < periodicDelay)) {
                    initialDelay = periodicDelay - dayDiff * 86400L;
                }
            }
        }
        
        logger.log(Level.INFO,"******************************************************************  DBAnalyzer Previous Scan/Scheduler details  *******************************************************************");
        logger.log(Level.INFO,"| isLastInterruptedSchedulerScanResumed : {0} | startDelay : {1}(in secs) | initialDelay : {2}(in secs) | periodicDelay : {3}(in secs) |", new Object[] { dbaParams.isLastInterruptedSchedulerScanResumed ,startDelay, initialDelay, periodicDelay });
        logger.log(Level.INFO,"***********************************************************************************************************************************************************************************\n");
        
        // Each period runs a full check and then clears the logger; doDBHealthCheck has already
        // closed its handlers by then, so the next period must open a new logger.
        final Runnable dbAnalyzerTask = new Runnable() {
            @Override
            public void run() {
                // The logger is cleared after every run, so fetch it again before use
                if (DBAStarter.logger == null) {
                    DBAStarter.logger = Logger.getLogger("dbanalyzer");
                }
                DBAStarter.logger.log(Level.INFO,"---------------- DBAnalyzer Scheduler invoked ----------------------------");
                doDBHealthCheck(initializeProps);
               DBAStarter.logger = null;
            }
         };
        // First run after startDelay + initialDelay seconds, then every periodicDelay seconds; the
        // casts to long drop any fraction of a second.
        dbaParams.schedulerTask.scheduleAtFixedRate(dbAnalyzerTask, (long)(startDelay + initialDelay),(long) periodicDelay, TimeUnit.SECONDS);
    }

    /**
     * Returns false, and so stops the caller, when a STANDALONE run lacks consent or when any step
     * throws, e.g. a non-numeric build number. The order matters: isRestartAction must be set
     * before initialize, which picks restart-specific files from it, and analyzerConfig must exist
     * before the audit util is created from its audit frequency limit.
     */
    private boolean validateAndInitialize(Properties initializeProps) {
       DBAConstants.DBAType dbaType = (DBAConstants.DBAType) initializeProps.get("DBAType");
       logger.log(Level.CONFIG, "Going to do database health check for [ {0} ] type", dbaType);
       if((dbaType == DBAConstants.DBAType.STANDALONE) && !DBAUtil.getConsent()) {
           logger.log(Level.INFO,"getConsent() returned false. Hence DBAnalyzer not invoked.");
           return false;
       }
        try {
            final Path confFilePath = Paths.get(DBAConstants.SERVER_HOME, "conf","Persistence","persistence-configurations.xml");
            final ConfigurationParser cp = new ConfigurationParser( confFilePath.toString());
            // The database flavour decides later which skip-table keys initialize reads: the
            // suffix is pgsql when true and mssql otherwise.
            dbaParams.isPgSQLDB = cp.getConfigurationValue("DBName").equalsIgnoreCase("postgres");
            // Matches any OS name containing "windows" in any case, since the name is lowercased
            // with an English locale before the search.
            dbaParams.isWindows = System.getProperty("os.name").trim().toLowerCase(Locale.ENGLISH).indexOf("windows") >= 0;  
            dbaParams.isStartDBServer = Boolean.valueOf(cp.getConfigurationValue("StartDBServer"));
            logger.log(Level.CONFIG, "isPgSQLDB :: {0}, isStartDBServer :: {1}, isWindows :: {2}", new Object[] { dbaParams.isPgSQLDB, dbaParams.isStartDBServer,dbaParams.isWindows });
            // A BaseBuildNumber system property overrides DBAUtil's value; a non-numeric value
            // throws NumberFormatException, which the catch below turns into a false result.
            // ppmBuildNumber falls back to -1 when its property is unset.
            dbaParams.baseBuildNumber = Integer.parseInt(System.getProperty("BaseBuildNumber", DBAUtil.getBaseBuildNumber()));
            dbaParams.ppmBuildNumber = Integer.parseInt(System.getProperty("ppmBuildNumber","-1"));
            dbaParams.dbaStartTime = new Timestamp(System.currentTimeMillis());
            dbaParams.isServerRunning = DBAUtil.isServerRunning();
            // Boolean.getBoolean is true only when the system property isRestartAction equals
            // "true", ignoring case; unset or any other value means false.
            dbaParams.isRestartAction = Boolean.getBoolean("isRestartAction");
            dbaParams.analyzerConfig = initialize(initializeProps); 
            dbaParams.dbaAuditUtil  = DBAAuditUtil.getInstance(dbaParams.analyzerConfig.getAuditFrequencyLimit(), dbaParams);
            return true;
        } 
        catch (Exception ex) { 
            logger.log(Level.CONFIG,"Exception while trying to validate and initialize for db health check ",ex); 
            return false; 
        }
        
    }
    
    /**
     * Allows a restart action only when the restart properties file exists, its BASE_BUILD_NUMBER
     * equals the installed base build number and RESTART_ACTION_NEEDED is true. A missing build
     * key counts as 0, so it fails unless the installed number is also 0. IS_SHC_RESTART only sets
     * a flag and never blocks. Any read or parse error returns false.
     */
    private boolean checkRestartAction() {
        Properties restartProp = new Properties();
        try (FileReader fileReader = new FileReader(FileConstants.RESTART_DBAACTION_PROPS)) {
            restartProp.load(fileReader);
            int baseBuildNumberFromProps = Integer.parseInt(restartProp.getProperty("BASE_BUILD_NUMBER", "0"));
            if (dbaParams.baseBuildNumber != baseBuildNumberFromProps) {
                logger.log(Level.SEVERE,"Base build number in the property file {0} is different than the installation base build number {1}. Returning false.",new Object[] { baseBuildNumberFromProps, dbaParams.baseBuildNumber });
                return false;
            }
            if (!Boolean.parseBoolean(restartProp.getProperty("RESTART_ACTION_NEEDED", "false"))) {
                logger.log(Level.SEVERE,"RESTART_ACTION_NEEDED is set false. Hence not performing restart action.");
                return false;
            }
            if (Boolean.parseBoolean(restartProp.getProperty("IS_SHC_RESTART", "false"))) {
                dbaParams.isSHCRestartAction = true;
            } 
            return true;
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Failed to update restartProp.properties ", ex);
            return false;
        }
    }

    /**
     * Returns true after a finished check or when configuration skips it (disabled, fos primary
     * during upgrade, PPM without isAllowDBChanges), and false when initialization, the restart
     * check, the server-running check or the DB start fails, or when an exception set isExit.
     * Returns inside the try block still run the finally block, so the connection is closed, the
     * DB stopped and logs moved even on a skip; the two early returns before the try skip all of
     * that.
     */
    public boolean doDBHealthCheck (Properties initializeProps) {
        // Scheduler runs are already initialized in invokeScheduler
        if ( !(((DBAConstants.DBAType) initializeProps.get("DBAType") == DBAConstants.DBAType.SCHEDULER) && !Boolean.getBoolean("isRestartAction")) ) {
            // Every non-scheduler run, and a scheduler run during a restart action, reads the
            // configuration afresh here.
            if (!validateAndInitialize(initializeProps)) {
                return false;
            }
        } else {
            // Each period logs to the file anew: the last period's end closed its handlers and
            // moved its log away.
            logger = DBALogger.getInstance().getLogger("dbanalyzer", fileName, true, DBAConstants.DBAType.SCHEDULER);
            // The start time set at scheduling would be stale, so each period takes its own.
            dbaParams.dbaStartTime = new Timestamp(System.currentTimeMillis());
        }
        // A restart action proceeds only if checkRestartAction confirms it; otherwise the check
        // ends before any DB work and before the finally block.
        if (dbaParams.isRestartAction) {
            if(!checkRestartAction()) {
                logger.log(Level.INFO,"checkRestartAction() returned false. Hence returning without proceeding for restart action.");
                return false;
            }
        }
        try {
            
            logger.log(Level.INFO,"Analyzer configuration");
            logger.log(Level.INFO,dbaParams.analyzerConfig.getConfigurations());
            // A fresh name uses the pattern yyyyMMdd_HHmmss; a resumed scheduler scan keeps the
            // name read in invokeScheduler so its logs and audit rows stay together.
            if(!dbaParams.isLastInterruptedSchedulerScanResumed) {
                dbaParams.analyzerName = "DBAnalyzer_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Timestamp(System.currentTimeMillis()));
            }
            logger.log(Level.INFO,"analyzerName :: {0}", dbaParams.analyzerName);
            logger.log(Level.INFO,"Initializing external hook");
            // Created before the enabled check, so the hooks object exists even on runs that
            // return early.
            dbaParams.dbaExternalHooks = new DBAExternalHooks();
            
            // A disabled configuration counts as success; the finally block still runs.
            if (!dbaParams.analyzerConfig.isDBAEnabled()) {
                logger.log(Level.CONFIG,"DBA is currently disabled. Hence returning without execution.");
                return true;
            }
            
            if(SHCConstants.IS_UPGRADE_SHC && Boolean.getBoolean("skip.dba.for.primary.fos.server")) {
                logger.log(Level.INFO,"DBA is currently disabled for fos primary server in upgrade health check. Hence returning without execution.");
                return true;
            }
            
            // Only checked when the configuration asks for it: a running server stops the check
            // unless this is a live SHC, in which case it only logs and continues.
            if (dbaParams.analyzerConfig.checkServerRunningStatus()) {
                if (dbaParams.isServerRunning && !SHCConstants.IS_LIVE_SHC) {
                    logger.log(Level.CONFIG,"Server is running. Please stop and retry with the execution.");
                    return false;
                } if (dbaParams.isServerRunning && SHCConstants.IS_LIVE_SHC) {
                    logger.log(Level.INFO,"Going to execute DBAnalyzer for health check with server in start state");
                }
            }
            
            // startDB is called only when the configuration asks for self start/stop or a restart
            // action is in progress, because of the short-circuit &&.
            if ((dbaParams.analyzerConfig.selfStartAndStopDB() || dbaParams.isRestartAction) && !DBAUtil.startDB()) {
                logger.log(Level.CONFIG,"Problem in starting DB server. Please retry with the execution.");
                return false;
            }
            
            // A PPM run without the isAllowDBChanges system property is skipped as success, except
            // during a restart action, which continues.
            if ((dbaParams.analyzerConfig.getDBAType()==DBAConstants.DBAType.PPM) && !Boolean.getBoolean("isAllowDBChanges")) {
                if (!dbaParams.isRestartAction) {
                    logger.log(Level.CONFIG,"Build number is server does not match with database. Returning without performing executions.");
                    return true;
                }
            }
            
            // Connection parameters are loaded into dbaParams first because getConnection reads
            // them from there; the connection is closed in the finally block.
            DBAUtil.getDBParamsProps(dbaParams);
            dbaParams.connection = DBAUtil.getConnection(dbaParams);
            dbaParams.dbaExternalHooks.preAnalyzerUtil(dbaParams.connection, dbaParams.baseBuildNumber, dbaParams.isPgSQLDB, dbaParams.analyzerConfig.getDBAType());
            DatabaseAnalyzer dbAnalyzerObj;
            logger.log(Level.CONFIG, "!!!==================== DB Analysis has been started ====================!!!");
            dbAnalyzerObj = new DatabaseAnalyzer(this.dbaParams);
            // Fills the DD, TD and DB table-definition maps that the completed-table removal below
            // and the scan rely on, so it must run first.
            dbAnalyzerObj.prepareTableDefinitions();
            DBASubTask.SubTaskType.populateIssueVSTypeMap();
            // A restart action only replays the stored actions: fetchRestartAction loads
            // tableRestartActionMap and tableDiffMap, and no scan, granular block or DD-change
            // analysis runs.
            if (dbaParams.isRestartAction) {
                dbaParams.dbaAuditUtil.fetchRestartAction();
                logger.log(Level.INFO,"tableRestartActionMap :: "+ dbaParams.tableRestartActionMap);
                logger.log(Level.INFO,"tableDiffMap :: "+ dbaParams.tableDiffMap);
                dbAnalyzerObj.doRestartAction();
                
                
            } else {
                List<String> completedTablesList = dbaParams.dbaAuditUtil.getCompletedTablesFromPrevScheduler();
                logger.log(Level.INFO,"The set of tables completed in previous scheduler analysis :: {0}", completedTablesList);
                // Tables already finished by the previous scheduler scan are dropped from the data
                // dictionary, TD and DB definitions, so a resumed scan covers only what is left.
                dbaParams.tableDefinitionFromDD.keySet().removeAll(completedTablesList);
                dbaParams.tableDefinitionFromTD.keySet().removeAll(completedTablesList);
                dbaParams.tableDefinitionFromDB.keySet().removeAll(completedTablesList);
                logger.log(Level.INFO,"Final table count in tableDefinitionFromDD :: {0}", dbaParams.tableDefinitionFromDD.size());
                logger.log(Level.INFO,"Final table count in tableDefinitionFromTD :: {0}", dbaParams.tableDefinitionFromTD.size());
                logger.log(Level.INFO,"Final table count in tableDefinitionFromDB :: {0}", dbaParams.tableDefinitionFromDB.size());
                dbAnalyzerObj.doScan();
                
                // Actions run only when the scan recorded at least one table difference.
                if (!dbaParams.tableDiffMap.isEmpty()) {
                    logger.log(Level.CONFIG, "!!!==================== DB Analyzer actions has been started ====================!!!");
                    dbAnalyzerObj.doAction();
                }
                
                if (dbaParams.analyzerConfig.isGranularBlock()) {
                    logger.log(Level.CONFIG, "!!!==================== DB Analyzer granular verification has been started ====================!!!");
                    DBAGranularUtil dbaGranularUtil = new DBAGranularUtil(this.dbaParams);
                    dbaGranularUtil.performGranularBlock();
                }
                
                // The DD change analysis runs only when the caller supplied DDNewChangeDetails,
                // since initialize sets these properties only from that entry.
                if (dbaParams.analyzerConfig.getDDNewChangeProps() != null) {
                    logger.log(Level.CONFIG, "!!!==================== DB Analyzer DD new change has been started ====================!!!");
                    DDNewChangeAnalyzeUtil ddNewChangeAnalyzeUtil = new DDNewChangeAnalyzeUtil(this.dbaParams);
                    ddNewChangeAnalyzeUtil.doDDNewChangeAnalysis();
                }
            }
            
            // Runs after either branch; the report reads tableDiffMap, tableScanFailureMap,
            // fixedIssuesMap and granularBlockedMap as the steps above left them.
            writeIntoLogs();
            
            DBAUtil.writeAnomaliesToFiles("duplicate_audit", "Duplicate", dbaParams.duplicateCountMap);
            DBAUtil.writeAnomaliesToFiles("orphaned_audit", "Orphan", dbaParams.orphanCountMap);
            DBAUtil.writeAnomaliesToFiles("null_rows_audit", "Null_Row", dbaParams.nullRowCountMap);
            DBAUtil.backupDBAV2SpecificAuditTables(dbaParams);
            DBAUtil.zipDBAnalyzerCleanup(dbaParams);
            
            dbaParams.dbaAuditUtil.constructAuditObject();
            logger.log(Level.CONFIG, "!!!!============ DB Analyzer has been completed. Is exit [ {0} ] ============!!!!", dbaParams.isExit);
            
        } catch (Exception e) {
            logger.log(Level.CONFIG, "Exception occurred while trying to do DB health check ", e);
            // Any exception sets isExit, so the check returns false; the early returns above leave
            // isExit as it was.
            dbaParams.isExit = true;
        } finally {
            // Cleanup order: progress to 100, close the connection, remove old logs, stop the DB,
            // close the log handlers and only then move the logs, so no handler is still writing
            // to a file being moved.
            DBAUtil.showDBAnalyzerProgress(dbaParams.analyzerConfig.getDBAType(), null, 100);
            if (dbaParams.connection != null) {
                try { dbaParams.connection.close(); } catch (SQLException e) {
                    logger.log(Level.SEVERE, "Exception occurred while trying to close connection");
                }
            }
            DBAUtil.removeOldLogs(dbaParams);
            DBAUtil.stopDB();
            for (final Handler h : logger.getHandlers()) {
                h.close();
            }
            DBAUtil.moveAndCopyLogs(dbaParams.analyzerName);
        }
        // True unless an exception or a step that sets isExit marked the run as failed.
        return !dbaParams.isExit;
    }
    
    /**
     * Chooses the task config file: the default, the caller's DBATaskConfigFile for a non-restart
     * PPM run, or the restart file for a PPM restart. It returns a config for the first type
     * element whose name matches dbaType and throws if none matches. Any exception, including a
     * missing attribute or an unknown task name, is logged and rethrown so validateAndInitialize
     * returns false.
     */
    private AnalyzerConfig initialize(Properties initializeProps) throws Exception {
        String dbaTaskFilePath = DBAConstants.TASKCONFIG_FILE_PATH;
        final DBAConstants.DBAType dbaType = (DBAConstants.DBAType) initializeProps.get("DBAType");
        if(dbaType==DBAConstants.DBAType.PPM && !dbaParams.isRestartAction && initializeProps.getProperty("DBATaskConfigFile")!=null) {
            dbaTaskFilePath = initializeProps.getProperty("DBATaskConfigFile");
        } else if (dbaParams.isRestartAction && dbaType==DBAConstants.DBAType.PPM) {
            dbaTaskFilePath = DBAConstants.TASKCONFIG_SHCRESTART_FILE_PATH;
        }
        try {
            final Document doc = XmlUtil.parseXML(dbaTaskFilePath);
            final Properties typeProps = new Properties();
            final NodeList typeNL = doc.getElementsByTagName("type");
            for (int i = 0; i < typeNL.getLength(); ++i) {
                final Element typeNode = (Element) typeNL.item(i);
                final NamedNodeMap typeNM = typeNode.getAttributes();
                final String typeName = typeNM.getNamedItem("name").getNodeValue();
                // Type elements for other DBA types are ignored; a later duplicate of the matching
                // type is never read, since the first match returns.
                if (!typeName.equals(dbaType.toString())) {
                    continue;
                }
                // A PPM type without usebase="true" and without an explicit file sets
                // DBATaskConfigFile to the patch copy and parses again. On the second pass the
                // property is set, so this branch cannot repeat; the patch file is read unless a
                // restart action makes the restart file win in the selection above. The put also
                // changes the caller's Properties.
                if (typeName.equals(DBAConstants.DBAType.PPM.toString()) && (initializeProps.get("DBATaskConfigFile") == null) 
                       && ( (typeNM.getNamedItem("usebase")==null) || (!typeNM.getNamedItem("usebase").getNodeValue().equalsIgnoreCase("true")) ) ) {
                    // Health-check mode reads the SHC patch conf folder; otherwise the path is
                    // built from the server.dir, patchversion and context system properties under
                    // Patch/.../PreInstall/conf.
                    String taskConfig = (SHCConstants.IS_SERVER_HEALTH_CHECK) ? SHCConstants.SHC_PATCH + File.separator + "conf" + File.separator + "dbataskconfig.xml" :
                               System.getProperty("server.dir") + File.separator + "Patch" + File.separator + System.getProperty("patchversion") +
                                    File.separator + System.getProperty("context") + File.separator + "PreInstall"+ File.separator + "conf" + File.separator + "dbataskconfig.xml";
                    initializeProps.put("DBATaskConfigFile", taskConfig);
                    logger.log(Level.INFO,"Reloading [ {0} ] from PPM", "dbataskconfig.xml");
                    return initialize(initializeProps);
                }
                logger.log(Level.CONFIG,"Parsing {0} for configurations", dbaTaskFilePath);
                // getElementsByTagName finds typeprop elements at any depth inside this type
                // element; a repeated name keeps the last value.
                final NodeList typePropNL = typeNode.getElementsByTagName("typeprop");
                for (int j = 0; j < typePropNL.getLength(); ++j) {
                    final NamedNodeMap typePropNM = typePropNL.item(j).getAttributes();
                    typeProps.setProperty(typePropNM.getNamedItem("name").getNodeValue(), typePropNM.getNamedItem("value").getNodeValue());
                }
                
                if (Boolean.valueOf(typeProps.getProperty("enable.debugging", "false"))) {
                    logger.log(Level.CONFIG,"Enabling debug mode for :: [ {0} ] since \"enable.debugging\" is marked as \"true\" in {1}", new Object[] { typeName, "dbataskconfig.xml" });
                    // The logger is static, so raising it to ALL also affects later periods and
                    // other instances that share it.
                    logger.setLevel(Level.ALL);
                }
                // Action skip/whitelist file: the default, the restart file for a PPM restart, or
                // for a normal PPM run the patch copy unless both usebase flags are true. A
                // missing file stops configuration with an exception.
                String actionPropsPath = DBAConstants.TASKPROPS_FILE_PATH;
                if(dbaParams.isRestartAction && typeName.equals(DBAConstants.DBAType.PPM.toString())) {
                    actionPropsPath = DBAConstants.TASKPROPS_SHCRESTART_FILE_PATH;
                }
                if (!dbaParams.isRestartAction && typeName.equals(DBAConstants.DBAType.PPM.toString())) {
                    boolean usebaseActionSkipConfig = Boolean.valueOf(typeProps.getProperty("usebase.dbaactionskiptables", "false"));
                    boolean usebaseActionWhiteListConfig = Boolean.valueOf(typeProps.getProperty("usebase.dbaactionwhitelisttables", "false"));
                    logger.log(Level.INFO,"usebaseActionSkipConfig :: {0}, usebaseActionWhiteListConfig :: {1}", new Object[] { usebaseActionSkipConfig, usebaseActionWhiteListConfig });
                    if (!(usebaseActionSkipConfig && usebaseActionWhiteListConfig)) {
                        logger.log(Level.INFO,"Loading {0} from PPM", "dbatask.properties");
                        actionPropsPath = (SHCConstants.IS_SERVER_HEALTH_CHECK) ? SHCConstants.SHC_PATCH + File.separator + "conf" + File.separator + "dbatask.properties" :
                            System.getProperty("server.dir") + File.separator + "Patch" + File.separator + System.getProperty("patchversion") +
                                 File.separator + System.getProperty("context") + File.separator + "PreInstall"+ File.separator + "conf" + File.separator + "dbatask.properties";
                    }
                }
                if(!new File(actionPropsPath).exists()) {
                    throw new RuntimeException("Configuration file " + actionPropsPath + " is missing.");
                }
                Properties actionTablesProps = DBAUtil.loadProperties(actionPropsPath);
                logger.log(Level.INFO,"actionPropsPath :: {0}, actionTablesProps :: {1}", new Object[] { actionPropsPath, actionTablesProps });
                // The enabled attribute is required: getNamedItem returns null when it is absent,
                // and the getNodeValue call then throws.
                final AnalyzerConfig.Builder builder = new AnalyzerConfig.Builder(dbaType, logger , Boolean.valueOf(typeNM.getNamedItem("enabled").getNodeValue()));
                builder.setAudit(Boolean.valueOf(typeProps.getProperty("do.audit", "true")))
                        .setSkipDynamicTables(Boolean.valueOf(typeProps.getProperty("skip.dynamic.tables", "false")))
                        .setEnableDebugging(Boolean.valueOf(typeProps.getProperty("enable.debugging", "false")))
                        .setCheckServerRunningStatus(Boolean.valueOf(typeProps.getProperty("check.server.running", "false")))
                        .setSelfStartAndStopDB(Boolean.valueOf(typeProps.getProperty("self.start.stop.db", "true")))
                        .setTakeOverRunningDB(Boolean.valueOf(typeProps.getProperty("take.over.running.db", "false")))
                        .setAuditFrequencyLimit(Integer.parseInt(typeProps.getProperty("audit.frequency.limit", "0")));
                // start.delay and schedule.frequency must be integers; invokeScheduler treats a
                // value of 0 or below as 1800 seconds and 7 days respectively.
                if (typeProps.getProperty("start.delay") != null) {
                    builder.setStartDelay(Integer.parseInt(typeProps.getProperty("start.delay")));
                } 
                if (typeProps.getProperty("schedule.frequency") != null) {
                    builder.setScheduleFrequency(Integer.parseInt(typeProps.getProperty("schedule.frequency")));
                }
                if (typeProps.getProperty("do.granular.block") != null) {
                    builder.setGranularBlock(Boolean.valueOf(typeProps.getProperty("do.granular.block")));
                }
                
                // These entries are objects rather than strings, so they are read with get and
                // cast, not with getProperty.
                if (initializeProps.get("DBADataDicPPMDiff") != null) {
                    builder.setDDDiff((DataDictionaryDiff) initializeProps.get("DBADataDicPPMDiff"));
                }
                if (initializeProps.get("DDNewChangeDetails") != null) {
                    builder.setDDNewChangeProps((Properties) initializeProps.get("DDNewChangeDetails"));
                }
                final Map<DBATask.TaskType, DBATask> dbaTasksMap = new HashMap<>();
                final NodeList taskNL = typeNode.getElementsByTagName("task");
                for (int j = 0; j < taskNL.getLength(); ++j) {
                    final Node taskNode = taskNL.item(j);
                    final Element taskEle = (Element) taskNode;
                    final NamedNodeMap taskNM = taskNode.getAttributes();
                    // valueOf throws IllegalArgumentException for a name that is not a TaskType,
                    // which aborts the whole configuration.
                    final DBATask.TaskType taskType = DBATask.TaskType.valueOf(taskNM.getNamedItem("name").getNodeValue());
                    final DBATask taskObj = new DBATask(taskType);
                    if (taskNM.getNamedItem("scan") != null) {
                        taskObj.setScan(Boolean.valueOf(taskNM.getNamedItem("scan").getNodeValue()));
                    }
                    final Properties taskProps = new Properties();
                    final NodeList taskPropNL = taskEle.getElementsByTagName("taskprop");
                    for (int k = 0; k < taskPropNL.getLength(); ++k) {
                        final NamedNodeMap taskPropNM = taskPropNL.item(k).getAttributes();
                        taskProps.setProperty(taskPropNM.getNamedItem("name").getNodeValue(), taskPropNM.getNamedItem("value").getNodeValue());
                    }
                    // Keys carry the database flavour, e.g. skip.tables.pgsql with "TabA,TabB"
                    // becomes {"taba","tabb"}; items are split on commas without trimming, so
                    // spaces after a comma stay part of the name.
                    String skipTableDB = (dbaParams.isPgSQLDB) ? "pgsql" : "mssql";
                    if (taskProps.getProperty("skip.tables." + skipTableDB) != null) {
                        taskObj.setSkipTables(new HashSet<>(Arrays.asList(taskProps.getProperty("skip.tables." + skipTableDB).toLowerCase().split(","))));
                    }
                    final Map<DBASubTask.SubTaskType, DBASubTask> dbaSubTasksMap = new HashMap<>();
                    final NodeList subTaskNL = taskEle.getElementsByTagName("subtask");
                    for (int k = 0; k < subTaskNL.getLength(); ++k) {
                        final Node subTaskNode = subTaskNL.item(k);
                        final Element subTaskEle = (Element) subTaskNode;
                        final NamedNodeMap subTaskNM = subTaskNode.getAttributes();
                        final DBASubTask.SubTaskType subTaskType = DBASubTask.SubTaskType.valueOf(subTaskNM.getNamedItem("name").getNodeValue());
                        final DBASubTask subTaskObj = new DBASubTask(subTaskType);
                        if (subTaskNM.getNamedItem("scan") != null) {
                            subTaskObj.setScan(Boolean.valueOf(subTaskNM.getNamedItem("scan").getNodeValue()));
                        }
                        if (subTaskNM.getNamedItem("action") != null) {
                            subTaskObj.setAction(Boolean.valueOf(subTaskNM.getNamedItem("action").getNodeValue()));
                        }
                        if (subTaskNM.getNamedItem("block") != null) {
                            subTaskObj.setBlock(Boolean.valueOf(subTaskNM.getNamedItem("block").getNodeValue()));
                        }
                        final Properties subTaskProps = new Properties();
                        final NodeList subTaskPropNL = subTaskEle.getElementsByTagName("subtaskprop");
                        for (int l = 0; l < subTaskPropNL.getLength(); ++l) {
                            final Node subTaskPropNode = subTaskPropNL.item(l);
                            final NamedNodeMap subTaskPropNM = subTaskPropNode.getAttributes();
                            subTaskProps.setProperty(subTaskPropNM.getNamedItem("name").getNodeValue(), subTaskPropNM.getNamedItem("value").getNodeValue());
                        }
                        if (subTaskProps.getProperty("skip.tables." + skipTableDB) != null) {
                            subTaskObj.setSkipTables(new HashSet<>(Arrays.asList(subTaskProps.getProperty("skip.tables." + skipTableDB).toLowerCase().split(","))));
                        }
                        // Action skip keys combine subtask and flavour, e.g.
                        // ACTION_SKIP_<subtask>_PGSQL, while whitelist keys have no flavour
                        // suffix; the whole value is trimmed and lowercased before splitting.
                        if (actionTablesProps != null && actionTablesProps.getProperty("ACTION_SKIP_" + subTaskType.toString()+ "_"+skipTableDB.toUpperCase()) != null) {
                            subTaskObj.setActionSkipTables(new HashSet<>(Arrays.asList(actionTablesProps.getProperty("ACTION_SKIP_" + subTaskType.toString()+ "_"+skipTableDB.toUpperCase()).trim().toLowerCase().split(","))));
                        }
                        if (actionTablesProps != null && actionTablesProps.getProperty("ACTION_WHITELIST_" + subTaskType.toString()) != null) {
                            subTaskObj.setActionWhiteListTables(new HashSet<>(Arrays.asList(actionTablesProps.getProperty("ACTION_WHITELIST_" + subTaskType.toString()).trim().toLowerCase().split(","))));
                        }
                        // A repeated subtask name within a task replaces the earlier one, as does
                        // a repeated task name in dbaTasksMap below.
                        dbaSubTasksMap.put(subTaskType, subTaskObj);
                    }
                    taskObj.setSubTasks(dbaSubTasksMap);
                    dbaTasksMap.put(taskType, taskObj);
                }
                builder.setDBATasks(dbaTasksMap);
                final AnalyzerConfig analyzerConfig = builder.build();
                // Set after build, so it bypasses the builder.
                if (typeProps.getProperty("maintain.log.folder.count") != null) {
                    analyzerConfig.setLogFolderCount(Integer.parseInt(typeProps.getProperty("maintain.log.folder.count")));
                }
                // A value in initializeProps overrides the same key from the XML. DD table names
                // keep their case, unlike the skip and schema lists, which are lowercased; the
                // additional set goes to the same setter right after the scan set.
                if (initializeProps.getProperty("scan.dd.tables",typeProps.getProperty("scan.dd.tables")) != null) {
                    analyzerConfig.setDDTablesToScan(new HashSet<>(Arrays.asList(initializeProps.getProperty("scan.dd.tables",typeProps.getProperty("scan.dd.tables")).split(","))));
                    if (initializeProps.getProperty("additional.dd.tables",typeProps.getProperty("additional.dd.tables")) != null) {
                        analyzerConfig.setDDTablesToScan(new HashSet<>(Arrays.asList(initializeProps.getProperty("additional.dd.tables",typeProps.getProperty("additional.dd.tables")).split(","))));
                    }
                }
                if (initializeProps.getProperty("skip.dd.tables",typeProps.getProperty("skip.dd.tables")) != null) {
                    analyzerConfig.setDDTablesToSkip(new HashSet<>(Arrays.asList(initializeProps.getProperty("skip.dd.tables",typeProps.getProperty("skip.dd.tables")).toLowerCase().split(","))));
                }
                // Checked after the setters, but the exception still discards the whole config
                // because nothing is returned.
                if ((initializeProps.getProperty("scan.dd.tables",typeProps.getProperty("scan.dd.tables")) == null ) && (initializeProps.getProperty("additional.dd.tables",typeProps.getProperty("additional.dd.tables")) != null)) {
                    throw new RuntimeException("Additional DD tables cannot be given when scan DD tables is emtpy");
                }
                if (initializeProps.getProperty("scan.schema.tables",typeProps.getProperty("scan.schema.tables")) != null) {
                    analyzerConfig.setSchemaTablesToScan(new HashSet<>(Arrays.asList(initializeProps.getProperty("scan.schema.tables",typeProps.getProperty("scan.schema.tables")).toLowerCase().split(","))));
                    if (initializeProps.getProperty("additional.schema.tables",typeProps.getProperty("additional.schema.tables")) != null) {
                        analyzerConfig.setSchemaTablesToScan(new HashSet<>(Arrays.asList(initializeProps.getProperty("additional.schema.tables",typeProps.getProperty("additional.schema.tables")).toLowerCase().split(","))));
                    }
                }
                if (initializeProps.getProperty("skip.schema.tables",typeProps.getProperty("skip.schema.tables")) != null) {
                    analyzerConfig.setSchemaTablesToSkip(new HashSet<>(Arrays.asList(initializeProps.getProperty("skip.schema.tables",typeProps.getProperty("skip.schema.tables")).toLowerCase().split(","))));
                }
                if ((initializeProps.getProperty("scan.schema.tables",typeProps.getProperty("scan.schema.tables")) == null ) && (initializeProps.getProperty("additional.schema.tables",typeProps.getProperty("additional.schema.tables")) != null)) {
                    throw new RuntimeException("Additional schema tables cannot be given when scan schema tables is emtpy");
                }
                logger.log(Level.INFO,"Going to populate SubTaskType vs TaskType lookup");
                // Reverse lookup that writeIntoLogs uses through getTaskTypeForSubTaskType to name
                // the task of each subtask issue; a subtask type listed under two tasks maps to
                // whichever task the HashMap iterates last.
                Map<DBASubTask.SubTaskType, DBATask.TaskType> dbaSubTaskVsTaskLookUp = new HashMap<DBASubTask.SubTaskType, DBATask.TaskType>();
                for (Map.Entry<DBATask.TaskType, DBATask> dbaTaskEntry : analyzerConfig.getDBATasks().entrySet()) {
                    DBATask.TaskType taskType = dbaTaskEntry.getKey();
                    Map<DBASubTask.SubTaskType, DBASubTask> dbaSubTasks = dbaTaskEntry.getValue().getSubTasks();
                    for (Map.Entry<DBASubTask.SubTaskType, DBASubTask> subTaskEntry : dbaSubTasks.entrySet()) {
                        dbaSubTaskVsTaskLookUp.put(subTaskEntry.getKey(), taskType);
                    }
                }
                analyzerConfig.setSubTaskVsTaskLookUp(dbaSubTaskVsTaskLookUp);
                return analyzerConfig;
                
            }
            throw new RuntimeException("Provide DBA type is not configured");
        }
        catch (Exception e) {
            logger.log(Level.SEVERE,"Exception occurred while trying to load configurations ",e);
            throw e;
        }
    }
    
    /**
     * Groups tables by issue type, ignoring entries whose remark is "skipped", and logs each
     * affected table. A report file is written only when at least one scan difference exists; scan
     * failures alone are only logged. Write errors are logged and never thrown, so the check still
     * completes.
     */
    private void writeIntoLogs() {
        Map<String,Set<String>> diffvsTableObj = new HashMap<String, Set<String>>();
        Map<String,Set<String>> scanFailedvsTableObj = new HashMap<String, Set<String>>();
        for (Map.Entry<String, Map<DBASubTask.SubTaskType, Object>> entry : dbaParams.tableDiffMap.entrySet()) {
            String tableName = entry.getKey();
            Map<DBASubTask.SubTaskType, Object> diffMap = entry.getValue();
            if (!diffMap.isEmpty()) {
                boolean logTableDetails = false;
                for (Map.Entry<DBASubTask.SubTaskType, Object> diffEntry : diffMap.entrySet()) {
                    DBASubTask.SubTaskType subTaskType = diffEntry.getKey();
                    String remarks = diffEntry.getValue().toString();
                    if ( ! remarks.equals("skipped")) {
                        logTableDetails = true;
                        DBATask.TaskType taskType = dbaParams.analyzerConfig.getTaskTypeForSubTaskType(subTaskType);
                        // Issue key joins task and subtask names with their ids, so the same
                        // subtask under the same task always lands in one group across tables.
                        String issueType = "TaskType :: "+taskType.toString() + " [ " + taskType.getTaskTypeID() + " ] " + " | " + " SubTaskType :: " + subTaskType.toString() + " [ " + subTaskType.getSubTaskTypeID() + " ] ";
                        // getOrDefault plus put creates the set on the first table for an issue
                        // type and reuses it afterwards.
                        Set<String> tableNameSet = diffvsTableObj.getOrDefault(issueType, new HashSet<>());
                        tableNameSet.add(tableName);
                        diffvsTableObj.put(issueType, tableNameSet);
                    }
                        
                }
                if (logTableDetails) {
                    logger.log(Level.INFO, "TableName :: {0} | Issue Detail :: {1}", new Object[] { tableName, diffMap });
                }
            
            }
            
        }
        // Scan failures are grouped by task type only, since their map has no subtask level.
        for (Map.Entry<String, Map<DBATask.TaskType, String>> entry : dbaParams.tableScanFailureMap.entrySet()) {
            String tableName = entry.getKey();
            Map<DBATask.TaskType, String> diffMap = entry.getValue();
            if (!diffMap.isEmpty()) {
                boolean logTableDetails = false;
                for (Map.Entry<DBATask.TaskType, String> diffEntry : diffMap.entrySet()) {
                    DBATask.TaskType taskType = diffEntry.getKey();
                    String remarks = diffEntry.getValue().toString();
                    if ( ! remarks.equals("skipped")) {
                        logTableDetails = true;
                        String issueType = "TaskType :: "+taskType.toString() + " [ " + taskType.getTaskTypeID() + " ] ";
                        Set<String> tableNameSet = scanFailedvsTableObj.getOrDefault(issueType, new HashSet<>());
                        tableNameSet.add(tableName);
                        scanFailedvsTableObj.put(issueType, tableNameSet);
                    }
                        
                }
                if (logTableDetails) {
                    logger.log(Level.INFO, "TableName :: {0} | Issue Detail :: {1}", new Object[] { tableName, diffMap });
                }
            
            }
            
        }
        if (diffvsTableObj.isEmpty()) {
            logger.log(Level.CONFIG, "Diff does not exists. Hence skipping report.");
        } else {

            BufferedWriter bufferedWriter = null;
            try {
                // The name uses month, day and time to the second in the default locale; a second
                // report in the same second would overwrite the first.
                String fileName = DBAConstants.LOG_FOLDER_PATH + File.separator + "DBAnalyzer_Report_"
                        + new SimpleDateFormat("MMMd_HHmmss").format(new Date()) + ".txt";
                File diffFile = new File(fileName);
                diffFile.createNewFile();
                bufferedWriter = new BufferedWriter(new FileWriter(diffFile));
                // Sections are written as failures (if any), issues, fixed issues and granular
                // blocks; the last two are skipped with a log line when their maps are null or
                // empty.
                if(!scanFailedvsTableObj.isEmpty()) {
                    bufferedWriter.write("***************************** DBAnalyzerScan :: Failures ************************************");
                    bufferedWriter.newLine();
                    for(Map.Entry<String, Set<String>> entry : scanFailedvsTableObj.entrySet()) {
                        bufferedWriter.write("---------------------------------------------------------------------------------------------------");
                        bufferedWriter.newLine();
                        bufferedWriter.write(entry.getKey());
                        bufferedWriter.newLine();
                        bufferedWriter.write("Table List           \t:: "+entry.getValue());
                        bufferedWriter.newLine();
                        bufferedWriter.write("Affected Table Count\t:: "+entry.getValue().size());
                        bufferedWriter.newLine();
                        bufferedWriter.write("---------------------------------------------------------------------------------------------------");
                        bufferedWriter.newLine();
                    }
                    bufferedWriter.write("***************************************************************************************************");
                    bufferedWriter.newLine();
                }
                bufferedWriter.write("***************************** DBAnalyzerScan :: Issues ************************************");
                bufferedWriter.newLine();
                for(Map.Entry<String, Set<String>> entry : diffvsTableObj.entrySet()) {
                    bufferedWriter.write("---------------------------------------------------------------------------------------------------");
                    bufferedWriter.newLine();
                    bufferedWriter.write(entry.getKey());
                    bufferedWriter.newLine();
                    bufferedWriter.write("Table List           \t:: "+entry.getValue());
                    bufferedWriter.newLine();
                    bufferedWriter.write("Affected Table Count\t:: "+entry.getValue().size());
                    bufferedWriter.newLine();
                    bufferedWriter.write("---------------------------------------------------------------------------------------------------");
                    bufferedWriter.newLine();
                }
                bufferedWriter.write("***************************************************************************************************");
                if (dbaParams.fixedIssuesMap != null && !dbaParams.fixedIssuesMap.isEmpty()) {
                    bufferedWriter.newLine();
                    bufferedWriter.newLine();
                    bufferedWriter.write(
                            "***************************** DBAnalyzerAction :: Fixed Issues ************************************");
                    bufferedWriter.newLine();
                    final Set<Map.Entry<String, List<DBASubTask.SubTaskType>>> fixedIssuesEntry = dbaParams.fixedIssuesMap.entrySet();
                    for (Map.Entry<String, List<DBASubTask.SubTaskType>> fixedIssueEntry : fixedIssuesEntry) {
                        bufferedWriter.write("Tablename :: [ " + fixedIssueEntry.getKey() + " ] Issues Fixed :: [ "
                                + fixedIssueEntry.getValue() + " ]");
                        bufferedWriter.newLine();
                    }
                    bufferedWriter.write(
                            "***************************************************************************************************");
                } else {
                    logger.log(Level.INFO,"fixedIssuesMap is empty. Hence skipping report.");
                }
                if (dbaParams.granularBlockedMap != null && !dbaParams.granularBlockedMap.isEmpty()) {
                    bufferedWriter.newLine();
                    bufferedWriter.newLine();
                    bufferedWriter.write(
                            "***************************** DBAnalyzer :: Granular Analysis ************************************");
                    bufferedWriter.newLine();
                    final Set<Map.Entry<String, List<DBASubTask.SubTaskType>>> granularBlockedEntry = dbaParams.granularBlockedMap.entrySet();
                    for(Map.Entry<String, List<DBASubTask.SubTaskType>> granularBlockEntry : granularBlockedEntry) {
                        bufferedWriter.write("Tablename :: [ " + granularBlockEntry.getKey() + " ] Blocked Issues :: [ "
                                + granularBlockEntry.getValue() + " ]");
                        bufferedWriter.newLine();
                    }
                    bufferedWriter.write(
                            "***************************************************************************************************");
                } else {
                    logger.log(Level.INFO,"granularBlockedMap is empty. Hence skipping report.");
                }
                bufferedWriter.flush();
                logger.log(Level.CONFIG, "Diff exists. Diff report {0} is created.", diffFile.getName());
                // Publishes the report name to other code in the same JVM.
                System.setProperty("dbanalyzer.diff.report", diffFile.getName());
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception occurred while generating diff report ", e);
            } finally {
                if (bufferedWriter != null) {
                    try {
                        bufferedWriter.close();
                    } catch (Exception e) {
                        logger.log(Level.SEVERE, "Exception occurred while closing bufferedWriter ", e);
                    }

                }
            }
        }
    }
       
    /**
     * Shuts down the executor that invokeScheduler scheduled on, so no further periods are
     * started.
     */
    protected void stopScheduler() {
        // The logger is cleared after every scheduled run, so fetch it again before use
        if (logger == null) {
            logger = Logger.getLogger("dbanalyzer");
        }
        logger.log(Level.CONFIG,"!!!!************** DBAnalyzer scheduler shutdown invoked **************!!!!");
        dbaParams.schedulerTask.shutdown();
    }
}
