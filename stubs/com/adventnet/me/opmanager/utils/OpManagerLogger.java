// Stand-in for the maker's OpManagerLogger: its named logs, here java.util.logging loggers (level 1
// most important .. 4 most detailed).
package com.adventnet.me.opmanager.utils;

import com.adventnet.management.log.LogMgr;
import com.adventnet.management.log.LogUser;

import java.util.logging.Level;
import java.util.logging.Logger;

public class OpManagerLogger {

  public static final OpManagerLogger DISTOUT = new OpManagerLogger("DISTOUT");
  public static final OpManagerLogger DISTERR = new OpManagerLogger("DISTERR");

  private static final LogUser LOG = LogMgr.getLogUser("OpManager");
  public static final LogUser WMI_SCRIPT_EVENTLOG = LogMgr.getLogUser("WMI_SCRIPT_EVENTLOG");

  private final Logger logger;

  private OpManagerLogger(String name) {
    logger = Logger.getLogger(name);
  }

  /** Level 1 is an error, higher levels are ever more detailed. */
  public void log(String message, int level) {
    logger.log(level <= 1 ? Level.SEVERE : level == 2 ? Level.INFO : Level.FINE, message);
  }

  public void fail(String message, Throwable thrown) {
    logger.log(Level.SEVERE, message, thrown);
  }

  public static void printLog(int level, String message) {
    LOG.log(message, level);
  }

  public static void printErr(int level, String message, Throwable t) {
    Logger.getLogger("OpManager").log(Level.SEVERE, message, t);
  }
}
