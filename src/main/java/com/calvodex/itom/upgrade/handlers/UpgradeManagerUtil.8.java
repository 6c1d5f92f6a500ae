package com.calvodex.itom.upgrade.handlers;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.calvodex.itom.healthchecker.standalone.base.HealthCheckService;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;
import com.me.opmanager.extranet.remote.communication.fw.ITOMEEDataTransfer;
import com.me.opmanager.extranet.remote.communication.fw.noc.SPPNOCHandler;
import com.me.opmanager.itomee.OpmeeHandler;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UpgradeManagerUtil {

    private static final Logger LOGGER = Logger.getLogger("itom.upgrade.manager");

    private static List<Long> postUpgradeCommunicationDownList = null;
    protected int ppmDownloadRequestedProbeCount = 0;

    private static Map<Long, String> probePPMDownloadPercentage = null;

    public void syncAdditionalServerDetails(long id, String serverMode, long buildNumber, String dbType, String lastUpgradeTime, int apmPluginBuildNumber, boolean isApmPluginCompatible) {
        try {
            // When no row exists for this id and mode, a full DB sync runs first so the update
            // below has a row to change.
            if (getUMDetailsForID(id, serverMode).isEmpty()) {
                performUpgradeManagerDBSync();
            }
            UpdateQuery updateQuery = new UpdateQueryImpl("EEUpgradeDetails");
            Criteria criteria1 = new Criteria(new Column("EEUpgradeDetails", "PROBEID"), id, 0);
            Criteria criteria2 = new Criteria(new Column("EEUpgradeDetails", "SERVERMODE"), serverMode, 0);
            updateQuery.setUpdateColumn("BUILD_NUMBER", buildNumber);
            updateQuery.setUpdateColumn("DBTYPE", dbType);
            // A null upgrade time leaves the stored column unchanged instead of overwriting it.
            if (lastUpgradeTime != null) {
                updateQuery.setUpdateColumn("LASTUPGRADETIME", lastUpgradeTime);
            }
            // An APM plugin build number of -1 means no plugin data, so both plugin columns keep
            // their stored values.
            if (apmPluginBuildNumber != -1) {
                updateQuery.setUpdateColumn("PLUGINBUILDNUMBER", String.valueOf(apmPluginBuildNumber));
                updateQuery.setUpdateColumn("ISAPMCOMPATIBLEWITHOPM", isApmPluginCompatible);
            }
            updateQuery.setCriteria(criteria1.and(criteria2));
            LOGGER.log(Level.INFO, "UpgradeManagerUtil.syncAdditionalServerDetails() :: updateQuery [ {0} ]", updateQuery);
            DataAccess.update(updateQuery);
            // A probe also forwards the same values to the central server as an ADD of type 576.
            // Here the plugin build number and upgrade time are sent even when they were skipped
            // in the local update.
            if (NmsUtil.isProbe) {
                Properties properties = new Properties();
                properties.setProperty("PROBEID", String.valueOf(id));
                properties.setProperty("SERVERMODE", serverMode);
                properties.setProperty("DBTYPE", dbType);
                properties.setProperty("BUILD_NUMBER", String.valueOf(buildNumber));
                // Properties.setProperty rejects null, so a null lastUpgradeTime throws at this
                // point on a probe; the catch below logs it after the local update has already
                // been applied.
                properties.setProperty("LASTUPGRADETIME", lastUpgradeTime);
                properties.setProperty("PLUGINBUILDNUMBER", String.valueOf(apmPluginBuildNumber));
                properties.setProperty("ISAPMCOMPATIBLEWITHOPM", String.valueOf(isApmPluginCompatible));

                LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.syncAdditionalServerDetails() :: Sending the data to central service [ {0} ]", properties);
                ITOMEEDataTransfer.getInstance().sendData("ADD", DataObjectUtil.getDataObject(properties, true), 576, null, 1);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.syncAdditionalServerDetails() :: Exception while performing upgrade manager additional server details sync ", e);
        }
    }

    public List<Properties> getClient(List<Properties> props, String locale) {
        List<Properties> ret = new ArrayList<>();
        try {
            for (Properties p : props) {
                ret.add(getClient(p, locale, false));
            }
            if (!ret.isEmpty()) {
                // Rows are ordered by server id, then by server status, both compared as strings.
                // This means id "10" sorts before "9".
                ret.sort(Comparator.comparing((Properties p) -> String.valueOf(p.get("SERVERID")))
                        .thenComparing((Properties p) -> String.valueOf(p.get("SERVERSTATUS"))));
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.getClient() :: Exception while performing client changes ", e);
        }
        return ret;
    }
    /**
     * Renames database keys to the names the client reads: PROBEID becomes SERVERID, BUILD_NUMBER
     * becomes BUILDNUMBER, PROBEDISPLAYNAME becomes probeDisplayName, and PLUGINBUILDNUMBER
     * becomes APMPLUGINVERSION. The properties are changed in place and returned.
     */
    public Properties getClient(Properties properties, String locale, boolean isRequestFromWebSocket) {
        LOGGER.log(Level.INFO, "UpgradeManagerUtil.getClient() :: locale [ {0} ] isRequestFromWebSocket [ {1} ]", new Object[]{locale,isRequestFromWebSocket});

        try {
            if (properties.containsKey("PROBEID")) {
                properties.put("SERVERID", properties.get("PROBEID"));
                properties.remove("PROBEID");
            }
            if (properties.containsKey("BUILD_NUMBER")) {
                properties.put("BUILDNUMBER", properties.get("BUILD_NUMBER"));
                properties.remove("BUILD_NUMBER");
            }
            if (properties.containsKey("PROBEDISPLAYNAME")) {
                properties.put("probeDisplayName", properties.get("PROBEDISPLAYNAME"));
                properties.remove("PROBEDISPLAYNAME");
            }
            if (properties.containsKey("PLUGINBUILDNUMBER")) {
                properties.put("APMPLUGINVERSION", properties.get("PLUGINBUILDNUMBER"));
                properties.remove("PLUGINBUILDNUMBER");
            }
            if (properties.containsKey("LASTUPGRADETIME")) {
                properties.put("LASTUPGRADETIME", getFormattedLastUpgradeTime(getString(properties.get("LASTUPGRADETIME"))));
            }
            if (properties.containsKey("STATUS")) {
                int status  = getInt(properties.get("STATUS"));
                String description = getString(properties.get("DESCRIPTION"));
                // The status 2000 progress text is localised only when a non-empty locale is
                // given; otherwise the stored description is kept.
                if( status == 2000 && locale != null && !locale.isEmpty()) {
                    description = HealthCheckService.getInstance().getProcessedProgress(description,locale);
                    properties.put("DESCRIPTION", description);
                }
                try {
                    if (status == 1300) {
                        description = getString(properties.get("DESCRIPTION"));
                        LOGGER.log(Level.INFO, "UpgradeManagerUtil.getClient() :: updating description for status [ {0} ]", description);
                        // Turns each doubled backslash in the stored description into a single
                        // one.
                        description = description.replace("\\\\", "\\");
                        properties.put("DESCRIPTION", description);
                    }
                    if (status == 1200) {
                        description = getString(properties.get("DESCRIPTION"));
                        // Appends the probe's last known download percentage, looked up by
                        // SERVERID, which was renamed from PROBEID above. For example,
                        // "Downloading" with 40 becomes "Downloading 40%".
                        description = description + " " + probePPMDownloadPercentage.get(getLong(properties.get("SERVERID"))) + "%";
                        properties.put("DESCRIPTION", description);
                        LOGGER.log(Level.INFO, "UpgradeManagerUtil.getClient() :: updating description for download progress [ {0} ]", description);
                    }

                    // For WebSocket requests, status 1300 replaces the text set above with the
                    // localised download-stop description.
                    if(status == 1300 && isRequestFromWebSocket){
                        properties.put("DESCRIPTION", getDescriptionForDownloadStop(getString(properties.get("PROBENAME")),true,locale));
                    }
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE,"UpgradeManagerUtil.getClient() :: Exception while updating the description ",e);
                }
            }
            if (properties.containsKey("SERVERSTATUS") && properties.containsKey("STATUS")) {
                // ISSERVICEDOWN is cast straight to Boolean, so rows that lack it throw, and the
                // outer catch skips the override.
                if((Boolean)properties.get("ISSERVICEDOWN")){
                    try {
                        int status = getInt(properties.get("STATUS"));
                        // The probe-down override applies to every status outside 2400, 3400,
                        // 3100, 3700, 3500 and 500; status 3700 is overridden only when the server
                        // id is already in the post-upgrade communication-down list. Both cases
                        // rewrite STATUS to 850 with the probe-down description.
                        if (status != 2400 && status != 3400 && status != 3100 && status != 3700 && status != 3500 && status != 500 || status == 3700 && checkForCommunicationDown(getLong(properties.get("SERVERID")))) {
                            properties.put("STATUS", 850);
                            properties.put("DESCRIPTION", NmsUtil.GetString("webclient.upgrade.manager.probedown"));
                            if (isRequestFromWebSocket) {
                                // WebSocket requests get the localised resource-bundle text for
                                // 850 instead of the default-locale string.
                                properties.put("DESCRIPTION", getNMSResourceBundleValue(getNmsKey(850, ""), locale, 850, ""));
                            }
                        }
                    } catch (Exception e) {
                        LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.getClient() :: Exception occurred while checking the probe communication status ", e);
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.getClient() :: Exception occurred while updating the client status", e);
        }
        return properties;
    }

    private void checkAndAddEntryForCommunicationDown(long id) {
        try {
            LOGGER.log(Level.INFO,"UpgradeManagerUtil.checkAndAddEntryForCommunicationDown() :: postUpgradeCommunicationDownList [ {0} ] id [ {1} ]",  new Object[]{postUpgradeCommunicationDownList,id});
            // Only a server with no STANDBY row that is not already listed gets a delayed check,
            // so repeated calls for the same id do not queue more entries once it is listed.
            if (getUMDetailsForID(id, "STANDBY").isEmpty() && !postUpgradeCommunicationDownList.contains(id)) {
                ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
                scheduler.schedule(() -> {
                        addEntryForCommunicationDown(id);
                }, Integer.parseInt(System.getProperty("communication.down.post.upgrade.time.limit", "10")), TimeUnit.MINUTES);
                // the delayed task still runs; the pool's thread ends afterwards
                scheduler.shutdown();
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.checkAndAddEntryForCommunicationDown() :: Exception occurred while trying to add entry for communication down  ", e);
        }
    }

    /**
     * Runs on the scheduler thread once the delay has passed, so the status it sees can differ
     * from the one at scheduling time.
     */
    private void addEntryForCommunicationDown(long id) {
        try {
            Properties properties = getUMDetailsForID(id, "PRIMARY");
            // Status is read again after the delay, and the id is listed only if the PRIMARY row
            // still holds 3700. Any other status means the server reported in meanwhile.
            if( getInt(properties.get("STATUS")) == 3700) {
                postUpgradeCommunicationDownList.add(id);
                updateUMDetails(id, "PRIMARY", 3700, "webclient.upgrade.manager.probedown", "");
            } else{
                LOGGER.log(Level.WARNING,"UpgradeManagerUtil.addEntryForCommunicationDown() :: Status has been updated. Hence skipping the request");
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.addEntryForCommunicationDown() :: Exception occurred while updating the post upgrade communication down status ", e);
        }
    }

    private boolean checkForCommunicationDown(long probeID){
        LOGGER.log(Level.INFO,"UpgradeManagerUtil.checkForCommunicationDown() :: probeID [ {0} ]", probeID);
        boolean isCommunicationDown = false;
        try{
            // A server id of -1 always reports false, so the current server's own row is never
            // treated as communication-down by this check.
            if(probeID != -1 && postUpgradeCommunicationDownList.contains(probeID)){
                isCommunicationDown = true;
            }
        }catch(Exception e){
            LOGGER.log(Level.SEVERE,"UpgradeManagerUtil.checkForCommunicationDown() :: Exception occurred while communication down after upgrade ",e);
        }
        LOGGER.log(Level.INFO,"UpgradeManagerUtil.checkForCommunicationDown() :: isCommunicationDown [ {0} ]", isCommunicationDown);
        return isCommunicationDown;
    }

    /**
     * True only when a row exists for the given id and mode and its SERVERSTATUS is PRIMARY. A
     * missing row or any error gives false.
     */
    private boolean isOtherNodeActive(long id , String serverMode){
        Properties properties = getFosServerProperties(id, serverMode);
        LOGGER.log(Level.INFO,"UpgradeManagerUtil.isOtherNodeActive() :: Going to check if other node is active [ {0} ] [ {1} ]", new Object[]{id,serverMode});
        try{
            if(properties.isEmpty()){
                return false;
            }
            if(getString(properties.get("SERVERSTATUS")).equals("PRIMARY")){
                return true;
            }else{
                return false;
            }
        }catch(Exception e){
            LOGGER.log(Level.SEVERE,"UpgradeManagerUtil.isOtherNodeActive() :: Exception occurred while getting other node active status",e);
        }
        return false;
    }

    public List<Properties> getCurrentUMDetails() {
        List<Properties> propertiesList  = new ArrayList<>();
        try {
            String query = "SELECT * FROM EEUPGRADEDETAILS;";
            try (PreparedStatement ps = NmsUtil.relapi.getConnection().prepareStatement(query)) {
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        Properties properties = new Properties();
                        try {
                            String originalDescription = rs.getString("DESCRIPTION");
                            String description = originalDescription == null ? "" : NmsUtil.GetString(getString(originalDescription));
                            long probeId = rs.getLong("PROBEID");
                            properties.put("ORIGINALDESCRIPTION", originalDescription);
                            properties.put("PROBEID", probeId);
                            properties.put("PROBENAME", rs.getString("PROBENAME"));
                            String displayName = rs.getString("PROBENAME");
                            // A PROBEID of -1 marks the current server's own row (ISSELF true).
                            // Only other rows look up a probe display name, and they keep
                            // PROBENAME when the lookup returns null.
                            if(probeId != -1){
                                properties.put("ISSELF","false");
                                String probeDisplayName =  OpmeeHandler.getInstance().getProbeDisplayName(probeId);
                                displayName = probeDisplayName == null ? displayName : probeDisplayName;
                            }else{
                                properties.put("ISSELF","true");
                            }
                            String serverMode = getString(rs.getString("SERVERMODE"));
                            String serverStatus = rs.getString("SERVERSTATUS");
                            boolean isServiceDown = false;
                            // A DOWN row is shown as STANDBY when the opposite failover node is
                            // PRIMARY, and otherwise under its own server mode. In both cases
                            // ISSERVICEDOWN is set, so getClient can apply the probe-down override
                            // later.
                            if(serverStatus.equalsIgnoreCase("DOWN")){
                                //if other node is active it should be stand by
                                if(isOtherNodeActive(probeId,(serverMode.equalsIgnoreCase("PRIMARY") ? "STANDBY" : "PRIMARY"))){
                                    LOGGER.log(Level.INFO,"UpgradeManagerUtil.getCurrentUMDetails() :: Other node is active. Hence marking the server as standby.");
                                    serverStatus = "STANDBY";
                                }else{
                                    serverStatus = serverMode;
                                }
                                isServiceDown = true;
                            }
                            properties.put("ISSERVICEDOWN",isServiceDown);
                            properties.put("PROBEDISPLAYNAME",displayName);
                            properties.put("BUILD_NUMBER", rs.getLong("BUILD_NUMBER"));
                            properties.put("PPMNAME", rs.getString("PPMNAME") == null ? "" : rs.getString("PPMNAME"));
                            properties.put("STATUS", rs.getString("STATUS"));
                            // The stored DESCRIPTION is passed through NmsUtil.GetString. When it
                            // is null or resolves to empty, a description is built from STATUS and
                            // PROBENAME instead.
                            description = description.isEmpty() ? getDescription(getInt(rs.getString("STATUS")),getString(rs.getString("PROBENAME"))) : description;
                            LOGGER.log(Level.INFO,"UpgradeManagerUtil.getCurrentUMDetails() :: description [ {0} ]", description);
                            properties.put("DESCRIPTION", description);
                            properties.put("SERVERMODE",serverMode);
                            properties.put("SERVERSTATUS", serverStatus);
                            properties.put("HOSTNAME", rs.getString("HOSTNAME"));
                            properties.put("HOSTURL", rs.getString("HOSTURL"));
                            properties.put("PLUGINBUILDNUMBER", rs.getString("PLUGINBUILDNUMBER"));
                            properties.put("ISAPMCOMPATIBLEWITHOPM", rs.getBoolean("ISAPMCOMPATIBLEWITHOPM"));
                            properties.put("DBTYPE", rs.getString("DBTYPE"));
                            properties.put("CUSTOMERNAME", rs.getString("CUSTOMERNAME"));
                            properties.put("LASTUPGRADETIME", rs.getString("LASTUPGRADETIME"));
                            properties.put("REMARKS", rs.getString("REMARKS") == null ? "" : rs.getString("REMARKS"));
                        }catch(Exception e) {
                            LOGGER.log(Level.SEVERE,"UpgradeManagerUtil.getCurrentUMDetails() :: Exception while getting the upgrade manager row details ",e);
                            properties = new Properties();
                        }
                        if (!properties.isEmpty()) {
                            propertiesList.add(properties);
                        }
                    }
                }
            }
        }catch(Exception e){
            LOGGER.log(Level.SEVERE,"UpgradeManagerUtil.getCurrentUMDetails() :: Exception while getting the upgrade manager details ",e);
        }
        LOGGER.log(Level.INFO,"UpgradeManagerUtil.getCurrentUMDetails() :: propertiesList [ {0} ]", propertiesList);
        return propertiesList;
    }

    public boolean checkAndSendHealthCheckRequestToProbes(long serverID, String serverMode){
        LOGGER.log(Level.INFO,"Going to check and send health check request to probe [ {0} ] serverMode [ {1} ]",new Object[]{serverID,serverMode});
        // Only the central server sends health-check retries, and never to itself. A retry is sent
        // only when the row exists and its status is 2000.
        if(NmsUtil.isCentral && serverID != getCurrentServerId()){
            try{
                Properties properties = getUMDetailsForID(serverID,serverMode);
                if(properties.isEmpty()){
                    return false;
                }
                int status = getInt(properties.get("STATUS"));
                if(status != 2000){
                    return false;
                }
                return HealthCheckService.getInstance().retryHealthCheck(serverID,serverMode);
            }catch(Exception e){
                LOGGER.log(Level.SEVERE,"UpgradeManagerUtil.checkAndSendHealthCheckRequestToProbes() :: Exception while sending the health check retry request to probe ", e);
            }
        }
        return false;
    }

    public void sendPPMDownloadRequestToProbe(long serverID){
        LOGGER.log(Level.INFO,"Going to send download request to probe [ {0} ]" , serverID);
        Integer[] status = new Integer[]{1000, 650, 1200, 1300, 1700};
        Properties ppmProp = getStoredPPMProps();
        Properties apmPluginProperties = AppManagerUpgradeUtil.getInstance().getStoredPPMProperties() ;
        List<Properties> propertiesList = new ArrayList<>();
        propertiesList.add(ppmProp);
        // The APM plugin PPM is appended only when one is stored, and is tagged isApmPluginPPM so
        // both packages travel in one data object.
        if(!apmPluginProperties.isEmpty()) {
            apmPluginProperties.setProperty("isApmPluginPPM","true");
            propertiesList.add(apmPluginProperties);
        }

        boolean isQPPMNotAllowedToProbes = false;

        List probInfo = getProbeInfo(serverID,status);
        // Nothing is sent when there is no stored PPM or when no probe is in one of the statuses
        // 1000, 650, 1200, 1300 or 1700.
        if (ppmProp == null || ppmProp.isEmpty() || probInfo == null || probInfo.isEmpty()) {
            LOGGER.log(Level.WARNING,"The probe service is not in the status of receiving the PPM download. Hence returning without sending the download request");
            return;
        }
        // A QPPM package goes to probes only when its ALLOW_QPPM_TO_PROBES property is "true",
        // ignoring case. Otherwise every eligible probe is marked 3050 and skipped.
        if (QPPMUpgradeUtil.getInstance().isQPPMUpgrade(ppmProp) && !ppmProp.getProperty("ALLOW_QPPM_TO_PROBES", "false").equalsIgnoreCase("true")) {
            isQPPMNotAllowedToProbes = true;
        }
        // Limit on concurrent probe downloads, from max.ppm.downloadable.probe.limit, defaulting
        // to 5. With a limit of 5 and the counter at 5, the loop below keeps waiting.
        int maxPPMDownloadableProbes = Integer.parseInt(System.getProperty("max.ppm.downloadable.probe.limit","5"));
        String ppmName = (String) ppmProp.get("PPM_NAME");
        for (Object probeDetails : probInfo) {
            try {
                long probeID = (Long) probeDetails;
                // The current server is never sent its own download request.
                if (probeID == UpgradeManagerUtil.getInstance().getCurrentServerId()) {
                    continue;
                }
                if (isQPPMNotAllowedToProbes) {
                    LOGGER.log(Level.INFO, "Skipping the QPPM transfer to probe [ {0} ]", probeID);
                    updateUMDetails(probeID, null, 3050, "", "");
                    continue;
                }
                String probeName = OpmeeHandler.getInstance().getProbeName(String.valueOf(probeID));
                LOGGER.log(Level.INFO, "Sending the ppm download request to probe [ {0} ] probeID [ {1} ] ", new Object[]{probeName, probeID});
                // Loops until a send slot is free: each pass writes status 1000 again, and the
                // request goes out only while ppmDownloadRequestedProbeCount is below the limit.
                // Otherwise it sleeps five seconds and retries, so one probe can block the rest of
                // the loop indefinitely.
                while (true) {
                    // Status is written before the limit check so the probe shows 1000 while it
                    // waits. Once the request is about to be sent, 1600 replaces it.
                    updateUMDetails(probeID, null, 1000, "", ppmName);
                    if (ppmDownloadRequestedProbeCount < maxPPMDownloadableProbes) {
                        com.me.opmanager.extranet.remote.communication.fw.DataObject dataObject = DataObjectUtil.getDataObject(propertiesList);
                        dataObject.setNotificationType(230);
                        Properties p = new Properties();
                        p.put("operation", "add");
                        dataObject.setUserProperties(p);
                        updateUMDetails(probeID, null, 1600, "", ppmName);
                        // The request is sent through the probe's session looked up by probe name,
                        // as notification type 230 with operation "add".
                        SPPNOCHandler.getInstance().getSession(probeName).sendDataToPeer(dataObject, 230, true);
                        break;
                    }
                    LOGGER.log(Level.INFO, "Waiting to send PPM download request as the max probe download limit is reached [ {0} ] :: max limit [ {1} ]", new Object[]{ppmDownloadRequestedProbeCount, maxPPMDownloadableProbes});
                    Thread.sleep(5000);
                }
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception occurred while sending the ppm download request to probe", e);
            }
        }
    }
}
