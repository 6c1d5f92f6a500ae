/*
 * Keeps a registry of open push websockets keyed by their websocket session id, and admits a
 * connection only when the handshake configurator found an HTTP session for it. Opening adds a
 * session; closing or an error removes it. The static senders write text to one session or to
 * every registered session, with writes to one session serialized by locking on the Session
 * object. A failed send is logged and not rethrown, so a broadcast goes on past a broken session.
 */
package com.calvodex.server.pns;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpSession;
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
 * The web client's push channel: each page of a logged-in user keeps a websocket open here, and the
 * server pushes status JSON to it. The user's HTTP session goes with the websocket session as the
 * user property "httpSession"; a page with no HTTP session is not let in.
 */
@ServerEndpoint(value = "/pns", configurator = PNSProvider.HttpSessionConfigurator.class)
public class PNSProvider {

    private static final Logger LOGGER = Logger.getLogger(PNSProvider.class.getName());
    /**
     * Concurrent map, so container callbacks can add and remove entries while a broadcast iterates
     * without a ConcurrentModificationException.
     */
    private static final Map<String, Session> SESSIONS = new ConcurrentHashMap<>();

    /**
     * Hands out the live registry itself, not a copy.
     */
    public static Map<String, Session> getAllSessions() {
        return SESSIONS;
    }

    @OnOpen
    public void onOpen(Session session) throws IOException {
        // The key is null when the configurator found no HTTP session for the handshake.
        if (session.getUserProperties().get("httpSession") == null) {
            session.close(new CloseReason(CloseReason.CloseCodes.VIOLATED_POLICY, "Not logged in"));
            return;
        }
        // Registered only after the check, so a rejected session never enters the map and its
        // later close removes nothing.
        SESSIONS.put(session.getId(), session);
    }

    @OnClose
    public void onClose(Session session) {
        SESSIONS.remove(session.getId());
    }

    @OnError
    public void onError(Session session, Throwable thrown) {
        LOGGER.log(Level.INFO, "Push session closed on error", thrown);
        // Removed here too, so broadcasts skip a session that failed.
        SESSIONS.remove(session.getId());
    }

    public static void sendToSession(Session session, String message) {
        try {
            // Locking on the session makes concurrent callers, such as a broadcast and a single
            // send, take turns writing to that session.
            synchronized (session) {
                session.getBasicRemote().sendText(message);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Could not push to session " + session.getId(), e);
        }
    }

    public static void sendToAllConnectedSessions(String message) {
        for (Session session : SESSIONS.values()) {
            sendToSession(session, message);
        }
    }

    public static class HttpSessionConfigurator extends ServerEndpointConfig.Configurator {
        @Override
        public void modifyHandshake(ServerEndpointConfig config, HandshakeRequest request, HandshakeResponse response) {
            HttpSession httpSession = (HttpSession) request.getHttpSession();
            if (httpSession != null) {
                // Put only when the request already has a session, so the endpoint's null check
                // turns away pages without one.
                config.getUserProperties().put("httpSession", httpSession);
            }
        }
    }
}
