package com.calvodex.opmanager.agent;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.me.itom.framework.ITOMSecurityUtil;
import com.adventnet.me.opmanager.server.cache.ITOMCacheUtil;
import com.calvodex.opmanager.agent.logger.AgentLogger;
import com.calvodex.opmanager.agent.utils.AgentDetailsUtil;
import com.calvodex.opmanager.agent.utils.AgentUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Properties;

/**
 * Registration of the agents: decides whether an agent must upgrade, and records a registering agent
 * in AgentObject with a new session id. A first-time agent (monagentKey "OPMAGENT") is known by its
 * agentUniqueID from then on.
 */
public class RegisterAgentImpl {

	private static RegisterAgentImpl registerImpl = null;

	public static synchronized RegisterAgentImpl getInstance() {
		if (registerImpl == null) {
			registerImpl = new RegisterAgentImpl();
		}
		return registerImpl;
	}

	private RegisterAgentImpl() {
	}

	/**
	 * 1 when the agent is older than the version the server hands out, 3 (restricted) when it is newer,
	 * 2 otherwise or when the server hands out none. A request without a numeric agentVersion throws.
	 */
	public int checkAgentUpgrade(Properties agentProps) {
		// Long.parseLong throws on a missing value as well as on text.
		long agentVersion = Long.parseLong(agentProps.getProperty("agentVersion"));
		String upgradeVersion = AgentDetailsUtil.getUpgradeVersion();
		if (upgradeVersion == null) {
			return AgentConstants.AGENTUPGRADE_NOTREQUIRED;
		}
		long serverVersion = Long.parseLong(upgradeVersion);
		if (agentVersion < serverVersion) {
			return AgentConstants.AGENTUPGRADE_REQUIRED;
		}
		// Equal versions need no upgrade.
		return agentVersion > serverVersion ? AgentConstants.AGENTUPGRADE_RESTRICTED : AgentConstants.AGENTUPGRADE_NOTREQUIRED;
	}

	public void addAgentVersionInCache(String agentId, String agentVersion) {
		// An empty version is not cached, and any earlier cached version stays.
		if (agentId != null && agentVersion != null && !agentVersion.equals("")) {
			AgentConstants.agentKeyVsVersion.put(agentId, agentVersion);
		}
	}

	/**
	 * Adds or updates the agent's AgentObject row with a new session id; a new agent counts against
	 * the agents' licence. Answers agentKey ("" when the agent could not be registered), sessionID
	 * and zipPassword.
	 */
	public Properties doRegister(Properties agentProps) {
		Properties agentDetails = new Properties();
		String agentKey = agentProps.getProperty("monagentKey", "");
		if (agentKey.equals("OPMAGENT")) {
			agentKey = agentProps.getProperty("agentUniqueID", "");
		}
		// Preset so that every failure below answers an empty agentKey.
		agentDetails.setProperty("agentKey", "");
		try {
			// A key that is not a number, including the empty default, throws here and ends the
			// registration.
			long key = Long.parseLong(agentKey);
			String sessionId = ITOMSecurityUtil.getInstance().getSecureRandomKey();
			// Falls back to CLIENTADDRESS when the agent sends no hostName.
			String hostName = agentProps.getProperty("hostName", agentProps.getProperty("CLIENTADDRESS"));
			// A missing agentVersion makes Long.valueOf throw, so the agent is not registered.
			Long version = Long.valueOf(agentProps.getProperty("agentVersion"));
			long timeDiff = Long.parseLong(agentProps.getProperty("timeDiff", "0"));
			String update = "UPDATE AgentObject SET SESSIONID=?, HOSTNAME=?, AGENTVERSION=?, TIMEDIFF=?, LASTUPDATEDTIME=? WHERE AGENTKEY=?";
			String insert = "INSERT INTO AgentObject (SESSIONID, HOSTNAME, AGENTVERSION, TIMEDIFF, LASTUPDATEDTIME, AGENTKEY, TYPE, STATUS) VALUES (?, ?, ?, ?, ?, ?, 1, 5)";
			Connection con = RelationalAPI.getInstance().getConnection();
			// The update runs first. No changed row means a new agent, which alone is inserted and
			// counted against the licence.
			if (write(con, update, sessionId, hostName, version, timeDiff, key) == 0) {
				write(con, insert, sessionId, hostName, version, timeDiff, key);
				AgentUtil.checkLicenseForAgents();
			}
			// The session is cached only after the row is written, so a failed write leaves any
			// earlier cached session.
			AgentConstants.agentKeyVsSessionId.put(agentKey, sessionId);
			agentDetails.setProperty("agentKey", agentKey);
			agentDetails.setProperty("sessionID", sessionId);
			agentDetails.setProperty("zipPassword", zipPassword(agentKey));
			AgentLogger.printLog(2, "RegisterAgentImpl :: agent " + agentKey + " registered from " + hostName);
		} catch (Exception e) {
			AgentLogger.printErr(1, "RegisterAgentImpl :: unable to register the agent " + agentKey, e);
		}
		return agentDetails;
	}

	private int write(Connection con, String sql, String sessionId, String hostName, Long version, long timeDiff, long key) throws Exception {
		try (PreparedStatement ps = con.prepareStatement(sql)) {
			ps.setString(1, sessionId);
			ps.setString(2, hostName);
			ps.setObject(3, version);
			ps.setLong(4, timeDiff);
			// LASTUPDATEDTIME is in milliseconds since the epoch, by the server's clock.
			ps.setLong(5, System.currentTimeMillis());
			ps.setLong(6, key);
			return ps.executeUpdate();
		}
	}

	/** The password of the agent's zip files, kept in the AgentZipPassword cache. */
	private String zipPassword(String agentKey) {
		// One password per agent key, reused across registrations while the cache holds it.
		String password = (String) ITOMCacheUtil.getInstance().get(AgentConstants.AGENTZIPPASSWORD, agentKey);
		if (password == null) {
			password = ITOMSecurityUtil.getInstance().getSecureRandomKey();
			ITOMCacheUtil.getInstance().put(AgentConstants.AGENTZIPPASSWORD, agentKey, password);
		}
		return password;
	}

	/**
	 * For an agent reinstalled over an upgrade: its session id (encrypted, as registration sends it)
	 * and its zip password; no session id for an agent that never registered.
	 */
	public Properties getPropsForReupgrade(String agentId) throws Exception {
		Properties props = new Properties();
		String sessionId = AgentDetailsUtil.getAgentSessionId(agentId);
		// getAgentSessionId answers "" rather than null.
		if (!sessionId.equals("")) {
			props.setProperty("sessionID", AgentRemInstaller.getInstance().pocoEncryptString(sessionId));
			props.setProperty("zipPassword", zipPassword(agentId));
		}
		return props;
	}
}
