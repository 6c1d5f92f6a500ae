// Stand-in for the maker's PPMPreCheckHandler: whether the product runs on PostgreSQL.
package com.adventnet.me.opmanager.operations.server.ppm.checks;

import com.adventnet.me.opmanager.server.util.OpmCommonUtil;

public class PPMPreCheckHandler {

  private static final PPMPreCheckHandler INSTANCE = new PPMPreCheckHandler();

  public static PPMPreCheckHandler getInstance() {
    return INSTANCE;
  }

  public boolean isPgsql() {
    return OpmCommonUtil.getInstance().isPgsqlDB();
  }
}
