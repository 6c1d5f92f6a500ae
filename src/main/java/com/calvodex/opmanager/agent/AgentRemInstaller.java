/*
 * Drives remote installation and removal of agents on Windows hosts through a library named
 * RemAgentInstaller and turns the resulting codes into user messages. The singleton constructor
 * loads the library only when the OS name contains "Windows". The public ManageAgent resolves the
 * product web server port once from the server XML, preferring HTTPS over HTTP, and then passes it
 * with the caller's arguments to RemAgentInstaller. The static helpers work in sequence:
 * getAPIErrorCodeForWinErrCode converts a Win32 code into an API code, and getErrorMsgForErrorCode
 * turns an API code into a localized message.
 */
package com.calvodex.opmanager.agent;

import com.adventnet.netflow.dbutils.PortCheckerUtil;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.calvodex.opmanager.agent.logger.AgentLogger;

import java.text.MessageFormat;
import java.util.HashMap;

public class AgentRemInstaller {

	/**
	 * Single shared instance, created lazily by getInstance.
	 */
	private static AgentRemInstaller remInstaller = null;
	/**
	 * Port shared by every caller; 0 means not yet resolved. It stays 0 if the lookup fails, so
	 * the next ManageAgent call tries again.
	 */
	public static int productServerPort = 0;
	
	//Windows error codes
	private static final long ERROR_BAD_NETPATH = 53L;
	private static final long ERROR_LOGON_FAILURE = 1326L;
	private static final long ERROR_NO_NET_OR_BAD_PATH = 1203L;
	private static final long ERROR_NOT_ENOUGH_SERVER_MEMORY = 1130L;
	private static final long ERROR_ACCESS_DENIED = 5L;
	private static final long ERROR_INVALID_PARAMETER = 87L;
	private static final long ERROR_BAD_NET_NAME = 67L;

	private AgentRemInstaller(){
		// The library is loaded only on a Windows server; its calls go to RemAgentInstaller.
		if (!System.getProperty("os.name").contains("Windows")) {
			AgentLogger.printLog(1,
					"[RemAgentInstaller]:- Agent Installation can be instantiated only when server is running in Windows OS.");
		} else {
			System.loadLibrary("RemAgentInstaller");
		}
	}


	public static AgentRemInstaller getInstance() {
		if (remInstaller == null) {
			synchronized (AgentRemInstaller.class) {
				// The null check is repeated under the class lock so that two threads racing past
				// the outer check build only one instance and load the library once.
				remInstaller = remInstaller == null ? new AgentRemInstaller() : remInstaller;
			}
		}
		return remInstaller;
	}


	/**
	 * Reads the web ports from the server XML. HTTPS_PORT wins when present: a map of
	 * {HTTPS_PORT="8443", HTTP_PORT="80"} gives 8443, and {HTTP_PORT="80"} gives 80. A non-numeric
	 * value throws NumberFormatException, which the catch below logs, leaving the port at 0.
	 */
	private void updateServerPortCache() {
		try {
			PortCheckerUtil portCheck = new PortCheckerUtil();
			portCheck.parseXml(FileConstants.SERVER_XML);
			HashMap map = portCheck.getWebServerPort();
			// A null or empty map leaves the cached port untouched.
			if ((map != null) && !map.isEmpty()) {
				String productServerPortStr = (String) ((map.get("HTTPS_PORT") != null)
						? map.get("HTTPS_PORT")
						: map.get("HTTP_PORT"));

				if (productServerPortStr != null) {
					productServerPort = Integer.parseInt(productServerPortStr);
				}
			}
		} catch (Exception ex) {
			AgentLogger.printErr(1,
					"[RemAgentInstaller-initialization]:- Unable to get Server Web Port.", ex);
		}
	}


	/**
	 * Synchronized, so only one install or uninstall runs at a time on the singleton. This also
	 * keeps the port lookup from running twice at once.
	 */
	public synchronized long ManageAgent(boolean jIsInstall, String jDestMachineName, String jUserName, String jDomainName, String jPassword, String jSrcDirMSI, boolean isSecServer, String jProductServerName, String jServerIPAddress, String jProtocol, String jAgentVersion, boolean jUseInstaller) throws Exception { //No I18N
		if (productServerPort == 0) {
			updateServerPortCache();
		}
		return ManageAgent(jIsInstall, jDestMachineName, jUserName, jDomainName, jPassword, jSrcDirMSI, isSecServer,
				jProductServerName, jServerIPAddress, productServerPort, jProtocol, jAgentVersion, jUseInstaller);
	}


	/**
	 * Overload that takes the already resolved port explicitly and hands every argument straight
	 * to RemAgentInstaller.
	 */
	private long ManageAgent(boolean jIsInstall, String jDestMachineName, String jUserName, String jDomainName, String jPassword, String jSrcDirMSI, boolean isSecServer, String jProductServerName, String jServerIPAddress, int productServerPort, String jProtocol, String jAgentVersion, boolean jUseInstaller) throws Exception { //No I18N
		return RemAgentInstaller.ManageAgent(jIsInstall, jDestMachineName, jUserName, jDomainName, jPassword, jSrcDirMSI, isSecServer,
				jProductServerName, jServerIPAddress, productServerPort, jProtocol, jAgentVersion, jUseInstaller);
	}


	/**
	 * Pass-through to RemAgentInstaller; the wrapper adds no handling of its own.
	 */
	public String pocoEncryptString(String plainText) throws Exception {
		return RemAgentInstaller.pocoEncryptString(plainText);
	}


	public String pocoDecryptString(String encryptedText) throws Exception {
		return RemAgentInstaller.pocoDecryptString(encryptedText);
	}
	
	/**
	 * Each known API code has its own resource key. deviceName is substituted into the pattern
	 * with MessageFormat, except for 8113, 8114 and 8105, which ignore it. Codes 0 and 8104 both
	 * give the success text, and 8106 and 8107 share one message. Every other code, including 8110
	 * from getAPIErrorCodeForWinErrCode, gets the generic failure text.
	 */
	public static String getErrorMsgForErrorCode(long errCode, String deviceName){
		String errMsg = null;
		if(errCode == 8113){
			errMsg = NmsUtil.GetString("webclient.api.agent.checksum.failure"); //No I18N
		}else if(errCode == 8114){
			errMsg = NmsUtil.GetString("webclient.api.deploy.agent.filenotfound"); //No I18N
		}else if(errCode == 8101){
			errMsg = MessageFormat.format(NmsUtil.GetString("webclient.api.deploy.agent.intfexist"), deviceName); //No I18N
		}else if(errCode == 8102){
			errMsg = MessageFormat.format(NmsUtil.GetString("webclient.api.deploy.agent.failstale"), deviceName); //No I18N
		}else if(errCode == 8103){
			errMsg = MessageFormat.format(NmsUtil.GetString("webclient.api.deploy.agent.failure.vhost"), deviceName); //No I18N
		}else if(errCode == 8112){
			errMsg = MessageFormat.format(NmsUtil.GetString("webclient.api.deploy.agent.device.alreadyexist"), deviceName); //No I18N
		}else if(errCode == 0 || errCode == 8104){
			errMsg = MessageFormat.format(NmsUtil.GetString("webclient.api.deploy.agent.success"), deviceName); //No I18N
		}else if(errCode == 8105){
			errMsg = NmsUtil.GetString("webclient.api.deploy.agent.notexist"); //No I18N
		}else if(errCode == 8106){
			errMsg = MessageFormat.format(NmsUtil.GetString("webclient.api.deploy.agent.alreadyexist"), deviceName); //No I18N
		}else if(errCode == 8107){
			errMsg = MessageFormat.format(NmsUtil.GetString("webclient.api.deploy.agent.alreadyexist"), deviceName); //No I18N
		}else if(errCode == 8108){
			errMsg = MessageFormat.format(NmsUtil.GetString("webclient.api.deploy.agent.needupgrade"), deviceName); //No I18N
		}else if(errCode == 8109){
			errMsg = MessageFormat.format(NmsUtil.GetString("webclient.api.deploy.agent.diffserver"), deviceName); //No I18N
		}else if(errCode == 60005){
			errMsg = MessageFormat.format(NmsUtil.GetString("webclient.api.deploy.agent.failure.networkpath"), deviceName); //No I18N
		}else if(errCode == 60006){
			errMsg = MessageFormat.format(NmsUtil.GetString("webclient.api.deploy.agent.failure.credential"), deviceName); //No I18N
		}else if(errCode == 60007){
			errMsg = MessageFormat.format(NmsUtil.GetString("webclient.api.deploy.agent.failure.networkprovider"), deviceName); //No I18N
		}else if(errCode == 60008){
			errMsg = MessageFormat.format(NmsUtil.GetString("webclient.api.deploy.agent.failure.storage"), deviceName); //No I18N
		}else if(errCode == 60009){
			errMsg = MessageFormat.format(NmsUtil.GetString("webclient.api.deploy.agent.failure.access"), deviceName); //No I18N
		}else if(errCode == 60011){
			errMsg = MessageFormat.format(NmsUtil.GetString("webclient.api.deploy.agent.failure.invalidparam"), deviceName); //No I18N
		} else {
			errMsg = MessageFormat.format(NmsUtil.GetString("webclient.api.deploy.agent.failure"), deviceName); //No I18N
		}
		return errMsg;
	}

	/**
	 * Maps error codes from win32 to api error codes
	 */
	public  static int getAPIErrorCodeForWinErrCode(long errCode){
		// ERROR_BAD_NETPATH and ERROR_BAD_NET_NAME both map to the network-path message (60005).
		// Any Win32 code not listed becomes 8110, which falls to the generic failure message.
		if(errCode == ERROR_BAD_NETPATH || errCode == ERROR_BAD_NET_NAME)
			return 60005;
		// Example: a Win32 logon failure (1326) becomes 60006, which getErrorMsgForErrorCode
		// renders with the credential-failure message.
		if(errCode == ERROR_LOGON_FAILURE)
			return 60006;
		if(errCode == ERROR_NO_NET_OR_BAD_PATH)
			return 60007;
		if(errCode == ERROR_NOT_ENOUGH_SERVER_MEMORY)
			return 60008;
		if(errCode == ERROR_ACCESS_DENIED)
			return 60009;
		if(errCode == ERROR_INVALID_PARAMETER)
			return 60011;
	  return 8110;
	}
}
