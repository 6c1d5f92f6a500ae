/*
 * Checks that UpgradeManagerUtil registers a pack on a central and then validates it. A good
 * pack's stored properties match the file and validatePPM returns an empty string. After one byte
 * changes, the checksum no longer matches. A pack of build 128300 is refused because this home
 * runs build 128400.
 */
package com.calvodex.itom.upgrade.handlers;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.TestHome;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Properties;
import org.junit.jupiter.api.Test;

/** A pack placed in the central's UpgradeManager/ is registered and validated. */
class PPMRegistrationTest {

  @Test
  void registersAPackAndRefusesAnOlderOrDamagedOne() throws Exception {
    File home = TestHome.copy();
    File conf = new File(home, "conf/interfaces.conf");
    // The central role and both home properties are set before UpgradeManagerUtil.getInstance is
    // called below.
    Files.writeString(conf.toPath(), "serverRole=com.me.opmanager.extranet.remote.operations.server.noc.InitializeCentral\n");
    System.setProperty("server.home", home.getPath());
    System.setProperty("user.dir", home.getPath());
    UpgradeManagerUtil util = UpgradeManagerUtil.getInstance();
    File umDir = new File(home, "UpgradeManager");

    PPMPacks.write(umDir, "SP_128500.ppm", 128500, "Major", 1000);
    util.storePPMProps(null, "SP_128500.ppm", true);
    Properties stored = util.getStoredPPMProps();
    assertEquals("SP_128500.ppm", stored.getProperty("PPM_NAME"));
    assertEquals("128500", stored.getProperty("BUILD_NUMBER"));
    // The pack's "Major" type is stored in upper case, while "Hotfix" is stored as MINOR further
    // down.
    assertEquals("MAJOR", stored.getProperty("PATCH_TYPE"));
    // SIZE holds the pack's byte length as written, so any later change to the file shows against
    // it.
    assertEquals(String.valueOf(new File(umDir, "SP_128500.ppm").length()), stored.getProperty("SIZE"));
    assertEquals("", util.validatePPM());

    try (RandomAccessFile pack = new RandomAccessFile(new File(umDir, "SP_128500.ppm"), "rw")) {
      // read() returns the last byte and moves the pointer to the end, so the write appends that
      // byte with its lowest bit flipped. The pack grows by one byte.
      pack.seek(pack.length() - 1);
      pack.write(pack.read() ^ 1);
    }
    assertEquals("The checksum of the service pack SP_128500.ppm does not match: the file is damaged.", util.validatePPM());

    PPMPacks.write(umDir, "SP_128300.ppm", 128300, "Hotfix", 1000);
    util.storePPMProps(null, "SP_128300.ppm", true);
    assertEquals("MINOR", util.getStoredPPMProps().getProperty("PATCH_TYPE"));
    // Registering the older pack replaces the stored properties, so this validation judges build
    // 128300 against the running 128400.
    assertEquals("This server runs build 128400: the service pack of build 128300 is not newer and cannot be applied.", util.validatePPM());
  }
}
