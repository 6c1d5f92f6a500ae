// Stand-in for the maker's ITOMEEDataTransfer: an MSP probe's data sent to its central server. No
// server here is an MSP probe (NmsUtil.isMSPProbe), so there is no central to send to.
package com.me.opmanager.extranet.remote.communication.fw;

import com.adventnet.ds.query.UpdateQuery;

public class ITOMEEDataTransfer {

  private static ITOMEEDataTransfer dataTransfer = new ITOMEEDataTransfer();

  public static ITOMEEDataTransfer getInstance() {
    return dataTransfer;
  }

  public void sendData(DataObject data, int module, int operation) {
    throw new IllegalStateException("not an MSP probe: no central server to send to");
  }

  public void sendUpdateQuery(UpdateQuery query, int module, int operation) {
    throw new IllegalStateException("not an MSP probe: no central server to send to");
  }
}
