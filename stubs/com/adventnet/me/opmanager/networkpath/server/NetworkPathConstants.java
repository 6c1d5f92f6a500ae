// Stand-in for the maker's NetworkPathConstants: network-path monitors an agent may run, and the
// poller it uses (unset: the agent's default).
package com.adventnet.me.opmanager.networkpath.server;

public class NetworkPathConstants {

  public static int MAX_NP_PER_AGENT = 3;
  public static String REMOTE_POLL_USING = null;
}
