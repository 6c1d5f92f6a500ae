// Stand-in for the maker's OpmStatusPollDAO: the protocol of a device's status poll. Status polls run
// over ICMP here; none uses SNMP.
package com.adventnet.me.opmanager.statuspoll;

import com.adventnet.me.opmanager.topodb.OpManagerObject;

public class OpmStatusPollDAO {

  private static OpmStatusPollDAO statusPollDAO = new OpmStatusPollDAO();

  public static OpmStatusPollDAO getInstance() {
    return statusPollDAO;
  }

  public boolean isSNMPSPollProtocolForDevice(String moId) {
    return false;
  }

  public void setStatusPollProtocol(OpManagerObject mo, String protocol) {
  }
}
