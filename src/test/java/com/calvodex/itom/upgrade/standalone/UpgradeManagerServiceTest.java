package com.calvodex.itom.upgrade.standalone;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.ChildJvm;
import com.calvodex.TestHome;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

class UpgradeManagerServiceTest {

  private static final String DATABASE = TestHome.db("upgrademanagerservicetest");

  /** A server home as UpgradeManagerUtil.startUpgrade leaves it: the pack in Patch/, named by Patch/insdet.tmp. */
  private static File home(String database, boolean brokenPack) throws Exception {
    File home = TestHome.serverHome(database);
    Files.createSymbolicLink(new File(home, "jre").toPath(), Path.of(System.getProperty("java.home")));
    File pack = TestHome.zip(new File(home, "Patch/upgrade.ppm"), "conf/upgraded.conf", "upgraded\n");
    if (brokenPack) {
      byte[] whole = Files.readAllBytes(pack.toPath());
      Files.write(pack.toPath(), Arrays.copyOf(whole, whole.length - 30));
    }
    Files.writeString(new File(home, "Patch/insdet.tmp").toPath(), "upgrade.ppm");
    return home;
  }

  /** Runs bin/UpgradeManagerService.sh with the 20 arguments of startUpgrade while the product is down; the pages seen meanwhile. */
  private static CompletableFuture<List<String>> upgrade(File home, int port) throws IOException {
    ProcessBuilder pb = new ProcessBuilder("sh", "bin/UpgradeManagerService.sh", "-localPort", String.valueOf(port),
        "-isSSLEnabled", "false", "-isProbe", "false", "-isFailover", "false", "-isMickeyFO", "false", "-isAPMUpgrade", "false",
        "-isPrimaryUpgrade", "true", "-peerUrl", "localhost", "-isQPPMUpgrade", "false", "-isSecondaryUpgradeStartup", "false");
    pb.directory(home).redirectErrorStream(true).redirectOutput(new File(home, "upgradeController.log"));
    pb.environment().put("CLASSPATH", System.getProperty("java.class.path"));
    Process service = pb.start();
    return CompletableFuture.supplyAsync(() -> {
      List<String> pages = new ArrayList<>();
      try {
        while (!service.waitFor(500, TimeUnit.MILLISECONDS)) {
          try {
            pages.add(new String(new URL("http://127.0.0.1:" + port + "/").openStream().readAllBytes()));
          } catch (IOException notServing) {
          }
        }
        pages.add("exit " + service.exitValue());
      } catch (InterruptedException e) {
        throw new IllegalStateException(e);
      }
      return pages;
    });
  }

  /** Waits for the product run.sh started to answer on the port, then ends it: how many processes ran on this home, and its answer. */
  private static String product(File home, int port) throws Exception {
    String answer = null;
    for (int i = 0; i < 300 && answer == null; i++) {
      try {
        answer = new String(new URL("http://127.0.0.1:" + port + "/unauthenticatedservlets/com.adventnet.nms.servlets.ConnectionCheckServlet").openStream().readAllBytes());
      } catch (IOException notYet) {
        Thread.sleep(300);
      }
    }
    String serverHome = "-Dserver.home=" + home.getCanonicalPath();
    List<ProcessHandle> products = ProcessHandle.allProcesses()
        .filter(p -> Arrays.asList(p.info().arguments().orElse(new String[0])).contains(serverHome)).toList();
    products.forEach(ProcessHandle::destroy);
    products.forEach(p -> p.onExit().join());
    return products.size() + " " + answer;
  }

  @AfterAll
  static void dropDatabases() throws Exception {
    TestHome.dropDatabase(DATABASE);
    TestHome.dropDatabase(DATABASE + "_broken");
  }

  @Test
  void servesTheStatusWhileThePackIsLaidOrRefusedThenStartsTheProduct() throws Exception {
    File home = home(DATABASE, false);
    File broken = home(DATABASE + "_broken", true);
    int port = TestHome.port(home);
    int brokenPort = TestHome.port(broken);
    CompletableFuture<List<String>> run = upgrade(home, port);
    CompletableFuture<List<String>> brokenRun = upgrade(broken, brokenPort);
    List<String> pages = run.get(150, TimeUnit.SECONDS);
    List<String> brokenPages = brokenRun.get(150, TimeUnit.SECONDS);
    String product = product(home, port);
    String brokenProduct = product(broken, brokenPort);

    assertEquals("exit 0", pages.get(pages.size() - 1));
    assertTrue(pages.get(0).contains("Upgrade has been initiated. Please wait..") && pages.get(0).contains("<span>Calvodex ITOM</span>"), pages.get(0));
    assertTrue(pages.stream().anyMatch(p -> p.contains("Upgrade has been completed. The service is being started.")
        && p.contains("<span id=\"percentage\">-1</span>")), pages.toString());
    assertTrue(Files.readString(new File(home, "logs/UpgradeManager/upgrade_status.txt").toPath()).contains("conf/upgraded.conf 100% Completed"));
    assertEquals("upgraded\n", Files.readString(new File(home, "conf/upgraded.conf").toPath()));
    assertTrue(new File(home, "UpgradeManager/upgrade_success.txt").isFile());
    assertFalse(new File(home, "UpgradeManager/upgrade_failed.txt").exists());
    assertTrue(new File(home, "UpgradeManager/smartupgradestart.txt").isFile());
    assertFalse(new File(home, "Patch/insdet.tmp").exists());
    assertFalse(new File(home, "skipServerRunning.txt").exists());
    assertEquals("1 running\n", product);

    assertEquals("exit 0", brokenPages.get(brokenPages.size() - 1));
    assertTrue(brokenPages.stream().anyMatch(p -> p.contains("Upgrade has been failed. The service is being started.")
        && p.contains("display:inline-flex")), brokenPages.toString());
    assertTrue(new File(broken, "UpgradeManager/upgrade_failed.txt").isFile());
    assertFalse(new File(broken, "UpgradeManager/upgrade_success.txt").exists());
    assertFalse(new File(broken, "conf/upgraded.conf").exists());
    assertEquals("1 running\n", brokenProduct);
  }

  @Test
  void wrongNumberOfArgumentsExitsTwo() throws Exception {
    assertEquals(2, ChildJvm.run(UpgradeManagerService.class.getName(), "-localPort", "8060").exitCode);
  }
}
