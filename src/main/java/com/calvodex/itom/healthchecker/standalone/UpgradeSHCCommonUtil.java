/*
 * Collects pre-check skips, failures and log entries for a server health check or upgrade
 * pre-check run, reports them on the console and in a CSV file, and audits them into database
 * tables. Callers get the shared instance through getInstance, record results through the set and
 * auditSHCLog methods, and finish with auditPreCheckFailures. That call writes failure rows,
 * closes the SHCDetails row opened by initializeSHCDetails or getHealthCheckID, flushes the
 * buffered log entries and clears the lists. The run's SHCID passes between these methods through
 * the system property server.health.check.id. Database auditing runs only when the base build
 * number reaches SHC_AUDIT_BUILD_NUMBER and dbInitialized is "true"; failures that cannot be
 * audited yet are serialized to .err files and replayed later by auditPrevUpgradePreCheckFailures.
 */
package com.calvodex.itom.healthchecker.standalone;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.me.itom.framework.ITOMObjectInputStream;
import com.adventnet.me.opmanager.operations.server.ppm.checks.PPMPreCheckHandler;
import com.adventnet.me.opmanager.operations.server.ppm.checks.PreCheckErrorObject;
import com.adventnet.me.opmanager.operations.util.OpmPostInvocationUtil;
import com.adventnet.mfw.ConsoleOut;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;
import com.me.opmanager.extranet.remote.communication.fw.ITOMEEDataTransfer;
import com.me.opmanager.extranet.remote.communication.fw.NOCServerCommAPI;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UpgradeSHCCommonUtil {
    private static Logger logger = Logger.getLogger(UpgradeSHCCommonUtil.class.getName());

    /**
     * Created on the first getInstance call; every later call returns this same object.
     */
    private static UpgradeSHCCommonUtil upgradeSHCCommonUtil = null;
    /**
     * Entries are formatted "check :: reason" strings, and duplicates are dropped when added. The
     * list is only logged by printPreCheckResult and is never written to the report.
     */
    private static List<String> healthCheckSkipList;
    /**
     * Error codes whose failures make getStatus return 4; cleared together with the failure list
     * at the end of auditPreCheckFailures(List).
     */
    private static List<String> restartRequiredList;
    /**
     * Failure records read by the keys ErrorCode, ErrorMessage, Solution and, optionally, isExit;
     * the report code casts ErrorMessage and Solution to String.
     */
    private static List<Properties> healthCheckFailureList;
    /**
     * Keyed by log message, each value holding LOGTYPE and LOGTIME as strings; the LinkedHashMap
     * keeps first-insertion order, which is the order in which auditSHCLog(long) adds the rows.
     */
    private static Map<String, Map<String, String>> shcAuditLogMap;
    /**
     * Cached after the first non-null lookup; while the lookup yields null, getServerRole loads
     * the interfaces list again on every call.
     */
    private static String serverRole = null;
    /**
     * Console progress state for updateProgress: spinCount indexes the four spinner characters and
     * lengthyMessageLength is the longest line printed so far.
     */
    private static int spinCount = 0, lengthyMessageLength = 0;
    /**
     * Cached by getBaseBuildNumber; unlike the other fields it belongs to the instance, but
     * getInstance only ever hands out one instance.
     */
    String baseBuildNumber = null;

    /**
     * Assigns the static collections; since the constructor only runs from getInstance, they exist
     * only after the first getInstance call.
     */
    private UpgradeSHCCommonUtil() {
        healthCheckSkipList = new ArrayList<>();
        healthCheckFailureList = new ArrayList<>();
        shcAuditLogMap = new LinkedHashMap<>();
        restartRequiredList = new ArrayList<>();
    }

    public static UpgradeSHCCommonUtil getInstance() {
        if (upgradeSHCCommonUtil == null) {
            upgradeSHCCommonUtil = new UpgradeSHCCommonUtil();
        }
        return upgradeSHCCommonUtil;
    }

    /**
     * Builds "check :: reason". During a live check a null reason becomes a fixed running-state
     * text; otherwise the reason is concatenated as is, so a null reason outside live mode gives
     * "check :: null". Example: ("DiskSpace", "low") gives "DiskSpace :: low". Null or empty check
     * names are ignored.
     */
    public void setHealthCheckSkip(String check, String reason) {
        if (check != null && !check.isEmpty()) {
            String message = check + " :: " + ((reason == null && SHCConstants.IS_LIVE_SHC) ? "Skipped due to the server is in running state" : reason);
            if (!healthCheckSkipList.contains(message)) {
                healthCheckSkipList.add(message);
            }
        }
    }

    /**
     * Marks an error code so that a later failure with the same ErrorCode makes getStatus return
     * 4; null, empty and already listed codes are ignored. Must be called before the failures are
     * audited, because auditPreCheckFailures(List) clears this list.
     */
    public void setRestartForError(String errorCode) {
        if (errorCode != null && !errorCode.isEmpty() && !restartRequiredList.contains(errorCode)) {
            logger.log(Level.INFO, "Going to set restart for error code [ {0} ]", errorCode);
            restartRequiredList.add(errorCode);
        }
    }

    /**
     * Always logs the message, but prints it to the console only when IS_UPGRADE_SHC is false, the
     * opposite condition from updateRemarks.
     */
    public void printMessage(String message) {
        logger.log(Level.INFO, "Going to print the message [ {0} ] in the console", message);
        if (message != null && !SHCConstants.IS_UPGRADE_SHC) {
            ConsoleOut.println(message);
        }
    }

    /**
     * Adds a failure unless an equal Properties is already listed (Properties compares by
     * content), and sets the JVM-wide IsSHCFailed property. When the record's isExit is "true", it
     * prints the report, audits every collected failure and throws RuntimeException to stop the
     * caller's flow. When that audit completes it also empties the list.
     */
    public void setHealthCheckFailure(Properties errorDetails) {
        if (errorDetails != null && healthCheckFailureList != null && !healthCheckFailureList.contains(errorDetails)) {
            healthCheckFailureList.add(errorDetails);
            System.setProperty("IsSHCFailed", "true");

            if (errorDetails.containsKey("isExit") && Boolean.parseBoolean(String.valueOf(errorDetails.get("isExit")))) {
                printPreCheckResult();
                auditPreCheckFailures();
                throw new RuntimeException("Custom exit has been absorbed");
            }
        }
    }

    /**
     * Runs only for a server health check. Writes the CSV report when at least one failure is
     * collected and prints the failure count and verdict in both cases; any exception is logged,
     * not thrown.
     */
    private void printPreCheckResult() {
        if (!SHCConstants.IS_SERVER_HEALTH_CHECK) {
            logger.log(Level.INFO, "Skipping the pre checks result since the current execution is not from server health check");
            return;
        }

        try {
            String reportFileName = SHCConstants.SHC_LOG_FOLDER_PATH + File.separator + SHCConstants.SHC_REPORT;
            logger.log(Level.INFO, "List of pre-checks that were skipped during server health check :: [ {0} ] ", healthCheckSkipList);
            if (!healthCheckFailureList.isEmpty()) {
                logger.log(Level.INFO, "Going to create server health check report file [ {0} ] ", reportFileName);
                List<List<String>> data = new ArrayList<>();

                // Rows are a title, a blank line, the header, one row per failure numbered from 1,
                // and, in running mode, a note after two blank lines.
                data.add(Arrays.asList("SERVER HEALTH CHECK REPORT"));
                data.add(Arrays.asList(""));

                data.add(Arrays.asList("S.no", "Error Code", "Health Check Failure", "Solution"));
                int failCount = 1;
                for (Properties fail : healthCheckFailureList) {
                    // Line breaks in the message and solution become spaces so that each failure
                    // stays on one CSV line; a record without ErrorMessage or Solution raises an
                    // exception here, which the outer catch logs.
                    data.add(Arrays.asList(String.valueOf(failCount), ((String) fail.get("ErrorCode")), ((String) fail.get("ErrorMessage")).replaceAll("\\r?\\n", " "), ((String) fail.get("Solution")).replaceAll("\\r?\\n", " ")));
                    failCount++;
                }

                if (SHCConstants.IS_SERVER_RUNNING) {
                    data.add(Arrays.asList(""));
                    data.add(Arrays.asList(""));
                    data.add(Arrays.asList("Note: The current server health check is executed with server in running mode"));
                }
                writeIntoCsv(reportFileName, data);
                logger.log(Level.INFO, "Server health check report file [ {0} ] is created successfully", reportFileName);
            }

            // Printed through printMessage, so these lines reach the console only outside the
            // upgrade pre-check.
            printMessage("\n\n\nTotal number of pre-phase failures : " + healthCheckFailureList.size());
            printMessage((healthCheckFailureList.size() > 0) ? "\nThe given patch will result in upgrade failure during pre-check." : "\nThe given patch can be applied successfully without any failures in pre-check.");
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred while generating server health check report ", e);
        }
    }

    /**
     * Writes only under SERVER_HOME; any other path is logged and ignored. Each field gets a
     * trailing comma and the record's last comma is removed, so ["1","E01","a, b","x"] becomes
     * 1,E01,"a, b",x and a record holding only "" becomes an empty line. Only fields that contain
     * a comma are quoted.
     */
    private void writeIntoCsv(String filePath, List<List<String>> data) {
        if (!filePath.startsWith(SHCConstants.SERVER_HOME)) {
            logger.log(Level.SEVERE, "The report entry is outside of the home directory :: filePath [ {0} ] :: SERVER_HOME [ {1} ]", new Object[]{filePath, SHCConstants.SERVER_HOME});
            return;
        }

        // The FileWriter truncates an existing report, so the file holds only this run's rows.
        try (FileWriter fw = new FileWriter(new File(filePath))) {
            for (List<String> record : data) {
                StringBuilder sb = new StringBuilder();
                for (String fieldValue : record) {
                    if (fieldValue.contains(",")) {
                        fieldValue = "\"" + fieldValue + "\"";
                    }
                    sb.append(fieldValue).append(",");
                }
                int index = sb.lastIndexOf(",");
                sb.delete(index, index + 1).append("\n");
                fw.write(sb.toString());
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred while writing into server health check report", e);
        }
    }

    /**
     * Draws a one-line progress indicator, using \r to return to the line start; skipped during
     * the upgrade pre-check. Names longer than 55 characters are cut to 55 plus "...  " and
     * shorter ones are padded to 60, so the percentage always starts in the same column.
     */
    public void updateProgress(int percentageCompleted, String fileName, String status) {
        if (!SHCConstants.IS_UPGRADE_SHC) {
            fileName = fileName.length() > 55 ? fileName.substring(0, 55) + "...  " : String.format("%-60s", fileName);
            String message = status + "  " + fileName + "                                             ";
            // -1 means no percentage: the line shows only the status and name followed by spaces.
            // Larger values are clamped, e.g. 130 prints "100% Completed" with no spinner.
            if (percentageCompleted != -1) {
                percentageCompleted = Math.min(percentageCompleted, 100);
                message = status + "  " + fileName + percentageCompleted + "% Completed";
                message += (percentageCompleted < 100) ? "     " + "[" + new char[]{'|', '/', '-', '\\'}[spinCount] + "]" : "";
            }
            // Pads a shorter line to the longest one printed so far so that \r overwrites every
            // leftover character; a longer line raises the stored width.
            if (message.length() < lengthyMessageLength) {
                message = String.format("%-" + lengthyMessageLength + "s", message);
            } else {
                lengthyMessageLength = message.length();
            }
            // Advances the spinner 0,1,2,3,0,… on every call, including calls without a
            // percentage.
            spinCount++;
            spinCount = (spinCount == 4) ? 0 : spinCount;
            ConsoleOut.print("\r" + message);
        }
    }

    /**
     * Opens the SHCDetails row for the current run and publishes its id in server.health.check.id,
     * which later audits read. Does nothing when the base build number (the system property, else
     * About.properties) is below SHC_AUDIT_BUILD_NUMBER or when dbInitialized is not "true".
     */
    public void initializeSHCDetails(boolean isPgsqlDB) {
        if (Integer.parseInt(System.getProperty("BaseBuildNumber", getBaseBuildNumber())) < SHCConstants.SHC_AUDIT_BUILD_NUMBER) {
            logger.log(Level.INFO, "The health check audit properties are not initialized in DB as the current BaseBuildNumber [ {0} ] is incompatible.", System.getProperty("BaseBuildNumber"));
            return;
        }
        if (!"true".equals(System.getProperty("dbInitialized", "false"))) {
            logger.log(Level.INFO, "Not going to initialize the health check audit properties as the database is not initialized", System.getProperty("dbInitialized", "false"));
            return;
        }

        logger.log(Level.INFO, "Going to initialize the SHC details in database :: isPgsqlDB [ {0} ]", isPgsqlDB);
        // The defaults describe a patch upgrade: the name comes from patchversion, the origin is
        // 2, and the start time comes from upgrade.start.time, falling back to the Timestamp(0)
        // string so that Timestamp.valueOf can still parse it. A server health check replaces all
        // three and the running flag.
        String analyzerName = System.getProperty("patchversion", "");
        int analyzerId = 2;
        boolean isServerRunning = false;
        Timestamp startTime = Timestamp.valueOf(System.getProperty("upgrade.start.time", String.valueOf(new Timestamp(0))));

        if (SHCConstants.IS_SERVER_HEALTH_CHECK) {
            analyzerName = SHCConstants.SHC_ANALYZER_NAME;
            analyzerId = SHCConstants.SHC_TYPE_ID;
            isServerRunning = SHCConstants.IS_SERVER_RUNNING;
            startTime = Timestamp.valueOf(System.getProperty("server.health.check.start.time", String.valueOf(new Timestamp(0))));
        }
        // Status 2 is recorded at start, and updateSHCEndStatus later overwrites it with the value
        // from getStatus. If the insert fails, "-1" is published as the id.
        Long shcID = getHealthCheckID(analyzerName, Integer.parseInt(System.getProperty("BaseBuildNumber", "0")), Integer.parseInt(System.getProperty("ppmBuildNumber", "0")), isPgsqlDB, analyzerId, startTime, isServerRunning, 2);
        System.setProperty("server.health.check.id", String.valueOf(shcID));
        logger.log(Level.INFO, "The SHC details has been initialized :: shcID [{0}]", System.getProperty("server.health.check.id", "-1"));
    }

    /**
     * Inserts one SHCDetails row and returns its SHCID, or -1 if anything throws. The id is read
     * from the row after generateValues and before add. DBTYPE is 0 when isPGSQL is true and 1
     * otherwise.
     */
    public Long getHealthCheckID(String analyzerName, int baseBuildNumber, int ppmBuildNumber, boolean isPGSQL, int originID, Timestamp startTime, boolean isServerRunning, int status) {
        long shcID = -1;
        logger.log(Level.INFO, "Going initialize SHC with details :: analyzerName [ {0} ] :: baseBuildNumber [ {1} ] :: ppmBuildNumber [ {2} ] :: isPGSQL [ {3} ] :: originID [ {4} ] :: startTime [ {5} ] :: isServerRunning [ {6} ] :: status [ {7} ]", new Object[]{analyzerName, baseBuildNumber, ppmBuildNumber, isPGSQL, originID, startTime, isServerRunning, status});
        try {
            DataObject dataObj = DataAccess.constructDataObject();
            Row row = new Row("SHCDetails");
            row.set("SHCNAME", analyzerName);
            row.set("BUILDNUMBER", baseBuildNumber);
            row.set("PPMBUILDNUMBER", ppmBuildNumber);
            row.set("DBTYPE", isPGSQL ? 0 : 1);
            row.set("ORIGIN", originID);
            row.set("STARTTIME", startTime);
            row.set("ISSERVERRUNNING", isServerRunning);
            row.set("STATUS", status);
            DataAccess.generateValues(row);
            dataObj.addRow(row);
            shcID = Long.parseLong(row.get("SHCID").toString());
            DataAccess.add(dataObj);
            logger.log(Level.INFO, "SHC is initialized successfully :: shcID [{0}]", shcID);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred while initializing the SHCDetails", e);
        }

        return shcID;
    }

    /**
     * Flushes the buffered audit log rows under this id first, then sets ENDTIME, STATUS and
     * REMARKS on the SHCDetails row for shcID. Errors are logged, not thrown, so a failed update
     * leaves the row with its start status.
     */
    public void updateSHCEndStatus(Long shcID, Timestamp endTime, int status, String remarks) {
        logger.log(Level.INFO, "Going to audit the health check end status :: shcID [ {0} ] :: endTime [ {1} ] :: remarks [ {2} ]", new Object[]{shcID, endTime, status, remarks});
        try {
            auditSHCLog(shcID);

            UpdateQuery updateQuery = new UpdateQueryImpl("SHCDetails");
            updateQuery.setUpdateColumn("ENDTIME", endTime);
            updateQuery.setUpdateColumn("STATUS", status);
            updateQuery.setUpdateColumn("REMARKS", remarks);

            Criteria criteria = new Criteria(new Column("SHCDetails", "SHCID"), shcID, 0);
            updateQuery.setCriteria(criteria);
            DataAccess.update(updateQuery);
            logger.log(Level.INFO, "SHC end status has been audited successfully");
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while updating the SHC end status in database", e);
        }
    }

    /**
     * In the upgrade pre-check, when failures are present, it replaces the serialized failure-list
     * file under SHC_PATCH and creates the restart marker file if getStatus returns 4. In every
     * mode it then audits the shared failure list.
     */
    public void auditPreCheckFailures() {
        if (SHCConstants.IS_UPGRADE_SHC && healthCheckFailureList != null && !healthCheckFailureList.isEmpty()) {
            try {
                File file = new File(SHCConstants.SHC_PATCH + File.separator + SHCConstants.SHC_FAILURE_FILE_NAME);
                // Deleted first so that the new file holds only the latest list; the delete result
                // is logged but not checked.
                if (file.exists()) {
                    logger.log(Level.INFO, "Deleting [ {0} ] file to store the latest server health check failure list :: isDeleted [ {1} ]", new Object[]{file.getAbsolutePath(), file.delete()});
                }

                try (ObjectOutputStream outputStream = new ObjectOutputStream(new FileOutputStream(file.getAbsolutePath()))) {
                    outputStream.writeObject(healthCheckFailureList);
                }

                // Must run before the overload below, which clears both the failure list and
                // restartRequiredList, after which getStatus could no longer return 4.
                if (getStatus(healthCheckFailureList) == 4) {
                    File restartFile = new File(SHCConstants.SHC_PATCH + File.separator + SHCConstants.SHC_RESTART_FILE_NAME);
                    logger.log(Level.INFO, "The health check restart file creation [ {0} ]", restartFile.createNewFile());
                }

                logger.log(Level.INFO, "The health check list has been stored successfully");
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception occurred while storing the shc failure list", e);
            }
        }
        auditPreCheckFailures(healthCheckFailureList);
    }

    /**
     * Writes one PPMPreCheckFailureAudit row per failure under the current server.health.check.id,
     * closes the SHCDetails row with the computed status, prints the report, and then clears the
     * given list and restartRequiredList. When the build number is too low or dbInitialized is not
     * "true", it returns without touching the list; auditUpgradePreCheckFailure relies on that.
     */
    public void auditPreCheckFailures(List<Properties> preCheckFailureList) {
        if (Integer.parseInt(System.getProperty("BaseBuildNumber", getBaseBuildNumber())) < SHCConstants.SHC_AUDIT_BUILD_NUMBER) {
            logger.log(Level.INFO, "The health check audit properties are not initialized in DB as the current BaseBuildNumber [ {0} ] is incompatible.", System.getProperty("BaseBuildNumber", "0"));
            return;
        }
        if (!"true".equals(System.getProperty("dbInitialized", "false"))) {
            logger.log(Level.INFO, "Not going to audit the health check properties as the database is not initialized");
            return;
        }
        try {
            logger.log(Level.INFO, "Going to audit the pre check failures :: [ {0} ]", preCheckFailureList);
            DataObject dataObject = DataAccess.constructDataObject();
            for (Properties props : preCheckFailureList) {
                Row row = new Row("PPMPreCheckFailureAudit");
                row.set("SHCID", System.getProperty("server.health.check.id", "-1"));
                row.set("ERRORCODE", props.getProperty("ErrorCode"));
                // Message and solution are joined with "::::" and trimmed to 2000 characters.
                row.set("ERRORMESSAGE", getErrorMessageToAudit(props, 2000));
                logger.log(Level.INFO, "row :: {0}", row);
                dataObject.addRow(row);
            }
            if (!dataObject.isEmpty()) {
                DataAccess.add(dataObject);
            }
            // The status is read before restartRequiredList is cleared below. The remarks get
            // "::::100" appended, e.g. "Server health check is failed::::100" for status 1 or 4.
            int endStatus = getStatus(preCheckFailureList);
            updateSHCEndStatus(Long.parseLong(System.getProperty("server.health.check.id", "-1")), new Timestamp(System.currentTimeMillis()), endStatus, (endStatus == 0 ? "Server health check is successful" : "Server health check is failed") + "::::" + 100);

            printPreCheckResult();
            // When called with healthCheckFailureList, this empties the shared list.
            preCheckFailureList.clear();
            restartRequiredList.clear();
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred while auditing the pre check failures", e);
        }
    }

    /**
     * Returns 0 for an empty list and 4 when any failure's ErrorCode is in restartRequiredList (a
     * missing code counts as "-1"); otherwise it returns 1. Example: failures E1 and E2, with only
     * E2 marked by setRestartForError, give 4.
     */
    private int getStatus(List<Properties> preCheckFailureList) {
        logger.log(Level.INFO, "Going to get the current status for audit from preCheckFailureList [ {0} ]", preCheckFailureList);
        int status = 1;
        if (preCheckFailureList != null && preCheckFailureList.isEmpty()) {
            status = 0;
        } else {
            logger.log(Level.INFO, "Going to compare restart required failure list [ {0} ]", restartRequiredList);
            for (Properties prop : preCheckFailureList) {
                if (prop != null && restartRequiredList.contains(prop.getProperty("ErrorCode", "-1"))) {
                    status = 4;
                    break;
                }
            }
        }
        logger.log(Level.INFO, "Returning the status as [ {0} ]", status);
        return status;
    }

    /**
     * Turns every buffered entry into an SHCAuditLog row for shcID, with the message trimmed to
     * 2000 characters, then empties the buffer; if an exception occurs, the buffer is kept.
     */
    public void auditSHCLog(long shcID) {
        try {
            logger.log(Level.INFO, "Going to audit the pre check status in database :: shcAuditLogMap [ {0} ] :: SHCID [ {1} ]", new Object[]{shcAuditLogMap, shcID});

            DataObject dataObject = DataAccess.constructDataObject();
            for (Map.Entry<String, Map<String, String>> entry : shcAuditLogMap.entrySet()) {
                Row row = new Row("SHCAuditLog");
                row.set("SHCID", shcID);
                row.set("LOGTYPE", entry.getValue().get("LOGTYPE"));
                row.set("LOGTIME", entry.getValue().get("LOGTIME"));
                row.set("LOGMESSAGE", getTrimmedMessage(entry.getKey(), 2000));
                dataObject.addRow(row);
            }

            if (!dataObject.isEmpty()) {
                DataAccess.add(dataObject);
            }
            shcAuditLogMap.clear();
            logger.log(Level.INFO, "The pre check status has been audited successfully");
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred while auditing the pre check status in database", e);
        }
    }

    /**
     * Buffers a log entry keyed by its message. Logging the same message again overwrites its type
     * and time but keeps its original position, since putting an existing LinkedHashMap key again
     * does not change the order. Nothing reaches the database until auditSHCLog(long).
     */
    public void auditSHCLog(String logMessage, Timestamp logTime, int logType) {
        logger.log(Level.INFO, "Going to audit the SHC log in shcAuditLogMap :: logMessage [ {0} ] :: logTime [ {1} ] :: logType [ {2} ]", new Object[]{logMessage, logTime, logType});
        Map<String, String> shcAuditLog = shcAuditLogMap.getOrDefault(logMessage, new LinkedHashMap<>());

        shcAuditLog.put("LOGTYPE", String.valueOf(logType));
        shcAuditLog.put("LOGTIME", String.valueOf(logTime));

        shcAuditLogMap.put(logMessage, shcAuditLog);
        logger.log(Level.INFO, "The SHC log has been audited successfully :: shcAuditLogMap [ {0} ]", shcAuditLogMap);
    }

    /**
     * Callers compare the returned value with the probe and central initializer class names.
     */
    public String getServerRole() throws Exception {
        if (serverRole == null) {
            serverRole = NmsUtil.loadInterfacesList().getProperty("serverRole");
        }

        return serverRole;
    }

    /**
     * Runs only on a probe. It sends the SHCID, batch start id, region id, database type (0 for
     * PostgreSQL) and status as one data object; these keys match the ones auditRegionalSHCData
     * reads on the central side. Any other role only logs.
     */
    public void sendHealthCheckDataToCentral(long shcID, int status, boolean isPgSQLDB) {
        try {
            if ("com.me.opmanager.extranet.remote.operations.probe.InitializeProbe".equals(getServerRole())) {
                Properties properties = new Properties();
                properties.setProperty("PROBEID", String.valueOf(NmsUtil.getBatch_StartID()));
                properties.setProperty("PROBESHCID", String.valueOf(shcID));
                properties.setProperty("PROBENAME", NOCServerCommAPI.getInstance().getRegionID());
                properties.setProperty("DBTYPE", (isPgSQLDB) ? "0" : "1");
                properties.setProperty("STATUS", String.valueOf(status));

                logger.log(Level.INFO, "Going to send health check status from probe to central :: properties [ {0} ]", properties);
                ITOMEEDataTransfer.getInstance().sendData("ADD", DataObjectUtil.getDataObject(properties, true), 564, null, 1);
                logger.log(Level.INFO, "The health check status has been sent to central successfully");
            } else {
                logger.log(Level.INFO, "Not going to transfer server health check data since the current serverRole is :: [ {0} ]", getServerRole());
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred while sending the server health check data to central", e);
        }
    }

    /**
     * Stores one SHCRegionalStatus row from the properties a probe sent, only when this server's
     * role is central and the properties are not null; missing keys are stored as empty strings.
     */
    public void auditRegionalSHCData(Properties properties) {
        try {
            logger.log(Level.INFO, "Going to update SHCREGIONALSTATUS with properties :: [ {0} ] :: serverRole :: [ {1} ]", new Object[]{properties, getServerRole()});
            if (properties != null && "com.me.opmanager.extranet.remote.operations.server.noc.InitializeCentral".equals(getServerRole())) {
                DataObject dataObject = DataAccess.constructDataObject();

                Row row = new Row("SHCRegionalStatus");
                row.set("PROBEID", properties.getProperty("PROBEID", ""));
                row.set("PROBESHCID", properties.getProperty("PROBESHCID", ""));
                row.set("PROBENAME", properties.getProperty("PROBENAME", ""));
                row.set("DBTYPE", properties.getProperty("DBTYPE", ""));
                row.set("STATUS", properties.getProperty("STATUS", ""));
                dataObject.addRow(row);

                DataAccess.add(dataObject);
                logger.log(Level.INFO, "The server health check regional status has been audited successfully");
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred while auditing the health check data received from probe", e);
        }
    }

    /**
     * Null props yield an empty message, which the trim returns unchanged.
     */
    private String getErrorMessageToAudit(Properties props, int size) {
        String errorMessage = "";
        if (props != null) {
            errorMessage = props.getProperty("ErrorMessage", "") + "::::" + props.getProperty("Solution", "");
        }
        return getTrimmedMessage(errorMessage, size);
    }

    /**
     * Cuts overlong text to exactly size characters ending in five dots: 2500 characters with size
     * 2000 become the first 1995 plus ".....". Null text, short text and sizes of 5 or less are
     * returned unchanged.
     */
    public String getTrimmedMessage(String message, int size) {
        if (message != null && size > 5 && message.length() > size) {
            message = message.substring(0, size - 5) + ".....";
        }
        return message;
    }

    /**
     * Prints the remarks after DEFAULT_STATUS_UPDATE_MSG only during the upgrade pre-check;
     * otherwise only the log line is written.
     */
    public void updateRemarks(String remarks) {
        logger.log(Level.INFO, "Going to update the current SHC remarks in database :: remarks [ {0} ] :: SHCConstants.IS_UPGRADE_SHC [ {1} ]", new Object[]{remarks, SHCConstants.IS_UPGRADE_SHC});
        if (SHCConstants.IS_UPGRADE_SHC) {
            ConsoleOut.println(SHCConstants.DEFAULT_STATUS_UPDATE_MSG + remarks);
        }
    }

    /**
     * Copies the error code, message and solution into the key names that the rest of this class
     * reads.
     */
    public void auditUpgradePreCheckFailure(PreCheckErrorObject preCheckErrorObject) {
        Properties properties = new Properties();
        properties.setProperty("ErrorCode", preCheckErrorObject.getErrorCode());
        properties.setProperty("ErrorMessage", preCheckErrorObject.getErrorMessage());
        properties.setProperty("Solution", preCheckErrorObject.getSolution());
        auditUpgradePreCheckFailure(properties);
    }

    /**
     * Audits a single failure at once when possible. If the audit returns before clearing the list
     * (database not initialized) or throws partway, this method saves the failure, the run's ppm
     * properties and the buffered audit log. They go to a timestamped .err file under
     * Patch/PPMPreCheckAuditData for auditPrevUpgradePreCheckFailures to replay.
     */
    public void auditUpgradePreCheckFailure(Properties properties) {
        if (Integer.parseInt(System.getProperty("BaseBuildNumber", getBaseBuildNumber())) < SHCConstants.SHC_AUDIT_BUILD_NUMBER) {
            logger.log(Level.INFO, "The health check audit properties are not initialized in DB as the current BaseBuildNumber [{0}] is incompatible.", System.getProperty("BaseBuildNumber", "0"));
            return;
        }
        logger.log(Level.INFO, "Going to audit the ppm pre check failure in database :: properties [ {0} ]", properties);
        if (properties != null) {
            List<Properties> preCheckFailureList = new ArrayList<>();
            preCheckFailureList.add(properties);

            auditPreCheckFailures(preCheckFailureList);
            // auditPreCheckFailures clears this list only after a complete audit, so a non-empty
            // list here means the failure is not in the database yet.
            if (!preCheckFailureList.isEmpty()) {
                logger.log(Level.INFO, "Going to create the audit file for storing the ppm pre check failure");

                Properties props = new Properties();
                props.put("patchversion", System.getProperty("patchversion", ""));
                // Build numbers are stored as Integer and the start time as Timestamp, matching
                // the casts made when the file is read back.
                props.put("BaseBuildNumber", Integer.parseInt(System.getProperty("BaseBuildNumber", "0")));
                props.put("ppmBuildNumber", Integer.parseInt(System.getProperty("ppmBuildNumber", "0")));
                props.put("upgrade.start.time", Timestamp.valueOf(System.getProperty("upgrade.start.time", String.valueOf(new Timestamp(0)))));

                Map<String, Object> ppmPreCheckDataAudit = new HashMap<>();
                ppmPreCheckDataAudit.put("ppm.properties", props);
                ppmPreCheckDataAudit.put("pre.check.failure.list", preCheckFailureList);
                ppmPreCheckDataAudit.put("shc.audit.log.map", shcAuditLogMap);

                try {
                    // The name joins patchversion with a month, day and time stamp down to the
                    // second, so repeated failures in one run produce separate files.
                    File file = new File(System.getProperty("server.home") + File.separator + "Patch" + File.separator + "PPMPreCheckAuditData" + File.separator + System.getProperty("patchversion") + "_" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("MMMd_HHmmss")) + ".err");
                    File parentDir = file.getParentFile();
                    if (!parentDir.exists()) {
                        logger.log(Level.INFO, "The parent directories does not exists hence creating the folders :: [ {0} ]", parentDir.mkdirs());
                    }
                    try (ObjectOutputStream outputStream = new ObjectOutputStream(new FileOutputStream(file.getAbsolutePath()))) {
                        Properties prop = new Properties();
                        // Wrapped in a Properties under ppmPreCheckDataAudit, the key that
                        // auditPrevUpgradePreCheckFailures checks before reading the map.
                        prop.put("ppmPreCheckDataAudit", ppmPreCheckDataAudit);
                        outputStream.writeObject(prop);
                    }
                    logger.log(Level.INFO, "The current ppm pre check failures are stored successfully");
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "Exception occurred while storing the current ppm pre check failure", e);
                }
            }
        }
    }

    /**
     * Replays saved .err files once the database is available. For each file, it opens a new
     * SHCDetails row with status 1, restores the saved audit log buffer and audits the saved
     * failures under that id.
     */
    public void auditPrevUpgradePreCheckFailures(boolean isDBInitialized) {
        if (Integer.parseInt(System.getProperty("BaseBuildNumber", getBaseBuildNumber())) < SHCConstants.SHC_AUDIT_BUILD_NUMBER) {
            logger.log(Level.INFO, "Not going to audit the previous upgrade pre check failures as the current BaseBuildNumber [ {0} ] is incompatible.", System.getProperty("BaseBuildNumber", "0"));
            return;
        }
        if (!isDBInitialized) {
            logger.log(Level.WARNING, "Not going to audit the previous upgrade pre check failures as the database is not initialized");
            return;
        }

        File folder = new File(System.getProperty("server.home") + File.separator + "Patch" + File.separator + "PPMPreCheckAuditData");
        // auditPreCheckFailures needs dbInitialized to be "true", so it is set here for the
        // replay; the finally block removes it only if this method set it, leaving a value set
        // elsewhere in place.
        boolean isDBInitializedForAudit = false;
        if (!"true".equals(System.getProperty("dbInitialized", "false"))) {
            System.setProperty("dbInitialized", "true");
            isDBInitializedForAudit = true;
        }
        try {
            File[] files = folder.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    return name.toLowerCase().endsWith(".err");
                }
            });
            logger.log(Level.INFO, "The previous upgrade pre check failure files [ {0} ]", files);
            if (files != null) {
                // Newest first; only the first
                // max.previous.upgrade.pre.check.failure.files.to.be.audited files (default 3) are
                // replayed. With 5 files, the 3 newest are audited, and the cleanup in finally
                // deletes all 5.
                Arrays.sort(files, Comparator.comparingLong(File::lastModified).reversed());
                int numFiles = files.length;
                int maxFilesToProcess = Math.min(numFiles, Integer.parseInt(System.getProperty("max.previous.upgrade.pre.check.failure.files.to.be.audited", "3")));
                logger.log(Level.INFO, "The previous upgrade pre check failure file count [ {0} ] maxFilesToProcess [ {1} ]", new Object[]{numFiles, maxFilesToProcess});
                for (int i = 0; i < maxFilesToProcess; i++) {
                    File file = files[i];
                    logger.log(Level.INFO, "Auditing the previous upgrade pre check failure file [ {0} ]", file);
                    if (file.isFile() && file.getName().endsWith(".err")) {
                        Properties storedProps = new Properties();
                        try (ITOMObjectInputStream inputStream = new ITOMObjectInputStream(new FileInputStream(file.getAbsolutePath()))) {
                            // These class names are handed to the stream before readObject; a read
                            // failure is logged and leaves storedProps empty, so the file is
                            // skipped.
                            String[] classNames = {Properties.class.getName(), Integer.class.getName(), Number.class.getName(), Timestamp.class.getName()};
                            inputStream.setClassName(classNames);
                            storedProps = (Properties) inputStream.readObject();
                        } catch (Exception e) {
                            logger.log(Level.SEVERE, "Exception occurred while getting the shc failure list", e);
                        }

                        if (storedProps != null && !storedProps.isEmpty() && storedProps.containsKey("ppmPreCheckDataAudit")) {
                            Map<String, Object> ppmPreCheckDataAudit = (Map<String, Object>) storedProps.get("ppmPreCheckDataAudit");

                            Properties properties = (Properties) ppmPreCheckDataAudit.get("ppm.properties");
                            List<Properties> preCheckFailureList = (List<Properties>) ppmPreCheckDataAudit.get("pre.check.failure.list");
                            // Replaces the shared buffer with the saved one so that
                            // updateSHCEndStatus flushes the saved log entries under the new id.
                            shcAuditLogMap = (Map<String, Map<String, String>>) ppmPreCheckDataAudit.get("shc.audit.log.map");

                            // Origin 2, not running, status 1; auditPreCheckFailures sets the end
                            // status right after.
                            System.setProperty("server.health.check.id", String.valueOf(getHealthCheckID((String) properties.get("patchversion"), ((int) properties.get("BaseBuildNumber")), ((int) properties.get("ppmBuildNumber")), PPMPreCheckHandler.getInstance().isPgsql(), 2, (Timestamp) properties.get("upgrade.start.time"), false, 1)));
                            logger.log(Level.INFO, "The SHCID for the current file [ {0} ] is [ {1} ]", new Object[]{file.getAbsolutePath(), System.getProperty("server.health.check.id")});
                            auditPreCheckFailures(preCheckFailureList);
                            // The buffer is cleared and the id property removed, so the next file,
                            // or a later run, starts without this file's state.
                            shcAuditLogMap.clear();
                            System.clearProperty("server.health.check.id");
                        }
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred while processing the previous upgrade pre check failure", e);
        } finally {
            // Runs even after an exception, so processed and unprocessed .err files are removed
            // alike.
            cleanupDirectory(folder);
            if (isDBInitializedForAudit) {
                System.clearProperty("dbInitialized");
            }
        }
    }

    /**
     * Deletes files recursively but leaves the directories themselves in place; a file that cannot
     * be deleted now is scheduled for deletion when the JVM exits.
     */
    private void cleanupDirectory(File folder) {
        try {
            logger.log(Level.INFO, "Cleaning up the directory [ {0} ] ", folder.getAbsolutePath());
            File[] files = folder.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.isDirectory()) {
                        cleanupDirectory(file);
                    } else {
                        logger.log(Level.INFO, "Deleting the file [ {0} ] status [ {1} ]", new Object[]{file.getAbsolutePath(), file.delete()});
                        if (file.exists()) {
                            file.deleteOnExit();
                        }
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred while cleaning up the supplied directory ", e);
        }
    }

    /**
     * Reads BUILD_NUMBER from html/About.properties under SERVER_HOME once and caches it. The
     * cache is set to "-1" before reading, so a missing file yields "-1" and is never retried,
     * while a file without BUILD_NUMBER yields null.
     */
    private String getBaseBuildNumber() {
        if (baseBuildNumber == null) {
            baseBuildNumber = "-1";
            String aboutFilePath = SHCConstants.SERVER_HOME + File.separator + "html" + File.separator + "About.properties";
            File aboutFile = new File(aboutFilePath);
            logger.log(Level.INFO, "Going to get the base build number from file :: {0} :: isFileExists :: {1}", new Object[]{aboutFile.getAbsolutePath(), aboutFile.exists()});
            if (aboutFile.exists()) {
                try (InputStream inputStream = new FileInputStream(aboutFile)) {
                    Properties properties = new Properties();
                    properties.load(inputStream);
                    baseBuildNumber = properties.getProperty("BUILD_NUMBER");
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "Exception occurred while parsing the About.properties for obtaining base build number ", e);
                }
            }
        }
        return baseBuildNumber;
    }

    /**
     * Backup reminders always come first; a central server adds the probe automatic upgrade entry
     * and other roles add nothing. If getServerRole throws, whatever was collected so far is
     * returned.
     */
    public List<String> getPreCheckList() {
        List<String> preCheckList = new ArrayList<>();
        try {
            preCheckList.addAll(getBackupMessage());
            if ("com.me.opmanager.extranet.remote.operations.server.noc.InitializeCentral".equals(getServerRole())) {
                List<String> centralCheckList = new ArrayList<>();
                centralCheckList.add("webclient.upgrade.manager.checklist.probe.automatic.upgrade");
                preCheckList.addAll(centralCheckList);
            } else {
                List<String> beCheckList = new ArrayList<>();
                preCheckList.addAll(beCheckList);
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while trying to updateCheckList ", ex);
        }
        return preCheckList;
    }

    /**
     * Deletes the rows for the current ppmBuildNumber before inserting, so repeated calls for one
     * build leave a single set of pre-check entries.
     */
    public void updateCheckList() {
        logger.log(Level.INFO, "updateCheckList() :: Going to check and include CheckList.");
        deleteOldCheckList();
        addCheckListToTable(getPreCheckList(), true);
    }

    /**
     * Adds one UpgradeCheckList row per string, tagged with ppmBuildNumber ("-1" when unset) and
     * the isPre flag; an empty list inserts nothing.
     */
    private void addCheckListToTable(List<String> checkList, boolean isPre) {
        logger.log(Level.INFO, "addCheckListToTable() :: checkList : {0} isPre : {1}", new Object[]{checkList, isPre});
        try {
            DataObject dataObject = DataAccess.constructDataObject();
            for (String checkListValue : checkList) {
                Row row = new Row("UpgradeCheckList");
                row.set("BUILDNUMBER", System.getProperty("ppmBuildNumber", "-1"));
                row.set("CHECKLISTMESSAGE", checkListValue);
                row.set("ISPRE", isPre);

                dataObject.addRow(row);
            }
            if (!dataObject.isEmpty()) {
                DataAccess.add(dataObject);
            }
            logger.log(Level.INFO, "addCheckListToTable() :: CheckList updated successfully.");

        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while trying to addCheckListToTable ", ex);
        }
    }

    /**
     * Removes rows whose BUILDNUMBER matches ppmBuildNumber; a non-numeric value throws from
     * parseLong, outside the try, and reaches the caller.
     */
    private void deleteOldCheckList() {
        long ppmBuildNumber = Long.parseLong(System.getProperty("ppmBuildNumber", "-1"));
        logger.log(Level.INFO, "deleteOldCheckList() :: ppmBuildNumber : {0}", ppmBuildNumber);

        try {
            DeleteQuery delQuery = new DeleteQueryImpl("UpgradeCheckList");
            Criteria criteria = new Criteria(new Column("UpgradeCheckList", "BUILDNUMBER"), ppmBuildNumber, 0);
            delQuery.setCriteria(criteria);

            DataAccess.delete(delQuery);
            logger.log(Level.INFO, "deleteOldCheckList() :: Old checkList with same build number if any exists updated successfully.");

        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while trying to deleteOldCheckList ", ex);
        }
    }

    /**
     * Builds three entries: a backup reminder chosen by server role, a database-specific entry and
     * a configuration-loss note. The database entry has a failover variant, picked when either
     * Boolean system property is set or getFailoverDetails(true) returns more than one entry.
     * Example: PostgreSQL with one failover entry and both flags false gives the plain pgsql
     * entry. An exception ends the list at that point.
     */
    private List<String> getBackupMessage() {
        List<String> backupMessages = new ArrayList<>();
        try {
            if ("com.me.opmanager.extranet.remote.operations.server.noc.InitializeCentral".equals(getServerRole())) {
                backupMessages.add("webclient.upgrade.manager.checklist.recommend.backup.enterprise");
            } else {
                backupMessages.add("webclient.upgrade.manager.checklist.recommend.backup.essential");
            }

            if (PPMPreCheckHandler.getInstance().isPgsql()) {
                if (Boolean.getBoolean("isMickeyFosEnabled") || Boolean.getBoolean("isMickeyHAEnabled") || OpmPostInvocationUtil.getFailoverDetails(true).size() > 1) {
                    backupMessages.add("webclient.upgrade.manager.checklist.failover.pgsql");
                } else {
                    backupMessages.add("webclient.upgrade.manager.checklist.pgsql");
                }
            } else if (Boolean.getBoolean("isMickeyFosEnabled") || Boolean.getBoolean("isMickeyHAEnabled") || OpmPostInvocationUtil.getFailoverDetails(true).size() > 1) {
                backupMessages.add("webclient.upgrade.manager.checklist.failover.mssql");
            } else {
                backupMessages.add("webclient.upgrade.manager.checklist.mssql");
            }
            backupMessages.add("webclient.upgrade.manager.checklist.configuration.loss");
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while trying to getBackupMessage ", ex);
        }
        logger.log(Level.INFO, "getBackupMessage() :: backupStrBuilder : {0}", backupMessages);
        return backupMessages;
    }
}
