// Stand-in for the maker's ScriptUtil: script monitors are not kept in this slice, so an agent gets
// none (no MonitorList, no FileList).
package com.adventnet.me.opmanager.server.script;

import java.util.HashMap;
import java.util.Map;

public class ScriptUtil {

  private static ScriptUtil scriptUtil = new ScriptUtil();

  public static ScriptUtil getInstance() {
    return scriptUtil;
  }

  public Map constructScriptDetailsForAgent(String agentKey, String deviceName) {
    return new HashMap();
  }
}
