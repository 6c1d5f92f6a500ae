/*
 * Downloads a queue of service pack (PPM) files to this regional server one at a time and records
 * progress for each. initialize(List) resets the shared queue state and calls
 * processNextQueueItem. That method advances the index and hands each entry to
 * initialize(Properties), which picks the target directory and starts a RegionalPPMDownloader and
 * a periodic status task on a fresh executor. When a download is stopped, a poller waits for a
 * manually placed .ppm file, validates it and advances the queue. Once the index passes the end of
 * the list, health checks start.
 */
package com.calvodex.itom.upgrade.handlers;

import com.adventnet.me.appmanager.CommonUtil;
import com.adventnet.me.itom.framework.enterprise.EEPatchVerificationUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureUtils;
import com.calvodex.itom.healthchecker.standalone.base.HealthCheckService;
import com.calvodex.itom.upgrade.standalone.RegionalUpgradeManagerUtil;
import com.calvodex.itom.upgrade.standalone.UpgradeManagerConstants;
import com.me.opmanager.extranet.remote.communication.fw.EEProxyServerUtil;
import com.me.opmanager.extranet.remote.communication.fw.NOCServerCommAPI;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RegionalPPMDownloadManager
{
	private static final Logger LOGGER = Logger.getLogger("itom.upgrade.manager");
	private static RegionalPPMDownloadManager regionalPPMDownloadManager = null;
	private String ppmName;
	private long size;
	private String directory;
	/**
	 * Set only at the start of initialize(Properties) and cleared by shutdownDownloadThread and
	 * the skipped-APM path; the status task stops the executor when it reads false.
	 */
	private static boolean connected = false;
	private boolean isApmPluginPPM = false;
	/**
	 * initialize(List) sets this to -1, so the first increment in processNextQueueItem lands on
	 * index 0.
	 */
	private static AtomicInteger queueIndex = null;
	/**
	 * True only while a stopped download waits for a manually placed file;
	 * checkCurrentPPMFileStatus returns early whenever it is false.
	 */
	protected static AtomicBoolean isPPMDownloadStopped = null;
	private static List<Properties> downloadPropertiesList = null;
	private ScheduledExecutorService fileTransferExecutor = null;
	/**
	 * Captured once per initialize(List) and copied into each entry's init properties, so
	 * retryPPMDownload reuses the same snapshot.
	 */
	private static Properties centralProperties = null;
	
	private RegionalPPMDownloadManager()
	{}
	
	/**
	 * Also creates the static index, stop flag and list, which the instance methods dereference,
	 * so getInstance must run before any of them.
	 */
	public static synchronized RegionalPPMDownloadManager getInstance()
	{
		if (regionalPPMDownloadManager == null)
		{
			regionalPPMDownloadManager = new RegionalPPMDownloadManager();
			queueIndex = new AtomicInteger();
			isPPMDownloadStopped = new AtomicBoolean();
			downloadPropertiesList = new ArrayList<>();
		}
		return regionalPPMDownloadManager;
	}
	
	public static synchronized boolean getConnected()
	{
		return connected;
	}
	
	public void setConnected(boolean connected)
	{
		RegionalPPMDownloadManager.connected = connected;
	}
	
	/**
	 * Replaces the list and position of any earlier run before the first entry is processed.
	 */
	public void initialize(List<Properties> propertiesList)
	{
		queueIndex.set(-1);
		isPPMDownloadStopped.set(false);
		downloadPropertiesList = propertiesList;
		centralProperties = getCentralProperties();
		
		processNextQueueItem();
	}
	
	Properties getCentralProperties()
	{
		Properties initProps = new Properties();
		// Properties rejects null values, so a null from any of these getters throws
		// NullPointerException, which neither this method nor initialize(List) catches.
		initProps.put("centralHost", NOCServerCommAPI.getInstance().getNOCServerName());
		initProps.put("centralPort", NOCServerCommAPI.getInstance().getNOCServerPort());
		initProps.put("centralProtocol", NOCServerCommAPI.getInstance().getNOCProtocol());
		initProps.put("probeName", NOCServerCommAPI.getInstance().getRegionID());
		initProps.put("probeID", NmsUtil.getProbeKey());
		initProps.put("authKey", NOCServerCommAPI.getInstance().getAuthKey());
		initProps.put("rootDir", PureUtils.rootDir);
		initProps.put("loggerName", "itom.upgrade.manager");
		
		if(EEProxyServerUtil.getInstance().isProxyEnabled())
		{
			Properties proxyProps = EEProxyServerUtil.getProxyProps();
			initProps.put("isProxyEnabled", "true");
			initProps.putAll(proxyProps);
		}
		
		return initProps;
	}
	
	/**
	 * With a two-entry list, successive calls move the index to 0, 1 and 2; at 2 the index is no
	 * longer below the size, so health checking starts with the PPM name last stored by
	 * UpgradeManagerUtil. An exception here is logged and leaves the queue where it is.
	 */
	public void processNextQueueItem()
	{
		try
		{
			queueIndex.incrementAndGet();
			LOGGER.log(Level.INFO, "Processing the next queue item queueIndex [ {0} ] downloadPropertiesList [ {1} ]", new Object[]
			{
			    queueIndex.get(), downloadPropertiesList.size()
			});
			
			if (queueIndex.get() < downloadPropertiesList.size())
			{
				initialize(downloadPropertiesList.get(queueIndex.get()));
			}
			else
			{
				LOGGER.log(Level.INFO, "PPM download Queue processing has been completed. Going to start health check");
				UpgradeManagerUtil.getInstance().startHealthCheckInPeer();
				HealthCheckService.getInstance().startHealthCheckService(UpgradeManagerUtil.getInstance().getStoredPPMProps().getProperty("PPM_NAME"));
			}
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception occurred while processing the PPM download queue ", e);
		}
	}
	
	/**
	 * On any exception, such as Long.parseLong failing on a missing SIZE, the executor is stopped,
	 * the flag cleared and the queue not advanced; retryPPMDownload re-runs the same entry.
	 */
	public void initialize(Properties ppmProperties)
	{
		try
		{
			// Stops the executor left by an earlier entry or by the manual-placement poller; this
			// clears the connected flag, so it must be set again after this call.
			shutdownDownloadThread();
			setConnected(true);
			
			ppmName = ppmProperties.getProperty("PPM_NAME", "");
			size = Long.parseLong(ppmProperties.getProperty("SIZE"));
			
			if (ppmProperties.containsKey("isApmPluginPPM") && Boolean.parseBoolean(ppmProperties.getProperty("isApmPluginPPM", "false")))
			{
				// The entry is skipped through a nested call, so consecutive skipped entries nest
				// calls on the stack.
				if(!CommonUtil.isAppManagerInstalled())
				{
					LOGGER.log(Level.WARNING, "APM plugin is not been installed. Hence processing the next queue item");
					setConnected(false);
					processNextQueueItem();
					return;
				}
				
				isApmPluginPPM = true;
				directory = AppManagerUpgradeUtil.Constants.APM_PPM_DIR;
				UpgradeManagerUtil.getInstance().deleteFiles(new File(directory));
				
				AppManagerUpgradeUtil.getInstance().storePPMProperties(ppmProperties);
			}
			else
			{
				isApmPluginPPM = false;
				directory = UpgradeManagerConstants.UM_DIR;
				UpgradeManagerUtil.getInstance().deleteFiles(new File(directory));
				UpgradeManagerUtil.getInstance().storePPMProps(ppmProperties, null, true);
			}
			
			Properties initProps = new Properties();
			initProps.putAll(centralProperties);
			initProps.put("fileName", ppmName);
			initProps.put("directory", directory);
			initProps.put("isApmPluginPPM", isApmPluginPPM);
			RegionalUpgradeManagerUtil.getInstance().init(initProps);
			
			// One thread runs the downloader and the other the fixed-rate status task, so reports
			// continue while the download occupies its thread.
			fileTransferExecutor = Executors.newScheduledThreadPool(2);
			
			RegionalPPMDownloader session = new RegionalPPMDownloader(initProps);
			fileTransferExecutor.execute(session);
			
			Properties downloadStatusProps = new Properties();
			// Values are in seconds (defaults 2 and 5); timeInterval stays in this map because
			// getDownloadSpeed divides by it as the gap between runs.
			downloadStatusProps.setProperty("initialDelay", System.getProperty("upgrade.manager.ppm.downloadstatus.initialdelay", "2"));
			downloadStatusProps.setProperty("timeInterval", System.getProperty("upgrade.manager.ppm.downloadstatus.timeinterval", "5"));
			
			// Every run shares this map, which carries downloadedAmount and previousDownloadAmount
			// from one run to the next.
			Runnable sendStatus = () -> sendDownloadStatusPeriodically(downloadStatusProps);
			fileTransferExecutor.scheduleAtFixedRate(sendStatus, Long.parseLong(downloadStatusProps.getProperty("initialDelay")), Long.parseLong(downloadStatusProps.getProperty("timeInterval")), TimeUnit.SECONDS);
			
			LOGGER.log(Level.INFO, "PPM download has been initialized successfully");
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception while initializing the PPM download ", e);
			shutdownDownloadThread();
			setConnected(false);
		}
	}
	
	/**
	 * Re-runs the current entry without advancing; once the index equals the size it does nothing.
	 */
	public void retryPPMDownload()
	{
		LOGGER.log(Level.INFO, "Going to retry the PPM download queueIndex [ {0} ] downloadPropertiesList [ {1} ]", new Object[]
		{
		    queueIndex.get(), downloadPropertiesList
		});
		if (queueIndex.get() < downloadPropertiesList.size())
		{
			initialize(downloadPropertiesList.get(queueIndex.get()));
		}
	}
	
	/**
	 * Complete cleanup tears down both executors and both directories and resets the standby.
	 * Otherwise a file already at the expected size leaves the download running, and any other
	 * state turns it into a wait for a manually placed file.
	 */
	public void stopPPMDownload(boolean isCompleteCleanup)
	{
		LOGGER.log(Level.INFO, "Going to stop the service pack download ppmName [ {0} ] directory [ {1} ] isCompleteCleanup [ {2} ] size [ {3} ]", new Object[]
		{
		    ppmName, directory, isCompleteCleanup, size
		});
		
		if (isCompleteCleanup)
		{
			shutdownDownloadThread();
			
			HealthCheckService.getInstance().shutdownHealthCheckExecutor(false);
			
			UpgradeManagerUtil.getInstance().deleteFiles(new File(UpgradeManagerConstants.UM_DIR));
			UpgradeManagerUtil.getInstance().deleteFiles(new File(AppManagerUpgradeUtil.Constants.APM_PPM_DIR));
			UpgradeManagerUtil.getInstance().sendResetStatusToStandby();
			return;
		}
		
		File file = new File(directory + File.separator + ppmName);
		if (file.exists() && file.length() == size)
		{
			LOGGER.log(Level.WARNING, "PPM with expected size is already present. Hence ignoring the stop download request");
		}
		else
		{
			try
			{
				isPPMDownloadStopped.set(true);
				shutdownDownloadThread();
				// shutdownDownloadThread clears this flag at its end, so it is set again; without
				// this the poller below would return early on every run.
				isPPMDownloadStopped.set(true);
				
				UpgradeManagerUtil.getInstance().deleteExistingPPMFiles(directory);
				
				UpgradeManagerUtil.getInstance().updateUMDetails(UpgradeManagerUtil.getInstance().getCurrentServerId(), UpgradeManagerUtil.getInstance().getCurrentServerMode(), UpgradeManagerConstants.PPM_FILE_YET_TO_BE_PLACED, "", null);
				
				// Poll the directory for a manually placed service pack
				Runnable checkPPMFileStatus = () -> checkCurrentPPMFileStatus(false);
				// Runs the first check at once and repeats every 10 seconds by default;
				// shutdownDownloadThread stops this poller like the download executor.
				fileTransferExecutor = Executors.newScheduledThreadPool(1);
				fileTransferExecutor.scheduleAtFixedRate(checkPPMFileStatus, 0, Integer.parseInt(System.getProperty("manual.service.pack.placement.time.interval", "10")), TimeUnit.SECONDS);
			}
			catch (Exception e)
			{
				LOGGER.log(Level.SEVERE, "Exception occurred while stopping the service pack download ", e);
			}
		}
	}
	
	/**
	 * Synchronized so a scheduled poll and a refresh request run one at a time; the argument is
	 * only logged.
	 */
	public synchronized void checkCurrentPPMFileStatus(boolean isRequestForRefresh)
	{
		try
		{
			LOGGER.log(Level.INFO, "Going to check for manual ppm file placement :: isRequestForRefresh [ {0} ]", isRequestForRefresh);
			// A refresh or poll is served only while the download is stopped; otherwise the
			// periodic status task already reports progress, or a concurrent check has already
			// accepted the placed file and moved the queue on.
			if (!isPPMDownloadStopped.get())
			{
				LOGGER.log(Level.WARNING, "The status has been already sent to central server. Hence skipping the status transfer for current refresh request");
				return;
			}
			
			// listFiles returns null when the directory is missing or unreadable, and then nothing
			// is checked.
			File[] fileList = new File(directory).listFiles(RegionalUpgradeManagerUtil.getInstance().getFileFilterForRegex("([a-zA-Z0-9\\s_\\\\.\\-\\(\\):])+(\\.ppm)$"));
			if (fileList != null)
			{
				for (File file : fileList)
				{
					LOGGER.log(Level.INFO, "Validating the file [ {0} ] file size [ {1} ] required file size [ {2} ] directory [ {3} ] ppmName [ {4} ]", new Object[]
					{
					    file.getName(), file.length(), size, directory, ppmName
					});
					
					// A file of any other size is deleted below without validation, as is a
					// right-sized file that fails validation.
					if (file.length() == size)
					{
						boolean validationResult;
						if (isApmPluginPPM)
						{
							validationResult = AppManagerUpgradeUtil.getInstance().doPatchDownloadPreProcess(file.getName());
						}
						else
						{
							// For a regular service pack the matched file name is not passed in; a
							// null or empty result means it passed. The verifier download runs
							// while the log arguments are built.
							String result = UpgradeManagerUtil.getInstance().validatePPM();
							LOGGER.log(Level.INFO, "The service pack validation result for current file is [ {0} ] patch verifier result [ {1} ]", new Object[]
							{
							    result, EEPatchVerificationUtil.getInstance().downloadPatchVerifiers(1, directory + File.separator + ppmName)
							});
							validationResult = (result == null || result.isEmpty());
						}
						
						LOGGER.log(Level.INFO, "The service pack validation result [ {0} ]", validationResult);
						if (validationResult)
						{
							// Clears the stop flag, so later polls and refreshes return early,
							// before the queue moves on.
							shutdownDownloadThread();
							processNextQueueItem();
							return;
						}
					}
					// The delete runs while the log arguments are built, whatever the logging
					// level, and its boolean result is what gets logged.
					LOGGER.log(Level.SEVERE, "Deleting the invalid file :: directory [ {0} ] fileName [ {1} ] status [ {2} ]", new Object[]
					{
					    directory, file.getName(), file.delete()
					});
				}
			}
			
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception occurred while verifying the manually placed PPM file ", e);
		}
	}
	
	/**
	 * While connected and once the target file exists, records percentage and speed as
	 * download-in-progress through updateUMDetails; a cleared connection flag makes the task stop
	 * its own executor, ending the downloader too.
	 */
	private void sendDownloadStatusPeriodically(Properties downloadStatusProps)
	{
		try
		{
			File ppmFile = new File(directory + File.separator + ppmName);
			
			if (!getConnected())
			{
				LOGGER.log(Level.INFO, "Either PPM download or connection has been lost with central. Hence stopping the download thread.");
				shutdownDownloadThread();
				return;
			}
			else if (ppmFile.exists())
			{
				// setDownloadAmount must run first because it stores the downloadedAmount that
				// getDownloadSpeed reads.
				int percentageCompleted = setDownloadAmount(downloadStatusProps);
				String downloadSpeed = getDownloadSpeed(downloadStatusProps);
				String description = getDownloadDescription(percentageCompleted, downloadSpeed);
				
				UpgradeManagerUtil.getInstance().updateUMDetails(UpgradeManagerUtil.getInstance().getCurrentServerId(), UpgradeManagerUtil.getInstance().getCurrentServerMode(), UpgradeManagerConstants.DOWNLOAD_IN_PROGRESS, description, null);
				LOGGER.log(Level.INFO, "Current PPM download status has been updated [ {0} ]", description);
			}
			else
				LOGGER.log(Level.WARNING, "Service pack file downloaded has not yet started");
			
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception while sending PPM download status to central server ", e);
		}
	}
	
	/**
	 * For example 25 and "1.00 MB/s" give the progress key, " ## 25", then the speed key with "=
	 * 1.00 MB/s"; the speed part is omitted when empty, as on the first report.
	 */
	private String getDownloadDescription(int percentageCompleted, String downloadSpeed)
	{
		String description = "webclient.upgrade.manager.probe.ppm.download.inprogress ## " + percentageCompleted;
		if (isApmPluginPPM)
		{
			description = "webclient.upgrade.manager.probe.apm.ppm.download.inprogress ## " + percentageCompleted;
		}
		if(!"".equals(downloadSpeed)) description = description + " :: webclient.upgrade.probe.ppm.download.speed = " + downloadSpeed;
		return description;
	}
	
	/**
	 * A 52428800-byte file of a 209715200-byte PPM gives fraction 0.25, so 25 percent, and stores
	 * 51200.0 as downloadedAmount; the percentage is truncated, not rounded.
	 */
	private int setDownloadAmount(Properties downloadStatusProps)
	{
		int percentageCompleted = 0;
		try
		{
			int downLoadedAmount = 0;
			File f = new File(directory + File.separator + ppmName);
			long filePos = f.length();
			
			// With size 0 this is NaN for an empty file and infinity otherwise, which the cast
			// turns into 0 and Integer.MAX_VALUE.
			double fractionCompleted = (double) filePos / size;
			percentageCompleted = (int) (fractionCompleted * 100);
			
			double downloadedKB = (double) filePos / 1024;
			
			downLoadedAmount = (int) downloadedKB;
			
			downloadStatusProps.setProperty("downloadedAmount", String.valueOf(downloadedKB));
			
			LOGGER.log(Level.INFO, "The PPM downloaded amount [ {0} ] Percentage completed [ {1} ]", new Object[]
			{
			    downLoadedAmount, percentageCompleted
			});
			
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception occurred while setting the download amount ", e);
		}
		return percentageCompleted;
	}
	
	/**
	 * shutdownNow interrupts running tasks and returns queued ones; the loop repeats until none
	 * are queued, and the method returns without waiting for running tasks to end.
	 */
	public void shutdownDownloadThread()
	{
		// Cleared before the executor stops, so a status run still executing sees the loss and
		// returns.
		setConnected(false);
		try
		{
			if (fileTransferExecutor != null)
			{
				LOGGER.log(Level.INFO, "Stopping the PPM download thread");
				List<Runnable> pendingThreads = fileTransferExecutor.shutdownNow();
				while (!pendingThreads.isEmpty())
				{
					LOGGER.log(Level.INFO, "Waiting to shutdown the thread [ {0} ]", pendingThreads.size());
					pendingThreads = fileTransferExecutor.shutdownNow();
				}
				LOGGER.log(Level.INFO, "Shutdown operations has been completed");
			}
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception while stopping the PPM download thread", e);
		}
		// Runs even when no executor exists, so every call leaves the stop flag false.
		isPPMDownloadStopped.set(false);
	}
	
	/**
	 * Previous 51200.0 and current 56320.0 with interval 5 give 1024 KB/s, above the default 700
	 * threshold, so "1.00 MB/s" is returned; a change of 2500 gives "500.00 KB/s".
	 */
	private String getDownloadSpeed(Properties downloadStatusProps)
	{
		double previousDownloadAmount = Double.parseDouble(downloadStatusProps.getProperty("previousDownloadAmount", "-1"));
		// Saved before the early return, so the first run only seeds the previous amount.
		downloadStatusProps.setProperty("previousDownloadAmount", downloadStatusProps.getProperty("downloadedAmount"));
		
		if (previousDownloadAmount == -1)
		{
			return "";
		} 
		
		double downloadedAmount = Double.parseDouble(downloadStatusProps.getProperty("downloadedAmount"));
		long timeInterval = Long.parseLong(downloadStatusProps.getProperty("timeInterval"));
		double downloadSpeed = (downloadedAmount - previousDownloadAmount) / timeInterval;
		
		String downloadSpeedUnit = " KB/s";
		double thresholdSpeedInKbps = Double.parseDouble(System.getProperty("sum.ppm.downloadspeed.kbpsthreshold", "700.00"));
		
		if (downloadSpeed > thresholdSpeedInKbps)
		{
			downloadSpeed /= 1024;
			downloadSpeedUnit = " MB/s";
		}
		
		String downloadSpeedWithUnit = (String.format("%.2f", downloadSpeed) + downloadSpeedUnit);
		LOGGER.log(Level.INFO, "The PPM download speed : {0}.", downloadSpeedWithUnit);
		return downloadSpeedWithUnit;
	}
}
