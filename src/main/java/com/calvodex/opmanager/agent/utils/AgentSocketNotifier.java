/*
 * Timer task that sends one fixed text to every client session open on the websocket endpoint each
 * time it runs. A single shared instance is built lazily, and the constructor reads a keep-alive
 * interval setting.
 */
package com.calvodex.opmanager.agent.utils;

import com.adventnet.nms.util.NmsUtil;
import com.calvodex.opmanager.agent.logger.AgentLogger;
import com.calvodex.server.websocket.NCEndPoint;
import com.calvodex.server.websocket.NSProvider;

import java.util.Iterator;
import java.util.Properties;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

public class AgentSocketNotifier extends TimerTask{

	private final String message;
	private static volatile AgentSocketNotifier agentSocketNotifier = null;
	/**
	 * Stays 1 unless the setting holds a whole number from 1 to 10: "5" gives 5, while "15" or
	 * "abc" leave 1.
	 */
	public int pingInterval = 1;

    private AgentSocketNotifier(String message) {
		this.message = message;
		String socketPingInterval =  NmsUtil.getParameter("AGENT_SOCKET_KEEPALIVE_INTERVAL");
		if(socketPingInterval!=null){
			try{
				int interval = Integer.parseInt(socketPingInterval);
				AgentLogger.printLog(3,"AgentSocketNotifier :: SOCKET_KEEPALIVE_INTERVAL :: "+socketPingInterval);
				// only values from 1 to 10 are accepted
				if(interval>0 && interval<11){
					pingInterval = interval;
				}
			}catch(NumberFormatException nfe){
				AgentLogger.printErr(1,"AgentSocketNotifier :: Socket Keep Alive Interval seems to be invalid., value="+socketPingInterval, nfe);
			}
		}
	}

	public static AgentSocketNotifier getInstance(String message){
		if(agentSocketNotifier == null) {
			synchronized (AgentSocketNotifier.class){
				// The second null check inside the lock, with the volatile field, lets only one
				// thread create the instance; later calls get it back with their message ignored.
				agentSocketNotifier =  (agentSocketNotifier == null) ? new AgentSocketNotifier(message) : agentSocketNotifier;
			}
		}
		return agentSocketNotifier;
	}

	@Override
	public void run() {
		ConcurrentHashMap.KeySetView set = NCEndPoint.getAllClientSessions().keySet();
		AgentLogger.printLog(4,"AgentSocketNotifier :: Connected Agents List -> "+set + " size :: "+set.size());
		Iterator it = set.iterator();
		while(it.hasNext()) {
			Properties prop = new Properties();
			prop.setProperty("content", message);
			// Each session map key's string form is used as the target client ID.
			prop.setProperty("clientID", it.next().toString());
			NSProvider.getInstance().sendMessage(prop);

		}
	}
}
