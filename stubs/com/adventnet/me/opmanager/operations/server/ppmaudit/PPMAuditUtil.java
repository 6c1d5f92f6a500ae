// Stand-in for the server's PPM audit: the status of the entry in InstalledPatchDetails of the pack
// being installed, whose PATCHID the installer gives as system property pg.migration.patch.id.
package com.adventnet.me.opmanager.operations.server.ppmaudit;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;

import java.util.logging.Level;
import java.util.logging.Logger;

public class PPMAuditUtil {

  private static final Logger LOGGER = Logger.getLogger(PPMAuditUtil.class.getName());
  private static PPMAuditUtil ppmAuditUtil = null;

  public static synchronized PPMAuditUtil getInstance() {
    if (ppmAuditUtil == null) {
      ppmAuditUtil = new PPMAuditUtil();
    }
    return ppmAuditUtil;
  }

  public void updatePatchEntry(String status) throws DataAccessException {
    String patchId = System.getProperty("pg.migration.patch.id");
    UpdateQuery query = new UpdateQueryImpl("InstalledPatchDetails");
    query.setUpdateColumn("STATUS", status);
    query.setCriteria(new Criteria(new Column("InstalledPatchDetails", "PATCHID"), patchId, 0));
    int count = DataAccess.update(query);
    LOGGER.log(Level.INFO, "Patch entry {0} set to {1} :: {2} row(s)", new Object[]{patchId, status, count});
  }
}
