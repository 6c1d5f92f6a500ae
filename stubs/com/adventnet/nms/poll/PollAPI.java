// Stand-in for the maker's PollAPI: the polled data (what is collected from a device, how often).
package com.adventnet.nms.poll;

import java.util.Properties;
import java.util.Vector;

public interface PollAPI {

  Vector<PolledData> getObjects(String type, Properties match) throws Exception;

  PolledData getPolledData(String key) throws Exception;

  PolledData checkOutIfAvailable(String key) throws Exception;

  void modifyPoll(PolledData pd, boolean persist) throws Exception;

  void unlock(PolledData pd) throws Exception;

  void addPoll(PolledData pd) throws Exception;
}
