/*
 * Holds the constants and process-wide mutable settings for agent handling: status and validation
 * codes, request-type strings, file names, install paths and shared caches. The static initializer
 * builds the install paths from the server root and bin directories. It also fills a list of file
 * extensions and a list of canonical whitelisted paths, and reads an optional limit on script
 * monitors. Everything here is static and is computed once, at class load. agent_DOWNLOAD_PATH is
 * built from agent_DOWNLOAD at that moment and is not rebuilt if agent_DOWNLOAD changes later.
 */
package com.calvodex.opmanager.agent;

import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

public class AgentConstants
{
    /**
     * Plain result strings; ZERO has the same value as VALIDATION_SUCCESS.
     */
    public static final String SUCCESS = "success";
    public static final String FAILURE = "failure";
    public static final String ZERO = "0";
    /**
     * Loop-state codes, stored in AgentAvailabilityHandler.currentStatus.
     */
    public static final int THREAD_RUNNABLE = 0;
    public static final int THREAD_WAITING = 1;
    public static final int THREAD_TIMED_WAITING = 2;
    public static final String ERR_UNAUTHORIZED_REQ = "UnAuthorised User";
    /**
     * Validation results are numeric strings, so compare them with equals and not as numbers; "0"
     * means success and "1" to "11" name the failing check.
     */
    public static final String VALIDATION_SUCCESS = "0";
    public static final String AGENT_ID_IS_NULL = "1";
    public static final String CUSTOMER_NAME_IS_NULL = "2";
    public static final String IPADDRESS_IS_NULL = "3";
    public static final String OS_NAME_IS_NULL = "4";
    public static final String TIME_STAMP_IS_NULL = "5";
    public static final String AGENT_KEY_IS_NULL = "6";
    public static final String DC_RESOURCEID_IS_NULL = "7";
    public static final String CUSTOMER_NAME_INVALID = "8";
    public static final String DC_RESOURCEID_INVALID = "9";
    public static final String UNKNOWN = "10";
    public static final String AGENT_INVALID = "11";
    /**
     * Request and event type identifiers; most values equal their constant names, but compare by
     * value because some below differ.
     */
    public static final String AGENT_UPGRADE = "AGENT_UPGRADE";
    public static final String AGENT_DOWNLOADER = "AGENT_DOWNLOADER";
    public static final String REQUEST_ID = "REQUEST_ID";
    public static final String REQUEST_TYPE = "REQUEST_TYPE";
    public static final String TEST_MONITOR = "TEST_MONITOR";
    public static final String SNMP_TEST_MONITOR = "SNMP_TEST_MONITOR";
    public static final String REAL_TIME_MONITOR = "REAL_TIME_MONITOR";
    public static final String GET_INSTANCE_DATA = "GET_INSTANCE_DATA";
    public static final String DISCOVER_INTERFACES = "DISCOVER_INTERFACES";
    public static final String DISCOVER_SERVICES = "DISCOVER_SERVICES";
    public static final String DISCOVER_DC_PROPS = "DISCOVER_DC_PROPS";
    public static final String DOWNLOAD_QUERYCONF = "DOWNLOAD_QUERYCONF";
    public static final String UNINSTALL = "UNINSTALL";
    public static final String REINSTALLED = "REINSTALLED";
    public static final String RESPONSE_NEEDED = "RESPONSE_NEEDED";
    public static final String DOWNLOAD_URL = "DOWNLOAD_URL";
    public static final String WMIQUERY = "WMIQUERY";
    public static final String AGENT_DOWN = "AGENT_DOWN";
    public static final String AGENT_UP = "AGENT_UP";
    public static final String AGENT_CRASH = "AGENT_CRASH";
    public static final String DEVICE_DOWN = "DEVICE_DOWN";
    public static final String DEVICE_UP = "DEVICE_UP";
    public static final String AGENT_COMMUNICATED = "AGENT_COMMUNICATED";
    public static final String AGENT_NOT_COMMUNICATED = "AGENT_NOT_COMMUNICATED";
    public static final String AGENT_REMOVAL_PENDING = "AGENT_REMOVAL_PENDING";
    public static final String START_SERVICE = "START_SERVICE";
    public static final String STOP_SERVICE = "STOP_SERVICE";
    public static final String RESTART_SERVICE = "RESTART_SERVICE";
    public static final String DISCOVER_SNMP_DEVICES = "DISCOVER_SNMP_DEVICES";
    public static final String DISCOVER_WMI_DEVICE = "DISCOVER_WMI_DEVICE";
    public static final String DELETE_DEVICE = "DELETE_DEVICE";
    public static final String DELETE_REQUEST = "DELETE_REQUEST";
    public static final String DISCOVER_PROCESS = "DISCOVER_PROCESS";
    public static final String INSTNOTIFY = "INSTNOTIFY";
    public static final String ZM_REMOTE_CONTROL = "ZM_REMOTE_CONTROL";
    public static final String AGENT_REQUEST_DUPLICATED = "AGENT_REQUEST_DUPLICATED";
    public static final String DELETE_CRASH_REQUEST = "DELETE_CRASH_REQUEST";
    public static final String SEC_SERVER_INFO = "SEC_SERVER_INFO";
    public static final String AGENT_AUTH_KEY = "AGENT_AUTH_KEY";
    public static final String PROPERTY_UPDATE = "PROPERTY_UPDATE";
    public static final String EXECUTE_SCRIPT = "EXECUTE_SCRIPT";
    public static final String FILEMONITOR = "FILEMONITOR";
    /**
     * The value differs from the constant name, as it also does for the next three constants.
     */
    public static final String SERVER_MONITORINGAGENT_LIST = "SERVERS_MONITORINGAGENT";
    public static final String NTWKPATH_MONITOR = "NTWKPATH_DC";
    public static final String SCRIPT_MONITOR = "SCRIPTMONITOR_DC";
    public static final String SCRIPT_TEST_MONITOR = "SCRIPT_TESTMONITOR";
    public static final String FOLDERMONITOR = "FOLDERMONITOR";
    /**
     * Same value as the literal that AgentAvailabilityHandler passes to
     * AgentSocketNotifier.getInstance.
     */
    public static final String PING = "ping";
    /**
     * A message template whose {0} placeholder is meant to be filled by a MessageFormat-style
     * substitution.
     */
    public static final String AGENT_DEPLOY_FAILUREDOC = "<a href=\"https://docs.example/network-monitoring/kb/agent-installation-errors.html#{0}\" target=\"_blank\" class=\"blueLink\">Learn more.</a>";
    /**
     * Snake-case reason codes for failed agent deployment.
     */
    public static final String DEPLOY_AGENT_FAILURE_ACCESS = "access_denied";
    public static final String DEPLOY_AGENT_FAILURE_NETWORKPATH = "network_path_not_found";
    public static final String DEPLOY_AGENT_FAILURE_CREDENTIAL = "login_failure";
    public static final String DEPLOY_AGENT_FAILURE_NTWKPROVIDER = "network_path_not_accepted";
    public static final String DEPLOY_AGENT_FAILURE_STORAGE = "not_enough_server_storage";
    /**
     * Agent type names; the int codes below are numbered separately, with 0 standing for all
     * types.
     */
    public static final String AT_MON_AGENT = "MON-AGENT";
    public static final String AT_LOGFILE_AGENT = "LOGFILE-AGENT";
    public static final int IDLE_AGENT = 1;
    public static final int LOGFILE_AGENT = 2;
    public static final int MON_AGENT = 3;
    public static final int ALL_AGENTS = 0;
    /**
     * Status codes run from 1 to 6 and are distinct from the agent type codes, even though both
     * start at 1.
     */
    public static final int STATUS_AGENT_UNINSTALL = 1;
    public static final int STATUS_DEVICE_DOWN = 2;
    public static final int STATUS_AGENT_DOWN = 3;
    public static final int STATUS_AGENT_NOT_COMMUNICATE = 4;
    public static final int STATUS_AGENT_UP = 5;
    public static final int STATUS_AGENT_CRASH = 6;
    /**
     * Negative sentinels for the agent-to-object mapping; -2 and -3 are not defined in this class.
     */
    public static final long AGENT_MO_NOTMAPPED = -1L;
    public static final long AGENT_MO_UNKNOWN = -4L;
    public static final long AGENT_MO_DELETED = -5L;
    /**
     * Upgrade decision codes 1 to 3.
     */
    public static final int AGENTUPGRADE_REQUIRED = 1;
    public static final int AGENTUPGRADE_NOTREQUIRED = 2;
    public static final int AGENTUPGRADE_RESTRICTED = 3;
    /**
     * Shared mutable caches; ConcurrentHashMap and ConcurrentLinkedQueue allow concurrent reads
     * and writes without external locking. All except agentKeyVsSessionId use raw types, so
     * callers must cast what they read.
     */
    public static ConcurrentHashMap<String, String> agentKeyVsSessionId = new ConcurrentHashMap();
    public static ConcurrentHashMap fileMonitorCache = new ConcurrentHashMap();
    public static ConcurrentHashMap folderMonitorCache = new ConcurrentHashMap();
    /**
     * Mutable settings with their starting defaults; they are plain statics, not volatile.
     */
    public static int wsm_INST_POLLINTERVAL = 1;
    public static boolean wsm_INST_NotifyFlag = true;
    public static int agent_FOLDER_MONITOR_MAX_COUNT = 10;
    public static ConcurrentLinkedQueue agent_NPMonitorAddSyncCache = new ConcurrentLinkedQueue();
    public static ConcurrentHashMap agentKeyVsVersion = new ConcurrentHashMap();
    public static final String AGENTZIPPASSWORD = "AgentZipPassword";
    public static final long AGENT_BASICZIP_ALLOWEDVERSION = 9186L;
    public static final String REDISCOVER_DEVICE = "REDISCOVER_DEVICE";
    public static final String UNMANAGE_DEVICE = "UNMANAGE_DEVICE";
    public static final String MANAGE_DEVICE = "MANAGE_DEVICE";
    public static final String MAPPING_DEVICE = "MAPPING_DEVICE";
    public static final String ACTIVE_PROCESS = "ACTIVE_PROCESS";
    public static boolean isDynamicIPUpdateAllowed = true;
    /**
     * Key names for process CPU, memory and a third process metric.
     */
    public static final String PROCESS_CPU = "proc_CPU";
    public static final String PROCESS_MEM = "proc_MEM";
    public static final String PROCESS_TVMS = "proc_TVMS";
    public static final String SIFFILE_AGENT = "SIFFILE_AGENT";
    public static final String RESTART_AGENT = "RESTART_AGENT";
    public static final String REINSTALL_AGENT = "REINSTALL_AGENT";
    public static final String FILETRANSFER_AGENT = "FILETRANSFER_AGENT";
    public static final String MONITOR_NAME = "MONITOR_NAME";
    /**
     * Request key name, with its two expected action values below it.
     */
    public static final String ACTION_TO_CALL = "actionToCall";
    public static final String REQACTION_TYPE_DISCOVER = "discover";
    public static final String REQACTION_TYPE_UPDATE = "update";
    public static final String NAMESPACE = "NAMESPACE";
    public static final String DEVICE_DOWNTIME = "DEVICE_DOWNTIME";
    public static final String DEVICE_INVENTORY_UPDATE = "DEVICE_INVENTORY_UPDATE";
    public static final String WEBPORT_UPDATE = "WEBPORT_UPDATE";
    public static final String SERVER_CONFIG_UPDATE = "SERVER_CONFIG_UPDATE";
    public static final String SERVER_VIP_UPDATE = "SERVER_VIP_UPDATE";
    public static final String SECURE_PROTOCOL_UPDATE = "SECURE_PROTOCOL_UPDATE";
    public static final String DOWNLOAD_FILE = "DOWNLOAD_FILE";
    public static final String EVTLOG_DISABLE = "EVTLOG_DISABLE";
    public static final String EVTLOG_CUSTOM_RULE = "EVTLOG_CUSTOM_RULE";
    public static final String URL_PARAMS_TROUBLESHOOT = "TroubleShoot";
    public static final String URL_PARAMS_AGENTSTATUS = "agentStatus";
    public static final String DC_INVENTY_UPDATE = "DCObject_Properties";
    public static final String SESSION_KEY = "AGENTCOMKEY";
    public static final String DEF_AGENTKEY = "OPMAGENT";
    /**
     * The doubled backslash is Java escaping, so the runtime value holds a single backslash.
     */
    public static final String DEF_NAMESPACE = "ROOT\\CIMV2";
    public static final String AGENT_MODULE = "AgentMonitoring";
    public static final String COLUMN_TYPE = "TYPE";
    public static final String COLUMN_STATUS = "STATUS";
    public static final String COLUMN_TIMEDIFF = "TIMEDIFF";
    public static final String CHECKSUM = "Checksum";
    public static final String FILENAME = "fileName";
    /**
     * File names that the path constants below join to directories.
     */
    public static final String AGENT_MSI = "OpManagerAgent.msi";
    public static final String AGENT_JSON = "OPMAgentServerInfo.json";
    public static final String AGENT_DOWNLOAD_DEFAULT = "OpManagerAgent.zip";
    /**
     * Volatile, so a new name written by one thread is seen by the others; it starts equal to
     * AGENT_DOWNLOAD_DEFAULT.
     */
    public static volatile String agent_DOWNLOAD = "OpManagerAgent.zip";
    public static final String AGENT_INSTALLER = "OPMAgentInstaller.exe";
    public static final String AGENT_INSTALLER_SVC = "OPMAgentInstallerSvc.exe";
    public static final String AGENT_UPGRADER = "OpManagerAgentUpgrade.exe";
    public static final String AGENT_QUERYCONF = "queryconf.zip";
    public static final String AGENT_UPGRADER_SHA256 = "OpManagerAgentUpgrade_SHA256";
    public static final String AGENT_TRACETCP = "tracetcp.exe";
    public static final String AGENT_FILEOPM_VBS = "FileOPM.vbs";
    public static final String AGENT_FOLDEROPM_VBS = "FolderOPM.vbs";
    /**
     * Blank finals that the static initializer must assign exactly once.
     */
    public static final String AGENT_MSI_PATH;
    public static final String AGENT_INSTALLER_PATH;
    public static final String AGENT_INSTALLER_SVC_PATH;
    public static final String AGENT_DLD_DIR;
    public static final String AGENT_JSON_PATH;
    /**
     * Not final, but only the static initializer assigns it here.
     */
    public static volatile String agent_DOWNLOAD_PATH;
    public static final String AGENT_UPGRADER_PATH;
    public static final String AGENT_ZIPDUMP_PATH;
    public static final String AGENT_UPGRADER_OLDSIGN = "OpManagerAgentUpgrade_125583.exe";
    public static final String AGENT_UPGRADER_OLDSIGN_PATH;
    public static final String AGENT_UPGRADER_OLDSIGN_MD5 = "e0d3831ece39cf5d50796a38d8e2e5e2";
    public static final long AGENT_NEWSIGN_ALLOWEDVERSION = 91262L;
    public static final List<String> EXTENSION_LIST;
    public static final List<String> AGENT_WHITELISTED_PATHS;
    /**
     * Set to 3 in the static initializer and possibly overridden from a parameter.
     */
    public static int agent_MAX_SCRIPT_MONITOR_COUNT;
    
    static {
        // Order matters: AGENT_DLD_DIR is assigned before AGENT_JSON_PATH and agent_DOWNLOAD_PATH
        // read it, and Java rejects reading a blank final before its assignment.
        EXTENSION_LIST = new ArrayList<String>();
        // Example with rootDir "/srv/app" and separator "/": the value is "/srv/app/" followed by
        // AGENT_MSI.
        AGENT_MSI_PATH = PureUtils.rootDir + File.separator + "OpManagerAgent.msi";
        // Nothing is inserted between BIN_DIR and the file name, so BIN_DIR must already end with
        // a separator.
        AGENT_INSTALLER_PATH = FileConstants.BIN_DIR + "OPMAgentInstaller.exe";
        AGENT_INSTALLER_SVC_PATH = FileConstants.BIN_DIR + "OPMAgentInstallerSvc.exe";
        AGENT_DLD_DIR = PureUtils.rootDir + File.separator + "agent" + File.separator + "download";
        AGENT_JSON_PATH = AGENT_DLD_DIR + File.separator + "OPMAgentServerInfo.json";
        // Built from the value agent_DOWNLOAD holds at class load, the default zip name.
        AgentConstants.agent_DOWNLOAD_PATH = AGENT_DLD_DIR + File.separator + agent_DOWNLOAD;
        AGENT_UPGRADER_PATH = PureUtils.rootDir + File.separator + "OpManagerAgentUpgrade.exe";
        AGENT_ZIPDUMP_PATH = PureUtils.rootDir + "Patch" + File.separator + "AgentDCLeftOverFiles";
        AGENT_UPGRADER_OLDSIGN_PATH = PureUtils.rootDir + File.separator + "OpManagerAgentUpgrade_125583.exe";
        // 21 extensions, each lower case with a leading dot.
        EXTENSION_LIST.add(".bin");
        EXTENSION_LIST.add(".iso");
        EXTENSION_LIST.add(".exe");
        EXTENSION_LIST.add(".sh");
        EXTENSION_LIST.add(".bat");
        EXTENSION_LIST.add(".dll");
        EXTENSION_LIST.add(".jar");
        EXTENSION_LIST.add(".exec");
        EXTENSION_LIST.add(".pl");
        EXTENSION_LIST.add(".vbs");
        EXTENSION_LIST.add(".as");
        EXTENSION_LIST.add(".mx");
        EXTENSION_LIST.add(".asm");
        EXTENSION_LIST.add(".bash");
        EXTENSION_LIST.add(".bsh");
        EXTENSION_LIST.add(".csh");
        EXTENSION_LIST.add(".cmd");
        EXTENSION_LIST.add(".nt");
        EXTENSION_LIST.add(".win");
        EXTENSION_LIST.add(".ini");
        EXTENSION_LIST.add(".ps1");
        // Canonical paths resolve "." and ".." segments and symbolic links, so entries match other
        // canonical paths by their real location.
        AGENT_WHITELISTED_PATHS = new ArrayList<String>();
        try {
            // getCanonicalPath can throw IOException; because all the adds share one try, a
            // failure leaves only the entries added before it.
            AGENT_WHITELISTED_PATHS.add(new File(AGENT_MSI_PATH).getCanonicalPath());
            AGENT_WHITELISTED_PATHS.add(new File(AGENT_INSTALLER_PATH).getCanonicalPath());
            AGENT_WHITELISTED_PATHS.add(new File(AGENT_INSTALLER_SVC_PATH).getCanonicalPath());
            AGENT_WHITELISTED_PATHS.add(new File(AGENT_JSON_PATH).getCanonicalPath());
            AGENT_WHITELISTED_PATHS.add(new File(AGENT_DLD_DIR).getCanonicalPath());
            AGENT_WHITELISTED_PATHS.add(new File(AGENT_UPGRADER_PATH).getCanonicalPath());
            AGENT_WHITELISTED_PATHS.add(new File(AGENT_UPGRADER_OLDSIGN_PATH).getCanonicalPath());
            // If server.home is unset, string concatenation puts the text null at the start of
            // this path.
            AGENT_WHITELISTED_PATHS.add(new File(System.getProperty("server.home") + File.separator + "agent" + File.separator + "conf" + File.separator).getCanonicalPath());
        }
        catch (final Exception e) {
            e.printStackTrace();
        }
        // The default of 3 is assigned first and stays if the parameter is absent or unusable.
        agent_MAX_SCRIPT_MONITOR_COUNT = 3;
        try {
            // Configured override is accepted only within 1..10
            final String agentMaxScriptCount = NmsUtil.getParameter("AGENT_MAX_SCRIPT_MONITOR_COUNT");
            // A null or empty parameter keeps the default.
            if (agentMaxScriptCount != null && !"".equals(agentMaxScriptCount)) {
                // A non-numeric value throws NumberFormatException, which the catch prints while
                // the default stays. For example, "7" gives 7, while "0" or "15" keeps 3.
                final int scriptCount = Integer.parseInt(agentMaxScriptCount);
                if (scriptCount > 0 && scriptCount < 11) {
                    agent_MAX_SCRIPT_MONITOR_COUNT = scriptCount;
                }
            }
        }
        catch (final Exception sc) {
            sc.printStackTrace();
        }
    }
}
