package com.calvodex.itom.upgrade.handlers;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.TestHome;
import com.calvodex.itom.upgrade.standalone.RegionalUpgradeManagerUtil;
import com.calvodex.server.ServerStarter;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import javax.websocket.ClientEndpointConfig;
import javax.websocket.ContainerProvider;
import javax.websocket.Endpoint;
import javax.websocket.EndpointConfig;
import javax.websocket.MessageHandler;
import javax.websocket.Session;
import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A central (the server started here, on its copy of home/) and a probe (a child JVM on another
 * copy), each with its own port and database; the central serves probe 2, "Probe1".
 */
class UpgradeAcrossServersTest {

  static final String CENTRAL_DB = TestHome.db("upgradeacrossservers_central"), PROBE_DB = TestHome.db("upgradeacrossservers_probe");
  // a server's row as the start-up sync fills it
  static final String ROW = "INSERT INTO EEUpgradeDetails (PROBEID, SERVERMODE, PROBENAME, HOSTURL, DESCRIPTION, SERVERSTATUS, HOSTNAME, "
      + "CUSTOMERNAME, BUILD_NUMBER, DBTYPE) SELECT ID, MODE, NAME, 'http://127.0.0.1:' || PORT, '', 'PRIMARY', '127.0.0.1', '-', 128400, "
      + "'POSTGRESQL' FROM (VALUES ";
  static File centralHome, probeHome;
  static int centralPort, probePort;
  static Tomcat central;
  static Process probe;

  @BeforeAll
  static void start() throws Exception {
    probeHome = TestHome.serverHome(PROBE_DB);
    centralHome = TestHome.serverHome(CENTRAL_DB);
    centralPort = TestHome.port(centralHome);
    probePort = TestHome.port(probeHome);
    Files.writeString(new File(centralHome, "conf/interfaces.conf").toPath(), "serverRole=com.me.opmanager.extranet.remote.operations.server.noc.InitializeCentral\n"
        + "probe.2.name=Probe1\nprobe.2.authKey=key2\nprobe.2.url=http://127.0.0.1:" + probePort + "\n");
    Files.writeString(new File(probeHome, "conf/interfaces.conf").toPath(), "serverRole=com.me.opmanager.extranet.remote.operations.probe.InitializeProbe\n"
        + "nocServer=127.0.0.1\nnocPort=" + centralPort + "\nnocProtocol=http\nregionID=Probe1\nprobeID=2\nauthKey=key2\n");
    probe = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
        "-Dserver.home=" + probeHome, "com.calvodex.server.ServerStarter").directory(probeHome)
        .redirectErrorStream(true).redirectOutput(new File(probeHome, "probe.out")).start();
    System.setProperty("user.dir", centralHome.getPath());
    central = ServerStarter.start();
    for (int i = 0; i < 600 && !answers(probePort); i++) {
      Thread.sleep(100);
    }
    sql(CENTRAL_DB, ROW + "(-1, 'PRIMARY', 'Central', " + centralPort + "), (2, 'PRIMARY', 'Probe1', " + probePort + ")) AS s (ID, MODE, NAME, PORT)");
    sql(CENTRAL_DB, "INSERT INTO UserWebClientStateProps (USERID, LANGUAGE) VALUES ('1', 'en_US')");
    sql(PROBE_DB, ROW + "(2, 'PRIMARY', 'Probe1', " + probePort + ")) AS s (ID, MODE, NAME, PORT)");
    sql(PROBE_DB, "INSERT INTO ManagedObject (MOID, NAME, PROBEID, TYPE, STATUS) VALUES (1, 'Region', 2, 'Region', 5)");
  }

  static void sql(String db, String sql) throws Exception {
    try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/" + db, "postgres", ""); Statement s = c.createStatement()) {
      s.execute(sql);
    }
  }

  /** The central's row of the probe: STATUS, DESCRIPTION, PPMNAME. */
  static String[] probeRow() throws Exception {
    try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/" + CENTRAL_DB, "postgres", "");
         Statement s = c.createStatement(); ResultSet rs = s.executeQuery("SELECT STATUS, DESCRIPTION, PPMNAME FROM EEUpgradeDetails WHERE PROBEID = 2 AND SERVERMODE = 'PRIMARY'")) {
      rs.next();
      return new String[]{rs.getString(1), rs.getString(2), rs.getString(3)};
    }
  }

  static boolean answers(int port) {
    try (Socket s = new Socket("127.0.0.1", port)) {
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  /** The probe's side of the link to the central, as its upgrade service sets it up. */
  static RegionalUpgradeManagerUtil probeClient() throws Exception {
    Properties props = new Properties();
    props.put("centralHost", "127.0.0.1");
    props.put("centralPort", centralPort);
    props.put("centralProtocol", "http");
    props.put("probeName", "Probe1");
    props.put("probeID", "2");
    props.put("authKey", "key2");
    props.put("loggerName", "itom.upgrade.manager");
    RegionalUpgradeManagerUtil client = RegionalUpgradeManagerUtil.getInstance();
    client.init(props);
    return client;
  }

  /** The next message pushed to the web client that holds the text. */
  static String push(BlockingQueue<String> pushed, String text) throws Exception {
    for (String push; (push = pushed.poll(10, TimeUnit.SECONDS)) != null; ) {
      if (push.contains(text)) {
        return push;
      }
    }
    return "";
  }

  @AfterAll
  static void stop() throws Exception {
    probe.destroy();
    probe.waitFor(30, TimeUnit.SECONDS);
    central.stop();
    central.destroy();
    TestHome.dropDatabase(CENTRAL_DB);
    TestHome.dropDatabase(PROBE_DB);
  }

  @Test
  void theCentralHandsAPackToItsProbe() throws Exception {
    File pack = PPMPacks.write(new File(centralHome, "UpgradeManager"), "SP_128500.ppm", 128500, "Hotfix", 300_000);
    UpgradeManagerUtil.getInstance().storePPMProps(null, "SP_128500.ppm", true);
    UpgradeManagerUtil.getInstance().postUploadPPMProcess();

    File downloaded = new File(probeHome, "UpgradeManager/SP_128500.ppm");
    for (int i = 0; i < 300 && !"3050".equals(probeRow()[0]); i++) {
      Thread.sleep(100);
    }
    assertEquals("3050", probeRow()[0]);
    assertEquals("SP_128500.ppm", probeRow()[2]);
    assertArrayEquals(Files.readAllBytes(pack.toPath()), Files.readAllBytes(downloaded.toPath()));
    Properties stored = new Properties();
    try (var in = Files.newInputStream(new File(probeHome, "UpgradeManager/ppm.properties").toPath())) {
      stored.load(in);
    }
    assertEquals(UpgradeManagerUtil.getInstance().getStoredPPMProps(), stored);
    assertTrue(PPMProvider.probeHandlers.isEmpty());
    assertEquals(0, UpgradeManagerUtil.getInstance().ppmDownloadRequestedProbeCount);
  }

  @Test
  void theProbesProgressReachesTheCentralAndItsWebClients() throws Exception {
    Context context = (Context) central.getHost().findChild("");
    org.apache.catalina.Session login = context.getManager().createSession(null);
    login.getSession().setAttribute("userId", "1");
    BlockingQueue<String> pushed = new LinkedBlockingQueue<>();
    ClientEndpointConfig config = ClientEndpointConfig.Builder.create().configurator(new ClientEndpointConfig.Configurator() {
      @Override
      public void beforeRequest(Map<String, List<String>> headers) {
        headers.put("Cookie", List.of("JSESSIONID=" + login.getId()));
      }
    }).build();
    Session ui = ContainerProvider.getWebSocketContainer().connectToServer(new Endpoint() {
      @Override
      public void onOpen(Session session, EndpointConfig endpointConfig) {
        session.addMessageHandler(String.class, (MessageHandler.Whole<String>) pushed::add);
      }
    }, config, URI.create("ws://127.0.0.1:" + centralPort + "/pns"));

    RegionalUpgradeManagerUtil client = probeClient();
    Properties status = new Properties();
    status.setProperty("STATUS", "1200");
    status.setProperty("DESCRIPTION", "webclient.upgrade.manager.probe.ppm.download.inprogress ## 40 :: webclient.upgrade.probe.ppm.download.speed = 2.00 MB/s");
    client.sendDataToCentral(status);
    assertEquals("1200", probeRow()[0]);
    assertEquals("webclient.upgrade.manager.probe.ppm.download.inprogress", probeRow()[1]);
    String push = push(pushed, "DOWNLOADSPEED");
    assertTrue(push.contains("\"DOWNLOADSPEED\":\"2.00 MB/s\"") && push.contains("Downloading the service pack 40%"), push);

    status.setProperty("STATUS", "3500");
    status.setProperty("DESCRIPTION", "Updating files 45% Completed");
    client.sendDataToCentral(status);
    assertEquals("Updating files", probeRow()[1]);
    push = push(pushed, "UPGRADEPROGRESSPERCENTAGE");
    assertTrue(push.contains("\"UPGRADEPROGRESSPERCENTAGE\":\"45\""), push);
    ui.close();

    HttpURLConnection withoutKey = (HttpURLConnection) new URL("http://127.0.0.1:" + centralPort + "/servlet/UpgradeManagerServlet").openConnection();
    withoutKey.setRequestMethod("POST");
    withoutKey.setRequestProperty("probeName", "Probe1");
    withoutKey.setRequestProperty("probeID", "2");
    withoutKey.setRequestProperty("requestType", "2");
    assertEquals(401, withoutKey.getResponseCode());
  }

  @Test
  void aProbesSupportFileLandsInTheCentralsSupportFolder() throws Exception {
    File logs = new File(probeHome, "logs");
    logs.mkdirs();
    Files.write(new File(logs, "Probe1_PRIMARY_failed.zip").toPath(), new byte[]{'P', 'K', 1, 2});
    Files.write(new File(probeHome, "escape.zip").toPath(), new byte[]{'P', 'K', 3, 4});
    RegionalUpgradeManagerUtil client = probeClient();
    client.sendDataToCentral(null, true, logs.getPath(), "Probe1_PRIMARY_failed.zip");
    client.sendDataToCentral(null, true, logs.getPath(), "../escape.zip");
    assertArrayEquals(new byte[]{'P', 'K', 1, 2}, Files.readAllBytes(new File(centralHome, "support/Probe1_PRIMARY_failed.zip").toPath()));
    assertFalse(new File(centralHome, "escape.zip").exists());
  }
}
