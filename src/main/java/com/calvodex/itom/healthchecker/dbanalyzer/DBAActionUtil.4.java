package com.calvodex.itom.healthchecker.dbanalyzer;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.ds.query.AlterOperation;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.AlterTableQueryImpl;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DBAActionUtil 
{
	private static Logger logger = Logger.getLogger("dbanalyzer");
	
	private DBAParams dbaParams;
	
	protected boolean alterFKColumnMisMatchinDBTD(String tableName, boolean isDatabase, DBASubTask.SubTaskType subTaskType) //where (FK is configured incorrectly in DataDictionary)
	{
		logger.log(Level.FINE, "------------------------------------------------------");
		logger.log(Level.INFO, " [DB_ACTION] alterFKColumnMisMatchinDBTD() :: "+tableName+"  isDB :: "+isDatabase);
		
		boolean action = false;
		String fkName = "";
		
		PreparedStatement stmt = null;
		
		try
		{
			ForeignKeyDefinition fkDef= null;
			
			TableDefinition tableDefinition = null;
			
			// Tables from the DB schema configuration are compared against the database only. A TD
			// update always uses the data-dictionary definition.
			if(isDatabase && DBAUtil.isOpmDBSchemaTable(tableName, dbaParams))
			{
				tableDefinition= dbaParams.tableDefinitionFromDBSchemaConf.get(tableName);
			}
			else
			{
				tableDefinition = dbaParams.tableDefinitionFromDD.get(tableName);
			}
		
			// A table with no definition in the chosen map throws here; the catch reports it with
			// an empty FK name.
			List<ForeignKeyDefinition> fkDefList = tableDefinition.getForeignKeyList();
			
			AlterTableQuery atq = null;
		
			Iterator<ForeignKeyDefinition> itr = fkDefList.iterator();
		
			while(itr.hasNext())
			{
				fkDef = itr.next();
				
				fkName = fkDef.getName();
				
				atq = new AlterTableQueryImpl(tableName);
			
				atq.modifyForeignKey(fkDef);
				
				logger.log(Level.FINE, " [DB_ACTION] alterFKColumnMisMatchinDBTD() - AlterTableQuery object for FK column mismatch ::: "+atq);
				
				String sqlForAlterTable = getSQLQueryForAlterTableObject(atq);
				
				logger.log(Level.FINE, " [DB_ACTION] alterFKColumnMisMatchinDBTD() - AlterTableQuery for FK column mismatch ::: "+sqlForAlterTable);
				
				// With isExecutable false, only the stored table definition is altered and no SQL
				// reaches the database. The SQL built above is then used for logging only.
				if(!isDatabase)
				{					//Updating TD
					atq.setIsExecutable(false);
					DataAccess.alterTable(atq);
				}
				else
				{					//DB table alter
					 // Each FK gets a new statement, but only the last one is closed in finally,
					 // so earlier statements stay open until the connection closes them.
					 stmt= dbaParams.connection.prepareStatement(sqlForAlterTable);
					 stmt.execute();
				}			
				
				logger.log(Level.INFO, " [DB_ACTION] alterFKColumnMisMatchinDBTD() - Fk column MisMatch for "+fkDef.getName()+" has been altered");
				// The result becomes true once any FK is altered. A table with no foreign keys
				// returns false.
				action = true;
			}
		}
		catch (Exception ex)
		{
			logger.log(Level.SEVERE, " [DB_ACTION] alterFKColumnMisMatchinDBTD() ::: Error occurred :: ", ex);
			dbaParams.actionFailureMessage.append(ex);
			ex.printStackTrace();
			// The FK that failed is the one reported. FKs after it in the list are not attempted.
			isBlock(tableName, subTaskType, fkName);
			action = false;
		}
		finally
		{
			try {
				if(stmt!=null)
				stmt.close();
			} catch (Exception ex) {
				logger.log(Level.SEVERE, "Exception while closing PreparedStatement ", ex);
			}
		}
		
		logger.log(Level.FINE, "------------------------------------------------------");
		return action;
	}
	
	protected boolean removeStaleTablesinTD(String tableName, DBASubTask.SubTaskType subTaskType)		//stale (TD but not DB)
	{
		logger.log(Level.FINE, "------------------------------------------------------");
		logger.log(Level.INFO, "{0}Going to remove stale table from TD :: tableName :: {1}",new Object[]{ " [DB_ACTION] ", tableName});
		
		boolean action = false;
		
		try
		{
			DeleteQuery delQuery = new DeleteQueryImpl("TableDetails");
			// The operator value 0 is passed as it stands to the Criteria constructor.
			delQuery.setCriteria(new Criteria(new Column("TableDetails", "TABLE_NAME"), tableName, 0));
			logger.log(Level.INFO, "{0}delQuery to remove stale table :: {1}",new Object[] {" [DB_ACTION] ", delQuery});
			DataAccess.delete(delQuery);
			
			logger.log(Level.INFO, "{0}Stale entry in table details for {1} is removed successfully",new Object[]{" [DB_ACTION] ", tableName});
			action = true;
		}
		catch (DataAccessException e)
		{
			logger.log(Level.SEVERE, "Error occurred while removing stale table from TD :: " , e);
			dbaParams.actionFailureMessage.append(e);
			// The table name is reported both as the table and as the failing item.
			isBlock(tableName, subTaskType, tableName);
			action = false;
		}
		
		logger.log(Level.FINE, "------------------------------------------------------");
		return action;
	}
	
	protected boolean modifyColumnNotNullMisMatch(String tableName, Set<String> columnSet, boolean isDatabase,DBASubTask.SubTaskType subTaskType)	//Not Null (TD & DB)
	{
		AlterTableQuery atq = null;
		PreparedStatement stmt = null;
		
		logger.log(Level.FINE, "------------------------------------------------------");
		logger.log(Level.INFO, "{0}Going to perform action for ColumnNotNullMismatch :: Table name :: {1} :: isDatabase :: {2}",new Object[]{ " [DB_ACTION] ", tableName, isDatabase});
		
		// This starts as true and is cleared by any column that fails, while the remaining columns
		// are still tried. An empty set returns true.
		boolean action = true;
		
		TableDefinition td= null;
		
		if(isDatabase && DBAUtil.isOpmDBSchemaTable(tableName, dbaParams))
		{
			td = dbaParams.tableDefinitionFromDBSchemaConf.get(tableName);
		}
		else
		{
			td = dbaParams.tableDefinitionFromDD.get(tableName);
		}
		
		try
		{
			for(String column: columnSet)
			{
				try {
					column = column.trim();
					// The name is trimmed before lookup because the set entries may carry spaces.
					ColumnDefinition columnDefinition= td.getColumnDefinitionByName(column);
				
					atq = new AlterTableQueryImpl(tableName);
					atq.modifyColumn(column, columnDefinition);
					
					/*
					 * If a default value constraint exists for the column in the DB,
					 * set its name on each alter operation of the query.
					 */
					
					for(AlterOperation alterOperation : atq.getAlterOperations())
					{
						logger.log(Level.INFO, "alterOperation :: {0}",alterOperation);
										
						// The lookup runs once per alter operation even though table and column do
						// not change inside this loop; a null result leaves the operation
						// unchanged.
						String defaultConstraintName = getDefValConstraintName(tableName, column); 		
						
						if(defaultConstraintName != null)
						{
							alterOperation.setDefaultValueConstraintName(defaultConstraintName);
						}
					}
					
					String sqlForAlterTable  = getSQLQueryForAlterTableObject(atq);
					
					logger.log(Level.INFO, "{0}AlterTableQuery for ColumnNotNullMismatch :: {1} :: Column Name :: {2}",new Object[]{ " [DB_ACTION] ", atq, column});
					logger.log(Level.INFO, "{0}SQL query for AlterTable :: {1}",new Object[]{ " [DB_ACTION] ", sqlForAlterTable});
				
					if(!isDatabase)
					{					//Updating TD
						atq.setIsExecutable(false);
						DataAccess.alterTable(atq);
					}
					else
					{					//DB table alter
						 // The generated SQL may hold several statements, so it is split on ';'
						 // and each part is run on its own. A ';' inside a literal would split
						 // that statement too.
						 String[] sqlsForAlterTable = sqlForAlterTable.split(";");//NO I18N
						 for (String sqlsForAlterTableString : sqlsForAlterTable) 
						 {
							logger.log(Level.INFO, "Going to execute SQL Query :: {0}", sqlsForAlterTableString);
							stmt= dbaParams.connection.prepareStatement(sqlsForAlterTableString);
							stmt.execute();
						}
					}			
		
					logger.log(Level.INFO, "{0}AlterTableQuery for ColumnNotNullMismatch has been executed successfully for column {1}",new Object[]{ " [DB_ACTION] ", column});
				} catch (Exception ex) {
					logger.log(Level.SEVERE, " [DB_ACTION] Error occurred while performing action for ColumnNotNullMismatch ", ex);
					dbaParams.actionFailureMessage.append(ex);
					isBlock(tableName, subTaskType, column);
					action = false;
				}
			}
		}
		catch (Exception ex)
		{
			logger.log(Level.SEVERE, " [DB_ACTION] Error occurred while performing action for ColumnNotNullMismatch ", ex);
			dbaParams.actionFailureMessage.append(ex);
		}
		finally
		{	
			logger.log(Level.FINE, "------------------------------------------------------");
			try {
				if(stmt!=null)
				stmt.close();
			} catch (Exception ex) {
				logger.log(Level.SEVERE, "Exception while closing preparedStatement ", ex);
			}
		}
		
		logger.log(Level.FINE, "------------------------------------------------------");
		return action;
	}

	protected boolean updateNullRows(String tableName, Map<String, String> nullRowMap, DBASubTask.SubTaskType subTaskType)  //Null rows (DB)
	{
		logger.log(Level.FINE, "------------------------------------------------------");
		logger.log(Level.INFO, "{0}Going to perform action for ColumnNullRows :: tableName :: {1} :: nullRowMap :: {2} ",new Object[]{ " [DB_ACTION] ", tableName, nullRowMap});
		
		// Only tables in the subtask's action whitelist, matched in lower case, are fixed here.
		// Any other table goes to the external hook and is then rescanned.
		if(dbaParams.analyzerConfig.getDBATaskDetails(dbaParams.analyzerConfig.getTaskTypeForSubTaskType(subTaskType)).getSubTaskDetails(subTaskType).getActionWhiteListTables() != null && dbaParams.analyzerConfig.getDBATaskDetails(dbaParams.analyzerConfig.getTaskTypeForSubTaskType(subTaskType)).getSubTaskDetails(subTaskType).getActionWhiteListTables().contains(tableName.toLowerCase()))
		{
			boolean isBackupSuccess=false;
			// No update is attempted unless the table backup succeeds. A failed backup returns
			// false without calling isBlock.
			isBackupSuccess = takeBackup(tableName);
			if(!isBackupSuccess)
			{
				logger.log(Level.SEVERE, "Backup failed. Hence skipping action for null row update.");								  
				return false;	
			}
			
			boolean action = false;
			
			PreparedStatement stmt = null;

			try
			{
				/*
				 * Checking whether no-deafult-values was configured for the particular column
				 */
				if (!nullRowMap.containsValue("no-default-values"))
				{
					for (Map.Entry<String, String> entry : nullRowMap.entrySet())			//Iterating for updating each cloumn
					{
						// Each map value is a full SQL statement that is run as it stands; the key
						// is the column name, which is used only for reporting.
						stmt= dbaParams.connection.prepareStatement(entry.getValue());
						logger.log(Level.INFO, "{0}Query to update null rows :: {1} ",new Object[]{ " [DB_ACTION] ", entry.getValue()});
						stmt.execute();
						logger.log(Level.INFO, "{0}Query to update null rows has been executed successfully", " [DB_ACTION] ");
					}
					action = true;
				}
				else
				{
					logger.log(Level.SEVERE, "{0}since no defalut values has been configured, Action to update null rows is not executed for table {1}",new Object[]{ " [DB_ACTION] ", tableName});
					isBlock(tableName, subTaskType, nullRowMap.keySet());
					action = false;
				}
			}
			catch (Exception ex)
			{
				logger.log(Level.SEVERE, " [DB_ACTION] Error occurred while performing action for ColumnNullRows ", ex);
				dbaParams.actionFailureMessage.append(ex);
				isBlock(tableName, subTaskType, nullRowMap.keySet());
				action = false;
			}
			
			finally
			{	
				logger.log(Level.FINE, "------------------------------------------------------");
				try {
					if(stmt!=null)
					stmt.close();
				} catch (Exception ex) {
					logger.log(Level.SEVERE, " [DB_ACTION] Error occurred while closing the preparedStatement ", ex);
				}
			}
			// The return happens after the finally block has closed the statement.
			return action;
		}
		else
		{
			List<String> columnList = new ArrayList<>();
			columnList.addAll(nullRowMap.keySet());
			StringBuilder actionFailureMessage = new StringBuilder();
			// The hook reports failures through its own builder, which is then appended to the
			// shared failure message.
			dbaParams.dbaExternalHooks.doColumnNullRowsActionExternally(dbaParams.connection, tableName, columnList, actionFailureMessage);
			dbaParams.actionFailureMessage.append(actionFailureMessage.toString());
			for(String column : columnList)
			{
				Map<String, String> issueReCheckMap= new HashMap<>();
				// The data-dictionary definition is preferred, and the DB schema configuration is
				// used only when the table is absent from it.
				TableDefinition tableDefFromDD = dbaParams.tableDefinitionFromDD.containsKey(tableName) ? dbaParams.tableDefinitionFromDD.get(tableName) : dbaParams.tableDefinitionFromDBSchemaConf.get(tableName);
				dbaParams.dbaScanUtil.checkForNullRows(tableDefFromDD, column, issueReCheckMap);
				if(!issueReCheckMap.isEmpty())
				{
					logger.log(Level.FINE, "{0}Discrepancy persists for subtask {1} even after module level handling :: IssueMap ::  {2}",new Object[]{ " [DB_ACTION] ", subTaskType.toString(), issueReCheckMap});
					isBlock(tableName, subTaskType, column);
					// The rescan stops at the first column whose null rows remain, so later
					// columns are not checked or reported.
					return false;
				}
			}
			return true;
		}
	}

	protected boolean deleteDuplicateRows(String tableName, Map<String, Map<String, String>> duplicateRowMap, DBASubTask.SubTaskType subTaskType) //Duplicate rows (PK)
	{
		logger.log(Level.FINE, "------------------------------------------------------");
		logger.log(Level.INFO, "{0}Going to perform action for DuplicateRows :: tableName :: {1} :: duplicateRowMap :: {2} ",new Object[]{ " [DB_ACTION] ", tableName, duplicateRowMap});
		
		// In the whitelisted branch, this stays true only if every entry is processed, and the
		// constraints are restored, without error.
		boolean action = true;
				
		if(dbaParams.analyzerConfig.getDBATaskDetails(dbaParams.analyzerConfig.getTaskTypeForSubTaskType(subTaskType)).getSubTaskDetails(subTaskType).getActionWhiteListTables() != null && dbaParams.analyzerConfig.getDBATaskDetails(dbaParams.analyzerConfig.getTaskTypeForSubTaskType(subTaskType)).getSubTaskDetails(subTaskType).getActionWhiteListTables().contains(tableName.toLowerCase()))
		{
			PreparedStatement stmt = null;
			
			for (Map.Entry<String, Map<String, String>> entry : duplicateRowMap.entrySet())		//Iterating for deleting duplicate rows
			{
				try
				{
					// Only the map key is checked: any key other than "false", in any letter case,
					// runs its queries, while a "false" key skips them and marks the whole action
					// as failed.
					if(!"false".equalsIgnoreCase(entry.getKey()))//NO I18N
					{
						Map<String, String> columnVsQueryMap = entry.getValue();
						for(Map.Entry<String, String> queryEntry : columnVsQueryMap.entrySet())
						{
							boolean isBackupSuccess=false;
							boolean isConstraintsDropped = false;
							// A backup is taken and the constraints are dropped once per query
							// entry, not once per table; the delete runs only when both succeed.
							isBackupSuccess = takeBackup(tableName);
							logger.log(Level.INFO, "columns list :: {0}", queryEntry.getKey());
							
							/*
							 * Strip the identifier quoting from the constraint columns:
							 * double quotes on PostgreSQL, square brackets otherwise.
							 */
							String constraintColumns = dbaParams.isPgSQLDB ? queryEntry.getKey().replaceAll("\"", ""):queryEntry.getKey().replaceAll("[\\[]","").replaceAll("[\\]]","");//NO I18N
							logger.log(Level.INFO, "constraintColumns :: {0}", constraintColumns);														 
							isConstraintsDropped = alterConstraints(tableName, constraintColumns, true);
							logger.log(Level.INFO, "isBackupSuccess :: {0} :: isConstraintsDropped :: {1}",new Object[] {isBackupSuccess, isConstraintsDropped});														  
							if(isBackupSuccess && isConstraintsDropped)														  
							{
								stmt= dbaParams.connection.prepareStatement(queryEntry.getValue());
								logger.log(Level.INFO, "{0}Query to delete duplicate rows :: {1} :: Constraint name :: {2}",new Object[]{ " [DB_ACTION] ", entry.getValue(), entry.getKey()});
								stmt.execute();
								logger.log(Level.INFO, "{0}Query to delete duplicate rows has been executed successfully", " [DB_ACTION] ");
							}
							else
							{
								logger.log(Level.SEVERE, "Backup failed or constraints drop failure for duplicate row cleanup.");
								action = false;
							}	
						}
					}
					else
					{
						logger.log(Level.SEVERE, "Query NOT listed for duplicate row cleanup.");
						action = false;
					}	
						
				}
				catch (Exception ex)
				{
					logger.log(Level.SEVERE, "Error occurred while performing action for DuplicateRows ", ex);
					dbaParams.actionFailureMessage.append(ex);
					action = false;
				}
				finally 
				{
					try 
					{
						if(stmt!=null)
						stmt.close();
					} 
					catch (Exception ex) 
					{
						ex.printStackTrace();
					}
				}
			}
			// The constraints are restored even when some deletes failed or were skipped; the AND
			// keeps a single earlier failure from being hidden by a successful restore.
			action = alterConstraints(tableName, null, false) && action;
			logger.log(Level.INFO, "return value :: {0}", action);
			if(action == false)
			{
				isBlock(tableName, subTaskType, tableName);
			}
			return action;
		}
		else
		{
			List<String> columnList = new ArrayList<>();
			Map<DBASubTask.SubTaskType, Object> issueReCheckMap= new HashMap<>();
			// For this path, the keys of the duplicate map are passed to the hook as the column
			// list.
			columnList.addAll(duplicateRowMap.keySet()); 
			StringBuilder actionFailureMessage = new StringBuilder();
			dbaParams.dbaExternalHooks.doDuplicateRowsActionExternally(dbaParams.connection, tableName, columnList, actionFailureMessage);
			dbaParams.actionFailureMessage.append(actionFailureMessage.toString());
			TableDefinition tableDefFromDD = dbaParams.tableDefinitionFromDD.containsKey(tableName) ? dbaParams.tableDefinitionFromDD.get(tableName) : dbaParams.tableDefinitionFromDBSchemaConf.get(tableName);
			// The rescan covers the whole table, and any issue it finds fails the action.
			dbaParams.dbaScanUtil.checkforDuplicateRows(tableDefFromDD, tableName, issueReCheckMap);
			if(issueReCheckMap.isEmpty())
			{
				return true;
			}
			logger.log(Level.FINE, "{0}Discrepancy persists for subtask {1} even after module level handling :: IssueMap :: {2}",new Object[]{ " [DB_ACTION] ", subTaskType.toString(), issueReCheckMap});
			isBlock(tableName, subTaskType, tableName);
			return false;
		}
	}
}
