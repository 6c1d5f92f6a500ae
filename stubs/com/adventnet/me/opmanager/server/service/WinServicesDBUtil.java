// Stand-in for the maker's WinServicesDBUtil: the Windows services monitored on a device, by its name
// (table NTServices).
package com.adventnet.me.opmanager.server.service;

import com.adventnet.db.api.RelationalAPI;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Vector;

public class WinServicesDBUtil {

  private static WinServicesDBUtil winServicesDBUtil = new WinServicesDBUtil();

  public static WinServicesDBUtil getInstance() {
    return winServicesDBUtil;
  }

  public Vector<NTService> getServices(String deviceName) {
    Vector<NTService> services = new Vector<>();
    try (PreparedStatement ps = RelationalAPI.getInstance().getConnection().prepareStatement(
        "SELECT S.SERVICENAME FROM NTServices S JOIN ManagedObject MO ON MO.MOID=S.MOID WHERE MO.NAME=? ORDER BY S.SERVICENAME")) {
      ps.setString(1, deviceName);
      try (ResultSet rs = ps.executeQuery()) {
        while (rs.next()) {
          services.add(new NTService(rs.getString(1)));
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return services;
  }
}
