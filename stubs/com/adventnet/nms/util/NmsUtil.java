// Stand-in for the server's NmsUtil: the server's RelationalAPI; the server's parameters and messages
// (plain properties files under the home's conf/), its edition and role flags, and the APIs it hands
// out by name.
package com.adventnet.nms.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.nms.alertdb.AlertAPI;
import com.adventnet.nms.eventdb.EventAPIImpl;
import com.adventnet.nms.topodb.TopoAPIImpl;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class NmsUtil {

  /** No licence here: the lowest edition (a test may set otherwise). */
  public static boolean isOPMLiteEdition = true;
  public static boolean isOPMStandardEdition = false;
  public static boolean isProbe = false;
  public static boolean isMSPProbe = false;
  public static String localHostName = InetAddress.getLoopbackAddress().getHostName();
  public static RelationalAPI relapi = RelationalAPI.getInstance();

  private static final Properties PARAMS = load("serverparameters.conf");
  private static final Properties MESSAGES = load("messages.properties");
  private static final Map<String, Object> APIS = new HashMap<>();

  static {
    APIS.put("EventAPI", new EventAPIImpl());
    APIS.put("TopoAPI", new TopoAPIImpl());
    APIS.put("AlertAPI", new AlertAPI() { });
  }

  private static Properties load(String name) {
    Properties props = new Properties();
    File file = new File(PureUtils.rootDir + "conf" + File.separator + name);
    if (file.exists()) {
      try (FileInputStream in = new FileInputStream(file)) {
        props.load(in);
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    return props;
  }

  /** A server parameter, or null when it is not set. */
  public static String getParameter(String name) {
    return PARAMS.getProperty(name);
  }

  /** The message for an i18n key, or the key itself when none is given. */
  public static String GetString(String key) {
    return MESSAGES.getProperty(key, key);
  }

  public static Object getAPI(String name) {
    return APIS.get(name);
  }

  /** The web server runs plain HTTP on 127.0.0.1. */
  public static String getProtocolName() {
    return "http";
  }

  public static String getWebServerPort() {
    Properties port = new Properties();
    try (FileInputStream in = new FileInputStream(FileConstants.PORT_PROPERTIES)) {
      port.load(in);
    } catch (IOException e) {
      return null;
    }
    return port.getProperty("WEBSERVER_PORT");
  }
}
