// Stand-in for the migration tool's PGVersion: a PostgreSQL (major) version.
package com.zoho.postgres.migrate;

public class PGVersion {

  private final String version;

  public PGVersion(String version) {
    this.version = version;
  }

  public String version() {
    return version;
  }

  @Override
  public String toString() {
    return version;
  }
}
