/*
 * Checks how PGMigrateUtil.updateAPMPGMigrateStatusInDB writes the AppManager migration states
 * into AppManagerPGMigrationDetails. Persistence stays up for the whole class and is stopped
 * before the database is dropped. The one test seeds a row, calls the update with states 2, 3 and
 * 4 in turn, and reads the table after each call through row(), which also fails if the table
 * holds more than one row.
 */
package com.calvodex.itom.postgres.migrate;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.persistence.PersistenceInitializer;
import com.calvodex.TestHome;
import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The AppManager migration states in AppManagerPGMigrationDetails, on the home's database. */
class PGMigrateUtilTest {

  private static final String DB = TestHome.db("pgmigrateutiltest");

  @BeforeAll
  static void database() throws Exception {
    File home = TestHome.copy();
    TestHome.database(home, DB);
    System.setProperty("server.home", home.getPath());
    PersistenceInitializer.initialize(home + "/conf");
  }

  @AfterAll
  static void drop() throws Exception {
    PersistenceInitializer.stopDB();
    TestHome.dropDatabase(DB);
  }

  @Test
  void startProgressAndEndStatesLandInTheOneRow() throws Exception {
    PGMigrateUtil util = PGMigrateUtil.getInstance();
    row("INSERT INTO AppManagerPGMigrationDetails (ID, STATUS) VALUES (7, 4)");
    // State 2 replaces the seeded row (ID 7, status 4) with ID 1, sets a positive STARTTIME and
    // leaves ENDTIME null.
    util.updateAPMPGMigrateStatusInDB(2, null);
    assertEquals("1 2 true null", row("SELECT ID || ' ' || STATUS || ' ' || (STARTTIME > 0) || ' ' || coalesce(ENDTIME::text, 'null') FROM AppManagerPGMigrationDetails"));
    // State 3 stores no comment even when one is passed, so COMMENTS reads null.
    util.updateAPMPGMigrateStatusInDB(3, "ignored");
    assertEquals("1 3 null", row("SELECT ID || ' ' || STATUS || ' ' || coalesce(COMMENTS, 'null') FROM AppManagerPGMigrationDetails"));
    // State 4 sets ENDTIME no earlier than STARTTIME, and a 1500-character comment comes back as
    // 999 characters ending in "...".
    util.updateAPMPGMigrateStatusInDB(4, "y".repeat(1500));
    assertEquals("1 4 true 999 ...", row("SELECT ID || ' ' || STATUS || ' ' || (ENDTIME >= STARTTIME) || ' ' || length(COMMENTS) || ' ' || right(COMMENTS, 3) "
        + "FROM AppManagerPGMigrationDetails"));
  }

  private static String row(String sql) throws Exception {
    try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/" + DB, "postgres", ""); Statement s = c.createStatement()) {
      // execute returns false for the INSERT, so that call yields null instead of a value.
      if (!s.execute(sql)) {
        return null;
      }
      try (ResultSet rs = s.getResultSet()) {
        rs.next();
        String value = rs.getString(1);
        assertEquals(false, rs.next(), "more than one row");
        return value;
      }
    }
  }
}
