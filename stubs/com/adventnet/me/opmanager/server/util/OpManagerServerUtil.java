// Stand-in for the maker's OpManagerServerUtil: the audit trail's operation ids by the i18n key of the
// operation.
package com.adventnet.me.opmanager.server.util;

import java.util.HashMap;
import java.util.Map;

public class OpManagerServerUtil {

  public static Map<String, Integer> auditOperations = new HashMap<>();

  static {
    auditOperations.put("webclient.audit.agent.update", 1);
    auditOperations.put("webclient.audit.agent.delete", 2);
    auditOperations.put("webclient.audit.agent.download.checksum", 3);
  }
}
