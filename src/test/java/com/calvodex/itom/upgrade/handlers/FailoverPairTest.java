/*
 * Drives a failover pair through an upgrade: the primary is a Tomcat in this JVM, the standby a
 * child JVM, and both share one seeded database. The homes, ports, primary and standby process
 * live in static fields set once and read by every test. Each ordered test builds on the state the
 * previous one leaves. Test 4 needs the pack and stored properties of test 3, and test 5 needs the
 * servers test 4 ended. Progress is awaited by polling rows or ports, and stop() ends every
 * process started on either home.
 */
package com.calvodex.itom.upgrade.handlers;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.persistence.PersistenceInitializer;
import com.calvodex.ChildJvm;
import com.calvodex.TestHome;
import com.calvodex.server.ServerStarter;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import org.apache.catalina.LifecycleState;
import org.apache.catalina.startup.Tomcat;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * A failover pair of central servers on one database: the primary started here on its copy of home/, the
 * standby a child JVM on another copy; FAILOVERDETAILS holds both at 127.0.0.1 and probe 3, whose device is
 * down. The tests run in the pair's order: start-up, tasks, pull, start of the upgrade (which ends both servers'
 * runs), the upgrade services' steps till both servers run again.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class FailoverPairTest {

  /**
   * Shared by the primary, the standby and every direct query below.
   */
  static final String DB = TestHome.db("failoverpairtest");
  /**
   * Common interfaces.conf of both servers; each home appends its own serverMode line.
   */
  static final String CENTRAL = "serverRole=com.me.opmanager.extranet.remote.operations.server.noc.InitializeCentral\nprobe.3.name=Probe3\n";
  static File primaryHome, standbyHome;
  static int primaryPort, standbyPort;
  static Tomcat primary;
  static Process standby;
  /**
   * stop() kills only service processes started after this instant, so a reused PID in
   * service.pids that now belongs to an unrelated process is left alone.
   */
  static final Instant STARTED = Instant.now();

  @BeforeAll
  static void start() throws Exception {
    standbyHome = TestHome.serverHome(DB);
    primaryHome = TestHome.serverHome(DB);
    primaryPort = TestHome.port(primaryHome);
    standbyPort = TestHome.port(standbyHome);
    Files.writeString(new File(primaryHome, "conf/interfaces.conf").toPath(), CENTRAL + "serverMode=PRIMARY\n");
    Files.writeString(new File(standbyHome, "conf/interfaces.conf").toPath(), CENTRAL + "serverMode=STANDBY\n");
    PersistenceInitializer.initialize(primaryHome + "/conf");
    // as an upgrade of the pair leaves it: the primary's service succeeded, the standby's set its row to 3700
    sql("INSERT INTO FailOverDetails (ID, SERVERMODE, HOSTNAME, PROTOCOL, PORTNUMBER, STATUS) VALUES (-1, 'PRIMARY', '127.0.0.1', 'http', ?, 'ACTIVE'), "
        + "(-1, 'STANDBY', '127.0.0.1', 'http', ?, 'STANDBY'), (3, 'PRIMARY', '127.0.0.1', 'http', 9, 'ACTIVE')", primaryPort, standbyPort);
    sql("INSERT INTO ManagedObject (MOID, NAME, PROBEID, TYPE, STATUS) VALUES (3, 'Probe3', 3, 'Region', 1)");
    // Probe 4 has no FailOverDetails row and probe 3 has no row here; test 1 expects the start-up
    // sync to drop the first, add the second, and reset all statuses to 500.
    sql("INSERT INTO EEUpgradeDetails (PROBEID, SERVERMODE, STATUS, DESCRIPTION, PROBENAME, SERVERSTATUS, HOSTNAME, HOSTURL, CUSTOMERNAME, "
        + "BUILD_NUMBER, DBTYPE) VALUES (-1, 'PRIMARY', 3400, '', 'ITOM Server CENTRAL', 'DOWN', '127.0.0.1', '-', '-', 128300, '-'), "
        + "(-1, 'STANDBY', 3700, '', 'ITOM Server CENTRAL', 'STANDBY', '127.0.0.1', '-', '-', 128300, '-'), "
        + "(4, 'PRIMARY', 500, '', 'Probe4', 'PRIMARY', '127.0.0.1', '-', '-', 128300, '-')");
    // Test 1 expects start-up to move the tracker from 700 to 800.
    sql("INSERT INTO FOUpgradeTrackerDetails (CURRENT_STATUS) VALUES (700)");
    // Test 1 expects this applied time to show as the standby's LASTUPGRADETIME, with "-" for the
    // primary.
    sql("INSERT INTO InstalledPatchDetails (PATCHID, STATUS, APPLIED_DATE, SERVERMODE) VALUES ('SP_128400', 'SUCCESS', '2024-05-01 10:00:00', 'STANDBY')");
    new File(primaryHome, "UpgradeManager").mkdirs();
    // Test 1 expects start-up to delete this marker.
    Files.writeString(new File(primaryHome, "UpgradeManager/upgrade_success.txt").toPath(), "");
    Files.writeString(new File(primaryHome, "primary_upgrade_manager_temp.txt").toPath(), "");

    System.setProperty("user.dir", primaryHome.getPath());
    primary = ServerStarter.start();
    ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
        "-Dserver.home=" + standbyHome, "com.calvodex.server.ServerStarter").directory(standbyHome)
        .redirectErrorStream(true).redirectOutput(new File(standbyHome, "standby.out"));
    // The class path is passed both as -cp and in CLASSPATH; the environment variable is also
    // inherited by any process the standby launches.
    pb.environment().put("CLASSPATH", System.getProperty("java.class.path"));
    standby = pb.start();
    // The standby counts as started once its port accepts a connection.
    waitFor(() -> CentralAndProbe.answers(standbyPort));
  }

  /**
   * met may throw, so a condition can run SQL directly. An exception then fails the test instead
   * of counting as not met, as it would in CentralAndProbe.waitFor.
   */
  interface Condition {
    boolean met() throws Exception;
  }

  /**
   * Polls up to 600 times every 100 ms (about 60 s), then asserts one final check.
   */
  static void waitFor(Condition condition) throws Exception {
    for (int i = 0; i < 600 && !condition.met(); i++) {
      Thread.sleep(100);
    }
    assertTrue(condition.met());
  }

  static void sql(String sql, Object... params) throws Exception {
    TestHome.sql(DB, sql, params);
  }

  /** The rows of the query, each as its columns joined by spaces. */
  static List<String> rows(String query) throws Exception {
    List<String> rows = new ArrayList<>();
    try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/" + DB, "postgres", "");
         Statement s = c.createStatement(); ResultSet rs = s.executeQuery(query)) {
      while (rs.next()) {
        List<String> row = new ArrayList<>();
        for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
          row.add(rs.getString(i));
        }
        // An empty column leaves a double space and a null one reads "null"; for example, probe
        // 3's empty DESCRIPTION gives "3 PRIMARY 500  DOWN ...".
        rows.add(String.join(" ", row));
      }
    }
    return rows;
  }

  static String standbyRow() throws Exception {
    // get(0) throws when the row is missing, and inside waitFor that fails the test.
    return rows("SELECT STATUS FROM EEUpgradeDetails WHERE PROBEID = -1 AND SERVERMODE = 'STANDBY'").get(0);
  }

  /** The server processes running on the home (as run.sh starts them). */
  static List<ProcessHandle> servers(File home) throws Exception {
    // Matching is exact on the canonical path. A process whose arguments the platform does not
    // report has an empty list and is never matched.
    String serverHome = "-Dserver.home=" + home.getCanonicalPath();
    return ProcessHandle.allProcesses().filter(p -> Arrays.asList(p.info().arguments().orElse(new String[0])).contains(serverHome)).toList();
  }

  @AfterAll
  static void stop() throws Exception {
    standby.destroy();
    standby.waitFor(30, TimeUnit.SECONDS);
    for (File home : List.of(primaryHome, standbyHome)) {
      File pids = new File(home, "service.pids");
      // service.pids exists only once test 4's wrapper script has run.
      for (String pid : pids.exists() ? Files.readAllLines(pids.toPath()) : List.<String>of()) {
        ProcessHandle.of(Long.parseLong(pid)).filter(p -> p.info().startInstant().orElse(Instant.MIN).isAfter(STARTED)
            && p.info().commandLine().orElse("").contains("UpgradeManagerService")).ifPresent(ProcessHandle::destroy);
      }
      for (ProcessHandle server : servers(home)) {
        server.destroy();
        server.onExit().get(30, TimeUnit.SECONDS);
      }
    }
    // Test 5 already stops and destroys the primary, so it is stopped here only if still alive.
    if (primary.getServer().getState() != LifecycleState.DESTROYED) {
      primary.stop();
      primary.destroy();
    }
    TestHome.dropDatabase(DB);
  }

  @Test
  @Order(1)
  void atStartTheServersClearTheirUpgradeAndSyncTheServerList() throws Exception {
    // The standby's row at 500 shows its start-up reset has run; the rows below then hold both
    // servers' sync.
    waitFor(() -> "500".equals(standbyRow()));
    assertEquals(List.of("-1 PRIMARY 500 webclient.upgrade.manager.central.upgradeSuccess PRIMARY http://127.0.0.1:" + primaryPort + " 128400 POSTGRESQL -",
            "-1 STANDBY 500 webclient.upgrade.manager.central.upgradeSuccess STANDBY http://127.0.0.1:" + standbyPort + " 128400 POSTGRESQL 2024-05-01 10:00:00",
            "3 PRIMARY 500  DOWN http://127.0.0.1:9 128400 - -"),
        rows("SELECT PROBEID, SERVERMODE, STATUS, DESCRIPTION, SERVERSTATUS, HOSTURL, BUILD_NUMBER, DBTYPE, LASTUPGRADETIME FROM EEUpgradeDetails ORDER BY PROBEID, SERVERMODE"));
    assertFalse(new File(primaryHome, "UpgradeManager/upgrade_success.txt").exists());
    assertEquals(List.of("800"), rows("SELECT CURRENT_STATUS FROM FOUpgradeTrackerDetails"));
  }

  @Test
  @Order(2)
  void theStandbyTakesThePrimarysTasksWithinItsPoll() throws Exception {
    File leftOver = new File(standbyHome, "UpgradeManager/SP_128300.ppm");
    leftOver.getParentFile().mkdirs();
    Files.writeString(leftOver.toPath(), "old pack");
    long queued = System.currentTimeMillis();
    // The queued time bounds the standby's pickup: the leftover pack must be gone within 8 s, and
    // the task row must be consumed.
    UpgradeManagerUtil.getInstance().sendResetStatusToStandby();
    waitFor(() -> !leftOver.exists());
    assertTrue(System.currentTimeMillis() - queued < 8000);
    assertEquals(List.of(), rows("SELECT ID FROM FOUpgradeTaskDetails"));

    Properties restart = new Properties();
    restart.setProperty("subTaskCode", "200");
    UpgradeManagerUtil.getInstance().sendHealthCheckFOSRequest(restart);
    // Subtask 200 makes the standby process exit with code 0. A new standby server then answers on
    // the same port, so from here the standby field refers to an exited process and stop() finds
    // the new one through servers().
    assertTrue(standby.waitFor(30, TimeUnit.SECONDS));
    assertEquals(0, standby.exitValue());
    waitFor(() -> CentralAndProbe.answers(standbyPort));
    // Exactly one server on the standby home shows that the restart did not leave the old one
    // running.
    assertEquals(1, servers(standbyHome).size());
    assertEquals(List.of(), rows("SELECT ID FROM FOUpgradeTaskDetails"));
  }

  @Test
  @Order(3)
  void theStandbyPullsThePackAndCertificateFromThePrimary() throws Exception {
    // 300,000 random bytes seeded by the build give a pack large enough that a truncated copy
    // would fail the byte comparison below.
    File pack = PPMPacks.write(new File(primaryHome, "UpgradeManager"), "SP_128500.ppm", 128500, "Hotfix", 300_000);
    UpgradeManagerUtil.getInstance().storePPMProps(null, "SP_128500.ppm", true);
    Files.write(new File(primaryHome, "conf/calvodex.keystore").toPath(), new byte[]{1, 2, 3});
    Files.write(new File(primaryHome, "conf/um_instance.config").toPath(), new byte[]{4, 5});
    // The standby pulls the pack, ppm.properties, keystore and um_instance.config; its row
    // reaching 3050 marks the end of that pull.
    UpgradeManagerUtil.getInstance().startHealthCheckInPeer();
    waitFor(() -> "3050".equals(standbyRow()));

    assertArrayEquals(Files.readAllBytes(pack.toPath()), Files.readAllBytes(new File(standbyHome, "UpgradeManager/SP_128500.ppm").toPath()));
    Properties pulled = new Properties();
    try (var in = Files.newInputStream(new File(standbyHome, "UpgradeManager/ppm.properties").toPath())) {
      pulled.load(in);
    }
    assertEquals(UpgradeManagerUtil.getInstance().getStoredPPMProps(), pulled);
    assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(new File(standbyHome, "conf/calvodex.keystore").toPath()));
    assertArrayEquals(new byte[]{4, 5}, Files.readAllBytes(new File(standbyHome, "conf/um_instance.config").toPath()));
    assertEquals(List.of(), rows("SELECT ID FROM FOUpgradeTaskDetails"));

    // the same pull by the primary from the standby, then from a peer that answers without a Content-Length (chunked)
    assertTrue(UpgradeManagerUtil.getInstance().pullFileFromPeerServer("conf/calvodex.keystore", "conf/pulled.keystore", "STANDBY"));
    assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(new File(primaryHome, "conf/pulled.keystore").toPath()));
    // A response length of 0 makes this server send the body chunked.
    HttpServer chunked = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    chunked.createContext("/", exchange -> {
      exchange.sendResponseHeaders(200, 0);
      exchange.getResponseBody().write(new byte[]{1, 2, 3});
      exchange.close();
    });
    chunked.start();
    try {
      // Pointing the standby's row at the stub only takes effect once the cached failover
      // properties are refreshed.
      sql("UPDATE FailOverDetails SET PORTNUMBER = ? WHERE SERVERMODE = 'STANDBY'", chunked.getAddress().getPort());
      UpgradeManagerUtil.getInstance().updateFailoverPropertiesCache();
      assertFalse(UpgradeManagerUtil.getInstance().pullFileFromPeerServer("conf/calvodex.keystore", "conf/pulled.keystore", "STANDBY"));
    } finally {
      chunked.stop(0);
      sql("UPDATE FailOverDetails SET PORTNUMBER = ? WHERE SERVERMODE = 'STANDBY'", standbyPort);
      UpgradeManagerUtil.getInstance().updateFailoverPropertiesCache();
    }
  }

  /** The upgrade as the primary's web client starts it (args: the pack). */
  static class PrimaryUpgrade {
    /**
     * Run in a child JVM with the primary's server.home; args[0] is the pack file name in
     * UpgradeManager.
     */
    public static void main(String[] args) throws Exception {
      UpgradeManagerUtil.getInstance().startUpgrade(args[0], false, true, true, false, null);
    }
  }

  @Test
  @Order(4)
  void bothServersHandTheUpgradeToTheServiceScriptAndEnd() throws Exception {
    for (File home : List.of(primaryHome, standbyHome)) {
      // the distribution's jars, and a script that records what it is given before it runs the service
      for (String jar : List.of("lib/ITOMUpgradeManager.jar", "classes/OpManagerDistribution.jar", "lib/postgresql-42.7.3.jar", "lib/mssql-jdbc-12.2.0.jre8.jar")) {
        TestHome.zip(new File(home, jar), "META-INF/MANIFEST.MF", "Manifest-Version: 1.0\nName: " + jar + "\n");
      }
      Files.move(new File(home, "bin/UpgradeManagerService.sh").toPath(), new File(home, "bin/service.sh").toPath());
      // The wrapper records its directory, arguments and environment in script.txt and appends its
      // PID for stop(). It then execs the real script, renamed to service.sh, with the test's
      // class path.
      Files.writeString(new File(home, "bin/UpgradeManagerService.sh").toPath(), "{ pwd; echo \"$@\"; env; } > script.txt\necho $$ >> service.pids\n"
          + "export CLASSPATH='" + System.getProperty("java.class.path") + "'\nexec sh bin/service.sh \"$@\"\n");
      if (!new File(home, "jre").exists()) {
        // Linked only when absent, so the link is made once per home.
        Files.createSymbolicLink(new File(home, "jre").toPath(), Path.of(System.getProperty("java.home")));
      }
    }
    ChildJvm upgrade = ChildJvm.run(primaryHome, List.of("-Dserver.home=" + primaryHome), PrimaryUpgrade.class.getName(), "SP_128500.ppm");
    // The child's output is the failure message if the upgrade does not exit with code 0.
    assertEquals(0, upgrade.exitCode, upgrade.output);
    // Each standby server process must end within 60 s, or get throws a TimeoutException.
    for (ProcessHandle server : servers(standbyHome)) {
      server.onExit().get(60, TimeUnit.SECONDS);
    }

    String db = "url=jdbc:postgresql://127.0.0.1:5432/" + DB;
    String primaryRun = Files.readString(new File(primaryHome, "script.txt").toPath());
    // The two runs differ in -localPort, -isPrimaryUpgrade and -peerUrl: the primary gets true and
    // the standby's URL, and the standby gets false and the primary's URL.
    assertTrue(primaryRun.startsWith(primaryHome.getCanonicalPath() + "\n-localPort " + primaryPort + " -isSSLEnabled false -isProbe false -isFailover true"
        + " -isMickeyFO false -isAPMUpgrade false -isPrimaryUpgrade true -peerUrl http://127.0.0.1:" + standbyPort
        + " -isQPPMUpgrade false -isSecondaryUpgradeStartup false\n"), primaryRun);
    String standbyRun = Files.readString(new File(standbyHome, "script.txt").toPath());
    assertTrue(standbyRun.startsWith(standbyHome.getCanonicalPath() + "\n-localPort " + standbyPort + " -isSSLEnabled false -isProbe false -isFailover true"
        + " -isMickeyFO false -isAPMUpgrade false -isPrimaryUpgrade false -peerUrl http://127.0.0.1:" + primaryPort
        + " -isQPPMUpgrade false -isSecondaryUpgradeStartup false\n"), standbyRun);
    for (String run : List.of(primaryRun, standbyRun)) {
      for (String env : List.of("isSmartUpgrade=true", "isFIPSModeEnabled=false", "driverName=org.postgresql.Driver", db, "userName=postgres")) {
        // Newlines on both sides make each variable match a whole line of the env output, not part
        // of a longer value.
        assertTrue(run.contains("\n" + env + "\n"), env + " in " + run);
      }
    }
    for (File home : List.of(primaryHome, standbyHome)) {
      // In each home, insdet.tmp names the pack, the pack is copied into Patch, and every stub jar
      // is backed up under UpgradeManager.
      assertEquals("SP_128500.ppm", Files.readString(new File(home, "Patch/insdet.tmp").toPath()));
      assertArrayEquals(Files.readAllBytes(new File(home, "UpgradeManager/SP_128500.ppm").toPath()), Files.readAllBytes(new File(home, "Patch/SP_128500.ppm").toPath()));
      for (String jar : List.of("lib/ITOMUpgradeManager.jar", "classes/OpManagerDistribution.jar", "lib/postgresql-42.7.3.jar", "lib/mssql-jdbc-12.2.0.jre8.jar")) {
        assertArrayEquals(Files.readAllBytes(new File(home, jar).toPath()), Files.readAllBytes(new File(home, "UpgradeManager/" + jar).toPath()));
      }
    }
    // Both servers' rows stand at 3400, the tracker is at -1 and no task is queued when the
    // services take over.
    assertEquals(List.of("3400 3400"), rows("SELECT p.STATUS, s.STATUS FROM EEUpgradeDetails p, EEUpgradeDetails s "
        + "WHERE p.PROBEID = -1 AND p.SERVERMODE = 'PRIMARY' AND s.PROBEID = -1 AND s.SERVERMODE = 'STANDBY'"));
    assertEquals(List.of("-1"), rows("SELECT CURRENT_STATUS FROM FOUpgradeTrackerDetails"));
    assertEquals(List.of(), rows("SELECT ID FROM FOUpgradeTaskDetails"));
  }

  @Test
  @Order(5)
  void theServicesStepThroughTheTrackerTillBothServersRunTheNewBuild() throws Exception {
    primary.stop(); // the primary's server ends with the start of its upgrade, its port closed
    primary.destroy();
    // Only changes of the tracker value are recorded, polled every 200 ms for up to 300 s until
    // 800 appears. A skipped state, or one that comes back after another, changes the list.
    List<String> steps = new ArrayList<>(List.of("-1"));
    for (long end = System.currentTimeMillis() + 300_000; !steps.contains("800") && System.currentTimeMillis() < end; Thread.sleep(200)) {
      String status = rows("SELECT CURRENT_STATUS FROM FOUpgradeTrackerDetails").get(0);
      if (!status.equals(steps.get(steps.size() - 1))) {
        steps.add(status);
      }
    }
    assertEquals(List.of("-1", "500", "700", "800"), steps);
    // 128500 is the build written into the pack by PPMPacks in test 3.
    waitFor(() -> rows("SELECT SERVERMODE, STATUS, BUILD_NUMBER FROM EEUpgradeDetails WHERE PROBEID = -1 ORDER BY SERVERMODE")
        .equals(List.of("PRIMARY 500 128500", "STANDBY 500 128500")));
    waitFor(() -> CentralAndProbe.answers(primaryPort) && CentralAndProbe.answers(standbyPort));
  }
}
