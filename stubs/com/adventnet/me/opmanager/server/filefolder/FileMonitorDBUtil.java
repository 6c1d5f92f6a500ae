// Stand-in for the maker's FileMonitorDBUtil: the file and folder monitors of a device (tables
// FILEMONITORS, FOLDERMONITORS) and their state: a monitor's status per check type is a row of the
// FileMonitorStatus table.
package com.adventnet.me.opmanager.server.filefolder;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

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

  /** The file monitors of the device (FILEMONITORS), by id. */
  public static Map getAllFileMonitorsForDevice(Long moId) {
    Map monitors = new LinkedHashMap();
    try (ResultSet rs = select("SELECT FILEMONITORID, FILEPATH, POLLINTERVAL FROM FILEMONITORS WHERE MOID=? ORDER BY FILEMONITORID", moId)) {
      while (rs.next()) {
        monitors.put(rs.getLong(1), new FileMonitorObject(rs.getLong(1), rs.getString(2), rs.getInt(3)));
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return monitors;
  }

  /** The folder monitors of the device (FOLDERMONITORS), by id. */
  public static Map getAllFolderMonitorsForDevice(Long moId) {
    Map monitors = new LinkedHashMap();
    try (ResultSet rs = select("SELECT * FROM FOLDERMONITORS WHERE MOID=? ORDER BY FOLDERMONITORID", moId)) {
      while (rs.next()) {
        monitors.put(rs.getLong("FOLDERMONITORID"), new FolderMonitorObject(rs));
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return monitors;
  }

  /** One entry (foldermonitorid) per folder monitor of the device. */
  public List getFolderDetails(long moId) {
    List folders = new ArrayList();
    for (Object id : getAllFolderMonitorsForDevice(moId).keySet()) {
      Properties folder = new Properties();
      folder.setProperty("foldermonitorid", String.valueOf(id));
      folders.add(folder);
    }
    return folders;
  }

  /** Adds to the data object the status row of one check (type) of a monitor, clear (5) until checked. */
  public void addFileMonitorStatus(DataObject dataObject, long monitorId, String type) {
    Row row = new Row("FileMonitorStatus");
    row.set("FILEMONITORID", monitorId);
    row.set("TYPE", type);
    row.set("SEVERITY", 5);
    dataObject.addRow(row);
  }

  private static ResultSet select(String sql, Long moId) throws Exception {
    PreparedStatement ps = RelationalAPI.getInstance().getConnection().prepareStatement(sql);
    ps.closeOnCompletion();
    ps.setLong(1, moId);
    return ps.executeQuery();
  }
}
