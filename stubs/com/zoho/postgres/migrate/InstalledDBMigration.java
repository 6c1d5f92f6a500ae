// Stand-in for the migration tool's InstalledDBMigration: the migration of a database on an
// installed PostgreSQL server (not one the product starts). Giving that server a new data folder
// (property init.data.dir.installed.db, on unless "false") needs the server to run the new version
// already; otherwise the migration is reported not compatible (system property
// installed.db.pg.migrate.not.compatible) and fails. Without it the database moves by a dump.
package com.zoho.postgres.migrate;

import java.util.logging.Level;
import java.util.logging.Logger;

public class InstalledDBMigration extends DumpMigration {

  private static final Logger LOGGER = Logger.getLogger(InstalledDBMigration.class.getName());

  @Override
  public MigrationResult upgrade(MigrationConfig cfg) throws Exception {
    boolean initDataDir = !"false".equals(cfg.getProperties().getProperty("init.data.dir.installed.db"));
    if (initDataDir && !cfg.getOldVersion().version().equals(cfg.getNewVersion().version())) {
      LOGGER.log(Level.WARNING, "Installed server runs PostgreSQL {0}, the pack brings {1} :: not compatible", new Object[]{cfg.getOldVersion(), cfg.getNewVersion()});
      System.setProperty("installed.db.pg.migrate.not.compatible", "true");
      return MigrationResult.FAILURE;
    }
    return super.upgrade(cfg);
  }
}
