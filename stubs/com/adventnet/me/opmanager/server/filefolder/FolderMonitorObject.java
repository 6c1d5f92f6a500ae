// Stand-in for the maker's FolderMonitorObject: a folder monitor of a device.
package com.adventnet.me.opmanager.server.filefolder;

import java.util.Map;

public class FolderMonitorObject {

  private long folderMonitorId;
  private String folderPath;
  private boolean subFolder;
  private String wildCard;
  private String alertBasedOn;
  private Map filterBasedThresh;
  private int pollInterval;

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
