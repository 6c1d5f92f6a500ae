/*
 * Launches the given main class in a new JVM that uses this JVM's java binary and class path. It
 * writes the input to the child's stdin, collects stdout and stderr merged, and waits up to 120
 * seconds for the child to exit.
 */
package com.calvodex;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Runs a program's main in a child JVM on the test class path and gives back its exit code and output. */
public class ChildJvm {

  public final int exitCode;
  public final String output;

  private ChildJvm(int exitCode, String output) {
    this.exitCode = exitCode;
    this.output = output;
  }

  public static ChildJvm run(File dir, List<String> jvmArgs, String mainClass, String... args) throws Exception {
    // An empty input closes stdin at once, so a child that reads it sees end of input.
    return runWithInput(dir, jvmArgs, "", mainClass, args);
  }

  /** As run, with input written to the program's standard input. */
  public static ChildJvm runWithInput(File dir, List<String> jvmArgs, String input, String mainClass, String... args) throws Exception {
    List<String> cmd = new ArrayList<>();
    cmd.add(System.getProperty("java.home") + "/bin/java");
    cmd.add("-cp");
    cmd.add(System.getProperty("java.class.path"));
    // JVM arguments go before the main class so that they reach the JVM rather than the program.
    cmd.addAll(jvmArgs);
    cmd.add(mainClass);
    cmd.addAll(Arrays.asList(args));
    ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
    if (dir != null) {
      pb.directory(dir);
    }
    Process p = pb.start();
    p.getOutputStream().write(input.getBytes(StandardCharsets.UTF_8));
    // Closing stdin signals end of input, so a child that reads to the end does not block.
    p.getOutputStream().close();
    // Reads to end of stream before waitFor, so the child never stalls on a full output pipe.
    byte[] out = p.getInputStream().readAllBytes();
    if (!p.waitFor(120, TimeUnit.SECONDS)) {
      p.destroyForcibly();
      throw new IllegalStateException(mainClass + " did not end");
    }
    return new ChildJvm(p.exitValue(), new String(out, StandardCharsets.UTF_8));
  }

  public static ChildJvm run(String mainClass, String... args) throws Exception {
    return run(null, List.of(), mainClass, args);
  }
}
