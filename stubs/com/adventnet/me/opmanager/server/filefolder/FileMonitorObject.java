// Stand-in for the maker's FileMonitorObject: a file monitor of a device.
package com.adventnet.me.opmanager.server.filefolder;

public class FileMonitorObject {

  private long fileMonitorId;
  private String filePath;
  private int pollInterval;

  FileMonitorObject(long fileMonitorId, String filePath, int pollInterval) {
    this.fileMonitorId = fileMonitorId;
    this.filePath = filePath;
    this.pollInterval = pollInterval;
  }

  public long getFileMonitorID() {
    return fileMonitorId;
  }

  public String getFilePath() {
    return filePath;
  }

  public int getPollInterval() {
    return pollInterval;
  }
}
