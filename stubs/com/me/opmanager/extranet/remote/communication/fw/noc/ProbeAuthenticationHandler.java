// Stand-in for the maker's ProbeAuthenticationHandler: a probe's id and key are valid when they are
// the ones the home's interfaces list holds (on a central, probe.<id>.authKey; on a probe, its own).
package com.me.opmanager.extranet.remote.communication.fw.noc;

import com.adventnet.nms.util.NmsUtil;

import java.util.Properties;

public class ProbeAuthenticationHandler {

  private static final ProbeAuthenticationHandler INSTANCE = new ProbeAuthenticationHandler();

  public static ProbeAuthenticationHandler getInstance() {
    return INSTANCE;
  }

  public boolean validateAuthKey(long probeID, String authKey) {
    Properties props = NmsUtil.loadInterfacesList();
    String key = NmsUtil.isProbe ? (String.valueOf(probeID).equals(props.getProperty("probeID")) ? props.getProperty("authKey") : null)
        : props.getProperty("probe." + probeID + ".authKey");
    return key != null && key.equals(authKey);
  }
}
