// Stand-in for the maker's DiscoverySettingsApi: deletes a device from the topology (the row of the
// ManagedObject table) and the agent mapped to it, which it tells (DELETE_DEVICE); 0 when done, 1 when
// there is no such device.
package com.adventnet.me.opmanager.server.util;

import com.adventnet.db.api.RelationalAPI;
import com.calvodex.opmanager.agent.utils.AgentDetailsUtil;
import com.calvodex.opmanager.agent.utils.AgentUtil;

import java.sql.PreparedStatement;

public class DiscoverySettingsApi {

  public static void getHandle() {
  }

  public static int deleteObject(String userId, String deviceName) throws Exception {
    String agentKey = AgentDetailsUtil.getAgentIDForDeviceName(deviceName);
    if (agentKey != null) {
      AgentUtil.sendRequestType(agentKey, "DELETE_DEVICE");
      AgentDetailsUtil.deleteAgentDetails(agentKey);
    }
    try (PreparedStatement ps = RelationalAPI.getInstance().getConnection().prepareStatement("DELETE FROM ManagedObject WHERE NAME=?")) {
      ps.setString(1, deviceName);
      return ps.executeUpdate() > 0 ? 0 : 1;
    }
  }
}
