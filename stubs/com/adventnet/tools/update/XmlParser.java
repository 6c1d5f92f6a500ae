// Stand-in for the maker's XmlParser of a pack's inf.xml, in this plain form:
//   <inf patchVersion="...">
//     <context name="CENTRAL|BE">
//       <preInstall class="a/b/C.class" name="..." type="...">
//         <property name="build.type" value="Hotfix|Major"/>
//       </preInstall>
//     </context>
//   </inf>
package com.adventnet.tools.update;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class XmlParser {

  private final XmlData xmlData;

  public XmlParser(String path) throws Exception {
    try (InputStream in = new FileInputStream(path)) {
      xmlData = parse(in);
    }
  }

  public XmlData getXmlData() {
    return xmlData;
  }

  static XmlData parse(InputStream in) throws Exception {
    Element inf = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
    XmlData data = new XmlData();
    data.patchVersion = inf.getAttribute("patchVersion");
    NodeList contexts = inf.getElementsByTagName("context");
    for (int i = 0; i < contexts.getLength(); i++) {
      Element context = (Element) contexts.item(i);
      UpdateData update = new UpdateData();
      NodeList actions = context.getElementsByTagName("preInstall");
      for (int j = 0; j < actions.getLength(); j++) {
        Element action = (Element) actions.item(j);
        Properties props = new Properties();
        NodeList properties = action.getElementsByTagName("property");
        for (int k = 0; k < properties.getLength(); k++) {
          props.setProperty(((Element) properties.item(k)).getAttribute("name"), ((Element) properties.item(k)).getAttribute("value"));
        }
        update.preInstall.add(action.getAttribute("class"));
        update.preInstall.add(action.getAttribute("name"));
        update.preInstall.add(action.getAttribute("type"));
        update.preInstall.add(props);
      }
      data.contextTable.put(context.getAttribute("name"), update);
    }
    return data;
  }
}
