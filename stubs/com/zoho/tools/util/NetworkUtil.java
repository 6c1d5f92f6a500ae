// Stand-in for the maker's NetworkUtil: downloads over http(s). Only this machine (a loopback
// address) is reached; any other address counts as unreachable. The proxy comes from -Dhttp.proxyHost.
package com.zoho.tools.util;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

public class NetworkUtil {

  public static ProxyProperties getProxy() {
    String host = System.getProperty("http.proxyHost");
    return host == null ? null : new ProxyProperties(host, Integer.getInteger("http.proxyPort", 80));
  }

  public static boolean urlReachable(String url, ProxyProperties proxy) {
    try {
      HttpURLConnection conn = getConnection(url, proxy);
      conn.setRequestMethod("HEAD");
      return conn.getResponseCode() < 400;
    } catch (Exception e) {
      return false;
    }
  }

  public static HttpURLConnection getConnection(String url, ProxyProperties proxy) throws Exception {
    URL target = new URL(url);
    if (!InetAddress.getByName(target.getHost()).isLoopbackAddress()) {
      throw new java.io.IOException("Not reached from this machine: " + url);
    }
    return (HttpURLConnection) target.openConnection(proxy == null ? Proxy.NO_PROXY : new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxy.host, proxy.port)));
  }

  public static void downloadFile(String destination, HttpURLConnection conn) throws Exception {
    try (InputStream in = conn.getInputStream()) {
      Files.copy(in, Paths.get(destination), StandardCopyOption.REPLACE_EXISTING);
    }
  }
}
