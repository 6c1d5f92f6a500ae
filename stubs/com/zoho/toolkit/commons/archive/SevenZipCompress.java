// Stand-in for the maker's 7-zip toolkit: what to compress (archive file, base folder, the files to
// include, password), built by its Builder.
package com.zoho.toolkit.commons.archive;

import java.nio.file.Path;
import java.util.List;

public class SevenZipCompress {

  final Path archiveFile;
  final Path baseDirectory;
  final List<String> entries;
  final char[] password;
  final BaseDirInclusion baseDirInclusion;

  private SevenZipCompress(Builder builder) {
    archiveFile = builder.archiveFile;
    baseDirectory = builder.baseDirectory;
    entries = builder.entries;
    password = builder.password;
    baseDirInclusion = builder.baseDirInclusion;
  }

  public static class Builder {
    private Path archiveFile;
    private Path baseDirectory;
    private List<String> entries;
    private char[] password;
    private BaseDirInclusion baseDirInclusion;
    private boolean validateExtension = true;

    public Builder archiveFile(Path archiveFile) {
      this.archiveFile = archiveFile;
      return this;
    }

    public Builder baseDirectory(Path baseDirectory) {
      this.baseDirectory = baseDirectory;
      return this;
    }

    public Builder entriesToInclude(List<String> entries) {
      this.entries = entries;
      return this;
    }

    public Builder validateExtension(boolean validateExtension) {
      this.validateExtension = validateExtension;
      return this;
    }

    public Builder password(char[] password) {
      this.password = password;
      return this;
    }

    public Builder baseDirInclusion(BaseDirInclusion baseDirInclusion) {
      this.baseDirInclusion = baseDirInclusion;
      return this;
    }

    public SevenZipCompress build() {
      if (validateExtension && !archiveFile.toString().endsWith(".7z")) {
        throw new IllegalArgumentException("Not a 7z archive name: " + archiveFile);
      }
      return new SevenZipCompress(this);
    }
  }
}
