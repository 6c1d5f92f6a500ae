// Stand-in for the maker's ITOMEEDataTransfer: a probe sends data to its central, which hands it to
// the receiver registered for its type (see SPPNOCHandler). No server here is an MSP probe
// (NmsUtil.isMSPProbe), so the MSP sync calls have no central to go to.
package com.me.opmanager.extranet.remote.communication.fw;

import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.nms.util.NmsUtil;
import com.me.opmanager.extranet.remote.communication.fw.noc.SPPNOCHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ITOMEEDataTransfer {

  private static final Logger LOGGER = Logger.getLogger(ITOMEEDataTransfer.class.getName());
  private static final ITOMEEDataTransfer INSTANCE = new ITOMEEDataTransfer();

  public static ITOMEEDataTransfer getInstance() {
    return INSTANCE;
  }

  public void sendData(String operation, DataObject data, int type, Object target, int priority) {
    NOCServerCommAPI noc = NOCServerCommAPI.getInstance();
    try {
      SPPNOCHandler.send(noc.getNOCProtocol() + "://" + noc.getNOCServerName() + ":" + noc.getNOCServerPort(), type, data,
          NmsUtil.getProbeKey(), noc.getAuthKey());
    } catch (Exception e) {
      LOGGER.log(Level.SEVERE, "Could not send data of type " + type + " to central", e);
    }
  }

  public void sendData(DataObject data, int module, int operation) {
    throw new IllegalStateException("not an MSP probe: no central server to send to");
  }

  public void sendUpdateQuery(UpdateQuery query, int module, int operation) {
    throw new IllegalStateException("not an MSP probe: no central server to send to");
  }
}
