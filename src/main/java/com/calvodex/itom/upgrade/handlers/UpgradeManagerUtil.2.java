package com.calvodex.itom.upgrade.handlers;
import com.adventnet.me.itom.framework.fos.ITOMFosUtil;
import com.adventnet.me.opmanager.server.util.OpmCommonUtil;
import com.adventnet.me.opmanager.server.util.OpmStartupUtil;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureUtils;
import com.adventnet.opm.util.DBParamsParser;
import com.calvodex.itom.upgrade.standalone.UpgradeManagerConstants;
import com.me.opmanager.extranet.remote.communication.fw.EEProxyServerUtil;
import com.me.opmanager.extranet.remote.communication.fw.NOCServerCommAPI;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class UpgradeManagerUtil {
    private static final Logger LOGGER = Logger.getLogger("itom.upgrade.manager");

    private void extractPPMFiles(final String ppmName) {
        // Each entry here pairs with the entry at the same index in fileLocationInPPM, so the two
        // arrays must keep the same length and order.
        final String[] baseFilesToBeExtracted = {UpgradeManagerConstants.UM_DIR + File.separator + "About.properties",
                UpgradeManagerConstants.UM_DIR + File.separator + "inf.xml",
                UpgradeManagerConstants.UM_DIR + File.separator + "PlugInDetails.properties",
                UpgradeManagerConstants.UM_DIR + File.separator + "build.properties"};
        final String[] fileLocationInPPM = {"html/About.properties", "inf.xml", "html/PlugInDetails.properties",
                "build.properties"};
        for (int i = 0; i < fileLocationInPPM.length; i++) {
            ZipInputStream zin = null;
            BufferedInputStream bufferedInputStream = null;
            FileInputStream fileInputStream = null;
            try {
                final String fileToBeExtracted = baseFilesToBeExtracted[i];
                // Any earlier copy is removed first. The FileOutputStream below recreates the
                // target as an empty file, so a package without the matching entry leaves a
                // zero-byte file.
                if (new File(fileToBeExtracted).exists()) {
                    new File(fileToBeExtracted).delete();
                }
                final String zipPackage = UpgradeManagerConstants.UM_DIR + File.separator + ppmName;
                // Canonical paths resolve ".." and links, so a name such as "../x.ppm" resolves
                // outside UM_DIR and fails the check below.
                String canonicalDestinationfilePath = new File(zipPackage).getCanonicalPath();
                String canonicalDestinationDirPath = new File(UpgradeManagerConstants.UM_DIR).getCanonicalPath();

                // Reject package names that resolve outside the upgrade manager directory
                if (!canonicalDestinationfilePath.startsWith(canonicalDestinationDirPath + File.separator)) {
                    LOGGER.log(Level.SEVERE, "The ppm file name = {0} is malicious. So it will not be parsed", new Object[]{ppmName});
                    // ppmName is the same on every pass, so break ends the whole extraction rather
                    // than skipping only this file.
                    break;
                }

                final OutputStream out = new FileOutputStream(fileToBeExtracted);
                fileInputStream = new FileInputStream(zipPackage);
                bufferedInputStream = new BufferedInputStream(fileInputStream);
                zin = new ZipInputStream(bufferedInputStream);
                ZipEntry ze = null;

                // Entry names must match exactly, including the "html/" folder, so an entry stored
                // under a different path is never copied.
                while ((ze = zin.getNextEntry()) != null) {
                    if (ze.getName().equals(fileLocationInPPM[i])) {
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
                // Each close is wrapped separately so that one failing close does not stop the
                // others from running.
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
     * Returns true for a directory that already exists, even one outside rootDir, because the path
     * check runs only when a new directory is needed.
     */
    public boolean createDirs(final String dir) {
        final File directory = new File(dir);
        if (directory.exists() && directory.isDirectory()) {
            LOGGER.log(Level.INFO, "The directory [ {0} ] already exists", directory.getAbsolutePath());
            return true;
        }
        try {
            String homeDir = new File(UpgradeManagerConstants.rootDir).getCanonicalPath();

            // This is a plain prefix test without a trailing separator, so a sibling such as
            // "<rootDir>2" also passes.
            if (!directory.getCanonicalPath().startsWith(homeDir)) {
                LOGGER.log(Level.SEVERE, "The destination creation path is vulnerable [ {0} ]", directory);
                return false;
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while validating the directory creation path ", e);
            return false;
        }
        // mkdirs() returns false if the directory appears between the exists check and this call,
        // so callers can see false for a directory that exists.
        final boolean created = directory.mkdirs();
        if (created) {
            // Permissions are set only on the innermost directory. Parent directories created by
            // mkdirs keep their default permissions.
            LOGGER.log(Level.INFO, "Configuring the folder permissions [ [ {0} ]  [ {1} ] [ {2} ] ] ", new Object[]{directory.setExecutable(true), directory.setReadable(true), directory.setWritable(true)});
        }
        LOGGER.log(Level.INFO, "The directory [ {0} ] creation status [ {1} ]", new Object[]{dir, created});
        return created;
    }

    /**
     * Removes files only. Subdirectories are walked, but the directories themselves, including
     * dir, are left in place and end up empty.
     */
    public void deleteFiles(final File dir) {
        try {
            LOGGER.log(Level.INFO, "Cleaning up the directory [ {0} ] ", dir.getAbsolutePath());
            // listFiles() returns null when dir is missing or not a directory, and the null check
            // then makes this call a no-op.
            final File[] files = dir.listFiles();
            String homeDir = new File(UpgradeManagerConstants.rootDir).getCanonicalPath();
            if (files != null) {
                for (final File file : files) {
                    if (file.isDirectory()) {
                        deleteFiles(file);
                    } else {
                        // Files whose canonical path is outside rootDir are logged and kept, which
                        // also covers links that point out of the tree.
                        if (file.getCanonicalPath().startsWith(homeDir)) {
                            boolean deleted = false;
                            int retryCount = 0;
                            // A non-numeric property value throws here, and the outer catch then
                            // ends the whole cleanup. A value of 0 or less means no delete is
                            // attempted and the file is reported as failed.
                            int maxRetryCount = Integer.parseInt(System.getProperty("max.upgrade.manager.folder.cleanup.limit", "5"));

                            // Retries run back to back without any pause, so they help only with
                            // very short-lived locks.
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
     * Declared to copy a single file, since Files.copy does not copy directory contents. A path
     * outside rootDir makes it return quietly without copying, so callers get no exception for a
     * rejected path.
     */
    public void copyFiles(final String source, final String destination) throws Exception {
        String homeDir = new File(UpgradeManagerConstants.rootDir).getCanonicalPath();
        File sourceDirectory = new File(source);
        File destDirectory = new File(destination);
        if (!destDirectory.getCanonicalPath().startsWith(homeDir)) {
            LOGGER.log(Level.SEVERE, "The destination path is vulnerable [ {0} ]", destDirectory);
            return;
        }
        if (!sourceDirectory.getCanonicalPath().startsWith(homeDir)) {
            LOGGER.log(Level.SEVERE, "The source path is vulnerable [ {0} ]", sourceDirectory);
            return;
        }
        String directoryPath = destDirectory.getAbsolutePath();
        // isFile() is true only when the destination already exists as a file. For a new
        // destination, the full destination path itself is passed to createDirs as a directory.
        if (destDirectory.isFile()) {
            directoryPath = destDirectory.getParent();
        }
        // createDirs is called inside the log arguments, so it runs even when INFO logging is off.
        // Its result is logged and not checked.
        LOGGER.log(Level.INFO, "Moving the file [ {0} ] to [ {1} ]. Creating destination directories if not exist[ {2} ]", new Object[]{source, destination, this.createDirs(directoryPath)});
        // REPLACE_EXISTING overwrites jars left in UM_DIR by an earlier upgrade attempt.
        Files.copy(Paths.get(source), Paths.get(destination), StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Prepares the upgrade tooling in UM_DIR, starts the external upgrade script and then ends
     * this JVM. After a successful call the process exits: after about 1 second in secondary
     * startup, or 5 seconds after scheduling otherwise.
     */
    public void startUpgrade(String ppmName, boolean isProbe, boolean isFOS, boolean isPrimaryUpgrade, boolean isSecondaryUpgradeStartup, Properties primaryServiceProps) throws Exception {
        try {
            LOGGER.log(Level.INFO, "Starting the upgrade ppmName [ {0} ] isProbe [ {1} ] isFOS [ {2} ] isPrimaryUpgrade [ {3} ] isSecondaryUpgradeStartup [ {4} ]", new Object[]{ppmName, isProbe, isFOS, isPrimaryUpgrade, isSecondaryUpgradeStartup});
            // Stays "localhost" unless this is a failover setup that is not a secondary startup,
            // in which case the peer HOSTURL is used.
            String peerUrl = "localhost";
            if (isPrimaryUpgrade && !isSecondaryUpgradeStartup) {
                updateUMDetails(getCurrentServerId(), "PRIMARY", 3400, "", "");
            }
            // The jars are copied into UM_DIR so that the script can run from there while the
            // product lib and classes are being replaced.
            copyFiles(
                    FileConstants.LIB_DIR + File.separator + "ITOMUpgradeManager.jar",
                    UpgradeManagerConstants.UM_DIR + File.separator + "lib" + File.separator + "ITOMUpgradeManager.jar"
            );
            copyFiles(
                    FileConstants.CLASSES_DIR + File.separator + "OpManagerDistribution.jar",
                    UpgradeManagerConstants.UM_DIR + File.separator + "classes" + File.separator + "OpManagerDistribution.jar"
            );
            // In a secondary startup, the package and the install-details file are expected to be
            // in place already, so they are not copied or rewritten.
            if (!isSecondaryUpgradeStartup) {
                copyFiles(UpgradeManagerConstants.UM_DIR + File.separator + ppmName,
                        FileConstants.PATCH_DIR + File.separator + ppmName);
            }

            if (isFOS) {
                // Database drivers are needed only in failover mode, where database details are
                // passed to the script below.
                copyFiles(
                        FileConstants.LIB_DIR + File.separator + "postgresql-42.7.3.jar",
                        UpgradeManagerConstants.UM_DIR + File.separator + "lib" + File.separator + "postgresql-42.7.3.jar");

                copyFiles(
                        FileConstants.LIB_DIR + File.separator + "mssql-jdbc-12.2.0.jre8.jar",
                        UpgradeManagerConstants.UM_DIR + File.separator + "lib" + File.separator + "mssql-jdbc-12.2.0.jre8.jar");
                if (!isSecondaryUpgradeStartup) {
                    peerUrl = getString(getFosServerProperties(getCurrentServerId(), getPeerServerMode()).get("HOSTURL"));
                }
            }

            if (!isSecondaryUpgradeStartup) {
                final File file = new File(UpgradeManagerConstants.INSDET_PATH);
                // Both calls run inside the log arguments. The file is then truncated and holds
                // only the package name, written with writeBytes, which keeps the low byte of each
                // char.
                LOGGER.log(Level.INFO, "Deleting the older insdent.tmp [ {0} ]  and creating new file [ {1} ]", new Object[]{file.delete(), file.createNewFile()});
                try (FileOutputStream fos = new FileOutputStream(file);
                     DataOutputStream dos = new DataOutputStream(fos)) {
                    dos.writeBytes(ppmName);
                }
            }

            // Only the primary of a failover pair notifies the standby, and it does so before its
            // own script starts and before this JVM exits.
            if (isFOS && isPrimaryUpgrade && !isSecondaryUpgradeStartup) {
                checkAndSetProbeFailoverSwitchSkip(true);
                LOGGER.log(Level.INFO, "Going to send upgrade request to standby service");
                Properties properties = new Properties();
                // Task code 400 and these property names are read by the standby when it handles
                // the request.
                properties.setProperty("subTaskCode", String.valueOf(400));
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
                sendRequestToPeerServer(propertiesToString(properties));
                updateUMDetails(getCurrentServerId(), "STANDBY", 3400, "webclient.upgrade.manager.primary.start.upgrade", "");
                checkAndUpdateFOTrackStatus(-1);
            }

            final List<String> commandToBeExecuted = new ArrayList<>();
            // Any os.name containing "win" (case-insensitive) selects the batch script. Everything
            // else runs through sh.
            if (System.getProperty("os.name").toLowerCase().contains("win")) {
                commandToBeExecuted.add("cmd.exe");
                commandToBeExecuted.add("/C");
                commandToBeExecuted.add(UpgradeManagerConstants.WIN_UPGRADE_BAT);
            } else {
                commandToBeExecuted.add("sh");
                commandToBeExecuted.add(UpgradeManagerConstants.LIN_UPGRADE_SH);
            }
            // The script reads these values as flag/value pairs, so each flag must stay directly
            // before its value.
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

            // This map starts as a copy of the current environment. The entries below are added on
            // top and are seen only by the child process.
            Map<String, String> env = probuilder.environment();
            env.put("isSmartUpgrade", "true");

            env.put("isFIPSModeEnabled", String.valueOf(OpmCommonUtil.isFIPSModeEnabled()));
            env.put("isNCMEE", String.valueOf(NmsUtil.isNCMEE));
            if (isProbe) {
                // A failover standby probe takes the NOC details sent by the primary, because the
                // primary built them from its own NOCServerCommAPI state.
                if (isFOS && !isPrimaryUpgrade && primaryServiceProps != null) {
                    LOGGER.log(Level.INFO, "Configuring the additional server details obtained from primary service");
                    env.put("nocServer", primaryServiceProps.getProperty("nocServer"));
                    env.put("nocPort", primaryServiceProps.getProperty("nocPort"));
                    env.put("nocProtocol", primaryServiceProps.getProperty("nocProtocol"));
                    env.put("regionID", primaryServiceProps.getProperty("regionID"));
                    env.put("authKey", primaryServiceProps.getProperty("upgradeID"));
                    env.put("probeID", primaryServiceProps.getProperty("probeID"));
                } else {
                    // In a secondary startup the NOC values are passed as empty strings rather
                    // than being read from NOCServerCommAPI.
                    env.put("nocServer", isSecondaryUpgradeStartup ? "" : NOCServerCommAPI.getInstance().getNOCServerName());
                    env.put("nocPort", isSecondaryUpgradeStartup ? "" : String.valueOf(NOCServerCommAPI.getInstance().getNOCServerPort()));
                    env.put("nocProtocol", isSecondaryUpgradeStartup ? "" : NOCServerCommAPI.getInstance().getNOCProtocol());
                    env.put("regionID", isSecondaryUpgradeStartup ? "" : NOCServerCommAPI.getInstance().getRegionID());
                    env.put("authKey", isSecondaryUpgradeStartup ? "" : NOCServerCommAPI.getInstance().getAuthKey());
                    env.put("probeID", isSecondaryUpgradeStartup ? "" : NmsUtil.getProbeKey());
                }
                EEProxyServerUtil.getInstance().setProxyPropsInJVM(env);
            }
            if (isFOS) {
                DBParamsParser dbParamsParser = DBParamsParser.getInstance(new File(FileConstants.DBPARAMS_CONF));
                // Null values become "" because the environment map does not accept null values.
                String userName = dbParamsParser.getUserName() == null ? "" : dbParamsParser.getUserName();
                String password = dbParamsParser.getPassword() == null ? "" : dbParamsParser.getPassword();
                String driverName = dbParamsParser.getDriverName() == null ? "" : dbParamsParser.getDriverName();
                String url = dbParamsParser.getURL() == null ? "" : dbParamsParser.getURL();

                env.put("driverName", driverName);
                env.put("url", url);
                env.put("userName", userName);
                env.put("password", password);
            }
            List<String> sslValues = Arrays.asList("javax.net.ssl.trustStore", "javax.net.ssl.keyStore", "javax.net.ssl.trustStorePassword", "javax.net.ssl.keyStorePassword", "https.protocols");
            List<String> sslNaming = Arrays.asList("SSL_TRUSTSTORE", "SSL_KEYSTORE", "SSL_TRUSTSTORE_PASSWORD", "SSL_KEYSTORE_PASSWORD", "HTTPS_PROTOCOL");

            // The two lists are matched by index, so their entries must stay in the same order.
            // Only JVM properties that are set are passed on.
            for (int i = 0; i < sslValues.size(); i++) {
                if (System.getProperty(sslValues.get(i)) != null) {
                    env.put(sslNaming.get(i), System.getProperty(sslValues.get(i)));
                }
            }


            probuilder.directory(new File(PureUtils.rootDir));
            File logFile = new File(UpgradeManagerConstants.UM_LOGS_DIR + "upgradeController.log");
            File errFile = new File(UpgradeManagerConstants.UM_LOGS_DIR + "upgradeController.err");
            // The old logs are removed so that these files hold only this run's output.
            if (logFile.exists()) {
                logFile.delete();
            }
            if (errFile.exists()) {
                errFile.delete();
            }
            probuilder.redirectOutput(logFile);
            probuilder.redirectError(errFile);
            // The child process is not waited on, so it keeps running after this JVM exits.
            probuilder.start();
            if (isSecondaryUpgradeStartup) {
                // The short pause gives the child time to start before System.exit ends this
                // process.
                Thread.sleep(1000);
                LOGGER.log(Level.INFO, "Invoking the immediate shutdown");
                System.exit(0);
            } else {
                // Exit is delayed 5 seconds so that the caller can finish, for example returning a
                // response, before the JVM stops. The executor thread is never shut down, since
                // the exit ends the process.
                ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
                executor.schedule(() -> {
                    System.exit(0);
                }, 5, TimeUnit.SECONDS);
            }
        } catch (final Exception e) {
            // The error is logged and then rethrown unchanged, so callers see the original
            // exception.
            LOGGER.log(Level.SEVERE, "Error occurred while initiating the upgrade manager", e);
            throw e;
        }
    }
}
