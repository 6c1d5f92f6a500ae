// Stand-in for the maker's DeviceCache: a device known to the server.
package com.me.opmanager.server.cache;

public class DeviceCache {

  private final Long moId;

  DeviceCache(Long moId) {
    this.moId = moId;
  }

  public Long getMoID() {
    return moId;
  }
}
