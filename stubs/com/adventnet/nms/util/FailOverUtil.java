// Stand-in for the maker's FailOverUtil: the failover pair's servers. No failover is set up here, so
// there are no details.
package com.adventnet.nms.util;

import java.util.Properties;

public class FailOverUtil {

  public static Properties getFailoverDetails() {
    return new Properties();
  }
}
