package com.calvodex.itom.upgrade.handlers;

import com.adventnet.me.itom.framework.fos.ITOMFosUtil;
import com.adventnet.me.opmanager.server.whitelist.util.WhitelistScanUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.start.opm.StartupHandlerUtil;
import com.adventnet.tools.update.UpdateData;
import com.adventnet.tools.update.XmlParser;
import com.calvodex.itom.upgrade.standalone.UpgradeManagerConstants;
import com.me.opmanager.extranet.utils.server.NmsWrapperUtil;
import com.me.opmanager.itomee.OpmeeHandler;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.sql.PreparedStatement;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.PropertyResourceBundle;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UpgradeManagerUtil {

    private static final Logger LOGGER = Logger.getLogger("itom.upgrade.manager");

    private static volatile UpgradeManagerUtil upgradeManagerUtil = null;

    public static String currentServerMode = null, standByServerMode = null;
    private static Map<String, List<Double>> ppmDownloadSpeed = null;
    private static AtomicBoolean isResetInProgress = null;
    private static AtomicBoolean stopFosListener = null;
    private static List<Properties> failoverProperties = null;
    private static long currentProbeID = -1L;
    private static List<Long> postUpgradeCommunicationDownList = null;
    protected int ppmDownloadRequestedProbeCount = 0;
    private static Map<Long, String> probePPMDownloadPercentage = null;

    private static Map<String, PropertyResourceBundle> resourceBundleMap = null;

    /**
     * Synchronized lazy creation: the shared static collections are set up only once, before the
     * constructor runs, because the constructor writes failoverProperties.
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
     * Only a server with role 1 that is not running a secondary upgrade rewrites old descriptions
     * on first creation; the failover list is then replaced by the stored failover properties.
     */
    private UpgradeManagerUtil() {
        if (NmsUtil.getServerRole() == 1 && !Boolean.getBoolean("isSecondaryUpgrade")) {
            checkAndUpdateDescriptionForCompatability();
        }
        failoverProperties = getFailoverProperties();
    }

    /**
     * Returns false when the details cannot be read, so a lookup error never blocks clearing the
     * status.
     */
    private boolean isPrimaryProbeUpgradeFailed(long id, String serverMode) {
        boolean isPrimaryProbeUpgradeFailed = false;
        try {
            Properties probeUMDetails = getUMDetailsForID(id, serverMode);
            isPrimaryProbeUpgradeFailed = getInt(probeUMDetails.get("STATUS")) == 3100;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.isPrimaryProbeUpgradeFailed() :: Exception occurred while checking for probe primary upgrade failure ", e);
        }
        LOGGER.log(Level.INFO, "UpgradeManagerUtil.isPrimaryProbeUpgradeFailed() :: isPrimaryProbeUpgradeFailed [ {0} ]", isPrimaryProbeUpgradeFailed);
        return isPrimaryProbeUpgradeFailed;
    }

    public void checkAndClearUpgradeStatus(long id, String serverMode, String buildNumber, boolean isStandbyProbeUpdateRequest) {
        boolean isProbe = NmsUtil.isProbe;
        LOGGER.log(Level.INFO, "UpgradeManagerUtil.checkAndClearUpgradeStatus() :: id [ {0} ] serverMode [ {1} ] isProbe [ {2} ] buildNumber [ {3} ] isStandbyProbeUpdateRequest [ {4} ]", new Object[]{id, serverMode, isProbe, buildNumber, isStandbyProbeUpdateRequest});
        if (!isProbe) {
            // On the central server, the defaults mark any pending or failed record (3700, 3100,
            // 3500, 3400) as success (500). The failure branch below drops 3100 from the match
            // list so an existing failure record is not rewritten.
            String statusToBeMatched = "3700,3100,3500,3400", statusToBeUpdated = String.valueOf(500), description = " , description = 'webclient.upgrade.manager.central.upgradeSuccess'";
            File upgradeSuccess = new File(UpgradeManagerConstants.UM_UPGRADE_SUCCESS);
            File upgradeFailed = new File(UpgradeManagerConstants.UM_UPGRADE_FAILED);
            boolean isServerActive = isServerActive(getCurrentServerMode());
            LOGGER.log(Level.INFO, "UpgradeManagerUtil.checkAndClearUpgradeStatus() :: upgradeSuccess [ {0} ] upgradeFailed [ {1} ] current build number [ {2} ] isServerActive [ {3} ]", new Object[]{upgradeSuccess.exists(), upgradeFailed.exists(), NmsWrapperUtil.getBuildNumber(), isServerActive});
            // A probe request (id != -1), or any call on a non-active server, only runs the guards
            // below before the shared update; the central marker files are consumed only on the
            // active server with id -1.
            if (id != -1 || !isServerActive) {
                try {
                    // Build numbers are compared as longs after trimming, so "123 " and "123"
                    // match; a null build number skips this check. If parsing throws, the catch
                    // logs the error and the status is still cleared.
                    if (buildNumber != null && (getLong(buildNumber.trim()) != getLong(NmsWrapperUtil.getBuildNumber()))) {
                        LOGGER.log(Level.INFO, "UpgradeManagerUtil.checkAndClearUpgradeStatus() :: Both central and probe build numbers are not equal. Hence returning without clearing the status.");
                        return;
                    }
                    if (upgradeFailed.exists()) {
                        LOGGER.log(Level.INFO, "UpgradeManagerUtil.checkAndClearUpgradeStatus() :: The central upgrade has been failed. Hence returning without clearing the status.");
                        return;
                    }
                    // For a QPPM upgrade, the probe is checked by name, and the second argument is
                    // "true" only when the request comes from the PRIMARY server mode.
                    if (QPPMUpgradeUtil.getInstance().isQPPMUpgrade(getStoredPPMProps()) && QPPMUpgradeUtil.getInstance().isProbeQPPMUpgradeFailed(OpmeeHandler.getInstance().getProbeName(String.valueOf(id)), String.valueOf("PRIMARY".equals(serverMode)))) {
                        LOGGER.log(Level.INFO, "UpgradeManagerUtil.checkAndClearUpgradeStatus() :: The central patch version is different from probe patch version. Hence returning without clearing the status.");
                        return;
                    }

                    if (id != -1 && serverMode != null && isStandbyProbeUpdateRequest) {
                        // A standby probe's update is held back while its peer's record is in
                        // failure status 3100, so clearing the standby cannot hide the peer's
                        // failed upgrade.
                        if (isPrimaryProbeUpgradeFailed(id, (serverMode.equals("PRIMARY") ? "STANDBY" : "PRIMARY"))) {
                            LOGGER.log(Level.INFO, "UpgradeManagerUtil.checkAndClearUpgradeStatus() :: The primary probe upgrade has been failed. Hence returning without clearing the status.");
                            return;
                        }
                    }
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.checkAndClearUpgradeStatus() :: Exception occurred while checking for build number mismatch ", e);
                }
            } else {
                if (upgradeSuccess.exists()) {
                    // If the success marker cannot be deleted now, it is removed at JVM exit so it
                    // is not read as a fresh success on the next check.
                    if (!upgradeSuccess.delete()) {
                        upgradeSuccess.deleteOnExit();
                    }
                } else if (upgradeFailed.exists()) {
                    statusToBeUpdated = String.valueOf(3100);
                    description = " , description = 'webclient.upgrade.manager.probe.upgrade.failed'";
                    statusToBeMatched = "3700,3500,3400";
                }
                // With FOS enabled, the peer server mode's row gets the same status first; the
                // current mode's row is updated afterwards by the shared call.
                if (ITOMFosUtil.getInstance().isMickeyFosEnabled()) {
                    LOGGER.log(Level.INFO, "UpgradeManagerUtil.checkAndClearUpgradeStatus() :: Updating the failure status for standby");
                    updateEEUpgradeDetailsStatus(statusToBeUpdated, description, statusToBeMatched, id, getPeerServerMode(), isServerActive);
                }
            }
            updateEEUpgradeDetailsStatus(statusToBeUpdated, description, statusToBeMatched, id, serverMode, isServerActive);
            updateUpgradeSkipForProbe(id, false);
        }
    }

    private void updateEEUpgradeDetailsStatus(String statusToBeUpdated, String description, String statusToBeMatched, long id, String serverMode, boolean isServerActive) {
        LOGGER.log(Level.INFO, "UpgradeManagerUtil.updateEEUpgradeDetailsStatus() :: statusToBeUpdated [ {0} ] :: description [ {1} ] :: statusToBeMatched [ {2} ] :: id [ {3} ] :: serverMode [ {4} ] isServerActive [ {5} ]", new Object[]{statusToBeUpdated, description, statusToBeMatched, id, serverMode, isServerActive});
        // Status, description and match list are joined into the SQL text, so they must stay the
        // fixed literals built by the caller; only probe id and server mode are bound.
        String query = "Update EEUpgradeDetails set status = " + statusToBeUpdated + description + " where PROBEID = ? AND SERVERMODE = ? AND status in (" + statusToBeMatched + ");";
        LOGGER.log(Level.INFO, "UpgradeManagerUtil.updateEEUpgradeDetailsStatus() :: query [ {0} ]", query);
        List<String> prevMasterStatus = new ArrayList<String>();
        // The master status is read before the update so the UI can still be told
        // "all_probe_upgrade_complete" when the update resets the master status to "default".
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
                Properties severProperties = getUMDetailsForID(id, serverMode);
                properties.put("SERVERMODE", serverMode);
                properties.put("ppmStatus", masterStatus);
                LOGGER.log(Level.INFO, "UpgradeManagerUtil.updateEEUpgradeDetailsStatus() :: masterStatus [ {0} ] prevMasterStatus [ {1} ]", new Object[]{masterStatus, prevMasterStatus});
                if (masterStatus.contains("default") && prevMasterStatus.contains("all_probe_upgrade_complete")) {
                    properties.put("ppmStatus", prevMasterStatus);
                }
                sendStatusToUI(severProperties, properties, id);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.updateEEUpgradeDetailsStatus() :: Exception occurred while clearing the upgrade status ", e);
        }
    }

    /**
     * Returns an empty Properties when the file is missing or unreadable, so callers see isEmpty()
     * rather than null.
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

    public String validatePPM() {
        String result = "";
        Properties properties = getStoredPPMProps();
        String fileName = properties.getProperty("PPM_NAME", ""), checkSum = properties.getProperty("CHECK_SUM", ""), buildNumber = properties.getProperty("BUILD_NUMBER", "-1");
        long ppmBuildNumber;
        try {
            // An empty PPM_NAME points at the UM directory itself, so the empty-properties test is
            // needed as well.
            if (!(new File(UpgradeManagerConstants.UM_DIR + File.separator + fileName).exists()) || properties.isEmpty()) {
                result = MessageFormat.format(NmsUtil.GetString("webclient.ppm.does.not.exist"), fileName);
            }
            if (!NmsUtil.isProbe && result.isEmpty()) {
                if (QPPMUpgradeUtil.getInstance().isQPPMUpgrade(properties)) {
                    result = QPPMUpgradeUtil.getInstance().validateQPPM();
                }else {
                    // A missing BUILD_NUMBER defaults to "-1" and is reported as a validation
                    // failure; the PPM must also be newer than the running build, so an equal
                    // build is rejected too.
                    ppmBuildNumber = Long.parseLong(buildNumber);
                    if (ppmBuildNumber == -1)  {
                        result = MessageFormat.format(NmsUtil.GetString("webclient.opmanager.general.ppm.validation.failure"), fileName);
                    }else if ((Long.parseLong(NmsWrapperUtil.getBuildNumber())) >= ppmBuildNumber) {
                        result = MessageFormat.format(NmsUtil.GetString("webclient.opmanager.ppm.file.not.supported"), NmsWrapperUtil.getBuildNumber(), String.valueOf(ppmBuildNumber));
                    }
                }
            }
            // The checksum is checked last and only when every earlier check passed, so only the
            // first failure is reported.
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
     * Cached after the first call; an empty string is treated as unset and computed again.
     */
    public String getCurrentServerMode() {
        if (currentServerMode == null || currentServerMode.isEmpty()) {
            currentServerMode = StartupHandlerUtil.getInstance().isPrimaryServer() ? "PRIMARY" : "STANDBY";
        }
        return currentServerMode;
    }

    /**
     * Cached separately from the current mode, so resetting currentServerMode alone leaves the
     * peer value unchanged.
     */
    public String getPeerServerMode() {
        if (standByServerMode == null || standByServerMode.isEmpty()) {
            standByServerMode = (getCurrentServerMode().equals("PRIMARY") ? "STANDBY" : "PRIMARY");
        }
        LOGGER.log(Level.INFO, "Returning the standBy server mode as [ {0} ]", standByServerMode);
        return standByServerMode;
    }

    public void storePPMProps(Properties properties, String fileName, boolean isPatchIntegrityVerified) {
        // With null properties they are built from the PPM file itself; any failure part way
        // through still stores whatever was set, in a partial file.
        if (properties == null) {
            properties = new Properties();
            try (RandomAccessFile raf = new RandomAccessFile(UpgradeManagerConstants.UM_DIR + File.separator + fileName, "r");) {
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
        // The flag is written only when verification failed; a verified patch leaves the key
        // absent.
        if (!isPatchIntegrityVerified) {
            properties.setProperty("IS_PATCH_INTEGRITY_VERIFIED", "false");
        }
        LOGGER.log(Level.INFO, "PPM file [ {0} ] properties [ {1} ]", new Object[]{fileName, properties});
        try {
            File f = new File(UpgradeManagerConstants.PPM_PROPERTIES);
            // The file is deleted and created again before writing so the new contents replace any
            // earlier ones, with read and write permission set.
            LOGGER.log(Level.INFO, "Creating UpgradeManager directory [ {0} ] deleting file if exists [ {1} ] creating file if not exists [ {2} ] setting file permissions [ readable [ {3} ]  writable [ {4} ] ]", new Object[]{createDirs(UpgradeManagerConstants.UM_DIR), f.delete(), f.createNewFile(), f.setReadable(true), f.setWritable(true)});
            try (FileOutputStream fos = new FileOutputStream(UpgradeManagerConstants.PPM_PROPERTIES);) {
                properties.store(fos, "PPM details to be downloaded");
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while storing PPM property file", e);
        }
    }

    /**
     * Returns -1 when About.properties is missing, unreadable or has no number.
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
            // The XML context key follows the server role: "CENTRAL" on a central server, "BE"
            // otherwise; a context absent from the table fails with an exception and leaves the
            // type as MINOR.
            UpdateData updateData = (UpdateData) xmlParser.getXmlData().getContextTable().get(context);
            Object[] preInstallArray = updateData.getPreInstallArray();
            // Entries come in groups of four: the class name first, its properties in the last slot
            int i = 0;
            // The loop has no length bound, so if the backup handler class is not listed, the
            // index runs past the array and the exception handler keeps the default MINOR type.
            // Slot i - 1 after the last step is the fourth entry of the matching group, e.g. a
            // match at index 4 reads its Properties from index 7.
            do {
                className = String.valueOf(preInstallArray[i]);
                i += 4;
            } while (!className.equals("com/me/opmanager/migration/UpgradeBackupHandler.class"));
            prop = (Properties) preInstallArray[i - 1];
            // A missing build.type counts as "Hotfix", so only an explicit non-Hotfix value yields
            // MAJOR.
            buildType = (prop.getProperty("build.type", "Hotfix").equals("Hotfix") ? "MINOR" : "MAJOR");
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while getting build type from the PPM file ", e);
        }
        LOGGER.log(Level.INFO, "The build type of PPM [ {0} ]", buildType);
        properties.setProperty("build.type", buildType);
        return properties;
    }

}
