// Stand-in for the Update Manager's ConsoleOut: progress lines of a console upgrade, on stdout.
package com.adventnet.tools.update.installer;

public class ConsoleOut {

  public static void println(String message) {
    System.out.println(message);
    System.out.flush();
  }
}
