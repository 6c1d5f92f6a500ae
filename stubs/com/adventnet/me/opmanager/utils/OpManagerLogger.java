// Stand-in for the maker's OpManagerLogger: its named logs, here java.util.logging loggers.
package com.adventnet.me.opmanager.utils;

import java.util.logging.Level;
import java.util.logging.Logger;

public class OpManagerLogger {

  public static final OpManagerLogger DISTOUT = new OpManagerLogger("DISTOUT");
  public static final OpManagerLogger DISTERR = new OpManagerLogger("DISTERR");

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
}
