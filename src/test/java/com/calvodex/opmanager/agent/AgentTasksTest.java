package com.calvodex.opmanager.agent;

import static com.calvodex.opmanager.agent.AgentServletsTest.agent;
import static com.calvodex.opmanager.agent.AgentServletsTest.device;
import static com.calvodex.opmanager.agent.AgentServletsTest.now;
import static com.calvodex.opmanager.agent.AgentServletsTest.post;
import static com.calvodex.opmanager.agent.AgentServletsTest.session;
import static com.calvodex.opmanager.agent.AgentServletsTest.sql;
import static com.calvodex.opmanager.agent.AgentServletsTest.value;
import static java.nio.charset.StandardCharsets.UTF_16LE;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.TestHome;
import com.calvodex.opmanager.agent.utils.AgentDetailsUtil;
import com.calvodex.opmanager.agent.utils.AgentSocketNotifier;
import com.calvodex.opmanager.agent.utils.AgentUtil;
import com.calvodex.server.ServerStarter;
import com.calvodex.server.websocket.NCEndPoint;
import java.net.URI;
import java.sql.DriverManager;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import javax.websocket.ClientEndpointConfig;
import javax.websocket.ContainerProvider;
import javax.websocket.Endpoint;
import javax.websocket.EndpointConfig;
import javax.websocket.MessageHandler;
import javax.websocket.Session;
import org.apache.catalina.startup.Tomcat;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The agents' background tasks, each through the calls its loop makes, and the agents' websocket, on
 * the real server (the helpers of AgentServletsTest on this class's server and database).
 */
class AgentTasksTest {

  static final String DB = TestHome.db("agenttaskstest");
  static Tomcat tomcat;

  @BeforeAll
  static void start() throws Exception {
    AgentServletsTest.port = TestHome.port(TestHome.serverHome(DB));
    tomcat = ServerStarter.start();
    AgentServletsTest.db = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/" + DB, "postgres", "");
    sql("INSERT INTO CommunicationKey (NAME, COMMKEY) VALUES ('AGENT', 'PK')");
  }

  @AfterAll
  static void stop() throws Exception {
    AgentServletsTest.db.close();
    tomcat.stop();
    tomcat.destroy();
    TestHome.dropDatabase(DB);
  }

  static void await(BooleanSupplier condition) throws Exception {
    for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
      Thread.sleep(100);
    }
    assertTrue(condition.getAsBoolean());
  }

  static void register(String uniqueId) throws Exception {
    post("RegisterAgent?monagentKey=OPMAGENT&agentVersion=130000&timeStamp=" + now() + "&agentUniqueID=" + uniqueId, null, session("PK"));
  }

  @Test
  void lastContactTimes() throws Exception {
    agent(101, "S101", 130000);
    agent(102, "S102", 130000);
    post("DataAgentHandlerServlet?agentKey=101&operation=NONE", null, session("S101"));
    post("StatusUpdateServlet?agentKey=102&agentStatus=AGENT_UP", null, session("S102"));
    register("host-a"); // refused (no agent key), yet noted as a contact
    AgentAvailabilityHandler.getInstance().updateLastUpdatedTime();
    for (String key : new String[] {"101", "102"}) {
      assertEquals(Long.valueOf((String) AgentAvailabilityHandler.agentVsTimeMap.get(key)), value("SELECT LASTUPDATEDTIME FROM AgentObject WHERE AGENTKEY=?", Long.valueOf(key)));
    }
  }

  /** The agent as the watchdog's loop sees it (window of 6 minutes). */
  static Properties watched(String agentKey) {
    for (Object agent : AgentDetailsUtil.getLastStatusUpdateTimeForAllAgentDevices(360 * 1000)) {
      if (agentKey.equals(((Properties) agent).getProperty("AGENTKEY"))) {
        return (Properties) agent;
      }
    }
    throw new AssertionError("agent " + agentKey + " not watched");
  }

  @Test
  void notCommunicatingWatchdog() throws Exception {
    agent(201, "S201", 130000);
    device(20, "dev2", 201);
    sql("UPDATE AgentObject SET LASTUPDATEDTIME=? WHERE AGENTKEY=201", System.currentTimeMillis() - 20 * 60 * 1000);
    sql("UPDATE ManagedObject SET AGENTTYPE='MON-AGENT', STATUS=1 WHERE MOID=20");
    assertEquals("5", watched("201").getProperty("STATUS"));
    AgentStatusHandler.updateAgentStatus("201", "AGENT_NOT_COMMUNICATED", "dev2");
    assertEquals(4, value("SELECT STATUS FROM AgentObject WHERE AGENTKEY=201"));
    assertEquals(1, value("SELECT SEVERITY FROM Event WHERE ENTITY='dev2_AGENT_STATUS' AND ALARMCODE='AGENT_DOWN'"));

    post("DataAgentHandlerServlet?agentKey=201&operation=NONE", null, session("S201"));
    assertEquals("4", watched("201").getProperty("STATUS"));
    AgentStatusHandler.updateAgentStatus("201", "AGENT_COMMUNICATED", "dev2");
    assertEquals(5, value("SELECT STATUS FROM AgentObject WHERE AGENTKEY=201"));
    assertEquals(5, value("SELECT SEVERITY FROM Event WHERE ENTITY='dev2_AGENT_STATUS' AND ALARMCODE='AGENT_UP'"));
    await(() -> {
      try {
        return Integer.valueOf(5).equals(value("SELECT STATUS FROM ManagedObject WHERE MOID=20"));
      } catch (Exception e) {
        throw new IllegalStateException(e);
      }
    });
  }

  /** A websocket of an agent: the messages it gets go to the queue. */
  static Session connect(String agentKey, String sessionId, BlockingQueue<String> messages) throws Exception {
    ClientEndpointConfig config = ClientEndpointConfig.Builder.create().configurator(new ClientEndpointConfig.Configurator() {
      @Override
      public void beforeRequest(Map<String, List<String>> headers) {
        headers.put("AGENTCOMKEY", List.of(sessionId));
      }
    }).build();
    return ContainerProvider.getWebSocketContainer().connectToServer(new Endpoint() {
      @Override
      public void onOpen(Session session, EndpointConfig endpointConfig) {
        session.addMessageHandler(String.class, (MessageHandler.Whole<String>) messages::add);
      }
    }, config, URI.create("ws://127.0.0.1:" + AgentServletsTest.port + "/nc?agentKey=" + agentKey));
  }

  /** The next message that is not a ping (the ping task also runs on its own timer). */
  static String request(BlockingQueue<String> messages) throws Exception {
    for (String message; (message = messages.poll(10, TimeUnit.SECONDS)) != null; ) {
      if (!message.equals("ping")) {
        return message;
      }
    }
    throw new AssertionError("no request");
  }

  @Test
  void agentWebsocket() throws Exception {
    agent(301, "S301", 130000);
    agent(302, "S302", 130000);
    device(30, "dev3", 301);
    assertEquals(new Properties(), AgentUtil.getAgentAvailProps("dev3"));
    BlockingQueue<String> to301 = new LinkedBlockingQueue<>();
    BlockingQueue<String> to302 = new LinkedBlockingQueue<>();
    Session agent301 = connect("301", "S301", to301);
    connect("302", "S302", to302);
    Session wrong = connect("303", "S302", new LinkedBlockingQueue<>());
    await(() -> NCEndPoint.isClientSessionAlive("301") && NCEndPoint.isClientSessionAlive("302") && !wrong.isOpen());
    assertEquals(2, NCEndPoint.getAllClientSessions().size());
    assertEquals("true", AgentUtil.getAgentAvailProps("dev3").getProperty("result"));

    AgentSocketNotifier.getInstance("ping").run();
    assertEquals("ping", to301.poll(10, TimeUnit.SECONDS));
    assertEquals("ping", to302.poll(10, TimeUnit.SECONDS));

    CompletableFuture<Map> answer = CompletableFuture.supplyAsync(() -> AgentUtil.rediscoverAgentDevice("dev3"));
    JSONObject request = new JSONObject(request(to301));
    assertEquals("REDISCOVER_DEVICE", request.get("REQUEST_TYPE"));
    post("DataAgentHandlerServlet?agentKey=301&action=REDISCOVER_DEVICE&REQUEST_ID=" + request.get("REQUEST_ID"), "S301", "{\"hostName\":\"dev3\"}".getBytes(UTF_16LE));
    assertEquals("dev3", answer.get(10, TimeUnit.SECONDS).get("hostName"));

    agent301.close();
    await(() -> !NCEndPoint.isClientSessionAlive("301") && NCEndPoint.getAllClientSessions().size() == 1);
  }

  @Test
  void licenceCount() throws Exception {
    sql("DELETE FROM AgentObject");
    for (long key = 401; key <= 404; key++) {
      agent(key, "S" + key, 130000);
    }
    register("405");
    assertEquals(5, AgentUtil.currentLicenseCount, "no licence: the code's own limit");
    assertFalse(AgentUtil.isLicenseLimitExceeds);
    register("406");
    assertTrue(AgentUtil.isLicenseLimitExceeds);
    post("StatusUpdateServlet?agentKey=401&agentStatus=UNINSTALL", null, session("S401"));
    assertFalse(AgentUtil.isLicenseLimitExceeds);
  }
}
