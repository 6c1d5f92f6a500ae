// Stand-in for the maker's PureUtils: only the product home, from -Dserver.home (else the working
// folder), ending with a separator as its callers expect.
package com.adventnet.nms.util;

import java.io.File;

public class PureUtils {

  public static String rootDir = home();

  private static String home() {
    String dir = new File(System.getProperty("server.home", System.getProperty("user.dir"))).getAbsolutePath();
    return dir.endsWith(File.separator) ? dir : dir + File.separator;
  }
}
