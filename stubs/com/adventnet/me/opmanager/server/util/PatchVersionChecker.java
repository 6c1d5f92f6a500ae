// Stand-in for the maker's PatchVersionChecker: the markers of custom fix and custom debug packs in
// a patch version, and the SystemSettings names of the switches that push such packs to probes.
package com.adventnet.me.opmanager.server.util;

public class PatchVersionChecker {

  private static final PatchVersionChecker INSTANCE = new PatchVersionChecker();

  public static PatchVersionChecker getInstance() {
    return INSTANCE;
  }

  public String getCustomfixPropName() {
    return "PUSH_CUSTOMFIX_TO_PROBES";
  }

  public String getCustomdebugPropName() {
    return "PUSH_CUSTOMDEBUG_TO_PROBES";
  }

  public String getCustomfixStr() {
    return "customfix";
  }

  public String getCustomdebugStr() {
    return "customdebug";
  }
}
