// Stand-in for the maker's 7-zip archiver, which runs the 7-zip binary of its folder: here the
// machine's 7z (p7zip) writes the 7z archive, encrypted with the password when one is given
// (names included, -mhe).
package com.zoho.toolkit.commons.archive;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public class SevenZipArchiver {

  SevenZipArchiver(Path archiverDir) {
  }

  public void compress(SevenZipCompress compress) throws IOException {
    Path base = compress.baseDirectory.toAbsolutePath();
    // ENTIRE: every entry sits under the base folder's own name, so 7z runs from its parent
    Path dir = compress.baseDirInclusion == BaseDirInclusion.ENTIRE ? base.getParent() : base;
    List<String> command = new ArrayList<>(List.of("7z", "a", "-t7z", "-y", compress.archiveFile.toAbsolutePath().toString()));
    if (compress.password != null) {
      command.add("-p" + new String(compress.password));
      command.add("-mhe=on");
    }
    for (String entry : compress.entries) {
      command.add(dir.relativize(base.resolve(entry)).toString());
    }
    Process process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
    String output = new String(process.getInputStream().readAllBytes());
    try {
      if (process.waitFor() != 0) {
        throw new IOException("7z could not write " + compress.archiveFile + " :: " + output);
      }
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new IOException(e);
    }
  }
}
