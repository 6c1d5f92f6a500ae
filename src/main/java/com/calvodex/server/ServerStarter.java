package com.calvodex.server;

import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.PureUtils;
import com.adventnet.persistence.PersistenceInitializer;
import com.calvodex.ads.fw.onpremise.logging.logforwarder.loggers.ApplicationAccessLogForwarder;
import com.calvodex.ads.fw.onpremise.logging.logforwarder.loggers.ApplicationServerOutForwarder;
import com.calvodex.opmanager.agent.servlets.AgentActionServlet;
import com.calvodex.opmanager.agent.servlets.DataAgentHandlerServlet;
import com.calvodex.opmanager.agent.servlets.FileCollector;
import com.calvodex.opmanager.agent.servlets.RegisterAgent;
import com.calvodex.opmanager.agent.servlets.StatusUpdateServlet;
import java.io.FileInputStream;
import java.util.Properties;
import java.util.logging.Logger;
import javax.servlet.http.HttpServlet;
import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;

/**
 * Starts the server: an embedded Tomcat on 127.0.0.1 at the home's web port, with the servlets at
 * /servlet/<ClassName>, the access-log forwarder, the server-log forwarder and the background tasks.
 */
public class ServerStarter {

  public static void main(String[] args) throws Exception {
    start().getServer().await();
  }

  public static Tomcat start() throws Exception {
    Logger.getLogger("").addHandler(new ApplicationServerOutForwarder());
    PersistenceInitializer.initialize(PureUtils.rootDir + "conf");
    Properties ports = new Properties();
    try (FileInputStream in = new FileInputStream(FileConstants.PORT_PROPERTIES)) {
      ports.load(in);
    }
    Tomcat tomcat = new Tomcat();
    tomcat.setBaseDir(PureUtils.rootDir + "work");
    tomcat.setPort(Integer.parseInt(ports.getProperty("WEBSERVER_PORT").trim()));
    tomcat.getConnector().setProperty("address", "127.0.0.1");
    ApplicationAccessLogForwarder accessLog = new ApplicationAccessLogForwarder();
    accessLog.setDirectory(PureUtils.rootDir + "logs");
    accessLog.setPattern("common");
    accessLog.setBuffered(false);
    tomcat.getHost().getPipeline().addValve(accessLog);
    Context context = tomcat.addContext("", null);
    servlet(context, RegisterAgent.class);
    servlet(context, DataAgentHandlerServlet.class);
    servlet(context, FileCollector.class);
    servlet(context, StatusUpdateServlet.class);
    servlet(context, AgentActionServlet.class);
    tomcat.start();
    return tomcat;
  }

  /** Maps a servlet class at /servlet/<its simple name>. */
  static void servlet(Context context, Class<? extends HttpServlet> servletClass) {
    String name = servletClass.getSimpleName();
    Tomcat.addServlet(context, name, servletClass.getName());
    context.addServletMappingDecoded("/servlet/" + name, name);
  }
}
