package com.calvodex.opmanager.agent;

import com.adventnet.nms.util.FileConstants;
import com.calvodex.opmanager.agent.logger.AgentLogger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Stores what an agent uploads: the request body, saved as the named file in the agent's folder
 * (support/agent/<agentKey>/ under the home, which nothing serves). Answers in the headers as the
 * other agent replies do.
 */
public class AgentDataHandler {

	private static AgentDataHandler dataHandler = null;

	public static synchronized AgentDataHandler getInstance() {
		if (dataHandler == null) {
			dataHandler = new AgentDataHandler();
		}
		return dataHandler;
	}

	private AgentDataHandler() {
	}

	/**
	 * isFile is unboxed, so it must not be null.
	 */
	public void persistData(Boolean isFile, String agentKey, String fileName, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		File agentDir = new File(FileConstants.SUPPORT_DIR + "agent", agentKey);
		// A null fileName gives no target and is refused below. For example, "a.txt" passes, but
		// "../a.txt" and "logs/a.txt" have another parent folder and are refused. An agentKey such
		// as "12a" is also refused.
		File target = fileName == null ? null : new File(agentDir, fileName);
		// Only a plain name inside the agent's own folder: no other folder, no other agent's.
		if (!isFile || target == null || !agentKey.matches("^[\\d]+$") || !target.getParentFile().getCanonicalFile().equals(agentDir.getCanonicalFile())) {
			response.setHeader("STATUS", "failure");
			response.setHeader("errorCode", "FILENAME is not a valid one");
			response.setStatus(HttpServletResponse.SC_FORBIDDEN);
			return;
		}
		// The folder is created only after the checks, so a refused request leaves no folder.
		// getCanonicalFile does not need an existing path.
		agentDir.mkdirs();
		try (InputStream in = request.getInputStream()) {
			// A second upload of the same name overwrites the first. If the copy throws, no STATUS
			// header is set.
			Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		AgentLogger.printLog(3, "AgentDataHandler :: file " + fileName + " of agent " + agentKey + " stored");
		response.setHeader("STATUS", "success");
		response.setHeader("errorCode", "0");
	}
}
