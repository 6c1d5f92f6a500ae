/*
 * Drives the agent servlets for registration, the data channel, file upload, status reports and
 * file-monitor alerts, then checks response headers or bodies and the rows the servlets leave
 * behind. Every test except registration seeds its own agents through AgentTestServer.agent, which
 * gives agent N the session id SN. So the session sent in the body or header decides whether a
 * request is accepted or refused. All tests share one server and database, so each uses its own
 * range of agent keys to keep its rows apart.
 */
package com.calvodex.opmanager.agent;

import static com.calvodex.opmanager.agent.AgentTestServer.now;
import static com.calvodex.opmanager.agent.AgentTestServer.read;
import static com.calvodex.opmanager.agent.AgentTestServer.session;
import static java.nio.charset.StandardCharsets.UTF_16LE;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.adventnet.nms.util.NmsUtil;
import java.io.File;
import java.net.HttpURLConnection;
import java.nio.file.Files;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The five agent servlets over HTTP to the real server, on agents and devices made in the database. */
class AgentServletsTest {

  /**
   * Built in start before any test and stopped after the last one. Rows and static flags therefore
   * carry from one test to the next unless a test resets them.
   */
  static AgentTestServer server;

  @BeforeAll
  static void start() throws Exception {
    // The extra line sets the upgrade batch to one agent. upgradeWithinTheBatchOnly relies on
    // this: while one agent holds the only slot, another is answered RETRY.
    server = new AgentTestServer("agentservletstest", "AGENT_UPGRADE_BATCH_SIZE=1");
  }

  @AfterAll
  static void stop() throws Exception {
    server.stop();
  }

  /**
   * Returns the connection rather than the body, so a test can read headers and the response code.
   * headerSession goes into the AGENTCOMKEY header; it is null when the session travels in the
   * body instead.
   */
  static HttpURLConnection post(String servletAndQuery, String headerSession, byte[] body) throws Exception {
    return server.request(servletAndQuery, headerSession, body);
  }

  @Test
  void registration() throws Exception {
    // Clearing the table leaves 'PK' as the AGENT key. The first registration sends 'PK' as its
    // body session; the refused case below sends 'WRONG'.
    server.sql("DELETE FROM CommunicationKey");
    server.sql("INSERT INTO CommunicationKey (NAME, COMMKEY) VALUES ('AGENT', 'PK')");
    // A new agent registers under OPMAGENT with its unique id. The answer carries agent key 101,
    // here equal to the unique id, and an encoded session in AGENT_SESSIONID.
    HttpURLConnection first = post("RegisterAgent?monagentKey=OPMAGENT&agentUniqueID=101&agentVersion=130000&timeStamp=" + now(), null, session("PK"));
    assertEquals("success", first.getHeaderField("status"));
    assertEquals("101", first.getHeaderField("agentKey"));
    // The header value goes through pocoDecryptString, and the plain result must equal the
    // SESSIONID stored for agent 101.
    String sessionId = AgentRemInstaller.getInstance().pocoDecryptString(first.getHeaderField("AGENT_SESSIONID"));
    assertEquals(sessionId, server.value("SELECT SESSIONID FROM AgentObject WHERE AGENTKEY=101"));

    // Re-registering under the real key with the current session succeeds and issues a fresh
    // session id, which replaces the stored one.
    HttpURLConnection again = post("RegisterAgent?monagentKey=101&agentVersion=130000&timeStamp=" + now(), null, session(sessionId));
    assertEquals("success", again.getHeaderField("status"));
    String newSession = AgentRemInstaller.getInstance().pocoDecryptString(again.getHeaderField("AGENT_SESSIONID"));
    assertEquals(newSession, server.value("SELECT SESSIONID FROM AgentObject WHERE AGENTKEY=101"));
    assertNotEquals(sessionId, newSession);

    // Three refusals follow. The first is an unregistered agent with a wrong key. The second is
    // agent 101 with the session it held before re-registering. The third is key 999, which has no
    // row.
    String[][] refused = {{"OPMAGENT&agentUniqueID=102", "WRONG"}, {"101", sessionId}, {"999", "S999"}};
    for (String[] request : refused) {
      HttpURLConnection con = post("RegisterAgent?agentVersion=130000&monagentKey=" + request[0], null, session(request[1]));
      // The key part is the assertion message, so a failure names the request.
      assertEquals("UnAuthorised User", con.getHeaderField("errorCode"), request[0]);
    }
    // None of the refused requests may have created a row for 102 or 999.
    assertNull(server.value("SELECT AGENTKEY FROM AgentObject WHERE AGENTKEY IN (102, 999)"));
  }

  @Test
  void upgradeWithinTheBatchOnly() throws Exception {
    // All three agents start at 130000; 113 is then raised above the upgrade version 140000
    // inserted next.
    server.agent(111, 2, 5);
    server.agent(112, 2, 5);
    server.agent(113, 2, 5);
    server.sql("UPDATE AgentObject SET AGENTVERSION=150000 WHERE AGENTKEY=113");
    server.sql("INSERT INTO AgentUpgradeVersion (VERSION) VALUES (140000)");
    AgentUpgradeHandler.isZipUpdated = true; // the download package is ready (AgentMsiHandler.createAgentDownloadFile)
    // The finally block resets the static flag and removes the version row, because these outlast
    // the test on the shared server.
    try {
      // 111 is told to upgrade on both registrations, so an agent already in the batch is not
      // refused on a repeat request.
      for (int i = 0; i < 2; i++) {
        HttpURLConnection con = post("RegisterAgent?monagentKey=111&agentVersion=130000&timeStamp=" + now(), null, session("S111"));
        assertEquals("TRUE", con.getHeaderField("AGENT_UPGRADE"));
        assertEquals("success", con.getHeaderField("status"));
      }
      // With the batch size at one and 111 holding the slot, 112 gets RETRY.
      HttpURLConnection full = post("RegisterAgent?monagentKey=112&agentVersion=130000&timeStamp=" + now(), null, session("S112"));
      assertEquals("RETRY", full.getHeaderField("errorCode"));
      // 113 reports 150000, newer than 140000, and gets TERMINATE_AGENT instead of an upgrade.
      HttpURLConnection newer = post("RegisterAgent?monagentKey=113&agentVersion=150000&timeStamp=" + now(), null, session("S113"));
      assertEquals("TERMINATE_AGENT", newer.getHeaderField("errorCode"));

      AgentUpgradeHandler.getInstance().removeUpgradeEntry("111"); // 111 upgraded
      server.agent(114, 2, 5); // not pending: joins the batch as it registers
      assertEquals("TRUE", post("RegisterAgent?monagentKey=114&agentVersion=130000&timeStamp=" + now(), null, session("S114")).getHeaderField("AGENT_UPGRADE"));
      AgentUpgradeHandler.getInstance().removeUpgradeEntry("114"); // 114 upgraded: its slot is free again
      // Only once 111 and 114 have both left the batch does 112, refused above, get its upgrade.
      assertEquals("TRUE", post("RegisterAgent?monagentKey=112&agentVersion=130000&timeStamp=" + now(), null, session("S112")).getHeaderField("AGENT_UPGRADE"));
    } finally {
      AgentUpgradeHandler.isZipUpdated = false;
      server.sql("DELETE FROM AgentUpgradeVersion");
    }
  }

  @Test
  void dataChannel() throws Exception {
    // Here the session travels in the UTF-16LE JSON body, so the header argument is null.
    server.agent(201, 2, 5);
    HttpURLConnection upgrade = post("DataAgentHandlerServlet?agentKey=201&operation=AGENT_UPGRADE", null, session("S201"));
    // This servlet answers with a JSON body encoded as UTF-16LE, which is decoded before parsing.
    JSONObject answer = new JSONObject(new String(read(upgrade), UTF_16LE));
    assertEquals("RETRY", answer.get("ERROR_CODE"), "no download package yet");
    // Even a request that ends in RETRY stamps the agent's contact time in the availability map,
    // keyed by the agent key as a string.
    assertNotNull(AgentAvailabilityHandler.agentVsTimeMap.get("201"));

    // An operation the servlet does not know is answered in the body with UNKNOWN_REQUEST, not in
    // an error header.
    HttpURLConnection unknown = post("DataAgentHandlerServlet?agentKey=201&operation=NONE", null, session("S201"));
    assertEquals("UNKNOWN_REQUEST", new JSONObject(new String(read(unknown), UTF_16LE)).get("ERROR_CODE"));

    // S202 belongs to no agent, so the refusal arrives as the errorCode header, as it does for the
    // other servlets.
    HttpURLConnection wrong = post("DataAgentHandlerServlet?agentKey=201&operation=AGENT_UPGRADE", null, session("S202"));
    assertEquals("UnAuthorised User", wrong.getHeaderField("errorCode"));
  }

  @Test
  void fileUpload() throws Exception {
    // FileCollector reads the session from the AGENTCOMKEY header, so S301 is the second argument
    // and the body is just the file's bytes.
    server.agent(301, 2, 5);
    byte[] zip = {'P', 'K', 3, 4, 1, 2};
    HttpURLConnection stored = post("FileCollector?AGENTKEY=301&FILENAME=logs.zip", "S301", zip);
    assertEquals(200, stored.getResponseCode());
    assertEquals("success", stored.getHeaderField("STATUS"));
    // The bytes must be stored unchanged as support/agent/<agent key>/<FILENAME> under the
    // server's home.
    assertArrayEquals(zip, Files.readAllBytes(new File(server.home, "support/agent/301/logs.zip").toPath()));
    // Each name gets 403: a parent-directory step, a URL-encoded backslash step, a URL-encoded
    // absolute path, and a name not ending in .zip.
    for (String name : new String[] {"../x.zip", "..%5Cx.zip", "%2Ftmp%2Fx.zip", "x.txt"}) {
      assertEquals(403, post("FileCollector?AGENTKEY=301&FILENAME=" + name, "S301", zip).getResponseCode(), name);
    }
    // S300 matches no agent, so the upload is refused through the errorCode header.
    assertEquals("UnAuthorised User", post("FileCollector?AGENTKEY=301&FILENAME=y.zip", "S300", zip).getHeaderField("errorCode"));
  }

  @Test
  void statusReport() throws Exception {
    server.agent(401, 2, 5);
    // dev4 is mapped to agent 401, so this agent's status reports raise events on the entity
    // dev4_AGENT_STATUS.
    server.device(40, "dev4", null, 401L);
    // The response is not read; the checks go to the agent row and the event that the report
    // writes.
    post("StatusUpdateServlet?agentKey=401&agentStatus=AGENT_DOWN", null, session("S401"));
    assertEquals(3, server.value("SELECT STATUS FROM AgentObject WHERE AGENTKEY=401"));
    assertEquals(1, server.value("SELECT SEVERITY FROM Event WHERE ENTITY='dev4_AGENT_STATUS' AND ALARMCODE='AGENT_DOWN'"));

    post("StatusUpdateServlet?agentKey=401&agentStatus=AGENT_UP", null, session("S401"));
    assertEquals(5, server.value("SELECT STATUS FROM AgentObject WHERE AGENTKEY=401"));
    assertEquals(5, server.value("SELECT SEVERITY FROM Event WHERE ENTITY='dev4_AGENT_STATUS' AND ALARMCODE='AGENT_UP'"));

    // UNINSTALL unmanages the mapped device and deletes both the agent row and its mapping.
    post("StatusUpdateServlet?agentKey=401&agentStatus=UNINSTALL", null, session("S401"));
    assertEquals("false", server.value("SELECT MANAGED FROM ManagedObject WHERE NAME='dev4'"));
    assertNull(server.value("SELECT AGENTKEY FROM AgentObject WHERE AGENTKEY=401"));
    assertNull(server.value("SELECT MOID FROM AgentVsMOMappings WHERE AGENTID=401"));
    // With the row gone, the same session S401 is refused.
    HttpURLConnection after = post("StatusUpdateServlet?agentKey=401&agentStatus=AGENT_UP", null, session("S401"));
    assertEquals("UnAuthorised User", after.getHeaderField("errorCode"));
  }

  @Test
  void fileMonitorAlert() throws Exception {
    server.agent(501, 2, 5);
    server.device(50, "dev5", null, 501L);
    // The template's placeholders are filled as the monitor name, the count from the request, the
    // quoted match string and the threshold. With count 3 this gives 'app log: 3 times 'ERROR',
    // threshold 2' below.
    server.sql("INSERT INTO FILECONTAINSVALUES (FILECONTAINSID, STRINGVALUE, MESSAGE, FAILURETHRESHOLD) VALUES (7, 'ERROR', '$MONITOR: $STRINGCOUNT times $CURRENTVALUE, threshold $THRESHOLDVALUE', '2')");
    // Id 7 links the string rule, its association and the monitor named by monitorId=7 in the
    // request.
    server.sql("INSERT INTO FILECONTAINSASSOCIATION (FILEASSOCIATIONID, COMMONPOLLID) VALUES (7, 7)");
    server.sql("INSERT INTO FILEMONITORS (FILEMONITORID, MONITORNAME, FILEPATH) VALUES (7, 'app log', '/var/log/app.log')");
    // The message parameter carries the count; the negative count sent later produces the UP event
    // instead of the DOWN one.
    String alert = "AgentActionServlet?agentKey=501&operation=triggerFileMonitoringAlert&monitorId=7&alarmSeverity=2&message=";

    // Before the flag is cleared below, the alert returns an empty body and records no event.
    HttpURLConnection lite = post(alert + "3", null, session("S501"));
    assertEquals(0, read(lite).length);
    assertNull(server.value("SELECT SEVERITY FROM Event WHERE ENTITY='FileMonitor_FileContains_7'"), "Lite edition: no file monitoring");

    // Clearing this static flag changes the running server's edition for this test only; the
    // finally block restores it for the tests that follow.
    NmsUtil.isOPMLiteEdition = false;
    try {
      // Count 3 against threshold 2 raises a DOWN event with severity 2, the alarmSeverity sent.
      // The monitor's status row stores the same severity.
      assertEquals("SUCCESS", new String(read(post(alert + "3", null, session("S501")))).trim());
      assertEquals("app log: 3 times 'ERROR', threshold 2",
          server.value("SELECT TEXT FROM Event WHERE ALARMCODE='FileMonitor_FileContains_DOWN_7' AND SEVERITY=2"));
      assertEquals(2, server.value("SELECT SEVERITY FROM FileMonitorStatus WHERE FILEMONITORID=7"));

      // Count -2 brings an UP event whose text uses the file path and monitor name instead of the
      // template. The status row moves to 5.
      assertEquals("SUCCESS", new String(read(post(alert + "-2", null, session("S501")))).trim());
      assertEquals("File /var/log/app.log of monitor app log is available",
          server.value("SELECT TEXT FROM Event WHERE ALARMCODE='FileMonitor_FileContains_UP_7' AND SEVERITY=5"));
      assertEquals(5, server.value("SELECT SEVERITY FROM FileMonitorStatus WHERE FILEMONITORID=7"));
    } finally {
      NmsUtil.isOPMLiteEdition = true;
    }
  }
}
