// Stand-in for the maker's MODBUtil: a device's name and display name by its id (ManagedObject table).
package com.adventnet.me.opmanager.server.util;

import com.adventnet.db.api.RelationalAPI;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class MODBUtil {

  private static MODBUtil modbUtil = new MODBUtil();

  public static MODBUtil getInstance() {
    return modbUtil;
  }

  public String getMONameForId(Long moId) {
    return column("NAME", moId);
  }

  public String getDisplayNameForID(Long moId) {
    return column("DISPLAYNAME", moId);
  }

  private String column(String column, Long moId) {
    try (PreparedStatement ps = RelationalAPI.getInstance().getConnection().prepareStatement("SELECT " + column + " FROM ManagedObject WHERE MOID=?")) {
      ps.setLong(1, moId);
      try (ResultSet rs = ps.executeQuery()) {
        return rs.next() ? rs.getString(1) : null;
      }
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }
  }
}
