package com.calvodex.itom.healthchecker.dbanalyzer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.persistence.PersistenceInitializer;
import com.calvodex.TestHome;
import com.calvodex.server.ServerStarter;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import org.apache.catalina.startup.Tomcat;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/** The analyzer's scheduler in the server, on a database whose last scheduler scan was interrupted. */
class DBASchedulerTest {

  private static final String DB = TestHome.db("dbaschedulertest");

  @AfterAll
  static void dropDatabase() throws Exception {
    TestHome.dropDatabase(DB);
  }

  /**
   * The server starts the scheduler; after its start delay it resumes the interrupted scan (its tables done are not
   * scanned again), defers the database fixes to the restart (audit status 2, conf/restart_dbaaction.properties) and
   * plans the next run a frequency (1 day) later. That next period, run now after the database changed, scans anew
   * under a name, log and start time of its own; stopScheduler ends its thread.
   */
  @Test
  void resumesInterruptedScanDefersFixesScansAgainAndStops() throws Exception {
    File home = TestHome.serverHome(DB);
    Path config = home.toPath().resolve("conf/dbataskconfig.xml");
    // The start delay goes from 1800 to 30 s and the frequency from 7 to 1 day. If the file's text
    // differs, replace changes nothing and the waits below run out.
    Files.writeString(config, Files.readString(config).replace("\"start.delay\" value=\"1800\"", "\"start.delay\" value=\"30\"")
        .replace("\"schedule.frequency\" value=\"7\"", "\"schedule.frequency\" value=\"1\""));
    Files.createDirectories(home.toPath().resolve("conf/DBASched"));
    Files.writeString(home.toPath().resolve("conf/DBASched/data-dictionary.xml"), "<data-dictionary name=\"DBASched\">\n"
        + "<table name=\"SchedA\"><column name=\"ID\" type=\"BIGINT\" nullable=\"false\"/><index name=\"SchedA_IDX1\" columns=\"ID\"/></table>\n"
        + "<table name=\"SchedB\"><column name=\"ID\" type=\"BIGINT\" nullable=\"false\"/><index name=\"SchedB_IDX1\" columns=\"ID\"/></table>\n</data-dictionary>\n");
    // Persistence is set up on this home so the module's tables and indexes exist for the SQL
    // below, then stopped before the server starts.
    PersistenceInitializer.initialize(home + "/conf");
    PersistenceInitializer.stopDB();
    // Both indexes go missing. SHCDetails row 5, status 2 with no ENDTIME, is the interrupted
    // scan, and its DBAnalyzerStatus row marks SchedA as already done.
    sql("DROP INDEX SchedA_IDX1", "DROP INDEX SchedB_IDX1", "INSERT INTO SHCDetails (SHCID, SHCNAME, ORIGIN, STARTTIME, STATUS) VALUES (5, 'DBAnalyzer_resumed', 1, now(), 2)",
        "INSERT INTO DBAnalyzerStatus VALUES (5, 'SchedA', 102, 0, '[SchedA_IDX1]')");
    // Private fields are reached by reflection, so renaming starter or dbaParams breaks the test.
    Field starter = DBAScheduler.class.getDeclaredField("starter");
    Field params = DBAStarter.class.getDeclaredField("dbaParams");
    starter.setAccessible(true);
    params.setAccessible(true);
    // the scheduler's executor, one the test reaches to run the next period now instead of a day later
    ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1);
    ((DBAParams) params.get(starter.get(DBAScheduler.getInstance()))).schedulerTask = executor;
    long start = System.currentTimeMillis();
    Tomcat tomcat = ServerStarter.start();
    try {
      while (query("SELECT STATUS FROM SHCDetails WHERE ENDTIME IS NOT NULL").equals("[]") && System.currentTimeMillis() - start < 120_000) {
        Thread.sleep(500);
      }
      // The scan must not end before the 30 s start delay.
      assertTrue(System.currentTimeMillis() - start >= 30_000);
      assertEquals("[5 1]", query("SELECT SHCID || ' ' || STATUS FROM SHCDetails"));
      // SchedA keeps its row from before and is not scanned again; only SchedB is newly found
      // lacking.
      assertEquals("[SchedA 102 0, SchedB 102 2]", query("SELECT TABLENAME || ' ' || SUBTASKID || ' ' || STATUS FROM DBAnalyzerStatus ORDER BY 1"));
      // The indexes are still missing because the fixes wait for a restart. pg_indexes lists the
      // unquoted names in lowercase.
      assertEquals("[]", query("SELECT indexname FROM pg_indexes WHERE indexname LIKE 'sched%'"));
      String restart = Files.readString(home.toPath().resolve("conf/restart_dbaaction.properties"));
      assertTrue(restart.contains("BASE_BUILD_NUMBER=128400") && restart.contains("RESTART_ACTION_NEEDED=true"), restart);
      String log = Files.readString(home.toPath().resolve("logs/ServerHealthCheck/DBAnalyzer_resumed/DBAnalyzer_SCHEDULER_0.txt"));
      // 86,400 s is the 1-day frequency.
      assertTrue(log.contains("isLastInterruptedSchedulerScanResumed : true | startDelay : 30(in secs) | initialDelay : 0(in secs) | periodicDelay : 86,400(in secs)"), log);
      // With SchedB's index back, the next scan should find only SchedA lacking.
      sql("CREATE INDEX SchedB_IDX1 ON SchedB (ID)");
      Runnable nextPeriod = executor.getQueue().peek();
      // The queued period is removed before it runs now, so it does not also run a day later.
      executor.remove(nextPeriod);
      Timestamp secondPeriod = new Timestamp(System.currentTimeMillis());
      executor.execute(nextPeriod);
      while (query("SELECT SHCNAME FROM SHCDetails WHERE SHCID = 6 AND ENDTIME IS NOT NULL").equals("[]") && System.currentTimeMillis() - start < 150_000) {
        Thread.sleep(500);
      }
      assertEquals("[SchedA 102 2]", query("SELECT TABLENAME || ' ' || SUBTASKID || ' ' || STATUS FROM DBAnalyzerStatus WHERE SHCID = 6"));
      String name = query("SELECT SHCNAME FROM SHCDetails WHERE SHCID = 6").replaceAll("^\\[|\\]$", "");
      log = Files.readString(home.toPath().resolve("logs/ServerHealthCheck/" + name + "/DBAnalyzer_SCHEDULER_0.txt"));
      assertTrue(log.contains("analyzerName :: " + name) && !name.equals("DBAnalyzer_resumed"), log);
      // the resumed scan keeps its row's start; the new period's row starts with that period, not the server
      assertEquals("[1]", query("SELECT count(*) FROM SHCDetails WHERE SHCID = 6 AND STARTTIME >= ?", secondPeriod));
      // stopScheduler must end exactly one waiting scheduler thread.
      int threads = schedulerThreads();
      DBAScheduler.getInstance().stopScheduler();
      while (schedulerThreads() == threads && System.currentTimeMillis() - start < 180_000) {
        Thread.sleep(100);
      }
      assertEquals(threads - 1, schedulerThreads());
    } finally {
      tomcat.stop();
      tomcat.destroy();
    }
  }

  /** Threads of single-thread scheduled executors waiting for their next task. */
  private static int schedulerThreads() {
    // "pool-" is the name the default thread factory gives executor threads; an idle worker's
    // stack shows ScheduledThreadPoolExecutor frames while it waits.
    return (int) Thread.getAllStackTraces().entrySet().stream().filter(e -> e.getKey().getName().startsWith("pool-")
        && Arrays.stream(e.getValue()).anyMatch(f -> f.getClassName().contains("ScheduledThreadPoolExecutor"))).count();
  }

  private static void sql(String... statements) throws Exception {
    for (String statement : statements) {
      TestHome.sql(DB, statement);
    }
  }

  private static String query(String sql, Object... params) throws Exception {
    return TestHome.query(DB, sql, params);
  }
}
