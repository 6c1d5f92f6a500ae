/*
 * Runs the agents' periodic work by calling the methods their loops call, instead of waiting for a
 * loop to come round. It then checks the rows and static maps that work changes. It also opens
 * real websocket connections as agents. One server is shared by all tests, with 'PK' inserted as
 * the AGENT key so register can enrol new agents for the licence count. Rows and static state
 * outlast each test, so every test uses its own agent keys.
 */
package com.calvodex.opmanager.agent;

import static com.calvodex.opmanager.agent.AgentTestServer.now;
import static com.calvodex.opmanager.agent.AgentTestServer.session;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.opmanager.agent.utils.AgentDetailsUtil;
import com.calvodex.opmanager.agent.utils.AgentSocketNotifier;
import com.calvodex.opmanager.agent.utils.AgentUtil;
import com.calvodex.server.websocket.NCEndPoint;
import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import javax.websocket.ClientEndpointConfig;
import javax.websocket.ContainerProvider;
import javax.websocket.Endpoint;
import javax.websocket.EndpointConfig;
import javax.websocket.MessageHandler;
import javax.websocket.Session;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The agents' background tasks, each through the calls its loop makes, and the agents' websocket, on the real server. */
class AgentTasksTest {

  static AgentTestServer server;

  @BeforeAll
  static void start() throws Exception {
    server = new AgentTestServer("agenttaskstest");
    server.sql("INSERT INTO CommunicationKey (NAME, COMMKEY) VALUES ('AGENT', 'PK')");
  }

  @AfterAll
  static void stop() throws Exception {
    server.stop();
  }

  /**
   * Sends the request and throws the body away; these tests look only at the server's state
   * afterwards.
   */
  static void post(String servletAndQuery, byte[] body) throws Exception {
    server.post(servletAndQuery, null, body);
  }

  /**
   * Polls at most 100 times, 100 ms apart (about ten seconds), for work the server finishes on
   * another thread. It then checks once more, so a timeout fails on the condition's final value.
   */
  static void await(BooleanSupplier condition) throws Exception {
    for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
      Thread.sleep(100);
    }
    assertTrue(condition.getAsBoolean());
  }

  static void register(String uniqueId) throws Exception {
    // Registers under OPMAGENT with the body session PK inserted in start.
    post("RegisterAgent?monagentKey=OPMAGENT&agentVersion=130000&timeStamp=" + now() + "&agentUniqueID=" + uniqueId, session("PK"));
  }

  @Test
  void lastContactTimes() throws Exception {
    server.agent(101, 2, 5);
    server.agent(102, 2, 5);
    // Agents 101 and 102 each make contact through a different servlet, and both should be stamped
    // in the availability map.
    post("DataAgentHandlerServlet?agentKey=101&operation=NONE", session("S101"));
    post("StatusUpdateServlet?agentKey=102&agentStatus=AGENT_UP", session("S102"));
    register("host-a"); // refused (no agent key), yet noted as a contact
    // Writes the map's times into LASTUPDATEDTIME. The map holds each time as a String, so it is
    // parsed before being compared with the column's number.
    AgentAvailabilityHandler.getInstance().updateLastUpdatedTime();
    for (String key : new String[] {"101", "102"}) {
      assertEquals(Long.valueOf((String) AgentAvailabilityHandler.agentVsTimeMap.get(key)), server.value("SELECT LASTUPDATEDTIME FROM AgentObject WHERE AGENTKEY=?", Long.valueOf(key)));
    }
  }

  /** The agent as the watchdog's loop sees it (window of 6 minutes). */
  static Properties watched(String agentKey) {
    // The argument is the window in milliseconds. Each entry is a Properties with string values,
    // which is why STATUS is compared as "5" and "4".
    for (Object agent : AgentDetailsUtil.getLastStatusUpdateTimeForAllAgentDevices(360 * 1000)) {
      if (agentKey.equals(((Properties) agent).getProperty("AGENTKEY"))) {
        return (Properties) agent;
      }
    }
    throw new AssertionError("agent " + agentKey + " not watched");
  }

  @Test
  void notCommunicatingWatchdog() throws Exception {
    server.agent(201, 2, 5);
    server.device(20, "dev2", null, 201L);
    // LASTUPDATEDTIME is set 20 minutes back, older than the 6-minute window used by watched.
    server.sql("UPDATE AgentObject SET LASTUPDATEDTIME=? WHERE AGENTKEY=201", System.currentTimeMillis() - 20 * 60 * 1000);
    // Setting STATUS to 1 lets the wait below see the device row change to 5 once the agent is
    // reported as communicating.
    server.sql("UPDATE ManagedObject SET AGENTTYPE='MON-AGENT', STATUS=1 WHERE MOID=20");
    assertEquals("5", watched("201").getProperty("STATUS"));
    // The watchdog's call for a silent agent sets the agent row to 4 and raises an AGENT_DOWN
    // event of severity 1 for dev2.
    AgentStatusHandler.updateAgentStatus("201", "AGENT_NOT_COMMUNICATED", "dev2");
    assertEquals(4, server.value("SELECT STATUS FROM AgentObject WHERE AGENTKEY=201"));
    assertEquals(1, server.value("SELECT SEVERITY FROM Event WHERE ENTITY='dev2_AGENT_STATUS' AND ALARMCODE='AGENT_DOWN'"));

    // A new contact alone leaves the stored status at 4 until updateAgentStatus is called with
    // AGENT_COMMUNICATED.
    post("DataAgentHandlerServlet?agentKey=201&operation=NONE", session("S201"));
    assertEquals("4", watched("201").getProperty("STATUS"));
    AgentStatusHandler.updateAgentStatus("201", "AGENT_COMMUNICATED", "dev2");
    assertEquals(5, server.value("SELECT STATUS FROM AgentObject WHERE AGENTKEY=201"));
    assertEquals(5, server.value("SELECT SEVERITY FROM Event WHERE ENTITY='dev2_AGENT_STATUS' AND ALARMCODE='AGENT_UP'"));
    // The device row changes on another thread, hence the wait. A failed query is rethrown
    // unchecked because BooleanSupplier cannot throw checked exceptions.
    await(() -> {
      try {
        return Integer.valueOf(5).equals(server.value("SELECT STATUS FROM ManagedObject WHERE MOID=20"));
      } catch (Exception e) {
        throw new IllegalStateException(e);
      }
    });
  }

  @Test
  void watchdogStopsAfterShutDown() throws Exception {
    // Runs the current handler as a loop on its own thread, shuts it down, then asks getInstance
    // again. The test passes only if the old loop, once woken, ends within 10 seconds.
    AgentStatusHandler old = AgentStatusHandler.getInstance();
    Thread loop = new Thread(old);
    loop.start();
    old.shutDown();
    AgentStatusHandler.getInstance(); // a new handler, while the old loop still sleeps
    loop.interrupt(); // ends its sleep early
    loop.join(10000);
    assertFalse(loop.isAlive());
  }

  /** A websocket of an agent: the messages it gets go to the queue. */
  static Session connect(String agentKey, String sessionId, BlockingQueue<String> messages) throws Exception {
    // The configurator puts the session id into the AGENTCOMKEY header of the handshake, the same
    // header the HTTP servlets read.
    ClientEndpointConfig config = ClientEndpointConfig.Builder.create().configurator(new ClientEndpointConfig.Configurator() {
      @Override
      public void beforeRequest(Map<String, List<String>> headers) {
        headers.put("AGENTCOMKEY", List.of(sessionId));
      }
    }).build();
    return ContainerProvider.getWebSocketContainer().connectToServer(new Endpoint() {
      @Override
      public void onOpen(Session session, EndpointConfig endpointConfig) {
        // Each text message is added to the queue on the container's thread, and the test polls
        // the queue with a timeout.
        session.addMessageHandler(String.class, (MessageHandler.Whole<String>) messages::add);
      }
    }, config, URI.create("ws://127.0.0.1:" + server.port + "/nc?agentKey=" + agentKey));
  }

  @Test
  void agentWebsocket() throws Exception {
    server.agent(301, 2, 5);
    server.agent(302, 2, 5);
    server.device(30, "dev3", null, 301L);
    // Before any websocket connects, dev3's availability is an empty Properties.
    assertEquals(new Properties(), AgentUtil.getAgentAvailProps("dev3"));
    BlockingQueue<String> to301 = new LinkedBlockingQueue<>();
    BlockingQueue<String> to302 = new LinkedBlockingQueue<>();
    Session agent301 = connect("301", "S301", to301);
    connect("302", "S302", to302);
    // Key 303 with 302's session is refused, so this session should close while the other two stay
    // alive.
    Session wrong = connect("303", "S302", new LinkedBlockingQueue<>());
    await(() -> NCEndPoint.isClientSessionAlive("301") && NCEndPoint.isClientSessionAlive("302") && !wrong.isOpen());
    // Only the two accepted connections are held by the server.
    assertEquals(2, NCEndPoint.getAllClientSessions().size());
    // Once 301 is connected, dev3, which is mapped to 301, reports result true.
    assertEquals("true", AgentUtil.getAgentAvailProps("dev3").getProperty("result"));

    // Running the notifier directly sends its message to each connected agent, as the two polls
    // show.
    AgentSocketNotifier.getInstance("ping").run();
    assertEquals("ping", to301.poll(10, TimeUnit.SECONDS));
    assertEquals("ping", to302.poll(10, TimeUnit.SECONDS));

    // Closing on the client side must drop 301 from the server's sessions, leaving only 302.
    agent301.close();
    await(() -> !NCEndPoint.isClientSessionAlive("301") && NCEndPoint.getAllClientSessions().size() == 1);
  }

  @Test
  void licenceCount() throws Exception {
    // Clearing every agent row makes the count exact: four seeded agents plus the registered ones.
    server.sql("DELETE FROM AgentObject");
    for (long key = 401; key <= 404; key++) {
      server.agent(key, 2, 5);
    }
    // The fifth agent reaches the limit of 5 without exceeding it; the sixth below goes over.
    register("405");
    assertEquals(5, AgentUtil.currentLicenseCount, "no licence: the code's own limit");
    assertFalse(AgentUtil.isLicenseLimitExceeds);
    register("406");
    assertTrue(AgentUtil.isLicenseLimitExceeds);
    // Uninstalling one agent brings the count back within the limit and clears the flag.
    post("StatusUpdateServlet?agentKey=401&agentStatus=UNINSTALL", session("S401"));
    assertFalse(AgentUtil.isLicenseLimitExceeds);
  }
}
