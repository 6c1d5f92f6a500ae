package com.calvodex.itom.healthchecker.dbanalyzer;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.persistence.PersistenceInitializer;
import com.calvodex.ChildJvm;
import com.calvodex.TestHome;
import com.zoho.dddiff.DataDictionaryDiff;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The analyzer's jobs beyond tables and columns, each on a database drifted from the DBAJobs module's dictionary. */
class DBAnalyzerJobsTest {

  private static final String DB = TestHome.db("dbanalyzerjobstest");
  /**
   * Shared by every test; the per-test set-up below clears what each run leaves in it.
   */
  private static final File HOME = home();

  private static File home() {
    try {
      File home = TestHome.copy();
      System.setProperty("server.home", home.getPath());
      Files.createDirectories(home.toPath().resolve("conf/DBAJobs"));
      // JobParent has a primary key, NAME unique and DESCR indexed; JobChild has a cascading
      // foreign key PID to JobParent.ID, TAG unique, PID and CODE indexed, and CODE defaults to
      // "none".
      Files.writeString(home.toPath().resolve("conf/DBAJobs/data-dictionary.xml"), "<data-dictionary name=\"DBAJobs\">\n"
          + "<table name=\"JobParent\"><column name=\"ID\" type=\"BIGINT\" nullable=\"false\"/><column name=\"NAME\" type=\"CHAR\" size=\"50\" nullable=\"false\"/>"
          + "<column name=\"DESCR\" type=\"CHAR\" size=\"100\"/><primary-key name=\"JobParent_PK\" columns=\"ID\"/>"
          + "<unique-key name=\"JobParent_UK1\" columns=\"NAME\"/><index name=\"JobParent_IDX1\" columns=\"DESCR\"/></table>\n"
          + "<table name=\"JobChild\"><column name=\"ID\" type=\"BIGINT\" nullable=\"false\"/><column name=\"PID\" type=\"BIGINT\"/>"
          + "<column name=\"CODE\" type=\"CHAR\" size=\"20\" nullable=\"false\" default=\"none\"/><column name=\"TAG\" type=\"CHAR\" size=\"20\"/>"
          + "<primary-key name=\"JobChild_PK\" columns=\"ID\"/><foreign-key name=\"JobChild_FK1\" master=\"JobParent\" columns=\"PID\" master-columns=\"ID\" on-delete=\"cascade\"/>"
          + "<unique-key name=\"JobChild_UK1\" columns=\"TAG\"/><index name=\"JobChild_IDX1\" columns=\"PID\"/><index name=\"JobChild_IDX2\" columns=\"CODE\"/></table>\n"
          + "</data-dictionary>\n");
      return home;
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  /** A database made by persistence's start, holding two parents and a child of the first. */
  @BeforeEach
  void database() throws Exception {
    TestHome.database(HOME, DB);
    PersistenceInitializer.initialize(HOME + "/conf");
    PersistenceInitializer.stopDB();
    // Child 1 refers to parent 1, so the foreign key holds before any test drifts it.
    sql("INSERT INTO JobParent VALUES (1, 'a', 'x'), (2, 'b', 'y')", "INSERT INTO JobChild VALUES (1, 1, 'c1', 't1')");
    // Clearing logs and backups lets report() find exactly one report and lets the backup test see
    // a single Patch/DBAnalyzer directory.
    FileUtils.deleteDirectory(new File(HOME, "logs"));
    FileUtils.deleteDirectory(new File(HOME, "Patch/DBAnalyzer"));
    // Present but empty, so no table is whitelisted unless a test writes its own entries.
    Files.writeString(HOME.toPath().resolve("conf/dbatask.properties"), "");
  }

  @AfterAll
  static void dropDatabase() throws Exception {
    TestHome.dropDatabase(DB);
  }

  /** Without conf/dbatask.properties the scheduler's set-up fails: invokeScheduler logs it and schedules nothing. */
  @Test
  void schedulerNotSetUpWithoutTaskProperties() throws Exception {
    Files.delete(HOME.toPath().resolve("conf/dbatask.properties"));
    Properties props = new Properties();
    props.put("DBAType", DBAConstants.DBAType.SCHEDULER);
    // Only the absence of an exception is asserted; the missing file must not escape
    // invokeScheduler.
    assertDoesNotThrow(() -> new DBAStarter(DBAConstants.DBAType.SCHEDULER).invokeScheduler(props));
  }

  /** Keys and indexes dropped, added or changed in the database and in TD are reported and put back as the dictionary has them. */
  @Test
  void keysAndIndexes() throws Exception {
    // In the database, FK1 and the child's UK1 are dropped, a foreign key on the wrong column is
    // added, UK1 is widened to two columns, an extra unique key and index are added, and IDX2 is
    // rebuilt on two columns. In TD, IDX1's row is deleted and FK1's ON_DELETE is changed.
    sql("ALTER TABLE JobChild DROP CONSTRAINT JobChild_FK1, DROP CONSTRAINT JobChild_UK1, ADD CONSTRAINT JobChild_FKX FOREIGN KEY (ID) REFERENCES JobParent (ID)",
        "ALTER TABLE JobParent DROP CONSTRAINT JobParent_UK1, ADD CONSTRAINT JobParent_UK1 UNIQUE (NAME, DESCR), ADD CONSTRAINT JobParent_UKX UNIQUE (ID, NAME)",
        "DROP INDEX JobChild_IDX1", "DROP INDEX JobChild_IDX2", "CREATE INDEX JobChild_IDX2 ON JobChild (CODE, TAG)", "CREATE INDEX JobParent_IDXX ON JobParent (NAME)",
        "DELETE FROM ConstraintDefinition WHERE CONSTRAINT_NAME = 'JobParent_IDX1'", "UPDATE ConstraintDefinition SET ON_DELETE = 0 WHERE CONSTRAINT_NAME = 'JobChild_FK1'");
    String report = run("1\n");
    for (String issue : List.of("FK_MISSING_IN_DB [ 42 ]", "FK_EXCESS_IN_DB [ 46 ]", "FK_MISMATCH_IN_TD [ 43 ]", "UK_MISSING [ 61 ]", "UK_MISMATCH_IN_DB [ 63 ]",
        "UK_EXCESS_IN_DB [ 65 ]", "INDEX_MISSING_IN_DB [ 102 ]", "INDEX_MISMATCH_IN_DB [ 104 ]", "INDEX_EXCESS_IN_DB [ 106 ]", "INDEX_MISSING_IN_TD [ 101 ]")) {
      assertTrue(report.contains(issue), issue + "\n" + report);
    }
    // Check constraints are excluded, so only key constraints are compared: the extra keys are
    // gone, UK1 is back on NAME alone, and FK1 points at jobparent again.
    assertEquals("[jobchild_fk1 f jobparent:pid, jobchild_pk p :id, jobchild_uk1 u :tag, jobparent_pk p :id, jobparent_uk1 u :name]", query(
        "SELECT lower(conname) || ' ' || contype::text || ' ' || CASE WHEN confrelid = 0 THEN '' ELSE lower(confrelid::regclass::text) END || ':' || (SELECT string_agg(attname, ',') FROM pg_attribute "
        + "WHERE attrelid = conrelid AND attnum = ANY(conkey)) FROM pg_constraint WHERE conrelid IN ('jobparent'::regclass, 'jobchild'::regclass) AND contype <> 'c' ORDER BY 1"));
    // Names ending _pk or _uk1 are filtered out, which leaves the plain indexes: IDXX is gone and
    // IDX2 covers CODE alone.
    assertEquals("[jobchild_idx1 (pid), jobchild_idx2 (code), jobparent_idx1 (descr)]", query("SELECT indexname || ' ' || substring(indexdef from '\\(.*\\)') FROM pg_indexes "
        + "WHERE tablename IN ('jobparent', 'jobchild') AND indexname NOT LIKE '%_pk' AND indexname NOT LIKE '%_uk1' ORDER BY 1"));
    // TD has IDX1's row back and FK1's ON_DELETE back at 1.
    assertEquals("[JobChild_FK1 FK 1, JobChild_IDX1 INDEX, JobChild_IDX2 INDEX, JobChild_PK PK, JobChild_UK1 UK, JobParent_IDX1 INDEX, JobParent_PK PK, JobParent_UK1 UK]",
        query("SELECT CONSTRAINT_NAME || ' ' || CONSTRAINT_TYPE || CASE WHEN CONSTRAINT_TYPE = 'FK' THEN ' ' || ON_DELETE ELSE '' END FROM ConstraintDefinition d JOIN TableDetails t ON t.TABLE_ID = d.TABLE_ID "
        + "WHERE t.TABLE_NAME IN ('JobParent', 'JobChild') ORDER BY 1"));
  }

  /**
   * A DatabaseSchema.conf table, with a column of precision and scale, a unique key over two columns and a foreign key
   * in lower case, is compared with the database: the column of another type is altered, the foreign key kept, and an
   * action that fails there does not stop the other tables' fixes.
   */
  @Test
  void schemaTableComparedAndFixed() throws Exception {
    Path schema = HOME.toPath().resolve("conf/DatabaseSchema.conf");
    String original = Files.readString(schema);
    // The conf file declares AMOUNT as DECIMAL(10,2) and a two-column unique key that the database
    // table lacks. It is restored in the finally block because later tests read the same home.
    Files.writeString(schema, "BeginCreateSchema\nCREATE TABLE SchemaT ( ID BIGINT NOT NULL, AMOUNT DECIMAL(10,2), NAME VARCHAR(50), CONSTRAINT SchemaT_UK1 UNIQUE (ID, NAME),\n"
        + "constraint SchemaT_FK1 foreign key (ID) references JobParent(ID), PRIMARY KEY (ID) )\nEndCreateSchema\n");
    // AMOUNT is created as INTEGER, and JobChild_IDX1 is dropped so that another table also has a
    // fix to apply.
    sql("CREATE TABLE SchemaT (ID BIGINT PRIMARY KEY, AMOUNT INTEGER, NAME VARCHAR(50), CONSTRAINT SchemaT_FK1 FOREIGN KEY (ID) REFERENCES JobParent (ID))", "DROP INDEX JobChild_IDX1");
    try {
      String report = run("1\n");
      assertTrue(report.contains("UK_MISSING [ 61 ]") && report.contains("COLUMN_DATA_TYPE_MISMATCH_IN_DB [ 26 ]"), report);
    } finally {
      Files.writeString(schema, original);
    }
    // The type mismatch is fixed by altering the column in place to numeric(10,2).
    assertEquals("[numeric(10,2)]", query("SELECT format_type(atttypid, atttypmod) FROM pg_attribute WHERE attrelid = 'schemat'::regclass AND attname = 'amount'"));
    assertEquals("[schemat_fk1]", query("SELECT conname FROM pg_constraint WHERE contype = 'f' AND conrelid = 'schemat'::regclass"));
    assertEquals("[jobchild_idx1]", query("SELECT indexname FROM pg_indexes WHERE indexname = 'jobchild_idx1'"));
  }

  /**
   * Duplicates under a unique key, orphans under a foreign key and NULLs in NOT NULL columns are reported; the whitelisted
   * tables are backed up, then cleaned (a NULL without a default value stays); the backups end in a 7z that opens with the
   * password stored in UpgradeBackupDetails only, beside the audit files.
   */
  @Test
  void rowsBackedUpAndCleaned() throws Exception {
    // The keys and NOT NULLs are dropped so that bad rows can go in: NAME 'a' twice (IDs 1 and 3),
    // a NULL NAME (ID 4), child 2 with missing parent 9, and child 3 with a NULL CODE.
    sql("ALTER TABLE JobParent DROP CONSTRAINT JobParent_UK1, ALTER COLUMN NAME DROP NOT NULL", "ALTER TABLE JobChild DROP CONSTRAINT JobChild_FK1, ALTER COLUMN CODE DROP NOT NULL",
        "INSERT INTO JobParent VALUES (3, 'a', 'z'), (4, NULL, 'w')", "INSERT INTO JobChild VALUES (2, 9, 'c2', 't2'), (3, 1, NULL, 't3')");
    // Duplicate removal is whitelisted for JobParent only, and NULL-row cleanup for both tables.
    Files.writeString(HOME.toPath().resolve("conf/dbatask.properties"), "ACTION_WHITELIST_FIND_DUPLICATE_ROWS=JobParent\nACTION_WHITELIST_COLUMN_NULL_ROWS_IN_DB=JobChild,JobParent\n");
    String report = run("1\n");
    for (String issue : List.of("FIND_DUPLICATE_ROWS [ 121 ]", "FIND_ORPHANED_ROWS [ 141 ]", "COLUMN_NULL_ROWS_IN_DB [ 31 ]")) {
      assertTrue(report.contains(issue), issue + "\n" + report);
    }
    assertTrue(report.contains("Tablename :: [ JobChild ] Issues Fixed :: [ [FIND_ORPHANED_ROWS, FK_MISSING_IN_DB, COLUMN_NULL_ROWS_IN_DB, COLUMN_NOT_NULL_MISMATCH_IN_DB] ]"), report);
    // Duplicate 3 is removed and 1 is kept; ID 4 keeps its NULL because NAME has no default.
    assertEquals("[1 a, 2 b, 4 null]", query("SELECT ID || ' ' || COALESCE(NAME, 'null') FROM JobParent ORDER BY ID"));
    // Orphan 2 is deleted and child 3's NULL CODE takes the default "none".
    assertEquals("[1 c1, 3 none]", query("SELECT ID || ' ' || CODE FROM JobChild ORDER BY ID"));
    File[] dirs = new File(HOME, "Patch/DBAnalyzer").listFiles();
    assertEquals(1, dirs.length);
    // The archive is named .zip but is read with the 7z tool below.
    assertEquals("[DBAnalyzer_Cleanup.zip, duplicate_audit.txt, null_rows_audit.txt, orphaned_audit.txt]", new java.util.TreeSet<>(List.of(dirs[0].list())).toString());
    assertTrue(Files.readString(dirs[0].toPath().resolve("orphaned_audit.txt")).contains("TableName -  JobChild :: Column Name - PID"));
    // query() returns a bracketed list, so the brackets are stripped to leave the bare password.
    String password = query("SELECT BACKUP_PASSWORD FROM UpgradeBackupDetails").replaceAll("^\\[|\\]$", "");
    String archive = dirs[0] + "/DBAnalyzer_Cleanup.zip";
    assertFalse(sevenZip("l", "-pwrong", archive).contains("JobParent.txt"));
    String listing = sevenZip("l", "-p" + password, archive);
    assertTrue(listing.contains(dirs[0].getName() + "/JobParent.txt") && listing.contains(dirs[0].getName() + "/JobChild.txt"), listing);
    // Backups are tab-separated and keep the orphan row that was deleted from the table.
    assertTrue(sevenZip("x", "-p" + password, "-so", archive, dirs[0].getName() + "/JobChild.txt").contains("2\t9\tc2\tt2"));
  }

  /** The backup before a cleanup lists the child tables of a foreign key cycle (JobParent refers in TD to its child) once. */
  @Test
  void backupOfForeignKeyCycle() throws Exception {
    // A TD-only foreign key from JobParent to JobChild (constraint id 9999) forms a cycle with
    // FK1, and row 3 duplicates NAME 'a' again.
    sql("ALTER TABLE JobParent DROP CONSTRAINT JobParent_UK1", "INSERT INTO JobParent VALUES (3, 'a', 'z')",
        "INSERT INTO ConstraintDefinition (CONSTRAINT_ID, TABLE_ID, CONSTRAINT_NAME, CONSTRAINT_TYPE, MASTER_TABLE) SELECT 9999, TABLE_ID, 'JobParent_FK1', 'FK', 'JobChild' FROM TableDetails WHERE TABLE_NAME = 'JobParent'",
        "INSERT INTO ConstraintColumns SELECT 9999, COLUMN_ID, 1, 'ID' FROM ColumnDetails c JOIN TableDetails t USING (TABLE_ID) WHERE TABLE_NAME = 'JobParent' AND COLUMN_NAME = 'ID'");
    Files.writeString(HOME.toPath().resolve("conf/dbatask.properties"), "ACTION_WHITELIST_FIND_DUPLICATE_ROWS=JobParent\n");
    run("1\n");
    // The cycle must not stop the cleanup: duplicate 3 is still removed.
    assertEquals("[1 a, 2 b]", query("SELECT ID || ' ' || NAME FROM JobParent ORDER BY ID"));
  }

  /** A table whose relation file is gone fails the scan's read; the corruption handler truncates and reindexes it, and it reads again. */
  @Test
  void corruptedTableRepaired() throws Exception {
    // This is the absolute path of jobchild's data file under the server's data directory.
    String file = query("SELECT current_setting('data_directory') || '/' || pg_relation_filepath('jobchild')").replaceAll("^\\[|\\]$", "");
    sql("CHECKPOINT");
    Files.delete(Path.of(file));
    String report = run("1\n");
    assertTrue(report.contains("FIND_TABLE_CORRUPTION [ 161 ]") && report.contains("Tablename :: [ JobChild ] Issues Fixed :: [ [FIND_TABLE_CORRUPTION] ]"), report);
    // The repair truncates, so the child loses its row, while JobParent keeps both of its rows.
    assertEquals("[0]", query("SELECT COUNT(*) FROM JobChild"));
    assertEquals("[2]", query("SELECT COUNT(*) FROM JobParent"));
  }

  /**
   * With conf/restart_dbaaction.properties, the standalone program replays the fixes a scheduler run left in the audit
   * (status 2) and deletes the file; after an upgrade (ppm-applied.txt) it only deletes the file.
   */
  @Test
  void restartReplaysDeferredFixes() throws Exception {
    Path props = HOME.toPath().resolve("conf/restart_dbaaction.properties");
    // BASE_BUILD_NUMBER is taken from the home's own build, so the restart file is recognised as
    // belonging to this build.
    String build = Files.readString(HOME.toPath().resolve("html/About.properties")).replaceAll("(?s).*BUILD_NUMBER=(\\d+).*", "$1");
    // The audit row holds status 2 for JobChild with issue 102, which the report names
    // INDEX_MISSING_IN_DB, and the index to recreate.
    sql("DROP INDEX JobChild_IDX1", "INSERT INTO SHCDetails (SHCID, SHCNAME, ORIGIN, STATUS) VALUES (1, 'DBAnalyzer_1', 1, 1)",
        "INSERT INTO DBAnalyzerStatus VALUES (1, 'JobChild', 102, 2, '[JobChild_IDX1]')");
    // With the upgrade marker present, the first run must only delete the restart file and leave
    // the index missing.
    Files.writeString(HOME.toPath().resolve("ppm-applied.txt"), "");
    Files.writeString(props, "BASE_BUILD_NUMBER=" + build + "\nRESTART_ACTION_NEEDED=true\nIS_SHC_RESTART=false\n");
    ChildJvm.run(HOME, List.of("-Dserver.home=" + HOME), DBAStandaloneExecutor.class.getName());
    assertFalse(Files.exists(props));
    assertEquals("[]", query("SELECT indexname FROM pg_indexes WHERE indexname = 'jobchild_idx1'"));
    Files.delete(HOME.toPath().resolve("ppm-applied.txt"));
    Files.writeString(props, "BASE_BUILD_NUMBER=" + build + "\nRESTART_ACTION_NEEDED=true\nIS_SHC_RESTART=false\n");
    ChildJvm run = ChildJvm.run(HOME, List.of("-Dserver.home=" + HOME), DBAStandaloneExecutor.class.getName());
    assertFalse(Files.exists(props), run.output);
    // Without the marker the replay runs: the index comes back and the audit status becomes 0.
    assertEquals("[jobchild_idx1]", query("SELECT indexname FROM pg_indexes WHERE indexname = 'jobchild_idx1'"));
    assertEquals("[0]", query("SELECT STATUS FROM DBAnalyzerStatus WHERE SHCID = 1"));
  }

  /**
   * An upgrade's check with DB changes allowed and granular blocking: of the blocking issues, those the upgrade's DD diff
   * touches are blocked, and the new-change analysis reports (and blocks) the data the new dictionary would not accept;
   * the run answers false and changes nothing.
   */
  @Test
  void upgradeCheckBlocksWhatTheUpgradeBreaks() throws Exception {
    // TAG's check is widened to 40 against the dictionary's 20, IDX1 is dropped, and row 3 has a
    // NULL DESCR.
    sql("ALTER TABLE JobChild DROP CONSTRAINT JobChild_TAG_check, ADD CONSTRAINT JobChild_TAG_check CHECK(length(tag::text)<=40)", "DROP INDEX JobParent_IDX1",
        "INSERT INTO JobParent VALUES (3, 'c', NULL)");
    Path config = HOME.toPath().resolve("conf/dbataskconfig_ppm.xml");
    Files.writeString(config, "<dbataskconfig><type name=\"PPM\" enabled=\"true\"><typeprop name=\"do.granular.block\" value=\"true\"/>"
        + "<typeprop name=\"usebase.dbaactionskiptables\" value=\"true\"/><typeprop name=\"usebase.dbaactionwhitelisttables\" value=\"true\"/>"
        + "<task name=\"COLUMN_ANALYSIS\"><subtask name=\"COLUMN_MAX_SIZE_MISMATCH_IN_DB\" block=\"true\"/></task>"
        + "<task name=\"INDEX_ANALYSIS\"><subtask name=\"INDEX_MISSING_IN_DB\" block=\"true\"/></task><task name=\"DD_NEW_CHANGE_ANALYSIS\">"
        + "<subtask name=\"NOT_NULL_ADDED_COLUMN\" block=\"true\"/><subtask name=\"MAX_SIZE_REDUCED_COLUMN\" block=\"true\"/></task></type></dbataskconfig>");
    DataDictionaryDiff diff = new DataDictionaryDiff();
    // The diff touches JobChild.TAG and only an added column of JobParent, so JobParent's missing
    // index is outside it.
    diff.addChange("JobChild", "MODIFIEDCOLUMN", "TAG");
    diff.addChange("JobParent", "ADDEDCOLUMN", "CREATED");
    TableDefinition newChild = new TableDefinition();
    ColumnDefinition code = new ColumnDefinition();
    code.setColumnName("CODE");
    // The new length 1 is below existing CODE values such as 'c1', which are 2 characters long.
    code.setMaxLength(1);
    newChild.addColumnDefinition(code);
    Properties newChanges = new Properties();
    // DESCR becoming NOT NULL conflicts with row 3's NULL DESCR.
    newChanges.put("DDNotNullAddedCol", Map.of("JobParent", List.of("DESCR")));
    newChanges.put("DDMaxSizeReducedCol", Map.of("JobChild", List.of("CODE")));
    newChanges.put("DDTableNewTDDetails", Map.of("JobChild", newChild));
    Properties props = new Properties();
    props.put("DBAType", DBAConstants.DBAType.PPM);
    props.put("DBATaskConfigFile", config.toString());
    props.put("DBADataDicPPMDiff", diff);
    props.put("DDNewChangeDetails", newChanges);
    // This is a JVM-wide property, so it is cleared in the finally block.
    System.setProperty("isAllowDBChanges", "true");
    try {
      assertFalse(new DBAStarter(DBAConstants.DBAType.PPM).doDBHealthCheck(props));
    } finally {
      System.clearProperty("isAllowDBChanges");
    }
    String report = report();
    for (String issue : List.of("INDEX_MISSING_IN_DB [ 102 ]", "COLUMN_MAX_SIZE_MISMATCH_IN_DB [ 24 ]", "NOT_NULL_ADDED_COLUMN [ 181 ]", "MAX_SIZE_REDUCED_COLUMN [ 183 ]",
        "Tablename :: [ JobChild ] Blocked Issues :: [ [COLUMN_MAX_SIZE_MISMATCH_IN_DB, MAX_SIZE_REDUCED_COLUMN] ]", "Tablename :: [ JobParent ] Blocked Issues :: [ [NOT_NULL_ADDED_COLUMN] ]")) {
      assertTrue(report.contains(issue), issue + "\n" + report);
    }
    // INDEX_MISSING_IN_DB is reported but is not the last entry of any per-table list, so it is
    // not blocked.
    assertFalse(report.contains("INDEX_MISSING_IN_DB] ]"), report);
    // The false answer means nothing was fixed: the index is still missing.
    assertEquals("[]", query("SELECT indexname FROM pg_indexes WHERE indexname = 'jobparent_idx1'"));
  }

  /** A replayed excess unique-key column held by two keys, one of which cannot drop it (its other column repeats): the replay is audited as failed. */
  @Test
  void restartExcessUKColumnFailureAudited() throws Exception {
    Path props = HOME.toPath().resolve("conf/restart_dbaaction.properties");
    String build = Files.readString(HOME.toPath().resolve("html/About.properties")).replaceAll("(?s).*BUILD_NUMBER=(\\d+).*", "$1");
    // Dropping CODE from UKB would leave (PID), and both children have PID 1, so that key cannot
    // be reduced. The audit row marks issue 65 (UK_EXCESS_IN_DB) for column code.
    sql("INSERT INTO JobChild VALUES (2, 1, 'c2', 't2')", "ALTER TABLE JobChild ADD CONSTRAINT JobChild_UKA UNIQUE (ID, CODE), ADD CONSTRAINT JobChild_UKB UNIQUE (PID, CODE)",
        "INSERT INTO SHCDetails (SHCID, SHCNAME, ORIGIN, STATUS) VALUES (1, 'DBAnalyzer_1', 1, 1)", "INSERT INTO DBAnalyzerStatus VALUES (1, 'JobChild', 65, 2, '[code]')");
    Files.writeString(props, "BASE_BUILD_NUMBER=" + build + "\nRESTART_ACTION_NEEDED=true\nIS_SHC_RESTART=false\n");
    ChildJvm run = ChildJvm.run(HOME, List.of("-Dserver.home=" + HOME), DBAStandaloneExecutor.class.getName());
    // Status 1 is the failure this test expects.
    assertEquals("[1]", query("SELECT STATUS FROM DBAnalyzerStatus WHERE SHCID = 1"), run.output);
  }

  /** A fix of a DatabaseSchema.conf-only table whose foreign key names a dictionary table leaves that table's TD loaded for its own fix. */
  @Test
  void schemaTableFixKeepsMasterTableLoaded() throws Exception {
    Path schema = HOME.toPath().resolve("conf/DatabaseSchema.conf");
    String given = Files.readString(schema);
    Files.writeString(schema, "BeginCreateSchema\nCREATE TABLE SchemaChild ( ID BIGINT NOT NULL, PID BIGINT, NOTE VARCHAR(20), PRIMARY KEY (ID), "
        + "CONSTRAINT SchemaChild_FK1 FOREIGN KEY (PID) REFERENCES JobParent (ID) )\nEndCreateSchema\n");
    try {
      // Deleting IDX1's TD row gives JobParent a fix of its own alongside the schema table's.
      sql("CREATE TABLE SchemaChild (ID BIGINT NOT NULL, PID BIGINT, CONSTRAINT SchemaChild_PK PRIMARY KEY (ID), CONSTRAINT SchemaChild_FK1 FOREIGN KEY (PID) REFERENCES JobParent (ID))",
          "DELETE FROM ConstraintDefinition WHERE CONSTRAINT_NAME = 'JobParent_IDX1'");
      String report = run("1\n");
      assertTrue(report.contains("Tablename :: [ JobParent ] Issues Fixed :: [ [INDEX_MISSING_IN_TD] ]"), report);
    } finally {
      Files.writeString(schema, given);
    }
  }

  private static String sevenZip(String... args) throws Exception {
    List<String> command = new ArrayList<>(List.of("7z"));
    command.addAll(List.of(args));
    Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
    // Standard error is merged in and the output is read to the end before waitFor, so the tool
    // cannot stall on a full pipe.
    String out = new String(p.getInputStream().readAllBytes());
    p.waitFor();
    return out;
  }

  /** Runs the standalone analyzer from the home with the given answer and gives back its report. */
  private static String run(String answer) throws Exception {
    ChildJvm run = ChildJvm.runWithInput(HOME, List.of("-Dserver.home=" + HOME), answer, DBAStandaloneExecutor.class.getName());
    // Exit status 255 is what these tests expect from a completed run.
    assertEquals(255, run.exitCode, run.output);
    return report();
  }

  private static String report() throws Exception {
    try (Stream<Path> files = Files.walk(HOME.toPath().resolve("logs/ServerHealthCheck"))) {
      List<Path> reports = files.filter(p -> p.getFileName().toString().startsWith("DBAnalyzer_Report_")).collect(Collectors.toList());
      assertEquals(1, reports.size(), reports.toString());
      return Files.readString(reports.get(0));
    }
  }

  private static void sql(String... statements) throws Exception {
    for (String statement : statements) {
      TestHome.sql(DB, statement);
    }
  }

  private static String query(String sql) throws Exception {
    return TestHome.query(DB, sql);
  }

  private static Connection connect() throws Exception {
    return TestHome.connect(DB);
  }
}
