/*
 * Builds one home copy when the class loads, adding a DBATest data dictionary of three tables.
 * Before each test it recreates the database through persistence start and then alters it away
 * from that dictionary. Each test runs DBAStandaloneExecutor in a child JVM pointed at that home
 * and answers its prompt on stdin. Answer 1 must yield a report of the drift and repair it; answer
 * 2 must leave the database unchanged. Both runs must exit with 255. The results are read back
 * from PostgreSQL's catalogs.
 */
package com.calvodex.itom.healthchecker.dbanalyzer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.persistence.PersistenceInitializer;
import com.calvodex.ChildJvm;
import com.calvodex.TestHome;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The standalone analyzer on a database drifted from a module's data dictionary. */
class DBAStandaloneExecutorTest {

  private static final String DB = TestHome.db("dbastandaloneexecutortest");
  /**
   * DB is initialized before HOME because static fields initialize in declaration order.
   */
  private static final File HOME = home();

  private static File home() {
    try {
      File home = TestHome.copy();
      // Set in this JVM for persistence start in driftedDatabase; the child JVM receives it as a
      // -D argument instead.
      System.setProperty("server.home", home.getPath());
      Files.createDirectories(home.toPath().resolve("conf/DBATest"));
      Files.writeString(home.toPath().resolve("conf/DBATest/data-dictionary.xml"), "<data-dictionary name=\"DBATest\">\n"
          + "<table name=\"DBATestMatch\"><column name=\"ID\" type=\"BIGINT\" nullable=\"false\"/><column name=\"NAME\" type=\"CHAR\" size=\"50\"/>"
          + "<primary-key name=\"DBATestMatch_PK\" columns=\"ID\"/></table>\n"
          + "<table name=\"DBATestDropped\"><column name=\"ID\" type=\"BIGINT\" nullable=\"false\"/><primary-key name=\"DBATestDropped_PK\" columns=\"ID\"/></table>\n"
          + "<table name=\"DBATestDrift\"><column name=\"ID\" type=\"BIGINT\" nullable=\"false\"/><column name=\"NAME\" type=\"CHAR\" size=\"100\" nullable=\"false\"/>"
          + "<column name=\"DESCR\" type=\"CHAR\" size=\"200\"/><column name=\"CODE\" type=\"CHAR\" size=\"20\" nullable=\"false\"/>"
          + "<primary-key name=\"DBATestDrift_PK\" columns=\"ID\"/></table>\n</data-dictionary>\n");
      return home;
    } catch (Exception e) {
      // Wrapped because a static field initializer may not throw checked exceptions.
      throw new IllegalStateException(e);
    }
  }

  /** A database made by persistence's start, then a table dropped, a column dropped, one shortened, a NOT NULL and a primary key dropped. */
  @BeforeEach
  void driftedDatabase() throws Exception {
    // Recreated for each test, so fixes made by one test do not carry into the next.
    TestHome.database(HOME, DB);
    PersistenceInitializer.initialize(HOME + "/conf");
    PersistenceInitializer.stopDB();
    try (Connection c = connect(); Statement s = c.createStatement()) {
      // The row goes in before NAME is narrowed to varchar(50), and 'a' still fits that size.
      s.execute("INSERT INTO DBATestDrift VALUES (1, 'a', 'b', 'c')");
      s.execute("DROP TABLE DBATestDropped");
      // In one statement: DESCR dropped, NAME shortened from 100 to 50, CODE made nullable and the
      // primary key dropped.
      s.execute("ALTER TABLE DBATestDrift DROP COLUMN DESCR, ALTER COLUMN NAME TYPE varchar(50), ALTER COLUMN CODE DROP NOT NULL, DROP CONSTRAINT DBATestDrift_PK");
    }
  }

  @AfterAll
  static void dropDatabase() throws Exception {
    TestHome.dropDatabase(DB);
  }

  @Test
  void consentScansReportsAndFixes() throws Exception {
    ChildJvm run = ChildJvm.runWithInput(null, List.of("-Dserver.home=" + HOME), "1\n", DBAStandaloneExecutor.class.getName());
    assertEquals(255, run.exitCode, run.output);
    String report = Files.readString(report());
    // Only the report's text is matched; the bracketed numbers are those it prints for each issue
    // kind.
    for (String issue : List.of("TABLE_MISSING_IN_DB [ 2 ]", "COLUMN_MISSING_IN_DB [ 22 ]", "COLUMN_MAX_SIZE_MISMATCH_IN_DB [ 24 ]", "COLUMN_NOT_NULL_MISMATCH_IN_DB [ 30 ]", "PK_MISSING_IN_DB [ 82 ]")) {
      assertTrue(report.contains(issue), report);
    }
    // A table that matches its dictionary must not appear in the report at all.
    assertFalse(report.contains("DBATestMatch"), report);
    assertTrue(report.contains("Tablename :: [ DBATestDropped ] Issues Fixed :: [ [TABLE_MISSING_IN_DB] ]"), report);
    try (Connection c = connect(); Statement s = c.createStatement()) {
      // After the repair, DESCR is back at 200, NAME is back at 100 and NOT NULL, and CODE is NOT
      // NULL again. ID shows 0 because a BIGINT has neither a varchar length nor a length check.
      assertEquals("[code:NO:20, descr:YES:200, id:NO:0, name:NO:100]", columns("dbatestdrift"));
      // The dropped table comes back with only its ID column.
      assertEquals("[id:NO:0]", columns("dbatestdropped"));
      ResultSet rs = s.executeQuery("SELECT conname FROM pg_constraint WHERE contype = 'p' AND conrelid = 'dbatestdrift'::regclass");
      assertTrue(rs.next());
      assertEquals("dbatestdrift_pk", rs.getString(1));
    }
    // A copy of the report must exist under conf/ServerHealthCheck, in the same folder name and
    // file name that it has under logs.
    assertTrue(Files.exists(HOME.toPath().resolve("conf/ServerHealthCheck").resolve(report().getParent().getFileName()).resolve(report().getFileName())));
  }

  @Test
  void otherAnswerLeavesDatabaseAlone() throws Exception {
    ChildJvm run = ChildJvm.runWithInput(null, List.of("-Dserver.home=" + HOME), "2\n", DBAStandaloneExecutor.class.getName());
    assertEquals(255, run.exitCode, run.output);
    // Unchanged drift: CODE still nullable, DESCR absent, NAME still 50.
    assertEquals("[code:YES:20, id:NO:0, name:NO:50]", columns("dbatestdrift"));
    // A dropped table has no rows in information_schema.columns, so the list is empty.
    assertEquals("[]", columns("dbatestdropped"));
  }

  /** column:nullable:length, the length from varchar or from the length check. */
  private static String columns(String table) throws Exception {
    // The length comes from varchar's character_maximum_length when there is one. Otherwise it is
    // the largest n in a check constraint on that column whose text has "(column)::" and "<= n";
    // with neither, it is 0. For example, a check containing "(name)::text) <= 100" gives
    // name:...:100.
    return TestHome.query(DB, "SELECT c.column_name || ':' || c.is_nullable || ':' || COALESCE(c.character_maximum_length, "
        + "(SELECT MAX(substring(pg_get_constraintdef(k.oid) from '<= (\\d+)')::int) FROM pg_constraint k WHERE k.conrelid = c.table_name::regclass "
        + "AND k.contype = 'c' AND pg_get_constraintdef(k.oid) LIKE '%(' || c.column_name || ')::%'), 0) FROM information_schema.columns c "
        + "WHERE c.table_name = ? ORDER BY c.column_name", table);
  }

  private static Path report() throws Exception {
    try (Stream<Path> files = Files.walk(HOME.toPath().resolve("logs/ServerHealthCheck"))) {
      List<Path> reports = files.filter(p -> p.getFileName().toString().startsWith("DBAnalyzer_Report_")).collect(Collectors.toList());
      // Exactly one report file must exist anywhere under logs/ServerHealthCheck.
      assertEquals(1, reports.size(), reports.toString());
      return reports.get(0);
    }
  }

  private static Connection connect() throws Exception {
    return TestHome.connect(DB);
  }
}
