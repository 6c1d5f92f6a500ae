// Stand-in for the maker's OpManagerObject: a device as the ManagedObject table holds it (status 7 =
// unmanaged, agent type "MON-AGENT" or "" ...).
package com.adventnet.me.opmanager.topodb;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.nms.topodb.ManagedObject;
import com.calvodex.opmanager.agent.utils.AgentUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

public class OpManagerObject extends ManagedObject {

  private Long moId;
  private int status;
  private String category;
  private String type;
  private String agentType;
  private String virtualType;

  public OpManagerObject(ResultSet row) throws SQLException {
    name = row.getString("NAME");
    state = row.getInt("STATE");
    moId = row.getLong("MOID");
    status = row.getInt("STATUS");
    category = row.getString("CATEGORY");
    type = row.getString("TYPE");
    agentType = row.getString("AGENTTYPE");
  }

  public Long getMoID() {
    return moId;
  }

  public int getStatus() {
    return status;
  }

  public String getCategory() {
    return category;
  }

  public String getType() {
    return type;
  }

  public String getAgentType() {
    return agentType;
  }

  public void setAgentType(String agentType) {
    this.agentType = agentType;
  }

  /** Virtualization is not monitored in this slice: no device is a virtual host. */
  public String getVirtualType() {
    return virtualType;
  }

  public Properties getProperties() {
    Properties props = new Properties();
    props.setProperty("category", String.valueOf(category));
    props.setProperty("type", String.valueOf(type));
    props.setProperty("dnsName", name);
    return props;
  }

  /**
   * The status poll. The only poller of this slice is the monitoring agent's: a device that its agent
   * monitors (MON-AGENT) is up (5) while the agent is available, down (1) otherwise; other devices
   * keep their status.
   */
  @Override
  public void pollStatus() {
    if (!"MON-AGENT".equals(agentType)) {
      return;
    }
    status = "true".equals(AgentUtil.getAgentAvailProps(name).getProperty("result")) ? 5 : 1;
    try (PreparedStatement ps = RelationalAPI.getInstance().getConnection().prepareStatement("UPDATE ManagedObject SET STATUS=? WHERE NAME=?")) {
      ps.setInt(1, status);
      ps.setString(2, name);
      ps.executeUpdate();
    } catch (Exception e) {
      throw new IllegalStateException("Cannot store the status of " + name, e);
    }
  }

  public int getSnmpTimeout() {
    return 5;
  }

  public int getSnmpRetries() {
    return 1;
  }
}
