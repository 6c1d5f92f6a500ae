// Stand-in for the maker's ITOMThread: a named thread of the server.
package com.adventnet.me.itom.framework.concurrent;

public class ITOMThread extends Thread {

  public ITOMThread(String name) {
    super(name);
  }
}
