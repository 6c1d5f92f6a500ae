// Stand-in for the maker's WinServicesDBUtil: Windows service monitors are not kept in this slice.
package com.adventnet.me.opmanager.server.service;

import java.util.Vector;

public class WinServicesDBUtil {

  private static WinServicesDBUtil winServicesDBUtil = new WinServicesDBUtil();

  public static WinServicesDBUtil getInstance() {
    return winServicesDBUtil;
  }

  public Vector<NTService> getServices(String deviceName) {
    return new Vector<>();
  }
}
