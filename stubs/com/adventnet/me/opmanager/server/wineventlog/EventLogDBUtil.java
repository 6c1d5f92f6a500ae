// Stand-in for the maker's EventLogDBUtil: Windows event-log monitors are not kept in this slice, so
// none is ever due.
package com.adventnet.me.opmanager.server.wineventlog;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class EventLogDBUtil {

  private static EventLogDBUtil eventLogDBUtil = new EventLogDBUtil();

  public static EventLogDBUtil getInstance() {
    return eventLogDBUtil;
  }

  public boolean canBeScheduled(String deviceName) {
    return false;
  }

  public void updateLastPolledTime(String deviceName, long time) {
  }

  public Map<String, Set<String>> getMonitoredLogFilesAndEventIDForDevice(String deviceName) {
    return new HashMap<>();
  }
}
