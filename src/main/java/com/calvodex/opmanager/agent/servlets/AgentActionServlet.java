/*
 * Receives file-content alerts that a monitoring agent reports over POST and turns them into alarm
 * events. handle checks the agent's session id against its key, records the agent's last contact
 * time and wakes the availability thread if it is waiting. Only the triggerFileMonitoringAlert
 * operation goes further. That path maps the agent key to a device and skips unsupported editions
 * and suppressed or inactive devices. It then reads the monitor's match string, message template,
 * threshold, name and file path from the database, adds an event whose text comes from a resource
 * string or customizeMessage, updates the monitor's stored status and answers SUCCESS or FAILED.
 */
package com.calvodex.opmanager.agent.servlets;

import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.filefolder.FileMonitorDBUtil;
import com.adventnet.me.opmanager.server.util.OpmDataUtil;
import com.adventnet.me.opmanager.server.util.SuppressAlarmDBUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.nms.eventdb.Event;
import com.adventnet.nms.eventdb.EventAPI;
import com.adventnet.nms.util.NmsUtil;
import com.calvodex.opmanager.agent.AgentAvailabilityHandler;
import com.calvodex.opmanager.agent.AgentConstants;
import com.calvodex.opmanager.agent.AgentRequestHandler;
import com.calvodex.opmanager.agent.logger.AgentLogger;
import com.calvodex.opmanager.agent.utils.AgentDetailsUtil;
import com.calvodex.opmanager.agent.utils.AgentUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AgentActionServlet extends HttpServlet {
	
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		handle(request,response);
	}
	
	/**
	 * Shared entry point for doPost. An unauthenticated request gets only the unauthorized error
	 * response; an authenticated request with any other operation stops after the contact-time
	 * update and gets no response body.
	 */
	public void handle(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		String agentKey = request.getParameter("agentKey");
		AgentLogger.printLog(3, "Inside AgentActionServlet call.. AgentKey:-"+agentKey);
		AgentRequestHandler.incrementReqCount();
		String sessionId = AgentUtil.getAgentSessionId(request);
		// All four conditions must hold, and checkIfSessionIdExists runs last, so a missing or
		// empty key or session never reaches the lookup.
		if(sessionId != null && !"".equals(sessionId) && agentKey != null && !"".equals(agentKey) && AgentUtil.checkIfSessionIdExists(sessionId, agentKey))
		{
			String deviceName = "";
			PrintWriter out = null;
			ResultSet rs = null;
			ResultSet rsfile = null;
			
			try {
				//Record the agent's last contact time in the agent availability map
				AgentAvailabilityHandler.agentVsTimeMap.put(agentKey, String.valueOf(System.currentTimeMillis()));
				// notifyAll has to run while holding the monitor of waitForUpdate, or it throws
				// IllegalMonitorStateException; the wake-up is sent only when the thread reports
				// THREAD_WAITING.
				if(AgentAvailabilityHandler.currentStatus == AgentConstants.THREAD_WAITING) {
					synchronized (AgentAvailabilityHandler.waitForUpdate) {
						AgentAvailabilityHandler.waitForUpdate.notifyAll();
					}
				}
				String operation = request.getParameter("operation");
				// Any other operation value, or none at all, ends the request here without raising
				// an alarm.
				if(operation == null || !operation.equals("triggerFileMonitoringAlert")) {
					return;
				}
				try {
					deviceName = AgentDetailsUtil.getDeviceNameForAgentKey(agentKey);
					// When no device is mapped, the request only logs and returns, with no
					// response written.
					if(deviceName == null || deviceName.equals("")) {
						AgentLogger.printLog(4, "[AgentActionServlet:-] Agent-Device Mapping problem, Unbale to deviceMoName for AgentKey:"+agentKey);
						return;
					}

					OpManagerObject mObj = APIUtil.getInstance().getMO(deviceName);
					// The Lite edition skips every device, while the Standard edition skips only
					// devices whose agent type is MON-AGENT.
					if (NmsUtil.isOPMLiteEdition || (NmsUtil.isOPMStandardEdition && (mObj.getAgentType() != null) && (mObj.getAgentType().equals("MON-AGENT")))) {
						AgentLogger.printLog(4, "[AgentActionServlet:-] Log File Monitoring is not supported for LiteEdition and Standard Edition (Agent Monitoring devices) deviceName:"+deviceName);
						return;
					}

					boolean isAlarmSuppressed = SuppressAlarmDBUtil.isDeviceInSuppressionState(deviceName, "Devices");
					if (mObj != null) {
						int statusOfmObj = mObj.getStatus();
						int stateOfmObj = mObj.getState();
						// An event is raised only when the status is not 7, the state is not 2 and
						// the device is not in alarm suppression; otherwise nothing is written
						// back.
						if ((statusOfmObj != 7) && (!isAlarmSuppressed) && (stateOfmObj != 2)) {
							String monitorId = request.getParameter("monitorId");
						    String messFromAgent = request.getParameter("message");
							EventAPI eApi = (EventAPI) NmsUtil.getAPI("EventAPI");
							Properties ac = new Properties();
							// A message of -2 marks the UP case, and every other message marks
							// DOWN; for monitorId 42 the codes are FileMonitor_FileContains_UP_42
							// and FileMonitor_FileContains_DOWN_42, while the entity set below is
							// FileMonitor_FileContains_42 in both cases.
							if (messFromAgent != null && messFromAgent.equals("-2")) {
								ac.put("ALARMCODE", "FileMonitor_FileContains_UP_" + request.getParameter("monitorId"));
							} else {
							ac.put("ALARMCODE", "FileMonitor_FileContains_DOWN_" + request.getParameter("monitorId"));
							}
							ac.put("EVENTTYPE", "FileMonitor Alarm");
							Event evt = new Event();
							evt.setCategory(mObj.getCategory());
							evt.setEntity("FileMonitor_FileContains_" + request.getParameter("monitorId"));
							if (messFromAgent != null && messFromAgent.equals("-2")) {
								evt.setSeverity(Integer.parseInt("5"));
							} else {
								// Integer.parseInt throws when alarmSeverity is missing or not
								// numeric, and the outer catch turns that into FAILED.
								evt.setSeverity(Integer.parseInt(request.getParameter("alarmSeverity")));
							}
							evt.setSource(mObj.getName());
							evt.setProperties(ac);
							// Long.parseLong converts monitorId before it is joined into the SQL,
							// so an id that is not numeric throws and ends in FAILED instead of
							// running the query.
							String queryforFileAssId = "select STRINGVALUE, MESSAGE, FAILURETHRESHOLD from FILECONTAINSVALUES, FILECONTAINSASSOCIATION where FILECONTAINSVALUES.FILECONTAINSID=FILECONTAINSASSOCIATION.FILEASSOCIATIONID and FILECONTAINSASSOCIATION.COMMONPOLLID="+Long.parseLong(monitorId);
							rs = NmsUtil.relapi.query(queryforFileAssId);
							String stringValue = null;
							String message = null;
							String thresholdvalue = null;
							// Only the first row is read; when there is none, the match string,
							// message and threshold stay null.
							if (rs.next()) {
								stringValue = rs.getString("STRINGVALUE");
								message = rs.getString("MESSAGE");
								thresholdvalue = rs.getString("FAILURETHRESHOLD");
							}	

							// By default the current value is the configured match string in
							// single quotes, for example 'ERROR', or 'null' when no row matched;
							// the agent codes -1, -2 and -6 replace it.
							String currVal = "'"+ stringValue + "'";
							AgentLogger.printLog(3, "Inside AgentActionServlet: messFromAgent: = " + messFromAgent);
							if (messFromAgent != null && messFromAgent.equals("-1")) {
								currVal = "-1";
							} else if (messFromAgent != null && messFromAgent.equals("-2")) {
								currVal = "-2";
							} else if (messFromAgent != null && messFromAgent.equals("-6")) {
								currVal = "-6";
							}
							String queryforFileName = "select monitorName,filepath from filemonitors where filemonitorid="+Long.parseLong(monitorId);
							rsfile = NmsUtil.relapi.query(queryforFileName);
							String monitorName = null;
							String filePath = null;
							if (rsfile.next()) {
								monitorName = rsfile.getString("monitorName");
								filePath = rsfile.getString("filepath");
							}	
							String eventMessage = null;

							// Each agent code picks its own resource string, and each one is
							// formatted with the file path as {0} and the monitor name as {1}.
							if (currVal.equals("-1")) {
								eventMessage = MessageFormat.format(NmsUtil.GetString("webclient.agent.unabletofindfile.logfilemonitor"), filePath, monitorName);

							} else if (currVal.equals("-2")) {
								eventMessage = MessageFormat.format(NmsUtil.GetString("webclient.agent.fileavailable.logfilemonitor"), filePath, monitorName);
								
							} else if (currVal.equals("-6")) {
								// Invalid Regular expression.
								eventMessage = MessageFormat.format(NmsUtil.GetString("webclient.agent.regexfail.logfilemonitor"), filePath, monitorName);

							} else if (APIUtil.getInstance().isNumber(messFromAgent)) {
								// A numeric agent message fills the $STRINGCOUNT placeholder; a
								// message that is not numeric falls back to -1 there.
								eventMessage = customizeMessage(message, monitorName, currVal, thresholdvalue, "", messFromAgent);
							} else {
								eventMessage = customizeMessage(message, monitorName, currVal, thresholdvalue, "", "-1");
							}
							
							// Concatenating with an empty string turns a null message into the
							// text null rather than passing null to the event.
							evt.setText(""+eventMessage);
							
							evt.setTime(System.currentTimeMillis());
							eApi.addEvent(evt);
							// The stored status follows the event severity: 5 for the -2 case,
							// otherwise the severity the agent sent.
							if(currVal.equals("-2")){
								FileMonitorDBUtil.getInstance().updateFileMonitorStatus(Long.parseLong(monitorId), "FileContains", 5, 1, 0) ;	
							} else {
							FileMonitorDBUtil.getInstance().updateFileMonitorStatus(Long.parseLong(monitorId), "FileContains", Integer.parseInt(request.getParameter("alarmSeverity")), 1, 0) ;
							}
							// SUCCESS is written only after the event and the status update both
							// succeed; the finally block then closes the writer and both result
							// sets.
							try {
								out = response.getWriter();
								out.println("SUCCESS");
							} catch (Exception e) {
								e.printStackTrace();
								throw new ServletException();
							} finally {
								out.flush();
								out.close();
								rs.close();
								rsfile.close();
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					// Any failure in the alert path answers FAILED and closes only the writer and
					// result sets that were already opened.
					try {
						out = response.getWriter();
						out.println("FAILED");
					} catch (Exception e1) {
						e1.printStackTrace();
						throw new ServletException();
					} finally {
						if (out != null) {
							out.flush();
							out.close();
						}
						if (rs != null) {
							rs.close();
						}
						if (rsfile != null) {
							rsfile.close();
						}
					}
					return;
				}
			} catch (Exception e) {
			e.printStackTrace();
			// A failure outside the alert path, such as in the contact-time update, surfaces as a
			// ServletException with no cause attached.
			throw new ServletException();	
			}
		}
		else {
			AgentUtil.sendUnAuthorizedErrResponse(response);
		}
	}
		
	/**
	 * Replaces each placeholder in turn, with its name written using an escaped dollar sign;
	 * $UNITS is always removed because handle passes an empty string. Text inserted by an earlier
	 * step is scanned by the later ones. It returns null only when currVal is null, which handle
	 * never passes.
	 */
	private String customizeMessage(String message, String monitorName, String currVal, String threshVal, String units, String count) {
               if (currVal != null) {
                       OpmDataUtil graphUtil = OpmDataUtil.getInstance();
                       String newMessage = graphUtil.findAndReplaceAll(message,"\\$MONITOR",monitorName);
                       newMessage = graphUtil.findAndReplaceAll(newMessage, "\\$CURRENTVALUE", currVal);
                       newMessage = graphUtil.findAndReplaceAll(newMessage, "\\$STRINGCOUNT", count);
                       newMessage = graphUtil.findAndReplaceAll(newMessage, "\\$THRESHOLDVALUE",threshVal);
                       newMessage = graphUtil.findAndReplaceAll(newMessage, "\\$UNITS",units);
                       newMessage = graphUtil.findAndReplaceAll(newMessage, "\\$MODIFIEDTIME",threshVal);
                       return newMessage;
               } else {
                       return null;
               }
	}
}
