// Stand-in for the maker's NTServicesDBUtil: Windows service monitors are not kept in this slice.
package com.adventnet.me.opmanager.server.service;

public class NTServicesDBUtil {

  private static NTServicesDBUtil ntServicesDBUtil = new NTServicesDBUtil();

  public static NTServicesDBUtil getInstance() {
    return ntServicesDBUtil;
  }

  public int getDevNTServicesCount(Long moId) {
    return 0;
  }
}
