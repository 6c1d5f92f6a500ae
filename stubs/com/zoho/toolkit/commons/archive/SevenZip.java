// Stand-in for the maker's 7-zip toolkit entry point: an archiver for a folder of 7-zip binaries and
// a builder for what to compress. The archiver hands the work on to commons-compress.
package com.zoho.toolkit.commons.archive;

import java.nio.file.Path;

public class SevenZip {

  public static SevenZipArchiver archiverBaseDir(Path archiverDir) {
    return new SevenZipArchiver(archiverDir);
  }

  public static SevenZipCompress.Builder compressBuilder() {
    return new SevenZipCompress.Builder();
  }
}
