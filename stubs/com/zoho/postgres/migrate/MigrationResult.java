// Stand-in for the migration tool's MigrationResult.
package com.zoho.postgres.migrate;

public enum MigrationResult {
  SUCCESS,
  FAILURE
}
