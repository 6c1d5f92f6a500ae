// Stand-in for the maker's BEFailOverManager: whether this server is one of a failover pair
// (serverMode set in the home's interfaces list), and requests to the peer of the pair, posted to
// the peer's /servlet/BEFailOverManager.
package com.adventnet.nms.admin;

import com.adventnet.nms.util.NmsUtil;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class BEFailOverManager {

  private static final BEFailOverManager INSTANCE = new BEFailOverManager();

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
}
