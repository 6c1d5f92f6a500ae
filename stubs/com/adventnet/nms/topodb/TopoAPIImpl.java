// Stand-in for the maker's topology database behind TopoAPI: the devices are the rows of the
// ManagedObject table (a domain controller has a row in DCObject as well); nothing else holds them,
// so check-out takes no lock.
package com.adventnet.nms.topodb;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.me.opmanager.topodb.DCObject;
import com.adventnet.me.opmanager.topodb.OpManagerObject;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class TopoAPIImpl implements TopoAPI {

  public ManagedObject getByName(String name) throws Exception {
    try (PreparedStatement ps = RelationalAPI.getInstance().getConnection().prepareStatement(
        "SELECT MO.*, DC.MOID IS NOT NULL AS ISDC, DC.VERSIONNUMBER FROM ManagedObject MO LEFT JOIN DCObject DC ON DC.MOID=MO.MOID WHERE MO.NAME=?")) {
      ps.setString(1, name);
      try (ResultSet rs = ps.executeQuery()) {
        return !rs.next() ? null : rs.getBoolean("ISDC") ? new DCObject(rs) : new OpManagerObject(rs);
      }
    }
  }

  public void updateObject(ManagedObject mo, boolean notify, boolean persist) throws Exception {
    updateObject(mo);
  }

  public void updateObject(ManagedObject mo) throws Exception {
    try (PreparedStatement ps = RelationalAPI.getInstance().getConnection().prepareStatement("UPDATE ManagedObject SET AGENTTYPE=? WHERE NAME=?")) {
      ps.setString(1, ((OpManagerObject) mo).getAgentType());
      ps.setString(2, mo.getName());
      ps.executeUpdate();
    }
    if (mo instanceof DCObject) {
      try (PreparedStatement ps = RelationalAPI.getInstance().getConnection().prepareStatement("UPDATE DCObject SET VERSIONNUMBER=? WHERE MOID=?")) {
        ps.setString(1, ((DCObject) mo).getVersionNumber());
        ps.setLong(2, ((DCObject) mo).getMoID());
        ps.executeUpdate();
      }
    }
  }

  public Object checkOutIfAvailable(String name) throws Exception {
    return getByName(name);
  }

  public void unlock(Object mo) {
  }
}
