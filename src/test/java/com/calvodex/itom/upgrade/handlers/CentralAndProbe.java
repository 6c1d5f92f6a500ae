package com.calvodex.itom.upgrade.handlers;

import com.calvodex.TestHome;
import com.calvodex.itom.upgrade.standalone.RegionalUpgradeManagerUtil;
import com.calvodex.server.ServerStarter;
import java.io.File;
import java.net.Socket;
import java.net.URI;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import javax.websocket.ClientEndpointConfig;
import javax.websocket.ContainerProvider;
import javax.websocket.Endpoint;
import javax.websocket.EndpointConfig;
import javax.websocket.MessageHandler;
import javax.websocket.Session;
import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;

/**
 * A central (the server started in the test's JVM, on its copy of home/) and a probe (a child JVM on
 * another copy), each with its own port and database named after the test; the central serves probe
 * 2, "Probe1". Both have their rows in EEUpgradeDetails, as the start-up sync fills them.
 */
class CentralAndProbe {

  // a server's row as the start-up sync fills it
  static final String ROW = "INSERT INTO EEUpgradeDetails (PROBEID, SERVERMODE, PROBENAME, HOSTURL, DESCRIPTION, SERVERSTATUS, HOSTNAME, "
      + "CUSTOMERNAME, BUILD_NUMBER, DBTYPE) SELECT ID, MODE, NAME, 'http://127.0.0.1:' || PORT, '', 'PRIMARY', '127.0.0.1', '-', 128400, "
      + "'POSTGRESQL' FROM (VALUES ";
  /**
   * The central's and the probe's database names, homes, UpgradeManager folders and ports, each
   * pair kept apart so the two servers never share a file or a database.
   */
  final String centralDb, probeDb;
  final File centralHome, probeHome, centralUM, probeUM;
  final int centralPort, probePort;
  final Tomcat central;
  final Process probe;

  /** Starts both; probeJvmArgs are system properties of the probe's JVM. */
  CentralAndProbe(String name, String... probeJvmArgs) throws Exception {
    centralDb = TestHome.db(name + "_central");
    probeDb = TestHome.db(name + "_probe");
    probeHome = TestHome.serverHome(probeDb);
    centralHome = TestHome.serverHome(centralDb);
    centralPort = TestHome.port(centralHome);
    probePort = TestHome.port(probeHome);
    centralUM = new File(centralHome, "UpgradeManager");
    probeUM = new File(probeHome, "UpgradeManager");
    // Each file names the other server's port, so both are written only after both ports are read;
    // the probe's authKey matches probe.2.authKey here.
    Files.writeString(new File(centralHome, "conf/interfaces.conf").toPath(), "serverRole=com.me.opmanager.extranet.remote.operations.server.noc.InitializeCentral\n"
        + "probe.2.name=Probe1\nprobe.2.authKey=key2\nprobe.2.url=http://127.0.0.1:" + probePort + "\n");
    Files.writeString(new File(probeHome, "conf/interfaces.conf").toPath(), "serverRole=com.me.opmanager.extranet.remote.operations.probe.InitializeProbe\n"
        + "nocServer=127.0.0.1\nnocPort=" + centralPort + "\nnocProtocol=http\nregionID=Probe1\nprobeID=2\nauthKey=key2\n");
    List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
        "-Dserver.home=" + probeHome));
    // The extra arguments go before the main class, so the probe's JVM reads them as system
    // properties, not as arguments to ServerStarter.
    cmd.addAll(List.of(probeJvmArgs));
    cmd.add("com.calvodex.server.ServerStarter");
    probe = new ProcessBuilder(cmd).directory(probeHome).redirectErrorStream(true).redirectOutput(new File(probeHome, "probe.out")).start();
    // Set before start(), so the central runs on its own copy of home/ and not the probe's.
    System.setProperty("user.dir", centralHome.getPath());
    central = ServerStarter.start();
    // Up to 600 tries of 100 ms, 60 s in all; if the probe never answers, set-up goes on and the
    // later waits fail instead.
    for (int i = 0; i < 600 && !answers(probePort); i++) {
      Thread.sleep(100);
    }
    sql(centralDb, ROW + "(-1, 'PRIMARY', 'Central', ?), (2, 'PRIMARY', 'Probe1', ?)) AS s (ID, MODE, NAME, PORT)", centralPort, probePort);
    // The language row of user 1, whom webClient logs in as.
    sql(centralDb, "INSERT INTO UserWebClientStateProps (USERID, LANGUAGE) VALUES ('1', 'en_US')");
    sql(probeDb, ROW + "(2, 'PRIMARY', 'Probe1', ?)) AS s (ID, MODE, NAME, PORT)", probePort);
    sql(probeDb, "INSERT INTO ManagedObject (MOID, NAME, PROBEID, TYPE, STATUS) VALUES (1, 'Region', 2, 'Region', 5)");
  }

  static void sql(String db, String sql, Object... params) throws Exception {
    TestHome.sql(db, sql, params);
  }

  /** The first row of the query, its columns as text. */
  static String[] row(String db, String query) throws Exception {
    try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/" + db, "postgres", "");
         Statement s = c.createStatement(); ResultSet rs = s.executeQuery(query)) {
      // No row gives null, so probeRow()[0] then throws; waitFor counts that as not holding and
      // keeps polling.
      if (!rs.next()) {
        return null;
      }
      String[] row = new String[rs.getMetaData().getColumnCount()];
      for (int i = 0; i < row.length; i++) {
        row[i] = rs.getString(i + 1);
      }
      return row;
    }
  }

  /** The central's row of the probe: STATUS, DESCRIPTION, PPMNAME. */
  String[] probeRow() throws Exception {
    return row(centralDb, "SELECT STATUS, DESCRIPTION, PPMNAME FROM EEUpgradeDetails WHERE PROBEID = 2 AND SERVERMODE = 'PRIMARY'");
  }

  /** Waits up to 30 s for the condition (one that throws does not hold). */
  static boolean waitFor(Callable<Boolean> condition) throws Exception {
    // Polls every 100 ms, 300 times; the condition is checked once more after the loop, so it can
    // run up to 302 times and should change nothing.
    for (int i = 0; i < 300 && !holds(condition); i++) {
      Thread.sleep(100);
    }
    return holds(condition);
  }

  /**
   * Any exception, e.g. a NullPointerException from a missing row, reads as false.
   */
  private static boolean holds(Callable<Boolean> condition) {
    try {
      return condition.call();
    } catch (Exception e) {
      return false;
    }
  }

  /** Waits for the central's row of the probe to reach the status. */
  boolean probeReaches(String status) throws Exception {
    return waitFor(() -> status.equals(probeRow()[0]));
  }

  /** The probe's status as it reports it to the central. */
  void report(String status, String description) throws Exception {
    Properties props = new Properties();
    props.setProperty("STATUS", status);
    props.setProperty("DESCRIPTION", description);
    probeClient().sendDataToCentral(props);
  }

  static boolean answers(int port) {
    try (Socket s = new Socket("127.0.0.1", port)) {
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  /** The probe's side of the link to the central, as its upgrade service sets it up. */
  RegionalUpgradeManagerUtil probeClient() throws Exception {
    Properties props = new Properties();
    props.put("centralHost", "127.0.0.1");
    props.put("centralPort", centralPort);
    props.put("centralProtocol", "http");
    props.put("probeName", "Probe1");
    props.put("probeID", "2");
    props.put("authKey", "key2");
    props.put("loggerName", "itom.upgrade.manager");
    // One shared instance, initialised again on each call with the central's port.
    RegionalUpgradeManagerUtil client = RegionalUpgradeManagerUtil.getInstance();
    client.init(props);
    return client;
  }

  /** A web client of the central, logged in as user 1, whose pushes land in the queue. */
  Session webClient(BlockingQueue<String> pushed) throws Exception {
    Context context = (Context) central.getHost().findChild("");
    // A session made straight in the manager, with no login request; the cookie below hands its id
    // to the WebSocket handshake.
    org.apache.catalina.Session login = context.getManager().createSession(null);
    login.getSession().setAttribute("userId", "1");
    ClientEndpointConfig config = ClientEndpointConfig.Builder.create().configurator(new ClientEndpointConfig.Configurator() {
      @Override
      public void beforeRequest(Map<String, List<String>> headers) {
        headers.put("Cookie", List.of("JSESSIONID=" + login.getId()));
      }
    }).build();
    return ContainerProvider.getWebSocketContainer().connectToServer(new Endpoint() {
      @Override
      public void onOpen(Session session, EndpointConfig endpointConfig) {
        // Each whole text message is appended to the queue.
        session.addMessageHandler(String.class, (MessageHandler.Whole<String>) pushed::add);
      }
    }, config, URI.create("ws://127.0.0.1:" + centralPort + "/pns"));
  }

  /** The next message pushed to the web client that holds the text. */
  static String push(BlockingQueue<String> pushed, String text) throws Exception {
    // Each poll waits up to 15 s for the next message and skips those without the text; "" comes
    // back once 15 s pass with nothing new, and the total wait has no bound while messages keep
    // coming.
    for (String push; (push = pushed.poll(15, TimeUnit.SECONDS)) != null; ) {
      if (push.contains(text)) {
        return push;
      }
    }
    return "";
  }

  /**
   * The probe ends first and both servers end before their databases are dropped.
   */
  void stop() throws Exception {
    probe.destroy();
    probe.waitFor(30, TimeUnit.SECONDS);
    central.stop();
    central.destroy();
    TestHome.dropDatabase(centralDb);
    TestHome.dropDatabase(probeDb);
  }
}
