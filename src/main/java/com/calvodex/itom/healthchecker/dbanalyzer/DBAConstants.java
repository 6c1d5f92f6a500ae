/*
 * Gathers the analyzer's shared constants: the logger name, file and folder paths built under the
 * server root, property keys, log message tags, numeric limits and audit result codes. It also
 * holds three enums. Each enum maps an id or type string back to its constant through a static map
 * filled when the enum class loads. That map throws if two constants share a key, and a lookup
 * with an unknown key returns null.
 */
package com.calvodex.itom.healthchecker.dbanalyzer;

import com.adventnet.nms.util.PureUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DBAConstants {

	// Basic
	protected static final String SERVER_HOME = PureUtils.rootDir;

	// Logger Notations
	public static final String LOGGER_NAME = "dbanalyzer";

	// File References
	public static final String LOG_FOLDER_NAME = "ServerHealthCheck";

	/**
	 * Resolved once at class load from SERVER_HOME, giving <root>/logs/ServerHealthCheck.
	 */
	public static final String LOG_FOLDER_PATH = SERVER_HOME + File.separator + "logs" + File.separator + LOG_FOLDER_NAME;

	// File Name
	protected static final String LOG_FILE_NAME_PREFIX = "DBAnalyzer_";

	/**
	 * Evaluates to DBAnalyzer_Report_, so report files share the DBAnalyzer_ prefix used for log
	 * files.
	 */
	protected static final String LOG_REPORT_FILE_NAME_PREFIX = "DBAnalyzer_" + "Report_";

	protected static final String LOG_FOLDER_NAME_PREFIX = "DBAnalyzer_";
	
	public static final String TASKCONFIG_FILE_NAME = "dbataskconfig.xml";

	/**
	 * Each of the two task files below has one path under conf and another inside this folder
	 * under Patch.
	 */
	public static final String SHC_RESTART_FOLDER_PATH = SERVER_HOME + File.separator  + "Patch" + File.separator + "DBA_SHC_Restart";

	public static final String TASKCONFIG_FILE_PATH = SERVER_HOME + File.separator  + "conf" + File.separator + TASKCONFIG_FILE_NAME;

	/**
	 * <root>/Patch/DBA_SHC_Restart/dbataskconfig.xml, the counterpart of TASKCONFIG_FILE_PATH.
	 */
	public static final String TASKCONFIG_SHCRESTART_FILE_PATH = SHC_RESTART_FOLDER_PATH + File.separator + TASKCONFIG_FILE_NAME;
	
	public static final String TASKPROPS_FILE_NAME = "dbatask.properties";
	
	public static final String TASKPROPS_FILE_PATH = SERVER_HOME + File.separator  + "conf" + File.separator + TASKPROPS_FILE_NAME;
	
	/**
	 * <root>/Patch/DBA_SHC_Restart/dbatask.properties, the counterpart of TASKPROPS_FILE_PATH.
	 */
	public static final String TASKPROPS_SHCRESTART_FILE_PATH = SHC_RESTART_FOLDER_PATH + File.separator + TASKPROPS_FILE_NAME;
	
	public static final String HEALTH_CHECK_JAR = "ITOMHealthChecker.jar";
	
	// Props
	public static final String PROPS_TYPE_KEY = "DBAType";

	/**
	 * Property keys for the task config location and for the DD and schema table lists to scan,
	 * skip or add.
	 */
	public static final String PROPS_TASKCONFIG_PATH_KEY = "DBATaskConfigFile";

	public static final String PROPS_SCAN_DD_TABLES = "scan.dd.tables";

	public static final String PROPS_SKIP_DD_TABLES = "skip.dd.tables";

	public static final String PROPS_ADDNL_DD_TABLES = "additional.dd.tables";

	public static final String PROPS_SCAN_SCHEMA_TABLES = "scan.schema.tables";

	public static final String PROPS_SKIP_SCHEMA_TABLES = "skip.schema.tables";

	public static final String PROPS_ADDNL_SCHEMA_TABLES = "additional.schema.tables";

	public static final String PROPS_PPM_DD_DIFF = "DBADataDicPPMDiff";

	public static final String PROPS_DD_NEW_CHANGE_DETAILS = "DDNewChangeDetails";
	
	public static final String PROPS_DD_TABLE_NEW_TD_DETAILS = "DDTableNewTDDetails";

	// Data Dictionary New Change Details

	public static final String PROPS_DD_NOT_NULL_ADDED_COLUMN = "DDNotNullAddedCol";

	/**
	 * Keys that group columns by the kind of data dictionary change found.
	 */
	public static final String PROPS_DD_UK_ADDED_COLUMN = "DDUKAddedCol";

	public static final String PROPS_DD_MAX_SIZE_REDUCED_COLUMN = "DDMaxSizeReducedCol";

	public static final String PROPS_DD_DATA_TYPE_MODIFIED_COLUMN = "DDDTModifiedCol";

	public static final String PROPS_DD_PK_CONSTRAINT_MODIFIED_COLUMN = "DDPKConsModifiedCol";

	public static final String PROPS_DD_UK_CONSTRAINT_MODIFIED_COLUMN = "DDUKConsModifiedCol";

	// Message Codes
	public static final String DB_ACTION = " [DB_ACTION] ";

	/**
	 * Each tag is padded with a space on both sides, so it can be concatenated between words of a
	 * log line.
	 */
	public static final String DB_ERROR = " [DB_ERROR] ";

	public static final String DB_SCAN = " [DB_SCAN] ";

	public static final int MAX_CORRUPTION_HANDLE_COUNT = 3;

	public static final String ACTION_SKIP = "ACTION_SKIP_";

	public static final String ACTION_WHITELIST = "ACTION_WHITELIST_";

	public static final String DBA_ERRORCODE = "DBA_10000";

	//Reports
	public static final String NO_REVERT_MESSAGE="Kindly resume the service to continue monitoring using the current build in the meantime.";
	
	public static final int HEALTH_CHECK_CLEANUP_LIMIT=10;

	public static final int HEALTH_CHECK_CLEANUP_FREQUENCY=500000; //5 lakhs

	public static final int HEALTH_CHECK_CLEANUP_TIME_PERIOD=365; //1 year
	
	public static final int DBA_SCHEDULER_BUILD_NUMBER = 128179;
	
	//Audit Results
	public static final int AUDIT_SUCCESS=0;
	
	public static final int AUDIT_WARNING=0;
	
	public static final int AUDIT_FAILURE=1;

	public static final int AUDIT_ACTION_NOTREQUIRED=2;


	// Enums
	public enum DBAType {

		/**
		 * Ids 1 to 5 are the keys getDBAType resolves.
		 */
		SCHEDULER(1), PPM(2), STANDALONE(3), BACKUP(4), DBMIGRATION(5);

		private int dbaTypeID;

		/**
		 * Declared above the static block, so the map exists when the block fills it after all
		 * constants are built.
		 */
		private static Map<Integer, DBAType> lookup = new HashMap<Integer, DBAType>();

		static {
			for (DBAType dbaType : DBAType.values()) {
				int dbaTypeID = dbaType.getDBATypeID();
				// A duplicate id throws during class initialisation, which makes every later use
				// of DBAType fail.
				if (lookup.containsKey(dbaTypeID)) {
					Logger.getLogger(LOGGER_NAME).log(Level.SEVERE,
							"Same 'dbaTypeID' cannot be configured for multiple 'DBAType'");
					throw new RuntimeException("Same 'dbaTypeID' cannot be configured for multiple 'DBAType'");
				}
				lookup.put(dbaTypeID, dbaType);
			}
		}

		DBAType(int dbaTypeID) {
			this.dbaTypeID = dbaTypeID;
		}

		public int getDBATypeID() {
			return dbaTypeID;
		}

		/**
		 * getDBAType(3) returns STANDALONE; an id outside 1 to 5 returns null.
		 */
		public static DBAType getDBAType(int dbaTypeID) {
			return lookup.get(dbaTypeID);
		}
	}

	// Enums
	protected enum GranularBlock {

		/**
		 * Each type string is the constant name without underscores; that string, not the enum
		 * name, is the lookup key.
		 */
		ADDED("ADDED"),

		ADDED_TABLE("ADDEDTABLE"),



		ADDED_COLUMN("ADDEDCOLUMN"),

		ADDED_FK("ADDEDFK"),

		ADDED_UK("ADDEDUK"),

		ADDED_IDX("ADDEDIDX"),



		MODIFIED("MODIFIED"),

		MODIFIED_COLUMN("MODIFIEDCOLUMN"),

		MODIFIED_PK("MODIFIEDPK"),

		MODIFIED_FK("MODIFIEDFK"),

		MODIFIED_UK("MODIFIEDUK"),

		MODIFIED_IDX("MODIFIEDIDX"),



		DROPPED("DROPPED"),

		DROPPED_COLUMN("DROPPEDCOLUMN"),

		DROPPED_FK("DROPPEDFK"),

		DROPPED_UK("DROPPEDUK"),

		DROPPED_IDX("DROPPEDIDX"),



		;

		/**
		 * The constructor always overwrites this empty default.
		 */
		private String type = "";

		GranularBlock(String type) {

			this.type = type;
		}




		/**
		 * Declared before the static block below for the same reason as DBAType's map.
		 */
		private static Map<String, GranularBlock> lookup = new HashMap<String, GranularBlock>();

		static {
			for (GranularBlock granularBlock : GranularBlock.values()) {
				final String type = granularBlock.getType();
				if (lookup.containsKey(type)) {
					Logger.getLogger(LOGGER_NAME).log(Level.SEVERE,"Same 'type' cannot be configured for multiple 'Operation' type");
					throw new RuntimeException("Same 'type' cannot be configured for multiple 'Operation' type");
				}
				lookup.put(type, granularBlock);
			}
		}

		protected String getType() {

			return type;
		}

		/**
		 * getgranularBlock("ADDEDCOLUMN") returns ADDED_COLUMN, while "ADDED_COLUMN" returns null.
		 */
		protected static GranularBlock getgranularBlock(String type) {

			return lookup.get(type);
		}
	}

	protected enum PgSQLCorruption{

		/**
		 * Keyed by one message text and three single-letter codes, all distinct, so the duplicate
		 * check passes.
		 */
		PGSQL_CORRUPTION_1("No such file or directory"), ORGINAL_TABLE("r"), TOAST_TABLE("t"), INDEX("i");

		private String type = "";

		PgSQLCorruption(String type) {

			this.type = type;

		}

		/**
		 * Declared before the static block so it exists when the block fills it.
		 */
		private static Map<String, PgSQLCorruption> lookup = new HashMap<String, PgSQLCorruption>();

		static {
			for (PgSQLCorruption pgSQLCorruption : PgSQLCorruption.values()) {
				final String type = pgSQLCorruption.getType();
				if (lookup.containsKey(type)) {
					Logger.getLogger(LOGGER_NAME).log(Level.SEVERE,"Same 'type' cannot be configured for multiple 'Operation' type");
					throw new RuntimeException("Same 'type' cannot be configured for multiple 'Operation' type");
				}
				lookup.put(type, pgSQLCorruption);
			}
		}

		protected String getType() {

			return type;
		}

		/**
		 * getPgSQLCorruptionType("t") returns TOAST_TABLE; a key matching none of the four returns
		 * null.
		 */
		protected static PgSQLCorruption getPgSQLCorruptionType(String type) {

			return lookup.get(type);
		}
	}
}
