// Stand-in for the maker's UpdateManagerUtil: the inf.xml of a pack (a zip), and the address of the
// certificate that signs packs, pointed at this machine.
package com.adventnet.tools.update;

import java.io.FileNotFoundException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class UpdateManagerUtil {

  public static final String CERT_URL = System.getProperty("update.manager.certificate.url", "http://127.0.0.1/latest.crt");

  public static XmlData getInfXmlData(String ppmPath) throws Exception {
    try (ZipFile zip = new ZipFile(ppmPath)) {
      ZipEntry inf = zip.getEntry("inf.xml");
      if (inf == null) {
        throw new FileNotFoundException("inf.xml in " + ppmPath);
      }
      return XmlParser.parse(zip.getInputStream(inf));
    }
  }
}
