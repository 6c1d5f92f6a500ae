package com.calvodex.itom.healthchecker.dbanalyzer;

import com.adventnet.db.adapter.postgres.ITOMPostgresSQLGenerator;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueKeyDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.AlterOperation;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.AlterTableQueryImpl;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.SchemaBrowserUtil;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DBAActionUtil
{
	private static Logger logger = Logger.getLogger("dbanalyzer");
	
	private DBAParams dbaParams;
	
	private ITOMPostgresSQLGenerator itompgSQLGenerator=null;

	
	protected DBAActionUtil(DBAParams dbaParams)
	{
		this.dbaParams = dbaParams;
		this.itompgSQLGenerator = new ITOMPostgresSQLGenerator();
	}
	
	
	/**
	 * @param tableDefinition
	 * @param tableName
	 */
	protected boolean addMissingTableinTD(TableDefinition tableDefinition, String tableName, DBASubTask.SubTaskType stType)
	{
		Connection conn = null;
		DataSet ds = null;
		try
		{
			if(!DBAUtil.isDynamicTable(tableName, dbaParams))                             //No I18N
			{
				logger.log(Level.FINE, "-------------------------------------------------------------"); 		//No I18N
				logger.log(Level.INFO, " [DB_ACTION] addMissingTableinTD() :: tableName :: "+tableName);		//No I18N
			
				DataObject dataObj = DataAccess.constructDataObject();
				
				String moduleName = "";
				// A new definition without an ID takes one past the largest TABLE_ID in
				// TableDetails, e.g. a maximum of 4120 gives 4121. If the query returns no row,
				// the ID stays null.
				if (tableDefinition.getTableID() == null)
					{
					SelectQueryImpl sq = new SelectQueryImpl(new Table("TableDetails"));  //No I18N
					Column clmn = new Column("TableDetails", "TABLE_ID").maximum();       //No I18N
					clmn.setColumnAlias("MAXID");                                         //No I18N
					sq.addSelectColumn(clmn);
					RelationalAPI relapi = RelationalAPI.getInstance();
					conn = relapi.getConnection();
					ds = relapi.executeQuery(sq,conn);
							
					if (ds.next()) 
						{
						tableDefinition.setTableID(Long.parseLong(ds.getValue("MAXID").toString())+1);    //No I18N
						}
					}
				// A missing module name defaults to OpManager, and the default is also written
				// back into the definition so that the in-memory metadata and the stored row
				// agree.
				if(tableDefinition.getModuleName() == null) 
				{
					moduleName="OpManager";
					tableDefinition.setModuleName("OpManager");
				}
				else 
				{
					moduleName=tableDefinition.getModuleName();
				}
				
				// The in-memory definition is registered before the DataObject is persisted. If
				// the add fails, the catch block removes it again so the metadata does not
				// describe a table that was never stored.
				MetaDataUtil.addTableDefinition(moduleName,tableDefinition);
				SchemaBrowserUtil.addTableDefinitionInDO(moduleName,tableDefinition,dataObj);
				SchemaBrowserUtil.fillTableOrderInDO(dataObj);
				logger.log(Level.INFO, " [DB_ACTION] addMissingTableinTD() :: dataObj :: "+dataObj);					//NO I18N
				DataAccess.add(dataObj);			            	                    	//to add table defintion in database table in DataDictionary.conf and TableDetails.
				logger.log(Level.INFO, " [DB_ACTION] Successfully added missing TD for the table "+tableName);		//No I18N
			}
			else
			{
				logger.log(Level.INFO, "Table [{0}] is a dynamic table. Hence skipping from creating the table in TableDetails table.",tableName);
				dbaParams.isActionSkipped=true;
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			dbaParams.actionFailureMessage.append(ex);
			logger.log(Level.SEVERE, " [DB_ACTION] addMissingTableinTD() ::: Error occurred :: ",ex);			//NO I18N
			
			// The block is recorded before the rollback, so it still takes effect even if
			// removeTableDefinition throws.
			isBlock(tableName,stType,tableName);
			
			try
			{
				MetaDataUtil.removeTableDefinition(tableName);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				dbaParams.actionFailureMessage.append(e);
				logger.log(Level.SEVERE, "DBAnalyzerAction.addMissingTableinTD() ::: Error occurred :: ",e);
			}
			return false;
		}
		finally {
			logger.log(Level.FINE, "-------------------------------------------------------------"); 		//No I18N
			// The connection is closed before the DataSet that was read from it; both are null
			// when the table already had an ID.
			try
			{
				if (conn != null)
					{
						conn.close();
					}
				if (ds != null)
					{
						ds.close();
					}
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
		}
		
		return true;
	}
	
	
	/**
	 * @param tableName
	 * @param columnSet
	 */
	protected boolean addMissingColumn(String tableName, Set<String> columnSet, boolean isDatabase, DBASubTask.SubTaskType stType)
	{
		logger.log(Level.FINE, "------------------------------------------------------"); 	//No I18N
		logger.log(Level.INFO, "Tablename :: {0} isDB :: {1} columnSet :: {2}", new Object[]{tableName, isDatabase, columnSet});
		boolean action = true;
		PreparedStatement stmt = null;
		TableDefinition td = null;
		
		// Tables from DatabaseSchema.conf are checked against that file only when acting on the
		// database; every other case uses the DataDictionary definition.
		if(isDatabase && DBAUtil.isOpmDBSchemaTable(tableName, dbaParams)) 
		{
			td = dbaParams.tableDefinitionFromDBSchemaConf.get(tableName);
		}
		else
		{
			td = dbaParams.tableDefinitionFromDD.get(tableName);
		}
		
		List<UniqueKeyDefinition> ukdList = td.getUniqueKeys();
		// Each column is handled on its own, so one failure marks the action failed and blocks
		// that column, while the remaining columns are still tried.
		for (String column : columnSet)
		{
			try
			{
				AlterTableQuery atq = new AlterTableQueryImpl(tableName);
				boolean isunique = false;
				column = column.trim();
				ColumnDefinition cd = td.getColumnDefinitionByName(column);
				if (ukdList != null)
				{
					// A column listed in a unique key is added under that key's name. If several
					// keys contain it, addColumn is called once for each key.
					for (UniqueKeyDefinition ukd : ukdList)
					{
						if (ukd.getColumns().contains(cd.getColumnName()))
						{
							atq.addColumn(cd, ukd.getName());
							isunique = true;
						}
					}
				}
				if(!isunique)
				{
					atq.addColumn(cd);
				}
				
				String addColumnSQLQuery = getSQLQueryForAlterTableObject(atq);
				
				logger.log(Level.INFO,"AlterTableQuery object  ::: {0}",atq);
				logger.log(Level.INFO,"Alter table SQL Query ::: {0}",addColumnSQLQuery);
				
				
				// For the database the generated SQL is run directly. Otherwise the alter is
				// marked non-executable, so DataAccess updates only the metadata and no DDL is
				// run.
				if(isDatabase) 
				{
					stmt = dbaParams.connection.prepareStatement(addColumnSQLQuery);
					stmt.execute();
				}
				else 					
				{
					atq.setIsExecutable(false);
					DataAccess.alterTable(atq);
				}
				logger.log(Level.INFO, "Missing column {0} added for table {1}",new Object[]{column,tableName});
				logger.log(Level.FINE, "------------------------------------------------------");     //No I18N
				
			}
			catch (Exception ex)
			{
				logger.log(Level.SEVERE, "Error while adding missing column :: ", ex);
				dbaParams.actionFailureMessage.append(ex);
				action = false;
				isBlock(tableName,stType,column);
				logger.log(Level.FINE, "------------------------------------------------------");     //No I18N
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
					logger.log(Level.SEVERE, "Exception while closing statement :: ", ex);
				}	
			}
		}
		
		return action;
	}
	
	
	/**
	 * @param tableName
	 * @param columnSet
	 */
	protected boolean modifyColumnMisMatch(String tableName, Set<String> columnSet, boolean isDatabase, DBASubTask.SubTaskType stType)
	{	
		logger.log(Level.FINE, "------------------------------------------------------"); 	//No I18N
		logger.log(Level.INFO, "Tablename :: {0} isDB :: {1} columnSet :: {2}", new Object[]{tableName, isDatabase, columnSet});
		boolean action = true;
		PreparedStatement stmt = null;
		TableDefinition td = null;
		
		if(isDatabase && DBAUtil.isOpmDBSchemaTable(tableName, dbaParams)) 
		{
			td = dbaParams.tableDefinitionFromDBSchemaConf.get(tableName);
		}
		else
		{
			td = dbaParams.tableDefinitionFromDD.get(tableName);
		}
		
		for (String column : columnSet)
		{
			try
			{
				column = column.trim();
				ColumnDefinition columnDefinition  = td.getColumnDefinitionByName(column);
					
				// A data type mismatch on a schema table is fixed with raw ALTER COLUMN SQL in the
				// expected type. PostgreSQL needs the TYPE keyword, and a VARCHAR target carries
				// the length from the definition, e.g. ALTER TABLE t ALTER COLUMN c type VARCHAR
				// (100);
				if(isDatabase && stType.equals(DBASubTask.SubTaskType.COLUMN_DATA_TYPE_MISMATCH_IN_DB) && 
						(DBAUtil.isOpmDBSchemaTable(tableName, dbaParams)  || DBAUtil.isFWADBSchemaTable(tableName, dbaParams)))
			    {
					/*dbSchemaTableInDBvsColumnType => table name vs column vs DB datatype*/
					logger.log(Level.INFO, "Going to alter data type mismatch for table in DatabaseSchema.conf");
					
					String expectedType = dbaParams.dbSchemaTablevsColumnType.get(tableName).get(column);
					String alterQuery = "ALTER TABLE "+tableName+" ALTER COLUMN "+column
							+(dbaParams.isPgSQLDB ? " type ": " ")+expectedType+(expectedType.equalsIgnoreCase("VARCHAR") ? " ("+columnDefinition.getMaxLength()+");" : ";" ) ;
					logger.log(Level.INFO, "Alter table SQL query for column {0} :: {1}",new Object[]{column,alterQuery});
					
					stmt = dbaParams.connection.prepareStatement(alterQuery);
					stmt.execute();
					 /*drop check constraint if exists PGSQL specific*/
					String prevTypeinDB = dbaParams.dbSchemaTableInDBvsColumnType.get(dbaParams.isPgSQLDB ? tableName.toLowerCase() : tableName ).get(dbaParams.isPgSQLDB ? column.toLowerCase() : column); //PGDB
					// A column that was previously USER-DEFINED may keep a check constraint that
					// no longer fits the new type; the constraint is dropped only after the type
					// change succeeds.
					if ("USER-DEFINED".equalsIgnoreCase(prevTypeinDB) && dbaParams.checkConstraintMap.containsKey(tableName.toLowerCase())
							&& dbaParams.checkConstraintMap.get(tableName.toLowerCase()).containsKey(column.toLowerCase())) 
					{
						String constraintName = dbaParams.checkConstraintMap.get(tableName.toLowerCase()).getProperty(column.toLowerCase()); //PGDB
						
						String dropCheckConstraintQuery = "ALTER TABLE " + tableName + " DROP CONSTRAINT IF EXISTS "+constraintName+";";
						
						stmt = dbaParams.connection.prepareStatement(dropCheckConstraintQuery);
						logger.log(Level.INFO, " [DB_ACTION] Alter Query to drop check constraint for column "+column+" :: "+dropCheckConstraintQuery);//No I18N
						stmt.execute();
					
						logger.log(Level.INFO, " [DB_ACTION] check constraint for {0}.{1} dropped",new Object[]{tableName,column});//No I18N
					}
				}
				else
				{
					column = column.trim();
					AlterTableQuery atq = new AlterTableQueryImpl(tableName);
					atq.modifyColumn(column, columnDefinition);
					
					// Each alter operation is given the existing default value constraint name
					// when one is found, so the generated SQL can refer to that constraint by
					// name.
					for (AlterOperation alterOperation : atq.getAlterOperations())
					{
						logger.log(Level.INFO, "alterOperation :: {0}",alterOperation);
						
						String defaultConstraintName = getDefValConstraintName(tableName, column);
						if (defaultConstraintName != null)
						{
							alterOperation.setDefaultValueConstraintName(defaultConstraintName);
						}
					}
					String sqlForAlterTable = getSQLQueryForAlterTableObject(atq);
					
					logger.log(Level.INFO, "AlterTableQuery object for column {0} :: {1}",new Object[]{column,atq});
					logger.log(Level.INFO, "Alter table SQL query for column {0} :: {1}", new Object[]{column,sqlForAlterTable});
					
					if(isDatabase)
					{
						// The generator may return several statements joined by semicolons. A
						// single PreparedStatement runs one at a time, so they are split and run
						// in order.
						String[] sqlsForAlterTable = sqlForAlterTable.split(";");
						for (String sqlsForAlterTableString : sqlsForAlterTable)
						{
							logger.log(Level.INFO, "Going to execute SQL Query :: {0}", sqlsForAlterTableString);
							stmt = dbaParams.connection.prepareStatement(sqlsForAlterTableString);
							stmt.execute();
							
						}
					}
					else 					
					{
						atq.setIsExecutable(false);
						DataAccess.alterTable(atq);
					}
				
				    if(dbaParams.isPgSQLDB && isDatabase)  		/* modify check constraint - PGSQL specific */
					{
						// On PostgreSQL the length limit on a column is enforced by a check
						// constraint. An existing one is dropped and re-added in one ALTER with
						// the new maximum length; a missing one is added only for CHAR and NCHAR
						// columns.
						if (dbaParams.checkConstraintMap.containsKey(tableName.toLowerCase()) && dbaParams.checkConstraintMap.get(tableName.toLowerCase()).containsKey(column.toLowerCase()))	//modify existing check constraint //PGDB
						{
							String constraintName = dbaParams.checkConstraintMap.get(tableName.toLowerCase()).getProperty(column.toLowerCase());				//PGDB
						
							String modifyLengthQuery = "ALTER TABLE " + tableName + " DROP CONSTRAINT " + constraintName + ", " + "ADD CONSTRAINT "+ constraintName + " CHECK(length("+ column.toLowerCase()+"::text)<="+columnDefinition.getMaxLength()+");";
							
							stmt = dbaParams.connection.prepareStatement(modifyLengthQuery);
							logger.log(Level.INFO, " [DB_ACTION] Alter Query Mismatch for check constraint column "+column+" :: "+stmt);//No I18N
							
							stmt.execute();
						}
						else  //add missing check constraint for char //PGDB
						{
							if (!(columnDefinition.getDataType().equals("CHAR") || columnDefinition.getDataType().equals("NCHAR")))
							{
								logger.log(Level.INFO, "Check constraint not required as the datatype is {0}", columnDefinition.getDataType());
							}
							else
							{
								String maxSizeConstraint = "ALTER TABLE " + tableName + 
                                        " ADD "+itompgSQLGenerator.getSQLForMaxSizeCheckConstraint(tableName, column, columnDefinition.getMaxLength());
								
								stmt = dbaParams.connection.prepareStatement(maxSizeConstraint);
								logger.log(Level.INFO, " [DB_ACTION] Missing Check Constraint :: Alter Query to add check constraint column {0} :: {1}",new Object[]{column,stmt});
								stmt.execute();
							}	
						}
					}
				}
				logger.log(Level.INFO, "Mismatch has been altered for {0}.{1}",new Object[]{tableName,column});

		    }
			catch (Exception ex)
			{
				logger.log(Level.SEVERE, "Exception while modifying column mismatch :: ", ex);
				dbaParams.actionFailureMessage.append(ex);
				
				// A failure whose message starts with "MaxLength of the column" means shortening a
				// column that already holds data. That is logged and skipped, and neither blocks
				// the column nor fails the action.
				if(ex.getMessage()!=null && ex.getMessage().startsWith("MaxLength of the column"))
				{
					logger.log(Level.INFO, "Trying to reduce the length of the column while having data in it is not recommended.. Hence skipping the action.");
				}
				else if(dbaParams.isPgSQLDB && stType.equals(DBASubTask.SubTaskType.COLUMN_DATA_TYPE_MISMATCH_IN_DB))
				{
					if(!forceActionWithUsing(tableName, column)) 
					{
						isBlock(tableName,stType,column);
						action = false;
					}
				}
				else
				{
					isBlock(tableName,stType,column);
					action = false;
				}
			}
			finally
			{
				// stmt is overwritten by each statement in the try block, so only the last one
				// prepared is closed here.
				try
				{
					if(stmt != null)
					{
						stmt.close();
					}
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
			}
			
		}
		logger.log(Level.FINE, "------------------------------------------------------"); 	//No I18N
		
		return action;
	}
	
	
	/**
	 * @param atq
	 * @return sqlQuery
	 * @throws QueryConstructionException 
	 */
	private String getSQLQueryForAlterTableObject(AlterTableQuery atq) throws QueryConstructionException
	{
		String query = null;
		
		String tableName = atq.getTableName();
		
		// Both branches test the same condition: a table known only from DatabaseSchema.conf is
		// not loaded in MetaDataUtil, so its definition is registered here for SQL generation and
		// unregistered again after it, leaving the shared metadata as it was found.
		if(DBAUtil.isOpmDBSchemaTable(tableName, dbaParams) && dbaParams.tableDefinitionFromDBSchemaConf.containsKey(tableName) && !dbaParams.tableDefinitionFromDD.containsKey(tableName)) //tableName is in DatabaseSchema.conf but not in DataDictionary.conf
		{
			try 
			{
				TableDefinition tableDefinition = dbaParams.tableDefinitionFromDBSchemaConf.get(tableName);
				atq.setTableDefinition(tableDefinition);
				String moduleName="OpManager";
				List<ForeignKeyDefinition> fkDefs = tableDefinition.getForeignKeyList();
				logger.log(Level.INFO, "fkDefs :: {0}",fkDefs);
				// Master tables named by foreign keys are registered first, and only when
				// MetaDataUtil does not already hold them, since the SQL for the child table may
				// need to resolve them.
				for(ForeignKeyDefinition fkDef : fkDefs) 
				{
					if(MetaDataUtil.getTableDefinitionByName(fkDef.getMasterTableName())==null)  
					{
						logger.log(Level.SEVERE, "fkDef.getMasterTableName() to be loaded in MetaDataUtil :: {0}",fkDef.getMasterTableName());
						MetaDataUtil.addTableDefinition(moduleName,dbaParams.tableDefinitionFromDBSchemaConf.get(fkDef.getMasterTableName()));
					}
				}
				MetaDataUtil.addTableDefinition(moduleName,tableDefinition);		//to set to MetaDataUtil
				logger.log(Level.INFO, "Table Definition set for schema table {0} using tableDefinitionFromDBSchemaConf {1}",new Object[]{tableName,tableDefinition});
			}
			catch (Exception e)
			{
				dbaParams.actionFailureMessage.append(e);dbaParams.actionFailureMessage.append(" :: ");
				logger.log(Level.SEVERE, "Exception while trying to set table definition :: ",e);
			}
		}
		
		query = RelationalAPI.getInstance().getDBAdapter().getSQLGenerator().getSQLForAlterTable(atq);
		
		if(DBAUtil.isOpmDBSchemaTable(tableName, dbaParams) && dbaParams.tableDefinitionFromDBSchemaConf.containsKey(tableName) && !dbaParams.tableDefinitionFromDD.containsKey(tableName))   //tableName is in DatabaseSchema.conf but not in DataDictionary.conf
		{
			try 
			{
				MetaDataUtil.removeTableDefinition(tableName);		//to remove from MetaDataUtil
				logger.log(Level.INFO, "Table Definition set for {0} is removed from MetaDataUtil",tableName);
				List<ForeignKeyDefinition> fkDefs = dbaParams.tableDefinitionFromDBSchemaConf.get(tableName).getForeignKeyList();
				logger.log(Level.INFO, "fkDefs :: {0}",fkDefs);
				// Every master table still found is removed, including any that were already
				// registered before this call, so callers cannot rely on a master table staying
				// loaded afterwards.
				for(ForeignKeyDefinition fkDef : fkDefs) 
				{
				   if(MetaDataUtil.getTableDefinitionByName(fkDef.getMasterTableName()) != null)
			       {
					   logger.log(Level.INFO, "fkDef.getMasterTableName() to be removed in MetaDataUtil :: {0}", fkDef.getMasterTableName());
					   MetaDataUtil.removeTableDefinition(fkDef.getMasterTableName());
			       } 
				}
			}
			catch (Exception e)
			{
				dbaParams.actionFailureMessage.append(e);dbaParams.actionFailureMessage.append(" :: ");
				logger.log(Level.SEVERE, "Exception while removing table definition :: ",e);
			}	
		}
		return query;
	}

}
