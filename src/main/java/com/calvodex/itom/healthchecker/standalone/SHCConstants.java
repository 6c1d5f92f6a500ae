/*
 * Holds health-check settings read from JVM system properties once, when the class is first
 * loaded, so later changes to those properties are not seen. String settings default to empty text
 * and flags default to false.
 */
package com.calvodex.itom.healthchecker.standalone;

import java.io.File;

public class SHCConstants {
    public static final String SERVER_HOME = System.getProperty("server.home");
    /**
     * If server.home is unset, SERVER_HOME is null and this path begins with the text null.
     */
    public static final String SHC_LOG_FOLDER_PATH = SERVER_HOME + File.separator + "logs" + File.separator + "ServerHealthCheck";
    public static final String SHC_PATCH = System.getProperty("standalone.healthcheck.patch", "");
    public static final String SHC_REPORT = System.getProperty("standalone.healthcheck.report", "");

    public static final String SHC_ANALYZER_NAME = System.getProperty("server.health.check.analyzer.name", "");
    public static final String SHC_FAILURE_FILE_NAME = System.getProperty("server.health.check.failure.file.name", "");
    public static final String SHC_RESTART_FILE_NAME = System.getProperty("server.health.check.restart.file.name", "");
    public static final String DEFAULT_STATUS_UPDATE_MSG = System.getProperty("server.health.check.status.exchange.message", "");

    public static final boolean IS_SERVER_RUNNING = Boolean.getBoolean("is.server.live.for.health.check");
    public static final boolean IS_SERVER_HEALTH_CHECK = Boolean.getBoolean("is.standalone.healthcheck");
    /**
     * True only when both the standalone health-check flag and the server-live flag are set to
     * true.
     */
    public static final boolean IS_LIVE_SHC = IS_SERVER_HEALTH_CHECK && IS_SERVER_RUNNING;
    public static final boolean IS_UPGRADE_SHC = Boolean.getBoolean("is.upgrade.health.check");

    public static final int SHC_TYPE_ID = 0;
    public static final int SHC_AUDIT_BUILD_NUMBER = 128179;

}
