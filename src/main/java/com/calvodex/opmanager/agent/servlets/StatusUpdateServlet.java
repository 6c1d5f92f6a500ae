/*
 * Handles status reports that agents POST, rejecting any request whose session id or agent key
 * fails the checks. For an accepted request it first records the agent's last-contact time, then
 * passes the reported status on. When the service is this agent and the status is UNINSTALL, it
 * also stops managing the agent's device and removes the agent's stored details.
 */
package com.calvodex.opmanager.agent.servlets;

import com.adventnet.me.opmanager.server.api.APIUtil;
import com.calvodex.opmanager.agent.AgentAvailabilityHandler;
import com.calvodex.opmanager.agent.AgentRequestHandler;
import com.calvodex.opmanager.agent.AgentStatusHandler;
import com.calvodex.opmanager.agent.logger.AgentLogger;
import com.calvodex.opmanager.agent.utils.AgentDetailsUtil;
import com.calvodex.opmanager.agent.utils.AgentUtil;
import com.me.opmanager.server.cache.DeviceCacheHandler;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class StatusUpdateServlet extends HttpServlet{

	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException{
		handle(request,response);
	}

	public void handle(HttpServletRequest request,HttpServletResponse response) throws IOException, ServletException{
		String agentKey = request.getParameter("agentKey");
		AgentLogger.printLog(3, "Inside StatusUpdateServlet call.. AgentKey:-"+agentKey);
		// The request is counted before authentication, so rejected calls are counted too.
		AgentRequestHandler.incrementReqCount();

		String sessionId = AgentUtil.getAgentSessionId(request);
		// Rejects a null or empty session id, a null or empty key, the key OPMAGENT in any letter
		// case, or a session id not known for this key.
		if(sessionId==null || "".equals(sessionId) || (agentKey==null || "".equals(agentKey) || agentKey.equalsIgnoreCase("OPMAGENT")) || !AgentUtil.checkIfSessionIdExists(sessionId,agentKey)){
			AgentUtil.sendUnAuthorizedErrResponse(response);
			return;
		}

		String status = "";

		try {
			// The time is stored as a millisecond string before the service name is checked, so
			// reports for other services still refresh it.
			AgentAvailabilityHandler.agentVsTimeMap.put(agentKey,String.valueOf(System.currentTimeMillis()));
			status = request.getParameter("agentStatus");
			AgentLogger.printLog(4, "StatusUpdateServlet : Agent status = "+status);
			String serviceName = request.getParameter("serviceName");
			// A missing service name counts as this agent; any other name, compared ignoring case,
			// skips the status update.
			if( serviceName == null || (serviceName.equalsIgnoreCase("CalvoDex OpManager Agent")) ){
				AgentStatusHandler.updateAgentStatus(agentKey,status);

				if(status.equals("UNINSTALL")){
					String moName = AgentDetailsUtil.getDeviceNameForAgentKey(agentKey);
					if(moName != null){
						// The device is set unmanaged only when it is in the device cache; the
						// agent details are deleted even without a device name.
						if(DeviceCacheHandler.getInstance().getDevice(moName) != null){
							APIUtil.getInstance().setManaged(null,moName,"Device",false);
						}
					}
					AgentDetailsUtil.deleteAgentDetails(agentKey);
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			// Any exception from these steps is printed and rethrown as a ServletException.
			throw new ServletException();
		}

	}
}
