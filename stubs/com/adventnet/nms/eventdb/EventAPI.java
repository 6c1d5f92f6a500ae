// Stand-in for the maker's EventAPI: raises (and, with severity 5, clears) an alarm by adding an event.
package com.adventnet.nms.eventdb;

public interface EventAPI {

  void addEvent(Event event) throws Exception;
}
