// Stand-in for the maker's TopoAPI: the topology's devices by name.
package com.adventnet.nms.topodb;

public interface TopoAPI {

  ManagedObject getByName(String name) throws Exception;

  void updateObject(ManagedObject mo, boolean notify, boolean persist) throws Exception;

  void updateObject(ManagedObject mo) throws Exception;

  Object checkOutIfAvailable(String name) throws Exception;

  void unlock(Object mo) throws Exception;
}
