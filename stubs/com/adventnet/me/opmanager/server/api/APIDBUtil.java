// Stand-in for the maker's APIDBUtil: feature-use tracking and the devices' credential maps.
// Credentials are not kept in this slice.
package com.adventnet.me.opmanager.server.api;

import com.adventnet.persistence.DataObject;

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

  public void deleteCredMapTable(String table, Long moId) {
  }

  public DataObject getDeviceSNMPCredentialsDO(Long moId) {
    return null;
  }
}
