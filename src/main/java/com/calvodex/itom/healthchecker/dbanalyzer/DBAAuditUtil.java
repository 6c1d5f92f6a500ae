/*
 * Writes the analyzer's audit trail to two tables through one shared instance. getSHCID creates
 * one SHCDetails row per run with STATUS 2, or borrows the server health check's id. addRow queues
 * one result per table and subtask, using auditedIssues to drop repeats, and writePendingRows
 * batches the queue into DBAnalyzerStatus under that SHCID. When audit is on, the no-argument
 * constructAuditObject flushes the rest, closes the row with STATUS 0 or 1 and resets the run
 * state. Scheduler helpers read the newest scheduler row back, and restart helpers reload and
 * later settle rows left at AUDIT_ACTION_NOTREQUIRED.
 */
package com.calvodex.itom.healthchecker.dbanalyzer;

import com.calvodex.itom.healthchecker.dbanalyzer.DBASubTask.SubTaskType;
import com.calvodex.itom.healthchecker.standalone.SHCConstants;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Audits each analyzer run in SHCDetails (ORIGIN is the DBA type, STATUS 2 while it runs) and
 * the outcome per table and subtask in DBAnalyzerStatus: AUDIT_SUCCESS when fixed, AUDIT_FAILURE
 * when the fix failed, AUDIT_ACTION_NOTREQUIRED when the fix waits for the restart action.
 */
public class DBAAuditUtil {

    /**
     * Same logger name as the scan and granular classes, so all analyzer messages reach one
     * logger.
     */
    private static Logger logger = Logger.getLogger("dbanalyzer");
    private static DBAAuditUtil dbaAuditUtil = null;

    /**
     * Replaced on every getInstance call, so every method works on the parameters of the latest
     * caller.
     */
    private DBAParams dbaParams;
    /**
     * Per-table results are written after this many tables, and at the end of the run.
     */
    private int auditFrequencyLimit;
    /**
     * Together with shcID this caches the run's id: getSHCID fills both once, and the closing
     * constructAuditObject clears the flag so the next run gets a fresh id.
     */
    protected boolean isSHCIDInitialized = false;
    protected long shcID = -1;
    /**
     * Keys "table|SUBTASK" of issues queued this run; the first status queued for an issue wins,
     * so a failure queued by auditActionFailure is not replaced by the later table pass.
     */
    private Set<String> auditedIssues = new HashSet<>();
    /**
     * Each row is {table name, subtask id, status, remarks}, the order writePendingRows casts
     * back.
     */
    private List<Object[]> pendingRows = new ArrayList<>();
    /**
     * Tables passed through constructAuditObject(String) since the last batch write.
     */
    private int pendingTables = 0;

    private DBAAuditUtil() {
    }

    /**
     * Creates the instance on the first call; later calls keep its queued rows and SHCID state but
     * swap in the given limit and parameters.
     */
    protected static synchronized DBAAuditUtil getInstance(int auditFrequencyLimit, DBAParams dbaParams) {
        if (dbaAuditUtil == null) {
            dbaAuditUtil = new DBAAuditUtil();
        }
        dbaAuditUtil.auditFrequencyLimit = auditFrequencyLimit;
        dbaAuditUtil.dbaParams = dbaParams;
        return dbaAuditUtil;
    }

    /**
     * The last scheduler run; with interruptedOnly, only when it never ended. -1 if none.
     */
    protected long getLastSchedulerID(boolean interruptedOnly) {
        // Newest first and capped at one row, so only the latest scheduler run is considered.
        try (Connection conn = getConnection(); PreparedStatement stmt = conn.prepareStatement("SELECT SHCID, STATUS FROM SHCDetails WHERE ORIGIN = ? ORDER BY SHCID DESC")) {
            stmt.setInt(1, DBAConstants.DBAType.SCHEDULER.getDBATypeID());
            stmt.setMaxRows(1);
            try (ResultSet rs = stmt.executeQuery()) {
                // STATUS 2 is what getSHCID inserts and the run end replaces with 0 or 1, so with
                // interruptedOnly the newest run is returned only if it never ended; a newest run
                // with STATUS 0 gives -1 even when an older run still shows 2.
                if (rs.next() && (!interruptedOnly || rs.getInt(2) == 2)) {
                    return rs.getLong(1);
                }
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while fetching the last scheduler id ", ex);
        }
        // -1 also covers any failure of the query.
        return -1;
    }

    protected String getLastScheduleAnalyzerName(long id) {
        Object name = getSHCValue(id, "SHCNAME");
        return name == null ? null : name.toString();
    }

    protected Timestamp getLastSchedulerStartTime(long id) {
        // The cast needs the driver to return STARTTIME as java.sql.Timestamp.
        return (Timestamp) getSHCValue(id, "STARTTIME");
    }

    /**
     * Tables already audited by the interrupted scheduler run that is being resumed.
     */
    protected List<String> getCompletedTablesFromPrevScheduler() {
        List<String> tables = new ArrayList<>();
        // Without a resumed interrupted run the list stays empty, so no table is skipped.
        if (dbaParams.isLastInterruptedSchedulerScanResumed) {
            try (Connection conn = getConnection(); PreparedStatement stmt = conn.prepareStatement("SELECT DISTINCT TABLENAME FROM DBAnalyzerStatus WHERE SHCID = ?")) {
                // Reads the shcID field as it stands instead of calling getSHCID, so no SHCDetails
                // row is inserted; the field must already hold the resumed run's id.
                stmt.setLong(1, shcID);
                try (ResultSet rs = stmt.executeQuery()) {
                    while (rs.next()) {
                        tables.add(rs.getString(1));
                    }
                }
            } catch (Exception ex) {
                logger.log(Level.SEVERE, "Exception while fetching the tables completed by the previous scheduler ", ex);
            }
        }
        return tables;
    }

    /**
     * Loads the fixes the last scheduler run left for the restart (AUDIT_ACTION_NOTREQUIRED) into
     * tableDiffMap and tableRestartActionMap (action number vs SHCID vs subtask and remarks).
     */
    protected void fetchRestartAction() {
        // Uses the run's open connection. The subquery picks the newest SHCID that still has any
        // AUDIT_ACTION_NOTREQUIRED row, so only that run's pending fixes load.
        try (PreparedStatement stmt = dbaParams.connection.prepareStatement("SELECT SHCID, TABLENAME, SUBTASKID, REMARKS FROM DBAnalyzerStatus WHERE STATUS = ? "
                + "AND SHCID = (SELECT MAX(SHCID) FROM DBAnalyzerStatus WHERE STATUS = ?)")) {
            stmt.setInt(1, DBAConstants.AUDIT_ACTION_NOTREQUIRED);
            stmt.setInt(2, DBAConstants.AUDIT_ACTION_NOTREQUIRED);
            try (ResultSet rs = stmt.executeQuery()) {
                // Action numbers start at 1 in result order: two rows give actions 1 and 2, each
                // holding one SHCID with one subtask and its remarks.
                long actionID = 0;
                while (rs.next()) {
                    SubTaskType subTaskType = SubTaskType.getSubTaskType(rs.getInt(3));
                    Map<SubTaskType, Object> remarks = new HashMap<>();
                    remarks.put(subTaskType, rs.getString(4));
                    Map<Long, Map<SubTaskType, Object>> action = new HashMap<>();
                    action.put(rs.getLong(1), remarks);
                    dbaParams.tableRestartActionMap.put(++actionID, action);
                    // Putting the remarks back into tableDiffMap lets later audit and action steps
                    // find them for the table as if this run had found the issue.
                    dbaParams.tableDiffMap.computeIfAbsent(rs.getString(2), k -> new HashMap<>()).put(subTaskType, rs.getString(4));
                }
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while fetching the restart actions ", ex);
        }
    }

    /**
     * Audits the outcome of every issue of the table; scheduler runs call this table by table.
     */
    protected void constructAuditObject(String tableName) {
        Map<SubTaskType, Object> diffMap = dbaParams.tableDiffMap.get(tableName);
        // fixedIssuesMap may be null, which the scan constructor sets; every issue then counts as
        // not fixed.
        List<SubTaskType> fixedIssues = dbaParams.fixedIssuesMap == null ? null : dbaParams.fixedIssuesMap.get(tableName);
        if (diffMap != null) {
            for (Map.Entry<SubTaskType, Object> entry : diffMap.entrySet()) {
                boolean isFixed = fixedIssues != null && fixedIssues.contains(entry.getKey());
                // Skipped issues get no row, and an issue already queued this run is not queued
                // again; an issue not fixed is written as AUDIT_WARNING.
                if (!"skipped".equals(entry.getValue().toString()) && !auditedIssues.contains(tableName + "|" + entry.getKey())) {
                    addRow(tableName, entry.getKey().getSubTaskTypeID(), isFixed ? DBAConstants.AUDIT_SUCCESS : DBAConstants.AUDIT_WARNING, entry.getValue().toString());
                }
            }
        }
        // Counts only with a positive limit: at 3, every third table triggers a batch; at 0 rows
        // wait for the run end. Tables without issues count too.
        if (auditFrequencyLimit > 0 && ++pendingTables >= auditFrequencyLimit) {
            writePendingRows();
        }
    }

    /**
     * Audits what is left of the run and its end: STATUS 1 when the run must exit, else 0.
     */
    protected void constructAuditObject() {
        // With audit off nothing is written, and the run-state reset at the end is skipped as
        // well.
        if (!dbaParams.analyzerConfig.isAudit()) {
            logger.log(Level.INFO, "Audit is disabled. Hence skipping audit.");
            return;
        }
        // Tables already passed one by one are passed again; their rows are not repeated because
        // auditedIssues holds them.
        for (String tableName : dbaParams.tableDiffMap.keySet()) {
            constructAuditObject(tableName);
        }
        writePendingRows();
        try (Connection conn = getConnection(); PreparedStatement stmt = conn.prepareStatement("UPDATE SHCDetails SET ENDTIME = ?, STATUS = ?, REMARKS = ? WHERE SHCID = ?")) {
            stmt.setTimestamp(1, new Timestamp(System.currentTimeMillis()));
            stmt.setInt(2, dbaParams.isExit ? 1 : 0);
            stmt.setString(3, System.getProperty("dbanalyzer.diff.report", ""));
            // getSHCID creates the SHCDetails row here if no batch has, so a run without issues
            // still gets a closed row.
            stmt.setLong(4, getSHCID());
            stmt.executeUpdate();
            logger.log(Level.INFO, "DBAnalyzer run audited under SHCID {0}", shcID);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while auditing the end of the run ", ex);
        }
        // the next scheduled run is audited as a run of its own
        isSHCIDInitialized = false;
        auditedIssues.clear();
        pendingTables = 0;
    }

    /**
     * Audits a fix that failed (1) or that waits for the restart action (2), with its remarks.
     */
    protected void auditActionFailure(String tableName, int subTaskTypeID, int status) {
        SubTaskType subTaskType = SubTaskType.getSubTaskType(subTaskTypeID);
        Map<SubTaskType, Object> diffMap = dbaParams.tableDiffMap.get(tableName);
        Object remarks = diffMap == null ? null : diffMap.get(subTaskType);
        addRow(tableName, subTaskTypeID, status, remarks == null ? DBAParams.actionFailureMessage.toString() : remarks.toString());
        // Writes at once along with rows other tables left queued, which also restarts the
        // frequency count; since addRow keeps the first row per issue, this must precede the
        // table's constructAuditObject pass to take effect.
        writePendingRows();
    }

    /**
     * Records whether a fix replayed by the restart action succeeded.
     */
    protected void updateRestartDBAActionFailureAudit(boolean isFixed, String tableName, SubTaskType subTaskType) {
        // Matches table, subtask and the AUDIT_ACTION_NOTREQUIRED status but not SHCID, so every
        // such row of that table and subtask is settled.
        try (PreparedStatement stmt = dbaParams.connection.prepareStatement("UPDATE DBAnalyzerStatus SET STATUS = ? WHERE TABLENAME = ? AND SUBTASKID = ? AND STATUS = ?")) {
            stmt.setInt(1, isFixed ? DBAConstants.AUDIT_SUCCESS : DBAConstants.AUDIT_FAILURE);
            stmt.setString(2, tableName);
            stmt.setInt(3, subTaskType.getSubTaskTypeID());
            stmt.setInt(4, DBAConstants.AUDIT_ACTION_NOTREQUIRED);
            stmt.executeUpdate();
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while auditing the restart action ", ex);
        }
    }

    private void addRow(String tableName, int subTaskTypeID, int status, String remarks) {
        // Set.add returns false for a key already present, which drops the duplicate.
        if (!auditedIssues.add(tableName + "|" + SubTaskType.getSubTaskType(subTaskTypeID))) {
            return;
        }
        // A 5000-character remark keeps its first 4000.
        pendingRows.add(new Object[]{tableName, subTaskTypeID, status, remarks.length() > 4000 ? remarks.substring(0, 4000) : remarks});
    }

    private void writePendingRows() {
        // With audit off the queue is discarded, not kept.
        if (pendingRows.isEmpty() || !dbaParams.analyzerConfig.isAudit()) {
            pendingRows.clear();
            return;
        }
        try (Connection conn = getConnection(); PreparedStatement stmt = conn.prepareStatement("INSERT INTO DBAnalyzerStatus (SHCID, TABLENAME, SUBTASKID, STATUS, REMARKS) VALUES (?, ?, ?, ?, ?)")) {
            long id = getSHCID();
            for (Object[] row : pendingRows) {
                stmt.setLong(1, id);
                stmt.setString(2, (String) row[0]);
                stmt.setInt(3, (Integer) row[1]);
                stmt.setInt(4, (Integer) row[2]);
                stmt.setString(5, (String) row[3]);
                stmt.addBatch();
            }
            stmt.executeBatch();
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while writing the audit rows ", ex);
        }
        // Cleared whether the batch succeeded or not; failed rows are not retried and their issues
        // stay in auditedIssues.
        pendingRows.clear();
        pendingTables = 0;
    }

    /**
     * The SHC of this run: the server health check's own when the analyzer runs inside one, else
     * a new SHCDetails row.
     */
    private long getSHCID() throws Exception {
        if (!isSHCIDInitialized) {
            // Inside a server health check the run joins that check's row instead of opening its
            // own.
            if (SHCConstants.IS_SERVER_HEALTH_CHECK && Long.getLong("server.health.check.id", -1L) != -1L) {
                shcID = Long.getLong("server.health.check.id");
            } else {
                // The new SHCID is one above the current maximum (41 gives 42, an empty table
                // gives 1); STATUS 2 marks it running until constructAuditObject closes it.
                try (Connection conn = getConnection(); PreparedStatement stmt = conn.prepareStatement("INSERT INTO SHCDetails (SHCID, SHCNAME, BUILDNUMBER, PPMBUILDNUMBER, DBTYPE, ORIGIN, STARTTIME, ISSERVERRUNNING, STATUS) "
                        + "SELECT COALESCE(MAX(SHCID), 0) + 1, ?, ?, ?, ?, ?, ?, ?, ? FROM SHCDetails", new String[]{"shcid"})) {
                    stmt.setString(1, dbaParams.analyzerName);
                    stmt.setInt(2, dbaParams.baseBuildNumber);
                    stmt.setInt(3, dbaParams.ppmBuildNumber);
                    // 0 for PostgreSQL, 1 otherwise.
                    stmt.setInt(4, dbaParams.isPgSQLDB ? 0 : 1);
                    stmt.setInt(5, dbaParams.analyzerConfig.getDBAType().getDBATypeID());
                    stmt.setTimestamp(6, dbaParams.dbaStartTime);
                    stmt.setBoolean(7, dbaParams.isServerRunning);
                    stmt.setInt(8, 2);
                    stmt.executeUpdate();
                    try (ResultSet rs = stmt.getGeneratedKeys()) {
                        rs.next();
                        shcID = rs.getLong(1);
                    }
                }
            }
            isSHCIDInitialized = true;
            logger.log(Level.INFO, "DBAnalyzer SHCID :: {0}", shcID);
        }
        return shcID;
    }

    private Object getSHCValue(long id, String column) {
        // Gives null when no row has the SHCID or the query fails.
        try (Connection conn = getConnection(); PreparedStatement stmt = conn.prepareStatement("SELECT " + column + " FROM SHCDetails WHERE SHCID = ?")) {
            stmt.setLong(1, id);
            try (ResultSet rs = stmt.executeQuery()) {
                return rs.next() ? rs.getObject(1) : null;
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while fetching " + column + " of SHCID " + id, ex);
        }
        return null;
    }

    /**
     * A connection of its own: the scheduler asks before the run has connected.
     */
    private Connection getConnection() throws Exception {
        // Each call refreshes connection settings in dbaParams and opens a new connection, which
        // every caller closes through try-with-resources.
        DBAUtil.getDBParamsProps(dbaParams);
        return DBAUtil.getConnection(dbaParams);
    }
}
