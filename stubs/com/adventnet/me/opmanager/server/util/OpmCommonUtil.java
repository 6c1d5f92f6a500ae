// Stand-in for the maker's OpmCommonUtil: the kind of database (from the DB params file) and whether
// the JVM runs in FIPS mode (-DisFIPSModeEnabled).
package com.adventnet.me.opmanager.server.util;

import com.adventnet.nms.util.FileConstants;
import com.adventnet.opm.util.DBParamsParser;

import java.io.File;

public class OpmCommonUtil {

  private static final OpmCommonUtil INSTANCE = new OpmCommonUtil();

  public static OpmCommonUtil getInstance() {
    return INSTANCE;
  }

  public boolean isPgsqlDB() {
    try {
      return DBParamsParser.getInstance(new File(FileConstants.DBPARAMS_CONF)).getURL().startsWith("jdbc:postgresql:");
    } catch (Exception e) {
      throw new IllegalStateException("Cannot read the DB params", e);
    }
  }

  public static boolean isFIPSModeEnabled() {
    return Boolean.getBoolean("isFIPSModeEnabled");
  }
}
