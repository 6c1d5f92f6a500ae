// Stand-in for the maker's ShutDownServer: a restart starts the product anew (bin/run.sh) and ends
// this server.
package com.adventnet.nms.admin;

import com.adventnet.nms.util.FileConstants;

import java.io.File;

public class ShutDownServer {

  public static void restartService() throws Exception {
    new ProcessBuilder("sh", FileConstants.BIN_DIR + "run.sh").directory(new File(FileConstants.BIN_DIR)).start();
    System.exit(0);
  }
}
