/*
 * Starts the real server on a fresh home whose syslog forwarding config names four rules, each
 * aimed at its own loopback UDP socket, and checks which sockets receive what. An HTTP request's
 * access log line must reach a and b identically and match the access log file, while disabled c
 * gets nothing. A server log record must reach b and d formatted exactly as DefaultFormatter
 * formats it. Each datagram's syslog header is checked against a pattern and cut off before
 * comparing.
 */
package com.calvodex.ads.fw.onpremise.logging.logforwarder.loggers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.mfw.logging.DefaultFormatter;
import com.calvodex.TestHome;
import com.calvodex.server.ServerStarter;
import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import org.apache.catalina.startup.Tomcat;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Both forwarders in the real server start; rules a-d point at UDP listeners on 127.0.0.1. */
class LogForwardingTest {

  static File home;
  static Tomcat tomcat;
  static int port;
  // a: access logs only, b: both, c: both but disabled, d: server log only
  static DatagramSocket a, b, c, d;

  @BeforeAll
  static void start() throws Exception {
    // The forwarding config is written after the home is made and before start, so the server
    // reads these rules when it starts.
    home = TestHome.serverHome(TestHome.db("logforwardingtest"));
    port = TestHome.port(home);
    a = listener();
    b = listener();
    c = listener();
    d = listener();
    Files.writeString(new File(home, "conf/syslog_forwarding.conf").toPath(), "forwarders=a,b,c,d\n"
        + rule("a", "true", "true", "false", a) + rule("b", "true", "true", "true", b)
        + rule("c", "false", "true", "true", c) + rule("d", "true", "false", "true", d));
    tomcat = ServerStarter.start();
  }

  static DatagramSocket listener() throws Exception {
    DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
    // With a five second timeout, a rule that never sends fails the test with
    // SocketTimeoutException instead of hanging it.
    socket.setSoTimeout(5000);
    return socket;
  }

  static String rule(String name, String enabled, String access, String debug, DatagramSocket to) {
    return name + ".IS_ENABLED=" + enabled + "\n" + name + ".ACCESS_LOGS=" + access + "\n" + name + ".DEBUG_LOGS=" + debug
        + "\n" + name + ".HOST=127.0.0.1\n" + name + ".PORT=" + to.getLocalPort() + "\n";
  }

  /** The message of the next datagram that holds the given text (the syslog header cut off). */
  static String receive(DatagramSocket socket, String part) throws Exception {
    // Skips datagrams from other log lines that the same rule forwards, until one holds the text.
    while (true) {
      DatagramPacket packet = new DatagramPacket(new byte[8192], 8192);
      socket.receive(packet);
      String text = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
      if (text.contains(part)) {
        // Header: priority <14>, version 1, a UTC timestamp with an optional fraction of 1 to 6
        // digits, then five dash fields.
        assertTrue(text.matches("(?s)<14>1 \\d{4}(-\\d\\d){2}T\\d\\d(:\\d\\d){2}(\\.\\d{1,6})?Z - - - - - .*"), text);
        // Eleven is the length of " - - - - - ", so the message starts right after it.
        return text.substring(text.indexOf(" - - - - - ") + 11);
      }
    }
  }

  @AfterAll
  static void stop() throws Exception {
    tomcat.stop();
    tomcat.destroy();
    TestHome.dropDatabase(TestHome.db("logforwardingtest"));
  }

  @Test
  void accessLogLineReachesEnabledAccessRules() throws Exception {
    // A path that matches no servlet returns 404 but still writes an access log line.
    HttpURLConnection http = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/servlet/Nothing?x=1").openConnection();
    assertEquals(404, http.getResponseCode());
    String fromA = receive(a, "\"GET /servlet/Nothing?x=1 HTTP/1.1\" 404 ");
    assertEquals(fromA, receive(b, "\"GET /servlet/Nothing?x=1 HTTP/1.1\" 404 "));
    // A short timeout is enough to show that the disabled rule sent nothing.
    c.setSoTimeout(500);
    assertThrows(SocketTimeoutException.class, () -> c.receive(new DatagramPacket(new byte[8192], 8192)));
    File[] logs = new File(home, "logs").listFiles((dir, name) -> name.startsWith("access_log"));
    // The forwarded line must equal the whole trimmed access log file, so the file may hold only
    // this request's line.
    assertEquals(fromA, Files.readString(logs[0].toPath()).trim());
  }

  @Test
  void serverLogRecordReachesEnabledDebugRules() throws Exception {
    // A parameter and a throwable make the formatter substitute the message and add the stack
    // trace.
    LogRecord record = new LogRecord(Level.WARNING, "disk {0} is full");
    record.setParameters(new Object[] {"D:"});
    record.setLoggerName("com.calvodex.server");
    record.setThrown(new IllegalStateException("no space"));
    Logger.getLogger("com.calvodex.server").log(record);
    // Trimmed, so the forwarded message must equal the formatted record without surrounding
    // whitespace.
    String expected = new DefaultFormatter().format(record).trim();
    assertEquals(expected, receive(b, expected));
    assertEquals(expected, receive(d, expected));
  }
}
