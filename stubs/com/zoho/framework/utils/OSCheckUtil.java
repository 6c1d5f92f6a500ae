// Stand-in for the maker's OSCheckUtil.
package com.zoho.framework.utils;

import java.util.Locale;

public class OSCheckUtil {

  public static boolean isWindows() {
    return System.getProperty("os.name").toLowerCase(Locale.ENGLISH).contains("windows");
  }
}
