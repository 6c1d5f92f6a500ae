// Stand-in for the maker's OpmeeHandler: the probes a central serves, from the home's interfaces
// list (probe.<id>.name, .displayName, .customerID; customer.<id>.name); on a probe, its own name.
package com.me.opmanager.itomee;

import com.adventnet.nms.util.NmsUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class OpmeeHandler {

  private static final OpmeeHandler INSTANCE = new OpmeeHandler();

  public static OpmeeHandler getInstance() {
    return INSTANCE;
  }

  /** On a probe, its own name (regionID) for its own id. */
  public String getProbeName(String probeID) {
    Properties props = NmsUtil.loadInterfacesList();
    return NmsUtil.isProbe ? (probeID.equals(props.getProperty("probeID")) ? props.getProperty("regionID") : null)
        : props.getProperty("probe." + probeID + ".name");
  }

  /** The probe's id, or 0 for a name no probe has. */
  public long getProbeIDForProbeName(String probeName) {
    Properties props = NmsUtil.loadInterfacesList();
    for (String key : props.stringPropertyNames()) {
      if (key.startsWith("probe.") && key.endsWith(".name") && props.getProperty(key).equals(probeName)) {
        return Long.parseLong(key.substring("probe.".length(), key.length() - ".name".length()));
      }
    }
    return 0;
  }

  public List getAllProbeNames() {
    Properties props = NmsUtil.loadInterfacesList();
    List<String> names = new ArrayList<>();
    for (String key : props.stringPropertyNames()) {
      if (key.startsWith("probe.") && key.endsWith(".name")) {
        names.add(props.getProperty(key));
      }
    }
    return names;
  }

  public String getProbeDisplayName(long probeID) {
    return NmsUtil.loadInterfacesList().getProperty("probe." + probeID + ".displayName");
  }

  public long getCustomerIDForProbe(long probeID) {
    return Long.parseLong(NmsUtil.loadInterfacesList().getProperty("probe." + probeID + ".customerID", "-1"));
  }

  public String getCustomerName(String customerID) {
    return NmsUtil.loadInterfacesList().getProperty("customer." + customerID + ".name", "-");
  }
}
