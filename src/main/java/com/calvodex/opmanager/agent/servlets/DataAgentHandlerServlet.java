/*
 * Entry point for agent data requests: it authenticates the agent, refreshes its last-contact
 * time, wakes the waiting availability thread and hands the request to AgentRequestHandler.
 */
package com.calvodex.opmanager.agent.servlets;

import com.calvodex.opmanager.agent.AgentAvailabilityHandler;
import com.calvodex.opmanager.agent.AgentConstants;
import com.calvodex.opmanager.agent.AgentRequestHandler;
import com.calvodex.opmanager.agent.logger.AgentLogger;
import com.calvodex.opmanager.agent.utils.AgentUtil;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DataAgentHandlerServlet extends HttpServlet {
	public void doPost(HttpServletRequest req, HttpServletResponse res) throws IOException, ServletException {
		// The request encoding has to be set before the first getParameter call, or the parameters
		// are decoded with the default charset.
		req.setCharacterEncoding("UTF-16LE");
		res.setCharacterEncoding("UTF-16LE");
		String agentKey = req.getParameter("agentKey");
		String action = req.getParameter("action");
		String sessionId = null;
		AgentLogger.printLog(3, " Inside DataAgentHandlerServlet: Agent Key = "+agentKey);
		AgentRequestHandler.incrementReqCount();
		boolean isBypassReq=false;
		try{
			// The lookup order depends on action: without it the session helper is tried first
			// with the AGENTCOMKEY header as the fallback, and with it the header comes first.
			if(action == null){
				// An AGENT_UPGRADE operation for a key that isAuthBypassNeeded accepts skips the
				// session check below.
				isBypassReq = (("AGENT_UPGRADE".equals(req.getParameter("operation"))) && (AgentUtil.isAuthBypassNeeded(agentKey)));
				sessionId = AgentUtil.getAgentSessionId(req);
				if(sessionId == null || "".equals(sessionId))
					sessionId = req.getHeader("AGENTCOMKEY");
			}
			else{
				sessionId = req.getHeader("AGENTCOMKEY");
				if(sessionId == null)
					sessionId = AgentUtil.getAgentSessionId(req);
			}

			if(isBypassReq || (sessionId != null && !"".equals(sessionId) && agentKey != null && !"".equals(agentKey) && AgentUtil.checkIfSessionIdExists(sessionId, agentKey))){
				AgentAvailabilityHandler.agentVsTimeMap.put(agentKey, String.valueOf(System.currentTimeMillis()));
				if(AgentAvailabilityHandler.currentStatus == AgentConstants.THREAD_WAITING) {
					synchronized (AgentAvailabilityHandler.waitForUpdate) {
						AgentAvailabilityHandler.waitForUpdate.notifyAll();
					}
				}
				AgentRequestHandler.getInstance().handleRequest(req,res);
			}else
				AgentUtil.sendUnAuthorizedErrResponse(res);
		}catch(Exception ex){
			ex.printStackTrace();
			// The original exception is kept as the cause of the ServletException.
			throw new ServletException(ex);
		}
	}
}
