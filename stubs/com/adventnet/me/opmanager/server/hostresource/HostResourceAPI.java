// Stand-in for the maker's HostResourceAPI: host-resource monitors (CPU, memory, disk) of a device,
// which this slice does not keep: there are none to delete.
package com.adventnet.me.opmanager.server.hostresource;

public class HostResourceAPI {

  private static HostResourceAPI hostResourceAPI = new HostResourceAPI();

  public static HostResourceAPI getInstance() {
    return hostResourceAPI;
  }

  public void deleteObject(String moName, String protocol) {
  }
}
