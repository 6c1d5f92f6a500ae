/*
 * Makes the dump-based migration also carry cstore_fdw extension files into the new PostgreSQL
 * home. The parent class does its own preparation first, and then the bundled extension
 * directories are copied in, but only when the new home's extension config preloads that library.
 */
package com.calvodex.itom.postgres.migrate;

import com.zoho.postgres.migrate.DumpMigration;
import com.zoho.postgres.migrate.MigrationConfig;
import com.zoho.postgres.migrate.MigrationStatus;

import java.util.logging.Level;

public class BundledDBMigrationHandler extends DumpMigration {

    private static final java.util.logging.Logger LOGGER = java.util.logging.Logger.getLogger(BundledDBMigrationHandler.class.getName());

    @Override
    public void preInvokeMigration(MigrationConfig cfg) throws Exception {
        LOGGER.log(Level.INFO, "BundledDBMigrationHandler.preInvokeMigration() :: Invoking super");
        // The parent preparation runs before the copy. The copy target is read afterwards from the
        // shared MigrationStatus singleton.
        super.preInvokeMigration(cfg);
        LOGGER.log(Level.INFO, "BundledDBMigrationHandler.preInvokeMigration() :: CStore related extensions movement starts for new PG home");
        String newPgPath = MigrationStatus.getStatus().getNewDBExtractedLocation().getAbsolutePath();

        PGMigrateUtil.getInstance().copyCStoreFiles(cfg.getServerHome(), newPgPath);
        LOGGER.log(Level.INFO, "BundledDBMigrationHandler.preInvokeMigration() :: CStore related extensions movement ends for new PG home");
    }
}
