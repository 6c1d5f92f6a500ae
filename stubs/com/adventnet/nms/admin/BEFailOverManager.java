// Stand-in for the maker's BEFailOverManager: whether this server is one of a failover pair
// (serverMode set in the home's interfaces list), and requests to the peer of the pair, posted to
// the peer's /servlet/BEFailOverManager. As that servlet it answers its peer: operation=copyfile
// with the file under the home and its Content-Length; any other operation (and copyfile with a
// stream body, a service pack transfer) goes to the receiver registered for the operation.
package com.adventnet.nms.admin;

import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureUtils;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class BEFailOverManager extends HttpServlet {

  private static final BEFailOverManager INSTANCE = new BEFailOverManager();
  private static final Map<String, Receiver> RECEIVERS = new ConcurrentHashMap<>();

  /** Takes a request of the peer. */
  public interface Receiver {
    void receive(HttpServletRequest request, HttpServletResponse response) throws IOException;
  }

  /** Hands every request of this operation that reaches this server to the receiver. */
  public static void register(String operation, Receiver receiver) {
    RECEIVERS.put(operation, receiver);
  }

  public static BEFailOverManager getInstance() {
    return INSTANCE;
  }

  public boolean isOpmFos() {
    return NmsUtil.loadInterfacesList().getProperty("serverMode") != null;
  }

  /** Posts the name=value parameters to the peer and returns the answered connection. */
  public HttpURLConnection sendRequestToRemoteServer(String host, String port, String[] params, String method, boolean isHttps) throws Exception {
    HttpURLConnection conn = open(host, port, "", method, isHttps);
    conn.setDoOutput(true);
    try (OutputStream out = conn.getOutputStream()) {
      out.write(query(params).getBytes(StandardCharsets.UTF_8));
    }
    conn.getResponseCode();
    return conn;
  }

  /** A connection to the peer with the parameters in its query, for the caller to write its body to. */
  public HttpURLConnection sendRequestToRemoteServerForSPTransfer(String host, String port, String[] params, String method, boolean isHttps, String fileName) throws Exception {
    HttpURLConnection conn = open(host, port, "?" + query(params), method, isHttps);
    conn.setDoOutput(true);
    return conn;
  }

  private HttpURLConnection open(String host, String port, String query, String method, boolean isHttps) throws Exception {
    HttpURLConnection conn = (HttpURLConnection) new URL((isHttps ? "https" : "http") + "://" + host + ":" + port + "/servlet/BEFailOverManager" + query).openConnection();
    conn.setRequestMethod(method);
    return conn;
  }

  private static String query(String[] params) throws Exception {
    StringBuilder query = new StringBuilder();
    for (String param : params) {
      int eq = param.indexOf('=');
      query.append(query.length() == 0 ? "" : "&").append(URLEncoder.encode(param.substring(0, eq), "UTF-8")).append('=')
          .append(URLEncoder.encode(param.substring(eq + 1), "UTF-8"));
    }
    return query.toString();
  }

  @Override
  protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
    String operation = request.getParameter("operation");
    if ("copyfile".equals(operation) && !"application/octet-stream".equals(request.getContentType())) {
      File home = new File(PureUtils.rootDir).getCanonicalFile();
      File file = new File(home, request.getParameter("fileName")).getCanonicalFile();
      if (!file.toPath().startsWith(home.toPath()) || !file.isFile()) {
        response.sendError(HttpServletResponse.SC_NOT_FOUND);
        return;
      }
      response.setContentLengthLong(file.length());
      Files.copy(file.toPath(), response.getOutputStream());
      return;
    }
    Receiver receiver = RECEIVERS.get(String.valueOf(operation));
    if (receiver == null) {
      response.sendError(HttpServletResponse.SC_NOT_FOUND);
      return;
    }
    receiver.receive(request, response);
  }
}
