// Stand-in for the maker's poll database behind PollAPI: the polled data are the rows of the
// PolledData table; no poller runs here and nothing else holds them, so check-out takes no lock.
package com.adventnet.nms.poll;

import com.adventnet.db.api.RelationalAPI;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

public class PollAPIImpl implements PollAPI {

  private static final List<String> COLUMNS = List.of("NAME", "AGENT", "OID", "PROTOCOL", "PARENTOBJ", "OWNERNAME", "REPORTINGSERVER", "ACTIVE", "PERIOD");

  /** The polled data whose properties (parentObj, agent, protocol ...) have the given values. */
  public Vector<PolledData> getObjects(String type, Properties match) throws Exception {
    StringBuilder sql = new StringBuilder("SELECT * FROM PolledData WHERE 1=1");
    List<Object> values = new ArrayList<>();
    for (String property : match.stringPropertyNames()) {
      if (!COLUMNS.contains(property.toUpperCase())) {
        throw new IllegalArgumentException("No such property of a poll: " + property);
      }
      sql.append(" AND ").append(property.toUpperCase()).append("=?");
      values.add(match.getProperty(property));
    }
    return select(sql.toString(), values.toArray());
  }

  public PolledData getPolledData(String key) throws Exception {
    Vector<PolledData> pds = select("SELECT * FROM PolledData WHERE NAME=? AND AGENT=? AND OID=?", (Object[]) key.split("\t", 3));
    return pds.isEmpty() ? null : pds.get(0);
  }

  public PolledData checkOutIfAvailable(String key) throws Exception {
    return getPolledData(key);
  }

  public void unlock(PolledData pd) {
  }

  public void modifyPoll(PolledData pd, boolean persist) throws Exception {
    write("UPDATE PolledData SET NAME=?, AGENT=?, OID=?, PROTOCOL=?, PARENTOBJ=?, OWNERNAME=?, REPORTINGSERVER=?, ACTIVE=?, PERIOD=? WHERE ID=?", pd, pd.id);
  }

  public void addPoll(PolledData pd) throws Exception {
    write("INSERT INTO PolledData (NAME, AGENT, OID, PROTOCOL, PARENTOBJ, OWNERNAME, REPORTINGSERVER, ACTIVE, PERIOD, ID)"
        + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, (SELECT COALESCE(MAX(ID), 0) + 1 FROM PolledData))", pd);
  }

  private void write(String sql, PolledData pd, Object... more) throws Exception {
    Object[] values = {pd.name, pd.agent, pd.oid, pd.protocol, pd.parentObj, pd.ownerName, pd.reportingServer, pd.active, pd.period};
    try (PreparedStatement ps = RelationalAPI.getInstance().getConnection().prepareStatement(sql)) {
      for (int i = 0; i < values.length + more.length; i++) {
        ps.setObject(i + 1, i < values.length ? values[i] : more[i - values.length]);
      }
      ps.executeUpdate();
    }
  }

  private Vector<PolledData> select(String sql, Object... values) throws Exception {
    Vector<PolledData> pds = new Vector<>();
    try (PreparedStatement ps = RelationalAPI.getInstance().getConnection().prepareStatement(sql)) {
      for (int i = 0; i < values.length; i++) {
        ps.setObject(i + 1, values[i]);
      }
      try (ResultSet rs = ps.executeQuery()) {
        while (rs.next()) {
          PolledData pd = new PolledData();
          pd.id = rs.getLong("ID");
          pd.name = rs.getString("NAME");
          pd.agent = rs.getString("AGENT");
          pd.oid = rs.getString("OID");
          pd.protocol = rs.getString("PROTOCOL");
          pd.parentObj = rs.getString("PARENTOBJ");
          pd.ownerName = rs.getString("OWNERNAME");
          pd.reportingServer = rs.getString("REPORTINGSERVER");
          pd.active = rs.getBoolean("ACTIVE");
          pd.period = rs.getInt("PERIOD");
          pds.add(pd);
        }
      }
    }
    return pds;
  }
}
