// Stand-in for the maker's NOCServerCommAPI: on a probe, its central's address and the probe's name
// and key there, from the home's interfaces list (conf/interfaces.conf).
package com.me.opmanager.extranet.remote.communication.fw;

import com.adventnet.nms.util.NmsUtil;

public class NOCServerCommAPI {

  private static final NOCServerCommAPI INSTANCE = new NOCServerCommAPI();

  public static NOCServerCommAPI getInstance() {
    return INSTANCE;
  }

  public String getNOCServerName() {
    return NmsUtil.loadInterfacesList().getProperty("nocServer");
  }

  public int getNOCServerPort() {
    return Integer.parseInt(NmsUtil.loadInterfacesList().getProperty("nocPort"));
  }

  public String getNOCProtocol() {
    return NmsUtil.loadInterfacesList().getProperty("nocProtocol", "http");
  }

  public String getRegionID() {
    return NmsUtil.loadInterfacesList().getProperty("regionID");
  }

  public String getAuthKey() {
    return NmsUtil.loadInterfacesList().getProperty("authKey");
  }
}
