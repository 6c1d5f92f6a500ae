// Stand-in for the maker's ITOMFosUtil: the failover pair (FOS). None is set up here: no virtual IP, no
// peer host.
package com.adventnet.me.itom.framework.fos;

public class ITOMFosUtil {

  private static ITOMFosUtil fosUtil = new ITOMFosUtil();

  public static ITOMFosUtil getInstance() {
    return fosUtil;
  }

  public boolean isMickeyFosEnabled() {
    return false;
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
