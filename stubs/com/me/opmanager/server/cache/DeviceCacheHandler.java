// Stand-in for the maker's DeviceCacheHandler: the devices known to the server, read from the
// ManagedObject table (null when there is no such device).
package com.me.opmanager.server.cache;

import com.adventnet.db.api.RelationalAPI;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class DeviceCacheHandler {

  private static DeviceCacheHandler handler = new DeviceCacheHandler();

  public static DeviceCacheHandler getInstance() {
    return handler;
  }

  public DeviceCache getDevice(String name) {
    try (PreparedStatement ps = RelationalAPI.getInstance().getConnection().prepareStatement("SELECT MOID FROM ManagedObject WHERE NAME=?")) {
      ps.setString(1, name);
      try (ResultSet rs = ps.executeQuery()) {
        return rs.next() ? new DeviceCache(rs.getLong(1)) : null;
      }
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }
  }
}
