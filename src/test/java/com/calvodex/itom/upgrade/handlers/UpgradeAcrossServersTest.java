/*
 * Runs the upgrade exchange between a central and one probe. Both are started once by
 * CentralAndProbe, kept in static fields and shared by every test here. The central registers a
 * pack and hands it over, and the probe ends with a byte-identical copy and the same
 * ppm.properties. Probe progress reports update the probe's row on the central and are pushed to a
 * websocket client. Other tests check that an unkeyed servlet request gets 401 and that a child
 * JVM on the probe home reports its status and build. They also check that a two-byte message
 * reads as null and that a support file name with ".." stays inside the central's folder.
 */
package com.calvodex.itom.upgrade.handlers;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.ChildJvm;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import javax.websocket.Session;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A central hands a pack to its probe, which reports its progress (see CentralAndProbe). */
class UpgradeAcrossServersTest {

  static CentralAndProbe servers;
  static File centralHome, probeHome;
  static int centralPort;

  @BeforeAll
  static void start() throws Exception {
    servers = new CentralAndProbe("upgradeacrossservers");
    centralHome = servers.centralHome;
    probeHome = servers.probeHome;
    centralPort = servers.centralPort;
  }

  @AfterAll
  static void stop() throws Exception {
    servers.stop();
  }

  @Test
  void theCentralHandsAPackToItsProbe() throws Exception {
    File pack = PPMPacks.write(new File(centralHome, "UpgradeManager"), "SP_128500.ppm", 128500, "Hotfix", 300_000);
    UpgradeManagerUtil.getInstance().storePPMProps(null, "SP_128500.ppm", true);
    // Starts the hand-over to the probe; the checks below wait on the probe's row rather than on
    // this call.
    UpgradeManagerUtil.getInstance().postUploadPPMProcess();

    File downloaded = new File(probeHome, "UpgradeManager/SP_128500.ppm");
    assertTrue(servers.probeReaches("3050"));
    // probeRow columns, as the tests here use them: 0 is the status, 1 the description key, 2 the
    // pack name.
    assertEquals("SP_128500.ppm", servers.probeRow()[2]);
    assertArrayEquals(Files.readAllBytes(pack.toPath()), Files.readAllBytes(downloaded.toPath()));
    Properties stored = new Properties();
    try (var in = Files.newInputStream(new File(probeHome, "UpgradeManager/ppm.properties").toPath())) {
      stored.load(in);
    }
    // The probe's ppm.properties must equal the central's stored properties entry for entry.
    assertEquals(UpgradeManagerUtil.getInstance().getStoredPPMProps(), stored);
    // Once the hand-over is done, no download handler is left and the requested-probe count is
    // back to 0.
    assertTrue(PPMProvider.probeHandlers.isEmpty());
    assertEquals(0, UpgradeManagerUtil.getInstance().ppmDownloadRequestedProbeCount);
    // The central's own row in the client rows reports that its health check passed.
    assertTrue(UpgradeManagerUtil.getInstance().getClient(UpgradeManagerUtil.getInstance().getCurrentUMDetails(), "en_US").stream()
        .anyMatch(p -> "The server health check passed".equals(p.get("DESCRIPTION"))));
  }

  @Test
  void theProbesProgressReachesTheCentralAndItsWebClients() throws Exception {
    BlockingQueue<String> pushed = new LinkedBlockingQueue<>();
    Session ui = servers.webClient(pushed);

    // A report takes the form "key ## percent :: speed key = value". Here the row keeps only the
    // key, while the push renders "Downloading the service pack 40%" and a DOWNLOADSPEED of "2.00
    // MB/s".
    servers.report("1200", "webclient.upgrade.manager.probe.ppm.download.inprogress ## 40 :: webclient.upgrade.probe.ppm.download.speed = 2.00 MB/s");
    assertEquals("1200", servers.probeRow()[0]);
    assertEquals("webclient.upgrade.manager.probe.ppm.download.inprogress", servers.probeRow()[1]);
    // push waits for a pushed message containing the given text.
    String push = CentralAndProbe.push(pushed, "DOWNLOADSPEED");
    assertTrue(push.contains("\"DOWNLOADSPEED\":\"2.00 MB/s\"") && push.contains("Downloading the service pack 40%"), push);

    // A plain progress line such as "Updating files 45% Completed" gives the description "Updating
    // files" and a progress percentage of 45.
    servers.report("3500", "Updating files 45% Completed");
    assertEquals("Updating files", servers.probeRow()[1]);
    push = CentralAndProbe.push(pushed, "UPGRADEPROGRESSPERCENTAGE");
    assertTrue(push.contains("\"UPGRADEPROGRESSPERCENTAGE\":\"45\""), push);
    ui.close();

    // The request names the probe and a request type but carries no key header, so the servlet
    // must answer 401.
    HttpURLConnection withoutKey = (HttpURLConnection) new URL("http://127.0.0.1:" + centralPort + "/servlet/UpgradeManagerServlet").openConnection();
    withoutKey.setRequestMethod("POST");
    withoutKey.setRequestProperty("probeName", "Probe1");
    withoutKey.setRequestProperty("probeID", "2");
    withoutKey.setRequestProperty("requestType", "2");
    assertEquals(401, withoutKey.getResponseCode());
  }

  /** On the probe: a status of all its modes, and its details with no upgrade time. */
  static class OnTheProbe {
    public static void main(String[] args) {
      // Runs in a child JVM on the probe home, so it reports as probe 2 with status 2000 and an
      // empty upgrade time.
      UpgradeManagerUtil.getInstance().updateUMDetails(2, null, 2000, "", "");
      // Build 128500 sent here is what the central's BUILD_NUMBER column must show afterwards.
      UpgradeManagerUtil.getInstance().syncAdditionalServerDetails(2, "PRIMARY", 128500, "POSTGRESQL", null, -1, false);
      // The parent asserts on this exit code and prints the child's output if it is not 0.
      System.exit(0);
    }
  }

  @Test
  void aProbesStatusOfAllModesAndItsDetailsWithNoUpgradeTimeReachTheCentral() throws Exception {
    ChildJvm probe = ChildJvm.run(probeHome, List.of("-Dserver.home=" + probeHome), OnTheProbe.class.getName());
    assertEquals(0, probe.exitCode, probe.output);
    assertEquals("2000", servers.probeRow()[0]);
    assertEquals("128500", CentralAndProbe.row(servers.centralDb, "SELECT BUILD_NUMBER FROM EEUpgradeDetails WHERE PROBEID = 2")[0]);
  }

  @Test
  void aShortMessageReadsAsNone() {
    assertNull(PPMObject.deSerializeObject(new ByteArrayInputStream(new byte[]{0, 0})));
  }

  @Test
  void aProbesSupportFileCannotLeaveTheCentralsSupportFolder() throws Exception {
    File logs = new File(probeHome, "logs");
    logs.mkdirs();
    // The file starts with the four-byte zip local header and sits in the probe home, one level
    // above logs.
    Files.write(new File(probeHome, "escape.zip").toPath(), new byte[]{'P', 'K', 3, 4});
    // Relative to logs, "../escape.zip" names the file above, which must not appear in the
    // central's home.
    servers.probeClient().sendDataToCentral(null, true, logs.getPath(), "../escape.zip");
    assertFalse(new File(centralHome, "escape.zip").exists());
  }
}
