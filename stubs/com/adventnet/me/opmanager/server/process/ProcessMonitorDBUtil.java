// Stand-in for the maker's ProcessMonitorDBUtil: process monitors are not kept in this slice.
package com.adventnet.me.opmanager.server.process;

public class ProcessMonitorDBUtil {

  private static ProcessMonitorDBUtil processMonitorDBUtil = new ProcessMonitorDBUtil();

  public static ProcessMonitorDBUtil getInstance() {
    return processMonitorDBUtil;
  }

  public long getDeviceProcessCount(Long moId) {
    return 0L;
  }
}
