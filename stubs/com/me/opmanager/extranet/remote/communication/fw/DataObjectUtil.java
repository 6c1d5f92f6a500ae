// Stand-in for the maker's DataObjectUtil: wraps the data to send over the central-probe channel.
package com.me.opmanager.extranet.remote.communication.fw;

import java.util.Properties;

public class DataObjectUtil {

  public static DataObject getDataObject(Object data) {
    DataObject dataObject = new DataObject();
    dataObject.setObjectData(data);
    return dataObject;
  }

  public static DataObject getDataObject(Properties data, boolean copy) {
    Properties props = new Properties();
    props.putAll(data);
    return getDataObject(copy ? props : data);
  }
}
