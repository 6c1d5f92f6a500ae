// Stand-in for the maker's UserUtil: users scoped to business views or device groups. Users and
// their scopes are not kept in this slice: every user sees every device.
package com.adventnet.me.opmanager.server.util;

public class UserUtil {

  private static UserUtil userUtil = new UserUtil();

  public static UserUtil getInstance() {
    return userUtil;
  }

  public boolean isBVOrDeviceGrpScopedUser(long userId) {
    return false;
  }

  public String getValidDeviceNames(long userId, String deviceNames) {
    return deviceNames;
  }
}
