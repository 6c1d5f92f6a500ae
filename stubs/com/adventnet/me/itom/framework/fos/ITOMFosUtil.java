// Stand-in for the maker's ITOMFosUtil: whether the virtual-IP failover is on (-DisMickeyFosEnabled,
// the flag the product's own code reads).
package com.adventnet.me.itom.framework.fos;

public class ITOMFosUtil {

  private static final ITOMFosUtil INSTANCE = new ITOMFosUtil();

  public static ITOMFosUtil getInstance() {
    return INSTANCE;
  }

  public boolean isMickeyFosEnabled() {
    return Boolean.getBoolean("isMickeyFosEnabled");
  }

  public String getVirtualIPorHost() {
    return "";
  }

  public String getHostNameOrVip() {
    return null;
  }

  public String getFosHostName(boolean primary) {
    return null;
  }
}
