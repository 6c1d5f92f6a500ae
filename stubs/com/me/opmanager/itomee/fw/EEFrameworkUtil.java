// Stand-in for the maker's EEFrameworkUtil: the host-name check of an https connection to central,
// which the servers on this machine (127.0.0.1, no certificate name) pass when asked to.
package com.me.opmanager.itomee.fw;

import javax.net.ssl.HttpsURLConnection;

public class EEFrameworkUtil {

  public static void setHNV(HttpsURLConnection conn, boolean trustHost) {
    if (trustHost) {
      conn.setHostnameVerifier((host, session) -> "127.0.0.1".equals(host) || "localhost".equals(host));
    }
  }
}
