// Stand-in for the maker's AppManagerProcess: the App Manager plug-in counts as compatible with this
// server when it is installed and its build is known.
package com.adventnet.me.appmanager;

public class AppManagerProcess {

  public static boolean isApmPluginCompatible() {
    return CommonUtil.isAppManagerInstalled() && CommonUtil.fetchBuildNumber() > 0;
  }
}
