// Stand-in for the maker's LogMgr: a named log of the server, on java.util.logging.
package com.adventnet.management.log;

public class LogMgr {

  public static LogUser getLogUser(String name) {
    return new LogUser(name);
  }
}
