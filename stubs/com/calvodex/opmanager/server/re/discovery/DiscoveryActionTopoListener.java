// Stand-in for the server's discovery rule engine (not in this slice): runs the given rule sets on
// the devices; there are none (RuleAPI), so nothing changes.
package com.calvodex.opmanager.server.re.discovery;

import java.util.List;

public class DiscoveryActionTopoListener {

  private static DiscoveryActionTopoListener listener = new DiscoveryActionTopoListener();

  public static DiscoveryActionTopoListener getInstance() {
    return listener;
  }

  public void reRunRuleEngine(List devices, List ruleSets) {
  }
}
