package com.calvodex.itom.upgrade.handlers;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.me.appmanager.AppManagerProcess;
import com.adventnet.me.appmanager.CommonUtil;
import com.adventnet.me.itom.framework.fos.ITOMFosUtil;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.util.OpmCommonUtil;
import com.adventnet.nms.admin.BEFailOverManager;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.itom.healthchecker.standalone.base.HealthCheckService;
import com.calvodex.itom.upgrade.standalone.UpgradeManagerConstants;
import com.me.opmanager.extranet.utils.server.NmsWrapperUtil;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.IntStream;

public class UpgradeManagerUtil {
    private static final Logger LOGGER = Logger.getLogger("itom.upgrade.manager");

    private static List<Properties> failoverProperties = null;

    /**
     * Looks up the current upgrade manager row by PROBEID and SERVERMODE. Returns an empty
     * Properties when nothing matches or a row cannot be read, never null.
     */
    public Properties getUMDetailsForID(long id, String serverMode) {
        Properties matchingProperties = getCurrentUMDetails().stream()
                .filter(props -> {
                    try {
                        return id == getLong(props.get("PROBEID"))
                                && serverMode.equals(getString(props.get("SERVERMODE")));
                    } catch (Exception ex) {
                        return false;
                    }
                })
                .findFirst()
                .orElse(new Properties());
        return matchingProperties;
    }

    /**
     * Same lookup over the cached failover entries, keyed by ID rather than PROBEID.
     * failoverProperties stays null until updateFailoverPropertiesCache() has run, and stream() on
     * null throws a NullPointerException.
     */
    public Properties getFosServerProperties(long id, String serverMode) {
        Properties matchingProperties = failoverProperties.stream()
                .filter(props -> {
                    try {
                        return id == getLong(props.get("ID"))
                                && serverMode.equals(getString(props.get("SERVERMODE")));
                    } catch (Exception ex) {
                        return false;
                    }
                })
                .findFirst()
                .orElse(new Properties());
        return matchingProperties;
    }

    private String getFormattedLastUpgradeTime(String time) {
        LOGGER.log(Level.INFO, "UpgradeManagerUtil.getFormattedLastUpgradeTime() :: time [ {0} ]", time);
        try {
            // Null, blank and "-" values are returned unchanged; any other value must parse as a
            // java.sql.Timestamp, such as "2000-01-31 10:15:00".
            if (time != null && !time.trim().isEmpty() && !time.trim().equalsIgnoreCase("-")) {
                time = ReportUtil.getInstance().getDefaultDateTimeformat().format(Timestamp.valueOf(time.trim()));
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.getFormattedLastUpgradeTime() :: Exception while formatting the last upgrade time ", e);
        }
        LOGGER.log(Level.INFO, "UpgradeManagerUtil.getFormattedLastUpgradeTime() :: Formatted time [ {0} ]", time);
        return time;
    }

    /**
     * Replaces the whole static cache, which is shared by every instance of this class.
     */
    public void updateFailoverPropertiesCache() {
        LOGGER.log(Level.INFO, "UpgradeManagerUtil.updateFailoverPropertiesCache() :: Updating the failover cache details");
        failoverProperties = getFailoverProperties();
    }

    public void doUpgradeManagerDBSync() {
        LOGGER.log(Level.INFO, "UpgradeManagerUtil.doUpgradeManagerDBSync() :: Performing upgrade manager DB sync");
        // The additional-details sync runs only after the table sync returned true; a failed sync
        // skips it so details are not attached to rows that may be missing.
        if (performUpgradeManagerDBSync()) {
            LOGGER.log(Level.INFO, "UpgradeManagerUtil.doUpgradeManagerDBSync() :: Performing upgrade manager additional server details sync");
            syncAdditionalServerDetails(
                    getCurrentServerId(),
                    getCurrentServerMode(),
                    Long.parseLong(NmsWrapperUtil.getBuildNumber()),
                    OpmCommonUtil.getInstance().isPgsqlDB() ? "POSTGRESQL" : "MSSQL",
                    getLastUpgradeTime(getCurrentServerMode()),
                    CommonUtil.fetchBuildNumber(),
                    AppManagerProcess.isApmPluginCompatible()
            );
        }
    }

    private boolean performUpgradeManagerDBSync() {
        LOGGER.log(Level.INFO, "UpgradeManagerUtil.performUpgradeManagerDBSync() :: Going to perform upgrade manager DB sync");
        try {
            updateFailoverPropertiesCache();
            // Both lists are copies, so removing matched entries below never alters the failover
            // cache or the list returned by getCurrentUMDetails().
            List<Properties> propertiesToBeUpdated = new ArrayList<>(failoverProperties);
            List<Properties> propertiesInCurrent = new ArrayList<>(getCurrentUMDetails());
            for (Properties properties : propertiesToBeUpdated) {
                // Finds the first current row whose PROBEID and SERVERMODE equal the failover
                // entry's ID and SERVERMODE; a row whose values cannot be read counts as no match
                // and is logged, and -1 means no row matched.
                int matchIndex = IntStream.range(0, propertiesInCurrent.size())
                        .filter(i -> {
                            try {
                                long id = getLong(propertiesInCurrent.get(i).get("PROBEID"));
                                String serverMode = getString(propertiesInCurrent.get(i).get("SERVERMODE"));
                                return id == getLong(properties.get("ID")) && serverMode.equals(getString(properties.get("SERVERMODE")));
                            } catch (Exception ex) {
                                LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.performUpgradeManagerDBSync() :: Exception while filtering the upgrade manager properties ", ex);
                            }
                            return false;
                        })
                        .findFirst()
                        .orElse(-1);
                LOGGER.log(Level.INFO, "UpgradeManagerUtil.performUpgradeManagerDBSync() :: matchIndex [ {0} ]", matchIndex);
                // No matching row: a new EEUpgradeDetails row is inserted with STATUS 500, an
                // empty description and the running server's build number.
                if (matchIndex == -1) {
                    Row row = new Row("EEUpgradeDetails");
                    row.set("PROBEID", properties.get("ID"));
                    row.set("STATUS", 500);
                    row.set("DESCRIPTION", "");
                    row.set("SERVERMODE", properties.get("SERVERMODE"));
                    row.set("PROBENAME", properties.get("PROBENAME"));
                    row.set("SERVERSTATUS", properties.get("SERVERSTATUS"));
                    row.set("HOSTNAME", properties.get("HOSTNAME"));
                    row.set("HOSTURL", properties.get("HOSTURL"));
                    row.set("CUSTOMERNAME", properties.get("CUSTOMERNAME"));
                    row.set("BUILD_NUMBER", NmsWrapperUtil.getBuildNumber());
                    // DBTYPE is set only for the entry whose ID is -1; every other new row leaves
                    // it unset.
                    if (getLong(properties.get("ID")) == -1) {
                        row.set("DBTYPE", OpmCommonUtil.getInstance().isPgsqlDB() ? "POSTGRESQL" : "MSSQL");
                    }
                    LOGGER.log(Level.INFO, "UpgradeManagerUtil.performUpgradeManagerDBSync() :: Inserting the row [ {0} ]", row);
                    DataObject dobj = new WritableDataObject();
                    dobj.addRow(row);
                    DataAccess.add(dobj);
                } else {
                    UpdateQuery updateQuery = new UpdateQueryImpl("EEUpgradeDetails");
                    Criteria criteria1 = new Criteria(new Column("EEUpgradeDetails", "PROBEID"), getLong(properties.get("ID")), 0);
                    Criteria criteria2 = new Criteria(new Column("EEUpgradeDetails", "SERVERMODE"), getString(properties.get("SERVERMODE")), 0);
                    updateQuery.setUpdateColumn("PROBENAME", properties.get("PROBENAME"));
                    updateQuery.setUpdateColumn("SERVERSTATUS", properties.get("SERVERSTATUS"));
                    updateQuery.setUpdateColumn("HOSTURL", properties.get("HOSTURL"));
                    updateQuery.setUpdateColumn("CUSTOMERNAME", properties.get("CUSTOMERNAME"));
                    updateQuery.setUpdateColumn("HOSTNAME", properties.get("HOSTNAME"));
                    updateQuery.setCriteria(criteria1.and(criteria2));
                    LOGGER.log(Level.INFO, "UpgradeManagerUtil.performUpgradeManagerDBSync() :: updateQuery [ {0} ]", updateQuery);
                    DataAccess.update(updateQuery);
                    // Removing the matched row leaves propertiesInCurrent holding only rows with
                    // no failover counterpart, which the deletion pass below works on. A second
                    // failover entry with the same key finds nothing and is inserted again.
                    propertiesInCurrent.remove(matchIndex);
                }
            }
            LOGGER.log(Level.INFO, "UpgradeManagerUtil.performUpgradeManagerDBSync() :: propertiesInCurrent after DB sync [ {0} ]", propertiesInCurrent);
            // Remaining entries have no match in the failover cache; delete them unless they still exist in FailOverDetails
            if (!propertiesInCurrent.isEmpty() && !propertiesToBeUpdated.isEmpty()) {
                for (Properties properties : propertiesInCurrent) {
                    LOGGER.log(Level.INFO, "UpgradeManagerUtil.performUpgradeManagerDBSync() :: Going to check and remove the additional entries [ {0} ]", properties);
                    String serverMode = getString(properties.get("SERVERMODE"));
                    long id = getLong(properties.get("PROBEID"));
                    // The STANDBY row with PROBEID -1 is kept whenever isMickeyFosEnabled() is
                    // true, even though the failover cache has no match for it.
                    if (id == -1 && serverMode.equalsIgnoreCase("STANDBY")
                            && ITOMFosUtil.getInstance().isMickeyFosEnabled()) {
                        LOGGER.log(Level.WARNING, "UpgradeManagerUtil.performUpgradeManagerDBSync() :: server details are exist in failover details. Hence skipping the details deletion from upgrade manager");
                        continue;
                    }
                    ResultSet rs = null;
                    String query = "select * from FailOverDetails where ID = ? and ServerMode = ?";
                    // FailOverDetails is queried again directly before each delete, and the row is
                    // kept if a record exists there.
                    try (PreparedStatement ps = NmsUtil.relapi.getConnection().prepareStatement(query)) {
                        ps.setLong(1, id);
                        ps.setString(2, serverMode);
                        rs = ps.executeQuery();
                        if (!rs.next()) {
                            Criteria condition = new Criteria(
                                    new Column("EEUpgradeDetails", "PROBEID"), id, 0
                            ).and(new Criteria(
                                    new Column("EEUpgradeDetails", "SERVERMODE"), serverMode, 0
                            ));
                            DataAccess.delete(condition);
                            LOGGER.log(Level.INFO, "UpgradeManagerUtil.performUpgradeManagerDBSync() :: entries has been deleted successfully");
                        } else {
                            LOGGER.log(Level.WARNING, "UpgradeManagerUtil.performUpgradeManagerDBSync() :: server details are exist in failover details. Hence skipping the details deletion from upgrade manager");
                        }
                    } catch (Exception e) {
                        LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.performUpgradeManagerDBSync() :: Exception while deleting the upgrade manager entries ", e);
                    } finally {
                        if (rs != null) {
                            try {
                                rs.close();
                            } catch (Exception ex) {
                                LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.performUpgradeManagerDBSync() :: Exception while closing the result set ", ex);
                            }
                        }
                    }
                }
            }
            // True as soon as the inserts, updates and delete pass finish; only an exception
            // thrown outside the per-row delete handling reaches the false return.
            return true;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.performUpgradeManagerDBSync() :: Exception while performing upgrade manager DB sync ", e);
        }
        LOGGER.log(Level.INFO, "UpgradeManagerUtil.performUpgradeManagerDBSync() :: upgrade manager DB sync has been completed");
        return false;
    }

    public String[] getUpgradeStatus() {
        return new String[]{"any_probe_upgrade_inprogress", "any_probe_upgrade_failed", "all_probe_upgrade_complete"};
    }

    public void doStandbyStartupActions() {
        try {
            LOGGER.log(Level.INFO, "UpgradeManagerUtil.doStandbyStartupActions() :: invoking the standby startup actions");
            // The standby sends its own details to the active peer, whereas the primary writes
            // them directly through doUpgradeManagerDBSync().
            sendDataToActiveServer(new String[]{
                    "operation=syncUpgradeManagerAdditionalServerDetails",
                    "serverID=" + getCurrentServerId(),
                    "serverMode=" + getCurrentServerMode(),
                    "buildNumber=" + NmsWrapperUtil.getBuildNumber(),
                    "lastUpgradeTime=" + getLastUpgradeTime(getCurrentServerMode()),
                    "apmPluginBuildNumber=" + CommonUtil.fetchBuildNumber(),
                    "isApmPluginCompatible=" + AppManagerProcess.isApmPluginCompatible()
            });
            checkAndClearUpgradeStatus(getCurrentServerId(), getCurrentServerMode(), null, false);
            fosUpgradeTaskListener();
            HealthCheckService.getInstance().doHealthCheckTaskOnStartup();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.doStandbyStartupActions() :: Exception occurred while performing the standby startup actions");
        }
    }

    public void doPrimaryStartupActions() {
        try {
            // The temp file's existence marks a primary start or stop, so the FO track status is
            // set to 800 before the listener is stopped and the sync runs.
            if (new File(UpgradeManagerConstants.PRIMARY_START_STOP_TEMP_FILE).exists()) {
                checkAndUpdateFOTrackStatus(800);
            }
            setStopFosListener();
            doUpgradeManagerDBSync();
            checkAndClearUpgradeStatus(getCurrentServerId(), getCurrentServerMode(), null, false);
            HealthCheckService.getInstance().doHealthCheckTaskOnStartup();
            // The marker file shows that the last upgrade precheck was blocked, so the probe
            // failover switch skip flag is reset to false.
            if (new File(FileConstants.PATCH_DIR + "UpgradePreCheckBlocked.properties").exists()) {
                LOGGER.log(Level.INFO, "UpgradeManagerUtil.doPrimaryStartupActions() :: Startup after upgrade precheck block in central. Hence going to revert failover switch flag.");
                checkAndSetProbeFailoverSwitchSkip(false);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.doPrimaryStartupActions() :: Exception occurred while performing the primary startup actions");
        }
    }

    private void checkAndUpdateDescriptionForCompatability() {
        try {
            LOGGER.log(Level.INFO, "Going to check and update the SUM compatbilbe changes");
            File file = new File(UpgradeManagerConstants.rootDir + File.separator + "SUM" + File.separator + "ppm.properties");
            if (file.exists()) {
                Properties properties = new Properties();
                try (InputStream in = new FileInputStream(file)) {
                    properties.load(in);
                } catch (Exception e2) {
                    LOGGER.log(Level.SEVERE, "Exception while getting the stored PPM properties", e2);
                }
                // A missing BUILD_NUMBER becomes -1, which never equals a parsed build number, so
                // the update below is skipped; a non-numeric value throws and is logged by the
                // outer catch.
                long buildNumber = Long.parseLong(properties.getProperty("BUILD_NUMBER", "-1"));
                // Runs only when ppm.properties names the running build and the probe build is
                // older than it.
                if (buildNumber == Long.parseLong(NmsWrapperUtil.getBuildNumber())
                        && getProbeBuild(true) < buildNumber) {
                    doUpgradeManagerDBSync();
                    // STATUS 500 is the value the sync gives a newly inserted row, so this branch
                    // acts only on a row that has not moved past that state.
                    if (getInt(getUMDetailsForID(getCurrentServerId(), getCurrentServerMode()).get("STATUS")) == 500) {
                        LOGGER.log(Level.INFO, "Updating the status for central service");
                        // The -2 entries are updated together with the current server's own
                        // entries, first for PRIMARY and, under failover, for STANDBY.
                        updateUMDetails(-2L, "PRIMARY", 3400, "", "");
                        updateUMDetails(getCurrentServerId(), "PRIMARY", 3700, "webclient.upgrade.manager.central.upgradeSuccess", "");
                        boolean isFOS = isFosService();
                        LOGGER.log(Level.INFO, "UpgradeManagerUtil.checkAndUpdateDescriptionForCompatability() :: isFosService() :: {0}", isFOS);
                        if (isFOS) {
                            // The STANDBY description key depends on which failover mode is
                            // enabled.
                            String status = ITOMFosUtil.getInstance().isMickeyFosEnabled()
                                    ? "webclient.upgrade.manager.secondary.default.newfos.status"
                                    : "webclient.upgrade.manager.secondary.default.oldfos.status";
                            LOGGER.log(Level.INFO, "UpgradeManagerUtil.checkAndUpdateDescriptionForCompatability() :: Going to update status {0} for STANDBY.", status);
                            updateUMDetails(-2L, "STANDBY", 3400, status, "");
                            updateUMDetails(getCurrentServerId(), "STANDBY", 3400, status, "");
                        }
                    }
                }
            } else {
                LOGGER.log(Level.INFO, "The smart upgrade file does not exist [ {0} ]", file.getAbsolutePath());
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while updating the description for central ", e);
        }
    }

    public void sendDataToActiveServer(String[] params) {
        LOGGER.log(Level.INFO, "The current server is not active hence sending the status to peer server");
        HttpURLConnection httpURLConnection = null;
        try {
            // The peer's host, port and protocol come from the failover cache, keyed by this
            // server's ID and the peer's mode. Missing values fall back to empty strings, so the
            // request is still sent with them.
            Properties serverDetails = getInstance().getFosServerProperties(getInstance().getCurrentServerId(), getInstance().getPeerServerMode());
            String server = serverDetails.getProperty("HOSTNAME", ""),
                    port = serverDetails.getProperty("PORTNUMBER", ""),
                    protocol = serverDetails.getProperty("PROTOCOL", "");
            // HTTPS is used only when the protocol is "https" in any case; any other value,
            // including empty, means plain HTTP.
            boolean isHTTPS = "https".equalsIgnoreCase(protocol);
            LOGGER.log(Level.INFO, "HealthCheckService.updateStatus() :: server [ {0} ] port [ {1} ] protocol [ {2} ] isHTTPS [ {3} ]", new Object[]{server, port, protocol, isHTTPS});
            httpURLConnection = BEFailOverManager.getInstance().sendRequestToRemoteServer(server, port, params, "POST", isHTTPS);
            // The response is read to the end and only logged; its content is not checked.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream()))) {
                String s;
                while ((s = reader.readLine()) != null) {
                    LOGGER.log(Level.INFO, "HealthCheckService.updateStatus() :: The peer responce is [ {0} ]", s);
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while sending the status to peer server ", e);
        } finally {
            try {
                if (httpURLConnection != null) {
                    httpURLConnection.disconnect();
                }
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, "Exception while closing the http url connection ", ex);
            }
        }
    }
}
