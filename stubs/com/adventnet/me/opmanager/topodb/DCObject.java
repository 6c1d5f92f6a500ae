// Stand-in for the maker's DCObject: a device that is a domain controller.
package com.adventnet.me.opmanager.topodb;

import java.sql.ResultSet;
import java.sql.SQLException;

public class DCObject extends OpManagerObject {

  private String versionNumber;

  public DCObject(ResultSet row) throws SQLException {
    super(row);
    versionNumber = row.getString("VERSIONNUMBER");
  }

  public String getVersionNumber() {
    return versionNumber;
  }

  public void setVersionNumber(String versionNumber) {
    this.versionNumber = versionNumber;
  }
}
