/*
 * Runs the installer in a child JVM against a copied home whose PostgreSQL database prepare fills,
 * then checks the files and rows it leaves. Each test calls prepare first, which sets home and the
 * database, and then either install or a direct revert run. ChildJvm returns the exit code and
 * output, and every assertion prints that output when it fails. The bundled flag and the
 * PostgreSQL version written into the persistence configuration differ between the tests, and so
 * does what each test expects.
 */
package com.zoho.postgres.migrate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.ChildJvm;
import com.calvodex.TestHome;
import com.zoho.postgres.InstallerExample;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The installer's calls of the post processor (InstallerExample in a child JVM) on a home with a pack that brings PostgreSQL. */
class ITOMPostgresPostProcessorTest {

  /**
   * The database's _old and _new copies use this name as their prefix, which dropDatabases relies
   * on.
   */
  private static final String DB = TestHome.db("itompostprocessortest");
  /**
   * The pack's post-install folder for patch 12.7.100 in the PROBE context; the same version and
   * context go to the installer as arguments.
   */
  private static final String POST_INSTALL = "Patch/12.7.100/PROBE/PostInstall/";
  private static final String HANDLERS = "com.calvodex.itom.postgres.migrate.";
  /**
   * Set anew by every prepare, so each test must call prepare before file, write, zip or install.
   */
  private File home;

  @AfterEach
  void dropDatabases() throws Exception {
    // The _old and _new copies are dropped too, because they outlive the run: the bundled test
    // reads DB_old afterwards.
    for (String name : List.of(DB, DB + "_old", DB + "_new")) {
      TestHome.dropDatabase(name);
    }
  }

  @Test
  void bundledInstallCarriesCStoreAndLeavesOutTheDataOfClosedArchives() throws Exception {
    prepare(true, "15");
    // Names the extension in upper case among the preload libraries; this test expects the CStore
    // files from prepare to reach pg_migrate.
    write("pgsql/ext_conf/aaproduct_ext.conf", "shared_preload_libraries = 'pg_stat_statements,CSTORE_FDW'");
    ChildJvm run = install(List.of());
    assertEquals(0, run.exitCode, run.output);
    Path cstore = file(POST_INSTALL + "pg_migrate/lib/postgresql/cstore_fdw.so").toPath();
    assertTrue(Files.isExecutable(cstore), run.output);
    assertTrue(file(POST_INSTALL + "pg_migrate/share/postgresql/extension/cstore_fdw.control").canExecute());
    // prepare wrote "old" into initPgsql.bat and "new" into its backup, so "new" means the backup
    // was put back.
    assertEquals("new", Files.readString(file("bin/initPgsql.bat").toPath()));
    // From prepare's rows: A (ENDTIME 100) loses its two rows and B (-1) keeps its one, Foo 7
    // (ENDTIME 5) loses its row, and MetaTable keeps three entries, ordered '7', 'A', 'B', without
    // Gone X.
    assertEquals(List.of("0", "1", "0", "Foo 7,IfRaw A,IfRaw B"), query(DB, "SELECT count(*) FROM IfRaw_A", "SELECT count(*) FROM IfRaw_B",
        "SELECT count(*) FROM Foo7", "SELECT string_agg(LOOKUPTABLENAME || ' ' || ARCHIVETABLENAME, ',' ORDER BY ARCHIVETABLENAME) FROM MetaTable"));
    // The closed archive's two rows survive in the _old database.
    assertEquals(List.of("2"), query(DB + "_old", "SELECT count(*) FROM IfRaw_A"));
  }

  @Test
  void fileDumpInstallTakesAllTheData() throws Exception {
    prepare(true, "15");
    ChildJvm run = install(List.of("-Dfile.dump.migration=true"));
    assertEquals(0, run.exitCode, run.output);
    assertTrue(run.output.contains("Going to set dump type as DB to DB"), run.output);
    // With file dump set, every row is kept: IfRaw_A's 2 and Foo7's 1.
    assertEquals(List.of("2", "1"), query(DB, "SELECT count(*) FROM IfRaw_A", "SELECT count(*) FROM Foo7"));
  }

  @Test
  void installedDBNotCompatibleIsMigratedAgainWithoutNewDataFolder() throws Exception {
    // Not bundled, and version "99" in the configuration; the test expects the installed-DB retry
    // path.
    prepare(false, "99");
    ChildJvm run = install(List.of());
    assertEquals(0, run.exitCode, run.output);
    assertTrue(run.output.contains("migrationResult for retry migration for installed DB :: SUCCESS"), run.output);
    assertFalse(file(POST_INSTALL + "pg_migrate/lib/postgresql/cstore_fdw.so").exists());
    // The closed archive's data is left out on this path as well.
    assertEquals(List.of("0", "1"), query(DB, "SELECT count(*) FROM IfRaw_A", "SELECT count(*) FROM IfRaw_B"));
  }

  @Test
  void failedMigrationStillRestoresInitPgsql() throws Exception {
    prepare(true, "15");
    // Without the PostgreSQL zip the migration fails; yet initPgsql.bat must still come back as
    // "new".
    Files.delete(file(POST_INSTALL + "pgsql_patch/pgsql_64_lin.zip").toPath());
    ChildJvm run = install(List.of());
    assertEquals(1, run.exitCode, run.output);
    assertTrue(run.output.contains("status 9"), run.output);
    assertEquals("new", Files.readString(file("bin/initPgsql.bat").toPath()));
  }

  @Test
  void probeRevertLaysTheFixAndMarksThePatchFailed() throws Exception {
    prepare(true, "15");
    // The zip holds one class file whose content is its own entry name, which the assertion below
    // compares.
    zip(POST_INSTALL + "ee_comm_disable_patch_12_7_zip", "com/calvodex/Fix.class");
    // Calls revert directly, without the handler arguments that install passes.
    ChildJvm run = ChildJvm.run(home, List.of("-Dserver.home=" + home), InstallerExample.class.getName(), "revert",
        "patchversion=12.7.100", "context=PROBE");
    assertEquals(0, run.exitCode, run.output);
    assertEquals("com/calvodex/Fix.class", Files.readString(file("lib/fix/com/calvodex/Fix.class").toPath()));
    // The revert leaves the patch's row in InstalledPatchDetails with status FAILURE.
    assertEquals(List.of("FAILURE"), query(DB, "SELECT STATUS FROM InstalledPatchDetails WHERE PATCHID = '12.7.100'"));
  }

  /** A home whose database has two archives of IfRaw (A closed, B live) and a closed one of Foo, a stale entry, and a pack. */
  private void prepare(boolean bundled, String pgVersion) throws Exception {
    home = TestHome.copy();
    TestHome.database(home, DB);
    // Gone X has no table, which makes it the stale entry.
    query(DB, "CREATE TABLE MetaTable (LOOKUPTABLENAME varchar(100), ARCHIVETABLENAME varchar(100), ENDTIME bigint)",
        "INSERT INTO MetaTable VALUES ('IfRaw', 'A', 100), ('IfRaw', 'B', -1), ('Foo', '7', 5), ('Gone', 'X', 5)",
        "CREATE TABLE IfRaw_A (V int)", "INSERT INTO IfRaw_A VALUES (1), (2)", "CREATE TABLE IfRaw_B (V int)",
        "INSERT INTO IfRaw_B VALUES (3)", "CREATE TABLE Foo7 (V int)", "INSERT INTO Foo7 VALUES (4)");
    Path conf = file("conf/Persistence/persistence-configurations.xml").toPath();
    // Replaces every quoted "false" and "15", so the copied file must hold exactly those values
    // for bundled and pgVersion to take effect.
    Files.writeString(conf, Files.readString(conf).replace("\"false\"", "\"" + bundled + "\"").replace("\"15\"", "\"" + pgVersion + "\""));
    // The failure test deletes this zip.
    zip(POST_INSTALL + "pgsql_patch/pgsql_64_lin.zip", "bin/postgres");
    for (String f : List.of("lib/postgresql/cstore_fdw.so", "include/cstore.h", "share/postgresql/extension/cstore_fdw.control")) {
      write("product_package/extensions/CStore/linux/" + f, f);
    }
    write("bin/initPgsql.bat", "old");
    write("bin/initPgsql_tmp_per_bkp.bat", "new");
  }

  private ChildJvm install(List<String> jvmArgs) throws Exception {
    // Copied because List.of gives a list that cannot take the added server.home.
    List<String> args = new ArrayList<>(jvmArgs);
    args.add("-Dserver.home=" + home);
    return ChildJvm.run(home, args, InstallerExample.class.getName(), "install", "patchversion=12.7.100", "context=PROBE",
        "bundled.db.migration.handler=" + HANDLERS + "BundledDBMigrationHandler", "installed.db.migration.handler=" + HANDLERS + "InstalledDBMigrationHandler",
        "skip.table.handler=" + HANDLERS + "ITOMSkipTableHandler");
  }

  private File file(String path) {
    return new File(home, path);
  }

  private void write(String path, String content) throws Exception {
    file(path).getParentFile().mkdirs();
    Files.writeString(file(path).toPath(), content);
  }

  /** A zip holding files (without folder entries), each with its own name as content. */
  private void zip(String path, String... entries) throws Exception {
    file(path).getParentFile().mkdirs();
    try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file(path)))) {
      for (String entry : entries) {
        zip.putNextEntry(new ZipEntry(entry));
        // The content is the entry name in the platform's default charset.
        zip.write(entry.getBytes());
      }
    }
  }

  private static List<String> query(String db, String... sqls) throws Exception {
    List<String> results = new ArrayList<>();
    // Opens a new connection per call, as postgres with an empty password on the local default
    // port.
    try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/" + db, "postgres", ""); Statement s = c.createStatement()) {
      for (String sql : sqls) {
        // Only statements that return rows add to the list, so DDL and INSERT add nothing and
        // prepare's call returns an empty list.
        if (s.execute(sql)) {
          try (ResultSet rs = s.getResultSet()) {
            // Takes the first column of the first row; each SELECT in these tests returns one row.
            rs.next();
            results.add(rs.getString(1));
          }
        }
      }
    }
    return results;
  }
}
