// Stand-in for the maker's UpdateManagerUtil: the inf.xml of a pack (a zip), and the address of the
// certificate that signs packs, pointed at this machine; the progress of an upgrade step, shown as a
// "NN% Completed" line on stdout as the Update Manager shows it; an installer's instance config.
package com.adventnet.tools.update;

import com.adventnet.tools.update.installer.InstanceConfig;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class UpdateManagerUtil {

  public static final String CERT_URL = System.getProperty("update.manager.certificate.url", "http://127.0.0.1/latest.crt");

  public static void updateInstallUIProgress(int percent, String status, String message) {
    updateProgress(percent, status, message);
  }

  public static void updateProgress(int percent, String status, String message) {
    System.out.println(message + "  " + status + "  " + percent + "% Completed");
  }

  public static XmlData getInfXmlData(String ppmPath) throws Exception {
    try (ZipFile zip = new ZipFile(ppmPath)) {
      ZipEntry inf = zip.getEntry("inf.xml");
      if (inf == null) {
        throw new FileNotFoundException("inf.xml in " + ppmPath);
      }
      return XmlParser.parse(zip.getInputStream(inf));
    }
  }

  public static InstanceConfig getInstanceConfig(String path) throws Exception {
    Properties props = new Properties();
    try (InputStream in = new FileInputStream(path)) {
      props.load(in);
    }
    return new InstanceConfig(props);
  }
}
