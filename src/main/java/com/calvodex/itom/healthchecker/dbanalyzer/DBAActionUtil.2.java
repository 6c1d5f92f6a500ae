package com.calvodex.itom.healthchecker.dbanalyzer;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.AlterTableQueryImpl;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import java.sql.PreparedStatement;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Utility class that performs the DB analyzer corrective actions on keys[PK,FK,UK],
 * either in the database or in the table definitions.
 * 
 * Each action method returns whether the action completed.
 */
public class DBAActionUtil {
	
	private static Logger logger = Logger.getLogger("dbanalyzer");
	/**
	 * Never assigned within this class. Every method that reads it throws NullPointerException
	 * until it has been set.
	 */
	private DBAParams dbaParams;
	
	/**
	 * adds the missing Primary Key in Database
	 *
	 * @param tableName tableName
	 * @param subTaskType subTaskType type
	 */
	protected boolean addMissingPKinDB(String tableName,DBASubTask.SubTaskType subTaskType) {
		logger.log(Level.FINE,"------------------------------------------------------");
		logger.log(Level.INFO, " [DB_ACTION] addMissingPKinDB() :: " + tableName);
		PreparedStatement stmt = null;
		boolean action = false;
		String pkName = "";
		// A missing table definition or primary key fails here with a NullPointerException. The
		// catch block turns that into a false result with pkName still empty.
		try {

            TableDefinition td = null;
            
            // Schema-conf tables take their expected structure from the schema conf, and all other
            // tables take it from the data dictionary.
            if (DBAUtil.isOpmDBSchemaTable(tableName, dbaParams)) {
            	td = dbaParams.tableDefinitionFromDBSchemaConf.get(tableName);
            } else {
            	td = dbaParams.tableDefinitionFromDD.get(tableName);
            }

            PrimaryKeyDefinition pkDef = td.getPrimaryKey();
            pkName = pkDef.getName();
            // 9 - add primary key operation
            AlterTableQuery atq = new AlterTableQueryImpl(tableName, 9);
            atq.setConstraintName(pkDef.getName());
            atq.setPKColumns(pkDef.getColumnList());
            String addPKConstraintQuery = getSQLQueryForAlterTableObject(atq);
			stmt = dbaParams.connection.prepareStatement(addPKConstraintQuery);
			logger.log(Level.FINE, " [DB_ACTION] addMissingPKinDB() - pkconstraintquery for table "+tableName+" ::: "+addPKConstraintQuery);
			stmt.execute();
			logger.log(Level.INFO, " [DB_ACTION] addMissingPKinDB() primary key added in db for :: "+ tableName);
			action = true;

		} catch (Exception ex) {

			logger.log(Level.SEVERE," [DB_ACTION] addMissingPKinDB() ::: Error occurred :: ", ex);

			// The failure text is added to a shared static buffer, so messages from every action
			// pile up there.
			DBAParams.actionFailureMessage.append(ex);
			ex.printStackTrace();
			// pkName is still empty if the failure happened before the key definition was read.
			isBlock(tableName,subTaskType, pkName);
			action = false;
		}finally{

			logger.log(Level.FINE,"------------------------------------------------------");
			try { if (stmt != null) stmt.close();}catch (Exception ex) { ex.printStackTrace();}
		}
		return action;
	}

	/**
	 * adds the missing Primary Key in TableDefinitions
	 *
	 * @param tableDefinitionFromDD tableDefinitionFromDD
	 * @param tableName tableName
	 * @param subTaskType subTaskType type
	 */
	protected boolean addMissingPKinTD(Map<String, TableDefinition> tableDefinitionFromDD,String tableName,DBASubTask.SubTaskType subTaskType) {
		logger.log(Level.FINE,"------------------------------------------------------");
		logger.log(Level.INFO, " [DB_ACTION] addMissingPKinTD() :: " + tableName);

		boolean action = false;
		String pkName = "";
		try {

			// Looks the table up in the map that was passed in, not in dbaParams.
			TableDefinition tableDefinition = tableDefinitionFromDD.get(tableName);
			PrimaryKeyDefinition pkDef = tableDefinition.getPrimaryKey();
			// 9 - add primary key operation
			AlterTableQuery atq = new AlterTableQueryImpl(tableName, 9);
			pkName = pkDef.getName();
			atq.setConstraintName(pkDef.getName());
			atq.setPKColumns(pkDef.getColumnList());
			// The query is marked non-executable so that DataAccess.alterTable updates only the
			// table definitions, leaving the database schema unchanged.
			atq.setIsExecutable(false);

			logger.log(Level.FINE," [DB_ACTION] addMissingPKinTD() - AlterTableQuery object for table ::: " + atq);
			// The SQL is built here only for logging.
			logger.log(Level.FINE," [DB_ACTION] addMissingPKinTD() - AlterTable Query ::: " + getSQLQueryForAlterTableObject(atq));
			DataAccess.alterTable(atq);
			logger.log(Level.INFO, " [DB_ACTION] addMissingPKinTD() :: completed successfully for table : "+ tableName);

			action = true;

		} catch (Exception ex) {

			logger.log(Level.SEVERE," [DB_ACTION] addMissingPKinTD() ::: Error occurred :: ",ex);

			DBAParams.actionFailureMessage.append(ex);
			ex.printStackTrace();
			isBlock(tableName,subTaskType, pkName);
			action = false;
		}
		return action;
	}

	/**
	 * fix PkNameMisMatchInDb
	 *
	 * @param tableName tableName
	 * @param pkName pkName
	 * @param subTaskType subTaskType type
	 */
	protected boolean renamePKMisMatchinDB(String tableName,String pkName,DBASubTask.SubTaskType subTaskType) {
		logger.log(Level.FINE,"------------------------------------------------------");
		logger.log(Level.INFO, " [DB_ACTION] renamePKMisMatchinDB() :: " + tableName);
		PreparedStatement stmt = null;
		boolean action = false;
		try {

			TableDefinition td = null;
        	// The target definition is chosen the same way as when adding a missing primary key.
        	if (DBAUtil.isOpmDBSchemaTable(tableName, dbaParams)) {
            	td = dbaParams.tableDefinitionFromDBSchemaConf.get(tableName);
        	} else {
            	td = dbaParams.tableDefinitionFromDD.get(tableName);
			}

            PrimaryKeyDefinition pkDefinition = td.getPrimaryKey();
            AlterTableQuery atq = new AlterTableQueryImpl(tableName);
            // pkName is the name currently in the database, and the definition supplies the
            // expected name and columns.
            atq.modifyPrimaryKey(pkName,pkDefinition);

            String renamePKQuery = getSQLQueryForAlterTableObject(atq);
            stmt = dbaParams.connection.prepareStatement(renamePKQuery);

            logger.log(Level.FINE," [DB_ACTION] renamePKMisMatchinDB() - query to rename PK Name MisMatch ::: "+stmt+"query ::: "+renamePKQuery);
            stmt.execute();
            logger.log(Level.INFO," [DB_ACTION] renamePKMisMatchinDB() primary key mismatch in db corrected for :: "+tableName);
            action = true;
		} catch (Exception ex) {

			logger.log(Level.SEVERE," [DB_ACTION] renamePKMisMatchinDB() ::: Error occurred :: ",ex);
			DBAParams.actionFailureMessage.append(ex);
			ex.printStackTrace();
			isBlock(tableName,subTaskType, pkName);
			action = false;
		}finally{

			logger.log(Level.FINE,"------------------------------------------------------");
			try { if (stmt != null) stmt.close();}catch (Exception ex) { ex.printStackTrace();}
		}
		return action;
	}

	/**
	 * fix PkNameMisMatchInTD
	 *
	 * @param tableDefinitionFromDD tableDefinitionFromDD
	 * @param tableName tableName
	 * @param pkName pkName
	 * @param subTaskType subTaskType type
	 */
	protected boolean renamePKMisMatchinTD(Map<String, TableDefinition> tableDefinitionFromDD,String tableName,String pkName,DBASubTask.SubTaskType subTaskType) {
		logger.log(Level.FINE,"------------------------------------------------------");
		logger.log(Level.INFO, " [DB_ACTION] renamePKMisMatchinTD() :: " + tableName);

		boolean action = false;
		try {
			    // The correct name comes from the data-dictionary definition. Every
			    // ConstraintDefinition row named pkName is renamed, not only rows for this table.
			    String newPKName = tableDefinitionFromDD.get(tableName).getPrimaryKey().getName();
				UpdateQuery updQuery = new UpdateQueryImpl("ConstraintDefinition");
				// 0 - equal comparison
				Criteria crit = new Criteria(new Column("ConstraintDefinition", "CONSTRAINT_NAME"), pkName, 0);
				updQuery.setCriteria(crit);
				updQuery.setUpdateColumn("CONSTRAINT_NAME", newPKName);


				logger.log(Level.FINE," [DB_ACTION] renamePKMisMatchinTD() - query for renaming pk mistmach in td ::: "+ updQuery);
				DataAccess.update(updQuery);
				logger.log(Level.INFO," [DB_ACTION] renamePKMisMatchinTD() primary key mismatch in db updated for :: "+tableName);
			    action = true;

		} catch (Exception ex) {
			logger.log(Level.SEVERE," [DB_ACTION] renamePKMisMatchinTD() ::: Error occurred :: ",ex);
			DBAParams.actionFailureMessage.append(ex);
			ex.printStackTrace();
			isBlock(tableName,subTaskType, pkName);
			action = false;
		}

		return action;
	}

	/**
	 * fix PkColumnName MisMatchInDbTD
	 *
	 * @param tableName tableName
	 * @param pkName pkName
	 * @param isDatabase is DB resolution
	 * @param subTaskType subTaskType type
	 */
	protected boolean alterPKColumnMisMatchinDBTD(String tableName, String pkName, boolean isDatabase,DBASubTask.SubTaskType subTaskType) {

		logger.log(Level.FINE,"------------------------------------------------------");
		logger.log(Level.INFO, " [DB_ACTION] alterPKColumnMisMatchinDBTD() :: " + tableName);
		boolean action = false;
		PreparedStatement stmt = null;
		try {

			TableDefinition td = null;
        	// The schema-conf definition is used only for database resolution. Table-definition
        	// fixes always take the data-dictionary definition as the target.
        	if(isDatabase && DBAUtil.isOpmDBSchemaTable(tableName, dbaParams)) {
            	td = dbaParams.tableDefinitionFromDBSchemaConf.get(tableName);
        	}else {
            	td = dbaParams.tableDefinitionFromDD.get(tableName);
			}

            PrimaryKeyDefinition pkDefinition = td.getPrimaryKey();
            AlterTableQuery atq = new AlterTableQueryImpl(tableName);
            atq.modifyPrimaryKey(pkName,pkDefinition);

            logger.log(Level.FINE," [DB_ACTION] alterPKColumnMisMatchinDBTD() - AlterTableQuery object used ::: {0}",atq);
            String alterPKQuery = getSQLQueryForAlterTableObject(atq);
            logger.log(Level.FINE," [DB_ACTION] alterPKColumnMisMatchinDBTD() - AlterTable Query used ::: {0}",alterPKQuery);

            // For table-definition resolution the query only updates the stored definitions and is
            // not run on the database.
            if (!isDatabase) {

                atq.setIsExecutable(false);
                DataAccess.alterTable(atq);

            } else {

                // The constraint name is rewritten only for tables that are known solely from the
                // schema conf.
                if (dbaParams.tableDefinitionFromDBSchemaConf.containsKey(tableName) && !dbaParams.tableDefinitionFromDD.containsKey(tableName)) {

                    String expectedConstraintName = td.getPrimaryKey().getName();
                    String baseConstraintName = dbaParams.tableDefinitionFromDB.get(tableName).getPrimaryKey().getName();
                    logger.log(Level.FINE," [DB_ACTION] expectedConstraintName ::: {0} baseConstraintName ::: {1}", new Object[]{expectedConstraintName, baseConstraintName});

                    // Schema-conf-only tables are built with the expected constraint name, but the
                    // live table carries its own name, so the SQL is rewritten to use the DB's
                    // current name. replaceAll treats the expected name as a regex and replaces
                    // every occurrence in the text, including matches inside column names.
                    alterPKQuery = alterPKQuery.replaceAll(expectedConstraintName, baseConstraintName);
                    logger.log(Level.FINE," [DB_ACTION] AlterTable Query to be used after replacing constraint name ::: {0}",alterPKQuery);

                }
                stmt = dbaParams.connection.prepareStatement(alterPKQuery);
                stmt.execute();
            }
			logger.log(Level.INFO," [DB_ACTION] alterPKColumnMisMatchinDBTD() ::: Primary Key Column mismatch has been corrected for "+tableName);
            action = true;

		} catch (Exception ex) {

			logger.log(Level.SEVERE,"DBAnalyzerAction.alterPKColumnMisMatchinDBTD() ::: Error occurred :: ",ex);
			DBAParams.actionFailureMessage.append(ex);
			ex.printStackTrace();
			isBlock(tableName,subTaskType, pkName);
			action = false;
		}finally{

			try { if (stmt != null) stmt.close();}catch (Exception ex) { logger.log(Level.SEVERE,"Exception while closing PreparedStatement ",ex); }
		}
		logger.log(Level.FINE,"------------------------------------------------------");
		return action;
	}

	/**
	 * adds the missing ForeignKeys - in DB or in TD
	 *
	 * @param tableName tableName
	 * @param fkNames Foreign Key names
	 * @param isDatabase is DB resolution
	 * @param subTaskType subTaskType type
	 */
	protected boolean addMissingFKinDBTD(String tableName,String[] fkNames,boolean isDatabase,DBASubTask.SubTaskType subTaskType) {
		logger.log(Level.FINE,"------------------------------------------------------");
		logger.log(Level.INFO, " [DB_ACTION] addMissingFKinDBTD() :: " + tableName+"  isDB :: "+isDatabase);
		PreparedStatement stmt = null;
		boolean action = false;
		try {

			TableDefinition tableDefinition = null;
        	if(isDatabase && DBAUtil.isOpmDBSchemaTable(tableName, dbaParams)) {
            	tableDefinition = dbaParams.tableDefinitionFromDBSchemaConf.get(tableName);
        	}else {
            	  tableDefinition = dbaParams.tableDefinitionFromDD.get(tableName);
			}
			// Each name is trimmed before matching, and matching ignores case. Names with no
			// definition on this table are skipped silently, so the method returns false when none
			// of them matched.
			for(String fkName : fkNames) { // iterate through all the missing keys list
				ForeignKeyDefinition fkDefUsed = null;
				fkName = fkName.trim();
				List<ForeignKeyDefinition> fkDefList = tableDefinition.getForeignKeyList();
				for(ForeignKeyDefinition fkDef : fkDefList) { // find the foreign key def from list of keys
					if (!(fkName.equalsIgnoreCase(fkDef.getName()))) {
						continue;
					}
					fkDefUsed = fkDef;
					break;
				}
				if(fkDefUsed != null) { // check if matching fk def found
						if(isDatabase) {

							/// add fks in database
							StringBuilder fkConstraintQuery = new StringBuilder("ALTER TABLE "+tableName+" ADD CONSTRAINT "+fkDefUsed.getName()+" FOREIGN KEY (");
							for(String localColumn:fkDefUsed.getFkColumns()) {
								fkConstraintQuery.append(localColumn+",");
							}
							// Drops the trailing comma left by the column loop; with an empty
							// column list this removes the opening parenthesis instead.
							fkConstraintQuery.deleteCharAt(fkConstraintQuery.length()-1);
							fkConstraintQuery.append(") REFERENCES ").append(fkDefUsed.getMasterTableName()).append(" (");
							for(String refColumn:fkDefUsed.getFkRefColumns()) {
								fkConstraintQuery.append(refColumn+",");
							}
							fkConstraintQuery.deleteCharAt(fkConstraintQuery.length()-1);
							fkConstraintQuery.append(" ) ");
							// Only on PostgreSQL are the key's constraint options appended, with
							// hyphens in their string form turned into spaces to make SQL
							// keywords.
							if(dbaParams.isPgSQLDB) {
								fkConstraintQuery.append(fkDefUsed.getConstraintsAsString().replaceAll("-", " "));
							}
							// A new statement is prepared for each key while only the last one is
							// closed in the finally block.
							stmt = dbaParams.connection.prepareStatement(fkConstraintQuery.toString());
							logger.log(Level.FINE," [DB_ACTION] addMissingFKinDB - Query to add FK in DB for Table "+tableName+" ::: "+fkConstraintQuery.toString());
							stmt.execute();
							logger.log(Level.INFO," [DB_ACTION] addMissingFKinDB foreign key added in db for :: "+tableName);

							// The flag turns true after the first key succeeds. An exception on a
							// later key resets it to false, even though earlier keys were already
							// added and are not rolled back.
							action = true;
						} else {// add fks in the table definitions
							// Any ConstraintDefinition row with this name is checked for and
							// deleted first, so the definition added below does not collide with a
							// stale entry of the same name.
							checkAndDeleteConstraintDefinition(fkDefUsed.getName());
							AlterTableQuery atq = new AlterTableQueryImpl(tableName);
							atq.addForeignKey(fkDefUsed);
							atq.setIsExecutable(false);
							logger.log(Level.FINE," [DB_ACTION] addMissingFKinTD() - AlterTableQuery for adding foreign key in table "+ tableName +" ::: " + atq);
							logger.log(Level.FINE," [DB_ACTION] addMissingFKinTD() - AlterTable Query for adding foreign key in table "+ tableName +" ::: " + getSQLQueryForAlterTableObject(atq));
							DataAccess.alterTable(atq);
							logger.log(Level.INFO, " [DB_ACTION] addMissingFKinTD() foreign key added in td for :: "+ tableName);

							action = true;
						}
					}
				}

		} catch (Exception ex) {

			logger.log(Level.SEVERE," [DB_ACTION] addMissingFKinDBTD() ::: Error occurred :: ",ex);
			DBAParams.actionFailureMessage.append(ex);
			ex.printStackTrace();
			isBlock(tableName,subTaskType, Arrays.asList(fkNames));
			action = false;
		}finally{

			logger.log(Level.FINE,"------------------------------------------------------");
			try { if (stmt != null) stmt.close();}catch (Exception ex) { ex.printStackTrace();}
		}
		return action;
	}

	/**
	 * removes Excess ForeignKey - Unique Key in TD
	 *
	 * @param tableName tableName
	 * @param keys keys
	 * @param isFK is FK
	 * @param subTaskType subTaskType type
	 */
	protected boolean removeExcessFKUKinTD(String tableName,String[] keys,boolean isFK,DBASubTask.SubTaskType subTaskType) {
		logger.log(Level.FINE,"------------------------------------------------------");
		logger.log(Level.INFO, " [DB_ACTION] removeExcessFKinTD() :: " + tableName+"isFK :: "+isFK);

		boolean action = false;
		try{
			// Trimmed names are used for the delete, but the untrimmed array is what gets passed
			// to isBlock on failure.
			String[] trimmedExcessKeys = trimArray(keys);
			DeleteQuery delQuery = new DeleteQueryImpl("ConstraintDefinition");
			// 8 - IN comparison
			delQuery.setCriteria(new Criteria(new Column("ConstraintDefinition", "CONSTRAINT_NAME"), trimmedExcessKeys, 8));
			logger.log(Level.FINE," [DB_ACTION] removeExcessFKinTD() - DeleteQuery ::: "+delQuery);
			DataAccess.delete(delQuery);
			logger.log(Level.INFO," [DB_ACTION] DBAnalyzerAction.removeExcessFKinTD() - "+Arrays.toString(trimmedExcessKeys)+" has been removed from ConstraintDefinition...");

			action = true;
		}catch (Exception ex) {

			logger.log(Level.SEVERE," [DB_ACTION] removeExcessFKUKinTD() ::: Error occurred :: ",ex);
			DBAParams.actionFailureMessage.append(ex);
			ex.printStackTrace();
			isBlock(tableName,subTaskType, Arrays.asList(keys));
			action = false;
		}
		logger.log(Level.FINE,"------------------------------------------------------");
		return action;
	}

	/**
	 * removes Excess ForeignKey - Unique Key in DB
	 * @param tableName tableName
	 * @param excesskeys excesskeys
	 * @param isFK is FK
	 * @param subTaskType subTaskType type
	 */
	protected boolean removeExcessFKUKinDB(String tableName,String[] excesskeys,boolean isFK,DBASubTask.SubTaskType subTaskType) {
		logger.log(Level.FINE,"------------------------------------------------------");
		logger.log(Level.INFO, " [DB_ACTION] removeExcessFKUKinDB() :: " + tableName+"isFK :: "+isFK);
		PreparedStatement stmt = null;
		boolean action = false;
		try{

				// Keys are dropped one at a time. A failure stops the loop, leaves the earlier
				// drops in place and reports false for the whole set.
				for (String excessKey : excesskeys) {
					{
						excessKey = excessKey.trim();
						String alterTableQuery = "ALTER TABLE " + tableName + " DROP CONSTRAINT " +excessKey ;
						// Each iteration overwrites stmt, so only the statement from the last
						// iteration reaches the close in the finally block.
						stmt = dbaParams.connection.prepareStatement(alterTableQuery);
						logger.log(Level.FINE," [DB_ACTION] removeExcessFKUKinDB() - Query to remove excess FKUK in "+tableName+" ::: "+alterTableQuery);
						stmt.execute();
						logger.log(Level.INFO," [DB_ACTION] removeExcessFKUKinDB() - "+excessKey+" has been removed...");

						action = true;
					}

				}


		} catch (Exception ex) {

			logger.log(Level.SEVERE," [DB_ACTION] removeExcessFKUKinDB() ::: Error occurred :: ",ex);
			DBAParams.actionFailureMessage.append(ex);
			ex.printStackTrace();
			isBlock(tableName,subTaskType, Arrays.asList(excesskeys));
			action = false;
		}finally{

			logger.log(Level.FINE,"------------------------------------------------------");
			try { if (stmt != null) stmt.close();}catch (Exception ex) { ex.printStackTrace();}
		}
		return action;
	}


}
