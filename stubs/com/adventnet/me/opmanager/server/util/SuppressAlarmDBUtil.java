// Stand-in for the maker's SuppressAlarmDBUtil: nothing in this slice suppresses a device's alarms.
package com.adventnet.me.opmanager.server.util;

public class SuppressAlarmDBUtil {

  public static boolean isDeviceInSuppressionState(String name, String type) {
    return false;
  }
}
