// Stand-in for the maker's persistence-side UpdateManagerUtil, used by the installer's plug-ins:
// the product home the installer runs on (-Dserver.dir) and persistence for a revert.
package com.adventnet.persistence;

import java.io.File;
import java.util.Properties;

public class UpdateManagerUtil {

  public static String getServerDir() {
    return System.getProperty("server.dir");
  }

  public static void init(Properties properties) {
    // The installer's settings for the steps after a revert; no step of this slice reads them.
  }

  /** Starts persistence on the product's database for the revert's own updates. */
  public static void initializeForRevert(Properties properties) throws Exception {
    PersistenceInitializer.initialize(getServerDir() + File.separator + "conf");
  }
}
