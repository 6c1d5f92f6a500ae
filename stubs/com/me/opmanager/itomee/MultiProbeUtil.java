// Stand-in for the maker's MultiProbeUtil: the probe's tray icon is a desktop program of the server
// that is not rebuilt, so no tray icon ever runs here and there is nothing to stop.
package com.me.opmanager.itomee;

public class MultiProbeUtil {

  /** Stops the tray icon of the given probe product (3 OPM Probe, 11 OPM Plus Probe): 0 done, 1 unknown product. */
  public static int stopTrayIcon(String productCode) {
    return "3".equals(productCode) || "11".equals(productCode) ? 0 : 1;
  }
}
