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

  /** Polls the object's status; a device's poll is OpManagerObject's. */
  public void pollStatus() {
  }
}
