// Stand-in for the maker's WhitelistScanUtil: the SHA-256 checksum of a file under the product home.
package com.adventnet.me.opmanager.server.whitelist.util;

import com.adventnet.nms.util.PureUtils;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

public class WhitelistScanUtil {

  private static final WhitelistScanUtil INSTANCE = new WhitelistScanUtil();

  public static WhitelistScanUtil getInstance() {
    return INSTANCE;
  }

  /** The checksum in hex of the file at this path relative to the home. */
  public String getFileChecksum(String relativePath) throws Exception {
    MessageDigest digest = MessageDigest.getInstance("SHA-256");
    try (InputStream in = new FileInputStream(PureUtils.rootDir + relativePath)) {
      byte[] buffer = new byte[65536];
      for (int n; (n = in.read(buffer)) != -1; ) {
        digest.update(buffer, 0, n);
      }
    }
    StringBuilder hex = new StringBuilder();
    for (byte b : digest.digest()) {
      hex.append(String.format("%02x", b));
    }
    return hex.toString();
  }
}
