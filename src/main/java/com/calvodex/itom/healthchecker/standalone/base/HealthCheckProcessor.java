package com.calvodex.itom.healthchecker.standalone.base;

import com.adventnet.me.opmanager.operations.server.ppm.checks.PPMPreCheckHandler;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureUtils;
import com.adventnet.tools.update.XmlParser;
import com.calvodex.itom.healthchecker.standalone.SHCConstants;
import com.calvodex.itom.healthchecker.standalone.UpgradeSHCCommonUtil;
import com.calvodex.itom.healthchecker.standalone.preutil.ServerHealthCheckPreChangeUtil;
import com.calvodex.itom.upgrade.handlers.UpgradeManagerUtil;
import com.me.opmanager.extranet.utils.server.NmsWrapperUtil;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Runs the health check of a service pack on this server without applying it: the pack is laid out
 * in a working folder under Patch/ named after the health-check analyzer
 * (server.health.check.analyzer.name), and the check runs in a JVM of its own (main), as a standalone
 * server health check of that folder: the pack's pre-change steps (conf/prechangeconfig.xml) are
 * applied, its inf.xml must hold the actions for this kind of server (CENTRAL or BE), the steps are
 * reverted, and its steps and result are audited (SHCDetails, SHCAuditLog, PPMPreCheckFailureAudit, the
 * CSV report under logs/ServerHealthCheck/, and from a probe to its central). The folder is removed again.
 */
public class HealthCheckProcessor {

    private static final Logger LOGGER = Logger.getLogger("itom.upgrade.manager");
    /**
     * Created lazily under the class lock by getInstance.
     */
    private static HealthCheckProcessor healthCheckProcessor = null;

    public static synchronized HealthCheckProcessor getInstance() {
        if (healthCheckProcessor == null) {
            healthCheckProcessor = new HealthCheckProcessor();
        }
        return healthCheckProcessor;
    }

    /**
     * isValidation: a quick-fix pack checked before it is accepted; otherwise the check of a pack
     * about to be applied, whose progress this server's upgrade row shows.
     */
    public boolean executePatch(String ppmPath, boolean isValidation) throws Exception {
        // The working folder, the log and the CSV report are all named after the analyzer,
        // "serverhealth" when it is not set.
        String analyzerName = System.getProperty("server.health.check.analyzer.name", "serverhealth");
        File patchDir = new File(FileConstants.PATCH_DIR + analyzerName);
        File logDir = new File(PureUtils.rootDir + "logs" + File.separator + "ServerHealthCheck");
        LOGGER.log(Level.INFO, "Running the health check of [ {0} ] in [ {1} ] isValidation [ {2} ]", new Object[]{ppmPath, patchDir, isValidation});
        Process process = null;
        try {
            extract(ppmPath, patchDir);
            if (!isValidation) {
                // A validation run leaves this server's upgrade row untouched.
                HealthCheckService.getInstance().reportProgress(50);
            }
            logDir.mkdirs();
            // The child runs with this JVM's java binary and class path. The -D properties give it
            // the pack folder, report name, start time and build numbers. ppmBuildNumber is "0"
            // when the stored pack has none.
            List<String> command = List.of(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                    "-cp", System.getProperty("java.class.path"),
                    "-Dserver.home=" + new File(PureUtils.rootDir).getPath(),
                    "-Dis.standalone.healthcheck=true", "-Dis.server.live.for.health.check=true", "-DdbInitialized=true",
                    "-Dstandalone.healthcheck.patch=" + patchDir.getPath(),
                    "-Dstandalone.healthcheck.report=" + analyzerName + ".csv",
                    "-Dserver.health.check.analyzer.name=" + analyzerName,
                    "-Dserver.health.check.start.time=" + new Timestamp(System.currentTimeMillis()),
                    "-DBaseBuildNumber=" + NmsWrapperUtil.getBuildNumber(),
                    "-DppmBuildNumber=" + UpgradeManagerUtil.getInstance().getStoredPPMProps().getProperty("BUILD_NUMBER", "0"),
                    HealthCheckProcessor.class.getName());
            // in this server's working folder, where its class path and home are found
            process = new ProcessBuilder(command).redirectErrorStream(true)
                    .redirectOutput(new File(logDir, analyzerName + ".log")).start();
            // Blocks until the child exits. Only exit code 0 passes; main exits 1 on a failed
            // check, and any other code counts as failed too.
            boolean result = process.waitFor() == 0;
            LOGGER.log(Level.INFO, "The health check result of [ {0} ] is [ {1} ]", new Object[]{ppmPath, result});
            return result;
        } finally {
            // a check cut off (its thread interrupted) does not run on
            if (process != null) {
                // Has no effect on a child that has already exited. When waitFor was interrupted,
                // this ends the running child.
                process.destroy();
            }
            // The folder goes whether the check passed, failed or threw.
            delete(patchDir);
        }
    }

    /** The standalone health check of the pack laid out in standalone.healthcheck.patch; exits 0 when it passed. */
    public static void main(String[] args) {
        UpgradeSHCCommonUtil shc = UpgradeSHCCommonUtil.getInstance();
        // The pre-change steps are applied before inf.xml is read and reverted after, so the check
        // sees the pack with its changes in place.
        boolean isPgsql = PPMPreCheckHandler.getInstance().isPgsql();
        shc.initializeSHCDetails(isPgsql);
        ServerHealthCheckPreChangeUtil preChange = new ServerHealthCheckPreChangeUtil();
        preChange.updateChanges(new Properties());
        shc.auditSHCLog("The pre-change steps of the service pack are applied", new Timestamp(System.currentTimeMillis()), 0);
        String context = NmsUtil.isCentral ? "CENTRAL" : "BE";
        boolean passed = false;
        try {
            // Passes only when inf.xml has a context entry for this server's kind. A read or parse
            // failure leaves it failed.
            passed = new XmlParser(SHCConstants.SHC_PATCH + File.separator + "inf.xml").getXmlData().getContextTable().containsKey(context);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while reading the service pack's actions", e);
        }
        LOGGER.log(Level.INFO, "The health check result for context [ {0} ] is [ {1} ]", new Object[]{context, passed});
        if (!passed) {
            Properties failure = new Properties();
            failure.setProperty("ErrorCode", "SHC_1001");
            failure.setProperty("ErrorMessage", MessageFormat.format(NmsUtil.GetString("webclient.upgrade.manager.health.check.no.actions"), context));
            failure.setProperty("Solution", NmsUtil.GetString("webclient.upgrade.manager.health.check.no.actions.solution"));
            shc.setHealthCheckFailure(failure);
        }
        // The audited state is 0 for a pass and 1 for a failure.
        shc.auditSHCLog(MessageFormat.format("The service pack holds actions for a {0} server: {1}", context, passed), new Timestamp(System.currentTimeMillis()), passed ? 0 : 1);
        preChange.revertChanges(new Properties());
        shc.auditSHCLog("The pre-change steps of the service pack are reverted", new Timestamp(System.currentTimeMillis()), 0);
        shc.auditPreCheckFailures();
        // The id is -1 when server.health.check.id is not set.
        shc.sendHealthCheckDataToCentral(Long.parseLong(System.getProperty("server.health.check.id", "-1")), passed ? 0 : 1, isPgsql);
        // The exit code is the result that executePatch reads.
        System.exit(passed ? 0 : 1);
    }

    private void extract(String ppmPath, File patchDir) throws Exception {
        // A canonical base resolves links and ".." in the folder's own path, so the startsWith
        // test compares real paths.
        Path base = patchDir.getCanonicalFile().toPath();
        try (ZipFile zip = new ZipFile(ppmPath)) {
            for (Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements(); ) {
                ZipEntry entry = entries.nextElement();
                Path target = base.resolve(entry.getName()).normalize();
                // An entry whose normalized path leaves the folder, e.g. ../conf/x, stops the
                // extraction. The caller then deletes what was written.
                if (!target.startsWith(base)) {
                    throw new SecurityException("Entry outside the patch folder: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    Files.createDirectories(target);
                    continue;
                }
                // Parent folders are made here because an archive need not list directory entries
                // before its files.
                Files.createDirectories(target.getParent());
                try (InputStream in = zip.getInputStream(entry)) {
                    // Overwrites files left over from an earlier run in the same folder.
                    Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    /**
     * Depth-first, children before their folder. listFiles is null for a plain file or a missing
     * path. Failed deletes are ignored.
     */
    private void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
