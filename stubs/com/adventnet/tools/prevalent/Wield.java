// Stand-in for the maker's licence manager Wield: there is no licence here, so no module is licensed
// and the code's own fallback limits apply.
package com.adventnet.tools.prevalent;

import java.util.Properties;

public class Wield {

  private static Wield wield = new Wield();

  public static Wield getInstance() {
    return wield;
  }

  public boolean isModulePresent(String module) {
    return false;
  }

  public Properties getModuleProperties(String module) {
    return null;
  }
}
