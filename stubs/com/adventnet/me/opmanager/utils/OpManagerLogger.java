// Stand-in for the maker's OpManagerLogger: the server's logs (level 1 most important .. 4 most
// detailed).
package com.adventnet.me.opmanager.utils;

import com.adventnet.management.log.LogMgr;
import com.adventnet.management.log.LogUser;

import java.util.logging.Level;
import java.util.logging.Logger;

public class OpManagerLogger {

  private static final LogUser LOG = LogMgr.getLogUser("OpManager");
  public static final LogUser WMI_SCRIPT_EVENTLOG = LogMgr.getLogUser("WMI_SCRIPT_EVENTLOG");

  public static void printLog(int level, String message) {
    LOG.log(message, level);
  }

  public static void printErr(int level, String message, Throwable t) {
    Logger.getLogger("OpManager").log(Level.SEVERE, message, t);
  }
}
