// Stand-in for the maker's PortCheckerUtil: the web server's ports from its server.xml (the Connector
// elements; a secure one is the HTTPS port).
package com.adventnet.netflow.dbutils;

import java.io.File;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class PortCheckerUtil {

  private final HashMap ports = new HashMap();

  public void parseXml(String path) throws Exception {
    NodeList connectors = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(path)).getElementsByTagName("Connector");
    for (int i = 0; i < connectors.getLength(); i++) {
      Element connector = (Element) connectors.item(i);
      ports.put("true".equals(connector.getAttribute("secure")) ? "HTTPS_PORT" : "HTTP_PORT", connector.getAttribute("port"));
    }
  }

  public HashMap getWebServerPort() {
    return ports;
  }
}
