package com.calvodex.server.websocket;

import com.calvodex.opmanager.agent.logger.AgentLogger;
import com.calvodex.opmanager.agent.utils.AgentUtil;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import javax.websocket.CloseReason;
import javax.websocket.HandshakeResponse;
import javax.websocket.OnClose;
import javax.websocket.OnError;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.server.HandshakeRequest;
import javax.websocket.server.ServerEndpoint;
import javax.websocket.server.ServerEndpointConfig;

/**
 * The agents' websocket (/nc): an agent connects with its key as the query parameter agentKey and its
 * session id in the AGENTCOMKEY header, and the server sends it its requests (NSProvider) over the
 * open session, keyed by agent key. A connection whose session id is not the agent's is closed.
 */
@ServerEndpoint(value = "/nc", configurator = NCEndPoint.AgentSessionConfigurator.class)
public class NCEndPoint {

	private static final ConcurrentHashMap<String, Session> clientSessions = new ConcurrentHashMap<String, Session>();

	public static ConcurrentHashMap<String, Session> getAllClientSessions() {
		return clientSessions;
	}

	public static boolean isClientSessionAlive(String agentKey) {
		// The null check is needed because ConcurrentHashMap.get(null) throws.
		Session session = agentKey == null ? null : clientSessions.get(agentKey);
		return session != null && session.isOpen();
	}

	@OnOpen
	public void onOpen(Session session) throws IOException {
		List<String> keys = session.getRequestParameterMap().get("agentKey");
		// Only the first agentKey value is used; with none, the connection is closed.
		String agentKey = keys == null ? null : keys.get(0);
		String sessionId = (String) session.getUserProperties().get("AGENTCOMKEY");
		// An empty or missing AGENTCOMKEY is refused before the session id is checked against the
		// agent.
		if (agentKey == null || sessionId == null || sessionId.equals("") || !AgentUtil.checkIfSessionIdExists(sessionId, agentKey)) {
			session.close(new CloseReason(CloseReason.CloseCodes.VIOLATED_POLICY, "UnAuthorised User"));
			return;
		}
		// The key is kept on the session so onClose knows which entry to remove; refused sessions
		// never get it, so their close does nothing.
		session.getUserProperties().put("agentKey", agentKey);
		// A new connection of the same agent replaces its earlier session in the map.
		clientSessions.put(agentKey, session);
		AgentLogger.printLog(3, "NCEndPoint :: agent " + agentKey + " connected");
	}

	@OnClose
	public void onClose(Session session) {
		Object agentKey = session.getUserProperties().get("agentKey");
		if (agentKey != null) {
			// Removes the entry only while it still maps to this session, so closing a replaced
			// older session keeps the newer one.
			clientSessions.remove(agentKey, session);
			AgentLogger.printLog(3, "NCEndPoint :: agent " + agentKey + " disconnected");
		}
	}

	@OnError
	public void onError(Session session, Throwable thrown) {
		AgentLogger.printErr(3, "NCEndPoint :: session of agent " + session.getUserProperties().get("agentKey") + " closed on error", thrown);
		onClose(session);
	}

	/** Hands the AGENTCOMKEY header of the handshake to the session. */
	public static class AgentSessionConfigurator extends ServerEndpointConfig.Configurator {
		@Override
		public void modifyHandshake(ServerEndpointConfig config, HandshakeRequest request, HandshakeResponse response) {
			List<String> sessionIds = request.getHeaders().get("AGENTCOMKEY");
			if (sessionIds != null && !sessionIds.isEmpty()) {
				// Only the first header value is kept.
				config.getUserProperties().put("AGENTCOMKEY", sessionIds.get(0));
			}
		}
	}
}
