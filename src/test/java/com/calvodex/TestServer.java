package com.calvodex;

import com.calvodex.server.ServerStarter;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import org.apache.catalina.startup.Tomcat;

/** The real server started in this JVM on a copy of the home, at a free port, with a database of its own. */
public class TestServer {

  public final File home;
  public final String database;
  public final int port;
  private Tomcat tomcat;

  /** Prepares the home copy (server.home) and the database; write more settings into the home, then start. */
  public TestServer(String database) throws Exception {
    this.database = database;
    home = TestHome.copy();
    System.setProperty("server.home", home.getPath());
    TestHome.database(home, database);
    try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      port = s.getLocalPort();
    }
    Files.writeString(new File(home, "conf/port.properties").toPath(), "WEBSERVER_PORT=" + port + "\n");
  }

  public TestServer start() throws Exception {
    tomcat = ServerStarter.start();
    return this;
  }

  public void stop() throws Exception {
    if (tomcat != null) {
      tomcat.stop();
      tomcat.destroy();
    }
    TestHome.dropDatabase(database);
  }
}
