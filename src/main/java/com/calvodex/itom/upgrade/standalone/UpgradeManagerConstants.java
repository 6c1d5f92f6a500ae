/*
 * Holds the shared constants of the upgrade manager: request and status codes used during an
 * upgrade, the servlet path and request types used with the central server, and file-system paths.
 * The root directory is worked out once, at class load, from the user.dir system property. Every
 * path constant is built from that root, so the paths follow the directory the process was started
 * in. Two nested classes, FOS and PPMStatus, group further codes and status strings.
 */
package com.calvodex.itom.upgrade.standalone;

import java.io.File;

public class UpgradeManagerConstants 
{
	/**
	 * Defaults to an empty string when user.dir is unset, which the block below turns into "/".
	 */
	public static String rootDir = System.getProperty("user.dir","");
	/**
	 * Static initializers run in source order, so this block finishes before UM_DIR and the other
	 * paths read rootDir; placed below them, it would leave those paths built from the raw value.
	 * Backslashes become forward slashes, then a trailing slash is added, stepping up out of bin
	 * when the process runs there: C:\app\bin becomes C:/app/bin/../ and /opt/app becomes
	 * /opt/app/.
	 */
	static
	{
		rootDir = rootDir.replace(File.separatorChar, '/');
		// This checks the last path element, so a directory such as "/opt/cabin" is not taken as bin.
		if(rootDir.endsWith("/bin")) {
			rootDir = rootDir+"/../";
		}else {
			rootDir = rootDir+"/";
		}
	}
	
	
	/**
	 * These step codes overlap in value with the status codes below; for example, 600 is both
	 * SEND_PPM and PPM_DOWNLOAD_FAILED, so a number is meaningful only once its group is known.
	 */
	public static final int HANDSHAKE        	  = 100;
	public static final int CONNECTED        	  = 200;
	public static final int START_SESSION    	  = 300;
	public static final int CLOSE_SESSION    	  = 400;
	public static final int SEND_FILE_REQUEST	 	  = 500;
	public static final int SEND_PPM            	  = 600;
	public static final int SENDING_PPM_DETAILS       = 700;
	public static final int SEND_NEXT            	  = 800;
	public static final int UPLOAD_NEXT              = 900;
	public static final int CLOSE                    = 1000;

	public static final int MAX_DOWNLOAD_RETRY_COUNT = 2;	
	
	/**
	 * String request types sent in the requestType header; sendDataToCentral sends
	 * STATUS_DATA_TRANSFER.
	 */
	public static final String PPM_DOWNLOAD_REQUEST    = "1";
	public static final String STATUS_DATA_TRANSFER    = "2";
	
	/**
	 * Context IDs for various ppm upgrade operations
	 */
	public static final int SELF_CONTEXT_ID    = -1;
	
	/**
	 * Status for various ppm upgrade operations
	 */
	public static final int DEFAULT                         				= 500;
	public static final int PPM_DOWNLOAD_FAILED            				= 600;
	public static final int PARTIALLY_COMPLETED             				= 650;
	public static final int HEALTH_CHECK_FAILURE            				= 700;
	public static final int HEALTH_CHECK_TIMED_OUT          				= 750;
	public static final int HEALTH_CHECK_RESTART_REQUIRED   				= 800;
	public static final int COMMUNICATION_LOST              				= 850;
	public static final int YET_TO_SEND_DOWNLOAD_REQUEST    				= 1000;
	public static final int DOWNLOAD_IN_PROGRESS            				= 1200;
	public static final int PPM_FILE_YET_TO_BE_PLACED       				= 1300;
	public static final int REQUEST_RECEIVED                				= 1500;
	public static final int DOWNLOAD_REQUEST_SEND           				= 1600;
	public static final int PPM_FILE_PLACED                  				= 1700;
	public static final int DOWNLOAD_COMPLETED               				= 1800;
	public static final int HEALTH_CHECK_IN_PROGRESS         				= 2000;
	public static final int HEALTH_CHECK_RESTARTING          				= 2400;
	public static final int HEALTH_CHECK_SUCCESS             				= 3050;
	public static final int UPGRADE_FAILED                   				= 3100;
	public static final int SAME_VERSION                     				= 3300;
	public static final int UPGRADE_WILL_BE_STARTED          				= 3400;
	public static final int UPGRADE_IN_PROGRESS 			 				= 3500;
	public static final int DOWNLOAD_COMPLETE_CENTRAL_UPGRADED 				= 3600;
	public static final int UPGRADE_SUCCESS                  				= 3700;
	
	public static final int UI_UPGRADE_BUILD_NUMBER                         = 128344;
	
	/**
	 * A separate set of results from 310 to 350, a range that no other int constant of this class
	 * uses.
	 */
	public static final int SUM_UPGRADE_SUCCESS                  			= 310;
	public static final int SUM_SAME_VERSION                     			= 320;
	public static final int SUM_UPGRADE_WILL_BE_STARTED          			= 330;
	public static final int SUM_UPGRADE_IN_PROGRESS 			 			= 340;
	public static final int SUM_UPGRADE_FAILED                   			= 350;
	
	
	/**
	 * Query related Constants
	 */
	public static final String PDM_TABLE_NAME = "EEUpgradeDetails";
	public static final String FAILED_LOG_ZIP = "_failed.zip";
	public static final String PPM_OBJECT_CLASS = "com.calvodex.itom.upgrade.handlers.PPMObject";

	/**
	 * Hardcoded Paths and file names
	 */
	public static final String LOGGER_NAME           = "itom.upgrade.manager";
	/**
	 * Path part of the URLs that sendDataToCentral builds, followed by ?operation=file or
	 * ?operation=object.
	 */
	public static final String PPM_DOWNLOAD_SERVLET  = "/servlet/UpgradeManagerServlet";
	/**
	 * Joined with File.separator after rootDir's trailing slash, so with rootDir /opt/app/ on Unix
	 * this is /opt/app//UpgradeManager. getPPMName creates and scans this directory.
	 */
	public static final String UM_DIR                = rootDir + File.separator + "UpgradeManager";
	public static final String PPM_PROPERTIES        = UM_DIR + File.separator + "ppm.properties";
	/**
	 * The dots are not escaped, so each one matches any character. smartUpdate.txt.3 matches, and
	 * so does smartUpdateXtxt_3, while smartUpdate.txt.10 does not, because only one digit is
	 * allowed.
	 */
	public static final String LOG_REGEX             = "^smartUpdate.txt.([0-9])$";
	/**
	 * A whole-name match for files ending in .ppm whose stem is one or more letters, digits,
	 * whitespace, underscores, backslashes, dots, hyphens, parentheses or colons; getPPMName uses
	 * it through getFileFilterForRegex.
	 */
	public static final String PPM_REGEX             = "([a-zA-Z0-9\\s_\\\\.\\-\\(\\):])+(\\.ppm)$";
	public static final String CALVODEX_KEYSTORE = "calvodex.keystore";
	public static final String UM_INSTANCE_CONFIG    = "um_instance.config";
	public static final String LOGS_DIR 			 = rootDir + File.separator + "logs";
	public static final String UM_LOGS_DIR  	     = LOGS_DIR + File.separator + "UpgradeManager";
	/**
	 * Path to the java launcher inside the bundled jre folder, written with no file extension.
	 */
	public static final String JAVA_HOME             = rootDir + File.separator + "jre" + File.separator + "bin" + File.separator + "java";
	public static final String UPD_LOGGER            = UM_LOGS_DIR + File.separator + "UpgradeManager.txt";
	public static final String UPD_STATUS_LOG 		 = UM_LOGS_DIR + File.separator + "upgrade_status.txt";
	public static final String APM_UPD_STATUS_LOG 	 = UM_LOGS_DIR + File.separator + "apm_upgrade_status.txt";
	public static final String BIN_DIR  			 = rootDir + File.separator + "bin";
	public static final String UPGRADE_HTML 	     = rootDir + File.separator + "apiclient" + File.separator + "fluidicv2" + File.separator +"updPage.html";
	public static final String WIN_UPGRADE_BAT		 = BIN_DIR + File.separator + "UpgradeManagerService.bat";
	public static final String LIN_UPGRADE_SH		 = BIN_DIR + File.separator + "UpgradeManagerService.sh";
	public static final String FIPS_CLASS_PATH		 = rootDir+File.separator+"lib"+File.separator+"fips"+File.separator+"*";
	public static final String UM_PPM_PROPS		 	 = rootDir+File.separator+"conf"+File.separator+"UpgradeManager_PPM_Details.properties";
	public static final String DESCRIPTION_DELIMITER  = " :: ";
	public static final String PERCENTAGE_DELIMITER  = " ## ";
	public static final String DOWNLOAD_SPEED_KILOBYTES_PER_SECOND = " KB/s";
	public static final String DOWNLOAD_SPEED_MEGABYTES_PER_SECOND = " MB/s";
	public static final String OPM_CONF              = rootDir + File.separator + "conf" + File.separator + "OpManager" ;
	public static final String DEFAULT_BRAND_PROPS   = OPM_CONF +File.separator+"DefaultBrandProps.properties" ;
	public static final String FOS_TOOLS_PATH        = rootDir + File.separator + "tools" + File.separator +"fos" + File.separator +"bin"; 
	public static final String UM_UPGRADE_SUCCESS    = UM_DIR + File.separator + "upgrade_success.txt";
	public static final String UM_UPGRADE_FAILED     = UM_DIR + File.separator + "upgrade_failed.txt";
	public static final String SECONDARY_START_STOP_TEMP_FILE    = rootDir + File.separator + "secondary_upgrade_manager_temp.txt";
	public static final String PRIMARY_START_STOP_TEMP_FILE      = rootDir + File.separator + "primary_upgrade_manager_temp.txt";
	public static final String INSDET_PATH   								 = rootDir +File.separator+"Patch"+File.separator+"insdet.tmp";
	/**
	 * FOS constants
	 */
	public static class FOS {
		
		/**
		 * Role names; the second server is called STANDBY rather than SECONDARY.
		 */
		public static final String PRIMARY_SERVER      = "PRIMARY";
		public static final String SECONDARY_SERVER    = "STANDBY";
		
		/**
		 * Step codes from 100 to 800 that reuse values of the top-level codes, so they can be told
		 * apart only by the enclosing class.
		 */
		public static final int START_HEALTH_CHECK     = 100;
		public static final int SHC_RESTART            = 200;
		public static final int RESET_SUM_STATUS       = 300;
		public static final int START_UPGRADE          = 400;
		public static final int PRIMARY_UPGRADE_SUCCESS = 500;
		public static final int PRIMARY_UPGRADE_FAILED = 600;
		public static final int SECONDARY_UPGRADE_COMPLETED = 700;
		public static final int PRIMARY_STARTUP_COMPLETED   = 800;
		
	}
	
	/**
	 * PPM Status
	 */
	public static class PPMStatus {
		/**
		 * Stored as lower-case text. PROBE_UPLOAD_COMPLETED and ALL_PROBE_UPGRADE_COMPLETED use an
		 * all_probe_ prefix, while the other probe values use any_probe_.
		 */
		public static final String DEFAULT                  = "default";
		public static final String UPLOAD_IN_PROGRESS       = "self_upload_inprogress";
		public static final String HEALTH_CHECK_IN_PROGRESS = "self_health_check_inprogress";
		public static final String INTEGRITY_FAILED      = "ppm_integrity_failed";
		public static final String SELF_UPLOAD_FAILED    = "self_upload_failed";
		public static final String SELF_UPLOAD_COMPLETED = "self_upload_completed";
		public static final String PROBE_UPLOAD_STARTED  = "any_probe_upload_started";
		public static final String PROBE_UPLOAD_FAILED   = "any_probe_upload_failed";
		public static final String PROBE_UPLOAD_COMPLETED = "all_probe_upload_complete";
		public static final String UPGRADE_IN_PROGRESS   = "self_upgrade_inprogress";
		public static final String UPGRADE_COMPLETED     = "self_upgrade_complete";
		public static final String PROBE_UPGRADE_IN_PROGRESS 	= "any_probe_upgrade_inprogress";
		public static final String PROBE_UPGRADE_FAILED    		= "any_probe_upgrade_failed";
		public static final String ALL_PROBE_UPGRADE_COMPLETED 	= "all_probe_upgrade_complete";
		public static final String ANY_PROBE_DOWN               = "any_probe_down";
	}
}
