// Stand-in for the migration tool's archiver: extracts a .zip or .7z archive into a folder,
// refusing entries that would land outside it.
package com.zoho.postgres.migrate;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;

public class Archiver {

  public void unzip(String archive, String destDir) throws IOException {
    File dest = new File(destDir);
    if (archive.endsWith(".7z")) {
      try (SevenZFile sevenZ = SevenZFile.builder().setFile(archive).get()) {
        for (SevenZArchiveEntry e = sevenZ.getNextEntry(); e != null; e = sevenZ.getNextEntry()) {
          extract(dest, e.getName(), e.isDirectory(), sevenZ.getInputStream(e));
        }
      }
    } else {
      try (ZipInputStream zip = new ZipInputStream(new FileInputStream(archive))) {
        for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
          extract(dest, e.getName(), e.isDirectory(), zip);
        }
      }
    }
  }

  private void extract(File dest, String name, boolean isDirectory, InputStream in) throws IOException {
    File file = new File(dest, name);
    if (!file.getCanonicalPath().startsWith(dest.getCanonicalPath() + File.separator)) {
      throw new IOException("Entry is outside of the target directory :: " + name);
    }
    if (isDirectory) {
      Files.createDirectories(file.toPath());
    } else {
      Files.createDirectories(file.getParentFile().toPath());
      Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
  }
}
