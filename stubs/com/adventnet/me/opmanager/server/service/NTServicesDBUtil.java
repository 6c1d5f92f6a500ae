// Stand-in for the maker's NTServicesDBUtil: the Windows services monitored on a device (table
// NTServices).
package com.adventnet.me.opmanager.server.service;

import com.adventnet.db.api.RelationalAPI;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class NTServicesDBUtil {

  private static NTServicesDBUtil ntServicesDBUtil = new NTServicesDBUtil();

  public static NTServicesDBUtil getInstance() {
    return ntServicesDBUtil;
  }

  public int getDevNTServicesCount(Long moId) {
    try (PreparedStatement ps = RelationalAPI.getInstance().getConnection().prepareStatement("SELECT COUNT(*) FROM NTServices WHERE MOID=?")) {
      ps.setLong(1, moId);
      try (ResultSet rs = ps.executeQuery()) {
        rs.next();
        return rs.getInt(1);
      }
    } catch (Exception e) {
      e.printStackTrace();
      return 0;
    }
  }
}
