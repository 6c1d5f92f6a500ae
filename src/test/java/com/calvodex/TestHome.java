package com.calvodex;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** A copy of the product home for one test, and a PostgreSQL database of its own. */
public class TestHome {

  public static final String ADMIN_URL = "jdbc:postgresql://127.0.0.1:5432/postgres";

  /** The name of a test's database for this checkout: checkouts on one machine share the PostgreSQL server. */
  public static String db(String name) {
    // The suffix is the low 16 bits of the working folder's path hash, in lowercase hex: a hash of
    // 0x1234abcd gives "logforwardingtest_abcd".
    return name + "_" + Integer.toHexString(new File("").getAbsolutePath().hashCode() & 0xffff);
  }

  /** Copies home/ of the checkout into a new temporary folder. */
  public static File copy() throws IOException {
    Path src = new File("home").getAbsoluteFile().toPath();
    Path dest = Files.createTempDirectory("home");
    try (Stream<Path> paths = Files.walk(src)) {
      for (Path p : (Iterable<Path>) paths::iterator) {
        Path target = dest.resolve(src.relativize(p).toString());
        if (Files.isDirectory(p)) {
          Files.createDirectories(target);
        } else {
          Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
        }
      }
    }
    return dest.toFile();
  }

  /** Creates (anew) the database and points the home's DB params at it. */
  public static void database(File home, String name) throws IOException, SQLException {
    try (Connection c = DriverManager.getConnection(ADMIN_URL, "postgres", ""); Statement s = c.createStatement()) {
      // FORCE drops the database even while connections left over from an earlier run are still
      // open.
      s.execute("DROP DATABASE IF EXISTS " + name + " WITH (FORCE)");
      s.execute("CREATE DATABASE " + name);
    }
    Path params = new File(home, "conf/databaseParams.conf").toPath();
    // If the file has no "/itomdb", nothing changes and the home keeps its original database.
    Files.writeString(params, Files.readString(params).replace("/itomdb", "/" + name));
  }

  /** A home copy on a free web port with a database of its own, set as server.home for ServerStarter.start(). */
  public static File serverHome(String database) throws IOException, SQLException {
    File home = copy();
    database(home, database);
    // Port 0 lets the system pick a free loopback port. The socket closes at the end of try, so
    // the server can bind that port.
    try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      // Replaces the whole file, leaving WEBSERVER_PORT as its only entry.
      Files.writeString(new File(home, "conf/port.properties").toPath(), "WEBSERVER_PORT=" + s.getLocalPort() + "\n");
    }
    // The property is JVM-wide, so the last serverHome call decides which home the server uses.
    System.setProperty("server.home", home.getPath());
    return home;
  }

  public static int port(File home) throws IOException {
    // "WEBSERVER_PORT=51234\n" trims and splits to "51234".
    return Integer.parseInt(Files.readString(new File(home, "conf/port.properties").toPath()).trim().split("=")[1]);
  }

  public static Connection connect(String database) throws SQLException {
    return DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/" + database, "postgres", "");
  }

  /** Runs the statement, its values bound to its parameters. */
  public static void sql(String database, String sql, Object... params) throws SQLException {
    try (Connection c = connect(database); PreparedStatement ps = prepare(c, sql, params)) {
      ps.execute();
    }
  }

  /** The first column of the query's rows, as a list's text. */
  public static String query(String database, String sql, Object... params) throws SQLException {
    try (Connection c = connect(database); PreparedStatement ps = prepare(c, sql, params); ResultSet rs = ps.executeQuery()) {
      List<String> list = new ArrayList<>();
      while (rs.next()) {
        list.add(rs.getString(1));
      }
      // Rows 5 and 6 give "[5, 6]", no rows give "[]", and a SQL null gives "null".
      return list.toString();
    }
  }

  public static PreparedStatement prepare(Connection c, String sql, Object... params) throws SQLException {
    PreparedStatement ps = c.prepareStatement(sql);
    for (int i = 0; i < params.length; i++) {
      // JDBC parameter indexes start at 1.
      ps.setObject(i + 1, params[i]);
    }
    return ps;
  }

  public static void dropDatabase(String name) throws SQLException {
    try (Connection c = DriverManager.getConnection(ADMIN_URL, "postgres", ""); Statement s = c.createStatement()) {
      s.execute("DROP DATABASE IF EXISTS " + name + " WITH (FORCE)");
    }
  }

  /** Writes a zip (a pack) of the given entries: name, content, name, content ... */
  public static File zip(File file, String... entries) throws IOException {
    file.getParentFile().mkdirs();
    try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
      // Entries come in name, content pairs; an odd count throws on the last name.
      for (int i = 0; i < entries.length; i += 2) {
        zip.putNextEntry(new ZipEntry(entries[i]));
        zip.write(entries[i + 1].getBytes());
      }
    }
    return file;
  }
}
