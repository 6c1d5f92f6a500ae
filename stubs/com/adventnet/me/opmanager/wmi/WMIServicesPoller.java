// Stand-in for the maker's WMIServicesPoller: application services (MSSQL, AD, Exchange) of a device
// are not kept in this slice.
package com.adventnet.me.opmanager.wmi;

import com.adventnet.persistence.DataObject;

public class WMIServicesPoller {

  public DataObject getApplicationServicesForDevice(String deviceName, String application) {
    return null;
  }
}
