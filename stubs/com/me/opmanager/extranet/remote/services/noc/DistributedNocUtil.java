// Stand-in for the maker's DistributedNocUtil: Properties (nested ones and lists included) as JSON.
package com.me.opmanager.extranet.remote.services.noc;

import java.util.Properties;

import org.json.JSONObject;

public class DistributedNocUtil {

  private static final DistributedNocUtil INSTANCE = new DistributedNocUtil();

  public static DistributedNocUtil getInstance() {
    return INSTANCE;
  }

  public JSONObject propertiesToJSONObject(Properties props) {
    return new JSONObject(props);
  }
}
