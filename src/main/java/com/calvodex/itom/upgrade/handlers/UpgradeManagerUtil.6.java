package com.calvodex.itom.upgrade.handlers;

import com.adventnet.db.api.RelationalAPI;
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
import com.calvodex.itom.upgrade.standalone.RegionalUpgradeManagerUtil;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;
import com.me.opmanager.extranet.remote.communication.fw.noc.SPPNOCHandler;
import com.me.opmanager.itomee.OpmeeHandler;
import java.io.File;
import java.io.FileFilter;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Helpers that keep the EEUpgradeDetails and FOUpgradeTrackerDetails tables in step with upgrade
 * progress and push status to probes, the peer server and the UI.
 */
public class UpgradeManagerUtil {

	private static final Logger LOGGER = Logger.getLogger("itom.upgrade.manager");
	private static AtomicBoolean isResetInProgress = null;

	public void checkAndUpdateFOTrackStatus(int status) {
		LOGGER.log(Level.INFO, "UpgradeManagerUtil.checkAndUpdateFOTrackStatus() :: Entered into checkAndUpdateFOTrackStatus. [ {0} ]", status);
		String trackerQuery = "SELECT COUNT(*) FROM FOUpgradeTrackerDetails;";
		try (PreparedStatement ps = NmsUtil.relapi.getConnection().prepareStatement(trackerQuery);
			 ResultSet resultSet = ps.executeQuery()) {

			// FOUpgradeTrackerDetails is kept as a single row: the first call inserts it and later
			// calls overwrite CURRENT_STATUS on every row.
			if (resultSet.next() && resultSet.getInt(1) > 0) {
				String query = "UPDATE FOUpgradeTrackerDetails SET CURRENT_STATUS = ?;";

				try (PreparedStatement preparedStatement = NmsUtil.relapi.getConnection().prepareStatement(query)) {
					preparedStatement.setInt(1, status);
					int rowsAffected = preparedStatement.executeUpdate();
					LOGGER.log(Level.INFO, "UpgradeManagerUtil.checkAndUpdateFOTrackStatus() :: rowsAffected [ {0} ]", rowsAffected);
				}
			} else {
				String insertQuery = "INSERT INTO FOUpgradeTrackerDetails (CURRENT_STATUS) VALUES (?);";

				try (PreparedStatement insertPS = NmsUtil.relapi.getConnection().prepareStatement(insertQuery)) {
					insertPS.setInt(1, status);
					int rowsAffected = insertPS.executeUpdate();
					LOGGER.log(Level.INFO, "UpgradeManagerUtil.checkAndUpdateFOTrackStatus() :: Inserting the status :: rowsAffected [ {0} ]", rowsAffected);
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.checkAndUpdateFOTrackStatus() :: Exception while trying to checkAndUpdateFOTrackStatus ", e);
		}
	}
	
	public boolean isServerActive(String serverMode) {
		try {
			// A null mode is read as PRIMARY. Without the FOS service there is no failover pair,
			// so the server always counts as active.
			serverMode = serverMode == null ? "PRIMARY" : serverMode;
			if (!isFosService()) {
				return true;
			}

			Properties serverDetails = getFosServerProperties(getCurrentServerId(), serverMode);
			return "PRIMARY".equals(serverDetails.get("SERVERSTATUS"));
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.isServerActive() :: Exception occurred while checking for server active.", e);
			// Any failure counts as inactive, which suppresses UI pushes in updateUMDetails.
			return false;
		}
	}
	
	public JSONObject convertMapToJson(Map<String, Object> map) throws Exception {
		JSONObject jsonObject = new JSONObject(map);
		return jsonObject;
	}
	
	private void checkAndSetProbeFailoverSwitchSkip(boolean value) {
		LOGGER.log(Level.INFO, "Going to check and skip probe failover switch skip with value [ {0} ] :: properties [ {1} ] :: isCentral [ {2} ]", new Object[]{value, isFosService(), NmsUtil.isCentral});
		// Runs only on a central server with the FOS service; otherwise no probe is told anything.
		if (!isFosService() || !NmsUtil.isCentral) {
			return;
		}

		try {
			// Notification 578 carries the boolean as a string and is sent to every known probe. A
			// failure on one probe stops the loop for the rest.
			com.me.opmanager.extranet.remote.communication.fw.DataObject dataObject = DataObjectUtil.getDataObject(String.valueOf(value));
			dataObject.setNotificationType(578);
			Properties prop = new Properties();
			prop.put("operation", "add");
			dataObject.setUserProperties(prop);
			for (Object probeName : OpmeeHandler.getInstance().getAllProbeNames()) {
				String probe = (String) probeName;
				SPPNOCHandler.getInstance().getSession(probe).sendDataToPeer(dataObject, 578, true);
				LOGGER.log(Level.INFO, "Request has been set to [ {0} ]", probe);
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occurred while sending the probe failover switch skip ", e);
		}
	}

	public void refreshPPMDownload(long probeID, String serverMode) {
		LOGGER.log(Level.INFO, "Going to perform PPM download refresh operation  probeID [ {0} ] :: serverMode [ {1} ]", new Object[]{probeID, serverMode});
		try {
			String probeName = OpmeeHandler.getInstance().getProbeName(String.valueOf(probeID));
			int prevStatus = -1;
			String prevDescription = "";
			Properties probeInfo = getUMDetailsForID(probeID, serverMode);
			if (probeInfo != null && probeInfo.containsKey("STATUS") && probeInfo.containsKey("DESCRIPTION")) {
				prevStatus = getInt(probeInfo.get("STATUS"));
				prevDescription = getString(probeInfo.get("DESCRIPTION"));
			}
			LOGGER.log(Level.INFO, "prevStatus [ {0} ] :: prevDescription [ {1} ]", new Object[]{prevStatus, prevDescription});

			com.me.opmanager.extranet.remote.communication.fw.DataObject dataObject = DataObjectUtil.getDataObject("");
			dataObject.setNotificationType(575);
			Properties prop = new Properties();
			prop.put("operation", "add");
			dataObject.setUserProperties(prop);
			SPPNOCHandler.getInstance().getSession(probeName).sendDataToPeer(dataObject, 575, true);
			LOGGER.log(Level.INFO, "PPM download request has been sent to probe [ {0} ]", probeName);

			try {
				// Gives the probe time to react to the 575 request before the row is read again
				// for comparison.
				Thread.sleep(10000);
			} catch (InterruptedException e) {
				LOGGER.log(Level.SEVERE, "Exception occurred while sleeping in refresh request", e);
			}

			int currStatus = -1;
			String currDescription = "";
			probeInfo = getUMDetailsForID(probeID, serverMode);
			if (probeInfo != null && probeInfo.containsKey("STATUS") && probeInfo.containsKey("DESCRIPTION")) {
				currStatus = getInt(probeInfo.get("STATUS"));
				currDescription = getString(probeInfo.get("DESCRIPTION"));
			}
			LOGGER.log(Level.INFO, "currStatus [ {0} ] :: currDescription [ {1} ]", new Object[]{currStatus, currDescription});

			// The row is re-pushed only if the probe left status and description untouched during
			// the 10 second wait and a real value was read; any change means the probe already
			// reported and its newer value wins.
			if (prevStatus == currStatus && Objects.equals(prevDescription, currDescription) && (currStatus != -1 && !currDescription.isEmpty())) {
				updateStatus(probeName, serverMode, currStatus, currDescription);
			}
			else {
				LOGGER.log(Level.INFO, "Status before request and after request are not same. Hence the status is not updated");
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occurred while performing the refresh request", e);
		}
	}
	
	public void deleteExistingPPMFiles(String directory) {
		LOGGER.log(Level.INFO, "Deleting the existing service pack file [ {0} ] doValidationAndDelete [ {1} ]", new Object[]{directory});
		Long buildNumber = -1L;
		try {
			File dir = new File(directory);
			if(dir.exists()) {
				// Only names of letters, digits, spaces and the listed punctuation ending in
				// ".ppm" match, so other files in the directory are kept.
				FileFilter fileFormat = RegionalUpgradeManagerUtil.getInstance().getFileFilterForRegex("([a-zA-Z0-9\\s_\\\\.\\-\\(\\):])+(\\.ppm)$");
				File[] fileList = dir.listFiles(fileFormat);
				if(fileList != null) {
					for (File currFile : fileList) {
						boolean deleted = currFile.delete();
						LOGGER.log(Level.INFO, "Deleting the service pack file [ {0} ]", deleted);
						// A file still present after the first delete gets one more try after 2
						// seconds; if that also fails it is left in place and only logged.
						if(currFile.exists()) {
							Thread.sleep(2000);
							deleted = currFile.delete();
							LOGGER.log(Level.INFO, "Deleting the service pack file after sleep [ {0} ]", deleted);
						}
					}
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occurred while deleting the existing service pack files ", e);
		}
	}

	public void sendHealthCheckFOSRequest(Properties properties) {
		LOGGER.log(Level.INFO, "Going to send health check request [ {0} ]", properties);
		// A null or empty properties set sends nothing to the peer.
		if (properties != null && !properties.isEmpty()) {
			sendRequestToPeerServer(propertiesToString(properties));
		}
	}
	
	/**
	 * Maps newer status codes onto the older codes. For example 330 and 340 both become 3500, and
	 * unknown codes are returned unchanged.
	 */
	public int getBackwardCompatibleStatusCode(int status) {
		LOGGER.log(Level.INFO, "Going to get backward compatible status  [ {0} ]", status);

		switch (status) {
		case 310:
			status = 3700;
			break;
		case 320:
			status = 3300;
			break;
		case 330:
			status = 3500;
			break;
		case 340:
			status = 3500;
			break;
		case 350:
			status = 3100;
			break;
		default:
			LOGGER.log(Level.INFO,"The supplied SUM status is not compatible with current UpgradeManagerConstants");
		}

		LOGGER.log(Level.INFO, "Returning the compatible status as [ {0} ]", status);

		return status;
	}

	private boolean isAnyServiceDown() {
		try {
			SelectQuery selectQuery = new SelectQueryImpl(new Table("EEUpgradeDetails"));
			selectQuery.addSelectColumn(new Column("EEUpgradeDetails", "*"));
			// Selects rows whose SERVERSTATUS equals DOWN and whose STATUS is not 2400.
			Criteria criteria1 = new Criteria(new Column("EEUpgradeDetails", "SERVERSTATUS"), "DOWN", 0);
			Criteria criteria2 = new Criteria(new Column("EEUpgradeDetails", "STATUS"), 2400, 1);
			selectQuery.setCriteria(criteria1.and(criteria2));
			DataObject dataObject = DataAccess.get(selectQuery);
			Iterator<Row> rows = dataObject.getRows("EEUpgradeDetails");
			LOGGER.log(Level.INFO, "UpgradeManagerUtil.isAnyServiceDown() :: down status selectQuery [ {0} ] rows [ {1} ]", new Object[]{selectQuery, rows.hasNext()});
			if (rows.hasNext()) {
				return true;
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.isAnyServiceDown() :: Exception occurred while getting the service down details ", e);
		}

		return false;
	}

	public List<String> getMasterStatus() {
		boolean isAnyServiceDown = isAnyServiceDown();
		List<String> masterStatus = new ArrayList<>();
		LOGGER.log(Level.INFO, "UpgradeManagerUtil.getMasterStatus() :: Going to get the master status :: isAnyServiceDown [ {0} ]", isAnyServiceDown);
		// Starts at the largest int so the loop keeps the smallest STATUS across all rows,
		// ignoring 500. With rows 3700, 1200 and 500 the result is 1200, so the least advanced
		// probe decides the master status.
		int maxStatus = Integer.MAX_VALUE;

		// A missing IS_PATCH_INTEGRITY_VERIFIED property counts as verified; only an explicit
		// non-true value or a failed APM check gives "ppm_integrity_failed".
		if(Boolean.parseBoolean(getStoredPPMProps().getProperty("IS_PATCH_INTEGRITY_VERIFIED", String.valueOf(true))) && !AppManagerUpgradeUtil.getInstance().isAPMPatchIntegrityFailed()) {
			try {
				SelectQuery statusSelectQuery = new SelectQueryImpl(new Table("EEUpgradeDetails"));
				statusSelectQuery.addSelectColumn(new Column("EEUpgradeDetails", "*"));
				DataObject statusDataObject = DataAccess.get(statusSelectQuery);
				Iterator<Row> statusRows = statusDataObject.getRows("EEUpgradeDetails");
				LOGGER.log(Level.INFO, "UpgradeManagerUtil.getMasterStatus() :: statusRows [ {0} ]", statusRows);
				while (statusRows.hasNext()) {
					Row row = statusRows.next();
					int status = getInt(row.get("STATUS"));
					if (status != 500 && status < maxStatus) {
						maxStatus = status;
					}
					LOGGER.log(Level.INFO, "UpgradeManagerUtil.getMasterStatus() :: maxStatus [ {0} ]", maxStatus);
				}
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.getMasterStatus() :: Exception occurred while forming the master status", e);
			}

			masterStatus = new ArrayList<>();
			// If no row was read or the minimum code has no case, the list stays empty and
			// "default" is added below, so callers always get at least one entry.
			switch (maxStatus) {
			case 600:
			case 650:
			case 700:
			case 750:
			case 800:
			case 850:
				masterStatus.add("any_probe_upload_failed");
				if (isAnyServiceDown) {
					masterStatus.add("any_probe_down");
				}
				break;
			case 1000:
			case 1200:
			case 1300:
			case 1500:
			case 1600:
			case 1700:
			case 1800:
			case 2000:
			case 2400:
				masterStatus.add("any_probe_upload_started");
				if (isAnyServiceDown) {
					masterStatus.add("any_probe_down");
				}
				break;
			// At 3050 a down service means uploads are not really finished, so it is reported as
			// started and down rather than complete.
			case 3050:
				if (isAnyServiceDown) {
					masterStatus.add("any_probe_upload_started");
					masterStatus.add("any_probe_down");
				} else {
					masterStatus.add("all_probe_upload_complete");
				}
				break;
			case 3100:
				masterStatus.add("any_probe_upgrade_failed");
				break;
			case 3400:
			case 3500:
				masterStatus.add("any_probe_upgrade_inprogress");
				break;
			case 3700:
				masterStatus.add("all_probe_upgrade_complete");
				break;
			default:
				break;
			}
			LOGGER.log(Level.INFO, "UpgradeManagerUtil.getMasterStatus() :: masterStatus [ {0} ]", masterStatus);

			// Ensures the returned list is never empty.
			if(masterStatus.isEmpty()) {
				masterStatus.add("default");
			}
		} else {
			LOGGER.log(Level.INFO, "UpgradeManagerUtil.getMasterStatus() :: patch integrity validation has been failed. Hence retruning the master status as [ {0} ]",
					"ppm_integrity_failed");
			masterStatus.add("ppm_integrity_failed");
		}
		
		return masterStatus;
	}
	
	public void updateUMDetails(String probeName, String serverMode, int status, String description, String remarks) {
		long probeId = OpmeeHandler.getInstance().getProbeIDForProbeName(probeName);
		updateUMDetails(probeId, serverMode, status, description, remarks);
	}
	
	/**
	 * Synchronized so concurrent reports for the same row do not interleave the read-modify-send
	 * sequence below.
	 */
	public synchronized void updateUMDetails(long id, String serverMode, int status, String description, String remarks) {
		LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.updateUMDetails() :: id [ {0} ] serverMode [ {1} ] status [ {2} ] description [ {3} ] remarks [ {4} ]", new Object[]{id, serverMode, status, description, remarks});
		try {
			// While a reset runs, progress codes from 600 to 3050 inclusive are dropped so late
			// reports cannot overwrite the reset rows; codes outside that range still go through.
			if(isResetInProgress.get() && status >= 600 && status <= 3050) {
				LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.updateUMDetails() :: Skipping the status update as the reset is executed");
				return;
			}
			Properties probePPMStatus = new Properties();
			// The extra speed, percentage and communication-down handling applies only on the
			// central server and only to rows other than the server's own.
			if (NmsUtil.isCentral && id != getCurrentServerId()) {
				if (status == 1200) {
					description = updateDownloadSpeedDetails(probePPMStatus, id, description);
				}
				
				if (status == 3500) {
					description = updateUpgradePercentageDetails(probePPMStatus, description);
				}

				if (status == 3700) {
					checkAndAddEntryForCommunicationDown(id);
				}
			}
			
			// At 3050 REMARKS always becomes the current time in milliseconds, replacing any value
			// the caller passed.
			if (status == 3050) {
				remarks = String.valueOf(System.currentTimeMillis());
			}
			
			UpdateQuery updateQuery = new UpdateQueryImpl("EEUpgradeDetails");
			Criteria idCriteria = null;
			Criteria serverModeCriteria = null;
			// -2 stands for all service contexts
			if (id != -2L) {
				idCriteria = new Criteria(new Column("EEUpgradeDetails", "PROBEID"), id, 0);
				updateQuery.setCriteria(idCriteria);
			}
			if (serverMode != null) {
				serverModeCriteria = new Criteria(new Column("EEUpgradeDetails", "SERVERMODE"), serverMode, 0);
				updateQuery.setCriteria(serverModeCriteria);
			}
			if (idCriteria != null && serverModeCriteria != null) {
				updateQuery.setCriteria(idCriteria.and(serverModeCriteria));
			}
			updateQuery.setUpdateColumn("STATUS", status);

			// DESCRIPTION is always written, as an empty string when null; REMARKS is written only
			// when non-empty, so an empty value keeps the stored one.
			if(description == null) {
				description = "";
			}
			
			if (remarks != null && !remarks.isEmpty()) {
				updateQuery.setUpdateColumn("REMARKS", remarks);
			}

			updateQuery.setUpdateColumn("DESCRIPTION", description);

			String plainUpdateQuery = RelationalAPI.getInstance().getDBAdapter().getSQLGenerator().getSQLForUpdate(
					updateQuery.getTableName(),
					updateQuery.getUpdateColumns(),
					updateQuery.getCriteria());
			LOGGER.log(Level.INFO, "UpgradeManagerUtil.updateUMDetails() :: Going to execute update [ {0} ]",plainUpdateQuery);

			try (PreparedStatement ps = NmsUtil.relapi.getConnection().prepareStatement(plainUpdateQuery)) {
				ps.executeUpdate();
			}
			// A probe forwards its new row to central instead of updating the UI; a status of -2
			// is not forwarded.
			if(NmsUtil.isProbe) {
				LOGGER.log(Level.INFO, "UpgradeManagerUtil.updateUMDetails() :: Sending the row data to central");
				if (status != -2) {
					Properties properties = new Properties();
					properties.setProperty("SERVERMODE", serverMode);
					properties.setProperty("STATUS", String.valueOf(status));
					properties.setProperty("DESCRIPTION", description == null ? "" : description);
					properties.setProperty("REMARKS", (remarks == null ? "" : remarks));
					RegionalUpgradeManagerUtil.getInstance().sendDataToCentral(properties);
				}
			}
			else {
				// Only the active server pushes to the UI. A null serverMode updated both PRIMARY
				// and STANDBY rows, so each existing mode is sent on its own.
				if(isServerActive(getCurrentServerMode())) {
					if (id == -2L) {
						LOGGER.log(Level.INFO, "UpgradeManagerUtil.updateUMDetails() :: Skipping the status update in UI for whole service contexts");
					}
					else {
						if (serverMode == null) {
							Properties primaryServerProperties = new Properties();
							Properties properties = getUMDetailsForID(id, "PRIMARY");
							// A mode with no row is skipped, so a server without a standby sends
							// only the primary entry.
							if(!properties.isEmpty()) {
								properties.putAll(probePPMStatus);
								
								primaryServerProperties.put("SERVERMODE", "PRIMARY");
								primaryServerProperties.put("ppmStatus", getMasterStatus());
								sendStatusToUI(properties, primaryServerProperties, id);
							}
							Properties secondaryServerProperties = new Properties();
							properties = getUMDetailsForID(id, "STANDBY");
							if(!properties.isEmpty()) {
								properties.putAll(probePPMStatus);
								
								secondaryServerProperties.put("SERVERMODE", "STANDBY");
								secondaryServerProperties.put("ppmStatus", getMasterStatus());
								sendStatusToUI(properties, secondaryServerProperties, id);
							}
						}
						else {
							Properties primaryServerProperties = new Properties();
							Properties properties = getUMDetailsForID(id, serverMode);
							properties.putAll(probePPMStatus);
							
							primaryServerProperties.put("SERVERMODE", serverMode);
							primaryServerProperties.put("ppmStatus", getMasterStatus());
							sendStatusToUI(properties, primaryServerProperties, id);
						}
					}
				}
			}
		} catch(Exception e) {
			LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.updateUMDetails() :: Exception occurred while updating the upgrade manager details ", e);
		}
	}

}
