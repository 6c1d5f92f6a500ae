/*
 * Tests how AgentMsiHandler packs the agent download zip and checks shipped agent files against
 * expected checksums from AgentFileChecksum. It also tests how AgentUtil installs the agent on a
 * remote host, all within the test server's home. The AUDIT and RemAgentInstaller loggers feed two
 * lists, and tests read their last line. Before each test the installer OpManagerAgent.msi is
 * rewritten to match its expected checksum and the checksums are reloaded, because tests change or
 * delete it. AgentUpgradeHandler.isZipUpdated is also reset, so each test shows whether it rebuilt
 * the package.
 */
package com.calvodex.opmanager.agent;

import static java.nio.charset.StandardCharsets.UTF_16LE;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.nms.util.NmsUtil;
import com.calvodex.opmanager.agent.utils.AgentUtil;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The agent's download package, the checksums of the agent files and the remote install, on a server home. */
class AgentPackageTest {

  static final Logger AUDIT = Logger.getLogger("AUDIT");
  static final Logger INSTALLER = Logger.getLogger("RemAgentInstaller");
  /**
   * Thread-safe lists, since records may be added from server threads while a test reads them.
   */
  static final List<String> audits = new CopyOnWriteArrayList<>();
  static final List<String> installs = new CopyOnWriteArrayList<>();
  static AgentTestServer server;
  static File home;
  /**
   * Expected checksums loaded into this instance stay until populateAgentChecksumFromDB runs
   * again.
   */
  final AgentMsiHandler msiHandler = AgentMsiHandler.getInstance();

  @BeforeAll
  static void start() throws Exception {
    server = new AgentTestServer("agentpackagetest");
    home = server.home;
    // The agent that asks for its upgrade in downloadPackage.
    server.agent(1, 2, 5);
    AUDIT.addHandler(AgentTestServer.collect(audits));
    INSTALLER.addHandler(AgentTestServer.collect(installs));
  }

  @AfterAll
  static void stop() throws Exception {
    server.stop();
  }

  /** A shipped agent file under the home, and its expected checksum in the database (dir as the whitelist names it: "", "/bin"). */
  static void shipped(String dir, String name, String content, String expected) throws Exception {
    // dir is empty or starts with a slash, so "/bin" gives home/bin/name and "" gives home/name.
    File file = new File(home, dir + "/" + name);
    file.getParentFile().mkdirs();
    Files.writeString(file.toPath(), content);
    // Leaves one expected row per file name.
    server.sql("DELETE FROM AgentFileChecksum WHERE FILENAME=?", name);
    // The checksum is taken from expected, not content, so different strings make a file fail its
    // check, as with "MSI v2" against "MSI v1".
    server.sql("INSERT INTO AgentFileChecksum (DIRECTORY, FILENAME, CHECKSUM) VALUES (?, ?, ?)", dir, name, AgentTestServer.sha(expected.getBytes()));
  }

  @BeforeEach
  void msi() throws Exception {
    shipped("", "OpManagerAgent.msi", "MSI v1", "MSI v1");
    // Expected checksums are read from the database only when this runs, as fileIntegrity shows.
    msiHandler.populateAgentChecksumFromDB();
    AgentUpgradeHandler.isZipUpdated = false;
  }

  @Test
  void downloadPackage() throws Exception {
    // Agent 1 asks for its upgrade with an empty body; the answer is UTF-16 JSON.
    JSONObject answer = new JSONObject(AgentTestServer.utf16(server.post("DataAgentHandlerServlet?agentKey=1&operation=AGENT_UPGRADE", "S1", new byte[0])));
    assertEquals("success", answer.get("STATUS"), "the package is built when an agent asks for its upgrade");
    assertTrue(AgentUpgradeHandler.isZipUpdated);
    byte[] zip = server.get(answer.getString("DOWNLOAD_URL"));
    assertEquals(AgentTestServer.sha(zip), answer.get("Checksum"));
    Map<String, byte[]> entries = new LinkedHashMap<>();
    try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
      for (ZipEntry e; (e = in.getNextEntry()) != null;) {
        entries.put(e.getName(), in.readAllBytes());
      }
    }
    // The package holds exactly the installer and the server info file, in that order.
    assertEquals(List.of("OpManagerAgent.msi", "OPMAgentServerInfo.json"), List.copyOf(entries.keySet()));
    assertArrayEquals("MSI v1".getBytes(), entries.get("OpManagerAgent.msi"));
    JSONObject info = new JSONObject(new String(entries.get("OPMAgentServerInfo.json"), UTF_16LE)).getJSONObject("serverInfoJson");
    Map<String, String> plain = new LinkedHashMap<>();
    for (String key : info.keySet()) {
      // Keys other than RequestFlowType and NTWKPATH_POLLER are stored encrypted and decrypted
      // here; the values are decrypted when read below.
      plain.put(key.equals("RequestFlowType") || key.equals("NTWKPATH_POLLER") ? key : AgentRemInstaller.getInstance().pocoDecryptString(key), info.getString(key));
    }
    assertEquals(String.valueOf(server.port), AgentRemInstaller.getInstance().pocoDecryptString(plain.get("ServerSecurePort")));
    assertEquals("127.0.0.1", AgentRemInstaller.getInstance().pocoDecryptString(plain.get("ServerIPAddress")));
    assertEquals("PUSH_MODEL", plain.get("RequestFlowType"));
    // A successful build is audited with LEVEL=3 and the failed one below with LEVEL=1.
    assertTrue(audits.get(audits.size() - 1).contains("LEVEL=3"), audits.toString());

    // The installer's content now differs from its expected checksum.
    shipped("", "OpManagerAgent.msi", "MSI v2", "MSI v1");
    assertFalse(msiHandler.createAgentDownloadFile(), "an installer that fails its checksum is not packed");
    assertFalse(AgentUpgradeHandler.isZipUpdated);
    // No package is left on disk after the failure.
    assertFalse(new File(home, "agent/download/OpManagerAgent.zip").exists());
    assertTrue(audits.get(audits.size() - 1).contains("LEVEL=1"), audits.toString());
  }

  @Test
  void probeRenamesPackage() throws Exception {
    File dir = new File(home, "agent/download");
    // Not a probe, so no east package is written.
    msiHandler.setZipFileName("east", false);
    assertFalse(new File(dir, "OpManagerAgent_east.zip").exists(), "not a probe");
    // A static flag read everywhere; the finally block clears it so the other tests run as a
    // non-probe.
    NmsUtil.isProbe = true;
    try {
      msiHandler.setZipFileName("east", true);
      assertTrue(msiHandler.createAgentDownloadFile());
      // restarted: the package of the last run is on disk, its checksum not yet known
      msiHandler.setZipFileName("west", true);
      Files.copy(new File(dir, "OpManagerAgent_east.zip").toPath(), new File(dir, "OpManagerAgent_west.zip").toPath());
      AgentUpgradeHandler.isZipUpdated = false;
      // Bounded at 20 s so waiting on the unknown checksum cannot hang the run; afterwards the
      // west file is gone and north is valid and current.
      assertTimeoutPreemptively(Duration.ofSeconds(20), () -> msiHandler.setZipFileName("north", false));
      assertFalse(new File(dir, "OpManagerAgent_west.zip").exists());
      assertTrue(msiHandler.validateChecksumForFile("OpManagerAgent_north.zip"));
      assertEquals("OpManagerAgent_north.zip", AgentConstants.agent_DOWNLOAD);
      assertTrue(audits.get(audits.size() - 1).contains("renamed to OpManagerAgent_north.zip"), audits.toString());
    } finally {
      NmsUtil.isProbe = false;
      // Restores the static package name and path for the tests that follow.
      AgentConstants.agent_DOWNLOAD = "OpManagerAgent.zip";
      AgentConstants.agent_DOWNLOAD_PATH = new File(dir, "OpManagerAgent.zip").getPath();
    }
  }

  /** Both installers in bin/ as the whitelist expects them. */
  void installers() throws Exception {
    // Both installers match their expected checksums.
    shipped("/bin", "OPMAgentInstaller.exe", "EXE", "EXE");
    shipped("/bin", "OPMAgentInstallerSvc.exe", "SVC", "SVC");
    msiHandler.populateAgentChecksumFromDB();
  }

  @Test
  void fileIntegrity() throws Exception {
    installers();
    // Builds the package, so OPMAgentServerInfo.json exists for the checks below.
    assertTrue(msiHandler.createAgentDownloadFile());
    // Each later step breaks one more file, and the result shows which check reports first.
    assertEquals("ERROR_SUCCESS", msiHandler.deployAgentPreValidation());
    Files.writeString(new File(home, "bin/OPMAgentInstallerSvc.exe").toPath(), "SVC changed");
    assertEquals("FAILED_CHECKSUM", msiHandler.deployAgentPreValidation());
    new File(home, "bin/OPMAgentInstallerSvc.exe").delete();
    // A missing service installer is reported as disabled, not as a checksum failure.
    assertEquals("FAILED_INSTALLER_DISABLED", msiHandler.deployAgentPreValidation());
    Files.writeString(new File(home, "agent/download/OPMAgentServerInfo.json").toPath(), "{}", UTF_16LE);
    // The rewritten server info file no longer matches the one packed above.
    assertEquals("FAILED_CHECKSUM", msiHandler.deployAgentPreValidation());
    new File(home, "OpManagerAgent.msi").delete();
    // The missing installer is reported ahead of the earlier failures.
    assertEquals("FAILED_FILE_NOT_FOUND", msiHandler.deployAgentPreValidation());

    assertFalse(msiHandler.validateChecksumForFile("OpManagerAgentUpgrade.exe"), "neither on disk nor expected");
    shipped("", "OpManagerAgentUpgrade.exe", "UPG", "UPG");
    // A new database row is not seen until the expected checksums are reloaded.
    assertFalse(msiHandler.validateChecksumForFile("OpManagerAgentUpgrade.exe"), "expected checksums are loaded at start");
    msiHandler.populateAgentChecksumFromDB();
    assertTrue(msiHandler.validateChecksumForFile("OpManagerAgentUpgrade.exe"));
    // Names it does not check give false.
    assertFalse(msiHandler.validateChecksumForFile("tracetcp.exe"), "not a file it checks");
  }

  @Test
  void remoteDeployment() throws Exception {
    installers();
    new File(home, "agent/download/OPMAgentServerInfo.json").delete(); // no package built yet, as on a fresh server
    AgentUtil util = AgentUtil.getInstance();
    String userDir = System.getProperty("user.dir");
    System.setProperty("user.dir", new File(home, "bin").getPath()); // the server runs in its home's bin/
    try {
      String[][] users = {{"CORP\\admin", "CORP\\admin"}, {"admin@corp.local", "corp.local\\admin"}, {".\\admin", "winhost\\admin"}, {"admin", "winhost\\admin"}};
      for (String[] user : users) {
        // Returns 60007 for every user form, since no Windows file sharing is available here.
        assertEquals(60007, util.initDeployAgent("winhost", user[0], "pw"), "no Windows file sharing here");
        // The log names the host, the rewritten user, the home path with a trailing separator as
        // the source, and port 8060.
        assertTrue(installs.get(installs.size() - 1).contains("on winhost as " + user[1] + " from " + home.getPath() + File.separator + " for port 8060"), installs.toString());
      }
      assertEquals("The agent is not installed on winhost: no network provider accepts its path", AgentRemInstaller.getErrorMsgForErrorCode(60007, "winhost"));
      // A domain with no user name is refused with 60011.
      assertEquals(60011, util.initDeployAgent("winhost", "CORP\\", "pw"));
      assertEquals("The agent is not installed on winhost: a parameter is not valid", AgentRemInstaller.getErrorMsgForErrorCode(60011, "winhost"));
    } finally {
      System.setProperty("user.dir", userDir);
    }
    // With user.dir restored the result becomes one of the installer's own codes.
    assertEquals(8114, util.initDeployAgent("winhost", "admin", "pw"), "the installer's own code: no installer in its source folder");
    shipped("", "OpManagerAgent.msi", "MSI v2", "MSI v1");
    // The MSI no longer matches its expected checksum, giving 8113.
    assertEquals(8113, util.initDeployAgent("winhost", "admin", "pw"));
    new File(home, "OpManagerAgent.msi").delete();
    // Without the MSI the code is 8114 again.
    assertEquals(8114, util.initDeployAgent("winhost", "admin", "pw"));
    assertEquals("The agent installer is not found", AgentRemInstaller.getErrorMsgForErrorCode(8114, "winhost"));
  }
}
