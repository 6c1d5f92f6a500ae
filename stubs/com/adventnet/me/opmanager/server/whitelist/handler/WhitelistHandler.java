// Stand-in for the maker's WhitelistHandler: the expected SHA-256 of the files shipped under the home,
// from the AgentFileChecksum table ("" when a file has none).
package com.adventnet.me.opmanager.server.whitelist.handler;

import com.adventnet.db.api.RelationalAPI;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class WhitelistHandler {

  private static WhitelistHandler whitelistHandler = new WhitelistHandler();

  public static WhitelistHandler getInstance() {
    return whitelistHandler;
  }

  public String getFileChecksumFromDB(String dir, String fileName) throws Exception {
    try (PreparedStatement ps = RelationalAPI.getInstance().getConnection().prepareStatement("SELECT CHECKSUM FROM AgentFileChecksum WHERE DIRECTORY=? AND FILENAME=?")) {
      ps.setString(1, dir);
      ps.setString(2, fileName);
      try (ResultSet rs = ps.executeQuery()) {
        return rs.next() ? rs.getString(1) : "";
      }
    }
  }
}
