// Stand-in for the maker's update-manager XML data: a pack's inf.xml, read by XmlParser.
package com.adventnet.tools.update;

import java.util.HashMap;
import java.util.Map;

public class XmlData {

  String patchVersion;
  final Map<String, UpdateData> contextTable = new HashMap<>();

  /** The pack's actions by the context they run in (CENTRAL, BE). */
  public Map<String, UpdateData> getContextTable() {
    return contextTable;
  }

  public String getPatchVersion() {
    return patchVersion;
  }
}
