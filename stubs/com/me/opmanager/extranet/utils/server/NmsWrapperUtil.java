// Stand-in for the maker's NmsWrapperUtil: the running server's build (html/About.properties).
package com.me.opmanager.extranet.utils.server;

import com.adventnet.nms.util.FileConstants;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

public class NmsWrapperUtil {

  public static String getBuildNumber() {
    Properties about = new Properties();
    try (InputStream in = new FileInputStream(FileConstants.HTML_DIR + "About.properties")) {
      about.load(in);
    } catch (Exception e) {
      throw new IllegalStateException("Cannot read the build number", e);
    }
    return about.getProperty("BUILD_NUMBER");
  }
}
