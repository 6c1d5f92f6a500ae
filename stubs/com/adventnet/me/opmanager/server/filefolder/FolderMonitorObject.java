// Stand-in for the maker's FolderMonitorObject: a folder monitor of a device (a row of FOLDERMONITORS);
// its thresholds on the files' size and age, where set.
package com.adventnet.me.opmanager.server.filefolder;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

public class FolderMonitorObject {

  private long folderMonitorId;
  private String folderPath;
  private boolean subFolder;
  private String wildCard;
  private String alertBasedOn;
  private Map filterBasedThresh;
  private int pollInterval;

  FolderMonitorObject(ResultSet row) throws SQLException {
    folderMonitorId = row.getLong("FOLDERMONITORID");
    folderPath = row.getString("FOLDERPATH");
    subFolder = row.getBoolean("SUBFOLDER");
    wildCard = row.getString("WILDCARD");
    alertBasedOn = row.getString("ALERTBASEDON");
    pollInterval = row.getInt("POLLINTERVAL");
    filterBasedThresh = new HashMap();
    for (String[] thresh : new String[][] {{"FileSize", "fileSize", "FILESIZE", "sizeCond", "SIZECOND"}, {"FileAge", "fileAge", "FILEAGE", "ageCond", "AGECOND"}}) {
      if (row.getString(thresh[2]) != null) {
        Map values = new HashMap();
        values.put(thresh[1], row.getString(thresh[2]));
        values.put(thresh[3], row.getString(thresh[4]));
        filterBasedThresh.put(thresh[0], values);
      }
    }
  }

  public long getFolderMonitorID() {
    return folderMonitorId;
  }

  public String getFolderPath() {
    return folderPath;
  }

  public boolean isSubFolder() {
    return subFolder;
  }

  public String getWildCard() {
    return wildCard;
  }

  public Object getAlertBasedOn() {
    return alertBasedOn;
  }

  public Map getFilterBasedThresh() {
    return filterBasedThresh;
  }

  public int getPollInterval() {
    return pollInterval;
  }
}
