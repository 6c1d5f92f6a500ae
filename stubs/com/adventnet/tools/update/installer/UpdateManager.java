// Stand-in for the maker's Update Manager, the installer that the upgrade service and the silent
// quick-fix installer run in a child JVM. A pack (.ppm) is a zip; its files are laid into the product
// home under their paths in the zip, but for its own inf.xml and build.properties, which describe it.
// Arguments as the callers pass them: -h <home>, and the pack either as -ppmPath <pack> or named by
// <home>/Patch/insdet.tmp (the pack then lies in Patch/);
// -u conf, -c (console mode) and -option i (install) are the only mode here. Prints "NN% Completed"
// per file laid, then "Service Pack installed successfully" and exits 0; a pack that cannot be read,
// holds no files or has a file outside the home is refused before anything is laid, with exit 1.
package com.adventnet.tools.update.installer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class UpdateManager {

  public static void main(String[] args) {
    String home = null;
    String ppmPath = null;
    for (int i = 0; i + 1 < args.length; i++) {
      if (args[i].equals("-h")) {
        home = args[++i];
      } else if (args[i].equals("-ppmPath")) {
        ppmPath = args[++i];
      }
    }
    try {
      if (home == null) {
        throw new IOException("No product home given (-h)");
      }
      File homeDir = new File(home).getCanonicalFile();
      File patchDir = new File(homeDir, "Patch");
      File pack = ppmPath != null ? new File(ppmPath)
          : new File(patchDir, Files.readString(new File(patchDir, "insdet.tmp").toPath()).trim());
      install(pack, homeDir);
      System.out.println("Service Pack installed successfully");
    } catch (Exception e) {
      System.out.println("Error occurred :: " + e);
      System.exit(1);
    }
  }

  private static void install(File pack, File home) throws IOException {
    System.out.println("Installing the service pack " + pack);
    try (ZipFile zip = new ZipFile(pack)) {
      List<ZipEntry> files = new ArrayList<>();
      for (ZipEntry entry : Collections.list(zip.entries())) {
        if (!entry.isDirectory() && !entry.getName().equals("inf.xml") && !entry.getName().equals("build.properties")) {
          if (!new File(home, entry.getName()).getCanonicalFile().toPath().startsWith(home.toPath())) {
            throw new IOException("The file " + entry.getName() + " of the pack is outside the product home");
          }
          files.add(entry);
        }
      }
      if (files.isEmpty()) {
        throw new IOException("The pack " + pack + " holds no files");
      }
      for (int i = 0; i < files.size(); i++) {
        File target = new File(home, files.get(i).getName());
        target.getParentFile().mkdirs();
        try (InputStream in = zip.getInputStream(files.get(i))) {
          Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        System.out.println(String.format("Updating files  %s %3d%% Completed", files.get(i).getName(), (i + 1) * 100 / files.size()));
      }
    }
  }
}
