// Stand-in for the maker's StartupHandlerUtil: no failover pair is set up here, so this server is the
// primary.
package com.adventnet.start.opm;

public class StartupHandlerUtil {

  private static StartupHandlerUtil startupHandlerUtil = new StartupHandlerUtil();

  public static StartupHandlerUtil getInstance() {
    return startupHandlerUtil;
  }

  public boolean isPrimaryServer() {
    return true;
  }
}
