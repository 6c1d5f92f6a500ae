// Stand-in for the maker's ConfigurationParser: the settings of a configuration file such as
// conf/Persistence/persistence-configurations.xml, written as
// <configuration name="DBName" value="postgres"/> elements under the root.
package com.adventnet.persistence;

import java.io.File;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ConfigurationParser {

  private final Properties configurations = new Properties();

  public ConfigurationParser(String fileName) throws Exception {
    NodeList list = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(fileName)).getElementsByTagName("configuration");
    for (int i = 0; i < list.getLength(); i++) {
      Element e = (Element) list.item(i);
      configurations.setProperty(e.getAttribute("name"), e.getAttribute("value"));
    }
  }

  /** The value of the setting, null when the file has none. */
  public String getConfigurationValue(String name) {
    return configurations.getProperty(name);
  }
}
