/*
 * Runs OpManagerUnInstallUtil in a child JVM. Arguments 1 and 11 must exit 0. A lone 1, or
 * operation 2, must print the usage line and exit 1.
 */
package com.calvodex.opmanager.install;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.ChildJvm;
import org.junit.jupiter.api.Test;

class OpManagerUnInstallUtilTest {

  @Test
  void stopTrayIconExitsWithItsCode() throws Exception {
    ChildJvm run = ChildJvm.run(OpManagerUnInstallUtil.class.getName(), "1", "11");
    assertEquals(0, run.exitCode, run.output);
  }

  @Test
  void missingProbeTypeOrOtherOperationPrintsUsage() throws Exception {
    for (String[] args : new String[][] {{"1"}, {"2", "3"}}) {
      ChildJvm run = ChildJvm.run(OpManagerUnInstallUtil.class.getName(), args);
      assertEquals(1, run.exitCode);
      assertTrue(run.output.startsWith("USAGE: com.calvodex.opmanager.install.OpManagerUnInstallUtil 1 <3/11>"), run.output);
    }
  }
}
