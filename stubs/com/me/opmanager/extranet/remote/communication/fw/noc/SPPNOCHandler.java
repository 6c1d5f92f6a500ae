// Stand-in for the maker's SPPNOCHandler, the channel between a central and its probes. Here it
// carries the messages both ways between two servers on this machine: each server maps it at
// /servlet/SPPNOCHandler, and a message posted there (a DataObject, its type, the probe's id and
// key) is handed to the receiver registered for its type. A central sends to a probe through the
// probe's session; a probe sends to its central through ITOMEEDataTransfer.
package com.me.opmanager.extranet.remote.communication.fw.noc;

import com.adventnet.me.itom.framework.ITOMObjectInputStream;
import com.adventnet.nms.util.NmsUtil;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SPPNOCHandler extends HttpServlet {

  private static final SPPNOCHandler INSTANCE = new SPPNOCHandler();
  private static final Map<Integer, Consumer<Object>> RECEIVERS = new ConcurrentHashMap<>();

  public static SPPNOCHandler getInstance() {
    return INSTANCE;
  }

  /** Hands the data of every message of this type that reaches this server to the receiver. */
  public static void register(int type, Consumer<Object> receiver) {
    RECEIVERS.put(type, receiver);
  }

  /** The session to the probe of this name, from the central's interfaces list. */
  public Session getSession(String probeName) throws Exception {
    Properties props = NmsUtil.loadInterfacesList();
    for (String key : props.stringPropertyNames()) {
      if (key.startsWith("probe.") && key.endsWith(".name") && props.getProperty(key).equals(probeName)) {
        String id = key.substring("probe.".length(), key.length() - ".name".length());
        return new Session(props.getProperty("probe." + id + ".url"), id, props.getProperty("probe." + id + ".authKey"));
      }
    }
    throw new Exception("No session with the probe " + probeName);
  }

  public static class Session {

    private final String url, probeID, authKey;

    Session(String url, String probeID, String authKey) {
      this.url = url;
      this.probeID = probeID;
      this.authKey = authKey;
    }

    public void sendDataToPeer(DataObject data, int type, boolean isAsync) throws IOException {
      send(url, type, data, probeID, authKey);
    }
  }

  /** Posts the message to the server at the base URL; fails unless that server took it. */
  public static void send(String baseUrl, int type, DataObject data, String probeID, String authKey) throws IOException {
    HttpURLConnection conn = (HttpURLConnection) new URL(baseUrl + "/servlet/SPPNOCHandler").openConnection();
    conn.setRequestMethod("POST");
    conn.setDoOutput(true);
    conn.setRequestProperty("type", String.valueOf(type));
    conn.setRequestProperty("probeID", probeID);
    conn.setRequestProperty("authKey", authKey);
    try (ObjectOutputStream out = new ObjectOutputStream(conn.getOutputStream())) {
      out.writeObject(data);
    }
    if (conn.getResponseCode() != HttpServletResponse.SC_OK) {
      throw new IOException("Message of type " + type + " refused by " + baseUrl + ": " + conn.getResponseCode());
    }
  }

  @Override
  protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
    String probeID = request.getHeader("probeID");
    if (probeID == null || !ProbeAuthenticationHandler.getInstance().validateAuthKey(Long.parseLong(probeID), request.getHeader("authKey"))) {
      response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
      return;
    }
    Consumer<Object> receiver = RECEIVERS.get(Integer.valueOf(request.getHeader("type")));
    if (receiver == null) {
      response.sendError(HttpServletResponse.SC_NOT_FOUND);
      return;
    }
    try (ITOMObjectInputStream in = new ITOMObjectInputStream(request.getInputStream())) {
      in.setClassName(DataObject.class.getName());
      receiver.accept(((DataObject) in.readObject()).getObjectData());
    } catch (ClassNotFoundException e) {
      throw new IOException(e);
    }
  }
}
