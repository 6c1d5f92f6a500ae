// Stand-in for the migration tool's PostgresPostProcessor, which the installer calls after laying a
// pack that brings a new PostgreSQL. install migrates the product's database with the handler the
// properties name (bundled.db.migration.handler when conf/Persistence/persistence-configurations.xml
// says the product starts its own server, else installed.db.migration.handler): preInvokeMigration,
// then upgrade; it answers 1 (done) or 9 (failed). revert puts back the database the last migration
// kept.
package com.zoho.postgres;

import com.adventnet.persistence.ConfigurationParser;
import com.adventnet.persistence.UpdateManagerUtil;
import com.zoho.postgres.migrate.MigrationConfig;
import com.zoho.postgres.migrate.MigrationResult;
import com.zoho.postgres.migrate.MigrationStatus;
import com.zoho.postgres.migrate.PGVersion;

import java.nio.file.Paths;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PostgresPostProcessor {

  private static final Logger LOGGER = Logger.getLogger(PostgresPostProcessor.class.getName());

  public int install(Properties properties) {
    try {
      MigrationConfig cfg = initialize(properties, Boolean.parseBoolean(configuration().getConfigurationValue("StartDBServer")) ? 0 : 1);
      cfg.getMigrationHandler().preInvokeMigration(cfg);
      MigrationResult result = cfg.getMigrationHandler().upgrade(cfg);
      LOGGER.log(Level.INFO, "PostgreSQL migration :: {0}", result);
      return result == MigrationResult.SUCCESS ? 1 : 9;
    } catch (Exception e) {
      LOGGER.log(Level.SEVERE, "PostgreSQL migration failed", e);
      return 9;
    }
  }

  public int revert(Properties properties) {
    try {
      MigrationConfig cfg = initialize(properties, 0);
      String db = cfg.getDatabaseName();
      if (cfg.databaseExists(db + "_old")) {
        LOGGER.log(Level.INFO, "Putting back the database {0} the migration kept", db);
        cfg.alterDatabases(db, "DROP DATABASE \"" + db + "\"", "ALTER DATABASE \"" + db + "_old\" RENAME TO \"" + db + "\"");
      }
      return 1;
    } catch (Exception e) {
      LOGGER.log(Level.SEVERE, "PostgreSQL migration revert failed", e);
      return 9;
    }
  }

  /** type 0: the product's own (bundled) server, 1: an installed one. */
  protected MigrationConfig initialize(Properties properties, int type) throws Exception {
    MigrationConfig cfg = new MigrationConfig(properties, type == 0);
    cfg.setOldVersion(new PGVersion(cfg.getServerVersion()));
    cfg.setNewVersion(new PGVersion(configuration().getConfigurationValue("PGVersion")));
    MigrationStatus.getStatus().setOldVersion(cfg.getOldVersion());
    MigrationStatus.getStatus().setNewVersion(cfg.getNewVersion());
    return cfg;
  }

  private ConfigurationParser configuration() throws Exception {
    return new ConfigurationParser(Paths.get(UpdateManagerUtil.getServerDir(), "conf", "Persistence", "persistence-configurations.xml").toString());
  }
}
