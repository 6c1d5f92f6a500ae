// Stand-in for the maker's data object of the probe-to-central channel: what is sent.
package com.me.opmanager.extranet.remote.communication.fw;

public class DataObject {

  private Object objectData;

  public void setObjectData(Object objectData) {
    this.objectData = objectData;
  }
}
