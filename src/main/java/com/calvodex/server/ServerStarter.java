/*
 * Boots the server in one ordered pass: logging and persistence first, then an embedded Tomcat
 * whose root context carries the servlets, the websocket endpoints and a default file servlet,
 * plus an /agent context that serves the agents' files from disk. The message handlers of the
 * central-probe channel and of the failover peer are registered before Tomcat starts, so they are
 * in place for the first request. Primary or standby start-up actions run before the connector
 * opens. The agent-monitoring threads and the database scheduler start only after it opens. main
 * blocks on the returned Tomcat until its server stops.
 */
package com.calvodex.server;

import com.adventnet.me.opmanager.server.util.OpmCommonUtil;
import com.adventnet.nms.admin.BEFailOverManager;
import com.adventnet.nms.servlets.ConnectionCheckServlet;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.PureUtils;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.start.opm.StartupHandlerUtil;
import com.calvodex.ads.fw.onpremise.logging.logforwarder.loggers.ApplicationAccessLogForwarder;
import com.calvodex.ads.fw.onpremise.logging.logforwarder.loggers.ApplicationServerOutForwarder;
import com.calvodex.itom.healthchecker.dbanalyzer.DBAScheduler;
import com.calvodex.itom.healthchecker.standalone.UpgradeSHCCommonUtil;
import com.calvodex.itom.upgrade.handlers.PPMObject;
import com.calvodex.itom.upgrade.handlers.PPMProvider;
import com.calvodex.itom.upgrade.handlers.RegionalPPMDownloadManager;
import com.calvodex.itom.upgrade.handlers.UpgradeManagerUtil;
import com.calvodex.itom.upgrade.standalone.UpgradeManagerConstants;
import com.calvodex.itom.upgrade.standalone.UpgradeManagerServlet;
import com.calvodex.server.pns.PNSProvider;
import com.calvodex.server.websocket.NCEndPoint;
import com.me.opmanager.extranet.remote.communication.fw.noc.SPPNOCHandler;
import com.calvodex.opmanager.agent.AgentAvailabilityHandler;
import com.calvodex.opmanager.agent.AgentStatusHandler;
import com.calvodex.opmanager.agent.AgentMsiHandler;
import com.calvodex.opmanager.agent.servlets.AgentActionServlet;
import com.calvodex.opmanager.agent.servlets.DataAgentHandlerServlet;
import com.calvodex.opmanager.agent.servlets.FileCollector;
import com.calvodex.opmanager.agent.servlets.RegisterAgent;
import com.calvodex.opmanager.agent.servlets.StatusUpdateServlet;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Logger;
import javax.servlet.http.HttpServlet;
import org.apache.catalina.Context;
import org.apache.catalina.servlets.DefaultServlet;
import org.apache.catalina.startup.Tomcat;
import org.apache.catalina.webresources.StandardRoot;
import org.apache.tomcat.websocket.server.WsSci;

/**
 * Starts the server: an embedded Tomcat on 127.0.0.1 at the home's web port, with the servlets at
 * /servlet/<ClassName>, the access-log forwarder, the server-log forwarder and the background tasks.
 */
public class ServerStarter {

  public static void main(String[] args) throws Exception {
    // start() returns once Tomcat and the background threads are running; await() keeps the main
    // thread alive until the Tomcat server receives its shutdown.
    start().getServer().await();
  }

  public static Tomcat start() throws Exception {
    // Attaching the forwarder to the root logger ("") makes every java.util.logging record of the
    // process, the AGENT logger's included, reach the server-log forwarder.
    Logger.getLogger("").addHandler(new ApplicationServerOutForwarder());
    PersistenceInitializer.initialize(PureUtils.rootDir + "conf");
    Properties ports = new Properties();
    // The port file must exist; a missing file throws here and aborts the start before Tomcat is
    // built.
    try (FileInputStream in = new FileInputStream(FileConstants.PORT_PROPERTIES)) {
      ports.load(in);
    }
    Tomcat tomcat = new Tomcat();
    tomcat.setBaseDir(PureUtils.rootDir + "work");
    // A missing WEBSERVER_PORT makes trim() throw, and a non-numeric value makes parseInt throw;
    // surrounding spaces are tolerated, so " 8060 " becomes 8060.
    tomcat.setPort(Integer.parseInt(ports.getProperty("WEBSERVER_PORT").trim()));
    // With the connector bound to the loopback address, only processes on this host can reach
    // these servlets.
    tomcat.getConnector().setProperty("address", "127.0.0.1");
    ApplicationAccessLogForwarder accessLog = new ApplicationAccessLogForwarder();
    accessLog.setDirectory(PureUtils.rootDir + "logs");
    accessLog.setPattern("common");
    // Unbuffered, each access line is written when its request completes rather than held in
    // memory.
    accessLog.setBuffered(false);
    tomcat.getHost().getPipeline().addValve(accessLog);
    // A null document base gives the root context no directory of its own; other requests at "/"
    // fall to the default servlet mapped below.
    Context context = tomcat.addContext("", null);
    // This servlet is mapped under its full class name, unlike the /servlet/<simple name> paths
    // that the servlet helper builds.
    context.addServletMappingDecoded("/unauthenticatedservlets/" + ConnectionCheckServlet.class.getName(), Tomcat.addServlet(context, "ConnectionCheckServlet", ConnectionCheckServlet.class.getName()).getName());
    servlet(context, UpgradeManagerServlet.class);
    servlet(context, SPPNOCHandler.class);
    servlet(context, BEFailOverManager.class);
    // The initializer registers the two websocket endpoint classes when the context starts.
    context.addServletContainerInitializer(new WsSci(), Set.of(PNSProvider.class, NCEndPoint.class));
    Tomcat.addServlet(context, "default", new DefaultServlet());
    context.addServletMappingDecoded("/", "default");
    // Registration runs before tomcat.start(), so a message on the first request already has its
    // handler.
    channelReceivers();
    failoverReceivers();
    servlet(context, RegisterAgent.class);
    servlet(context, DataAgentHandlerServlet.class);
    servlet(context, FileCollector.class);
    servlet(context, StatusUpdateServlet.class);
    servlet(context, AgentActionServlet.class);
    // the agents download their package (agent/download) and their monitors (agent/conf/<key>) here
    File agentFiles = new File(PureUtils.rootDir, "agent");
    // mkdirs makes sure the agent context's document base exists, and does nothing when the
    // directory is already there.
    agentFiles.mkdirs();
    Context agentContext = tomcat.addContext("/agent", agentFiles.getPath());
    agentContext.setResources(new StandardRoot(agentContext));
    agentContext.getResources().setCachingAllowed(false); // rebuilt while the server runs: served as they are on disk
    Tomcat.addServlet(agentContext, "default", new DefaultServlet());
    agentContext.addServletMappingDecoded("/", "default");
    // This runs before tomcat.start(), so the checksums are loaded before any agent request can
    // arrive.
    AgentMsiHandler.getInstance().populateAgentChecksumFromDB();
    if (StartupHandlerUtil.getInstance().isPrimaryServer()) {
      UpgradeManagerUtil.getInstance().doPrimaryStartupActions();
    } else {
      UpgradeManagerUtil.getInstance().doStandbyStartupActions();
    }
    tomcat.start();
    // The threads start after tomcat.start(), once the servlets can take the agents' requests.
    new Thread(AgentAvailabilityHandler.getInstance(), "AgentAvailabilityHandler").start();
    new Thread(AgentStatusHandler.getInstance(), "AgentStatusHandler").start();
    DBAScheduler.getInstance().invokeScheduler();
    return tomcat;
  }

  /** Hands each kind of message of the central-probe channel to the upgrade handler that takes it. */
  @SuppressWarnings("unchecked")
  static void channelReceivers() {
    RegionalPPMDownloadManager probe = RegionalPPMDownloadManager.getInstance();
    // Each code's payload arrives as an Object and is cast to what its handler takes: a List of
    // Properties for 230 and Properties for the other codes that read it, while 575 ignores it; a
    // payload of another type throws ClassCastException inside the handler.
    SPPNOCHandler.register(230, data -> probe.initialize((List<Properties>) data));
    SPPNOCHandler.register(574, data -> probe.stopPPMDownload(Boolean.parseBoolean(((Properties) data).getProperty("doCompleteCleanup"))));
    SPPNOCHandler.register(575, data -> probe.checkCurrentPPMFileStatus(true));
    SPPNOCHandler.register(564, data -> UpgradeSHCCommonUtil.getInstance().auditRegionalSHCData((Properties) data));
    SPPNOCHandler.register(579, data -> UpgradeManagerUtil.getInstance().handleMSPLinuxProbePPMStartupRequest((Properties) data));
    SPPNOCHandler.register(576, data -> {
      Properties p = (Properties) data;
      // A missing or non-numeric PROBEID, BUILD_NUMBER or PLUGINBUILDNUMBER throws
      // NumberFormatException; the boolean field reads as false when it is absent or not "true".
      UpgradeManagerUtil.getInstance().syncAdditionalServerDetails(Long.parseLong(p.getProperty("PROBEID")), p.getProperty("SERVERMODE"),
          Long.parseLong(p.getProperty("BUILD_NUMBER")), p.getProperty("DBTYPE"), p.getProperty("LASTUPGRADETIME"),
          Integer.parseInt(p.getProperty("PLUGINBUILDNUMBER")), Boolean.parseBoolean(p.getProperty("ISAPMCOMPATIBLEWITHOPM")));
    });
  }

  /**
   * Answers the failover peer: its pull of the service pack (frames of the upgrade handlers' transfer, this
   * server providing), and the details it sends at its start (of the shared database, so of its type too).
   */
  static void failoverReceivers() {
    BEFailOverManager.register("copyfile", (request, response) -> {
      // The provider map is keyed by this value, so a handshake and the later frames on this
      // server share one PPMProvider.
      long peer = UpgradeManagerUtil.getInstance().getCurrentServerId();
      PPMObject received = PPMObject.deSerializeObject(request.getInputStream());
      byte[] reply;
      // A handshake replaces any provider stored under the key, closing the old one first, and the
      // reply is a CONNECTED object.
      if (received.getId() == UpgradeManagerConstants.HANDSHAKE) {
        PPMProvider provider = new PPMProvider(request.getRemoteHost(), UpgradeManagerUtil.getInstance().getPeerServerMode(), peer);
        if (PPMProvider.probeHandlers.containsKey(peer)) {
          PPMProvider.probeHandlers.get(peer).close();
        }
        PPMProvider.probeHandlers.put(peer, provider);
        PPMObject connected = new PPMObject();
        connected.setId(UpgradeManagerConstants.CONNECTED);
        reply = PPMObject.serializeObject(connected);
      } else {
        // Any other frame goes to the provider that the handshake stored; its reply may be null.
        reply = PPMProvider.probeHandlers.get(peer).process(received);
      }
      DataOutputStream out = new DataOutputStream(response.getOutputStream());
      // The reply is framed as a 4-byte big-endian length followed by the bytes: a 10-byte reply
      // goes out as 0,0,0,10 and then the 10 bytes, 14 in all, and a null reply goes out as length
      // 0 and nothing more.
      out.writeInt(reply == null ? 0 : reply.length);
      out.write(reply == null ? new byte[0] : reply);
      out.flush();
    });
    // The database type comes from this server's own database rather than from the request; a
    // missing or non-numeric serverID, buildNumber or apmPluginBuildNumber throws
    // NumberFormatException.
    BEFailOverManager.register("syncUpgradeManagerAdditionalServerDetails", (request, response) -> UpgradeManagerUtil.getInstance().syncAdditionalServerDetails(
        Long.parseLong(request.getParameter("serverID")), request.getParameter("serverMode"), Long.parseLong(request.getParameter("buildNumber")),
        OpmCommonUtil.getInstance().isPgsqlDB() ? "POSTGRESQL" : "MSSQL", request.getParameter("lastUpgradeTime"),
        Integer.parseInt(request.getParameter("apmPluginBuildNumber")), Boolean.parseBoolean(request.getParameter("isApmPluginCompatible"))));
  }

  /** Maps a servlet class at /servlet/<its simple name>. */
  static void servlet(Context context, Class<? extends HttpServlet> servletClass) {
    // RegisterAgent, for instance, becomes servlet "RegisterAgent" at /servlet/RegisterAgent;
    // since the simple name is also the servlet name, classes mapped into one context must have
    // different simple names.
    String name = servletClass.getSimpleName();
    Tomcat.addServlet(context, name, servletClass.getName());
    context.addServletMappingDecoded("/servlet/" + name, name);
  }
}
