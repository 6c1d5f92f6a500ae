/*
 * Static helpers for a database analyzer run. They start and stop the persistence layer, decide
 * which schema a table belongs to, and follow foreign keys to widen the set of tables to scan.
 * They also archive and delete cleanup files, write restart properties, and parse text-encoded
 * maps and property lists. Most state lives in the DBAParams object each caller passes in, whose
 * lazily filled lists, caches and counters are reused after first use. A few flags travel as JVM
 * system properties: isDBInitializedInDBA links startDB and stopDB, and DBAnalyzer_Cleanup_Dir
 * names the folder for reports, backups and the cleanup archive. getDBParamsProps must run before
 * getConnection.
 */
package com.calvodex.itom.healthchecker.dbanalyzer;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueKeyDefinition;
import com.adventnet.db.persistence.metadata.parser.DataDictionaryParser;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.me.itom.framework.FrameworkUtil;
import com.adventnet.me.itom.framework.ITOMSecurityUtil;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureUtils;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;
import com.adventnet.tools.update.UpdateManagerUtil;
import com.adventnet.tools.update.installer.ConsoleOut;
import com.calvodex.itom.healthchecker.standalone.SHCConstants;
import com.calvodex.itom.healthchecker.standalone.UpgradeSHCCommonUtil;
import com.zoho.toolkit.commons.archive.BaseDirInclusion;
import com.zoho.toolkit.commons.archive.SevenZip;
import com.zoho.toolkit.commons.archive.SevenZipArchiver;
import com.zoho.toolkit.commons.archive.SevenZipCompress;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Scanner;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import jdbc.BackupDBUtil;

import org.apache.commons.io.FileUtils;

/**
 * Every member is static. Per-run data is held in the DBAParams argument, and a few flags are
 * shared as JVM system properties or environment variables rather than as fields here.
 */
public class DBAUtil {

    private static Logger logger = Logger.getLogger("dbanalyzer");
    /**
     * Maps a module name to its parsed data dictionary. getDataDictionaryForTable reads it before
     * parsing files; being static, it is shared by every caller in the JVM.
     */
    private static Map<String, DataDictionary> moduleVsDDMap = new HashMap<>();
    /**
     * Cached value of the isSmartUpgrade environment variable; null until isSmartUpgrade first
     * finds it set.
     */
    private static String isSmartUpgrade = null;

    /**
     * Method to check whether the server is running or not.
     *
     * @return true, if server is running, else false.
     */
    protected static boolean isServerRunning() {
        logger.log(Level.CONFIG, "Going to check server running status");
        String portNumber = null;
        // Starts as true and stays true on every early return. A missing port file, a missing
        // WEBSERVER_PORT entry or any read error is reported as running, so only a failed
        // connection yields false.
        boolean isServerRunning = true;
        try {
            Properties portProps = new Properties();
            File portFile = new File(FileConstants.PORT_PROPERTIES);
            if (!portFile.exists()) {
                logger.log(Level.SEVERE, "{0} file does not exists. Returning.", portFile.getAbsolutePath());
                return isServerRunning;
            } else {
                portProps.load(new FileInputStream(portFile));
                portNumber = portProps.getProperty("WEBSERVER_PORT");
                if (portNumber == null) {
                    logger.log(Level.SEVERE, "Returning isServerRunning check since the port is null");
                    return isServerRunning;
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred while trying to get port number ", e);
            return isServerRunning;
        }
        logger.log(Level.INFO, "Going to check if service is running in portNumber :: {0}", portNumber);
        // The probe is a plain TCP connect to localhost on WEBSERVER_PORT, and try-with-resources
        // closes the socket at once. A refused connect, or a port value that is not an integer,
        // lands in the catch and yields false.
        try (Socket s = new Socket("localhost", new Integer(portNumber))) {
            logger.log(Level.SEVERE, "Service is running");
        } catch (Exception e) {
            logger.log(Level.INFO, "Service is not running. Proceeding with DBAnalyzer");
            isServerRunning = false;
        }
        return isServerRunning;
    }

    /**
     * Method to start OpManager Database
     *
     * @return true, if the database has started successfully, else false.
     */
    protected static boolean startDB() {
        // The flag is the system property isDBInitializedInDBA, set below only after every module
        // has loaded. A second call in the same JVM therefore returns true without touching
        // persistence.
        boolean isDBInitialized = isDBInitialized();
        logger.log(Level.INFO, "isDBInitialized :: {0}", isDBInitialized);
        if (isDBInitialized) {
            logger.log(Level.INFO, "Returning without starting DB as the it is started already");
            return true;
        }
        try {
            logger.log(Level.CONFIG, "Going to start DB server");
            // skipOpmPreProcessor is set before PersistenceInitializer.initialize. It is cleared
            // again on failure here and by stopDB.
            System.setProperty("skipOpmPreProcessor", "true");
            String confPath = DBAConstants.SERVER_HOME + File.separator + "conf";
            PersistenceInitializer.initialize(confPath);
            // Modules are read from the Module table sorted by MODULEORDER ascending and loaded
            // one by one in that order. A failure on any module aborts the rest and goes to the
            // catch.
            SelectQueryImpl sq = new SelectQueryImpl(new Table("Module"));
            sq.addSelectColumn(new Column("Module", "*"));
            sq.addSortColumn(new SortColumn(Column.getColumn("Module", "MODULEORDER"), true));
            DataObject dataObj = DataAccess.get(sq);
            Iterator iterator = dataObj.getRows("Module");
            Row row = null;
            while (iterator.hasNext()) {
                row = (Row) iterator.next();
                PersistenceInitializer.loadModule(row.get("MODULENAME").toString());
            }
            // Set only after initialization and all module loads succeed. stopDB checks this same
            // property, so it decides whether stopDB does any work.
            System.setProperty("isDBInitializedInDBA", "true");
            logger.log(Level.INFO, "Started DB and initialized Mickey successfully");
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred while trying to start DB ", e);
            System.clearProperty("skipOpmPreProcessor");
            stopDB();
            return false;
        }
        return true;
    }

    /**
     * Method to check if the database has started successfully
     *
     * @return returns true, if the DB has started successfully, else false.
     */
    private static boolean isDBInitialized() {
        return Boolean.getBoolean("isDBInitializedInDBA");
    }

    /**
     * Method to stop OpManager Database
     */
    protected static void stopDB() {
        // Does nothing unless startDB set isDBInitializedInDBA. On success both system properties
        // are cleared, so a later startDB initializes again; if PersistenceInitializer.stopDB
        // throws, the properties stay set.
        boolean isDBInitialized = isDBInitialized();
        logger.log(Level.INFO, "isDBInitialized :: {0}", isDBInitialized);
        if (isDBInitialized) {
            try {
                logger.log(Level.CONFIG, "Going to stop the DB Server");
                PersistenceInitializer.stopDB();
                System.clearProperty("skipOpmPreProcessor");
                System.clearProperty("isDBInitializedInDBA");
                logger.log(Level.INFO, "Stopped DB successfully");
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception occurred while trying to stop DB ", e);
            }
        }
    }

    /**
     * Method to check if the table is for opmanager
     *
     * @param tableName
     * @param dbaParams
     * @return
     */
    protected static boolean isOpmDBSchemaTable(String tableName, DBAParams dbaParams) {
        // The schema list is loaded lazily into dbaParams on the first call and reused afterwards.
        // If loading throws, the field stays null and the next call tries again.
        if (dbaParams.opmDbSchemaTables == null) {
            try {
                dbaParams.opmDbSchemaTables = dbaParams.dbSchemaReader.getSchemaTables(FileConstants.DATABASE_SCHEMA_CONF);
                logger.log(Level.INFO, "opmDbSchemaTables :: {0}", dbaParams.opmDbSchemaTables);
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception occurred while trying to fetch opmDbSchemaTables ", e);
            }
        }
        // The table name is lower-cased before contains, so a match needs the stored list to hold
        // lower-case names. A null or empty list gives false.
        return (dbaParams.opmDbSchemaTables != null && !dbaParams.opmDbSchemaTables.isEmpty() && dbaParams.opmDbSchemaTables.contains(tableName.toLowerCase()));
    }

    /**
     * Method to check if the table is for FWA
     *
     * @param tableName
     * @param dbaParams
     * @return
     */
    protected static boolean isFWADBSchemaTable(String tableName, DBAParams dbaParams) {
        // Loaded once per DBAParams, like the schema list above. The file is chosen by database
        // flavour: conf/FirewallAnalyzer/postgres/DatabaseSchema.conf when isPgSQLDB is set, else
        // the same file under the mssql folder.
        if (dbaParams.fwaDbSchemaTables == null) {
            try {
                String fwaDBSchemaConfPath = DBAConstants.SERVER_HOME + File.separator + "conf" + File.separator + "FirewallAnalyzer" + File.separator + (dbaParams.isPgSQLDB ? "postgres" : "mssql") + File.separator + "DatabaseSchema.conf";
                logger.log(Level.INFO, "isPgSQLDB :: {0}, fwaDBSchemaConfPath :: {1}", new Object[]{dbaParams.isPgSQLDB, fwaDBSchemaConfPath});
                dbaParams.fwaDbSchemaTables = dbaParams.dbSchemaReader.getSchemaTables(fwaDBSchemaConfPath);
                logger.log(Level.INFO, "fwaDbSchemaTables :: {0}", dbaParams.fwaDbSchemaTables);
                logger.log(Level.INFO, "isFWADistributed :: {0}, getProductContext :: {1}", new Object[]{FrameworkUtil.isFWADistributed, FrameworkUtil.getProductContext()});
                // When FrameworkUtil reports isFWADistributed and product context 1, the tables of
                // DatabaseSchema_as.conf from the same folder are appended to the list. A null
                // result from that file adds nothing.
                if (FrameworkUtil.isFWADistributed && FrameworkUtil.getProductContext() == 1) {
                    String fwaDBSchemaAsConfPath = DBAConstants.SERVER_HOME + File.separator + "conf" + File.separator + "FirewallAnalyzer" + File.separator + (dbaParams.isPgSQLDB ? "postgres" : "mssql") + File.separator + "DatabaseSchema_as.conf";
                    List<String> fwaDBSchemaAsConfTables = dbaParams.dbSchemaReader.getSchemaTables(fwaDBSchemaAsConfPath);
                    logger.log(Level.INFO, "fwaDBSchemaAsConfTables :: {0}", fwaDBSchemaAsConfTables);
                    if (fwaDBSchemaAsConfTables != null) {
                        dbaParams.fwaDbSchemaTables.addAll(fwaDBSchemaAsConfTables);
                    }
                    logger.log(Level.INFO, "After add fwaDBSchemaAsConfTables :: final list of fwaDbSchemaTables :: {0}", dbaParams.fwaDbSchemaTables);
                }
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception occurred while trying to fetch fwaDbSchemaTables ", e);
            }
        }
        return (dbaParams.fwaDbSchemaTables != null && !dbaParams.fwaDbSchemaTables.isEmpty() && dbaParams.fwaDbSchemaTables.contains(tableName.toLowerCase()));
    }

    /**
     * Method to set Unique key detail whose columns are nullable
     *
     * @param dbaParams
     */
    protected static void setNullableUniqueKeys(DBAParams dbaParams) {
        // Walks every unique key of every table definition in tableDefinitionFromDD. A key is
        // added only when it has exactly one column and that column is nullable. The size check
        // sits inside the column loop, so a multi-column key clears addUk on its first column and
        // breaks. Example: UK_A on (NAME) with NAME nullable is added as uk_a, while UK_B on
        // (NAME, TYPE) is never added, even if both columns are nullable.
        for (String table : dbaParams.tableDefinitionFromDD.keySet()) {
            List<UniqueKeyDefinition> uniqueKeys = dbaParams.tableDefinitionFromDD.get(table).getUniqueKeys();
            if (uniqueKeys != null) {
                for (UniqueKeyDefinition ukDef : uniqueKeys) {
                    boolean addUk = false;
                    for (String columnName : ukDef.getColumns()) {
                        ColumnDefinition cd = dbaParams.tableDefinitionFromDD.get(table).getColumnDefinitionByName(columnName);
                        if (cd.isNullable() && ukDef.getColumns().size() == 1) {
                            addUk = true;
                        } else {
                            addUk = false;
                            break;
                        }
                    }
                    if (addUk) {
                        dbaParams.nullableUniqueKeys.add(ukDef.getName().toLowerCase());
                    }
                }
            }
        }
        logger.log(Level.INFO, "Unique Keys with nullable columns :: {0}", dbaParams.nullableUniqueKeys);
    }

    /**
     * Adds one key name, lower-cased the same way the bulk scan above lower-cases the names it
     * collects.
     */
    protected static void setNullableUniqueKeys(String constraintName, DBAParams dbaParams) {
        logger.log(Level.INFO, "setNullableUniqueKeys(constraintName) adding newly generated UK name [" + constraintName + "] to nullableUniqueKeys");
        dbaParams.nullableUniqueKeys.add(constraintName.toLowerCase());
        logger.log(Level.INFO, "setNullableUniqueKeys(constraintName) :: nullableUniqueKeys :: " + dbaParams.nullableUniqueKeys);
    }

    /**
     * Method to load properties from file
     *
     * @param fileName
     * @return
     * @throws Exception
     */
    protected static Properties loadProperties(String fileName) throws Exception {
        // Returns null, not an empty Properties, when the file does not exist. A file that exists
        // but cannot be read or parsed raises an Exception naming the file, so callers must handle
        // both outcomes.
        Properties loadedProps = new Properties();
        File propsFile = new File(fileName);
        if (propsFile.exists()) {
            try (FileInputStream fis = new FileInputStream(propsFile)) {
                loadedProps.load(fis);
            } catch (Exception e) {
                throw new Exception("Exception occurred while fetching details from " + fileName + " ", e);
            }
        } else {
            return null;
        }
        return loadedProps;
    }

    /**
     * Method to check whether a String exists in the List (Case Insensitive)
     *
     * @param items
     * @param searchItem
     * @return true, if the item exists in the list, else false.
     */
    protected static boolean existsInList(List<String> items, String searchItem) {
        // Linear, case-insensitive scan; an empty list gives false. Example: items [Uk_Name] with
        // searchItem UK_NAME returns true.
        for (String item : items) {
            if (item.equalsIgnoreCase(searchItem)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Method to check whether the Unique Key is altered already
     *
     * @param ukName
     * @param isTD
     * @param dbaParams
     * @return
     */
    protected static boolean isUkAlteredAlready(String ukName, boolean isTD, DBAParams dbaParams) {
        // isTD selects the list: alteredUkConstraintInTD or alteredUkConstraintInDB, both filled
        // by setAlteredUkConstraint. The lookup ignores case.
        boolean alteredAlready = false;
        if (isTD) {
            alteredAlready = existsInList(dbaParams.alteredUkConstraintInTD, ukName);
            logger.log(Level.INFO, "[TD] :: ukName :: " + ukName + " alteredAlready :: " + alteredAlready);
        } else {
            alteredAlready = existsInList(dbaParams.alteredUkConstraintInDB, ukName);
            logger.log(Level.INFO, "[DB] :: ukName :: " + ukName + " alteredAlready :: " + alteredAlready);
        }
        return alteredAlready;
    }

    /**
     * Method to set whether the Unique Key is altered already / fixed
     *
     * @param ukName
     * @param isTD
     * @param dbaParams
     */
    protected static void setAlteredUkConstraint(String ukName, boolean isTD, DBAParams dbaParams) {
        // Duplicates are kept out with List.contains, which is case-sensitive, so UK_X and uk_x
        // can both be stored. isUkAlteredAlready ignores case, so either form reports the key as
        // altered.
        if (isTD) {
            if (!dbaParams.alteredUkConstraintInTD.contains(ukName)) {
                dbaParams.alteredUkConstraintInTD.add(ukName);
            }
            logger.log(Level.INFO, "alteredUkConstraintInTD :: " + dbaParams.alteredUkConstraintInTD);
        } else {
            if (!dbaParams.alteredUkConstraintInDB.contains(ukName)) {
                dbaParams.alteredUkConstraintInDB.add(ukName);
            }
            logger.log(Level.INFO, "alteredUkConstraintInDB :: " + dbaParams.alteredUkConstraintInDB);
        }
    }

    /**
     * Looks up tableVsNamedUniqueKeys by exact table name, then searches that table's key names. A
     * table with no entry returns false for any key name.
     */
    protected static boolean isNamedUK(String tableName, String ukName, boolean isTD, DBAParams dbaParams) {
        if (dbaParams.tableVsNamedUniqueKeys.containsKey(tableName)) {
            Map<String, List<String>> namedUniqueKeysVsCols = dbaParams.tableVsNamedUniqueKeys.get(tableName);
            Set<String> keySet = namedUniqueKeysVsCols.keySet();
            if (isTD) {
                // table definition unique key names are matched case sensitive
                if (keySet.contains(ukName)) {
                    logger.log(Level.INFO, "isTD [" + isTD + "], ukName :: " + ukName + " isNamedUK : true");
                    return true;
                }
            } else {
                for (String uk : keySet) {
                    // db unique key names are matched case insensitive
                    if (uk.equalsIgnoreCase(ukName)) {
                        logger.log(Level.INFO, "isTD [" + isTD + "], ukName :: " + ukName + " isNamedUK : true");
                        return true;
                    }
                }
            }
        }
        logger.log(Level.INFO, "isTD [" + isTD + "], ukName :: " + ukName + " isNamedUK : false");
        return false;
    }

    /**
     * Logs and shows progress of analysis/action operation
     *
     * @param dbaType
     * @param currentStatus
     * @param percent
     */
    public static void showDBAnalyzerProgress(DBAConstants.DBAType dbaType, String currentStatus, int percent) {
        // Nothing is shown while the system property isRestartAction is true. Only DBAType.PPM
        // runs report progress; other types return silently.
        if (!Boolean.getBoolean("isRestartAction")) {
            if (dbaType == DBAConstants.DBAType.PPM) {
                String processMsg = "Validating database health. This may take some time.";
                // A null status is replaced with a default text, so none of the outputs below
                // receive null.
                currentStatus = currentStatus == null ? "Analyzing database health" : currentStatus;
                // Routing order: the boolean system property mode sends progress to the install
                // UI. Otherwise a standalone health check run goes to UpgradeSHCCommonUtil, a
                // smart upgrade prints a console line, and anything else goes to
                // UpdateManagerUtil.updateProgress.
                if (Boolean.getBoolean("mode")) {
                    UpdateManagerUtil.updateInstallUIProgress(percent, currentStatus, processMsg);
                } else {
                    if (SHCConstants.IS_SERVER_HEALTH_CHECK) {
                        UpgradeSHCCommonUtil.getInstance().updateProgress(percent, currentStatus, processMsg);
                    } else {
                        logger.log(Level.INFO, "Checking whether the current upgrade is from smart upgrade [ {0} ]", isSmartUpgrade());
                        if (isSmartUpgrade()) {
                            // Example with status "Analyzing database health" and percent 40:
                            // "Validating database health. This may take some time.  Analyzing
                            // database health  40% Completed", with the parts joined by two
                            // spaces.
                            String message = processMsg.trim() + "  " + currentStatus.trim() + "  " + percent + "% Completed";
                            logger.log(Level.INFO, "Printing the progress message [ {0} ]", message);
                            ConsoleOut.println(message);
                        } else {
                            UpdateManagerUtil.updateProgress(percent, currentStatus, processMsg);
                        }
                    }
                }
            }
        }
    }

    /**
     * Method to remove old logs and data
     *
     * @param dbaParams
     */
    protected static void removeOldLogs(DBAParams dbaParams) {
        logger.log(Level.INFO, "Going to remove old logs under logs/{0} & conf/{1}", new Object[]{"ServerHealthCheck", "ServerHealthCheck"});
        // The log folder and conf/ServerHealthCheck are pruned by the same rule. A path that is
        // not a directory is skipped.
        String[] srcPath = {DBAConstants.LOG_FOLDER_PATH, DBAConstants.SERVER_HOME + File.separator + "conf" + File.separator + "ServerHealthCheck"};
        for (int i = 0; i < srcPath.length; i++) {
            File srcDir = new File(srcPath[i]);
            if (srcDir.isDirectory()) {
                File[] fileList = srcDir.listFiles(new FileFilter() {

                    @Override
                    public boolean accept(File file) {
                        return file.isDirectory();
                    }

                });
                // Subfolders are sorted by File's natural path order, then reversed, so names that
                // sort last come first and are kept.
                Arrays.sort(fileList, Collections.reverseOrder());
                // Keeps getLogFolderCount() - 1 folders and deletes the rest. Example: a count of
                // 5 with 8 subfolders keeps indexes 0 to 3 and deletes indexes 4 to 7; with 3
                // subfolders nothing is deleted.
                int length = dbaParams.analyzerConfig.getLogFolderCount() - 1;
                logger.log(Level.INFO, "length of folder to be maintained :: {0}, srcDir :: {1}, current length :: {2}", new Object[]{length, srcDir.getAbsolutePath(), fileList.length});
                // A failed deletion is logged and the loop goes on with the next folder.
                for (; length < fileList.length; length++) {
                    try {
                        File folToDelete = fileList[length];
                        FileUtils.deleteDirectory(folToDelete);
                        logger.log(Level.INFO, "folToDelete :: {0}", folToDelete.getAbsolutePath());
                    } catch (IOException e) {
                        logger.log(Level.SEVERE, "Exception occurred while deleting the folder ", e);
                    }
                }
            }
        }
    }

    /**
     * Method to move the log files and copy the same to conf.
     *
     * @param analyzerName
     */
    protected static void moveAndCopyLogs(String analyzerName) {
        // Standalone health check runs keep their logs where they are; everything below runs only
        // outside that mode.
        if (SHCConstants.IS_SERVER_HEALTH_CHECK) {
            logger.log(Level.INFO, "Skipping the move and copy logs for standalone server health check");
            return;
        }
        File srcDir = new File(DBAConstants.LOG_FOLDER_PATH);
        if (srcDir.isDirectory()) {
            File destDir = new File(DBAConstants.LOG_FOLDER_PATH + File.separator + analyzerName);
            if (!destDir.exists()) {
                destDir.mkdirs();
            }
            logger.log(Level.INFO, "Going to move the log file into folder {0}", destDir.getAbsoluteFile());
            // Only regular files directly in the log folder move; subfolders, destDir included,
            // stay in place. A file of the same name already in destDir is replaced.
            File[] fileList = srcDir.listFiles();
            for (int i = 0; i < fileList.length; i++) {
                if (fileList[i].isFile()) {
                    try {
                        Files.move(Paths.get(fileList[i].getPath()), Paths.get(DBAConstants.LOG_FOLDER_PATH + File.separator + analyzerName + File.separator + fileList[i].getName()), StandardCopyOption.REPLACE_EXISTING);
                    } catch (Exception e) {
                        logger.log(Level.SEVERE, "Exception occurred while trying to move the dbanalyzer logs file ", e);
                    }
                }
            }
            logger.log(Level.INFO, "dbanalyzer report exists in [ {0} ]", new Object[]{destDir.toPath()});
            logger.log(Level.INFO, "Going to copy the log folder into conf directory");
            try {
                // The whole analyzer folder, including files left from earlier runs, is copied to
                // conf/ServerHealthCheck/<analyzerName>. The dbanalyzer.diff.report property holds
                // a file name inside destDir; it is logged and then cleared, so a later run does
                // not log a stale name.
                FileUtils.copyDirectory(destDir, new File(DBAConstants.SERVER_HOME + File.separator + "conf" + File.separator + "ServerHealthCheck" + File.separator + analyzerName));
                if (!SHCConstants.IS_SERVER_HEALTH_CHECK) {
                    logger.log(Level.CONFIG, "Diff report is available at {0}{1}{2}", new Object[]{destDir, File.separator, System.getProperty("dbanalyzer.diff.report")});
                }
                System.clearProperty("dbanalyzer.diff.report");
            } catch (IOException e) {
                logger.log(Level.SEVERE, "Exception occurred while trying to copy the dbanalyzer logs file ", e);
            }
        }
    }

    /**
     * Function to specifically load the tables to be analyzed based on data dictionary change
     */
    private static void loadDDCompleteTablesToScan(DBAParams dbaParams) {
        // Does nothing when the config has no table list, which leaves ddCompleteTablesToScan
        // null. An exception anywhere below is logged and also leaves it unset, so
        // populateDDCompleteTables tries again on its next call.
        if (dbaParams.analyzerConfig.getDDTablesToScan() != null) {
            List<String> ddCompleteTablesToScan = new ArrayList<>();
            try {
                ddCompleteTablesToScan.addAll(dbaParams.analyzerConfig.getDDTablesToScan());
                logger.log(Level.INFO, "ddCompleteTablesToScan :: {0}", ddCompleteTablesToScan);
                Map<String, List<String>> tableModuleMap = new HashMap();
                Set<String> tableSet = new LinkedHashSet();
                Set<String> allTableSet = new LinkedHashSet<>();
                // Groups the configured tables by the module MetaDataUtil reports for each,
                // keeping input order within a module. A table with no module goes under a null
                // key, which the loops below skip.
                for (String tableName : ddCompleteTablesToScan) {
                    String moduleName = MetaDataUtil.getModuleNameOfTable(tableName);
                    List<String> moduleTableList = new ArrayList<>();
                    if (tableModuleMap.containsKey(moduleName)) {
                        moduleTableList = tableModuleMap.get(moduleName);
                    }
                    moduleTableList.add(tableName);
                    tableModuleMap.put(moduleName, moduleTableList);
                }
                logger.log(Level.INFO, "tableModuleMap :: {0}", tableModuleMap);
                List<String> allParentTables = new ArrayList<>();
                List<String> allChildTables = new ArrayList<>();
                // First pass: for each module of a configured table, parses that module's data
                // dictionary, preferring dd-files.xml over data-dictionary.xml. It then collects
                // every table that refers to a configured table through foreign keys, recursively
                // down the chain.
                for (String moduleName : tableModuleMap.keySet()) {
                    if (moduleName != null) {
                        File ddFiles = new File(DBAConstants.SERVER_HOME + File.separator + "conf" + File.separator + moduleName + File.separator + "dd-files.xml");
                        File dataDictionary = new File(DBAConstants.SERVER_HOME + File.separator + "conf" + File.separator + moduleName + File.separator + "data-dictionary.xml");
                        DataDictionary dd = null;
                        if (ddFiles.exists()) {
                            dd = DataDictionaryParser.getDataDictionary(ddFiles.toURL());
                        } else if (dataDictionary.exists()) {
                            dd = DataDictionaryParser.getDataDictionary(dataDictionary.toURL());
                        }
                        logger.log(Level.INFO, "DD Loaded for (child fetching) moduleName :: {0}", new Object[]{moduleName});
                        List<String> moduleTables = tableModuleMap.get(moduleName);
                        for (String moduleTable : moduleTables) {
                            // If neither dictionary file exists, dd stays null and this call
                            // throws; the catch then drops the whole computation.
                            TableDefinition td = dd.getTableDefinitionByName(moduleTable);
                            if (td != null && (MetaDataUtil.getReferringForeignKeyDefinitions(td.getTableName())) != null) {
                                logger.log(Level.INFO, "Going to fetch child table for moduleTable :: {0}", moduleTable);
                                List<String> childTables = getAllChildTables(MetaDataUtil.getReferringForeignKeyDefinitions(td.getTableName()));
                                allChildTables.addAll(childTables);
                            }
                        }
                    }
                }
                // Second pass, over every module known to MetaDataUtil. The candidates are all
                // child tables found above plus this module's configured tables. Only candidates
                // belonging to this module are walked upward to their master tables, through the
                // module's own dictionary.
                for (Iterator moduleNames = MetaDataUtil.getAllModuleNames().iterator(); moduleNames.hasNext();) {
                    String moduleName = moduleNames.next().toString();
                    if (moduleName != null) {
                        File ddFiles = new File(DBAConstants.SERVER_HOME + File.separator + "conf" + File.separator + moduleName + File.separator + "dd-files.xml");
                        File dataDictionary = new File(DBAConstants.SERVER_HOME + File.separator + "conf" + File.separator + moduleName + File.separator + "data-dictionary.xml");
                        DataDictionary dd = null;
                        if (ddFiles.exists()) {
                            dd = DataDictionaryParser.getDataDictionary(ddFiles.toURL());
                        } else if (dataDictionary.exists()) {
                            dd = DataDictionaryParser.getDataDictionary(dataDictionary.toURL());
                        }
                        logger.log(Level.INFO, "DD Loaded for (parent fetching) moduleName :: {0}", new Object[]{moduleName});
                        Set<String> moduleTables = new LinkedHashSet<>();
                        moduleTables.addAll(allChildTables);
                        if (tableModuleMap.get(moduleName) != null) {
                            moduleTables.addAll(tableModuleMap.get(moduleName));
                        }
                        for (String moduleTable : moduleTables) {
                            // Restricts the walk to tables whose module matches, so each candidate
                            // is resolved against the dictionary of its own module.
                            if (MetaDataUtil.getModuleNameOfTable(moduleTable).equals(moduleName)) {
                                TableDefinition td = dd.getTableDefinitionByName(moduleTable);
                                if (td != null) {
                                    List<ForeignKeyDefinition> fkDefs = new ArrayList<>();
                                    fkDefs = td.getForeignKeyList();
                                    if (fkDefs != null && fkDefs.size() > 0) {
                                        logger.log(Level.INFO, "Going to fetch parent table for moduleTable :: {0}", moduleTable);
                                        List<String> parentTables = getAllParentTables(fkDefs);
                                        allParentTables.addAll(parentTables);
                                    } else {
                                        continue;
                                    }
                                } else {
                                    continue;
                                }
                            }
                        }
                    }
                }
                // Parents come first, then children; the LinkedHashSet drops repeats among them,
                // and every name is lower-cased.
                tableSet.addAll(allParentTables);
                tableSet.addAll(allChildTables);
                logger.log(Level.INFO, "parent table of modified tables :: {0}", allParentTables);
                logger.log(Level.INFO, "child table of modified tables :: {0}", allChildTables);
                for (String tableName : tableSet) {
                    allTableSet.add(tableName.toLowerCase());
                }
                dbaParams.ddCompleteTablesToScan = new ArrayList<>();
                // The result is the configured tables, lower-cased in their original order,
                // followed by the parent and child tables found above.
                dbaParams.ddCompleteTablesToScan = ddCompleteTablesToScan.stream().map(String::toLowerCase).collect(Collectors.toList());
                dbaParams.ddCompleteTablesToScan.addAll(allTableSet);
                logger.log(Level.INFO, "ddCompleteTablesToScan with parent tables :: {0}", dbaParams.ddCompleteTablesToScan);
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception occurred while trying to loadDDCompleteTablesToScan ", e);
            }
        }
    }

    /**
     * Method to get all child tables from the list of foreign key definition passed.
     */
    protected static List<String> getAllChildTables(List<ForeignKeyDefinition> fkDefs, String... walkedTables) {
        // Returns slave table names in visit order, each followed at once by that slave's own
        // descendants, so the list can hold repeats. An exception stops the walk and returns what
        // was gathered so far.
        List<String> childTables = new ArrayList<>();
        try {
            // Self-referencing keys are dropped so that a table pointing at itself does not
            // recurse forever. In a cycle across two or more tables, a table already walked above
            // (walkedTables, the masters on the way down) is listed but not walked again.
            List<ForeignKeyDefinition> selfRefFKList = validateSelfReferencingParent(fkDefs);
            if (selfRefFKList.size() > 0) {
                // The removal changes the list passed in, not a copy of it.
                fkDefs.removeAll(selfRefFKList);
            }
            for (ForeignKeyDefinition fkDef : fkDefs) {
                childTables.add(fkDef.getSlaveTableName());
                // Recursion goes on only into a slave that is not in walkedTables, has a table
                // definition, and has referring keys from MetaDataUtil. Example: A is master of B
                // and B is master of C. The call for A's referrers adds B and recurses with walked
                // [A] into B's referrers. It adds C there and stops when MetaDataUtil returns no
                // referring keys for C.
                if (!Arrays.asList(walkedTables).contains(fkDef.getSlaveTableName()) && MetaDataUtil.getTableDefinitionByName(fkDef.getSlaveTableName()) != null && MetaDataUtil.getReferringForeignKeyDefinitions(fkDef.getSlaveTableName()) != null) {
                    String[] walked = Arrays.copyOf(walkedTables, walkedTables.length + 1);
                    walked[walkedTables.length] = fkDef.getMasterTableName();
                    List<String> allChildTables = getAllChildTables(MetaDataUtil.getReferringForeignKeyDefinitions(fkDef.getSlaveTableName()), walked);
                    childTables.addAll(allChildTables);
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred while trying to getAllChildTables ", e);
        }
        logger.log(Level.INFO, "childTables :: {0}", childTables);
        return childTables;
    }

    /**
     * Method to get all parent tables from the list of foreign key definition passed.
     */
    private static List<String> getAllParentTables(List<ForeignKeyDefinition> fkDefs, String... walkedTables) {
        // Walks up the foreign key graph through master tables. It has the same self-reference
        // and cycle handling (walkedTables, the slaves on the way up) and the same in-place
        // removal as getAllChildTables.
        List<String> parentTables = new ArrayList<>();
        try {
            List<ForeignKeyDefinition> selfRefFKList = validateSelfReferencingParent(fkDefs);
            if (selfRefFKList.size() > 0) {
                fkDefs.removeAll(selfRefFKList);
            }
            // Adds each master name before descending, so a chain C -> B -> A called with C's
            // foreign keys yields [B, A]. Recursion needs a master that has a definition, has at
            // least one foreign key of its own, and is not in walkedTables.
            for (ForeignKeyDefinition fkDef : fkDefs) {
                parentTables.add(fkDef.getMasterTableName());
                TableDefinition td = MetaDataUtil.getTableDefinitionByName(fkDef.getMasterTableName());
                if (!Arrays.asList(walkedTables).contains(fkDef.getMasterTableName()) && td != null && td.getForeignKeyList().size() > 0) {
                    String[] walked = Arrays.copyOf(walkedTables, walkedTables.length + 1);
                    walked[walkedTables.length] = fkDef.getSlaveTableName();
                    List<String> allParentTables = getAllParentTables(MetaDataUtil.getTableDefinitionByName(fkDef.getMasterTableName()).getForeignKeyList(), walked);
                    parentTables.addAll(allParentTables);
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred while trying to getAllParentTables ", e);
        }
        logger.log(Level.INFO, "parentTables :: {0}", parentTables);
        return parentTables;
    }

    /**
     * Method to validate about self-refernecing tables
     */
    private static List<ForeignKeyDefinition> validateSelfReferencingParent(List<ForeignKeyDefinition> fkDefs) {
        // Master and slave names are compared with case-sensitive equals. Matches are returned,
        // not removed; the callers remove them. An empty input gives an empty list.
        List<ForeignKeyDefinition> selfRefFKList = new ArrayList<>();
        for (ForeignKeyDefinition fkDef : fkDefs) {
            if (fkDef.getMasterTableName().equals(fkDef.getSlaveTableName())) {
                logger.log(Level.INFO, "Self Referencing FK :: {0}", fkDef.getName());
                selfRefFKList.add(fkDef);
            }
        }
        return selfRefFKList;
    }

    /**
     * Function to populate DD related tables from the new data dictionaries
     */
    protected static void populateDDCompleteTables(DBAParams dbaParams) {
        // Skips the work when ddCompleteTablesToScan is already set, even to an empty list. The
        // field stays null after a failed or skipped load, so a later call tries again.
        if (dbaParams.ddCompleteTablesToScan == null) {
            loadDDCompleteTablesToScan(dbaParams);
        }
    }

    /**
     * On PostgreSQL only USER, ORDER and GROUP, in any case, are wrapped in double quotes, keeping
     * their given case; every other name is returned unchanged. On any other database every name
     * is wrapped in square brackets. Examples: order on PostgreSQL becomes order in double quotes,
     * and Name elsewhere becomes [Name].
     */
    protected static String getDBSpecificColumnName(String columnName, boolean isPgSQL) {
        if (isPgSQL) {
            if (columnName.equalsIgnoreCase("USER") || columnName.equalsIgnoreCase("ORDER") || columnName.equalsIgnoreCase("GROUP")) {
                return "\"" + columnName + "\"";
            }
        } else {
            return "[" + columnName + "]";
        }
        return columnName;
    }

    /**
     * Applies the single-name rule to each name and keeps input order; an empty list gives an
     * empty list.
     */
    protected static List<String> getDBSpecificColumnName(List<String> columnNameList, boolean isPgSQL) {
        List<String> dbSpecificColumnNameList = new ArrayList<>();
        for (String columnName : columnNameList) {
            dbSpecificColumnNameList.add(getDBSpecificColumnName(columnName, isPgSQL));
        }
        return dbSpecificColumnNameList;
    }

    /**
     * Method to get the Data Dictionary using the Table Name.
     *
     * @param tableName
     * @return Data Dictionary
     */
    protected static DataDictionary getDataDictionaryForTable(String tableName, boolean isPPM) {
        // moduleVsDDMap is checked first under the table's module name. Otherwise the dictionary
        // is parsed from <confDir>/<module>, preferring dd-files.xml over data-dictionary.xml. The
        // result is null when neither file exists or any step throws.
        DataDictionary dd = null;
        try {
            String moduleName = MetaDataUtil.getModuleNameOfTable(tableName);
            logger.log(Level.INFO, "moduleName ::  {0}", moduleName);
            if (moduleVsDDMap.containsKey(moduleName)) {
                dd = moduleVsDDMap.get(moduleName);
            } else {
                String confDir = PureUtils.rootDir + File.separator + "conf";
                // With isPPM, the conf folder is built from the server.dir, patchversion and
                // context system properties and ends in PreInstall/conf/itomhealthchecker/conf. A
                // standalone health check run uses
                // SHCConstants.SHC_PATCH/conf/itomhealthchecker/conf instead. Without isPPM it is
                // PureUtils.rootDir/conf.
                if (isPPM) {
                    confDir = System.getProperty("server.dir") + File.separator + "Patch" + File.separator + System.getProperty("patchversion") + File.separator + System.getProperty("context") + File.separator
                            + "PreInstall" + File.separator + "conf" + File.separator + "itomhealthchecker" + File.separator + "conf";
                    if (SHCConstants.IS_SERVER_HEALTH_CHECK) {
                        confDir = SHCConstants.SHC_PATCH + File.separator + "conf" + File.separator + "itomhealthchecker" + File.separator + "conf";
                    }
                }
                logger.log(Level.INFO, "confDir ::  {0}", confDir);
                File ddFiles = new File(confDir + File.separator + moduleName + File.separator + "dd-files.xml");
                File dataDictionary = new File(confDir + File.separator + moduleName + File.separator + "data-dictionary.xml");
                if (ddFiles.exists()) {
                    dd = DataDictionaryParser.getDataDictionary(ddFiles.toURL());
                } else if (dataDictionary.exists()) {
                    dd = DataDictionaryParser.getDataDictionary(dataDictionary.toURL());
                }
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while retrieving DataDictionary", ex);
        }
        return dd;
    }

    protected static boolean isCentralHasEssToEEMigratedProbe(DBAParams dbaParams) {
        // dbaParams.essToEEMigratedProbeCount holds -1 until the query succeeds and then caches
        // the count. Later calls answer from it without touching the database.
        if (dbaParams.essToEEMigratedProbeCount != -1) {
            logger.log(Level.INFO, "isCentralHasEssToEEMigratedProbe From cache dbaParams.essToEEMigratedProbeCount :: {0}", dbaParams.essToEEMigratedProbeCount);
            return dbaParams.essToEEMigratedProbeCount > 0;
        }
        ResultSet rs = null;
        PreparedStatement stmt = null;
        // Counts BatchStartID rows with StartID above 1; the subquery makes the count 0 whenever
        // CentralDetails has any non-null NOCServerProtocol value. Example: an empty
        // CentralDetails with StartIDs 1, 2 and 3 gives 2, so the method returns true.
        String query = "SELECT COUNT(StartID) from BatchStartID where (SELECT COUNT(NOCServerProtocol) from CentralDetails) = 0 and StartID > 1;";
        try {
            stmt = dbaParams.connection.prepareStatement(query);
            rs = stmt.executeQuery();
            // A query error or an empty result falls through to return false and leaves the count
            // at -1, so the next call queries again.
            if (rs.next()) {
                dbaParams.essToEEMigratedProbeCount = rs.getInt(1);
                logger.log(Level.INFO, "isCentralHasEssToEEMigratedProbe dbaParams.essToEEMigratedProbeCount :: {0}", dbaParams.essToEEMigratedProbeCount);
                return dbaParams.essToEEMigratedProbeCount > 0;
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while checking isCentralHasEssToEEMigratedProbe ", ex);
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception ex) {
                logger.log(Level.SEVERE, "Exception while closing ResultSet ", ex);
            }
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception ex) {
                logger.log(Level.SEVERE, "Exception while closing Statement ", ex);
            }
        }
        return false;
    }

    protected static boolean isDynamicTable(String tableName, DBAParams dbaParams) {
        // Case-insensitive scan of the dynamicTablesMap keys. Example: a key Perf_Data matches
        // perf_data.
        for (String dynamicTableName : dbaParams.dynamicTablesMap.keySet()) {
            if (dynamicTableName.equalsIgnoreCase(tableName)) {
                logger.log(Level.INFO, "Table [{0}] is a dynamic table", tableName);
                return true;
            }
        }
        return false;
    }

    /**
     * Method to get database configuration properties from databaseParams.conf
     *
     * @return
     * @throws Exception
     */
    protected static Properties getDBParamsProps(DBAParams dbaParams) throws Exception {
        // Loaded once into dbaParams and reused. A null or empty result raises an exception, and
        // so does any failure from BackupDBUtil, wrapped with the same message.
        if (dbaParams.dbParamsProps == null) {
            try {
                logger.log(Level.INFO, "Reading databaseParams.conf file from : " + FileConstants.DBPARAMS_CONF);
                dbaParams.dbParamsProps = BackupDBUtil.getInstance().getDBProps(FileConstants.DBPARAMS_CONF);
                if (dbaParams.dbParamsProps == null || dbaParams.dbParamsProps.isEmpty()) {
                    throw new Exception("Error Occurred while fetching details from DatabaseParams.conf ");
                }
                logger.log(Level.INFO, "DB Server :: {0}", dbaParams.dbParamsProps.getProperty("dbServerName"));
            } catch (Exception ex) {
                throw new Exception("Error Occurred while fetching details from DatabaseParams.conf ", ex);
            }
        }
        return dbaParams.dbParamsProps;
    }

    /**
     * Method to fetch connection to server DB from DBParams
     *
     * @return
     * @throws Exception
     */
    protected static Connection getConnection(DBAParams dbaParams) throws Exception {
        // Reads driverName, url, userName and password straight from dbaParams.dbParamsProps, so
        // getDBParamsProps must have run first. If it has not, the null field throws and is
        // wrapped like any other failure. The caller owns the returned connection and must close
        // it.
        Connection conn = null;
        try {
            Class.forName(dbaParams.dbParamsProps.getProperty("driverName"));
            conn = DriverManager.getConnection(dbaParams.dbParamsProps.getProperty("url"), dbaParams.dbParamsProps.getProperty("userName"), dbaParams.dbParamsProps.getProperty("password"));
        } catch (Exception ex) {
            throw new Exception("Exception occured while trying to get connection from server ", ex);
        }
        return conn;
    }

    /**
     * Method to write anomaly changes to file.
     *
     * @param fileName
     * @param anomalyType
     * @param anomalyCountMap
     */
    protected static void writeAnomaliesToFiles(String fileName, String anomalyType, Map<String, Map<String, Integer>> anomalyCountMap) {
        // Writes nothing when the map is empty or DBAnalyzer_Cleanup_Dir is unset or empty. The
        // path is the directory string plus fileName plus .txt with no separator added, so the
        // property value must end with one. An existing file is overwritten, not appended to.
        if (!anomalyCountMap.isEmpty()) {
            BufferedWriter bufferedWriter = null;
            String backupDir = System.getProperty("DBAnalyzer_Cleanup_Dir", "");
            if (!backupDir.isEmpty()) {
                logger.log(Level.INFO, "Proceeding to write {0} in file {1}. anomalyCountMap :: {2}", new Object[]{anomalyType, fileName, anomalyCountMap});
                String filePath = backupDir + fileName + ".txt";
                String anomalyContent = "";
                // One line per table, with each column appended as " :: Column Name - c, Deleted
                // Row Count - n | ". The trailing " | " is cut with length - 3 and a newline
                // added; after the loop the last newline is dropped. Example: type Orphaned, table
                // T, column C with 4 gives "Orphaned :: TableName -  T :: Column Name - C, Deleted
                // Row Count - 4".
                for (Map.Entry<String, Map<String, Integer>> entry : anomalyCountMap.entrySet()) {
                    Map<String, Integer> anomalyColumnvsCountMap = entry.getValue();
                    anomalyContent = anomalyContent + anomalyType + " :: TableName -  " + entry.getKey();
                    for (Map.Entry<String, Integer> anomalyColumnvsCount : anomalyColumnvsCountMap.entrySet()) {
                        anomalyContent = anomalyContent + " :: Column Name - " + anomalyColumnvsCount.getKey() + ", Deleted Row Count - " + anomalyColumnvsCount.getValue() + " | ";
                    }
                    anomalyContent = anomalyContent.substring(0, anomalyContent.length() - 3) + "\n";
                }
                anomalyContent = anomalyContent.substring(0, anomalyContent.length() - 1);
                try {
                    File anomalyFile = new File(filePath);
                    anomalyFile.createNewFile();
                    bufferedWriter = new BufferedWriter(new FileWriter(anomalyFile));
                    bufferedWriter.write(anomalyContent);
                    logger.log(Level.INFO, "{0} written in file.", anomalyType);
                    bufferedWriter.flush();
                } catch (Exception ex) {
                    logger.log(Level.SEVERE, "Exception while writing diff to file ", ex);
                } finally {
                    try {
                        if (bufferedWriter != null) {
                            bufferedWriter.close();
                        }
                    } catch (Exception ex) {
                        logger.log(Level.SEVERE, "Exception while closing writer ", ex);
                    }
                }
            } else {
                logger.log(Level.SEVERE, "DBAnalyzer_Cleanup_Dir property not found (or) empty :: {0}.", System.getProperty("DBAnalyzer_Cleanup_Dir"));
            }
        } else {
            logger.log(Level.INFO, "{0} collection used is empty.", anomalyType);
        }
    }

    /**
     * method to zip files that needs to be cleaned
     */
    protected static void zipDBAnalyzerCleanup(DBAParams dbaParams) {
        try {
            // Does nothing unless DBAnalyzer_Cleanup_Dir is set. A failure while compressing is
            // logged, and a failed password insert skips the delete step; either way the files
            // remain on disk.
            String baseDirPath = System.getProperty("DBAnalyzer_Cleanup_Dir", "");
            logger.log(Level.INFO, "Base directory :: {0}", baseDirPath);
            if (!baseDirPath.isEmpty()) {
                File baseDir = new File(baseDirPath);
                ITOMSecurityUtil securityUtil = ITOMSecurityUtil.getInstance();
                // Each run uses a fresh random key from ITOMSecurityUtil as the archive password,
                // and storeBackupDetails stores the same string.
                String zipPassword = securityUtil.getBase64RandomKey();
                SevenZipArchiver sevenZArchiver = null;
                SevenZipCompress sevenZCompressBuilder = null;
                SevenZipCompress.Builder sevenZipBuilder = null;
                String archiverDir = FileConstants.ARCHIVER_DIR;
                File zipFile = new File(baseDirPath + File.separator + "DBAnalyzer_Cleanup.zip");
                List<String> includeFileList = new ArrayList<>();
                List<String> excludeFileList = new ArrayList<>();
                // These three audit reports stay out of the archive and also survive the delete
                // step, because the same list is passed to both.
                excludeFileList.add("duplicate_audit.txt");
                excludeFileList.add("orphaned_audit.txt");
                excludeFileList.add("null_rows_audit.txt");
                listFilesFromDir(baseDir, includeFileList, excludeFileList);
                logger.log(Level.INFO, "archiverDir :: {0}, zipFile :: {1}, includeFileList :: {2}", new Object[]{archiverDir, zipFile, includeFileList});
                sevenZArchiver = SevenZip.archiverBaseDir(new File(archiverDir).toPath());
                // DBAnalyzer_Cleanup.zip is written inside the base directory itself, with entries
                // taken relative to it. baseDirInclusion is set to ENTIRE and extension validation
                // is off.
                sevenZipBuilder = SevenZip.compressBuilder().archiveFile(zipFile.toPath()).baseDirectory(baseDir.toPath()).entriesToInclude(includeFileList).validateExtension(false);
                sevenZipBuilder = sevenZipBuilder.password(zipPassword.toCharArray()).baseDirInclusion(BaseDirInclusion.ENTIRE);
                sevenZCompressBuilder = sevenZipBuilder.build();
                sevenZArchiver.compress(sevenZCompressBuilder);
                // Deletion happens only when the password row was stored, so a failed insert
                // leaves the original files beside the archive.
                if (storeBackupDetails(zipPassword, baseDir, excludeFileList)) {
                    deleteFilesFromDirectory(baseDir.getAbsolutePath(), excludeFileList, dbaParams);
                }
            } else {
                logger.log(Level.INFO, "Base directory does not exists.");
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception occured while zipping file ", ex);
        }
    }

    /**
     * Method to recursively list the files to be compressed as a ZIP file
     *
     * @param directory
     * @param fileList
     * @param excludeFileList
     */
    protected static void listFilesFromDir(File directory, List fileList, List excludeFileList) {
        // Depth-first. Exclusion compares the bare file name, so an excluded name is skipped at
        // any depth, and entries are added as absolute paths. A directory that cannot be listed
        // gives a null array and is skipped.
        File[] files = directory.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile()) {
                    String fileName = file.getName();
                    logger.log(Level.INFO, "fileName :: {0}", file.getAbsolutePath());
                    if (!excludeFileList.contains(fileName)) {
                        fileList.add(file.getAbsolutePath());
                    } else {
                        logger.log(Level.INFO, "Excluding file {0} in zipping.", file.getAbsolutePath());
                    }
                } else if (file.isDirectory()) {
                    listFilesFromDir(file, fileList, excludeFileList);
                }
            }
        }
    }

    /**
     * Method to store password in UpgradeBackupDetails
     *
     * @param zipPassword
     * @param baseDir
     * @return
     * @throws Exception
     */
    protected static boolean storeBackupDetails(String zipPassword, File baseDir, List excludeFileList) throws Exception {
        try {
            // Inserts one UpgradeBackupDetails row holding the password and the current time
            // through DataAccess. Any failure, including reading the row's ID for the log, returns
            // false instead of throwing.
            Timestamp currentTimeStamp = new Timestamp(System.currentTimeMillis());
            Row backupTableRow = new Row("UpgradeBackupDetails");
            backupTableRow.set("BACKUP_PASSWORD", zipPassword);
            backupTableRow.set("LAST_UPDATED", currentTimeStamp);
            DataObject dObj = DataAccess.constructDataObject();
            dObj.addRow(backupTableRow);
            DataAccess.add(dObj);
            logger.log(Level.INFO, "storeBackupDetails() :: Cleanup details stored in DB under ID {0} successfully.", backupTableRow.get("ID").toString());
            return true;
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "storeBackupDetails() :: Exception occured while storing cleanup details in DB. ", ex);
        }
        return false;
    }

    /**
     * Method to delete files from a directory
     *
     * @param filePath
     * @param excludeList
     */
    protected static void deleteFilesFromDirectory(String filePath, List excludeList, DBAParams dbaParams) {
        logger.log(Level.INFO, "filePath :: {0}, excludeList :: {1}", new Object[]{filePath, excludeList});
        // Three guards run before any deletion. A path containing .. is refused; on Windows
        // forward slashes become backslashes; and the path must start with the working directory
        // (user.dir) plus a separator. Example: with user.dir /opt/app, /opt/app/cleanup passes
        // and /opt/other returns without deleting.
        if (filePath.contains("..")) {
            logger.log(Level.SEVERE, "Path contains .. hence skipping the path :: {0}", filePath);
            return;
        }
        if (dbaParams.isWindows) {
            filePath = filePath.replaceAll("/", "\\\\");
        }
        String serverHome = System.getProperty("user.dir") + File.separator;
        logger.log(Level.INFO, "serverHome :: {0}", serverHome);
        if (!filePath.startsWith(serverHome)) {
            logger.log(Level.SEVERE, "Path is outside home directory. Hence skipping the path :: {0}", filePath);
            return;
        }
        File delDirec = new File(filePath);
        if (delDirec.exists()) {
            String[] listOfFiles = delDirec.list();
            if (listOfFiles != null) {
                int length = listOfFiles.length;
                for (int i = 0; i < length; i++) {
                    String innerFilePath = filePath + File.separator + listOfFiles[i];
                    File innerFile = new File(innerFilePath);
                    // Subdirectories are emptied first by recursion, so the delete below can
                    // remove them once nothing excluded is left inside. A failed delete falls back
                    // to deleteOnExit.
                    if (innerFile.isDirectory()) {
                        deleteFilesFromDirectory(innerFilePath, excludeList, dbaParams);
                    }
                    // Names in excludeList, and DBAnalyzer_Cleanup.zip in any case, are kept at
                    // every depth.
                    if (!excludeList.contains(innerFile.getName()) && !"DBAnalyzer_Cleanup.zip".equalsIgnoreCase(innerFile.getName())) {
                        if (innerFile.delete()) {
                            logger.log(Level.INFO, "File {0} has been deleted.", innerFilePath);
                        } else {
                            logger.log(Level.INFO, "File {0} NOT deleted. Trying to delete on exit.", innerFilePath);
                            innerFile.deleteOnExit();
                        }
                    } else {
                        logger.log(Level.INFO, "File {0} excluded from delete.", innerFilePath);
                    }
                }
            }
            // The starting directory itself is removed only when excludeList is empty.
            // zipDBAnalyzerCleanup always passes three names, so its base directory remains.
            if (excludeList.isEmpty()) {
                delDirec.delete();
                logger.log(Level.INFO, "Directory {0} has been deleted....", filePath);
            }
        }
    }

    /**
     * Method to get user consent for taking backup
     *
     * @return true, if user took backup, else false
     */
    protected static boolean getConsent() {
        try {
            // Only an input of 1, after trimming, counts as consent. Any other text, an exception,
            // or no input line at all returns false.
            String popUpMessage = "We strongly recommend backing up your configurations before executing the script.\n";
            popUpMessage += "To perform the backup operation, go to <PRODUCT_HOME>/bin/backup and run BackupDB.sh/bat.\n";
            popUpMessage += "\nWARNING: Failure to backup configurations can result in permanent loss of data.\n";
            popUpMessage += "\nEnter 1 if you have taken the backup and wish to proceed.\n";
            popUpMessage += "Enter any other value if you wish to abort and take the backup.\n\n";
            Properties interfaceProps = NmsUtil.loadInterfacesList();
            String serverRoleImpl = interfaceProps.getProperty("serverRole");
            logger.log(Level.INFO, "serverRoleImpl :: {0}", serverRoleImpl);
            // When the serverRole interface entry names the InitializeCentral class, the prompt
            // asks for backups of the central server and all the probes.
            if ("com.me.opmanager.extranet.remote.operations.server.noc.InitializeCentral".equals(serverRoleImpl)) {
                popUpMessage = popUpMessage.replace("before executing the script", "for central and all the probes before executing the script");
            }
            popUpMessage += "Please enter your choice : ";
            com.adventnet.mfw.ConsoleOut.println("\n\n**************************************************************************************");
            com.adventnet.mfw.ConsoleOut.print(popUpMessage);
            Scanner scanner = new Scanner(System.in);
            String choice = scanner.nextLine();
            logger.log(Level.INFO, "Backup confirmation option from user :: {0}", choice);
            if ("1".equals(choice.trim())) {
                return true;
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while getting user consent :: ", ex);
        }
        return false;
    }

    /**
     * Initializes action failure message
     *
     */
    protected static void initializeActionFailureMessage() {
        // actionFailureMessage is a static field on DBAParams, so this resets the one buffer
        // shared by every DBAParams instance.
        DBAParams.actionFailureMessage = new StringBuilder();
    }

    /**
     * Method to check and construct the audit object for the table
     *
     * @param tableName
     * @param doConstruct
     * @param dbaParams
     */
    protected static void checkAndConstructAuditObject(String tableName, boolean doConstruct, DBAParams dbaParams) {
        logger.log(Level.INFO, "Audit object construct properties :: tableName [{0}] :: doConstruct [{1}]", new Object[]{tableName, doConstruct});
        // An audit object is built only when the caller asks for one, the run type is SCHEDULER,
        // and getAuditFrequencyLimit() is non-zero.
        if (doConstruct && dbaParams.analyzerConfig.getDBAType() == DBAConstants.DBAType.SCHEDULER && dbaParams.analyzerConfig.getAuditFrequencyLimit() != 0) {
            dbaParams.dbaAuditUtil.constructAuditObject(tableName);
        }
    }

    /**
     * Method to backup the DBA V2 Audit tables.
     *
     * @param dbaParams
     */
    protected static void backupDBAV2SpecificAuditTables(DBAParams dbaParams) {
        logger.log(Level.INFO, "Going to take backup of DBA V2 specific audit tables :: base build number [{0}] :: origin [{1}]", new Object[]{dbaParams.baseBuildNumber, dbaParams.analyzerConfig.getDBAType()});
        // Runs only for PPM runs whose base build is below DBA_SCHEDULER_BUILD_NUMBER. The two
        // tables are backed up through DBAActionUtil.takeBackup, and a failed backup is only
        // logged.
        if (dbaParams.baseBuildNumber < DBAConstants.DBA_SCHEDULER_BUILD_NUMBER && dbaParams.analyzerConfig.getDBAType() == DBAConstants.DBAType.PPM) {
            DBAActionUtil dbaActionUtil = new DBAActionUtil(dbaParams);
            List<String> tableList = new ArrayList();
            tableList.add("DBAnalyzerStatus");
            tableList.add("DBAnalyzerRegionalStatus");
            if (dbaActionUtil.takeBackup(tableList)) {
                logger.log(Level.INFO, "DBA V2 specific audit tables backup is taken successfully under [{0}]", System.getProperty("DBAnalyzer_Cleanup_Dir", ""));
            } else {
                logger.log(Level.INFO, "Failed to backup DBA V2 specific audit tables");
            }
        } else {
            logger.log(Level.INFO, "Skipping DBA V2 specific audit tables backup since the current base version or DBA origin is incompatible");
        }
    }

    /**
     * Method to get the base build number for PPM
     *
     * @return the base build number
     */
    protected static String getBaseBuildNumber() {
        // Returns -1 as a string when About.properties under the server's html folder is missing
        // or cannot be read. It returns null when the file has no BUILD_NUMBER entry.
        String baseBuildNumber = "-1";
        String aboutFilePath = DBAConstants.SERVER_HOME + File.separator + "html" + File.separator + "About.properties";
        File aboutFile = new File(aboutFilePath);
        logger.log(Level.INFO, "Going to get the base build number from file :: {0} :: isFileExisits :: {1}", new Object[]{aboutFile.getAbsolutePath(), aboutFile.exists()});
        if (aboutFile.exists()) {
            try (InputStream inputStream = new FileInputStream(aboutFile)) {
                Properties properties = new Properties();
                properties.load(inputStream);
                baseBuildNumber = properties.getProperty("BUILD_NUMBER");
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception occurred while parsing the About.properties for obtaining base build number ", e);
            }
        }
        return baseBuildNumber;
    }

    /**
     * Method to update/create restart properties to restart the current process
     */
    protected static void checkAndCreateRestartProps(DBAParams dbaParams) {
        // Any earlier restart file is deleted first. If that fails, its existing lines are
        // commented out instead; if commenting throws, one more delete is tried and the method
        // returns without writing.
        File restartPropFile = new File(FileConstants.RESTART_DBAACTION_PROPS);
        logger.log(Level.INFO, "Going to check restart properties file if exists :: {0}", restartPropFile.exists());
        if (restartPropFile.exists()) {
            try {
                if (restartPropFile.delete()) {
                    logger.log(Level.INFO, "The restart properties file has been deleted successfully :: {0}", restartPropFile.exists());
                } else {
                    logger.log(Level.INFO, "Going to check and comment the existing restart properties");
                    checkAndCommentExistingPropEntries(FileConstants.RESTART_DBAACTION_PROPS);
                }
            } catch (Exception ex) {
                logger.log(Level.INFO, "Exception while trying to comment restart properties. Going to delete the file. Delete status :: {0}", restartPropFile.delete());
            	return;
            }
        }
        // Runs when the file is absent, after a successful delete or when none existed. If
        // createNewFile reports false or throws, nothing is written and isRestartRequired stays
        // unchanged.
        if (!restartPropFile.exists()) {
            try {
                logger.log(Level.INFO, "About to create restartPropFile.");
                boolean creationStatus = restartPropFile.createNewFile();
                logger.log(Level.INFO, "creationStatus :: {0}", creationStatus);
                if (!creationStatus) {
                    return;
                }
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Error while creating restartPropFile ", e);
                return;
            }
        }
        try {
            // Four keys are written: the base build from About.properties,
            // RESTART_ACTION_NEEDED=true, the current time in dd-MMM-yyyy HH-mm-ss form, and
            // IS_SHC_RESTART from SHCConstants.IS_LIVE_SHC.
            List<String> lines = new ArrayList<>();
            lines.add("BASE_BUILD_NUMBER=" + getBaseBuildNumber());
            lines.add("RESTART_ACTION_NEEDED=true");
            lines.add("DATE_TIME=" + new SimpleDateFormat("dd-MMM-yyyy HH-mm-ss").format(new Date()));
            lines.add("IS_SHC_RESTART="+String.valueOf(SHCConstants.IS_LIVE_SHC));
            logger.log(Level.INFO, "Content to be written in restart properties :: {0}", lines);
            Files.write(restartPropFile.toPath(), lines);
            logger.log(Level.INFO, "Restart properties updated.");
            // isRestartRequired is set only after the file is written. A live health check run
            // also copies its files to the restart folder, and DBA_10000 is passed to
            // UpgradeSHCCommonUtil.setRestartForError.
            dbaParams.isRestartRequired = true;
            if(SHCConstants.IS_LIVE_SHC) { //copying shc specific files to restart folder
                copyFilesForRestart();
            }
            UpgradeSHCCommonUtil.getInstance().setRestartForError("DBA_10000");
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while trying to update restart properties ", ex);
        }
    }

    // Function to convert string constant to string map
    protected static Map<String, Object> convertStringToStringObjectMap(String remarks) {
        // Splits the text on commas and each piece at its first '='. A value starting with '{' is
        // cut from the whole text, from two characters after the first occurrence of its key up to
        // and including the ')' of the first ')}', and parsed recursively. The next size - 1 comma
        // pieces, which belong to that nested map, are then skipped.
        Map<String, Object> result = new HashMap<>();
        try {
            String[] remarksArray = remarks.split(",");
            boolean breakIteration = false;
            int queryMapSize = 0;
            int skippedCount = 0;
            for (String remark : remarksArray) {
                if (skippedCount < queryMapSize - 1) {
                    skippedCount++;
                    continue;
                }
                String[] keyValue = remark.split("=", 2);
                String key = keyValue[0].replaceAll("\\{", "").replaceAll("\\}", "").trim();
                String value = keyValue[1].trim();
                // Example: {a=1, q={x=(1), y=(2)}} splits into {a=1, q={x=(1) and y=(2)}}. The key
                // a gives 1; q's substring x=(1), y=(2) parses to {x=(1), y=(2)}, and with size 2
                // the one piece y=(2)}} is skipped. Values keep their parentheses.
                if (value.startsWith("{")) {
                    String nestedMapString = remarks.substring(remarks.indexOf(key) + key.length() + 2, remarks.indexOf(")}") + 1);
                    Map<String, Object> nestedMap = convertStringToStringObjectMap(nestedMapString);
                    result.put(key, nestedMap);
                    breakIteration = true;
                    queryMapSize = nestedMap.size();
                } else {
                    result.put(key, value);
                }
            }
        } catch (Exception ex) {
            // A piece without '=' throws on keyValue[1], and the catch then returns an empty map
            // rather than the entries parsed so far.
            logger.log(Level.SEVERE, "Exception while trying to convertStringToStringObjectMap ", ex);
            result = new HashMap<>();
        }
        return result;
    }

    protected static List<Properties> convertStringToListOfProperties(String remarks) {
        List<Properties> result = new ArrayList<>();
        try {
            // Strips the outer brackets, splits the rest on '}, {', each map on ', ' and each pair
            // on '=', and removes braces from keys and values. Example: [{a=1, b=2}, {a=3}] gives
            // two Properties, {a=1, b=2} and {a=3}. Any failure returns an empty list, not the
            // entries parsed so far.
            remarks = remarks.substring(1, remarks.length() - 1);
            String[] propertySets = remarks.split("\\}, \\{");
            for (String propertySet : propertySets) {
                Properties properties = new Properties();
                String[] keyValuePairs = propertySet.split(", ");
                for (String keyValuePair : keyValuePairs) {
                    String[] parts = keyValuePair.split("=");
                    String key = parts[0].replaceAll("\\{", "").replaceAll("\\}", "");
                    String value = parts[1].replaceAll("\\{", "").replaceAll("\\}", "");
                    properties.setProperty(key, value);
                }
                result.add(properties);
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while trying to convertStringToStringObjectMap ", ex);
            result = new ArrayList<>();
        }
        return result;
    }
    
    protected static Map<String, List<String>> parseMapFromString(String stringText) {
        logger.log(Level.INFO, "Parsing the map object from string :: {0}", stringText);
        Map<String, List<String>> map = new HashMap<>();
        try {
            // Drops the first and last characters, then the regex finds each word key followed by
            // a bracketed list. Example: {IndexNameMisMatch=[i1, t1, i2, t2],
            // IndexColumnMisMatch=[c1]} gives IndexNameMisMatch [i1,t1, i2,t2] and
            // IndexColumnMisMatch [c1].
            String content = stringText.substring(1, stringText.length() - 1);
            Pattern pattern = Pattern.compile("(\\w+)\\s*=\\s*\\[([^]]*)\\]");
            Matcher matcher = pattern.matcher(content);
            while (matcher.find()) {
                String key = matcher.group(1).trim();
                String valuesString = matcher.group(2).trim();
                List<String> values = Arrays.stream(valuesString.split("\\s*,\\s*")).filter(s -> !s.isEmpty()).collect(Collectors.toList());
                List<String> joinedValues = new ArrayList<>();
                // IndexNameMisMatch values are paired in twos: "a, b, c, d" becomes "a,b" and
                // "c,d"; the values of other keys (IndexColumnMisMatch) are single names.
                boolean isPaired = "IndexNameMisMatch".equals(key);
                for (int index = 0; index < values.size(); index += isPaired ? 2 : 1) {
                    // An odd count for the paired key sends index + 1 past the end, and the catch
                    // then replaces the whole result with an empty map.
                    joinedValues.add(isPaired ? values.get(index) + "," + values.get(index + 1) : values.get(index));
                }
                map.put(key, joinedValues);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while trying to parseMapFromString ", e);
            map = new HashMap<>();
        }
        logger.log(Level.INFO, "The parsed map object from string :: {0}", map);
        return map;
    }

    protected static Properties convertStringToProperties(String remarks) {
        Properties properties = new Properties();
        try {
            // Splits on ', ' and each pair on '='. A piece with no '=' is skipped, which passes
            // over the tail pieces of a list value. Example: the pieces of a=1, b=[x, y], c=2 are
            // a=1, b=[x, y], c=2, giving a=1, c=2 and b as the list [x, y].
            String[] pairs = remarks.split(", ");
            for (String pair : pairs) {
                String[] keyValue = pair.split("=");
                if(keyValue.length>1) {
	                String key = keyValue[0].trim();
	                Object value;
	                String valueString = keyValue[1].trim();
	                if (valueString.startsWith("[")) { // need to convert the value to object list
	                    // A list value is cut from the whole text, from two characters after the
	                    // first occurrence of its key to the first ']' in the text, then split on
	                    // ', '. It is stored with put, so getProperty returns null for it and
	                    // callers need get.
	                    String arrayContent = remarks.substring(remarks.indexOf(key) + key.length() + 2, remarks.indexOf("]"));
	                    String[] elements = arrayContent.split(", ");
	                    ArrayList<Object> arrayList = new ArrayList<>();
	                    for (String element : elements) {
	                        arrayList.add(element);
	                    }
	                    value = arrayList;
	                } else {
	                    value = valueString;
	                }
	                properties.put(key,value);
                }
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while trying to verify if a string is instance of property ", ex);
            properties = new Properties();
        }
        return properties;
    }

    protected static Map convertStringToMapOfMap(String remarks) {
        Map<String, Map<String, String>> resultMap = new HashMap<>();
        try {
            // Strips the outer braces and splits entries on '},'. Each entry splits at '={' into
            // outer key and inner text, and the inner text splits at '=' into one key and one
            // value with any '}' removed. Example: {A={k=v}, B={k2=v2}} gives A -> {k=v} and B ->
            // {k2=v2}. Only the first two inner pieces are used, so each inner map holds one
            // entry.
            String[] remarksMap = remarks.substring(1, remarks.length() - 1).split("},");
            for (String mapContent : remarksMap) {
                logger.log(Level.INFO, "mapContent :: " + mapContent);
                // Only the last entry keeps its closing brace; the value drops it below.
                String[] outerMap = mapContent.trim().split("=\\{");
                String outerKey = outerMap[0].trim();
                String[] innerArray = outerMap[1].trim().split("=");
                Map<String, String> innerMap = new HashMap<>();
                innerMap.put(innerArray[0], innerArray[1].replaceAll("}", ""));
                resultMap.put(outerKey, innerMap);
            }
        } catch (Exception ex) {
        	logger.log(Level.SEVERE, "Exception while trying to convertStringToMapOfMap ", ex);
            resultMap = new HashMap<>();
        }
        return resultMap;
    }
    
    private static void copyFilesForRestart() {
        // Copies dbataskconfig.xml, dbatask.properties and ITOMHealthChecker.jar from
        // SHCConstants.SHC_PATCH into SHC_RESTART_FOLDER_PATH, creating that folder first and
        // replacing same-named files. A missing source is logged and skipped; an I/O failure stops
        // the remaining copies.
        try {
            List<String> filePathList = new ArrayList<>();
            filePathList.add(SHCConstants.SHC_PATCH + File.separator + "conf" + File.separator + "dbataskconfig.xml");
            filePathList.add(SHCConstants.SHC_PATCH + File.separator + "conf" + File.separator + "dbatask.properties");
            filePathList.add(SHCConstants.SHC_PATCH + File.separator + "lib" + File.separator + "ITOMHealthChecker.jar");
            logger.log(Level.INFO, "Files to copy for restart  :: {0}", filePathList);
            if (!new File(DBAConstants.SHC_RESTART_FOLDER_PATH).exists()) {
                logger.log(Level.INFO, "SHC_RESTART_FOLDER_PATH folder does not exists. Going to create folder. Creation satus :: {0}", new File(DBAConstants.SHC_RESTART_FOLDER_PATH).mkdirs());
            }
            for (String filePath : filePathList) {
                File baseFile = new File(filePath);
                if (baseFile.exists()) {
                    Path destFilePath = Paths.get(DBAConstants.SHC_RESTART_FOLDER_PATH + File.separator + baseFile.getName());
                    Files.copy(baseFile.toPath(), destFilePath, StandardCopyOption.REPLACE_EXISTING);
                    logger.log(Level.INFO, "File {0} copied to {1}.", new Object[]{filePath, destFilePath.toString()});
                } else {
                    logger.log(Level.SEVERE, "File {0} does not exists.", filePath);
                }
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while trying to copyFilesForRestart ", ex);
        }
    }

    /**
     * Every line whose trimmed text does not already start with # gets a # prefix, and the file is
     * rewritten with a newline after each line. Example: A=1 becomes #A=1, while a line reading "
     * # note" is kept unchanged. Read or write failures are logged and rethrown to
     * checkAndCreateRestartProps.
     */
    private static void checkAndCommentExistingPropEntries(String propertyFilePath) throws Exception {
        logger.log(Level.INFO, "propertyFilePath :: {0}", propertyFilePath);
        String content = "";
        try (BufferedReader reader = new BufferedReader(new FileReader(propertyFilePath))) {
            String line = "";
            while ((line = reader.readLine()) != null) {
                if (!line.trim().startsWith("#")) {
                    content += "#" + line + "\n";
                } else {
                    content += line + "\n";
                }
            }
        } catch (Exception e) {
        	logger.log(Level.SEVERE, "Exception while reading in checkAndCommentExistingPropEntries ", e);
            throw e;
        }
        logger.log(Level.INFO, "Content to be written :: {0}", content);
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(propertyFilePath))) {
            writer.write(content);
            logger.log(Level.INFO, "Contents of property file commented successfully.");
        } catch (Exception e) {
        	logger.log(Level.SEVERE, "Exception while writing in checkAndCommentExistingPropEntries() ", e);
            throw e;
        }
    }

    private static boolean isSmartUpgrade() {
        // The environment value is cached in the static field once found. While it is unset the
        // field stays null, so each call reads the environment again; only the exact value true
        // counts.
        if (isSmartUpgrade == null) {
            isSmartUpgrade = System.getenv("isSmartUpgrade");
        }
        return isSmartUpgrade != null && "true".equals(isSmartUpgrade);
    }

}
