/*
 * Runs SilentPatchUpdater in a child JVM, on a fresh home copy for each test, with quick-fix packs
 * placed as zips in quickfixer/qppm. The tests then check three things: the files the packs carry,
 * the fixHistory.properties entries, and the copies left in the backup folder. The history holds a
 * status per pack plus the last pack's name and status. A bin/.lock file must make the run leave
 * everything as it was.
 */
package com.calvodex.silentmigration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.ChildJvm;
import com.calvodex.TestHome;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;
import org.junit.jupiter.api.Test;

class SilentPatchUpdaterTest {

  private static final String UPDATE_MANAGER = "com/adventnet/tools/update/installer/UpdateManager.class";

  /** A home copy with the bundled JRE (this JDK) and the Update Manager's jar in lib/. */
  static File home() throws Exception {
    File home = TestHome.copy();
    // A symbolic link rather than a copy, so creating it needs a file system and permissions that
    // allow symlinks.
    Files.createSymbolicLink(new File(home, "jre").toPath(), Path.of(System.getProperty("java.home")));
    new File(home, "lib").mkdirs();
    // The class is copied from the test classpath into a jar with this single entry.
    try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(home, "lib/AdventNetUpdateManagerInstaller.jar")));
        InputStream in = SilentPatchUpdaterTest.class.getClassLoader().getResourceAsStream(UPDATE_MANAGER)) {
      jar.putNextEntry(new ZipEntry(UPDATE_MANAGER));
      in.transferTo(jar);
    }
    return home;
  }

  private static ChildJvm run(File home) throws Exception {
    // The child runs in bin, with its preferences root inside the home, so stored preferences stay
    // in this test's copy.
    return ChildJvm.run(new File(home, "bin"), List.of("-Djava.util.prefs.systemRoot=" + new File(home, "prefs")),
        SilentPatchUpdater.class.getName());
  }

  private static Properties history(File home) throws Exception {
    Properties history = new Properties();
    try (InputStream in = new FileInputStream(new File(home, "conf/User-Conf/fixHistory.properties"))) {
      history.load(in);
    }
    return history;
  }

  @Test
  void installsTheQuickFixPackAndRecordsIt() throws Exception {
    File home = home();
    // QPMNAME HotFix_1 yields the history key HotFix_1.qpm.status and the last name HotFix_1.qpm.
    // The backup keeps the file's own name, fix.qpm.
    TestHome.zip(new File(home, "quickfixer/qppm/fix.qpm"), "build.properties", "QPMNAME=HotFix_1\n", "conf/fixed.conf", "fixed\n");

    assertEquals(0, run(home).exitCode);

    assertEquals("fixed\n", Files.readString(new File(home, "conf/fixed.conf").toPath()));
    Properties history = history(home);
    assertEquals("installed", history.getProperty("HotFix_1.qpm.status"));
    assertEquals("successful", history.getProperty("LastQuickFixerStatus"));
    assertEquals("HotFix_1.qpm", history.getProperty("LastQuickFixerName"));
    assertTrue(new File(home, "Patch/PatchBackup/QuickFixerBackup/fix.qpm").isFile());
    assertEquals(0, new File(home, "quickfixer/qppm").list().length);
  }

  @Test
  void brokenPackIsRecordedFailedAndTheLastStatusIsTheLastPacks() throws Exception {
    File home = home();
    TestHome.zip(new File(home, "quickfixer/qppm/good.qpm"), "build.properties", "QPMNAME=Good\n", "conf/good.conf", "good\n");
    File bad = TestHome.zip(new File(home, "quickfixer/qppm/bad.qpm"), "build.properties", "QPMNAME=Bad\n", "conf/bad.conf", "bad\n");
    byte[] whole = Files.readAllBytes(bad.toPath());
    // Dropping the last 30 bytes truncates the zip's end records. Installing bad.qpm then fails,
    // and none of its files appear.
    Files.write(bad.toPath(), Arrays.copyOf(whole, whole.length - 30));

    // A failed pack does not change the exit code.
    assertEquals(0, run(home).exitCode);

    Properties history = history(home);
    assertEquals("installed", history.getProperty("Good.qpm.status"));
    assertEquals("failed", history.getProperty("Bad.qpm.status"));
    assertFalse(new File(home, "conf/bad.conf").exists());
    // The test does not fix which pack runs last, so the expected last status follows whichever
    // pack the history names.
    String last = history.getProperty("LastQuickFixerName");
    assertEquals(last.equals("Good.qpm") ? "successful" : "failed", history.getProperty("LastQuickFixerStatus"));
    assertTrue(new File(home, "Patch/PatchBackup/QuickFixerBackup/bad.qpm").isFile());
  }

  @Test
  void doesNothingWhileTheProductRuns() throws Exception {
    File home = home();
    File fix = TestHome.zip(new File(home, "quickfixer/qppm/fix.qpm"), "build.properties", "QPMNAME=HotFix_1\n", "conf/fixed.conf", "fixed\n");
    // The lock file marks the product as running. The run still exits 0, but it leaves the pack in
    // place and writes no history.
    new File(home, "bin/.lock").createNewFile();

    assertEquals(0, run(home).exitCode);

    assertTrue(fix.isFile());
    assertFalse(new File(home, "conf/fixed.conf").exists());
    assertFalse(new File(home, "conf/User-Conf/fixHistory.properties").exists());
  }
}
