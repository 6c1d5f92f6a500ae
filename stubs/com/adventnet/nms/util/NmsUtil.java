// Stand-in for the server's NmsUtil: the server's RelationalAPI; the server's role from the home's
// interfaces list (conf/interfaces.conf, key serverRole), its parameters (conf/serverparameters.conf)
// and English texts (html/EnglishToNative_en_US.properties); its edition flags, and the APIs it hands
// out by name.
package com.adventnet.nms.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.nms.alertdb.AlertAPI;
import com.adventnet.nms.eventdb.EventAPIImpl;
import com.adventnet.nms.poll.PollAPIImpl;
import com.adventnet.nms.topodb.TopoAPIImpl;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class NmsUtil {

  /** No licence here: the lowest edition (a test may set otherwise). */
  public static boolean isOPMLiteEdition = true;
  public static boolean isOPMStandardEdition = false;
  public static boolean isMSPProbe = false;
  public static String localHostName = InetAddress.getLoopbackAddress().getHostName();
  public static RelationalAPI relapi = RelationalAPI.getInstance();

  static final String CENTRAL = "com.me.opmanager.extranet.remote.operations.server.noc.InitializeCentral";
  static final String PROBE = "com.me.opmanager.extranet.remote.operations.probe.InitializeProbe";

  public static boolean isCentral = CENTRAL.equals(loadInterfacesList().getProperty("serverRole"));
  public static boolean isProbe = PROBE.equals(loadInterfacesList().getProperty("serverRole"));
  public static boolean isMSPCentral = false;
  public static boolean isRMMCentral = false;
  public static boolean isNCMEE = false;

  private static Properties texts;
  private static final Properties PARAMS = load(PureUtils.rootDir + "conf" + File.separator + "serverparameters.conf");
  private static final Map<String, Object> APIS = new HashMap<>();

  static {
    APIS.put("EventAPI", new EventAPIImpl());
    APIS.put("TopoAPI", new TopoAPIImpl());
    APIS.put("AlertAPI", new AlertAPI() { });
    APIS.put("PollAPI", new PollAPIImpl());
  }

  public static Properties loadInterfacesList() {
    return load(PureUtils.rootDir + "conf" + File.separator + "interfaces.conf");
  }

  /** 1 for a central server that serves probes, 2 for a probe, 0 for a standalone server. */
  public static int getServerRole() {
    return isCentral ? 1 : isProbe ? 2 : 0;
  }

  public static String getProbeKey() {
    return loadInterfacesList().getProperty("probeID");
  }

  /** The first id of this server's range: on a probe, its id at the central. */
  public static long getBatch_StartID() {
    return Long.parseLong(loadInterfacesList().getProperty("probeID", "0"));
  }

  public static String getWebServerPort() {
    return load(FileConstants.PORT_PROPERTIES).getProperty("WEBSERVER_PORT");
  }

  /** The English text of the key, or the key itself when the resources lack it. */
  public static synchronized String GetString(String key) {
    if (texts == null) {
      texts = load(FileConstants.HTML_DIR + "EnglishToNative_en_US.properties");
    }
    return texts.getProperty(key, key);
  }

  /** A server parameter, or null when it is not set. */
  public static String getParameter(String name) {
    return PARAMS.getProperty(name);
  }

  public static Object getAPI(String name) {
    return APIS.get(name);
  }

  /** The web server runs plain HTTP on 127.0.0.1. */
  public static String getProtocolName() {
    return "http";
  }

  private static Properties load(String path) {
    Properties props = new Properties();
    if (new File(path).exists()) {
      try (InputStream in = new FileInputStream(path)) {
        props.load(in);
      } catch (Exception e) {
        throw new IllegalStateException("Cannot read " + path, e);
      }
    }
    return props;
  }
}
