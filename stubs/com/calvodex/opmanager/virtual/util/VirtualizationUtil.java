// Stand-in for the server's virtualization monitoring (not in this slice): the device types of the
// hypervisor hosts it knows.
package com.calvodex.opmanager.virtual.util;

import java.util.Arrays;
import java.util.Collection;

public class VirtualizationUtil {

  public static Collection<String> getVirtualHostTypes() {
    return Arrays.asList("VMware", "HyperV", "Xen", "Nutanix");
  }
}
