// Stand-in for the maker's SeverityInfo: the severity numbers (1 critical ... 5 clear).
package com.adventnet.nms.severity;

public class SeverityInfo {

  private static final SeverityInfo INSTANCE = new SeverityInfo();

  public static SeverityInfo getInstance() {
    return INSTANCE;
  }

  public int getClear() {
    return 5;
  }
}
