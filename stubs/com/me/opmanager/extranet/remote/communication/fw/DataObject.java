// Stand-in for the maker's channel DataObject: the data a server sends to its peer over the
// central-probe channel, with the notification type and the user properties that go with it.
package com.me.opmanager.extranet.remote.communication.fw;

import java.io.Serializable;
import java.util.Properties;

public class DataObject implements Serializable {

  private static final long serialVersionUID = 1L;
  private Object objectData;
  private int notificationType;
  private Properties userProperties;

  public void setObjectData(Object objectData) {
    this.objectData = objectData;
  }

  public Object getObjectData() {
    return objectData;
  }

  public void setNotificationType(int notificationType) {
    this.notificationType = notificationType;
  }

  public void setUserProperties(Properties userProperties) {
    this.userProperties = userProperties;
  }
}
