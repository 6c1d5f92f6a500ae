// Stand-in for the maker's DCUtil: sets a domain controller's properties (its version) from what its
// agent reported; querying a domain controller directly (WMI) is not possible here.
package com.adventnet.me.opmanager.server.wmi;

import com.adventnet.me.opmanager.topodb.DCObject;

import java.util.Map;

public class DCUtil {

  public void setPropertiesForDC(DCObject dcObj, Map props) {
    dcObj.setVersionNumber((String) props.get("VersionNumber"));
  }

  public void queryAndSetPropertiesForDC(DCObject dcObj) {
  }
}
