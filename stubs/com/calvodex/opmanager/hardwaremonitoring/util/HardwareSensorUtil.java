// Stand-in for the server's hardware monitoring (not in this slice): no device's hardware sensors are
// monitored here.
package com.calvodex.opmanager.hardwaremonitoring.util;

public class HardwareSensorUtil {

  public static boolean isHWMonitored(Long moId) {
    return false;
  }

  public static void enableorDisableHWforDevice(String moName, String enable) {
  }
}
