// Stand-in for the maker's ITOMFosDbUtil: the health of a server of the virtual-IP failover pair:
// "serving" for this server when it is the primary, "alive" when it is the standby, "down" for
// a host of the pair that is not this machine's.
package com.adventnet.me.itom.framework.fos;

import com.adventnet.start.opm.StartupHandlerUtil;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

public class ITOMFosDbUtil {

  public static List getHealthStatus(String host) throws Exception {
    List<String> status = new ArrayList<>();
    boolean isThisServer = host != null && InetAddress.getByName(host).isLoopbackAddress();
    status.add(!isThisServer ? "down" : StartupHandlerUtil.getInstance().isPrimaryServer() ? "serving" : "alive");
    return status;
  }
}
