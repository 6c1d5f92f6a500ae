/*
 * Checks ITOMSkipTableHandler.getTablesToSkipData on a database of its own, built once from a
 * copied home and its persistence config. Each test writes MetaTable rows and data tables over
 * JDBC, calls the handler, and checks both the returned names and the dump.db system property the
 * handler sets. The after-each step resets both, so the two tests can run in either order.
 */
package com.calvodex.itom.postgres.migrate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.persistence.PersistenceInitializer;
import com.calvodex.TestHome;
import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;
import java.util.TreeSet;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The skip handler as the migration tool calls it, on the old database, with the listeners of the home's config. */
class ITOMSkipTableHandlerTest {

  private static final String DB = TestHome.db("itomskiptablehandlertest");

  @BeforeAll
  static void database() throws Exception {
    File home = TestHome.copy();
    TestHome.database(home, DB);
    System.setProperty("server.home", home.getPath());
    System.setProperty("server.dir", home.getPath());
    PersistenceInitializer.initialize(home + "/conf");
    PersistenceInitializer.stopDB();
  }

  @AfterAll
  static void drop() throws Exception {
    TestHome.dropDatabase(DB);
  }

  @AfterEach
  void clear() throws Exception {
    // The second test expects the handler to set dump.db to true, so a leftover value would break
    // the assertFalse of the first test.
    System.clearProperty("dump.db");
    try (Connection c = connect(); Statement s = c.createStatement()) {
      // Only the rows go and the created tables stay, which is why each CREATE uses IF NOT EXISTS.
      s.execute("DELETE FROM MetaTable");
    }
  }

  @Test
  void namesTheTablesOfClosedArchivesAfterRemovingStaleEntries() throws Exception {
    try (Connection c = connect(); Statement s = c.createStatement()) {
      // Traced against the expected list: IfHourly/X1 gives IfHourlyRATE_X1 and IfHourlySUM_X1,
      // IfRaw/A with end 10 gives IfRaw_A, IfRaw/B with end -1 is left out, Foo/7 gives Foo7,
      // Bar/Audit_Bar1 gives Audit_Bar1, and Gone/X has no table.
      s.execute("INSERT INTO MetaTable VALUES ('IfHourly', 'X1', 10), ('IfRaw', 'A', 10), ('IfRaw', 'B', -1), ('Foo', '7', 10), "
          + "('Bar', 'Audit_Bar1', 10), ('Gone', 'X', 10)");
      for (String table : List.of("IfHourlyRATE_X1", "IfHourlySUM_X1", "IfRaw_A", "IfRaw_B", "Foo7", "Audit_Bar1")) {
        s.execute("CREATE TABLE IF NOT EXISTS " + table + " (V int)");
      }
      List<String> tables = new ITOMSkipTableHandler().getTablesToSkipData(c);
      assertEquals(new TreeSet<>(List.of("IfHourlyRATE_X1", "IfHourlySUM_X1", "IfRaw_A", "Foo7", "Audit_Bar1")), new TreeSet<>(tables));
      assertFalse(Boolean.getBoolean("dump.db"));
      // The Gone row, whose table never exists, must have been deleted from MetaTable.
      try (ResultSet rs = s.executeQuery("SELECT count(*) FROM MetaTable WHERE LOOKUPTABLENAME = 'Gone'")) {
        rs.next();
        assertEquals(0, rs.getInt(1));
      }
    }
  }

  @Test
  void withNothingToLeaveOutTheDumpTakesTheWholeDatabase() throws Exception {
    try (Connection c = connect(); Statement s = c.createStatement()) {
      s.execute("CREATE TABLE IF NOT EXISTS IfRaw_B (V int)");
      s.execute("INSERT INTO MetaTable VALUES ('IfRaw', 'B', -1)");
      assertEquals(List.of(), new ITOMSkipTableHandler().getTablesToSkipData(c));
      assertTrue(Boolean.getBoolean("dump.db"));
      // dump.db is still true from the first call, and with the archive closed at end time 10 the
      // list is still empty.
      s.execute("UPDATE MetaTable SET ENDTIME = 10");
      assertEquals(List.of(), new ITOMSkipTableHandler().getTablesToSkipData(c));
    }
  }

  private static Connection connect() throws Exception {
    return TestHome.connect(DB);
  }
}
