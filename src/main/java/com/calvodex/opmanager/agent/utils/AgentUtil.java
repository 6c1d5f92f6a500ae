/*
 * Server-side helper for agent-based monitoring. It turns agent HTTP requests into Properties and
 * writes the reply headers, and it converts between JSON text and nested Map/List structures. It
 * builds each agent's queryconf.txt from the monitors configured on its device and zips it with
 * any script files, then tells agents to fetch it through AgentRequestHandler, either one agent
 * key at a time or all agents at once. The rest handles the agent/device lifecycle: mapping an
 * agent to a device, converting a device to agent-based polling, deleting agents and deploying the
 * installer. State is shared through static fields (license flags, web port, virtual IP) and
 * through caches held by AgentConstants, AgentRequestHandler, AgentStatusHandler and
 * AgentAvailabilityHandler; a download request only names the zip path that createJsonFile writes,
 * so the zip has to be built there first.
 */
package com.calvodex.opmanager.agent.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.itom.framework.ITOMSecurityUtil;
import com.adventnet.me.itom.framework.fos.ITOMFosUtil;
import com.adventnet.me.itom.plugin.PluginFrameworkUtil;
import com.adventnet.me.opmanager.networkpath.server.NetworkPathConstants;
import com.adventnet.me.opmanager.networkpath.server.NetworkPathDBUtils;
import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.cache.ITOMCacheUtil;
import com.adventnet.me.opmanager.server.filefolder.FileMonitorDBUtil;
import com.adventnet.me.opmanager.server.filefolder.FileMonitorObject;
import com.adventnet.me.opmanager.server.filefolder.FolderMonitorObject;
import com.adventnet.me.opmanager.server.hostresource.HostResourceAPI;
import com.adventnet.me.opmanager.server.process.ProcessMonitorDBUtil;
import com.adventnet.me.opmanager.server.script.ScriptUtil;
import com.adventnet.me.opmanager.server.service.NTService;
import com.adventnet.me.opmanager.server.service.NTServicesDBUtil;
import com.adventnet.me.opmanager.server.service.WinServicesDBUtil;
import com.adventnet.me.opmanager.server.util.APIThreadLocal;
import com.adventnet.me.opmanager.server.util.CredentialsUtil;
import com.adventnet.me.opmanager.server.util.DiscoverySettingsApi;
import com.adventnet.me.opmanager.server.util.MODBUtil;
import com.adventnet.me.opmanager.server.util.OIDDataUtil;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.server.util.UserUtil;
import com.adventnet.me.opmanager.server.wineventlog.EventLogDBUtil;
import com.adventnet.me.opmanager.server.wineventlog.EventLogUtil;
import com.adventnet.me.opmanager.server.wmi.DCUtil;
import com.adventnet.me.opmanager.statuspoll.OpmStatusPollDAO;
import com.adventnet.me.opmanager.topodb.DCObject;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.me.opmanager.watchdog.dc.FailedCredentialUtil;
import com.adventnet.me.opmanager.watchdog.dc.FailedPDCacheHandler;
import com.adventnet.me.opmanager.watchdog.dc.FailedPDUtil;
import com.adventnet.me.opmanager.wmi.WMIServicesPoller;
import com.adventnet.nms.poll.PollAPI;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.topodb.DBServer;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.FailOverUtil;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureUtils;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.start.opm.StartupHandlerUtil;
import com.adventnet.tools.prevalent.Wield;
import com.calvodex.opmanager.agent.AgentAvailabilityHandler;
import com.calvodex.opmanager.agent.AgentConstants;
import com.calvodex.opmanager.agent.AgentMsiHandler;
import com.calvodex.opmanager.agent.AgentRemInstaller;
import com.calvodex.opmanager.agent.AgentRequestHandler;
import com.calvodex.opmanager.agent.AgentStatusHandler;
import com.calvodex.opmanager.agent.logger.AgentLogger;
import com.calvodex.opmanager.hardwaremonitoring.util.HardwareSensorUtil;
import com.calvodex.opmanager.server.re.discovery.DiscoveryActionTopoListener;
import com.calvodex.opmanager.server.re.rules.RuleAPI;
import com.calvodex.opmanager.virtual.util.VirtualizationUtil;
import com.calvodex.server.websocket.NCEndPoint;
import com.me.opmanager.extranet.remote.communication.fw.ITOMEEDataTransfer;
import com.me.opmanager.server.cache.CredentialCacheUtil;
import com.me.opmanager.server.cache.DeviceCache;
import com.me.opmanager.server.cache.DeviceCacheHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.swing.table.DefaultTableModel;

import org.json.JSONArray;
import org.json.JSONObject;

public class AgentUtil {
	
	/*
	 * Singleton, accessed through getInstance()
	 */

	private static AgentUtil utilInstance = null;
	private static Properties implClassesList = null;
	private static RelationalAPI relAPI = RelationalAPI.getInstance();
	public static boolean showLinuxErrMessage = false;
	/**
	 * Set by checkLicenseForAgents when the count from getAgentsCount is above
	 * currentLicenseCount; updateAgentLicenseCount can only clear it again.
	 */
	public static boolean isLicenseLimitExceeds = false;
	/**
	 * Agent limit taken from the license: -1 for an "unlimited" license, 5 when no Agents module
	 * is licensed, otherwise the licensed number.
	 */
	public static int currentLicenseCount = 0;
	/**
	 * Last port accepted by updateWebPortToAgents; it is stored before the WEBPORT_UPDATE request
	 * goes out to the agents.
	 */
	public static String webPort = "";
	/**
	 * Last address accepted by updateVitualIPToAgents. Inside getLocalServerIPAddress a local
	 * variable of the same name hides this field.
	 */
	public static String virtualIP = null;
	 
	
	
	/**
	 * Creates the single instance on first use; synchronized so two first callers cannot each
	 * build one. The instance is needed only for the non-static methods such as
	 * getAgentServerInfo, updateAgentDetails and initDeployAgent.
	 */
	public static synchronized AgentUtil getInstance() {

		if (utilInstance == null) {
			utilInstance = new AgentUtil();
		}
		return utilInstance;
	}

	private AgentUtil() {
	}
	
	

	/**
	* Converts the Agent request parameters to Properties Object
	* 
	* @param req : {@link HttpServletRequest}
	* @return {@link Properties} : Agent request parameters
	*/

	public static Properties getRequestParameters(HttpServletRequest req) {

		Properties reqProps = new Properties();
		Enumeration en = req.getParameterNames();

		while (en.hasMoreElements()) {
			// Prefixing "" turns the Enumeration element into a String without a cast.
			String paramName = "" + en.nextElement();
			// getParameter returns only the first value of a repeated name, so a=1&a=2 is stored
			// as a=1.
			reqProps.setProperty(paramName, req.getParameter(paramName));
		}

		return reqProps;
	}

	/**
	 * ->Agent to Server Calculation Method<-
	 * 
	 * Calculate the Server - Agent Currenttime difference using agent 
	 * generated GMT timestamp;
	 * 
	 * @param timeStampInSec: {@link java.lang.String}
	 * @return String : TimeDiffBetween server and agent
	 * */
	public static String calculateTimeDiff(String timeStampInSec){
		
		// Both times are compared in seconds: the agent sends epoch seconds, and the server's
		// milliseconds are divided by 1000.
		try{
			long serverTime = System.currentTimeMillis()/1000; //Milli to Sec
			// A stamp that is not a number throws here, and the method falls through to return
			// "0".
			long agentTime = Long.parseLong(timeStampInSec);
			
			//timeDiff between server and Agent
			long diff = serverTime - agentTime; 
			
			// addding gap for server and agent communication time diff
			if((diff > 0) && (diff < 11)){
				// Up to 10 seconds of lag counts as transit time. With server time 1000, an agent
				// stamp of 995 gives 5, which is reset to 0, and a stamp of 980 gives 20, which is
				// reduced to 10. A negative difference (agent ahead, e.g. 1005 gives -5) and
				// exactly 0 are returned unchanged.
				diff = 0;
			}else if( diff > 10){
				diff = diff - 10;
			}
			
			return String.valueOf(diff);
			
		}catch(Exception e){e.printStackTrace();}
		
		return "0";
	}
	
	/**
	 * Copies the response Properties onto headers. Once written, the session id, the file id and
	 * the three checksum entries are removed from resProps, so the caller's object no longer
	 * carries them; the MAX_* counts stay. If no value is set, timeDiff defaults to "0" and
	 * AGENT_UPGRADE to "FALSE".
	 */
	public static void flushResponse(HttpServletResponse response, Properties resProps) {

		if (resProps.containsKey("AGENT_SESSIONID")) {
			response.setHeader("AGENT_SESSIONID", resProps.getProperty(
					"AGENT_SESSIONID", ""));
			resProps.remove("AGENT_SESSIONID");
		}
		response.setHeader("agentKey", resProps.getProperty("AGENT_KEY"));
		response.setHeader("timeDiff", resProps.getProperty("TIMEDIFF", "0"));
		if (resProps.containsKey("FileID")) {
			response.setHeader("FileID", resProps.getProperty("FileID", ""));
			resProps.remove("FileID");
		}
		response.setHeader("status", resProps.getProperty("STATUS"));
		response.setHeader("errorCode", resProps.getProperty("ERROR_CODE"));
		response.setHeader("AGENT_UPGRADE", resProps.getProperty(
				"INITIATE_AGENT_UPGRADE", "FALSE"));
		
		if (resProps.containsKey("FILEOPM_CHECKSUM")) {
			response.setHeader("FILEOPM_CHECKSUM", resProps.getProperty("FILEOPM_CHECKSUM", ""));
			resProps.remove("FILEOPM_CHECKSUM");
		}
	
		if (resProps.containsKey("TT_CS")) {
			response.setHeader("TT_CS", resProps.getProperty("TT_CS", ""));
			resProps.remove("TT_CS");
		}
		
		/* For MaxMonitor Iterate Count Update */		
		if (resProps.containsKey("MAX_NP_MONITOR_COUNT")) {
			// The key is already known to exist, so the "3" default is never taken; the header
			// gets the value from resProps.
			response.setHeader("MAX_NP_MONITOR_COUNT", resProps.getProperty("MAX_NP_MONITOR_COUNT", "3"));			
		}
		
		if (resProps.containsKey("MAX_SCRIPT_MONITOR_COUNT")) {
			response.setHeader("MAX_SCRIPT_MONITOR_COUNT", resProps.getProperty("MAX_SCRIPT_MONITOR_COUNT", "3"));			
		}
		
		if (resProps.containsKey("FOLDEROPM_CHECKSUM")) {
			response.setHeader("FOLDEROPM_CHECKSUM", resProps.getProperty("FOLDEROPM_CHECKSUM", ""));
			resProps.remove("FOLDEROPM_CHECKSUM");
		}
		
		
	}
	
	/**
	 * Parses the text as one JSON object and converts it recursively through getMap and getList.
	 * Text that is not a JSON object makes the JSONObject constructor throw, and the exception
	 * goes to the caller.
	 */
	public static Map<String, Object> jsonToMap(String jsonStr) throws Exception {
		
		// While Creating JSONObject, need to give a String
		JSONObject jsonObj = new JSONObject(jsonStr); 
		
		//Convert JSONObject to Map
		return getMap(jsonObj);
	}

	
	/**
	 * Nested objects become HashMaps and arrays become Lists at any depth, so {"a":[{"b":1}]}
	 * gives a Map whose "a" is a List holding a Map with b=1. Key order is lost because the result
	 * is a HashMap.
	 */
	private static Map<String, Object> getMap(JSONObject jsonObj)
			throws Exception {
		
		// Initialize JSONObject and Map
		Map<String, Object> map = new HashMap<String, Object>();
		
		// Read keys from JSONObject and iterate
		Iterator keysIter = jsonObj.keys(); 
		while (keysIter.hasNext()) {
			String key = (String) keysIter.next();
			Object value = jsonObj.get(key);

			// Convert JSONObject value to Map
			if (value instanceof JSONObject) {
				value = getMap((JSONObject) value);
			} else {
				if (value instanceof JSONArray) { // Convert JSONArray value to List
					value = getList((JSONArray) value);
				}
			}
			// Put key/value to Map
			map.put(key, value);
		}
		return map;
	}
	
	//for json to list convertion 
	public static List jsonToList(String jsonStr) throws Exception {
		
		// While Creating JSONArray, need to give a String
		JSONArray jsonArr = new JSONArray(jsonStr);
		
		//Convert JSONArray to List
		return getList(jsonArr);
	}
	
	/**
	 * Mirrors getMap for arrays: element order is kept, nested arrays become Lists and nested
	 * objects become Maps, and every other value is added just as org.json returns it.
	 */
	private static List getList(JSONArray jsonArr) throws Exception {
		
		// Initialize JSONArray and List
		List list = new ArrayList();
		
		// Read value from JSONArray and iterate
		int len = jsonArr.length();
		for (int i = 0; i < len; i++) {
			Object value = jsonArr.get(i);
			
			// Convert JSONArray value to List
			if (value instanceof JSONArray) {
				value = getList((JSONArray) value);
			} else {
				if (value instanceof JSONObject) { // Convert JSONObject value to Map
					value = getMap((JSONObject) value);
				}
			}
			// Add value to list
			list.add(value);
		}
		return list;
	}
	
	/**
	 * Inverse of jsonToMap: nested Maps and Lists are turned back into JSONObject and JSONArray
	 * before the text is produced.
	 */
	public static String mapToJSON(Map<String, Object> map) throws Exception {
		JSONObject jsonObj = mapToJSONObject(map);
		return jsonObj.toString();
	}
	
	/**
	 * Keys are iterated as Strings, so any nested Map reached through the recursion needs String
	 * keys as well.
	 */
	private static JSONObject mapToJSONObject(Map<String, Object> map)
			throws Exception {
		
		// Initialize JSONObject
		
		JSONObject jsonObj = new JSONObject();
		
		// Iterate through Map key/value
		
		for(String key:map.keySet()){
			
			Object value = map.get(key);
			
			// Convert Map value to JSONObject
			
			if (value instanceof Map)
				value = mapToJSONObject((Map<String, Object>) value);
			else {
				// Convert List value to JSONArray
				if (value instanceof List)
					value = listToJSONArray((List) value);
			}
			
			// Add key/value to JSONObject
			jsonObj.put(key, value);
		}
		return jsonObj;
	}
	
	
	public static String listToJSON(List list) throws Exception {
		JSONArray jsonArr = listToJSONArray(list);
		return jsonArr.toString();
	}
	
	
	/**
	 * Elements that are neither List nor Map are put as they are, after a level-3 log line for
	 * each one.
	 */
	private static JSONArray listToJSONArray(List list) throws Exception {
		
		// Initialize JSONArray
		JSONArray jsonArr = new JSONArray();
		int size = list.size();
		
		// Iterate through List value
		for (int i = 0; i < size; i++) {
			Object value = list.get(i);
			
			// Convert List value to JSONArray
			
			if (value instanceof List){
				value = listToJSONArray((List) value);
			}else {
				if(value instanceof Map){
					value = mapToJSONObject((Map)value);
				}else{
					AgentLogger.printLog(3, "else in listToJSONArray :: value"+value);
				}
			}			
			// Add value to JSONArray
			jsonArr.put(value);
		}
		return jsonArr;
	}
	/**
	 * Builds queryconf.txt for one agent from getAllMonitorsforDevice, zips it together with any
	 * script files into queryconf.zip in the same folder, and registers the zip's checksum. The
	 * folder is <rootDir>agent/conf/<agentKey>, the path that sendDownLoadRequestForAgentKey later
	 * names. Returns true only when the zip was written.
	 */
	public static boolean createJsonFile(String agentKey,String agentDevMoName)
	{		
		boolean isZipCreated = false;
		FileOutputStream fos = null;
		OutputStreamWriter osw = null ;
		try {	
			String agentFolderPath = PureUtils.rootDir+"agent"+File.separator+"conf"+File.separator+agentKey;
			String qcFileName = "queryconf.txt";
			File agentKeyFolder = new File(agentFolderPath);
			File qcFile = new File(agentFolderPath+File.separator+qcFileName);	
			
			// The key must be all digits, and the canonical path must lie under MONAGENT_CONF_DIR.
			// getCanonicalPath resolves "..", so a key such as "../x" fails both checks. Nothing
			// is created when either check fails.
			if(!APIUtil.getInstance().isNumber(agentKey) || !qcFile.getCanonicalPath().startsWith((new File(FileConstants.MONAGENT_CONF_DIR)).getCanonicalPath())){
				AgentLogger.printErr(1, "ConstructQueryconf:: File Operation Skipped, since filepath is invalid/out of scope. FilePath: "+qcFile.getCanonicalPath());
				return false;
			}
			
			if(!agentKeyFolder.exists()){
				// mkdirs also creates missing parent folders. Its result is not checked, so a
				// failure only shows up when the file is opened below.
				agentKeyFolder.mkdirs();
			}
			
			Map jsonMap = new LinkedHashMap();
			List workFlows = new LinkedList();
			List queries = new LinkedList<Map>();
			List zipFileNameList = new ArrayList();
			Map devMonMap = null;
			try{
				devMonMap = getAllMonitorsforDevice(agentKey, agentDevMoName);			
			}catch(Exception mp){
				AgentLogger.printErr(1, "ConstructQueryconf:: Exception occured while constructing Monitors data for Queryconf", mp);
				return false;
			}
			// If the map has no "queries" entry, queries stays empty and the file holds an empty
			// WorkFlows list.
			if(devMonMap==null){
				AgentLogger.printErr(1, "ConstructQueryconf:: Unable to fetch device details for agent: "+agentKey+" devName: "+ agentDevMoName + ", hence Skipping Queryconf request!!!");
				return false;
			}else if(!devMonMap.isEmpty()){
				if(devMonMap.containsKey("queries")){
				   queries =(List)devMonMap.get("queries");
				}
				if(devMonMap.containsKey("scriptFileNameList")){
					zipFileNameList = (List) devMonMap.get("scriptFileNameList");
				}
			}
			// Each monitor query becomes its own workflow named "default", with order 600, a
			// recordSetName list of one element, and the query's interval. For example, two
			// queries with intervals 5 and 10 give two workflows. An EventLog_Monitor entry has no
			// "interval", so its workflow's interval is null.
			for(Iterator it = queries.iterator(); it.hasNext();) {
				List wfList = new LinkedList();
				Map recordSetInfo = new LinkedHashMap();
				Map newRecordSet = (Map)it.next();
				wfList.add(newRecordSet);
				recordSetInfo.put("wfname", "default");
				recordSetInfo.put("interval", (Integer)newRecordSet.get("interval"));
				recordSetInfo.put("recordSetName", wfList);
				recordSetInfo.put("order", 600);
				workFlows.add(recordSetInfo);
			}
			jsonMap.put("WorkFlows", workFlows);
			fos = new FileOutputStream(qcFile);
			// Written as UTF-16LE, the same encoding getAgentData uses to decode what agents send.
			osw = new OutputStreamWriter(fos,Charset.forName("UTF-16LE"));
			String jsonString = new String(mapToJSON(jsonMap).getBytes("UTF-16LE"),"UTF-16LE");				
			osw.write(jsonString);
		    osw.flush();	
		    // The writer is flushed before zipping so the zip reads the full text. Names in
		    // zipFileNameList are relative to the agent folder.
		    zipFileNameList.add(qcFileName);
		    String zipFile = agentFolderPath+File.separator+"queryconf.zip";
		    // The checksum is recorded only when createZipFile reports success.
		    if(createZipFile(zipFile,agentKeyFolder.getCanonicalPath(),zipFileNameList)){
		    	AgentMsiHandler.getInstance().addQueryconfChecksum(zipFile, agentKey);
		    	isZipCreated = true;
		    }		    
		} catch (Exception ex) {
			AgentLogger.printErr(1, "ConstructQueryconf:: Exception occured while constructing Monitors data for Queryconf", ex);
			return false;
		} finally {
			// Both streams are closed here on every path, including the returns taken inside the
			// try.
			try{
				if(osw != null) {
					osw.close();	
				}
			} catch(Exception re){
				re.printStackTrace();
			}
			try{
				
				if(fos != null) {
					fos.close();
				}
			} catch(Exception se){
				se.printStackTrace();
			}
		}
		
		return isZipCreated;
	}
	/**
	 * Adds each named file from fileDir as a top-level entry with the same name. A file that
	 * cannot be opened or read is logged and the loop moves on. isZipCreated becomes true after
	 * the first file is handled, so false comes back only for an empty list or when the zip itself
	 * cannot be opened.
	 */
	public static boolean createZipFile(String zipFilewithPath,String fileDir,List filesList){
		FileOutputStream fos = null;
		ZipOutputStream zos = null;
		boolean isZipCreated = false;
		try {			
     		fos = new FileOutputStream(zipFilewithPath);
     		zos = new ZipOutputStream(fos);
     		for(Iterator it = filesList.iterator(); it.hasNext();) {
     			String fileName = (String)it.next();
     			FileInputStream fis = null;      			
     			try{
     				fis = new FileInputStream(fileDir+File.separator+fileName);
    				ZipEntry ze = new ZipEntry(fileName);
     				zos.putNextEntry(ze);
     				// Copies in 1 KB chunks until read returns 0 or -1.
     				byte[] buffer = new byte[1024];
     			    int length;
     				while ((length = fis.read(buffer)) > 0) {
     			    	zos.write(buffer, 0, length);
     			    }
     			} catch(Exception fx){
     				AgentLogger.printErr(1, "createZipFile:: Exception occured while Adding the file: "+fileName, fx);
     			} finally{
     				try{
     					if(fis != null) {
     						fis.close();
     					}
     				} catch(Exception re){
     					re.printStackTrace();
     				}
     				try{
     					if(zos != null) {
     						// closeEntry ends this file's entry before the next putNextEntry
     						// starts a new one.
     						zos.closeEntry();
     					}
     				} catch(Exception se){
     					se.printStackTrace();
     				}
     			}
     			isZipCreated = true;
     		}
     		
     	} catch (IOException io) {
     		AgentLogger.printErr(1, "createZipFile:: Exception occured while creating zip file: "+zipFilewithPath, io);
     	} finally {
     		try{
	     		if(zos != null) {
	     			zos.close();
	     		}
     		} catch(Exception re){
     			re.printStackTrace();
     		}
     		try{
	     		if(fos != null) {
	     			fos.close();
	     		}
     		} catch(Exception se){
     			se.printStackTrace();
     		}
     	}
		return isZipCreated;	
	}
	
	/**
	 * Removes the whole agent/conf/<deviceName> folder under rootDir, together with queryconf.txt,
	 * the zip and any other files in it. This is the same layout createJsonFile builds with an
	 * agent key.
	 */
	public static void deleteJsonFile(String deviceName)
	{ 		
		try {			
			String fileName = PureUtils.rootDir+"agent"+File.separator+"conf"+File.separator+deviceName;
			File file = new File(fileName);
			if (file.exists()) {
				OpManagerUtil.getInstance().deleteDirectory(fileName);				
			}
		} catch (Exception e) {			
			e.printStackTrace();
		}		
	}
	
	/**
	 * Reads MOID from the first AgentVsMOMappings row for the agent. It returns null when no row
	 * exists or the query fails, so null has to be read as "not mapped".
	 */
	public static Long getMOIDForAgent(String agentKey) {
		try {
			SelectQueryImpl sqi = new SelectQueryImpl(new Table("AgentVsMOMappings"));
			sqi.addSelectColumn(new Column("AgentVsMOMappings", "*"));
		
			Criteria keyCrit = new Criteria(new Column("AgentVsMOMappings", "AGENTID"), agentKey, 0);
			sqi.setCriteria(keyCrit);
		    DataObject dobj = DataAccess.get(sqi);
			Iterator agentMappingRows = dobj.getRows("AgentVsMOMappings");
			if(!agentMappingRows.hasNext()){
				return null;
			}
			Row rowElement = (Row) agentMappingRows.next();
			return (Long) rowElement.get("MOID");
		} catch (Exception e1) {
			e1.printStackTrace();
			return null;
		}
		
	}
	
	/**
	 * Reverse lookup by MOID. It returns the string "-1" rather than null when no row matches or
	 * the query fails, and sendRequest checks for exactly that value.
	 */
	private static String getAgentKey(String moId) {
		try {
			SelectQueryImpl sqi = new SelectQueryImpl(new Table("AgentVsMOMappings"));
			sqi.addSelectColumn(new Column("AgentVsMOMappings", "*"));
		
			Criteria keyCrit = new Criteria(new Column("AgentVsMOMappings", "MOID"), moId, 0);
			sqi.setCriteria(keyCrit);
		    DataObject dobj = DataAccess.get(sqi);
			Iterator agentMappingRows = dobj.getRows("AgentVsMOMappings");
			if(!agentMappingRows.hasNext()){
				return "-1";
			}
			Row rowElement = (Row) agentMappingRows.next();
			return ("" + (Long) rowElement.get("AGENTID"));
		} catch (Exception e1) {
			e1.printStackTrace();
			return "-1";
		}
		
	}
	
	/**
	 * True when any AgentObject row has this AGENTKEY; false on an empty result or any error.
	 */
	public static boolean isAgentDevice(String agentKey) {

		try {
			SelectQueryImpl sqi = new SelectQueryImpl(new Table("AgentObject"));
			sqi.addSelectColumn(new Column("AgentObject", "*"));

			Criteria keyCrit = new Criteria(new Column("AgentObject",
					"AGENTKEY"), agentKey, 0);
			sqi.setCriteria(keyCrit);
			DataObject dobj = DataAccess.get(sqi);
			if (dobj == null || dobj.isEmpty()) {
				return false;
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	public static boolean isAgentDeviceInCache(String agentKey) {
		
		// The in-memory session map is checked first. Only a key made entirely of digits, e.g.
		// "1024", goes on to the database lookup, so "10a" returns false without a query.
		if(AgentConstants.agentKeyVsSessionId.containsKey(agentKey)) {
			return true;
		}else{
			return (agentKey.matches("^[\\d]+$") && isAgentDevice(agentKey));
		}
		
	}
	
	/**
	 * Resolves the device to its agent key and asks that agent to download its queryconf. Returns
	 * false when the device has no agent.
	 */
	public static boolean sendRequestToAgentDevice(String deviceMoName) {
		String agentKey = AgentDetailsUtil.getAgentIDForDeviceName(deviceMoName);
		if(agentKey == null) {
			return false;
		}
		return sendDownLoadRequestForAgentKey(agentKey);
	}
	
	/**
	 * Plain alias of sendRequestToAgentDevice; updateAgentForNTServiceMonitor still calls it.
	 */
	@Deprecated
	public static boolean sendRequestbyMoName(String deviceMoName) {
		return sendRequestToAgentDevice(deviceMoName);
	}

	/**
	 * MOID-based variant: the "-1" answer from getAgentKey means there is no mapping.
	 */
	public static boolean sendRequest(String moId) {
		String agentKey =  getAgentKey(moId);
		if(agentKey.equals("-1")) {
			return false;
		}
		return sendDownLoadRequestForAgentKey(agentKey);
	}
	
	public static boolean sendDownLoadRequestForAgentKey(String agentKey) {
		try {
			// Built with File.separator, so the path contains backslashes on Windows. It is
			// relative to the server root and matches the agent/conf/<key>/queryconf.zip that
			// createJsonFile writes; the file's existence is not checked here.
			String qcFilePath = File.separator+"agent"+File.separator+"conf"+File.separator+agentKey+File.separator+"queryconf.zip";
			Properties requestDetails = new Properties();
			requestDetails.put("REQUEST_TYPE", "DOWNLOAD_QUERYCONF");
			requestDetails.put("agentKey", agentKey);
			requestDetails.put("DOWNLOAD_URL", qcFilePath);
	        if(requestDetails != null) {
	        	AgentRequestHandler.getInstance().sendRequest(requestDetails);
	        }
			// true only means sendRequest returned without throwing.
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	public static boolean sendRequestTypeForMoName(String moName, String reqType) {
		 String agentKey = AgentDetailsUtil.getAgentIDForDeviceName(moName);
		 if(agentKey == null) {
			return false;
		 }
		 return sendRequestType(agentKey, reqType);
	}
	
	/**
	 * Sends a request that carries only REQUEST_TYPE and agentKey; this class uses it for
	 * DELETE_DEVICE and MAPPING_DEVICE.
	 */
	public static boolean sendRequestType(String agentKey, String reqType) {
		try {
			Properties requestDetails = new Properties();
			requestDetails.put("REQUEST_TYPE", reqType);
			requestDetails.put("agentKey", agentKey);
	        AgentRequestHandler.getInstance().sendRequest(requestDetails);
	        return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Adds agentKey to the caller's Properties, so the object passed in is changed. With
	 * isneededImmediate the agent's response is returned; otherwise the request is only sent and
	 * null is returned. Null also comes back for an empty request, a device without an agent, or a
	 * failed send.
	 */
	public static Object getDataforRequestViaAgent(Properties requestDetails,String deviceMoName, boolean isneededImmediate){
		Object toRet = null;
		String agentKey = AgentDetailsUtil.getAgentIDForDeviceName(deviceMoName);
		if(requestDetails != null && !requestDetails.isEmpty() && (agentKey != null)) {
			requestDetails.put("agentKey", agentKey);
	        try{
	        	if(isneededImmediate){
	        		toRet = AgentRequestHandler.getInstance().sendRequestAndFetchResponseFromAgent(requestDetails);
	        	}else{
	        		AgentRequestHandler.getInstance().sendRequest(requestDetails);
	        	}
	        }catch(Exception ex){
	        	AgentLogger.printErr(4, "Error Occured while sending request: "+requestDetails.getProperty("REQUEST_TYPE")+" for Device "+deviceMoName,ex);
	        }
		}else{
			AgentLogger.printLog(4,"getDataforRequestViaAgent: requesting details are invalid for device " + deviceMoName);
		}
		return toRet;
	}
	
	/**
	 * Returns the first IPv4 address, in the order NetworkInterface lists them, that is neither
	 * loopback nor the failover virtual address. getAgentServerInfo calls it when the local
	 * address equals the virtual one. Returns null when no address qualifies or on error.
	 */
	private static String getLocalServerIPAddress() {
		
		try {
			//Get the FOSHost/Virtual IP
			String virtualIP = ITOMFosUtil.getInstance().getVirtualIPorHost();
			InetAddress ipAddr = InetAddress.getLocalHost();
			NetworkInterface.getByInetAddress(ipAddr);
			for (Enumeration en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
			   NetworkInterface nic = (NetworkInterface)en.nextElement();
			   for (Enumeration addrs = nic.getInetAddresses(); addrs.hasMoreElements();) {
			      InetAddress inet = (InetAddress)addrs.nextElement();
			      
			      
			      if(inet instanceof Inet4Address){
				      if (!inet.isLoopbackAddress() && !virtualIP.equals(inet.getHostAddress())) {
				    	  return (inet.getHostAddress());
				      }  
			      }    
			   }
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * Rebuilds the agent download file, tells every agent SERVER_CONFIG_UPDATE, and then asks
	 * every device-mapped agent to download its queryconf. The last step runs even when the first
	 * two throw. The return value is only the result of createAgentDownloadFile.
	 */
	public static boolean serverToAgentSyncHandle() {
		boolean status = false;
		try {
			status = AgentMsiHandler.getInstance().createAgentDownloadFile();		
			
			// Sending Server Config update Req to all Agents
			sendRequestToAllAgents("SERVER_CONFIG_UPDATE");
		} catch (Exception ex) {
			ex.printStackTrace();
		} 
		
		// Sending QueryConf update req to all mapped devices
        sendDownLoadRequestToAllAgents();
		
		return status;
	}
	
	/**
	 * Builds the settings sent to agents under the single key "serverInfoJson": proxy settings,
	 * primary and standby names, addresses, ports and protocols, the flat name, the provisioning
	 * key and poller options. Most keys and values go through pocoEncryptString. ProxyEnabled,
	 * RequestFlowType and the NS, time-format, audit and network-path entries stay as plain text.
	 * As a side effect, SERVER_IPADDRESS, SEC_SERVER_* and NAT_SERVER_NAME are written into
	 * agentSettingsCache.
	 */
	public Map getAgentServerInfo() throws Exception {
		
		Map serverInfoMap = new LinkedHashMap();
		Map configProps = new LinkedHashMap();
		String serverName = null;
		String ipAddress = null;
		String secServerName = null;
		String serverSecIPAddress = null;
		String serverPort = null;
		String secServerPort = null; 
		String serverProtocol = null;
		String secServerProtocol = null;
		String virtualIp = null;
		String localServerName = null;
		String localIpAddress = null;
		String strLocalPort = null;
		String agentAuthKey = "";
		
		AgentRemInstaller remInstaller = AgentRemInstaller.getInstance();
		
		// Cached settings come first. Proxy values are copied only when present, and a cached
		// SERVER_NAME or SERVER_IPADDRESS replaces the host lookups below.
		if((AgentRequestHandler.agentSettingsCache != null) && (!AgentRequestHandler.agentSettingsCache.isEmpty())) {
			if(AgentRequestHandler.agentSettingsCache.get("PROXY_ENABLED") != null) {
				configProps.put("ProxyEnabled", (String)AgentRequestHandler.agentSettingsCache.get("PROXY_ENABLED"));
			}
			
			if(AgentRequestHandler.agentSettingsCache.get("PROXY_BYPASS") != null) {
				configProps.put(remInstaller.pocoEncryptString("ProxyByPass"), remInstaller.pocoEncryptString((String)AgentRequestHandler.agentSettingsCache.get("PROXY_BYPASS")));
			}
			
			if(AgentRequestHandler.agentSettingsCache.get("PROXY_SERVERNAME") != null) {
				configProps.put(remInstaller.pocoEncryptString("ProxyServerName"), remInstaller.pocoEncryptString((String)AgentRequestHandler.agentSettingsCache.get("PROXY_SERVERNAME")));
			}
			
			if(AgentRequestHandler.agentSettingsCache.get("PROXY_USERNAME") != null) {
				String proxyUserNameEncoded = remInstaller.pocoEncryptString((String)AgentRequestHandler.agentSettingsCache.get("PROXY_USERNAME"));
				// The proxy user and password are stored under the key names PyKey1 and PyKey2,
				// which also go through pocoEncryptString.
				configProps.put(remInstaller.pocoEncryptString("PyKey1"), proxyUserNameEncoded);
			}
			
			if(AgentRequestHandler.agentSettingsCache.get("PROXY_PWD") != null) {
				String proxyPassEncoded = remInstaller.pocoEncryptString((String)AgentRequestHandler.agentSettingsCache.get("PROXY_PWD"));
				configProps.put(remInstaller.pocoEncryptString("PyKey2"), proxyPassEncoded);
			}
			
			if(AgentRequestHandler.agentSettingsCache.get("SERVER_NAME") != null){
				localServerName = (String)AgentRequestHandler.agentSettingsCache.get("SERVER_NAME");
			}
			
			if(AgentRequestHandler.agentSettingsCache.get("SERVER_IPADDRESS") != null){
				localIpAddress = (String)AgentRequestHandler.agentSettingsCache.get("SERVER_IPADDRESS");
			}
		}
		if((localServerName == null) || (localServerName.equals(""))) {
			// Canonical host name of this machine, used when the cache has no SERVER_NAME.
			localServerName = InetAddress.getLocalHost().getCanonicalHostName();
		}
		
		if((localIpAddress == null) || (localIpAddress.equals(""))) {
			// On Linux the interfaces are scanned for the first address that is site-local and
			// neither loopback nor link-local, and both loops stop at the first match. Other
			// systems use getLocalHost's address directly.
			String osType = System.getProperty("os.name").toLowerCase();	
			if(osType.indexOf("linux") !=-1)
			{
				 Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
				    while (en.hasMoreElements()) 
				    {
				        NetworkInterface netInterface = (NetworkInterface) en.nextElement();
				        Enumeration<InetAddress> IpAddr = netInterface.getInetAddresses(); 
				        while (IpAddr.hasMoreElements()) 
				        {
				            InetAddress inetAddress = IpAddr.nextElement();     
				            if (!inetAddress.isLoopbackAddress() && !inetAddress.isLinkLocalAddress() && inetAddress.isSiteLocalAddress())
				            {
				            	localIpAddress = inetAddress.getHostAddress();
				                break;
				            }
				        }
				        if(localIpAddress != null)
				            break;
				    }
			}
			else
			{
				localIpAddress = InetAddress.getLocalHost().getHostAddress();
			}
		}
		
		Properties failoverProps = FailOverUtil.getFailoverDetails();
		ITOMFosUtil fosUtil = ITOMFosUtil.getInstance();
		
		boolean isMickeyFosEnabled = fosUtil.isMickeyFosEnabled();
		// With the failover mode that isMickeyFosEnabled reports, virtualIp holds its host name or
		// VIP; later it becomes serverFlatName.
		if(isMickeyFosEnabled){
			virtualIp = fosUtil.getHostNameOrVip();
		}
		
		//Handling for Flat cloud Env Hostname.
		
		if((localIpAddress==null) || (localIpAddress.equalsIgnoreCase("localhost")) || (localIpAddress.equals(NmsUtil.GetString("webclient.standard.ipaddress")))){
			// An address that is missing, equals "localhost", or equals the configured
			// webclient.standard.ipaddress is replaced by the host name. An address equal to the
			// VIP is replaced by a real interface address, and if none is found the host name is
			// used again below.
			localIpAddress = localServerName;
		}else if(virtualIp!=null && virtualIp.equals(localIpAddress)){
			localIpAddress = getLocalServerIPAddress();
		}
		
		if(localIpAddress == null){
			localIpAddress = localServerName;
		}
				
		// Which side counts as "local" depends on this server's role. On the primary, the local
		// name and address are the primary's, and the standby comes from the failover details or
		// the failover utility. On the standby it is the other way round.
		if(StartupHandlerUtil.getInstance().isPrimaryServer()) {
			serverName = localServerName;
			ipAddress = localIpAddress;
			
			// Start of failover magement for multi failover
			if((failoverProps != null) && failoverProps.size() > 1) {
				// More than one failover entry means the peer's Host, Port and Protocol come from
				// its properties. Only this branch sets the peer's port and protocol; otherwise
				// they default to the local values further down.
				Properties secServerDetails = (Properties)failoverProps.get("Secondary Server");
				if(secServerDetails != null) {
					secServerName = secServerDetails.getProperty("Host");
					secServerPort= secServerDetails.getProperty("Port");
					secServerProtocol = secServerDetails.getProperty("Protocol");
				}
			} else {
				if(isMickeyFosEnabled){
					secServerName = fosUtil.getFosHostName(false);
				}
			}
			
			if(secServerName != null) {
				// The peer's address is resolved through DNS; a name that cannot be resolved
				// throws UnknownHostException, which leaves the method.
				serverSecIPAddress = InetAddress.getByName(secServerName).getHostAddress();
				
				//Handling for Flat cloud Env Hostname for standby.
				if((serverSecIPAddress==null) || (serverSecIPAddress.equalsIgnoreCase("localhost")) || (serverSecIPAddress.equals(NmsUtil.GetString("webclient.standard.ipaddress")))){
					serverSecIPAddress = secServerName;
				}					
			}
		} else {
			secServerName = localServerName;
			serverSecIPAddress = localIpAddress;
			// Start of failover magement for multi failover
			if((failoverProps != null) && failoverProps.size() > 1) {
				Properties primaryServerDetails = (Properties)failoverProps.get("Primary Server");
				if(primaryServerDetails != null) {
					serverName = primaryServerDetails.getProperty("Host");
					serverPort = primaryServerDetails.getProperty("Port");
					serverProtocol = primaryServerDetails.getProperty("Protocol");
				}
			} else {
				if(isMickeyFosEnabled){
					serverName = fosUtil.getFosHostName(true);					
				}
			}
			if(serverName != null) {
				ipAddress = InetAddress.getByName(serverName).getHostAddress(); 
				
				//Handling for Flat cloud Env Hostname for primary.
				if((ipAddress==null) || (ipAddress.equalsIgnoreCase("localhost")) || (ipAddress.equals(NmsUtil.GetString("webclient.standard.ipaddress")))){
					ipAddress = serverName;
				}
			}
		}
		
		// serverFlatName is the VIP or failover host when one exists, and otherwise the primary's
		// name.
		String serverFlatName = serverName;
		if(virtualIp != null)
		{
			serverFlatName = virtualIp;
		}
		
	
		// Port order: cached SERVER_PORT, then the web server port, then 8060. For example, an
		// empty cache and no web port give 8060 to both primary and secondary, unless the failover
		// details supplied their own port.
		String strLocalPortConf = (String)AgentRequestHandler.agentSettingsCache.get("SERVER_PORT");
		if((strLocalPortConf != null) && (!strLocalPortConf.equals(""))){
			strLocalPort = strLocalPortConf;
		}else{
			strLocalPort = NmsUtil.getWebServerPort();
			if(strLocalPort == null){
				strLocalPort = "8060";
				AgentLogger.printLog(1,"OpManagerAgent Json Updation:: Unable to get WebServer port, hence updating it with default Value 8060!!!!!!!!");
			}				
		}
		if(serverPort == null) {
			serverPort = strLocalPort;
		}
		if(secServerPort == null) {
			secServerPort = strLocalPort;
		}
		
		
		// The protocol falls back to https when the web server protocol is unknown, and the same
		// fallback fills any side the failover details left empty.
		String strLocalProtocol = NmsUtil.getProtocolName();
		if(strLocalProtocol == null){
			strLocalProtocol = "https";
			AgentLogger.printLog(1,"OpManagerAgent Json Updation:: Unable to get WebServer protocol, hence updating it with default protocol https!!!!!!!!");
		}
		if(serverProtocol == null) {
			serverProtocol = strLocalProtocol;
		}
		if(secServerProtocol == null) {
			secServerProtocol = strLocalProtocol;
		}
		
		//remove the last "." from servername (if theres any)
		if((serverName != null) && (serverName.endsWith("."))) {
			serverName = serverName.substring(0, serverName.length()-1);
		}
		if((secServerName != null) && (secServerName.endsWith("."))) {
			secServerName = secServerName.substring(0, secServerName.length()-1);
		}
		
		//remove the "." from IP addr (if theres any)
		if((ipAddress != null)) {
			if(ipAddress.endsWith(".")) {
				ipAddress = ipAddress.substring(0, ipAddress.length()-1);
			}
			// Cached only if absent, and only on the primary: SERVER_IPADDRESS is read back above as
			// this server's own address, which on a standby is the secondary one.
			if(StartupHandlerUtil.getInstance().isPrimaryServer() && !AgentRequestHandler.agentSettingsCache.containsKey("SERVER_IPADDRESS")) {
				AgentRequestHandler.agentSettingsCache.put("SERVER_IPADDRESS", ipAddress);
			}
		}
		if((serverSecIPAddress != null)) {
			if(serverSecIPAddress.endsWith(".")) {
				serverSecIPAddress = serverSecIPAddress.substring(0, serverSecIPAddress.length()-1);
			}
			// The standby's address, port and protocol are cached on every call, unlike
			// SERVER_IPADDRESS above.
			AgentRequestHandler.agentSettingsCache.put("SEC_SERVER_IPADDRESS", serverSecIPAddress);
			if(secServerPort != null) AgentRequestHandler.agentSettingsCache.put("SEC_SERVER_PORT", secServerPort);
			if(secServerProtocol != null) AgentRequestHandler.agentSettingsCache.put("SEC_SERVER_PROTOCOL", secServerProtocol);
		}
		
		//added for fos
		if((serverFlatName != null)) {
			if(serverFlatName.endsWith(".")) {
				serverFlatName = serverFlatName.substring(0, serverFlatName.length()-1);
			}
			// NAT_SERVER_NAME always takes the latest flat name, overwriting any earlier value.
			AgentRequestHandler.agentSettingsCache.put("NAT_SERVER_NAME", serverFlatName);
		}
		
		// taking provkey from DB
		agentAuthKey = PluginFrameworkUtil.getInstance().getCommunicationKey("AGENT");
		boolean updresult = false;
		if(agentAuthKey.isEmpty() || "".equals(agentAuthKey)) {

			updresult = PluginFrameworkUtil.getInstance().addCommunicationKey("AGENT");
			if(updresult) {
				agentAuthKey = PluginFrameworkUtil.getInstance().getCommunicationKey("AGENT");
				AgentLogger.printLog(2,"Agent Default Authkey added into DB successfully");
            } else {
            	AgentLogger.printLog(2,"Unable to update Agent Default Authkey in DB");
            }
		}
		// The key goes through pocoEncryptString twice, as pocoDoubleEncryption does, before it is
		// stored as ProvKey.
		String agentAuthKeyTemp = remInstaller.pocoEncryptString(agentAuthKey);
		agentAuthKey = remInstaller.pocoEncryptString(agentAuthKeyTemp);
		
		//encrypted server details
        configProps.put(remInstaller.pocoEncryptString("ServerName"), remInstaller.pocoEncryptString(serverName));
        configProps.put(remInstaller.pocoEncryptString("ServerFlatName"), remInstaller.pocoEncryptString(serverFlatName));
        configProps.put(remInstaller.pocoEncryptString("ServerIPAddress"), remInstaller.pocoEncryptString(ipAddress));
        configProps.put(remInstaller.pocoEncryptString("ServerProtocol"),remInstaller.pocoEncryptString(serverProtocol));
        configProps.put(remInstaller.pocoEncryptString("ServerSecurePort"), remInstaller.pocoEncryptString(serverPort));
       
		// Secondary entries are included only when a standby name was found, so a single-server
		// setup sends just the primary fields.
		if(secServerName != null) {
			configProps.put(remInstaller.pocoEncryptString("SecondaryServerName"),remInstaller.pocoEncryptString(secServerName));
			configProps.put(remInstaller.pocoEncryptString("ServerSecIPAddress"),remInstaller.pocoEncryptString(serverSecIPAddress));
			configProps.put(remInstaller.pocoEncryptString("SecondaryServerPort"), remInstaller.pocoEncryptString(secServerPort));
			configProps.put(remInstaller.pocoEncryptString("SecondaryServerProtocol"),remInstaller.pocoEncryptString(secServerProtocol));
		}
		configProps.put(remInstaller.pocoEncryptString("ProvKey"), agentAuthKey);
		configProps.put("RequestFlowType", "PUSH_MODEL");
		// NS connection refresh settings
		if(AgentRequestHandler.agentSettingsCache.containsKey("NSConnRefreshFlag")) {
			configProps.put("NSConnRefreshFlag", (String)AgentRequestHandler.agentSettingsCache.get("NSConnRefreshFlag"));
		}
		if(AgentRequestHandler.agentSettingsCache.containsKey("NSConnRefreshInterval")) {
			configProps.put("NSConnRefreshInterval", (String)AgentRequestHandler.agentSettingsCache.get("NSConnRefreshInterval"));
		}
		if(AgentRequestHandler.agentSettingsCache.containsKey("TimeFormat_timet")) {
			configProps.put("TimeFormat_timet", (String)AgentRequestHandler.agentSettingsCache.get("TimeFormat_timet"));
		}
		if(AgentRequestHandler.agentSettingsCache.containsKey("TSAuditDisable")) {
			configProps.put("TSAuditDisable", (String)AgentRequestHandler.agentSettingsCache.get("TSAuditDisable"));
		}
		//Network path poller based on config, TRACERT by default
		if(NetworkPathConstants.REMOTE_POLL_USING != null && !("".equals(NetworkPathConstants.REMOTE_POLL_USING))) {
			configProps.put("NTWKPATH_POLLER", NetworkPathConstants.REMOTE_POLL_USING);
		}else{
			configProps.put("NTWKPATH_POLLER", "TRACERT");
		}
		
		// The settings are nested under one key, so the caller receives a map with a single entry.
		serverInfoMap.put("serverInfoJson",configProps);
		
		return serverInfoMap;
	}

	/**
	 * Recomputes currentLicenseCount and isLicenseLimitExceeds. With the Agents module,
	 * "unlimited" gives -1 and is never exceeded, and a number N is compared with getAgentsCount.
	 * Without the module the limit is 5, so 6 agents set the flag and 5 clear it. If the module
	 * has no properties, or a number fails to parse, the fields keep the values they had at that
	 * point.
	 */
	public static void checkLicenseForAgents() {
		try {
			boolean licensePresent = Wield.getInstance().isModulePresent(
					"Agents");
			if (licensePresent) {
				Properties licenseProps = Wield.getInstance()
						.getModuleProperties("Agents");
				if (licenseProps != null) {
					String licenseCount = licenseProps
							.getProperty("NumberOfAgents");
					if (licenseCount.equalsIgnoreCase("unlimited")) {
						isLicenseLimitExceeds =  false;
						currentLicenseCount = -1;
					} else {
						currentLicenseCount = Integer.parseInt(licenseCount);
						int agentsCount = Integer.parseInt(getAgentsCount());
						if(agentsCount > currentLicenseCount) {
							isLicenseLimitExceeds = true;
						} else {
							isLicenseLimitExceeds = false;
						}
					}
				}
			} else {
				currentLicenseCount = 5;
				int agentsCount = Integer.parseInt(getAgentsCount());
				if(agentsCount > currentLicenseCount) {
					isLicenseLimitExceeds = true;
				} else {
					isLicenseLimitExceeds = false;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static String getAgentsCount() {
		ResultSet rs = null;
		String count = "0";
		try {
			// Counts rows whose STATUS is not 1. The result is a String, and "0" when the query
			// fails.
			String query = "Select count(*) from AgentObject where STATUS!=1";
			rs = NmsUtil.relapi.query(query);
			if(rs.next()){
				count = String.valueOf(rs.getInt(1));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return count;
	}
	
	/**
	 * Returns null rather than an empty map when the total is 0 or -1 (a failed count), so callers
	 * need a null check. Otherwise the map holds the total plus the counts for LOGFILE_AGENT and
	 * MON_AGENT.
	 */
	public static HashMap<Integer,Integer> getAgentsTypeVsCount()
	{
		HashMap<Integer,Integer> countMap = null;
		try 
		{
			// total agents count
			int totalAgents = getOPMAgentsCount(AgentConstants.ALL_AGENTS);
			if(totalAgents > 0)
			{
				countMap = new HashMap<Integer,Integer>();
				countMap.put(AgentConstants.ALL_AGENTS, totalAgents);
				
				// count of agents of type 2
				countMap.put(AgentConstants.LOGFILE_AGENT,getOPMAgentsCount(AgentConstants.LOGFILE_AGENT));
				
				// monitoring agent (type 3) count
				countMap.put(AgentConstants.MON_AGENT,getOPMAgentsCount(AgentConstants.MON_AGENT));
			}
		} 
		catch (Exception ex) 
		{
			AgentLogger.printErr(1, "[getAgentsTypeVsCount] :: Error occured while getting the agents count", ex);
		}
		return countMap;
	}
	
	/**
	 * Counts agents that have a device mapping (the inner join drops unmapped ones) and a STATUS
	 * other than 1, optionally filtered by TYPE. A type outside 0 to 3 is refused with -1, and -1
	 * also comes back on any query error.
	 */
	public static int getOPMAgentsCount(int agentType)
	{
		
		ResultSet rs = null;
		PreparedStatement ps = null;
		int count=-1;
		String query = "select count(AGENTKEY) from AgentObject AO inner join AgentVsMoMappings AVMO on AO.AGENTKEY=AVMO.AGENTID where STATUS!=1";
		if(agentType < 0 || agentType > 3)
		{
			
		// Loggging the message if invalid AgentType is passed
			
			AgentLogger.printLog(1 , " GetOPMAgentsCount :: The value passed for agentType is invalid "+String.valueOf(agentType));
		return count;
		}
		
		try
		{
			// ALL_AGENTS skips the TYPE filter; any other valid type appends "and TYPE=?" and
			// binds it.
			if(agentType == AgentConstants.ALL_AGENTS)
			{
				ps = NmsUtil.relapi.getPreparedStatement(query);
			}
			else
			{
				query = query+" and TYPE=?";
				ps = NmsUtil.relapi.getPreparedStatement(query);
				ps.setInt(1,agentType);
			}
			rs = ps.executeQuery();
			if(rs.next())
			{
				count = rs.getInt(1);
			}
		}
		catch(Exception ex)
		{
			//Logging Error message
			AgentLogger.printErr(1, "[GetOPMAgentsCount] :: Error occured while getting agents count for AgentType :: "+String.valueOf(agentType) , ex);
			return  count;
		}
		finally 
		{
			try 
			{
				if (rs != null) 
				{
					rs.close();
				}
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
				return count;
			}
			
		}
		
		return count;
	}
	
	/**
	 * Looks in the in-memory session map first and falls back to the stored session id. True only
	 * on an exact match.
	 */
	public static boolean checkIfSessionIdExists(String curSessionId,String agentKey){
		
		String sessionId = AgentConstants.agentKeyVsSessionId.get(agentKey);
		if(sessionId==null){
			sessionId =  AgentDetailsUtil.getAgentSessionId(agentKey);
		}
		if(sessionId.equals(curSessionId)) {
			return true;
		}
		return false;
	}
	
	/**
	 * Returns a secure random key, or an empty string when generation fails.
	 */
	public static String generateAgentAuthkey() {
		String commKey = "";
		try {
			commKey = ITOMSecurityUtil.getInstance().getSecureRandomKey();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	
		return commKey;

	}
	
	/**
	 * Reads the whole request body and decodes it as UTF-16LE, the same encoding used for
	 * queryconf. Returns an empty string on an I/O error.
	 * The body is read once: a later call (the data after the session) answers what was read.
	 */
	public static String getAgentData(HttpServletRequest req) throws IOException {
		String jsonString = "";
		if(req.getAttribute("AGENT_DATA") != null) {
			return (String) req.getAttribute("AGENT_DATA");
		}
		try {
			req.setCharacterEncoding("UTF-16LE");
		    ByteArrayOutputStream boas = new ByteArrayOutputStream();
		    ServletInputStream inputStream = req.getInputStream();
		    // Copies the body byte by byte into memory; an empty body decodes to an empty string.
		    for (int k = -1; (k = inputStream.read()) != -1;boas.write(k));
		    inputStream.close();
		    jsonString = boas.toString("UTF-16LE");
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Stored even when reading failed, so later calls on the same request get the same text
		// without reading the stream again.
		req.setAttribute("AGENT_DATA", jsonString);
		return jsonString;
	}
	
	/**
	 * Decides whether a device's agent is reachable and answers through the returned Properties:
	 * "result"="true" means available, "DEVICE_DOWN"="true" reports a pending down flag, and an
	 * empty object means unavailable. The checks run in this order: pending down flag, live
	 * websocket session, last communication time.
	 */
	public static Properties getAgentAvailProps(String agentMoName) {
		Properties availProps = new Properties();		
		try{
			String agentKey =  AgentDetailsUtil.getAgentIDForDeviceName(agentMoName);
			AgentLogger.printErr(1, "AgentUtil.getAgentAvailProps :: agentKey -> "+ agentKey +" deviceName -> "+ agentMoName);
			if(agentKey == null) {
				return availProps;
			}
			
			//  For vm reboot with same agent-key - Best Match Logic
			if(AgentStatusHandler.agentVsDevDownMap.containsKey(agentKey)){
				// The flag is used up: removing it means only the first check after it was set
				// reports DEVICE_DOWN.
				AgentStatusHandler.agentVsDevDownMap.remove(agentKey);
				availProps.setProperty("DEVICE_DOWN", "true");
				AgentLogger.printErr(1, "AgentUtil.getAgentAvailProps :: End Device Triggered with reboot");
				return availProps;
			}
			
			// This condition is for Network Socket Agents
			boolean iswebSocketAlive = NCEndPoint.isClientSessionAlive(agentKey);
			AgentLogger.printErr(1, "AgentUtil.getAgentAvailProps :: isWebsocketSessionAlive -> "+ iswebSocketAlive);
			if(iswebSocketAlive) {		
				availProps.setProperty("result", "true");
				return availProps;
			}
			
			// Processing last communication interval for HTTP Agents 
			Long agentLastComTime = -1L;
			// The cache holds epoch milliseconds as strings, written by updateAgentLastComTime. On
			// a miss the stored last update time is used, and null or -1 there means the agent was
			// never seen.
			String cachedLastComTime = (String) AgentAvailabilityHandler.agentVsTimeMap.get(agentKey);
			if(cachedLastComTime == null) {
				AgentLogger.printErr(1, "AgentUtil.getAgentAvailProps :: LastUpdatedTime not present in cache");
				agentLastComTime = AgentDetailsUtil.getLastUpdatetimeforAgent(agentMoName);
				if(agentLastComTime == null || agentLastComTime==-1L) {
					AgentLogger.printErr(1, "AgentUtil.getAgentAvailProps :: Returning false due to Websocket & LastupdatedTime in DB not exists.");
					return availProps;
				}
			} else {
				agentLastComTime = Long.parseLong(cachedLastComTime);
			}
			
			long currentTime = System.currentTimeMillis();
			
			AgentLogger.printErr(1, "AgentUtil.getAgentAvailProps :: LastUpdatedTime -> "+ agentLastComTime +" currentTime -> "+ currentTime);
			// Elapsed whole seconds. With a last time of 950,000 ms, a current time of 1,000,000
			// ms gives 50 (available) and 1,100,000 ms gives 150 (not available).
			long monCommunicationInterval = (currentTime - agentLastComTime)/1000;
			AgentLogger.printErr(4, "AgentUtil.getAgentAvailProps :: LastUpdatedTime interval in Secs - "+ monCommunicationInterval);
			
			// available if the agent communicated within the last 80 seconds
			if(monCommunicationInterval <= 80) {
				availProps.setProperty("result", "true");
			}
		}catch(Exception ex) {
			AgentLogger.printErr(1,"[Availability-Agent device]:- Error occured on processing availability data for device:"+agentMoName,ex);
		}
			
		return availProps;
	}
	
	/**
	 * Columns follow TreeSet order, i.e. sorted by name. Each map supplies one row; a missing key
	 * gives a null cell, and a value that is not a String makes the cast throw ClassCastException.
	 */
	public static DefaultTableModel getAgentDataAsTableModel(List resList, TreeSet<String> tableColumns)
	{
		DefaultTableModel wmiOpTableModel = new DefaultTableModel(tableColumns.toArray(), 0);
		Iterator itr = resList.iterator();
		while(itr.hasNext()) 
		{
			Vector values = new Vector();
			Map dataMap = (Map) itr.next();
			for (String col : tableColumns) {
				values.add((String) dataMap.get(col));
			}
			wmiOpTableModel.addRow(values);
	    }
		return wmiOpTableModel;
	}
	
	/**
	 * Collects every monitor definition the agent has to run for a device. "queries" always holds
	 * a list, and "scriptFileNameList" is added only when script files exist. Agent-monitored
	 * devices get WMI, service, process, application service, event log, file, network path,
	 * script and folder monitors; every device gets its log file monitors. Each entry is a Map
	 * with a Name and usually an interval, which createJsonFile turns into a workflow.
	 */
	public static Map getAllMonitorsforDevice(String agentKey, String devName) {
		
		Map devMonMap  = new HashMap();
		List queries = new LinkedList();
		Long moId = null;
		// Default interval, used when the status poll info has no period.
		Integer pollInterval = 5;
        String deviceType = "";
                
		DeviceCache dc = DeviceCacheHandler.getInstance().getDevice(devName);
		// The cached MOID is used unless the topology object below supplies one.
		moId = dc.getMoID();
		if(APIUtil.getInstance().isAgentMonitoredDevice(devName)){
			
			boolean statusPollEnabled = false;
			OpManagerObject opmObj = APIUtil.getInstance().getMO(devName);
			if(opmObj != null) {			
				moId =  opmObj.getMoID();
				deviceType = opmObj.getType();
			}
			Map statusPollInfo = AgentDetailsUtil.getSPollInfo(devName);
			if(!statusPollInfo.isEmpty()) {
				if(statusPollInfo.containsKey("pollEnabled")) {
					statusPollEnabled = ((Boolean)statusPollInfo.get("pollEnabled")).booleanValue();
				}
				if(statusPollInfo.containsKey("pollPeriod")) {
					// The poll period is in seconds and is cut down to whole minutes: 300 gives 5
					// and 90 gives 1.
					pollInterval = ((Integer)statusPollInfo.get("pollPeriod")) / 60;
				}
			}
			
			// Adding WMI Monitors List
			List wmiMonitorsList = AgentDetailsUtil.getInstance().deviceSpecificWMIMonitorList(devName,null);
			if(!wmiMonitorsList.isEmpty()) {
				queries.addAll(wmiMonitorsList);
			}
			
			// Service, process and application service queries are built only with status polling
			// enabled and an object state other than 3.
			if(statusPollEnabled && (opmObj.getState() != 3)) {
								
				//Adding Windows Services Queries
				if( NTServicesDBUtil.getInstance().getDevNTServicesCount(moId) > 0){
					Vector serviceObjects = WinServicesDBUtil.getInstance().getServices(devName);
					if(serviceObjects != null && !serviceObjects.isEmpty()) {
						
						String wmiQuery = "Select Name,DisplayName from Win32_Service WHERE State = 'Running'";
						String criteria =" AND ( "; 
						String condition = "";
						Iterator svcItr = serviceObjects.iterator();
						while(svcItr.hasNext()) {
							NTService serObj = (NTService)svcItr.next();
							// Service names are joined with OR inside one clause. For example,
							// services A and B give "... WHERE State = 'Running' AND ( Name='A' OR
							// Name='B' )".
							criteria = criteria + condition +"Name='"+serObj.getServiceName()+"'";
							condition = " OR ";
						}
						wmiQuery = wmiQuery + criteria +" )";
						
						Map monMap = new LinkedHashMap();
						monMap.put("Name", "windows_services");
						monMap.put("WMIQUERY", wmiQuery);
						monMap.put("NAMESPACE","ROOT\\CIMV2");
						// When the notify flag is on, the instance poll interval from
						// AgentConstants replaces the status poll interval, for this services
						// query only.
						if(AgentConstants.wsm_INST_NotifyFlag) {
							monMap.put("interval", AgentConstants.wsm_INST_POLLINTERVAL);
						} else {
							monMap.put("interval",pollInterval);
						}
						queries.add(monMap);
					}
				}
				
				//Adding Process query
				if(ProcessMonitorDBUtil.getInstance().getDeviceProcessCount(moId)>0l) {
					String wmiQuery = "Select ProcessId, Name, ExecutablePath, WorkingSetSize, Handle";
					// CommandLine is requested for every device type except the one compared here.
					if( ! deviceType.equals("Windows 2000")) {
						wmiQuery = wmiQuery + ", CommandLine";
					}
					wmiQuery = wmiQuery + " from Win32_Process";
					
					Map ProcMap = new LinkedHashMap();						
					ProcMap.put("Name", "Process.Info");
					ProcMap.put("WMIQUERY", wmiQuery);
					ProcMap.put("NAMESPACE","ROOT\\CIMV2");
					ProcMap.put("interval",pollInterval);
					queries.add(ProcMap);
				}
				
				
				//Adding MSSQL Services Query
				WMIServicesPoller wsp = new WMIServicesPoller();
				DataObject mssqlServicesDO = wsp.getApplicationServicesForDevice(devName,"MSSQL");
				if(mssqlServicesDO != null && !mssqlServicesDO.isEmpty()){
					try {
						String wmiQuery = "Select Name, State from Win32_BaseService";
						String criteria =" where "; 
						String condition = "";
						Iterator esdIte = mssqlServicesDO.getRows("Services");
						while(esdIte.hasNext()){
							Row esdRow = (Row) esdIte.next();
							Row snRow = mssqlServicesDO.getFirstRow("ServicesDefinition", esdRow);
							String serviceName = (String)snRow.get("SERVICENAME");
							// Each Services row is matched to its ServicesDefinition row to get
							// the name. For example, names X and Y give "Select Name, State from
							// Win32_BaseService where Name='X' OR Name='Y'". If building fails,
							// the error is printed and only this query is left out.
							criteria = criteria + condition +"Name='"+serviceName+"'";
							condition = " OR ";
						}
						wmiQuery = wmiQuery+criteria;
						
						Map mssqlMap = new LinkedHashMap();
						mssqlMap.put("Name", "mssql_services");
						mssqlMap.put("WMIQUERY", wmiQuery);
						mssqlMap.put("NAMESPACE","ROOT\\CIMV2");
						mssqlMap.put("interval",pollInterval);
						queries.add(mssqlMap);
						
					} catch (Exception dae) {
						dae.printStackTrace();
					}
				}
				
				
				//Adding AD Services Query
				DataObject adServicesDO = wsp.getApplicationServicesForDevice(devName,"AD");
				if(adServicesDO != null && !adServicesDO.isEmpty()){
					try {
						String wmiQuery = "Select Name, State from Win32_BaseService";
						String criteria =" where "; 
						String condition = "";
						Iterator esdIte = adServicesDO.getRows("Services");
						while(esdIte.hasNext()){
							Row esdRow = (Row) esdIte.next();
							Row snRow = adServicesDO.getFirstRow("ServicesDefinition", esdRow);
							String serviceName = (String)snRow.get("SERVICENAME");
							criteria = criteria + condition +"Name='"+serviceName+"'";
							condition = " OR ";
						}
						wmiQuery = wmiQuery+criteria;
						
						Map adMap = new LinkedHashMap();
						adMap.put("Name", "AD_services");
						adMap.put("WMIQUERY", wmiQuery);
						adMap.put("NAMESPACE","ROOT\\CIMV2");
						adMap.put("interval",pollInterval);
						queries.add(adMap);
						
					} catch (Exception dae) {
						dae.printStackTrace();
					}
				}
				
				
				//Adding Exchange Services Query
				DataObject xchgServicesDO = wsp.getApplicationServicesForDevice(devName,"Exchange");
				if(xchgServicesDO != null && !xchgServicesDO.isEmpty()){
					try {
						String wmiQuery = "Select Name, State from Win32_BaseService";
						String criteria =" where "; 
						String condition = "";
						Iterator esdIte = xchgServicesDO.getRows("Services");
						while(esdIte.hasNext()){
							Row esdRow = (Row) esdIte.next();
							Row snRow = xchgServicesDO.getFirstRow("ServicesDefinition", esdRow);
							String serviceName = (String)snRow.get("SERVICENAME");
							criteria = criteria + condition +"Name='"+serviceName+"'";
							condition = " OR ";
						}
						wmiQuery = wmiQuery+criteria;
						
						Map xchgMap = new LinkedHashMap();
						xchgMap.put("Name", "exchange_services");
						xchgMap.put("WMIQUERY", wmiQuery);
						xchgMap.put("NAMESPACE","ROOT\\CIMV2");
						xchgMap.put("interval",pollInterval);
						queries.add(xchgMap);
						
					} catch (Exception dae) {
						dae.printStackTrace();
					}
				}
			}
			// Adding - Event Logs Monitor.
			if(EventLogDBUtil.getInstance().canBeScheduled(devName)){
				// The last polled time is stamped before the rules are read, whether or not a
				// query comes out of them.
				EventLogDBUtil.getInstance().updateLastPolledTime(devName, System.currentTimeMillis());
					
				Map<String,Set<String>> associatedLogsAndRules= EventLogDBUtil.getInstance().getMonitoredLogFilesAndEventIDForDevice(devName);
				OpManagerLogger.WMI_SCRIPT_EVENTLOG.log("[AGENT]EventLog Monitor ::" + devName + " - Associated EventLogRules for : " + associatedLogsAndRules, 3);
				
				if(associatedLogsAndRules.size() > 0){
					String xpathQuery = EventLogUtil.getInstance().getQueryConditonForRules_Agent(associatedLogsAndRules); 
					
					if((xpathQuery == null)||(xpathQuery.isEmpty())){
						OpManagerLogger.WMI_SCRIPT_EVENTLOG.log("[AGENT]EventLog Monitor :: devName :: " + devName + " - unable to frame xpathQuery, hence Skipping!!!", 3);	
					}else{
						OpManagerLogger.WMI_SCRIPT_EVENTLOG.log("[AGENT]EventLog Monitor :: devName :: " + devName + " - xpathQuery :: " + xpathQuery , 3);
														
						Map evtMap = new HashMap();
						evtMap.put("Name", "EventLog_Monitor");
						evtMap.put("xpathQuery", xpathQuery);
						// The event log entry carries an xpathQuery and no interval, unlike the
						// WMI entries.
						queries.add(evtMap);	
					}
				}else{
					OpManagerLogger.WMI_SCRIPT_EVENTLOG.log("[AGENT]EventLog Monitor :: devName :: " + devName + " - No Monitor has been Associated to the device, hence Skipping!!!", 4);	
				}
			}
			
			// Adding - File Monitors List
			Map fileMonitorMap = FileMonitorDBUtil.getAllFileMonitorsForDevice(moId);
			try{
				if(fileMonitorMap != null) {
					if(!fileMonitorMap.isEmpty()) {
						// The monitors fetched here replace the device's cache entry, and an empty
						// result removes it, so the cache follows the latest queryconf build.
						AgentConstants.fileMonitorCache.put(devName, fileMonitorMap);
						Iterator fileItr = fileMonitorMap.entrySet().iterator();
						while(fileItr.hasNext()) {
							Map.Entry entry = (Map.Entry)fileItr.next();
							Map fileMon = new HashMap();
							FileMonitorObject fObj = (FileMonitorObject)entry.getValue();
							// ARGUMENTS is the quoted path followed by a space and 2; for example,
							// the path C:\a.log gives "C:\a.log" 2, quotes included.
							String command = "\"" + fObj.getFilePath()+ "\" " + "2";
							fileMon.put("Name", "FILEMONITOR");
							fileMon.put("MONITOR_ID", String.valueOf(fObj.getFileMonitorID()));
							fileMon.put("interval", fObj.getPollInterval());
							fileMon.put("ARGUMENTS", command);
							queries.add(fileMon);
						}
					} else if(fileMonitorMap.isEmpty()){
						AgentConstants.fileMonitorCache.remove(devName);
					}
				}
			}catch(Exception fe){
				fe.printStackTrace();
			}
			
			// Adding - NP Monitors List
			NetworkPathDBUtils npDbUtils = NetworkPathDBUtils.getInstance();
			// Network path monitors are looked up only while the global networkPathCount is above
			// zero.
			if(NetworkPathDBUtils.networkPathCount.get()>0){
				List npMonitorsList = npDbUtils.getAllNetworkPath_Agent(devName);
				if(!npMonitorsList.isEmpty()) {
					queries.addAll(npMonitorsList);
				}
			}
			
			// Adding - Script Monitors List
			 Map scriptProp = ScriptUtil.getInstance().constructScriptDetailsForAgent(agentKey,devName);
			 if(scriptProp != null && !scriptProp.isEmpty()) {
				List stMonitorsList = (List)scriptProp.get("MonitorList");
				if(!stMonitorsList.isEmpty()) {
					queries.addAll(stMonitorsList);
				}
				//scriptFileNameList should be added only when there are scripts to be added in scriptlist
				List scriptFileNameList = (List) scriptProp.get("FileList");
				if(!scriptFileNameList.isEmpty()){
					devMonMap.put("scriptFileNameList", scriptFileNameList);
				}
			 } 
			
			// Adding - Folder Monitors List
			Map folderMon = FileMonitorDBUtil.getAllFolderMonitorsForDevice(moId);
			try{
				String quot = "\"";
				String quotsWithRSpace = quot+" "+quot;
				if(folderMon != null) {
					if(!folderMon.isEmpty()) {
						AgentConstants.folderMonitorCache.put(devName, folderMon);
						Iterator fileItr = folderMon.entrySet().iterator();
						while(fileItr.hasNext()) {
							String fileSize = "";
							String sizeCond = "";
							String fileAge = "";
							String ageCond = "";
							Map.Entry entry = (Map.Entry)fileItr.next();
							Map fileMon = new HashMap();
							FolderMonitorObject fObj = (FolderMonitorObject)entry.getValue();
							Map thresObj = fObj.getFilterBasedThresh();
							if(thresObj != null && !thresObj.isEmpty())
							{
							    Map threshold = null;
							    if(thresObj.containsKey("FileSize"))
							    {
							    	threshold = (Map)thresObj.get("FileSize");
							        fileSize = (String)threshold.get("fileSize");
							        sizeCond = (String)threshold.get("sizeCond");
							    }
							    if(thresObj.containsKey("FileAge"))
							    {
							    	threshold = (Map)thresObj.get("FileAge");
							        fileAge = (String)threshold.get("fileAge");
							        ageCond = (String)threshold.get("ageCond");
							    }
							}
							int subFolders=0;
							if(fObj.isSubFolder()){
								subFolders=1;
							}
							// Builds eight quoted fields separated by spaces, then 2: path, 1 or 0
							// for subfolders, wildcard, alert basis, size condition, size, age
							// condition, age. Unset thresholds leave empty quotes, e.g. "C:\logs"
							// "1" "*.log" "<alert>" "" "" "" "" 2.
							String command = quot+fObj.getFolderPath()+quotsWithRSpace+ subFolders +quotsWithRSpace+fObj.getWildCard()+quotsWithRSpace+fObj.getAlertBasedOn()+quotsWithRSpace+sizeCond+quotsWithRSpace+fileSize+quotsWithRSpace+ageCond+quotsWithRSpace + fileAge+quot+" "+"2";
							fileMon.put("Name", "FOLDERMONITOR");
							fileMon.put("MONITOR_ID", String.valueOf(fObj.getFolderMonitorID()));
							fileMon.put("interval", fObj.getPollInterval());
							fileMon.put("ARGUMENTS", command);
							queries.add(fileMon);
						}
					} else if(folderMon.isEmpty()){
						AgentConstants.folderMonitorCache.remove(devName);
					}
				}
			}catch(Exception fe){
				fe.printStackTrace();
			}
		}
		
		// Adding - Log File Monitors List
		List logFileMonitorsList = AgentDetailsUtil.getAllLogFileMonitorsForDevice(moId);
		if(!logFileMonitorsList.isEmpty()) {
			queries.addAll(logFileMonitorsList);
		}
		
		devMonMap.put("queries", queries);
		return devMonMap;
	}
	
	/**
	 * For each device whose agent type is MON-AGENT, sends the queryconf download request again;
	 * other devices are skipped. An exception stops the remaining devices.
	 */
	public static void updateAgentForNTServiceMonitor(Vector devNamesList){
		try{
			Iterator itr = devNamesList.iterator();
			while(itr.hasNext()){
				String devName = (String)itr.next();
				String agentType = APIUtil.getInstance().getDeviceAgentType(devName);
				if(agentType != null && agentType.equalsIgnoreCase("MON-AGENT")){
					sendRequestbyMoName(devName);
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the MON-AGENT devices that currently have no process monitors. Any exception, such
	 * as a missing object, ends the scan and returns the names found so far.
	 */
	public static List<String> agentsToUpdateForProcessMonitor(List<String> deviceMONames){
		
		List<String> agentDevToBeUpdated = new ArrayList<String>();
		try{
			
			for(String moName : deviceMONames){
				OpManagerObject opmObj = APIUtil.getInstance().getMO(moName);
				if(opmObj.getAgentType() != null && opmObj.getAgentType().equalsIgnoreCase("MON-AGENT")){
					long devProcCount = ProcessMonitorDBUtil.getInstance().getDeviceProcessCount(opmObj.getMoID());
					if(devProcCount < 1l){
						agentDevToBeUpdated.add(moName);
					}
				}				
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return agentDevToBeUpdated;
	}
	
	/**
	 * Runs all discovery rule sets again on this one device, found by MOID. Nothing happens when
	 * the object is missing, and rule errors are only logged.
	 */
	public static void rerunRuleEngineForDevices(Long devMoId){
	
		String devMoName = MODBUtil.getInstance().getMONameForId(devMoId);	
		OpManagerObject opmobj = APIUtil.getInstance().getMO(devMoName);
		if(opmobj != null){
			List ruleList;
			try
			{
				ruleList = RuleAPI.getDiscoveryRuleSetsList();
				List objList = new ArrayList();
				objList.add(opmobj);
				DiscoveryActionTopoListener.getInstance().reRunRuleEngine(objList, ruleList);
			}
			catch (Exception re) {
				AgentLogger.printErr(4, "[RegisterAgent::]Exception Occured while re-running the Rule Engine for device::"+devMoName, re);
			}
		}
	}
	
	/**
	 * Reads MANAGED for the named object and counts only the text "true", in any case, as managed.
	 * No row or an error gives false.
	 */
	public static boolean isManagedDevice(String devMoName){
		
		boolean isManaged = false;
		ResultSet rs = null;
		PreparedStatement stmt = null;
		try{
			
			String query = "select MANAGED from ManagedObject WHERE NAME = ?";
			stmt = ConnectionPool.getInstance().getPreparedStatement(query);
			stmt.setString(1, devMoName);
			rs = stmt.executeQuery();
			if(rs.next()){
				String managedStr = rs.getString("MANAGED");
				if(managedStr != null && managedStr.equalsIgnoreCase("true")){
					isManaged = true;
				}
			}
		}catch(Exception e){
			AgentLogger.printErr(1,"isManagedDevice:: Error Occured on getting Managed status for device: "+devMoName,e);
		}finally{
			try{ if(rs  != null){rs.close();} }catch(Exception re){re.printStackTrace();}
			try{ if(stmt  != null){stmt.close();} }catch(Exception se){se.printStackTrace();}
		}
		return isManaged;
	}
	
	/**
	 * Updates the stored agent type first and the topology object second. If the stored update
	 * fails, nothing else changes. If the object is missing, the stored type has already changed
	 * but the object has not.
	 */
	public static boolean agentTypeUpdation(String devMoName, String agentKey, String agentType, int typeId){
		try{
			if(!AgentDetailsUtil.updateAgentType(agentKey, typeId)){
				return Boolean.FALSE;
			}
			TopoAPI topo; 
			topo = (TopoAPI) NmsUtil.getAPI("TopoAPI");
			OpManagerObject opmObj = (OpManagerObject) topo.getByName(devMoName);
			if(opmObj == null){
				return Boolean.FALSE;
			}
			opmObj.setAgentType(agentType);
			topo.updateObject(opmObj, true, false);
			return Boolean.TRUE;
		}catch(Exception ex){
			AgentLogger.printErr(4, "[UpdateAgentTYPE::] Exception occurred on updating AgentType for device::"+devMoName+ " TYPE::"+agentType, ex);
		}
		return Boolean.FALSE;
	}
	
	/**
	 * Detaches an agent from its device. With a positive MOID it disables WMI polling (for
	 * agent-monitored devices), sets the agent to IDLE_AGENT and removes the mapping; a failure in
	 * either of the first two steps returns false. DELETE_DEVICE is sent whenever a mapping row
	 * exists. With no mapping the method returns true without sending anything.
	 */
	public static boolean agentTONormalDevConversion(String agentKey){
		Long mappedMoid = getMOIDForAgent(agentKey);
		if(mappedMoid != null){
			if(mappedMoid > 0){
				// unMapping Prev Device, if needed
				String mappedDevice = MODBUtil.getInstance().getMONameForId(mappedMoid);
				boolean isAgentDevice = APIUtil.getInstance().isAgentMonitoredDevice(mappedDevice);
				if(isAgentDevice && !disablePollingPDs(mappedDevice) ){
					return Boolean.FALSE;
				}
				if(!agentTypeUpdation(mappedDevice, agentKey,"",AgentConstants.IDLE_AGENT)){				
					return Boolean.FALSE;
				}
				AgentDetailsUtil.removeDeviceMapping(mappedMoid.toString());
			}
			sendRequestType(agentKey, "DELETE_DEVICE");
		}
		return Boolean.TRUE;
	}
	
	/**
	 * Deactivates the device's WMI polled data and its status poll entry, clearing the owner and
	 * reporting server. A failing WMI entry is skipped. A missing or failing status poll entry
	 * returns false after the WMI entries have already been changed.
	 */
	public static boolean disablePollingPDs(String deviceMoName){
		if(deviceMoName == null){
			return Boolean.FALSE;
		}
		try{
			PollAPI pollAPI = (PollAPI)NmsUtil.getAPI("PollAPI");
			Properties match = new Properties();
			match.setProperty("parentObj",deviceMoName);
			match.setProperty("protocol", "WMI");
			Vector<PolledData> pdKeys = pollAPI.getObjects("PolledData", match);
			if(pdKeys != null){
				for(PolledData pd : pdKeys){
					try{
						PolledData toEditPd = pollAPI.checkOutIfAvailable(pd.getKey());
						toEditPd.setOwnerName(null);
						toEditPd.setReportingServer("");
						toEditPd.setActive(false);
						pollAPI.modifyPoll(toEditPd, Boolean.TRUE);
					}catch(Exception ex){
						ex.printStackTrace();
					}
				}
			}	
			
			// Key format: name, device name and OID joined by tabs. checkForStatusPoll looks up
			// the same key.
			String statPdKey = "stat"+"\t"+deviceMoName+"\t"+"2.2.1.16";
			PolledData statPD = pollAPI.getPolledData(statPdKey);
			statPD.setOwnerName(null);
			statPD.setReportingServer("");
			statPD.setActive(false);	
			pollAPI.modifyPoll(statPD, Boolean.TRUE);
		}catch(Exception e){
			AgentLogger.printErr(4, "[disablePollingPDs::] Exception occured while disabling Polling Pds for device::"+deviceMoName, e);
			return Boolean.FALSE;
		}
		
		return Boolean.TRUE;
	}
	
	/**
	 * Prepares the device's polled data for agent-based polling. SNMP, HWMON, URL, INTF and IPMI
	 * entries are deactivated and reported by their parent object; WMI and SPOLL entries only get
	 * the new reporting server; other protocols stay as they are. Each entry is checked out and
	 * unlocked in the finally block.
	 */
	public static void updatePollingPDs(String deviceMoName){
		if(deviceMoName == null){
			return;
		}
		AgentLogger.printLog(4,"[updatePollingPDs]:- Going to Update Pds for existing device:"+deviceMoName);
		List nonaffectedProtocolList = Arrays.asList("VIWebService","VIWMI","PrismAPI","XenService");
		try{
			PollAPI pollAPI = (PollAPI)NmsUtil.getAPI("PollAPI");
			Properties match = new Properties();
			match.setProperty("agent",deviceMoName);
			Vector<PolledData> pdKeys = pollAPI.getObjects("PolledData", match);
			
			if(pdKeys != null){
				PolledData toEditPd = null;
				for(PolledData pd : pdKeys){
					try{
						long pollID = pd.getId();
						// Before editing, entries outside the virtualization protocols that the
						// watchdog has disabled, suspended or marked failed are enabled again
						// through FailedPDUtil.
						if(!nonaffectedProtocolList.contains(pd.getProtocol())) {
							if(FailedPDUtil.isWatchDogEnabled()) {
								if(FailedPDCacheHandler.isdisabledPDsContains(pollID) || FailedPDCacheHandler.getSuspendedPds().containsKey(pollID) || FailedPDCacheHandler.getFailedPDs().containsKey(pollID)) {
									FailedPDUtil.getInstance().enableDisableFailedPD(pollID,true,true,NmsUtil.GetString("opm.perf.watchdog.agent.conversion"));
								}
							}
						}
						toEditPd = pollAPI.checkOutIfAvailable(pd.getKey());
						
						String protocol = pd.getProtocol();				
						if((protocol.equals("SNMP")) || (protocol.equals("HWMON")) || (protocol.equals("URL")) || (protocol.equals("INTF")) || (protocol.equals("IPMI"))){
							toEditPd.setActive(false);
							toEditPd.setReportingServer(pd.getParentObj());
						} else if((protocol.equals("WMI")) || (protocol.equals("SPOLL"))) {
							toEditPd.setReportingServer(pd.getParentObj());
						} else {
							// other protocols are left unchanged
							continue;
						}
						// Reached only for the listed protocols. The continue above still runs the
						// finally block, so skipped entries are unlocked too.
						pollAPI.modifyPoll(toEditPd, Boolean.TRUE);
					}catch(Exception ex){
						ex.printStackTrace();
					}finally{
						try{
							if(toEditPd != null){
								pollAPI.unlock(toEditPd);	
							}
						}catch(Exception ex){
							ex.printStackTrace();
						}
					}
				}
			}else{
				AgentLogger.printLog(1, "[UpdatePollingPDs::] No Pds are available for device::"+deviceMoName);
			}
		}catch(Exception e){
			AgentLogger.printErr(4, "[UpdatePollingPDs::] Exception occured while updating Polling Pds for device::"+deviceMoName, e);
		}
	}
	
	/**
	 * Links an agent to a device and reports "converted" (a Boolean) and "resultMsg". The
	 * conversion branch runs when the monitoring agent is not disabled, the edition is not
	 * standard, and either the previous type is 1 or 3 or monAgentConvertion is "true"; otherwise
	 * the agent is only remapped. Every call writes one audit entry with the final message.
	 */
	public Map updateAgentDetails(String agentKey, Long mappedDevMoid, String monAgentConvertion, int prevAgentType, boolean isMonAgentDisabled) {
		
		String retMsg = null;
		boolean isSucceed = Boolean.FALSE;
    	Map toRet = new HashMap();
    	Properties auditProps = new Properties();
    	String dispNameOfMappedDevice = "";
    	String agentHostName = "";
    	
    	try {
    		agentHostName = (String)AgentDetailsUtil.getAgentDetails(agentKey).get("hostName");
            agentHostName = ((agentHostName == null) ? agentKey : agentHostName);
    		auditProps.put("MOID", mappedDevMoid + "");
    		auditProps.put("TIME", System.currentTimeMillis()+"");
			auditProps.put("OPERATIONID",OpManagerServerUtil.auditOperations.get("webclient.audit.agent.update")+"");
			auditProps.put("LEVEL", 1);
	    	dispNameOfMappedDevice = AgentDetailsUtil.getDeviceNameFromMoid(mappedDevMoid);
			
	    	if(!isMonAgentDisabled && !NmsUtil.isOPMStandardEdition && (prevAgentType == 1 || prevAgentType == 3 || (monAgentConvertion != null && monAgentConvertion.equalsIgnoreCase("true")) )) {
	    		
	    		// Conversion runs only over https. Devices whose virtual type is a virtual host
	    		// type are refused with their own message.
	    		if(NmsUtil.getProtocolName().equalsIgnoreCase("https")){
	    			OpManagerObject opmObj = OpManagerDBUtil.getInstance().getOpmObj(mappedDevMoid);
	    			if(opmObj != null) {
						if(opmObj.getVirtualType() != null && VirtualizationUtil.getVirtualHostTypes().contains(opmObj.getVirtualType())){
							retMsg = MessageFormat.format(NmsUtil.GetString("webclient.agent.conversion.hypervhost.notsupported"),dispNameOfMappedDevice);
							AgentLogger.printLog(1, "[updateAgentDetails::] Agent Based Monitoring is not supported for "+opmObj.getVirtualType()+" DeviceName: "+dispNameOfMappedDevice);
						} else {
							//Agent Based Monitoring Conversion
							boolean convrtResult = MonAgentConversionUtil(agentKey, mappedDevMoid, Boolean.TRUE);
							if(convrtResult){
								isSucceed = Boolean.TRUE;
								retMsg = MessageFormat.format(NmsUtil.GetString("webclient.agent.audit.logFileToAgent.success"),dispNameOfMappedDevice, agentHostName);
								if(sendRequestType(agentKey, "MAPPING_DEVICE")){
									AgentLogger.printLog(4, "[updateAgentDetails::] Device: "+dispNameOfMappedDevice+" with Moid: "+mappedDevMoid.toString()+" is converted into Agent Based Monitoring Successfully.");
					    		}
							}
							else{
								retMsg = MessageFormat.format(NmsUtil.GetString("webclient.agent.conversion.failed"),dispNameOfMappedDevice,agentHostName);
							}
						}	
					}
					else{
						retMsg = MessageFormat.format(NmsUtil.GetString("webclient.agent.conversion.failed"),dispNameOfMappedDevice,agentHostName);
					}    			
	    		}else{
	    			retMsg = NmsUtil.GetString("webclient.agent.conversion.failed.ssldisable");
	    		}	    		
			}else {
				
				//  for normal linking
				if(AgentDetailsUtil.removeAgentMapping(agentKey,Boolean.TRUE,AgentConstants.AGENT_MO_UNKNOWN)){
					if(AgentDetailsUtil.updateAgentMapping(agentKey, mappedDevMoid)){
						
						// For Device mapping for a First time to get updated status of agent in device page after page refresh.
						if(prevAgentType == AgentConstants.IDLE_AGENT){
							AgentDetailsUtil.updateAgentType(agentKey, AgentConstants.LOGFILE_AGENT);
						}
						sendDownLoadRequestForAgentKey(agentKey);
						retMsg = MessageFormat.format(NmsUtil.GetString("webclient.agent.mapped.successfully.device"),agentHostName, dispNameOfMappedDevice);
						isSucceed = Boolean.TRUE;
					}else {
						retMsg = MessageFormat.format(NmsUtil.GetString("webclient.agent.unable.update.mapping"), dispNameOfMappedDevice, agentHostName);
					}
				}else {
					retMsg = MessageFormat.format(NmsUtil.GetString("webclient.agent.unableto.removethe.previousmapping"),dispNameOfMappedDevice, agentHostName);
				}
			}
    	} catch (Exception uptEx) {
    		AgentLogger.printErr(1,"Error occured while Converting/Mapping the Agent for Device: "+dispNameOfMappedDevice+" with Moid: "+mappedDevMoid.toString()+" AgentKey:"+agentKey,uptEx);
    		retMsg = MessageFormat.format(NmsUtil.GetString("webclient.agent.unable.update.mapping"),dispNameOfMappedDevice, agentHostName);
    	}
    	auditProps.put("DESCRIPTION", retMsg);
		AuditUtil.getInstance().auditEntry(auditProps);
		toRet.put("converted", isSucceed);
		toRet.put("resultMsg", retMsg);
		
    	return toRet;


	
	}
	
	/**
	 * Switches a device to agent-based monitoring. It moves the polled data, removes the WMI and
	 * SNMP credentials with their caches and alarms, turns off hardware, URL and interface
	 * monitoring, adds folder time-violation status, and changes an SNMP status poll to ICMP. With
	 * agentUpdtNeeded false, the mapping and type updates are skipped because postAgentDiscUpdater
	 * has already done them. Returns true only when every step ran; an exception midway keeps the
	 * steps already done.
	 */
	public static boolean MonAgentConversionUtil(String agentKey, Long mappedDevMoid,boolean agentUpdtNeeded){
		boolean isSucceed = Boolean.FALSE;
		try {
			if(agentKey != null && mappedDevMoid != null && mappedDevMoid > 0 && (!agentUpdtNeeded || AgentDetailsUtil.updateAgentMapping(agentKey, mappedDevMoid)) ){
				
				String mappedDevMoName = MODBUtil.getInstance().getMONameForId(mappedDevMoid);
				String mappedDevDisplayName = MODBUtil.getInstance().getDisplayNameForID(mappedDevMoid);
				if(mappedDevMoName != null){
					if(!agentUpdtNeeded || agentTypeUpdation(mappedDevMoName, agentKey,"MON-AGENT",AgentConstants.MON_AGENT)){
						
						// updating Polling Pds
						updatePollingPDs(mappedDevMoName);
						
						// WMI Host resource updations
						HostResourceAPI.getInstance().deleteObject(mappedDevMoName, "WMI");
						
						//Removing WMI Credential
						APIDBUtil.getInstance().deleteCredMapTable("WMICredentialMap", mappedDevMoid);
																
						// Clearing the cache for WMI credentials
						Object wmiObj = CredentialCacheUtil.getInstance().getCache(mappedDevMoName,"Windows");
						if(wmiObj != null){
							CredentialCacheUtil.getInstance().removeCache(mappedDevMoName,"Windows");
						}
						
						//SNMP credential type, used below to clear its failed alarm
						DataObject credDO = APIDBUtil.getInstance().getDeviceSNMPCredentialsDO(mappedDevMoid);
						// The type is read here, before the SNMP credential map is deleted, and is
						// used only for the alarm clearing further down.
						String snmpCredentialType = null;
						if((credDO != null) && (!credDO.isEmpty()) && (credDO.size("CredentialManager") >0)) {
							Row row = credDO.getFirstRow("CredentialManager");
							snmpCredentialType = row.getString("TYPE");
						}
						
						//Removing SNMP Credential
						APIDBUtil.getInstance().deleteCredMapTable("SNMPCredentialMap", mappedDevMoid);
						
						//Removing HW data and Alarms from the DB
						boolean isHardware=HardwareSensorUtil.isHWMonitored(mappedDevMoid);
						if(isHardware){
							HardwareSensorUtil.enableorDisableHWforDevice(mappedDevMoName,"false");
						}
						
						// Removing Url monitors for the Device						
						APIUtil.getInstance().unManageURLsforDevice(mappedDevMoName);
						
						// Removing Interface monitors for the Device
						APIUtil.getInstance().unManageInterfacesForDevices(mappedDevMoName);

						//removing from failedPDCache
						if(FailedPDUtil.isWatchDogEnabled()){
							if(FailedCredentialUtil.isAlreadyCredentilalFailed(mappedDevMoName, "WMI")){
								FailedCredentialUtil.getInstance().checkAndUpdateFailedCredentialDBandCache(mappedDevMoName, "WMI", "Clear", "");
							}
							if(FailedCredentialUtil.isAlreadyCredentilalFailed(mappedDevMoName, "SNMP")){
								FailedCredentialUtil.getInstance().checkAndUpdateFailedCredentialDBandCache(mappedDevMoName, "SNMP", "Clear", "");				
							}
						}
						//Clear DeviceCredential Failed alarm for both WMI and SNMP
						CredentialsUtil.getInstance().clearDeviceCredentialAlarm(mappedDevMoName, mappedDevDisplayName , "Windows");
						if((snmpCredentialType != null) && (!"".equals(snmpCredentialType))){
							CredentialsUtil.getInstance().clearDeviceCredentialAlarm(mappedDevMoName, mappedDevDisplayName , snmpCredentialType);
						}	
						
						// Folder time violation
						addFolderTimeViolateInstance(mappedDevMoid);
						
						//changing status poll protocol as ICMP if it uses SNMP as status poll protocol
						OpmStatusPollDAO opmStatusPollDAO = OpmStatusPollDAO.getInstance();						
						if(opmStatusPollDAO.isSNMPSPollProtocolForDevice(String.valueOf(mappedDevMoid))) {
							opmStatusPollDAO.setStatusPollProtocol(OpManagerDBUtil.getInstance().getMO(mappedDevMoName), "ICMP");
						}
						isSucceed = Boolean.TRUE;
					}
				}
			}
		} catch (Exception e) {
			AgentLogger.printErr(1,"[MonAgentConversionUtil]:: Exception Occured while converting to Monitoring Agent having agentKey::"+agentKey+" DeviceMoidToMap: "+mappedDevMoid.toString(), e);
		}
		return isSucceed; 
	}
	
	/**
	 * Ignores an empty or non-numeric port. Otherwise it stores the port in webPort and sends
	 * WEBPORT_UPDATE to every agent key.
	 */
	public static void updateWebPortToAgents(String webPortNum) {

		try {
			if ((webPortNum == null) || (webPortNum.equals(""))|| (!APIUtil.getInstance().isNumber(webPortNum))) {
				AgentLogger.printLog(4,"[updateWebPortToAgents]:: Skipping WebServer port update request due to invalid webport");
				return;
			}
			webPort = webPortNum;
			Properties requestDetails = new Properties();
			requestDetails.setProperty("REQUEST_TYPE", "WEBPORT_UPDATE");
			sendRequestToAllAgents(requestDetails);
		} catch (Exception e) {
			AgentLogger.printErr(1,"[updateWebPortToAgents]:: Unable to process WebServer port update request", e);
		}
	}
	
	/**
	 * Ignores null or empty input. Otherwise it stores the address in virtualIP and sends
	 * SERVER_VIP_UPDATE to every agent key.
	 */
	public static void updateVitualIPToAgents(String virtualIp){
		
		try{
			if((virtualIp == null) || (virtualIp.equals(""))){
				AgentLogger.printLog(4,"[updateVitualIPToAgents]:: Skipping Virtual IP update request due to invalid Virtual IpAddress");
				return;	
			}
			virtualIP = virtualIp;
			Properties requestDetails = new Properties();
			requestDetails.setProperty("REQUEST_TYPE", "SERVER_VIP_UPDATE");
			sendRequestToAllAgents(requestDetails);
		}catch(Exception e){
			AgentLogger.printErr(1,"[updateVitualIPToAgents]:: Unable to process Virtual IP update request", e);
		}
	}
	
	/**
	 * Sends one request per known agent key, reusing the same Properties and overwriting agentKey
	 * each time, so after the loop it holds the last key. A failed send is printed and the loop
	 * continues.
	 */
	public static void sendRequestToAllAgents(Properties requestDetails){
		 try {
			 List<String> agentList = AgentDetailsUtil.getAllAgentKeys();			
			 for(String agentKey : agentList) {
				 requestDetails.setProperty("agentKey", agentKey);
				 try {
					 AgentRequestHandler.getInstance().sendRequest(requestDetails);
				 }catch (Exception itr) {
					 itr.printStackTrace();
				 }				
			 }
			 AgentLogger.printLog(1,"[sendRequestToAllAgents::] REQUEST_TYPE : "+requestDetails.getProperty("REQUEST_TYPE"));
		 }catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	public static void sendRequestToAllAgents(String requestType){
		 // Only the empty string is turned away here.
		 if((requestType != null) && (requestType.equals(""))) {
			 return;
		 }
		 Properties requestDetails = new Properties();
		 requestDetails.setProperty("REQUEST_TYPE", requestType);
		 sendRequestToAllAgents(requestDetails);
	}
	
	/**
	 * Unlike sendRequestToAllAgents, only agents mapped to a device get DOWNLOAD_QUERYCONF, each
	 * with its own agent/conf/<key>/queryconf.zip path.
	 */
	public static void sendDownLoadRequestToAllAgents() {
		try {
			List<String> agentList = AgentDetailsUtil.getAllDevMappedAgents();			
			Properties requestDetails = new Properties();
			requestDetails.put("REQUEST_TYPE", "DOWNLOAD_QUERYCONF");
			
			for(String agentKey : agentList) {
	            String qcFilePath = File.separator+"agent"+File.separator+"conf"+File.separator+agentKey+File.separator+"queryconf.zip";
	            requestDetails.put("agentKey", agentKey);
				requestDetails.put("DOWNLOAD_URL", qcFilePath);
				 try {
					 AgentRequestHandler.getInstance().sendRequest(requestDetails);
				 }catch (Exception itr) {
					 itr.printStackTrace();
				 }				
			}
			AgentLogger.printLog(1,"Send DownLoadRequest To All Agents Finished Successfully !!!");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Derives the installation directory from user.dir by removing a trailing "bin" or
	 * "troubleshooting". Only a last path element "bin" counts, so a folder such as "/opt/cabin"
	 * stays as it is.
	 */
	private String getOPMDirectory() {
	    // Examples: "/opt/opm/bin" gives "/opt/opm/" and "/opt/opm/troubleshooting" gives
	    // "/opt/opm/", so the result keeps a trailing separator. A user.dir of exactly
	    // "troubleshooting" is kept as it is, and a null user.dir falls back to PureUtils.rootDir.
	    String dir = "";
	    try {
	      String rootDir = System.getProperty("user.dir");

	      if (rootDir != null) {
	        if (rootDir.endsWith(File.separator + "bin")) {
	          dir = rootDir.substring(0, rootDir.length() - 3);
	        } else {
	          if ((rootDir.length() > 15)
	            && (rootDir.substring(rootDir.length() - 15, rootDir.length()).equals("troubleshooting")))
	          {
	            dir = rootDir.substring(0, rootDir.length() - 15);
	          } else {
	            dir = rootDir;
	          }
	        }
	      } else dir = PureUtils.rootDir;
	    } catch (Exception ex) {
	      ex.printStackTrace();
	    }
	    return dir;
	}
	
	/**
	 * Pushes the agent installer to the remote host and returns an API result code. 8110 means a
	 * general failure, 8114 a missing installer file, 8113 a checksum failure, and 8104 success.
	 * The installer's own codes (8101-8114) are kept; Windows codes are mapped to API codes.
	 */
	public int initDeployAgent(String deviceName, String userName,String password) {
		// Starts as the general failure code; any path that does not assign a result returns it.
		long remInstallRetCode = 8110L;
		try {
			String domainName=deviceName;
			String agentSrcDIR = getOPMDirectory();
			boolean isSecondaryServer=(!StartupHandlerUtil.getInstance().isPrimaryServer());
			String productServerName = null;
			String productServerIpAddress = null;
			
			int index = userName.indexOf("\\");
			if(index != -1){
				domainName = userName.substring(0,index);
				userName = userName.substring(index+1);
				if(domainName.equals(".")){
					domainName = deviceName;
				}
			}else{
				int atIndex = userName.indexOf("@");
				if(atIndex != -1){
					domainName = userName.substring(atIndex+1);
					userName = userName.substring(0,atIndex);
				}
			}
			
			try {
				productServerName = InetAddress.getLocalHost().getCanonicalHostName();
				productServerIpAddress = InetAddress.getLocalHost().getHostAddress();
			}catch(UnknownHostException uHE) {
				uHE.printStackTrace();
			}
			
			try {
				// The server info JSON and its checksum come with the download package: built first when not yet done.
				AgentMsiHandler.getInstance().checkAndDownloadAgent();
				// The pre-validation answer picks the path. FAILED_FILE_NOT_FOUND and
				// FAILED_CHECKSUM map to fixed codes. FAILED_INSTALLER_DISABLED and ERROR_SUCCESS
				// both run ManageAgent, with the last flag false and true respectively. Any other
				// answer keeps 8110.
				String validatResltStr = AgentMsiHandler.getInstance().deployAgentPreValidation();
				AgentLogger.printLog(4,"[DeployAgent]:- Agent deployment preValidation check completed for "+deviceName+" with resultcode : "+validatResltStr);
				
				if(validatResltStr.equals("FAILED_FILE_NOT_FOUND")){
					remInstallRetCode = 8114L;
				}else if(validatResltStr.equals("FAILED_CHECKSUM")){
					remInstallRetCode = 8113L;
				}else if(validatResltStr.equals("FAILED_INSTALLER_DISABLED") || (validatResltStr.equals("ERROR_SUCCESS"))){
					
					if(validatResltStr.equals("FAILED_INSTALLER_DISABLED")){
						remInstallRetCode = AgentRemInstaller.getInstance().ManageAgent(true, deviceName,userName,domainName, password,agentSrcDIR,isSecondaryServer,productServerName,productServerIpAddress,NmsUtil.getProtocolName(),AgentDetailsUtil.getUpgradeVersion(), false);
					}else{
						remInstallRetCode = AgentRemInstaller.getInstance().ManageAgent(true, deviceName,userName,domainName, password,agentSrcDIR,isSecondaryServer,productServerName,productServerIpAddress,NmsUtil.getProtocolName(),AgentDetailsUtil.getUpgradeVersion(), true);
					}
					
					AgentLogger.printLog(1,"[InitDeployAgent]:- Deploying Agent on client Machine has successfully done with ReturnCode : "+remInstallRetCode+" - "+AgentRemInstaller.getErrorMsgForErrorCode(remInstallRetCode, deviceName));
					// 0 becomes 8104. Codes 8101 to 8114, 60005 to 60009 and 60011 are returned as
					// they are; every other code goes through getAPIErrorCodeForWinErrCode. For
					// example, 60007 is kept, while 60010 and 9000 are mapped.
					if(remInstallRetCode == 0L) {
						remInstallRetCode = 8104L;
					}else if(remInstallRetCode < 8101l || (remInstallRetCode > 8114 && remInstallRetCode < 60005l) || remInstallRetCode == 60010l || remInstallRetCode > 60011) {
						remInstallRetCode = AgentRemInstaller.getAPIErrorCodeForWinErrCode(remInstallRetCode);
					}
				}
			}catch(Exception ex) {
				AgentLogger.printErr(1, "[InitDeployAgent]:: Error occured on deploying Agent via Native process", ex);
			}	
		}catch(Exception ida) {
			ida.printStackTrace();
		}
        password = null;
        return Long.valueOf(remInstallRetCode).intValue();
	}
	
	/**
	 * Returns the named column of the first AgentObject row for the key, or null when no row
	 * exists or the query fails.
	 */
	public static Object getAgentProperty(String agentKey,String columnName){
		try {
			SelectQueryImpl sqi = new SelectQueryImpl(new Table("AgentObject"));
			sqi.addSelectColumn(new Column("AgentObject", "*"));
	
			Criteria keyCrit = new Criteria(new Column("AgentObject", "AGENTKEY"), agentKey, 0);
			sqi.setCriteria(keyCrit);
		    DataObject dobj = DataAccess.get(sqi);
			Iterator agentRows = dobj.getRows("AgentObject");
			if(!agentRows.hasNext()){
				return null;
			}
			Row agentRow = (Row) agentRows.next();
			return agentRow.get(columnName);
		} catch (Exception e1) {
			AgentLogger.printErr(4, "[getAgentTypeAO]:: Error occured on fetching AgentType from DO", e1);
		}
		return null;
	}
	
	/**
	 * Updates one column on the rows with this key. A null or empty key or property, or a null
	 * value, is refused with false. On an MSP probe the same update query is also forwarded; if
	 * forwarding fails, the error is printed and the result stays true because the local update
	 * already succeeded.
	 */
	public boolean setAgentProperty(String agentKey, String property, Object value) {
		boolean res = false;
		if(agentKey!=null && !"".equals(agentKey) && property!=null && !"".equals(property) && value!=null) {
			try {
				UpdateQuery updateAgentMap = new UpdateQueryImpl("AgentObject");
				updateAgentMap.setCriteria(new Criteria(new Column("AgentObject", "AGENTKEY"), agentKey, 0));
				updateAgentMap.setUpdateColumn(property, value);
				DataAccess.update(updateAgentMap);
				res = true;
				if (NmsUtil.isMSPProbe) {
					ITOMEEDataTransfer.getInstance().sendUpdateQuery(updateAgentMap, 385,3);
				}
			} catch(Exception e) {
				e.printStackTrace();
			}	
		}
		return res;
	}
	
	/**
	 * Can only clear the flag, once the agent count is back at or below the limit; it never sets
	 * it. With a limit of 5, a count of 5 clears the flag and 6 keeps it.
	 */
	public static void updateAgentLicenseCount() {
		if(isLicenseLimitExceeds) {
			int currentCount = Integer.parseInt(getAgentsCount());
			if(currentCount<=currentLicenseCount) {
				isLicenseLimitExceeds = false;
			}
		}
	}
	
	/**
	 * Deletes the agent whose key arrives in the "selectedDevices" parameter and answers with
	 * "message" or "error". The caller's rights come from APIThreadLocal, and scoped users may
	 * delete only agents whose device they can see. A monitoring agent with a device is removed by
	 * deleting that device. Other agents are marked uninstalled and sent DELETE_DEVICE when up, or
	 * deleted from the database when down.
	 */
	public Map deleteAgentDetails(HttpServletRequest request) {
		Map toRet  = new HashMap();
		Map errMsg = new HashMap();
    	Properties userProps = (Properties)APIThreadLocal.get();
    	// Expects isUserAuthorized in the thread-local properties; it is checked before the
    	// parameter is read.
    	boolean isUserAuthorized = ((Boolean)userProps.get("isUserAuthorized")).booleanValue();
    	if (!isUserAuthorized) {
			errMsg.put("message", NmsUtil.GetString("webclient.general.noprivilege"));
			toRet.put("error",errMsg);
			return toRet;				
		}
    	String agentKey = request.getParameter("selectedDevices");
		Properties auditProps = new Properties();
		String agentHostName = null;
		String successMsg = null;
		int agentType = 0;
		boolean isSucceed = true;
		try{   			
			auditProps.put("TIME", System.currentTimeMillis()+"");
			auditProps.put("MOID", "-1");
			auditProps.put("OPERATIONID",OpManagerServerUtil.auditOperations.get("webclient.audit.agent.delete")+"");
			auditProps.put("LEVEL", 1);
			auditProps.put("USERNAME",userProps.getProperty("USERNAME"));
			auditProps.put("CLIENTADDRESS",userProps.getProperty("clientAddress"));
    		if(!APIUtil.getInstance().checkParameter(agentKey)) {
    			auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.api.parametermissing"), "selectedDevices"));
    			AuditUtil.getInstance().auditEntry(auditProps);
    			errMsg.put("message",MessageFormat.format(NmsUtil.GetString("webclient.api.parametermissing"), "selectedDevices"));
    			toRet.put("error",errMsg);
    			return toRet;
    		}
    		Properties agentProps = AgentDetailsUtil.getAgentDetails(agentKey);
    		if(agentProps.isEmpty()){
    			auditProps.put("DESCRIPTION", NmsUtil.GetString("webclient.agent.delete.failed"));
    			AuditUtil.getInstance().auditEntry(auditProps);
    			errMsg.put("message", NmsUtil.GetString("webclient.agent.delete.failed"));
    			toRet.put("error",errMsg);
    			return toRet;	
    		}
    		
    		
			agentHostName= (String)agentProps.get("hostName");
			agentType = (Integer)agentProps.get("type");
			int agentStatus = Integer.parseInt(agentProps.get("status").toString());
			Long devMoid = (Long)agentProps.get("moId");
			String agentMappedDevice = (String) agentProps.get("moIdDeviceName");
			
			auditProps.put("MOID", devMoid+"");
			
			if(agentType == AgentConstants.LOGFILE_AGENT || agentType == AgentConstants.MON_AGENT)
			{	
				if(agentMappedDevice != null){	
					
					long userId = APIUtil.getInstance().getUserId();
					// For scoped users the mapped device name is filtered to the devices they may
					// see. An empty result means no privilege and stops the deletion.
					if(UserUtil.getInstance().isBVOrDeviceGrpScopedUser(userId)) {
						agentMappedDevice = UserUtil.getInstance().getValidDeviceNames(userId, agentMappedDevice);
						if("".equals(agentMappedDevice)){
							auditProps.put("DESCRIPTION", NmsUtil.GetString("webclient.general.noprivilege"));
							AuditUtil.getInstance().auditEntry(auditProps);
							errMsg.put("message",NmsUtil.GetString("webclient.general.noprivilege"));
			    			toRet.put("error",errMsg);
			    			return toRet;
						}
					}

					if(agentType == AgentConstants.MON_AGENT)
					{
						DiscoverySettingsApi.getHandle();
						// errCode 2 triggers a license refresh in the session; any other value is
						// only logged.
						int errCode = DiscoverySettingsApi.deleteObject(userProps.getProperty("USERID"),agentMappedDevice);
						OpManagerLogger.printLog(1, "[MONAGENT-DELETEDEVICE::] Delete Device failed: deviceName: "+agentMappedDevice+" - Error Code: "+errCode);
						if(errCode == 2) {
							OpManagerUtil.getInstance().setOPMLicenseInSession(request.getSession(), 1);
						}
						
						if(agentStatus == AgentConstants.STATUS_AGENT_UP){
							successMsg =  MessageFormat.format(NmsUtil.GetString("webclient.agent.audit.delete.success.up.monagent"), agentHostName);
						} 
						else{
							successMsg =  MessageFormat.format(NmsUtil.GetString("webclient.agent.audit.delete.success.down.monagent"), agentHostName);
						}
					}
					else {
						// For a LOGFILE_AGENT with a device, only its queryconf checksum is
						// dropped here; the uninstall steps follow in the next block.
						AgentRequestHandler.getInstance().removeQueryconfChecksum(agentKey);
					}	
				} else {
					AgentLogger.printLog(1, "DeleteAgentDetails :: Device details of the agent "
							+agentHostName+" is not found in the database!!");
				}
			}
			// Handles every case except a monitoring agent whose device was deleted above, and
			// that includes a MON_AGENT without a device.
			if(agentType != AgentConstants.MON_AGENT || agentMappedDevice == null) {
				ITOMCacheUtil.getInstance().remove("AgentZipPassword", agentKey);
				
				if(agentStatus == AgentConstants.STATUS_AGENT_UP){
					if(agentType == AgentConstants.LOGFILE_AGENT){
						agentTypeUpdation(agentMappedDevice,agentKey,"",AgentConstants.IDLE_AGENT);
						AgentStatusHandler.updateAgentStatus(agentKey,"UNINSTALL",agentMappedDevice);
					}else{
						AgentStatusHandler.updateAgentStatus(agentKey,"UNINSTALL",null);
					}	
					// An agent that is up keeps its row, with the mapping set to AGENT_MO_DELETED,
					// and is sent DELETE_DEVICE; the agent details of an agent that is down are
					// deleted outright in the else branch.
					AgentDetailsUtil.updateAgentMapping(agentKey, AgentConstants.AGENT_MO_DELETED);
					sendRequestType(agentKey,"DELETE_DEVICE");
					successMsg =  MessageFormat.format(NmsUtil.GetString("webclient.agent.audit.delete.success.up"), agentHostName);
				} 
				else{
					AgentDetailsUtil.deleteAgentDetails(agentKey);
					successMsg =  MessageFormat.format(NmsUtil.GetString("webclient.agent.audit.delete.success.down"), agentHostName);
				}
			}
		}catch(Exception delEx){
			AgentLogger.printErr(1, "Exception Occured on deleting Monitoring Agent/ Mapped Device:: "+agentHostName,delEx);
			isSucceed = false;
		}
		
		if(isSucceed){
			auditProps.put("DESCRIPTION", successMsg);
			toRet.put("message",successMsg);
			AgentLogger.printLog(1,"[MON-AGENT DELETION::] "+successMsg);
			// A successful MON_AGENT deletion writes no audit entry here; failures are always
			// audited.
			if(agentType != AgentConstants.MON_AGENT){
				AuditUtil.getInstance().auditEntry(auditProps);
			}
			
		}else{
			String errMsgStr = MessageFormat.format(NmsUtil.GetString("webclient.agent.audit.delete.failed"), agentHostName);
			errMsg.put("message",errMsgStr);
			toRet.put("error",errMsg);
			auditProps.put("DESCRIPTION", errMsgStr);
			AgentLogger.printLog(1,"[MON-AGENT DELETION::] Agent/Mapped Device "+agentHostName+" deletion failed");
			AuditUtil.getInstance().auditEntry(auditProps);
		}
		return toRet;
	}
	
	/**
	 * Updates type and mapping in one call, then optionally runs the conversion with
	 * agentUpdtNeeded false so those updates are not repeated. A MOID of 0 passes this check, but
	 * MonAgentConversionUtil needs a positive one.
	 */
	public static void postAgentDiscUpdater(String agentKey,Long mappedDevMoid, boolean isConvertionNeeded){		
		try{
			if(agentKey == null || mappedDevMoid == null || mappedDevMoid < 0){
				return;
			}
			AgentDetailsUtil.updateAgentTypeAndMoMapping(agentKey, mappedDevMoid);
			if(isConvertionNeeded){
				MonAgentConversionUtil(agentKey, mappedDevMoid, Boolean.FALSE);
			}
		}catch(Exception ex){
			AgentLogger.printErr(1, "[checkAndAddAgentDetails::] Error Occured while Syncing OPMDevice-Agent Data Properties for deviceMoid:: "+ mappedDevMoid.toString(),ex);
		}
	}
	
	/**
	 * Applies the domain controller properties reported by the agent to the device's DCObject, but
	 * only while its version is unknown (null or "NA"). Empty properties or an "ErrMsg" key skip
	 * the update. The checked-out object is unlocked in the finally block.
	 */
	public void queryAndSetPropertiesForDC(String agentKey, Map dcProps) {
		if(dcProps == null || dcProps.isEmpty() || dcProps.containsKey("ErrMsg")){
			AgentLogger.printLog(1, "Unable to Fetch Domain controller properties Using Agent for device-AgentKey: "+agentKey);
			return;
		}
		
		String deviceMoName = AgentDetailsUtil.getDeviceNameForAgentKey(agentKey);
		if(deviceMoName == null){
			AgentLogger.printLog(1, "[queryAndSetPropertiesForDC:-] Unable to get Agent's Mapped DeviceMoName for AgentKey:"+agentKey);
			return;
		}
		
		DCObject dcObj = null;
		try{
			dcObj = (DCObject) (DBServer.topodb).checkOutIfAvailable(deviceMoName);
			if(dcObj != null){
				String versionNumber = dcObj.getVersionNumber();
				if(versionNumber == null || versionNumber.equals("NA")){ 
					DCUtil dcUtil = new DCUtil();
					dcUtil.setPropertiesForDC(dcObj, dcProps);
					TopoAPI topo = (TopoAPI) NmsUtil.getAPI("TopoAPI");
					topo.updateObject(dcObj);
				}
			}				
		} catch (Exception e) {
			AgentLogger.printErr(4, "[queryAndSetPropertiesForDC-] Exception occured on getting DcObject from topoApi for device:"+deviceMoName,e);
        }finally{
        	try {
        		if(dcObj != null) {
        			DBServer.topodb.unlock(dcObj);
        		}
			} catch (Exception e) {
				e.printStackTrace();
			}
        }
	}
	
	/**
	 * Same as above, but the properties are queried directly, into the checked-out copy that is
	 * saved. Nothing is saved when the object can't be checked out.
	 */
	public void queryAndUpdatePropertiesForDC(OpManagerObject opmObj){
		// Objects that are not DCObjects are ignored. The version test uses the object passed in,
		// and the update uses the freshly checked-out copy.
		if(!(opmObj instanceof DCObject)){
			return;
		}
		
		DCObject dcObj = (DCObject)opmObj;
		String versionNumber = dcObj.getVersionNumber();
		if(versionNumber == null || versionNumber.equals("NA")){
			DCUtil dcUtil = new DCUtil();
			
			try{
				dcObj = (DCObject) (DBServer.topodb).checkOutIfAvailable(opmObj.getName());
				if(dcObj != null){
					dcUtil.queryAndSetPropertiesForDC(dcObj);
					TopoAPI topo = (TopoAPI) NmsUtil.getAPI("TopoAPI");
					topo.updateObject(dcObj);
				}
			} catch (Exception e) {
				AgentLogger.printErr(4, "[queryAndUpdatePropertiesForDC-] Exception occured on getting DcObject from topoApi for device:"+opmObj.getName(),e);
	        }finally{
	        	try {
	        		DBServer.topodb.unlock(dcObj);
				} catch (Exception e) {
					e.printStackTrace();
				}
	        }
		}
	}	
	
	/**
	 * Reads the body through getAgentData, which is cached per request, and returns its
	 * AGENTCOMKEY. Returns null for an empty or unparsable body.
	 */
	public static String getAgentSessionId(HttpServletRequest req) {
		String sessionId = null;
		String jsonString = null;
		try {
			jsonString = getAgentData(req);
			if(!(jsonString.equals(""))) {
				Map agentStreamData = AgentDetailsUtil.jsonToMap(jsonString);
				if((agentStreamData != null) && !agentStreamData.isEmpty()) {
					sessionId = ((String)agentStreamData.get("AGENTCOMKEY"));
				}
			}
		}catch(Exception e) {
			AgentLogger.printErr(1,"[Request Validator]:: Unable to parse the JsonData for Agent Server: "+req.getRemoteHost()+" JsonData:: "+jsonString , e);
		}
		return sessionId;
	}
	
	/**
	 * HTTP header names are case-insensitive, so these match the status and errorCode headers that
	 * flushResponse writes.
	 */
	public static void sendUnAuthorizedErrResponse(HttpServletResponse response) {
		response.setHeader("STATUS","failure");
		response.setHeader("errorCode","UnAuthorised User");
	}
	
	/**
	 * Creates the device's SPOLL status poll entry when none exists under the tab-joined key; an
	 * existing entry is left as it is. The new entry reports to the device itself, uses port 161
	 * and a lowercased agent name, and takes its policy and interval from the device's category
	 * and type.
	 */
	public void checkForStatusPoll(OpManagerObject opmObj) {
		
		try {
			String devMOName = opmObj.getName();
			String statPdKey = "stat"+"\t"+devMOName+"\t"+"2.2.1.16";
			PollAPI pollAPI = (PollAPI)NmsUtil.getAPI("PollAPI");
			PolledData statPD = pollAPI.getPolledData(statPdKey);
			if(statPD == null) {
				String statusPollOID ="2.2.1.16";					
				Properties moProp = opmObj.getProperties();
				String stat_policyName = OIDDataUtil.getInstance().getStatusPollingPolicyName((String)moProp.get("category"),(String)moProp.get("type"));           
				int	stat_monInterval = OIDDataUtil.getInstance().getStatusPollingInterval((String)moProp.get("category"));
				
				PolledData pd = new PolledData();
				pd.setActive(true);
				pd.setAgent(devMOName.toLowerCase());
				pd.setName("stat");
				pd.setDnsName((String)moProp.get("dnsName"));
				pd.setOid(statusPollOID);
				pd.setPolicyName(stat_policyName);
				pd.setParentObj(devMOName);
				pd.setSnmpVersion(moProp.getProperty("version",""));
				pd.setUserName(moProp.getProperty("userName",""));
				pd.setContextName(moProp.getProperty("contextName",""));
				pd.setSnmpTimeout(opmObj.getSnmpTimeout());
				pd.setSnmpRetries(opmObj.getSnmpRetries());
				pd.setPeriod(stat_monInterval);
				pd.setProtocol("SPOLL");
				String community = (String)moProp.get("community");
				// The community is set only when it is present and not empty.
				if(community != null && !community.equals("")) {
					pd.setCommunity(community);
				}
				pd.setPort(161);
				pd.setIsMultiplePolledData(true);
				pd.setReportingServer(devMOName);
				pollAPI.addPoll(pd);
				
			}									
		} catch (Exception e) {
			e.printStackTrace();					
		}		
	}
	
	/**
	 * Returns true exactly when the system properties set DISABLE_MONITORINGAGENT to "true"
	 * (trimmed, any case). Missing properties or errors give false.
	 */
	public boolean checkForMonAgentSupported() {
		try {
			
			Properties systemProps  = AgentRequestHandler.getInstance().loadSystemProperties();
			if(systemProps == null) {
				return false;
			}
			
			String isMonAgentDisabled = systemProps.getProperty("DISABLE_MONITORINGAGENT");
			if(isMonAgentDisabled != null && isMonAgentDisabled.trim().equalsIgnoreCase("true")) {
				return true;
			}
		}catch(Exception  e) {
			e.printStackTrace();
		}
		return false;		
	}
	
	/**
	 * True when at least one agent of type MON_AGENT exists.
	 */
	public boolean checkForMonAgentType() {
		try {
			SelectQueryImpl sqi = new SelectQueryImpl(new Table("AgentObject"));
			sqi.addSelectColumn(new Column("AgentObject", "*"));
	
			Criteria keyCrit = new Criteria(new Column("AgentObject", "TYPE"), AgentConstants.MON_AGENT, 0);
			sqi.setCriteria(keyCrit);
			DataObject dobj = DataAccess.get(sqi);
			if (dobj == null || dobj.isEmpty()) {
				return false;
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Writes the new difference only when it differs from the stored TIMEDIFF. For example, a
	 * stored 10 and a new "10" skip the write, while a new "12" stores "12".
	 */
	public String updateAgentServerTimeDiff(String agentKey, String agentTimeStamp) {
		String timeDiff = AgentUtil.calculateTimeDiff(agentTimeStamp);
		AgentLogger.printLog(3, "SystemTime Sync call :: Agent - "+agentKey + " agentTime :: "+agentTimeStamp);
		if((Long)AgentUtil.getAgentProperty(agentKey, "TIMEDIFF")!=Long.parseLong(timeDiff)) {
			AgentLogger.printLog(4, "SystemTime Sync call :: Since there is a diff change, updating in DB for Agent-"+agentKey);
			setAgentProperty(agentKey, "TIMEDIFF", timeDiff);
		}
		return timeDiff;
	}
	
	/**
	 * The same double pass that getAgentServerInfo applies to ProvKey.
	 */
	public static String pocoDoubleEncryption(String plainString) throws Exception {
		AgentRemInstaller remInstaller = AgentRemInstaller.getInstance();
		return (remInstaller.pocoEncryptString(remInstaller.pocoEncryptString(plainString)));
	}
	
	/**
	 * The path is made canonical first, so ".." parts are resolved before the prefix test against
	 * AGENT_WHITELISTED_PATHS. A resolution error gives false.
	 */
	public boolean validateWhitelistedPath(File fileToCheck) {
		boolean isWhiteListedPath = false;
		try {
			String pathToCheck = fileToCheck.getCanonicalPath();
			isWhiteListedPath = (AgentConstants.AGENT_WHITELISTED_PATHS).stream()
								.anyMatch(pathToCheck::startsWith);
		}catch(Exception e) {
			e.printStackTrace();
		}
		return isWhiteListedPath;
	}
	
	/**
	 * Stamp in milliseconds, stored as a String, which getAgentAvailProps reads.
	 */
	public static void updateAgentLastComTime(String agentKey) {
		AgentAvailabilityHandler.agentVsTimeMap.put(agentKey, String.valueOf(System.currentTimeMillis()));
	}
	
	/**
	 * True when the cached agent version parses to a number below 91262. A null or empty key, a
	 * missing version or a non-numeric version gives false.
	 */
	public static boolean isAuthBypassNeeded(String agentKey){
		try{
			if(agentKey == null || agentKey.equals("")){
				return false;
			}
			String agentVersionStr = (String) AgentConstants.agentKeyVsVersion.get(agentKey);
			return (Long.parseLong(agentVersionStr) < 91262l);
		}catch(Exception e){
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Sends REDISCOVER_DEVICE and waits for the response. Returns null when the device has no
	 * agent or the send fails.
	 */
	public static Map rediscoverAgentDevice(String moName) {
		Properties requestDetails = new Properties();
		requestDetails.setProperty("REQUEST_TYPE", "REDISCOVER_DEVICE");
		
		return (Map)getDataforRequestViaAgent(requestDetails, moName, Boolean.TRUE);
	}
	
	/**
	 * Adds a FolderTimeViolate status row for each folder monitor of the device, using one
	 * DataObject per monitor, so a failing add does not stop the others.
	 */
	public static void addFolderTimeViolateInstance(long deviceMOID) {
		FileMonitorDBUtil fileMonitorDBUtil = FileMonitorDBUtil.getInstance();
		List folderMonList = fileMonitorDBUtil.getFolderDetails(deviceMOID);
		
		if(folderMonList != null && folderMonList.size()>0){
			for(Object obj : folderMonList){
				try{
					DataObject dataObject = new WritableDataObject();
					
					Properties prop = (Properties)obj;
					String folderMonID = prop.getProperty("foldermonitorid");
					fileMonitorDBUtil.addFileMonitorStatus(dataObject, Long.parseLong(folderMonID), "FolderTimeViolate");
					
					DataAccess.add(dataObject);
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}
	}
}
