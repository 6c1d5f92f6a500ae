// Stand-in for the maker's ManagedObject: a device of the topology (a row of the ManagedObject table).
package com.adventnet.nms.topodb;

public class ManagedObject {

  protected String name;
  protected int state;

  public String getName() {
    return name;
  }

  public int getState() {
    return state;
  }

  /** No status poller runs in this slice: the device keeps the status it has. */
  public void pollStatus() {
  }
}
