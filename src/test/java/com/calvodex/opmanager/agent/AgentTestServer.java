package com.calvodex.opmanager.agent;

import static java.nio.charset.StandardCharsets.UTF_16LE;

import com.calvodex.TestHome;
import com.calvodex.server.ServerStarter;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HexFormat;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import org.apache.catalina.startup.Tomcat;

/** The server on a home copy with a database of its own, for the agent calls' tests: SQL on it, requests to it. */
class AgentTestServer {

  final String database;
  final File home;
  final int port;
  final Tomcat tomcat;
  final Connection db;

  /** The server started with the given lines as its server parameters. */
  AgentTestServer(String database, String... serverParameters) throws Exception {
    // Each test class gets a database of its own, under this name.
    this.database = TestHome.db(database);
    home = TestHome.serverHome(this.database);
    // The parameters are written before the server starts, so it reads them at startup. No
    // arguments leave the file empty.
    Files.write(new File(home, "conf/serverparameters.conf").toPath(), List.of(serverParameters));
    port = TestHome.port(home);
    tomcat = ServerStarter.start();
    db = TestHome.connect(this.database);
  }

  void stop() throws Exception {
    // The connection is closed and the server stopped before the database is dropped. PostgreSQL
    // refuses to drop a database that still has connections.
    db.close();
    tomcat.stop();
    tomcat.destroy();
    TestHome.dropDatabase(database);
  }

  void sql(String sql, Object... params) throws Exception {
    try (PreparedStatement ps = TestHome.prepare(db, sql, params)) {
      ps.execute();
    }
  }

  Object value(String sql, Object... params) throws Exception {
    try (PreparedStatement ps = TestHome.prepare(db, sql, params); ResultSet rs = ps.executeQuery()) {
      // Reads only the first column of the first row. With no row it returns null. Numbers keep
      // the driver's Number type, and anything else comes back as a string.
      return !rs.next() ? null : rs.getObject(1) instanceof Number ? rs.getObject(1) : rs.getString(1);
    }
  }

  /** An agent (key, type, status) with the session id S<key> and host name host<key>. */
  void agent(long key, int type, int status) throws Exception {
    // Every agent starts at version 130000, the same version the tests register with.
    sql("INSERT INTO AgentObject (AGENTKEY, HOSTNAME, SESSIONID, TYPE, STATUS, AGENTVERSION) VALUES (?, ?, ?, ?, ?, 130000)", key, "host" + key, "S" + key, type, status);
  }

  /** A device with the id, name and agent type, mapped to the agent when one is given. */
  void device(long moId, String name, String agentType, Long agentKey) throws Exception {
    // The display name is the upper-cased name.
    sql("INSERT INTO ManagedObject (MOID, NAME, DISPLAYNAME, CATEGORY, TYPE, AGENTTYPE) VALUES (?, ?, ?, 'Server', 'Windows 2019', ?)", moId, name, name.toUpperCase(), agentType);
    if (agentKey != null) {
      sql("INSERT INTO AgentVsMOMappings (AGENTID, MOID) VALUES (?, ?)", agentKey, moId);
    }
  }

  /** POSTs the body to the servlet (path and query) as an agent does, with its session in the header (unless null). */
  HttpURLConnection request(String servletAndQuery, String session, byte[] body) throws Exception {
    HttpURLConnection con = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/servlet/" + servletAndQuery).openConnection();
    con.setRequestMethod("POST");
    con.setDoOutput(true);
    con.setRequestProperty("Content-Type", "application/octet-stream");
    if (session != null) {
      con.setRequestProperty("AGENTCOMKEY", session);
    }
    con.getOutputStream().write(body);
    // Asking for the response code sends the request and waits for the answer, so the caller can
    // read the headers at once.
    con.getResponseCode();
    return con;
  }

  byte[] post(String servletAndQuery, String session, byte[] body) throws Exception {
    return read(request(servletAndQuery, session, body));
  }

  static String now() {
    // The timestamp is in seconds, not milliseconds.
    return String.valueOf(System.currentTimeMillis() / 1000);
  }

  /** The agent's session as the UTF-16LE JSON body. */
  static byte[] session(String sessionId) {
    // This is the body an agent sends: JSON encoded as UTF-16LE.
    return ("{\"AGENTCOMKEY\":\"" + sessionId + "\"}").getBytes(UTF_16LE);
  }

  byte[] get(String path) throws Exception {
    return read((HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection());
  }

  static byte[] read(HttpURLConnection con) throws Exception {
    // getInputStream throws on 4xx and 5xx answers, so read is only used for successes.
    try (InputStream in = con.getInputStream()) {
      return in.readAllBytes();
    }
  }

  static String utf16(byte[] data) {
    return new String(data, UTF_16LE);
  }

  static String sha(byte[] data) throws Exception {
    return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
  }

  /** A log handler that keeps the messages of the records it gets. */
  static Handler collect(List<String> messages) {
    return new Handler() {
      public void publish(LogRecord record) {
        messages.add(record.getMessage());
      }

      public void flush() {
      }

      public void close() {
      }
    };
  }
}
