// Stand-in for the maker's FailedPDCacheHandler: the watchdog does not run here, so no poll is
// disabled, suspended or failed.
package com.adventnet.me.opmanager.watchdog.dc;

import java.util.HashMap;
import java.util.Map;

public class FailedPDCacheHandler {

  public static boolean isdisabledPDsContains(long pollId) {
    return false;
  }

  public static Map getSuspendedPds() {
    return new HashMap();
  }

  public static Map getFailedPDs() {
    return new HashMap();
  }
}
