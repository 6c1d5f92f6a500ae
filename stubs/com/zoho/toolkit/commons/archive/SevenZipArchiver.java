// Stand-in for the maker's 7-zip archiver, which runs the 7-zip binary of its folder: here
// commons-compress writes the 7z archive. commons-compress cannot encrypt, so the archive is
// written without the password.
package com.zoho.toolkit.commons.archive;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile;

public class SevenZipArchiver {

  SevenZipArchiver(Path archiverDir) {
  }

  public void compress(SevenZipCompress compress) throws IOException {
    try (SevenZOutputFile out = new SevenZOutputFile(compress.archiveFile.toFile())) {
      for (String entry : compress.entries) {
        File file = compress.baseDirectory.resolve(entry).toFile();
        String name = compress.baseDirectory.relativize(file.toPath()).toString();
        if (compress.baseDirInclusion == BaseDirInclusion.ENTIRE) {
          name = compress.baseDirectory.getFileName() + "/" + name;
        }
        SevenZArchiveEntry archiveEntry = out.createArchiveEntry(file, name);
        out.putArchiveEntry(archiveEntry);
        out.write(file.toPath());
        out.closeArchiveEntry();
      }
    }
  }
}
