/*
 * Runs the upgrade service script on five homes in parallel, started in @BeforeAll, with each
 * run's observations gathered by a CompletableFuture. upgrade launches the script and polls every
 * 500 ms until it exits. On each poll it records any status page served on the home's port and,
 * for a probe, each change in the central's row for that probe. When the script exits, it appends
 * the exit code. Each test waits for the runs it checks, then calls product to end the product the
 * script started and reports how many processes ran and what they answered. The central runs in
 * this JVM and holds the rows probes 2 and 3 report into.
 */
package com.calvodex.itom.upgrade.standalone;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.ChildJvm;
import com.calvodex.TestHome;
import com.calvodex.server.ServerStarter;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import org.apache.catalina.startup.Tomcat;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The upgrade service through its script on five server homes at once (the code waits a minute before
 * it lays the pack): a standalone server and a probe, each with a good and a broken pack, and a standalone
 * server whose Update Manager cannot start; the probes (2, "Probe2", and 3, "Probe3") report to a central
 * started here.
 */
class UpgradeManagerServiceTest {

  private static final String DATABASE = TestHome.db("upgrademanagerservicetest");
  /**
   * All six databases are dropped after the tests.
   */
  private static final String[] DATABASES = {DATABASE, DATABASE + "_broken", DATABASE + "_probe", DATABASE + "_brokenprobe", DATABASE + "_central",
      DATABASE + "_nojre"};
  private static File home, broken, probe, brokenProbe, central, noJre;
  private static Tomcat centralServer;
  /**
   * Each completes when its script exits, with the pages and rows seen and a final "exit N".
   */
  private static CompletableFuture<List<String>> run, brokenRun, probeRun, brokenProbeRun, noJreRun;

  /** A server home as UpgradeManagerUtil.startUpgrade leaves it: the pack in Patch/, named by Patch/insdet.tmp. */
  private static File home(String database, boolean brokenPack) throws Exception {
    File home = TestHome.serverHome(database);
    // The home's jre is a symbolic link to this JVM's Java home.
    Files.createSymbolicLink(new File(home, "jre").toPath(), Path.of(System.getProperty("java.home")));
    File pack = TestHome.zip(new File(home, "Patch/upgrade.ppm"), "conf/upgraded.conf", "upgraded\n");
    if (brokenPack) {
      byte[] whole = Files.readAllBytes(pack.toPath());
      // The last 30 bytes are cut off, so the pack is damaged and the broken runs must fail to lay
      // it.
      Files.write(pack.toPath(), Arrays.copyOf(whole, whole.length - 30));
    }
    Files.writeString(new File(home, "Patch/insdet.tmp").toPath(), "upgrade.ppm");
    return home;
  }

  /**
   * Runs bin/UpgradeManagerService.sh with the 20 arguments of startUpgrade while the product is down; the pages seen
   * meanwhile. A probe (probeID not 0) gets its central link in the environment as startUpgrade sets it, and what is seen
   * holds the central's row of the probe ("row STATUS DESCRIPTION") each time it changes.
   */
  private static CompletableFuture<List<String>> upgrade(File home, int probeID) throws IOException {
    int port = TestHome.port(home);
    // Twenty arguments follow the script name, as name and value pairs; -isProbe is true exactly
    // when a probe id is given.
    ProcessBuilder pb = new ProcessBuilder("sh", "bin/UpgradeManagerService.sh", "-localPort", String.valueOf(port),
        "-isSSLEnabled", "false", "-isProbe", String.valueOf(probeID != 0), "-isFailover", "false", "-isMickeyFO", "false", "-isAPMUpgrade", "false",
        "-isPrimaryUpgrade", "true", "-peerUrl", "localhost", "-isQPPMUpgrade", "false", "-isSecondaryUpgradeStartup", "false");
    pb.directory(home).redirectErrorStream(true).redirectOutput(new File(home, "upgradeController.log"));
    // The script's Java process gets this JVM's class path.
    pb.environment().put("CLASSPATH", System.getProperty("java.class.path"));
    if (probeID != 0) {
      pb.environment().put("nocServer", "127.0.0.1");
      pb.environment().put("nocPort", String.valueOf(TestHome.port(central)));
      pb.environment().put("nocProtocol", "http");
      pb.environment().put("regionID", "Probe" + probeID);
      pb.environment().put("probeID", String.valueOf(probeID));
      // The key matches the probe's authKey entry in the central's interfaces.conf.
      pb.environment().put("authKey", "key" + probeID);
    }
    Process service = pb.start();
    // Runs on the common pool, so the five runs poll concurrently.
    return CompletableFuture.supplyAsync(() -> {
      List<String> pages = new ArrayList<>();
      try {
        String row = "";
        // Loops every 500 ms until the process exits. A refused connection only means no page is
        // being served yet.
        while (!service.waitFor(500, TimeUnit.MILLISECONDS)) {
          try {
            pages.add(new String(new URL("http://127.0.0.1:" + port + "/").openStream().readAllBytes()));
          } catch (IOException notServing) {
          }
          // row starts empty, so the first read is always kept. A row with status 500 and a NULL
          // description reads as "row 500 null".
          if (probeID != 0 && !row.equals(centralRow(probeID))) {
            pages.add(row = centralRow(probeID));
          }
        }
        pages.add("exit " + service.exitValue());
      } catch (Exception e) {
        // Wrapped because a supplier cannot throw checked exceptions; the future then completes
        // exceptionally.
        throw new IllegalStateException(e);
      }
      return pages;
    });
  }

  private static String centralRow(int probeID) throws Exception {
    try (Connection c = TestHome.connect(DATABASE + "_central");
         ResultSet rs = TestHome.prepare(c, "SELECT STATUS, DESCRIPTION FROM EEUpgradeDetails WHERE PROBEID = ?", probeID).executeQuery()) {
      // The row always exists, since it is inserted in @BeforeAll before any run starts.
      rs.next();
      return "row " + rs.getInt(1) + " " + rs.getString(2);
    }
  }

  /** Waits for the product run.sh started to answer on the port, then ends it: how many processes ran on this home, and its answer. */
  private static String product(File home, int port) throws Exception {
    String answer = null;
    // Up to 300 tries, 300 ms apart. If the product never answers, answer stays null.
    for (int i = 0; i < 300 && answer == null; i++) {
      try {
        answer = new String(new URL("http://127.0.0.1:" + port + "/unauthenticatedservlets/com.adventnet.nms.servlets.ConnectionCheckServlet").openStream().readAllBytes());
      } catch (IOException notYet) {
        Thread.sleep(300);
      }
    }
    String serverHome = "-Dserver.home=" + home.getCanonicalPath();
    // Finds every process whose arguments contain this home's -Dserver.home, then ends each and
    // waits for its exit. For example, one product answering "running\n" returns "1 running\n".
    List<ProcessHandle> products = ProcessHandle.allProcesses()
        .filter(p -> Arrays.asList(p.info().arguments().orElse(new String[0])).contains(serverHome)).toList();
    products.forEach(ProcessHandle::destroy);
    products.forEach(p -> p.onExit().join());
    return products.size() + " " + answer;
  }

  @BeforeAll
  static void startUpgrades() throws Exception {
    home = home(DATABASE, false);
    broken = home(DATABASE + "_broken", true);
    probe = home(DATABASE + "_probe", false);
    brokenProbe = home(DATABASE + "_brokenprobe", true);
    noJre = home(DATABASE + "_nojre", false);
    central = TestHome.serverHome(DATABASE + "_central");
    // Probe 2 points at the good probe home and probe 3 at the broken one, each with the key its
    // run puts in the environment.
    Files.writeString(new File(central, "conf/interfaces.conf").toPath(), "serverRole=com.me.opmanager.extranet.remote.operations.server.noc.InitializeCentral\n"
        + "probe.2.name=Probe2\nprobe.2.authKey=key2\nprobe.2.url=http://127.0.0.1:" + TestHome.port(probe) + "\n"
        + "probe.3.name=Probe3\nprobe.3.authKey=key3\nprobe.3.url=http://127.0.0.1:" + TestHome.port(brokenProbe) + "\n");
    // Set before ServerStarter.start, which starts the central in this JVM.
    System.setProperty("user.dir", central.getPath());
    centralServer = ServerStarter.start();
    // Both probes start at build 128400.
    TestHome.sql(DATABASE + "_central", "INSERT INTO EEUpgradeDetails (PROBEID, SERVERMODE, PROBENAME, BUILD_NUMBER) VALUES (2, 'PRIMARY', 'Probe2', 128400), (3, 'PRIMARY', 'Probe3', 128400)");
    // All five scripts are started without waiting, so their waits overlap.
    run = upgrade(home, 0);
    brokenRun = upgrade(broken, 0);
    probeRun = upgrade(probe, 2);
    brokenProbeRun = upgrade(brokenProbe, 3);
    noJreRun = upgrade(noJre, 0);
    // once the service runs, its bundled JRE goes: the Update Manager cannot be started
    while (!new File(noJre, "logs/UpgradeManager/UpgradeManagerService0.log").exists()) {
      Thread.sleep(100);
    }
    Files.delete(new File(noJre, "jre").toPath());
  }

  @AfterAll
  static void stopCentral() throws Exception {
    centralServer.stop();
    centralServer.destroy();
    for (String database : DATABASES) {
      TestHome.dropDatabase(database);
    }
  }

  @Test
  void servesTheStatusWhileThePackIsLaidOrRefusedThenStartsTheProduct() throws Exception {
    int port = TestHome.port(home);
    int brokenPort = TestHome.port(broken);
    // Up to 150 seconds, enough for the service's one-minute wait before it lays the pack.
    List<String> pages = run.get(150, TimeUnit.SECONDS);
    List<String> brokenPages = brokenRun.get(150, TimeUnit.SECONDS);
    String product = product(home, port);
    String brokenProduct = product(broken, brokenPort);

    // The script exits 0 even when the upgrade fails, as the broken run also shows.
    assertEquals("exit 0", pages.get(pages.size() - 1));
    assertTrue(pages.get(0).contains("Upgrade has been initiated. Please wait..") && pages.get(0).contains("<span>Calvodex ITOM</span>"), pages.get(0));
    // The completion page shows a percentage of -1.
    assertTrue(pages.stream().anyMatch(p -> p.contains("Upgrade has been completed. The service is being started.")
        && p.contains("<span id=\"percentage\">-1</span>")), pages.toString());
    assertTrue(Files.readString(new File(home, "logs/UpgradeManager/upgrade_status.txt").toPath()).contains("conf/upgraded.conf 100% Completed"));
    assertEquals("upgraded\n", Files.readString(new File(home, "conf/upgraded.conf").toPath()));
    assertFalse(new File(home, "UpgradeManager/upgrade_success.txt").exists()); // written by the service, taken by the product at its start
    assertFalse(new File(home, "UpgradeManager/upgrade_failed.txt").exists());
    assertTrue(new File(home, "UpgradeManager/smartupgradestart.txt").isFile());
    assertFalse(new File(home, "Patch/insdet.tmp").exists());
    assertFalse(new File(home, "skipServerRunning.txt").exists());
    // One product process ran on the home and answered "running\n".
    assertEquals("1 running\n", product);

    assertEquals("exit 0", brokenPages.get(brokenPages.size() - 1));
    assertTrue(brokenPages.stream().anyMatch(p -> p.contains("Upgrade has been failed. The service is being started.")
        && p.contains("display:inline-flex")), brokenPages.toString());
    assertTrue(new File(broken, "UpgradeManager/upgrade_failed.txt").isFile());
    assertFalse(new File(broken, "UpgradeManager/upgrade_success.txt").exists());
    // The damaged pack's file was never laid.
    assertFalse(new File(broken, "conf/upgraded.conf").exists());
    assertEquals("1 running\n", brokenProduct);
  }

  @Test
  void anUpdateManagerThatCannotStartFailsTheUpgrade() throws Exception {
    List<String> pages = noJreRun.get(150, TimeUnit.SECONDS);
    String product = product(noJre, TestHome.port(noJre));

    assertEquals("exit 0", pages.get(pages.size() - 1));
    assertTrue(pages.stream().anyMatch(p -> p.contains("Upgrade has been failed. The service is being started.")), pages.toString());
    assertTrue(new File(noJre, "UpgradeManager/upgrade_failed.txt").isFile());
    // The product still starts after the failed upgrade.
    assertEquals("1 running\n", product);
  }

  @Test
  void onAProbeReportsEachStatusAndOnFailureItsLogsToTheCentral() throws Exception {
    List<String> pages = probeRun.get(150, TimeUnit.SECONDS);
    List<String> brokenPages = brokenProbeRun.get(150, TimeUnit.SECONDS);
    // Called only to end the probes' products; their answers are not checked.
    product(probe, TestHome.port(probe));
    product(brokenProbe, TestHome.port(brokenProbe));

    // 3500 (progress) goes out only while the Update Manager still runs 2 s after its start; the stand-in is done by then
    assertEquals(List.of("row 500 null", "row 3400 Upgrade has been initiated. Please wait..", "row 3700 ", "exit 0"),
        pages.stream().filter(p -> p.startsWith("row ") && !p.startsWith("row 3500 ") || p.startsWith("exit ")).toList());
    assertEquals("upgraded\n", Files.readString(new File(probe, "conf/upgraded.conf").toPath()));
    assertEquals(0, new File(probe, "UpgradeManager").list().length);

    // The broken probe ends at 3100 instead of 3700.
    assertEquals(List.of("row 500 null", "row 3400 Upgrade has been initiated. Please wait..", "row 3100 ", "exit 0"),
        brokenPages.stream().filter(p -> p.startsWith("row ") && !p.startsWith("row 3500 ") || p.startsWith("exit ")).toList());
    // The failed probe's logs reach the central as Probe3_PRIMARY_failed.zip in its support
    // folder.
    try (ZipFile logs = new ZipFile(new File(central, "support/Probe3_PRIMARY_failed.zip"))) {
      assertTrue(new String(logs.getInputStream(logs.getEntry("upgrade_status.txt")).readAllBytes()).contains("Error occurred"));
    }
    // Both probes leave an empty UpgradeManager folder, whether the upgrade succeeded or failed.
    assertEquals(0, new File(brokenProbe, "UpgradeManager").list().length);
  }

  @Test
  void anEmptyFileReachesTheCentral() throws Exception {
    Properties link = new Properties();
    link.put("centralHost", "127.0.0.1");
    // put, not setProperty, so the port stays an Integer.
    link.put("centralPort", TestHome.port(central));
    link.put("centralProtocol", "http");
    link.put("probeName", "Probe2");
    link.put("probeID", "2");
    link.put("authKey", "key2");
    link.put("loggerName", UpgradeManagerConstants.LOGGER_NAME);
    RegionalUpgradeManagerUtil client = RegionalUpgradeManagerUtil.getInstance();
    client.init(link);
    new File(probe, "empty.zip").createNewFile();

    // Runs the send in its own thread and fails it if sending a zero-byte file has not finished
    // within 30 seconds.
    assertTimeoutPreemptively(Duration.ofSeconds(30), () -> client.sendDataToCentral(null, true, probe.getPath(), "empty.zip"));
    assertTrue(new File(central, "support/empty.zip").isFile());
  }

  @Test
  void logsOfOneNameFailTheirZipForItsCaller() {
    // Both files are named port.properties, so their zip entries would share a name, and
    // ZipOutputStream rejects a duplicate entry with a ZipException.
    List<String> logs = List.of(new File(home, "conf/port.properties").getPath(), new File(probe, "conf/port.properties").getPath());
    assertThrows(ZipException.class, () -> RegionalUpgradeManagerUtil.getInstance().zipFiles(logs, new File(home, "logs.zip").getPath()));
  }

  @Test
  void wrongNumberOfArgumentsExitsTwo() throws Exception {
    // Two arguments instead of twenty make the service exit with code 2.
    assertEquals(2, ChildJvm.run(UpgradeManagerService.class.getName(), "-localPort", "8060").exitCode);
  }
}
