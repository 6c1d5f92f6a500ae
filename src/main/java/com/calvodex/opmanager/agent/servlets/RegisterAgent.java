/*
 * Handles agent registration and upgrade negotiation. doPost authenticates the caller, then asks
 * RegisterAgentImpl whether an upgrade is restricted, not required or required, and fills a
 * Properties reply for that outcome. Every path past authentication, including an exception, ends
 * by adding AGENT_KEY and TIMEDIFF and flushing the reply through AgentUtil.
 */
package com.calvodex.opmanager.agent.servlets;

import com.adventnet.management.log.LogMgr;
import com.adventnet.management.log.LogUser;
import com.adventnet.me.itom.plugin.PluginFrameworkUtil;
import com.adventnet.me.opmanager.networkpath.server.NetworkPathConstants;
import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.calvodex.opmanager.agent.AgentAvailabilityHandler;
import com.calvodex.opmanager.agent.AgentConstants;
import com.calvodex.opmanager.agent.AgentMsiHandler;
import com.calvodex.opmanager.agent.AgentRemInstaller;
import com.calvodex.opmanager.agent.AgentRequestHandler;
import com.calvodex.opmanager.agent.AgentUpgradeHandler;
import com.calvodex.opmanager.agent.RegisterAgentImpl;
import com.calvodex.opmanager.agent.logger.AgentLogger;
import com.calvodex.opmanager.agent.utils.AgentUtil;

import java.io.IOException;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RegisterAgent extends HttpServlet {
	/**
	 * Logger for upgrade events, used for reupgrade and full-batch messages.
	 */
	private LogUser agentUpgradeLogger = LogMgr.getLogUser("AGENTUPGRADE");
	
	public void init() {
	}
	
	public void doPost(HttpServletRequest req, HttpServletResponse response) throws IOException, ServletException {
		String agentKey = req.getParameter("monagentKey");
		AgentLogger.printLog(4, "Inside RegisterAgent Call..AgentKey:-"+agentKey);
		AgentRequestHandler.incrementReqCount();
		String timeDiff = AgentUtil.calculateTimeDiff(req.getParameter("timeStamp"));
		String sessionId = AgentUtil.getAgentSessionId(req);
		// Missing parameters get only STATUS and errorCode headers, with no body and no TIMEDIFF.
		if(sessionId == null || "".equals(sessionId) || agentKey == null || "".equals(agentKey))
		{
			response.setHeader("STATUS", "failure");
			response.setHeader("errorCode", "Parameters are Invalid");
			return;
		}
		
		// The key OPMAGENT is checked against the shared AGENT communication key, while any other
		// key needs a stored session for that key.
		if(agentKey.equals("OPMAGENT")){
			if(!PluginFrameworkUtil.getInstance().getCommunicationKey("AGENT").equals(sessionId)){
				AgentUtil.sendUnAuthorizedErrResponse(response);
				return;
			}
		} else {
			if(!AgentUtil.checkIfSessionIdExists(sessionId, agentKey)){
				AgentUtil.sendUnAuthorizedErrResponse(response);
				return;
			}
		}

		Properties agentProps = AgentUtil.getInstance().getRequestParameters(req);
		
		Properties resProps = new Properties();
		try {
			APIDBUtil.getInstance().updateMETrackFeatureDetails("AgentMonitoring");
			String agentVersion = agentProps.getProperty("agentVersion", "");
			int upgradeResult = RegisterAgentImpl.getInstance().checkAgentUpgrade(agentProps);
			
			// A restricted upgrade tells the agent to terminate, and skips the contact-time and
			// version-cache updates below.
			if(upgradeResult == AgentConstants.AGENTUPGRADE_RESTRICTED) {
				resProps.setProperty("STATUS", "failure");
				resProps.setProperty("ERROR_CODE", "TERMINATE_AGENT");
				resProps.setProperty("INITIATE_AGENT_UPGRADE","FALSE");
			} else {
				// For OPMAGENT the agent is identified by its agentUniqueID parameter, otherwise
				// by its key; this id is what the contact-time map, the version cache and the
				// upgrade batch use.
				String agentId = agentKey.equals("OPMAGENT") ? agentProps.getProperty("agentUniqueID") : agentKey;
				AgentAvailabilityHandler.agentVsTimeMap.put(agentId, String.valueOf(System.currentTimeMillis()));
				RegisterAgentImpl.getInstance().addAgentVersionInCache(agentId,agentVersion);
				if(upgradeResult == AgentConstants.AGENTUPGRADE_NOTREQUIRED) {
					agentProps.put("CLIENTADDRESS", req.getRemoteAddr());
					agentProps.setProperty("timeDiff",timeDiff);
					Properties agentDetails = RegisterAgentImpl.getInstance().doRegister(agentProps); 
					// agentKey is replaced by the key doRegister returns, and that key is sent
					// back as AGENT_KEY.
					agentKey = agentDetails.getProperty("agentKey");
					try {
						// If encryption fails, sessionId keeps the value from the request, and
						// that value is still sent as AGENT_SESSIONID when doRegister returned a
						// sessionID.
						sessionId = AgentRemInstaller.getInstance().pocoEncryptString(agentDetails.getProperty("sessionID", ""));
					} catch (Exception jniEx) {
						AgentLogger.printErr(4, "[UPDATEMSI::] Error occured on enoding the string using Native code.", jniEx);
					}
					
					if((agentDetails.getProperty("isVirtualHost") != null) && (agentDetails.getProperty("isVirtualHost")).equals("true")) {
						resProps.setProperty("STATUS", "failure");
						resProps.setProperty("ERROR_CODE", "TERMINATE_AGENT");
						resProps.setProperty("INITIATE_AGENT_UPGRADE","FALSE");
					} else {
						// A returned key still equal to OPMAGENT, or empty, gets a RETRY reply
						// instead of success.
						if(agentKey.equals("OPMAGENT") || agentKey.equals("")) {
							resProps.setProperty("STATUS", "failure");
							resProps.setProperty("ERROR_CODE", "RETRY");
							resProps.setProperty("INITIATE_AGENT_UPGRADE","FALSE");
						} else {
							resProps.setProperty("STATUS", "success");
							resProps.setProperty("ERROR_CODE", "0");
							resProps.setProperty("INITIATE_AGENT_UPGRADE","FALSE");
							resProps.setProperty("MAX_NP_MONITOR_COUNT",String.valueOf(NetworkPathConstants.MAX_NP_PER_AGENT));
							resProps.setProperty("MAX_SCRIPT_MONITOR_COUNT",String.valueOf(AgentConstants.agent_MAX_SCRIPT_MONITOR_COUNT));
							try {
								resProps.setProperty("FILEOPM_CHECKSUM",AgentRemInstaller.getInstance().pocoEncryptString(AgentMsiHandler.getInstance().getExactFileChecksum("FileOPM.vbs")));
								resProps.setProperty("FOLDEROPM_CHECKSUM",AgentRemInstaller.getInstance().pocoEncryptString(AgentMsiHandler.getInstance().getExactFileChecksum("FolderOPM.vbs")));
								resProps.setProperty("TT_CS",AgentRemInstaller.getInstance().pocoEncryptString(AgentMsiHandler.getInstance().getExactFileChecksum("tracetcp.exe")));
							} catch (Exception jniEx) {
								AgentLogger.printErr(4, "[UPDATEMSI::] Error occured on enoding the string using Native code.", jniEx);
							}
							// The zip password is sent as FileID and then removed from
							// agentDetails.
							if (agentDetails.containsKey("zipPassword")) {
								resProps.setProperty("FileID", agentDetails.getProperty("zipPassword"));
								agentDetails.remove("zipPassword");
							}
							if(agentDetails.containsKey("sessionID")){
								resProps.setProperty("AGENT_SESSIONID", sessionId);
							}
						}
					}
				} else if(upgradeResult == AgentConstants.AGENTUPGRADE_REQUIRED) {
					// The agent id is removed from batchVec before checkForUpgrade runs; per the
					// log below, a false result means the upgrade batch is full and the agent is
					// told to retry.
					AgentUpgradeHandler.getInstance().batchVec.remove(agentId);
					boolean initiateUpgrade = AgentUpgradeHandler.getInstance().checkForUpgrade(agentId, true);
					if(initiateUpgrade) {
						resProps.setProperty("STATUS", "success");
						resProps.setProperty("ERROR_CODE", "0");
						resProps.setProperty("INITIATE_AGENT_UPGRADE","TRUE");
						if("OPMAGENT".equals(agentKey)) {
							agentUpgradeLogger.log("[ RegisterAgent ] :: Reupgrade Initiated for the Agent: "+agentId, 1);
							// agentKey takes the real agent id, so the reply's AGENT_KEY no longer
							// carries OPMAGENT.
							agentKey = agentId;
							try {
								resProps.setProperty("FILEOPM_CHECKSUM",AgentRemInstaller.getInstance().pocoEncryptString(AgentMsiHandler.getInstance().getExactFileChecksum("FileOPM.vbs")));
								resProps.setProperty("FOLDEROPM_CHECKSUM",AgentRemInstaller.getInstance().pocoEncryptString(AgentMsiHandler.getInstance().getExactFileChecksum("FolderOPM.vbs")));
							} catch (Exception jniEx) {
								AgentLogger.printErr(4, "[UPDATEMSI::] Error occured on enoding the string using Native code.", jniEx);
							}
							Properties props = RegisterAgentImpl.getInstance().getPropsForReupgrade(agentId);
							if(props.containsKey("sessionID")){
								resProps.setProperty("AGENT_SESSIONID", props.getProperty("sessionID"));
							}
							if(props.containsKey("zipPassword")){
								resProps.setProperty("FileID", props.getProperty("zipPassword"));
							}
						} 
					} else {
						agentUpgradeLogger.log("[ RegisterAgent ] :: Upgrade Vector full. Hence dropping the request for Agent : "+agentKey, 1);
						resProps.setProperty("STATUS", "failure");
						resProps.setProperty("ERROR_CODE", "RETRY");
						resProps.setProperty("INITIATE_AGENT_UPGRADE","FALSE");
					}
				}
			}
		}
		catch(Exception e) {
			// Any exception becomes a RETRY reply rather than an HTTP error, and fields set before
			// the failure stay in resProps.
			resProps.setProperty("STATUS", "failure");
			resProps.setProperty("ERROR_CODE", "RETRY");
			resProps.setProperty("INITIATE_AGENT_UPGRADE","FALSE");
			e.printStackTrace();
		}
		// These fields are added after the outcome-specific ones on every path past
		// authentication.
		resProps.setProperty("AGENT_KEY", agentKey);
		resProps.setProperty("TIMEDIFF", timeDiff);
		AgentUtil.getInstance().flushResponse(response,resProps);
	}
}
