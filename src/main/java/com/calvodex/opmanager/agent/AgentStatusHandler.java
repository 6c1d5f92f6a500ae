/*
 * Runs a background loop that decides, from how recently each agent last reported, whether it is
 * communicating, and applies status changes. The constructor fixes the silence threshold period in
 * seconds from configuration. After a one-time 8-minute delay, run wakes every minute and reads
 * agent devices from AgentDetailsUtil. For each one it prefers the contact time cached in
 * AgentAvailabilityHandler.agentVsTimeMap, and starts a thread calling updateAgentStatus when the
 * derived severity differs from the stored STATUS. updateAgentStatus turns a status word into a
 * severity and agent object state, saves the state, and may trigger a device status poll and post
 * an AGENT_UP or AGENT_DOWN event. shutDown stops the loop and drops the singleton.
 */
package com.calvodex.opmanager.agent;

import com.adventnet.me.itom.framework.concurrent.ITOMThread;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.util.SuppressAlarmDBUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.nms.alertdb.AlertAPI;
import com.adventnet.nms.eventdb.Event;
import com.adventnet.nms.eventdb.EventAPI;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.calvodex.opmanager.agent.logger.AgentLogger;
import com.calvodex.opmanager.agent.utils.AgentDetailsUtil;
import com.calvodex.opmanager.agent.utils.AgentUtil;

import java.util.Date;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

public class AgentStatusHandler implements Runnable{

	private static AgentStatusHandler handler = null;
	/**
	 * Silence threshold in seconds: a base of 360, multiplied by AGENT_CONNECTIONLOSS_RETRY_COUNT
	 * in the constructor. For example, a retry count of "3" gives 1080.
	 */
	private long period = ( 6 * 60);
	private static AlertAPI alertApi = null;
	/**
	 * Makes the first loop pass wait 8 minutes before any check; shutDown sets it back to true.
	 */
	private boolean isFirstStart = true;
	private static TopoAPI topoApi = null;
	private static EventAPI eApi = null;
	/**
	 * Volatile so that a shutDown call from another thread is seen by the loop. The loop checks it
	 * only at the top of each pass, so it exits after the current sleep and scan.
	 */
	private volatile boolean isRunnable = true;
	/**
	 * Set true once the initial 8-minute wait in run has passed.
	 */
	public static boolean isAgentDevStatusAllowed = false;
	public static boolean isAgentPingCheckAllowed = false;
	/**
	 * Holds agentKey → "1" for agents whose DEVICE_DOWN status triggered a status poll.
	 */
	public static ConcurrentHashMap agentVsDevDownMap = new ConcurrentHashMap();
	
	public static synchronized AgentStatusHandler getInstance(){
		if(handler == null){
			handler = new AgentStatusHandler();
		}
		return handler;
	}
	
	private AgentStatusHandler(){
		AgentLogger.printLog(3,"AgentStatusHandler started....................");
		
		isRunnable = true;
		
		// Only "true" in any case enables the ping check; nothing here sets it back to false.
		String agentPingCheckParam = NmsUtil.getParameter("AGENT_SPOLL_PING_ALLOWED");
		if( agentPingCheckParam != null && agentPingCheckParam.equalsIgnoreCase("true")){
			isAgentPingCheckAllowed = true;
		}
		
		String retry = NmsUtil.getParameter("AGENT_CONNECTIONLOSS_RETRY_COUNT");
		// A missing or non-numeric retry count keeps the base period of 360 seconds.
		if( retry != null && APIUtil.getInstance().isNumber(retry) ){
			period = period * Long.parseLong(retry);
		}
		
		// The API handles are static, so they are fetched once and shared by every instance and by
		// the static updateAgentStatus.
		if(alertApi == null){
			alertApi = (AlertAPI)NmsUtil.getAPI("AlertAPI");
		}
		if(topoApi == null){
			topoApi = (TopoAPI)NmsUtil.getAPI("TopoAPI");
		}
		
	}
	
	@Override
	public void run() {
		
		while(isRunnable){
			try{
				if(isFirstStart){
					// The long wait runs only on the first pass after construction or after
					// shutDown resets the flag.
					Thread.sleep((8*60)*1000);
					isAgentDevStatusAllowed = true;
					isFirstStart = false;
				}
				AgentLogger.printLog(4,"AgentStatusHandler : going to sleep for 1 minutes....................");
				Thread.sleep(1*60*1000);
			}catch(Exception e){
				e.printStackTrace();
			}
			try{
				
				// The threshold is passed in milliseconds. Each row is a Properties object holding
				// AGENTKEY, LASTUPDATEDTIME, STATUS and DEVICENAME.
				Vector vec = AgentDetailsUtil.getLastStatusUpdateTimeForAllAgentDevices( period * 1000);
				
				if(vec.size() == 0){
					continue;
				}
				
				for(Iterator it = vec.iterator();it.hasNext();){
					
					Properties prop = (Properties)it.next();
					try{
						String agentKey = prop.getProperty("AGENTKEY"); //No I18N
						long monAgentLastUpdatedTime = 0L;
						// The cached time, a string of epoch milliseconds, takes priority over the
						// database value in the row.
						String monAgentLastUpdatedTimeInCache = (String)AgentAvailabilityHandler.agentVsTimeMap.get(agentKey);
						if(monAgentLastUpdatedTimeInCache != null){
							monAgentLastUpdatedTime = Long.parseLong(monAgentLastUpdatedTimeInCache);
						}else{
							monAgentLastUpdatedTime = Long.parseLong(prop.getProperty("LASTUPDATEDTIME")); //No I18N
						}
						
						int previousSeverity = Integer.parseInt(prop.getProperty("STATUS")); //No I18N
						final String deviceName = prop.getProperty("DEVICENAME"); //No I18N
						long currentTime = System.currentTimeMillis();
						// Seconds since the agent last reported.
						long monCommunicationInterval = ( currentTime - monAgentLastUpdatedTime ) / 1000;
						AgentLogger.printLog(4,"AgentStatusHandler : monitoring Agent Last ContactTime = " + new Date(monAgentLastUpdatedTime) +"\tprop:" + prop ); //No I18N
						int currentSeverity;
						final String status;
						// Allows 60 seconds beyond period. With period 360, a contact 400 s ago
						// passes (400 ≤ 420) and gives severity 5, AGENT_COMMUNICATED. A contact
						// 430 s ago gives severity 4, AGENT_NOT_COMMUNICATED.
						if(monCommunicationInterval <= period+(1*60)){
							currentSeverity = 5;
							status = "AGENT_COMMUNICATED"; //No I18N
						}
						else{
							currentSeverity = 4;
							status = "AGENT_NOT_COMMUNICATED"; //No I18N
						}
						// Nothing happens unless the derived severity differs from the STATUS
						// stored in the row.
						if(currentSeverity == previousSeverity){
							continue;
						}
						// Each change gets its own thread so that a slow update does not hold up
						// the scan of the remaining agents.
						Thread thread = new Thread(){
							public void run(){
								updateAgentStatus(agentKey, status, deviceName);
							}
						};
						thread.start();
						
						
					}catch(Exception e){
						AgentLogger.printErr(3,"Exception while trying to find agent online status : agent prop = "+prop,e); //No I18N
						e.printStackTrace();
					}
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		}
	
	/**
	 * Looks up the device name for the key, then applies the full update.
	 */
	public static void updateAgentStatus(String agentKey,String status){
		String deviceName = AgentDetailsUtil.getDeviceNameForAgentKey(agentKey);
		updateAgentStatus(agentKey, status, deviceName);
	}

	/**
	 * Unrecognized status words keep the defaults: severity 5, STATUS_AGENT_UP, no message and an
	 * alert required. Severity is 5 for up states and 1 for down states. DEVICE_DOWN and DEVICE_UP
	 * only poll the device and raise no agent alert, while REINSTALLED and AGENT_COMMUNICATED do
	 * both.
	 */
	public static void updateAgentStatus(String agentKey,String status,String deviceName){
		try{
			// A null key or status returns before any state is written.
			if(agentKey == null || status == null){
				return;
			}
			int currentSeverity = 5;
			int agentObjectState = AgentConstants.STATUS_AGENT_UP;

			boolean isStatusPollRequired = false;
			boolean isAgentStatusAlertRequired = true;
			String errorMsg = null;

			if(status.equals("UNINSTALL")){ //No I18N
				currentSeverity = 1;
				agentObjectState = AgentConstants.STATUS_AGENT_UNINSTALL;
				errorMsg = NmsUtil.GetString("webclient.agent.service.status.uninstalled");
				// After an uninstall, the over-limit flag clears when the count minus the removed
				// agent fits the license. For example, 11 agents with a license of 10 gives 10 ≤
				// 10, so the flag is cleared.
				if(AgentUtil.isLicenseLimitExceeds){
					int currentCount = ( Integer.parseInt(AgentUtil.getAgentsCount() ) - 1 );
					if( currentCount <= AgentUtil.currentLicenseCount){
						AgentUtil.isLicenseLimitExceeds = false;
					}
				}
			}
			else if(status.equals("REINSTALLED")){ //No I18N
				isStatusPollRequired = true;
				currentSeverity = 5;
				agentObjectState = AgentConstants.STATUS_AGENT_UP;
				errorMsg = NmsUtil.GetString("webclient.agent.service.status.reinstalled");
			}
			else if (status.equals("DEVICE_DOWN")) { //No I18N
				isStatusPollRequired = true;
				isAgentStatusAlertRequired = false;
				agentObjectState = AgentConstants.STATUS_DEVICE_DOWN;
			}
			else if(status.equals("AGENT_CRASH")) { //No I18N
				currentSeverity = 1;
				agentObjectState = AgentConstants.STATUS_AGENT_CRASH;
				errorMsg = NmsUtil.GetString("webclient.agent.device.status.crash"); 
			}
			else if (status.equals("DEVICE_UP")) { //No I18N
				isStatusPollRequired = true;
				isAgentStatusAlertRequired = false;
				agentObjectState = AgentConstants.STATUS_AGENT_UP;
			}
			else if (status.equals("AGENT_DOWN")) { //No I18N
				currentSeverity = 1;
				agentObjectState = AgentConstants.STATUS_AGENT_DOWN;
				errorMsg = NmsUtil.GetString("webclient.agent.service.status.down");
			}
			else if (status.equals("AGENT_UP")) { //No I18N
				currentSeverity = 5;
				agentObjectState = AgentConstants.STATUS_AGENT_UP;
				errorMsg = NmsUtil.GetString("webclient.agent.service.status.up");
			}
			else if ( status.equals("AGENT_NOT_COMMUNICATED")) { //No I18N
				currentSeverity = 1;
				agentObjectState = AgentConstants.STATUS_AGENT_NOT_COMMUNICATE;
				errorMsg = NmsUtil.GetString("webclient.agent.service.status.notcommunicating");
			}
			else if ( status.equals("AGENT_COMMUNICATED")) { //No I18N
				isStatusPollRequired = true;
				errorMsg = NmsUtil.GetString("webclient.agent.service.status.up");
				currentSeverity = 5;
				agentObjectState = AgentConstants.STATUS_AGENT_UP;
			}
			
			// The object state is saved before the device checks, so it is stored even when the
			// device name or managed object is missing below.
			AgentDetailsUtil.updateAgentObjectStatus(agentKey, agentObjectState);
			
			if(deviceName == null || deviceName.equals("")){ //No I18N
				AgentLogger.printErr(1,"[AgentStatusHandler]::Returned without updating the AgentStatus Alert because the deviceName is "+deviceName+" for agentKey "+agentKey); //No I18N
				return;
			}
			if(topoApi == null){
				topoApi = (TopoAPI)NmsUtil.getAPI("TopoAPI");
			}
			final ManagedObject mObj = topoApi.getByName(deviceName);
			
			if(mObj == null)
			{
				AgentLogger.printErr(1,"[AgentStatusHandler]:: Returned without updating the AgentStatus Alert due to Mobj is null for device "+deviceName); //No I18N
				return;
			}
			if(isStatusPollRequired){
				// The poll is skipped when the managed object's state is 4 or 5.
				if( mObj.getState() != 4 && mObj.getState() != 5 ){
					if( status.equals("DEVICE_DOWN") ){
						agentVsDevDownMap.put(agentKey, "1");
					}
					// The poll runs on its own thread, named with the current time and the device,
					// so the caller does not block on it.
					ITOMThread spThread = new ITOMThread("AGENT_STATUSPOLL_TRIGGER"){ //No I18N
						@Override
						public void run() {
						    Thread.currentThread().setName("AGENT_STATUSPOLL :: "+new Date()+" "+deviceName);
						    mObj.pollStatus();
						}
					};
					spThread.start();
				}
			}
			
			if(isAgentStatusAlertRequired){
				if( mObj.getState() != 4 && mObj.getState() != 5 ){
					// Devices in suppression get no agent status event.
					if (!SuppressAlarmDBUtil.isDeviceInSuppressionState(mObj.getName(), "Devices")) { 
						if(eApi == null){
							eApi = (EventAPI)NmsUtil.getAPI("EventAPI");
						}

						// ALARMCODE and EVENTTYPE identify the event as AGENT_UP or AGENT_DOWN
						Properties ac = new Properties();
						// Severity 5 is reported as AGENT_UP; any other severity (1 here) as
						// AGENT_DOWN.
						if(currentSeverity == 5) {
							ac.put("ALARMCODE", "AGENT_UP");
							ac.put("EVENTTYPE", "AGENT_UP");
						} else {
							ac.put("ALARMCODE", "AGENT_DOWN");
							ac.put("EVENTTYPE", "AGENT_DOWN");
						}

						Event evt = new Event();
						evt.setCategory(((OpManagerObject) mObj).getCategory());
						evt.setSource(mObj.getName());
						// Up and down events for a device share one entity, built as the device
						// name plus "_AGENT_STATUS".
						evt.setEntity(evt.getSource() + "_AGENT_STATUS");
						evt.setSeverity(currentSeverity);
						evt.setText(errorMsg);
						evt.setProperties(ac);
						evt.setTime(System.currentTimeMillis());
						eApi.addEvent(evt);
					}
				}
			}
		}catch(Exception ex){
			AgentLogger.printErr(3,"Exception while trying to update the agent status : agentKey = "+agentKey+" deviceName "+deviceName,ex); //No I18N
			ex.printStackTrace();
		}
		
	}
	
	/**
	 * Clearing the singleton makes the next getInstance build a new handler, which re-reads the
	 * parameters and waits 8 minutes again. The running loop ends after its current sleep and
	 * scan.
	 */
	public void shutDown(){
		try{
			if(isRunnable){
				isRunnable = false;
			}
			if(!isFirstStart){
				isFirstStart = true;
			}
			if(handler != null){
				handler = null;
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
}
