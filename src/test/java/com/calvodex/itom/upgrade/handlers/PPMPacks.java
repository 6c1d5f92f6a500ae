package com.calvodex.itom.upgrade.handlers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Builds service packs (zips) the way the upgrade handlers read them. */
class PPMPacks {

  /** A pack of the build, whose inf.xml has a backup step of the build type for a central and a probe, and payloadSize random bytes. */
  static File write(File dir, String name, long build, String buildType, int payloadSize) throws Exception {
    dir.mkdirs();
    File pack = new File(dir, name);
    String step = "<preInstall class=\"com/me/opmanager/migration/UpgradeBackupHandler.class\"><property name=\"build.type\" value=\"" + buildType + "\"/></preInstall>";
    byte[] payload = new byte[payloadSize];
    // Seeded with the build, so one build always gives the same bytes; random bytes barely
    // compress, so the pack is a little over payloadSize.
    new Random(build).nextBytes(payload);
    try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(pack))) {
      entry(zip, "html/About.properties", ("BUILD_NUMBER=" + build + "\n").getBytes(StandardCharsets.UTF_8));
      // The same backup step under the CENTRAL and the BE context.
      entry(zip, "inf.xml", ("<inf patchVersion=\"" + build + "\"><context name=\"CENTRAL\">" + step + "</context><context name=\"BE\">" + step + "</context></inf>").getBytes(StandardCharsets.UTF_8));
      entry(zip, "lib/payload.bin", payload);
    }
    return pack;
  }

  private static void entry(ZipOutputStream zip, String name, byte[] data) throws Exception {
    zip.putNextEntry(new ZipEntry(name));
    zip.write(data);
    zip.closeEntry();
  }
}
