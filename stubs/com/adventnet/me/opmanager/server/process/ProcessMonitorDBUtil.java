// Stand-in for the maker's ProcessMonitorDBUtil: the processes monitored on a device (table
// ProcessMonitors).
package com.adventnet.me.opmanager.server.process;

import com.adventnet.db.api.RelationalAPI;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class ProcessMonitorDBUtil {

  private static ProcessMonitorDBUtil processMonitorDBUtil = new ProcessMonitorDBUtil();

  public static ProcessMonitorDBUtil getInstance() {
    return processMonitorDBUtil;
  }

  public long getDeviceProcessCount(Long moId) {
    try (PreparedStatement ps = RelationalAPI.getInstance().getConnection().prepareStatement("SELECT COUNT(*) FROM ProcessMonitors WHERE MOID=?")) {
      ps.setLong(1, moId);
      try (ResultSet rs = ps.executeQuery()) {
        rs.next();
        return rs.getLong(1);
      }
    } catch (Exception e) {
      e.printStackTrace();
      return 0L;
    }
  }
}
