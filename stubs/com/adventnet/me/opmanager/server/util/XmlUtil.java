// Stand-in for the server's XmlUtil.
package com.adventnet.me.opmanager.server.util;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

public class XmlUtil {

  public static Document parseXML(String fileName) throws Exception {
    return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(fileName));
  }
}
