/*
 * Starts UpdateManagerPreChecks in a headless child JVM. Without arguments it must say UI mode is
 * not available and exit 1; with -c it must exit 0 and print nothing.
 */
package com.calvodex.ppm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.ChildJvm;
import java.util.List;
import org.junit.jupiter.api.Test;

class UpdateManagerPreChecksTest {

  @Test
  void headlessWithoutArgumentsPrintsBannerAndExitsOne() throws Exception {
    ChildJvm run = ChildJvm.run(null, List.of("-Djava.awt.headless=true"), UpdateManagerPreChecks.class.getName());
    assertEquals(1, run.exitCode);
    assertTrue(run.output.contains("UI mode is not available"), run.output);
  }

  @Test
  void consoleArgumentSkipsTheCheck() throws Exception {
    ChildJvm run = ChildJvm.run(null, List.of("-Djava.awt.headless=true"), UpdateManagerPreChecks.class.getName(), "-c");
    assertEquals(0, run.exitCode);
    assertEquals("", run.output);
  }
}
