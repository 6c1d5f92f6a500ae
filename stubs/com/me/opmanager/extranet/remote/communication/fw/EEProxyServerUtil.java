// Stand-in for the maker's EEProxyServerUtil: the proxy a probe reaches its central through, from
// the home's interfaces list (proxyHost, proxyPort, proxyUser, proxyPassword); none when unset.
package com.me.opmanager.extranet.remote.communication.fw;

import com.adventnet.nms.util.NmsUtil;

import java.util.Map;
import java.util.Properties;

public class EEProxyServerUtil {

  private static final EEProxyServerUtil INSTANCE = new EEProxyServerUtil();

  public static EEProxyServerUtil getInstance() {
    return INSTANCE;
  }

  public boolean isProxyEnabled() {
    return NmsUtil.loadInterfacesList().getProperty("proxyHost") != null;
  }

  public static Properties getProxyProps() {
    Properties settings = NmsUtil.loadInterfacesList(), props = new Properties();
    props.setProperty("host", settings.getProperty("proxyHost", ""));
    props.setProperty("port", settings.getProperty("proxyPort", ""));
    props.setProperty("username", settings.getProperty("proxyUser", ""));
    props.setProperty("password", settings.getProperty("proxyPassword", ""));
    return props;
  }

  public void setProxyPropsInJVM(Map<String, String> env) {
    Properties props = getProxyProps();
    env.put("isProxyEnabled", String.valueOf(isProxyEnabled()));
    env.put("isProxyAuthRequired", String.valueOf(!props.getProperty("username").isEmpty()));
    env.put("proxyHost", props.getProperty("host"));
    env.put("proxyPort", props.getProperty("port"));
    env.put("proxyUsername", props.getProperty("username"));
    env.put("proxyPassword", props.getProperty("password"));
  }
}
