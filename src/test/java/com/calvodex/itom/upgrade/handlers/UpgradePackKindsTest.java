/*
 * Hands packs of three kinds across one shared central and probe in ordered tests. A pack's health
 * check runs its pre-change steps on each server and records the results in both databases. A
 * quick fix is validated by a health check, and reaches the probe only when a system setting
 * allows it. A plug-in pack is verified against a certificate fetched from a small local
 * HttpServer. certServed switches that server between a 404 and the certificate, so a test can
 * make verification fail and then pass. Later tests register new packs over the ones left by
 * earlier tests.
 */
package com.calvodex.itom.upgrade.handlers;

import static com.calvodex.itom.upgrade.handlers.CentralAndProbe.row;
import static com.calvodex.itom.upgrade.handlers.CentralAndProbe.sql;
import static com.calvodex.itom.upgrade.handlers.CentralAndProbe.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.TestHome;
import com.calvodex.itom.healthchecker.standalone.base.HealthCheckService;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Packs of other kinds across a central and its probe: the health check of a pack, a quick fix, an App Manager plug-in pack. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class UpgradePackKindsTest {

  // the certificate that signs the plug-in packs here (issued by a CA, so not self-signed)
  static final String SIGNER = "-----BEGIN CERTIFICATE-----\n"
      + "MIIBZTCCAQ2gAwIBAgIIcpm3S7IK4S4wCgYIKoZIzj0EAwIwGDEWMBQGA1UEAxMN\n"
      + "UGFja1NpZ25pbmdDQTAgFw0yNjEyMTIwNzE1MzJaGA8yMTI2MTExODA3MTUzMlow\n"
      + "FTETMBEGA1UEAxMKUGFja1NpZ25lcjBZMBMGByqGSM49AgEGCCqGSM49AwEHA0IA\n"
      + "BAm354MDKBWDeEtwZUXnuLoJrBnlBo+7cnMq+vEIKSPNf0LuQ5tYGTC1toXtMJiN\n"
      + "eVcTrLZe37oLqNFdvAWiCaSjQjBAMB0GA1UdDgQWBBTDajJhScP/SXbBESrdTn9l\n"
      + "g7WE7DAfBgNVHSMEGDAWgBQv8GQuqTy9vVNUBbgk/j4YE82A5TAKBggqhkjOPQQD\n"
      + "AgNGADBDAiA5nFmbFeQ9ZB94L5DaV8EJRdEHiW0VkVJRzBq82htJogIfbtQ8fGuz\n"
      + "N6OsYaXkY/tLbgKaU2R6X1O7y3PDzhIFPg==\n"
      + "-----END CERTIFICATE-----\n";
  /**
   * The pre-change class each health-check pack names; its update and revert steps log lines that
   * are counted in the logs.
   */
  static final String NOTIFICATIONS = "com.calvodex.itom.healthchecker.standalone.preutil.UpgradePrePostNotifications";
  static CentralAndProbe servers;
  static UpgradeManagerUtil util;
  static File centralUM, probeUM;
  static HttpServer certSite;
  /**
   * Written by the test thread and read on the HttpServer's handler thread.
   */
  static volatile boolean certServed;

  @BeforeAll
  static void start() throws Exception {
    servers = new CentralAndProbe("upgradepackkinds", "-Dum.verifier.retry.max.count=1");
    util = UpgradeManagerUtil.getInstance();
    centralUM = servers.centralUM;
    probeUM = servers.probeUM;
    // Port 0 takes a free port; appManager writes the actual port into the certificate link.
    certSite = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    certSite.createContext("/latest.crt", exchange -> {
      byte[] cert = SIGNER.getBytes(StandardCharsets.US_ASCII);
      // Answers 404 while the certificate is not served. A served GET gets 200 with the
      // certificate's length and body. A served request of any other method gets 200 with length
      // -1, meaning no body.
      exchange.sendResponseHeaders(certServed ? 200 : 404, certServed && exchange.getRequestMethod().equals("GET") ? cert.length : -1);
      if (certServed && exchange.getRequestMethod().equals("GET")) {
        exchange.getResponseBody().write(cert);
      }
      exchange.close();
    });
    certSite.start();
  }

  @AfterAll
  static void stop() throws Exception {
    certSite.stop(0);
    servers.stop();
  }

  /**
   * The status of the central's own row, PROBEID -1.
   */
  static String[] centralRow() throws Exception {
    return row(servers.centralDb, "SELECT STATUS FROM EEUpgradeDetails WHERE PROBEID = -1");
  }

  static boolean centralReaches(String status) throws Exception {
    return waitFor(() -> status.equals(centralRow()[0]));
  }

  /**
   * COUNT(*) of a table as the string read by row.
   */
  static String count(String db, String table) throws Exception {
    return row(db, "SELECT COUNT(*) FROM " + table)[0];
  }

  @Test
  @Order(1)
  void theHealthCheckRunsThePacksPreChangeStepsAndAuditsItsResult() throws Exception {
    // a pack with actions for a central only: its check passes on the central, fails on the probe
    TestHome.zip(new File(centralUM, "SP_128700.ppm"), "html/About.properties", "BUILD_NUMBER=128700\n",
        "inf.xml", "<inf patchVersion=\"128700\"><context name=\"CENTRAL\"/></inf>",
        "conf/prechangeconfig.xml", "<prechangeconfig><prechange><prechangeclass classname=\"" + NOTIFICATIONS + "\"/></prechange></prechangeconfig>");
    // The pack's context lists only CENTRAL, so its check should pass on the central and fail on
    // the probe.
    util.storePPMProps(null, "SP_128700.ppm", true);
    util.postUploadPPMProcess();
    assertTrue(centralReaches("3050"));
    // Status 700 is where the probe's row stops when its check fails.
    assertTrue(servers.probeReaches("700"));

    assertEquals("0", row(servers.centralDb, "SELECT STATUS FROM SHCDetails")[0]);
    assertEquals("0", count(servers.centralDb, "PPMPreCheckFailureAudit"));
    // The probe's check records status 1, its own build 128400 and the pack's build 128700.
    assertEquals(List.of("1", "128400", "128700"), List.of(row(servers.probeDb, "SELECT STATUS, BUILDNUMBER, PPMBUILDNUMBER FROM SHCDetails")));
    assertEquals("SHC_1001", row(servers.probeDb, "SELECT ERRORCODE FROM PPMPreCheckFailureAudit")[0]);
    // The central logs three audit entries, all of type 0.
    assertEquals("[0, 0, 0]", TestHome.query(servers.centralDb, "SELECT LOGTYPE FROM SHCAuditLog"));
    assertEquals("[The service pack holds actions for a BE server: false]", TestHome.query(servers.probeDb, "SELECT LOGMESSAGE FROM SHCAuditLog WHERE LOGTYPE = ?", "1"));
    // The probe's result reaches the central's regional table asynchronously, so the test waits
    // until a row exists.
    assertTrue(waitFor(() -> row(servers.centralDb, "SELECT PROBEID, STATUS FROM SHCRegionalStatus") != null));
    assertEquals(List.of("2", "1"), List.of(row(servers.centralDb, "SELECT PROBEID, STATUS FROM SHCRegionalStatus")));
    String report = Files.readString(new File(servers.probeHome, "logs/ServerHealthCheck/serverhealth.csv").toPath());
    // A CSV line holds the type, the error code, the message and the remedy.
    assertTrue(report.contains("1,SHC_1001,The service pack holds no actions for a BE server.,Apply the service pack built for this kind of server."), report);
    for (File home : List.of(servers.centralHome, servers.probeHome)) {
      String log = Files.readString(new File(home, "logs/ServerHealthCheck/serverhealth.log").toPath());
      // Splitting with limit -1 keeps empty ends, so one occurrence yields two pieces. Each of
      // update and revert must run exactly once on each server.
      assertEquals(1, log.split("Inside updateChanges of class UpgradePrePostNotifications", -1).length - 1, log);
      assertEquals(1, log.split("Inside revertChanges of class UpgradePrePostNotifications", -1).length - 1, log);
    }

    // retried: the central's own check here, the probe's by handing it the pack again
    assertTrue(HealthCheckService.getInstance().retryHealthCheck(-1, "PRIMARY"));
    assertTrue(waitFor(() -> "2".equals(count(servers.centralDb, "SHCDetails"))));
    // Refused while the probe's row is at 700; accepted once the row is set to 2000, after which
    // the probe runs its check again and returns to 700.
    assertFalse(util.checkAndSendHealthCheckRequestToProbes(2, "PRIMARY"));
    sql(servers.centralDb, "UPDATE EEUpgradeDetails SET STATUS = 2000 WHERE PROBEID = 2");
    assertTrue(util.checkAndSendHealthCheckRequestToProbes(2, "PRIMARY"));
    assertTrue(waitFor(() -> "2".equals(count(servers.probeDb, "SHCDetails"))));
    assertTrue(servers.probeReaches("700"));
  }

  /**
   * Writes a quick-fix pack into the central's folder. Its About build stays 128400, while
   * build.properties gives BUILDNO 128401 and its own name. inf.xml gives the patch version and
   * contexts.
   */
  static File quickFix(String name, String patchVersion, String contexts) throws Exception {
    return TestHome.zip(new File(centralUM, name), "html/About.properties", "BUILD_NUMBER=128400\n",
        "build.properties", "BUILDNO=128401\nQPMNAME=" + name + "\n", "inf.xml", "<inf patchVersion=\"" + patchVersion + "\">" + contexts + "</inf>");
  }

  @Test
  @Order(2)
  void aQuickFixIsValidatedByItsHealthCheckAndReachesTheProbesTheSettingsAllow() throws Exception {
    quickFix("QF_1.ppm", "128400_customfix_1", "<context name=\"CENTRAL\"/><context name=\"BE\"/>");
    util.storePPMProps(null, "QF_1.ppm", true);
    Properties stored = util.getStoredPPMProps();
    assertEquals("QUICK FIX PPM", stored.getProperty("PATCH_TYPE"));
    // The stored build comes from BUILDNO, 128401, not from the About build of 128400.
    assertEquals("128401", stored.getProperty("BUILD_NUMBER"));
    assertEquals("128400_customfix_1", stored.getProperty("QPPM_PATCH_VERSION"));
    // This stays false until the PUSH_CUSTOMFIX_TO_PROBES system setting is true.
    assertEquals("false", stored.getProperty("ALLOW_QPPM_TO_PROBES"));
    String checks = count(servers.centralDb, "SHCDetails");
    assertEquals("", util.validatePPM());
    // Validating a quick fix runs a health check on the central, adding one row to SHCDetails.
    assertEquals(Integer.parseInt(checks) + 1, Integer.parseInt(count(servers.centralDb, "SHCDetails")));

    // a custom fix is not pushed to the probes unless the setting says so
    util.postUploadPPMProcess();
    // The probe still reaches 3050, but without receiving the custom fix.
    assertTrue(servers.probeReaches("3050"));
    assertFalse(new File(probeUM, "QF_1.ppm").exists());
    sql(servers.centralDb, "INSERT INTO SystemSettings (PROPNAME, PROPVAL) VALUES ('PUSH_CUSTOMFIX_TO_PROBES', 'true')");
    // The pack is registered again because the setting is read when properties are stored; only
    // then is ALLOW_QPPM_TO_PROBES true.
    util.storePPMProps(null, "QF_1.ppm", true);
    assertEquals("true", util.getStoredPPMProps().getProperty("ALLOW_QPPM_TO_PROBES"));
    util.postUploadPPMProcess();
    assertTrue(servers.probeReaches("3050"));
    assertTrue(new File(probeUM, "QF_1.ppm").exists());

    // a quick fix with no actions for a central fails its validation
    quickFix("QF_2.ppm", "128400_2", "<context name=\"BE\"/>");
    util.storePPMProps(null, "QF_2.ppm", true);
    // A quick fix whose contexts lack CENTRAL fails validation with this message.
    assertEquals("The service pack QF_2.ppm could not be validated.", util.validatePPM());
  }

  /** The App Manager plug-in in a home: its build, the keystore's password, the link to the signing certificate. */
  static void appManager(File home) throws Exception {
    File apm = new File(home, "AppManager");
    new File(apm, "working/html").mkdirs();
    new File(apm, "conf").mkdirs();
    Files.writeString(new File(apm, "conf/About.properties").toPath(), "product.build.number=170100\n");
    Files.writeString(new File(apm, "conf/um_instance.config").toPath(), "keystore.password=plugin-store\n");
    // The link points at the local certificate server on its actual port.
    Files.writeString(new File(apm, "working/html/UpdateManagerResources_en_US.properties").toPath(),
        "applications.manager.upgrade.certificate.link=http://127.0.0.1:" + certSite.getAddress().getPort() + "/latest.crt\n");
  }

  @Test
  @Order(3)
  void aPlugInPackIsVerifiedWithTheCertificateOfItsLinkOnEachServer() throws Exception {
    appManager(servers.centralHome);
    appManager(servers.probeHome);
    AppManagerUpgradeUtil plugIn = AppManagerUpgradeUtil.getInstance();
    // The plug-in pack carries build 170200 above the installed 170100, plus a signer certificate
    // and a jar.
    TestHome.zip(new File(servers.centralHome, "AppManager/UpgradeManager/APM_170200.ppm"), "conf/About.properties", "product.build.number=170200\n",
        "META-INF/signer.crt", SIGNER, "lib/plugin.jar", "plug-in");
    plugIn.storePPMProperties(plugIn.getServicePackProps("APM_170200.ppm"));
    Properties stored = plugIn.getStoredPPMProperties();
    assertEquals("170200", stored.getProperty("BUILD_NUMBER"));
    assertEquals("APM_170200.ppm", stored.getProperty("PPM_NAME"));
    assertTrue(plugIn.isAPMPluginUpgrade());

    certServed = false;
    // Without the certificate at its link, pre-processing fails; once it is served, it passes and
    // the pack's build reads 170200.
    assertFalse(plugIn.doPatchDownloadPreProcess("APM_170200.ppm"));
    certServed = true;
    assertTrue(plugIn.doPatchDownloadPreProcess("APM_170200.ppm"));
    assertEquals(170200, plugIn.getAppManagerPPMBuildNumber());

    // a server whose plug-in is newer than the pack is named
    List<Object> incompatible = new ArrayList<>();
    Logger.getLogger(AppManagerUpgradeUtil.class.getName()).addHandler(new Handler() {
      @Override
      public void publish(LogRecord record) {
        if (record.getMessage().contains("are not compatible for upgrade")) {
          // Keeps the first parameter of each incompatibility record, expected to be the list of
          // server names.
          incompatible.add(record.getParameters()[0]);
        }
      }

      @Override
      public void flush() {
      }

      @Override
      public void close() {
      }
    });
    // An empty string means every server is compatible.
    assertEquals("", plugIn.doCompatibilityVerification());
    // A probe plug-in at 170300 is newer than the pack's 170200, so verification fails and names
    // Probe1.
    sql(servers.centralDb, "UPDATE EEUpgradeDetails SET PLUGINBUILDNUMBER = '170300', ISAPMCOMPATIBLEWITHOPM = true WHERE PROBEID = 2");
    assertFalse(plugIn.doCompatibilityVerification().isEmpty());
    assertEquals(List.of(List.of("Probe1")), incompatible);
    // Undoes the newer plug-in build set above before the hand-over below.
    sql(servers.centralDb, "UPDATE EEUpgradeDetails SET PLUGINBUILDNUMBER = 'NOT INSTALLED' WHERE PROBEID = 2");

    // the probe cannot verify the plug-in pack while the certificate is not served: it fails after a few downloads
    PPMPacks.write(centralUM, "SP_128800.ppm", 128800, "Hotfix", 1000);
    util.storePPMProps(null, "SP_128800.ppm", true);
    certServed = false;
    // The plug-in pack registered above travels with this pack. With no certificate served, the
    // probe cannot verify it and stops at 600.
    util.postUploadPPMProcess();
    assertTrue(servers.probeReaches("600"));
    certServed = true;
    // Once the certificate is served, a second hand-over completes and the probe holds the plug-in
    // pack with the central's checksum.
    util.postUploadPPMProcess();
    assertTrue(servers.probeReaches("3050"));
    Properties onProbe = new Properties();
    try (var in = Files.newInputStream(new File(servers.probeHome, "AppManager/UpgradeManager/ppm.properties").toPath())) {
      onProbe.load(in);
    }
    assertEquals(stored.getProperty("CHECK_SUM"), onProbe.getProperty("CHECK_SUM"));
    assertTrue(new File(servers.probeHome, "AppManager/UpgradeManager/APM_170200.ppm").exists());
  }
}
