// Stand-in for the maker's StartupHandlerUtil: whether this server is the primary of its failover
// pair (serverMode in the home's interfaces list; a server with no pair is primary), and reading a
// properties file.
package com.adventnet.start.opm;

import com.adventnet.nms.util.NmsUtil;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

public class StartupHandlerUtil {

  private static final StartupHandlerUtil INSTANCE = new StartupHandlerUtil();

  public static StartupHandlerUtil getInstance() {
    return INSTANCE;
  }

  public boolean isPrimaryServer() {
    return !"STANDBY".equals(NmsUtil.loadInterfacesList().getProperty("serverMode"));
  }

  public static Properties loadProperties(String path) throws Exception {
    Properties props = new Properties();
    try (InputStream in = new FileInputStream(path)) {
      props.load(in);
    }
    return props;
  }
}
