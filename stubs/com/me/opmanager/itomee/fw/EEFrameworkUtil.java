// Stand-in for the maker's EEFrameworkUtil: only the host-name verification setting of an https
// connection to the central server.
package com.me.opmanager.itomee.fw;

import javax.net.ssl.HttpsURLConnection;

public class EEFrameworkUtil {

  /** With skip true the connection accepts any host name (the central's certificate may name another host); else the JDK's check stays. */
  public static void setHNV(HttpsURLConnection connection, boolean skip) {
    if (skip) {
      connection.setHostnameVerifier((hostname, session) -> true);
    }
  }
}
