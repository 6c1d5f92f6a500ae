// Stand-in for the maker's NetworkPathDBUtils: network-path monitors are not kept in this slice.
package com.adventnet.me.opmanager.networkpath.server;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class NetworkPathDBUtils {

  public static AtomicInteger networkPathCount = new AtomicInteger();
  private static NetworkPathDBUtils npDBUtils = new NetworkPathDBUtils();

  public static NetworkPathDBUtils getInstance() {
    return npDBUtils;
  }

  public List getAllNetworkPath_Agent(String deviceName) {
    return new ArrayList();
  }
}
