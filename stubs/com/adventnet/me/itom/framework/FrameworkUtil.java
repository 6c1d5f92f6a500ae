// Stand-in for the maker's FrameworkUtil: the product's id and name (PRODUCT_ID, PRODUCT_NAME in
// html/About.properties). No firewall-analyzer deployment is distributed here, and the product
// context is the plain server (0).
package com.adventnet.me.itom.framework;

import com.adventnet.nms.util.FileConstants;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

public class FrameworkUtil {

  public static boolean isFWADistributed = false;

  public static int getProductContext() {
    return 0;
  }

  public static int getProductId() {
    return Integer.parseInt(about().getProperty("PRODUCT_ID", "0"));
  }

  public static String getProductName(int productId) {
    Properties about = about();
    return String.valueOf(productId).equals(about.getProperty("PRODUCT_ID", "0")) ? about.getProperty("PRODUCT_NAME", "") : "";
  }

  private static Properties about() {
    Properties about = new Properties();
    try (InputStream in = new FileInputStream(FileConstants.HTML_DIR + "About.properties")) {
      about.load(in);
    } catch (Exception e) {
      throw new IllegalStateException("Cannot read About.properties", e);
    }
    return about;
  }
}
