// Stand-in for the maker's OpManagerDBUtil: devices by id or name (the TopoAPI stand-in's rows).
package com.adventnet.me.opmanager.server.util;

import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;

public class OpManagerDBUtil {

  private static OpManagerDBUtil opManagerDBUtil = new OpManagerDBUtil();

  public static OpManagerDBUtil getInstance() {
    return opManagerDBUtil;
  }

  public OpManagerObject getOpmObj(Long moId) {
    String name = MODBUtil.getInstance().getMONameForId(moId);
    return name == null ? null : getMO(name);
  }

  public OpManagerObject getMO(String name) {
    return APIUtil.getInstance().getMO(name);
  }
}
