// Stand-in for the maker's OpmPostInvocationUtil: the servers of the failover set-up (FAILOVERDETAILS).
package com.adventnet.me.opmanager.operations.util;

import com.adventnet.nms.util.NmsUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class OpmPostInvocationUtil {

  /** One entry (ID, HOSTNAME, SERVERMODE, STATUS) per server; withSelf keeps this server's own (ID -1). */
  public static List<Properties> getFailoverDetails(boolean withSelf) throws Exception {
    List<Properties> servers = new ArrayList<>();
    try (PreparedStatement ps = NmsUtil.relapi.getConnection().prepareStatement("SELECT ID, HOSTNAME, SERVERMODE, STATUS FROM FAILOVERDETAILS");
         ResultSet rs = ps.executeQuery()) {
      while (rs.next()) {
        if (withSelf || rs.getLong("ID") != -1) {
          Properties server = new Properties();
          for (String column : new String[]{"ID", "HOSTNAME", "SERVERMODE", "STATUS"}) {
            server.setProperty(column, String.valueOf(rs.getString(column)));
          }
          servers.add(server);
        }
      }
    }
    return servers;
  }
}
