/*
 * Serves one file to one probe in fixed-size frames, answering each request message with a
 * serialized PPMObject reply. A START_SESSION request gets a SEND_FILE_REQUEST reply. A SEND_PPM
 * request carries Properties that set bufferSize, filePath and downloadPath, and its reply carries
 * the file size and frame count. Later SEND_NEXT requests read bufferSize bytes from the offset
 * the probe gives, so they rely on the state left by SEND_PPM. A scheduled task closes the session
 * once the probe has gone quiet and its recorded status shows the download finished; close drops
 * the instance from probeHandlers and stops that task.
 */
package com.calvodex.itom.upgrade.handlers;

import com.calvodex.itom.upgrade.standalone.UpgradeManagerConstants;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PPMProvider {

    /**
     * Static registry keyed by probe ID; close() removes this instance's entry.
     */
    public static Map<Long, PPMProvider> probeHandlers = new HashMap<>();//used to map probe with objects
    private String probeName = null;
    private String filePath = null;
    private String hostName = null;
    /**
     * Set from the SEND_PPM properties, and becomes the string "false" when that key is absent.
     */
    private String downloadPath = "";
    /**
     * Frame size in bytes, 51200 by default; SEND_PPM replaces it with the probe's frameSize.
     */
    private int bufferSize = 50 * 1024;//size of each chunk in send
    /**
     * Refreshed on every process call and read by checkAndCloseObject to detect idle probes.
     */
    private long lastContactTime = System.currentTimeMillis();//last contacted time

    private long probeID;
    private ScheduledExecutorService executor = null;
    private static  final long ONE_MINS = (60 * 1000);
    private static final Logger LOGGER = Logger.getLogger("itom.upgrade.manager");

    public PPMProvider(final String hostName , final String probeName ,long probeID) {
        LOGGER.log(Level.INFO, "Initializing the PPMProvider :: {0}", probeName);
        this.hostName = hostName;
        this.probeName = probeName;
        this.probeID = probeID;
		
        //Schedule to check for whether Probe has contacted the central or not every 2 minutes
        executor = Executors.newSingleThreadScheduledExecutor();
        final Runnable runObj = () -> {
            checkAndCloseObject();
        };
        // The first check runs at once, then every 2 minutes; with the one-minute idle limit, a
        // probe's silence is acted on between 1 and 3 minutes after its last request.
        executor.scheduleAtFixedRate(runObj, 0L, 2, TimeUnit.MINUTES);
        // Paired with the decrement in close() to count probes with an open download session.
        UpgradeManagerUtil.getInstance().ppmDownloadRequestedProbeCount++;//increment the count for the probe going to download.
    }

    /**
     * this method used to handle PPMObject received from a client
     *
     * @param ppmObject
     * @return byte[]
     */
    public synchronized byte[] process(PPMObject ppmObject) {
        try {
            // Updated before the null check, so even a null message keeps the session alive.
            lastContactTime = System.currentTimeMillis();
            if (ppmObject == null) {
                return null;
            }
            switch (ppmObject.getId()) {
                case UpgradeManagerConstants.START_SESSION:
                    return createFileRequestObject();
                case UpgradeManagerConstants.SEND_PPM:
                    // The payload was stored with setBytes; a non-Properties payload fails the
                    // cast, and the outer catch makes the reply null.
                    Properties p = (Properties) ppmObject.getObject();
                    LOGGER.log(Level.INFO, "Properties :: {0}", p.toString());
                    try {
                        // A missing frameSize makes parseInt throw; the error is logged and the
                        // previous bufferSize is kept.
                        this.bufferSize = Integer.parseInt(p.getProperty("frameSize"));
                    } catch (Exception e) {
                        LOGGER.log(Level.SEVERE, "Exception while setting PPM Object buffer size ", e);
                    }
                    String fileToDownload = null;
                    try {
                        fileToDownload = p.getProperty("fileToDowload");
                    } catch (Exception eof) {
                        LOGGER.log(Level.SEVERE, "Exception while getting the file name ", eof);
                    }
                    boolean isAPMServicePackRequest = false;
                    try {
                        isAPMServicePackRequest = Boolean.parseBoolean(p.getProperty("isApmPluginPPM", "false"));
                    } catch (Exception e) {
                        LOGGER.log(Level.SEVERE, "Exception while getting the PPM file type ", e);
                    }
                    try {
                        this.downloadPath = p.getProperty("downloadPath", "false");
                    } catch (Exception e) {
                        LOGGER.log(Level.SEVERE, "Exception while getting the PPM file type ", e);
                    }
                    return uploadPatch(bufferSize,fileToDownload,isAPMServicePackRequest);
                case UpgradeManagerConstants.SEND_NEXT:
                    // The probe supplies the offset of each frame, so the provider keeps no read
                    // position of its own.
                    long filePos = ppmObject.getFilePosition();
                    return uploadNextFrame(filePos);
                case UpgradeManagerConstants.CLOSE:
                    LOGGER.log(Level.INFO, "Close Request received from Probe :: {0}", probeName);
                    // The session is torn down first, and the CLOSE_SESSION reply is still built
                    // and returned afterwards.
                    this.close();
                    return sendCloseSession();
                default:
                    return null;
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while processing processing data from Probe : "+probeName, e);
            return null;
        }
    }

    private byte[] sendCloseSession() {
        byte[] toRet = null;
        try {
            PPMObject ppmObject = new PPMObject();
            ppmObject.setId(UpgradeManagerConstants.CLOSE_SESSION);
            return PPMObject.serializeObject(ppmObject);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while sending close session for Probe : "+probeName, e);
        }
        return toRet;
    }

    /**
     * Ends the session by removing it from probeHandlers, decrementing the probe counter, clearing
     * filePath, and stopping the idle-check executor last.
     */
    public void close() {
        try {
            PPMProvider.probeHandlers.remove(probeID);
            UpgradeManagerUtil.getInstance().ppmDownloadRequestedProbeCount--;//decrement the count for the probe, since download process is completed
            filePath = null;
            //Shutdown of executor service should be last
            List pendingThreads = executor.shutdownNow();
            while (!pendingThreads.isEmpty()) {
                LOGGER.log(Level.INFO, "Waiting to shutdown the timer thread...");
                pendingThreads = executor.shutdownNow();
            }
            LOGGER.log(Level.INFO, "shutdown completed for timer thread...");
            executor = null;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while closing the Probe Object", e);
        }
    }

    /**
     * Builds the reply to START_SESSION: a bare message coded SEND_FILE_REQUEST, asking the probe
     * to say which file it wants.
     */
    private byte[] createFileRequestObject() throws Exception {
        PPMObject ppmObject = new PPMObject();
        try {
            ppmObject.setId(UpgradeManagerConstants.SEND_FILE_REQUEST);
        } catch (Exception excp) {
            LOGGER.log(Level.SEVERE, "Exception while creating file request object to Probe : "+probeName, excp);
        }
        return PPMObject.serializeObject(ppmObject);
    }

    /**
     * Resolves the requested file under the APM plugin directory or the upgrade-manager directory,
     * then replies with a SENDING_PPM_DETAILS message whose Properties give the file size, frame
     * count, frame size and name.
     */
    private byte[] uploadPatch(int frameSize,String fileToDownload,boolean isAPMServicePackRequest) {
        LOGGER.log(Level.INFO, "Sending the patch frameSize [ {0} ] fileToDowload [ {1} ] isAPMServicePackRequest [ {2} ]",new Object[]{frameSize,fileToDownload,isAPMServicePackRequest});
        try {
            // A null name leaves filePath at its earlier value.
            if (fileToDownload == null) {
                LOGGER.log(Level.SEVERE, "File name is Null");
            } else {
            	if(isAPMServicePackRequest) {//APM Serevice pack
            		this.filePath = resolveInBaseDir(AppManagerUpgradeUtil.Constants.APM_PPM_DIR, fileToDownload);
            	} else {
					this.filePath = resolveInBaseDir(UpgradeManagerConstants.UM_DIR, fileToDownload);
				}
            }
            // A null filePath makes the File constructor throw, so the catch below returns null.
            File file = new File(filePath);
            PPMObject ppmObject = new PPMObject();
            ppmObject.setId(UpgradeManagerConstants.SENDING_PPM_DETAILS);
            Properties p = new Properties();
            if (!file.exists()) {
                LOGGER.log(Level.SEVERE, "File not found");
                p.setProperty("fileStatus", "FILE NOT FOUND");
            } else {
                long fileSize = file.length();//getting the file length
                if (frameSize < bufferSize) { //if client buffer size is less than server buffer size, then we are changing the server buffer size as client buffer size
                    bufferSize = frameSize;
                }
                // fileSize / bufferSize is integer division; for example, 120000 bytes with
                // 51200-byte frames gives 2 whole frames, and since 2 × 51200 = 102400 is less
                // than 120000, numOfFrames becomes 3.
                long wholeFrames = Math.round((double) (fileSize / bufferSize));
                long numOfFrames = wholeFrames;
                if (fileSize > (wholeFrames * bufferSize)) {
                    numOfFrames += 1;
                }
                p.setProperty("fileStatus", "FILE FOUND");
                p.setProperty("fileSize", String.valueOf(fileSize));
                p.setProperty("numOfFrames", String.valueOf(numOfFrames));
                p.setProperty("bufferSize", String.valueOf(bufferSize));
                p.setProperty("fileName", fileToDownload);
                ppmObject.setBytes(p);
            }
            return PPMObject.serializeObject(ppmObject);

        } catch (Exception excp) {
            LOGGER.log(Level.SEVERE, "Exception while creating file object for the PPM to Probe : "+probeName, excp);
            return null;
        }
    }

    /**
     * Joins fileName to baseDir, then compares canonical forms, which resolves names such as
     * "../x", and returns the joined path only when it stays inside baseDir; otherwise it logs and
     * returns null.
     */
    private static String resolveInBaseDir(String baseDir, String fileName) throws IOException {
        String path = baseDir + File.separator + fileName;
        File base = new File(baseDir).getCanonicalFile();
        File target = new File(path).getCanonicalFile();
        if (!target.toPath().startsWith(base.toPath())) {
            LOGGER.log(Level.SEVERE, "Requested file is outside the download directory : {0}", fileName);
            return null;
        }
        return path;
    }

    /**
     * Opens filePath afresh for each request, reads one frame starting at filePos, and returns it
     * raw in a message coded UPLOAD_NEXT; returns null if the file cannot be opened or read.
     */
    private byte[] uploadNextFrame(long filePos) {
        byte[] nextFrameData = null;
        RandomAccessFile raf = null;
        try {
            raf = new RandomAccessFile(filePath, "r");
            raf.seek(filePos);
        } catch (Exception fnfe) {
            LOGGER.log(Level.SEVERE, "Exception while reading the file ", fnfe);
            return null;
        }
        try {
            long remLength = (raf.length() - filePos);
            int length = 0;
            byte[] datas;
            // Reads the smaller of bufferSize and the bytes left; for example, a 120000-byte file
            // at offset 102400 yields the last 17600 bytes. An offset past the end gives a
            // negative length, the array allocation throws, and null is returned.
            if (remLength > bufferSize) {
                length = bufferSize;
                datas = new byte[length];
            } else {
                length = (int) remLength;
                datas = new byte[length];
            }
            raf.read(datas);
            PPMObject ppmObject = new PPMObject();
            ppmObject.setData(datas);
            ppmObject.setId(UpgradeManagerConstants.UPLOAD_NEXT);

            nextFrameData = PPMObject.serializeObject(ppmObject);
            datas = null;
        } catch (Exception excp) {
            LOGGER.log(Level.SEVERE, "Exception while sending PPM Object (File as bytes) to Probe : "+probeName, excp);
            return null;
        } finally {
            try {
                raf.close();
            } catch (Exception e) {
            }
        }
        return nextFrameData;
    }
    
	/**
	 * Run by the scheduled task: after more than one minute without contact, it closes the
	 * session, but only when the probe's PRIMARY record shows a STATUS at or above
	 * DOWNLOAD_COMPLETED.
	 */
	private void checkAndCloseObject() {
		if (System.currentTimeMillis() > lastContactTime + PPMProvider.ONE_MINS) {
			LOGGER.log(Level.INFO,
					"Closing the Probe - {0} session since it didn't contact the central for 1 minute", probeName);
			try {
				Properties probeInfo = UpgradeManagerUtil.getInstance().getUMDetailsForID(this.probeID, 
								"PRIMARY");
				// String.valueOf lets STATUS be parsed whether the map stores it as a number or as
				// text.
				if (probeInfo != null && probeInfo.containsKey("STATUS") && Integer.parseInt(String.valueOf(probeInfo.get("STATUS"))) >= UpgradeManagerConstants.DOWNLOAD_COMPLETED) {
					LOGGER.log(Level.INFO, "Going to close the session as the status is greater than DOWNLOAD_COMPLETED");
					this.close();
				}
			} catch (Exception e) {
				LOGGER.log(Level.INFO, "Exception occurred while closing the Object", e);
			}

		}
	}
    
	/**
	 * Returns the path sent in the latest SEND_PPM request, or "" if none has arrived yet.
	 */
	public String getDownloadPath() {
		return this.downloadPath;
	}

}
