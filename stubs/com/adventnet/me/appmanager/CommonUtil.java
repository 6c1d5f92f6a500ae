// Stand-in for the AppManager plug-in's CommonUtil: whether the plug-in is installed in the home
// (its AppManager folder).
package com.adventnet.me.appmanager;

import com.adventnet.nms.util.PureUtils;

import java.io.File;

public class CommonUtil {

  public static boolean isAppManagerInstalled() {
    return new File(PureUtils.rootDir, "AppManager").isDirectory();
  }
}
