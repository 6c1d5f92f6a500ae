// Stand-in for the maker's EventLogUtil: the query of the event-log rules of a device. No event-log
// rules are kept in this slice, so there is no query.
package com.adventnet.me.opmanager.server.wineventlog;

import java.util.Map;
import java.util.Set;

public class EventLogUtil {

  private static EventLogUtil eventLogUtil = new EventLogUtil();

  public static EventLogUtil getInstance() {
    return eventLogUtil;
  }

  public String getQueryConditonForRules_Agent(Map<String, Set<String>> logsAndEventIds) {
    return "";
  }
}
