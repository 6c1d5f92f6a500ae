// Stand-in for the migration tool's FileDumpMigration: the whole database through a dump file.
// The plug-in that picks it also sets dump.db, so its skip handler leaves nothing out.
package com.zoho.postgres.migrate;

public class FileDumpMigration extends DumpMigration {
}
