/*
 * Holds the DB analyzer's settings in two layers. The Builder collects fixed options, and its
 * build() checks them against the analyzer type before creating an AnalyzerConfig that keeps the
 * builder and reads those options straight from it. Table scan/skip sets, the subtask-to-task map,
 * the restart flag and the log folder count live on the config itself and are filled in afterwards
 * through protected setters. getConfigurations prints both layers as one text block.
 */
package com.calvodex.itom.healthchecker.dbanalyzer;

import com.calvodex.itom.healthchecker.dbanalyzer.DBAConstants.DBAType;
import com.calvodex.itom.healthchecker.dbanalyzer.DBASubTask.SubTaskType;
import com.calvodex.itom.healthchecker.dbanalyzer.DBATask.TaskType;
import com.zoho.dddiff.DataDictionaryDiff;

import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Logger;

public class AnalyzerConfig {
	/**
	 * Kept by reference, not copied, so builder setters called after build() change what the
	 * getters below return.
	 */
	private Builder builder;
	/**
	 * Stays false until setDBARestartStatus is called.
	 */
	private boolean isDBARestarted = false;
	private Set<String> ddTablesToScan;
	private Set<String> ddTablesToSkip;
	private Set<String> schemaTablesToScan;
	private Set<String> schemaTablesToSkip;
	/**
	 * 15 unless setLogFolderCount replaces it.
	 */
	private int logFolderCount = 15;
	private Map<SubTaskType, TaskType> dbaSubTaskVsTaskLookUp;

	public AnalyzerConfig(Builder builder) {
		this.builder = builder;
	}

	public boolean isDBARestarted() {
		return isDBARestarted;
	}

	protected void setDBARestartStatus(boolean isDBARestarted) {
		this.isDBARestarted = isDBARestarted;
	}

	public Set<String> getDDTablesToScan() {
		return ddTablesToScan;
	}

	/**
	 * The first call stores the given set itself. Later calls add into that stored set, which is
	 * the first caller's object, so passing {A} and then {B} leaves {A, B} in the first set. A
	 * null argument stores null on a first call, but on a later call addAll throws
	 * NullPointerException.
	 */
	protected void setDDTablesToScan(Set<String> ddTablesToScan) {
		if (this.ddTablesToScan != null) {
			this.ddTablesToScan.addAll(ddTablesToScan);
		} else {
			this.ddTablesToScan = ddTablesToScan;
		}
	}

	public Set<String> getDDTablesToSkip() {
		return ddTablesToSkip;
	}

	/**
	 * Same merge rule as setDDTablesToScan: the first set is kept, and later sets are added into
	 * it.
	 */
	protected void setDDTablesToSkip(Set<String> ddTablesToSkip) {
		if (this.ddTablesToSkip != null) {
			this.ddTablesToSkip.addAll(ddTablesToSkip);
		} else {
			this.ddTablesToSkip = ddTablesToSkip;
		}
	}

	public Set<String> getSchemaTablesToScan() {
		return schemaTablesToScan;
	}

	/**
	 * Same merge rule: the first non-null set is stored, and later ones are merged into it.
	 */
	protected void setSchemaTablesToScan(Set<String> schemaTablesToScan) {
		if (this.schemaTablesToScan != null) {
			this.schemaTablesToScan.addAll(schemaTablesToScan);
		} else {
			this.schemaTablesToScan = schemaTablesToScan;
		}
	}

	public Set<String> getSchemaTablesToSkip() {
		return schemaTablesToSkip;
	}

	/**
	 * Same merge rule as the other three table-set setters.
	 */
	protected void setSchemaTablesToSkip(Set<String> schemaTablesToSkip) {
		if (this.schemaTablesToSkip != null) {
			this.schemaTablesToSkip.addAll(schemaTablesToSkip);
		} else {
			this.schemaTablesToSkip = schemaTablesToSkip;
		}
	}

	protected int getLogFolderCount() {
		return logFolderCount;
	}

	protected void setLogFolderCount(int logFolderCount) {
		this.logFolderCount = logFolderCount;
	}

	public Map<SubTaskType, TaskType> getSubTaskVsTaskLookUp() {
		return dbaSubTaskVsTaskLookUp;
	}

	/**
	 * Needs setSubTaskVsTaskLookUp to have been called first; returns null for a subtask type
	 * missing from the map.
	 */
	public TaskType getTaskTypeForSubTaskType(SubTaskType subTaskType) {
		return dbaSubTaskVsTaskLookUp.get(subTaskType);
	}

	protected void setSubTaskVsTaskLookUp(Map<SubTaskType, TaskType> dbaSubTaskVsTaskLookUp) {
		this.dbaSubTaskVsTaskLookUp = dbaSubTaskVsTaskLookUp;
	}

	public DBAType getDBAType() {
		return builder.dbaType;
	}

	public Logger getLogger() {
		return builder.logger;
	}

	public boolean isDBAEnabled() {
		return builder.isDBAEnabled;
	}

	protected boolean isAudit() {
		return builder.isAudit;
	}

	public boolean skipDynamicTables() {
		return builder.skipDynamicTables;
	}

	protected boolean isEnableDebugging() {
		return builder.enableDebugging;
	}

	protected boolean checkServerRunningStatus() {
		return builder.checkServerRunningStatus;
	}

	protected boolean selfStartAndStopDB() {
		return builder.selfStartAndStopDB;
	}

	protected boolean takeOverRunningDB() {
		return builder.takeOverRunningDB;
	}

	public int getStartDelay() {
		return builder.startDelay;
	}

	public int getScheduleFrequency() {
		return builder.scheduleFrequency;
	}

	public boolean isGranularBlock() {
		return builder.isGranularBlock;
	}

	public DataDictionaryDiff getDDDiff() {
		return builder.ddDiff;
	}

	public Properties getDDNewChangeProps() {
		return builder.ddNewChangeProps;
	}

	public Map<TaskType, DBATask> getDBATasks() {
		return builder.dbaTasks;
	}

	/**
	 * build() refuses a null task map, so for configs it creates this returns the task or null
	 * when the type is not configured.
	 */
	public DBATask getDBATaskDetails(TaskType taskType) {
		return builder.dbaTasks.get(taskType);
	}


	public int getAuditFrequencyLimit()
	{
		return builder.auditFrequencyLimit;
	}

	/**
	 * A null set prints '' for its count and [] for its contents, so an unset ddTablesToScan gives
	 * ddTablesToScanCount='' and ddTablesToScan=[].
	 */
	public String getConfigurations() {
		return builder.toString() + "\n" 
				+ "dbaSubTaskVsTaskLookUp=" + (dbaSubTaskVsTaskLookUp == null ? "[]" : dbaSubTaskVsTaskLookUp) + "\n" 
				+ "ddTablesToScanCount=" + (ddTablesToScan == null ? "''" : ddTablesToScan.size()) + "\n"
				+ "ddTablesToScan=" + (ddTablesToScan == null ? "[]" : ddTablesToScan) + "\n"
				+ "ddTablesToSkipCount=" + (ddTablesToSkip == null ? "''" : ddTablesToSkip.size()) + "\n"
				+ "ddTablesToSkip=" + (ddTablesToSkip == null ? "[]" : ddTablesToSkip) + "\n"
				+ "schemaTablesToScanCount=" + (schemaTablesToScan == null ? "''" : schemaTablesToScan.size()) + "\n"
				+ "schemaTablesToScan=" + (schemaTablesToScan == null ? "[]" : schemaTablesToScan) + "\n"
				+ "schemaTablesToSkipCount=" + (schemaTablesToSkip == null ? "''" : schemaTablesToSkip.size()) + "\n"
				+ "schemaTablesToSkip=" + (schemaTablesToSkip == null ? "[]" : schemaTablesToSkip) + "\n"
				+ " ddNewChangeProps=" + (getDDNewChangeProps() == null ? "[]" : getDDNewChangeProps());
	}

	/**
	 * The type, logger and enabled flag are final and come only from the constructor. Every other
	 * option has a default and a chainable protected setter.
	 */
	public static class Builder {
		private final DBAType dbaType;
		private final Logger logger;
		private final boolean isDBAEnabled;
		/**
		 * Defaults: audit, self start/stop and take-over of a running DB are on; dynamic-table
		 * skipping, debugging, running-status check and granular block are off.
		 */
		private boolean isAudit = true;
		private boolean skipDynamicTables = false;
		private boolean enableDebugging = false;
		private boolean selfStartAndStopDB = true;
		private boolean takeOverRunningDB = true;
		private boolean checkServerRunningStatus = false;
		/**
		 * Left at 0 unless set, which build() rejects for SCHEDULER.
		 */
		private int startDelay;
		private int scheduleFrequency;
		private int auditFrequencyLimit;
		private boolean isGranularBlock = false;
		private DataDictionaryDiff ddDiff;
		private Properties ddNewChangeProps;
		/**
		 * Must be set before build(); a null map fails validation for every type.
		 */
		private Map<TaskType, DBATask> dbaTasks = null;

		protected Builder setAudit(boolean isAudit) {
			this.isAudit = isAudit;
			return this;
		}

		protected Builder setSkipDynamicTables(boolean skipDynamicTables) {
			this.skipDynamicTables = skipDynamicTables;
			return this;
		}

		protected Builder setEnableDebugging(boolean enableDebugging) {
			this.enableDebugging = enableDebugging;
			return this;
		}

		protected Builder setCheckServerRunningStatus(boolean checkServerRunningStatus) {
			this.checkServerRunningStatus = checkServerRunningStatus;
			return this;
		}

		protected Builder setSelfStartAndStopDB(boolean selfStartAndStopDB) {
			this.selfStartAndStopDB = selfStartAndStopDB;
			return this;
		}

		protected Builder setTakeOverRunningDB(boolean takeOverRunningDB) {
			this.takeOverRunningDB = takeOverRunningDB;
			return this;
		}

		/**
		 * Rejects any value below 30, e.g. 29 throws; the message gives the unit as minutes.
		 */
		protected Builder setStartDelay(int startDelay) {
			if (startDelay < 30) {
				throw new IllegalArgumentException("startDelay cannot be lesser than 30 minutes");
			} else {
				this.startDelay = startDelay;
				return this;
			}
		}

		/**
		 * Accepts 1 or more; the message gives the unit as days.
		 */
		protected Builder setScheduleFrequency(int scheduleFrequency) {
			if (scheduleFrequency < 1){
				throw new IllegalArgumentException("scheduleFrequency should be minimum of 1 day");
			} else {
				this.scheduleFrequency = scheduleFrequency;
				return this;
			}
		}

		protected Builder setGranularBlock(boolean isGranularBlock) {
			this.isGranularBlock = isGranularBlock;
			return this;
		}

		protected Builder setDDDiff(DataDictionaryDiff ddDiff) {
			this.ddDiff = ddDiff;
			return this;
		}

		protected Builder setDDNewChangeProps(Properties ddNewChangeProps) {
			this.ddNewChangeProps = ddNewChangeProps;
			return this;
		}

		protected Builder setDBATasks(Map<TaskType, DBATask> dbaTasks) {
			this.dbaTasks = dbaTasks;
			return this;
		}

		/**
		 * No range check here; build() checks the value against the type.
		 */
		protected Builder setAuditFrequencyLimit(int auditFrequencyLimit) {
			this.auditFrequencyLimit = auditFrequencyLimit;
			return this;
		}

		/**
		 * Checks run in order and the first failing rule throws, so only one problem is reported
		 * per call.
		 */
		protected AnalyzerConfig build() throws Exception{
			// validate and verify the configurations
			if (dbaType == DBAType.SCHEDULER) {
				// Repeats the setter's check because a startDelay never set stays 0, which the
				// setter never sees.
				if (startDelay < 30) {
					throw new IllegalArgumentException("startDelay is not configured");
				}
				if (scheduleFrequency < 1) {
					throw new IllegalArgumentException("scheduleFrequency is not configured");
				}
				// For SCHEDULER, any limit of 0 or more passes.
				if(auditFrequencyLimit<0)
				{
					throw new IllegalArgumentException("auditFrequencyLimit cannot be less than 0");
				}
			}
			// Other types must keep the default 0; for example, PPM with a limit of 5 throws.
			if(dbaType!=DBAType.SCHEDULER && auditFrequencyLimit!=0)
			{
				throw new IllegalArgumentException("auditFrequencyLimit cannot be configured for orgin's other than SCHEDULER");
			}
			if (isGranularBlock) {
				// Boolean.getBoolean is true only when the system property isRestartAction equals
				// "true", ignoring case. In that case both granular-block checks are skipped.
				if (!Boolean.getBoolean("isRestartAction")) {
					if (dbaType != DBAType.PPM) {
						throw new IllegalArgumentException("'do.granular.block' is applicable only for PPM");
					}
					if (ddDiff == null) {
						throw new IllegalArgumentException("DataDictionaryDiff cannot be null when 'do.granular.block' is enabled");
					}
				}
			}
			// Applies only when a DD_NEW_CHANGE_ANALYSIS task exists, is marked for scan, and this
			// is not a restart. Its own null guard lets it run before the dbaTasks null check
			// below.
			if (dbaTasks != null && dbaTasks.get(TaskType.DD_NEW_CHANGE_ANALYSIS) != null
					&& (dbaTasks.get(TaskType.DD_NEW_CHANGE_ANALYSIS).isScan()) && !Boolean.getBoolean("isRestartAction")) {
				if (dbaType != DBAType.PPM) {
					throw new IllegalArgumentException("DD_NEW_CHANGE_ANALYSIS' is applicable only for PPM");
				}
				if (ddNewChangeProps == null) {
					throw new IllegalArgumentException("DDNewChangeProps cannot be null when 'DD_NEW_CHANGE_ANALYSIS' is enabled");
				}
			}
			// Only a null map fails here; an empty map passes.
			if (dbaTasks == null) {
				throw new IllegalArgumentException("DBA tasks cannot be empty");
			}
			// Passes this builder itself to the config.
			return new AnalyzerConfig(this);
		}

		/**
		 * DBA analyzer Config Builder
		 */
		public Builder(DBAType dbaType, Logger logger, boolean isDBAEnabled) {
			// The type, logger and enabled flag are fixed here; build() still has to be called to
			// get a config.
			this.dbaType = dbaType;
			this.logger = logger;
			this.isDBAEnabled = isDBAEnabled;
		}


		/**
		 * Prints each builder field on its own line; getConfigurations uses this as its first
		 * block.
		 */
		@Override
		public String toString() {
			return "dbaType=" + dbaType + "\n" + " isDBAEnabled=" + isDBAEnabled + "\n" + " isAudit=" + isAudit + "\n"
					+ " skipDynamicTables=" + skipDynamicTables + "\n" + " enableDebugging=" + enableDebugging + "\n"
					+ " checkServerRunningStatus=" + checkServerRunningStatus + "\n" + " selfStartAndStopDB="
					+ selfStartAndStopDB + "\n" + " takeOverRunningDB=" + takeOverRunningDB + "\n" + " startDelay='"
					+ startDelay + "'\n" + " scheduleFrequency='" + scheduleFrequency + "'\n" + " isGranularBlock="
					+ isGranularBlock + "\n" + " dbaTasks=" + dbaTasks.toString() 
					+ "\nauditFrequencyLimit=" +auditFrequencyLimit;
		}
	}
}
