// Stand-in for the maker's AuditUtil: the server's audit trail, one log record per entry (logger
// "AUDIT"); the entry's values are not all strings (LEVEL is an Integer).
package com.adventnet.me.opmanager.server.audit;

import java.util.Properties;
import java.util.logging.Logger;

public class AuditUtil {

  private static final Logger LOGGER = Logger.getLogger("AUDIT");
  private static AuditUtil auditUtil = new AuditUtil();

  public static AuditUtil getInstance() {
    return auditUtil;
  }

  public void auditEntry(Properties entry) {
    LOGGER.info(String.valueOf(entry));
  }
}
