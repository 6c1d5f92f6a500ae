package com.calvodex.itom.healthchecker.standalone.base;

import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.calvodex.itom.upgrade.handlers.UpgradeManagerUtil;
import com.calvodex.itom.upgrade.standalone.UpgradeManagerConstants;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The server health check of a downloaded service pack. It runs the pack's check
 * (HealthCheckProcessor) on its own thread and reports this server's upgrade status as it goes:
 * 2000 with the progress ("<key> ## <percent>") while it runs, then 3050 when the pack passed or 700
 * when it failed.
 */
public class HealthCheckService {

    private static final Logger LOGGER = Logger.getLogger("itom.upgrade.manager");
    private static final String PROGRESS_KEY = "webclient.upgrade.manager.health.check.inprogress";
    private static HealthCheckService healthCheckService = null;
    private ExecutorService healthCheckExecutor = null;

    public static synchronized HealthCheckService getInstance() {
        if (healthCheckService == null) {
            healthCheckService = new HealthCheckService();
        }
        return healthCheckService;
    }

    /**
     * Synchronized with shutdownHealthCheckExecutor, so a start and a stop cannot interleave. A
     * null or empty name starts nothing.
     */
    public synchronized void startHealthCheckService(String ppmName) {
        LOGGER.log(Level.INFO, "Going to start the server health check for [ {0} ]", ppmName);
        if (ppmName == null || ppmName.isEmpty()) {
            LOGGER.log(Level.WARNING, "No service pack to check. Hence the health check is not started");
            return;
        }
        // A check already running is interrupted before the new one starts. The row then shows
        // 2000 at 0 percent.
        shutdownHealthCheckExecutor(false);
        reportProgress(0);
        healthCheckExecutor = Executors.newSingleThreadExecutor();
        healthCheckExecutor.execute(() -> {
            boolean passed = false;
            try {
                passed = HealthCheckProcessor.getInstance().executePatch(UpgradeManagerConstants.UM_DIR + File.separator + ppmName, false);
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception occurred while running the server health check", e);
            }
            // The final status is written only when the thread's interrupt flag is not set. An
            // exception leaves passed false, which reports failure.
            if (!Thread.currentThread().isInterrupted()) {
                UpgradeManagerUtil util = UpgradeManagerUtil.getInstance();
                util.updateUMDetails(util.getCurrentServerId(), util.getCurrentServerMode(), passed ? UpgradeManagerConstants.HEALTH_CHECK_SUCCESS : UpgradeManagerConstants.HEALTH_CHECK_FAILURE, "", "");
            }
        });
    }

    /** Shows how far this server's health check has come. */
    void reportProgress(int percentage) {
        UpgradeManagerUtil util = UpgradeManagerUtil.getInstance();
        // Stored as "<key> ## <percent>", e.g. "<key> ## 50", which getProcessedProgress splits
        // again.
        util.updateUMDetails(util.getCurrentServerId(), util.getCurrentServerMode(), UpgradeManagerConstants.HEALTH_CHECK_IN_PROGRESS, PROGRESS_KEY + " ## " + percentage, "");
    }

    /** Stops the running health check, or with waitForCompletion lets it end first. */
    public synchronized void shutdownHealthCheckExecutor(boolean waitForCompletion) {
        if (healthCheckExecutor == null) {
            return;
        }
        try {
            if (waitForCompletion) {
                healthCheckExecutor.shutdown();
                // Waits at most 10 minutes. A check still running after that is not interrupted,
                // and the executor is dropped anyway.
                healthCheckExecutor.awaitTermination(10, TimeUnit.MINUTES);
            } else {
                // Interrupts the worker thread. executePatch's finally then destroys the child JVM
                // and removes the folder.
                healthCheckExecutor.shutdownNow();
            }
        } catch (InterruptedException e) {
            LOGGER.log(Level.SEVERE, "Interrupted while stopping the server health check", e);
        }
        healthCheckExecutor = null;
    }

    /** A health check cut off by a stop of the server (row at 2000 or 2400) runs again. */
    public void doHealthCheckTaskOnStartup() {
        UpgradeManagerUtil util = UpgradeManagerUtil.getInstance();
        // A missing STATUS becomes "null", which matches neither status, so nothing is restarted.
        String status = String.valueOf(util.getUMDetailsForID(util.getCurrentServerId(), util.getCurrentServerMode()).get("STATUS"));
        LOGGER.log(Level.INFO, "Health check status at start-up [ {0} ]", status);
        if ("2000".equals(status) || "2400".equals(status)) {
            startHealthCheckService(util.getStoredPPMProps().getProperty("PPM_NAME", ""));
        }
    }

    /**
     * Runs this server's health check again. On a central, a probe's check is retried by handing
     * the probe its pack again: the probe checks a pack once it has downloaded it.
     */
    public boolean retryHealthCheck(long serverID, String serverMode) {
        UpgradeManagerUtil util = UpgradeManagerUtil.getInstance();
        // Only a matching id and mode run the check here.
        if (serverID == util.getCurrentServerId() && util.getCurrentServerMode().equals(serverMode)) {
            startHealthCheckService(util.getStoredPPMProps().getProperty("PPM_NAME", ""));
            return true;
        }
        if (NmsUtil.isCentral && serverID != util.getCurrentServerId()) {
            LOGGER.log(Level.INFO, "Going to send the service pack again to the probe [ {0} ] to retry its health check", serverID);
            // The row is reset before the request is sent. The request runs on its own thread, so
            // the caller does not wait for the probe.
            util.updateUMDetails(serverID, serverMode, UpgradeManagerConstants.YET_TO_SEND_DOWNLOAD_REQUEST, "", "");
            new Thread(() -> util.sendPPMDownloadRequestToProbe(serverID)).start();
            return true;
        }
        LOGGER.log(Level.INFO, "The health check of server [ {0} ] [ {1} ] is not run here", new Object[]{serverID, serverMode});
        return false;
    }

    /** An entry in the server's audit trail for the probes whose upgrade was skipped. */
    public void updateProbeSkipInAuditLog(List<String> probeNames) {
        LOGGER.log(Level.INFO, "The upgrade has been skipped for the probes {0}", probeNames);
        // An empty list writes no audit entry.
        if (!probeNames.isEmpty()) {
            Properties auditProps = new Properties();
            auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.upgrade.manager.probe.upgrade.skipped"), String.join(", ", probeNames)));
            auditProps.put("TIME", String.valueOf(System.currentTimeMillis()));
            auditProps.put("MOID", "-1");
            auditProps.put("USERNAME", "System");
            AuditUtil.getInstance().auditEntry(auditProps);
        }
    }

    /** The progress text ("<text> ## <percent>") in the user's language: "<text> <percent>%". */
    public String getProcessedProgress(String description, String locale) {
        // "<key> ## 50" gives "<text> 50%". Text without the marker comes back translated, with no
        // percent. With more than one marker, only the text is returned.
        String[] parts = description.split(" ## ");
        Properties texts = new Properties();
        File file = new File(FileConstants.HTML_DIR + "EnglishToNative_" + locale + ".properties");
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                texts.load(in);
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception occurred while reading " + file, e);
            }
        }
        // The locale file takes precedence. When it is missing, unreadable or lacks the key, the
        // server's own resource text is used.
        String text = texts.getProperty(parts[0], NmsUtil.GetString(parts[0]));
        return parts.length == 2 ? text + " " + parts[1] + "%" : text;
    }
}
