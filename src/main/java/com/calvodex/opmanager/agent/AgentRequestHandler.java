package com.calvodex.opmanager.agent;

import com.adventnet.nms.util.PureUtils;
import com.calvodex.opmanager.agent.logger.AgentLogger;
import com.calvodex.opmanager.agent.utils.AgentUtil;
import com.calvodex.server.websocket.NSProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Broker between the server and its agents. An agent's request on the data channel is answered by
 * the code that serves its operation, as UTF-16LE JSON; requests of the server go to the agent over
 * its websocket, and the agent posts its answer back on the data channel (action, REQUEST_ID).
 */
public class AgentRequestHandler {

	/**
	 * This must stay declared above agentSettingsCache. That field's initializer calls
	 * getInstance(), and a null assigned after it would drop the instance made there.
	 */
	private static AgentRequestHandler requestHandler = null;
	/**
	 * Counts across all requests and is only logged.
	 */
	private static final AtomicLong reqCount = new AtomicLong();
	private static final long RESPONSE_TIMEOUT_SECS = 60;
	/**
	 * Settings of the agents from the server's system properties (proxy, server name and port ...),
	 * and the server addresses that AgentUtil adds to them.
	 */
	public static Map agentSettingsCache = new ConcurrentHashMap(getInstance().loadSystemProperties());
	/**
	 * Ids start at 1 and only grow, so a late answer cannot complete a newer request.
	 */
	private final AtomicLong requestIds = new AtomicLong();
	private final Map<String, CompletableFuture<Object>> pendingResponses = new ConcurrentHashMap<String, CompletableFuture<Object>>();
	private final Map<String, String> queryconfChecksums = new ConcurrentHashMap<String, String>();

	public static synchronized AgentRequestHandler getInstance() {
		if (requestHandler == null) {
			requestHandler = new AgentRequestHandler();
		}
		return requestHandler;
	}

	private AgentRequestHandler() {
	}

	public static void incrementReqCount() {
		long count = reqCount.incrementAndGet();
		AgentLogger.printLog(4, "AgentRequestHandler :: agent requests served: " + count);
	}

	/** The server's system properties (conf/system_properties.conf of the home). */
	public Properties loadSystemProperties() {
		Properties props = new Properties();
		File file = new File(PureUtils.rootDir + "conf" + File.separator + "system_properties.conf");
		if (file.exists()) {
			try (InputStream in = new FileInputStream(file)) {
				props.load(in);
			} catch (IOException e) {
				AgentLogger.printErr(1, "AgentRequestHandler :: unable to read " + file, e);
			}
		}
		return props;
	}

	public void handleRequest(HttpServletRequest req, HttpServletResponse res) throws IOException {
		String agentKey = req.getParameter("agentKey");
		String operation = req.getParameter("operation");
		Map<String, Object> answer = new LinkedHashMap<String, Object>();
		try {
			// Any request that carries action is taken as an answer, whatever its operation.
			if (req.getParameter("action") != null) {
				// The agent's answer to a request of the server; the body holds its data (and its session, when not in the header).
				CompletableFuture<Object> response = pendingResponses.get(String.valueOf(req.getParameter("REQUEST_ID")));
				// There is no future when the wait already timed out, or when REQUEST_ID was
				// missing ("null" matches no numeric id). answer then stays empty and is reported
				// as UNKNOWN_REQUEST.
				if (response != null) {
					String data = AgentUtil.getAgentData(req);
					// An empty body completes the wait with an empty map.
					Map agentData = data.equals("") ? new LinkedHashMap() : AgentUtil.jsonToMap(data);
					// The waiting caller gets the agent's data without AGENTCOMKEY.
					agentData.remove("AGENTCOMKEY");
					response.complete(agentData);
					answer.put("STATUS", "success");
				}
			} else if ("AGENT_UPGRADE".equals(operation)) {
				AgentMsiHandler msiHandler = AgentMsiHandler.getInstance();
				if (msiHandler.checkAndDownloadAgent()) {
					answer.put("STATUS", "success");
					answer.put("fileName", AgentConstants.agent_DOWNLOAD);
					answer.put("DOWNLOAD_URL", "/agent/download/" + AgentConstants.agent_DOWNLOAD);
					answer.put("Checksum", msiHandler.getExactFileChecksum(AgentConstants.agent_DOWNLOAD));
				} else {
					answer.put("STATUS", "failure");
					answer.put("ERROR_CODE", "RETRY");
				}
			}
		} catch (Exception e) {
			AgentLogger.printErr(1, "AgentRequestHandler :: unable to serve " + operation + " of agent " + agentKey, e);
			answer.put("STATUS", "failure");
			answer.put("ERROR_CODE", "RETRY");
		}
		// answer is also empty when operation is missing or is not AGENT_UPGRADE.
		if (answer.isEmpty()) {
			AgentLogger.printLog(3, "AgentRequestHandler :: unknown request of agent " + agentKey + ": operation " + operation);
			answer.put("STATUS", "failure");
			answer.put("ERROR_CODE", "UNKNOWN_REQUEST");
		}
		try {
			res.setContentType("application/json");
			// This must be set before getWriter(); once the writer is obtained, the servlet
			// container ignores it.
			res.setCharacterEncoding("UTF-16LE");
			res.getWriter().write(AgentUtil.mapToJSON(answer));
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	/**
	 * Sends the request (REQUEST_TYPE, agentKey, ...) to its agent; a copy, since callers reuse theirs.
	 * A queryconf download carries the zip's checksum for the agent to check, a web port or virtual IP
	 * update the new value (AgentUtil.webPort, AgentUtil.virtualIP).
	 */
	public void sendRequest(Properties requestDetails) throws Exception {
		Properties request = (Properties) requestDetails.clone();
		// String.valueOf turns a missing agentKey into "null", because ConcurrentHashMap refuses
		// null keys.
		String checksum = queryconfChecksums.get(String.valueOf(request.getProperty("agentKey")));
		String type = request.getProperty("REQUEST_TYPE");
		// Without a stored checksum, the download request goes out without one.
		if ("DOWNLOAD_QUERYCONF".equals(type) && checksum != null) {
			request.setProperty("Checksum", checksum);
		} else if ("WEBPORT_UPDATE".equals(type)) {
			request.setProperty("webPort", AgentUtil.webPort);
		} else if ("SERVER_VIP_UPDATE".equals(type)) {
			request.setProperty("virtualIP", AgentUtil.virtualIP);
		}
		Properties message = new Properties();
		message.setProperty("content", AgentUtil.mapToJSON((Map) request));
		// clientID selects the agent's websocket.
		message.setProperty("clientID", request.getProperty("agentKey"));
		NSProvider.getInstance().sendMessage(message);
		AgentLogger.printLog(4, "AgentRequestHandler :: " + request.getProperty("REQUEST_TYPE") + " sent to agent " + request.getProperty("agentKey"));
	}

	/** Sends the request and waits for the agent's answer (its data as a Map). */
	public Object sendRequestAndFetchResponseFromAgent(Properties requestDetails) throws Exception {
		Properties request = (Properties) requestDetails.clone();
		String requestId = String.valueOf(requestIds.incrementAndGet());
		request.setProperty("REQUEST_ID", requestId);
		request.setProperty("RESPONSE_NEEDED", "true");
		CompletableFuture<Object> response = new CompletableFuture<Object>();
		// The future is registered before sending, so an answer that arrives before get() is
		// called still finds it.
		pendingResponses.put(requestId, response);
		try {
			sendRequest(request);
			// After 60 s a TimeoutException goes to the caller. The finally then drops the future,
			// so a late answer is reported as unknown.
			return response.get(RESPONSE_TIMEOUT_SECS, TimeUnit.SECONDS);
		} finally {
			pendingResponses.remove(requestId);
		}
	}

	public void setQueryconfChecksum(String agentKey, String checksum) {
		queryconfChecksums.put(agentKey, checksum);
	}

	public void removeQueryconfChecksum(String agentKey) {
		queryconfChecksums.remove(agentKey);
	}
}
