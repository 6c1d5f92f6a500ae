/*
 * Drives the central's controls over its probe's upgrade with ordered tests on one shared central
 * and probe. State carries across the tests. The pack SP_128500 registered first is the one named
 * when the probe is stopped. SP_128600 from the stop test is the pack the refresh test expects.
 * The reset at the end relies on the ppm.properties files those earlier steps left on both
 * servers. Most checks write EEUpgradeDetails directly through sql to set a state, then read what
 * getClient, getMasterStatus or the probe's row make of it.
 */
package com.calvodex.itom.upgrade.handlers;

import static com.calvodex.itom.upgrade.handlers.CentralAndProbe.row;
import static com.calvodex.itom.upgrade.handlers.CentralAndProbe.sql;
import static com.calvodex.itom.upgrade.handlers.CentralAndProbe.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;
import com.me.opmanager.extranet.remote.communication.fw.noc.SPPNOCHandler;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import javax.websocket.Session;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The central's controls of its probes' upgrade: UI data, skip, stop, refresh, reset; a probe gone silent. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class UpgradeControlTest {

  // held, so that the server's audit trail logs to the handler added here
  static final Logger AUDIT = Logger.getLogger("AUDIT");
  static CentralAndProbe servers;
  static UpgradeManagerUtil util;
  static File centralUM, probeUM;

  @BeforeAll
  static void start() throws Exception {
    // The placement interval option is passed to both servers. The stop test later waits two
    // seconds and then places a pack by hand.
    servers = new CentralAndProbe("upgradecontrol", "-Dmanual.service.pack.placement.time.interval=1");
    util = UpgradeManagerUtil.getInstance();
    centralUM = servers.centralUM;
    probeUM = servers.probeUM;
  }

  @AfterAll
  static void stop() throws Exception {
    servers.stop();
  }

  /**
   * Returns the client row whose SERVERID equals the id. SERVERID values are Long, as the -1L and
   * 2L rows show, so the long argument boxes to a Long that can match. A missing row throws.
   */
  static Properties clientRow(long id) {
    return util.getClient(util.getCurrentUMDetails(), "en_US").stream().filter(p -> p.get("SERVERID").equals(id)).findFirst().orElseThrow();
  }

  @Test
  @Order(1)
  void theWebClientGetsTheRowsAndTheMasterState() throws Exception {
    PPMPacks.write(centralUM, "SP_128500.ppm", 128500, "Hotfix", 1000);
    util.storePPMProps(null, "SP_128500.ppm", true);
    // The central's own row, PROBEID -1, gets status 2000 and the health-check key with "## 50".
    // It renders as "Server health check in progress 50%" below.
    sql(servers.centralDb, "UPDATE EEUpgradeDetails SET STATUS = 2000, DESCRIPTION = 'webclient.upgrade.manager.health.check.inprogress ## 50' WHERE PROBEID = -1");
    servers.report("1200", "webclient.upgrade.manager.probe.ppm.download.inprogress ## 40 :: webclient.upgrade.probe.ppm.download.speed = 2.00 MB/s");

    List<Properties> rows = util.getClient(util.getCurrentUMDetails(), "en_US");
    // The central's row comes first, then the probe's.
    assertEquals(List.of(-1L, 2L), rows.stream().map(p -> p.get("SERVERID")).toList());
    Properties probe = rows.get(1);
    assertEquals("Downloading the service pack 40%", probe.get("DESCRIPTION"));
    assertEquals(128400L, probe.get("BUILDNUMBER"));
    assertEquals("Probe1", probe.get("probeDisplayName"));
    // A probe without the plug-in reports "NOT INSTALLED" as its plug-in version.
    assertEquals("NOT INSTALLED", probe.get("APMPLUGINVERSION"));
    assertEquals("Server health check in progress 50%", rows.get(0).get("DESCRIPTION"));
    // While a probe is downloading, the master status is any_probe_upload_started, and the build
    // returned for a response is the registered pack's 128500.
    assertEquals(List.of("any_probe_upload_started"), util.getMasterStatus());
    assertEquals("128500", util.getPPMBuildNumberForResponse(util.getMasterStatus()));

    // stopped before the probe's download began: no download path, still the pack and the host
    sql(servers.centralDb, "UPDATE EEUpgradeDetails SET STATUS = 1300, DESCRIPTION = '' WHERE PROBEID = 2");
    assertEquals("The download has been stopped: place the service pack SP_128500.ppm in  on 127.0.0.1.", clientRow(2).get("DESCRIPTION"));
    sql(servers.centralDb, "UPDATE EEUpgradeDetails SET DESCRIPTION = NULL WHERE PROBEID = 2"); // none stored: the same
    assertEquals("The download has been stopped: place the service pack SP_128500.ppm in  on 127.0.0.1.", clientRow(2).get("DESCRIPTION"));

    // a probe whose server is down
    sql(servers.centralDb, "UPDATE EEUpgradeDetails SET STATUS = 1200, SERVERSTATUS = 'DOWN' WHERE PROBEID = 2");
    assertEquals(List.of("any_probe_upload_started", "any_probe_down"), util.getMasterStatus());
    assertEquals(850, clientRow(2).get("STATUS"));
    // With no WHERE clause, every row, the central's included, is set complete. The master status
    // becomes all_probe_upgrade_complete and no pack build is returned.
    sql(servers.centralDb, "UPDATE EEUpgradeDetails SET STATUS = 3700, SERVERSTATUS = 'PRIMARY'");
    assertEquals(List.of("all_probe_upgrade_complete"), util.getMasterStatus());
    assertNull(util.getPPMBuildNumberForResponse(util.getMasterStatus()));
  }

  @Test
  @Order(2)
  void skippedProbesAreMarkedAndAudited() throws Exception {
    List<String> audit = new ArrayList<>();
    // The handler is never removed, so it keeps collecting AUDIT messages for the rest of this
    // JVM.
    AUDIT.addHandler(new Handler() {
      @Override
      public void publish(LogRecord record) {
        audit.add(record.getMessage());
      }
      @Override
      public void flush() {
      }

      @Override
      public void close() {
      }
    });
    // The settings file does not exist yet, so skipping is off until it is written with the flag.
    File settings = new File(servers.centralHome, "conf/UpgradeManager_PPM_Details.properties");
    assertFalse(util.canSkipProbeUpgrade());
    Files.writeString(settings.toPath(), "probe.upgrade.skip.enabled=true\n");
    assertTrue(util.canSkipProbeUpgrade());
    assertFalse(util.isUpgradeSkipEnabledForProbe("Probe1"));

    // Marks the probe with id "2" as skipped: its row becomes status 500 with the skip key, and an
    // audit line names Probe1.
    util.updateProbeUpgradeStatus("2");
    assertTrue(util.isUpgradeSkipEnabledForProbe("Probe1"));
    assertEquals("500", servers.probeRow()[0]);
    assertEquals("webclient.upgrade.manager.topband.skip.upgrade", servers.probeRow()[1]);
    assertTrue(audit.stream().anyMatch(a -> a.contains("The upgrade has been skipped for the probes Probe1")), audit.toString());

    // Deleting the previous skip removes the settings file, which turns skipping off again.
    util.doPrevSUMSkipDeletion();
    assertFalse(settings.exists());
    assertFalse(util.canSkipProbeUpgrade());
  }

  @Test
  @Order(3)
  void aProbeSilentAfterItsUpgradeIsMarkedDownAndAnMSPProbesAddressIsKept() throws Exception {
    // Set before the probe reports 3700 below, so that report is judged under this limit.
    System.setProperty("communication.down.post.upgrade.time.limit", "0");
    sql(servers.centralDb, "UPDATE EEUpgradeDetails SET STATUS = 3700 WHERE PROBEID = 2");
    servers.report("3700", "");
    // The description turns to the probe-down key while the status stays 3700.
    assertTrue(waitFor(() -> "webclient.upgrade.manager.probedown".equals(servers.probeRow()[1])));
    assertEquals("3700", servers.probeRow()[0]);
    sql(servers.centralDb, "UPDATE EEUpgradeDetails SET SERVERSTATUS = 'DOWN' WHERE PROBEID = 2");
    // A probe that went down after its upgrade shows status 850 with its own "not answered since
    // its upgrade" text.
    assertEquals(850, clientRow(2).get("STATUS"));
    assertEquals("The probe has not answered since its upgrade", clientRow(2).get("DESCRIPTION"));
    sql(servers.centralDb, "UPDATE EEUpgradeDetails SET SERVERSTATUS = 'PRIMARY' WHERE PROBEID = 2");

    // an MSP Linux probe tells its central the address it answers on
    sql(servers.centralDb, "INSERT INTO FailOverDetails (ID, SERVERMODE, HOSTNAME, PROTOCOL, PORTNUMBER, STATUS) VALUES (2, 'PRIMARY', 'probe-lan', 'http', 80, 'ACTIVE')");
    Properties address = new Properties();
    address.setProperty("NATNAME", "127.0.0.1");
    address.setProperty("NATPROTOCOL", "https");
    address.setProperty("NATPORT", "8443");
    address.setProperty("PROBEID", "2");
    address.setProperty("SERVERMODE", "PRIMARY");
    SPPNOCHandler.send("http://127.0.0.1:" + servers.centralPort, 579, DataObjectUtil.getDataObject(address, true), "2", "key2");
    assertEquals(List.of("127.0.0.1", "https", "8443"), List.of(row(servers.centralDb, "SELECT HOSTNAME, PROTOCOL, PORTNUMBER FROM FailOverDetails WHERE ID = 2")));
    assertEquals("https://127.0.0.1:8443", util.getFosServerProperties(2, "PRIMARY").get("HOSTURL"));
  }

  @Test
  @Order(4)
  void aStoppedDownloadLosesItsPartialFileAndResumesWithAPackPlacedByHand() throws Exception {
    // A large pack, so the probe's download is still under way when the loop below ends.
    File pack = PPMPacks.write(centralUM, "SP_128600.ppm", 128600, "Hotfix", 20_000_000);
    util.storePPMProps(null, "SP_128600.ppm", true);
    util.postUploadPPMProcess();
    File partial = new File(probeUM, "SP_128600.ppm");
    // Busy-waits up to 30 seconds until the probe's file has bytes and the central holds a
    // download handler for probe 2.
    for (long end = System.currentTimeMillis() + 30_000; System.currentTimeMillis() < end && !(partial.length() > 0 && PPMProvider.probeHandlers.containsKey(2L)); ) {
      Thread.onSpinWait();
    }
    // the central serves the probe no further frame while it stops
    synchronized (PPMProvider.probeHandlers.get(2L)) {
      // The partial file lies strictly between empty and the full pack, so the download is stopped
      // mid-way.
      assertTrue(partial.length() > 0 && partial.length() < pack.length(), String.valueOf(partial.length()));
      // The partial file must be gone before the monitor is released, so this deletion does not
      // wait on another frame.
      util.stopPPMDownloadInProbe("Probe1", false);
      assertFalse(partial.exists());
    }
    assertEquals("1300", servers.probeRow()[0]);
    // Unlike the stop before any download, the message now names the probe's canonical
    // UpgradeManager path.
    assertEquals("The download has been stopped: place the service pack SP_128600.ppm in " + probeUM.getCanonicalPath() + " on 127.0.0.1.",
        util.getUMDetailsForID(2, "PRIMARY").get("DESCRIPTION"));
    Thread.sleep(2000);
    // Two seconds later, the deleted partial file has not come back.
    assertFalse(partial.exists());

    File copy = new File(probeUM, "copy.tmp");
    Files.copy(pack.toPath(), copy.toPath());
    // The pack is copied under another name and moved atomically, so the probe never sees a
    // half-copied file under the pack's name.
    Files.move(copy.toPath(), partial.toPath(), StandardCopyOption.ATOMIC_MOVE);
    // The pack placed by hand lets the probe finish and reach 3050.
    assertTrue(servers.probeReaches("3050"));
    assertTrue(partial.exists());
  }

  @Test
  @Order(5)
  void aRefreshAsksTheProbeAndPushesItsRowAgain() throws Exception {
    BlockingQueue<String> pushed = new LinkedBlockingQueue<>();
    Session ui = servers.webClient(pushed);
    sql(servers.centralDb, "UPDATE EEUpgradeDetails SET STATUS = 1300, DESCRIPTION = '' WHERE PROBEID = 2");
    // refreshPPMDownload asks probe 2 for its state and pushes the row again, here status 1300
    // with the placement text for SP_128600.
    util.refreshPPMDownload(2, "PRIMARY");
    String push = CentralAndProbe.push(pushed, "\"STATUS\":\"1300\"");
    assertTrue(push.contains("\"STATUS\":\"1300\"") && push.contains("place the service pack SP_128600.ppm"), push);
    ui.close();
  }

  @Test
  @Order(6)
  void aResetCleansEveryServerAndLateStatusIsIgnored() throws Exception {
    // Both ppm.properties files come from the earlier tests; the reset must remove them.
    assertTrue(new File(probeUM, "ppm.properties").exists() && new File(centralUM, "ppm.properties").exists());
    // With no WHERE clause, every row is set to 3050 before the reset.
    sql(servers.centralDb, "UPDATE EEUpgradeDetails SET STATUS = 3050");
    util.resetUpgradeStatus();
    // The probe's folder is emptied asynchronously, so it is polled; the central's folder is
    // checked directly.
    assertTrue(waitFor(() -> probeUM.list().length == 0), String.join(",", probeUM.list()));
    assertEquals(0, centralUM.list().length);
    // After the reset, every row is back at status 500.
    assertEquals("0", row(servers.centralDb, "SELECT COUNT(*) FROM EEUpgradeDetails WHERE STATUS <> 500")[0]);

    servers.report("1200", "webclient.upgrade.manager.probe.ppm.download.inprogress ## 90");
    // A download report that arrives after the reset is ignored, and the row stays at 500.
    assertEquals("500", servers.probeRow()[0]);
  }
}
