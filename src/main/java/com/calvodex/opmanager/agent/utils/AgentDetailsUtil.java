package com.calvodex.opmanager.agent.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.nms.poll.PollAPI;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.util.NmsUtil;
import com.calvodex.opmanager.agent.AgentConstants;
import com.calvodex.opmanager.agent.logger.AgentLogger;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

/**
 * Database access for the agents: AgentObject (one row per agent), AgentVsMOMappings (agent to
 * device) and the devices of ManagedObject. Agent keys are numbers; a key that is not one matches no
 * agent. Errors are logged and answered as "nothing found".
 */
public class AgentDetailsUtil {

	private static AgentDetailsUtil detailsUtil = null;

	public static synchronized AgentDetailsUtil getInstance() {
		if (detailsUtil == null) {
			detailsUtil = new AgentDetailsUtil();
		}
		return detailsUtil;
	}

	private AgentDetailsUtil() {
	}

	/**
	 * Every value returned is a Number, a String or null; the casts of the callers rely on this.
	 */
	private static List<Object[]> query(String sql, Object... params) throws Exception {
		List<Object[]> rows = new ArrayList<Object[]>();
		try (PreparedStatement ps = RelationalAPI.getInstance().getConnection().prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) {
				ps.setObject(i + 1, params[i]);
			}
			try (ResultSet rs = ps.executeQuery()) {
				int columns = rs.getMetaData().getColumnCount();
				while (rs.next()) {
					Object[] row = new Object[columns];
					for (int i = 0; i < columns; i++) {
						// numbers as they are, any other value (text of any type) as a String
						row[i] = rs.getObject(i + 1);
						row[i] = row[i] instanceof Number ? row[i] : rs.getString(i + 1);
					}
					rows.add(row);
				}
			}
		}
		return rows;
	}

	private static int update(String sql, Object... params) throws Exception {
		try (PreparedStatement ps = RelationalAPI.getInstance().getConnection().prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) {
				ps.setObject(i + 1, params[i]);
			}
			return ps.executeUpdate();
		}
	}

	/** The first column of the first row, or null. */
	private static Object value(String sql, Object... params) {
		try {
			List<Object[]> rows = query(sql, params);
			// Only the first row counts. No query here orders its rows, so with several matches
			// the database decides which row comes first.
			return rows.isEmpty() ? null : rows.get(0)[0];
		} catch (Exception e) {
			AgentLogger.printErr(1, "AgentDetailsUtil :: query failed: " + sql, e);
			return null;
		}
	}

	private static List<String> firstColumn(String sql, Object... params) {
		List<String> values = new ArrayList<String>();
		try {
			for (Object[] row : query(sql, params)) {
				// A NULL value is added as the text "null".
				values.add(String.valueOf(row[0]));
			}
		} catch (Exception e) {
			AgentLogger.printErr(1, "AgentDetailsUtil :: query failed: " + sql, e);
		}
		return values;
	}

	private static boolean change(String sql, Object... params) {
		try {
			// The row count is not checked, so this returns true even when nothing matched.
			update(sql, params);
			return true;
		} catch (Exception e) {
			AgentLogger.printErr(1, "AgentDetailsUtil :: update failed: " + sql, e);
			return false;
		}
	}

	/**
	 * Returns null for a missing or non-numeric key. AGENTKEY=? and AGENTID=? are never true
	 * against NULL, so such a key finds and changes nothing.
	 */
	private static Long key(String agentKey) {
		try {
			return Long.valueOf(agentKey);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	public static String getDeviceNameForAgentKey(String agentKey) {
		return (String) value("SELECT MO.NAME FROM AgentVsMOMappings AM JOIN ManagedObject MO ON MO.MOID=AM.MOID WHERE AM.AGENTID=?", key(agentKey));
	}

	public static String getAgentIDForDeviceName(String moName) {
		Object agentId = value("SELECT AM.AGENTID FROM AgentVsMOMappings AM JOIN ManagedObject MO ON MO.MOID=AM.MOID WHERE MO.NAME=?", moName);
		return agentId == null ? null : agentId.toString();
	}

	/** The agent's session id, "" for an agent that has none or is not known. */
	public static String getAgentSessionId(String agentKey) {
		String sessionId = (String) value("SELECT SESSIONID FROM AgentObject WHERE AGENTKEY=?", key(agentKey));
		return sessionId == null ? "" : sessionId;
	}

	/** hostName, type, status and, when the agent is mapped to a device, moId and moIdDeviceName; empty for an unknown agent. */
	public static Properties getAgentDetails(String agentKey) {
		Properties details = new Properties();
		try {
			// The LEFT JOINs keep an agent with no mapping; its moId and device name come back
			// null.
			List<Object[]> rows = query("SELECT AO.HOSTNAME, AO.TYPE, AO.STATUS, AM.MOID, MO.NAME FROM AgentObject AO LEFT JOIN AgentVsMOMappings AM ON AM.AGENTID=AO.AGENTKEY LEFT JOIN ManagedObject MO ON MO.MOID=AM.MOID WHERE AO.AGENTKEY=?", key(agentKey));
			if (!rows.isEmpty()) {
				Object[] row = rows.get(0);
				String[] names = {"hostName", "type", "status", "moId", "moIdDeviceName"};
				for (int i = 0; i < names.length; i++) {
					// Properties refuses null values, so absent columns are left out.
					if (row[i] != null) {
						details.put(names[i], row[i]);
					}
				}
			}
		} catch (Exception e) {
			AgentLogger.printErr(1, "AgentDetailsUtil :: unable to read the details of agent " + agentKey, e);
		}
		return details;
	}

	/** Removes the agent's records and its cached session. */
	public static boolean deleteAgentDetails(String agentKey) {
		// The cached session and version are removed even when the deletes below fail.
		AgentConstants.agentKeyVsSessionId.remove(agentKey);
		AgentConstants.agentKeyVsVersion.remove(agentKey);
		// Mappings are deleted first. If that delete fails, the AgentObject row stays.
		return change("DELETE FROM AgentVsMOMappings WHERE AGENTID=?", key(agentKey)) && change("DELETE FROM AgentObject WHERE AGENTKEY=?", key(agentKey));
	}

	public static List<String> getAllAgentKeys() {
		return firstColumn("SELECT AGENTKEY FROM AgentObject");
	}

	public static List<String> getAllDevMappedAgents() {
		// MOID>0 leaves out rows that hold a sentinel below 0 in place of a device.
		return firstColumn("SELECT AGENTID FROM AgentVsMOMappings WHERE MOID>0");
	}

	public static String getDeviceNameFromMoid(Long moId) {
		return (String) value("SELECT DISPLAYNAME FROM ManagedObject WHERE MOID=?", moId);
	}

	/** AGENTKEY, LASTUPDATEDTIME, STATUS and DEVICENAME of each agent mapped to a device that is up (5) or not communicating (4). */
	public static Vector getLastStatusUpdateTimeForAllAgentDevices(long period) {
		Vector agents = new Vector();
		try {
			for (Object[] row : query("SELECT AO.AGENTKEY, AO.LASTUPDATEDTIME, AO.STATUS, MO.NAME FROM AgentObject AO JOIN AgentVsMOMappings AM ON AM.AGENTID=AO.AGENTKEY JOIN ManagedObject MO ON MO.MOID=AM.MOID WHERE AO.STATUS IN (4, 5)")) {
				Properties agent = new Properties();
				agent.setProperty("AGENTKEY", String.valueOf(row[0]));
				// An agent that never reported a time shows 0.
				agent.setProperty("LASTUPDATEDTIME", String.valueOf(row[1] == null ? 0 : row[1]));
				agent.setProperty("STATUS", String.valueOf(row[2]));
				agent.setProperty("DEVICENAME", String.valueOf(row[3]));
				agents.add(agent);
			}
		} catch (Exception e) {
			AgentLogger.printErr(1, "AgentDetailsUtil :: unable to read the agents' last contact times", e);
		}
		return agents;
	}

	/** The last contact time of the agent of the device, null when unknown. */
	public static Long getLastUpdatetimeforAgent(String deviceMoName) {
		// The cast holds only when the driver answers LASTUPDATEDTIME as a Long.
		return (Long) value("SELECT AO.LASTUPDATEDTIME FROM AgentObject AO JOIN AgentVsMOMappings AM ON AM.AGENTID=AO.AGENTKEY JOIN ManagedObject MO ON MO.MOID=AM.MOID WHERE MO.NAME=?", deviceMoName);
	}

	/** The version of the agent that the server hands out, null when it hands out none. */
	public static String getUpgradeVersion() {
		Object version = value("SELECT VERSION FROM AgentUpgradeVersion");
		return version == null ? null : version.toString();
	}

	/** The keys of the installed agents older than the version the server hands out. */
	public static Vector getNotUpgradeAgents() {
		String version = getUpgradeVersion();
		// Agents with STATUS 1 are left out. A VERSION that is not a number throws
		// NumberFormatException to the caller.
		return new Vector(version == null ? new ArrayList<String>() : firstColumn("SELECT AGENTKEY FROM AgentObject WHERE AGENTVERSION<? AND STATUS<>1", Long.valueOf(version)));
	}

	public static Map jsonToMap(String json) throws Exception {
		return AgentUtil.jsonToMap(json);
	}

	public static void updateAgentObjectStatus(String agentKey, int status) {
		change("UPDATE AgentObject SET STATUS=? WHERE AGENTKEY=?", status, key(agentKey));
	}

	public static boolean updateAgentType(String agentKey, int type) {
		return change("UPDATE AgentObject SET TYPE=? WHERE AGENTKEY=?", type, key(agentKey));
	}

	/** Maps the agent to the device (or to a sentinel below 0: not mapped, unknown, deleted). */
	public static boolean updateAgentMapping(String agentKey, Long moId) {
		// Delete, then insert, so this path leaves one mapping row per agent. If the insert fails,
		// the agent is left unmapped and false is returned.
		return change("DELETE FROM AgentVsMOMappings WHERE AGENTID=?", key(agentKey)) && change("INSERT INTO AgentVsMOMappings (AGENTID, MOID) VALUES (?, ?)", key(agentKey), moId);
	}

	/** Unmaps the agent: keeps its row with the sentinel in place of the device, or drops it. */
	public static boolean removeAgentMapping(String agentKey, boolean keepRow, long sentinel) {
		if (keepRow) {
			return change("UPDATE AgentVsMOMappings SET MOID=? WHERE AGENTID=?", sentinel, key(agentKey));
		}
		return change("DELETE FROM AgentVsMOMappings WHERE AGENTID=?", key(agentKey));
	}

	public static void removeDeviceMapping(String moId) {
		// A moId that is not a number throws NumberFormatException to the caller, before any
		// logging.
		change("DELETE FROM AgentVsMOMappings WHERE MOID=?", Long.valueOf(moId));
	}

	/** After discovery: the agent monitors the device (type 3). */
	public static void updateAgentTypeAndMoMapping(String agentKey, Long moId) {
		// The type changes only when the mapping was stored.
		if (updateAgentMapping(agentKey, moId)) {
			updateAgentType(agentKey, AgentConstants.MON_AGENT);
		}
	}

	/** The device's status poll: pollEnabled and pollPeriod (seconds); empty when it has none. */
	public static Map getSPollInfo(String deviceName) {
		Map info = new HashMap();
		try {
			// The status poll's key joins the poll name, the device name and its OID with tabs.
			PolledData statPD = ((PollAPI) NmsUtil.getAPI("PollAPI")).getPolledData("stat" + "\t" + deviceName + "\t" + "2.2.1.16");
			if (statPD != null) {
				info.put("pollEnabled", statPD.isActive());
				info.put("pollPeriod", statPD.getPeriod());
			}
		} catch (Exception e) {
			AgentLogger.printErr(1, "AgentDetailsUtil :: unable to read the status poll of " + deviceName, e);
		}
		return info;
	}

	/** The device's active WMI polls, as its agent runs them: name, query, namespace and interval (minutes). */
	public List deviceSpecificWMIMonitorList(String deviceName, Object filter) {
		List monitors = new ArrayList();
		try {
			Properties match = new Properties();
			match.setProperty("parentObj", deviceName);
			match.setProperty("protocol", "WMI");
			for (PolledData pd : ((PollAPI) NmsUtil.getAPI("PollAPI")).getObjects("PolledData", match)) {
				// Inactive polls are left out.
				if (pd.isActive()) {
					Map monitor = new LinkedHashMap();
					monitor.put("Name", pd.getName());
					monitor.put("WMIQUERY", pd.getOid());
					monitor.put("NAMESPACE", AgentConstants.DEF_NAMESPACE);
					// Integer division: 300 s gives 5, 90 s gives 1, and a period under 60 s gives
					// 0.
					monitor.put("interval", pd.getPeriod() / 60);
					monitors.add(monitor);
				}
			}
		} catch (Exception e) {
			AgentLogger.printErr(1, "AgentDetailsUtil :: unable to read the WMI polls of " + deviceName, e);
		}
		return monitors;
	}

	/** Log-file monitors of the device; not kept in this slice: none. */
	public static List getAllLogFileMonitorsForDevice(Long moId) {
		return new ArrayList();
	}
}
