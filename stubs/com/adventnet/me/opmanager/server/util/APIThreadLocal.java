// Stand-in for the maker's APIThreadLocal: the properties of the user whose API call this thread
// serves (isUserAuthorized, USERNAME, USERID, clientAddress).
package com.adventnet.me.opmanager.server.util;

public class APIThreadLocal {

  private static final ThreadLocal<Object> USER = new ThreadLocal<>();

  public static Object get() {
    return USER.get();
  }

  public static void set(Object userProps) {
    USER.set(userProps);
  }
}
