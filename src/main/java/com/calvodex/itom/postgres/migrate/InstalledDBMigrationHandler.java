/*
 * Makes the installed-database migration copy cstore_fdw extension files into the newly extracted
 * PostgreSQL home. It first lets the parent class prepare, then copies the bundled extension
 * directories, but only when the new home's extension config preloads that library.
 */
package com.calvodex.itom.postgres.migrate;

import com.zoho.postgres.migrate.InstalledDBMigration;
import com.zoho.postgres.migrate.MigrationConfig;
import com.zoho.postgres.migrate.MigrationStatus;

import java.util.logging.Level;

public class InstalledDBMigrationHandler extends InstalledDBMigration {

    private static final java.util.logging.Logger LOGGER = java.util.logging.Logger.getLogger(InstalledDBMigrationHandler.class.getName());

    @Override
    public void preInvokeMigration(MigrationConfig cfg) throws Exception {
        LOGGER.log(Level.INFO, "InstalledDBMigrationHandler.preInvokeMigration() :: Invoking super");
        // The parent runs first; only after it returns is the new home's path taken from the
        // shared MigrationStatus singleton.
        super.preInvokeMigration(cfg);
        LOGGER.log(Level.INFO, "InstalledDBMigrationHandler.preInvokeMigration() :: CStore related extensions movement starts for new PG home");
        String newPgPath = MigrationStatus.getStatus().getNewDBExtractedLocation().getAbsolutePath();

        PGMigrateUtil.getInstance().copyCStoreFiles(cfg.getServerHome(), newPgPath);
        LOGGER.log(Level.INFO, "InstalledDBMigrationHandler.preInvokeMigration() :: CStore related extensions movement ends for new PG home");
    }
}
