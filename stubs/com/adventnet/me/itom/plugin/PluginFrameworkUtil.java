// Stand-in for the maker's PluginFrameworkUtil: the communication keys shared with the server's
// plug-ins and agents ("AGENT": the agents' provisioning key), rows of the CommunicationKey table.
package com.adventnet.me.itom.plugin;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.me.itom.framework.ITOMSecurityUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class PluginFrameworkUtil {

  private static PluginFrameworkUtil pluginUtil = new PluginFrameworkUtil();

  public static PluginFrameworkUtil getInstance() {
    return pluginUtil;
  }

  /** The key, or "" when there is none. */
  public String getCommunicationKey(String name) {
    try (PreparedStatement ps = RelationalAPI.getInstance().getConnection().prepareStatement("SELECT COMMKEY FROM CommunicationKey WHERE NAME=?")) {
      ps.setString(1, name);
      try (ResultSet rs = ps.executeQuery()) {
        return rs.next() ? rs.getString(1) : "";
      }
    } catch (Exception e) {
      e.printStackTrace();
      return "";
    }
  }

  /** Adds a new random key under the name. */
  public boolean addCommunicationKey(String name) {
    try (PreparedStatement ps = RelationalAPI.getInstance().getConnection().prepareStatement("INSERT INTO CommunicationKey (NAME, COMMKEY) VALUES (?, ?)")) {
      ps.setString(1, name);
      ps.setString(2, ITOMSecurityUtil.getInstance().getSecureRandomKey());
      return ps.executeUpdate() == 1;
    } catch (Exception e) {
      e.printStackTrace();
      return false;
    }
  }
}
