package com.calvodex.server.websocket;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.websocket.Session;

/**
 * Sends a message (content) to one client (clientID) over its open websocket session.
 */
public class NSProvider {

	private static final Logger LOGGER = Logger.getLogger("NS");
	private static NSProvider provider = null;

	/**
	 * The instance is created lazily under the class lock, so there is only one.
	 */
	public static synchronized NSProvider getInstance() {
		if (provider == null) {
			provider = new NSProvider();
		}
		return provider;
	}

	private NSProvider() {
	}

	/** A client without an open session misses the message (logged). */
	public void sendMessage(Properties message) {
		String clientId = message.getProperty("clientID");
		// clientID is looked up as an agent key of NCEndPoint's sessions; a null id skips the
		// lookup, which would throw.
		Session session = clientId == null ? null : NCEndPoint.getAllClientSessions().get(clientId);
		if (session == null || !session.isOpen()) {
			LOGGER.log(Level.FINE, "No open session of client " + clientId + ", message not sent");
			return;
		}
		try {
			// Locks the session as PNSProvider does, serialising this send with any other sender
			// that locks it too. A failed send is logged, not thrown.
			synchronized (session) {
				session.getBasicRemote().sendText(message.getProperty("content"));
			}
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Unable to send a message to client " + clientId, e);
		}
	}
}
