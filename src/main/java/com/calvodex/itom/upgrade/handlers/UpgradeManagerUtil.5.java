package com.calvodex.itom.upgrade.handlers;
import com.adventnet.me.appmanager.CommonUtil;
import com.adventnet.me.itom.framework.fos.ITOMFosUtil;
import com.adventnet.me.itom.framework.um.UMCertificateUtil;
import com.adventnet.nms.admin.BEFailOverManager;
import com.adventnet.nms.admin.ShutDownServer;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.calvodex.itom.healthchecker.standalone.base.HealthCheckService;
import com.calvodex.itom.upgrade.standalone.UpgradeManagerConstants;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Helper for upgrade manager tasks: PPM download slowness, last upgrade time, failover peer file
 * pulls and certificate checks.
 */
public class UpgradeManagerUtil {

	private static final Logger LOGGER = Logger.getLogger("itom.upgrade.manager");
	private static Map<String, List<Double>> ppmDownloadSpeed = null;

	/**
	 * Returns true when the latest unbroken run of slow samples for the probe reaches the
	 * threshold count; any failure gives false.
	 */
	private boolean checkForPPMDownloadSlowness(String probeName, String desc) {
		boolean isDownloadSlow = false;
		try {
			List<Double> downloadSpeedList = new ArrayList<>();
			String strCompare = "webclient.upgrade.probe.ppm.download.speed = ";
			boolean isDownloadSpeedInMB = desc.contains(" MB/s");

			String downloadSpeedUnit = isDownloadSpeedInMB ? " MB/s" : " KB/s";
			// The speed is the text between the "ppm.download.speed = " marker and the first "
			// MB/s" or " KB/s"; if the marker is missing, indexOf gives -1 and the start lands
			// mid-string, so parsing fails and the exception path returns false.
			String downloadSpeedStr = desc.substring(desc.indexOf(strCompare) + strCompare.length(), desc.indexOf(downloadSpeedUnit));

			double downloadSpeed = Double.parseDouble(downloadSpeedStr);
			if (isDownloadSpeedInMB) {
				// All speeds are kept in KB/s so they compare with the KB/s threshold, e.g. 0.5
				// MB/s becomes 512 KB/s.
				downloadSpeed = downloadSpeed * 1024;
			}

			// The first sample for a probe only seeds its history and never reports slowness.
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
			// With the defaults, 120 / 5 = 24 samples of the slow speed in a row are needed; a
			// status interval of 0 throws ArithmeticException, which is logged and gives false.
			int thresholdCount = thresholdTimeInterval / statusTimeInterval; // Count of intervals which is to be compared for download speed slowness.
			// Until the history holds at least thresholdCount samples, no verdict is given.
			if (thresholdCount > downloadSpeedList.size()) {
				return false;
			}
			int count = 0;
			// Only consecutive slow samples count: any sample above the threshold resets the run
			// and clears the flag, so the result reflects the latest run in the whole history,
			// which is never trimmed.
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
	 * Returns the latest successful patch date, or "-" when none is found or the query fails.
	 */
	private String getLastUpgradeTime(String serverMode) {
		String lastUpgradeTime = "-";
		try {
			String query = "select MAX(APPLIED_DATE) as APPLIED_DATE from InstalledPatchDetails where status = 'SUCCESS'";
			// On a failover setup, primary and non-primary servers each track their own patch
			// history.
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
					// The column value may come back as the text "null", which counts as no date.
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
	 * Removes the integrity flag from ppm.properties in the given directory; the file is rewritten
	 * only when the key was present.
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

	public boolean isFosService() {
		return BEFailOverManager.getInstance().isOpmFos() || ITOMFosUtil.getInstance().isMickeyFosEnabled();
	}

	/**
	 * Runs one failover upgrade step chosen by subTaskCode: 100 pulls service pack files from the
	 * peer, 200 restarts, 300 cleans up, 400 starts the upgrade; anything else is logged and
	 * ignored.
	 */
	public void doFOSUpgradeAction(Properties paramData, long id) {
		try {
			int subTaskCode = Integer.parseInt(paramData.getProperty("subTaskCode", "-1"));
			LOGGER.log(Level.INFO, "Going to perform fos upgrade action for subTaskCode [ {0} ] id [ {1} ]", new Object[]{subTaskCode, id});

			switch (subTaskCode) {

			case 100:
				// The directory must exist before ppm.properties can be written into it by the
				// pull.
				createDirs(UpgradeManagerConstants.UM_DIR);

				String filePath = "UpgradeManager" + File.separator + "ppm.properties";
				LOGGER.log(Level.INFO, "Going to pull ppm.properties from peer server for service pack [ {0} ]", getInstance().pullFileFromPeerServer(filePath, filePath, getPeerServerMode()));

				// Runs after ppm.properties is pulled, because the PPM name is read from those
				// stored properties.
				getPPMFileFromPeerServer();

				if (CommonUtil.isAppManagerInstalled()) {
					createDirs(AppManagerUpgradeUtil.Constants.APM_PPM_DIR);
					filePath = "AppManager" + File.separator + "UpgradeManager" + File.separator + "ppm.properties";
					LOGGER.log(Level.INFO, "Going to pull ppm.properties from peer server for apm plugin service pack [ {0} ]", getInstance().pullFileFromPeerServer(filePath, filePath, getPeerServerMode()));
					// An empty pulled plugin properties file means there is no plugin pack, so its
					// folder is cleared.
					if (AppManagerUpgradeUtil.getInstance().getStoredPPMProperties().isEmpty()) {
						LOGGER.log(Level.INFO, "The pulled Applications Manager PPM properties are empty. Hence cleaning up the folder");
						deleteFiles(new File(AppManagerUpgradeUtil.Constants.APM_PPM_DIR));
					} else {
						AppManagerUpgradeUtil.getInstance().checkAndPullPPMFromPeerServer(getPeerServerMode());
					}
				}

				LOGGER.log(Level.INFO, "Service pack files are pulled. Going to invoke server health check");
				// The health check runs on its own thread so this request returns without waiting
				// for it.
				Runnable r = () -> {
					HealthCheckService.getInstance().startHealthCheckService(getStoredPPMProps().getProperty("PPM_NAME", ""));
				};
				Thread healthCheckReqThread = new Thread(r);
				healthCheckReqThread.start();
				break;
			case 200:
				// The record is deleted before the restart, and the pause gives the log and
				// response time to finish before the service goes down.
				LOGGER.log(Level.INFO, "Restarting the current context [ {0} ]", deleteRecord(id));
				Thread.sleep(2000);
				ShutDownServer.restartService();
				break;
			case 300:
				HealthCheckService.getInstance().shutdownHealthCheckExecutor(false);
				getInstance().deleteFiles(new File(UpgradeManagerConstants.UM_DIR));
				getInstance().deleteFiles(new File(AppManagerUpgradeUtil.Constants.APM_PPM_DIR));
				break;
			case 400:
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
	 * Brings this server's PPM in line with the peer's: skips when no PPM is named or the local
	 * file already validates, otherwise downloads it fresh and checks its certificate.
	 */
	private void getPPMFileFromPeerServer() throws Exception {
		Properties initProps = getStoredPPMProps();
		String ppmFilename = initProps.getProperty("PPM_NAME", "");
		File ppmFile = new File(UpgradeManagerConstants.UM_DIR + File.separator + ppmFilename);
		LOGGER.log(Level.INFO, "Going to check and pull PPM from peer server ppmFilename [ {0} ]", new Object[] { ppmFilename });
		if (ppmFilename == null || ppmFilename.isEmpty()) {
			return;
		}
		if (validatePPM().isEmpty()) {
			LOGGER.log(Level.INFO, "PPM file [ {0} ] already exist and check-sum matches with the peer server PPM file. So skipping PPM pull", new Object[] { ppmFilename });
			return;
		}

		createDirs(UpgradeManagerConstants.UM_DIR);
		// The folder is emptied so that only the newly downloaded PPM remains in it.
		deleteFiles(new File(UpgradeManagerConstants.UM_DIR));

		initProps.setProperty("fileName", ppmFilename);
		initProps.setProperty("serverType", getPeerServerMode());
		initProps.put("isApmPluginPPM", false);
		initProps.put("isSecondaryDownload", true);
		initProps.setProperty("loggerName", "itom.upgrade.manager");
		initProps.setProperty("directory", UpgradeManagerConstants.UM_DIR);

		new RegionalPPMDownloader(initProps).run();

		// The downloader does not report failure here, so the file's presence is the only success
		// check.
		if (!ppmFile.exists()) {
			throw new Exception("PPM file [ " + ppmFilename + " ] does not exist in UpgradeManager folder.");
		}

		UMCertificateUtil umCertificateUtil = UMCertificateUtil.getInstance();
		umCertificateUtil.setVerifierDownloadStatus(false);
		boolean certificateValidationSuccess = true;

		if (!umCertificateUtil.verifyPatchFromKeyStore(ppmFile.getAbsolutePath())) {
			LOGGER.log(Level.INFO, "Going to pull certificate from peer server [ {0} ]", new Object[] { ppmFile.getAbsolutePath() });

			int retryCount = 0;
			int retryDelayInSecs = Integer.parseInt(System.getProperty("um.verifier.retry.delay", "2"));
			int retryMaxCount = Integer.parseInt(System.getProperty("um.verifier.retry.max.count", "3"));
			umCertificateUtil.createTempDir();
			certificateValidationSuccess = false;
			// Tries up to retryMaxCount times (3 by default), sleeping retryDelayInSecs (2 by
			// default) after every attempt, including the one that succeeds.
			while (!certificateValidationSuccess && (retryCount < retryMaxCount)) {
				try {
					certificateValidationSuccess = downloadCertFromPeer();
					retryCount++;
					TimeUnit.SECONDS.sleep(retryDelayInSecs);
				} catch (Exception e) {
					LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.getPPMFileFromPeerServer() :: Exception occurred while trying to sleep ", e);
				}
			}
		}

		// The CalvoDex download is tried only when the peer certificate path failed; if it
		// also fails, the pulled pack is removed so it cannot be applied.
		if (!certificateValidationSuccess && !umCertificateUtil.downloadCertificateFromME()) {
			deleteFiles(new File(UpgradeManagerConstants.UM_DIR));
			throw new RuntimeException("Certificate validation has been failed for pulled service pack");
		}

		// The PPM name is stored only after certificate validation has passed.
		storePPMProps(null, ppmFilename, true);
	}

	/**
	 * Pulls the keystore and instance config from the peer into the temp verifier folder, checks
	 * them, then builds the keystore under conf and checks the result; returns true only when
	 * every step passes.
	 */
	private boolean downloadCertFromPeer() {
		try {
			UMCertificateUtil umCertificateUtil = UMCertificateUtil.getInstance();

			String fromCalvoDexKeystore = "conf" + File.separator + "calvodex.keystore";
			String toCalvoDexKeystore = "Patch" + File.separator + "um_verifier_temp" + File.separator + "calvodex.keystore";
			if (!pullFileFromPeerServer(fromCalvoDexKeystore, toCalvoDexKeystore, getPeerServerMode())) {
				// The partly pulled keystore is deleted so a retry starts clean.
				LOGGER.log(Level.INFO, "UpgradeManagerUtil.downloadCertFromPeer() :: Failed to pull [ {0} ] file from peer server to [ {1} ] status [ {2} ]", new Object[] { fromCalvoDexKeystore, toCalvoDexKeystore, new File(UpgradeManagerConstants.rootDir + File.separator + toCalvoDexKeystore).delete() });
				return false;
			}

			String fromUMInstanceConfig = "conf" + File.separator + "um_instance.config";
			String toUMInstanceConfig = "Patch" + File.separator + "um_verifier_temp" + File.separator + "um_instance.config";
			if (!pullFileFromPeerServer(fromUMInstanceConfig, toUMInstanceConfig, getPeerServerMode())) {
				LOGGER.log(Level.INFO, "UpgradeManagerUtil.downloadCertFromPeer() :: Failed to pull [ {0} ] file from peer server to [ {1} ] status [ {2} ]", new Object[] { fromUMInstanceConfig, toUMInstanceConfig });
				return false;
			}
			if (!umCertificateUtil.doSanityCheck(umCertificateUtil.getUMVerifierTempDir() + "calvodex.keystore") || !umCertificateUtil.doSanityCheck(umCertificateUtil.getUMVerifierTempDir() + "um_instance.config")) {
				LOGGER.log(Level.INFO, "UpgradeManagerUtil.downloadCertFromPeer() :: Invalid patch verification temporary files. Hence returning without further process.");
				return false;
			}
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
	 * Copies one file from the peer over its failover HTTP request; paths are relative to rootDir.
	 * Missing peer details count as success, so the caller goes on without the file.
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
			if (server.isEmpty() || port.isEmpty() || protocol.isEmpty()) {
				LOGGER.log(Level.INFO, "Peer server details not available. Hence skipping file pull");
				return true;
			}

			String[] params = { "operation=copyfile", "fileName=" + fromFileName };

			LOGGER.log(Level.INFO, "Sending request to pull file from peer server with param [ {0} ] server [ {1} ] port [ {2} ] isHttps [ {3} ]", new Object[] { Arrays.asList(params), server, port, isHTTPS });
			HttpURLConnection conn = BEFailOverManager.getInstance().sendRequestToRemoteServer(server, port, params, "POST", isHTTPS);

			File file = new File(UpgradeManagerConstants.rootDir + File.separator + toFileName);

			try (FileOutputStream output = new FileOutputStream(file);) {
				int contentLength = conn.getContentLength();
				// The whole body is buffered using the reported Content-Length; a length of -1
				// (unknown) makes the array allocation throw, which ends in false.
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
				// A short read returns false, but the output file has already been created and is
				// left truncated or empty.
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
	 * Parse errors are logged and yield whatever was loaded before the failure, possibly empty
	 * properties.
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

}
