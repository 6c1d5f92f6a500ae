// Stand-in for the server's NmsUtil: the server's RelationalAPI.
package com.adventnet.nms.util;

import com.adventnet.db.api.RelationalAPI;

public class NmsUtil {

  public static RelationalAPI relapi = RelationalAPI.getInstance();
}
