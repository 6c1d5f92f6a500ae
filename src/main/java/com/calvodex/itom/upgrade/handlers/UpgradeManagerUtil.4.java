package com.calvodex.itom.upgrade.handlers;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.tools.update.UpdateManagerUtil;
import com.calvodex.itom.healthchecker.standalone.UpgradeSHCCommonUtil;
import com.calvodex.itom.healthchecker.standalone.base.HealthCheckService;
import com.calvodex.itom.upgrade.standalone.UpgradeManagerConstants;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;
import com.me.opmanager.extranet.remote.communication.fw.noc.SPPNOCHandler;
import com.me.opmanager.itomee.OpmeeHandler;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

// This file shows one part of the UpgradeManagerUtil class. This part covers mapping status codes to
// descriptions, resetting the upgrade state, stopping PPM downloads, checking upgrade-skip settings,
// and parsing probe download and upgrade progress text.
// Members declared in other parts of the class that this part uses:
//   public Properties getStoredPPMProps()
//   public void deleteFiles(File dir)
//   public void updateStatus(int status, String desc)
//   public void updateStatus(String probeName, int status, String desc)
//   public void updateStatus(String probeName, String serverMode, int status, String desc)
//   public void sendStatusToUI(Properties serverProps, Properties probeStatus, long id)
//   private void sendRequestToPeerServer(String params)
//   private String getDescriptionForDownloadStop(String probeName, boolean isRequestFromWebSocket, String locale)
//   private boolean checkForPPMDownloadSlowness(String probeName, String desc)
//   private String propertiesToString(Properties properties)
//   public JSONObject convertMapToJson(Map<String, Object> map) throws Exception
//   public List<String> getMasterStatus()
//   public void updateUMDetails(String probeName, String serverMode, int status, String description, String remarks)
//   public synchronized void updateUMDetails(long id, String serverMode, int status, String description, String remarks)
//   private long getLong(Object o) throws Exception
public class UpgradeManagerUtil {

    private static final Logger LOGGER = Logger.getLogger("itom.upgrade.manager");
    

    private static volatile UpgradeManagerUtil upgradeManagerUtil = null;
    private static AtomicBoolean isResetInProgress = null;
    private static Map<Long, String> probePPMDownloadPercentage = null;

    private String getNmsKey(int status, String probeName) {
        String desc = "";
        switch (status) {
            case 500:
                desc = "webclient.upgrade.manager.service.has.been.installed";
                break;
            case 600:
                desc = "webclient.upgrade.manager.service.pack.download.failed";
                break;
            case 650:
                desc = "webclient.upgrade.manager.probe.download.partialcompleted";
                break;
            case 700:
                desc = "webclient.upgrade.manager.health.check.failed";
                break;
            case 750:
                desc = "webclient.upgrade.manager.health.check.timeout";
                break;
            case 800:
                desc = "webclient.upgrade.manager.health.check.restart.required";
                break;
            case 850:
                desc = "webclient.upgrade.manager.probedown";
                break;
            case 1000:
                desc = "webclient.upgrade.manager.probe.download.request.yet.to.sent";
                break;
            case 1200:
                desc = "webclient.upgrade.manager.probe.ppm.download.inprogress";
                break;
            case 1300:
                // Code 1300 gives a text built for this probe rather than a fixed key. Any code
                // that is not listed falls through to "".
                desc = getDescriptionForDownloadStop(probeName,false,"");
                break;
            case 1500:
                desc = "webclient.upgrade.manager.probe.ppm.download.request.received";
                break;
            case 1600:
                desc = "webclient.upgrade.manager.probe.ppm.download.request.sent";
                break;
            case 1700:
                desc = "webclient.upgrade.manager.ppm.file.placed";
                break;
            case 1800:
                desc = "webclient.upgrade.manager.probe.download.completed";
                break;
            case 2000:
                desc = "webclient.upgrade.manager.health.check.about.to.start";
                break;
            case 2400:
                desc = "webclient.upgrade.manager.health.check.restarting";
                break;
            case 3050:
                desc = "webclient.upgrade.manager.health.check.success";
                break;
            case 3100:
                desc = "webclient.upgrade.manager.probe.upgrade.failed";
                break;
            case 3300:
                desc = "webclient.upgrade.manager.sameVersion";
                break;
            case 3400:
                desc = "webclient.upgrade.manager.upgrade.is.about.to.start";
                break;
            case 3500:
                desc = "webclient.upgrade.manager.upgrade.is.in.progress";
                break;
            case 3700:
                desc = "webclient.upgrade.manager.upgradeSuccess";
                break;
        }
        LOGGER.log(Level.INFO, "Returning the description as [ {0} ]", desc);
        return desc;
    }


    public void resetUpgradeStatus() {
        // The flag is raised and never cleared here, so after the first reset the logs always
        // report it as true.
        isResetInProgress.set(true);
        try {
            LOGGER.log(Level.INFO, "Going to reset the upgrade manager status [ {0} ]", isResetInProgress.get());
            // Only role 1 sends stop requests to the probes. This runs on a separate thread so
            // that slow or unreachable probes do not hold up the local reset steps that follow.
            if (1 == NmsUtil.getServerRole()) {
                Runnable r = () -> stopPPMDownloadInAllProbes();
                Thread stopPPMThread = new Thread(r);
                stopPPMThread.start();
            }
            // The health-check executor is shut down before the upgrade directories are deleted,
            // so a running check does not keep writing into files being removed.
            HealthCheckService.getInstance().shutdownHealthCheckExecutor(false);
            deleteFiles(new File(UpgradeManagerConstants.UM_DIR));
            deleteFiles(new File(AppManagerUpgradeUtil.Constants.APM_PPM_DIR));
            sendResetStatusToStandby();
            // Id -2 addresses the server's own status row, as it also does in
            // sendCurrentPPMStatus. Status 500 maps to the installed state in getNmsKey.
            updateUMDetails(-2L, null, 500, "", "");	//Resetting server status
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while resetting the SUM status", e);
        }
        LOGGER.log(Level.INFO, "The upgrade manager status has been restored [ {0} ]", isResetInProgress.get());
    }

    public void sendResetStatusToStandby() {
        // Old failover task rows are cleared before the new reset request is queued, so the
        // standby does not replay earlier upgrade actions.
        cleanupOldFOSRequest();
        Properties properties = new Properties();
        properties.setProperty("subTaskCode", String.valueOf(300));
        sendRequestToPeerServer(propertiesToString(properties));
    }

    private void cleanupOldFOSRequest() {
        try {
            // Assumed to select every row whose ID differs from -1. The operator code comes from
            // the query library and is kept as is.
            Criteria condition = new Criteria(new Column("FOUpgradeTaskDetails", "ID"), -1, 1);
            DataAccess.delete(condition);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while cleaning old fos upgrade action requests", e);
        }
    }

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

    public void stopPPMDownloadInProbe(String probeName, boolean doCompleteCleanup) {
        try {
            LOGGER.log(Level.INFO, "Going to invoke stop PPM for probeName [ {0} ] :: doCompleteCleanup [ {1} ]", new Object[]{probeName, doCompleteCleanup});
            // A full cleanup comes from the reset path, which rewrites the server status itself.
            // Per-probe status 1300 is therefore set only for a single-probe stop.
            if (false == doCompleteCleanup) {
                updateStatus(probeName, "PRIMARY", 1300, ""); //No I18N
            }
            Properties properties = new Properties();
            properties.setProperty("doCompleteCleanup", String.valueOf(doCompleteCleanup)); //No I18N
            properties.setProperty("probeName", probeName);											//No I18N
            com.me.opmanager.extranet.remote.communication.fw.DataObject dataObject = DataObjectUtil.getDataObject(properties);
            dataObject.setNotificationType(574);
            properties = new Properties();
            properties.put("operation", "add"); //No I18N
            dataObject.setUserProperties(properties);
            // Notification 574 is used both as the data object's type and as the send id; the two
            // must stay the same. If no session exists for the probe, the exception is logged and
            // the stop is not retried.
            SPPNOCHandler.getInstance().getSession(probeName).sendDataToPeer(dataObject, 574, true);
            LOGGER.log(Level.INFO, "PPM download request has been sent successfully for [ {0} ] with ID [ {1} ]", new Object[]{probeName, 574});
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while sending stop PPM request", e);
        }
    }

    public boolean isUpgradeSkipEnabledForProbe(String probeName) {
        LOGGER.log(Level.INFO, "Going to check upgrade skip status for probe name [ {0} ]", probeName);
        boolean isUpgradeSkipEnabledForProbe = false;
        try {
            long probeID = OpmeeHandler.getInstance().getProbeIDForProbeName(probeName);
            LOGGER.log(Level.INFO, "ProbeID to check for upgrade skip [ {0} ]", probeID);
            SelectQuery statusSelectQuery = new SelectQueryImpl(new Table("EEUpgradeDetails"));
            statusSelectQuery.addSelectColumn(new Column("EEUpgradeDetails", "*"));
            // Operator 0 is an equality match on PROBEID. Only the first matching row is read, and
            // a probe with no row is reported as not skipped.
            statusSelectQuery.setCriteria(new Criteria(new Column("EEUpgradeDetails", "PROBEID"), probeID, 0));
            DataObject statusDataObject = DataAccess.get(statusSelectQuery);
            Iterator<Row> statusRows = statusDataObject.getRows("EEUpgradeDetails");
            LOGGER.log(Level.INFO, "UpgradeManagerUtil.getMasterStatus() :: statusRows [ {0} ]", statusRows);
            if (statusRows.hasNext()) {
                Row row = statusRows.next();
                // The value is converted through String.valueOf, so a null column reads as "null"
                // and parses to false.
                isUpgradeSkipEnabledForProbe = Boolean.parseBoolean(String.valueOf(row.get("UPGRADESKIPENABLED")));
                LOGGER.log(Level.INFO, "UpgradeManagerUtil.isUpgradeSkipEnabledForProbe() :: isUpgradeSkipEnabledForProbe [ {0} ]", isUpgradeSkipEnabledForProbe);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while checking for upgrade skip ", e);
        }
        return isUpgradeSkipEnabledForProbe;
    }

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

    public void updateProbeUpgradeStatus(String skipForProbeID) {
        try {
            LOGGER.log(Level.INFO, "UpgradeManagerUtil.updateProbeUpgradeStatus() :: Probe upgrade skip list : {0} ", skipForProbeID);
            List<String> probeNamesToBeSkipped = new ArrayList<>();
            // A null or empty list still reaches the audit-log update, with an empty name list.
            // Each id is handled on its own, so one bad id does not stop the others.
            if (skipForProbeID != null && !skipForProbeID.isEmpty()) {
                String[] probeIDs = skipForProbeID.split(",");
                for (String probeID : probeIDs) {
                    try {
                        long probeId = getLong(probeID);
                        updateUpgradeSkipForProbe(probeId, true);
                        // The name is looked up using the raw string token, not the parsed long. A
                        // token with surrounding spaces could parse differently from the lookup.
                        probeNamesToBeSkipped.add(OpmeeHandler.getInstance().getProbeName(probeID));
                        updateUMDetails(probeId, null, 500, "webclient.upgrade.manager.topband.skip.upgrade", "");
                    } catch (Exception e) {
                        LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.updateProbeUpgradeStatus() :: Exception occurred while updating probe upgrade skip status ", e);
                    }
                }
            }
            HealthCheckService.getInstance().updateProbeSkipInAuditLog(probeNamesToBeSkipped);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.updateProbeUpgradeStatus() :: Exception occurred while updating probe upgrade status with ProbeID: '{0}'", new Object[]{skipForProbeID, e});
        }
    }
    
    
    public static String getProductHome() {
        String productHome = UpgradeManagerConstants.rootDir;
        try {
            productHome = new File(productHome).getCanonicalPath();
            // Backslashes are doubled so the path survives when later embedded where backslash is
            // an escape, e.g. C:\a becomes C:\\a. On failure the uncanonicalized root is returned.
            productHome = productHome.replace("\\", "\\\\");
        } catch(Exception e) {
            LOGGER.log(Level.INFO, "UpgradeManagerUtil.getProductHome() :: Exception occurred while getting the product canonical path ", e);
        }
        LOGGER.log(Level.INFO, "UpgradeManagerUtil.getProductHome() :: productHome [ {0} ]", productHome);
        return productHome;
    }
    
    public static boolean isSmartUpgradeStart(){
        
        File file = new File(UpgradeManagerConstants.UM_DIR+File.separator+"smartupgradestart.txt");
        boolean isStatusFilePresent =  file.exists();
        LOGGER.log(Level.INFO, "Is smartupgradestart file exsits [ {0} ]", isStatusFilePresent);
        LOGGER.log(Level.INFO, "UpgradeManagerUtil.isSmartUpgradeStart() :: Current server role [ {0} ]", NmsUtil.getServerRole());
        
        // A probe never reports smart upgrade as started, even when the marker file exists.
        return !NmsUtil.isProbe && isStatusFilePresent;
    }
    
    public List fetchCheckListForUpgradeFromDB(long buildNumber, boolean isPre) {
        LOGGER.log(Level.INFO,"fetchCheckListForUpgradeFromDB() :: buildNumber : {0} isPre : {1}",new Object[]{buildNumber, isPre});//No I18N
        List<String> checkList = new ArrayList<>();
        // Quick-PPM upgrades use the shared pre-check list whatever the buildNumber and isPre
        // values are. Otherwise the rows must match both the build and the pre/post flag.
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
            sendStatusToUI(null, toSend, -2L);
            
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.sendCurrentPPMStatus() :: Exception occurred while sending current PPM status to UI.", e);
        }
    }
     
    public JSONObject getPPMIntegrityFailureJSONObject() throws Exception {
           
        // A missing IS_PATCH_INTEGRITY_VERIFIED property counts as verified. The returned object
        // always carries code 15000, even when neither integrity check failed.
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
     
    public void doPrevSUMSkipDeletion() {
        
        // The skip marker and the props read by canSkipProbeUpgrade are the same file, so deleting
        // it turns probe-upgrade skipping off.
        File sumSkipFile = new File(UpgradeManagerConstants.UM_PPM_PROPS);
        LOGGER.log(Level.INFO, "Going to check and delete sum skip file :: sumSkipFile [ {0} ] :: isExists [ {1} ]", new Object[] {sumSkipFile.getAbsolutePath(), sumSkipFile.exists()});
        if (sumSkipFile.exists()) {
            LOGGER.log(Level.INFO, "Deleting the sum skip file [ {0} ]", sumSkipFile.delete());
        }
    }
   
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
     * This returns null when no listed state is present or on error. It returns "" when a state
     * matches but the stored props have no BUILD_NUMBER.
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
            if (Arrays.stream(status).anyMatch(masterStatus::contains)) {
                
                Properties ppmProps = getStoredPPMProps();
                ppmBuild = ppmProps.getProperty("BUILD_NUMBER", "");
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.getPPMBuildNumberForResponse() :: Exception occurred while getting PPM build number from stored PPM Props.", e);
        }
        
        return ppmBuild;
    }
    
    private String updateDownloadSpeedDetails(Properties probePPMStatus, long probeid, String desc) {
        
        try {
            // Downloads report their progress as one string: "<key> ## <percent> :: ... speed =
            // <info>". The speed part is split off first, then the percentage, and the bare key is
            // returned. Any parsing exception is logged and the description is returned as it
            // stood at that point, possibly half-stripped.
            if (desc.contains(" :: ")) {
                boolean isDownloadSlow = checkForPPMDownloadSlowness(OpmeeHandler.getInstance().getProbeName(String.valueOf(probeid)), desc);
                if (isDownloadSlow) {
                    probePPMStatus.setProperty("PPM_DOWNLOAD_SLOW", String.valueOf(true));
                }
                String separator =  "webclient.upgrade.probe.ppm.download.speed = ";
                // If the separator text is absent, indexOf gives -1 and the substring starts at
                // separator.length(), so DOWNLOADSPEED gets a tail cut from an arbitrary point
                // rather than failing. Any change to the speed key text must be made on both the
                // sending and parsing sides.
                String downloadSpeedInfo = desc.substring(desc.indexOf(separator) + separator.length());
                probePPMStatus.setProperty("DOWNLOADSPEED", downloadSpeedInfo);
                // The speed suffix must be stripped before the " ## " split below, otherwise the
                // percentage part would still carry the " :: " speed text. Example: "key ## 40 ::
                // ...speed = 2 MB/s" becomes "key ## 40", then "key" with 40 stored.
                desc = desc.substring(0,desc.indexOf(" :: "));
            }
            
            if (desc.contains(" ## ")) {
                String[] message = desc.split(" ## ");
                desc = message[0];
                
                // The percentage is recorded only when exactly one " ## " appears; with more parts
                // the description is still cut to the first part but no percentage is kept for the
                // probe.
                if (message.length == 2) {
                    // Keyed by probe id, so a later report for the same probe replaces the earlier
                    // percentage rather than adding another entry.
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
    
    private String updateUpgradePercentageDetails(Properties probePPMStatus, String desc) {
        
        LOGGER.log(Level.INFO, "Going to check and update the upgrade progress from description [ {0} ] :: probe status [ {1} ]", new Object[] {desc, probePPMStatus});
        try {
            // Matching is case-insensitive, so "45% completed" and "45%Completed" both yield "45".
            // Only the first match supplies the percentage.
            String regex = "(\\d+)%\\s*(Completed)";
            Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern.matcher(desc);
            
            if (matcher.find()) {
                String percentageCompleted = matcher.group(1);
                // replaceAll is case-sensitive, so the two passes remove only the exact
                // "Completed" and "completed" spellings. Other casings that the finder accepted
                // stay in the returned text. Example: "Applying patch 45% Completed" returns
                // "Applying patch" and stores 45.
                String progressString = desc.replaceAll("(\\d+)%\\s*(Completed)", "").trim();
                progressString = progressString.replaceAll("(\\d+)%\\s*(completed)", "").trim();
                probePPMStatus.setProperty("UPGRADEPROGRESSPERCENTAGE", percentageCompleted);
                LOGGER.log(Level.INFO, "Upgrade percentage [ {0} ] :: percentageCompleted [ {1} ] :: probePPMStatus [ {2} ]", new Object[]{desc, progressString, probePPMStatus});
                return progressString;
            }
        } catch(Exception e) {
            LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.updateUpgradePercentageDetails() :: Exception occurred while updating probe upgrade prgress. ", e);
        }
        
        // When there is no percentage, or parsing fails, the description comes back unchanged and
        // the status properties are left untouched.
        return desc;
        
    }


}
