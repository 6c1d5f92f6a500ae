// Stand-in for the maker's ProxyProperties: the proxy a download goes through.
package com.zoho.tools.util;

public class ProxyProperties {

  final String host;
  final int port;

  ProxyProperties(String host, int port) {
    this.host = host;
    this.port = port;
  }
}
