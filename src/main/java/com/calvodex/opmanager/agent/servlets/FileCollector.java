/*
 * Accepts file uploads from authenticated agents and passes them, with the agent key and file
 * name, to AgentDataHandler.persistData.
 */
package com.calvodex.opmanager.agent.servlets;

import com.calvodex.opmanager.agent.AgentDataHandler;
import com.calvodex.opmanager.agent.AgentRequestHandler;
import com.calvodex.opmanager.agent.logger.AgentLogger;
import com.calvodex.opmanager.agent.utils.AgentUtil;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class FileCollector extends HttpServlet {
	
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException,ServletException {
		handle(request, response);
	}
		
	public void handle(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		String fileName = request.getParameter("FILENAME");
		String agentKey = request.getParameter("AGENTKEY");
		String sessionId = null;
		AgentLogger.printLog(3, "Inside FileCollector call.. AgentKey:-"+agentKey);
		AgentRequestHandler.incrementReqCount();
		// Without FILENAME the session id comes from the helper. With it, the name must end in
		// .zip and contain no ../ or ..\ sequence, otherwise the answer is 403; the id is then
		// read from the AGENTCOMKEY header.
		if(fileName == null) {
			sessionId = AgentUtil.getAgentSessionId(request);
		}else{
			if((fileName.indexOf("..\\") != -1) || (fileName.indexOf("../") != -1) || !(fileName.endsWith(".zip"))){
				response.sendError(HttpServletResponse.SC_FORBIDDEN,"FILENAME is not a valid one");
				return;
			}
			sessionId = request.getHeader("AGENTCOMKEY");
		}
		// Authentication runs before persistData, so an unauthorized request never reaches the
		// data handler.
		if(sessionId != null && !"".equals(sessionId) && agentKey != null && !"".equals(agentKey) && AgentUtil.checkIfSessionIdExists(sessionId, agentKey))
		{
			AgentDataHandler.getInstance().persistData(Boolean.TRUE, agentKey, fileName, request,response);
		}
		else {
			AgentUtil.sendUnAuthorizedErrResponse(response);
		}
	}
}
