package com.calvodex.itom.upgrade.handlers;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.server.pns.PNSProvider;
import com.me.opmanager.extranet.remote.communication.fw.NOCServerCommAPI;
import com.me.opmanager.extranet.remote.services.noc.DistributedNocUtil;
import com.me.opmanager.itomee.OpmeeHandler;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.PropertyResourceBundle;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpSession;
import javax.websocket.Session;

import org.json.JSONObject;

public class UpgradeManagerUtil {

	private static final Logger LOGGER = Logger.getLogger("itom.upgrade.manager");
	
	private static AtomicBoolean stopFosListener = null;
	private static Map<String, PropertyResourceBundle> resourceBundleMap = null;
	
	/**
	 * A probeID of 0 means no probe filter and a null status means no status filter, so both
	 * omitted selects every row. Duplicate probe IDs are collapsed; any query error yields a
	 * partial or empty list rather than an exception.
	 */
	public List getProbeInfo(long probeID, Object[] status) {
		List serverList = new ArrayList();
		SelectQuery sq = new SelectQueryImpl(new Table("EEUpgradeDetails"));
		sq.addSelectColumn(new Column("EEUpgradeDetails", "*"));
        boolean isCriteriaAdded = false;
		if(probeID != 0) {
	        Criteria probeIDCriteria = new Criteria(new Column("EEUpgradeDetails", "PROBEID"), probeID, 0);
	        sq.setCriteria(probeIDCriteria);
	        isCriteriaAdded = true;
		}
		if(status != null) {
			// Operator 8 matches STATUS against any value in the status array.
			Criteria statusCriteria = new Criteria(new Column("EEUpgradeDetails", "STATUS"), status, 8);
			if(isCriteriaAdded) {
				sq.setCriteria(sq.getCriteria().and(statusCriteria));
			} else {
			sq.setCriteria(statusCriteria);
			}
		}
		LOGGER.log(Level.INFO, "Going to execute query [ {0} ]", sq);
		try (DataSet ds = RelationalAPI.getInstance().executeQuery(sq, NmsUtil.relapi.getConnection())) {
			while (ds.next()) {
				long probeId = getLong(ds.getValue("PROBEID"));
				if (!serverList.contains(probeId)) {
					serverList.add(probeId);
				}
			}
		} catch (final Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while fetching probe info data", e);
		}
		LOGGER.log(Level.INFO, "Returning the server details [ {0} ]", serverList);
		return serverList;
	}
	
	public void updateStatus(int status, String desc) {
		updateStatus(null, status, desc);
	}
	
	public void updateStatus(String probeName, int status, String desc) {
		String serverMode = null;
		// On server role 2 the region ID replaces the given probe name and the current server mode
		// is recorded.
		if(NmsUtil.getServerRole() == 2) {
			probeName = NOCServerCommAPI.getInstance().getRegionID();
			serverMode = getCurrentServerMode();
		}
		updateStatus(probeName, serverMode, status, desc);
	}
	
	public void updateStatus(String probeName, String serverMode,int status, String desc) {
		updateUMDetails(probeName, serverMode,status, desc, "");
	}
	
	private String getJsonObjectString(Properties probeStatus) throws Exception {
		JSONObject dataObj = DistributedNocUtil.getInstance().propertiesToJSONObject(probeStatus);
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("opm_ShowEnterpriseUpgradeStatus", dataObj);
		return jsonObject.toString();
	}
	
	private String getUserLanguage(String userID) {
		String lang = "en_US";
		try
		{
			Criteria criteria = new Criteria(new Column("USERWEBCLIENTSTATEPROPS","USERID"),userID , 0);
			DataObject obj = DataAccess.get("USERWEBCLIENTSTATEPROPS", criteria);
			if (obj != null) {
				Row row = obj.getRow("USERWEBCLIENTSTATEPROPS");
				lang =  (String)row.get("LANGUAGE");
			} 		
		}
		catch (Exception ex)
		{
			LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.getUserLanguage() :: Exception while getting the user language ", ex);
		}
		return lang;
	}
	
	private String getNMSResourceBundleValue(String key, String locale, int status, String probeName) {
		LOGGER.log(Level.INFO, "UpgradeManagerUtil.getNMSResourceBundleValue() :: key [ {0} ] locale [ {1} ]", new Object[] {key,locale});
		String value =key;
		// A null or empty key falls back to the status-derived key, so callers may pass a blank
		// original description.
		value = value == null || value.isEmpty() ? getNmsKey(status, probeName) : value;
		try {
			// Bundles are loaded lazily per locale and cached
			if(!resourceBundleMap.containsKey(locale))
			{
				String fileName = FileConstants.HTML_DIR + "EnglishToNative_"+ locale + ".properties";

				try (InputStream inputStream = new FileInputStream(new File(fileName).getAbsolutePath())) {
					resourceBundleMap.put(locale, new PropertyResourceBundle(inputStream));
				}
				catch(Exception e)
				{
					LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.getNMSResourceBundleValue() ::"
							+ " Exception while updating the resource bundle map ", e);
				}
			}
			// Throws MissingResourceException for an unknown key; value then stays as the key
			// itself.
			value = resourceBundleMap.get(locale).getString(value);
		} catch (MissingResourceException e) {
			LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.getNMSResourceBundleValue() :: The key {0} does not exist in I18N resource", value);
		}catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.getNMSResourceBundleValue() :: Exception while getting value for the key ", e);
		}
		LOGGER.log(Level.INFO, "UpgradeManagerUtil.getNMSResourceBundleValue() :: The I18Ned value to be sent is :: {0}", new Object[] { locale });
		return value;
	}
	
	public void sendStatusToUI(Properties serverProps, Properties probeStatus, long id) {
		try {
			LOGGER.log(Level.INFO, "Sending the status to UI serverProps [ {0} ] probeStatus [ {1} ] id [ {2} ]", new Object[] { serverProps, probeStatus, id } );
			// Nothing is sent when this server mode is not active or when running as a probe; the
			// call then only logs.
			if(isServerActive(getCurrentServerMode()) && !NmsUtil.isProbe) {
				// An id of -2, or props without STATUS, skips per-user localization and broadcasts
				// the given probeStatus unchanged to every connected session.
				if(serverProps != null  && id != -2 && serverProps.containsKey("STATUS")) {
					// Each session gets the description localized to its user's language
					for(Session session: PNSProvider.getAllSessions().values()) {
						// Each session works on its own copies so one user's localized DESCRIPTION
						// never leaks into the props sent to the next session.
						Properties updatedServerProps = new Properties();
						updatedServerProps.putAll(serverProps);
						Properties updatedProbeStatus = new Properties();
						updatedProbeStatus.putAll(probeStatus);
						HttpSession httpSession = (HttpSession)session.getUserProperties().get("httpSession");
			            String sessionUserId = (String)httpSession.getAttribute("userId");
			            String sessionUserLocale = getUserLanguage(sessionUserId);
			            String originalDescription = getString(updatedServerProps.get("ORIGINALDESCRIPTION"));
			            int status = getInt(updatedServerProps.get("STATUS"));
			            String probeName = getString(updatedServerProps.get("PROBENAME"));
			            // An empty or null ORIGINALDESCRIPTION is replaced by the key from
			            // getNmsKey(status, probeName) before lookup; a key missing from the
			            // bundle is returned unchanged, so the raw key reaches the UI.
			            String description = getNMSResourceBundleValue(originalDescription,sessionUserLocale, status, probeName);
			            updatedServerProps.put("DESCRIPTION", description);
			            // Passes false for the locale to getClient only when the user's language
			            // is null or empty, in which case "en_US" is used instead.
			            updatedProbeStatus.put(id, getClient(updatedServerProps, sessionUserLocale != null && !sessionUserLocale.isEmpty() ? sessionUserLocale : "en_US", true));
			            String jsonObjectString = getJsonObjectString(updatedProbeStatus);
						LOGGER.log(Level.INFO, "Sending the status to session client via websocket [ {0} ] sessionUserLocale [ {1} ]", new Object[] { jsonObjectString, sessionUserLocale });
			            PNSProvider.sendToSession(session, jsonObjectString);
					}
				}else {
					String jsonObjectString = getJsonObjectString(probeStatus);
				    LOGGER.log(Level.INFO, "Sending the status to client via websocket [ {0} ]", jsonObjectString);
					PNSProvider.sendToAllConnectedSessions(jsonObjectString);
				}
			}else
			{
				LOGGER.log(Level.SEVERE, "Either the current service is not active or request is from probe. Hence not going to send status to webclient");
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while sending the status to client via websocket ",e);
		}
	}
	
	/**
	 * Next ID is MAX(ID) + 1, e.g. rows 1..7 give 8; an empty table or a failed query gives 1. Two
	 * concurrent callers can read the same maximum.
	 */
	private int getFOUpgradeTaskUniqueID() {
		int id = 0;
		String sql = "SELECT MAX(ID) AS MaxId FROM FOUpgradeTaskDetails;";
		try (PreparedStatement ps = NmsUtil.relapi.getConnection().prepareStatement(sql); ResultSet resultSet = ps.executeQuery()){
			if(resultSet.next()) {
				id = resultSet.getInt("MaxId");
			}
		}catch(Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while fetching previous unique id from FOUpgradeTaskDetails ",e);
		}									
		id = id + 1;
		LOGGER.log(Level.INFO, "Sending the unique ID as [ {0} ]",id);
		return id;
	}

	
	private void sendRequestToPeerServer(String params) {
		boolean isFosService = isFosService();
		boolean isServiceDown = false;
		try {
			if(NmsUtil.isProbe) {
				updateFailoverPropertiesCache();
				// Only a probe checks the peer's SERVERSTATUS; elsewhere isServiceDown stays false
				// and the request is queued whenever FOS is on.
				isServiceDown = getString(getFosServerProperties(getCurrentServerId(), getPeerServerMode()).get("SERVERSTATUS")).equals("DOWN");
			}
		}catch(Exception e) {
			LOGGER.log(Level.SEVERE, "UpgradeManagerUtil.sendRequestToPeerServer() :: Exception occurred while checking peer server down status ", e);
		}
		LOGGER.log(Level.INFO, "Going to send request to peer server :: fosDetails [ {0} ] toServerType [ {1} ] params [ {2} ] isServiceDown [ {3} ]",  new Object[] {isFosService, getPeerServerMode(), params, isServiceDown});
		// Requests are not sent directly; they are queued as rows in FOUpgradeTaskDetails, tagged
		// with the peer's server mode, for the peer's listener to pick up.
		if(isFosService && !isServiceDown) {
			try {
				String sql = "INSERT INTO FOUpgradeTaskDetails (ID, REQUESTTIME, REQUESTPARAMS, REQUESTTO) VALUES (?, ?, ?, ?);";
				try(PreparedStatement statement = NmsUtil.relapi.getConnection().prepareStatement(sql);){
					statement.setInt(1, getFOUpgradeTaskUniqueID());
					statement.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
					statement.setString(3, params);
					statement.setString(4, getPeerServerMode());
					statement.executeUpdate();
				} catch(Exception e) {
					LOGGER.log(Level.SEVERE, "Exception while sending the status to active server ", e);
				}
			}catch(Exception e) {
				LOGGER.log(Level.SEVERE, "Exception occurred while sending the request to peer server ", e);
			}
		}		
	}

	
	public void setStopFosListener() {
		LOGGER.log(Level.INFO, "Going to stop the fos listener as the server has been started completely");
		stopFosListener.set(true);
	}
	
	/**
	 * Rows are handled oldest first by REQUESTTIME and each is deleted only after
	 * doFOSUpgradeAction returns, so a failure mid-loop leaves the rest to be retried on the next
	 * poll.
	 */
	public void fosUpgradeTaskListener() {
		// Polls the task table for requests addressed to this server mode until stopped
		new Thread(new Runnable() {

			@Override
			public void run() {
				LOGGER.log(Level.INFO, "Initializing the fos smart upgrade listener for current server mode [ {0} ]", getCurrentServerMode());
				try {

					// Requires stopFosListener to be set before this starts; setStopFosListener
					// ends the loop after the current sleep.
					while (!stopFosListener.get()) {
						ResultSet rs = null;
						try {
							String sql = "SELECT * FROM FOUpgradeTaskDetails WHERE REQUESTTO = ? ORDER BY REQUESTTIME ASC";
							try (PreparedStatement stmt = NmsUtil.relapi.getConnection().prepareStatement(sql)) {
								stmt.setString(1, getCurrentServerMode());
								rs = stmt.executeQuery();
								while (rs.next()) {
									String requestParams = rs.getString("REQUESTPARAMS");
									long id = rs.getLong("ID");
									doFOSUpgradeAction(stringToProperties(requestParams), id);
									LOGGER.log(Level.INFO, "deleting the action performed id [ {0} ]", deleteRecord(id));
								}
							}
						} catch (Exception e) {
							LOGGER.log(Level.SEVERE,"Exception occurred while performing failover smart update actions ", e);
						} finally {
							try {
								if (rs != null) {
									rs.close();
								}
							} catch (Exception e) {
								LOGGER.log(Level.SEVERE, "Exception occurred while closing the result set", e);
							}
						}
						try {
							// Poll interval in seconds from fos.upgrade.listener.pooling.time,
							// default 5, so 5000 ms; a non-numeric value is caught and the loop
							// polls again without sleeping.
							Thread.sleep(Integer.parseInt(System.getProperty("fos.upgrade.listener.pooling.time","5")) * 1000L);
						} catch (Exception e) {
							LOGGER.log(Level.SEVERE, "Exception occurred while performing thread sleep", e);
						}
					}
				} catch (Exception e) {
					LOGGER.log(Level.SEVERE, "Exception occurred while listening for fos upgrade status", e);
				}
			}
		}).start();
	}
    
    private boolean deleteRecord(long idToDelete) {
    	    LOGGER.log(Level.INFO, "Going to delete the record ID [ {0} ]",idToDelete);
    	    String sql = "DELETE FROM FOUpgradeTaskDetails WHERE ID = ?";

    	    try (PreparedStatement stmt = NmsUtil.relapi.getConnection().prepareStatement(sql)) {
    	        stmt.setLong(1, idToDelete);
    	        int rowsAffected = stmt.executeUpdate();
    	        return rowsAffected > 0;
    	    } catch (Exception e) {
    	    	LOGGER.log(Level.SEVERE, "Exception occurred while deleting the action performed ID ", e);
    	        return false;
    	    }
    }
    
    /**
     * Rows with PROBEID -1 are excluded. With no matching rows the aggregate is SQL NULL, which
     * reads as 0 rather than the -1 default; -1 is returned only when the query fails.
     */
    public int getProbeBuild(boolean isMax) {
        int probeBuildNumber = -1;
        
        String condition ="MIN";
        String query = "";
        
        if (isMax) { 
        	condition ="MAX";
        }
        
        // condition is only ever "MIN" or "MAX", so no caller input reaches the SQL text.
        query = "SELECT " + condition + "(BUILD_NUMBER) AS build_number FROM " + "EEUpgradeDetails" + " where PROBEID != -1;";

        try (PreparedStatement ps = NmsUtil.relapi.getConnection().prepareStatement(query); ) {
        	try (ResultSet rs = ps.executeQuery();) {
        		if (rs.next()) {
        			probeBuildNumber = (int) rs.getLong("build_number");
        		}
        	}
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while getting probe build number", e);
        }
        LOGGER.log(Level.INFO, "Returning the probe build number [ {0} ]",probeBuildNumber);
        return probeBuildNumber;
    }
    
    private String getDescriptionForDownloadStop(String probeName, boolean isRequestFromWebSocket, String locale) {
    	String hostName = "";
    	String ppmName = "";
    	String path="";
    	try {
    		PPMProvider centralPPMHandler= (PPMProvider) PPMProvider.probeHandlers.get(OpmeeHandler.getInstance().getProbeIDForProbeName(probeName));
    		path=centralPPMHandler.getDownloadPath();
        	ppmName = getStoredPPMProps().getProperty("PPM_NAME", "");
        	String query = "SELECT HOSTNAME FROM EEUPGRADEDETAILS WHERE STATUS = ? AND PROBENAME = ?";
        	try(PreparedStatement ps = NmsUtil.relapi.getConnection().prepareStatement(query)){
        		// 1300 is the status whose row supplies the host name for the manual placement
        		// message.
        		ps.setInt(1, 1300);
        		ps.setString(2, probeName);
        		try(ResultSet rs = ps.executeQuery()){
        			if(rs.next()) {
        				hostName = rs.getString("HOSTNAME");
        			}
        		}
        	}
    	}catch(Exception e) {
    		LOGGER.log(Level.SEVERE, "Exception occurred while getting the download stop description ", e);
    	}
    	String message = NmsUtil.GetString("webclient.upgrade.manager.manual.ppm.file.placement"); 
    	// The localized text is used only for websocket requests with a non-empty locale;
    	// otherwise the server's default string is formatted.
    	if (isRequestFromWebSocket && locale!=null && !locale.isEmpty()) {
    		 message = getNMSResourceBundleValue("webclient.upgrade.manager.manual.ppm.file.placement", locale,1300,"" );
    	}
    	
    		// Fills {0} with the PPM name, {1} with the download path and {2} with the host name;
    		// each stays empty if its lookup failed.
    		message = MessageFormat.format(message, ppmName, path, hostName);
    	
    	LOGGER.log(Level.INFO, "The constructed ppm download message is [ {0} ]",message);
    	return message;
    }
    
    public String getDescription(int status, String probeName) {
		LOGGER.log(Level.INFO, "Going to get description for status [ {0} ] probeName [ {1} ]", new Object[] { status, probeName });
		String desc = "";
		// The built path and File object are not used in the returned description.
		String failedLogLoc = FileConstants.SUPPORT_DIR + File.separator + probeName + "_failed.zip";
		new File(failedLogLoc);
		desc = NmsUtil.GetString(getNmsKey(status, probeName));
		return desc;
	}

}
