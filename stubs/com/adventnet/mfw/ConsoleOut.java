// Stand-in for the maker's ConsoleOut: the console of a program run from the command line.
package com.adventnet.mfw;

public class ConsoleOut {

  public static void println(String message) {
    System.out.println(message);
  }

  public static void print(String message) {
    System.out.print(message);
    System.out.flush();
  }
}
