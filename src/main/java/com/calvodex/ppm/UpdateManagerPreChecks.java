/*
 * Decides at startup whether the update tool can run in UI mode, and reports the result through
 * its exit status. The check runs only on non-Windows hosts started with no arguments. On a
 * headless JVM it prints a console-mode usage banner and exits 1; every other path exits 0.
 */
package com.calvodex.ppm;

import java.awt.GraphicsEnvironment;
import java.util.Locale;
import java.util.logging.ConsoleHandler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

public class UpdateManagerPreChecks {
  private static Logger logger = Logger.getLogger(UpdateManagerPreChecks.class.getName());
  private static boolean isWindows = false;
  public static void main(String arg[]){
    // Stops records from also reaching the root logger's default handler, so each message prints
    // once.
    logger.setUseParentHandlers(false);
    ConsoleHandler handler = new ConsoleHandler();
    // Emits only the raw message text, with no level or timestamp; the banner supplies its own
    // newlines.
    SimpleFormatter simple = new SimpleFormatter() {
                                                            @Override
                                                            public String format(LogRecord record) {
                                                              return record.getMessage();
                                                            }
                                                          };
    handler.setFormatter(simple);
    logger.addHandler(handler);
    isWindows = System.getProperty("os.name").trim().toLowerCase(Locale.ENGLISH).indexOf("windows") >= 0;
    UpdateManagerPreChecks preCheck = new UpdateManagerPreChecks();
    // Any argument, such as -c, or a Windows host skips the check.
    if(arg.length==0 && !isWindows)  {
      preCheck.isUIModeAvailable();
    }
    System.exit(0);
  }
  private void isUIModeAvailable() {
    String UI_MODE_ERROR = "\n#######################################################################################\n"+
      "  UI mode is not available. Please run 'UpdateManager' file in console mode.\n"+
      "               Usage : UpdateManager.sh -c\n"+
      "#######################################################################################\n";
      try {
      if(GraphicsEnvironment.isHeadless()){
        logger.log(Level.SEVERE, UI_MODE_ERROR);
        System.exit(1);
      }
    }
    catch (Exception ex) {
      logger.log(Level.SEVERE, ex.getMessage());
    }
  }
}
