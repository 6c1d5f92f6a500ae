// Stand-in for the maker's FailedCredentialUtil: credentials are not kept in this slice, so none has
// failed.
package com.adventnet.me.opmanager.watchdog.dc;

public class FailedCredentialUtil {

  private static FailedCredentialUtil failedCredentialUtil = new FailedCredentialUtil();

  public static FailedCredentialUtil getInstance() {
    return failedCredentialUtil;
  }

  public static boolean isAlreadyCredentilalFailed(String moName, String protocol) {
    return false;
  }

  public void checkAndUpdateFailedCredentialDBandCache(String moName, String protocol, String action, String message) {
  }
}
