// Stand-in for the maker's OIDDataUtil: the status-poll settings of a device category, from the
// server parameters STATUSPOLL_POLICY and STATUSPOLL_INTERVAL (seconds, 300 when unset).
package com.adventnet.me.opmanager.server.util;

import com.adventnet.nms.util.NmsUtil;

public class OIDDataUtil {

  private static OIDDataUtil oidDataUtil = new OIDDataUtil();

  public static OIDDataUtil getInstance() {
    return oidDataUtil;
  }

  public String getStatusPollingPolicyName(String category, String type) {
    return NmsUtil.getParameter("STATUSPOLL_POLICY");
  }

  public int getStatusPollingInterval(String category) {
    String interval = NmsUtil.getParameter("STATUSPOLL_INTERVAL");
    return interval == null ? 300 : Integer.parseInt(interval);
  }
}
