// Stand-in for the maker's OpmStartupUtil: whether the web server speaks https (WEBSERVER_PROTOCOL
// in the port settings; http when unset).
package com.adventnet.me.opmanager.server.util;

import com.adventnet.nms.util.FileConstants;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

public class OpmStartupUtil {

  private static final OpmStartupUtil INSTANCE = new OpmStartupUtil();

  public static OpmStartupUtil getInstance() {
    return INSTANCE;
  }

  public boolean isHttpsEnabled() throws Exception {
    Properties ports = new Properties();
    try (InputStream in = new FileInputStream(FileConstants.PORT_PROPERTIES)) {
      ports.load(in);
    }
    return "https".equalsIgnoreCase(ports.getProperty("WEBSERVER_PROTOCOL", "http"));
  }
}
