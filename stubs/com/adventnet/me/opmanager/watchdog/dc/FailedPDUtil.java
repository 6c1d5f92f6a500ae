// Stand-in for the maker's FailedPDUtil: the watchdog that disables failing polls does not run here.
package com.adventnet.me.opmanager.watchdog.dc;

public class FailedPDUtil {

  private static FailedPDUtil failedPDUtil = new FailedPDUtil();

  public static FailedPDUtil getInstance() {
    return failedPDUtil;
  }

  public static boolean isWatchDogEnabled() {
    return false;
  }

  public void enableDisableFailedPD(long pollId, boolean enable, boolean persist, String reason) {
  }
}
