// Stand-in for the AppManager plug-in's CommonUtil: whether the plug-in is installed in the home
// (its AppManager folder), and its build (product.build.number of AppManager/conf/About.properties,
// -1 when absent).
package com.adventnet.me.appmanager;

import com.adventnet.nms.util.PureUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

public class CommonUtil {

  public static boolean isAppManagerInstalled() {
    return new File(PureUtils.rootDir, "AppManager").isDirectory();
  }

  public static int fetchBuildNumber() {
    Properties about = new Properties();
    try (InputStream in = new FileInputStream(PureUtils.rootDir + "AppManager" + File.separator + "conf" + File.separator + "About.properties")) {
      about.load(in);
      return Integer.parseInt(about.getProperty("product.build.number", "-1"));
    } catch (Exception e) {
      return -1;
    }
  }
}
