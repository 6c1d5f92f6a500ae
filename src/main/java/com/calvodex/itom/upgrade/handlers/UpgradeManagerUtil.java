/*
 * Tracks and drives service-pack (PPM) upgrades for one server, its failover peer and, on a
 * central server, its probes. A lazily built singleton owns static caches: the failover server
 * list, per-probe download speeds and percentages, probes marked as communication down after
 * upgrade, and a reset flag. Upgrade status lives in EEUpgradeDetails rows. updateUMDetails writes
 * a row, then either forwards it to central (on a probe) or pushes localized JSON to web sessions
 * (on an active non-probe server). Failover peers swap work through FOUpgradeTaskDetails:
 * sendRequestToPeerServer inserts a serialized Properties task, and fosUpgradeTaskListener polls
 * for it, runs doFOSUpgradeAction and deletes it. getInstance must run before any instance method,
 * because it creates the static collections those methods use.
 */
package com.calvodex.itom.upgrade.handlers;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.me.appmanager.AppManagerProcess;
import com.adventnet.me.appmanager.CommonUtil;
import com.adventnet.me.itom.framework.FrameworkUtil;
import com.adventnet.me.itom.framework.fos.ITOMFosDbUtil;
import com.adventnet.me.itom.framework.fos.ITOMFosUtil;
import com.adventnet.me.itom.framework.um.UMCertificateUtil;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.util.OpmCommonUtil;
import com.adventnet.me.opmanager.server.util.OpmStartupUtil;
import com.adventnet.me.opmanager.server.whitelist.util.WhitelistScanUtil;
import com.adventnet.nms.admin.BEFailOverManager;
import com.adventnet.nms.admin.ShutDownServer;
import com.adventnet.nms.severity.SeverityInfo;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureUtils;
import com.adventnet.opm.util.DBParamsParser;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.start.opm.StartupHandlerUtil;
import com.adventnet.tools.update.UpdateData;
import com.adventnet.tools.update.UpdateManagerUtil;
import com.adventnet.tools.update.XmlParser;
import com.calvodex.itom.healthchecker.standalone.UpgradeSHCCommonUtil;
import com.calvodex.itom.healthchecker.standalone.base.HealthCheckService;
import com.calvodex.itom.upgrade.standalone.RegionalUpgradeManagerUtil;
import com.calvodex.itom.upgrade.standalone.UpgradeManagerConstants;
import com.calvodex.server.pns.PNSProvider;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;
import com.me.opmanager.extranet.remote.communication.fw.EEProxyServerUtil;
import com.me.opmanager.extranet.remote.communication.fw.ITOMEEDataTransfer;
import com.me.opmanager.extranet.remote.communication.fw.NOCServerCommAPI;
import com.me.opmanager.extranet.remote.communication.fw.noc.SPPNOCHandler;
import com.me.opmanager.extranet.remote.services.noc.DistributedNocUtil;
import com.me.opmanager.extranet.utils.server.NmsWrapperUtil;
import com.me.opmanager.itomee.OpmeeHandler;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Objects;
import java.util.Properties;
import java.util.PropertyResourceBundle;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.IntStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import javax.servlet.http.HttpSession;
import javax.websocket.Session;
import org.json.JSONObject;

public class UpgradeManagerUtil {

    private static final Logger LOGGER = Logger.getLogger("itom.upgrade.manager");

    /**
     * Single instance, created inside the synchronized getInstance; volatile so other threads see
     * the finished object.
     */
    private static volatile UpgradeManagerUtil upgradeManagerUtil = null;

    /**
     * Mode names cached by getCurrentServerMode and getPeerServerMode on first use; once non-empty
     * they are returned as-is, and being public static they are shared by every caller.
     */
    public static String currentServerMode = null, standByServerMode = null;
    /**
     * Speed history per probe name, in KB/s, appended by checkForPPMDownloadSlowness;
     * postUploadPPMProcess replaces the map for each new upload.
     */
    private static Map<String, List<Double>> ppmDownloadSpeed = null;
    /**
     * While true, updateUMDetails drops updates whose status lies between PPM_DOWNLOAD_FAILED and
     * HEALTH_CHECK_SUCCESS; resetUpgradeStatus sets it and postUploadPPMProcess clears it.
     */
    private static AtomicBoolean isResetInProgress = null;
    /**
     * Loop condition of the polling thread started by fosUpgradeTaskListener; within this class it
     * is only ever set to true, by setStopFosListener.
     */
    private static AtomicBoolean stopFosListener = null;
    /**
     * Server list built by getFailoverProperties; getFosServerProperties searches it without
     * reloading, so it is only as fresh as the last updateFailoverPropertiesCache.
     */
    private static List<Properties> failoverProperties = null;
    /**
     * This probe's own ID, read lazily from MANAGEDOBJECT by getCurrentServerId; -1 means not read
     * yet, so a failed read is retried on the next call.
     */
    private static long currentProbeID = -1L;
    /**
     * Probe IDs that were upgraded but later flagged by addEntryForCommunicationDown; getClient
     * reports such an upgraded probe as COMMUNICATION_LOST while its service is down.
     */
    private static List<Long> postUpgradeCommunicationDownList = null;
    /**
     * sendPPMDownloadRequestToProbe compares this count with max.ppm.downloadable.probe.limit, and
     * waits in 5-second steps while it is at or above the limit.
     */
    protected int ppmDownloadRequestedProbeCount = 0;
    /**
     * Last download percentage per probe ID, taken from the text after " ## " in a probe's
     * description; getClient appends it to the description shown for DOWNLOAD_IN_PROGRESS.
     */
    private static Map<Long, String> probePPMDownloadPercentage = null;

    /**
     * Cache of EnglishToNative_<locale>.properties bundles, keyed by locale, filled on first use
     * by getNMSResourceBundleValue.
     */
    private static Map<String, PropertyResourceBundle> resourceBundleMap = null;

    /**
     * Creates every shared collection before the constructor runs, because the constructor
     * (through checkAndUpdateDescriptionForCompatability and updateUMDetails) already reads them.
     * The synchronized list made here for failoverProperties is replaced at once by the
     * constructor's getFailoverProperties result.
     */
    public static synchronized UpgradeManagerUtil getInstance() {
        if (upgradeManagerUtil == null) {
            failoverProperties = Collections.synchronizedList(new ArrayList<Properties>());
            postUpgradeCommunicationDownList = Collections.synchronizedList(new ArrayList<Long>());
            isResetInProgress = new AtomicBoolean(false);
            stopFosListener = new AtomicBoolean(false);
            ppmDownloadSpeed = new HashMap<>();
            probePPMDownloadPercentage = new HashMap<>();
            resourceBundleMap = new HashMap<String, PropertyResourceBundle>();
            upgradeManagerUtil = new UpgradeManagerUtil();
        }
        return upgradeManagerUtil;
    }


    /**
     * A server with role 1 adjusts its stored status at start-up, unless the system property
     * isSecondaryUpgrade is true; after that the failover cache is loaded, so
     * getFosServerProperties has data before its first call.
     */
    private UpgradeManagerUtil() {
        if (NmsUtil.getServerRole() == 1 && !Boolean.getBoolean("isSecondaryUpgrade")) {
            checkAndUpdateDescriptionForCompatability();
        }
        failoverProperties = getFailoverProperties();
    }

    /**
     * Reads the row for this id and mode, and treats it as failed only when STATUS parses to
     * UPGRADE_FAILED. A missing row gives empty Properties, so getInt sees "null", throws, and the
     * result stays false.
     */
    private boolean isPrimaryProbeUpgradeFailed(long id, String serverMode) {
        boolean isPrimaryProbeUpgradeFailed = false;
        try {
            Properties probeUMDetails = getUMDetailsForID(id, serverMode);
            isPrimaryProbeUpgradeFailed = getInt(probeUMDetails.get("STATUS")) == UpgradeManagerConstants.UPGRADE_FAILED;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.isPrimaryProbeUpgradeFailed() :: Exception occurred while checking for probe primary upgrade failure ", e);
        }
        LOGGER.log(Level.INFO, "UpgradeManagerUtil.isPrimaryProbeUpgradeFailed() :: isPrimaryProbeUpgradeFailed [ {0} ]", isPrimaryProbeUpgradeFailed);
        return isPrimaryProbeUpgradeFailed;
    }

    /**
     * Only non-probe servers act here. For a probe ID, or when this service is not active, each
     * guard can return and keep the status; otherwise rows in the matched statuses go back to
     * DEFAULT. For this active server's own row, the upgrade marker files decide between success
     * and failure. Either way, the upgrade-skip flag of that ID is cleared at the end.
     */
    public void checkAndClearUpgradeStatus(long id, String serverMode, String buildNumber, boolean isStandbyProbeUpdateRequest) {
        boolean isProbe = NmsUtil.isProbe;
        LOGGER.log(Level.INFO, "UpgradeManagerUtil.checkAndClearUpgradeStatus() :: id [ {0} ] serverMode [ {1} ] isProbe [ {2} ] buildNumber [ {3} ] isStandbyProbeUpdateRequest [ {4} ]", new Object[]{id, serverMode, isProbe, buildNumber, isStandbyProbeUpdateRequest});
        if (!isProbe) {
            // The description is a ready SQL fragment, starting with a comma, because
            // updateEEUpgradeDetailsStatus pastes it straight after the new status value in the
            // SET clause.
            String statusToBeMatched = "3700,3100,3500,3400", statusToBeUpdated = String.valueOf(UpgradeManagerConstants.DEFAULT), description = " , description = 'webclient.upgrade.manager.central.upgradeSuccess'";
            File upgradeSuccess = new File(UpgradeManagerConstants.UM_UPGRADE_SUCCESS);
            File upgradeFailed = new File(UpgradeManagerConstants.UM_UPGRADE_FAILED);
            boolean isServerActive = isServerActive(getCurrentServerMode());
            LOGGER.log(Level.INFO, "UpgradeManagerUtil.checkAndClearUpgradeStatus() :: upgradeSuccess [ {0} ] upgradeFailed [ {1} ] current build number [ {2} ] isServerActive [ {3} ]", new Object[]{upgradeSuccess.exists(), upgradeFailed.exists(), NmsWrapperUtil.getBuildNumber(), isServerActive});
            // Taken for a probe row (id other than -1), or on a server that is not active; the
            // else branch handles only the active server's own row.
            if (id != -1 || !isServerActive) {
                try {
                    // A build number from the caller must match this server's build, compared as
                    // numbers after trimming: " 5210 " against 5210 goes on, 5200 against 5210
                    // returns. A null build skips this check.
                    if (buildNumber != null && (getLong(buildNumber.trim()) != getLong(NmsWrapperUtil.getBuildNumber()))) {
                        LOGGER.log(Level.INFO, "UpgradeManagerUtil.checkAndClearUpgradeStatus() :: Both central and probe build numbers are not equal. Hence returning without clearing the status.");
                        return;
                    }
                    if (upgradeFailed.exists()) {
                        LOGGER.log(Level.INFO, "UpgradeManagerUtil.checkAndClearUpgradeStatus() :: The central upgrade has been failed. Hence returning without clearing the status.");
                        return;
                    }
                    // For a QPPM pack, the probe's failure check takes the probe name and the
                    // string "true" or "false" for whether the mode is PRIMARY.
                    if (QPPMUpgradeUtil.getInstance().isQPPMUpgrade(getStoredPPMProps()) && QPPMUpgradeUtil.getInstance().isProbeQPPMUpgradeFailed(OpmeeHandler.getInstance().getProbeName(String.valueOf(id)), String.valueOf("PRIMARY".equals(serverMode)))) {
                        LOGGER.log(Level.INFO, "UpgradeManagerUtil.checkAndClearUpgradeStatus() :: The central patch version is different from probe patch version. Hence returning without clearing the status.");
                        return;
                    }

                    // When a standby probe reports, the opposite mode's row is checked; if that
                    // row shows UPGRADE_FAILED, this row keeps its status too.
                    if (id != -1 && serverMode != null && isStandbyProbeUpdateRequest) {
                        if (isPrimaryProbeUpgradeFailed(id, (serverMode.equals("PRIMARY") ? "STANDBY" : "PRIMARY"))) {
                            LOGGER.log(Level.INFO, "UpgradeManagerUtil.checkAndClearUpgradeStatus() :: The primary probe upgrade has been failed. Hence returning without clearing the status.");
                            return;
                        }
                    }
                } catch (Exception e) {
                    // A failure in any guard is only logged, so execution goes on to the status
                    // update below as if every check had passed.
                    LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.checkAndClearUpgradeStatus() :: Exception occurred while checking for build number mismatch ", e);
                }
            } else {
                // The success marker is consumed so a later start-up does not clear again; if
                // deleting it fails, it is queued for removal at JVM exit. The status stays
                // DEFAULT with the success description.
                if (upgradeSuccess.exists()) {
                    if (!upgradeSuccess.delete()) {
                        upgradeSuccess.deleteOnExit();
                    }
                } else if (upgradeFailed.exists()) {
                    statusToBeUpdated = String.valueOf(UpgradeManagerConstants.UPGRADE_FAILED);
                    description = " , description = 'webclient.upgrade.manager.probe.upgrade.failed'";
                    statusToBeMatched = "3700,3500,3400";
                }
                // Under this failover mode the peer's row of the same ID is updated first, with
                // the same status, description and status list.
                if (ITOMFosUtil.getInstance().isMickeyFosEnabled()) {
                    LOGGER.log(Level.INFO, "UpgradeManagerUtil.checkAndClearUpgradeStatus() :: Updating the failure status for standby");
                    updateEEUpgradeDetailsStatus(statusToBeUpdated, description, statusToBeMatched, id, getPeerServerMode(), isServerActive);
                }
            }
            // Applies the chosen status to this id and mode, then clears UPGRADESKIPENABLED on
            // every row of the ID, so a skipped probe takes part in the next upgrade.
            updateEEUpgradeDetailsStatus(statusToBeUpdated, description, statusToBeMatched, id, serverMode, isServerActive);
            updateUpgradeSkipForProbe(id, false);
        }
    }

    private void updateEEUpgradeDetailsStatus(String statusToBeUpdated, String description, String statusToBeMatched, long id, String serverMode, boolean isServerActive) {
        LOGGER.log(Level.INFO, "UpgradeManagerUtil.updateEEUpgradeDetailsStatus() :: statusToBeUpdated [ {0} ] :: description [ {1} ] :: statusToBeMatched [ {2} ] :: id [ {3} ] :: serverMode [ {4} ] isServerActive [ {5} ]", new Object[]{statusToBeUpdated, description, statusToBeMatched, id, serverMode, isServerActive});
        // Only PROBEID and SERVERMODE are bound parameters; the status, description fragment and
        // status list are joined into the SQL text, so all three must already be valid SQL pieces.
        String query = "Update EEUpgradeDetails set status = " + statusToBeUpdated + description + " where PROBEID = ? AND SERVERMODE = ? AND status in (" + statusToBeMatched + ");";
        LOGGER.log(Level.INFO, "UpgradeManagerUtil.updateEEUpgradeDetailsStatus() :: query [ {0} ]", query);
        List<String> prevMasterStatus = new ArrayList<String>();
        // The master status is read before the update so a change can be compared; this is needed
        // only when the UI will be told, which happens only on an active server.
        if (isServerActive) {
            prevMasterStatus = getMasterStatus();
        }
        try (PreparedStatement ps = NmsUtil.relapi.getConnection().prepareStatement(query)) {
            ps.setLong(1, id);
            ps.setString(2, serverMode);
            ps.executeUpdate();
            if (isServerActive) {
                List<String> masterStatus = getMasterStatus();
                Properties properties = new Properties();
                Properties serverProperties = getUMDetailsForID(id, serverMode);
                properties.put("SERVERMODE", serverMode);
                properties.put("ppmStatus", masterStatus);
                LOGGER.log(Level.INFO, "UpgradeManagerUtil.updateEEUpgradeDetailsStatus() :: masterStatus [ {0} ] prevMasterStatus [ {1} ]", new Object[]{masterStatus, prevMasterStatus});
                // If the update turned a completed summary into "default", the UI is still sent
                // the previous list, so the finished state stays on screen.
                if (masterStatus.contains("default") && prevMasterStatus.contains("all_probe_upgrade_complete")) {
                    properties.put("ppmStatus", prevMasterStatus);
                }
                sendStatusToUI(serverProperties, properties, id);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.updateEEUpgradeDetailsStatus() :: Exception occurred while clearing the upgrade status ", e);
        }
    }

    /**
     * Reads the stored pack details. A missing file gives empty Properties; a read error is logged
     * and returns whatever was loaded before it.
     */
    public Properties getStoredPPMProps() {
        Properties properties = new Properties();
        File file = new File(UpgradeManagerConstants.PPM_PROPERTIES);
        if (!file.exists()) {
            return properties;
        }
        try (InputStream in = new FileInputStream(file)) {
            properties.load(in);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE,"Exception while getting the stored PPM properties", e);
        }
        LOGGER.log(Level.INFO, "UpgradeManagerUtil.getStoredPPMProps() :: properties [ {0} ]", properties);
        return properties;
    }

    /**
     * Returns an empty string when the stored pack is usable, otherwise a localized error. The
     * checks run in order: pack file and properties exist; then, on a non-probe server, either the
     * QPPM check or a build check; last, the checksum. Example: current build 5210 with
     * BUILD_NUMBER 5210 or lower gives "not supported"; a missing BUILD_NUMBER reads as -1 and
     * gives the general failure.
     */
    public String validatePPM() {
        String result = "";
        Properties properties = getStoredPPMProps();
        String fileName = properties.getProperty("PPM_NAME", ""), checkSum = properties.getProperty("CHECK_SUM", ""), buildNumber = properties.getProperty("BUILD_NUMBER", "-1");
        long ppmBuildNumber;
        try {
            // With no stored properties the name is empty and the path points at UM_DIR itself,
            // which exists, so the separate emptiness check is what catches that case.
            if (!(new File(UpgradeManagerConstants.UM_DIR + File.separator + fileName).exists()) || properties.isEmpty()) {
                result = MessageFormat.format(NmsUtil.GetString("webclient.ppm.does.not.exist"), fileName);
            }
            // Probes skip the build comparison and go straight to the checksum, provided the file
            // check passed.
            if (!NmsUtil.isProbe && result.isEmpty()) {
                if (QPPMUpgradeUtil.getInstance().isQPPMUpgrade(properties)) {
                    result = QPPMUpgradeUtil.getInstance().validateQPPM();
                }else {
                    // A non-numeric BUILD_NUMBER throws here and ends in the catch, giving the
                    // general failure message with no file name.
                    ppmBuildNumber = Long.parseLong(buildNumber);
                    if (ppmBuildNumber == -1)  {
                        result = MessageFormat.format(NmsUtil.GetString("webclient.opmanager.general.ppm.validation.failure"), fileName);
                    }else if ((Long.parseLong(NmsWrapperUtil.getBuildNumber())) >= ppmBuildNumber) {
                        result = MessageFormat.format(NmsUtil.GetString("webclient.opmanager.ppm.file.not.supported"), NmsWrapperUtil.getBuildNumber(), String.valueOf(ppmBuildNumber));
                    }
                }
            }
            // The checksum is computed on the path relative to the product root,
            // "UpgradeManager/<name>", and must equal the CHECK_SUM that storePPMProps recorded
            // for the same path.
            if (result.isEmpty() && !(WhitelistScanUtil.getInstance().getFileChecksum("UpgradeManager" + File.separator + fileName).equals(checkSum))) {
                result = MessageFormat.format(NmsUtil.GetString("webclient.ppm.service.pack.checksum.validation.failure"), fileName);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while validating the PPM", e);
            result = NmsUtil.GetString("webclient.opmanager.general.ppm.validation.failure");
        }
        LOGGER.log(Level.INFO, "Returning the current PPM validation result as  [ {0} ]", result);
        return result;
    }

    /**
     * The mode is asked of StartupHandlerUtil once, then served from the shared static field for
     * the life of the JVM.
     */
    public String getCurrentServerMode() {
        if (currentServerMode == null || currentServerMode.isEmpty()) {
            currentServerMode = StartupHandlerUtil.getInstance().isPrimaryServer() ? "PRIMARY" : "STANDBY";
        }
        return currentServerMode;
    }

    /**
     * Opposite of the current mode, cached the same way: PRIMARY gives STANDBY, and anything else
     * gives PRIMARY.
     */
    public String getPeerServerMode() {
        if (standByServerMode == null || standByServerMode.isEmpty()) {
            standByServerMode = (getCurrentServerMode().equals("PRIMARY") ? "STANDBY" : "PRIMARY");
        }
        LOGGER.log(Level.INFO, "Returning the standBy server mode as [ {0} ]", standByServerMode);
        return standByServerMode;
    }

    /**
     * With null properties the pack in UM_DIR is opened and its metadata collected; given
     * properties are stored as passed. In both cases the file is then deleted, re-created and
     * written, so it holds exactly this set.
     */
    public void storePPMProps(Properties properties, String fileName, boolean isPatchIntegrityVerified) {
        if (properties == null) {
            properties = new Properties();
            // The pack is opened read-only just to read its length; if it is missing, the
            // exception leaves only the entries set before the failure, and that smaller set is
            // still written below.
            try (RandomAccessFile raf = new RandomAccessFile(UpgradeManagerConstants.UM_DIR + File.separator + fileName, "r");) {
                // Extraction must come first, because getPPMBuildNo and getPatchSpecificProps read
                // the extracted About.properties and inf.xml.
                extractPPMFiles(fileName);
                properties.setProperty("SIZE", String.valueOf(raf.length()));
                properties.setProperty("PPM_NAME", fileName);
                properties.setProperty("BUILD_NUMBER", String.valueOf(getPPMBuildNo()));
                properties.setProperty("CHECK_SUM", WhitelistScanUtil.getInstance().getFileChecksum("UpgradeManager" + File.separator + fileName));
                Properties patchSpecificProperties = getPatchSpecificProps();
                properties.setProperty("PATCH_TYPE", patchSpecificProperties.getProperty("build.type", "MINOR"));
                properties.putAll(QPPMUpgradeUtil.getInstance().getQPPMUpgradeProperties(fileName));
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception occurred while getting PPM properties", e);
            }
        }
        // Only an unverified pack writes this key; readers default it to "true", so a verified
        // pack simply has no entry.
        if (!isPatchIntegrityVerified) {
            properties.setProperty("IS_PATCH_INTEGRITY_VERIFIED", "false");
        }
        LOGGER.log(Level.INFO, "PPM file [ {0} ] properties [ {1} ]", new Object[]{fileName, properties});
        try {
            File f = new File(UpgradeManagerConstants.PPM_PROPERTIES);
            // Creating the directory, deleting, re-creating and setting permissions on the file
            // all happen as arguments of this log call, evaluated left to right; removing the log
            // statement would also remove those steps.
            LOGGER.log(Level.INFO, "Creating UpgradeManager directory [ {0} ] deleting file if exists [ {1} ] creating file if not exists [ {2} ] setting file permissions [ readable [ {3} ]  writable [ {4} ] ]", new Object[]{createDirs(UpgradeManagerConstants.UM_DIR), f.delete(), f.createNewFile(), f.setReadable(true), f.setWritable(true)});
            try (FileOutputStream fos = new FileOutputStream(UpgradeManagerConstants.PPM_PROPERTIES);) {
                properties.store(fos, "PPM details to be downloaded");
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while storing PPM property file", e);
        }
    }

    /**
     * Reads BUILD_NUMBER from the About.properties that extractPPMFiles left in UM_DIR; a missing
     * file or non-numeric value gives -1.
     */
    public long getPPMBuildNo() {
        File file = new File(UpgradeManagerConstants.UM_DIR + File.separator + "About.properties");
        long ppmBuildNo = -1;
        try (FileInputStream aboutFileStream = new FileInputStream(file)) {
            Properties aboutProp = new Properties();
            aboutProp.load(aboutFileStream);
            ppmBuildNo = Long.parseLong(aboutProp.getProperty("BUILD_NUMBER", "-1"));
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while reading the build number from PPM : ", e);
        }
        LOGGER.log(Level.INFO, "The build number of ppmBuildNo [ {0} ]", ppmBuildNo);
        return ppmBuildNo;
    }

    /**
     * Finds the build type in inf.xml: the CENTRAL or BE context is chosen by server kind, and its
     * pre-install array is searched for the backup handler entry. "Hotfix", or a missing
     * build.type, becomes MINOR, any other value MAJOR; any failure, including no match, leaves
     * MINOR.
     */
    private Properties getPatchSpecificProps() {
        Properties properties = new Properties();
        Properties prop;
        File file = new File(UpgradeManagerConstants.UM_DIR + File.separator + "inf.xml");
        String buildType = "MINOR", className = "";
        try {
            XmlParser xmlParser = new XmlParser(file.getAbsolutePath());
            String context;
            if (NmsUtil.isCentral) {
                context = "CENTRAL";
            } else {
                context = "BE";
            }
            // The context table is keyed by the context name; a context absent from inf.xml gives
            // null, which throws on the next call and leaves MINOR.
            UpdateData updateData = (UpdateData) xmlParser.getXmlData().getContextTable().get(context);
            Object[] preInstallArray = updateData.getPreInstallArray();
            // Entries come in groups of four: the class name first, its properties in the last slot
            int i = 0;
            // Worked example: if the handler name sits at index 4, the loop reads 0, then 4,
            // leaves i at 8, and the properties are read from index 7. If no entry matches, the
            // index runs past the array, which throws, and the result stays MINOR.
            do {
                className = String.valueOf(preInstallArray[i]);
                i += 4;
            } while (!className.equals("com/me/opmanager/migration/UpgradeBackupHandler.class"));
            prop = (Properties) preInstallArray[i - 1];
            buildType = (prop.getProperty("build.type", "Hotfix").equals("Hotfix") ? "MINOR" : "MAJOR");
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while getting build type from the PPM file ", e);
        }
        LOGGER.log(Level.INFO, "The build type of PPM [ {0} ]", buildType);
        properties.setProperty("build.type", buildType);
        return properties;
    }

    /**
     * For each of four fixed entries, deletes the old copy in UM_DIR, then scans the pack as a zip
     * and copies the entry with the same name. The two arrays pair by index, so they must stay the
     * same length and order.
     */
    private void extractPPMFiles(final String ppmName) {
        final String[] baseFilesToBeExtracted = {UpgradeManagerConstants.UM_DIR + File.separator + "About.properties",
                UpgradeManagerConstants.UM_DIR + File.separator + "inf.xml",
                UpgradeManagerConstants.UM_DIR + File.separator + "PlugInDetails.properties",
                UpgradeManagerConstants.UM_DIR + File.separator + "build.properties"};
        final String[] fileLocationInPPM = {"html/About.properties", "inf.xml", "html/PlugInDetails.properties",
                "build.properties"};
        // Each pass opens the pack again and reads from its start, so the four extractions do not
        // depend on one another.
        for (int i = 0; i < fileLocationInPPM.length; i++) {
            ZipInputStream zin = null;
            BufferedInputStream bufferedInputStream = null;
            FileInputStream fileInputStream = null;
            try {
                final String fileToBeExtracted = baseFilesToBeExtracted[i];
                // The old copy is removed so a previous pack's metadata cannot be read for this
                // one; since the output file is created before scanning, an entry missing from the
                // pack leaves an empty file rather than no file.
                if (new File(fileToBeExtracted).exists()) {
                    new File(fileToBeExtracted).delete();
                }
                // The pack path is built from the caller's name and compared in canonical form
                // with UM_DIR plus a separator, so a name such as "../x.ppm" fails the test.
                final String zipPackage = UpgradeManagerConstants.UM_DIR + File.separator + ppmName;
                String canonicalDestinationfilePath = new File(zipPackage).getCanonicalPath();
                String canonicalDestinationDirPath = new File(UpgradeManagerConstants.UM_DIR).getCanonicalPath();

                // Reject package names that resolve outside the upgrade manager directory
                if (!canonicalDestinationfilePath.startsWith(canonicalDestinationDirPath + File.separator)) {
                    LOGGER.log(Level.SEVERE, "The ppm file name = {0} is malicious. So it will not be parsed", new Object[]{ppmName});
                    // break leaves the whole for loop, so this entry and every later one stay
                    // deleted and are not extracted.
                    break;
                }

                final OutputStream out = new FileOutputStream(fileToBeExtracted);
                fileInputStream = new FileInputStream(zipPackage);
                bufferedInputStream = new BufferedInputStream(fileInputStream);
                zin = new ZipInputStream(bufferedInputStream);
                ZipEntry ze = null;

                // Entries are read in zip order until one's name equals the expected path exactly;
                // a name in other case or with a different folder does not match.
                while ((ze = zin.getNextEntry()) != null) {
                    if (ze.getName().equals(fileLocationInPPM[i])) {
                        // Copies in 9000-byte chunks until the entry ends, then closes the output;
                        // only the first matching entry is copied.
                        final byte[] buffer = new byte[9000];
                        int len;
                        while ((len = zin.read(buffer)) != -1) {
                            out.write(buffer, 0, len);
                        }
                        out.close();
                        break;
                    }
                }
            } catch (IOException e) {
                LOGGER.log(Level.SEVERE, "Exception while extracting the PPM file ", e);
            } finally {
                try {
                    if (zin != null) {
                        zin.close();
                    }
                } catch (Exception ex) {
                    LOGGER.log(Level.SEVERE, "Exception while closing the zip input stream ", ex);
                }

                try {
                    if (bufferedInputStream != null) {
                        bufferedInputStream.close();
                    }
                } catch (Exception ex) {
                    LOGGER.log(Level.SEVERE, "Exception while closing the buffered input stream ", ex);
                }

                try {
                    if (fileInputStream != null) {
                        fileInputStream.close();
                    }
                } catch (Exception ex) {
                    LOGGER.log(Level.SEVERE, "Exception while closing the file input stream ", ex);
                }
            }

        }

    }

    /**
     * Returns true for an existing directory without further checks. Otherwise the canonical path
     * must start with the canonical product root before mkdirs runs; false means the path was
     * refused, validation threw, or mkdirs created nothing.
     */
    public boolean createDirs(final String dir) {
        final File directory = new File(dir);
        if (directory.exists() && directory.isDirectory()) {
            LOGGER.log(Level.INFO, "The directory [ {0} ] already exists", directory.getAbsolutePath());
            return true;
        }
        try {
            // Canonical forms resolve ".." and links, so "root/../etc" is compared as the parent
            // of root and refused.
            String homeDir = new File(UpgradeManagerConstants.rootDir).getCanonicalPath();

            if (!directory.getCanonicalPath().startsWith(homeDir)) {
                LOGGER.log(Level.SEVERE, "The destination creation path is vulnerable [ {0} ]", directory);
                return false;
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while validating the directory creation path ", e);
            return false;
        }
        // mkdirs also creates missing parents; permissions are set only on the innermost
        // directory, and only when it was created here.
        final boolean created = directory.mkdirs();
        if (created) {
            LOGGER.log(Level.INFO, "Configuring the folder permissions [ [ {0} ]  [ {1} ] [ {2} ] ] ", new Object[]{directory.setExecutable(true), directory.setReadable(true), directory.setWritable(true)});
        }
        LOGGER.log(Level.INFO, "The directory [ {0} ] creation status [ {1} ]", new Object[]{dir, created});
        return created;
    }

    /**
     * Walks the tree recursively and deletes files only; directories are emptied but stay in
     * place. A file whose canonical path is outside the product root is logged and left.
     */
    public void deleteFiles(final File dir) {
        try {
            LOGGER.log(Level.INFO, "Cleaning up the directory [ {0} ] ", dir.getAbsolutePath());
            final File[] files = dir.listFiles();
            String homeDir = new File(UpgradeManagerConstants.rootDir).getCanonicalPath();
            if (files != null) {
                for (final File file : files) {
                    if (file.isDirectory()) {
                        deleteFiles(file);
                    } else {
                        // Checked for every file, because a link inside the tree can resolve
                        // outside the product root.
                        if (file.getCanonicalPath().startsWith(homeDir)) {
                            boolean deleted = false;
                            int retryCount = 0;
                            // The retry count comes from max.upgrade.manager.folder.cleanup.limit,
                            // default 5; each failed delete is tried again straight away until the
                            // count is used up.
                            int maxRetryCount = Integer.parseInt(System.getProperty("max.upgrade.manager.folder.cleanup.limit", "5"));

                            while (!deleted && retryCount < maxRetryCount) {
                                LOGGER.log(Level.INFO, "Deleting the file [ {0} ] with retryCount [ {1} ]", new Object[]{file.getAbsolutePath(), retryCount});
                                if (file.delete()) {
                                    deleted = true;
                                } else {
                                    retryCount++;
                                }
                            }

                            if (!deleted) {
                                LOGGER.log(Level.WARNING, "Failed to delete the file [ {0} ] after {1} retries", new Object[]{file.getAbsolutePath(), maxRetryCount});
                            }
                        } else {
                            LOGGER.log(Level.SEVERE, "Skipping the file deletion [ {0} ] as it does not start with product home dir", file.getAbsolutePath());
                        }
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while deleting the files ", e);
        }
    }

    /**
     * Copies one file within the product root, replacing any file at the target. If the source or
     * destination resolves outside the root, it logs and returns without copying or throwing.
     */
    public void copyFiles(final String source, final String destination) throws Exception {
        String homeDir = new File(UpgradeManagerConstants.rootDir).getCanonicalPath();
        File sourceDirectory = new File(source);
        File destDirectory = new File(destination);
        // Both paths are compared in canonical form with the canonical root, as createDirs does.
        if (!destDirectory.getCanonicalPath().startsWith(homeDir)) {
            LOGGER.log(Level.SEVERE, "The destination path is vulnerable [ {0} ]", destDirectory);
            return;
        }
        if (!sourceDirectory.getCanonicalPath().startsWith(homeDir)) {
            LOGGER.log(Level.SEVERE, "The source path is vulnerable [ {0} ]", sourceDirectory);
            return;
        }
        String directoryPath = destDirectory.getAbsolutePath();
        // When the destination is already a file its parent is the directory to create; otherwise
        // the destination path itself is passed to createDirs.
        if (destDirectory.isFile()) {
            directoryPath = destDirectory.getParent();
        }
        LOGGER.log(Level.INFO, "Moving the file [ {0} ] to [ {1} ]. Creating destination directories if not exist[ {2} ]", new Object[]{source, destination, this.createDirs(directoryPath)});
        Files.copy(Paths.get(source), Paths.get(destination), StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Prepares and launches the external upgrade process, then ends this JVM. Jars are copied into
     * UM_DIR and the pack name recorded; on the primary of a failover pair the peer is queued to
     * start too. A command line of flags and an environment carrying NOC, database and SSL
     * settings are built, output goes to log files, and exit is scheduled. Any exception is logged
     * and rethrown.
     */
    public void startUpgrade(String ppmName, boolean isProbe, boolean isFOS, boolean isPrimaryUpgrade, boolean isSecondaryUpgradeStartup, Properties primaryServiceProps) throws Exception {
        try {
            LOGGER.log(Level.INFO, "Starting the upgrade ppmName [ {0} ] isProbe [ {1} ] isFOS [ {2} ] isPrimaryUpgrade [ {3} ] isSecondaryUpgradeStartup [ {4} ]", new Object[]{ppmName, isProbe, isFOS, isPrimaryUpgrade, isSecondaryUpgradeStartup});
            // Stays "localhost" unless this is a fresh failover start, in which case the peer's
            // cached HOSTURL is used.
            String peerUrl = "localhost";
            // Only a fresh primary start, not the secondary start-up, marks this server's PRIMARY
            // row as UPGRADE_WILL_BE_STARTED before copying begins.
            if (isPrimaryUpgrade && !isSecondaryUpgradeStartup) {
                updateUMDetails(getCurrentServerId(), "PRIMARY", UpgradeManagerConstants.UPGRADE_WILL_BE_STARTED, "", "");
            }
            // The upgrade tool and distribution jars are copied into UM_DIR/lib and
            // UM_DIR/classes, so the launched process reads copies kept outside the server's own
            // lib and classes folders.
            copyFiles(
                    FileConstants.LIB_DIR + File.separator + "ITOMUpgradeManager.jar",
                    UpgradeManagerConstants.UM_DIR + File.separator + "lib" + File.separator + "ITOMUpgradeManager.jar"
            );
            copyFiles(
                    FileConstants.CLASSES_DIR + File.separator + "OpManagerDistribution.jar",
                    UpgradeManagerConstants.UM_DIR + File.separator + "classes" + File.separator + "OpManagerDistribution.jar"
            );
            // The pack is copied to PATCH_DIR only on a fresh start; a secondary start-up is
            // called with a null ppmName.
            if (!isSecondaryUpgradeStartup) {
                copyFiles(UpgradeManagerConstants.UM_DIR + File.separator + ppmName,
                        FileConstants.PATCH_DIR + File.separator + ppmName);
            }

            // Failover starts also copy the bundled database driver jars into UM_DIR/lib next to
            // the upgrade tool jar.
            if (isFOS) {
                copyFiles(
                        FileConstants.LIB_DIR + File.separator + "postgresql-42.7.3.jar",
                        UpgradeManagerConstants.UM_DIR + File.separator + "lib" + File.separator + "postgresql-42.7.3.jar");

                copyFiles(
                        FileConstants.LIB_DIR + File.separator + "mssql-jdbc-12.2.0.jre8.jar",
                        UpgradeManagerConstants.UM_DIR + File.separator + "lib" + File.separator + "mssql-jdbc-12.2.0.jre8.jar");
                // The peer's URL comes from the failover cache for the peer mode; a missing entry
                // gives empty Properties, so getString yields "null".
                if (!isSecondaryUpgradeStartup) {
                    peerUrl = getString(getFosServerProperties(getCurrentServerId(), getPeerServerMode()).get("HOSTURL"));
                }
            }

            // INSDET_PATH is emptied and then holds the pack name written by writeBytes, which
            // keeps only the low byte of each character.
            if (!isSecondaryUpgradeStartup) {
                final File file = new File(UpgradeManagerConstants.INSDET_PATH);
                LOGGER.log(Level.INFO, "Deleting the older insdent.tmp [ {0} ]  and creating new file [ {1} ]", new Object[]{file.delete(), file.createNewFile()});
                try (FileOutputStream fos = new FileOutputStream(file);
                     DataOutputStream dos = new DataOutputStream(fos)) {
                    dos.writeBytes(ppmName);
                }
            }

            // Only the primary of a failover pair, on a fresh start, tells probes to skip failover
            // switching, queues START_UPGRADE for the peer, marks the STANDBY row, and sets the
            // tracker to -1.
            if (isFOS && isPrimaryUpgrade && !isSecondaryUpgradeStartup) {
                // Reaches probes only when this is a central failover server;
                // checkAndSetProbeFailoverSwitchSkip returns at once otherwise.
                checkAndSetProbeFailoverSwitchSkip(true);
                LOGGER.log(Level.INFO, "Going to send upgrade request to standby service");
                Properties properties = new Properties();
                properties.setProperty("subTaskCode", String.valueOf(UpgradeManagerConstants.FOS.START_UPGRADE));
                properties.setProperty("ppmFilename", ppmName);
                if (isProbe) {
                    LOGGER.log(Level.INFO, "Including the additional properties to send to standby");
                    properties.setProperty("nocServer", NOCServerCommAPI.getInstance().getNOCServerName());
                    properties.setProperty("nocPort", String.valueOf(NOCServerCommAPI.getInstance().getNOCServerPort()));
                    properties.setProperty("nocProtocol", NOCServerCommAPI.getInstance().getNOCProtocol());
                    properties.setProperty("regionID", NOCServerCommAPI.getInstance().getRegionID());
                    properties.setProperty("upgradeID", NOCServerCommAPI.getInstance().getAuthKey());
                    properties.setProperty("probeID", NmsUtil.getProbeKey());
                }
                // A probe adds its NOC connection details to the task, and the standby passes them
                // into its own environment in doFOSUpgradeAction's START_UPGRADE path.
                sendRequestToPeerServer(propertiesToString(properties));
                updateUMDetails(getCurrentServerId(), "STANDBY", UpgradeManagerConstants.UPGRADE_WILL_BE_STARTED, "webclient.upgrade.manager.primary.start.upgrade", "");
                // Sets CURRENT_STATUS of every tracker row to -1, or inserts a row if the table is
                // empty.
                checkAndUpdateFOTrackStatus(-1);
            }

            // Windows runs the batch file through cmd.exe /C; any other OS name runs the shell
            // script with sh. The flags after it go in name/value pairs.
            final List<String> commandToBeExecuted = new ArrayList<>();
            if (System.getProperty("os.name").toLowerCase().contains("win")) {
                commandToBeExecuted.add("cmd.exe");
                commandToBeExecuted.add("/C");
                commandToBeExecuted.add(UpgradeManagerConstants.WIN_UPGRADE_BAT);
            } else {
                commandToBeExecuted.add("sh");
                commandToBeExecuted.add(UpgradeManagerConstants.LIN_UPGRADE_SH);
            }
            commandToBeExecuted.add("-localPort");
            commandToBeExecuted.add(NmsUtil.getWebServerPort());
            commandToBeExecuted.add("-isSSLEnabled");
            commandToBeExecuted.add(String.valueOf(OpmStartupUtil.getInstance().isHttpsEnabled()));
            commandToBeExecuted.add("-isProbe");
            commandToBeExecuted.add(String.valueOf(isProbe));
            commandToBeExecuted.add("-isFailover");
            if (isFOS) {
                commandToBeExecuted.add("true");
            } else {
                commandToBeExecuted.add("false");
            }
            commandToBeExecuted.add("-isMickeyFO");
            commandToBeExecuted.add(String.valueOf(ITOMFosUtil.getInstance().isMickeyFosEnabled()));
            commandToBeExecuted.add("-isAPMUpgrade");
            commandToBeExecuted.add(String.valueOf(AppManagerUpgradeUtil.getInstance().isAPMPluginUpgrade()));
            commandToBeExecuted.add("-isPrimaryUpgrade");
            commandToBeExecuted.add(String.valueOf(isPrimaryUpgrade));
            commandToBeExecuted.add("-peerUrl");
            commandToBeExecuted.add(peerUrl);
            commandToBeExecuted.add("-isQPPMUpgrade");
            commandToBeExecuted.add(String.valueOf(QPPMUpgradeUtil.getInstance().isQPPMUpgrade(getStoredPPMProps())));
            commandToBeExecuted.add("-isSecondaryUpgradeStartup");
            commandToBeExecuted.add(String.valueOf(isSecondaryUpgradeStartup));
            LOGGER.log(Level.INFO, "Command to be executed is to start upgrade [ {0} ]", commandToBeExecuted);

            final ProcessBuilder probuilder = new ProcessBuilder(commandToBeExecuted);

            Map<String, String> env = probuilder.environment();
            // Environment entries are passed to the child process only; this JVM's own environment
            // is not changed.
            env.put("isSmartUpgrade", "true");

            env.put("isFIPSModeEnabled", String.valueOf(OpmCommonUtil.isFIPSModeEnabled()));
            env.put("isNCMEE", String.valueOf(NmsUtil.isNCMEE));
            // A probe's NOC values come from the primary's request when this is the standby of a
            // pair, are blank on secondary start-up, and otherwise come from this server's current
            // NOC link.
            if (isProbe) {
                if (isFOS && !isPrimaryUpgrade && primaryServiceProps != null) {
                    LOGGER.log(Level.INFO, "Configuring the additional server details obtained from primary service");
                    env.put("nocServer", primaryServiceProps.getProperty("nocServer"));
                    env.put("nocPort", primaryServiceProps.getProperty("nocPort"));
                    env.put("nocProtocol", primaryServiceProps.getProperty("nocProtocol"));
                    env.put("regionID", primaryServiceProps.getProperty("regionID"));
                    env.put("authKey", primaryServiceProps.getProperty("upgradeID"));
                    env.put("probeID", primaryServiceProps.getProperty("probeID"));
                } else {
                    env.put("nocServer", isSecondaryUpgradeStartup ? "" : NOCServerCommAPI.getInstance().getNOCServerName());
                    env.put("nocPort", isSecondaryUpgradeStartup ? "" : String.valueOf(NOCServerCommAPI.getInstance().getNOCServerPort()));
                    env.put("nocProtocol", isSecondaryUpgradeStartup ? "" : NOCServerCommAPI.getInstance().getNOCProtocol());
                    env.put("regionID", isSecondaryUpgradeStartup ? "" : NOCServerCommAPI.getInstance().getRegionID());
                    env.put("authKey", isSecondaryUpgradeStartup ? "" : NOCServerCommAPI.getInstance().getAuthKey());
                    env.put("probeID", isSecondaryUpgradeStartup ? "" : NmsUtil.getProbeKey());
                }
                // EEProxyServerUtil also adds its proxy settings to the child's environment map;
                // only probes get them.
                EEProxyServerUtil.getInstance().setProxyPropsInJVM(env);
            }
            // Failover starts pass the database driver, URL and credentials read from the database
            // parameters file; null values become empty strings.
            if (isFOS) {
                DBParamsParser dbParamsParser = DBParamsParser.getInstance(new File(FileConstants.DBPARAMS_CONF));
                String userName = dbParamsParser.getUserName() == null ? "" : dbParamsParser.getUserName();
                String password = dbParamsParser.getPassword() == null ? "" : dbParamsParser.getPassword();
                String driverName = dbParamsParser.getDriverName() == null ? "" : dbParamsParser.getDriverName();
                String url = dbParamsParser.getURL() == null ? "" : dbParamsParser.getURL();

                env.put("driverName", driverName);
                env.put("url", url);
                env.put("userName", userName);
                env.put("password", password);
            }
            // The two lists pair by index: a JVM SSL property that is set is exported under the
            // name at the same position, so both lists must stay aligned.
            List<String> sslValues = Arrays.asList("javax.net.ssl.trustStore", "javax.net.ssl.keyStore", "javax.net.ssl.trustStorePassword", "javax.net.ssl.keyStorePassword", "https.protocols");
            List<String> sslNaming = Arrays.asList("SSL_TRUSTSTORE", "SSL_KEYSTORE", "SSL_TRUSTSTORE_PASSWORD", "SSL_KEYSTORE_PASSWORD", "HTTPS_PROTOCOL");

            for (int i = 0; i < sslValues.size(); i++) {
                if (System.getProperty(sslValues.get(i)) != null) {
                    env.put(sslNaming.get(i), System.getProperty(sslValues.get(i)));
                }
            }


            // Runs from the product root; old log and error files are deleted first so each holds
            // only this run's output.
            probuilder.directory(new File(PureUtils.rootDir));
            File logFile = new File(UpgradeManagerConstants.UM_LOGS_DIR + File.separator + "upgradeController.log");
            File errFile = new File(UpgradeManagerConstants.UM_LOGS_DIR + File.separator + "upgradeController.err");
            if (logFile.exists()) {
                logFile.delete();
            }
            if (errFile.exists()) {
                errFile.delete();
            }
            createDirs(UpgradeManagerConstants.UM_LOGS_DIR);
            probuilder.redirectOutput(logFile);
            probuilder.redirectError(errFile);
            // The process is started and not waited on; its output goes to the two files.
            probuilder.start();
            // A secondary start-up waits one second and exits at once. Otherwise exit is scheduled
            // five seconds later on a new single-thread executor, so this call returns to its
            // caller first.
            if (isSecondaryUpgradeStartup) {
                Thread.sleep(1000);
                LOGGER.log(Level.INFO, "Invoking the immediate shutdown");
                System.exit(0);
            } else {
                ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
                executor.schedule(() -> {
                    System.exit(0);
                }, 5, TimeUnit.SECONDS);
            }
        } catch (final Exception e) {
            LOGGER.log(Level.SEVERE, "Error occurred while initiating the upgrade manager", e);
            // Callers see the original exception after it has been logged.
            throw e;
        }
    }

	/**
	 * Returns distinct probe IDs as Long from EEUpgradeDetails. A probeID of 0 means no probe
	 * filter; a null status array means no status filter; both are combined when given. A query
	 * error is logged and returns the IDs gathered so far, possibly none.
	 */
	public List getProbeInfo(long probeID, Object[] status) {
		List serverList = new ArrayList();
		SelectQuery sq = new SelectQueryImpl(new Table("EEUpgradeDetails"));
		sq.addSelectColumn(new Column("EEUpgradeDetails", "*"));
        boolean isCriteriaAdded = false;
		// A probe filter on PROBEID; the status filter below is added to it with and() when both
		// are present.
		if(probeID != 0) {
	        Criteria probeIDCriteria = new Criteria(new Column("EEUpgradeDetails", "PROBEID"), probeID, 0);
	        sq.setCriteria(probeIDCriteria);
	        isCriteriaAdded = true;
		}
		if(status != null) {
			Criteria statusCriteria = new Criteria(new Column("EEUpgradeDetails", "STATUS"), status, 8);
			if(isCriteriaAdded) {
				sq.setCriteria(sq.getCriteria().and(statusCriteria));
			} else {
			sq.setCriteria(statusCriteria);
			}
		}
		LOGGER.log(Level.INFO, "Going to execute query [ {0} ]", sq);
		try (DataSet ds = RelationalAPI.getInstance().executeQuery(sq, NmsUtil.relapi.getConnection())) {
			while (ds.next()) {
				long probeId = getLong(ds.getValue("PROBEID"));
				// One ID per probe, even when it has both a PRIMARY and a STANDBY row.
				if (!serverList.contains(probeId)) {
					serverList.add(probeId);
				}
			}
		} catch (final Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while fetching probe info data", e);
		}
		LOGGER.log(Level.INFO, "Returning the server details [ {0} ]", serverList);
		return serverList;
	}
	
	public void updateStatus(int status, String desc) {
		updateStatus(null, status, desc);
	}
	
	/**
	 * On a server with role 2, the given name is replaced with this server's region ID and its own
	 * mode; otherwise the mode stays null, so updateUMDetails updates every row of that probe ID.
	 */
	public void updateStatus(String probeName, int status, String desc) {
		String serverMode = null;
		if(NmsUtil.getServerRole() == 2) {
			probeName = NOCServerCommAPI.getInstance().getRegionID();
			serverMode = getCurrentServerMode();
		}
		updateStatus(probeName, serverMode, status, desc);
	}
	
	public void updateStatus(String probeName, String serverMode,int status, String desc) {
		updateUMDetails(probeName, serverMode,status, desc, "");
	}
	
	/**
	 * The UI payload is the converted Properties under the single key
	 * opm_ShowEnterpriseUpgradeStatus.
	 */
	private String getJsonObjectString(Properties probeStatus) throws Exception {
		JSONObject dataObj = DistributedNocUtil.getInstance().propertiesToJSONObject(probeStatus);
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("opm_ShowEnterpriseUpgradeStatus", dataObj);
		return jsonObject.toString();
	}
	
	/**
	 * Returns the user's stored LANGUAGE, or "en_US" when the lookup throws, including when no row
	 * exists; a row with a null LANGUAGE returns null.
	 */
	private String getUserLanguage(String userID) {
		String lang = "en_US";
		try
		{
			Criteria criteria = new Criteria(new Column("USERWEBCLIENTSTATEPROPS","USERID"),userID , 0);
			DataObject obj = DataAccess.get("USERWEBCLIENTSTATEPROPS", criteria);
			if (obj != null) {
				Row row = obj.getRow("USERWEBCLIENTSTATEPROPS");
				lang =  (String)row.get("LANGUAGE");
			} 		
		}
		catch (Exception ex)
		{
			LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.getUserLanguage() :: Exception while getting the user language ", ex);
		}
		return lang;
	}
	
	/**
	 * Localizes a key for one locale; an empty or null key is first replaced with the key for the
	 * status. A locale's bundle is loaded once and cached. If the key is not in the bundle, or the
	 * bundle file cannot be loaded, the key itself is returned.
	 */
	private String getNMSResourceBundleValue(String key, String locale, int status, String probeName) {
		LOGGER.log(Level.INFO, "UpgradeManagerUtil.getNMSResourceBundleValue() :: key [ {0} ] locale [ {1} ]", new Object[] {key,locale});
		String value =key;
		// Example: key "" with DEFAULT becomes
		// "webclient.upgrade.manager.service.has.been.installed" before lookup.
		value = value == null || value.isEmpty() ? getNmsKey(status, probeName) : value;
		try {
			// Bundles are loaded lazily per locale and cached
			if(!resourceBundleMap.containsKey(locale))
			{
				String fileName = FileConstants.HTML_DIR + "EnglishToNative_"+ locale + ".properties";

				try (InputStream inputStream = new FileInputStream(new File(fileName).getAbsolutePath())) {
					resourceBundleMap.put(locale, new PropertyResourceBundle(inputStream));
				}
				catch(Exception e)
				{
					LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.getNMSResourceBundleValue() ::"
							+ " Exception while updating the resource bundle map ", e);
				}
			}
			// If loading failed, the map has no entry, get returns null, and the general catch
			// leaves value as the unlocalized key.
			value = resourceBundleMap.get(locale).getString(value);
		} catch (MissingResourceException e) {
			LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.getNMSResourceBundleValue() :: The key {0} does not exist in I18N resource", value);
		}catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.getNMSResourceBundleValue() :: Exception while getting value for the key ", e);
		}
		LOGGER.log(Level.INFO, "UpgradeManagerUtil.getNMSResourceBundleValue() :: The I18Ned value to be sent is :: {0}", new Object[] { locale });
		return value;
	}
	
	/**
	 * Sends status only from an active server that is not a probe. A row carrying STATUS, with an
	 * id other than -2, is localized once per session before sending; any other call broadcasts
	 * probeStatus unchanged to every connected session.
	 */
	public void sendStatusToUI(Properties serverProps, Properties probeStatus, long id) {
		try {
			LOGGER.log(Level.INFO, "Sending the status to UI serverProps [ {0} ] probeStatus [ {1} ] id [ {2} ]", new Object[] { serverProps, probeStatus, id } );
			// isServerActive is true for non-failover servers, so a standalone server always
			// sends; a passive failover node sends nothing.
			if(isServerActive(getCurrentServerMode()) && !NmsUtil.isProbe) {
				// sendCurrentPPMStatus passes -2 with null row details, so it always takes the
				// broadcast branch.
				if(serverProps != null  && id != -2 && serverProps.containsKey("STATUS")) {
					// Each session gets the description localized to its user's language
					for(Session session: PNSProvider.getAllSessions().values()) {
						// Fresh copies per session, so one user's localized description does not
						// carry over into the next session's payload.
						Properties updatedServerProps = new Properties();
						updatedServerProps.putAll(serverProps);
						Properties updatedProbeStatus = new Properties();
						updatedProbeStatus.putAll(probeStatus);
						HttpSession httpSession = (HttpSession)session.getUserProperties().get("httpSession");
			            String sessionUserId = (String)httpSession.getAttribute("userId");
			            // The session's HttpSession, stored under "httpSession", supplies the user
			            // whose stored language picks the bundle.
			            String sessionUserLocale = getUserLanguage(sessionUserId);
			            String originalDescription = getString(updatedServerProps.get("ORIGINALDESCRIPTION"));
			            int status = getInt(updatedServerProps.get("STATUS"));
			            String probeName = getString(updatedServerProps.get("PROBENAME"));
			            String description = getNMSResourceBundleValue(originalDescription,sessionUserLocale, status, probeName);
			            updatedServerProps.put("DESCRIPTION", description);
			            // The row goes under the numeric id key, after getClient renames its keys
			            // and applies WebSocket-specific descriptions; an empty locale falls back
			            // to en_US.
			            updatedProbeStatus.put(id, getClient(updatedServerProps, sessionUserLocale != null && !sessionUserLocale.isEmpty() ? sessionUserLocale : "en_US", true));
			            String jsonObjectString = getJsonObjectString(updatedProbeStatus);
						LOGGER.log(Level.INFO, "Sending the status to session client via websocket [ {0} ] sessionUserLocale [ {1} ]", new Object[] { jsonObjectString, sessionUserLocale });
			            PNSProvider.sendToSession(session, jsonObjectString);
					}
				}else {
					String jsonObjectString = getJsonObjectString(probeStatus);
				    LOGGER.log(Level.INFO, "Sending the status to client via websocket [ {0} ]", jsonObjectString);
					PNSProvider.sendToAllConnectedSessions(jsonObjectString);
				}
			}else
			{
				LOGGER.log(Level.SEVERE, "Either the current service is not active or request is from probe. Hence not going to send status to webclient");
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while sending the status to client via websocket ",e);
		}
	}
	
	/**
	 * Next task ID is MAX(ID)+1. An empty table gives SQL NULL, which getInt reads as 0, so the
	 * first ID is 1; a query error also gives 1.
	 */
	private int getFOUpgradeTaskUniqueID() {
		int id = 0;
		String sql = "SELECT MAX(ID) AS MaxId FROM FOUpgradeTaskDetails;";
		try (PreparedStatement ps = NmsUtil.relapi.getConnection().prepareStatement(sql); ResultSet resultSet = ps.executeQuery()){
			if(resultSet.next()) {
				id = resultSet.getInt("MaxId");
			}
		}catch(Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while fetching previous unique id from FOUpgradeTaskDetails ",e);
		}									
		id = id + 1;
		LOGGER.log(Level.INFO, "Sending the unique ID as [ {0} ]",id);
		return id;
	}

	
	/**
	 * Queues a task for the peer as a row whose REQUESTTO is the peer mode. Nothing is queued on a
	 * non-failover server, or when a probe's cached peer row says DOWN.
	 */
	private void sendRequestToPeerServer(String params) {
		boolean isFosService = isFosService();
		boolean isServiceDown = false;
		try {
			// Only a probe checks the peer: it reloads the failover cache first so the
			// SERVERSTATUS it reads is current.
			if(NmsUtil.isProbe) {
				updateFailoverPropertiesCache();
				isServiceDown = getString(getFosServerProperties(getCurrentServerId(), getPeerServerMode()).get("SERVERSTATUS")).equals("DOWN");
			}
		}catch(Exception e) {
			LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.sendRequestToPeerServer() :: Exception occurred while checking peer server down status ", e);
		}
		LOGGER.log(Level.INFO, "Going to send request to peer server :: fosDetails [ {0} ] toServerType [ {1} ] params [ {2} ] isServiceDown [ {3} ]",  new Object[] {isFosService, getPeerServerMode(), params, isServiceDown});
		if(isFosService && !isServiceDown) {
			try {
				String sql = "INSERT INTO FOUpgradeTaskDetails (ID, REQUESTTIME, REQUESTPARAMS, REQUESTTO) VALUES (?, ?, ?, ?);";
				try(PreparedStatement statement = NmsUtil.relapi.getConnection().prepareStatement(sql);){
					// The ID is computed in a separate query just before the insert.
					statement.setInt(1, getFOUpgradeTaskUniqueID());
					statement.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
					statement.setString(3, params);
					statement.setString(4, getPeerServerMode());
					statement.executeUpdate();
				} catch(Exception e) {
					LOGGER.log(Level.SEVERE, "Exception while sending the status to active server ", e);
				}
			}catch(Exception e) {
				LOGGER.log(Level.SEVERE, "Exception occurred while sending the request to peer server ", e);
			}
		}		
	}

	
	public void setStopFosListener() {
		LOGGER.log(Level.INFO, "Going to stop the fos listener as the server has been started completely");
		stopFosListener.set(true);
	}
	
	/**
	 * Starts a thread that runs until setStopFosListener is called.
	 */
	public void fosUpgradeTaskListener() {
		// Polls the task table for requests addressed to this server mode until stopped
		new Thread(new Runnable() {

			@Override
			public void run() {
				LOGGER.log(Level.INFO, "Initializing the fos smart upgrade listener for current server mode [ {0} ]", getCurrentServerMode());
				try {

					// Each pass runs the tasks addressed to this server's mode, oldest first, and
					// deletes each one after it returns. doFOSUpgradeAction catches its own
					// errors, so a task that fails is still deleted and not retried.
					while (!stopFosListener.get()) {
						ResultSet rs = null;
						try {
							String sql = "SELECT * FROM FOUpgradeTaskDetails WHERE REQUESTTO = ? ORDER BY REQUESTTIME ASC";
							try (PreparedStatement stmt = NmsUtil.relapi.getConnection().prepareStatement(sql)) {
								stmt.setString(1, getCurrentServerMode());
								rs = stmt.executeQuery();
								while (rs.next()) {
									String requestParams = rs.getString("REQUESTPARAMS");
									long id = rs.getLong("ID");
									// The stored text is parsed back into Properties, the reverse
									// of propertiesToString in sendRequestToPeerServer.
									doFOSUpgradeAction(stringToProperties(requestParams), id);
									LOGGER.log(Level.INFO, "deleting the action performed id [ {0} ]", deleteRecord(id));
								}
							}
						} catch (Exception e) {
							LOGGER.log(Level.SEVERE,"Exception occurred while performing failover smart update actions ", e);
						} finally {
							try {
								if (rs != null) {
									rs.close();
								}
							} catch (Exception e) {
								LOGGER.log(Level.SEVERE, "Exception occurred while closing the result set", e);
							}
						}
						try {
							// Sleep between passes in seconds, from
							// fos.upgrade.listener.pooling.time (default 5); a non-numeric value
							// throws, is logged, and the next pass starts without waiting.
							Thread.sleep(Integer.parseInt(System.getProperty("fos.upgrade.listener.pooling.time","5")) * 1000L);
						} catch (Exception e) {
							LOGGER.log(Level.SEVERE, "Exception occurred while performing thread sleep", e);
						}
					}
				} catch (Exception e) {
					LOGGER.log(Level.SEVERE, "Exception occurred while listening for fos upgrade status", e);
				}
			}
		}).start();
	}
    
    /**
     * True when at least one row with that ID was removed; errors return false.
     */
    private boolean deleteRecord(long idToDelete) {
    	    LOGGER.log(Level.INFO, "Going to delete the record ID [ {0} ]",idToDelete);
    	    String sql = "DELETE FROM FOUpgradeTaskDetails WHERE ID = ?";

    	    try (PreparedStatement stmt = NmsUtil.relapi.getConnection().prepareStatement(sql)) {
    	        stmt.setLong(1, idToDelete);
    	        int rowsAffected = stmt.executeUpdate();
    	        return rowsAffected > 0;
    	    } catch (Exception e) {
    	    	LOGGER.log(Level.SEVERE, "Exception occurred while deleting the action performed ID ", e);
    	        return false;
    	    }
    }
    
    /**
     * MIN or MAX of BUILD_NUMBER over probe rows only (PROBEID != -1), cut to int. With no probe
     * rows the aggregate is SQL NULL, which getLong reads as 0; a query error returns -1.
     */
    public int getProbeBuild(boolean isMax) {
        int probeBuildNumber = -1;
        
        String condition ="MIN";
        String query = "";
        
        if (isMax) { 
        	condition ="MAX";
        }
        
        query = "SELECT " + condition + "(BUILD_NUMBER) AS build_number FROM " + "EEUpgradeDetails" + " where PROBEID != -1;";

        try (PreparedStatement ps = NmsUtil.relapi.getConnection().prepareStatement(query); ) {
        	try (ResultSet rs = ps.executeQuery();) {
        		if (rs.next()) {
        			probeBuildNumber = (int) rs.getLong("build_number");
        		}
        	}
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while getting probe build number", e);
        }
        LOGGER.log(Level.INFO, "Returning the probe build number [ {0} ]",probeBuildNumber);
        return probeBuildNumber;
    }
    
    /**
     * Builds the manual-placement message: the stored pack name, the download path of the probe's
     * PPMProvider, and the host of its row waiting for placement, formatted in that order. Any
     * piece not found stays empty. A WebSocket request with a locale uses that locale's bundle;
     * otherwise the default text is used.
     */
    private String getDescriptionForDownloadStop(String probeName, boolean isRequestFromWebSocket, String locale) {
    	String hostName = "";
    	String ppmName = "";
    	String path="";
    	try {
        	ppmName = getStoredPPMProps().getProperty("PPM_NAME", "");
        	// Only a row already in PPM_FILE_YET_TO_BE_PLACED for this probe name supplies the
        	// host name.
        	String query = "SELECT HOSTNAME FROM EEUPGRADEDETAILS WHERE STATUS = ? AND PROBENAME = ?";
        	try(PreparedStatement ps = NmsUtil.relapi.getConnection().prepareStatement(query)){
        		ps.setInt(1, UpgradeManagerConstants.PPM_FILE_YET_TO_BE_PLACED);
        		ps.setString(2, probeName);
        		try(ResultSet rs = ps.executeQuery()){
        			if(rs.next()) {
        				hostName = rs.getString("HOSTNAME");
        			}
        		}
        	}
        	// Last: once the probe's download session has closed there is no provider, and its
        	// download path stays empty.
    		PPMProvider centralPPMHandler= PPMProvider.probeHandlers.get(OpmeeHandler.getInstance().getProbeIDForProbeName(probeName));
    		path=centralPPMHandler.getDownloadPath();
    	}catch(Exception e) {
    		LOGGER.log(Level.SEVERE, "Exception occurred while getting the download stop description ", e);
    	}
    	String message = NmsUtil.GetString("webclient.upgrade.manager.manual.ppm.file.placement"); 
    	if (isRequestFromWebSocket && locale!=null && !locale.isEmpty()) {
    		 message = getNMSResourceBundleValue("webclient.upgrade.manager.manual.ppm.file.placement", locale,UpgradeManagerConstants.PPM_FILE_YET_TO_BE_PLACED,"" );
    	}
    	
    		// The three values fill the message's placeholders by position, so the bundle text
    		// sets where the name, path and host appear.
    		message = MessageFormat.format(message, ppmName, path, hostName);
    	
    	LOGGER.log(Level.INFO, "The constructed ppm download message is [ {0} ]",message);
    	return message;
    }
    
    /**
     * The description is the localized text for the key getNmsKey picks for the status.
     */
    public String getDescription(int status, String probeName) {
		LOGGER.log(Level.INFO, "Going to get description for status [ {0} ] probeName [ {1} ]", new Object[] { status, probeName });
		String desc = "";
		String failedLogLoc = FileConstants.SUPPORT_DIR + File.separator + probeName + "_failed.zip";
		new File(failedLogLoc);
		desc = NmsUtil.GetString(getNmsKey(status, probeName));
		return desc;
	}

    /**
     * Maps each status constant to a resource key; a status not listed returns "".
     */
    private String getNmsKey(int status, String probeName) {
        String desc = "";
        switch (status) {
            case UpgradeManagerConstants.DEFAULT:
                desc = "webclient.upgrade.manager.service.has.been.installed";
                break;
            case UpgradeManagerConstants.PPM_DOWNLOAD_FAILED:
                desc = "webclient.upgrade.manager.service.pack.download.failed";
                break;
            case UpgradeManagerConstants.PARTIALLY_COMPLETED:
                desc = "webclient.upgrade.manager.probe.download.partialcompleted";
                break;
            case UpgradeManagerConstants.HEALTH_CHECK_FAILURE:
                desc = "webclient.upgrade.manager.health.check.failed";
                break;
            case UpgradeManagerConstants.HEALTH_CHECK_TIMED_OUT:
                desc = "webclient.upgrade.manager.health.check.timeout";
                break;
            case UpgradeManagerConstants.HEALTH_CHECK_RESTART_REQUIRED:
                desc = "webclient.upgrade.manager.health.check.restart.required";
                break;
            case UpgradeManagerConstants.COMMUNICATION_LOST:
                desc = "webclient.upgrade.manager.probedown";
                break;
            case UpgradeManagerConstants.YET_TO_SEND_DOWNLOAD_REQUEST:
                desc = "webclient.upgrade.manager.probe.download.request.yet.to.sent";
                break;
            case UpgradeManagerConstants.DOWNLOAD_IN_PROGRESS:
                desc = "webclient.upgrade.manager.probe.ppm.download.inprogress";
                break;
            case UpgradeManagerConstants.PPM_FILE_YET_TO_BE_PLACED:
                // This case returns a message already formatted for the probe, not a key.
                desc = getDescriptionForDownloadStop(probeName,false,"");
                break;
            case UpgradeManagerConstants.REQUEST_RECEIVED:
                desc = "webclient.upgrade.manager.probe.ppm.download.request.received";
                break;
            case UpgradeManagerConstants.DOWNLOAD_REQUEST_SEND:
                desc = "webclient.upgrade.manager.probe.ppm.download.request.sent";
                break;
            case UpgradeManagerConstants.PPM_FILE_PLACED:
                desc = "webclient.upgrade.manager.ppm.file.placed";
                break;
            case UpgradeManagerConstants.DOWNLOAD_COMPLETED:
                desc = "webclient.upgrade.manager.probe.download.completed";
                break;
            case UpgradeManagerConstants.HEALTH_CHECK_IN_PROGRESS:
                desc = "webclient.upgrade.manager.health.check.about.to.start";
                break;
            case UpgradeManagerConstants.HEALTH_CHECK_RESTARTING:
                desc = "webclient.upgrade.manager.health.check.restarting";
                break;
            case UpgradeManagerConstants.HEALTH_CHECK_SUCCESS:
                desc = "webclient.upgrade.manager.health.check.success";
                break;
            case UpgradeManagerConstants.UPGRADE_FAILED:
                desc = "webclient.upgrade.manager.probe.upgrade.failed";
                break;
            case UpgradeManagerConstants.SAME_VERSION:
                desc = "webclient.upgrade.manager.sameVersion";
                break;
            case UpgradeManagerConstants.UPGRADE_WILL_BE_STARTED:
                desc = "webclient.upgrade.manager.upgrade.is.about.to.start";
                break;
            case UpgradeManagerConstants.UPGRADE_IN_PROGRESS:
                desc = "webclient.upgrade.manager.upgrade.is.in.progress";
                break;
            case UpgradeManagerConstants.UPGRADE_SUCCESS:
                desc = "webclient.upgrade.manager.upgradeSuccess";
                break;
        }
        LOGGER.log(Level.INFO, "Returning the description as [ {0} ]", desc);
        return desc;
    }


    /**
     * Resets the upgrade state. The reset flag is set first, so status updates in the download and
     * health-check range are dropped until postUploadPPMProcess clears it. Then it stops probe
     * downloads, the health check and the local pack files, tells the peer, and sets every row to
     * DEFAULT.
     */
    public void resetUpgradeStatus() {
        isResetInProgress.set(true);
        try {
            LOGGER.log(Level.INFO, "Going to reset the upgrade manager status [ {0} ]", isResetInProgress.get());
            // On a server with role 1, stop requests go to every probe on a separate thread, so
            // the local cleanup below does not wait for them.
            if (1 == NmsUtil.getServerRole()) {
                Runnable r = () -> stopPPMDownloadInAllProbes();
                Thread stopPPMThread = new Thread(r);
                stopPPMThread.start();
            }
            HealthCheckService.getInstance().shutdownHealthCheckExecutor(false);
            // Only files are removed; the UM_DIR and plug-in pack directories stay, empty.
            deleteFiles(new File(UpgradeManagerConstants.UM_DIR));
            deleteFiles(new File(AppManagerUpgradeUtil.Constants.APM_PPM_DIR));
            // The peer gets a RESET_SUM_STATUS task after older queued tasks are removed.
            sendResetStatusToStandby();
            updateUMDetails(-2L, null, UpgradeManagerConstants.DEFAULT, "", "");	//Resetting server status
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while resetting the SUM status", e);
        }
        LOGGER.log(Level.INFO, "The upgrade manager status has been restored [ {0} ]", isResetInProgress.get());
    }

    public void sendResetStatusToStandby() {
        // Queued tasks are removed first, so the peer does not later run a stale start or
        // health-check task after the reset.
        cleanupOldFOSRequest();
        Properties properties = new Properties();
        properties.setProperty("subTaskCode", String.valueOf(UpgradeManagerConstants.FOS.RESET_SUM_STATUS));
        sendRequestToPeerServer(propertiesToString(properties));
    }

    private void cleanupOldFOSRequest() {
        try {
            // Operator 1 selects every row whose ID differs from -1.
            Criteria condition = new Criteria(new Column("FOUpgradeTaskDetails", "ID"), -1, 1);
            DataAccess.delete(condition);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while cleaning old fos upgrade action requests", e);
        }
    }

    /**
     * Sends a full-cleanup stop to each known probe in turn; the first exception ends the loop for
     * the remaining probes.
     */
    private void stopPPMDownloadInAllProbes() {
        try {
            List probeNames = OpmeeHandler.getInstance().getAllProbeNames();
            for(Object probeName : probeNames){
                stopPPMDownloadInProbe((String)probeName, true);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while sending stop PPM request to all probes", e);
        }
    }

    /**
     * A partial stop (doCompleteCleanup false) first marks the probe's PRIMARY row as waiting for
     * manual placement. Then the probe name and cleanup flag go to the probe as notification 574
     * over its session.
     */
    public void stopPPMDownloadInProbe(String probeName, boolean doCompleteCleanup) {
        try {
            LOGGER.log(Level.INFO, "Going to invoke stop PPM for probeName [ {0} ] :: doCompleteCleanup [ {1} ]", new Object[]{probeName, doCompleteCleanup});
            if (false == doCompleteCleanup) {
                updateStatus(probeName, "PRIMARY", UpgradeManagerConstants.PPM_FILE_YET_TO_BE_PLACED, ""); //No I18N
            }
            Properties properties = new Properties();
            properties.setProperty("doCompleteCleanup", String.valueOf(doCompleteCleanup)); //No I18N
            properties.setProperty("probeName", probeName);											//No I18N
            com.me.opmanager.extranet.remote.communication.fw.DataObject dataObject = DataObjectUtil.getDataObject(properties);
            dataObject.setNotificationType(574);
            properties = new Properties();
            properties.put("operation", "add"); //No I18N
            dataObject.setUserProperties(properties);
            // The session is looked up by probe name; if no session exists the call throws, which
            // is logged, and no request is sent.
            SPPNOCHandler.getInstance().getSession(probeName).sendDataToPeer(dataObject, 574, true);
            LOGGER.log(Level.INFO, "PPM download request has been sent successfully for [ {0} ] with ID [ {1} ]", new Object[]{probeName, 574});
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while sending stop PPM request", e);
        }
    }

    /**
     * Reads UPGRADESKIPENABLED from the first row of the probe's ID; no row, or any error, gives
     * false.
     */
    public boolean isUpgradeSkipEnabledForProbe(String probeName) {
        LOGGER.log(Level.INFO, "Going to check upgrade skip status for probe name [ {0} ]", probeName);
        boolean isUpgradeSkipEnabledForProbe = false;
        try {
            long probeID = OpmeeHandler.getInstance().getProbeIDForProbeName(probeName);
            LOGGER.log(Level.INFO, "ProbeID to check for upgrade skip [ {0} ]", probeID);
            SelectQuery statusSelectQuery = new SelectQueryImpl(new Table("EEUpgradeDetails"));
            statusSelectQuery.addSelectColumn(new Column("EEUpgradeDetails", "*"));
            statusSelectQuery.setCriteria(new Criteria(new Column("EEUpgradeDetails", "PROBEID"), probeID, 0));
            DataObject statusDataObject = DataAccess.get(statusSelectQuery);
            Iterator<Row> statusRows = statusDataObject.getRows("EEUpgradeDetails");
            LOGGER.log(Level.INFO, "UpgradeManagerUtil.getMasterStatus() :: statusRows [ {0} ]", statusRows);
            if (statusRows.hasNext()) {
                Row row = statusRows.next();
                isUpgradeSkipEnabledForProbe = Boolean.parseBoolean(String.valueOf(row.get("UPGRADESKIPENABLED")));
                LOGGER.log(Level.INFO, "UpgradeManagerUtil.isUpgradeSkipEnabledForProbe() :: isUpgradeSkipEnabledForProbe [ {0} ]", isUpgradeSkipEnabledForProbe);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while checking for upgrade skip ", e);
        }
        return isUpgradeSkipEnabledForProbe;
    }

    /**
     * Sets UPGRADESKIPENABLED on every row of the probe ID, both PRIMARY and STANDBY.
     */
    private void updateUpgradeSkipForProbe(long probeID, boolean isUpgradeSkipEnabled) {
        try {
            LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.updateUpgradeSkipForProbe() :: Updating the upgrade skip for probe [ {0} ] isUpgradeSkipEnabled [ {1} ]", new Object[]{probeID, isUpgradeSkipEnabled});
            UpdateQuery updQuery = new UpdateQueryImpl("EEUpgradeDetails");
            updQuery.setUpdateColumn("UPGRADESKIPENABLED", isUpgradeSkipEnabled);
            updQuery.setCriteria(new Criteria(new Column("EEUpgradeDetails", "PROBEID"), getLong(probeID), 0) );
            LOGGER.log(Level.INFO, "UpgradeManagerUtil.updateUpgradeSkipForProbe() :: updQuery :: {0}", updQuery);
            DataAccess.update(updQuery);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.updateUpgradeSkipForProbe() :: Exception occurred while updating probe upgrade status ", e);
        }
    }

    /**
     * Takes a comma-separated ID list such as "12,15". Each ID is marked as skipped and its status
     * reset to DEFAULT with the skip description. A bad ID is logged and skipped, and the names
     * collected, possibly none, go to the audit log.
     */
    public void updateProbeUpgradeStatus(String skipForProbeID) {
        try {
            LOGGER.log(Level.INFO, "UpgradeManagerUtil.updateProbeUpgradeStatus() :: Probe upgrade skip list : {0} ", skipForProbeID);
            List<String> probeNamesToBeSkipped = new ArrayList<>();
            if (skipForProbeID != null && !skipForProbeID.isEmpty()) {
                // Parts are not trimmed, so "12, 15" fails to parse " 15" and that probe is
                // skipped.
                String[] probeIDs = skipForProbeID.split(",");
                for (String probeID : probeIDs) {
                    try {
                        long probeId = getLong(probeID);
                        updateUpgradeSkipForProbe(probeId, true);
                        probeNamesToBeSkipped.add(OpmeeHandler.getInstance().getProbeName(probeID));
                        updateUMDetails(probeId, null, UpgradeManagerConstants.DEFAULT, "webclient.upgrade.manager.topband.skip.upgrade", "");
                    } catch (Exception e) {
                        LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.updateProbeUpgradeStatus() :: Exception occurred while updating probe upgrade skip status ", e);
                    }
                }
            }
            // Runs even for a null or empty list, with an empty name list.
            HealthCheckService.getInstance().updateProbeSkipInAuditLog(probeNamesToBeSkipped);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.updateProbeUpgradeStatus() :: Exception occurred while updating probe upgrade status with ProbeID: '{0}'", new Object[]{skipForProbeID, e});
        }
    }
    
    
    /**
     * Returns the canonical product root with each backslash doubled, for example C:\Prod becomes
     * C:\\Prod; if the path cannot be resolved, the raw rootDir is returned unchanged.
     */
    public static String getProductHome() {
        String productHome = UpgradeManagerConstants.rootDir;
        try {
            productHome = new File(productHome).getCanonicalPath();
            productHome = productHome.replace("\\", "\\\\");
        } catch(Exception e) {
            LOGGER.log(Level.INFO, "UpgradeManagerUtil.getProductHome() :: Exception occurred while getting the product canonical path ", e);
        }
        LOGGER.log(Level.INFO, "UpgradeManagerUtil.getProductHome() :: productHome [ {0} ]", productHome);
        return productHome;
    }
    
    /**
     * True only on a non-probe server whose UM_DIR holds smartupgradestart.txt.
     */
    public static boolean isSmartUpgradeStart(){
        
        File file = new File(UpgradeManagerConstants.UM_DIR+File.separator+"smartupgradestart.txt");
        boolean isStatusFilePresent =  file.exists();
        LOGGER.log(Level.INFO, "Is smartupgradestart file exsits [ {0} ]", isStatusFilePresent);
        LOGGER.log(Level.INFO, "UpgradeManagerUtil.isSmartUpgradeStart() :: Current server role [ {0} ]", NmsUtil.getServerRole());
        
        return !NmsUtil.isProbe && isStatusFilePresent;
    }
    
    /**
     * For a QPPM pack the common pre-check list is returned and both arguments are ignored;
     * otherwise it returns the CHECKLISTMESSAGE values of the UpgradeCheckList rows matching the
     * build number and the pre/post flag.
     */
    public List fetchCheckListForUpgradeFromDB(long buildNumber, boolean isPre) {
        LOGGER.log(Level.INFO,"fetchCheckListForUpgradeFromDB() :: buildNumber : {0} isPre : {1}",new Object[]{buildNumber, isPre});//No I18N
        List<String> checkList = new ArrayList<>();
        // Reads through the static singleton, so getInstance must have run before this is called.
        if (QPPMUpgradeUtil.getInstance().isQPPMUpgrade(upgradeManagerUtil.getStoredPPMProps())) {
            checkList.addAll(UpgradeSHCCommonUtil.getInstance().getPreCheckList());
        } else {
            try {
                SelectQueryImpl sq = new SelectQueryImpl(new Table("UpgradeCheckList"));//No I18N
                sq.addSelectColumn(new Column("UpgradeCheckList", "*"));//No I18N
                Criteria isPreCriteria = new Criteria(new Column("UpgradeCheckList", "ISPRE"), isPre, 0);//No I18N
                Criteria buildNoCriteria = new Criteria(new Column("UpgradeCheckList", "BUILDNUMBER"), buildNumber, 0);//No I18N
                sq.setCriteria(isPreCriteria.and(buildNoCriteria));
                DataObject dataObj = DataAccess.get(sq);
                Iterator itr = dataObj.getRows("UpgradeCheckList");//No I18N
                while (itr.hasNext()) {
                    Row row = (Row)itr.next();
                    checkList.add((String)row.get("CHECKLISTMESSAGE"));//No I18N
                }
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE,"Exception while fetchCheckListForUpgradeFromDB. ", ex);//No I18N
            }
        }
        LOGGER.log(Level.INFO,"fetchCheckListForUpgradeFromDB() :: checkList : {0}", checkList);//No I18N
        return checkList;
    }
    
     public void sendCurrentPPMStatus() {
        
        try {
            
            Properties toSend = new Properties();
            toSend.put("ppmStatus", getMasterStatus());
            // The -2 id and null row send only the master status, broadcast to every session.
            sendStatusToUI(null, toSend, -2L);
            
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.sendCurrentPPMStatus() :: Exception occurred while sending current PPM status to UI.", e);
        }
    }
     
    /**
     * Builds the integrity-failure reply with code 15000 and a message, plus a certificate URL for
     * each side whose pack failed verification.
     */
    public JSONObject getPPMIntegrityFailureJSONObject() throws Exception {
           
        boolean isOPMIntegrityFailure = !Boolean.parseBoolean(getStoredPPMProps().getProperty("IS_PATCH_INTEGRITY_VERIFIED", "true"));
        boolean isApmIntegrityFailure = AppManagerUpgradeUtil.getInstance().isAPMPatchIntegrityFailed();
        Map<String, Object> toRet = new HashMap<>();
        toRet.put("code", 15000);
        toRet.put("message", NmsUtil.GetString("webclient.upgrade.manager.ppm.validation.failure"));
        
        if (isOPMIntegrityFailure && isApmIntegrityFailure) {
            toRet.put("opm_ppm_integrity_failed", UpdateManagerUtil.CERT_URL);
            toRet.put("apm_ppm_integrity_failed", AppManagerUpgradeUtil.getInstance().getPPMVerificationCertificateURL());
        } else if (isOPMIntegrityFailure) {
            toRet.put("opm_ppm_integrity_failed", UpdateManagerUtil.CERT_URL);
        } else if (isApmIntegrityFailure) {
            toRet.put("apm_ppm_integrity_failed", AppManagerUpgradeUtil.getInstance().getPPMVerificationCertificateURL());
        }
        
        return convertMapToJson(toRet);
    }
     
    /**
     * Removes the UM_PPM_PROPS file if it exists.
     */
    public void doPrevSUMSkipDeletion() {
        
        File sumSkipFile = new File(UpgradeManagerConstants.UM_PPM_PROPS);
        LOGGER.log(Level.INFO, "Going to check and delete sum skip file :: sumSkipFile [ {0} ] :: isExists [ {1} ]", new Object[] {sumSkipFile.getAbsolutePath(), sumSkipFile.exists()});
        if (sumSkipFile.exists()) {
            LOGGER.log(Level.INFO, "Deleting the sum skip file [ {0} ]", sumSkipFile.delete());
        }
    }
   
    /**
     * Reads probe.upgrade.skip.enabled from UM_PPM_PROPS; a missing file, missing key or read
     * error gives false.
     */
    public boolean canSkipProbeUpgrade() {
        
        boolean canSkip = false;
        File umPPMPropsFile = new File(UpgradeManagerConstants.UM_PPM_PROPS);
        
        if (umPPMPropsFile.exists()) {
            try (InputStream inputStream = new FileInputStream(umPPMPropsFile)) {
                Properties umPPMProps = new Properties();
                umPPMProps.load(inputStream);
                canSkip = Boolean.parseBoolean(umPPMProps.getProperty("probe.upgrade.skip.enabled", "false"));
            } catch(Exception e) {
                LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.canSkipProbeUpgrade() :: Exception occurred while probe upgrade skip check.", e);
            }
        }
        LOGGER.log(Level.INFO, "UpgradeManagerUtil.canSkipProbeUpgrade() :: is option to skip Probe upgrade enabled :: {0}", canSkip);
        return canSkip;
    }
    
    
    /**
     * Returns the stored pack's BUILD_NUMBER ("" if absent) when the master status holds any of
     * the listed states; otherwise it returns null.
     */
    public String getPPMBuildNumberForResponse(List<String> masterStatus) {
        
        String ppmBuild = null;
        try {
                            
            String[] status = {   "self_health_check_inprogress",                                                                           //No I18N
                                  "self_upload_completed",                                                                                  //No I18N
                                  "self_upload_failed",                                                                                     //No I18N
                                  "any_probe_upload_started",                                                                               //No I18N
                                  "any_probe_upload_failed",                                                                                //No I18N
                                  "all_probe_upload_complete",                                                                              //No I18N
                                  "self_upgrade_inprogress"                                                                                 //No I18N
                                  };
            // One match in either direction is enough: any listed state found in the master status
            // list.
            if (Arrays.stream(status).anyMatch(masterStatus::contains)) {
                
                Properties ppmProps = getStoredPPMProps();
                ppmBuild = ppmProps.getProperty("BUILD_NUMBER", "");
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.getPPMBuildNumberForResponse() :: Exception occurred while getting PPM build number from stored PPM Props.", e);
        }
        
        return ppmBuild;
    }
    
    /**
     * Splits a probe's download description such as "msg ## 40 ::
     * webclient.upgrade.probe.ppm.download.speed = 200 KB/s". The speed part is checked for
     * slowness and stored as DOWNLOADSPEED "200 KB/s"; the rest becomes "msg ## 40", then "msg",
     * with "40" kept as the probe's percentage.
     */
    private String updateDownloadSpeedDetails(Properties probePPMStatus, long probeid, String desc) {
        
        try {
            // The speed part is handled first, because the percentage marker sits before it in the
            // text.
            if (desc.contains(" :: ")) {
                boolean isDownloadSlow = checkForPPMDownloadSlowness(OpmeeHandler.getInstance().getProbeName(String.valueOf(probeid)), desc);
                if (isDownloadSlow) {
                    probePPMStatus.setProperty("PPM_DOWNLOAD_SLOW", String.valueOf(true));
                }
                String separator =  "webclient.upgrade.probe.ppm.download.speed = ";
                // If the speed label is missing, indexOf gives -1 and the substring starts near
                // the beginning of the text rather than failing.
                String downloadSpeedInfo = desc.substring(desc.indexOf(separator) + separator.length());
                probePPMStatus.setProperty("DOWNLOADSPEED", downloadSpeedInfo);
                desc = desc.substring(0,desc.indexOf(" :: "));
            }
            
            // A percentage is recorded only when exactly one " ## " splits the text into two
            // parts.
            if (desc.contains(" ## ")) {
                String[] message = desc.split(" ## ");
                desc = message[0];
                
                if (message.length == 2) {
                    probePPMDownloadPercentage.put(probeid, message[1]);
                }
            }
        }
        catch (Exception e){
            LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.updateDownloadSpeedDetails() :: Exception occurred while updating download speed details.", e);
        }
        
        LOGGER.log(Level.INFO, "UpgradeManagerUtil.updateDownloadSpeedDetails() :: desc [ {0} ]",desc);
        return desc;
    }
    
    /**
     * Finds text like "Applying 45% Completed": the number goes to UPGRADEPROGRESSPERCENTAGE and
     * the rest, "Applying", is returned. Text without a match is returned as given.
     */
    private String updateUpgradePercentageDetails(Properties probePPMStatus, String desc) {
        
        LOGGER.log(Level.INFO, "Going to check and update the upgrade progress from description [ {0} ] :: probe status [ {1} ]", new Object[] {desc, probePPMStatus});
        try {
            String regex = "(\\d+)%\\s*(Completed)";
            Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern.matcher(desc);
            
            if (matcher.find()) {
                String percentageCompleted = matcher.group(1);
                // The search ignores case but replaceAll does not, so the capitalized and the
                // lower-case forms are removed in two separate passes.
                String progressString = desc.replaceAll("(\\d+)%\\s*(Completed)", "").trim();
                progressString = progressString.replaceAll("(\\d+)%\\s*(completed)", "").trim();
                probePPMStatus.setProperty("UPGRADEPROGRESSPERCENTAGE", percentageCompleted);
                LOGGER.log(Level.INFO, "Upgrade percentage [ {0} ] :: percentageCompleted [ {1} ] :: probePPMStatus [ {2} ]", new Object[]{desc, progressString, probePPMStatus});
                return progressString;
            }
        } catch(Exception e) {
            LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.updateUpgradePercentageDetails() :: Exception occurred while updating probe upgrade prgress. ", e);
        }
        
        return desc;
        
    }

	/**
	 * Converts the reported speed to KB/s and adds it to the probe's history. The first sample
	 * only starts the history. The answer is true when the newest run of samples at or below the
	 * threshold is at least thresholdCount long; any faster sample resets the run. Example with
	 * defaults: 120/5 = 24, so 24 straight samples at 128 KB/s or less, where 0.1 MB/s counts as
	 * 102.4 KB/s.
	 */
	private boolean checkForPPMDownloadSlowness(String probeName, String desc) {
		boolean isDownloadSlow = false;
		try {
			List<Double> downloadSpeedList = new ArrayList<>();
			String strCompare = "webclient.upgrade.probe.ppm.download.speed = ";
			boolean isDownloadSpeedInMB = desc.contains(" MB/s");

			String downloadSpeedUnit = isDownloadSpeedInMB ? " MB/s" : " KB/s";
			// The number is the text between the speed label and the unit; " MB/s" is chosen when
			// present, otherwise " KB/s" is assumed, and a missing unit throws, giving false.
			String downloadSpeedStr = desc.substring(desc.indexOf(strCompare) + strCompare.length(), desc.indexOf(downloadSpeedUnit));

			double downloadSpeed = Double.parseDouble(downloadSpeedStr);
			if (isDownloadSpeedInMB) {
				downloadSpeed = downloadSpeed * 1024;
			}

			// The first sample for a probe is stored and false returned before any threshold is
			// read.
			if (!ppmDownloadSpeed.containsKey(probeName)) {
				downloadSpeedList.add(downloadSpeed);
				ppmDownloadSpeed.put(probeName, downloadSpeedList);
				return false;
			}

			double thresholdSpeed = Double.parseDouble(System.getProperty("sum.ppm.threshold.downloadspeed", "128")); // In KB/s
			int thresholdTimeInterval = Integer.parseInt(System.getProperty("sum.ppm.threshold.timeinterval", "120")); // In second
			int statusTimeInterval = Integer.parseInt(System.getProperty("upgrade.manager.ppm.downloadstatus.timeinterval", "5")); // In second

			downloadSpeedList = ppmDownloadSpeed.get(probeName);
			downloadSpeedList.add(downloadSpeed);
			ppmDownloadSpeed.put(probeName, downloadSpeedList);
			// Integer division: 120 s at 5 s per report needs 24 samples; with fewer stored
			// samples the answer is false.
			int thresholdCount = thresholdTimeInterval / statusTimeInterval; // Count of intervals which is to be compared for download speed slowness.
			if (thresholdCount > downloadSpeedList.size()) {
				return false;
			}
			int count = 0;
			// Walks the whole history each time, so only the trailing run at the end decides the
			// result.
			for (Double speed : downloadSpeedList) {
				if (speed <= thresholdSpeed) {
					count++;
				} else {
					count = 0;
					isDownloadSlow = false;
				}
				if (count >= thresholdCount) {
					isDownloadSlow = true;
				}
			}
			LOGGER.log(Level.INFO, "UpgradeManagerUtil.checkForPPMDownloadSlowness() :: PPM download speed details. Threshold download speed: {0} :: Threshold time interval: {1} :: Download status interval: {2} :: Download speed of Probes: {3}.", new Object[]{thresholdSpeed, thresholdTimeInterval, statusTimeInterval, ppmDownloadSpeed});

		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.checkForPPMDownloadSlowness() :: Exception occurred while checking PPM download slowness.", e);
		}
		return isDownloadSlow;
	}

	/**
	 * Latest APPLIED_DATE of successful patches, or "-" when there is none. Under OPM failover the
	 * rows are limited by mode: PRIMARY matches PRIMARY only, and any other mode matches every
	 * non-PRIMARY row.
	 */
	private String getLastUpgradeTime(String serverMode) {
		String lastUpgradeTime = "-";
		try {
			String query = "select MAX(APPLIED_DATE) as APPLIED_DATE from InstalledPatchDetails where status = 'SUCCESS'";
			// Under OPM failover a null serverMode throws here and gives "-".
			if (BEFailOverManager.getInstance().isOpmFos()) {
				if (!serverMode.equalsIgnoreCase("PRIMARY")) {
					query += " AND SERVERMODE != 'PRIMARY'";
				} else {
					query += " AND SERVERMODE = 'PRIMARY'";
				}
			}
			query += ";";

			LOGGER.log(Level.INFO, "UpgradeManagerUtil.getLastUpgradeTime() :: Going to execute query [ {0} ]", query);

			try (PreparedStatement ps = NmsUtil.relapi.getConnection().prepareStatement(query); ResultSet rs = ps.executeQuery();) {
				if (rs.next()) {
					String appliedDate = getString(rs.getString("APPLIED_DATE"));
					// getString turns a null column into "null", so that text is treated as no
					// date too.
					if (appliedDate != null && !appliedDate.isEmpty() && !appliedDate.equalsIgnoreCase("null")) {
						lastUpgradeTime = appliedDate;
					}
				}
			}
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.getLastUpgradeTime() :: Exception ", ex);
		}
		return lastUpgradeTime;
	}

	/**
	 * Removes IS_PATCH_INTEGRITY_VERIFIED from the directory's ppm.properties, which readers then
	 * treat as verified; the file is rewritten only when the key was present.
	 */
	public void updatePatchIntegrityProperty(String directory) {
		try {
			String key = "IS_PATCH_INTEGRITY_VERIFIED";
			LOGGER.log(Level.INFO, "Going to check and remove key [ {0} ]", key);
			Properties props = new Properties();
			Path path = Paths.get(directory + File.separator + "ppm.properties");

			try (BufferedReader reader = Files.newBufferedReader(path);) {
				props.load(reader);
			}
			if (props.containsKey(key)) {
				props.remove(key);
				try (BufferedWriter writer = Files.newBufferedWriter(path);) {
					props.store(writer, null);
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occurred while updating the patch integrity property", e);
		}
	}

	/**
	 * True under either failover kind: the OPM failover manager or the setting checked by
	 * isMickeyFosEnabled.
	 */
	public boolean isFosService() {
		return BEFailOverManager.getInstance().isOpmFos() || ITOMFosUtil.getInstance().isMickeyFosEnabled();
	}

	/**
	 * Runs one queued peer task by its subTaskCode; a missing code reads as -1 and falls to the
	 * default case. Every exception is logged and not passed on, so the listener always goes on to
	 * delete the task.
	 */
	public void doFOSUpgradeAction(Properties paramData, long id) {
		try {
			int subTaskCode = Integer.parseInt(paramData.getProperty("subTaskCode", "-1"));
			LOGGER.log(Level.INFO, "Going to perform fos upgrade action for subTaskCode [ {0} ] id [ {1} ]", new Object[]{subTaskCode, id});

			switch (subTaskCode) {

			case UpgradeManagerConstants.FOS.START_HEALTH_CHECK:
				// The peer's ppm.properties is pulled first, then the pack it names, then the
				// plug-in pack if that product is installed; the health check starts on its own
				// thread so the listener keeps polling.
				createDirs(UpgradeManagerConstants.UM_DIR);

				String filePath = "UpgradeManager" + File.separator + "ppm.properties";
				LOGGER.log(Level.INFO, "Going to pull ppm.properties from peer server for service pack [ {0} ]", getInstance().pullFileFromPeerServer(filePath, filePath, getPeerServerMode()));

				getPPMFileFromPeerServer();

				if (CommonUtil.isAppManagerInstalled()) {
					createDirs(AppManagerUpgradeUtil.Constants.APM_PPM_DIR);
					filePath = "AppManager" + File.separator + "UpgradeManager" + File.separator + "ppm.properties";
					LOGGER.log(Level.INFO, "Going to pull ppm.properties from peer server for apm plugin service pack [ {0} ]", getInstance().pullFileFromPeerServer(filePath, filePath, getPeerServerMode()));
					if (AppManagerUpgradeUtil.getInstance().getStoredPPMProperties().isEmpty()) {
						LOGGER.log(Level.INFO, "The pulled Applications Manager PPM properties are empty. Hence cleaning up the folder");
						deleteFiles(new File(AppManagerUpgradeUtil.Constants.APM_PPM_DIR));
					} else {
						AppManagerUpgradeUtil.getInstance().checkAndPullPPMFromPeerServer(getPeerServerMode());
					}
				}

				LOGGER.log(Level.INFO, "Service pack files are pulled. Going to invoke server health check");
				// Reads the stored PPM_NAME when the thread runs, which is after the pulls above
				// have rewritten the file.
				Runnable r = () -> {
					HealthCheckService.getInstance().startHealthCheckService(getStoredPPMProps().getProperty("PPM_NAME", ""));
				};
				Thread healthCheckReqThread = new Thread(r);
				healthCheckReqThread.start();
				break;
			// The task row is deleted here, before the restart, so it is gone before the service
			// goes down and is not picked up again after it.
			case UpgradeManagerConstants.FOS.SHC_RESTART:
				LOGGER.log(Level.INFO, "Restarting the current context [ {0} ]", deleteRecord(id));
				Thread.sleep(2000);
				ShutDownServer.restartService();
				break;
			// Same local cleanup as resetUpgradeStatus, without touching the status table or
			// calling the peer.
			case UpgradeManagerConstants.FOS.RESET_SUM_STATUS:
				HealthCheckService.getInstance().shutdownHealthCheckExecutor(false);
				getInstance().deleteFiles(new File(UpgradeManagerConstants.UM_DIR));
				getInstance().deleteFiles(new File(AppManagerUpgradeUtil.Constants.APM_PPM_DIR));
				break;
			// Starts this node's upgrade as the non-primary side, passing the task's Properties so
			// a probe can use the NOC details the primary sent.
			case UpgradeManagerConstants.FOS.START_UPGRADE:
				startUpgrade(getInstance().getStoredPPMProps().getProperty("PPM_NAME"), NmsUtil.isProbe, isFosService(), false, false, paramData);
				break;
			default:
				LOGGER.log(Level.SEVERE, "Invalid subTaskCode is obtained from request");
				break;
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occurred while performing the failover upgrade action", e);
		}
	}

	/**
	 * Pulls the pack named in the stored properties from the peer, unless validatePPM already
	 * accepts the local copy. The pack is downloaded synchronously, then its signature is checked
	 * with the local keystore, then with certificates pulled from the peer, then with a downloaded
	 * certificate. If none verifies, UM_DIR is emptied and the call throws.
	 */
	private void getPPMFileFromPeerServer() throws Exception {
		Properties initProps = getStoredPPMProps();
		String ppmFilename = initProps.getProperty("PPM_NAME", "");
		File ppmFile = new File(UpgradeManagerConstants.UM_DIR + File.separator + ppmFilename);
		LOGGER.log(Level.INFO, "Going to check and pull PPM from peer server ppmFilename [ {0} ]", new Object[] { ppmFilename });
		// The null check cannot fire, since getProperty has a default; an empty name returns
		// without pulling.
		if (ppmFilename == null || ppmFilename.isEmpty()) {
			return;
		}
		// An empty result means the local pack already matches the pulled properties, so no
		// download is needed.
		if (validatePPM().isEmpty()) {
			LOGGER.log(Level.INFO, "PPM file [ {0} ] already exist and check-sum matches with the peer server PPM file. So skipping PPM pull", new Object[] { ppmFilename });
			return;
		}

		createDirs(UpgradeManagerConstants.UM_DIR);
		// Older packs are removed so that only the newly downloaded PPM remains; the ppm.properties
		// just pulled stays, as the download is validated against it.
		deleteExistingPPMFiles(UpgradeManagerConstants.UM_DIR);

		initProps.setProperty("fileName", ppmFilename);
		initProps.setProperty("serverType", getPeerServerMode());
		initProps.put("isApmPluginPPM", false);
		initProps.put("isSecondaryDownload", true);
		initProps.setProperty("loggerName", "itom.upgrade.manager");
		initProps.setProperty("directory", UpgradeManagerConstants.UM_DIR);

		// run() is called directly, so the download finishes on this thread before the checks
		// below.
		new RegionalPPMDownloader(initProps).run();

		// A download that left no file ends here with an exception, before any certificate work.
		if (!ppmFile.exists()) {
			throw new Exception("PPM file [ " + ppmFilename + " ] does not exist in UpgradeManager folder.");
		}

		UMCertificateUtil umCertificateUtil = UMCertificateUtil.getInstance();
		// Resets the certificate helper's download status before verification starts.
		umCertificateUtil.setVerifierDownloadStatus(false);
		boolean certificateValidationSuccess = true;

		// Verification against the local keystore comes first; peer certificates are tried only
		// when it fails.
		if (!umCertificateUtil.verifyPatchFromKeyStore(ppmFile.getAbsolutePath())) {
			LOGGER.log(Level.INFO, "Going to pull certificate from peer server [ {0} ]", new Object[] { ppmFile.getAbsolutePath() });

			int retryCount = 0;
			int retryDelayInSecs = Integer.parseInt(System.getProperty("um.verifier.retry.delay", "2"));
			int retryMaxCount = Integer.parseInt(System.getProperty("um.verifier.retry.max.count", "3"));
			umCertificateUtil.createTempDir();
			certificateValidationSuccess = false;
			// Worked example with defaults: up to 3 attempts, each followed by a 2-second sleep.
			// An attempt that throws before the count is raised does not count, so the loop can
			// run more than 3 times.
			while (!certificateValidationSuccess && (retryCount < retryMaxCount)) {
				try {
					certificateValidationSuccess = downloadCertFromPeer() && umCertificateUtil.verifyPatchFromKeyStore(ppmFile.getAbsolutePath());
					retryCount++;
					TimeUnit.SECONDS.sleep(retryDelayInSecs);
				} catch (Exception e) {
					LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.getPPMFileFromPeerServer() :: Exception occurred while trying to sleep ", e);
				}
			}
		}

		// The CalvoDex download is tried only when the peer certificate path failed; if it
		// also fails, or the pack does not verify against its certificate, the pulled pack is
		// removed so it cannot be applied.
		if (!certificateValidationSuccess && !(umCertificateUtil.downloadCertificateFromME() && umCertificateUtil.verifyPatchFromKeyStore(ppmFile.getAbsolutePath()))) {
			deleteFiles(new File(UpgradeManagerConstants.UM_DIR));
			throw new RuntimeException("Certificate validation has been failed for pulled service pack");
		}

		// Stored with the verified flag, so no IS_PATCH_INTEGRITY_VERIFIED entry is written.
		storePPMProps(null, ppmFilename, true);
	}

	/**
	 * Pulls the keystore and instance config from the peer into Patch/um_verifier_temp. Both
	 * temporary files must pass the sanity check before a keystore is generated into conf, and the
	 * resulting conf files must pass it too. Any exception also empties UM_DIR.
	 */
	private boolean downloadCertFromPeer() {
		try {
			UMCertificateUtil umCertificateUtil = UMCertificateUtil.getInstance();

			// Paths are relative to the product root, on the peer for the source and locally for
			// the target.
			String fromCalvoDexKeystore = "conf" + File.separator + "calvodex.keystore";
			String toCalvoDexKeystore = "Patch" + File.separator + "um_verifier_temp" + File.separator + "calvodex.keystore";
			if (!pullFileFromPeerServer(fromCalvoDexKeystore, toCalvoDexKeystore, getPeerServerMode())) {
				LOGGER.log(Level.INFO, "UpgradeManagerUtil.downloadCertFromPeer() :: Failed to pull [ {0} ] file from peer server to [ {1} ] status [ {2} ]", new Object[] { fromCalvoDexKeystore, toCalvoDexKeystore, new File(UpgradeManagerConstants.rootDir + File.separator + toCalvoDexKeystore).delete() });
				return false;
			}

			String fromUMInstanceConfig = "conf" + File.separator + "um_instance.config";
			String toUMInstanceConfig = "Patch" + File.separator + "um_verifier_temp" + File.separator + "um_instance.config";
			if (!pullFileFromPeerServer(fromUMInstanceConfig, toUMInstanceConfig, getPeerServerMode())) {
				LOGGER.log(Level.INFO, "UpgradeManagerUtil.downloadCertFromPeer() :: Failed to pull [ {0} ] file from peer server to [ {1} ] status [ {2} ]", new Object[] { fromUMInstanceConfig, toUMInstanceConfig });
				return false;
			}
			// Checks the temporary copies before anything is written into conf.
			if (!umCertificateUtil.doSanityCheck(umCertificateUtil.getUMVerifierTempDir() + "calvodex.keystore") || !umCertificateUtil.doSanityCheck(umCertificateUtil.getUMVerifierTempDir() + "um_instance.config")) {
				LOGGER.log(Level.INFO, "UpgradeManagerUtil.downloadCertFromPeer() :: Invalid patch verification temporary files. Hence returning without further process.");
				return false;
			}
			// The keystore is rebuilt from the conf instance config, which is then checked
			// together with the keystore file.
			umCertificateUtil.generateKeystore(FileConstants.UM_INSTANCE_CONFIG, UpgradeManagerConstants.rootDir + File.separator + "conf");
			if (!umCertificateUtil.doSanityCheck(FileConstants.CALVODEX_KEYSTORE) || !umCertificateUtil.doSanityCheck(FileConstants.UM_INSTANCE_CONFIG)) {
				LOGGER.log(Level.INFO, "UpgradeManagerUtil.downloadCertFromPeer() :: Invalid patch verification files. Hence returning without further process.");
				return false;
			}
			return true;
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.downloadCertFromPeer() :: Exception occurred downloading certificate from peer server.", e);
			deleteFiles(new File(UpgradeManagerConstants.UM_DIR));
		}
		return false;
	}

	/**
	 * Asks the peer for a file with operation=copyfile and writes it under the product root. With
	 * no host, port or protocol cached for the peer, it does nothing and returns true. The whole
	 * body is read into memory using Content-Length; a short read returns false.
	 */
	protected boolean pullFileFromPeerServer(String fromFileName, String toFileName, String serverType) {
		try {
			LOGGER.log(Level.INFO, "Going to pull [ {0} ] file from peer server and store it in [ {1} ]", new Object[] { fromFileName, toFileName });
			Properties fosDetails = getFosServerProperties(getCurrentServerId(), serverType);
			LOGGER.log(Level.INFO, "pullFileFromPeerServer :: fosDetails [ {0} ]", fosDetails);
			String server = fosDetails.getProperty("HOSTNAME", "");
			String port = fosDetails.getProperty("PORTNUMBER", "");
			String protocol = fosDetails.getProperty("PROTOCOL", "");
			boolean isHTTPS = "https".equalsIgnoreCase(protocol);
			// Missing peer details count as success, so callers go on without the file.
			if (server.isEmpty() || port.isEmpty() || protocol.isEmpty()) {
				LOGGER.log(Level.INFO, "Peer server details not available. Hence skipping file pull");
				return true;
			}

			String[] params = { "operation=copyfile", "fileName=" + fromFileName };

			LOGGER.log(Level.INFO, "Sending request to pull file from peer server with param [ {0} ] server [ {1} ] port [ {2} ] isHttps [ {3} ]", new Object[] { Arrays.asList(params), server, port, isHTTPS });
			HttpURLConnection conn = BEFailOverManager.getInstance().sendRequestToRemoteServer(server, port, params, "POST", isHTTPS);

			File file = new File(UpgradeManagerConstants.rootDir + File.separator + toFileName);

			try (FileOutputStream output = new FileOutputStream(file);) {
				// A response without Content-Length gives -1, the array allocation throws, and the
				// result is false.
				int contentLength = conn.getContentLength();
				byte[] data = new byte[contentLength];
				int bytesRead = 0, offset = 0;

				try (InputStream in = conn.getInputStream();) {
					while (offset < contentLength) {
						bytesRead = in.read(data, offset, data.length - offset);
						if (bytesRead == -1) {
							break;
						}
						offset += bytesRead;
					}
				}
				// The output file was already opened, and so truncated, before this check, so a
				// short read leaves it empty.
				if (offset != contentLength) {
					LOGGER.log(Level.SEVERE, "Read [ {0} ] bytes of [ {1} ] file but expected [ {2} ] bytes", new Object[] { offset, toFileName, contentLength });
					return false;
				}
				output.write(data);
				output.flush();
			}

			LOGGER.log(Level.INFO, "File pull successfully completed to [ {0} ]", file.length());

			return true;
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occurred while getting pulling file from peer server", e);
		}
		return false;
	}

	/**
	 * Parses text in the Properties file format; a parse error is logged and returns what was
	 * read.
	 */
	private Properties stringToProperties(String propertiesString) {
		LOGGER.log(Level.INFO, "Going to convert string to properties [ {0} ]", propertiesString);
		Properties properties = new Properties();
		try {
			properties.load(new StringReader(propertiesString));
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occurred while converting the string to properties ", e);
		}
		return properties;
	}

	/**
	 * Serializes with Properties.store, which adds a timestamp comment line that
	 * stringToProperties skips when parsing.
	 */
	private String propertiesToString(Properties properties) {
		StringWriter writer = new StringWriter();
		try {
			properties.store(writer, null);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occurred while converting the properties to string ", e);
		}
		String result = writer.toString();
		LOGGER.log(Level.INFO, "Returning the string as [ {0} ]", result);
		return result;
	}

	/**
	 * Keeps a single tracker value: if rows exist, CURRENT_STATUS is set on all of them; otherwise
	 * one row is inserted.
	 */
	public void checkAndUpdateFOTrackStatus(int status) {
		LOGGER.log(Level.INFO, "UpgradeManagerUtil.checkAndUpdateFOTrackStatus() :: Entered into checkAndUpdateFOTrackStatus. [ {0} ]", status);
		String trackerQuery = "SELECT COUNT(*) FROM FOUpgradeTrackerDetails;";
		try (PreparedStatement ps = NmsUtil.relapi.getConnection().prepareStatement(trackerQuery);
			 ResultSet resultSet = ps.executeQuery()) {

			// COUNT(*) is 0 on an empty table, which takes the insert branch.
			if (resultSet.next() && resultSet.getInt(1) > 0) {
				String query = "UPDATE FOUpgradeTrackerDetails SET CURRENT_STATUS = ?;";

				try (PreparedStatement preparedStatement = NmsUtil.relapi.getConnection().prepareStatement(query)) {
					preparedStatement.setInt(1, status);
					int rowsAffected = preparedStatement.executeUpdate();
					LOGGER.log(Level.INFO, "UpgradeManagerUtil.checkAndUpdateFOTrackStatus() :: rowsAffected [ {0} ]", rowsAffected);
				}
			} else {
				String insertQuery = "INSERT INTO FOUpgradeTrackerDetails (CURRENT_STATUS) VALUES (?);";

				try (PreparedStatement insertPS = NmsUtil.relapi.getConnection().prepareStatement(insertQuery)) {
					insertPS.setInt(1, status);
					int rowsAffected = insertPS.executeUpdate();
					LOGGER.log(Level.INFO, "UpgradeManagerUtil.checkAndUpdateFOTrackStatus() :: Inserting the status :: rowsAffected [ {0} ]", rowsAffected);
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.checkAndUpdateFOTrackStatus() :: Exception while trying to checkAndUpdateFOTrackStatus ", e);
		}
	}
	
	/**
	 * Outside failover every server counts as active. Under failover, the cached row for this ID
	 * and mode must have SERVERSTATUS "PRIMARY"; a null mode is read as PRIMARY, and errors give
	 * false.
	 */
	public boolean isServerActive(String serverMode) {
		try {
			serverMode = serverMode == null ? "PRIMARY" : serverMode;
			// Checked before the lookup, so servers without failover never touch the cache.
			if (!isFosService()) {
				return true;
			}

			Properties serverDetails = getFosServerProperties(getCurrentServerId(), serverMode);
			return "PRIMARY".equals(serverDetails.get("SERVERSTATUS"));
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.isServerActive() :: Exception occurred while checking for server active.", e);
			return false;
		}
	}
	
	public JSONObject convertMapToJson(Map<String, Object> map) throws Exception {
		return new JSONObject(map);
	}
	
	/**
	 * Only on a central failover server: sends the flag as notification 578 to each known probe's
	 * session, stopping at the first probe whose send throws.
	 */
	private void checkAndSetProbeFailoverSwitchSkip(boolean value) {
		LOGGER.log(Level.INFO, "Going to check and skip probe failover switch skip with value [ {0} ] :: properties [ {1} ] :: isCentral [ {2} ]", new Object[]{value, isFosService(), NmsUtil.isCentral});
		if (!isFosService() || !NmsUtil.isCentral) {
			return;
		}

		try {
			com.me.opmanager.extranet.remote.communication.fw.DataObject dataObject = DataObjectUtil.getDataObject(String.valueOf(value));
			dataObject.setNotificationType(578);
			Properties prop = new Properties();
			prop.put("operation", "add");
			dataObject.setUserProperties(prop);
			for (Object probeName : OpmeeHandler.getInstance().getAllProbeNames()) {
				String probe = (String) probeName;
				SPPNOCHandler.getInstance().getSession(probe).sendDataToPeer(dataObject, 578, true);
				LOGGER.log(Level.INFO, "Request has been set to [ {0} ]", probe);
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occurred while sending the probe failover switch skip ", e);
		}
	}

	/**
	 * Snapshots the probe's row, sends notification 575, waits 10 seconds and reads the row again.
	 * Only if status and description are unchanged and non-empty is the same status written again,
	 * which pushes it to the UI.
	 */
	public void refreshPPMDownload(long probeID, String serverMode) {
		LOGGER.log(Level.INFO, "Going to perform PPM download refresh operation  probeID [ {0} ] :: serverMode [ {1} ]", new Object[]{probeID, serverMode});
		try {
			String probeName = OpmeeHandler.getInstance().getProbeName(String.valueOf(probeID));
			int prevStatus = -1;
			String prevDescription = "";
			Properties probeInfo = getUMDetailsForID(probeID, serverMode);
			if (probeInfo != null && probeInfo.containsKey("STATUS") && probeInfo.containsKey("DESCRIPTION")) {
				prevStatus = getInt(probeInfo.get("STATUS"));
				prevDescription = getString(probeInfo.get("DESCRIPTION"));
			}
			LOGGER.log(Level.INFO, "prevStatus [ {0} ] :: prevDescription [ {1} ]", new Object[]{prevStatus, prevDescription});

			// The payload is empty; the notification type alone carries the request.
			com.me.opmanager.extranet.remote.communication.fw.DataObject dataObject = DataObjectUtil.getDataObject("");
			dataObject.setNotificationType(575);
			Properties prop = new Properties();
			prop.put("operation", "add");
			dataObject.setUserProperties(prop);
			SPPNOCHandler.getInstance().getSession(probeName).sendDataToPeer(dataObject, 575, true);
			LOGGER.log(Level.INFO, "PPM download request has been sent to probe [ {0} ]", probeName);

			try {
				// Fixed 10-second wait, during which the probe may report a new status and so stop
				// the re-write.
				Thread.sleep(10000);
			} catch (InterruptedException e) {
				LOGGER.log(Level.SEVERE, "Exception occurred while sleeping in refresh request", e);
			}

			int currStatus = -1;
			String currDescription = "";
			probeInfo = getUMDetailsForID(probeID, serverMode);
			if (probeInfo != null && probeInfo.containsKey("STATUS") && probeInfo.containsKey("DESCRIPTION")) {
				currStatus = getInt(probeInfo.get("STATUS"));
				currDescription = getString(probeInfo.get("DESCRIPTION"));
			}
			LOGGER.log(Level.INFO, "currStatus [ {0} ] :: currDescription [ {1} ]", new Object[]{currStatus, currDescription});

			// Example: 2300 with "x" before and after is written again; a change in either value,
			// or an empty description, is left alone.
			if (prevStatus == currStatus && Objects.equals(prevDescription, currDescription) && (currStatus != -1 && !currDescription.isEmpty())) {
				updateStatus(probeName, serverMode, currStatus, currDescription);
			}
			else {
				LOGGER.log(Level.INFO, "Status before request and after request are not same. Hence the status is not updated");
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occurred while performing the refresh request", e);
		}
	}
	
	/**
	 * Deletes files in the directory whose names match the regex and end in ".ppm". A file still
	 * present after the first delete gets one more try after 2 seconds.
	 */
	public void deleteExistingPPMFiles(String directory) {
		LOGGER.log(Level.INFO, "Deleting the existing service pack file [ {0} ] doValidationAndDelete [ {1} ]", new Object[]{directory});
		try {
			File dir = new File(directory);
			if(dir.exists()) {
				// Names limited to letters, digits, spaces and _ \ . - ( ) : before ".ppm"; other
				// .ppm names are kept.
				FileFilter fileFormat = RegionalUpgradeManagerUtil.getInstance().getFileFilterForRegex("([a-zA-Z0-9\\s_\\\\.\\-\\(\\):])+(\\.ppm)$");
				File[] fileList = dir.listFiles(fileFormat);
				if(fileList != null) {
					for (File currFile : fileList) {
						boolean deleted = currFile.delete();
						LOGGER.log(Level.INFO, "Deleting the service pack file [ {0} ]", deleted);
						if(currFile.exists()) {
							Thread.sleep(2000);
							deleted = currFile.delete();
							LOGGER.log(Level.INFO, "Deleting the service pack file after sleep [ {0} ]", deleted);
						}
					}
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occurred while deleting the existing service pack files ", e);
		}
	}

	/**
	 * A null or empty request is ignored; otherwise it is queued for the peer.
	 */
	public void sendHealthCheckFOSRequest(Properties properties) {
		LOGGER.log(Level.INFO, "Going to send health check request [ {0} ]", properties);
		if (properties != null && !properties.isEmpty()) {
			sendRequestToPeerServer(propertiesToString(properties));
		}
	}
	
	/**
	 * Maps SUM status codes to the current ones. Both SUM_UPGRADE_WILL_BE_STARTED and
	 * SUM_UPGRADE_IN_PROGRESS become UPGRADE_IN_PROGRESS; any other code is returned unchanged.
	 */
	public int getBackwardCompatibleStatusCode(int status) {
		LOGGER.log(Level.INFO, "Going to get backward compatible status  [ {0} ]", status);

		switch (status) {
		case UpgradeManagerConstants.SUM_UPGRADE_SUCCESS:
			status = UpgradeManagerConstants.UPGRADE_SUCCESS;
			break;
		case UpgradeManagerConstants.SUM_SAME_VERSION:
			status = UpgradeManagerConstants.SAME_VERSION;
			break;
		case UpgradeManagerConstants.SUM_UPGRADE_WILL_BE_STARTED:
			status = UpgradeManagerConstants.UPGRADE_IN_PROGRESS;
			break;
		case UpgradeManagerConstants.SUM_UPGRADE_IN_PROGRESS:
			status = UpgradeManagerConstants.UPGRADE_IN_PROGRESS;
			break;
		case UpgradeManagerConstants.SUM_UPGRADE_FAILED:
			status = UpgradeManagerConstants.UPGRADE_FAILED;
			break;
		default:
			LOGGER.log(Level.INFO,"The supplied SUM status is not compatible with current UpgradeManagerConstants");
		}

		LOGGER.log(Level.INFO, "Returning the compatible status as [ {0} ]", status);

		return status;
	}

	/**
	 * True when any row has SERVERSTATUS DOWN and also passes a STATUS filter against
	 * HEALTH_CHECK_RESTARTING; errors give false.
	 */
	private boolean isAnyServiceDown() {
		try {
			SelectQuery selectQuery = new SelectQueryImpl(new Table("EEUpgradeDetails"));
			selectQuery.addSelectColumn(new Column("EEUpgradeDetails", "*"));
			Criteria criteria1 = new Criteria(new Column("EEUpgradeDetails", "SERVERSTATUS"), "DOWN", 0);
			Criteria criteria2 = new Criteria(new Column("EEUpgradeDetails", "STATUS"), UpgradeManagerConstants.HEALTH_CHECK_RESTARTING, 1);
			selectQuery.setCriteria(criteria1.and(criteria2));
			DataObject dataObject = DataAccess.get(selectQuery);
			Iterator<Row> rows = dataObject.getRows("EEUpgradeDetails");
			LOGGER.log(Level.INFO, "UpgradeManagerUtil.isAnyServiceDown() :: down status selectQuery [ {0} ] rows [ {1} ]", new Object[]{selectQuery, rows.hasNext()});
			if (rows.hasNext()) {
				return true;
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.isAnyServiceDown() :: Exception occurred while getting the service down details ", e);
		}

		return false;
	}

	/**
	 * Sums up every EEUpgradeDetails row in one status list for the UI. Integrity failure of
	 * either pack gives ["ppm_integrity_failed"] at once. Otherwise the smallest non-DEFAULT
	 * STATUS over all rows picks the label, with "any_probe_down" added when a service is down. If
	 * no row qualifies, minStatus stays Integer.MAX_VALUE and the result is ["default"].
	 */
	public List<String> getMasterStatus() {
		boolean isAnyServiceDown = isAnyServiceDown();
		List<String> masterStatus = new ArrayList<>();
		LOGGER.log(Level.INFO, "UpgradeManagerUtil.getMasterStatus() :: Going to get the master status :: isAnyServiceDown [ {0} ]", isAnyServiceDown);
		int minStatus = Integer.MAX_VALUE;

		// IS_PATCH_INTEGRITY_VERIFIED defaults to "true", so an absent key or missing file counts
		// as verified.
		if(Boolean.parseBoolean(getStoredPPMProps().getProperty("IS_PATCH_INTEGRITY_VERIFIED", String.valueOf(true))) && !AppManagerUpgradeUtil.getInstance().isAPMPatchIntegrityFailed()) {
			try {
				SelectQuery statusSelectQuery = new SelectQueryImpl(new Table("EEUpgradeDetails"));
				statusSelectQuery.addSelectColumn(new Column("EEUpgradeDetails", "*"));
				DataObject statusDataObject = DataAccess.get(statusSelectQuery);
				Iterator<Row> statusRows = statusDataObject.getRows("EEUpgradeDetails");
				LOGGER.log(Level.INFO, "UpgradeManagerUtil.getMasterStatus() :: statusRows [ {0} ]", statusRows);
				while (statusRows.hasNext()) {
					Row row = statusRows.next();
					int status = getInt(row.get("STATUS"));
					// DEFAULT rows are left out, so one probe still at DEFAULT does not hide the
					// others' progress.
					if (status != UpgradeManagerConstants.DEFAULT && status < minStatus) {
						minStatus = status;
					}
					LOGGER.log(Level.INFO, "UpgradeManagerUtil.getMasterStatus() :: maxStatus [ {0} ]", minStatus);
				}
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.getMasterStatus() :: Exception occurred while forming the master status", e);
			}

			masterStatus = new ArrayList<>();
			switch (minStatus) {
			case UpgradeManagerConstants.PPM_DOWNLOAD_FAILED:
			case UpgradeManagerConstants.PARTIALLY_COMPLETED:
			case UpgradeManagerConstants.HEALTH_CHECK_FAILURE:
			case UpgradeManagerConstants.HEALTH_CHECK_TIMED_OUT:
			case UpgradeManagerConstants.HEALTH_CHECK_RESTART_REQUIRED:
			case UpgradeManagerConstants.COMMUNICATION_LOST:
				masterStatus.add("any_probe_upload_failed");
				if (isAnyServiceDown) {
					masterStatus.add("any_probe_down");
				}
				break;
			case UpgradeManagerConstants.YET_TO_SEND_DOWNLOAD_REQUEST:
			case UpgradeManagerConstants.DOWNLOAD_IN_PROGRESS:
			case UpgradeManagerConstants.PPM_FILE_YET_TO_BE_PLACED:
			case UpgradeManagerConstants.REQUEST_RECEIVED:
			case UpgradeManagerConstants.DOWNLOAD_REQUEST_SEND:
			case UpgradeManagerConstants.PPM_FILE_PLACED:
			case UpgradeManagerConstants.DOWNLOAD_COMPLETED:
			case UpgradeManagerConstants.HEALTH_CHECK_IN_PROGRESS:
			case UpgradeManagerConstants.HEALTH_CHECK_RESTARTING:
				masterStatus.add("any_probe_upload_started");
				if (isAnyServiceDown) {
					masterStatus.add("any_probe_down");
				}
				break;
			// When a service is down, success is reported as still uploading plus "any_probe_down"
			// instead of complete.
			case UpgradeManagerConstants.HEALTH_CHECK_SUCCESS:
				if (isAnyServiceDown) {
					masterStatus.add("any_probe_upload_started");
					masterStatus.add("any_probe_down");
				} else {
					masterStatus.add("all_probe_upload_complete");
				}
				break;
			case UpgradeManagerConstants.UPGRADE_FAILED:
				masterStatus.add("any_probe_upgrade_failed");
				break;
			case UpgradeManagerConstants.UPGRADE_WILL_BE_STARTED:
			case UpgradeManagerConstants.UPGRADE_IN_PROGRESS:
				masterStatus.add("any_probe_upgrade_inprogress");
				break;
			case UpgradeManagerConstants.UPGRADE_SUCCESS:
				masterStatus.add("all_probe_upgrade_complete");
				break;
			default:
				break;
			}
			LOGGER.log(Level.INFO, "UpgradeManagerUtil.getMasterStatus() :: masterStatus [ {0} ]", masterStatus);

			// Codes with no case, or no qualifying row, produce the "default" entry.
			if(masterStatus.isEmpty()) {
				masterStatus.add("default");
			}
		} else {
			LOGGER.log(Level.INFO, "UpgradeManagerUtil.getMasterStatus() :: patch integrity validation has been failed. Hence retruning the master status as [ {0} ]",
					"ppm_integrity_failed");
			masterStatus.add("ppm_integrity_failed");
		}
		
		return masterStatus;
	}
	
	/**
	 * Resolves the probe name to its ID, then updates as below.
	 */
	public void updateUMDetails(String probeName, String serverMode, int status, String description, String remarks) {
		long probeId = OpmeeHandler.getInstance().getProbeIDForProbeName(probeName);
		updateUMDetails(probeId, serverMode, status, description, remarks);
	}
	
	/**
	 * Central writer for status rows, synchronized so concurrent reporters do not interleave. It
	 * rewrites STATUS, DESCRIPTION and, if given, REMARKS for the matching rows, then either
	 * forwards the change to central (on a probe) or pushes it to the UI (on an active server). id
	 * -2 means every ID; a null mode means every mode.
	 */
	public synchronized void updateUMDetails(long id, String serverMode, int status, String description, String remarks) {
		LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.updateUMDetails() :: id [ {0} ] serverMode [ {1} ] status [ {2} ] description [ {3} ] remarks [ {4} ]", new Object[]{id, serverMode, status, description, remarks});
		try {
			// During a reset, statuses numerically from PPM_DOWNLOAD_FAILED to
			// HEALTH_CHECK_SUCCESS are dropped, so late probe reports cannot undo the reset.
			if(isResetInProgress.get() && status >= UpgradeManagerConstants.PPM_DOWNLOAD_FAILED && status <= UpgradeManagerConstants.HEALTH_CHECK_SUCCESS) {
				LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.updateUMDetails() :: Skipping the status update as the reset is executed");
				return;
			}
			Properties probePPMStatus = new Properties();
			// On central, for another server's row: download descriptions are split for speed and
			// percentage, upgrade descriptions for progress, and success arms the delayed
			// communication-down check.
			if (NmsUtil.isCentral && id != getCurrentServerId()) {
				if (status == UpgradeManagerConstants.DOWNLOAD_IN_PROGRESS) {
					description = updateDownloadSpeedDetails(probePPMStatus, id, description);
				}
				
				if (status == UpgradeManagerConstants.UPGRADE_IN_PROGRESS) {
					description = updateUpgradePercentageDetails(probePPMStatus, description);
				}

				if (status == UpgradeManagerConstants.UPGRADE_SUCCESS) {
					checkAndAddEntryForCommunicationDown(id);
				}
			}
			
			// Health-check success records the current time in milliseconds as REMARKS, replacing
			// the caller's value.
			if (status == UpgradeManagerConstants.HEALTH_CHECK_SUCCESS) {
				remarks = String.valueOf(System.currentTimeMillis());
			}
			
			UpdateQuery updateQuery = new UpdateQueryImpl("EEUpgradeDetails");
			Criteria idCriteria = null;
			Criteria serverModeCriteria = null;
			// -2 stands for all service contexts
			if (id != -2L) {
				idCriteria = new Criteria(new Column("EEUpgradeDetails", "PROBEID"), id, 0);
				updateQuery.setCriteria(idCriteria);
			}
			// setCriteria replaces any earlier criteria, so when both are set the combined
			// criteria below must come last; -2 with a null mode updates every row.
			if (serverMode != null) {
				serverModeCriteria = new Criteria(new Column("EEUpgradeDetails", "SERVERMODE"), serverMode, 0);
				updateQuery.setCriteria(serverModeCriteria);
			}
			// Both parts are present only for a single probe ID together with a mode.
			if (idCriteria != null && serverModeCriteria != null) {
				updateQuery.setCriteria(idCriteria.and(serverModeCriteria));
			}
			updateQuery.setUpdateColumn("STATUS", status);

			if(description == null) {
				description = "";
			}
			
			if (remarks != null && !remarks.isEmpty()) {
				updateQuery.setUpdateColumn("REMARKS", remarks);
			}

			updateQuery.setUpdateColumn("DESCRIPTION", description);

			// The SQL is generated to text and run through a plain prepared statement with no
			// bound parameters.
			String plainUpdateQuery = RelationalAPI.getInstance().getDBAdapter().getSQLGenerator().getSQLForUpdate(
					updateQuery.getTableName(),
					updateQuery.getUpdateColumns(),
					updateQuery.getCriteria());
			LOGGER.log(Level.INFO, "UpgradeManagerUtil.updateUMDetails() :: Going to execute update [ {0} ]",plainUpdateQuery);

			try (PreparedStatement ps = NmsUtil.relapi.getConnection().prepareStatement(plainUpdateQuery)) {
				ps.executeUpdate();
			}
			// A probe sends every update on to central; the update is sent to central after the
			// local row has changed.
			if(NmsUtil.isProbe) {
				LOGGER.log(Level.INFO, "UpgradeManagerUtil.updateUMDetails() :: Sending the row data to central");
				if (status != -2) {
					Properties properties = new Properties();
					// No SERVERMODE is sent for a null mode; central then takes PRIMARY.
					if (serverMode != null) {
						properties.setProperty("SERVERMODE", serverMode);
					}
					properties.setProperty("STATUS", String.valueOf(status));
					properties.setProperty("DESCRIPTION", description == null ? "" : description);
					properties.setProperty("REMARKS", (remarks == null ? "" : remarks));
					// The link to central is set up by the first download; a status before it
					// (a stop, a health check after a restart) sets it up here.
					if (!RegionalUpgradeManagerUtil.getInstance().isInitialized) {
						RegionalUpgradeManagerUtil.getInstance().init(RegionalPPMDownloadManager.getInstance().getCentralProperties());
					}
					RegionalUpgradeManagerUtil.getInstance().sendDataToCentral(properties);
				}
			}
			else {
				// Only an active non-probe server pushes to the UI; -2 updates are not pushed row
				// by row.
				if(isServerActive(getCurrentServerMode())) {
					if (id == -2L) {
						LOGGER.log(Level.INFO, "UpgradeManagerUtil.updateUMDetails() :: Skipping the status update in UI for whole service contexts");
					}
					else {
						// A null mode pushes each of the PRIMARY and STANDBY rows that exist, each
						// with a freshly computed master status.
						if (serverMode == null) {
							Properties primaryServerProperties = new Properties();
							Properties properties = getUMDetailsForID(id, "PRIMARY");
							if(!properties.isEmpty()) {
								properties.putAll(probePPMStatus);
								
								primaryServerProperties.put("SERVERMODE", "PRIMARY");
								primaryServerProperties.put("ppmStatus", getMasterStatus());
								sendStatusToUI(properties, primaryServerProperties, id);
							}
							Properties secondaryServerProperties = new Properties();
							properties = getUMDetailsForID(id, "STANDBY");
							if(!properties.isEmpty()) {
								properties.putAll(probePPMStatus);
								
								secondaryServerProperties.put("SERVERMODE", "STANDBY");
								secondaryServerProperties.put("ppmStatus", getMasterStatus());
								sendStatusToUI(properties, secondaryServerProperties, id);
							}
						}
						else {
							Properties primaryServerProperties = new Properties();
							Properties properties = getUMDetailsForID(id, serverMode);
							properties.putAll(probePPMStatus);
							
							primaryServerProperties.put("SERVERMODE", serverMode);
							primaryServerProperties.put("ppmStatus", getMasterStatus());
							sendStatusToUI(properties, primaryServerProperties, id);
						}
					}
				}
			}
		} catch(Exception e) {
			LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.updateUMDetails() :: Exception occurred while updating the upgrade manager details ", e);
		}
	}

    /**
     * Reads the whole table via getCurrentUMDetails on every call and returns the first row with
     * this PROBEID and mode. No match, or a null mode (the comparison throws inside the filter),
     * gives empty Properties.
     */
    public Properties getUMDetailsForID(long id, String serverMode) {
        return getCurrentUMDetails().stream()
                .filter(props -> {
                    try {
                        return id == getLong(props.get("PROBEID"))
                                && serverMode.equals(getString(props.get("SERVERMODE")));
                    } catch (Exception ex) {
                        return false;
                    }
                })
                .findFirst()
                .orElse(new Properties());
    }

    /**
     * Same lookup over the cached failover entries, keyed by ID rather than PROBEID.
     */
    public Properties getFosServerProperties(long id, String serverMode) {
        // Served from the cache only; a null serverMode makes every comparison throw inside the
        // filter, so the result is empty.
        return failoverProperties.stream()
                .filter(props -> {
                    try {
                        return id == getLong(props.get("ID"))
                                && serverMode.equals(getString(props.get("SERVERMODE")));
                    } catch (Exception ex) {
                        return false;
                    }
                })
                .findFirst()
                .orElse(new Properties());
    }

    /**
     * Formats text in Timestamp.valueOf form, such as "2019-03-01 10:00:00.0", with the report
     * date format. "-", blank or unparsable input is returned as given.
     */
    private String getFormattedLastUpgradeTime(String time) {
        LOGGER.log(Level.INFO, "UpgradeManagerUtil.getFormattedLastUpgradeTime() :: time [ {0} ]", time);
        try {
            if (time != null && !time.trim().isEmpty() && !time.trim().equalsIgnoreCase("-")) {
                time = ReportUtil.getInstance().getDefaultDateTimeformat().format(Timestamp.valueOf(time.trim()));
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.getFormattedLastUpgradeTime() :: Exception while formatting the last upgrade time ", e);
        }
        LOGGER.log(Level.INFO, "UpgradeManagerUtil.getFormattedLastUpgradeTime() :: Formatted time [ {0} ]", time);
        return time;
    }

    /**
     * Replaces the cached list with a fresh read from FAILOVERDETAILS.
     */
    public void updateFailoverPropertiesCache() {
        LOGGER.log(Level.INFO, "UpgradeManagerUtil.updateFailoverPropertiesCache() :: Updating the failover cache details");
        failoverProperties = getFailoverProperties();
    }

    /**
     * After the table is reconciled with the failover list, this server's build, database type,
     * last upgrade time and plug-in details are written to its own row.
     */
    public void doUpgradeManagerDBSync() {
        LOGGER.log(Level.INFO, "UpgradeManagerUtil.doUpgradeManagerDBSync() :: Performing upgrade manager DB sync");
        if (performUpgradeManagerDBSync()) {
            LOGGER.log(Level.INFO, "UpgradeManagerUtil.doUpgradeManagerDBSync() :: Performing upgrade manager additional server details sync");
            syncAdditionalServerDetails(
                    getCurrentServerId(),
                    getCurrentServerMode(),
                    Long.parseLong(NmsWrapperUtil.getBuildNumber()),
                    OpmCommonUtil.getInstance().isPgsqlDB() ? "POSTGRESQL" : "MSSQL",
                    getLastUpgradeTime(getCurrentServerMode()),
                    CommonUtil.fetchBuildNumber(),
                    AppManagerProcess.isApmPluginCompatible()
            );
        }
    }

    /**
     * Makes EEUpgradeDetails follow the failover list. Each cached server updates its matching
     * row, or gets a new DEFAULT row. Rows left unmatched are deleted unless FAILOVERDETAILS still
     * lists them, or they are the own standby under isMickeyFosEnabled. Returns true when the sync
     * ran, false if it threw.
     */
    private boolean performUpgradeManagerDBSync() {
        LOGGER.log(Level.INFO, "UpgradeManagerUtil.performUpgradeManagerDBSync() :: Going to perform upgrade manager DB sync");
        try {
            updateFailoverPropertiesCache();
            // Copies, so removing matches does not touch the shared cache or the table snapshot.
            List<Properties> propertiesToBeUpdated = new ArrayList<>(failoverProperties);
            List<Properties> propertiesInCurrent = new ArrayList<>(getCurrentUMDetails());
            for (Properties properties : propertiesToBeUpdated) {
                // A match needs the row's PROBEID to equal the cached ID and the modes to be
                // equal; -1 means no row exists yet.
                int matchIndex = IntStream.range(0, propertiesInCurrent.size())
                        .filter(i -> {
                            try {
                                long id = getLong(propertiesInCurrent.get(i).get("PROBEID"));
                                String serverMode = getString(propertiesInCurrent.get(i).get("SERVERMODE"));
                                return id == getLong(properties.get("ID")) && serverMode.equals(getString(properties.get("SERVERMODE")));
                            } catch (Exception ex) {
                                LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.performUpgradeManagerDBSync() :: Exception while filtering the upgrade manager properties ", ex);
                            }
                            return false;
                        })
                        .findFirst()
                        .orElse(-1);
                LOGGER.log(Level.INFO, "UpgradeManagerUtil.performUpgradeManagerDBSync() :: matchIndex [ {0} ]", matchIndex);
                // New rows start at DEFAULT with an empty description and this server's own build
                // number.
                if (matchIndex == -1) {
                    Row row = new Row("EEUpgradeDetails");
                    row.set("PROBEID", properties.get("ID"));
                    row.set("STATUS", UpgradeManagerConstants.DEFAULT);
                    row.set("DESCRIPTION", "");
                    row.set("SERVERMODE", properties.get("SERVERMODE"));
                    row.set("PROBENAME", properties.get("PROBENAME"));
                    row.set("SERVERSTATUS", properties.get("SERVERSTATUS"));
                    row.set("HOSTNAME", properties.get("HOSTNAME"));
                    row.set("HOSTURL", properties.get("HOSTURL"));
                    row.set("CUSTOMERNAME", properties.get("CUSTOMERNAME"));
                    row.set("BUILD_NUMBER", NmsWrapperUtil.getBuildNumber());
                    // DBTYPE is filled only for the row with ID -1.
                    if (getLong(properties.get("ID")) == -1) {
                        row.set("DBTYPE", OpmCommonUtil.getInstance().isPgsqlDB() ? "POSTGRESQL" : "MSSQL");
                    }
                    LOGGER.log(Level.INFO, "UpgradeManagerUtil.performUpgradeManagerDBSync() :: Inserting the row [ {0} ]", row);
                    DataObject dobj = new WritableDataObject();
                    dobj.addRow(row);
                    DataAccess.add(dobj);
                } else {
                    // Existing rows get only identity and reachability columns; STATUS,
                    // DESCRIPTION and build are kept.
                    UpdateQuery updateQuery = new UpdateQueryImpl("EEUpgradeDetails");
                    Criteria criteria1 = new Criteria(new Column("EEUpgradeDetails", "PROBEID"), getLong(properties.get("ID")), 0);
                    Criteria criteria2 = new Criteria(new Column("EEUpgradeDetails", "SERVERMODE"), getString(properties.get("SERVERMODE")), 0);
                    updateQuery.setUpdateColumn("PROBENAME", properties.get("PROBENAME"));
                    updateQuery.setUpdateColumn("SERVERSTATUS", properties.get("SERVERSTATUS"));
                    updateQuery.setUpdateColumn("HOSTURL", properties.get("HOSTURL"));
                    updateQuery.setUpdateColumn("CUSTOMERNAME", properties.get("CUSTOMERNAME"));
                    updateQuery.setUpdateColumn("HOSTNAME", properties.get("HOSTNAME"));
                    updateQuery.setCriteria(criteria1.and(criteria2));
                    LOGGER.log(Level.INFO, "UpgradeManagerUtil.performUpgradeManagerDBSync() :: updateQuery [ {0} ]", updateQuery);
                    DataAccess.update(updateQuery);
                    // Each matched row is removed from the list, so what remains is rows with no
                    // failover counterpart.
                    propertiesInCurrent.remove(matchIndex);
                }
            }
            LOGGER.log(Level.INFO, "UpgradeManagerUtil.performUpgradeManagerDBSync() :: propertiesInCurrent after DB sync [ {0} ]", propertiesInCurrent);
            // Remaining entries have no match in the failover cache; delete them unless they still exist in FailOverDetails
            if (!propertiesInCurrent.isEmpty() && !propertiesToBeUpdated.isEmpty()) {
                for (Properties properties : propertiesInCurrent) {
                    LOGGER.log(Level.INFO, "UpgradeManagerUtil.performUpgradeManagerDBSync() :: Going to check and remove the additional entries [ {0} ]", properties);
                    String serverMode = getString(properties.get("SERVERMODE"));
                    long id = getLong(properties.get("PROBEID"));
                    // The own STANDBY row comes from the fos configuration rather than a
                    // FAILOVERDETAILS row, so it is kept.
                    if (id == -1 && serverMode.equalsIgnoreCase("STANDBY")
                            && ITOMFosUtil.getInstance().isMickeyFosEnabled()) {
                        LOGGER.log(Level.WARNING, "UpgradeManagerUtil.performUpgradeManagerDBSync() :: server details are exist in failover details. Hence skipping the details deletion from upgrade manager");
                        continue;
                    }
                    ResultSet rs = null;
                    // A row still listed in FAILOVERDETAILS (for example one dropped from the
                    // cache for its managed-object status) is kept.
                    String query = "select * from FailOverDetails where ID = ? and ServerMode = ?";
                    try (PreparedStatement ps = NmsUtil.relapi.getConnection().prepareStatement(query)) {
                        ps.setLong(1, id);
                        ps.setString(2, serverMode);
                        rs = ps.executeQuery();
                        if (!rs.next()) {
                            Criteria condition = new Criteria(
                                    new Column("EEUpgradeDetails", "PROBEID"), id, 0
                            ).and(new Criteria(
                                    new Column("EEUpgradeDetails", "SERVERMODE"), serverMode, 0
                            ));
                            DataAccess.delete(condition);
                            LOGGER.log(Level.INFO, "UpgradeManagerUtil.performUpgradeManagerDBSync() :: entries has been deleted successfully");
                        } else {
                            LOGGER.log(Level.WARNING, "UpgradeManagerUtil.performUpgradeManagerDBSync() :: server details are exist in failover details. Hence skipping the details deletion from upgrade manager");
                        }
                    } catch (Exception e) {
                        LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.performUpgradeManagerDBSync() :: Exception while deleting the upgrade manager entries ", e);
                    } finally {
                        if (rs != null) {
                            try {
                                rs.close();
                            } catch (Exception ex) {
                                LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.performUpgradeManagerDBSync() :: Exception while closing the result set ", ex);
                            }
                        }
                    }
                }
            }
            return true;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.performUpgradeManagerDBSync() :: Exception while performing upgrade manager DB sync ", e);
        }
        LOGGER.log(Level.INFO, "UpgradeManagerUtil.performUpgradeManagerDBSync() :: upgrade manager DB sync has been completed");
        return false;
    }

    public String[] getUpgradeStatus() {
        return new String[]{"any_probe_upgrade_inprogress", "any_probe_upgrade_failed", "all_probe_upgrade_complete"};
    }

    /**
     * Start-up on the standby. After any secondary start, it reports this server's build and
     * upgrade details to the active peer, clears its own status, starts polling for peer tasks,
     * and resumes pending health-check work.
     */
    public void doStandbyStartupActions() {
        try {
            LOGGER.log(Level.INFO, "UpgradeManagerUtil.doStandbyStartupActions() :: invoking the standby startup actions");
            // The first start after this standby's upgrade (its service leaves the marker) hands over to
            // the service's secondary start-up, which waits for the primary and then starts this server.
            if (new File(UpgradeManagerConstants.SECONDARY_START_STOP_TEMP_FILE).delete()) {
                startUpgrade(null, NmsUtil.isProbe, isFosService(), false, true, null);
            }
            // Sent by HTTP straight to the peer, which records the details on its own side.
            sendDataToActiveServer(new String[]{
                    "operation=syncUpgradeManagerAdditionalServerDetails",
                    "serverID=" + getCurrentServerId(),
                    "serverMode=" + getCurrentServerMode(),
                    "buildNumber=" + NmsWrapperUtil.getBuildNumber(),
                    "lastUpgradeTime=" + getLastUpgradeTime(getCurrentServerMode()),
                    "apmPluginBuildNumber=" + CommonUtil.fetchBuildNumber(),
                    "isApmPluginCompatible=" + AppManagerProcess.isApmPluginCompatible()
            });
            // Passing a null build skips the build comparison.
            checkAndClearUpgradeStatus(getCurrentServerId(), getCurrentServerMode(), null, false);
            // The standby is the side that polls the task table for work from the primary.
            fosUpgradeTaskListener();
            HealthCheckService.getInstance().doHealthCheckTaskOnStartup();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.doStandbyStartupActions() :: Exception occurred while performing the standby startup actions");
        }
    }

    /**
     * Start-up on the primary: record completion in the tracker if the start marker exists, stop
     * any task listener, sync the table, clear its own status, resume health checks, and, after a
     * blocked pre-check, re-enable failover switching on probes.
     */
    public void doPrimaryStartupActions() {
        try {
            // The marker is only tested, not deleted here.
            if (new File(UpgradeManagerConstants.PRIMARY_START_STOP_TEMP_FILE).exists()) {
                checkAndUpdateFOTrackStatus(UpgradeManagerConstants.FOS.PRIMARY_STARTUP_COMPLETED);
            }
            // The primary runs no task listener; setting the flag ends any loop still running.
            setStopFosListener();
            doUpgradeManagerDBSync();
            checkAndClearUpgradeStatus(getCurrentServerId(), getCurrentServerMode(), null, false);
            HealthCheckService.getInstance().doHealthCheckTaskOnStartup();
            // Tests PATCH_DIR joined directly to the file name, with no separator added.
            if (new File(FileConstants.PATCH_DIR + "UpgradePreCheckBlocked.properties").exists()) {
                LOGGER.log(Level.INFO, "UpgradeManagerUtil.doPrimaryStartupActions() :: Startup after upgrade precheck block in central. Hence going to revert failover switch flag.");
                checkAndSetProbeFailoverSwitchSkip(false);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.doPrimaryStartupActions() :: Exception occurred while performing the primary startup actions");
        }
    }

    /**
     * Runs at start-up on a server with role 1. If SUM/ppm.properties records this server's
     * current build and the highest probe build is lower, the table is synced. Then, if this
     * server's own row is still DEFAULT, the upgrade is recorded as done for this server and as
     * pending for the standby.
     */
    private void checkAndUpdateDescriptionForCompatability() {
        try {
            LOGGER.log(Level.INFO, "Going to check and update the SUM compatbilbe changes");
            File file = new File(UpgradeManagerConstants.rootDir + File.separator + "SUM" + File.separator + "ppm.properties");
            if (file.exists()) {
                Properties properties = new Properties();
                try (InputStream in = new FileInputStream(file)) {
                    properties.load(in);
                } catch (Exception e2) {
                    LOGGER.log(Level.SEVERE, "Exception while getting the stored PPM properties", e2);
                }
                // A missing BUILD_NUMBER reads as -1, which matches no real build. Example: file
                // 5210, current 5210, highest probe 5200 proceeds; with no probe rows
                // getProbeBuild gives 0 and it proceeds too.
                long buildNumber = Long.parseLong(properties.getProperty("BUILD_NUMBER", "-1"));
                if (buildNumber == Long.parseLong(NmsWrapperUtil.getBuildNumber())
                        && getProbeBuild(true) < buildNumber) {
                    doUpgradeManagerDBSync();
                    // Only a DEFAULT own row is changed, so later start-ups with the same file
                    // leave a set status alone.
                    if (getInt(getUMDetailsForID(getCurrentServerId(), getCurrentServerMode()).get("STATUS")) == UpgradeManagerConstants.DEFAULT) {
                        LOGGER.log(Level.INFO, "Updating the status for central service");
                        // Every row's PRIMARY mode is set first, then this server's own row is set
                        // to success.
                        updateUMDetails(-2L, "PRIMARY", UpgradeManagerConstants.UPGRADE_WILL_BE_STARTED, "", "");
                        updateUMDetails(getCurrentServerId(), "PRIMARY", UpgradeManagerConstants.UPGRADE_SUCCESS, "webclient.upgrade.manager.central.upgradeSuccess", "");
                        boolean isFOS = isFosService();
                        LOGGER.log(Level.INFO, "UpgradeManagerUtil.checkAndUpdateDescriptionForCompatability() :: isFosService() :: {0}", isFOS);
                        // Under failover the standby rows show the pending text for whichever
                        // failover kind is in use.
                        if (isFOS) {
                            String status = ITOMFosUtil.getInstance().isMickeyFosEnabled()
                                    ? "webclient.upgrade.manager.secondary.default.newfos.status"
                                    : "webclient.upgrade.manager.secondary.default.oldfos.status";
                            LOGGER.log(Level.INFO, "UpgradeManagerUtil.checkAndUpdateDescriptionForCompatability() :: Going to update status {0} for STANDBY.", status);
                            updateUMDetails(-2L, "STANDBY", UpgradeManagerConstants.UPGRADE_WILL_BE_STARTED, status, "");
                            updateUMDetails(getCurrentServerId(), "STANDBY", UpgradeManagerConstants.UPGRADE_WILL_BE_STARTED, status, "");
                        }
                    }
                }
            } else {
                LOGGER.log(Level.INFO, "The smart upgrade file does not exist [ {0} ]", file.getAbsolutePath());
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while updating the description for central ", e);
        }
    }

    /**
     * Posts params to the peer's address from the failover cache and logs each response line;
     * failures are logged, and the connection is closed in all cases.
     */
    public void sendDataToActiveServer(String[] params) {
        LOGGER.log(Level.INFO, "The current server is not active hence sending the status to peer server");
        HttpURLConnection httpURLConnection = null;
        try {
            // Uses the peer mode, since this is called from the non-active side.
            Properties serverDetails = getInstance().getFosServerProperties(getInstance().getCurrentServerId(), getInstance().getPeerServerMode());
            String server = serverDetails.getProperty("HOSTNAME", ""),
                    port = serverDetails.getProperty("PORTNUMBER", ""),
                    protocol = serverDetails.getProperty("PROTOCOL", "");
            boolean isHTTPS = "https".equalsIgnoreCase(protocol);
            LOGGER.log(Level.INFO, "HealthCheckService.updateStatus() :: server [ {0} ] port [ {1} ] protocol [ {2} ] isHTTPS [ {3} ]", new Object[]{server, port, protocol, isHTTPS});
            httpURLConnection = BEFailOverManager.getInstance().sendRequestToRemoteServer(server, port, params, "POST", isHTTPS);
            // The response is read to the end, so the request finishes before this method returns.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream()))) {
                String s;
                while ((s = reader.readLine()) != null) {
                    LOGGER.log(Level.INFO, "HealthCheckService.updateStatus() :: The peer responce is [ {0} ]", s);
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while sending the status to peer server ", e);
        } finally {
            try {
                if (httpURLConnection != null) {
                    httpURLConnection.disconnect();
                }
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, "Exception while closing the http url connection ", ex);
            }
        }
    }

    /**
     * Writes build, database type, last upgrade time and, when apmPluginBuildNumber is not -1, the
     * plug-in details to one row. If that row is missing, the table is synced first so the update
     * finds it.
     */
    public void syncAdditionalServerDetails(long id, String serverMode, long buildNumber, String dbType, String lastUpgradeTime, int apmPluginBuildNumber, boolean isApmPluginCompatible) {
        try {
            // An empty lookup means no row for this ID and mode, so a sync is run first to create
            // it.
            if (getUMDetailsForID(id, serverMode).isEmpty()) {
                performUpgradeManagerDBSync();
            }
            UpdateQuery updateQuery = new UpdateQueryImpl("EEUpgradeDetails");
            Criteria criteria1 = new Criteria(new Column("EEUpgradeDetails", "PROBEID"), id, 0);
            Criteria criteria2 = new Criteria(new Column("EEUpgradeDetails", "SERVERMODE"), serverMode, 0);
            updateQuery.setUpdateColumn("BUILD_NUMBER", buildNumber);
            updateQuery.setUpdateColumn("DBTYPE", dbType);
            if (lastUpgradeTime != null) {
                updateQuery.setUpdateColumn("LASTUPGRADETIME", lastUpgradeTime);
            }
            // -1 means no plug-in build, so both plug-in columns keep their stored values.
            if (apmPluginBuildNumber != -1) {
                updateQuery.setUpdateColumn("PLUGINBUILDNUMBER", String.valueOf(apmPluginBuildNumber));
                updateQuery.setUpdateColumn("ISAPMCOMPATIBLEWITHOPM", isApmPluginCompatible);
            }
            updateQuery.setCriteria(criteria1.and(criteria2));
            LOGGER.log(Level.INFO, "UpgradeManagerUtil.syncAdditionalServerDetails() :: updateQuery [ {0} ]", updateQuery);
            DataAccess.update(updateQuery);
            // A probe also forwards the same values to the central server as an ADD of type 576.
            // Here the plugin build number is sent even when it was skipped in the local update.
            if (NmsUtil.isProbe) {
                Properties properties = new Properties();
                properties.setProperty("PROBEID", String.valueOf(id));
                properties.setProperty("SERVERMODE", serverMode);
                properties.setProperty("DBTYPE", dbType);
                properties.setProperty("BUILD_NUMBER", String.valueOf(buildNumber));
                // A null lastUpgradeTime is left out, so central keeps its stored value too.
                if (lastUpgradeTime != null) {
                    properties.setProperty("LASTUPGRADETIME", lastUpgradeTime);
                }
                properties.setProperty("PLUGINBUILDNUMBER", String.valueOf(apmPluginBuildNumber));
                properties.setProperty("ISAPMCOMPATIBLEWITHOPM", String.valueOf(isApmPluginCompatible));

                LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.syncAdditionalServerDetails() :: Sending the data to central service [ {0} ]", properties);
                ITOMEEDataTransfer.getInstance().sendData("ADD", DataObjectUtil.getDataObject(properties, true), 576, null, 1);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.syncAdditionalServerDetails() :: Exception while performing upgrade manager additional server details sync ", e);
        }
    }

    /**
     * Converts each row for the client, then sorts by SERVERID and SERVERSTATUS as strings, so
     * "-1" comes before "12", which comes before "3".
     */
    public List<Properties> getClient(List<Properties> props, String locale) {
        List<Properties> ret = new ArrayList<>();
        try {
            for (Properties p : props) {
                ret.add(getClient(p, locale, false));
            }
            if (!ret.isEmpty()) {
                // Rows lacking SERVERID sort as the string "null".
                ret.sort(Comparator.comparing((Properties p) -> String.valueOf(p.get("SERVERID")))
                        .thenComparing((Properties p) -> String.valueOf(p.get("SERVERSTATUS"))));
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.getClient() :: Exception while performing client changes ", e);
        }
        return ret;
    }
    /**
     * Turns a stored row into the client's form and changes the given Properties in place. Keys
     * are renamed (PROBEID to SERVERID, BUILD_NUMBER to BUILDNUMBER and so on), the upgrade time
     * is formatted, and descriptions are adjusted for some statuses. A service that is down and
     * not in a final upgrade state is reported as COMMUNICATION_LOST.
     */
    public Properties getClient(Properties properties, String locale, boolean isRequestFromWebSocket) {
        LOGGER.log(Level.INFO, "UpgradeManagerUtil.getClient() :: locale [ {0} ] isRequestFromWebSocket [ {1} ]", new Object[]{locale,isRequestFromWebSocket});

        try {
            // Renaming happens first, because later steps read SERVERID rather than PROBEID.
            if (properties.containsKey("PROBEID")) {
                properties.put("SERVERID", properties.get("PROBEID"));
                properties.remove("PROBEID");
            }
            if (properties.containsKey("BUILD_NUMBER")) {
                properties.put("BUILDNUMBER", properties.get("BUILD_NUMBER"));
                properties.remove("BUILD_NUMBER");
            }
            if (properties.containsKey("PROBEDISPLAYNAME")) {
                properties.put("probeDisplayName", properties.get("PROBEDISPLAYNAME"));
                properties.remove("PROBEDISPLAYNAME");
            }
            if (properties.containsKey("PLUGINBUILDNUMBER")) {
                properties.put("APMPLUGINVERSION", properties.get("PLUGINBUILDNUMBER"));
                properties.remove("PLUGINBUILDNUMBER");
            }
            if (properties.containsKey("LASTUPGRADETIME")) {
                properties.put("LASTUPGRADETIME", getFormattedLastUpgradeTime(getString(properties.get("LASTUPGRADETIME"))));
            }
            if (properties.containsKey("STATUS")) {
                int status  = getInt(properties.get("STATUS"));
                String description = getString(properties.get("DESCRIPTION"));
                // Health-check progress text is localized only when a locale is given.
                if( status == UpgradeManagerConstants.HEALTH_CHECK_IN_PROGRESS && locale != null && !locale.isEmpty()) {
                    description = HealthCheckService.getInstance().getProcessedProgress(description,locale);
                    properties.put("DESCRIPTION", description);
                }
                try {
                    if (status == UpgradeManagerConstants.PPM_FILE_YET_TO_BE_PLACED) {
                        description = getString(properties.get("DESCRIPTION"));
                        LOGGER.log(Level.INFO, "UpgradeManagerUtil.getClient() :: updating description for status [ {0} ]", description);
                        // Collapses doubled backslashes in stored paths, so C:\\\\Prod becomes
                        // C:\\Prod as displayed.
                        description = description.replace("\\\\", "\\");
                        properties.put("DESCRIPTION", description);
                    }
                    if (status == UpgradeManagerConstants.DOWNLOAD_IN_PROGRESS) {
                        description = getString(properties.get("DESCRIPTION"));
                        // Appends the last percentage that updateDownloadSpeedDetails recorded for
                        // this SERVERID.
                        description = description + " " + probePPMDownloadPercentage.get(getLong(properties.get("SERVERID"))) + "%";
                        properties.put("DESCRIPTION", description);
                        LOGGER.log(Level.INFO, "UpgradeManagerUtil.getClient() :: updating description for download progress [ {0} ]", description);
                    }

                    // For WebSocket pushes the placement message is rebuilt in the session's
                    // locale, replacing the text set above.
                    if(status == UpgradeManagerConstants.PPM_FILE_YET_TO_BE_PLACED && isRequestFromWebSocket){
                        properties.put("DESCRIPTION", getDescriptionForDownloadStop(getString(properties.get("PROBENAME")),true,locale));
                    }
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE,"UpgradeManagerUtil.getClient() :: Exception while updating the description ",e);
                }
            }
            if (properties.containsKey("SERVERSTATUS") && properties.containsKey("STATUS")) {
                // ISSERVICEDOWN is cast to Boolean, so rows from getCurrentUMDetails, which always
                // set it, are expected here.
                if((Boolean)properties.get("ISSERVICEDOWN")){
                    try {
                        int status = getInt(properties.get("STATUS"));
                        // && binds tighter than ||: lost when the status is outside the listed
                        // final states, or when it is UPGRADE_SUCCESS and the ID is in the
                        // communication-down list. Example: HEALTH_CHECK_IN_PROGRESS is lost;
                        // UPGRADE_FAILED is kept.
                        if (status != UpgradeManagerConstants.HEALTH_CHECK_RESTARTING && status != UpgradeManagerConstants.UPGRADE_WILL_BE_STARTED && status != UpgradeManagerConstants.UPGRADE_FAILED && status != UpgradeManagerConstants.UPGRADE_SUCCESS && status != UpgradeManagerConstants.UPGRADE_IN_PROGRESS && status != UpgradeManagerConstants.DEFAULT || status == UpgradeManagerConstants.UPGRADE_SUCCESS && checkForCommunicationDown(getLong(properties.get("SERVERID")))) {
                            properties.put("STATUS", UpgradeManagerConstants.COMMUNICATION_LOST);
                            properties.put("DESCRIPTION", NmsUtil.GetString("webclient.upgrade.manager.probedown"));
                            if (isRequestFromWebSocket) {
                                properties.put("DESCRIPTION", getNMSResourceBundleValue(getNmsKey(UpgradeManagerConstants.COMMUNICATION_LOST, ""), locale, UpgradeManagerConstants.COMMUNICATION_LOST, ""));
                            }
                        }
                    } catch (Exception e) {
                        LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.getClient() :: Exception occurred while checking the probe communication status ", e);
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.getClient() :: Exception occurred while updating the client status", e);
        }
        return properties;
    }

    /**
     * For a probe without a STANDBY row that is not already listed, schedules
     * addEntryForCommunicationDown after communication.down.post.upgrade.time.limit minutes
     * (default 10).
     */
    private void checkAndAddEntryForCommunicationDown(long id) {
        try {
            LOGGER.log(Level.INFO,"UpgradeManagerUtil.checkAndAddEntryForCommunicationDown() :: postUpgradeCommunicationDownList [ {0} ] id [ {1} ]",  new Object[]{postUpgradeCommunicationDownList,id});
            // A probe with a STANDBY row is left out.
            if (getUMDetailsForID(id, "STANDBY").isEmpty() && !postUpgradeCommunicationDownList.contains(id)) {
                ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
                scheduler.schedule(() -> {
                        addEntryForCommunicationDown(id);
                }, Integer.parseInt(System.getProperty("communication.down.post.upgrade.time.limit", "10")), TimeUnit.MINUTES);
                // the delayed task still runs; the pool's thread ends afterwards
                scheduler.shutdown();
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.checkAndAddEntryForCommunicationDown() :: Exception occurred while trying to add entry for communication down  ", e);
        }
    }

    /**
     * Runs after the delay. If the probe's PRIMARY row is still UPGRADE_SUCCESS, its ID is listed
     * and the row rewritten with the probe-down text; any other status means it has moved on and
     * is left alone.
     */
    private void addEntryForCommunicationDown(long id) {
        try {
            Properties properties = getUMDetailsForID(id, "PRIMARY");
            // A missing row makes getInt throw, which is logged and adds nothing.
            if( getInt(properties.get("STATUS")) == UpgradeManagerConstants.UPGRADE_SUCCESS) {
                postUpgradeCommunicationDownList.add(id);
                updateUMDetails(id, "PRIMARY", UpgradeManagerConstants.UPGRADE_SUCCESS, "webclient.upgrade.manager.probedown", "");
            } else{
                LOGGER.log(Level.WARNING,"UpgradeManagerUtil.addEntryForCommunicationDown() :: Status has been updated. Hence skipping the request");
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.addEntryForCommunicationDown() :: Exception occurred while updating the post upgrade communication down status ", e);
        }
    }

    /**
     * True only for a probe ID (not -1) in the post-upgrade list.
     */
    private boolean checkForCommunicationDown(long probeID){
        LOGGER.log(Level.INFO,"UpgradeManagerUtil.checkForCommunicationDown() :: probeID [ {0} ]", probeID);
        boolean isCommunicationDown = false;
        try{
            if(probeID != -1 && postUpgradeCommunicationDownList.contains(probeID)){
                isCommunicationDown = true;
            }
        }catch(Exception e){
            LOGGER.log(Level.SEVERE,"UpgradeManagerUtil.checkForCommunicationDown() :: Exception occurred while communication down after upgrade ",e);
        }
        LOGGER.log(Level.INFO,"UpgradeManagerUtil.checkForCommunicationDown() :: isCommunicationDown [ {0} ]", isCommunicationDown);
        return isCommunicationDown;
    }

    /**
     * True when the cached failover entry for this ID and mode has SERVERSTATUS "PRIMARY"; a
     * missing entry gives false.
     */
    private boolean isOtherNodeActive(long id , String serverMode){
        Properties properties = getFosServerProperties(id, serverMode);
        LOGGER.log(Level.INFO,"UpgradeManagerUtil.isOtherNodeActive() :: Going to check if other node is active [ {0} ] [ {1} ]", new Object[]{id,serverMode});
        try{
            if(properties.isEmpty()){
                return false;
            }
            if(getString(properties.get("SERVERSTATUS")).equals("PRIMARY")){
                return true;
            }else{
                return false;
            }
        }catch(Exception e){
            LOGGER.log(Level.SEVERE,"UpgradeManagerUtil.isOtherNodeActive() :: Exception occurred while getting other node active status",e);
        }
        return false;
    }

    /**
     * Reads every EEUpgradeDetails row into Properties for the UI and for lookups. Descriptions
     * are localized, with an empty one replaced by the status text. A DOWN server is shown as
     * STANDBY when its other node is active, else under its own mode, with ISSERVICEDOWN true. A
     * row that fails to convert is left out.
     */
    public List<Properties> getCurrentUMDetails() {
        List<Properties> propertiesList  = new ArrayList<>();
        try {
            String query = "SELECT * FROM EEUPGRADEDETAILS;";
            try (PreparedStatement ps = NmsUtil.relapi.getConnection().prepareStatement(query)) {
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        Properties properties = new Properties();
                        try {
                            String originalDescription = rs.getString("DESCRIPTION");
                            // The stored value is a resource key; ORIGINALDESCRIPTION keeps the
                            // raw key so sendStatusToUI can localize it per session.
                            String description = originalDescription == null ? "" : NmsUtil.GetString(getString(originalDescription));
                            long probeId = rs.getLong("PROBEID");
                            properties.put("ORIGINALDESCRIPTION", originalDescription == null ? "" : originalDescription);
                            properties.put("PROBEID", probeId);
                            properties.put("PROBENAME", rs.getString("PROBENAME"));
                            String displayName = rs.getString("PROBENAME");
                            // Rows for probes show the probe's display name when one exists; the
                            // own server's row (ID -1) keeps PROBENAME.
                            if(probeId != -1){
                                properties.put("ISSELF","false");
                                String probeDisplayName =  OpmeeHandler.getInstance().getProbeDisplayName(probeId);
                                displayName = probeDisplayName == null ? displayName : probeDisplayName;
                            }else{
                                properties.put("ISSELF","true");
                            }
                            String serverMode = getString(rs.getString("SERVERMODE"));
                            String serverStatus = rs.getString("SERVERSTATUS");
                            boolean isServiceDown = false;
                            // A null SERVERSTATUS throws here, so that row is left out of the
                            // list.
                            if(serverStatus.equalsIgnoreCase("DOWN")){
                                //if other node is active it should be stand by
                                if(isOtherNodeActive(probeId,(serverMode.equalsIgnoreCase("PRIMARY") ? "STANDBY" : "PRIMARY"))){
                                    LOGGER.log(Level.INFO,"UpgradeManagerUtil.getCurrentUMDetails() :: Other node is active. Hence marking the server as standby.");
                                    serverStatus = "STANDBY";
                                }else{
                                    serverStatus = serverMode;
                                }
                                isServiceDown = true;
                            }
                            properties.put("ISSERVICEDOWN",isServiceDown);
                            properties.put("PROBEDISPLAYNAME",displayName);
                            properties.put("BUILD_NUMBER", rs.getLong("BUILD_NUMBER"));
                            properties.put("PPMNAME", rs.getString("PPMNAME") == null ? "" : rs.getString("PPMNAME"));
                            properties.put("STATUS", rs.getString("STATUS"));
                            // An empty localized description falls back to the text for the STATUS
                            // code.
                            description = description.isEmpty() ? getDescription(getInt(rs.getString("STATUS")),getString(rs.getString("PROBENAME"))) : description;
                            LOGGER.log(Level.INFO,"UpgradeManagerUtil.getCurrentUMDetails() :: description [ {0} ]", description);
                            properties.put("DESCRIPTION", description);
                            properties.put("SERVERMODE",serverMode);
                            properties.put("SERVERSTATUS", serverStatus);
                            properties.put("HOSTNAME", rs.getString("HOSTNAME"));
                            properties.put("HOSTURL", rs.getString("HOSTURL"));
                            properties.put("PLUGINBUILDNUMBER", rs.getString("PLUGINBUILDNUMBER"));
                            properties.put("ISAPMCOMPATIBLEWITHOPM", rs.getBoolean("ISAPMCOMPATIBLEWITHOPM"));
                            properties.put("DBTYPE", rs.getString("DBTYPE"));
                            properties.put("CUSTOMERNAME", rs.getString("CUSTOMERNAME"));
                            properties.put("LASTUPGRADETIME", rs.getString("LASTUPGRADETIME"));
                            properties.put("REMARKS", rs.getString("REMARKS") == null ? "" : rs.getString("REMARKS"));
                        }catch(Exception e) {
                            LOGGER.log(Level.SEVERE,"UpgradeManagerUtil.getCurrentUMDetails() :: Exception while getting the upgrade manager row details ",e);
                            properties = new Properties();
                        }
                        if (!properties.isEmpty()) {
                            propertiesList.add(properties);
                        }
                    }
                }
            }
        }catch(Exception e){
            LOGGER.log(Level.SEVERE,"UpgradeManagerUtil.getCurrentUMDetails() :: Exception while getting the upgrade manager details ",e);
        }
        LOGGER.log(Level.INFO,"UpgradeManagerUtil.getCurrentUMDetails() :: propertiesList [ {0} ]", propertiesList);
        return propertiesList;
    }

    /**
     * Only on central for another server: retries the health check when that server's row is in
     * HEALTH_CHECK_IN_PROGRESS, returning the retry result; every other case returns false.
     */
    public boolean checkAndSendHealthCheckRequestToProbes(long serverID, String serverMode){
        LOGGER.log(Level.INFO,"Going to check and send health check request to probe [ {0} ] serverMode [ {1} ]",new Object[]{serverID,serverMode});
        if(NmsUtil.isCentral && serverID != getCurrentServerId()){
            try{
                Properties properties = getUMDetailsForID(serverID,serverMode);
                if(properties.isEmpty()){
                    return false;
                }
                int status = getInt(properties.get("STATUS"));
                if(status != UpgradeManagerConstants.HEALTH_CHECK_IN_PROGRESS){
                    return false;
                }
                return HealthCheckService.getInstance().retryHealthCheck(serverID,serverMode);
            }catch(Exception e){
                LOGGER.log(Level.SEVERE,"UpgradeManagerUtil.checkAndSendHealthCheckRequestToProbes() :: Exception while sending the health check retry request to probe ", e);
            }
        }
        return false;
    }

    /**
     * Sends the download request for the stored pack, plus the plug-in pack if one is stored, to
     * probes still in a download-related status. serverID 0 means every such probe. The PPMNAME
     * column is set before each send, and sends wait while the requested count is at the limit.
     */
    public void sendPPMDownloadRequestToProbe(long serverID){
        LOGGER.log(Level.INFO,"Going to send download request to probe [ {0} ]" , serverID);
        // Only these statuses make a probe eligible, so a probe already in health check or upgrade
        // is not asked again.
        Integer[] status = new Integer[]{UpgradeManagerConstants.YET_TO_SEND_DOWNLOAD_REQUEST, UpgradeManagerConstants.PARTIALLY_COMPLETED, UpgradeManagerConstants.DOWNLOAD_IN_PROGRESS, UpgradeManagerConstants.PPM_FILE_YET_TO_BE_PLACED, UpgradeManagerConstants.PPM_FILE_PLACED};
        Properties ppmProp = getStoredPPMProps();
        Properties apmPluginProperties = AppManagerUpgradeUtil.getInstance().getStoredPPMProperties() ;
        List<Properties> propertiesList = new ArrayList<>();
        propertiesList.add(ppmProp);
        if(!apmPluginProperties.isEmpty()) {
            apmPluginProperties.setProperty("isApmPluginPPM","true");
            propertiesList.add(apmPluginProperties);
        }

        boolean isQPPMNotAllowedToProbes = false;

        List probeInfo = getProbeInfo(serverID,status);
        // The stored pack's properties must exist and at least one eligible probe must be found,
        // or nothing is sent.
        if (ppmProp == null || ppmProp.isEmpty() || probeInfo == null || probeInfo.isEmpty()) {
            LOGGER.log(Level.WARNING,"The probe service is not in the status of receiving the PPM download. Hence returning without sending the download request");
            return;
        }
        // A QPPM pack reaches probes only when ALLOW_QPPM_TO_PROBES is "true"; otherwise each
        // probe is marked HEALTH_CHECK_SUCCESS without a transfer.
        if (QPPMUpgradeUtil.getInstance().isQPPMUpgrade(ppmProp) && !ppmProp.getProperty("ALLOW_QPPM_TO_PROBES", "false").equalsIgnoreCase("true")) {
            isQPPMNotAllowedToProbes = true;
        }
        // Limit from max.ppm.downloadable.probe.limit, default 5.
        int maxPPMDownloadableProbes = Integer.parseInt(System.getProperty("max.ppm.downloadable.probe.limit","5"));
        String ppmName = (String) ppmProp.get("PPM_NAME");
        for (Object probeDetails : probeInfo) {
            try {
                long probeID = (Long) probeDetails;
                // A probe's own ID is skipped, since it is this server.
                if (probeID == UpgradeManagerUtil.getInstance().getCurrentServerId()) {
                    continue;
                }
                if (isQPPMNotAllowedToProbes) {
                    LOGGER.log(Level.INFO, "Skipping the QPPM transfer to probe [ {0} ]", probeID);
                    updateUMDetails(probeID, null, UpgradeManagerConstants.HEALTH_CHECK_SUCCESS, "", "");
                    continue;
                }
                String probeName = OpmeeHandler.getInstance().getProbeName(String.valueOf(probeID));
                LOGGER.log(Level.INFO, "Sending the ppm download request to probe [ {0} ] probeID [ {1} ] ", new Object[]{probeName, probeID});
                // The pack name is written to every row of the probe ID, before any status change.
                UpdateQuery ppmNameQuery = new UpdateQueryImpl("EEUpgradeDetails");
                ppmNameQuery.setUpdateColumn("PPMNAME", ppmName);
                ppmNameQuery.setCriteria(new Criteria(new Column("EEUpgradeDetails", "PROBEID"), probeID, 0));
                DataAccess.update(ppmNameQuery);
                // Each pass marks the probe YET_TO_SEND_DOWNLOAD_REQUEST; once under the limit it
                // marks DOWNLOAD_REQUEST_SEND and sends notification 230, otherwise it sleeps 5
                // seconds and tries again.
                while (true) {
                    updateUMDetails(probeID, null, UpgradeManagerConstants.YET_TO_SEND_DOWNLOAD_REQUEST, "", "");
                    if (ppmDownloadRequestedProbeCount < maxPPMDownloadableProbes) {
                        com.me.opmanager.extranet.remote.communication.fw.DataObject dataObject = DataObjectUtil.getDataObject(propertiesList);
                        dataObject.setNotificationType(230);
                        Properties p = new Properties();
                        p.put("operation", "add");
                        dataObject.setUserProperties(p);
                        updateUMDetails(probeID, null, UpgradeManagerConstants.DOWNLOAD_REQUEST_SEND, "", "");
                        SPPNOCHandler.getInstance().getSession(probeName).sendDataToPeer(dataObject, 230, true);
                        break;
                    }
                    LOGGER.log(Level.INFO, "Waiting to send PPM download request as the max probe download limit is reached [ {0} ] :: max limit [ {1} ]", new Object[]{ppmDownloadRequestedProbeCount, maxPPMDownloadableProbes});
                    Thread.sleep(5000);
                }
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception occurred while sending the ppm download request to probe", e);
            }
        }
    }

    /**
     * Builds a failover entry for one fos node from the fos configuration file: host by key,
     * shared port and protocol, and a status from the node's health (serving becomes PRIMARY,
     * alive becomes STANDBY, anything else DOWN).
     */
    private Properties getMickeyFOServerProperties(String server, String serverMode){
        LOGGER.log(Level.INFO,"Going to get mickey server properties server [ {0} ] serverMode [ {1} ]",new Object[]{server,serverMode});
        Properties properties = new Properties();
        try
        {
            Properties itomFosConfProps = StartupHandlerUtil.loadProperties(FileConstants.ITOM_FOS_CONF);
            String serverHost = itomFosConfProps.getProperty(server);
            String serverPort = itomFosConfProps.getProperty("http.poll.connectorport");
            String serverProtocol = itomFosConfProps.getProperty("http.poll.protocol");
            // The first element of the health result is the status text; a null or other value
            // leaves DOWN.
            String currentStatus = (String) ITOMFosDbUtil.getHealthStatus(serverHost).get(0);
            String serverStatus = "DOWN";
            if (currentStatus != null && currentStatus.equalsIgnoreCase("serving")){
                serverStatus = "PRIMARY";
            }
            else if(currentStatus != null && currentStatus.equalsIgnoreCase("alive")){
                serverStatus = "STANDBY";
            }
            properties.put("ID",getCurrentServerId());
            properties.put("SERVERMODE",serverMode);
            properties.put("HOSTNAME", serverHost);
            properties.put("PROTOCOL", serverProtocol);
            properties.put("PORTNUMBER",serverPort);
            String hostURL = "-";
            String customerName = "-";
            String serviceName = (FrameworkUtil.getProductName(FrameworkUtil.getProductId())+(NmsUtil.isCentral?" CENTRAL":"")).trim();

            if(NmsUtil.isMSPCentral && !NmsUtil.isRMMCentral){
                serviceName = "MSP Central";
            }

            try
            {
                hostURL = String.format("%s://%s:%s", serverProtocol, serverHost, serverPort);
            }
            catch (Exception e)
            {
                LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.getUMDetailsForID() :: Exception while forming the host url ", e);
            }

            properties.put("PROBENAME", serviceName);
            properties.put("SERVERSTATUS", serverStatus);
            properties.put("HOSTURL", hostURL);
            properties.put("CUSTOMERNAME", customerName);
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE,"Exception occurred while getting mickey fo properties",e);
        }
        LOGGER.log(Level.INFO,"Mickey server properties server [ {0} ]",properties);
        return properties;
    }

    /**
     * Reads FAILOVERDETAILS joined with each server's managed object into the shared cache format.
     * ACTIVE maps to PRIMARY and STANDBY to STANDBY, anything else to DOWN. A query failure
     * returns an empty list.
     */
    private List<Properties> getFailoverProperties()
    {
        List<Properties> propertiesList = new ArrayList<>();
        try
        {
            // COALESCE reports 0 for a server with no managed object row.
            String query = "SELECT f.HOSTNAME, f.PROTOCOL, f.PORTNUMBER, f.STATUS, f.SERVERMODE, f.ID, COALESCE(m.STATUS, 0) AS MOSTATUS FROM FAILOVERDETAILS f LEFT JOIN MANAGEDOBJECT m ON f.id = m.MOID;";
            try (PreparedStatement ps = NmsUtil.relapi.getConnection().prepareStatement(query);
                 ResultSet rs = ps.executeQuery();)
            {
                while (rs.next())
                {
                    Properties properties = new Properties();
                    long id = rs.getLong("ID");
                    properties.put("ID", id);
                    // For the own server under isMickeyFosEnabled, the table row is replaced with
                    // two entries built from the fos configuration, one per node.
                    if(id == getCurrentServerId() && ITOMFosUtil.getInstance().isMickeyFosEnabled()){
                        propertiesList.add(getMickeyFOServerProperties("fos.primary.server","PRIMARY"));
                        propertiesList.add(getMickeyFOServerProperties("fos.secondary.server","STANDBY"));
                        continue;
                    }
                    properties.put("SERVERMODE", rs.getString("SERVERMODE"));
                    properties.put("HOSTNAME", rs.getString("HOSTNAME"));
                    properties.put("PROTOCOL", rs.getString("PROTOCOL")==null?"":rs.getString("PROTOCOL"));
                    properties.put("PORTNUMBER", rs.getString("PORTNUMBER"));
                    String status = rs.getString("STATUS");
                    String moStatus = rs.getString("MOSTATUS");
                    String serverStatus;

                    // A null STATUS throws here and ends the whole read in the catch, giving an
                    // empty list.
                    if (status.equals("ACTIVE"))
                    {
                        serverStatus = "PRIMARY";
                    }
                    else if (status.equals("STANDBY"))
                    {
                        serverStatus = "STANDBY";
                    }
                    else
                    {
                        serverStatus = "DOWN";
                    }

                    LOGGER.log(Level.SEVERE,"UpgradeManagerUtil.getUMDetailsForID() :: ID [ {0} ] clear [ {1} ] moStatus [ {2} ]",new Object[]{id, SeverityInfo.getInstance().getClear(),moStatus});
                    // A probe row whose managed-object status differs from the clear severity is
                    // shown as DOWN, whatever its failover status says.
                    if(id != -1L && !Integer.toString(SeverityInfo.getInstance().getClear()).equals(String.valueOf(moStatus)))
                    {
                        serverStatus = "DOWN";
                    }

                    // Probe rows with managed-object status "7" are left out of the cache.
                    if(id != -1L && moStatus != null && moStatus.equals("7")){
                        continue;
                    }

                    String hostURL = "-";
                    String customerName = "-";
                    String serviceName = (FrameworkUtil.getProductName(FrameworkUtil.getProductId())+(NmsUtil.isCentral?" CENTRAL":"")).trim();

                    if(NmsUtil.isMSPCentral && !NmsUtil.isRMMCentral){
                        serviceName = "MSP Central";
                    }
                    try
                    {
                        hostURL = String.format("%s://%s:%s", rs.getString("PROTOCOL"), rs.getString("HOSTNAME"), rs.getString("PORTNUMBER"));
                    }
                    catch (Exception e)
                    {
                        LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.getUMDetailsForID() :: Exception while forming the host url ", e);
                    }
                    // Probe rows take customer and probe names from OpmeeHandler; the own server
                    // keeps the product-based service name.
                    if(rs.getLong("ID") != -1L){
                        long customerID = OpmeeHandler.getInstance().getCustomerIDForProbe(rs.getLong("ID"));
                        customerName = OpmeeHandler.getInstance().getCustomerName(String.valueOf(customerID));
                        serviceName = OpmeeHandler.getInstance().getProbeName(getString(rs.getLong("ID")));
                    }

                    properties.put("PROBENAME", serviceName);
                    properties.put("SERVERSTATUS", serverStatus);
                    properties.put("HOSTURL", hostURL);
                    properties.put("CUSTOMERNAME", customerName);
                    propertiesList.add(properties);
                }
            }
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE,"UpgradeManagerUtil.getUMDetailsForID() :: Exception while getting the server details ",e);
            return new ArrayList<>();
        }
        LOGGER.log(Level.INFO, "UpgradeManagerUtil.getUMDetailsForID() :: propertiesList [ {0} ]", propertiesList);
        return propertiesList;
    }

    /**
     * Marks the peer's row of this server as HEALTH_CHECK_IN_PROGRESS, then queues
     * START_HEALTH_CHECK for it.
     */
    public void startHealthCheckInPeer()
    {
        updateUMDetails(getCurrentServerId(),getPeerServerMode(), UpgradeManagerConstants.HEALTH_CHECK_IN_PROGRESS,"","");
        Properties properties = new Properties();
        properties.setProperty("subTaskCode",String.valueOf(UpgradeManagerConstants.FOS.START_HEALTH_CHECK));
        getInstance().sendRequestToPeerServer(propertiesToString(properties));
    }

    public void postUploadPPMProcess()
    {

        // Resets the shared per-upgrade state before health checks and downloads begin.
        isResetInProgress.set(false);
        probePPMDownloadPercentage = new HashMap<>();
        ppmDownloadSpeed = new HashMap<>();
        postUpgradeCommunicationDownList = Collections.synchronizedList(new ArrayList<>());
        // Every service context (-2) goes back to YET_TO_SEND_DOWNLOAD_REQUEST; then the peer is
        // told to start its health check with its own 2000 update.
        this.updateUMDetails(-2L,null, UpgradeManagerConstants.YET_TO_SEND_DOWNLOAD_REQUEST,"","");
        startHealthCheckInPeer();
        // The local health check starts on this thread after the peer's task is queued, and reads
        // the stored pack name.
        HealthCheckService.getInstance().startHealthCheckService(getStoredPPMProps().getProperty(
                "PPM_NAME", ""));
        // Only a central server pushes the PPM to probes, on a separate thread so this call
        // returns without waiting for the download requests.
        if (NmsUtil.isCentral)
        {
            Runnable runnable = () -> sendPPMDownloadRequestToProbe(0L);
            Thread ppmDownloadRequestThread = new Thread(runnable);
            ppmDownloadRequestThread.start();
        }
    }

    /**
     * A probe reads its ID once from the Region managed object and caches it; a failed or empty
     * read leaves -1, which is tried again next call. Any other server is -1.
     */
    public long getCurrentServerId() {
        if(NmsUtil.isProbe){
            if(currentProbeID == -1){
                try {
                    String query = "Select PROBEID from MANAGEDOBJECT where type = 'Region';";
                    try (PreparedStatement preparedStatement = NmsUtil.relapi.getConnection().prepareStatement(query);
                         ResultSet resultSet = preparedStatement.executeQuery()) {
                        if (resultSet.next()) {
                            currentProbeID =  resultSet.getLong(1);
                        }
                    }
                }catch (Exception e){
                    LOGGER.log(Level.SEVERE, "Exception occurred while getting the probeID from DB ",e);
                }
            }
            return currentProbeID;
        }
        return -1;
    }

    /**
     * String.valueOf turns null into "null", so a null value throws NumberFormatException instead
     * of returning 0.
     */
    private long getLong(Object o)  throws Exception{
        return Long.parseLong(String.valueOf(o));
    }

    private int getInt(Object o)  throws Exception{
        return Integer.parseInt(String.valueOf(o));
    }

    /**
     * A null becomes the text "null", never a null reference.
     */
    private String getString(Object o)  throws Exception{
        return String.valueOf(o);
    }

    /**
     * Sends this probe's host name, web protocol, web port, ID and mode to central as notification
     * 579, which handleMSPLinuxProbePPMStartupRequest applies there.
     */
    public void handleMSPLinuxProbePPMStartup()
    {
        try{
            Properties properties = new Properties();
            properties.setProperty("NATNAME", InetAddress.getLocalHost().getHostName());
            properties.setProperty("NATPROTOCOL",OpmStartupUtil.getInstance().isHttpsEnabled()?"https" :"http");
            properties.setProperty("NATPORT", NmsUtil.getWebServerPort());
            properties.setProperty("PROBEID", String.valueOf(getCurrentServerId()));
            properties.setProperty("SERVERMODE",getCurrentServerMode());
            LOGGER.log(Level.INFO,"Going to send linux properties from probe to central :: properties [ {0} ]",properties);
            ITOMEEDataTransfer.getInstance().sendData("ADD",DataObjectUtil.getDataObject(properties,true),579,null,1);
        }catch (Exception e){
            LOGGER.log(Level.SEVERE,"Exception occurred while sending the linux probe data to central ",e);
        }

    }

    /**
     * Applies a probe's reported address to its FAILOVERDETAILS row and reloads the cache. All
     * five keys must be present, or nothing happens.
     */
    public void handleMSPLinuxProbePPMStartupRequest(Properties properties)
    {
        LOGGER.log(Level.INFO,"UpgradeManagerUtil.handleMSPLinuxProbePPMStartupRequest() :: properties [ {0} ]",properties);
        if (properties.containsKey("NATNAME") && properties.containsKey("NATPROTOCOL") && properties.containsKey("NATPORT") && properties.containsKey("PROBEID") && properties.containsKey("SERVERMODE")) {
            String sql = "UPDATE FAILOVERDETAILS SET HOSTNAME=?, PROTOCOL=?, PORTNUMBER=? WHERE ID=? AND SERVERMODE=?;";

            try (PreparedStatement ps = NmsUtil.relapi.getConnection().prepareStatement(sql);) {
                ps.setString(1, properties.getProperty("NATNAME"));
                ps.setString(2, properties.getProperty("NATPROTOCOL"));
                // A non-numeric NATPORT throws here, so no update is made and the cache is not
                // reloaded.
                ps.setInt(3, Integer.parseInt(properties.getProperty("NATPORT")));
                ps.setLong(4, Long.parseLong(properties.getProperty("PROBEID")));
                ps.setString(5,properties.getProperty("SERVERMODE"));
                ps.executeUpdate();
                updateFailoverPropertiesCache();
                LOGGER.log(Level.INFO,"UpgradeManagerUtil.handleMSPLinuxProbePPMStartupRequest() :: Update completed for [ {0} ]",properties);
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE,"UpgradeManagerUtil.handleMSPLinuxProbePPMStartupRequest() :: Exception while trying to update the linux probe details in central ",e);
            }
        }

    }

    /**
     * Sets SHC_ANALYZER_NAME in the stored pack properties and rewrites the file; a missing file
     * throws on read and nothing is written.
     */
    public void updateSHCAnalyzerName(String analyzerName){
        try {
            String key = "SHC_ANALYZER_NAME";
            Properties props = new Properties();
            Path path = Paths.get(UpgradeManagerConstants.PPM_PROPERTIES);

            try (BufferedReader reader = Files.newBufferedReader(path);) {
                props.load(reader);
            }

            if (props.containsKey(key)) {
                props.remove(key);
            }
            props.setProperty(key, analyzerName);

            try (BufferedWriter writer = Files.newBufferedWriter(path);) {
                props.store(writer, "");
            }

            LOGGER.log(Level.INFO, "The key [ {0} ] has been updated successfully", key);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while updating the server health check property ", e);
        }
    }

    /**
     * Opens the peer transfer request (operation=copyfile) for the given file and mode, marked as
     * octet-stream; returns null if setup fails, so callers must check it.
     */
    protected HttpURLConnection getHTTPURLConnection(String fromFileName,String serverType)
    {
        HttpURLConnection urlc = null;
        LOGGER.log(Level.INFO, "getHTTPURLConnection() :: Going to pull PPM file from peer server.");
        try{
            Properties fosDetails = getFosServerProperties(getCurrentServerId(),serverType);
            LOGGER.log(Level.INFO,"getHTTPURLConnection() :: pullFileFromPeerServer :: fosDetails [ {0} ]",fosDetails);
            String server = fosDetails.getProperty("HOSTNAME", "");
            String port = fosDetails.getProperty("PORTNUMBER", "");
            String protocol = fosDetails.getProperty("PROTOCOL", "");
            boolean isHTTPS = "https".equalsIgnoreCase(protocol);
            String[] params = {"operation" + "=" + "copyfile", "fileName" + "=" + fromFileName};
            LOGGER.log(Level.INFO,"getHTTPURLConnection() :: Sending request to pull file from peer server with param [ {0} ] server [ {1} ] port [ {2} ] isHttps [ {3} ]",new Object[]{Arrays.asList(params),server,port,isHTTPS});
            urlc = BEFailOverManager.getInstance().sendRequestToRemoteServerForSPTransfer(server, port, params, "POST", isHTTPS, fromFileName);
            urlc.setRequestProperty("Content-Type", "application/octet-stream");
        }catch (Exception ex){
            LOGGER.log(Level.SEVERE, "getHTTPURLConnection() :: Exception while updating the server health check property ", ex);
        }
        return urlc;
    }

}
