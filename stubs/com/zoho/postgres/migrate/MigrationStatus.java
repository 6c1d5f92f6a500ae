// Stand-in for the migration tool's MigrationStatus: where the running migration stands.
package com.zoho.postgres.migrate;

import java.io.File;

public class MigrationStatus {

  private static final MigrationStatus STATUS = new MigrationStatus();
  private File newDBExtractedLocation = null;
  private PGVersion oldVersion = null;
  private PGVersion newVersion = null;

  public static MigrationStatus getStatus() {
    return STATUS;
  }

  public File getNewDBExtractedLocation() {
    return newDBExtractedLocation;
  }

  public void setNewDBExtractedLocation(File newDBExtractedLocation) {
    this.newDBExtractedLocation = newDBExtractedLocation;
  }

  public void setOldVersion(PGVersion oldVersion) {
    this.oldVersion = oldVersion;
  }

  public void setNewVersion(PGVersion newVersion) {
    this.newVersion = newVersion;
  }
}
