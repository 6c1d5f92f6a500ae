/*
 * Runs a stand-alone upgrade controller. It waits until the product stops answering on its local
 * port and then serves a small status page on that port. It runs the update tool and then an
 * optional APM plugin upgrade as child processes, and finally starts the product. The child
 * processes write progress into status logs; monitorUpgrade tails those logs and passes each line
 * through UpgradeStatus, the one synchronized holder of the status text and percentage that the
 * page threads read. The volatile flags isUpgradeRunning and isUpgradeSuccess carry completion and
 * outcome from the worker threads back to the main thread. In failover mode, primary and standby
 * instances coordinate through one CURRENT_STATUS value in a shared database table, each polling
 * for the other's step, while probe instances also report each stage to a central server.
 */
package com.calvodex.itom.upgrade.standalone;

import com.me.opmanager.itomee.fw.EEOPMTrustManager;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.security.Security;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;

public class UpgradeManagerService {

    private boolean isProbe = false;
    private boolean isSSLEnabled = false;
    private boolean showUI = true;
    private boolean isWindows;
    /**
     * Written by the update-tool and APM worker threads and read by the main, monitor and page
     * threads, hence volatile. It starts true, so a run that never launches the update tool (an
     * isMickeyFo standby) counts as successful.
     */
    private volatile boolean isUpgradeSuccess = true;
    /**
     * Loop condition for monitorUpgrade. Each worker sets it false when its child process ends,
     * and startUpgrade sets it back to true before the APM plugin pass so the second monitor loop
     * does not end at once.
     */
    private volatile boolean isUpgradeRunning = true;
    private boolean isFIPSModeEnabled = false;
    private boolean isFOS = false;
    private boolean isAPMPluginUpgradeInProgress = false;
    private boolean isMickeyFo = false;
    /**
     * isUpgradeCompleted makes the page show -1 as the percentage. isAPMUpgradeFailed is set by
     * startAPMUpgrade and selects the final failure message.
     */
    private boolean isAPMUpgrade = true, isAPMUpgradeFailed = false, isUpgradeCompleted = false;
    /**
     * isPrimaryUpgradeFailed is set only on the standby, after it reads PRIMARY_UPGRADE_FAILED
     * from the shared table.
     */
    private boolean isPrimaryUpgrade = true, isPrimaryUpgradeFailed = false, isQPPMUpgrade = false, isSecondaryUpgradeStartup = false;
    /**
     * Filled from environment variables only when -isProbe true is passed, then handed to
     * RegionalUpgradeManagerUtil in startUpgradeManager.
     */
    private String centralHostName, centralProtocol, regionID, probeID, authKey;
    /**
     * driverName, url, userName and password are read from the environment only when -isFailover
     * true is passed.
     */
    private String updPageContent, updClassPath, productName, productSupportMail, serverMode, driverName, password, userName, url, peerUrl;
    private Connection connection = null;
    private int localPort, centralPort;
    /**
     * Assigned in main only after the constructor returns, so the constructor cannot log through
     * it; every other method relies on it being set.
     */
    private static Logger upd_logger = null;
    private Socket socket = null;
    private ServerSocket server = null;
    /**
     * Created by showStatusInUI on the page thread; closeSocket checks for null because that
     * thread may not have got that far.
     */
    private ExecutorService pool = null;
    private Properties brandProps = new Properties();
    /**
     * Number of threads serving page requests at once.
     */
    private static final int MAX_CLIENT_COUNT = 10;
    /**
     * Accept timeout in milliseconds, so the accept loop in showStatusInUI wakes at least every 10
     * seconds to re-check showUI.
     */
    private static final int SOCKET_TIMEOUT = 10000;
    private String upgradeStatus, percentCompleted, fipsSecurityProvider;
    /**
     * Fixed when the class is loaded; zipAndSendLogFiles uses it to pick only log files modified
     * during this run.
     */
    private static final long UPGRADE_START_TIME = System.currentTimeMillis();

    /**
     * Single entry point for the status text shared by all threads: a null argument just returns
     * the stored text, and any other value may replace it. Lines with no letters at all, including
     * empty lines, are ignored. For 'Copying files  45% Completed (step 3)', the three characters
     * before '% Completed' give percentCompleted '45', and the stored text is cut to 'Copying
     * files  45% Completed'. A line without the marker clears percentCompleted unless it mentions
     * UpgradeCompleted.
     */
    private synchronized String UpgradeStatus(String status) {
        if (status != null && Pattern.compile("^[^\\p{L}]*$").matcher(status).matches()) {
            upd_logger.log(Level.INFO, "The upgrade status line does not contains any alphabetic characters [ {0} ]", status);
            return upgradeStatus;
        }
        if (status != null && !status.contains("UpgradeCompleted")) {
            int lastindex = status.indexOf("% Completed");
            if (lastindex != -1) {
                int startindex = Math.max(0, lastindex - 3);
                percentCompleted = status.substring(startindex, lastindex).trim();
            } else {
                percentCompleted = null;
            }
        }
        if (status != null && status.contains("% Completed")) {
            int index = status.indexOf("% Completed");
            status = status.substring(0, index + "% Completed".length());
        }
        upd_logger.log(Level.INFO, "isAPMPluginUpgradeInProgress [ {0} ]", isAPMPluginUpgradeInProgress);
        // While the APM plugin pass runs, each stored line gets a prefix so the page shows which
        // upgrade it belongs to.
        if (status != null && isAPMPluginUpgradeInProgress) {
            status = "APM Plugin Upgrade : " + status.trim();
        }
        upgradeStatus = (status != null) ? status : upgradeStatus;
        return upgradeStatus;
    }

    /**
     * Reads flag/value pairs in order. Unknown flags are skipped along with their value, and a
     * flag given twice keeps its last value. The probe and failover flags also pull connection
     * details from environment variables at the moment they are seen.
     */
    public UpgradeManagerService(String[] args) throws Exception {

        for (int index = 0; index < args.length; index += 2) {
            switch (args[index]) {
                case "-localPort":
                    this.localPort = Integer.parseInt(args[index + 1]);
                    break;
                case "-isSSLEnabled":
                    this.isSSLEnabled = Boolean.parseBoolean(args[index + 1]);
                    break;
                case "-isProbe":
                    this.isProbe = Boolean.parseBoolean(args[index + 1]);
                    if (isProbe) {
                        centralHostName = System.getenv("nocServer");
                        // A missing or empty nocPort becomes -1. A non-numeric value makes
                        // parseInt throw, which main turns into exit code 100.
                        centralPort = Integer.parseInt((System.getenv("nocPort") != null && !System.getenv("nocPort").isEmpty()) ? System.getenv("nocPort") : "-1");
                        centralProtocol = System.getenv("nocProtocol");
                        regionID = System.getenv("regionID");
                        authKey = System.getenv("authKey");
                        probeID = System.getenv("probeID");
                    }
                    break;
                case "-UpdClassPath":
                    this.updClassPath = args[index + 1];
                    break;
                case "-isFailover":
                    this.isFOS = Boolean.parseBoolean(args[index + 1]);
                    if (this.isFOS) {
                        driverName = System.getenv("driverName");
                        url = System.getenv("url");
                        userName = System.getenv("userName");
                        password = System.getenv("password");
                    }
                    break;
                case "-isMickeyFO":
                    this.isMickeyFo = Boolean.parseBoolean(args[index + 1]);
                    break;
                case "-isAPMUpgrade":
                    this.isAPMUpgrade = Boolean.parseBoolean(args[index + 1]);
                    break;
                case "-isPrimaryUpgrade":
                    isPrimaryUpgrade = Boolean.parseBoolean(args[index + 1]);
                    break;
                case "-peerUrl":
                    this.peerUrl = args[index + 1];
                    break;
                case "-isQPPMUpgrade":
                    this.isQPPMUpgrade = Boolean.parseBoolean(args[index + 1]);
                    break;
                case "-isSecondaryUpgradeStartup":
                    this.isSecondaryUpgradeStartup = Boolean.parseBoolean(args[index + 1]);
                    break;
            }
        }
        // Derived after the loop, so the order of flags on the command line does not matter. The
        // same value is sent to the central server as SERVERMODE.
        serverMode = isPrimaryUpgrade ? "PRIMARY" : "STANDBY";
        isFIPSModeEnabled = Boolean.parseBoolean(System.getenv("isFIPSModeEnabled"));
        isWindows = System.getProperty("os.name").toLowerCase().contains("win");
        // Each variable in sslNaming that is set is copied into the system property at the same
        // position in sslValues, for example SSL_KEYSTORE to javax.net.ssl.keyStore. The default
        // SSL factories used by the status page and the product check then pick these values up.
        List<String> sslValues = Arrays.asList("javax.net.ssl.trustStore", "javax.net.ssl.keyStore", "javax.net.ssl.trustStorePassword", "javax.net.ssl.keyStorePassword", "https.protocols");
        List<String> sslNaming = Arrays.asList("SSL_TRUSTSTORE", "SSL_KEYSTORE", "SSL_TRUSTSTORE_PASSWORD", "SSL_KEYSTORE_PASSWORD", "HTTPS_PROTOCOL");
        for (int i = 0; i < sslNaming.size(); i++) {
            String sslKey = sslNaming.get(i);
            if (System.getenv(sslKey) != null) {
                System.setProperty(sslValues.get(i), System.getenv(sslKey));
            }
        }
        // In FIPS mode the update tool's classpath gains FIPS_CLASS_PATH and its JVM gets the
        // fips.security file (see invokeUpdMgr). Every later HttpsURLConnection uses a context
        // built on EEOPMTrustManager. Failures here are only printed, so startup continues without
        // these settings.
        if (isFIPSModeEnabled) {
            try {
                updClassPath += File.pathSeparator + UpgradeManagerConstants.FIPS_CLASS_PATH;
                fipsSecurityProvider = UpgradeManagerConstants.rootDir + File.separator + "conf" + File.separator + "fips.security";
                Security.setProperty("keystore.type", "BCFKS");
                SSLContext sslContext = SSLContext.getInstance("SSL");
                sslContext.init(null, new TrustManager[]{EEOPMTrustManager.getInstance()}, null);
                HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Exactly 22 arguments are required, which is the 11 flag/value pairs the constructor
     * understands; any other count exits with 2 before anything is logged. An exception escaping
     * construction or the run exits with 100.
     */
    public static void main(String[] args) {
        try {
            if (args.length != 22) {
                System.exit(2);
            }
            UpgradeManagerService service = new UpgradeManagerService(args);
            upd_logger = UpgradeManagerLogger.getLogger();
            upd_logger.log(Level.INFO, "UpgradeManagerService.main :: UpgradeManager initialized with command [ {0} ]", new Object[]{Arrays.toString(args)});
            service.startUpgradeManager();
        } catch (Exception e) {
            System.exit(100);
        }
    }

    /**
     * Failover mode only: puts a link to the peer's status page into the shared status text, so
     * this page points the user to the other instance.
     */
    private void showPeerUpgradeStatus() {
        upd_logger.log(Level.INFO, "UpgradeManagerService.showPeerUpgradeStatus() :: isPrimaryUpgrade [ {0} ] :: isFOS [ {1} ]", new Object[]{isPrimaryUpgrade, isFOS});
        if (isFOS) {
            UpgradeStatus("Please access the URL at <a href='" + peerUrl + "' class='opm_link' target='_blank'>" + peerUrl + "</a> to check the progress of the peer service upgrade.");
        }
    }

    /**
     * Standby side of the failover handshake. It polls the shared row every 15 seconds, with no
     * time limit, until the primary writes PRIMARY_UPGRADE_SUCCESS or PRIMARY_UPGRADE_FAILED from
     * startUpgrade's finally block. A read error yields -1 and the loop keeps waiting. An
     * interrupt lands in the catch and leaves isPrimaryUpgradeFailed false, so the standby goes on
     * with its own upgrade.
     */
    private void checkAndWaitTillPrimaryUpgradeProcessCompleted() {
        upd_logger.log(Level.INFO, "UpgradeManagerService.checkAndWaitTillPrimaryUpgradeProcessCompleted() :: isPrimaryUpgrade [ {0} ] :: isFOS [ {1} ]", new Object[]{isPrimaryUpgrade, isFOS});
        if (!isPrimaryUpgrade) {
            try {
                showPeerUpgradeStatus();
                int currentStatus;
                while (true) {
                    currentStatus = getStatusFromDB();
                    upd_logger.log(Level.INFO, "UpgradeManagerService.checkAndWaitTillPrimaryUpgradeProcessCompleted() :: currentStatus :: {0}", currentStatus);
                    if (currentStatus == UpgradeManagerConstants.FOS.PRIMARY_UPGRADE_SUCCESS || currentStatus == UpgradeManagerConstants.FOS.PRIMARY_UPGRADE_FAILED) {
                        break;
                    }
                    Thread.sleep(15000);
                }
                if (currentStatus == UpgradeManagerConstants.FOS.PRIMARY_UPGRADE_FAILED) {
                    isPrimaryUpgradeFailed = true;
                }
            } catch (Exception e) {
                upd_logger.log(Level.SEVERE, "UpgradeManagerService.checkAndWaitTillPrimaryUpgradeProcessCompleted() :: Exception occurred while waiting for primary upgrade process to complete ", e);
            }
        }
    }

    /**
     * Primary side after its own successful upgrade. It blocks until the standby writes
     * SECONDARY_UPGRADE_COMPLETED, which the standby does from performSecondaryPostStartupActions
     * when relaunched with -isSecondaryUpgradeStartup true. The peer link is skipped only for an
     * isMickeyFo run with isAPMUpgrade false.
     */
    private void checkAndShowSecondaryUpgradeStatus() {
        upd_logger.log(Level.INFO, "UpgradeManagerService.checkAndShowSecondaryUpgradeStatus() :: isPrimaryUpgrade [ {0} ] :: isUpgradeSuccess [ {1} ] :: isMickeyFo [ {2} ] :: isAPMUpgrade [ {3} ] :: isFOS [ {4} ]", new Object[]{isPrimaryUpgrade, isUpgradeSuccess, isMickeyFo, isAPMUpgrade, isFOS});
        if (isPrimaryUpgrade && isUpgradeSuccess && isFOS) {
            try {
                if (!isMickeyFo || isAPMUpgrade) {
                    upd_logger.log(Level.INFO, "UpgradeManagerService.checkAndShowSecondaryUpgradeStatus() :: Going to show secondary status in primary");
                    showPeerUpgradeStatus();
                }
                while (true) {
                    int currentStatus = getStatusFromDB();
                    upd_logger.log(Level.INFO, "UpgradeManagerService.checkAndShowSecondaryUpgradeStatus() :: currentStatus :: {0}", currentStatus);
                    if (currentStatus == UpgradeManagerConstants.FOS.SECONDARY_UPGRADE_COMPLETED) {
                        break;
                    }
                    Thread.sleep(15000);
                }
            } catch (Exception e) {
                upd_logger.log(Level.SEVERE, "UpgradeManagerService.checkAndShowSecondaryUpgradeStatus() :: Exception occurred while showing the secondary upgrade status in primary service ", e);
            }
        }
    }

    /**
     * Polls every 10 seconds for PRIMARY_STARTUP_COMPLETED but gives up after 7,200,000 ms (two
     * hours), so the standby still starts if the primary never reports. Does nothing on a primary.
     */
    private void checkAndWaitTillPrimaryStartupCompleted() {
        upd_logger.log(Level.INFO, "UpgradeManagerService.checkAndWaitTillPrimaryStartupCompleted() :: isPrimaryUpgrade [ {0} ] :: isFOS [ {1} ]", new Object[]{isPrimaryUpgrade, isFOS});
        try {
            if (!isPrimaryUpgrade) {
                long startTime = System.currentTimeMillis();
                while (true) {
                    int currentStatus = getStatusFromDB();
                    long elapsedTime = System.currentTimeMillis() - startTime;
                    upd_logger.log(Level.INFO, "UpgradeManagerService.checkAndWaitTillPrimaryStartupCompleted() :: currentStatus [ {0} ] elapsedTime [ {1} ] startTime [ {2} ]", new Object[]{currentStatus, elapsedTime, startTime});
                    if (currentStatus == UpgradeManagerConstants.FOS.PRIMARY_STARTUP_COMPLETED) {
                        break;
                    } else if (elapsedTime >= 7200000) {
                        upd_logger.log(Level.WARNING, "UpgradeManagerService.checkAndWaitTillPrimaryStartupCompleted() :: Timeout reached. Hence starting the secondary service");
                        break;
                    } else {
                        Thread.sleep(10000);
                    }
                }
            }
        } catch (Exception e) {
            upd_logger.log(Level.SEVERE, "UpgradeManagerService.checkAndWaitTillPrimaryStartupCompleted() :: Exception occurred while waiting for primary startup to complete ", e);
        }
    }

    /**
     * Retries every 10 seconds until a connection is obtained, so a database that never becomes
     * reachable blocks the caller indefinitely.
     */
    private void initDBConnectionForFOS() {
        upd_logger.log(Level.INFO, "UpgradeManagerService.initDBConnectionForFOS() :: isFOS [ {0} ]", new Object[]{isFOS});
        if (isFOS) {
            while (connection == null) {
                try {
                    Class.forName(driverName);
                    connection = DriverManager.getConnection(url, userName, password);
                } catch (Exception ex) {
                    upd_logger.log(Level.SEVERE, "UpgradeManagerService.initDBConnectionForFOS() :: Exception occurred while getting the DBConnection", ex);
                    try {
                        upd_logger.log(Level.INFO, "UpgradeManagerService.initDBConnectionForFOS() :: Sleeping for 10 seconds before getting the DBConnection");
                        Thread.sleep(10000);
                    } catch (Exception e) {
                        upd_logger.log(Level.SEVERE, "UpgradeManagerService.initDBConnectionForFOS() :: Exception occurred while sleeping to get connection from DB ", e);
                    }
                }
            }
            upd_logger.log(Level.INFO, "UpgradeManagerService.initDBConnectionForFOS() :: connection has been created successfully");
        }
    }

    /**
     * The UPDATE has no WHERE clause, so it sets CURRENT_STATUS on every row. getStatusFromDB
     * reads back only the first row, so the handshake relies on the table holding a single row. A
     * failure is only logged.
     */
    private void updateFOStatusInDB(int status) {
        upd_logger.log(Level.INFO, "UpgradeManagerService.updateFOStatusInDB() :: status [ {0} ]", new Object[]{status});
        String updateQuery = "UPDATE FOUpgradeTrackerDetails SET CURRENT_STATUS = ?";
        try (PreparedStatement preparedStatement = connection.prepareStatement(updateQuery)) {
            preparedStatement.setInt(1, status);
            preparedStatement.execute();
        } catch (Exception ex) {
            upd_logger.log(Level.SEVERE, "UpgradeManagerService.updateFOStatusInDB() :: Exception occurred while updating the status in DB ", ex);
        }
    }

    /**
     * Runs the given SQL text as is; the callers pass fixed statements. Null or empty text does
     * nothing, and failures are only logged.
     */
    private void updateFOUpgradeManagerStatusInDB(String query) {
        upd_logger.log(Level.INFO, "UpgradeManagerService.updateFOUpgradeManagerStatusInDB() :: query [ {0} ]", new Object[]{query});
        if (query != null && !query.isEmpty()) {
            try (PreparedStatement preparedStatement = connection.prepareStatement(query)) {
                preparedStatement.execute();
            } catch (Exception ex) {
                upd_logger.log(Level.SEVERE, "UpgradeManagerService.updateFOUpgradeManagerStatusInDB() :: Exception occurred while updating the status in DB ", ex);
            }
        }
    }

    /**
     * Returns CURRENT_STATUS of the first row. It returns -1 when the table is empty, the
     * connection is null or the query fails, and the polling loops treat -1 as 'not yet' and keep
     * waiting.
     */
    private int getStatusFromDB() {
        int status = -1;
        String selQuery = "SELECT CURRENT_STATUS FROM FOUpgradeTrackerDetails;";
        try (PreparedStatement ps = connection.prepareStatement(selQuery); ResultSet rs = ps.executeQuery()) {
            if (rs.next()) {
                status = rs.getInt(1);
            }
        } catch (Exception ex) {
            upd_logger.log(Level.SEVERE, "UpgradeManagerService.getStatusFromDB() :: Exception occurred while getting the status in DB ", ex);
        }
        upd_logger.log(Level.INFO, "UpgradeManagerService.getStatusFromDB() :: status [ {0} ]", new Object[]{status});
        return status;
    }

    /**
     * Maps this instance's role and outcome to a handshake value. A primary writes success or
     * failure. A standby writes SECONDARY_UPGRADE_COMPLETED only in its -isSecondaryUpgradeStartup
     * run, so in its normal run it writes nothing.
     */
    private void updateCurrentStatusInDB() {
        upd_logger.log(Level.INFO, "UpgradeManagerService.updateCurrentStatusInDB() :: isFOS [ {0} ] isPrimaryUpgrade [ {1} ] isUpgradeSuccess [ {2} ] isSecondaryUpgradeStartup [ {3} ]", new Object[]{isFOS, isPrimaryUpgrade, isUpgradeSuccess, isSecondaryUpgradeStartup});
        if (isFOS) {
            if (isPrimaryUpgrade) {
                if (isUpgradeSuccess) {
                    updateFOStatusInDB(UpgradeManagerConstants.FOS.PRIMARY_UPGRADE_SUCCESS);
                } else {
                    updateFOStatusInDB(UpgradeManagerConstants.FOS.PRIMARY_UPGRADE_FAILED);
                }
            } else if (isSecondaryUpgradeStartup) {
                updateFOStatusInDB(UpgradeManagerConstants.FOS.SECONDARY_UPGRADE_COMPLETED);
            }
        }
    }

    /**
     * Second launch of the standby after its upgrade. It announces completion to the primary,
     * waits up to two hours for the primary's startup, then starts the product. System.exit(0)
     * runs in every case, including non-failover runs, so startUpgradeManager's finally block is
     * not reached on this path.
     */
    private void performSecondaryPostStartupActions() {
        upd_logger.log(Level.INFO, "UpgradeManagerService.performSecondaryPostStartupActions() :: isFOS [ {0} ] isPrimaryUpgrade [ {1} ]", new Object[]{isFOS, isPrimaryUpgrade, isUpgradeSuccess});
        if (isFOS && !isPrimaryUpgrade) {
            initDBConnectionForFOS();
            updateCurrentStatusInDB();
            checkAndWaitTillPrimaryStartupCompleted();
            startProduct();
        }
        System.exit(0);
    }

    /**
     * Main sequence: wait for the product to release its port, open the status page there, take
     * part in the failover handshake, run the upgrades and start the product again. Failures are
     * caught and logged. On return, the finally block closes the database connection and the
     * logger and removes the INSDET_PATH file.
     */
    private void startUpgradeManager() {
        try {
            upd_logger.log(Level.INFO, "UpgradeManagerService.startUpgradeManager() :: Going to start upgrade manager service :: isFOS [ {0} ]", isFOS);
            // This relaunch only finishes the handshake and starts the product;
            // performSecondaryPostStartupActions exits the JVM and never returns here.
            if (isSecondaryUpgradeStartup) {
                performSecondaryPostStartupActions();
                return;
            }
            // Must be set before the page thread starts, because sendResponse substitutes this
            // text into the page and String.replace throws on a null replacement.
            UpgradeStatus("Upgrade has been initiated. Please wait..");
            new File(UpgradeManagerConstants.UM_DIR).mkdirs();
            if (isProbe) {
                //Setting the parameters required by RegionalUpgradeManagerUtil for sending the status to Central.
                Properties initProps = new Properties();
                initProps.put("centralHost", centralHostName);
                initProps.put("centralPort", centralPort);
                initProps.put("centralProtocol", centralProtocol);
                initProps.put("probeName", regionID);
                initProps.put("probeID", probeID);
                initProps.put("authKey", authKey);
                initProps.put("loggerName", "itom.upgrade.manager");
                // Proxy settings are passed only when isProxyEnabled is exactly the string true.
                if (System.getenv("isProxyEnabled") != null && System.getenv("isProxyEnabled").equals("true")) {
                    initProps.put("isProxyEnabled", "true");
                    initProps.put("host", System.getenv("proxyHost"));
                    initProps.put("port", System.getenv("proxyPort"));
                    initProps.put("username", System.getenv("proxyUsername"));
                    initProps.put("password", System.getenv("proxyPassword"));
                }
                RegionalUpgradeManagerUtil.getInstance().init(initProps);
            }
            // False means the product kept answering on localPort for the whole wait. The run
            // stops here: a probe reports failure to the central server, and any other instance
            // leaves the UM_UPGRADE_FAILED marker file.
            if (!startUpgradeUI()) {
                upd_logger.info("Exception in starting upgrade UI");
                if (isProbe) {
                    Properties toSend = new Properties();
                    toSend.setProperty("STATUS", String.valueOf(UpgradeManagerConstants.UPGRADE_FAILED));
                    toSend.setProperty("DESCRIPTION", UpgradeStatus(null));
                    if (serverMode != null) {
                        toSend.setProperty("SERVERMODE", serverMode);
                    }
                    RegionalUpgradeManagerUtil.getInstance().sendDataToCentral(toSend);
                } else {
                    upd_logger.log(Level.INFO, "Creating the upgrade failure file [ {0} ]", new File(UpgradeManagerConstants.UM_UPGRADE_FAILED).createNewFile());
                }
                return;
            }
            // Both calls do nothing outside failover mode. For a standby, the second call blocks
            // until the primary's upgrade has finished.
            initDBConnectionForFOS();
            checkAndWaitTillPrimaryUpgradeProcessCompleted();
            if (!isPrimaryUpgradeFailed) {
                upd_logger.log(Level.INFO, "UpgradeManagerService.startUpgradeManager() :: Going to start upgrade");
                UpgradeStatus("Upgrade has been initiated. Please wait..");
                startUpgrade();
            } else {
                // The primary failed, so the standby skips its own upgrade and only waits for the
                // primary to come back up.
                checkAndWaitTillPrimaryStartupCompleted();
            }
            // On a successful failover primary this blocks until the standby's relaunch has
            // reported completion, and the status page stays up meanwhile.
            checkAndShowSecondaryUpgradeStatus();
            // In failover mode the page is stopped and the product started here, after the
            // handshake; non-failover runs do both at the end of startUpgrade. showUI is cleared
            // before the sockets close so the accept loop ends instead of retrying on the closed
            // server.
            if (isFOS) {
                showUI = false;
                Thread.sleep(1000);
                closeSocket();
                upd_logger.log(Level.INFO, "UpgradeManagerService.startUpgradeManager() :: isPrimaryUpgrade [ {0} ] isPrimaryUpgradeFailed [ {1} ] isProbe [ {2} ]", new Object[]{isPrimaryUpgrade, isPrimaryUpgradeFailed, isProbe});
                // Marker files record the outcome: the standby's start-stop file after a normal
                // run, the failure file when the primary failed, and the primary's own start-stop
                // file. A file that already exists is left alone.
                if (!isPrimaryUpgrade) {
                    if (!isPrimaryUpgradeFailed) {
                        File file = new File(UpgradeManagerConstants.SECONDARY_START_STOP_TEMP_FILE);
                        if (!file.exists()) {
                            upd_logger.log(Level.INFO, "UpgradeManagerService.startUpgradeManager() :: creating the temp start stop file [ {0} ] [ {1} ]", new Object[]{file.createNewFile(), file.getAbsoluteFile()});
                        }
                    } else {
                        File file = new File(UpgradeManagerConstants.UM_UPGRADE_FAILED);
                        if (!file.exists()) {
                            upd_logger.log(Level.INFO, "Creating the upgrade failure file as the primary upgrade has been failed [ {0} ]", file.createNewFile());
                        }
                    }
                } else {
                    File file = new File(UpgradeManagerConstants.PRIMARY_START_STOP_TEMP_FILE);
                    if (!file.exists()) {
                        upd_logger.log(Level.INFO, "UpgradeManagerService.startUpgradeManager() :: creating the temp start stop file [ {0} ]", file.createNewFile());
                    }
                }
                startProduct();
            }
        } catch (Exception e) {
            upd_logger.log(Level.SEVERE, "UpgradeManagerService.startUpgradeManager() :: Exception occurred starting the upgrade manager service ", e);
        } finally {
            if (isFOS) {
                try {
                    if (connection != null) {
                        connection.close();
                    }
                } catch (Exception e) {
                    upd_logger.log(Level.SEVERE, "UpgradeManagerService.startUpgradeManager() :: Exception occurred closing the DB connection ", e);
                }
            }
            // Removed on success and failure alike. If the delete fails, the file is queued for
            // removal at JVM exit.
            File file = new File(UpgradeManagerConstants.INSDET_PATH);
            if (file.exists() && !file.delete()) {
                file.deleteOnExit();
            }
            upd_logger.log(Level.INFO, "Closing Logger & Shutting the Upgrade Controller");
            UpgradeManagerLogger.closeLogger();
        }
    }

    /**
     * Runs the update tool and then the optional APM pass, each on its own thread while this
     * thread tails that pass's status log. It then records the outcome through marker files, the
     * database or the central server. The finally block writes this instance's handshake value
     * where it has one, so a standby waiting in checkAndWaitTillPrimaryUpgradeProcessCompleted is
     * released even when an exception ends the method early.
     */
    private void startUpgrade() {
        try {
            if (isProbe) {
                Properties toSend = new Properties();
                toSend.setProperty("STATUS", String.valueOf(UpgradeManagerConstants.UPGRADE_WILL_BE_STARTED));
                toSend.setProperty("DESCRIPTION", UpgradeStatus(null));
                if (serverMode != null) {
                    toSend.setProperty("SERVERMODE", serverMode);
                }
                RegionalUpgradeManagerUtil.getInstance().sendDataToCentral(toSend);
            }
            // skipServerRunning.txt exists during the run and is queued for deletion at JVM exit
            // once the reporting below has finished.
            File skipServerRunning = new File(UpgradeManagerConstants.rootDir + File.separator + "skipServerRunning.txt");
            if (!skipServerRunning.exists()) {
                upd_logger.info("Going to create skipServerRunning.txt file : " + skipServerRunning.createNewFile());
            }
            upd_logger.info("isMickeyFo :: " + isMickeyFo);
            // For an isMickeyFo run the virtual IP is bound here and released after both upgrade
            // passes.
            if (isMickeyFo) {
                checkAndBindVirtaulIP();
            }
            // The update tool is skipped only for an isMickeyFo standby.
            if (!isMickeyFo || isPrimaryUpgrade) {
                handlePatchRename();
                // invokeUpdMgr writes the tool's output to UPD_STATUS_LOG and clears
                // isUpgradeRunning when the process exits. The two-second pause gives the process
                // time to create that file before monitorUpgrade opens it.
                Runnable r = () -> invokeUpdMgr();
                Thread t = new Thread(r);
                t.start();
                Thread.sleep(2 * 1000);
                monitorUpgrade(new File(UpgradeManagerConstants.UPD_STATUS_LOG));
            }
            // The APM pass runs only after a successful main upgrade. isUpgradeRunning must be
            // reset because invokeUpdMgr left it false. The status file is created up front so
            // monitorUpgrade can open it before startAPMUpgrade writes to it.
            if (isUpgradeSuccess && isAPMUpgrade) {
                upd_logger.log(Level.INFO, "Starting the Applications Manager plugin upgrade");
                isUpgradeRunning = true;
                File statusFile = new File(UpgradeManagerConstants.APM_UPD_STATUS_LOG);
                if (!statusFile.exists()) {
                    statusFile.createNewFile();
                }
                Runnable apmPluginUpgrade = () -> startAPMUpgrade();
                Thread apmPluginUpgradeThread = new Thread(apmPluginUpgrade);
                apmPluginUpgradeThread.start();
                Thread.sleep(2 * 1000);
                monitorUpgrade(statusFile);
                upd_logger.log(Level.INFO, "The Applications Manager plugin upgrade has been completed");
                // Cleared only after the monitor loop has ended, so every line stored during the
                // APM pass carries the plugin prefix.
                isAPMPluginUpgradeInProgress = false;
            }
            // A successful failover primary reports only its own completion, because the standby
            // still has to upgrade. Every other case sets isUpgradeCompleted, which makes the page
            // show -1 as the percentage, and a failure of either pass selects the failure message.
            if (isFOS && isPrimaryUpgrade && isUpgradeSuccess && (!isMickeyFo || isAPMUpgrade)) {
                UpgradeStatus("The primary service upgrade has been completed successfully.");
            } else {
                isUpgradeCompleted = true;
                if (isUpgradeSuccess && !isAPMUpgradeFailed) {
                    UpgradeStatus("Upgrade has been completed. The service is being started.");
                } else {
                    UpgradeStatus("Upgrade has been failed. The service is being started.");
                }
            }
            if (isMickeyFo) {
                unBindVirtaulIP();
            }
            // Probes report to the central server. On success they send the status text only in
            // failover mode; on failure they send the zipped logs plus an UPGRADE_FAILED message.
            if (isProbe) {
                if (isUpgradeSuccess) {
                    Properties toSend = new Properties();
                    toSend.setProperty("STATUS", String.valueOf(UpgradeManagerConstants.UPGRADE_SUCCESS));
                    String description = "";
                    if (isFOS) {
                        description = UpgradeStatus(null);
                    }
                    toSend.setProperty("DESCRIPTION", description);
                    if (serverMode != null) {
                        toSend.setProperty("SERVERMODE", serverMode);
                    }
                    RegionalUpgradeManagerUtil.getInstance().sendDataToCentral(toSend);
                } else {
                    triggerFailureAction();
                    if (isFOS) {
                        upd_logger.log(Level.INFO, "Creating the upgrade failure file as the upgrade has been failed[ {0} ]", new File(UpgradeManagerConstants.UM_UPGRADE_FAILED).createNewFile());
                    }
                }
            } else {
                upd_logger.log(Level.INFO, "Going to update central service status :: isFOS [ {0} ] isPrimaryUpgrade [ {1} ] isMickeyFo [ {2} ] isUpgradeSuccess [ {3} ] isAPMUpgrade [ {4} ]", new Object[]{isFOS, isPrimaryUpgrade, isMickeyFo, isUpgradeSuccess, isAPMUpgrade});
                if (isPrimaryUpgrade) {
                    if (isUpgradeSuccess) {
                        upd_logger.log(Level.INFO, "Creating the upgrade success file [ {0} ]", new File(UpgradeManagerConstants.UM_UPGRADE_SUCCESS).createNewFile());
                    } else {
                        upd_logger.log(Level.INFO, "Creating the upgrade failure file [ {0} ]", new File(UpgradeManagerConstants.UM_UPGRADE_FAILED).createNewFile());
                    }
                } else if (isFOS) {
                    if (isUpgradeSuccess) {
                        updateFOUpgradeManagerStatusInDB("update EEUPGRADEDETAILS set status = 3700 , description = '' where PROBEID = -1 AND SERVERMODE = 'STANDBY';");
                    } else {
                        updateFOUpgradeManagerStatusInDB("update EEUPGRADEDETAILS set status = 3100 , description = '' where PROBEID = -1 AND SERVERMODE = 'STANDBY';");
                        if (isQPPMUpgrade) {
                            File file = new File(UpgradeManagerConstants.UM_UPGRADE_FAILED);
                            if (!file.exists()) {
                                upd_logger.log(Level.INFO, "Creating the upgrade failure file as the QPM Upgrade has been failed [ {0} ]", file.createNewFile());
                            }
                        }
                    }
                }
            }
            skipServerRunning.deleteOnExit();
            // For a primary outside probe mode, leaves smartupgradestart.txt in UM_DIR, creating
            // the directory again if it has gone.
            if (!isProbe && isPrimaryUpgrade) {
                try {
                    File parentFolder = new File(UpgradeManagerConstants.UM_DIR);
                    if (!parentFolder.exists()) {
                        parentFolder.mkdirs();
                    }
                    upd_logger.log(Level.INFO, "Creating a temp file to redirect to upgrade manager page after start [ {0} ]", new File(UpgradeManagerConstants.UM_DIR + File.separator + "smartupgradestart.txt").createNewFile());
                } catch (Exception e) {
                    upd_logger.log(Level.SEVERE, "Exception occurred while creating the temp file to redirect to upgrade manager page after startup", e);
                }
            }
            // Non-failover runs stop the status page and start the product here. The page server
            // holds localPort, the same port checkProductRunning probes, so it is closed before
            // startProduct runs, with a five-second pause between the two.
            if (!isFOS) {
                showUI = false;
                Thread.sleep(1000);
                closeSocket();
                Thread.sleep(5000);
                startProduct();
            }
        } catch (Exception e) {
            upd_logger.log(Level.SEVERE, "Excpetion occurred ", e);
        } finally {
            upd_logger.log(Level.INFO, "Going to start and stop secondary before updating the status");
            updateCurrentStatusInDB();
        }
    }

    /**
     * Tails a status log written by a child process until the worker clears isUpgradeRunning. A
     * null from readLine means no new data yet, so it waits five seconds (a probe also sends an
     * UPGRADE_IN_PROGRESS heartbeat with the current text) and reads on from where it stopped.
     * Each line goes through UpgradeStatus, which ignores null and letter-free lines. A missing
     * file makes FileReader throw; that is only logged, so the caller continues as if monitoring
     * had finished.
     */
    private void monitorUpgrade(File f) {
        try {
            upd_logger.info("Monitoring upgrade");
            BufferedReader br = new BufferedReader(new FileReader(f));
            String line = "";
            while (isUpgradeRunning) {
                line = br.readLine();
                upd_logger.info("Reading data to send status to central : " + line);
                if (line == null) {
                    Thread.sleep(5 * 1000);
                    if (isProbe) {
                        Properties toSend = new Properties();
                        toSend.setProperty("STATUS", String.valueOf(UpgradeManagerConstants.UPGRADE_IN_PROGRESS));
                        toSend.setProperty("DESCRIPTION", UpgradeStatus(null));
                        if (serverMode != null) {
                            toSend.setProperty("SERVERMODE", serverMode);
                        }
                        RegionalUpgradeManagerUtil.getInstance().sendDataToCentral(toSend);
                    }
                }
                UpgradeStatus(line);
            }
            // Replaces the last tool line with a fixed success message.
            if (isUpgradeSuccess) {
                UpgradeStatus("The OpManager upgrade has been completed successfully.");
            }
            upd_logger.info("Exiting the monitor upgrade");
        } catch (Exception e) {
            upd_logger.log(Level.SEVERE, "Error in monitoring upgrade", e);
        }
    }

    /**
     * Falls back to the raw rootDir when the canonical path cannot be resolved.
     */
    private String getHomeDir() {
        String homePath = UpgradeManagerConstants.rootDir;
        try {
            homePath = new File(homePath).getCanonicalPath();
        } catch (Exception e) {
            upd_logger.log(Level.SEVERE, "Error in formating canonical home path ", e);
        }
        return homePath;
    }

    /**
     * Runs the update tool in a separate JVM and turns its exit code into the shared flags: 0
     * means success, anything else means failure. If the process cannot be started, executeCmd
     * returns null, waitFor throws and the catch marks failure. In every outcome isUpgradeRunning
     * ends false, which releases monitorUpgrade.
     */
    private void invokeUpdMgr() {
        Process upgrade = null;
        try {
            String homeDir = getHomeDir();
            upd_logger.info("invoking updmgr ");

            List<String> commandToBeExecuted = new ArrayList<>();
            commandToBeExecuted.add(UpgradeManagerConstants.JAVA_HOME);

            // Uses each OS's own separators; for a home of /opt/x this gives
            // -Djava.library.path=/opt/x/lib/native:/opt/x/lib.
            if (isWindows) {
                commandToBeExecuted.add("-Djava.library.path=" + homeDir + "\\lib\\native;" + homeDir + "\\lib");
            } else {
                commandToBeExecuted.add("-Djava.library.path=" + homeDir + "/lib/native:" + homeDir + "/lib");
            }

            commandToBeExecuted.add("-cp");
            commandToBeExecuted.add(this.updClassPath);

            // JVM options must come before the main class name, which is why the FIPS flags are
            // added here rather than after it.
            if (this.isFIPSModeEnabled) {
                commandToBeExecuted.add("-Dorg.bouncycastle.fips.approved_only=true");
                commandToBeExecuted.add("-Djava.security.properties=" + this.fipsSecurityProvider);
            }

            commandToBeExecuted.add("com.adventnet.tools.update.installer.UpdateManager");
            commandToBeExecuted.add("-u");
            commandToBeExecuted.add("conf");
            commandToBeExecuted.add("-h");
            commandToBeExecuted.add(UpgradeManagerConstants.rootDir);
            commandToBeExecuted.add("-c");
            upd_logger.log(Level.INFO, "Command to be executed to initiate upgrade is {0} ", commandToBeExecuted);

            // stdout goes to UPD_STATUS_LOG, the file startUpgrade tails. Redirecting to a File
            // truncates it first, so lines from an earlier run are not read back.
            upgrade = executeCmd(commandToBeExecuted, UpgradeManagerConstants.UPD_STATUS_LOG);
            upgrade.waitFor();
            int exitValue = upgrade.exitValue();
            upd_logger.log(Level.INFO, "Exit value from Update Manager is :: {0} ", exitValue);
            isUpgradeSuccess = exitValue == 0;
            isUpgradeRunning = false;

        } catch (Exception e) {
            upd_logger.log(Level.SEVERE, "Error while invoking updMgr ", e);
            isUpgradeSuccess = false;
            isUpgradeRunning = false;
        } finally {
            // The child is still alive here only when an exception broke off the wait; it is then
            // killed so it does not outlive this controller.
            if (upgrade != null && upgrade.isAlive()) {
                upgrade.destroy();
            }
        }

    }

    /**
     * Checks up to 30 times, 10 seconds apart (about five minutes), for the product to stop
     * answering on localPort. If it still answers on the last check, the method returns false and
     * nothing is started. Otherwise the page server starts on that same port in a new thread, and
     * the method sleeps one minute before returning true. Exceptions after the wait are logged but
     * still return true.
     */
    private boolean startUpgradeUI() {
        try {
            int interval;
            for (interval = 30; interval > 0 && checkProductRunning(this.isSSLEnabled ? "https" : "http", "localhost", this.localPort); interval--) {
                Thread.sleep(10000);
            }
            if (interval == 0) {
                upd_logger.log(Level.INFO, "The Product seems to running for more than 5 mins hence stopping the Upgrade");
                return false;
            }
            upd_logger.log(Level.INFO, "Starting web server socket at port :: {0}", localPort);
            try {
                Runnable r = () -> showStatusInUI(localPort);
                Thread t = new Thread(r);
                t.start();
            } catch (Exception e) {
                upd_logger.log(Level.SEVERE, "Error while starting socket", e);
            }
            // Holds the caller for one minute after launching the page thread, so the upgrade
            // itself begins only after that delay.
            Thread.sleep(60000);
        } catch (Exception e) {
            upd_logger.log(Level.SEVERE, "Exception occurred while starting the upgrade UI ", e);
        }
        return true;
    }

    /**
     * Serves the status page until showUI is cleared. It loads the template, then binds a plain or
     * SSL server socket to the port; the SSL variant uses the default factory and so the keystore
     * properties set in the constructor. Each accepted connection becomes a task on a pool of
     * MAX_CLIENT_COUNT threads. Accept timeouts and errors, including the one raised when
     * closeSocket closes the server, are logged and the loop re-checks showUI.
     */
    private void showStatusInUI(int port) {
        try {
            setUpdPage();
            upd_logger.info("show status in UI");
            upd_logger.log(Level.INFO, "isSSLEnabled :: {0}", this.isSSLEnabled);
            if (this.isSSLEnabled) {
                SSLServerSocketFactory sslssf = (SSLServerSocketFactory) SSLServerSocketFactory.getDefault();
                server = (SSLServerSocket) sslssf.createServerSocket(port);
            } else {
                server = new ServerSocket(port);
            }
            if (server == null) {
                upd_logger.info("Unable to open the socket server object is NULL");
            }
            pool = Executors.newFixedThreadPool(MAX_CLIENT_COUNT);
            server.setSoTimeout(SOCKET_TIMEOUT);

            while (showUI) {
                try {
                    upd_logger.info("Waiting for request");
                    socket = server.accept();
                    UpgradeSocket updSocket = new UpgradeSocket(socket);
                    pool.submit(updSocket);
                } catch (Exception e) {
                    upd_logger.log(Level.SEVERE, "Exception occurred : ", e);
                }
            }
        } catch (Exception e) {
            upd_logger.log(Level.SEVERE, "Exception occurred while opening Socket : ", e);
        }
    }

    /**
     * Handles one page request. It reads only the request line, answers GET / with 200 and
     * anything else, including an empty request, with 404, and sends the status page either way.
     * Although it extends Thread, it runs as a task on the pool rather than being started on its
     * own.
     */
    class UpgradeSocket extends Thread {

        Socket connectedClient = null;
        DataOutputStream outToClient = null;
        BufferedReader inFromClient = null;

        public UpgradeSocket(Socket client) {
            this.connectedClient = client;
        }

        /**
         * A request line with a single token makes the second nextToken throw; the catch logs it
         * and the client gets no response. Both streams are closed in finally in every case.
         */
        @Override
        public void run() {
            try {
                upd_logger.log(Level.INFO, "The Client {0}:{1} is connected", new Object[]{connectedClient.getInetAddress(), connectedClient.getPort()});
                inFromClient = new BufferedReader(new InputStreamReader(connectedClient.getInputStream()));
                outToClient = new DataOutputStream(connectedClient.getOutputStream());
                String headerLine = inFromClient.readLine();
                upd_logger.info("Getting client content : " + headerLine);
                if (headerLine == null) {
                    sendResponse(HttpURLConnection.HTTP_NOT_FOUND);
                } else {
                    StringTokenizer tokenizer = new StringTokenizer(headerLine);
                    String httpMethod = tokenizer.nextToken();
                    String httpQueryString = tokenizer.nextToken();
                    if (httpMethod.equals("GET") && httpQueryString.equals("/")) {
                        sendResponse(HttpURLConnection.HTTP_OK);
                    } else {
                        sendResponse(HttpURLConnection.HTTP_NOT_FOUND);
                    }
                }
            } catch (Exception e) {
                upd_logger.log(Level.SEVERE, "Exception occurred while sending the response to client :: {0}", e.getMessage());
            } finally {
                if (inFromClient != null) {
                    try {
                        inFromClient.close();
                    } catch (Exception e) {
                        upd_logger.log(Level.INFO, "Exception occurred while closing the buffered reader", e);
                    }
                }
                if (outToClient != null) {
                    try {
                        outToClient.close();
                    } catch (Exception e) {
                        upd_logger.log(Level.INFO, "Exception occurred while closing the data output stream", e);
                    }
                }

            }

        }

        /**
         * Fills the template placeholders: ~test gets the current status text, ~showSuccess and
         * ~showFailure get CSS display values, and ~percentageCompleted gets the percentage. For
         * example, percentCompleted '45' with success shows the success block with 45. A failure
         * shows the failure block, and with no percentage both blocks are hidden.
         */
        private void sendResponse(int statusCode) throws Exception {
            String statusLine = null;
            String contentLengthLine = null;
            String contentTypeLine = "Content-Type: text/html\r\n";
            if (statusCode == HttpURLConnection.HTTP_OK) {
                statusLine = "HTTP/1.1 200 OK\r\n";
            } else {
                statusLine = "HTTP/1.1 404 Not Found\r\n";
            }
            String responseString = updPageContent.replace("~test", UpgradeStatus(null));
            if (percentCompleted != null && isUpgradeSuccess) {
                responseString = responseString.replace("~showSuccess", "inline");
                responseString = responseString.replace("~percentageCompleted", percentCompleted);
                responseString = responseString.replace("~showFailure", "none");
            } else if (!isUpgradeSuccess) {
                responseString = responseString.replace("~showSuccess", "none");
                responseString = responseString.replace("~showFailure", "inline-flex");

            } else {
                responseString = responseString.replace("~showSuccess", "none");
                responseString = responseString.replace("~showFailure", "none");
            }
            // Takes effect only while the placeholder is still present, that is, when the first
            // branch above did not already fill it with a percentage.
            if (isUpgradeCompleted) {
                responseString = responseString.replace("~percentageCompleted", "-1");
            }
            // writeBytes sends one byte per char, so the char count of responseString equals the
            // number of body bytes written.
            contentLengthLine = "Content-Length: " + responseString.length() + "\r\n";
            outToClient.writeBytes(statusLine);
            outToClient.writeBytes(contentTypeLine);
            outToClient.writeBytes(contentLengthLine);
            outToClient.writeBytes("Connection: close\r\n");
            outToClient.writeBytes("\r\n");
            outToClient.writeBytes(responseString);
            outToClient.close();

        }
    }

    /**
     * Reports whether the product answers the connection-check servlet: true when at least one
     * line of body comes back, false for an empty body or any exception such as a refused
     * connection. startUpgradeUI treats true as 'product still running'.
     */
    private boolean checkProductRunning(String protocol, String host, int port) {
        upd_logger.log(Level.INFO, "Check whether given url is running in {0}://{1}:{2} ", new Object[]{protocol, host, String.valueOf(port)});
        try {
            URL checkURL = new URL(protocol, host, port, "/unauthenticatedservlets/com.adventnet.nms.servlets.ConnectionCheckServlet");
            URLConnection uc = checkURL.openConnection();
            // The cast relies on the URL being https, which startUpgradeUI passes whenever
            // isSSLEnabled is true. The verifier below accepts any host name for this local
            // request.
            if (isSSLEnabled) {
                ((HttpsURLConnection) uc).setHostnameVerifier(new HostnameVerifier() {
                    @Override
                    public boolean verify(String hostname, SSLSession sslSession) {
                        return true;
                    }
                });
            }
            InputStream content = uc.getInputStream();
            BufferedReader in = new BufferedReader(new InputStreamReader(content));
            String line = null;
            if ((line = in.readLine()) == null) {
                return false;
            }
            return true;
        } catch (Exception e) {
            upd_logger.log(Level.SEVERE, "Exception occurred while checking product running :: {0}", e.getMessage());
            return false;
        }
    }

    /**
     * Stops the page. shutdownNow interrupts running request tasks and returns queued ones, and
     * the loop repeats until nothing comes back, normally on the second pass because the first
     * drains the queue. The server socket is then closed, which also ends a pending accept,
     * followed by the last accepted client socket. Close errors are ignored.
     */
    private void closeSocket() {
        try {
            upd_logger.info("Closing socket");
            if (pool != null) {
                try {
                    List<Runnable> balanceThreads = null;
                    while (true) {
                        balanceThreads = pool.shutdownNow();
                        upd_logger.log(Level.INFO, "Client Thread poll is being stopped :: remaining Threads = {0}", balanceThreads.size());
                        if (balanceThreads.isEmpty()) {
                            break;
                        }
                    }
                } catch (Exception e) {
                    upd_logger.log(Level.SEVERE, "Exception occurred when stoping client thread : " + e.getMessage());
                }
            }
            if (server != null) {
                try {
                    server.close();
                } catch (Exception e) {
                }
            }
            if (socket != null) {
                try {
                    socket.close();
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
            upd_logger.log(Level.SEVERE, "Excpetion occurred", e);
        }
    }

    /**
     * Probe-only failure path: zips and uploads the logs from this run first, then sends
     * UPGRADE_FAILED without a description.
     */
    private void triggerFailureAction() {
        zipAndSendLogFiles(UPGRADE_START_TIME);
        Properties toSend = new Properties();
        toSend.setProperty("STATUS", String.valueOf(UpgradeManagerConstants.UPGRADE_FAILED));
        if (serverMode != null) {
            toSend.setProperty("SERVERMODE", serverMode);
        }
        RegionalUpgradeManagerUtil.getInstance().sendDataToCentral(toSend);
    }

    /**
     * Collects regular files in LOGS_DIR and UM_LOGS_DIR modified after startTime, zips them into
     * LOGS_DIR and uploads the zip. With regionID 12 and serverMode STANDBY the archive is
     * 12_STANDBY_failed.zip. If either directory cannot be listed, listFiles returns null, the
     * loop throws, and the catch logs it, so nothing is sent.
     */
    public void zipAndSendLogFiles(long startTime) {
        List filesTobeZipped = new ArrayList();
        File f = null;
        try {
            upd_logger.info("Zipping log files");
            f = new File(UpgradeManagerConstants.LOGS_DIR);
            File[] files = f.listFiles();
            for (File file : files) {
                // Subdirectories are skipped, and a file must have changed strictly after
                // startTime to be included.
                if (file.lastModified() > startTime && !file.isDirectory()) {
                    filesTobeZipped.add(file.getAbsolutePath());
                }
            }
            f = new File(UpgradeManagerConstants.UM_LOGS_DIR);
            files = f.listFiles();
            for (File file : files) {
                if (file.lastModified() > startTime && !file.isDirectory()) {
                    filesTobeZipped.add(file.getAbsolutePath());
                }
            }

            String zipFileName = UpgradeManagerConstants.LOGS_DIR + File.separator + regionID + "_" + serverMode + "_failed.zip";
            RegionalUpgradeManagerUtil.getInstance().zipFiles(filesTobeZipped, zipFileName);
            RegionalUpgradeManagerUtil.getInstance().sendDataToCentral(null, true, UpgradeManagerConstants.LOGS_DIR, regionID + "_" + serverMode + "_failed.zip");
        } catch (Exception e) {
            upd_logger.log(Level.INFO, "Error while zipping logs", e);
        }
    }

    /**
     * Runs the command from rootDir and returns null when the process cannot be started, so
     * callers get either a running Process or null.
     */
    private Process executeCmd(List command, String fileOut) {
        try {
            return executeCmd(command, fileOut, UpgradeManagerConstants.rootDir);
        } catch (Exception e) {
            upd_logger.log(Level.SEVERE, "Error while Executing command :: " + command, e);
        }
        return null;

    }

    /**
     * Starts the command in dir with the probe, proxy and database variables stripped from its
     * environment. When fileOut is given, stdout is written to that file, replacing its content;
     * stderr stays a pipe. Returns the running process without waiting for it, or null on failure.
     */
    private Process executeCmd(List command, String fileOut, String dir) {
        try {
            upd_logger.log(Level.INFO, "The command to be executed is {0}", command.toString());
            ProcessBuilder probuilder = new ProcessBuilder(command);
            removeUnwantedEnvParams(probuilder);
            probuilder.directory(new File(dir));
            if (fileOut != null) {
                probuilder.redirectOutput(new File(fileOut));
            }
            return probuilder.start();
        } catch (Exception e) {
            upd_logger.log(Level.SEVERE, "Error while Executing command :: " + command, e);
        }
        return null;
    }

    /**
     * Launches the product start script from BIN_DIR without waiting for it. On Windows the script
     * name and -t reach cmd /C as one string. Output overwrites UPD_LOGGER.
     */
    private void startProduct() {
        List<String> commandToBeExecuted = new ArrayList<>();
        if (isWindows) {
            commandToBeExecuted.add("cmd.exe");
            commandToBeExecuted.add("/C");
            commandToBeExecuted.add("OpManagerService.bat -t");
        } else {
            commandToBeExecuted.add("sh");
            commandToBeExecuted.add("run.sh");
        }
        upd_logger.log(Level.INFO, "Starting the Product OS is {0} ", isWindows ? "Windows" : "Linux");
        executeCmd(commandToBeExecuted, UpgradeManagerConstants.UPD_LOGGER, UpgradeManagerConstants.BIN_DIR);
    }

    /**
     * Runs id -g and treats group id 0 as root. Any failure, including a process that could not be
     * started or produced no output, leaves the default true.
     */
    private boolean isRootUser() {
        boolean isRootUser = true;
        try {
            String currentUserID = getUserID(null);
            isRootUser = currentUserID.trim().equals("0");
        } catch (Exception e) {
            upd_logger.log(Level.SEVERE, "Excpetion occurred", e);
        }
        upd_logger.info("isRootUser :: " + isRootUser);
        return isRootUser;
    }

    /**
     * Returns the first line printed by id -g, for the given user when one is passed. stdout is
     * read through a pipe because no output file is given; a null Process from executeCmd makes
     * this throw.
     */
    private String getUserID(String userName) throws IOException {
        List<String> commandToBeExecuted = new ArrayList<>();
        commandToBeExecuted.add("id");
        commandToBeExecuted.add("-g");
        if (userName != null) {
            commandToBeExecuted.add(userName);
        }

        Process process = executeCmd(commandToBeExecuted, null);
        String id = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
        process.destroy();
        return id;
    }

    /**
     * Removes the central-server, proxy and database connection variables, credentials included,
     * so child processes started through executeCmd do not inherit them.
     */
    private void removeUnwantedEnvParams(ProcessBuilder probuilder) {
        Map<String, String> env = probuilder.environment();
        env.remove("nocServer");
        env.remove("nocPort");
        env.remove("nocProtocol");
        env.remove("regionID");
        env.remove("authKey");
        env.remove("probeID");
        env.remove("proxyHost");
        env.remove("proxyPort");
        env.remove("isProxyEnabled");
        env.remove("isProxyAuthRequired");
        env.remove("proxyUsername");
        env.remove("proxyPassword");
        env.remove("driverName");
        env.remove("url");
        env.remove("userName");
        env.remove("password");
    }

    /**
     * Loads the HTML template each time the page server starts and rebrands it. The placeholder
     * support address and the product name between > and < are replaced from the brand properties,
     * and in failover mode the heading names the instance's role. A read failure is only logged.
     */
    private void setUpdPage() {
        File f = new File(UpgradeManagerConstants.UPGRADE_HTML);
        try (InputStream in = new FileInputStream(f)) {
            updPageContent = new BufferedReader(new InputStreamReader(in)).lines().collect(Collectors.joining("\n"));
            updPageContent = updPageContent.replaceAll("support@vendor.example", getSupportMail());
            updPageContent = updPageContent.replace(">OpManager<", ">" + getProductName() + "<");
            if (isFOS) {
                updPageContent = updPageContent.replace("Upgrading Status", isPrimaryUpgrade ? "Primary Upgrading Status" : "StandBy Upgrading Status");
            }
        } catch (Exception e) {
            upd_logger.log(Level.SEVERE, "Excpetion occurred", e);
        }
    }

    /**
     * Loads brand properties lazily. DEFAULT_BRAND_PROPS supplies a display name, a substring of
     * that name selects a brand file under OPM_CONF, and brandProps.properties is used when that
     * file is missing. The checks run in order and the first match wins. The result is cached in
     * brandProps; if loading fails it stays empty, so the next call tries again.
     */
    private Properties getBrandProps() {
        if (brandProps.isEmpty()) {
            try {

                Properties defaultBrandProps = new Properties();
                defaultBrandProps.load(new FileInputStream(new File(UpgradeManagerConstants.DEFAULT_BRAND_PROPS)));
                String fileName = "brandProps.properties";
                if (defaultBrandProps.containsKey("defaultProductDisplayName")) {
                    String trayName = defaultBrandProps.getProperty("defaultProductDisplayName");
                    if (trayName.contains("Netflow Analyzer")) {
                        fileName = "brandProps_netflow.properties";
                    } else if (trayName.contains("NCM") || trayName.contains("Network Configuration Manager")) {
                        fileName = "brandProps_ncm.properties";
                    } else if (trayName.contains("OpUtils")) {
                        fileName = "brandProps_oputils.properties";
                    } else if (trayName.contains("Firewall Analyzer")) {
                        fileName = "brandProps_fwa.properties";
                    } else if (trayName.contains("OpManager Plus")) {
                        fileName = "brandProps_opmplus.properties";
                    } else if (trayName.contains("RMM")) {
                        fileName = "brandProps_rmmone.properties";
                    } else if (trayName.contains("MSP")) {
                        fileName = "brandProps_msp.properties";
                    }
                }
                File rebrandFile = new File(UpgradeManagerConstants.OPM_CONF + File.separator + fileName);
                if (!rebrandFile.exists()) {
                    rebrandFile = new File(UpgradeManagerConstants.OPM_CONF + File.separator + "brandProps.properties");
                }
                brandProps.load(new FileInputStream(rebrandFile));
            } catch (Exception e) {
                upd_logger.log(Level.SEVERE, "Exception occurred while loading the brand props", e);
            }
        }
        upd_logger.log(Level.INFO, "The current rebrand properties are [ {0} ]", brandProps);
        return brandProps;
    }

    /**
     * Cached after the first non-empty value. The default is the same placeholder setUpdPage
     * replaces, so the page is unchanged when no supportEmail is set.
     */
    private String getSupportMail() {
        if (productSupportMail == null || productSupportMail.isEmpty()) {
            productSupportMail = getBrandProps().getProperty("supportEmail", "support@vendor.example");
        }
        upd_logger.log(Level.INFO, "The product support email is [ {0} ]", productSupportMail);
        return productSupportMail;
    }

    /**
     * Same caching as getSupportMail. The default is the name setUpdPage looks for, so the page is
     * unchanged when no productName is set.
     */
    private String getProductName() {
        if (productName == null || productName.isEmpty()) {
            productName = getBrandProps().getProperty("productName", "OpManager");
        }
        upd_logger.log(Level.INFO, "The product name is [ {0} ]", productName);
        return productName;
    }

    /**
     * Runs the UpdPreCleanup script from BIN_DIR before the update tool, with output overwriting
     * UPD_LOGGER. It waits at most 120 seconds and then kills the script if it is still running;
     * the update tool starts either way.
     */
    private void handlePatchRename() {

        List<String> commandToBeExecuted = new ArrayList<>();
        String fileOut = UpgradeManagerConstants.UPD_LOGGER;
        Process clean_up = null;

        if (isWindows) {
            commandToBeExecuted.add(UpgradeManagerConstants.BIN_DIR + File.separator + "UpdPreCleanup.bat");
        } else {
            commandToBeExecuted.add("sh");
            commandToBeExecuted.add("UpdPreCleanup.sh");
        }

        try {
            upd_logger.log(Level.INFO, "The command to be executed is {0}", commandToBeExecuted.toString());
            ProcessBuilder probuilder = new ProcessBuilder(commandToBeExecuted);
            probuilder.directory(new File(UpgradeManagerConstants.BIN_DIR));
            if (fileOut != null) {
                probuilder.redirectOutput(new File(fileOut));
            }
            clean_up = probuilder.start();
            clean_up.waitFor(120, TimeUnit.SECONDS);
        } catch (Exception e) {
            upd_logger.log(Level.SEVERE, "Error while Executing command :: " + commandToBeExecuted, e);
        } finally {

            if (clean_up != null && clean_up.isAlive()) {
                clean_up.destroy();
            }

        }

    }

    /**
     * Runs the plugin's shutdown script with -force from the plugin home and logs its merged
     * stdout and stderr line by line. The output is read to its end first, so the timeout from
     * apm.plugin.upgrade.shutdown.timeout (60 seconds by default) starts only after the script
     * closes its output. The script is killed if it is still alive after that.
     */
    private void shutDownAppManagerProcess(String apmHomeDir) {
        List<String> commandList = new ArrayList<>();
        if (!isWindows) {
            commandList.add("sh");
            commandList.add("shutdownApplicationsManager.sh");
        } else {
            commandList.add("cmd.exe");
            commandList.add("/C");
            commandList.add("shutdownApplicationsManager.bat");
        }
        commandList.add("-force");
        Process shutdownProcess = null;
        try {
            ProcessBuilder processBuilder = new ProcessBuilder(commandList);
            processBuilder.directory(new File(apmHomeDir));
            processBuilder.redirectErrorStream(true);
            upd_logger.log(Level.INFO, "Executing the command to shutdown Applications Manager plugin :: commandList [ {0} ]", commandList);
            shutdownProcess = processBuilder.start();
            try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(shutdownProcess.getInputStream()))) {
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    upd_logger.log(Level.INFO, "The output obtained during Applications Manager plugin shutdown is [ {0} ]", line);
                }
            } catch (Exception e) {
                upd_logger.log(Level.SEVERE, "Exception occurred while reading the shutdown command output ", e);
            }
            shutdownProcess.waitFor(Integer.parseInt(System.getProperty("apm.plugin.upgrade.shutdown.timeout", "60")), TimeUnit.SECONDS);
        } catch (Exception e) {
            upd_logger.log(Level.SEVERE, "Exception occurred while Applications Manager plugin shutdown ", e);
        } finally {
            if (shutdownProcess != null && shutdownProcess.isAlive()) {
                shutdownProcess.destroy();
            }
        }
    }

    /**
     * Reads ppm.properties from the given directory; a missing or unreadable file yields empty
     * properties.
     */
    public Properties getStoredPPMProperties(String apmPPMDir) {
        Properties properties = new Properties();
        try (FileInputStream fis = new FileInputStream(apmPPMDir + File.separator + "ppm.properties")) {
            properties.load(fis);
        } catch (IOException e) {
            upd_logger.log(Level.SEVERE, "Exception occurred while getting the stored PPM properties", e);
        }
        upd_logger.log(Level.INFO, "The stored service pack properties are [ {0} ]", properties);
        return properties;
    }

    /**
     * The plugin counts as stopped when its am.lock file is gone or when the status log mentions
     * shutdown in any letter case. Read errors count as still running.
     */
    private boolean isAPMPluginStopped(File statusFile, String apmWorkingDir) {
        try {
            if (!new File(apmWorkingDir + File.separator + "am.lock").exists()) {
                return true;
            } else if (new String(Files.readAllBytes(statusFile.toPath())).toLowerCase().contains("shutdown")) {
                return true;
            }
        } catch (Exception e) {
            upd_logger.log(Level.SEVERE, "Exception occurred while validating Applications Manager plugin running status ", e);
        }
        return false;
    }

    /**
     * Upgrades the plugin on its own thread while startUpgrade tails APM_UPD_STATUS_LOG. It checks
     * the service pack named by PPM_NAME, stops the plugin if it is running, runs its
     * EasyUpdateManager script, and on Linux stops the plugin's database afterwards. exitCode
     * stays -1 unless the script ran to completion, so every early return counts as a failure in
     * the finally block. That block also cleans up and always clears isUpgradeRunning.
     */
    public void startAPMUpgrade() {
        int exitCode = -1;
        String apmHomeDir = UpgradeManagerConstants.rootDir + File.separator + "AppManager";
        String apmWorkingDir = apmHomeDir + File.separator + "working";
        String apmPPMDir = apmHomeDir + File.separator + "UpgradeManager";
        File easyUpgradePropsFile = new File(apmWorkingDir + File.separator + "EC_Upgrade_Key.properties");
        try {
            String ppmFilePath = apmPPMDir + File.separator + getStoredPPMProperties(apmPPMDir).getProperty("PPM_NAME", "");
            File ppmFile = new File(ppmFilePath);
            upd_logger.log(Level.INFO, "The Applications Manager plugin is ppm file path is [ {0} ]", ppmFile.getAbsolutePath());
            // No service pack: nothing is stopped or run. The flag is cleared here as well as in
            // finally.
            if (!ppmFile.exists()) {
                upd_logger.log(Level.SEVERE, "The service pack does not exists in supplied path [ {0] ]", ppmFile.getAbsolutePath());
                isUpgradeRunning = false;
                return;
            }
            File statusFile = new File(UpgradeManagerConstants.APM_UPD_STATUS_LOG);
            if (!statusFile.exists()) {
                upd_logger.log(Level.INFO, "The Applications Manager plugin upgrade status file creation status [ {0} ]", statusFile.createNewFile());
            }
            // From here on every stored status line gets the plugin prefix, and the page starts at
            // 0%.
            isAPMPluginUpgradeInProgress = true;
            UpgradeStatus("The upgrade is about to start. 0% Completed");
            upd_logger.log(Level.INFO, "The Applications Manager plugin pre validation has been completed. Hence proceeding with upgrade.");
            boolean shutDownRetry = false;
            int shutDownRetryCount = 0;
            String easyUpgradeScript = apmHomeDir + File.separator + "bin" + File.separator + "EasyUpdateManager" + (isWindows ? ".bat" : ".sh");
            // shutDownRetry records that a shutdown was requested, which enables the wait loop
            // below.
            if (!isAPMPluginStopped(statusFile, apmWorkingDir)) {
                shutDownAppManagerProcess(apmHomeDir);
                shutDownRetry = true;
            }
            List<String> commandList = new ArrayList<>();
            String quote;
            // On Windows the arguments are wrapped so that cmd /C, which strips the first and last
            // quote of its command line, still sees each path in its own quotes. For script
            // C:\a\E.bat and pack C:\b\p.ppm the line reads ""C:\a\E.bat" "C:\b\p.ppm"" and cmd
            // runs "C:\a\E.bat" "C:\b\p.ppm". On Linux quote is empty and sh gets the plain paths.
            if (!isWindows) {
                commandList.add("sh");
                quote = "";
            } else {
                commandList.add("cmd.exe");
                commandList.add("/C");
                quote = "\"";
            }
            commandList.add(quote + quote + new File(easyUpgradeScript).getAbsolutePath() + quote);
            commandList.add(quote + ppmFile.getAbsolutePath() + quote + quote);
            upd_logger.log(Level.INFO, "The command to be executed for upgrading Applications manager plugin is [ {0} ]", commandList);
            // Checks up to 11 times, 10 seconds apart (shutDownRetryCount 0 to 10), so the plugin
            // gets about 110 seconds to stop.
            while (shutDownRetry && !isAPMPluginStopped(statusFile, apmWorkingDir) && shutDownRetryCount <= 10) {
                shutDownRetryCount++;
                upd_logger.log(Level.INFO, "The Applications manager plugin is not shutdown. So waiting for next 10 secs to check the shutting status :: shutDownRetryCount [ {0} ]", shutDownRetryCount);
                try {
                    Thread.sleep(10000);
                } catch (Exception e) {
                    upd_logger.log(Level.SEVERE, "Exception occurred while sleeping to check Applications Manager plugin shutdown status ", e);
                }
            }
            // The plugin is still running, so the upgrade is abandoned and finally reports it as
            // failed.
            if (shutDownRetry && !isAPMPluginStopped(statusFile, apmWorkingDir)) {
                upd_logger.log(Level.SEVERE, "The Applications Manager plugin upgrade process has not initiated as the service is not stopped");
                return;
            } else {
                upd_logger.log(Level.INFO, "Applications Manager plugin got shutdown. Proceeding with upgrade");
                // If skip_apm_plugin_upgrade.txt exists in rootDir, the script is not run even
                // though the plugin has already been stopped; this also ends as a failure in
                // finally.
                File skipApmUpgrade = new File(UpgradeManagerConstants.rootDir + File.separator + "skip_apm_plugin_upgrade.txt");
                if (skipApmUpgrade.exists()) {
                    upd_logger.log(Level.SEVERE, "Skipping apm plugin upgrade as the skip file [ {0} ] is present", skipApmUpgrade.getAbsolutePath());
                    return;
                }
                Process upgradeProcess = null;
                try {
                    // The empty EC_Upgrade_Key.properties exists only for this run. It is deleted
                    // right after the run, and again in the outer finally if that delete failed.
                    if (!easyUpgradePropsFile.exists()) {
                        upd_logger.log(Level.INFO, "Creating the EC_Upgrade_Key.properties to suppress backup confirmation :: [ {0} ]", easyUpgradePropsFile.createNewFile());
                        if (!easyUpgradePropsFile.exists()) {
                            upd_logger.log(Level.SEVERE, "Unable to create the EC_Upgrade_Key.properties file for upgrade [ {0} ]", easyUpgradePropsFile.getAbsolutePath());
                            return;
                        }
                    }
                    // The script's output replaces the content of APM_UPD_STATUS_LOG, which
                    // startUpgrade is tailing. waitFor blocks until the script exits, and its exit
                    // code decides success.
                    upgradeProcess = executeCmd(commandList, UpgradeManagerConstants.APM_UPD_STATUS_LOG, apmWorkingDir);
                    exitCode = upgradeProcess.waitFor();
                    upd_logger.log(Level.INFO, "The Applications manager plugin upgrade process exited with code [{0}]", exitCode);
                } catch (Exception e) {
                    upd_logger.log(Level.SEVERE, "Exception occurred while performing the upgrade ", e);
                } finally {
                    upd_logger.log(Level.INFO, "Deleting the EC_Upgrade_Key.properties [{0}]", easyUpgradePropsFile.delete());
                    if (upgradeProcess != null && upgradeProcess.isAlive()) {
                        upgradeProcess.destroy();
                    }
                }
                // Linux only: runs stopPGSQL.sh from the plugin's working bin directory, waits up
                // to two minutes, then logs whatever output it produced.
                if (!isWindows) {
                    Process stopPgsqlProcess = null;
                    try {
                        commandList = new ArrayList<>();
                        commandList.add(apmWorkingDir + File.separator + "bin" + File.separator + "stopPGSQL.sh");
                        ProcessBuilder processBuilder = new ProcessBuilder(commandList);
                        processBuilder.redirectErrorStream(true);
                        processBuilder.directory(new File(apmHomeDir));
                        upd_logger.log(Level.INFO, "Executing the stopPGSQL after upgrade as the current OS is linux :: commandList [ {0} ]", commandList);
                        stopPgsqlProcess = processBuilder.start();
                        stopPgsqlProcess.waitFor(2, TimeUnit.MINUTES);
                        try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(stopPgsqlProcess.getInputStream()))) {
                            String line;
                            while ((line = bufferedReader.readLine()) != null) {
                                upd_logger.log(Level.INFO, "The output obtained during stop pgsql is [ {0} ]", line);
                            }
                        }
                    } catch (Exception e) {
                        upd_logger.log(Level.SEVERE, "Exception occurred while stopping the database for linux after upgrade ", e);
                    } finally {
                        if (stopPgsqlProcess != null && stopPgsqlProcess.isAlive()) {
                            stopPgsqlProcess.destroy();
                        }
                    }
                }
                upd_logger.log(Level.INFO, "The Applications Manager plugin upgrade process has been completed");
            }
        } catch (Exception e) {
            upd_logger.log(Level.SEVERE, "Exception occurred during the upgrade process ", e);
        } finally {
            try {
                upd_logger.log(Level.INFO, "APM plugin upgrade exitCode :: {0}", exitCode);
                // Only exit code 0 counts as success; -1 covers every path where the script never
                // ran or the wait for it was broken off.
                if (exitCode == 0) {
                    upd_logger.log(Level.INFO, "Updating the Applications manager plugin upgrade status as success in database");
                    UpgradeStatus("Upgrade has been successful.");
                } else {
                    upd_logger.log(Level.INFO, "Updating the Applications manager plugin upgrade status as failure in database");
                    isAPMUpgradeFailed = true;
                    UpgradeStatus("Upgrade has been failed.");
                }
                if (easyUpgradePropsFile.exists()) {
                    upd_logger.log(Level.INFO, "Deleting the EC_Upgrade_Key.properties files as it was created during upgrade invoke :: [ {0} ]", easyUpgradePropsFile.delete());
                    if (easyUpgradePropsFile.exists()) {
                        easyUpgradePropsFile.deleteOnExit();
                    }
                }
                upd_logger.log(Level.INFO, "Performing Applications Manager plugin PPM directory cleanup");
                // Empties the PPM directory, including ppm.properties and the service pack.
                // Entries that cannot be deleted, such as non-empty subdirectories, are queued for
                // deletion at JVM exit.
                File ppmDirectory = new File(apmPPMDir);
                if (ppmDirectory.exists()) {
                    File[] files = ppmDirectory.listFiles();
                    if (files != null) {
                        for (File file : files) {
                            boolean isFileDeleted = file.delete();
                            upd_logger.log(Level.INFO, "Deleting the file [ {0} ] :: isDeleted [ {1} ]", new Object[]{file.getAbsolutePath(), isFileDeleted});
                            if (!isFileDeleted) {
                                file.deleteOnExit();
                            }
                        }
                    }
                }
            } catch (Exception e) {
                upd_logger.log(Level.SEVERE, "Exception occurred while performing the final operations after upgrade ", e);
            }
            // Cleared last, so monitorUpgrade ends only after the final status has been set.
            isUpgradeRunning = false;
        }
    }

    /**
     * Binds the failover virtual IP from conf/itom_fos.conf before an isMickeyFo upgrade. The
     * address, interface name and netmask must all be present, and publicIP.enabled must hold
     * anything other than false in any letter case; otherwise nothing is bound.
     */
    private void checkAndBindVirtaulIP() {
        upd_logger.log(Level.INFO, "Entered into checkAndBindVirtaulIP");
        try {
            Properties fosConf = new Properties();
            try {
                fosConf.load(new FileInputStream(new File(UpgradeManagerConstants.rootDir + File.separator + "conf" + File.separator + "itom_fos.conf")));
            } catch (Exception e) {
                upd_logger.log(Level.SEVERE, "Exception while reading data for to checkAndBindVirtaulIP ", e);
                e.printStackTrace();
            }
            String virtualIP = fosConf.getProperty("publicIP.ipaddr", "");
            String ifName = fosConf.getProperty("publicIP.Ifname", "");
            String mask = fosConf.getProperty("publicIP.netmask", "");
            String isVIPEnabled = fosConf.getProperty("publicIP.enabled", "false");
            if (isVIPEnabled.equalsIgnoreCase("false") || virtualIP.isEmpty() || ifName.isEmpty() || mask.isEmpty()) {
                upd_logger.log(Level.SEVERE, "checkAndBindVirtaulIP() :: Configurations required to bind virtual IP is not available.");
                return;
            }
            addIP(virtualIP, ifName, mask);
        } catch (Exception e) {
            upd_logger.log(Level.SEVERE, "checkAndBindVirtaulIP() :: Exception while bind virtual IP ", e);
        }
    }

    /**
     * ipHandler.bat on Windows and ipHandler.sh elsewhere, both in BIN_DIR.
     */
    private String getIpHandlerPath() {
        return UpgradeManagerConstants.BIN_DIR + File.separator + "ipHandler" + (isWindows ? ".bat" : ".sh");
    }

    /**
     * Runs 'ipHandler add <ip> [ifName] [mask]' from BIN_DIR and returns its exit code. It returns
     * -1 when the script could not be run or the wait was broken off.
     */
    private int addIP(String ipAddr, String ifName, String netMask) {
        int result = -1;
        String ipHandlerLocation = getIpHandlerPath();
        Process bindProcess = null;
        try {
            List<String> commandList = new ArrayList<>();
            commandList.add(ipHandlerLocation);
            commandList.add("add");
            commandList.add(ipAddr);
            if (ifName != null) {
                commandList.add(ifName);
            }
            if (netMask != null) {
                commandList.add(netMask);
            }
            bindProcess = executeCmd(commandList, UpgradeManagerConstants.UPD_LOGGER, UpgradeManagerConstants.BIN_DIR);
            result = bindProcess.waitFor();
        } catch (Exception e) {
            upd_logger.log(Level.INFO, "Exception occurred whle binding the IP ", e);
        } finally {
            try {
                if (bindProcess != null && bindProcess.isAlive()) {
                    bindProcess.destroy();
                }
            } catch (Exception e) {
                upd_logger.log(Level.INFO, "Exception occurred whle destroying the binding the IP process", e);
            }
        }
        upd_logger.log(Level.INFO, "addIP() :: result [ {0} ]", result);
        return result;
    }

    /**
     * Counterpart of addIP using delete; on Windows only the address is passed. Returns true only
     * for exit code 0.
     */
    private boolean removeIP(String ipAddr, String ifName, String netMask) {
        int result = -1;
        String ipHandlerLocation = getIpHandlerPath();
        Process unBindProcess = null;
        try {
            List<String> commandList = new ArrayList<>();
            commandList.add(ipHandlerLocation);
            commandList.add("delete");
            commandList.add(ipAddr);
            if (!isWindows) {
                if (ifName != null) {
                    commandList.add(ifName);
                }
                if (netMask != null) {
                    commandList.add(netMask);
                }
            }
            unBindProcess = executeCmd(commandList, UpgradeManagerConstants.UPD_LOGGER, UpgradeManagerConstants.BIN_DIR);
            result = unBindProcess.waitFor();
        } catch (Exception e) {
            upd_logger.log(Level.INFO, "Exception occurred whle removing the binded IP() ", e);
        } finally {
            try {
                if (unBindProcess != null && unBindProcess.isAlive()) {
                    unBindProcess.destroy();
                }
            } catch (Exception e) {
                upd_logger.log(Level.INFO, "Exception occurred whle destroying the unbind IP process", e);
            }
        }
        upd_logger.log(Level.INFO, "removeIP() :: result [ {0} ]", result);
        return result == 0;
    }

    /**
     * Releases the virtual IP after the upgrade, under the same configuration checks as
     * checkAndBindVirtaulIP.
     */
    private void unBindVirtaulIP() {
        upd_logger.log(Level.INFO, "Entered into unBindVirtaulIP");
        try {
            Properties fosConf = new Properties();
            try {
                fosConf.load(new FileInputStream(new File(UpgradeManagerConstants.rootDir + File.separator + "conf" + File.separator + "itom_fos.conf")));
            } catch (Exception e) {
                upd_logger.log(Level.SEVERE, "Exception while reading data for to unBindVirtaulIP ", e);
            }
            String virtualIP = fosConf.getProperty("publicIP.ipaddr", "");
            String ifName = fosConf.getProperty("publicIP.Ifname", "");
            String mask = fosConf.getProperty("publicIP.netmask", "");
            String isVIPEnabled = fosConf.getProperty("publicIP.enabled", "false");
            upd_logger.log(Level.INFO, "virtualIP :: {0}", virtualIP);
            if (isVIPEnabled.equalsIgnoreCase("false") || virtualIP.isEmpty() || ifName.isEmpty() || mask.isEmpty()) {
                upd_logger.log(Level.SEVERE, "checkAndUnBindVirtaulIP() :: Configurations required to unbind virtual IP is not available.");
                return;
            }
            removeIP(virtualIP, ifName, mask);
        } catch (Exception e) {
            upd_logger.log(Level.SEVERE, "checkAndUnBindVirtaulIP() :: Exception occurred while unbinding the vip", e);
        }
    }
}
