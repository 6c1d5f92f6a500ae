// Stand-in for the maker's FileMonitorDBUtil: the file and folder monitors' state. A monitor's status
// per check type is a row of the FileMonitorStatus table; the monitors of a device are not kept in
// this slice.
package com.adventnet.me.opmanager.server.filefolder;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.DataObject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FileMonitorDBUtil {

  private static FileMonitorDBUtil fileMonitorDBUtil = new FileMonitorDBUtil();

  public static FileMonitorDBUtil getInstance() {
    return fileMonitorDBUtil;
  }

  /** Stores the severity of one check (type) of a file monitor. */
  public void updateFileMonitorStatus(long monitorId, String type, int severity, int pollCount, int retry) throws Exception {
    Connection con = RelationalAPI.getInstance().getConnection();
    try (PreparedStatement ps = con.prepareStatement("DELETE FROM FileMonitorStatus WHERE FILEMONITORID=? AND TYPE=?")) {
      ps.setLong(1, monitorId);
      ps.setString(2, type);
      ps.executeUpdate();
    }
    try (PreparedStatement ps = con.prepareStatement("INSERT INTO FileMonitorStatus (FILEMONITORID, TYPE, SEVERITY) VALUES (?, ?, ?)")) {
      ps.setLong(1, monitorId);
      ps.setString(2, type);
      ps.setInt(3, severity);
      ps.executeUpdate();
    }
  }

  public static Map getAllFileMonitorsForDevice(Long moId) {
    return new HashMap();
  }

  public static Map getAllFolderMonitorsForDevice(Long moId) {
    return new HashMap();
  }

  public List getFolderDetails(long moId) {
    return new ArrayList();
  }

  public void addFileMonitorStatus(DataObject dataObject, long monitorId, String type) {
  }
}
