package com.calvodex.itom.upgrade.standalone;

import java.io.File;
import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * The upgrade service's log: the itom.upgrade.manager logger writing to
 * logs/UpgradeManager/UpgradeManagerService%g.log, apart from the files the child processes'
 * output is redirected to (UpgradeManager.txt is truncated by each of them).
 */
public class UpgradeManagerLogger {

    private static Logger logger = null;
    private static FileHandler handler = null;

    public static synchronized Logger getLogger() throws IOException {
        // If opening the FileHandler throws, logger stays null and the next call tries again.
        if (logger == null) {
            // FileHandler throws when the folder is missing, so the folder is created first.
            new File(UpgradeManagerConstants.UM_LOGS_DIR).mkdirs();
            // Up to five files of 5 MB each (%g runs 0 to 4, 25 MB in all), appended to across
            // restarts.
            handler = new FileHandler(UpgradeManagerConstants.UM_LOGS_DIR + File.separator + "UpgradeManagerService%g.log", 5 * 1024 * 1024, 5, true);
            handler.setFormatter(new SimpleFormatter());
            logger = Logger.getLogger(UpgradeManagerConstants.LOGGER_NAME);
            // Keeps records away from the parent handlers, such as the console.
            logger.setUseParentHandlers(false);
            logger.addHandler(handler);
        }
        return logger;
    }

    public static synchronized void closeLogger() {
        if (handler != null) {
            // logger stays set, so a later getLogger hands it back with no handler and does not
            // reopen the file.
            logger.removeHandler(handler);
            handler.close();
            handler = null;
        }
    }
}
