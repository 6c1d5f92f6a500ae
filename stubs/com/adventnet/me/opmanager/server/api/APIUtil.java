// Stand-in for the maker's APIUtil: devices by name (the TopoAPI stand-in's rows) and their managed
// state, and small checks of API parameters.
package com.adventnet.me.opmanager.server.api;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.me.opmanager.server.util.APIThreadLocal;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;

import java.sql.PreparedStatement;
import java.util.Properties;

public class APIUtil {

  private static APIUtil apiUtil = new APIUtil();

  public static APIUtil getInstance() {
    return apiUtil;
  }

  public OpManagerObject getMO(String name) {
    try {
      return (OpManagerObject) ((TopoAPI) NmsUtil.getAPI("TopoAPI")).getByName(name);
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }
  }

  public boolean isNumber(String value) {
    try {
      Long.parseLong(value);
      return true;
    } catch (NumberFormatException e) {
      return false;
    }
  }

  public boolean checkParameter(String value) {
    return value != null && !value.trim().equals("");
  }

  public String getDeviceAgentType(String name) {
    OpManagerObject mo = getMO(name);
    return mo == null ? null : mo.getAgentType();
  }

  public boolean isAgentMonitoredDevice(String name) {
    return "MON-AGENT".equals(getDeviceAgentType(name));
  }

  /** The id of the user of the current API call. */
  public long getUserId() {
    return Long.parseLong(((Properties) APIThreadLocal.get()).getProperty("USERID"));
  }

  /** Manages or unmanages a device; an unmanaged device has status 7. */
  public void setManaged(Object user, String name, String type, boolean managed) throws Exception {
    String sql = managed ? "UPDATE ManagedObject SET MANAGED=? WHERE NAME=?" : "UPDATE ManagedObject SET MANAGED=?, STATUS=7 WHERE NAME=?";
    try (PreparedStatement ps = RelationalAPI.getInstance().getConnection().prepareStatement(sql)) {
      ps.setString(1, String.valueOf(managed));
      ps.setString(2, name);
      ps.executeUpdate();
    }
  }

  /** URL monitors are not kept in this slice: there are none to unmanage. */
  public void unManageURLsforDevice(String name) {
  }

  /** Interfaces are not kept in this slice: there are none to unmanage. */
  public void unManageInterfacesForDevices(String name) {
  }
}
