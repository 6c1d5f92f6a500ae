/*
 * Controls agent upgrades by admitting agents into a batch of limited size. initialize loads the
 * agents still awaiting upgrade into upgradeVec, starts an empty batchVec and reads the batch
 * size, defaulting to "50". checkForUpgrade admits an agent only when the download zip has been
 * updated, the batch has room and the agent is not already in it. The agent must also be pending,
 * unless the call comes from a registration. removeUpgradeEntry takes an agent out of both
 * vectors, and shutDown nulls all state.
 */
package com.calvodex.opmanager.agent;

import com.adventnet.management.log.LogMgr;
import com.adventnet.management.log.LogUser;
import com.adventnet.nms.util.NmsUtil;
import com.calvodex.opmanager.agent.logger.AgentLogger;
import com.calvodex.opmanager.agent.utils.AgentDetailsUtil;

import java.util.Vector;

public class AgentUpgradeHandler {
	
	private LogUser agentUpgradeLogger = LogMgr.getLogUser("AGENTUPGRADE");
	private static AgentUpgradeHandler handler = null;
	/**
	 * Both vectors are static and replaced on each initialize; the synchronized methods lock the
	 * singleton while they read or change them.
	 */
	public static Vector upgradeVec = null;
	public static Vector batchVec = null;
	/**
	 * Kept as a string and parsed on every check. A non-numeric value throws
	 * NumberFormatException, which checkForUpgrade catches and answers with false.
	 */
	public static String batchSize = null;
	/**
	 * Until this is true, checkForUpgrade refuses every agent.
	 */
	public static volatile boolean isZipUpdated = false;
	
	public void initialize(){
		upgradeVec = AgentDetailsUtil.getNotUpgradeAgents();
		AgentLogger.printLog(3,"[AgentUpgradeHandler.java]::init upgradeVec:"+upgradeVec); //No I18N
		batchVec = new Vector();
		batchSize = NmsUtil.getParameter("AGENT_UPGRADE_BATCH_SIZE");
		
		if(batchSize == null || batchSize.equals("")) //No I18N
			batchSize = "50"; //No I18N
		AgentLogger.printLog(3,"[AgentUpgradeHandler.java]::batchSize:"+batchSize); //No I18N
		agentUpgradeLogger.log("[AgentUpgradeHandler]::upgradeVersion:"+AgentDetailsUtil.getUpgradeVersion(),1);
	}
	
	public static synchronized AgentUpgradeHandler getInstance(){
		
		if(handler == null){
			handler = new AgentUpgradeHandler();
		}
		return handler;
	}
	
	private AgentUpgradeHandler(){
		
		// The first getInstance call therefore loads the pending list and batch size at once.
		initialize();
		
	}

	public synchronized void removeUpgradeEntry(String key){
		
		try{
			// Removed when the agent is in the current batch, pending or joined as it registered.
			// This frees a batch slot.
			if(upgradeVec != null && batchVec != null && batchVec.contains(key)){
				agentUpgradeLogger.log("[ AgentUpgradeHandler ] :: Going to Remove the Upgrade Request of Agent: "+key, 1); //No I18N
				upgradeVec.remove(key);
				batchVec.remove(key);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the shared vector itself, not a copy; it is null after shutDown.
	 */
	public synchronized Vector getUpgradeAgentVector(){
		
		try{
			if(upgradeVec == null){
				return null;
			}
	
			return upgradeVec;
		}catch(Exception e){
			e.printStackTrace();
			return null;
		}
	}

	public synchronized boolean checkForUpgrade(String agentKey,boolean isAgentRegister){
		try{
			if(!isZipUpdated){
				agentUpgradeLogger.log("[ AgentUpgradeHandler ] :: OpManagerAgent DownloadFile is not Updated with server details, hence Skipping upgrade compatability now, will retry for next request...",1);
				return false;
			}
			// Example: with batchSize "50" and 50 keys already in batchVec, no agent is admitted
			// until removeUpgradeEntry frees a slot.
			if(batchVec != null && (batchVec.size() < Integer.parseInt(batchSize)) && !batchVec.contains(agentKey)){
				if(upgradeVec != null && upgradeVec.contains(agentKey)){
					agentUpgradeLogger.log("[ AgentUpgradeHandler ] :: Going to Add the Upgrade Request of Agent: "+agentKey+" Vector Size: "+batchVec.size(), 1); //No I18N
						batchVec.add(agentKey);
						return true;
				}else if(isAgentRegister){
					agentUpgradeLogger.log("[ AgentUpgradeHandler ] :: Going to Add the imprompt Upgrade Request(Direct Agent Register call) of Agent: "+agentKey+" Vector Size: "+batchVec.size(), 1); //No I18N
					batchVec.add(agentKey);
					return true;
				}
			}
			return false;
		}catch(Exception e){
			e.printStackTrace();
			return false;
		}
	}
	
	
	/**
	 * After this, checkForUpgrade returns false because batchVec is null, and the next getInstance
	 * creates a handler that reloads everything.
	 */
	public void shutDown(){
		try{
			if(upgradeVec != null){
				upgradeVec = null;
			}
			if(batchVec != null){
				batchVec = null;
			}
			if(handler != null ){
				handler = null;
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
}
