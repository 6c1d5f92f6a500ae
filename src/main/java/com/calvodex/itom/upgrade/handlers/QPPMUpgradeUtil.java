/*
 * Recognises quick-fix PPM upgrades, builds the properties that mark an upgrade as one, validates
 * the stored PPM through a health-check run, and reports whether a probe's upgrade failed.
 * getQPPMUpgradeProperties reads build.properties from the upgrade directory and stamps it with
 * the patch type, the patch version and a probe flag, which isQPPMAllowedForProbes computes from
 * SystemSettings rows. isQPPMUpgrade later recognises that same patch type in the stored PPM
 * properties. The file, database and service calls run inside try blocks that log failures and
 * fall back to a default result. One lazily created instance is shared through getInstance.
 */
package com.calvodex.itom.upgrade.handlers;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.me.opmanager.server.util.PatchVersionChecker;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.tools.update.UpdateManagerUtil;
import com.calvodex.itom.healthchecker.standalone.base.HealthCheckProcessor;
import com.calvodex.itom.upgrade.standalone.UpgradeManagerConstants;
import com.me.opmanager.itomee.OpmeeHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.text.MessageFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class QPPMUpgradeUtil {
    private static final Logger LOGGER = Logger.getLogger("itom.upgrade.manager");

    /**
     * Written only inside the synchronized getInstance, so at most one instance is ever created.
     */
    private static volatile QPPMUpgradeUtil qppmUpgradeUtil = null;

    //Empty constructor for one time instantiation
    private QPPMUpgradeUtil() {
    }

    /**
     * Class-level lock: concurrent first callers cannot each build an instance, and every later
     * call returns the stored one.
     */
    public static synchronized QPPMUpgradeUtil getInstance() {
        if (qppmUpgradeUtil == null) {
            qppmUpgradeUtil = new QPPMUpgradeUtil();
        }
        return qppmUpgradeUtil;
    }

    /**
     * Method to validate whether the upgrade is QPPM Upgrade or not
     * @param properties - Stored ppm properties
     * @return boolean
     */
    public boolean isQPPMUpgrade(Properties properties) {
        // Null or empty properties give false, and a missing PATCH_TYPE defaults to "", which also
        // gives false. The match ignores case, so "quick fix ppm" counts.
        boolean isQPPMUpgrade = properties != null && !properties.isEmpty() && properties.getProperty("PATCH_TYPE", "").equalsIgnoreCase("QUICK FIX PPM");
        LOGGER.log(Level.INFO, "QPPMUpgradeUtil.isQPPMUpgrade() :: isQPPMUpgrade [ {0} ]", isQPPMUpgrade);
        return isQPPMUpgrade;
    }

    /**
     * A null or empty path comes back unchanged, and so does the original path when
     * canonicalisation throws.
     */
    private String getCanonicalPath(String path) {
        LOGGER.log(Level.INFO, "QPPMUpgradeUtil.getCanonicalPath() :: Path to be formatted [ {0} ]", path);
        if (path != null && !path.isEmpty()) {
            try {
                path = new File(path).getCanonicalPath();
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "QPPMUpgradeUtil.getCanonicalPath() :: Exception occurred while formating the canonical path ", e);
            }
        }

        LOGGER.log(Level.INFO, "QPPMUpgradeUtil.getCanonicalPath() :: The canonical path [ {0} ]", path);
        return path;
    }

    /**
     * Method to initiate the QPPM validation
     * @return String - the failure message, or an empty string
     */
    protected String validateQPPM() {
        // The empty string stands for success and is also returned when validation is skipped.
        String result = "";
        Properties ppmProperties = UpgradeManagerUtil.getInstance().getStoredPPMProps();
        // Probe servers skip validation unless the JVM system property
        // validate.qpm.in.probe.service is "true". Empty stored properties also skip it.
        if (((!NmsUtil.isProbe) || Boolean.getBoolean("validate.qpm.in.probe.service")) && !ppmProperties.isEmpty()) {
            try {
                LOGGER.log(Level.INFO, "QPPMUpgradeUtil.validateQPPM() :: Going to validate the QPPM for upgrade");
                String ppmName = ppmProperties.getProperty("PPM_NAME", "");
                // The analyzer name is built from the current month, day and time, so each run
                // gets its own name. The finally block clears it so it cannot carry over into a
                // later run.
                System.setProperty("server.health.check.analyzer.name", "serverhealth_" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("MMMd_HHmmss")));
                // The PPM is expected to sit in the upgrade directory under its stored name. A
                // false result turns into the localised failure message with the PPM name filled
                // in.
                boolean invocationResult = HealthCheckProcessor.getInstance().executePatch(UpgradeManagerConstants.UM_DIR + File.separator + ppmName, true);
                if (!invocationResult) {
                    result = MessageFormat.format(NmsUtil.GetString("webclient.opmanager.general.ppm.validation.failure"), ppmName);
                }
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "QPPMUpgradeUtil.validateQPPM() :: Exception occurred while validating QPPM ", e);
                // An exception gives the same failure message as a false result, so callers cannot
                // tell the two apart.
                result = MessageFormat.format(NmsUtil.GetString("webclient.opmanager.general.ppm.validation.failure"), ppmProperties.getProperty("PPM_NAME", ""));
            } finally {
                System.clearProperty("server.health.check.analyzer.name");
            }
        }
        LOGGER.log(Level.INFO, "QPPMUpgradeUtil.validateQPPM() :: result [ {0} ]", result);
        return result;
    }

    /**
     * Method to fetch the QPPM related properties to initiate the QPPM upgrade
     * @param ppmName - QPPM name
     * @return Properties
     */
    protected Properties getQPPMUpgradeProperties(String ppmName) {
        Properties properties = new Properties();
        // If this file is missing, an empty Properties is returned, and isQPPMUpgrade treats that
        // as not a quick-fix upgrade.
        File file = new File(UpgradeManagerConstants.UM_DIR + File.separator + "build.properties");
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                properties.load(in);
                // An empty file leaves the properties empty and unmarked.
                if (!properties.isEmpty()) {
                    // This runs before any key is stamped, so if reading the patch metadata fails,
                    // the loaded build keys come back without PATCH_TYPE.
                    String patchVersion = UpdateManagerUtil.getInfXmlData(UpgradeManagerConstants.UM_DIR + File.separator + ppmName).getPatchVersion();
                    // Copies BUILDNO into BUILD_NUMBER and falls back to "-1" when BUILDNO is
                    // absent.
                    properties.setProperty("BUILD_NUMBER", properties.getProperty("BUILDNO", "-1"));
                    // This is the exact value isQPPMUpgrade compares against.
                    properties.setProperty("PATCH_TYPE", "QUICK FIX PPM");
                    properties.setProperty("QPPM_PATCH_VERSION", patchVersion);
                    properties.setProperty("ALLOW_QPPM_TO_PROBES", String.valueOf(isQPPMAllowedForProbes(patchVersion)));
                }
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "QPPMUpgradeUtil.getQPPMUpgradeProperties() :: Exception occurred while fetching the QPPM upgrade properties ", e);
            }
        }
        LOGGER.log(Level.INFO, "QPPMUpgradeUtil.getQPPMUpgradeProperties() :: properties [ {0} ]", properties);
        return properties;
    }

    /**
     * Method to validate whether the QPPM upgrade is success or failed
     * @param probeName - name of the probe
     * @param isPrimaryServer - "true" for the primary server, otherwise standby
     * @return boolean - true if the QPPM upgrade of the probe failed
     */
    public boolean isProbeQPPMUpgradeFailed(String probeName, String isPrimaryServer) {
        // Stays false when the stored upgrade is not a quick-fix PPM or when any lookup throws.
        boolean isProbeQPPMUpgradeFailed = false;
        boolean isQPPMUpgrade = isQPPMUpgrade(UpgradeManagerUtil.getInstance().getStoredPPMProps());
        LOGGER.log(Level.INFO, "QPPMUpgradeUtil.isProbeQPPMUpgradeFailed() :: regionID [ {0} ] :: isPrimaryServer [ {1} ] :: isQPPMUpgrade [ {2} ]", new Object[]{probeName, isPrimaryServer, isQPPMUpgrade});
        if (isQPPMUpgrade) {
            try {
                // A null probeName throws on trim(), which the catch turns into false.
                long probeID = OpmeeHandler.getInstance().getProbeIDForProbeName(probeName.trim());
                // Any value other than "true" in any case, null included, selects STANDBY.
                String serverMode = Boolean.parseBoolean(isPrimaryServer) ? "PRIMARY" : "STANDBY";
                LOGGER.log(Level.INFO, "QPPMUpgradeUtil.isProbeQPPMUpgradeFailed() :: probeID [ {0} ]", probeID);
                // A missing or non-numeric STATUS makes getInt throw, so the method reports false
                // rather than failed.
                int status = getInt(UpgradeManagerUtil.getInstance().getUMDetailsForID(probeID, serverMode).get("STATUS"));
                LOGGER.log(Level.INFO, "QPPMUpgradeUtil.isProbeQPPMUpgradeFailed() :: status [ {0} ]", status);
                isProbeQPPMUpgradeFailed = status == UpgradeManagerConstants.UPGRADE_FAILED;
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "QPPMUpgradeUtil.isProbeQPPMUpgradeFailed() :: Exception occurred while validating QPPM upgrade status ", e);
            }
        }
        LOGGER.log(Level.INFO, "QPPMUpgradeUtil.isProbeQPPMUpgradeFailed() :: isProbeQPPMUpgradeFailed [ {0} ]", isProbeQPPMUpgradeFailed);
        return isProbeQPPMUpgradeFailed;
    }

    /**
     * Method to verify whether the QPPM is allowed to probes or not.
     * @param patchVersion - patch version of the QPPM
     * @return boolean
     */
    private boolean isQPPMAllowedForProbes(String patchVersion) {
        LOGGER.log(Level.INFO, "QPPMUpgradeUtil.isQPPMAllowedForProbes() :: patchVersion [ {0} ]", patchVersion);
        // Defaults to allowed: if the query or a version check throws, the QPPM is still marked
        // for probes.
        boolean isQPPMAllowedForProbes = true;
        try {
            SelectQuery selectQuery = new SelectQueryImpl(new Table("SystemSettings"));
            selectQuery.addSelectColumn(new Column("SystemSettings", "*"));
            // Filters on PROPNAME using the custom-fix and custom-debug setting names from
            // PatchVersionChecker.
            selectQuery.setCriteria(new Criteria(new Column("SystemSettings", "PROPNAME"), new String[]{PatchVersionChecker.getInstance().getCustomfixPropName(), PatchVersionChecker.getInstance().getCustomdebugPropName()}, 8));
            DataObject dataObject = DataAccess.get(selectQuery);
            Iterator rows = dataObject.getRows("SystemSettings");
            boolean pushCustomFixToProbes = false;
            boolean pushCustomDebugToProbes = false;
            // A setting with no row leaves its flag false, which counts as not permitted to push.
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                if (row.get("PROPNAME").equals(PatchVersionChecker.getInstance().getCustomfixPropName())) {
                    pushCustomFixToProbes = "true".equalsIgnoreCase((String) row.get("PROPVAL"));
                } else if (row.get("PROPNAME").equals(PatchVersionChecker.getInstance().getCustomdebugPropName())) {
                    pushCustomDebugToProbes = "true".equalsIgnoreCase((String) row.get("PROPVAL"));
                }
            }
            LOGGER.log(Level.INFO, "QPPMUpgradeUtil.isQPPMAllowedForProbes() :: pushCustomFixToProbes [ {0} ] :: pushCustomDebugToProbes [ {1} ]", new Object[]{pushCustomFixToProbes, pushCustomDebugToProbes});

            // The two checks are independent, and either one alone blocks probes. For example, if
            // the version contains the custom-fix marker and the custom-fix setting is not "true",
            // the result is false even when the debug setting is "true". A null patchVersion
            // throws here and leaves the result true.
            if (!pushCustomFixToProbes && patchVersion.contains(PatchVersionChecker.getInstance().getCustomfixStr())) {
                isQPPMAllowedForProbes = false;
            }
            if (!pushCustomDebugToProbes && patchVersion.contains(PatchVersionChecker.getInstance().getCustomdebugStr())) {
                isQPPMAllowedForProbes = false;
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "QPPMUpgradeUtil.isQPPMAllowedForProbes() :: Exception occurred while validating the QPPM to send to probes ", e);
        }
        LOGGER.log(Level.INFO, "QPPMUpgradeUtil.isQPPMAllowedForProbes() :: isQPPMAllowedForProbes [ {0} ]", isQPPMAllowedForProbes);
        return isQPPMAllowedForProbes;

    }

    /**
     * String.valueOf(null) yields "null", which parseInt rejects with NumberFormatException.
     */
    private int getInt(Object o) throws Exception {
        return Integer.parseInt(String.valueOf(o));
    }

}
