// Stand-in for the server's PostgreSQL adapter: its SQL generator; the PostgreSQL versions a
// migration compares. The build's version is PGVersion of conf/Persistence/persistence-configurations.xml
// (of -Dserver.dir).
package com.adventnet.me.opmanager.dbmanager;

import com.adventnet.db.adapter.postgres.PostgresSQLGenerator;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.ConfigurationParser;
import com.adventnet.persistence.UpdateManagerUtil;

import java.nio.file.Paths;
import java.sql.ResultSet;
import java.sql.Statement;

public class ITOMPostgresDBAdapter {

  private final PostgresSQLGenerator sqlGenerator = new PostgresSQLGenerator();

  public PostgresSQLGenerator getSQLGenerator() {
    return sqlGenerator;
  }

  /** The version the product's database is expected on: with is.installed.db.fallback, the major
   *  version of the installed server that holds it; else the build's. */
  public static String getExpectedPGVersion() throws Exception {
    if (!Boolean.getBoolean("is.installed.db.fallback")) {
      return getPGPatchVersion();
    }
    try (Statement s = RelationalAPI.getInstance().getConnection().createStatement(); ResultSet rs = s.executeQuery("SHOW server_version_num")) {
      rs.next();
      return String.valueOf(rs.getInt(1) / 10000);
    }
  }

  public static String getPGPatchVersion() throws Exception {
    return new ConfigurationParser(Paths.get(UpdateManagerUtil.getServerDir(), "conf", "Persistence", "persistence-configurations.xml").toString())
        .getConfigurationValue("PGVersion");
  }
}
