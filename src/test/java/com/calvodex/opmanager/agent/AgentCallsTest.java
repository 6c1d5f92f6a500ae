/*
 * Drives AgentUtil's agent calls against one shared test server that has a database and a
 * websocket endpoint. Each test inserts its agent and device rows and connects a fake agent. It
 * then calls AgentUtil and checks the resulting rows, the files on disk and the requests the fake
 * agent received. connect builds the fake agent: it queues every JSON message and, for those
 * carrying a REQUEST_ID, posts an answer back to DataAgentHandlerServlet so the calls that wait
 * for an answer can return. Because the server is started once for the class, each test uses its
 * own agent keys and MOIDs (41, 51/52, 61, 71-73, 81, 91).
 */
package com.calvodex.opmanager.agent;

import static java.nio.charset.StandardCharsets.UTF_16LE;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.me.opmanager.server.util.APIThreadLocal;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.calvodex.opmanager.agent.utils.AgentUtil;
import com.calvodex.server.websocket.NCEndPoint;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.zip.ZipInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.websocket.ClientEndpointConfig;
import javax.websocket.ContainerProvider;
import javax.websocket.Endpoint;
import javax.websocket.EndpointConfig;
import javax.websocket.MessageHandler;
import javax.websocket.Session;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The agent calls the rest of the server makes, on agents, devices and monitors made in the database. */
class AgentCallsTest {

  /**
   * Shared by every test and by the message handler in connect, which posts answers through it.
   */
  static AgentTestServer server;

  @BeforeAll
  static void start() throws Exception {
    server = new AgentTestServer("agentcallstest");
  }

  @AfterAll
  static void stop() throws Exception {
    server.stop();
  }

  /** An agent connected to the server's websocket: the requests it is sent; answer gives its data for those that await one. */
  static BlockingQueue<JSONObject> connect(long key, Function<JSONObject, JSONObject> answer) throws Exception {
    // Filled on the websocket's handler thread and drained by next on the test thread, so the
    // blocking queue makes the test wait instead of racing.
    BlockingQueue<JSONObject> received = new LinkedBlockingQueue<>();
    // The AGENTCOMKEY header carries the key prefixed with S, for example S41 for key 41, and the
    // same value is added to every answer body.
    ClientEndpointConfig config = ClientEndpointConfig.Builder.create().configurator(new ClientEndpointConfig.Configurator() {
      @Override
      public void beforeRequest(Map<String, List<String>> headers) {
        headers.put("AGENTCOMKEY", List.of("S" + key));
      }
    }).build();
    // The agent key also goes in the query string of the /nc URL, and the loop below waits until a
    // session is alive under that key.
    ContainerProvider.getWebSocketContainer().connectToServer(new Endpoint() {
      @Override
      public void onOpen(Session session, EndpointConfig endpointConfig) {
        session.addMessageHandler(String.class, (MessageHandler.Whole<String>) text -> {
          if (text.startsWith("{")) { // not a ping
            JSONObject request = new JSONObject(text);
            if (request.has("REQUEST_ID")) { // answered with the session in the body
              try {
                // Answers go back over HTTP, not the websocket: the body is answer's JSON plus
                // AGENTCOMKEY, encoded as UTF-16LE, and the request's REQUEST_ID ties it to the
                // waiting call. With a null answer function a REQUEST_ID request fails here and
                // never reaches the queue, so tests passing null only trigger requests without
                // one.
                server.post("DataAgentHandlerServlet?agentKey=" + key + "&action=RESPONSE&REQUEST_ID=" + request.get("REQUEST_ID"), null, answer.apply(request).put("AGENTCOMKEY", "S" + key).toString().getBytes(UTF_16LE));
              } catch (Exception e) {
                // Rethrown unchecked because the handler lambda cannot throw checked exceptions;
                // the request is then not queued.
                throw new IllegalStateException(e);
              }
            }
            // Queued only after the answer is posted, so a request taken from the queue has
            // already been answered.
            received.add(request);
          }
        });
      }
    }, config, URI.create("ws://127.0.0.1:" + server.port + "/nc?agentKey=" + key));
    // Waits up to 500 × 10 ms, about five seconds, for the server to register the session; on
    // timeout the loop ends silently and the first next call fails instead.
    for (int i = 0; i < 500 && !NCEndPoint.isClientSessionAlive(String.valueOf(key)); i++) {
      Thread.sleep(10);
    }
    return received;
  }

  /**
   * Returns requests in arrival order and fails the test if none comes within ten seconds.
   */
  static JSONObject next(BlockingQueue<JSONObject> received) throws Exception {
    JSONObject request = received.poll(10, TimeUnit.SECONDS);
    assertNotNull(request, "no request");
    return request;
  }

  /**
   * The new ID is one more than the largest, or 1 in an empty table; the device name fills both
   * AGENT and PARENTOBJ.
   */
  static void poll(String name, String device, String oid, String protocol, boolean active, int period) throws Exception {
    server.sql("INSERT INTO PolledData (ID, NAME, AGENT, OID, PROTOCOL, PARENTOBJ, ACTIVE, PERIOD) VALUES ((SELECT COALESCE(MAX(ID), 0) + 1 FROM PolledData), ?, ?, ?, ?, ?, ?, ?)",
        name, device, oid, protocol, device, active, period);
  }

  /**
   * The column is spliced into the SQL text, so it can be an expression such as ACTIVE::text.
   */
  static Object poll(String column, String name, String device) throws Exception {
    return server.value("SELECT " + column + " FROM PolledData WHERE NAME=? AND PARENTOBJ=?", name, device);
  }

  @Test
  void queryconf() throws Exception {
    server.agent(41, 3, 5);
    server.device(40, "dev4", "MON-AGENT", 41L);
    BlockingQueue<JSONObject> sent = connect(41, null);
    // An SPOLL status poll; it gets no workflow in the list expected below.
    poll("stat", "dev4", "2.2.1.16", "SPOLL", true, 600);
    // Its 300-second period appears as interval 5 in the workflows below (300 / 60 = 5).
    poll("CPU", "dev4", "Select LoadPercentage from Win32_Processor", "WMI", true, 300);
    // Inactive, so no workflow is expected for it.
    poll("Disk", "dev4", "Select FreeSpace from Win32_LogicalDisk", "WMI", false, 300);
    server.sql("INSERT INTO NTServices (MOID, SERVICENAME) VALUES (40, 'Spooler'), (40, 'W32Time')");
    server.sql("INSERT INTO ProcessMonitors (MOID, PROCESSNAME) VALUES (40, 'java.exe')");
    server.sql("INSERT INTO FILEMONITORS (FILEMONITORID, MONITORNAME, FILEPATH, MOID, POLLINTERVAL) VALUES (47, 'app log', 'C:\\app.log', 40, 15)");
    server.sql("INSERT INTO FOLDERMONITORS (FOLDERMONITORID, MOID, FOLDERPATH, SUBFOLDER, WILDCARD, ALERTBASEDON, SIZECOND, FILESIZE) VALUES (48, 40, 'C:\\logs', true, '*.log', 'size', '>', '100')");

    // Writes queryconf.txt under agent/conf/41 in the server home from the device's polls,
    // services, processes and file and folder monitors.
    assertTrue(AgentUtil.createJsonFile("41", "dev4"));
    File conf = new File(server.home, "agent/conf/41");
    JSONArray flows = new JSONObject(Files.readString(new File(conf, "queryconf.txt").toPath(), UTF_16LE)).getJSONArray("WorkFlows");
    List<String> monitors = new ArrayList<>();
    for (int i = 0; i < flows.length(); i++) {
      JSONObject flow = flows.getJSONObject(i);
      assertEquals("default", flow.get("wfname"));
      assertEquals(600, flow.get("order"));
      // Each workflow is recorded as name/interval, for example CPU/5.
      monitors.add(flow.getJSONArray("recordSetName").getJSONObject(0).get("Name") + "/" + flow.get("interval"));
    }
    // The order is the WMI poll, services, processes, the file monitor, then the folder monitor;
    // the SPOLL poll and the inactive Disk poll are left out.
    assertEquals(List.of("CPU/5", "windows_services/1", "Process.Info/10", "FILEMONITOR/15", "FOLDERMONITOR/5"), monitors);
    // Both service names go into one WMI query over running services, joined with OR.
    assertEquals("Select Name,DisplayName from Win32_Service WHERE State = 'Running' AND ( Name='Spooler' OR Name='W32Time' )",
        flows.getJSONObject(1).getJSONArray("recordSetName").getJSONObject(0).get("WMIQUERY"));
    // The folder monitor's columns become one quoted argument string: SUBFOLDER true shows as "1",
    // unset columns as empty quotes, followed by a bare 2.
    assertEquals("\"C:\\logs\" \"1\" \"*.log\" \"size\" \">\" \"100\" \"\" \"\" 2", flows.getJSONObject(4).getJSONArray("recordSetName").getJSONObject(0).get("ARGUMENTS"));

    // Pushes the configuration to the connected agent as a DOWNLOAD_QUERYCONF request.
    assertTrue(AgentUtil.sendRequestToAgentDevice("dev4"));
    JSONObject request = next(sent);
    assertEquals("DOWNLOAD_QUERYCONF", request.get("REQUEST_TYPE"));
    // Fetches the zip from the exact URL the agent was given, so the checks below cover what an
    // agent would download.
    byte[] zip = server.get(request.getString("DOWNLOAD_URL"));
    assertEquals("/agent/conf/41/queryconf.zip", request.get("DOWNLOAD_URL"));
    assertEquals(AgentTestServer.sha(zip), request.get("Checksum"));
    try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
      assertEquals("queryconf.txt", in.getNextEntry().getName());
      assertEquals(Files.readString(new File(conf, "queryconf.txt").toPath(), UTF_16LE), new String(in.readAllBytes(), UTF_16LE));
    }

    // A key that is not numeric is refused; here it contains a parent-directory step.
    assertFalse(AgentUtil.createJsonFile("../41", "dev4"), "an agent key that is not a number");
    // Once the device is no longer MON-AGENT, the rebuilt file has no workflows, yet building it
    // still succeeds.
    server.sql("UPDATE ManagedObject SET AGENTTYPE='LOGFILE-AGENT' WHERE MOID=40");
    assertTrue(AgentUtil.createJsonFile("41", "dev4"));
    assertEquals(0, new JSONObject(Files.readString(new File(conf, "queryconf.txt").toPath(), UTF_16LE)).getJSONArray("WorkFlows").length(), "no agent-monitored device");
    assertTrue(AgentUtil.sendRequestToAgentDevice("dev4"));
    // The checksum sent must match the newly built zip, so the package is rebuilt before this push
    // and not reused from the first one.
    assertEquals(AgentTestServer.sha(server.get("/agent/conf/41/queryconf.zip")), next(sent).get("Checksum"), "the rebuilt file, fetched at once");
    // Removes the whole agent/conf/41 directory, not only its files.
    AgentUtil.deleteJsonFile("41");
    assertFalse(conf.exists());
  }

  @Test
  void broadcasts() throws Exception {
    server.agent(51, 2, 5);
    server.agent(52, 3, 5);
    // Both agents are connected before the updates, so each should receive all three messages.
    List<BlockingQueue<JSONObject>> agents = List.of(connect(51, null), connect(52, null));
    AgentUtil.updateWebPortToAgents("8443");
    // The port is not numeric and sends nothing; each agent's first message must still carry 8443.
    AgentUtil.updateWebPortToAgents("84x3");
    AgentUtil.updateVitualIPToAgents("127.0.0.9");
    AgentUtil.sendRequestToAllAgents("SERVER_CONFIG_UPDATE");
    for (int i = 0; i < 2; i++) {
      // Exactly three messages per agent, in call order; a message for 84x3 would shift them and
      // fail the checks.
      List<JSONObject> sent = List.of(next(agents.get(i)), next(agents.get(i)), next(agents.get(i)));
      for (JSONObject request : sent) {
        // Each message names its own agent: 51 in the first queue, 52 in the second.
        assertEquals(String.valueOf(51 + i), request.get("agentKey"));
      }
      assertEquals("WEBPORT_UPDATE|8443", sent.get(0).get("REQUEST_TYPE") + "|" + sent.get(0).get("webPort"), "not the port 84x3");
      assertEquals("SERVER_VIP_UPDATE|127.0.0.9", sent.get(1).get("REQUEST_TYPE") + "|" + sent.get(1).get("virtualIP"));
      assertEquals("SERVER_CONFIG_UPDATE", sent.get(2).get("REQUEST_TYPE"));
    }
  }

  @Test
  void conversionAndMapping() throws Exception {
    server.agent(61, 1, 5);
    // A plain device, with no agent type and no agent mapping.
    server.device(60, "dev6", null, null);
    BlockingQueue<JSONObject> sent = connect(61, null);
    AgentUtil util = AgentUtil.getInstance();
    // Maps agent 61 to MOID 60: the mapping row is added, the agent's TYPE becomes 2 and a
    // DOWNLOAD_QUERYCONF is pushed.
    Map<?, ?> linked = util.updateAgentDetails("61", 60L, null, 1, true);
    assertEquals(Map.of("converted", true, "resultMsg", "The agent host61 is mapped to device DEV6"), linked);
    assertEquals(60L, server.value("SELECT MOID FROM AgentVsMOMappings WHERE AGENTID=61"));
    assertEquals(2, server.value("SELECT TYPE FROM AgentObject WHERE AGENTKEY=61"));
    assertEquals("DOWNLOAD_QUERYCONF", next(sent).get("REQUEST_TYPE"));
    // The same agent and device with the other arguments is refused, and nothing is queued for it.
    assertEquals(Map.of("converted", false, "resultMsg", "Agent monitoring needs the web server on HTTPS"), util.updateAgentDetails("61", 60L, "true", 2, false));

    poll("CPU", "dev6", "Select LoadPercentage from Win32_Processor", "WMI", true, 300);
    poll("ifInOctets", "dev6", "1.3.6.1.2.1.2.2.1.10", "SNMP", true, 300);
    server.sql("INSERT INTO WMICredentialMap (MOID, CREDENTIALNAME) VALUES (60, 'win')");
    server.sql("INSERT INTO SNMPCredentialMap (MOID, CREDENTIALNAME) VALUES (60, 'public')");
    server.sql("INSERT INTO FOLDERMONITORS (FOLDERMONITORID, MOID, FOLDERPATH) VALUES (68, 60, 'C:\\logs')");
    // Converting makes TYPE 3 and AGENTTYPE MON-AGENT. It turns off the SNMP poll and keeps the
    // WMI poll active, and both get REPORTINGSERVER dev6. It also removes the device's WMI and
    // SNMP credential mappings.
    assertTrue(AgentUtil.MonAgentConversionUtil("61", 60L, true));
    assertEquals(3, server.value("SELECT TYPE FROM AgentObject WHERE AGENTKEY=61"));
    assertEquals("MON-AGENT", server.value("SELECT AGENTTYPE FROM ManagedObject WHERE MOID=60"));
    assertEquals("false|dev6", poll("ACTIVE::text", "ifInOctets", "dev6") + "|" + poll("REPORTINGSERVER", "ifInOctets", "dev6"));
    assertEquals("true|dev6", poll("ACTIVE::text", "CPU", "dev6") + "|" + poll("REPORTINGSERVER", "CPU", "dev6"));
    // A UNION over both tables yields no row, so neither still maps any device.
    assertNull(server.value("SELECT MOID FROM WMICredentialMap UNION SELECT MOID FROM SNMPCredentialMap"));
    // The folder monitor also gets a FileMonitorStatus row of type FolderTimeViolate with severity
    // 5.
    assertEquals(5, server.value("SELECT SEVERITY FROM FileMonitorStatus WHERE FILEMONITORID=68 AND TYPE='FolderTimeViolate'"));

    OpManagerObject dev6 = APIUtil.getInstance().getMO("dev6");
    // dev6 has no stat poll yet, so one is added: SPOLL every 300 seconds, with dev6 as the
    // reporting server.
    util.checkForStatusPoll(dev6);
    assertEquals("SPOLL|300|dev6", poll("PROTOCOL", "stat", "dev6") + "|" + poll("PERIOD", "stat", "dev6") + "|" + poll("REPORTINGSERVER", "stat", "dev6"));

    // Undoing the conversion deactivates the agent polls, clears REPORTINGSERVER, sets TYPE back
    // to 1 and AGENTTYPE to empty, drops the mapping and sends DELETE_DEVICE.
    assertTrue(AgentUtil.agentTONormalDevConversion("61"));
    // "false|" means ACTIVE is false and REPORTINGSERVER is an empty string; a NULL would have
    // given "false|null".
    assertEquals("false|", poll("ACTIVE::text", "CPU", "dev6") + "|" + poll("REPORTINGSERVER", "CPU", "dev6"));
    assertEquals("false", poll("ACTIVE::text", "stat", "dev6"));
    assertEquals(1, server.value("SELECT TYPE FROM AgentObject WHERE AGENTKEY=61"));
    assertEquals("", server.value("SELECT AGENTTYPE FROM ManagedObject WHERE MOID=60"));
    assertNull(server.value("SELECT MOID FROM AgentVsMOMappings WHERE AGENTID=61"));
    assertEquals("DELETE_DEVICE", next(sent).get("REQUEST_TYPE"));
  }

  /**
   * Only getParameter("selectedDevices") answers, with the given key; every other call on the
   * proxy returns null.
   */
  static HttpServletRequest deleteRequest(String agentKey) {
    return (HttpServletRequest) Proxy.newProxyInstance(AgentCallsTest.class.getClassLoader(), new Class<?>[] {HttpServletRequest.class},
        (p, m, args) -> m.getName().equals("getParameter") && "selectedDevices".equals(args[0]) ? agentKey : null);
  }

  /**
   * Stores the user that AgentUtil reads from APIThreadLocal for the current thread;
   * isUserAuthorized is put as a Boolean, not a string.
   */
  static void user(boolean authorized) {
    Properties user = new Properties();
    user.put("isUserAuthorized", authorized);
    user.setProperty("USERNAME", "admin");
    user.setProperty("USERID", "1");
    user.setProperty("clientAddress", "127.0.0.1");
    APIThreadLocal.set(user);
  }

  /**
   * An answer holding an error entry becomes "error: " plus its message; any other answer becomes
   * its message value.
   */
  static Object message(Map<?, ?> answer) {
    return answer.containsKey("error") ? "error: " + ((Map<?, ?>) answer.get("error")).get("message") : answer.get("message");
  }

  @Test
  void deleteAgent() throws Exception {
    server.agent(71, 3, 5);
    server.device(70, "dev71", "MON-AGENT", 71L);
    BlockingQueue<JSONObject> to71 = connect(71, null);
    server.agent(72, 2, 5);
    server.device(72, "dev72", "LOGFILE-AGENT", 72L);
    BlockingQueue<JSONObject> sent = connect(72, null);
    // Agent 73 is never connected, unlike 71 and 72.
    server.agent(73, 2, 3);
    server.device(73, "dev73", "LOGFILE-AGENT", 73L);
    AgentUtil util = AgentUtil.getInstance();

    user(false);
    // Without the privilege nothing changes: agent 71 keeps TYPE 3.
    assertEquals("error: You do not have the privilege for this operation", message(util.deleteAgentDetails(deleteRequest("71"))));
    assertEquals(3, server.value("SELECT TYPE FROM AgentObject WHERE AGENTKEY=71"));
    user(true);
    assertEquals("error: The parameter selectedDevices is missing", message(util.deleteAgentDetails(deleteRequest(null))));
    assertEquals("error: The agent is not found", message(util.deleteAgentDetails(deleteRequest("79"))));

    // A MON-AGENT agent is removed together with its device and is sent DELETE_DEVICE.
    assertEquals("The agent host71 and its device are deleted", message(util.deleteAgentDetails(deleteRequest("71"))));
    assertNull(server.value("SELECT NAME FROM ManagedObject WHERE MOID=70"));
    assertNull(server.value("SELECT AGENTKEY FROM AgentObject WHERE AGENTKEY=71"));
    assertEquals("DELETE_DEVICE", next(to71).get("REQUEST_TYPE"));

    // The LOGFILE-AGENT agent is kept but asked to uninstall.
    assertEquals("The agent host72 is asked to uninstall", message(util.deleteAgentDetails(deleteRequest("72"))));
    // Read as TYPE|STATUS|MOID|AGENTTYPE: TYPE 1, STATUS 1, the mapping's MOID now -5, and
    // AGENTTYPE empty.
    assertEquals("1|1|-5|", server.value("SELECT TYPE FROM AgentObject WHERE AGENTKEY=72") + "|" + server.value("SELECT STATUS FROM AgentObject WHERE AGENTKEY=72")
        + "|" + server.value("SELECT MOID FROM AgentVsMOMappings WHERE AGENTID=72") + "|" + server.value("SELECT AGENTTYPE FROM ManagedObject WHERE MOID=72"));
    assertEquals("DELETE_DEVICE", next(sent).get("REQUEST_TYPE"));

    // Agent 73, never connected, is deleted outright along with its mapping.
    assertEquals("The agent host73 is deleted", message(util.deleteAgentDetails(deleteRequest("73"))));
    assertNull(server.value("SELECT AGENTKEY FROM AgentObject WHERE AGENTKEY=73"));
    assertNull(server.value("SELECT MOID FROM AgentVsMOMappings WHERE AGENTID=73"));
  }

  @Test
  void askAgentForData() throws Exception {
    server.agent(81, 3, 5);
    server.device(80, "dc8", "MON-AGENT", 81L);
    server.sql("INSERT INTO DCObject (MOID) VALUES (80)");
    // This agent answers DISCOVER_DC_PROPS with a version and every other awaited request with
    // result done.
    BlockingQueue<JSONObject> sent = connect(81, request -> new JSONObject(request.get("REQUEST_TYPE").equals("DISCOVER_DC_PROPS") ? Map.of("VersionNumber", "10.0") : Map.of("result", "done")));
    Properties discover = new Properties();
    discover.setProperty("REQUEST_TYPE", "DISCOVER_DC_PROPS");
    // With true the call waits for the agent's answer and returns its data as a map; it also
    // writes the agent key into the passed Properties, as checked below.
    Map<?, ?> dcProps = (Map<?, ?>) AgentUtil.getDataforRequestViaAgent(discover, "dc8", true);
    assertEquals(Map.of("VersionNumber", "10.0"), dcProps);
    assertEquals("DISCOVER_DC_PROPS|81", next(sent).get("REQUEST_TYPE") + "|" + discover.get("agentKey"));
    AgentUtil util = AgentUtil.getInstance();
    // Stores the version in DCObject for the device mapped to agent 81.
    util.queryAndSetPropertiesForDC("81", dcProps);
    assertEquals("10.0", server.value("SELECT VERSIONNUMBER FROM DCObject WHERE MOID=80"));
    // A later version does not replace one already stored.
    util.queryAndSetPropertiesForDC("81", Map.of("VersionNumber", "11.0"));
    assertEquals("10.0", server.value("SELECT VERSIONNUMBER FROM DCObject WHERE MOID=80"), "a known version stays");

    assertEquals(Map.of("result", "done"), AgentUtil.rediscoverAgentDevice("dc8"));
    assertEquals("REDISCOVER_DEVICE", next(sent).get("REQUEST_TYPE"));
    Properties instances = new Properties();
    instances.setProperty("REQUEST_TYPE", "GET_INSTANCE_DATA");
    // With false the request is sent without a REQUEST_ID and null returns at once.
    assertNull(AgentUtil.getDataforRequestViaAgent(instances, "dc8", false));
    JSONObject request = next(sent);
    assertEquals("GET_INSTANCE_DATA", request.get("REQUEST_TYPE"));
    assertFalse(request.has("REQUEST_ID"), "sent, no answer awaited");
    // dc9 is not a device with an agent, so null comes back and nothing is sent.
    assertNull(AgentUtil.getDataforRequestViaAgent(instances, "dc9", true), "no agent for the device");
  }

  @Test
  void serverTimeDifference() throws Exception {
    server.agent(91, 2, 5);
    AgentUtil util = AgentUtil.getInstance();
    // The agent's clock is sent in seconds; a 5 s gap falls within the 10 s allowance and counts
    // as 0.
    assertEquals("0", util.updateAgentServerTimeDiff("91", String.valueOf(System.currentTimeMillis() / 1000 - 5)), "within the 10 s of the request's way");
    // A 100 s gap less the 10 s allowance gives 90, returned as a string and stored as the agent's
    // TIMEDIFF.
    assertEquals("90", util.updateAgentServerTimeDiff("91", String.valueOf(System.currentTimeMillis() / 1000 - 100)));
    assertEquals(90L, AgentUtil.getAgentProperty("91", "TIMEDIFF"));
  }
}
