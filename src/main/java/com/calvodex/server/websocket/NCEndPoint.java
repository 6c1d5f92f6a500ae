package com.calvodex.server.websocket;

import java.util.concurrent.ConcurrentHashMap;

import javax.websocket.Session;

/**
 * The agents' websocket: the open session of each connected agent, by agent key.
 */
public class NCEndPoint {

	private static final ConcurrentHashMap<String, Session> clientSessions = new ConcurrentHashMap<String, Session>();

	public static ConcurrentHashMap<String, Session> getAllClientSessions() {
		return clientSessions;
	}

	public static boolean isClientSessionAlive(String agentKey) {
		Session session = agentKey == null ? null : clientSessions.get(agentKey);
		return session != null && session.isOpen();
	}
}
