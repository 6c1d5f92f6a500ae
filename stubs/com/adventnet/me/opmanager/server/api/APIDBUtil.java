// Stand-in for the maker's APIDBUtil: feature-use tracking and the devices' credential maps (tables
// WMICredentialMap, SNMPCredentialMap: the credential a device is polled with; the credentials
// themselves, with their types, are not kept).
package com.adventnet.me.opmanager.server.api;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.DataObject;

import java.sql.PreparedStatement;
import java.util.logging.Logger;

public class APIDBUtil {

  private static final Logger LOGGER = Logger.getLogger("OpManager");
  private static APIDBUtil apiDBUtil = new APIDBUtil();

  public static APIDBUtil getInstance() {
    return apiDBUtil;
  }

  public void updateMETrackFeatureDetails(String feature) {
    LOGGER.fine("Feature used: " + feature);
  }

  /** Removes the device's credential of the map (WMICredentialMap or SNMPCredentialMap). */
  public void deleteCredMapTable(String table, Long moId) throws Exception {
    if (!table.equals("WMICredentialMap") && !table.equals("SNMPCredentialMap")) {
      throw new IllegalArgumentException("No such credential map: " + table);
    }
    try (PreparedStatement ps = RelationalAPI.getInstance().getConnection().prepareStatement("DELETE FROM " + table + " WHERE MOID=?")) {
      ps.setLong(1, moId);
      ps.executeUpdate();
    }
  }

  public DataObject getDeviceSNMPCredentialsDO(Long moId) {
    return null;
  }
}
