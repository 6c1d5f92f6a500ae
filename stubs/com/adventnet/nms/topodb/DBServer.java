// Stand-in for the maker's DBServer: the topology database.
package com.adventnet.nms.topodb;

public class DBServer {

  public static TopoAPI topodb = new TopoAPIImpl();
}
