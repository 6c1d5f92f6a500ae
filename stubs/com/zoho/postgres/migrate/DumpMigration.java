// Stand-in for the migration tool's DumpMigration: moves the product's database to the new
// PostgreSQL by a dump. preInvokeMigration extracts the new PostgreSQL home from the pack's archive
// (PostInstall/pgsql_patch/pgsql_*.7z|.zip into PostInstall/pg_migrate) and carries the current
// home's ext_conf into it; upgrade dumps the database (pg_dump) leaving out what the skip handler
// (property skip.table.handler) names, restores it (pg_restore) as a new database and puts that in
// place of the old one, which is kept as <name>_old.
package com.zoho.postgres.migrate;

import com.zoho.framework.utils.FileUtils;

import java.io.File;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DumpMigration {

  private static final Logger LOGGER = Logger.getLogger(DumpMigration.class.getName());

  public void preInvokeMigration(MigrationConfig cfg) throws Exception {
    File[] archives = new File(cfg.getPostInstallDir(), "pgsql_patch").listFiles((dir, name) -> name.startsWith("pgsql_") && (name.endsWith(".7z") || name.endsWith(".zip")));
    if (archives == null || archives.length == 0) {
      throw new Exception("No PostgreSQL archive in " + cfg.getPostInstallDir() + File.separator + "pgsql_patch");
    }
    File newHome = new File(cfg.getPostInstallDir(), "pg_migrate");
    cfg.getArchiver().unzip(archives[0].getPath(), newHome.getPath());
    File extConf = new File(cfg.getServerHome(), "pgsql" + File.separator + "ext_conf");
    if (extConf.isDirectory()) {
      FileUtils.copyDirectory(extConf, new File(newHome, "ext_conf"));
    }
    MigrationStatus.getStatus().setNewDBExtractedLocation(newHome);
    LOGGER.log(Level.INFO, "New PostgreSQL home extracted to {0}", newHome);
  }

  public MigrationResult upgrade(MigrationConfig cfg) throws Exception {
    List<String> skipSchema = null;
    List<String> skipData = null;
    String db = cfg.getDatabaseName();
    String skipTableHandler = cfg.getProperties().getProperty("skip.table.handler");
    if (skipTableHandler != null) {
      SkipTableHandler handler = (SkipTableHandler) Class.forName(skipTableHandler).getDeclaredConstructor().newInstance();
      try (Connection c = cfg.getConnection(db)) {
        skipSchema = handler.getTablesToSkipSchema(c);
        skipData = handler.getTablesToSkipData(c);
      }
    }
    LOGGER.log(Level.INFO, "Tables left out :: {0}, tables without data :: {1}", new Object[]{skipSchema, skipData});
    File dump = new File(cfg.getPostInstallDir(), db + ".dump");
    List<String> dumpCommand = new ArrayList<>(List.of("pg_dump", "-Fc", "-U", cfg.getUserName(), "-f", dump.getPath()));
    if (skipSchema != null) {
      skipSchema.forEach(t -> dumpCommand.add("--exclude-table=" + t));
    }
    if (skipData != null) {
      skipData.forEach(t -> dumpCommand.add("--exclude-table-data=" + t));
    }
    dumpCommand.add(cfg.getDatabaseURI(db));
    String newDb = db + "_new";
    cfg.alterDatabases(newDb, "DROP DATABASE IF EXISTS \"" + newDb + "\"", "CREATE DATABASE \"" + newDb + "\"");
    if (run(cfg, dumpCommand) != 0 || run(cfg, List.of("pg_restore", "-U", cfg.getUserName(), "-d", cfg.getDatabaseURI(newDb), dump.getPath())) != 0) {
      return MigrationResult.FAILURE;
    }
    cfg.alterDatabases(db, "DROP DATABASE IF EXISTS \"" + db + "_old\"", "ALTER DATABASE \"" + db + "\" RENAME TO \"" + db + "_old\"",
        "ALTER DATABASE \"" + newDb + "\" RENAME TO \"" + db + "\"");
    return MigrationResult.SUCCESS;
  }

  private int run(MigrationConfig cfg, List<String> command) throws Exception {
    ProcessBuilder pb = new ProcessBuilder(command).redirectErrorStream(true);
    pb.environment().put("PGPASSWORD", cfg.getPassword());
    Process p = pb.start();
    String output = new String(p.getInputStream().readAllBytes());
    int exitCode = p.waitFor();
    LOGGER.log(Level.INFO, "{0} :: exit code {1} {2}", new Object[]{command.get(0), exitCode, output});
    return exitCode;
  }
}
