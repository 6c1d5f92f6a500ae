package com.calvodex.opmanager.agent;

import static java.nio.charset.StandardCharsets.UTF_16LE;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.adventnet.nms.util.NmsUtil;
import com.calvodex.TestHome;
import com.calvodex.server.ServerStarter;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import org.apache.catalina.startup.Tomcat;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The five agent servlets over HTTP to the real server, on agents and devices made in the database. */
class AgentServletsTest {

  static final String DB = TestHome.db("agentservletstest");
  static File home;
  static int port;
  static Tomcat tomcat;
  static Connection db;

  @BeforeAll
  static void start() throws Exception {
    home = TestHome.serverHome(DB);
    port = TestHome.port(home);
    Files.writeString(new File(home, "conf/serverparameters.conf").toPath(), "AGENT_UPGRADE_BATCH_SIZE=1\n");
    tomcat = ServerStarter.start();
    db = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/" + DB, "postgres", "");
  }

  @AfterAll
  static void stop() throws Exception {
    db.close();
    tomcat.stop();
    tomcat.destroy();
    TestHome.dropDatabase(DB);
  }

  static void sql(String sql, Object... params) throws Exception {
    try (PreparedStatement ps = db.prepareStatement(sql)) {
      for (int i = 0; i < params.length; i++) {
        ps.setObject(i + 1, params[i]);
      }
      ps.execute();
    }
  }

  static Object value(String sql, Object... params) throws Exception {
    try (PreparedStatement ps = db.prepareStatement(sql)) {
      for (int i = 0; i < params.length; i++) {
        ps.setObject(i + 1, params[i]);
      }
      try (ResultSet rs = ps.executeQuery()) {
        return !rs.next() ? null : rs.getObject(1) instanceof Number ? rs.getObject(1) : rs.getString(1);
      }
    }
  }

  static void agent(long key, String session, long version) throws Exception {
    sql("INSERT INTO AgentObject (AGENTKEY, SESSIONID, TYPE, STATUS, AGENTVERSION) VALUES (?, ?, 2, 5, ?)", key, session, version);
  }

  static void device(long moId, String name, long agentKey) throws Exception {
    sql("INSERT INTO ManagedObject (MOID, NAME, MANAGED, STATUS, STATE, CATEGORY) VALUES (?, ?, 'true', 5, 1, 'Server')", moId, name);
    sql("INSERT INTO AgentVsMOMappings (AGENTID, MOID) VALUES (?, ?)", agentKey, moId);
  }

  /** The agent's session id as agents send it: UTF-16LE JSON body. */
  static byte[] session(String sessionId) {
    return ("{\"AGENTCOMKEY\":\"" + sessionId + "\"}").getBytes(UTF_16LE);
  }

  static HttpURLConnection post(String servletAndQuery, String headerSession, byte[] body) throws Exception {
    HttpURLConnection con = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/servlet/" + servletAndQuery).openConnection();
    con.setRequestMethod("POST");
    con.setDoOutput(true);
    con.setRequestProperty("Content-Type", "application/octet-stream");
    if (headerSession != null) {
      con.setRequestProperty("AGENTCOMKEY", headerSession);
    }
    con.getOutputStream().write(body);
    con.getResponseCode();
    return con;
  }

  static byte[] body(HttpURLConnection con) throws Exception {
    try (InputStream in = con.getInputStream()) {
      return in.readAllBytes();
    }
  }

  static String now() {
    return String.valueOf(System.currentTimeMillis() / 1000);
  }

  @Test
  void registration() throws Exception {
    sql("DELETE FROM CommunicationKey");
    sql("INSERT INTO CommunicationKey (NAME, COMMKEY) VALUES ('AGENT', 'PK')");
    HttpURLConnection first = post("RegisterAgent?monagentKey=OPMAGENT&agentUniqueID=101&agentVersion=130000&timeStamp=" + now(), null, session("PK"));
    assertEquals("success", first.getHeaderField("status"));
    assertEquals("101", first.getHeaderField("agentKey"));
    String sessionId = AgentRemInstaller.getInstance().pocoDecryptString(first.getHeaderField("AGENT_SESSIONID"));
    assertEquals(sessionId, value("SELECT SESSIONID FROM AgentObject WHERE AGENTKEY=101"));

    HttpURLConnection again = post("RegisterAgent?monagentKey=101&agentVersion=130000&timeStamp=" + now(), null, session(sessionId));
    assertEquals("success", again.getHeaderField("status"));
    String newSession = AgentRemInstaller.getInstance().pocoDecryptString(again.getHeaderField("AGENT_SESSIONID"));
    assertEquals(newSession, value("SELECT SESSIONID FROM AgentObject WHERE AGENTKEY=101"));
    assertNotEquals(sessionId, newSession);

    String[][] refused = {{"OPMAGENT&agentUniqueID=102", "WRONG"}, {"101", sessionId}, {"999", "S999"}};
    for (String[] request : refused) {
      HttpURLConnection con = post("RegisterAgent?agentVersion=130000&monagentKey=" + request[0], null, session(request[1]));
      assertEquals("UnAuthorised User", con.getHeaderField("errorCode"), request[0]);
    }
    assertNull(value("SELECT AGENTKEY FROM AgentObject WHERE AGENTKEY IN (102, 999)"));
  }

  @Test
  void upgradeWithinTheBatchOnly() throws Exception {
    agent(111, "S111", 130000);
    agent(112, "S112", 130000);
    agent(113, "S113", 150000);
    sql("INSERT INTO AgentUpgradeVersion (VERSION) VALUES (140000)");
    AgentUpgradeHandler.isZipUpdated = true; // the download package is ready (AgentMsiHandler.createAgentDownloadFile)
    try {
      for (int i = 0; i < 2; i++) {
        HttpURLConnection con = post("RegisterAgent?monagentKey=111&agentVersion=130000&timeStamp=" + now(), null, session("S111"));
        assertEquals("TRUE", con.getHeaderField("AGENT_UPGRADE"));
        assertEquals("success", con.getHeaderField("status"));
      }
      HttpURLConnection full = post("RegisterAgent?monagentKey=112&agentVersion=130000&timeStamp=" + now(), null, session("S112"));
      assertEquals("RETRY", full.getHeaderField("errorCode"));
      HttpURLConnection newer = post("RegisterAgent?monagentKey=113&agentVersion=150000&timeStamp=" + now(), null, session("S113"));
      assertEquals("TERMINATE_AGENT", newer.getHeaderField("errorCode"));
    } finally {
      AgentUpgradeHandler.isZipUpdated = false;
      sql("DELETE FROM AgentUpgradeVersion");
    }
  }

  @Test
  void dataChannel() throws Exception {
    agent(201, "S201", 130000);
    HttpURLConnection upgrade = post("DataAgentHandlerServlet?agentKey=201&operation=AGENT_UPGRADE", null, session("S201"));
    JSONObject answer = new JSONObject(new String(body(upgrade), UTF_16LE));
    assertEquals("RETRY", answer.get("ERROR_CODE"), "no download package yet");
    assertNotNull(AgentAvailabilityHandler.agentVsTimeMap.get("201"));

    HttpURLConnection unknown = post("DataAgentHandlerServlet?agentKey=201&operation=NONE", null, session("S201"));
    assertEquals("UNKNOWN_REQUEST", new JSONObject(new String(body(unknown), UTF_16LE)).get("ERROR_CODE"));

    HttpURLConnection wrong = post("DataAgentHandlerServlet?agentKey=201&operation=AGENT_UPGRADE", null, session("S202"));
    assertEquals("UnAuthorised User", wrong.getHeaderField("errorCode"));
  }

  @Test
  void fileUpload() throws Exception {
    agent(301, "S301", 130000);
    byte[] zip = {'P', 'K', 3, 4, 1, 2};
    HttpURLConnection stored = post("FileCollector?AGENTKEY=301&FILENAME=logs.zip", "S301", zip);
    assertEquals(200, stored.getResponseCode());
    assertEquals("success", stored.getHeaderField("STATUS"));
    assertArrayEquals(zip, Files.readAllBytes(new File(home, "agent/conf/301/logs.zip").toPath()));
    for (String name : new String[] {"../x.zip", "..%5Cx.zip", "%2Ftmp%2Fx.zip", "x.txt"}) {
      assertEquals(403, post("FileCollector?AGENTKEY=301&FILENAME=" + name, "S301", zip).getResponseCode(), name);
    }
    assertEquals("UnAuthorised User", post("FileCollector?AGENTKEY=301&FILENAME=y.zip", "S300", zip).getHeaderField("errorCode"));
  }

  @Test
  void statusReport() throws Exception {
    agent(401, "S401", 130000);
    device(40, "dev4", 401);
    post("StatusUpdateServlet?agentKey=401&agentStatus=AGENT_DOWN", null, session("S401"));
    assertEquals(3, value("SELECT STATUS FROM AgentObject WHERE AGENTKEY=401"));
    assertEquals(1, value("SELECT SEVERITY FROM Event WHERE ENTITY='dev4_AGENT_STATUS' AND ALARMCODE='AGENT_DOWN'"));

    post("StatusUpdateServlet?agentKey=401&agentStatus=AGENT_UP", null, session("S401"));
    assertEquals(5, value("SELECT STATUS FROM AgentObject WHERE AGENTKEY=401"));
    assertEquals(5, value("SELECT SEVERITY FROM Event WHERE ENTITY='dev4_AGENT_STATUS' AND ALARMCODE='AGENT_UP'"));

    post("StatusUpdateServlet?agentKey=401&agentStatus=UNINSTALL", null, session("S401"));
    assertEquals("false", value("SELECT MANAGED FROM ManagedObject WHERE NAME='dev4'"));
    assertNull(value("SELECT AGENTKEY FROM AgentObject WHERE AGENTKEY=401"));
    assertNull(value("SELECT MOID FROM AgentVsMOMappings WHERE AGENTID=401"));
    HttpURLConnection after = post("StatusUpdateServlet?agentKey=401&agentStatus=AGENT_UP", null, session("S401"));
    assertEquals("UnAuthorised User", after.getHeaderField("errorCode"));
  }

  @Test
  void fileMonitorAlert() throws Exception {
    agent(501, "S501", 130000);
    device(50, "dev5", 501);
    sql("INSERT INTO FILECONTAINSVALUES (FILECONTAINSID, STRINGVALUE, MESSAGE, FAILURETHRESHOLD) VALUES (7, 'ERROR', '$MONITOR: $STRINGCOUNT times $CURRENTVALUE, threshold $THRESHOLDVALUE', '2')");
    sql("INSERT INTO FILECONTAINSASSOCIATION (FILEASSOCIATIONID, COMMONPOLLID) VALUES (7, 7)");
    sql("INSERT INTO FILEMONITORS (FILEMONITORID, MONITORNAME, FILEPATH) VALUES (7, 'app log', '/var/log/app.log')");
    String alert = "AgentActionServlet?agentKey=501&operation=triggerFileMonitoringAlert&monitorId=7&alarmSeverity=2&message=";

    HttpURLConnection lite = post(alert + "3", null, session("S501"));
    assertEquals(0, body(lite).length);
    assertNull(value("SELECT SEVERITY FROM Event WHERE ENTITY='FileMonitor_FileContains_7'"), "Lite edition: no file monitoring");

    NmsUtil.isOPMLiteEdition = false;
    try {
      assertEquals("SUCCESS", new String(body(post(alert + "3", null, session("S501")))).trim());
      assertEquals("app log: 3 times 'ERROR', threshold 2",
          value("SELECT TEXT FROM Event WHERE ALARMCODE='FileMonitor_FileContains_DOWN_7' AND SEVERITY=2"));
      assertEquals(2, value("SELECT SEVERITY FROM FileMonitorStatus WHERE FILEMONITORID=7"));

      assertEquals("SUCCESS", new String(body(post(alert + "-2", null, session("S501")))).trim());
      assertEquals("File /var/log/app.log of monitor app log is available",
          value("SELECT TEXT FROM Event WHERE ALARMCODE='FileMonitor_FileContains_UP_7' AND SEVERITY=5"));
      assertEquals(5, value("SELECT SEVERITY FROM FileMonitorStatus WHERE FILEMONITORID=7"));
    } finally {
      NmsUtil.isOPMLiteEdition = true;
    }
  }
}
