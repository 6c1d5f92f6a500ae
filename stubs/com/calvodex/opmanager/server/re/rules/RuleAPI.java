// Stand-in for the server's discovery rule engine (not in this slice): no discovery rule sets are kept.
package com.calvodex.opmanager.server.re.rules;

import java.util.ArrayList;
import java.util.List;

public class RuleAPI {

  public static List getDiscoveryRuleSetsList() {
    return new ArrayList();
  }
}
