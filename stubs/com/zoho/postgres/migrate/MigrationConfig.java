// Stand-in for the migration tool's MigrationConfig: what one migration works with. The product
// home (-Dserver.dir), the installer's properties, whether the product runs its own (bundled)
// server, the old and new PostgreSQL versions, the archiver, the migration handler the properties
// name, and the product's database as the home's conf/databaseParams.conf gives it.
package com.zoho.postgres.migrate;

import com.adventnet.persistence.UpdateManagerUtil;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

public class MigrationConfig {

  private final Properties properties;
  private final String serverHome = UpdateManagerUtil.getServerDir();
  private final Properties dbParams = new Properties();
  private final Archiver archiver = new Archiver();
  private final DumpMigration migrationHandler;
  private PGVersion oldVersion = null;
  private PGVersion newVersion = null;

  public MigrationConfig(Properties properties, boolean bundledDB) throws Exception {
    this.properties = properties;
    try (FileInputStream in = new FileInputStream(Paths.get(serverHome, "conf", "databaseParams.conf").toFile())) {
      dbParams.load(in);
    }
    String handler = bundledDB ? properties.getProperty("bundled.db.migration.handler", DumpMigration.class.getName())
        : properties.getProperty("installed.db.migration.handler", InstalledDBMigration.class.getName());
    migrationHandler = (DumpMigration) Class.forName(handler).getDeclaredConstructor().newInstance();
  }

  public String getServerHome() {
    return serverHome;
  }

  public Properties getProperties() {
    return properties;
  }

  public PGVersion getOldVersion() {
    return oldVersion;
  }

  public void setOldVersion(PGVersion oldVersion) {
    this.oldVersion = oldVersion;
  }

  public PGVersion getNewVersion() {
    return newVersion;
  }

  public void setNewVersion(PGVersion newVersion) {
    this.newVersion = newVersion;
  }

  public Archiver getArchiver() {
    return archiver;
  }

  public DumpMigration getMigrationHandler() {
    return migrationHandler;
  }

  /** The pack's post-install folder: <home>/Patch/<patchversion>/<context>/PostInstall. */
  public File getPostInstallDir() {
    return Paths.get(serverHome, "Patch", properties.getProperty("patchversion"), properties.getProperty("context"), "PostInstall").toFile();
  }

  public String getDatabaseName() {
    String url = dbParams.getProperty("url");
    return url.substring(url.lastIndexOf('/') + 1).split("\\?")[0];
  }

  public String getUserName() {
    return dbParams.getProperty("userName");
  }

  public String getPassword() {
    return dbParams.getProperty("password", "");
  }

  /** The database on the product's server as a libpq URI, for the PostgreSQL tools. */
  public String getDatabaseURI(String database) {
    String url = dbParams.getProperty("url");
    return url.substring("jdbc:".length(), url.lastIndexOf('/') + 1) + database;
  }

  public Connection getConnection(String database) throws SQLException {
    return DriverManager.getConnection("jdbc:" + getDatabaseURI(database), getUserName(), getPassword());
  }

  /** The major version of the server the product's database is on. */
  public String getServerVersion() throws SQLException {
    try (Connection c = getConnection(getDatabaseName()); Statement s = c.createStatement(); ResultSet rs = s.executeQuery("SHOW server_version_num")) {
      rs.next();
      return String.valueOf(rs.getInt(1) / 10000);
    }
  }

  public boolean databaseExists(String database) throws SQLException {
    try (Connection c = getConnection("postgres"); PreparedStatement ps = c.prepareStatement("SELECT 1 FROM pg_database WHERE datname = ?")) {
      ps.setString(1, database);
      try (ResultSet rs = ps.executeQuery()) {
        return rs.next();
      }
    }
  }

  /** Ends the sessions on the database, then runs the statements on the server's maintenance database. */
  public void alterDatabases(String database, String... statements) throws SQLException {
    try (Connection c = getConnection("postgres")) {
      try (PreparedStatement ps = c.prepareStatement("SELECT pg_terminate_backend(pid) FROM pg_stat_activity WHERE datname = ? AND pid <> pg_backend_pid()")) {
        ps.setString(1, database);
        ps.execute();
      }
      try (Statement s = c.createStatement()) {
        for (String sql : statements) {
          s.execute(sql);
        }
      }
    }
  }
}
