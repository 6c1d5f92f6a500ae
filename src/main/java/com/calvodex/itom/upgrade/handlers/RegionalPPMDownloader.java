/*
 * Downloads a patch file from a central server in frames over HTTP, writes each frame to disk at
 * its byte offset, then validates the result and hands off to the download manager. run performs a
 * handshake, opens a session, and then loops. In each turn of the loop, process turns the server's
 * last reply into the next request, and sendDataToCentral posts that request on a fresh connection
 * and reads back the reply. The loop stops when process returns null or when the
 * RegionalPPMDownloadManager singleton's connected flag is cleared; that singleton also holds the
 * stop flag checked before the final operations.
 */
package com.calvodex.itom.upgrade.handlers;

import com.adventnet.me.itom.framework.enterprise.EEPatchVerificationUtil;
import com.calvodex.itom.upgrade.standalone.RegionalUpgradeManagerUtil;
import com.calvodex.itom.upgrade.standalone.UpgradeManagerConstants;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RegionalPPMDownloader implements Runnable {

    /**
     * Set by startDownLoad; frames can only be written after a SENDING_PPM_DETAILS reply has been
     * handled.
     */
    private String patchFilePath = null;
    private String probeName;
    private String fileName = null, directory = null;
    private String serverType = null;
    /**
     * filePos is both the next byte offset to request and the number of bytes already on disk.
     * fileSize comes from the server's file details.
     */
    private long downloadedFrame = 0L, filePos = 0L, fileSize = 0L;
    /**
     * lastRequest records the id of the last request built, which decides whether a null reply is
     * retried. retryCount counts consecutive failures of one frame. downloadAttempt counts
     * whole-file restarts after failed validation.
     */
    private int lastRequest = -1, retryCount = 0, downloadAttempt = 0;
    private int maxRetryCount = 5;
    /**
     * 50 * 1024 = 51200 bytes, sent to the server as the frameSize property.
     */
    private int bufferSize = 50 * 1024;
    private boolean isApmPluginPPM = false, isSecondaryDownload = false;

    /**
     * Static, so every instance shares the logger named by the most recently constructed
     * downloader.
     */
    private static Logger logger = null;

    /**
     * isApmPluginPPM must be present, because casting a missing value to boolean throws a
     * NullPointerException. isSecondaryDownload is optional and defaults to false.
     */
    public RegionalPPMDownloader(Properties initProp) throws Exception {
        fileName = (String) initProp.get("fileName");
        directory = (String) initProp.get("directory");
        probeName = (String) initProp.get("probeName");
        isApmPluginPPM = (boolean) initProp.get("isApmPluginPPM");
        if(initProp.get("isSecondaryDownload") != null) {
            isSecondaryDownload = (boolean) initProp.get("isSecondaryDownload");
        }
        // Must run before any logging below, since the logger is used in the secondary branch.
        setLogger((String) initProp.get("loggerName"));

        try {
            bufferSize = 50 * 1024;
        } catch(Exception e) {
            logger.log(Level.INFO, "Exception occured in intializing buffer size", e);
            bufferSize = 8 * 1024; // 8kb buffer
        }
        // Secondary downloads use frames of 50 * 100 * 1024 = 5,120,000 bytes and a serverType
        // that selects the connection. Marking the manager connected lets the request loop run.
        if(isSecondaryDownload) {
            bufferSize = 50 * 100 * 1024;
            serverType = (String) initProp.get("serverType");
            logger.log(Level.INFO, "setConnected set");
            RegionalPPMDownloadManager.getInstance().setConnected(true);
        }
    }

    public final void setLogger(String loggerName) throws Exception {
        this.logger = Logger.getLogger(loggerName);
    }

    @Override
    public void run() {
        try {
            logger.log(Level.INFO, "File Download Class Started in Probe Server for the file {0}", fileName);
            if (doHandShake()) {
                logger.log(Level.INFO, "Handshake Completed with the Central server");
                startDownload();
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception occured during download", e);
        }
        // Final operations also run after a failed handshake or download, unless the manager's
        // stop flag is set.
        if (RegionalPPMDownloadManager.getInstance().isPPMDownloadStopped.get() == false) {
            logger.log(Level.INFO, "Going to perform final operations");
            performFinalOperations();
        }
        logger.info("Completed the thread tasks");
    }

    /**
     * The central server must answer START_SESSION with SEND_FILE_REQUEST. That reply is passed to
     * process, which turns it into the SEND_PPM request for the file details.
     */
    private void startDownload() throws Exception {
        PPMObject ppmObject = new PPMObject();
        ppmObject.setId(UpgradeManagerConstants.START_SESSION);
        PPMObject received = sendDataToCentral(PPMObject.serializeObject(ppmObject));
        if (received == null) {
            throw new Exception("Unable to open connection with server");
        }
        int requestID = received.getId();
        if (requestID != UpgradeManagerConstants.SEND_FILE_REQUEST) {
            throw new Exception("Request send by the central is wrong : requestID " + requestID);
        }
        // Runs before process so the frameSize sent in requestForDownLoad reflects bufferSize.
        init(getFileTransferProps());
        processAndSendData(received);
    }

    private void processAndSendData(PPMObject ppmobject) throws Exception {
        while (true) {
            // A cleared connected flag ends the loop without the closing log.
            if (!RegionalPPMDownloadManager.getInstance().getConnected()) {
                return;
            }
            byte[] sendData = process(ppmobject);
            if (sendData == null) {
                break;
            }
            // An exception here leaves the loop and is logged by run. A null reply goes back into
            // process, which retries the frame if the last request was SEND_NEXT.
            ppmobject = sendDataToCentral(sendData);
        }
        logger.log(Level.INFO, "No response from Central so closing the session");
    }

    private Properties getFileTransferProps() {
        Properties toRet = new Properties();
        toRet.put("BufferSize", bufferSize);
        toRet.put("MaxRetryCount", maxRetryCount);
        return toRet;
    }

    /**
     * Every exchange opens its own connection tagged requestType 1; no connection means an
     * exception rather than a null reply.
     */
    private PPMObject sendDataToCentral(byte[] data) throws Exception {
        Properties requestProp = new Properties();
        requestProp.put("requestType", "1");
        HttpURLConnection connection = getHTTPConnection(requestProp);
        if (connection == null) {
            throw new Exception("Unable to connect to Smart Update Manager Server. The URLConnection is null");
        }
        send(connection.getOutputStream(), data);
        return PPMObject.deSerializeObject(connection.getInputStream());

    }

    /**
     * Connection errors are logged and turned into null, which both callers must handle.
     */
    private HttpURLConnection getHTTPConnection(Properties requestProp) {
        try {
            logger.log(Level.INFO, "getHTTPConnection() :: isSecondaryDownload :: {0} : fileName :: {1} : serverType :: {2} ", new Object[]{isSecondaryDownload, fileName, serverType});
            if (isSecondaryDownload) {
                return UpgradeManagerUtil.getInstance().getHTTPURLConnection(fileName, serverType);
            } else {
                return RegionalUpgradeManagerUtil.getInstance().getConnection("/servlet/UpgradeManagerServlet", requestProp);
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while trying to getConnection to transfer PPM. ", ex);
            return null;
        }
    }

    /**
     * Writes a 4-byte big-endian length followed by the payload, so a 300-byte payload produces
     * 304 bytes. The frame is assembled in memory and sent in a single write.
     */
    private void send(OutputStream os, byte[] serializedData) throws Exception {
        DataOutputStream dos = null;
        ByteArrayOutputStream bos = null;
        try {
            bos = new ByteArrayOutputStream();
            dos = new DataOutputStream(bos);
            dos.writeInt(serializedData.length);
            dos.write(serializedData, 0, serializedData.length);
            dos.flush();
            byte[] data = bos.toByteArray();
            os.write(data, 0, data.length);
            os.flush();
        } catch (Exception e) {
            throw e;
        } finally {
            try {
                if (dos != null) {
                    dos.close();
                }
            } catch (Exception excp) {
            }
            try {
                if (bos != null) {
                    bos.close();
                }
            } catch (Exception excp) {
            }
        }
    }

    /**
     * Stops the download thread first, then validates the file on disk. For plugin patches
     * validation is the plugin pre-process; otherwise an empty result from validatePPM means
     * success, and the patch verifiers are fetched. On success the connected flag is cleared and,
     * for primary downloads only, the next queued item is started. On failure PPM_DOWNLOAD_FAILED
     * is recorded for the current server.
     */
    private void performFinalOperations() {
        boolean isValidationSuccess = false;
        RegionalPPMDownloadManager.getInstance().shutdownDownloadThread();
        if (isApmPluginPPM) {
            isValidationSuccess = AppManagerUpgradeUtil.getInstance().doPatchDownloadPreProcess(fileName);
        } else if (UpgradeManagerUtil.getInstance().validatePPM().isEmpty()) {
            isValidationSuccess = true;
            logger.log(Level.INFO, "Performing the final operation and sending the status as download completed :: [ {0} ]", EEPatchVerificationUtil.getInstance().downloadPatchVerifiers(1, directory + File.separator + fileName));
        }
        logger.log(Level.INFO, "RegionalPPMDownloader.performFinalOperations :: isValidationSuccess [ {0} ]", isValidationSuccess);

        if (isValidationSuccess) {
            RegionalPPMDownloadManager.getInstance().setConnected(false);
            logger.log(Level.INFO, "performFinalOperations() :: isSecondaryDownload :: {0}", isSecondaryDownload);
            if (!isSecondaryDownload) {
                RegionalPPMDownloadManager.getInstance().processNextQueueItem();
            }
        } else {
            UpgradeManagerUtil.getInstance().updateUMDetails(UpgradeManagerUtil.getInstance().getCurrentServerId(), UpgradeManagerUtil.getInstance().getCurrentServerMode(), UpgradeManagerConstants.PPM_DOWNLOAD_FAILED, "", null);
        }
    }

    /**
     * Method to initialize the FileDownLoader class
     *
     * @param props buffer size and maximum retry count
     */
    public void init(Properties props) {

        // Both keys must hold Integer values. A size of zero or less keeps the current bufferSize.
        int size = 0;
        try {
            size = (int) props.get("BufferSize");
            maxRetryCount = (int) props.get("MaxRetryCount");
        } catch (NumberFormatException numericException) {
        }
        if (size > 0) {
            bufferSize = size;
        } else {
            logger.log(Level.INFO, "The buffer size value is 0. Using default buffer size 51200 bytes");
        }
    }

    /**
     * Maps the server's last reply to the bytes of the next request, or null to end the session.
     * Exceptions are printed and also give null.
     */
    public synchronized byte[] process(PPMObject ppmObject) {
        try {
            // Because the check is <=, the default limit of 5 allows six retries of one frame; the
            // seventh consecutive failure gives up. A null reply after any other request reaches
            // getId, and the resulting NullPointerException is caught and returns null.
            if (ppmObject == null && lastRequest == UpgradeManagerConstants.SEND_NEXT) {
                if (retryCount <= maxRetryCount && (filePos != fileSize)) {
                    logger.log(Level.INFO, "Unable to download frame {0} of Service Pack from server. Retrying", (downloadedFrame + 1));
                    retryCount = retryCount + 1;
                    // Passing null writes nothing and requests the same offset again.
                    return downloadNextFrame(null);
                } else {
                    logger.log(Level.INFO, "Unable to download frame {0} of Service Pack from server. Retry also failed", downloadedFrame);
                    return null;
                }
            }
            switch (ppmObject.getId()) {
                case UpgradeManagerConstants.CLOSE_SESSION:
                    return null;
                case UpgradeManagerConstants.SEND_FILE_REQUEST:
                    return requestForDownLoad(fileName);
                case UpgradeManagerConstants.SENDING_PPM_DETAILS:
                    Properties p = (Properties) ppmObject.getObject();
                    String fileStatus = p.getProperty("fileStatus");
                    if ("FILE NOT FOUND".equals(fileStatus)) {
                        logger.log(Level.INFO, "Service Pack file not found in server - File not found in Server");
                        return null;
                    } else {
                        logger.log(Level.INFO, "File properties :: {0}", p.toString());
                        // numOfFrames is parsed but not kept. A non-numeric value throws, and
                        // process returns null.
                        long filesize = Long.parseLong(p.getProperty("fileSize"));
                        Long.parseLong(p.getProperty("numOfFrames"));
                        return startDownLoad(filesize);
                    }
                case UpgradeManagerConstants.UPLOAD_NEXT:

                    // A frame that arrives resets the count, so the retry limit applies to each
                    // frame separately.
                    retryCount = 0; //RESETTING retry count
                    return downloadNextFrame(ppmObject.getData());
                default:
                    return null;
            }
        } catch (Exception excp) {
            excp.printStackTrace();
        }
        return null;
    }

    /**
     * THis method will return the contents needed for the next frame in the
     * sequence.
     */
    private byte[] downloadNextFrame(byte[] contents) throws Exception {
        PPMObject ppmObject = new PPMObject();

        // Opening the file in rw mode keeps existing content, so earlier frames survive the write
        // at filePos.
        if (contents != null) {
            int fileLen = contents.length;

            RandomAccessFile raf = new RandomAccessFile(patchFilePath, "rw");
            raf.seek(filePos);
            raf.write(contents);
            filePos = filePos + fileLen;
            raf.close();
            downloadedFrame++;
        }

        if (filePos < fileSize) {
            ppmObject.setId(UpgradeManagerConstants.SEND_NEXT);
            ppmObject.setFilePosition(filePos);
        } else {
            // If validation fails and attempts remain, the file is deleted and its details
            // requested again. startDownLoad then finds no file and restarts from offset 0.
            if (isApmPluginPPM) {
                if (AppManagerUpgradeUtil.getInstance().doPatchDownloadPreProcess(fileName)) {
                    logger.log(Level.INFO, "Applications Manager plugin service pack is validated successfully");
                } else if (downloadAttempt < UpgradeManagerConstants.MAX_DOWNLOAD_RETRY_COUNT) {
                    File f = new File(patchFilePath);
                    f.delete();
                    downloadAttempt++;
                    return requestForDownLoad(fileName);
                }
            } else if (!UpgradeManagerUtil.getInstance().validatePPM().isEmpty() && downloadAttempt < UpgradeManagerConstants.MAX_DOWNLOAD_RETRY_COUNT) {
                File f = new File(patchFilePath);
                f.delete();
                downloadAttempt++;
                return requestForDownLoad(fileName);
            }
            // CLOSE is sent after a successful validation and also once the attempts are used up;
            // performFinalOperations validates again either way.
            ppmObject.setId(UpgradeManagerConstants.CLOSE);
            lastRequest = UpgradeManagerConstants.CLOSE;
        }
        return PPMObject.serializeObject(ppmObject);
    }

    /**
     * Builds the request asking the central server for the details of the
     * file to download.
     */
    private byte[] requestForDownLoad(String fileName) throws Exception {

        PPMObject ppmObject = new PPMObject();
        ppmObject.setId(UpgradeManagerConstants.SEND_PPM);

        /* We send serialized bytes */
        Properties p = new Properties();
        p.setProperty("fileToDowload", fileName);
        p.setProperty("frameSize", String.valueOf(bufferSize));
        p.setProperty("isApmPluginPPM", String.valueOf(isApmPluginPPM));
        // The server receives the canonical path of the upgrade directory, not the directory field
        // used for writing.
        p.setProperty("downloadPath", new File(UpgradeManagerConstants.UM_DIR).getCanonicalPath());
        ppmObject.setBytes(p);
        lastRequest = UpgradeManagerConstants.SEND_PPM;

        logger.log(Level.INFO, "Requesting to download service pack [ {0} ]", p);
        return PPMObject.serializeObject(ppmObject);
    }

    /**
     * This method will be called to start downloading the file.Here we can
     * restore the existing frames if any.We create a file with the same name as
     * the downloaded file in the download directory.
     */
    private byte[] startDownLoad(long fileSize) throws Exception {

        this.fileSize = fileSize;
        filePos = 0;

        File dir = new File(directory);
        boolean mkdir = true;
        // Creates the download directory when it is missing and throws if that fails.
        if (!dir.exists()) {
            boolean dirStatus = dir.mkdirs();
            if (!dirStatus) {
                throw new Exception("Unable to create the Patch directory");
            }
        }
        if (!mkdir && !dir.exists()) {
            throw new Exception("Unable to create the Patch directory");
        }

        patchFilePath = dir.getAbsolutePath() + File.separator + fileName;
        File file = new File(patchFilePath);
        if (file.exists()) {
            logger.log(Level.INFO, "File already present :: {0}", file.getAbsolutePath());
            filePos = file.length();
        } else {
            logger.log(Level.INFO, "Creating new file {0}", file.getAbsolutePath());
            file.createNewFile();
        }
        logger.log(Level.INFO, "File position :: {0}", filePos);

        StringBuffer stb = new StringBuffer();
        stb.append("File Name           :  ").append(fileName).append("\n");
        stb.append("File Size           :  ").append(fileSize).append(" bytes\n");
        logger.log(Level.INFO, "Downloading File Details :: \n{0}", stb.toString());
        PPMObject ppmObject = new PPMObject();
        ppmObject.setId(UpgradeManagerConstants.SEND_NEXT);
        ppmObject.setFilePosition(filePos);
        // Records SEND_NEXT so a null reply to the first frame request is retried.
        lastRequest = UpgradeManagerConstants.SEND_NEXT;
        return PPMObject.serializeObject(ppmObject);
    }

    /**
     * This method will be called when the download thread starts.
     */
    private boolean doHandShake() throws Exception {
        Properties requestProp = new Properties();
        requestProp.put("requestType", "1");
        HttpURLConnection urlc = getHTTPConnection(requestProp);
        try {
            PPMObject ppmObject = new PPMObject();
            ppmObject.setId(UpgradeManagerConstants.HANDSHAKE);
            send(urlc.getOutputStream(), PPMObject.serializeObject(ppmObject));

            PPMObject receivedppmObject = PPMObject.deSerializeObject(urlc.getInputStream());
            if (receivedppmObject == null || receivedppmObject.getId() != UpgradeManagerConstants.CONNECTED) {
                logger.log(Level.INFO, "Recieved a faulty response from Central server so stoping the download");
                throw new Exception("Unable to connect to Central Server ");
            }
            logger.log(Level.INFO, "Successfully connected to Central Server");
            return true;
        } catch (Exception ioe) {
            throw new Exception(ioe.getMessage());
        } finally {
            try {
                if (urlc != null) {
                    urlc.disconnect();
                }
            } catch (Exception e) {
            }
        }
    }

}
