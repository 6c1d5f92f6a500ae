/*
 * Adds install and revert steps to the PostgreSQL post-processor, for the server directory that
 * UpdateManagerUtil reports. install() may switch the migration handler to FileDumpMigration for a
 * bundled database and then runs the parent install. If the parent returns 9 for an installed,
 * non-bundled database with the not-compatible flag set, install() re-runs the upgrade itself from
 * a PostgreSQL archive in the patch's PostInstall folder. revert() may first extract a patch
 * archive into lib/fix on PROBE servers, then runs the parent revert, records a FAILURE patch
 * entry and stops the database. Both methods pass state to other code through JVM system
 * properties that they set and clear.
 */
package com.zoho.postgres.migrate;

import com.adventnet.me.appmanager.CommonUtil;
import com.adventnet.me.opmanager.dbmanager.ITOMPostgresDBAdapter;
import com.adventnet.me.opmanager.operations.server.ppmaudit.PPMAuditUtil;
import com.adventnet.persistence.ConfigurationParser;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.UpdateManagerUtil;
import com.calvodex.itom.backup.VssBackupHandler;
import com.zoho.framework.utils.OSCheckUtil;
import com.zoho.postgres.PostgresPostProcessor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ITOMPostgresPostProcessor extends PostgresPostProcessor
{
	private static final Logger LOGGER = Logger.getLogger(ITOMPostgresPostProcessor.class.getName());
	/**
	 * Shared by every method here. install() always assigns it, but revert() assigns it only in
	 * PROBE context, so isBundledPgSQL() and unzip() must not run before one of those assignments.
	 */
	private static File serverHome = null;

	@Override
	public int install(final Properties properties)
	{
		// Assigned first because isBundledPgSQL() and revertInitPgsqltmpChanges() both build paths
		// from it.
		serverHome = new File(UpdateManagerUtil.getServerDir());

		boolean isFileDumpMigration = Boolean.getBoolean("file.dump.migration");
		LOGGER.log(Level.INFO, "ITOMPostgresPostProcessor.install() :: isFileDumpMigration :: {0}", isFileDumpMigration);
		// The handler switch needs all three conditions: the file.dump.migration system property,
		// a bundled database, and no AppManager installation. Otherwise the properties reach the
		// parent install unchanged.
		if (isFileDumpMigration && isBundledPgSQL() && !CommonUtil.isAppManagerInstalled())
		{
			LOGGER.log(Level.WARNING, "ITOMPostgresPostProcessor.install() :: Going to reset properties for FileDumpMigration before calling super.install()");
			properties.setProperty("bundled.db.migration.handler", "com.zoho.postgres.migrate.FileDumpMigration");
			LOGGER.log(Level.WARNING, "ITOMPostgresPostProcessor.install() :: Going to set dump type as DB to DB");
			System.setProperty("dump.db", "true");
		}

		// The retry count comes from the pg.directory.move.retry system property and falls back to
		// 75 when that is not set.
		properties.setProperty("move.retries", System.getProperty("pg.directory.move.retry", "75"));
		int status = super.install(properties);
		LOGGER.log(Level.INFO, "ITOMPostgresPostProcessor.install() :: status :: {0}", status);
		LOGGER.log(Level.INFO, "ITOMPostgresPostProcessor.install() :: installed.db.pg.migrate.not.compatible :: {0}", Boolean.getBoolean("installed.db.pg.migrate.not.compatible"));

		// The fallback runs only after the parent install returns 9 for a database that is not
		// bundled and only while installed.db.pg.migrate.not.compatible is true. A bundled
		// database with the same result goes straight on to cleanup with status 9.
		if (Boolean.getBoolean("installed.db.pg.migrate.not.compatible") && status == 9 && !isBundledPgSQL())
		{
			LOGGER.log(Level.WARNING, "ITOMPostgresPostProcessor.install() :: Going to retry migration for installed DB as the not compatible flag is set");
			try
			{
				LOGGER.log(Level.WARNING, "ITOMPostgresPostProcessor.install() :: disabling 'init.data.dir.installed.db' in recall flow");
				properties.setProperty("init.data.dir.installed.db", "false");

				// initialize is called with the init.data.dir.installed.db value just overridden
				// to false, so this second pass uses different settings from the parent install.
				MigrationConfig upgradeConfig = this.initialize(properties, 1);
				// is.installed.db.fallback is set only while the old version is computed and
				// recorded. The finally block clears it again if an exception skips the clear that
				// follows.
				System.setProperty("is.installed.db.fallback", "true");
				upgradeConfig.setOldVersion(new PGVersion(ITOMPostgresDBAdapter.getExpectedPGVersion()));
				MigrationStatus.getStatus().setOldVersion(upgradeConfig.getOldVersion());
				System.clearProperty("is.installed.db.fallback");
				upgradeConfig.setNewVersion(new PGVersion(ITOMPostgresDBAdapter.getPGPatchVersion()));
				MigrationStatus.getStatus().setNewVersion(upgradeConfig.getNewVersion());
				LOGGER.log(Level.WARNING, "ITOMPostgresPostProcessor.install() :: OldVersion :: {0}, NewVersion :: {1}", new Object[]{upgradeConfig.getOldVersion().version(), upgradeConfig.getNewVersion().version()});
				// Versions are compared as strings, so the upgrade is skipped when the expected
				// version and the patch version produce identical text.
				if (!upgradeConfig.getOldVersion().version().equals(upgradeConfig.getNewVersion().version()))
				{
					Path backUpDir = Paths.get(serverHome.getAbsolutePath(), "Patch", properties.getProperty("patchversion"), properties.getProperty("context"), "PostInstall");
					// The archive file name comes from getNameOfZipFile(), for example
					// Patch/<patchversion>/<context>/PostInstall/pgsql_patch/pgsql_64_win.7z on
					// 64-bit Windows.
					Path zipFilePath = Paths.get(backUpDir.toString(), "pgsql_patch", this.getNameOfZipFile());
					if (!zipFilePath.toFile().exists())
					{
						// If the .7z file is missing, the same name ending in .zip is used. That
						// fallback path is not checked for existence before it is extracted.
						zipFilePath = Paths.get(zipFilePath.toString().replace(".7z", ".zip"));
					}
					LOGGER.log(Level.WARNING, "ITOMPostgresPostProcessor.install() :: Extracting the given PostgreSQL Archive file");
					upgradeConfig.getArchiver().unzip(zipFilePath.toFile().getAbsolutePath(), Paths.get(backUpDir.toFile().getAbsolutePath(), "pg_migrate").toFile().getAbsolutePath());

					MigrationResult migrationResult = upgradeConfig.getMigrationHandler().upgrade(upgradeConfig);
					LOGGER.log(Level.WARNING, "ITOMPostgresPostProcessor.install() :: migrationResult for retry migration for installed DB :: {0}", migrationResult);
				}
				else
				{
					LOGGER.log(Level.SEVERE, "ITOMPostgresPostProcessor.install() :: Skipping retry migration for installed DB as old and new version seems to be same");
				}
			}
			catch (Exception e)
			{
				LOGGER.log(Level.SEVERE, "ITOMPostgresPostProcessor.install() :: Exception occurred while trying to retry migration for installed DB ", e);
			}
			finally
			{
				LOGGER.log(Level.INFO, "ITOMPostgresPostProcessor.install() :: Clearing is.installed.db.fallback system props");
				System.clearProperty("is.installed.db.fallback");
			}
			// The status is set to 1 whether the retried upgrade ran, was skipped because the
			// versions matched, or threw an exception.
			status = 1;
		}

		// Runs on every install outcome, after the parent install and any retry.
		this.revertInitPgsqltmpChanges();

		LOGGER.log(Level.INFO, "ITOMPostgresPostProcessor.install() :: pg.migration.applicable :: {0}", Boolean.getBoolean("pg.migration.applicable"));
		LOGGER.log(Level.INFO, "ITOMPostgresPostProcessor.install() :: returning status :: {0}", status);

		// Any status other than 1 sets pg.migration.install.failure. Status 1 clears
		// pg.migration.patch.id instead.
		if (status != 1)
		{
			LOGGER.log(Level.INFO, "ITOMPostgresPostProcessor.install() :: Setting flag for InstalledPatchDetails update");
			System.setProperty("pg.migration.install.failure", "true");
		}
		else
		{
			LOGGER.log(Level.INFO, "ITOMPostgresPostProcessor.install() :: clearing 'pg.migration.patch.id' props");
			System.clearProperty("pg.migration.patch.id");
		}
		return status;
	}

	@Override
	public int revert(final Properties properties)
	{
		final String context = properties.getProperty("context");
		LOGGER.log(Level.INFO, "ITOMPostgresPostProcessor.revert() :: context :: {0}", context);

		// Only the PROBE context reads the ee_comm_disable_patch_12_7_zip archive. The parent
		// revert and the steps after it run in every context.
		if (properties.getProperty("context").equals("PROBE"))
		{
			LOGGER.log(Level.INFO, "ITOMPostgresPostProcessor.revert() :: Current server is PROBE context, hence going to make ee communication disable changes");
			serverHome = new File(UpdateManagerUtil.getServerDir());
			File eeCommDisablePatchFile = new File(serverHome.getAbsolutePath() + File.separator + "Patch" + File.separator + properties.getProperty("patchversion") + File.separator + properties.getProperty("context") + File.separator + "PostInstall" + File.separator + "ee_comm_disable_patch_12_7_zip");
			LOGGER.log(Level.INFO, "ITOMPostgresPostProcessor.revert() :: ee_comm_disable_patch_12_7_zip path :: {0}, exists :: {1}", new Object[]{eeCommDisablePatchFile.getAbsolutePath(), eeCommDisablePatchFile.exists()});
			// The archive is extracted only when it exists and the database is bundled.
			// isBundledPgSQL() can read its configuration because serverHome was assigned just
			// above.
			if (eeCommDisablePatchFile.exists() && this.isBundledPgSQL())
			{
				LOGGER.log(Level.INFO, "ITOMPostgresPostProcessor.revert() :: Performing ee communication disable changes");
				this.unzip(eeCommDisablePatchFile);
				LOGGER.log(Level.INFO, "ITOMPostgresPostProcessor.revert() :: ee communication disable changes completed");
			}
		}
		else
		{
			LOGGER.log(Level.INFO, "ITOMPostgresPostProcessor.revert() :: Current server is not PROBE context, hence not going to make ee communication disable changes");
		}
		// The parent revert runs before the patch entry is recorded. Its status is what this
		// method returns unless stopping the database fails or the backup listener replaces it.
		int status = super.revert(properties);
		try
		{
			LOGGER.log(Level.INFO, "ITOMPostgresPostProcessor.revert() :: Going to set 'isPGPostProcessorRevert' props");
			System.setProperty("isPGPostProcessorRevert", "true");

			LOGGER.log(Level.INFO, "ITOMPostgresPostProcessor.revert() :: Initializing properties");
			// The properties and the revert initialization must be set up before PPMAuditUtil can
			// write the FAILURE entry. An exception in any of these steps is only logged and does
			// not change the status.
			UpdateManagerUtil.init(properties);

			LOGGER.log(Level.INFO, "ITOMPostgresPostProcessor.revert() :: Initializing mickey");
			UpdateManagerUtil.initializeForRevert(properties);

			LOGGER.log(Level.INFO, "ITOMPostgresPostProcessor.revert() :: Initializing mickey completed");

			LOGGER.log(Level.INFO, "ITOMPostgresPostProcessor.revert() :: Going to update Failure status in InstalledPatchDetails.");
			PPMAuditUtil.getInstance().updatePatchEntry("FAILURE");
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "ITOMPostgresPostProcessor.revert() :: Exception while updating Failure status in InstalledPatchDetails.", e);
		}
		finally
		{
			try
			{
				LOGGER.log(Level.INFO, "ITOMPostgresPostProcessor.revert() :: Going to stop DB");
				// The database is stopped even when recording the patch entry failed. A failure to
				// stop turns the status into 9.
				PersistenceInitializer.stopDB();
			}
			catch (Exception e)
			{
				LOGGER.log(Level.SEVERE, "ITOMPostgresPostProcessor.revert() :: Exception occurred while trying to stop DB ", e);
				status = 9;
			}

			LOGGER.log(Level.INFO, "ITOMPostgresPostProcessor.revert() :: Clearing 'isPGPostProcessorRevert' props");
			System.clearProperty("isPGPostProcessorRevert");
		}
		LOGGER.log(Level.INFO, "ITOMPostgresPostProcessor.revert() :: clearing 'pg.migration.install.failure' props");
		System.clearProperty("pg.migration.install.failure");
		LOGGER.log(Level.INFO, "ITOMPostgresPostProcessor.revert() :: clearing 'pg.migration.patch.id' props");
		System.clearProperty("pg.migration.patch.id");
		// The final status is whatever the backup handler's revert listener returns for the status
		// worked out so far.
		status = VssBackupHandler.getInstance().upgradeRevertListener(status, ITOMPostgresPostProcessor.class.getName());
		return status;
	}

	/**
	 * Reads conf/Persistence/persistence-configurations.xml under serverHome. Returns true only
	 * when DBName equals postgres, ignoring case, and StartDBServer parses as true. Any exception,
	 * including a missing file or value, is logged and gives false.
	 */
	private boolean isBundledPgSQL()
	{
		boolean isBundledPgSQL = false;
		try
		{
			final Path confFilePath = Paths.get(serverHome.getPath(), "conf", "Persistence", "persistence-configurations.xml");
			ConfigurationParser cp = new ConfigurationParser(confFilePath.toString());
			String dbName = cp.getConfigurationValue("DBName");
			boolean startDBServer = Boolean.parseBoolean(cp.getConfigurationValue("StartDBServer"));
			if (dbName.equalsIgnoreCase("postgres") && startDBServer)
			{
				isBundledPgSQL = true;
			}
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "ITOMPostgresPostProcessor.isBundledPgSQL() :: Exception occurred while trying to check isBundledPgSQL ", e);
		}

		LOGGER.log(Level.INFO, "ITOMPostgresPostProcessor.isBundledPgSQL() :: isBundledPgSQL :: {0}", isBundledPgSQL);

		return isBundledPgSQL;
	}

	private void unzip(File zipFile)
	{
		// Entries are extracted under <serverHome>/lib/fix.
		String outputFolder = serverHome.getAbsolutePath() + File.separator + "lib" + File.separator + "fix";
		File folder = new File(outputFolder);
		// mkdir creates only the last directory level, so the lib directory must already exist.
		if (!folder.exists())
		{
			folder.mkdir();
		}

		FileInputStream is = null;
		ZipInputStream zis = null;

		try
		{
			is = new FileInputStream(zipFile);
			zis = new ZipInputStream(is);
			final String canonicalDestDirPath = folder.getCanonicalPath();
			byte[] buffer = new byte[1024];
			ZipEntry ze;
			while ((ze = zis.getNextEntry()) != null)
			{
				String fileName = ze.getName();
				String newFilePath = outputFolder + File.separator + fileName;
				LOGGER.log(Level.INFO, "ITOMPostgresPostProcessor.unzip() :: file unzip :: {0}", newFilePath);

				// Canonical paths resolve ".." segments, so an entry such as ../x.jar becomes a
				// path outside lib/fix and fails the prefix check below.
				final String canonicalDestFilePath = new File(newFilePath).getCanonicalPath();

				// Reject entries that would be written outside the target folder
				if (!canonicalDestFilePath.startsWith(canonicalDestDirPath + File.separator))
				{
					// The exception is caught below and only logged. Extraction stops at that
					// entry, but entries already written stay in place.
					throw new Exception("Entry is outside of the target directory :: " + fileName);
				}

				if (ze.isDirectory())
				{
					new File(canonicalDestFilePath).mkdirs();
				}
				else
				{
					// Parent directories are created because a file entry can come before any
					// directory entry for its folder.
					new File(canonicalDestFilePath).getParentFile().mkdirs();
					try (FileOutputStream fos = new FileOutputStream(canonicalDestFilePath))
					{
						int len;
						// zis.read returns the data of the current entry only and signals its end,
						// which lets the loop move on to the next entry.
						while ((len = zis.read(buffer)) > 0)
						{
							fos.write(buffer, 0, len);
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "ITOMPostgresPostProcessor.unzip() :: Exception occurred while trying to unzip ", e);
		}
		finally
		{
			try
			{
				if (zis != null)
				{
					// Both close steps are wrapped in try/catch so that a failure during cleanup
					// is logged rather than thrown out of unzip().
					zis.closeEntry();
					zis.close();
				}
			}
			catch (Exception e)
			{
				LOGGER.log(Level.SEVERE, "ITOMPostgresPostProcessor.unzip() :: Exception occurred while trying to close ZipInputStream ", e);
			}

			try
			{
				if (is != null)
				{
					is.close();
				}
			}
			catch (Exception e)
			{
				LOGGER.log(Level.SEVERE, "ITOMPostgresPostProcessor.unzip() :: Exception occurred while trying to close FileInputStream ", e);
			}
		}
	}

	private String getNameOfZipFile()
	{
		String architecture = System.getProperty("sun.arch.data.model");
		String osName = System.getProperty("os.name").trim().toLowerCase(Locale.ENGLISH);
		// Windows gives "win", any other OS name containing "linux" gives "lin", and everything
		// else gives "mac".
		String os = OSCheckUtil.isWindows() ? "win" : osName.contains("linux") ? "lin" : "mac";
		String bit = architecture.equals("64") ? "64" : "32";
		// The bitness is left out only for mac. For example, 64 on Linux gives pgsql_64_lin.7z, 32
		// on Windows gives pgsql_32_win.7z, and a mac gives pgsql_mac.7z.
		String zipFileName = "pgsql_" + (!os.equalsIgnoreCase("mac") ? bit + "_" : "") + os + ".7z";
		LOGGER.log(Level.INFO, "ITOMPostgresPostProcessor.getNameOfZipFile() :: Returning zipFileName ::: {0}", zipFileName);
		return zipFileName;
	}

	private void revertInitPgsqltmpChanges()
	{
		String newInitPgsqlPath = serverHome.getPath() + File.separator + "bin" + File.separator + "initPgsql.bat";
		String oldInitPgsqlPath = serverHome.getPath() + File.separator + "bin" + File.separator + "initPgsql_tmp_per_bkp.bat";
		boolean isInitBkpExists = new File(oldInitPgsqlPath).exists();
		LOGGER.log(Level.INFO, "ITOMPostgresPostProcessor.revertInitPgsqltmpChanges() :: isInitBkpExists :: {0}", isInitBkpExists);
		// When the backup initPgsql_tmp_per_bkp.bat exists, it is moved over initPgsql.bat,
		// replacing it and removing the backup. A failed move is only logged.
		if (isInitBkpExists)
		{
			try
			{
				LOGGER.log(Level.INFO, "ITOMPostgresPostProcessor.revertInitPgsqltmpChanges() :: Going revoke the pgsql\\tmp folder permission changes in initPgsql.bat");
				Files.move(Paths.get(oldInitPgsqlPath), Paths.get(newInitPgsqlPath), StandardCopyOption.REPLACE_EXISTING);
				LOGGER.log(Level.INFO, "ITOMPostgresPostProcessor.revertInitPgsqltmpChanges() :: Successfully revoked the pgsql\\tmp folder permission changes in initPgsql.bat");
			}
			catch (Exception e)
			{
				LOGGER.log(Level.SEVERE, "ITOMPostgresPostProcessor.revertInitPgsqltmpChanges() :: Exception occurred while revoking the pgsql\\tmp folder permission changes in initPgsql.bat", e);
			}
		}
		else
		{
			LOGGER.log(Level.INFO, "ITOMPostgresPostProcessor.revertInitPgsqltmpChanges() :: Not going revoke the pgsql\\tmp folder permission changes in initPgsql.bat since isInitBkpExists is false");
		}

	}
}
