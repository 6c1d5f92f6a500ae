// Stand-in for the maker's LogUser: writes to the java.util.logging logger of its name; level 1 is the
// most important, 4 the most detailed.
package com.adventnet.management.log;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LogUser {

  private static final Level[] LEVELS = {Level.SEVERE, Level.INFO, Level.FINE, Level.FINER, Level.FINEST};
  private final Logger logger;

  LogUser(String name) {
    logger = Logger.getLogger(name);
  }

  public void log(String message, int level) {
    logger.log(LEVELS[Math.max(0, Math.min(level, 4))], message);
  }
}
