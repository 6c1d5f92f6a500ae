package com.calvodex.itom.healthchecker.dbanalyzer;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.IndexDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueKeyDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.AlterTableQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.calvodex.itom.healthchecker.dbanalyzer.DBASubTask.SubTaskType;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DBAActionUtil
{
	private static Logger logger = Logger.getLogger("dbanalyzer");

	private DBAParams dbaParams;
	
	/**
	 * Records that a sub-task failed, but only when that sub-task is configured to block. With
	 * granular blocking, the failing names are collected per table and per sub-task in
	 * blockVerifierMap. Without it, the whole run is marked for exit.
	 */
	protected void isBlock(String tableName, SubTaskType subTaskType, List<String> name)
	{
		logger.log(Level.FINEST, "SubTaskTypeID :: " + subTaskType.getSubTaskTypeID() + " :: SubTaskType Name ::  " +  subTaskType.toString());
		DBASubTask subTask = dbaParams.analyzerConfig.getDBATaskDetails(dbaParams.analyzerConfig.getTaskTypeForSubTaskType(subTaskType)).getSubTaskDetails(subTaskType);
		if(subTask != null && subTask.isBlock())
		{
			if(dbaParams.analyzerConfig.isGranularBlock())
			{
				logger.log(Level.INFO, " [DB_ACTION] ================== [" + subTask.toString() + "] Post DBAnalyzer this process will be blocked. setExit is made true (3) ==================");				
				Map<SubTaskType, List<String>> tableMap = new HashMap<>();
				List<String> discrepancyList = new ArrayList<>();

				// The existing list for this table and sub-task is reused, so repeated failures
				// keep adding to the same entry rather than replacing it.
				if(dbaParams.blockVerifierMap.containsKey(tableName))
				{
					tableMap = dbaParams.blockVerifierMap.get(tableName);
					if(tableMap.containsKey(subTaskType))
					{
						discrepancyList = tableMap.get(subTaskType);
					}
				}
				logger.log(Level.INFO, "remarks to be added :: {0}", name);
				// An empty name list still leaves an empty entry when none exists yet. The
				// sub-task is then recorded as blocking for the table even with no specific names.
				// An entry that already holds names is left as it is.
				if(!name.isEmpty())
				{
					discrepancyList.addAll(name);
					tableMap.put(subTaskType, discrepancyList);
				}
				else if(discrepancyList.isEmpty())
				{
					logger.log(Level.INFO, "Adding empty list in remarks :: {0} for {1}", new Object[]{discrepancyList, subTaskType});
                                        tableMap.put(subTaskType, discrepancyList);
				}
				dbaParams.blockVerifierMap.put(tableName, tableMap);
			}
			else
			{
				dbaParams.isExit = true;
			}
		}
	} 

	/**
	 * Builds a unique-key name of the form tableName + "_UK" + n that is free in all three table
	 * definitions: data dictionary, TD and live database. Counting starts at the current number of
	 * unique keys, so a table "Foo" with two keys tries "Foo_UK2", then "Foo_UK3", and so on. The
	 * method returns null only when the data-dictionary definition has no unique-key list.
	 */
	protected String autoGenerateUKName(String tableName)
	{
		List<UniqueKeyDefinition> ukDefList = dbaParams.tableDefinitionFromDD.get(tableName).getUniqueKeys();
                if(ukDefList!=null)
                {
                       String ukName = tableName + "_UK";
                       int uks = ukDefList.size();
                       logger.log(Level.INFO, " [DB_ACTION] autoGenerateUKName() tableName :: [" + tableName + "], ukDefList.size() :: [" + ukDefList.size() + "], uks :: " + uks);
                       logger.log (Level.INFO, " [DB_ACTION] autoGenerateUKName() tableName :: [" + tableName + "], Base ukName :: [" + ukName + "]");
                       // The loop ends because each definition holds a finite number of keys, so
                       // some suffix is always unused.
                       while(true)
                       {
                               logger.log(Level.INFO, " [DB_ACTION] autoGenerateUKName() tableName :: [" + tableName + "], Find ukName :: [" + ukName + uks + "]");
				UniqueKeyDefinition ddUK =  dbaParams.tableDefinitionFromDD.get(tableName).getUniqueKeyDefinitionByName(ukName+uks);
                                UniqueKeyDefinition tdUK =  dbaParams.tableDefinitionFromTD.get(tableName).getUniqueKeyDefinitionByName(ukName+uks);
                                // PostgreSQL reports unqualified identifiers in lower case, so the
                                // database-side lookup has to use the lower-cased candidate or an
                                // existing key would go unnoticed.
                                UniqueKeyDefinition dbUK =  dbaParams.tableDefinitionFromDB.get(tableName).getUniqueKeyDefinitionByName(dbaParams.isPgSQLDB ? (ukName+uks).toLowerCase() : ukName+uks);
				logger.log(Level.INFO, " [DB_ACTION] autoGenerateUKName() ddUK is null :: " + (ddUK == null));
				logger.log(Level.INFO, " [DB_ACTION] autoGenerateUKName() tdUK is null :: " + (tdUK == null));
				logger.log(Level.INFO, " [DB_ACTION] autoGenerateUKName() dbUK is null :: " + (dbUK == null));
				// A name counts as free only when none of the three sources has it. A clash in any
				// one of them moves on to the next number.
				if(ddUK == null && tdUK == null && dbUK == null)
                               {
                                       ukName = ukName + uks;
					logger.log(Level.INFO, " [DB_ACTION] getUKNameForUKCol() tableName :: [" + tableName + "], Available ukName :: [" + ukName + "]");
					return ukName;
                               }
                               uks++;
                       }
                }
                return null;
	}

	/**
	 * Adds the sub-task to the table's list of fixed issues and creates the map on first use.
	 * Calling it twice for the same sub-task records it twice, because the list does not remove
	 * duplicates.
	 */
	protected void setIssueFixed(String tableName, SubTaskType subTaskType)
	{
		if(dbaParams.fixedIssuesMap == null)
		{
			dbaParams.fixedIssuesMap = new HashMap<>();
		}
		
		List<SubTaskType> fixedIssues = null;
		if(!dbaParams.fixedIssuesMap.containsKey(tableName))
		{
			fixedIssues = new ArrayList<>();
		}
		else
		{
			fixedIssues = dbaParams.fixedIssuesMap.get(tableName);
		}
		fixedIssues.add(subTaskType);
		dbaParams.fixedIssuesMap.put(tableName, fixedIssues);
		logger.log(Level.INFO, "fixedIssuesMap :: " + dbaParams.fixedIssuesMap);
	}
	
	/**
	 * Creates a table that exists in the metadata but is missing from the database. The definition
	 * is taken from DatabaseSchema.conf for schema tables, otherwise from the table's data
	 * dictionary, otherwise from the global TD.
	 */
	protected boolean addMissingTableinDB(String tableName, SubTaskType subTaskType)
	{
		logger.log(Level.INFO, "About to add missing table in DB :: {0}", tableName);
		
		PreparedStatement stmt = null;
		boolean action = false;
		TableDefinition tableDefinition;
		
		try
		{
			DataDictionary dd = DBAUtil.getDataDictionaryForTable(tableName, false);
			
			if(DBAUtil.isOpmDBSchemaTable(tableName, dbaParams))
			{
				tableDefinition = dbaParams.tableDefinitionFromDBSchemaConf.get(tableName);
			}
			else if(dd!=null)
			{
				tableDefinition = dd.getTableDefinitionByName(tableName);	
				logger.log(Level.INFO, "TableDefinition loaded from DD to add missing table in DB");
				
			}
			else
			{
				tableDefinition = MetaDataUtil.getTableDefinitionByName(tableName);
				logger.log(Level.INFO, "TableDefinition loaded from TD to add missing table in DB");	
			}
			
			
			// Schema-conf tables are created even when their definition is not marked creatable.
			// Other tables are created only when creatable is set.
			if(tableDefinition.creatable() || DBAUtil.isOpmDBSchemaTable(tableName, dbaParams))
			{
				logger.log(Level.INFO, "tableDefinition :: {0}", tableDefinition);

				String createTableQuery = RelationalAPI.getInstance().getDBAdapter().getSQLGenerator().getSQLForCreateTable(tableDefinition);
				
				logger.log(Level.INFO, " [DB_ACTION] Query to be executed to create table {0} ::: {1}", new Object[]{tableName, createTableQuery});
				stmt = dbaParams.connection.prepareStatement(createTableQuery);
				stmt.execute();				
			}
			else
			{
				logger.log(Level.INFO, "Table {0} neither exists in DatabaseSchema.conf [{2}] nor createtable is set in data-dictionary[{1}]. Hence skipping creation.", new Object[]{tableName, tableDefinition.creatable(),DBAUtil.isOpmDBSchemaTable(tableName, dbaParams)});
				// A skipped creation still returns true, so callers have to check isActionSkipped
				// to tell it apart from a real creation.
				dbaParams.isActionSkipped = true;
			}
			
			action = true;
		} 
		catch (Exception ex) 
		{
			logger.log(Level.SEVERE,"Exception while adding missing table :: ",ex);
			dbaParams.actionFailureMessage.append(ex);
			action = false;
               		isBlock(tableName, subTaskType, tableName);
		} 
		finally
		{
			// Closing errors are logged and swallowed so that they do not replace the action
			// result already decided in the try block.
			try
			{
				if(stmt != null)
				{
					stmt.close();
				}
			}
			catch (Exception ex) 
			{
				logger.log(Level.SEVERE,"Exception while closing statement :: ",ex);
			}
		}
		return action;
	}
	
	/**
	 * Drops each excess column on its own. One failure is recorded and blocked, and the loop
	 * carries on with the rest. The method returns false if any column failed.
	 */
	protected boolean deleteExcessColumns(String tableName, String[] excessColums, boolean isDatabase, SubTaskType subTaskType)
	{
		logger.log(Level.INFO, "Tablename :: {0} isDB :: {1} excessColums :: {2}", new Object[]{tableName, isDatabase, excessColums});
		
		PreparedStatement stmt = null;
		boolean action = true;
		AlterTableQuery atq;
		for(String excessColumn: excessColums)
		{
			try
			{
				atq = new AlterTableQueryImpl(tableName);
				atq.removeColumn(excessColumn);
				// The SQL is generated before setIsExecutable changes the query object, so both
				// paths start from the same statement.
				String deleteColumnQuery = getSQLQueryForAlterTableObject(atq);
				// For metadata-only changes the query is marked not executable, so DataAccess
				// updates the definitions without issuing DDL. For the database path the generated
				// SQL runs directly on the analyzer's connection.
				if(!isDatabase)
				{
					atq.setIsExecutable(false);
					logger.log(Level.INFO, "AlterTableQuery for deleting column in table {0} :::  {1}", new Object[]{tableName, atq});
					DataAccess.alterTable(atq);
				}
				else
				{
					stmt = dbaParams.connection.prepareStatement(deleteColumnQuery);
					logger.log(Level.INFO, " [DB_ACTION] Query to be executed to drop column for table {0} ::: {1}", new Object[]{tableName, deleteColumnQuery});
					stmt.execute();
				}

				logger.log(Level.INFO, "Excess column {0} dropped", excessColumn);

			} 
			catch (Exception ex) 
			{
				logger.log(Level.SEVERE,"Exception while deleting excess column :: ",ex);
				dbaParams.actionFailureMessage.append(ex);
				action = false;
				isBlock(tableName, subTaskType, excessColumn);
			} 
			finally
			{
				try
				{
					if(stmt != null)
					{
						stmt.close();
					}
				}
				catch (Exception ex) 
				{
					logger.log(Level.SEVERE,"Exception while closing statement :: ",ex);
				}
			}
		}
		
		return action;
	}
	
	/**
	 * Removes excess primary-key constraints one at a time. The return value is false if any
	 * removal failed.
	 */
	protected boolean deleteExcessPK(String tableName, String[] excessPKs, boolean isDatabase, SubTaskType subTaskType)
	{
		logger.log(Level.INFO, "Tablename :: {0} isDB :: {1} excessPKs :: {2}", new Object[]{tableName, isDatabase, excessPKs});
		PreparedStatement stmt = null;
		boolean action = true;
		AlterTableQuery atq;
		for (String excessPK : excessPKs)
		{
			try
			{
				atq = new AlterTableQueryImpl(tableName);
				atq.removePrimaryKey(excessPK);
				String delPKConstraintQuery = getSQLQueryForAlterTableObject(atq);
				if(isDatabase)
				{
					atq.setIsExecutable(false);
					logger.log(Level.INFO,"AlterTableQuery for deleting primary key in table {0} :::  {1}", new Object[]{tableName, atq});
					DataAccess.alterTable(atq);
				}
				else
				{
					stmt = dbaParams.connection.prepareStatement(delPKConstraintQuery);	
					logger.log(Level.INFO, " [DB_ACTION] Query to be executed to drop primary key for table {0} ::: {1}", new Object[]{tableName, delPKConstraintQuery});
					stmt.execute();
					
				}
				logger.log(Level.INFO, " [DB_ACTION] primary key deleted for :: {0}",tableName);

			}
			catch(Exception ex)
			{
				logger.log(Level.SEVERE,"Exception while deleting excess primary key :: ",ex);
				dbaParams.actionFailureMessage.append(ex);
				action = false;
				isBlock(tableName, subTaskType, excessPK);
			}
			finally
			{
				try
				{
					if(stmt != null)
					{
						stmt.close();
					}
				}
				catch (Exception ex) 
				{
					logger.log(Level.SEVERE,"Exception while closing statement :: ",ex);
				}
			}
		}
		return action;
	}
	
	/**
	 * Adds each missing index using the definition from the data dictionary, or from
	 * DatabaseSchema.conf when the target is the database and the table is a schema table.
	 */
	protected boolean addMissingIndex(String tableName, List<String> indexMissingList, boolean isDatabase, SubTaskType subTaskType) 
	{
		logger.log(Level.INFO, "Tablename :: {0} isDB :: {1} indexMissingList :: {2}", new Object[]{tableName, isDatabase, indexMissingList});
		
		PreparedStatement stmt = null;
		boolean action = false;
		TableDefinition tableDefinition = null;
		
		if(isDatabase && DBAUtil.isOpmDBSchemaTable(tableName, dbaParams))
		{
			tableDefinition = dbaParams.tableDefinitionFromDBSchemaConf.get(tableName);
		}
		else
		{
			tableDefinition = dbaParams.tableDefinitionFromDD.get(tableName);
		}
		for(String idxName: indexMissingList)
		{
			try 
			{
				// Names are trimmed before lookup, so a list entry with surrounding whitespace
				// still matches the stored index name.
				IndexDefinition idxUsed = tableDefinition.getIndexDefinitionByName(idxName.trim());
				AlterTableQuery atq = new AlterTableQueryImpl(tableName);
				atq.addIndex(idxUsed);
				String addIndexQuery = getSQLQueryForAlterTableObject(atq);

				logger.log(Level.INFO, " [DB_ACTION] AlterTable Query for adding missing index in table {0} ::: {1}", new Object[]{tableName, addIndexQuery});		
				
				if(!isDatabase)
				{
					atq.setIsExecutable(false);
					logger.log(Level.INFO, "AlterTableQuery for adding missing index in table {0} :::  {1}", new Object[]{tableName, atq});

					DataAccess.alterTable(atq);					
				}
				else
				{
					stmt = dbaParams.connection.prepareStatement(addIndexQuery);
					stmt.execute();
				}
				logger.log(Level.INFO, "Index added in td for :: {0}", tableName);
				// The result reflects only the last index in the list, because each iteration
				// overwrites it.
				action = true;

			} 
			catch (Exception e) 
			{
				logger.log(Level.SEVERE, "Exception while adding missing index :: ", e);
				dbaParams.actionFailureMessage.append(e);
				isBlock(tableName, subTaskType, idxName);
				action = false;
			}
			finally
			{
				try
				{
					if(stmt != null)
					{
						stmt.close();
					}
				}
				catch (Exception ex) 
				{
					logger.log(Level.SEVERE,"Exception while closing statement :: ",ex);
				}
			}
		}
		return action;
	}

	/**
	 * Drops each excess index. Metadata-only drops go through DataAccess with execution disabled,
	 * and database drops execute the generated SQL.
	 */
	protected boolean deleteExcessIndex(String tableName, List<String> indexExcessList, boolean isDatabase, SubTaskType subTaskType)
	{
		logger.log(Level.FINE, "------------------------------------------------------");
		logger.log(Level.INFO, "{0}Going to perform action for index excess task for table :: {1} :: isDatabase :: {2} :: indexExcessList :: {3}", new Object[]{" [DB_ACTION] ", tableName, isDatabase, indexExcessList});	
		
		AlterTableQuery atq;
		boolean action = false;
		
		PreparedStatement stmt = null;
		for (String index : indexExcessList)
		{
			try
			{
				atq = new AlterTableQueryImpl(tableName);
				atq.dropIndex(index);

				if (!isDatabase)
				{
					atq.setIsExecutable(false);
				}
				
				logger.log(Level.INFO, "{0}AlterTableQuery object used :: {1}", new Object[]{" [DB_ACTION] ", atq});
				logger.log(Level.INFO, "{0}AlterTable query used :: {1}", new Object[]{" [DB_ACTION] ", getSQLQueryForAlterTableObject(atq)});		

				stmt = dbaParams.connection.prepareStatement(getSQLQueryForAlterTableObject(atq));

				if (isDatabase)
				{
					stmt.execute();
				}
				else
				{
					DataAccess.alterTable(atq);
				}

				logger.log(Level.INFO, "{0}Excess index has been deleted successfully for table :: {1}", new Object[]{" [DB_ACTION] ", tableName});
				// As with added indexes, the returned value is the outcome of the final iteration
				// only.
				action = true;
			} 
			catch (Exception ex) 
			{
				logger.log(Level.SEVERE, "Error occurred while deleting the excess index ::", ex);
				dbaParams.actionFailureMessage.append(ex);
				isBlock(tableName, subTaskType, indexExcessList);
				action = false;
			}
			finally
			{
				try
				{
					if(stmt != null)
					{
						stmt.close();
					}
				}
				catch (Exception ex) 
				{
					logger.log(Level.SEVERE,"Exception while closing statement :: ",ex);
				}
			}
		} 
		
		logger.log(Level.FINE, "------------------------------------------------------");
		return action;
	} 
}
