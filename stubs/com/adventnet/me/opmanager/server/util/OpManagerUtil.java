// Stand-in for the maker's OpManagerUtil: deletes a folder with all it holds, and puts the licence
// in the user's session (there is no licence here: nothing to put).
package com.adventnet.me.opmanager.server.util;

import java.io.File;
import javax.servlet.http.HttpSession;

public class OpManagerUtil {

  private static OpManagerUtil opManagerUtil = new OpManagerUtil();

  public static OpManagerUtil getInstance() {
    return opManagerUtil;
  }

  public void deleteDirectory(String path) {
    File dir = new File(path);
    File[] files = dir.listFiles();
    if (files != null) {
      for (File file : files) {
        deleteDirectory(file.getPath());
      }
    }
    dir.delete();
  }

  public void setOPMLicenseInSession(HttpSession session, int type) {
  }
}
