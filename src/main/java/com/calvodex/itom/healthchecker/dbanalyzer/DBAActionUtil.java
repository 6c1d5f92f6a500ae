/*
 * Applies corrective actions for discrepancies a database analyzer found between expected table
 * definitions and the live database. Each action either executes SQL on dbaParams.connection or
 * changes the stored definitions through non-executable AlterTableQuery objects and DataAccess.
 * Each action takes its expected definition from the DBAParams maps and renders SQL through
 * getSQLQueryForAlterTableObject, which may briefly register schema-conf definitions in
 * MetaDataUtil. Failures append to actionFailureMessage and go through isBlock, which fills
 * blockVerifierMap or sets isExit. Row cleanups back tables up to files and drop, then restore,
 * referring foreign keys, and static methods repair PostgreSQL relation corruption.
 */
package com.calvodex.itom.healthchecker.dbanalyzer;

import com.adventnet.db.adapter.postgres.ITOMPostgresSQLGenerator;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.IndexDefinition;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueKeyDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.AlterOperation;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.AlterTableQueryImpl;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.SchemaBrowserUtil;
import com.calvodex.itom.healthchecker.dbanalyzer.DBASubTask.SubTaskType;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.postgresql.copy.CopyManager;
import org.postgresql.core.BaseConnection;
import org.postgresql.util.PSQLException;

/**
 * Utility class that performs the DB analyzer corrective actions,
 * either in the database or in the table definitions.
 * 
 * Each action method returns whether the action completed.
 */
public class DBAActionUtil
{
	/**
	 * The logger used by the instance methods; the static corruption methods log through the
	 * Logger passed to them instead, so handleCorruptions can be called with any logger.
	 */
	private static Logger logger = Logger.getLogger("dbanalyzer");
	
	/**
	 * Carries the state every action shares: the JDBC connection, the definition maps keyed by
	 * table name (DataDictionary, DatabaseSchema.conf, DB, TD), the analyzer configuration, and
	 * outputs such as isExit, isActionSkipped, blockVerifierMap and fixedIssuesMap.
	 */
	private DBAParams dbaParams;
	
	/**
	 * PostgreSQL generator used for two PostgreSQL-only needs: the max-size check constraint added
	 * for CHAR and NCHAR columns in modifyColumnMisMatch, and the column data type computed in
	 * forceActionWithUsing.
	 */
	private ITOMPostgresSQLGenerator itompgSQLGenerator=null;

	
	/**
	 * Each instance builds its own generator, and dbaParams is kept by reference, so every action
	 * reads and updates the caller's state object.
	 */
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
		// Registers a table definition missing from the stored metadata. The definition is put in
		// MetaDataUtil, turned into DataObject rows by SchemaBrowserUtil, and persisted with
		// DataAccess.add. Dynamic tables are skipped with isActionSkipped set and still return
		// true. Any exception records the failure and blocks with the table name as remark. It
		// then undoes the MetaDataUtil registration so the in-memory metadata does not keep a
		// table that was not persisted, and returns false.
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
				// A definition without an ID gets one above every existing TABLE_ID. For example,
				// if the largest TABLE_ID in TableDetails is 412, the new table gets 413; the
				// value is read back through the MAXID alias set on the aggregate column.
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
				// A definition with no module name is put under a fixed default module. The same
				// name is then used both for MetaDataUtil and for the DataObject rows, so the two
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
				
				// Order matters here: the definition is registered in MetaDataUtil first, then its
				// rows are built and ordered in the DataObject, and only then persisted. The catch
				// block undoes the first step if a later one throws.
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
			
			// The table name serves both as the table and as the remark recorded against the
			// subtask.
			isBlock(tableName,stType,tableName);
			
			try
			{
				// Rolls back the registration done above; a failure here is recorded but the
				// result stays false.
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
			try
			{
				// The connection and DataSet exist only when the TABLE_ID lookup ran; both are
				// closed here whichever way the method exits.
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
		// Adds each listed column to one table. When isDatabase is true the generated ALTER runs
		// on dbaParams.connection; otherwise the AlterTableQuery is applied to the table
		// definitions only. A failing column is recorded and blocked, but the loop goes on, so the
		// result is false if any column failed and true for an empty set.
		logger.log(Level.FINE, "------------------------------------------------------"); 	//No I18N
		logger.log(Level.INFO, "Tablename :: {0} isDB :: {1} columnSet :: {2}", new Object[]{tableName, isDatabase, columnSet});
		boolean action = true;
		PreparedStatement stmt = null;
		TableDefinition td = null;
		
		// The DatabaseSchema.conf definition is used only when acting on the database for a
		// schema-conf table. Every other case, including the TD side for the same table, uses the
		// DataDictionary definition.
		if(isDatabase && DBAUtil.isOpmDBSchemaTable(tableName, dbaParams)) 
		{
			td = dbaParams.tableDefinitionFromDBSchemaConf.get(tableName);
		}
		else
		{
			td = dbaParams.tableDefinitionFromDD.get(tableName);
		}
		
		// A column that belongs to a unique key is added together with that key's name, once for
		// each key that contains it. For example, a column NAME inside key T_UK1 becomes
		// addColumn(cd, "T_UK1"), while a column in no key goes through the plain addColumn below.
		List<UniqueKeyDefinition> ukdList = td.getUniqueKeys();
		for (String column : columnSet)
		{
			try
			{
				AlterTableQuery atq = new AlterTableQueryImpl(tableName);
				boolean isunique = false;
				// Names are trimmed because the set may carry surrounding spaces; the trimmed name
				// is what both the definition lookup and the block remark use.
				column = column.trim();
				ColumnDefinition cd = td.getColumnDefinitionByName(column);
				if (ukdList != null)
				{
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
				
				// The SQL is rendered on both paths: the database path executes it, and the TD
				// path only logs it.
				String addColumnSQLQuery = getSQLQueryForAlterTableObject(atq);
				
				logger.log(Level.INFO,"AlterTableQuery object  ::: {0}",atq);
				logger.log(Level.INFO,"Alter table SQL Query ::: {0}",addColumnSQLQuery);
				
				
				if(isDatabase) 
				{
					// The database path runs the ALTER at once on the shared dbaParams.connection;
					// this class never commits or rolls back that connection itself.
					stmt = dbaParams.connection.prepareStatement(addColumnSQLQuery);
					stmt.execute();
				}
				else 					
				{
					// On the TD path the query is marked non-executable before
					// DataAccess.alterTable, the pattern this class uses wherever only the table
					// definitions are to change.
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
				// The block remark is the trimmed column name.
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
		// Brings each listed column back to its expected definition and returns false if any
		// column ends in failure (true for an empty set). Database-side data type mismatches on
		// tables for which isOpmDBSchemaTable or isFWADBSchemaTable holds use a handwritten ALTER
		// COLUMN, with the type taken from dbSchemaTablevsColumnType. Every other case goes
		// through AlterTableQuery.modifyColumn, and on PostgreSQL the database side then updates
		// the column's length check constraint.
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
					
				// The handwritten path needs both the database side and the
				// COLUMN_DATA_TYPE_MISMATCH_IN_DB subtask; a max-size mismatch on the same table
				// goes through the AlterTableQuery branch.
				if(isDatabase && stType.equals(DBASubTask.SubTaskType.COLUMN_DATA_TYPE_MISMATCH_IN_DB) && 
						(DBAUtil.isOpmDBSchemaTable(tableName, dbaParams)  || DBAUtil.isFWADBSchemaTable(tableName, dbaParams)))
			    {
					/*dbSchemaTableInDBvsColumnType => table name vs column vs DB datatype*/
					logger.log(Level.INFO, "Going to alter data type mismatch for table in DatabaseSchema.conf");
					
					// Example: on PostgreSQL, with expected type VARCHAR and max length 100 for
					// column C of table T, this builds "ALTER TABLE T ALTER COLUMN C type VARCHAR
					// (100);". Any other type, such as INT, gets no length. On other databases the
					// "type" keyword is left out: "ALTER TABLE T ALTER COLUMN C INT;".
					String expectedType = dbaParams.dbSchemaTablevsColumnType.get(tableName).get(column);
					String alterQuery = "ALTER TABLE "+tableName+" ALTER COLUMN "+column
							+(dbaParams.isPgSQLDB ? " type ": " ")+expectedType+(expectedType.equalsIgnoreCase("VARCHAR") ? " ("+columnDefinition.getMaxLength()+");" : ";" ) ;
					logger.log(Level.INFO, "Alter table SQL query for column {0} :: {1}",new Object[]{column,alterQuery});
					
					stmt = dbaParams.connection.prepareStatement(alterQuery);
					stmt.execute();
					 /*drop check constraint if exists PGSQL specific*/
					String prevTypeinDB = dbaParams.dbSchemaTableInDBvsColumnType.get(dbaParams.isPgSQLDB ? tableName.toLowerCase() : tableName ).get(dbaParams.isPgSQLDB ? column.toLowerCase() : column); //PGDB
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
					// The else branch builds a fresh AlterTableQuery whose modifyColumn describes
					// the whole expected column definition.
					column = column.trim();
					AlterTableQuery atq = new AlterTableQueryImpl(tableName);
					atq.modifyColumn(column, columnDefinition);
					
					// Each alter operation gets the column's current default-value constraint name
					// when the database has one. getDefValConstraintName returns null on
					// PostgreSQL, so there the operations are left as generated.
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
						// The generated SQL can hold several statements joined by ';', so on the
						// database path it is split and each piece is prepared and executed in
						// turn; for example, "A;B" runs A and then B.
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
				
				    // After a database-side change on PostgreSQL, a recorded check constraint for
				    // the column is dropped and re-added with the new limit in one ALTER; for max
				    // length 50 on column Name it becomes CHECK(length(name::text)<=50). Without a
				    // recorded constraint, one is added only for CHAR and NCHAR columns, using the
				    // generator's max-size constraint SQL.
				    if(dbaParams.isPgSQLDB && isDatabase)  		/* modify check constraint - PGSQL specific */
					{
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
				
				// A failure whose message starts with "MaxLength of the column" is treated as a
				// refused length reduction. It is logged and skipped without blocking and without
				// turning the result false, though the exception is still appended to
				// actionFailureMessage.
				if(ex.getMessage()!=null && ex.getMessage().startsWith("MaxLength of the column"))
				{
					logger.log(Level.INFO, "Trying to reduce the length of the column while having data in it is not recommended.. Hence skipping the action.");
				}
				else if(dbaParams.isPgSQLDB && stType.equals(DBASubTask.SubTaskType.COLUMN_DATA_TYPE_MISMATCH_IN_DB))
				{
					// A PostgreSQL data type mismatch in the database gets one more attempt
					// through forceActionWithUsing, which converts existing values with a USING
					// cast. The column is blocked and the result turned false only if that attempt
					// also fails.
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
		// Renders an AlterTableQuery to SQL with the active DB adapter's generator. For a table
		// known only from DatabaseSchema.conf, the definition is set on the query and registered
		// in MetaDataUtil while the SQL is generated, along with any foreign-key master table not
		// yet registered; afterwards those are removed again. For example, table A with foreign
		// keys to B and C, where B is already loaded: C and A are added, the SQL is generated,
		// then A and C are removed and B is left alone.
		String query = null;
		
		String tableName = atq.getTableName();
		List<String> loadedMasterTables = new ArrayList<String>();
		
		// Registration runs only for a DatabaseSchema.conf table that DataDictionary.conf lacks;
		// tables in DataDictionary are rendered with whatever MetaDataUtil already holds.
		if(DBAUtil.isOpmDBSchemaTable(tableName, dbaParams) && dbaParams.tableDefinitionFromDBSchemaConf.containsKey(tableName) && !dbaParams.tableDefinitionFromDD.containsKey(tableName)) //tableName is in DatabaseSchema.conf but not in DataDictionary.conf
		{
			try 
			{
				TableDefinition tableDefinition = dbaParams.tableDefinitionFromDBSchemaConf.get(tableName);
				atq.setTableDefinition(tableDefinition);
				String moduleName="OpManager";
				List<ForeignKeyDefinition> fkDefs = tableDefinition.getForeignKeyList();
				logger.log(Level.INFO, "fkDefs :: {0}",fkDefs);
				// Master tables missing from MetaDataUtil are registered before the table itself
				// and remembered in loadedMasterTables, which decides what the cleanup below
				// removes.
				for(ForeignKeyDefinition fkDef : fkDefs) 
				{
					if(MetaDataUtil.getTableDefinitionByName(fkDef.getMasterTableName())==null)  
					{
						logger.log(Level.SEVERE, "fkDef.getMasterTableName() to be loaded in MetaDataUtil :: {0}",fkDef.getMasterTableName());
						MetaDataUtil.addTableDefinition(moduleName,dbaParams.tableDefinitionFromDBSchemaConf.get(fkDef.getMasterTableName()));
						loadedMasterTables.add(fkDef.getMasterTableName());
					}
				}
				MetaDataUtil.addTableDefinition(moduleName,tableDefinition);		//to set to MetaDataUtil
				logger.log(Level.INFO, "Table Definition set for schema table {0} using tableDefinitionFromDBSchemaConf {1}",new Object[]{tableName,tableDefinition});
			}
			catch (Exception e)
			{
				// A failure to register is recorded, but generation still runs, so the caller gets
				// whatever the generator produces or throws for the query.
				dbaParams.actionFailureMessage.append(e);dbaParams.actionFailureMessage.append(" :: ");
				logger.log(Level.SEVERE, "Exception while trying to set table definition :: ",e);
			}
		}
		
		// The dialect follows the adapter in use, so the same AlterTableQuery gives PostgreSQL or
		// other database SQL depending on the running database.
		query = RelationalAPI.getInstance().getDBAdapter().getSQLGenerator().getSQLForAlterTable(atq);
		
		// The condition repeats the one above, so cleanup runs exactly when registration was
		// attempted.
		if(DBAUtil.isOpmDBSchemaTable(tableName, dbaParams) && dbaParams.tableDefinitionFromDBSchemaConf.containsKey(tableName) && !dbaParams.tableDefinitionFromDD.containsKey(tableName))   //tableName is in DatabaseSchema.conf but not in DataDictionary.conf
		{
			try 
			{
				MetaDataUtil.removeTableDefinition(tableName);		//to remove from MetaDataUtil
				logger.log(Level.INFO, "Table Definition set for {0} is removed from MetaDataUtil",tableName);
				List<ForeignKeyDefinition> fkDefs = dbaParams.tableDefinitionFromDBSchemaConf.get(tableName).getForeignKeyList();
				logger.log(Level.INFO, "fkDefs :: {0}",fkDefs);
				// Only the master tables registered above are removed; any that were already
				// registered before this call stay loaded.
				for(ForeignKeyDefinition fkDef : fkDefs) 
				{
				   if(loadedMasterTables.contains(fkDef.getMasterTableName()) && MetaDataUtil.getTableDefinitionByName(fkDef.getMasterTableName()) != null)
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

	/**
	 * adds the missing Primary Key in Database
	 *
	 * @param tableName tableName
	 * @param subTaskType subTaskType type
	 */
	protected boolean addMissingPKinDB(String tableName,DBASubTask.SubTaskType subTaskType) {
		// Adds the expected primary key to the database table, taking its name and columns from
		// the schema-conf definition for schema-conf tables and from DataDictionary otherwise.
		// pkName stays empty until the definition is read, so a failure before that blocks with no
		// remark, since isBlock(String) skips empty names.
		logger.log(Level.FINE,"------------------------------------------------------");
		logger.log(Level.INFO, " [DB_ACTION] addMissingPKinDB() :: " + tableName);
		PreparedStatement stmt = null;
		boolean action = false;
		String pkName = "";
		try {

            TableDefinition td = null;
            
            if (DBAUtil.isOpmDBSchemaTable(tableName, dbaParams)) {
            	td = dbaParams.tableDefinitionFromDBSchemaConf.get(tableName);
            } else {
            	td = dbaParams.tableDefinitionFromDD.get(tableName);
            }

            PrimaryKeyDefinition pkDef = td.getPrimaryKey();
            pkName = pkDef.getName();
            // 9 - add primary key operation
            AlterTableQuery atq = new AlterTableQueryImpl(tableName, AlterOperation.ADD_PRIMARY_KEY);
            atq.setConstraintName(pkDef.getName());
            atq.setPKColumns(pkDef.getColumnList());
            // The SQL comes from an ADD_PRIMARY_KEY query and is executed directly; nothing here
            // updates the stored definitions.
            String addPKConstraintQuery = getSQLQueryForAlterTableObject(atq);
			stmt = dbaParams.connection.prepareStatement(addPKConstraintQuery);
			logger.log(Level.FINE, " [DB_ACTION] addMissingPKinDB() - pkconstraintquery for table "+tableName+" ::: "+addPKConstraintQuery);
			stmt.execute();
			logger.log(Level.INFO, " [DB_ACTION] addMissingPKinDB() primary key added in db for :: "+ tableName);
			action = true;

		} catch (Exception ex) {

			logger.log(Level.SEVERE," [DB_ACTION] addMissingPKinDB() ::: Error occurred :: ", ex);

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
	 * adds the missing Primary Key in TableDefinitions
	 *
	 * @param tableDefinitionFromDD tableDefinitionFromDD
	 * @param tableName tableName
	 * @param subTaskType subTaskType type
	 */
	protected boolean addMissingPKinTD(Map<String, TableDefinition> tableDefinitionFromDD,String tableName,DBASubTask.SubTaskType subTaskType) {
		// Adds the primary key to the table definitions only. It uses the map the caller passes
		// rather than dbaParams, with the same constraint name and columns the database variant
		// uses.
		logger.log(Level.FINE,"------------------------------------------------------");
		logger.log(Level.INFO, " [DB_ACTION] addMissingPKinTD() :: " + tableName);

		boolean action = false;
		String pkName = "";
		try {

			TableDefinition tableDefinition = tableDefinitionFromDD.get(tableName);
			PrimaryKeyDefinition pkDef = tableDefinition.getPrimaryKey();
			// 9 - add primary key operation
			AlterTableQuery atq = new AlterTableQueryImpl(tableName, AlterOperation.ADD_PRIMARY_KEY);
			pkName = pkDef.getName();
			atq.setConstraintName(pkDef.getName());
			atq.setPKColumns(pkDef.getColumnList());
			atq.setIsExecutable(false);

			logger.log(Level.FINE," [DB_ACTION] addMissingPKinTD() - AlterTableQuery object for table ::: " + atq);
			// The SQL is rendered only for this log line, but because it is built by string
			// concatenation it is generated, along with any temporary MetaDataUtil registration,
			// even when FINE logging is off.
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
		// Makes the database primary key match the expected definition: a modifyPrimaryKey query
		// goes from the current name pkName to the expected definition, and its generated SQL is
		// executed.
		logger.log(Level.FINE,"------------------------------------------------------");
		logger.log(Level.INFO, " [DB_ACTION] renamePKMisMatchinDB() :: " + tableName);
		PreparedStatement stmt = null;
		boolean action = false;
		try {

			TableDefinition td = null;
        	if (DBAUtil.isOpmDBSchemaTable(tableName, dbaParams)) {
            	td = dbaParams.tableDefinitionFromDBSchemaConf.get(tableName);
        	} else {
            	td = dbaParams.tableDefinitionFromDD.get(tableName);
			}

            PrimaryKeyDefinition pkDefinition = td.getPrimaryKey();
            AlterTableQuery atq = new AlterTableQueryImpl(tableName);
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
		// Renames the primary key in the stored metadata by updating CONSTRAINT_NAME in
		// ConstraintDefinition from pkName to the DataDictionary name. The rows are selected by
		// constraint name alone.
		logger.log(Level.FINE,"------------------------------------------------------");
		logger.log(Level.INFO, " [DB_ACTION] renamePKMisMatchinTD() :: " + tableName);

		boolean action = false;
		try {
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

		// Replaces the primary key with the expected definition on either side: the TD side
		// applies the query to the definitions, and the database side executes the generated SQL.
		// The definition comes from DatabaseSchema.conf only for database-side schema-conf tables.
		logger.log(Level.FINE,"------------------------------------------------------");
		logger.log(Level.INFO, " [DB_ACTION] alterPKColumnMisMatchinDBTD() :: " + tableName);
		boolean action = false;
		PreparedStatement stmt = null;
		try {

			TableDefinition td = null;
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

            if (!isDatabase) {

                atq.setIsExecutable(false);
                DataAccess.alterTable(atq);

            } else {

                // For a table known only from DatabaseSchema.conf, the expected constraint name is
                // replaced throughout the SQL by the name the primary key has in the database,
                // taken from tableDefinitionFromDB. replaceAll reads the expected name as a
                // regular expression; for example, expected T_PK and database name T_PK_OLD turn
                // every T_PK in the statement into T_PK_OLD.
                if (dbaParams.tableDefinitionFromDBSchemaConf.containsKey(tableName) && !dbaParams.tableDefinitionFromDD.containsKey(tableName)) {

                    String expectedConstraintName = td.getPrimaryKey().getName();
                    String baseConstraintName = dbaParams.tableDefinitionFromDB.get(tableName).getPrimaryKey().getName();
                    logger.log(Level.FINE," [DB_ACTION] expectedConstraintName ::: {0} baseConstraintName ::: {1}", new Object[]{expectedConstraintName, baseConstraintName});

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
		// Adds each named foreign key that appears in the table's definition, matched by name
		// ignoring case; names with no matching definition are passed over. The result is true
		// once any key has been added. The first exception stops the loop, records the failure and
		// blocks with all the names.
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
			// Each name is trimmed before the case-insensitive comparison with the definition's
			// key names.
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
						// The database statement is built by hand; for columns A,B referencing
						// M(X,Y) it reads "ALTER TABLE T ADD CONSTRAINT FK1 FOREIGN KEY (A,B)
						// REFERENCES M (X,Y ) ", with each deleteCharAt removing the comma after
						// the last column.
						if(isDatabase) {

							/// add fks in database
							StringBuilder fkConstraintQuery = new StringBuilder("ALTER TABLE "+tableName+" ADD CONSTRAINT "+fkDefUsed.getName()+" FOREIGN KEY (");
							for(String localColumn:fkDefUsed.getFkColumns()) {
								fkConstraintQuery.append(localColumn+",");
							}
							fkConstraintQuery.deleteCharAt(fkConstraintQuery.length()-1);
							fkConstraintQuery.append(") REFERENCES ").append(fkDefUsed.getMasterTableName()).append(" (");
							for(String refColumn:fkDefUsed.getFkRefColumns()) {
								fkConstraintQuery.append(refColumn+",");
							}
							fkConstraintQuery.deleteCharAt(fkConstraintQuery.length()-1);
							fkConstraintQuery.append(" ) ");
							// On PostgreSQL the definition's constraint string is appended with
							// hyphens turned into spaces; other databases get no extra clause.
							if(dbaParams.isPgSQLDB) {
								fkConstraintQuery.append(fkDefUsed.getConstraintsAsString().replaceAll("-", " "));
							}
							stmt = dbaParams.connection.prepareStatement(fkConstraintQuery.toString());
							logger.log(Level.FINE," [DB_ACTION] addMissingFKinDB - Query to add FK in DB for Table "+tableName+" ::: "+fkConstraintQuery.toString());
							stmt.execute();
							logger.log(Level.INFO," [DB_ACTION] addMissingFKinDB foreign key added in db for :: "+tableName);

							action = true;
						} else {// add fks in the table definitions
							// On the TD side any ConstraintDefinition row already carrying this
							// name is deleted first, so the add that follows does not meet an
							// existing entry of that name.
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
		// Deletes from ConstraintDefinition, in one query, every row whose name is among the
		// trimmed keys. isFK is only logged, so the same path serves foreign and unique keys. The
		// block remark uses the untrimmed names.
		logger.log(Level.FINE,"------------------------------------------------------");
		logger.log(Level.INFO, " [DB_ACTION] removeExcessFKinTD() :: " + tableName+"isFK :: "+isFK);

		boolean action = false;
		try{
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
		// Drops each excess key from the database table with a plain DROP CONSTRAINT, trimming
		// each name. The first failure ends the loop and blocks with all names; an empty array
		// returns false.
		logger.log(Level.FINE,"------------------------------------------------------");
		logger.log(Level.INFO, " [DB_ACTION] removeExcessFKUKinDB() :: " + tableName+"isFK :: "+isFK);
		PreparedStatement stmt = null;
		boolean action = false;
		try{

				for (String excessKey : excesskeys) {
					{
						excessKey = excessKey.trim();
						String alterTableQuery = "ALTER TABLE " + tableName + " DROP CONSTRAINT " +excessKey ;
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

/**
 * 1. Drop the existing Unique Key Constraint in DB, if any.
 * 2. Remove the Unique Key from the metadata if it is present in ConstraintDefinition.
 * 3. Add the Unique Key Constraint for the Unique Key Definition.
 *         AlterTableQuery.addUniqueKey
 */

protected boolean alterDropAddUKConstraintInDB(UniqueKeyDefinition uniqueKeyDefinition,String tableName,DBASubTask.SubTaskType subTaskType)
{
	// Replaces a unique key in the database and the metadata. Any key of that name is dropped
	// first: by checkAndDropConstraintInDB outside PostgreSQL, by dropUKConstraintIfExistsInDB on
	// it. Their results are not checked, so a missing key does not stop the action. If
	// ConstraintDefinition already has the name, it is removed through a non-executable query. The
	// key is then added through DataAccess.alterTable without setIsExecutable(false), unlike the
	// TD-only methods.
	PreparedStatement stmt = null;
	logger.log(Level.FINE, "------------------------------------------------------");
	boolean action =false;
	try
	{
		logger.log(Level.INFO, " [DB_ACTION] alterDropAddUKConstraintInDB() :: " + tableName + " UK :: " + uniqueKeyDefinition);

		if (!dbaParams.isPgSQLDB)
		{
			checkAndDropConstraintInDB(uniqueKeyDefinition.getName(),tableName);
		}
		else
		{
			dropUKConstraintIfExistsInDB(uniqueKeyDefinition.getName(), tableName);
		}
		// The ConstraintDefinition lookup by name decides whether the metadata already holds this
		// key and must drop it before the add.
		SelectQueryImpl sq=new SelectQueryImpl(new Table("ConstraintDefinition"));
	    sq.addSelectColumn(new Column("ConstraintDefinition","CONSTRAINT_ID"));
	    Criteria constDefExistCriteria= new Criteria(new Column("ConstraintDefinition", "CONSTRAINT_NAME"), uniqueKeyDefinition.getName(), 0);
	    sq.setCriteria(constDefExistCriteria);
	    logger.log(Level.FINE, " [DB_ACTION] alterDropAddUKConstraintInDB() - SelectQuery ::: " + RelationalAPI.getInstance().getSelectSQL(sq));
	    DataObject dObj=DataAccess.get(sq);
	    logger.log(Level.FINE, " [DB_ACTION] alterDropAddUKConstraintInDB() - dObj ::: " + dObj);
	    if (!dObj.isEmpty()) {
    		AlterTableQuery atqDel = new AlterTableQueryImpl(tableName);
    		atqDel.removeUniqueKey(uniqueKeyDefinition.getName());
    		atqDel.setIsExecutable(false);
    		logger.log(Level.INFO, " [DB_ACTION] alterDropAddUKConstraintInDB() - atqDel :: " + atqDel);
    		DataAccess.alterTable(atqDel);
	    }
		AlterTableQuery atq = new AlterTableQueryImpl(tableName);
		atq.addUniqueKey(uniqueKeyDefinition);
		String query = getSQLQueryForAlterTableObject(atq);
		logger.log(Level.FINE, " [DB_ACTION] alterDropAddUKConstraintInDB() - query to add missing UK in DB for table " + tableName + " ::: " + query);
		logger.log(Level.INFO, " [DB_ACTION] alterDropAddUKConstraintInDB() atq :: " + atq);
		DataAccess.alterTable(atq);
		logger.log(Level.INFO, " [DB_ACTION] alterDropAddUKConstraintInDB() unique key [" + uniqueKeyDefinition.getName() + "] cols :: " + uniqueKeyDefinition.getColumns() +" added in db for :: " + tableName);
		action = true;
		// The key name is recorded as altered with the flag false, matching the isTD value
		// handleExcessUK passes to isUkAlteredAlready, so that method skips this key on the
		// database side.
		DBAUtil.setAlteredUkConstraint(uniqueKeyDefinition.getName(),false,dbaParams);
	}
	catch (Exception sqle)
	{
		sqle.printStackTrace();
		logger.log(Level.SEVERE, " [DB_ACTION] alterDropAddUKConstraintInDB() ::: Error occurred :: ", sqle);
		dbaParams.actionFailureMessage.append(sqle);
		isBlock(tableName,subTaskType,uniqueKeyDefinition.getName());
		action = false;
	}
	finally 
	{
		logger.log(Level.FINE, "------------------------------------------------------");
		try 
		{
			if (stmt != null)
			{
			    stmt.close();
			}
		} catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
	return action;
}

/**
 * Returns true only for a single-column unique key whose column exists in the given definition and
 * is nullable; multi-column keys and unknown columns give false.
 */
private boolean isNullableUniqueKey(TableDefinition tdInDD,UniqueKeyDefinition ukd) { 
	// Only single-column keys are considered; for a key (A) the result follows column A's nullable
	// flag.
	if(ukd.getColumns().size()==1) {
		ColumnDefinition cd	=	tdInDD.getColumnDefinitionByName(ukd.getColumns().get(0));
	
		if(cd!=null && cd.isNullable()) { 
			logger.log(Level.INFO, " [DB_ACTION] isNullableUniqueKey() [" + tdInDD.getTableName() + "] DD unique key [" + ukd.getName() + "]" + " cols :: " + ukd.getColumns() +" is nullable true");
			   return true; 
			}
	}
	logger.log(Level.INFO, " [DB_ACTION] isNullableUniqueKey() [" + tdInDD.getTableName() + "] DD unique key [" + ukd.getName() + "]" + " cols :: " + ukd.getColumns() +" is nullable false");
	return false;
		
	}

protected boolean alterDropUKConstraintInTD(String tableName, String excessNamedUkinTD,DBASubTask.SubTaskType subTaskType)
{
	  // Removes a unique key from the table definitions only, through a non-executable
	  // AlterTableQuery. On failure the result stays false and the key name is blocked.
	  logger.log(Level.FINE, "------------------------------------------------------");
	  boolean action = false;
	  try {
	    logger.log(Level.INFO, " [DB_ACTION] alterDropUKConstraintInTD() :: " + tableName + " excessNamedUkinTD :: " + excessNamedUkinTD);
	    AlterTableQuery atq = new AlterTableQueryImpl(tableName);
	    atq.removeUniqueKey(excessNamedUkinTD);
		atq.setIsExecutable(false);
	    logger.log(Level.FINE, " [DB_ACTION] alterDropUKConstraintInTD() - AlterTableQuery object for table " + tableName + " ::: " + atq);
	    logger.log(Level.FINE, " [DB_ACTION] alterDropUKConstraintInTD() - AlterTable Query for table " + tableName + " ::: " + getSQLQueryForAlterTableObject(atq));
	    DataAccess.alterTable(atq);
	    logger.log(Level.INFO, " [DB_ACTION] alterDropUKConstraintInTD() unique key [" + excessNamedUkinTD + "] has been removed from TD td for :: " + tableName);
	    action = true;
	 }
	    catch(Exception sqle)
	 {
		 sqle.printStackTrace();
		 logger.log(Level.SEVERE, " [DB_ACTION] alterDropAddUKConstraintInTD() ::: Error occurred :: ", sqle);
		 dbaParams.actionFailureMessage.append(sqle);
		 dbaParams.actionFailureMessage.append(" :: ");
		 isBlock(tableName,subTaskType,excessNamedUkinTD);
	 }
	    return action;
}

/**
 * Add the Unique Key Definition to the TD metadata, or modify it there
 * if a constraint of that name already exists in ConstraintDefinition.
 *         AlterTableQuery.addUniqueKey / AlterTableQuery.modifyUniqueKey
 */

protected boolean alterDropAddUKConstraintInTD(UniqueKeyDefinition uniqueKeyDefinition,String tableName,DBASubTask.SubTaskType subTaskType)
{
	// Puts a unique key definition into the table definitions, using modifyUniqueKey when
	// ConstraintDefinition already holds a row of that name and addUniqueKey otherwise, with a
	// non-executable query. Success records the key as altered with the flag true, the TD-side
	// value handleExcessUK checks.
	PreparedStatement stmt = null;
	logger.log(Level.FINE, "------------------------------------------------------");
	boolean action =false;
	try
	{
		logger.log(Level.INFO, " [DB_ACTION] alterDropAddUKConstraintInTD() :: " + tableName + " UK :: " + uniqueKeyDefinition);
		SelectQueryImpl sq=new SelectQueryImpl(new Table("ConstraintDefinition"));
	    sq.addSelectColumn(new Column("ConstraintDefinition","CONSTRAINT_ID"));
	    Criteria constDefExistCriteria= new Criteria(new Column("ConstraintDefinition", "CONSTRAINT_NAME"), uniqueKeyDefinition.getName(), 0);
	    sq.setCriteria(constDefExistCriteria);
	    logger.log(Level.FINE, " [DB_ACTION] alterDropAddUKConstraintInTD() - SelectQuery ::: " + RelationalAPI.getInstance().getSelectSQL(sq));
	    DataObject dObj=DataAccess.get(sq);
	    boolean existsInConstraintDefnTable=false;
	    if (!dObj.isEmpty()) {
	    	existsInConstraintDefnTable=true;
	    }
		logger.log(Level.INFO, " [DB_ACTION] alterDropAddUKConstraintInTD() :: " + tableName + " UK :: " + uniqueKeyDefinition.getName() +" ::existsInConstraintDefnTable ::"+existsInConstraintDefnTable);
		AlterTableQuery atq = new AlterTableQueryImpl(tableName);
		if(existsInConstraintDefnTable) {
			atq.modifyUniqueKey(uniqueKeyDefinition);
		}
		else {
			atq.addUniqueKey(uniqueKeyDefinition);
		}
		atq.setIsExecutable(false);
		logger.log(Level.FINE, " [DB_ACTION] alterDropAddUKConstraintInTD() - AlterTableQuery object for table " + tableName + " ::: " + atq);
		logger.log(Level.FINE, " [DB_ACTION] alterDropAddUKConstraintInTD() - AlterTable Query for table " + tableName + " ::: " + getSQLQueryForAlterTableObject(atq));
		DataAccess.alterTable(atq);
		logger.log(Level.INFO, " [DB_ACTION] alterDropAddUKConstraintInTD() unique key [" + uniqueKeyDefinition.getName() + "] cols :: " + uniqueKeyDefinition.getColumns() +" added in td for :: " + tableName);
		action = true;
		DBAUtil.setAlteredUkConstraint(uniqueKeyDefinition.getName(),true,dbaParams);
	}
	catch (Exception sqle)
	{
		sqle.printStackTrace();
		logger.log(Level.SEVERE, " [DB_ACTION] alterDropAddUKConstraintInTD() ::: Error occurred :: ", sqle);
		dbaParams.actionFailureMessage.append(sqle);
		isBlock(tableName,subTaskType,uniqueKeyDefinition.getName());
		action = false;
	}
	finally
	{
		logger.log(Level.FINE, "------------------------------------------------------");
		try
		{
			if (stmt != null)
			{
				stmt.close();
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	return action;
}

protected boolean addMissingUK(TableDefinition tableDefinition,UniqueKeyDefinition uniqueKeyDefinition,String tableName, DBASubTask.SubTaskType subTaskType)
{
	// Adds a missing unique key by delegating to alterDropAddUKConstraintInDB, which drops any key
	// of that name before adding it.
	logger.log(Level.FINE, "------------------------------------------------------");
	logger.log(Level.INFO, " [DB_ACTION] addMissingUK() :: " + tableName + "  UniqueKeyDefinition :: " + uniqueKeyDefinition);
	boolean	issueFixed =	false;
	issueFixed = alterDropAddUKConstraintInDB(uniqueKeyDefinition, tableName,subTaskType);
	logger.log(Level.INFO, " [DB_ACTION] addMissingUK() :: " + tableName + "  Added UK in DB ? " + issueFixed);
	return issueFixed;
}

protected boolean handleExcessNamedUKinDB(String tableName,List<String> excessUKNames, DBASubTask.SubTaskType subTaskType)
{
	// Drops each named key in turn, with the same database split as alterDropAddUKConstraintInDB,
	// and keeps going after a failure. If any drop failed, the whole name list is blocked once; an
	// empty list returns true.
	boolean issueFixed = true;
	for( String excessUKName :excessUKNames){
		 if(!dbaParams.isPgSQLDB)
		 {
		 logger.log(Level.INFO, " [DB_ACTION] handleExcessNamedUKinDB() UK Name :: [" + excessUKName + "], Going to checkAndDropConstraintInDB()");
		 if(!checkAndDropConstraintInDB(excessUKName, tableName)){
			 issueFixed=false;
		 }
		 }
		 else
		 {
			 logger.log(Level.INFO, " [DB_ACTION] handleExcessNamedUKinDB() UK Name :: [" + excessUKName + "], Going to dropUKConstraintIfExists()");
			 if(!dropUKConstraintIfExistsInDB(excessUKName, tableName)){
				 issueFixed=false;
			 }
		 }
	}
	if (!issueFixed) {
        isBlock(tableName,subTaskType,excessUKNames);
    }
	return issueFixed;
}


protected boolean handleExcessNamedUKinTD(String tableName,List<String> excessUKNames,DBASubTask.SubTaskType subTaskType)
{
	// Removes each named key from the table definitions, continuing after failures.
	// alterDropUKConstraintInTD already blocks a failing name, and the whole list is then blocked
	// again, so a failing name can appear twice in the remarks.
	boolean issueFixed = true;

	for( String excessUKName :excessUKNames)
	{
		logger.log(Level.INFO, " [DB_ACTION] handleExcessNamedUKinTD() UK Name :: [" + excessUKName + "], Going to alterDropUKConstraintInTD()");

		if(!alterDropUKConstraintInTD(tableName, excessUKName,subTaskType))
		{
			issueFixed=false;
		}
	}
	if (!issueFixed)
	{
        isBlock(tableName,subTaskType,excessUKNames);
    }
	return issueFixed;
}

protected boolean handleExcessUK(Map<String, TableDefinition> tableDefinitions,Map<String, TableDefinition> tableDefinitionFromDD,String tableName , List<String> excessUKCols,boolean isTD,DBASubTask.SubTaskType subTaskType)
{
	// Shrinks or drops the unique keys that contain excess columns, on the TD or database side as
	// isTD says. Excess columns are first grouped under every key containing them, then each key
	// is handled once. Example: key U1(A,B,C) with excess [B,C] keeps [A]; on the database U1 is
	// dropped and re-added as U1(A), and on the TD side the B and C rows are deleted from its
	// metadata. With excess [A,B,C] nothing remains and U1 is dropped.
	logger.log(Level.INFO, " [DB_ACTION] handleExcessUK() tableName :: [" + tableName + "], isTD [" + isTD + "], Excess UKCol :: [" + excessUKCols + "]");

	TableDefinition tableDefinition = tableDefinitions.get(tableName);
	List<UniqueKeyDefinition> ukDefList = tableDefinition.getUniqueKeys();
	logger.log(Level.INFO, " [DB_ACTION] handleExcessUK() tableName :: [" + tableName + "], isTD [" + isTD + "], ukDefList :: " + ukDefList);

	Map<String, Map<String, Object>> ukNameVsExcessUKCols =	 new HashMap<String, Map<String,Object>>();
	/*
	each excessUKCols is checked against every UK of the table.
	 if it matches, it is put in the ukNameVsExcessUKCols map.
		 where key is ukName and value is also Map
   * 		 where 
   * 			key1 = "excessUKColumns" , value = List of ExcessUKCol  each can be multicol UK
           	key2 = "ukDefn"  , value = uniqueKeyDefinition (taken from DD for a named UK)
	 */
   boolean	issueFixed =	false;
   // With no unique keys, or no key containing an excess column, the map stays empty and the
   // method returns false.
   if(ukDefList!=null) { 
	
   for (String excessUKCol : excessUKCols)
			{
			   // check each UK of the table for excessUKCol
			for (UniqueKeyDefinition uniqueKeyDefinition :ukDefList){
				List<String> ukCols	=	uniqueKeyDefinition.getColumns();
				// existsInList decides whether the excess column belongs to this key; one excess
				// column can fall into several keys, each getting its own map entry.
				boolean ukColMatched=DBAUtil.existsInList(ukCols,excessUKCol);
				
				if(ukColMatched)
					{
						logger.log(Level.INFO, " [DB_ACTION] handleExcessUK() tableName :: [" + tableName + "], isTD [" + isTD + "], Excess UKCol :: [" + excessUKCol + "] UK Name :: " + uniqueKeyDefinition.getName());
						// excess col matches this ukCols , so put it in the map
						if(ukNameVsExcessUKCols.containsKey(uniqueKeyDefinition.getName())) {	
							// ukName already present, an earlier excess col of this multicol UK added it
							//Map with ukName already exists, so get its map.
							Map<String, Object> excessMap = ukNameVsExcessUKCols.get(uniqueKeyDefinition.getName());
							//get the value from this map for key "excessUKColumns"
							List<String>	excessUKColNames = (List<String>)excessMap.get("excessUKColumns");
							 //put the excessUkCol name into this list
							excessUKColNames.add(excessUKCol);
							//put this back to excessMap & ukNameVsExcessUKCols map
							excessMap.put("excessUKColumns",excessUKColNames);
						
							// The map entry keeps the definition returned by getNamedUKDefn, so
							// the later column subtraction works on DataDictionary columns for
							// named keys.
							uniqueKeyDefinition=getNamedUKDefn(tableDefinitionFromDD, tableName,isTD,uniqueKeyDefinition);
							excessMap.put("ukDefn",uniqueKeyDefinition);
							ukNameVsExcessUKCols.put(uniqueKeyDefinition.getName(), excessMap);
						}
					     else
						     {
							     // first time entry of a ukName in the map , so create everything from start
							     	List<String>	excessUKColNames	=	new ArrayList<String>();
									excessUKColNames.add(excessUKCol);
									Map<String, Object> excessMap =	 new HashMap<String , Object>();
									excessMap.put("excessUKColumns",excessUKColNames);
									
									uniqueKeyDefinition=getNamedUKDefn(tableDefinitionFromDD, tableName,isTD,uniqueKeyDefinition);

									 excessMap.put("ukDefn", uniqueKeyDefinition);
									 ukNameVsExcessUKCols.put(uniqueKeyDefinition.getName(), excessMap);
							
						   }
					}
			}

		}
	}
	logger.log(Level.INFO, " [DB_ACTION] handleExcessUK() isTD ["+isTD+"], ukNameVsExcessUKCols  :: "+ ukNameVsExcessUKCols);
	// Keys are processed once each, so a key with several excess columns is rewritten a single
	// time with all of them removed.
	if(!ukNameVsExcessUKCols.isEmpty())
	{
		boolean allFixed = true;
		Set<Map.Entry<String, Map<String, Object>>> entrySet  =ukNameVsExcessUKCols.entrySet();
		for(Map.Entry<String, Map<String, Object>> entry: entrySet)
		{			
				// A key already altered in this run counts as resolved and is not touched again.
				if(DBAUtil.isUkAlteredAlready(entry.getKey(),isTD,dbaParams)) {
					issueFixed =	true;
					logger.log(Level.INFO, " [DB_ACTION] handleExcessUK() UK Name :: "+entry.getKey()+"  :: Ignoring this action as it has been already altered.");
					   
				}
				else {
				
					Map<String, Object> excessValues = entry.getValue();
					List<String> excessUKColNames = (List<String>)excessValues.get("excessUKColumns");
					UniqueKeyDefinition ukDefn = (UniqueKeyDefinition)excessValues.get("ukDefn");
					List<String> actualUKCols=	new ArrayList<String>();
					//get all the cols of the ukDefn from above and prepare new ukDefn
					List<String> columns = ukDefn.getColumns();
					for(String column : columns) {
						actualUKCols.add(column);
					}
					// The remaining columns are the key's columns minus every excess column;
					// removeAll drops all copies, so the result may be empty.
					actualUKCols.removeAll(excessUKColNames);
					
					logger.log(Level.INFO, " [DB_ACTION] handleExcessUK() UK Name :: ["+ukDefn.getName()+"],  isTD ["+isTD+"], :: actualUKCols :: "+actualUKCols+" excessUKColNames :"+excessUKColNames);
					if(!actualUKCols.isEmpty())
					{
						UniqueKeyDefinition newUKDefn = new UniqueKeyDefinition();
						newUKDefn.setName(ukDefn.getName());
						for(String actualUKCol : actualUKCols) {
							newUKDefn.addColumn(actualUKCol);
						}
						
						logger.log(Level.INFO, " [DB_ACTION] handleExcessUK() UK Name :: ["+ukDefn.getName()+"], isTD [" + isTD + "], :: newUKDefn :: "+newUKDefn);

						if(isTD)
						{
							logger.log(Level.INFO, " [DB_ACTION] handleExcessUK() UK Name :: ["+ukDefn.getName()+"], isTD [" + isTD + "] Going to delExcessColsFromUniqueKeyDefn()");

							// On the TD side only the excess column rows are deleted from the
							// stored key, while on the database side the reduced key is dropped
							// and re-added as a whole.
							issueFixed = delExcessColsFromUniqueKeyDefn(tableName, ukDefn.getName(), excessUKColNames);
						}
						else
						{
							logger.log(Level.INFO, " [DB_ACTION] handleExcessUK() UK Name :: ["+ukDefn.getName()+"], isTD [" + isTD + "] Going to alterDropAddUKConstraintInDB()");

							issueFixed = alterDropAddUKConstraintInDB(newUKDefn, tableName,subTaskType);
						}
					}
					else
					{
						//all	columns	are	excess and the UK should be dropped from corresponding datastore
						if(isTD)
						{
							logger.log(Level.INFO, " [DB_ACTION] handleExcessUK() UK Name :: ["+ukDefn.getName()+"], isTD [" + isTD + "] Going to checkAndDeleteConstraintDefinition()");
							issueFixed = alterDropUKConstraintInTD(tableName,ukDefn.getName(),subTaskType);	
						}
						else
						{
							// Dropping the whole key uses the same per-database split as the other
							// unique key drops.
							if(!dbaParams.isPgSQLDB)
							{
								logger.log(Level.INFO, " [DB_ACTION] handleExcessUK() UK Name :: ["+ukDefn.getName()+"], isTD [" + isTD + "] Going to checkAndDropConstraintInDB()");
								issueFixed = checkAndDropConstraintInDB(ukDefn.getName(), tableName);
							}
							else
							{
								logger.log(Level.INFO, " [DB_ACTION] handleExcessUK() UK Name :: ["+ukDefn.getName()+"], isTD [" + isTD + "] Going to dropUKConstraintIfExists()");
								issueFixed = dropUKConstraintIfExistsInDB(ukDefn.getName(), tableName);
							}
						}
					}
				}
				allFixed = allFixed && issueFixed;
		}
		issueFixed = allFixed;
	}
  // issueFixed is true only when every key processed was fixed, so an earlier failure is not
  // hidden by a later success.
  return  issueFixed;
}

/**
 * Returns the DataDictionary unique key of the same name, matched ignoring case, when isNamedUK
 * says the key is named. Otherwise, or if DataDictionary has no such key, the given definition
 * comes back unchanged.
 */
private UniqueKeyDefinition getNamedUKDefn(Map<String, TableDefinition> tableDefinitionFromDD,String tableName,boolean isTD,UniqueKeyDefinition uniqueKeyDefinition) {
	   //for a	named UK,get the	UK defn	from	DD	as UKDefn in TableDefn(having name)	may	not	contain	the same columns
		boolean	isNamedUK	=	DBAUtil.isNamedUK(tableName,uniqueKeyDefinition.getName(),isTD,dbaParams);
		if(isNamedUK) {
			List<UniqueKeyDefinition> uniqueKeys = tableDefinitionFromDD.get(tableName).getUniqueKeys();
			if(uniqueKeys!=null) {
				for(UniqueKeyDefinition ddUKDefn:uniqueKeys) {
					if(ddUKDefn.getName().equalsIgnoreCase(uniqueKeyDefinition.getName())){ 
					uniqueKeyDefinition	=	ddUKDefn;
					break;
					}
				}
			}
		}
		return	uniqueKeyDefinition;

}

	protected boolean alterFKColumnMisMatchinDBTD(String tableName, boolean isDatabase, DBASubTask.SubTaskType subTaskType) //where (FK is configured incorrectly in DataDictionary)
	{
		// Re-applies every foreign key of the table's expected definition through
		// modifyForeignKey, not only the mismatched ones, on the side isDatabase selects. The
		// first failure stops the loop and blocks with that key's name; a table with no foreign
		// keys returns false.
		logger.log(Level.FINE, "------------------------------------------------------");
		logger.log(Level.INFO, " [DB_ACTION] alterFKColumnMisMatchinDBTD() :: "+tableName+"  isDB :: "+isDatabase);
		
		boolean action = false;
		String fkName = "";
		
		PreparedStatement stmt = null;
		
		try
		{
			ForeignKeyDefinition fkDef= null;
			
			TableDefinition tableDefinition = null;
			
			if(isDatabase && DBAUtil.isOpmDBSchemaTable(tableName, dbaParams))
			{
				tableDefinition= dbaParams.tableDefinitionFromDBSchemaConf.get(tableName);
			}
			else
			{
				tableDefinition = dbaParams.tableDefinitionFromDD.get(tableName);
			}
		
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
				
				if(!isDatabase)
				{					//Updating TD
					atq.setIsExecutable(false);
					DataAccess.alterTable(atq);
				}
				else
				{					//DB table alter
					 stmt= dbaParams.connection.prepareStatement(sqlForAlterTable);
					 stmt.execute();
				}			
				
				logger.log(Level.INFO, " [DB_ACTION] alterFKColumnMisMatchinDBTD() - Fk column MisMatch for "+fkDef.getName()+" has been altered");
				action = true;
			}
		}
		catch (Exception ex)
		{
			logger.log(Level.SEVERE, " [DB_ACTION] alterFKColumnMisMatchinDBTD() ::: Error occurred :: ", ex);
			dbaParams.actionFailureMessage.append(ex);
			ex.printStackTrace();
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
		// Removes the TableDetails row of a table that exists in the definitions but not in the
		// database. Only DataAccessException is caught, so other runtime exceptions reach the
		// caller.
		logger.log(Level.FINE, "------------------------------------------------------");
		logger.log(Level.INFO, "{0}Going to remove stale table from TD :: tableName :: {1}",new Object[]{ " [DB_ACTION] ", tableName});
		
		boolean action = false;
		
		try
		{
			DeleteQuery delQuery = new DeleteQueryImpl("TableDetails");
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
			isBlock(tableName, subTaskType, tableName);
			action = false;
		}
		
		logger.log(Level.FINE, "------------------------------------------------------");
		return action;
	}
	
	protected boolean modifyColumnNotNullMisMatch(String tableName, Set<String> columnSet, boolean isDatabase,DBASubTask.SubTaskType subTaskType)	//Not Null (TD & DB)
	{
		// Re-applies the full expected definition of each listed column to resolve nullability
		// differences, per column and on the side isDatabase selects. Each column has its own try,
		// so one failure blocks that column and turns the result false while the rest still run.
		// The outer catch only records failures outside the loop and leaves the result unchanged.
		AlterTableQuery atq = null;
		PreparedStatement stmt = null;
		
		logger.log(Level.FINE, "------------------------------------------------------");
		logger.log(Level.INFO, "{0}Going to perform action for ColumnNotNullMismatch :: Table name :: {1} :: isDatabase :: {2}",new Object[]{ " [DB_ACTION] ", tableName, isDatabase});
		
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
						 // As in modifyColumnMisMatch, multi-statement SQL is split on ';' and run
						 // piece by piece.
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
		// Fills NULL cells of listed columns. For a table on the subtask's action whitelist, a
		// backup is taken first and the update SQL held in each map value is executed. Any value
		// equal to "no-default-values" stops the whole update and blocks all columns. Other tables
		// are handed to dbaExternalHooks; each column is then scanned again, and the first one
		// that still has NULL rows is blocked and makes the method return false.
		logger.log(Level.FINE, "------------------------------------------------------");
		logger.log(Level.INFO, "{0}Going to perform action for ColumnNullRows :: tableName :: {1} :: nullRowMap :: {2} ",new Object[]{ " [DB_ACTION] ", tableName, nullRowMap});
		
		// The whitelist is searched for the lower-cased table name, so only lower-case whitelist
		// entries can match.
		if(dbaParams.analyzerConfig.getDBATaskDetails(dbaParams.analyzerConfig.getTaskTypeForSubTaskType(subTaskType)).getSubTaskDetails(subTaskType).getActionWhiteListTables() != null && dbaParams.analyzerConfig.getDBATaskDetails(dbaParams.analyzerConfig.getTaskTypeForSubTaskType(subTaskType)).getSubTaskDetails(subTaskType).getActionWhiteListTables().contains(tableName.toLowerCase()))
		{
			boolean isBackupSuccess=false;
			// Without a backup nothing is changed, and this early return does not block the table.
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
					// Each value is a complete SQL statement run as it is; the map keys, the
					// column names, serve only as block remarks.
					for (Map.Entry<String, String> entry : nullRowMap.entrySet())			//Iterating for updating each cloumn
					{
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
			return action;
		}
		else
		{
			List<String> columnList = new ArrayList<>();
			columnList.addAll(nullRowMap.keySet());
			StringBuilder actionFailureMessage = new StringBuilder();
			dbaParams.dbaExternalHooks.doColumnNullRowsActionExternally(dbaParams.connection, tableName, columnList, actionFailureMessage);
			dbaParams.actionFailureMessage.append(actionFailureMessage.toString());
			for(String column : columnList)
			{
				Map<String, String> issueReCheckMap= new HashMap<>();
				// The recheck uses the DataDictionary definition when there is one, else the
				// DatabaseSchema.conf definition.
				TableDefinition tableDefFromDD = dbaParams.tableDefinitionFromDD.containsKey(tableName) ? dbaParams.tableDefinitionFromDD.get(tableName) : dbaParams.tableDefinitionFromDBSchemaConf.get(tableName);
				dbaParams.dbaScanUtil.checkForNullRows(tableDefFromDD, column, issueReCheckMap);
				if(!issueReCheckMap.isEmpty())
				{
					logger.log(Level.FINE, "{0}Discrepancy persists for subtask {1} even after module level handling :: IssueMap ::  {2}",new Object[]{ " [DB_ACTION] ", subTaskType.toString(), issueReCheckMap});
					isBlock(tableName, subTaskType, column);
					return false;
				}
			}
			return true;
		}
	}

	protected boolean deleteDuplicateRows(String tableName, Map<String, Map<String, String>> duplicateRowMap, DBASubTask.SubTaskType subTaskType) //Duplicate rows (PK)
	{
		// Deletes duplicate rows. On a whitelisted table each entry maps a constraint key to pairs
		// of column list and delete query. For each pair the table is backed up and foreign keys
		// referring to exactly those columns are dropped; the delete runs only if both steps
		// succeeded. Afterwards every dropped foreign key is restored, and a false result blocks
		// the table. Other tables go to dbaExternalHooks and are rescanned.
		logger.log(Level.FINE, "------------------------------------------------------");
		logger.log(Level.INFO, "{0}Going to perform action for DuplicateRows :: tableName :: {1} :: duplicateRowMap :: {2} ",new Object[]{ " [DB_ACTION] ", tableName, duplicateRowMap});
		
		boolean action = true;
				
		if(dbaParams.analyzerConfig.getDBATaskDetails(dbaParams.analyzerConfig.getTaskTypeForSubTaskType(subTaskType)).getSubTaskDetails(subTaskType).getActionWhiteListTables() != null && dbaParams.analyzerConfig.getDBATaskDetails(dbaParams.analyzerConfig.getTaskTypeForSubTaskType(subTaskType)).getSubTaskDetails(subTaskType).getActionWhiteListTables().contains(tableName.toLowerCase()))
		{
			PreparedStatement stmt = null;
			
			for (Map.Entry<String, Map<String, String>> entry : duplicateRowMap.entrySet())		//Iterating for deleting duplicate rows
			{
				try
				{
					// The key "false" (ignoring case) marks an entry without queries; it turns the
					// result false but does not stop other entries.
					if(!"false".equalsIgnoreCase(entry.getKey()))//NO I18N
					{
						Map<String, String> columnVsQueryMap = entry.getValue();
						for(Map.Entry<String, String> queryEntry : columnVsQueryMap.entrySet())
						{
							boolean isBackupSuccess=false;
							boolean isConstraintsDropped = false;
							isBackupSuccess = takeBackup(tableName);
							logger.log(Level.INFO, "columns list :: {0}", queryEntry.getKey());
							
							/*
							 * Strip the identifier quoting from the constraint columns:
							 * double quotes on PostgreSQL, square brackets otherwise.
							 */
							String constraintColumns = dbaParams.isPgSQLDB ? queryEntry.getKey().replaceAll("\"", ""):queryEntry.getKey().replaceAll("[\\[]","").replaceAll("[\\]]","");//NO I18N
							// For example, "\"ID\",\"NAME\"" on PostgreSQL or "[ID],[NAME]"
							// elsewhere becomes ID,NAME, the comma-separated form alterConstraints
							// compares with the referring keys' parent columns.
							logger.log(Level.INFO, "constraintColumns :: {0}", constraintColumns);														 
							// The referring foreign keys are dropped before the delete, and their
							// names are kept in dbaParams.alteredConstraints for the restore
							// below.
							isConstraintsDropped = alterConstraints(tableName, constraintColumns, true);
							logger.log(Level.INFO, "isBackupSuccess :: {0} :: isConstraintsDropped :: {1}",new Object[] {isBackupSuccess, isConstraintsDropped});														  
							// A failed backup or a failed foreign key drop skips this delete and
							// turns the result false, while later pairs are still tried.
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
			// The restore runs first and its result is combined with action, so foreign keys are
			// re-created even when a delete failed.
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
			// In the external path the duplicate map's keys become the column list given to the
			// hook, and the recheck covers the whole table rather than each entry.
			Map<DBASubTask.SubTaskType, Object> issueReCheckMap= new HashMap<>();
			columnList.addAll(duplicateRowMap.keySet()); 
			StringBuilder actionFailureMessage = new StringBuilder();
			dbaParams.dbaExternalHooks.doDuplicateRowsActionExternally(dbaParams.connection, tableName, columnList, actionFailureMessage);
			dbaParams.actionFailureMessage.append(actionFailureMessage.toString());
			TableDefinition tableDefFromDD = dbaParams.tableDefinitionFromDD.containsKey(tableName) ? dbaParams.tableDefinitionFromDD.get(tableName) : dbaParams.tableDefinitionFromDBSchemaConf.get(tableName);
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

    protected boolean deleteOrphanedRows(String tableName, Map orphanRowMap, SubTaskType subTaskType) {
        // Deletes orphaned rows using the queries stored under "deleteOrphanRow", a map of names
        // to SQL. Each query runs separately, and the result reflects the last one run; a failure
        // blocks the table but does not stop later queries. With no queries, or a failed backup,
        // nothing runs and false is returned without blocking.
        logger.log(Level.FINE, "------------------------------------------------------");
        logger.log(Level.INFO, "{0}Going to perform action for OrphanedRows :: tableName :: {1} :: orphanRowMap :: {2} ", new Object[]{" [DB_ACTION] ", tableName, orphanRowMap});
        boolean action = false;
        boolean deleteKey = orphanRowMap.containsKey("deleteOrphanRow");
        // parseBoolean gives true only for the text "true" ignoring case; a missing value gives
        // false, which means a backup is taken.
        boolean isBackupNotRequired = Boolean.parseBoolean((String) orphanRowMap.get("isBackupNotRequired"));
        logger.log(Level.INFO, " [DB_ACTION] orphanRowMap :: {0}", orphanRowMap);
        logger.log(Level.INFO, " [DB_ACTION] tableName :: {0} :: contains delete query :: {1} :: backup not required :: {2}", new Object[]{tableName, deleteKey, isBackupNotRequired});
        boolean backupTaken = false;
        if (!isBackupNotRequired) {
            backupTaken = takeBackup(tableName);
        }
        logger.log(Level.INFO, "isBackupNotRequired :: {0} :: backupTaken :: {1} :: deleteKey :: {2}", new Object[]{isBackupNotRequired, backupTaken, deleteKey});
        if (deleteKey && (isBackupNotRequired || backupTaken)) {
            PreparedStatement stmt = null;
            Map<String, String> deleteQueryMap = (Map) orphanRowMap.get("deleteOrphanRow");
            for (Map.Entry<String, String> entry : deleteQueryMap.entrySet()) {
                try {
                    String delQuery = entry.getValue().trim();
                    stmt = dbaParams.connection.prepareStatement(delQuery);
                    logger.log(Level.INFO, "{0}Query to delete orphan rows :: {1} ", new Object[]{" [DB_ACTION] ", delQuery});
                    stmt.execute();
                    logger.log(Level.INFO, "{0}Query to delete orphan rows has been executed successfully", " [DB_ACTION] ");
                    action = true;
                } catch (Exception ex) {
                    logger.log(Level.SEVERE, " [DB_ACTION] Error occurred while performing action for OrphanedRows ", ex);
                    dbaParams.actionFailureMessage.append(ex);
                    isBlock(tableName, subTaskType, tableName);
                    action = false;
                } finally {
                    logger.log(Level.FINE, "------------------------------------------------------");
                    try {
                        if (stmt != null) {
                            stmt.close();
                        }
                    } catch (Exception ex) {
                        logger.log(Level.SEVERE, " [DB_ACTION] Error occurred while closing the preparedStatement ", ex);
                    }
                }
            }
        } else {
            logger.log(Level.SEVERE, "Queries not available or backup failed before processing orphan rows. Skipping action.");
        }
        return action;
    }

    /**
     * Removes a unique key outside PostgreSQL, where it may exist as a unique constraint or as a
     * unique index. When isUniqueInDB reports the index of that name as unique, it is dropped
     * through dropUKConstraintIfExistsInDB. Otherwise a guarded DROP INDEX runs, whose existence
     * check binds the name as a parameter while the DROP itself uses the name as text. Returns
     * false on failure.
     */
    private boolean checkAndDropConstraintInDB(String ukName, String tableName) {
        if (isUniqueInDB(tableName, ukName)) {
            logger.log(Level.INFO, " [DB_ACTION] DBAnalyzerAction.checkAndDropConstraint() :: tableName ::" + tableName + " :: ukName :: " + ukName + ". Going to drop UNIQUE Constraint");
            return dropUKConstraintIfExistsInDB(ukName, tableName);
        } else {
            logger.log(Level.INFO, " [DB_ACTION] DBAnalyzerAction.checkAndDropConstraint() :: tableName ::" + tableName + " :: ukName :: " + ukName + ". Going to drop UNIQUE Index");
            PreparedStatement stmt = null;
            // The guard looks the name up in sysindexes, so a missing index makes the statement do
            // nothing and still counts as success.
            String dropConstraintQuery = "IF EXISTS (SELECT NAME FROM sysindexes WHERE NAME = ?) DROP INDEX " + ukName + " ON " + tableName;
            try {
                stmt = dbaParams.connection.prepareStatement(dropConstraintQuery);
                stmt.setString(1, ukName);
                logger.log(Level.INFO, " [DB_ACTION] DBAnalyzerAction.checkAndDropConstraint() :: Drop Constraint Query to be executed - " + dropConstraintQuery + " stmt :: " + stmt);
                stmt.execute();
                logger.log(Level.INFO, " [DB_ACTION] DBAnalyzerAction.checkAndDropConstraint() :: Drop Constraint Query executed successfully for " + tableName);
                return true;
            } catch (Exception ex) {
                ex.printStackTrace();
                logger.log(Level.INFO, " [DB_ACTION] DBAnalyzerAction.checkAndDropConstraint() :: Drop Constraint Query failed for " + tableName);
                dbaParams.actionFailureMessage.append(ex);
                dbaParams.actionFailureMessage.append(" :: ");
            } finally {
                if (stmt != null) {
                    try {
                        stmt.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            return false;
        }
    }

    /**
     * Reads the is_unique flag of the non-primary-key index with this table name and index name
     * from the catalog views, taking the first row; no row, or any error, gives false.
     */
    private boolean isUniqueInDB(String tableName, String constraintName) {
        PreparedStatement stmt = null;
        ResultSet result = null;
        Boolean isUnique = false;
        String query = "SELECT DISTINCT Tab.name AS TableName, Ind.name AS IndexName, Col.name AS ColumnName, Ind.is_unique AS IsUnique FROM sys.indexes Ind INNER JOIN sys.tables AS Tab ON Tab.object_id = Ind.object_id INNER JOIN sys.index_columns IC ON Ind.object_id = IC.object_id AND Ind.index_id = IC.index_id";
        query += " INNER JOIN sys.all_columns Col ON Tab.object_id = Col.object_id AND IC.column_id = Col.column_id WHERE Ind.is_primary_key = 0 AND Tab.name = ? AND Ind.name = ? ORDER BY TableName , Ind.name ";
        try {
            stmt = dbaParams.connection.prepareStatement(query);
            stmt.setString(1, tableName);
            stmt.setString(2, constraintName);
            logger.log(Level.INFO, " [DB_ACTION] DBAnalyzerAction.isUniqueInDB() :: tableName ::  " + tableName + " :: constraintName :: " + constraintName + " :: query - " + query);
            result = stmt.executeQuery();
            // Only the first row's flag is read; all rows of one index carry that index's
            // is_unique value.
            if (result != null && result.next()) {
                isUnique = result.getBoolean("IsUnique");
            }
            logger.log(Level.INFO, " [DB_ACTION] DBAnalyzerAction.isUniqueInDB() :: constraintName - " + constraintName + " isUnique :: " + isUnique);
            return isUnique;
        } catch (Exception ex) {
            logger.log(Level.SEVERE, " [DB_ACTION] DBAnalyzerAction.isUniqueInDB() :: Error occurred", ex);
            dbaParams.actionFailureMessage.append(ex);
            dbaParams.actionFailureMessage.append(" :: ");
        } finally {
            if (result != null) {
                try {
                    result.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }

    /**
     * Drops a unique key with the SQL generated for a removeUniqueKey query; a failure returns
     * false with the exception appended to actionFailureMessage.
     */
    private boolean dropUKConstraintIfExistsInDB(String ukName, String tableName) {
        PreparedStatement stmt = null;
        try {
            AlterTableQuery atq = new AlterTableQueryImpl(tableName);
            atq.removeUniqueKey(ukName);
            String dropConstraintQuery = getSQLQueryForAlterTableObject(atq);
            stmt = dbaParams.connection.prepareStatement(dropConstraintQuery);
            logger.log(Level.INFO, " [DB_ACTION] DBAnalyzerAction.dropUKConstraintIfExistsInDB() :: Drop Constraint Query to be executed - " + dropConstraintQuery + " stmt :: " + stmt);
            stmt.execute();
            logger.log(Level.INFO, " [DB_ACTION] DBAnalyzerAction.dropUKConstraintIfExistsInDB() :: Drop Constraint Query executed successfully for " + tableName);
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            logger.log(Level.INFO, " [DB_ACTION] DBAnalyzerAction.dropUKConstraintIfExistsInDB() :: Drop Constraint Query failed for " + tableName);
            dbaParams.actionFailureMessage.append(ex);
            dbaParams.actionFailureMessage.append(" :: ");
        } finally {
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }

    /**
     * Deletes the ConstraintDefinition rows of the given name if any exist. Returns true both when
     * rows were deleted and when none were found, and false only on error.
     */
    private boolean checkAndDeleteConstraintDefinition(String constraintName) {
        SelectQueryImpl sq = new SelectQueryImpl(new Table("ConstraintDefinition"));
        sq.addSelectColumn(new Column("ConstraintDefinition", "CONSTRAINT_ID"));
        Criteria constDefExistCriteria = new Criteria(new Column("ConstraintDefinition", "CONSTRAINT_NAME"), constraintName, 0);
        sq.setCriteria(constDefExistCriteria);
        try {
            logger.log(Level.FINE, " [DB_ACTION] checkAndDeleteConstraintDefinition() - SelectQuery ::: " + RelationalAPI.getInstance().getSelectSQL(sq));
            DataObject dObj = DataAccess.get(sq);
            if (dObj != null && !dObj.isEmpty()) {
                DeleteQuery delQuery = new DeleteQueryImpl("ConstraintDefinition");
                delQuery.setCriteria(new Criteria(new Column("ConstraintDefinition", "CONSTRAINT_NAME"), constraintName, 0));
                logger.log(Level.FINE, " [DB_ACTION] checkAndDeleteConstraintDefinition() - DeleteQuery ::: " + delQuery);
                DataAccess.delete(delQuery);
            }
            return true;
        } catch (Exception ex) {
            dbaParams.actionFailureMessage.append(ex);
            dbaParams.actionFailureMessage.append(" :: ");
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Deletes chosen columns from one unique key in the stored metadata. Column IDs come from
     * joining TableDetails and ColumnDetails on TABLE_ID for this table and the excess names; the
     * constraint ID comes from the first ConstraintDefinition row of the name. For example, excess
     * B and C with IDs 71 and 72 under constraint 15 delete the UniqueKeyDefinition rows where
     * COLUMN_ID is 71 or 72 and UNIQUE_CONS_ID is 15.
     */
    private boolean delExcessColsFromUniqueKeyDefn(String tableName, String constraintName, List<String> excessColumns) {
        try {
            SelectQuery sq = new SelectQueryImpl(new Table("TableDetails"));
            sq.addSelectColumn(new Column("ColumnDetails", "COLUMN_ID"));
            sq.addJoin(new Join("TableDetails", "ColumnDetails", new String[]{"TABLE_ID"}, new String[]{"TABLE_ID"}, 2));
            Criteria cri1 = new Criteria(new Column("ColumnDetails", "COLUMN_NAME"), excessColumns.toArray(), 8);
            Criteria criteria = new Criteria(new Column("TableDetails", "TABLE_NAME"), tableName, 0);
            sq.setCriteria(criteria.and(cri1));
            SelectQuery constraintSq = new SelectQueryImpl(new Table("ConstraintDefinition"));
            constraintSq.addSelectColumn(new Column("ConstraintDefinition", "CONSTRAINT_ID"));
            Criteria constraintCri = new Criteria(new Column("ConstraintDefinition", "CONSTRAINT_NAME"), constraintName, 0);
            constraintSq.setCriteria(constraintCri);
            logger.log(Level.FINE, " [DB_ACTION] delExcessColsFromUniqueKeyDefn() - SelectQuery ::: " + RelationalAPI.getInstance().getSelectSQL(sq));
            logger.log(Level.FINE, " [DB_ACTION] delExcessColsFromUniqueKeyDefn() - constraintSq ::: " + RelationalAPI.getInstance().getSelectSQL(constraintSq));
            DataObject dObj = DataAccess.get(sq);
            DataObject constraintDobj = DataAccess.get(constraintSq);
            Set<Long> excessColIds = new HashSet<>();
            // An empty column or constraint lookup returns false before anything is deleted.
            if (dObj.isEmpty() || constraintDobj.isEmpty()) {
                return false;
            }
            Row constraintRow = constraintDobj.getRow("ConstraintDefinition");
            long constraintId = -1;
            if (constraintRow != null) {
                constraintId = (Long) constraintRow.get("CONSTRAINT_ID");
            }
            Iterator rows = dObj.getRows("ColumnDetails");
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                excessColIds.add((Long) row.get("COLUMN_ID"));
            }
            logger.log(Level.FINE, " [DB_ACTION] delExcessColsFromUniqueKeyDefn() - excessColIds ::: " + excessColIds + " :: constraintId :: " + constraintId);
            Criteria delCri = new Criteria(new Column("UniqueKeyDefinition", "COLUMN_ID"), excessColIds.toArray(), 8);
            Criteria delCri2 = new Criteria(new Column("UniqueKeyDefinition", "UNIQUE_CONS_ID"), constraintId, 0);
            DeleteQuery delQuery = new DeleteQueryImpl("UniqueKeyDefinition");
            delQuery.setCriteria(delCri.and(delCri2));
            logger.log(Level.FINE, " [DB_ACTION] delExcessColsFromUniqueKeyDefn() - DeleteQuery ::: " + delQuery);
            DataAccess.delete(delQuery);
            logger.log(Level.FINE, " [DB_ACTION] delExcessColsFromUniqueKeyDefn() - Successfully deleted excess columns ::: " + excessColumns + " from UK constraint :" + constraintName);
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            dbaParams.actionFailureMessage.append(ex);
            dbaParams.actionFailureMessage.append(" :: ");
        }
        return false;
    }

    /**
     * Returns a new array of the trimmed strings, keeping the input's order and length and leaving
     * it unchanged.
     */
    private String[] trimArray(String[] inputArray) {
        String[] trimmedArray = new String[inputArray.length];
        int i = 0;
        while (i < inputArray.length) {
            trimmedArray[i] = inputArray[i].trim();
            ++i;
        }
        return trimmedArray;
    }

    /**
     * Decides whether an action may run for a subtask; missing subtask details give false. In a
     * scheduler or upgrade run that is not itself a restart action, restart-action subtask types
     * are deferred. The diff is recorded, the audit marks the action not required,
     * isCreateRestartProps and isExit are set, and false is returned. Otherwise, an action
     * disabled in configuration, or a standalone check against a live server outside an upgrade,
     * gives false after blocking when the subtask blocks.
     */
    protected boolean canDoAction(SubTaskType subTaskType, String tableName, Map.Entry<SubTaskType, Object> diffEntry) {
        DBASubTask subTask = dbaParams.analyzerConfig.getDBATaskDetails(dbaParams.analyzerConfig.getTaskTypeForSubTaskType(subTaskType)).getSubTaskDetails(subTaskType);
        if (subTask == null) {
            logger.log(Level.INFO, " [DB_ACTION] Cannot do action since [subTask] Details is null");
            return false;
        }
        // Deferral applies when the upgrade system property is set or the analyzer type is
        // SCHEDULER, and never during a run flagged isRestartAction.
        if (!dbaParams.isRestartAction && (Boolean.getBoolean("is.upgrade.health.check") || (dbaParams.analyzerConfig.getDBAType() == DBAConstants.DBAType.SCHEDULER)) && DBASubTask.SubTaskType.isSchedulerRestartAction(subTaskType)) {
            dbaParams.actionFailureMessage.append(diffEntry.getValue().toString());
            dbaParams.dbaAuditUtil.auditActionFailure(tableName, subTaskType.getSubTaskTypeID(), DBAConstants.AUDIT_ACTION_NOTREQUIRED);
            dbaParams.isCreateRestartProps = true;
            dbaParams.isExit = true;
            logger.log(Level.INFO, " [DB_ACTION] SubTaskType {0} for table {1} is marked for action during restart.", new Object[]{subTaskType, tableName});
            return false;
        }
        // The && terms bind tighter than ||, so the condition reads: action disabled, or a
        // standalone check with a live server and no upgrade.
        if (!subTask.isAction() || Boolean.getBoolean("is.standalone.healthcheck") && Boolean.getBoolean("is.server.live.for.health.check") && !Boolean.getBoolean("is.upgrade.health.check")) {
            logger.log(Level.INFO, " [DB_ACTION]  Not going to do action for the task [" + subTask.toString() + "] as \"action\" is \"false\" or IS_SERVER_HEALTH_CHECK is set :: isBlock ? " + subTask.isBlock() + " :: diffEntry :: " + diffEntry);
            if (subTask.isBlock()) {
                if (dbaParams.analyzerConfig.isGranularBlock()) {
                    logger.log(Level.INFO, " [DB_ACTION] ==================[" + subTask.toString() + "] Post DBAnalyzer this process will be blocked. setExit is made true (1) ==================");
                    String remarks = diffEntry.getValue().toString();
                    // The six column-level mismatch types get their column names parsed out below.
                    // Foreign-key mismatches take the key names of the map value, other
                    // non-table-analysis subtasks split a bracketed list, and table-analysis
                    // subtasks block with the whole string.
                    if (!subTaskType.equals(SubTaskType.COLUMN_DATA_TYPE_MISMATCH_IN_TD) && !subTaskType.equals(SubTaskType.COLUMN_DATA_TYPE_MISMATCH_IN_DB) && !subTaskType.equals(SubTaskType.COLUMN_MAX_SIZE_MISMATCH_IN_TD) && !subTaskType.equals(SubTaskType.COLUMN_MAX_SIZE_MISMATCH_IN_DB) && !subTaskType.equals(SubTaskType.COLUMN_NOT_NULL_MISMATCH_IN_TD) && !subTaskType.equals(SubTaskType.COLUMN_NOT_NULL_MISMATCH_IN_DB)) {
                        if (subTaskType.equals(SubTaskType.FK_MISMATCH_IN_TD) || subTaskType.equals(SubTaskType.FK_MISMATCH_IN_DB)) {
                            Set<String> fkDefNames = ((HashMap) diffEntry.getValue()).keySet();
                            isBlock(tableName, subTaskType, fkDefNames);
                        } else if (!dbaParams.analyzerConfig.getTaskTypeForSubTaskType(subTaskType).equals(DBATask.TaskType.TABLE_ANALYSIS)) {
                            // For a value whose toString gives "[IDX1, IDX2]", dropping the first
                            // and last characters and splitting on ", " yields IDX1 and IDX2.
                            String[] remarksArr = remarks.substring(1, remarks.length() - 1).split(", ");
                            isBlock(tableName, subTaskType, Arrays.asList(remarksArr));
                        } else {
                            isBlock(tableName, subTaskType, remarks);
                        }
                    } else {
                        // remarks holds "{column=type, ...}"; keep only the column names
                        List<String> columnNameList = new ArrayList<>();
                        // For example, "{NAME=VARCHAR, AGE=INT}" gives NAME and AGE, each cut at
                        // its first '='.
                        for (String columnTypePair : remarks.substring(1, remarks.length() - 1).split(", ")) {
                            columnNameList.add(columnTypePair.substring(0, columnTypePair.indexOf("=")));
                        }
                        isBlock(tableName, subTaskType, columnNameList);
                    }
                } else {
                    // Without granular blocking, a blocking subtask sets isExit instead of
                    // recording names.
                    dbaParams.isExit = true;
                }
            }
            return false;
        }
        return true;
    }

    /**
     * An empty name adds no remark, but the list form is still called, so the table and subtask
     * can be recorded with an empty list.
     */
    protected void isBlock(String tableName, SubTaskType subTaskType, String name) {
        List<String> nameList = new ArrayList<>();
        if (!name.isEmpty()) {
            nameList.add(name);
        }
        isBlock(tableName, subTaskType, nameList);
    }

    /**
     * Same as the String form for a set; the set's iteration order becomes the remark order.
     */
    protected void isBlock(String tableName, SubTaskType subTaskType, Set<String> nameSet) {
        List<String> nameList = new ArrayList<>();
        if (!nameSet.isEmpty()) {
            nameList.addAll(nameSet);
        }
        isBlock(tableName, subTaskType, nameList);
    }

	/**
	 * Records a discrepancy that blocks the process, but only when the subtask's configuration
	 * asks to block. With granular blocking, the names are appended to
	 * blockVerifierMap[table][subtask], creating both levels as needed and keeping duplicates. An
	 * empty name list still registers the pair with an empty list if nothing was there. Without
	 * granular blocking, isExit is set instead.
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

				// An existing list for the table and subtask is extended in place; otherwise a new
				// list is stored in the table's map.
				if(dbaParams.blockVerifierMap.containsKey(tableName))
				{
					tableMap = dbaParams.blockVerifierMap.get(tableName);
					if(tableMap.containsKey(subTaskType))
					{
						discrepancyList = tableMap.get(subTaskType);
					}
				}
				logger.log(Level.INFO, "remarks to be added :: {0}", name);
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
	 * Picks the first free unique key name of the form <table>_UK<n>, starting n at the number of
	 * DataDictionary unique keys and counting up. A name is free when it is absent from the DD, TD
	 * and DB definitions, lower-cased for the DB on PostgreSQL. For table T with two keys where
	 * T_UK2 exists in the database, T_UK2 is rejected and T_UK3 returned. Null is returned when
	 * DataDictionary lists no unique keys.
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
                       while(true)
                       {
                               logger.log(Level.INFO, " [DB_ACTION] autoGenerateUKName() tableName :: [" + tableName + "], Find ukName :: [" + ukName + uks + "]");
				// Each candidate is checked in all three definition sets, so a name used in any of
				// them is skipped.
				UniqueKeyDefinition ddUK =  dbaParams.tableDefinitionFromDD.get(tableName).getUniqueKeyDefinitionByName(ukName+uks);
                                UniqueKeyDefinition tdUK =  dbaParams.tableDefinitionFromTD.get(tableName).getUniqueKeyDefinitionByName(ukName+uks);
                                UniqueKeyDefinition dbUK =  dbaParams.tableDefinitionFromDB.get(tableName).getUniqueKeyDefinitionByName(dbaParams.isPgSQLDB ? (ukName+uks).toLowerCase() : ukName+uks);
				logger.log(Level.INFO, " [DB_ACTION] autoGenerateUKName() ddUK is null :: " + (ddUK == null));
				logger.log(Level.INFO, " [DB_ACTION] autoGenerateUKName() tdUK is null :: " + (tdUK == null));
				logger.log(Level.INFO, " [DB_ACTION] autoGenerateUKName() dbUK is null :: " + (dbUK == null));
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
	 * Appends the subtask to the table's list of resolved issues in fixedIssuesMap, creating the
	 * map and the list on first use; repeated calls add repeated entries.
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
	
	protected boolean addMissingTableinDB(String tableName, SubTaskType subTaskType)
	{
		// Creates a table that is missing from the database. The definition comes from
		// DatabaseSchema.conf for schema-conf tables, else from the table's DataDictionary, else
		// from MetaDataUtil. The CREATE runs only if the definition is creatable or the table is a
		// schema-conf table; otherwise isActionSkipped is set and the method still returns true.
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
			
			
			// The CREATE statement comes from the active DB adapter; a schema-conf table is
			// created even when its definition is not marked creatable.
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
	
	protected boolean deleteExcessColumns(String tableName, String[] excessColumns, boolean isDatabase, SubTaskType subTaskType)
	{
		// Drops each excess column on the chosen side, continuing after a failure; the result is
		// false if any column failed and true for an empty array.
		logger.log(Level.INFO, "Tablename :: {0} isDB :: {1} excessColums :: {2}", new Object[]{tableName, isDatabase, excessColumns});
		
		PreparedStatement stmt = null;
		boolean action = true;
		AlterTableQuery atq;
		for(String excessColumn: excessColumns)
		{
			try
			{
				atq = new AlterTableQueryImpl(tableName);
				atq.removeColumn(excessColumn);
				String deleteColumnQuery = getSQLQueryForAlterTableObject(atq);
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
	
	protected boolean deleteExcessPK(String tableName, String[] excessPKs, boolean isDatabase, SubTaskType subTaskType)
	{
		// Drops each named primary key on the chosen side, continuing after a failure; the result
		// is false if any drop failed.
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
				if(!isDatabase)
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
	
	protected boolean addMissingIndex(String tableName, List<String> indexMissingList, boolean isDatabase, SubTaskType subTaskType) 
	{
		// Adds each missing index, by name, from the expected definition, which comes from
		// DatabaseSchema.conf only for database-side schema-conf tables. A failure blocks that
		// index and the loop continues. The result is that of the last index processed, and an
		// empty list gives false.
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

	protected boolean deleteExcessIndex(String tableName, List<String> indexExcessList, boolean isDatabase, SubTaskType subTaskType)
	{
		// Drops each excess index on the chosen side. The statement is prepared in both cases but
		// executed only for the database; the TD side goes through DataAccess.alterTable. A
		// failure blocks the whole list, and the result is that of the last index processed.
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

				// The SQL is rendered a second time here, so any temporary MetaDataUtil
				// registration by getSQLQueryForAlterTableObject happens twice per index.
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

    /**
     * Resolves index differences listed under two map keys. "IndexNameMisMatch" values pair an
     * expected and a wrong name: the wrong index is dropped and the expected one added, and the
     * results of those two calls are not looked at. "IndexColumnMisMatch" values name indexes
     * whose expected definition is applied through modifyIndex. A failure blocks with the whole
     * map's string form.
     */
    protected boolean alterIndexMisMatch(String tableName, Map<String, List<String>> indexMisMatchMap, boolean isDatabase, DBASubTask.SubTaskType subTaskType) {
        logger.log(Level.FINE, "------------------------------------------------------");
        logger.log(Level.INFO, "{0}Going to perform action for index mismatch task for table :: {1} :: isDatabase :: {2} :: indexMisMatchMap :: {3}", new Object[]{" [DB_ACTION] ", tableName, isDatabase, indexMisMatchMap});
        boolean action = false;
        PreparedStatement stmt = null;

        TableDefinition tableDefinition = null;
        if(isDatabase && DBAUtil.isOpmDBSchemaTable(tableName,dbaParams)){
            tableDefinition = dbaParams.tableDefinitionFromDBSchemaConf.get(tableName);
        }else{
            tableDefinition = dbaParams.tableDefinitionFromDD.get(tableName);
        }

        for (Map.Entry<String, List<String>> entry : indexMisMatchMap.entrySet()) {
            try {
                if(entry.getKey().equals("IndexNameMisMatch")){
                    // each value holds "actualIndex,mismatchIndex"
                    for(String indexName : entry.getValue()){
                        // For the value "IDX_T_A,IDX_T_A_OLD", IDX_T_A_OLD is dropped and IDX_T_A
                        // added; a value without a comma throws here and goes to the catch.
                        String actualIndex = indexName.split(",")[0];
                        String mismatchIndex = indexName.split(",")[1];
                        deleteExcessIndex(tableName, Arrays.asList(mismatchIndex), isDatabase, subTaskType);
                        addMissingIndex(tableName, Arrays.asList(actualIndex), isDatabase, subTaskType);
                    }
                }
                // Both keys are tested on every entry, so an entry under any other key does
                // nothing and still counts as success.
                if(entry.getKey().equals("IndexColumnMisMatch")){
                    for(String index : entry.getValue()){
                        IndexDefinition indexDefinition = tableDefinition.getIndexDefinitionByName(index);
                        AlterTableQuery atq = new AlterTableQueryImpl(tableName);
                        atq.modifyIndex(indexDefinition);
                        if(!isDatabase) {
                            atq.setIsExecutable(false);
                        }
                        logger.log(Level.INFO, "{0}AlterTableQuery object used :: {1}", new Object[]{" [DB_ACTION] ", atq});
                        logger.log(Level.INFO, "{0}AlterTable query used :: {1}", new Object[]{" [DB_ACTION] ", getSQLQueryForAlterTableObject(atq)});
                        if (isDatabase) {
                            stmt = dbaParams.connection.prepareStatement(getSQLQueryForAlterTableObject(atq));
                            stmt.execute();
                        } else {
                            DataAccess.alterTable(atq);
                        }
                    }
                }
                logger.log(Level.INFO, "{0}Index mismatch has been corrected successfully for table :: {1}", new Object[]{" [DB_ACTION] ", tableName});
                action = true;
            }
            catch (Exception ex) {
                logger.log(Level.SEVERE, "Error occurred while correcting the index mismatch ::", ex);
                DBAParams.actionFailureMessage.append(ex);
                isBlock(tableName, subTaskType, indexMisMatchMap.toString());
                action = false;
            }
            finally{
                try {
                    if(stmt!=null){
                        stmt.close();
                    }
                }
                catch(Exception ex) {
                    logger.log(Level.SEVERE, "Exception while closing statement :: ", ex);
                }
            }
        }
        logger.log(Level.FINE, "------------------------------------------------------");
        return action;
    }

    /**
     * Retries a PostgreSQL type change with an explicit cast of the existing values. The target
     * type comes from dbSchemaTablevsColumnType for schema-conf tables. Otherwise it comes from
     * the PostgreSQL generator for the DataDictionary column, falling back to the column
     * definition's own type if the generator throws.
     */
    private boolean forceActionWithUsing(String tableName, String columnName) {
        String dataType = "";
        if(DBAUtil.isOpmDBSchemaTable(tableName,dbaParams) || DBAUtil.isFWADBSchemaTable(tableName,dbaParams)){
            dataType = dbaParams.dbSchemaTablevsColumnType.get(tableName).get(columnName);
        }else{
            ColumnDefinition columnDefinition = dbaParams.tableDefinitionFromDD.get(tableName).getColumnDefinitionByName(columnName);
            try{
                dataType = itompgSQLGenerator.getDBDataType(columnDefinition);
            }
            catch(Exception ex) {
                logger.log(Level.SEVERE, "xception while trying to get datatype from PostgresSQLGenerator ", ex);
                DBAParams.actionFailureMessage.append(ex);
                dataType = columnDefinition.getDataType();
            }
        }

        logger.log(Level.INFO, "{0}Going to force action for data type mismatch for table :: {1} :: columnName :: {2} :: dataType :: {3} ", new Object[]{" [DB_ACTION] ", tableName, columnName, dataType});

        PreparedStatement stmt = null;
        // For column CNT and type BIGINT the statement is "ALTER TABLE T ALTER COLUMN CNT TYPE
        // BIGINT USING CNT::BIGINT;"; a stored value that cannot be cast makes it fail and the
        // method return false.
        String usingAlterQuery = "ALTER TABLE " + tableName + " ALTER COLUMN " + columnName + " TYPE " + dataType + " USING " + columnName +"::"+dataType +";";

        try {
            logger.log(Level.INFO, "Query to be executed :: {0}", usingAlterQuery);
            stmt = dbaParams.connection.prepareStatement(usingAlterQuery);
            stmt.execute();
            logger.log(Level.INFO, "Data type mismatch updated successfully with USING query for {0}.{1}", new Object[]{tableName, columnName});
            return true;
        }
        catch (Exception ex) {
            logger.log(Level.SEVERE, " [DB_ACTION] Error while trying to update datatype with using query ", ex);
            DBAParams.actionFailureMessage.append(ex);
            return false;
        }
        finally {
            try {
                if(stmt != null){
                    stmt.close();
                }
            }
            catch (Exception ex) {
                logger.log(Level.SEVERE, " [DB_ACTION] Error while closing PreparedStatement ", ex);
            }
        }
    }

    /**
     * Runs the static corruption handler with this class's logger and blocks the table, with its
     * name as remark, when handling does not succeed.
     */
    protected boolean checkPGSQLCorruption(Connection connection, String tableName, Map<String, Object> pgsqlCorruptionDetails, DBASubTask.SubTaskType subTaskType) {
        final boolean status = handleCorruptions(connection, tableName, pgsqlCorruptionDetails, logger);
        if (!status) {
            this.isBlock(tableName, subTaskType, tableName);
        }
        return status;
    }

    /**
     * Repairs a PostgreSQL table whose reads fail with a corruption error, starting from the
     * message under "ErrorMessage" in the details map. Each round acts on the current message and
     * then rereads the whole table. Success returns true, and a new PSQLException message from the
     * recheck starts the next round. A message already handled ends the loop with false, so the
     * same error is not acted on twice. Handled messages are published as "HandledCorruptions",
     * and any exception gives false.
     */
    public static boolean handleCorruptions(Connection connection, String tableName, Map<String, Object> pgsqlCorruptionDetails, Logger corruptionHandlerLog) {
        List<String> handledCorruptions = new ArrayList<>();
        String errorMsg = (String) pgsqlCorruptionDetails.get("ErrorMessage");
        int count = 0;
        try {
            do{
                if (handledCorruptions.contains(errorMsg)) {
                    return false;
                }
                handledCorruptions.add(errorMsg);
                pgsqlCorruptionDetails.put("HandledCorruptions", handledCorruptions);
                // A message of the first known corruption type names a relation file, whose
                // relfilenode is looked up in pg_class. A table is truncated and reindexed, and
                // also gets an empty file if the truncate failed for a reason other than a
                // foreign-key reference. An index is reindexed. A TOAST table gets an empty file
                // and the owning table is reindexed. Any other kind only reindexes the table.
                if (errorMsg.contains(DBAConstants.PgSQLCorruption.PGSQL_CORRUPTION_1.getType())) {
                    final String relfilenode = getRelfilenodeFromException(errorMsg,false, corruptionHandlerLog);
                    getRelfilenodeDetails(connection, relfilenode, pgsqlCorruptionDetails, corruptionHandlerLog);
                    corruptionHandlerLog.log(Level.INFO, "Going to handle corruption for Table: {0} :: Corruption details :: {1}", new Object[]{tableName, pgsqlCorruptionDetails});
                    final String relname = (String) pgsqlCorruptionDetails.get("relname");
                    final String relkindStr = (String) pgsqlCorruptionDetails.get("relkind");
                    final DBAConstants.PgSQLCorruption relkind = DBAConstants.PgSQLCorruption.getPgSQLCorruptionType(relkindStr);
                    corruptionHandlerLog.log(Level.INFO, "relname :: {0} :: relkind :: {1}", new Object[]{relname, relkind});
                    switch (relkind) {
                        case ORGINAL_TABLE:
                            truncateTable(connection, tableName, pgsqlCorruptionDetails, corruptionHandlerLog);
                            // NeedNewFile is set by truncateTable on both its success and failure
                            // paths.
                            if ((Boolean) pgsqlCorruptionDetails.get("NeedNewFile")) {
                                createNewFileWithRelfilenode(errorMsg, corruptionHandlerLog);
                            }
                            reindex(connection, tableName, "TABLE", relfilenode, corruptionHandlerLog);
                            break;
                        case INDEX:
                            reindex(connection, relname, "INDEX", relfilenode, corruptionHandlerLog);
                            break;
                        case TOAST_TABLE:
                            createNewFileWithRelfilenode(errorMsg, corruptionHandlerLog);
                            reindex(connection, tableName, "TABLE", relfilenode, corruptionHandlerLog);
                            break;
                        default:
                            reindex(connection, tableName, "TABLE", relfilenode, corruptionHandlerLog);
                            corruptionHandlerLog.log(Level.INFO, "Corruption in {0} of relkind {1} cannot be handled. Reindexing table done.", new Object[]{relname, relkind});
                            break;
                    }
                }
                else {
                    corruptionHandlerLog.log(Level.INFO, "Corruption cannot be handled for Table: " + tableName+ " :: Corruption details: " + pgsqlCorruptionDetails + " :: Proceeding with reindexing the table.");
                    reindex(connection, tableName, "TABLE", null, corruptionHandlerLog);
                }
                if (recheckForCorruption(connection, tableName, pgsqlCorruptionDetails, corruptionHandlerLog)) {
                    corruptionHandlerLog.log(Level.INFO, "Corruption has been handled for Table: " +tableName+" :: Corruption details: " +pgsqlCorruptionDetails);
                    return true;
                }
                // The recheck stores the next PSQLException message in the map; if it failed some
                // other way, the message is unchanged and the next round returns false at the
                // handled check.
                errorMsg = (String)pgsqlCorruptionDetails.get("ErrorMessage");
            } while (++count <= DBAConstants.MAX_CORRUPTION_HANDLE_COUNT);
            corruptionHandlerLog.log(Level.INFO, "Corruption handling is running for more than 3 times, so exiting corruption handling for Table: " +tableName+" :: Corruption details: " +pgsqlCorruptionDetails);
        }
        catch (Exception e) {
            corruptionHandlerLog.log(Level.SEVERE, "Exception occurred while handling corruption for table: " + tableName + " :: ", e);
            DBAParams.actionFailureMessage.append(e);
            return false;
        }
        return false;
    }

    /**
     * Forces a full read of the table: its rows are counted, then selected page by page with LIMIT
     * and OFFSET, the page size coming from the system property
     * pgsql.corruption.recheck.rowiteratelimit (default 5000). With 12000 rows and the default,
     * pages start at offsets 0, 5000 and 10000. Any read failure returns false, and only a
     * PSQLException replaces ErrorMessage for the next round.
     */
    private static boolean recheckForCorruption(Connection connection, String tableName, Map<String, Object> pgsqlCorruptionDetails, Logger corruptionHandlerLog) {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            corruptionHandlerLog.log(Level.INFO, "Going to recheck PgSQL corruption for table: {0}", tableName);
            String countQuery = "SELECT COUNT(*) FROM " + tableName;
            ps = connection.prepareStatement(countQuery);
            rs = ps.executeQuery();
            long tableRowCount = 0L;
            // The COUNT(*) value is read from the single row returned and bounds the paging loop
            // below.
            while (rs.next()) {
                tableRowCount = rs.getLong(1);
            }
            corruptionHandlerLog.log(Level.INFO, "\"{0}\" query executed successfully..!", countQuery);
            long rowIterateLimit = Long.parseLong(System.getProperty("pgsql.corruption.recheck.rowiteratelimit", "5000"));
            for (long rowIterateOffset = 0L; rowIterateOffset < tableRowCount; rowIterateOffset += rowIterateLimit) {
                String query = "SELECT * FROM " + tableName + " LIMIT " + rowIterateLimit + " OFFSET " + rowIterateOffset;
                corruptionHandlerLog.log(Level.INFO, "Going to execute query: {0}", query);
                ps = connection.prepareStatement(query);
                ps.executeQuery();
            }
            return true;
        }
        catch (PSQLException ex) {
            pgsqlCorruptionDetails.put("ErrorMessage", ex.getMessage());
            corruptionHandlerLog.log(Level.SEVERE, "Exception occurred during recheck for corruption: ", ex);
            DBAParams.actionFailureMessage.append(ex);
            return false;
        }
        catch (Exception e) {
            corruptionHandlerLog.log(Level.SEVERE, "Exception occurred during recheck for corruption: ", e);
            DBAParams.actionFailureMessage.append(e);
            return false;
        }
        finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            }
            catch (Exception ex2) {
                corruptionHandlerLog.log(Level.SEVERE, "Exception occurred while closing result set: ", ex2);
            }
            try {
                if (ps != null) {
                    ps.close();
                }
            }
            catch (Exception ex3) {
                corruptionHandlerLog.log(Level.SEVERE, "Exception occurred while closing statement: ", ex3);
            }
        }
    }

    private static String getRelfilenodeFromException(final String exceptionMsg,final boolean withDBOID,Logger corruptionHandlerLog) {
        String relfilenode = null;
        try {
            if (exceptionMsg.contains("base/")) {
                final int dbOIDStart = exceptionMsg.indexOf("base/") + "base/".length();
                final int dbOIDEnd = exceptionMsg.indexOf("/", dbOIDStart);
                final int pathEnd = exceptionMsg.indexOf("\"", dbOIDEnd);
                relfilenode = exceptionMsg.substring(dbOIDEnd + 1, pathEnd);
                if(withDBOID){
                    relfilenode = exceptionMsg.substring(dbOIDStart,dbOIDEnd)+"-"+relfilenode;
                }
            }
        }
        catch (Exception e) {
            corruptionHandlerLog.log(Level.SEVERE, "Exception occurred while getting relfilenode from Error message: ", e);
            DBAParams.actionFailureMessage.append(e);
        }
        return relfilenode;
    }

    /**
     * Looks the relfilenode up in pg_class and, when a row matches, stores relname, relkind and
     * relfilenode in the details map. No match, or a null or non-numeric value, leaves the map
     * unchanged; the non-numeric case is also logged.
     */
    private static void getRelfilenodeDetails(Connection connection, String relfilenode, Map<String, Object> pgsqlCorruptionDetails, Logger corruptionHandlerLog) {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            String query = "SELECT RELNAME, RELKIND FROM PG_CLASS WHERE RELFILENODE=?";
            ps = connection.prepareStatement(query);
            ps.setLong(1, Long.parseLong(relfilenode));
            rs = ps.executeQuery();
            if(rs.next()) {
                pgsqlCorruptionDetails.put("relname", String.valueOf(rs.getString("relname")));
                pgsqlCorruptionDetails.put("relkind", String.valueOf(rs.getString("relkind")));
                pgsqlCorruptionDetails.put("relfilenode",relfilenode);
            }
        }
        catch (Exception e) {
            corruptionHandlerLog.log(Level.SEVERE, "Exception occurred while getting relfilenode details from pg_class: ", e);
            DBAParams.actionFailureMessage.append(e);
        }
        finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            }
            catch (Exception ex) {
                corruptionHandlerLog.log(Level.SEVERE, "Exception occurred while closing result set: ", ex);
            }
            try {
                if (ps != null) {
                    ps.close();
                }
            }
            catch (Exception ex2) {
                corruptionHandlerLog.log(Level.SEVERE, "Exception occurred while closing statement: ", ex2);
            }
        }
    }

    /**
     * Runs REINDEX TABLE or REINDEX INDEX on a name. When the name or type is missing and a
     * relfilenode is known, both are filled from pg_class, with table and TOAST kinds mapped to
     * TABLE and the index kind to INDEX. Errors are logged and appended but not returned, so
     * callers carry on to the recheck.
     */
    private static void reindex(Connection connection, String name, String type, String relfilenode, Logger corruptionHandlerLog) {
        PreparedStatement ps = null;
        Map<String, Object> relDetails = new HashMap<>();
        try {
            // A pg_class lookup happens only when a name or type is missing and a relfilenode is
            // known; otherwise the parameters are used as they are.
            if ((type == null || name == null) && relfilenode != null) {
                getRelfilenodeDetails(connection, relfilenode, relDetails, corruptionHandlerLog);
            }
            String relkind = (String) relDetails.get("relkind");
            if (DBAConstants.PgSQLCorruption.ORGINAL_TABLE.getType().equals(relkind) || DBAConstants.PgSQLCorruption.TOAST_TABLE.getType().equals(relkind)) {
                relkind = "TABLE";
            } else if (DBAConstants.PgSQLCorruption.INDEX.getType().equals(relkind)) {
                relkind = "INDEX";
            }
            type = ((type == null) ? relkind : type);
            name = ((name == null) ? ((String)relDetails.get("relname")) : name);
            corruptionHandlerLog.log(Level.INFO, "Going to reindex " + type + " :: " + name);
            String query = "REINDEX " + type + " " + name;
            ps = connection.prepareStatement(query);
            ps.execute();
        }
        catch (Exception e) {
            corruptionHandlerLog.log(Level.SEVERE, "Exception occurred while reindexing " + name + " :: ", e);
            DBAParams.actionFailureMessage.append(e);
        }
        finally {
            try {
                if (ps != null) {
                    ps.close();
                }
            }
            catch (Exception ex) {
                corruptionHandlerLog.log(Level.SEVERE, "Exception occurred while closing statement: ", ex);
            }
        }
    }

    /**
     * Empties the table and records the outcome for handleCorruptions. Success sets TableTrunctaed
     * true and NeedNewFile false; failure sets TableTrunctaed false and NeedNewFile true. A
     * refusal because of a foreign-key reference sets NeedNewFile back to false, so no file is
     * created for a table that child tables still point to.
     */
    private static void truncateTable(Connection connection, String tableName, Map<String, Object> pgsqlCorruptionDetails, Logger corruptionHandlerLog) {
        PreparedStatement ps = null;
        try {
            corruptionHandlerLog.log(Level.INFO, "Going to truncate table :: {0}", tableName);
            String query = "TRUNCATE TABLE " + tableName;
            ps = connection.prepareStatement(query);
            ps.execute();
            pgsqlCorruptionDetails.put("TableTrunctaed", true);
            pgsqlCorruptionDetails.put("NeedNewFile", false);
        }
        catch (Exception e) {
            corruptionHandlerLog.log(Level.SEVERE, "Exception occurred while truncating " + tableName + " :: ", e);
            DBAParams.actionFailureMessage.append(e);
            pgsqlCorruptionDetails.put("TableTrunctaed", false);
            pgsqlCorruptionDetails.put("NeedNewFile", true);
            if (e.getMessage().contains("ERROR: cannot truncate a table referenced in a foreign key constraint")) {
                corruptionHandlerLog.log(Level.SEVERE, "Truncating for Table :: {0} can't be done as it has child table reference.", tableName);
                pgsqlCorruptionDetails.put("NeedNewFile", false);
            }
        }
        finally {
            try {
                if (ps != null) {
                    ps.close();
                }
            }
            catch (Exception ex) {
                corruptionHandlerLog.log(Level.SEVERE, "Exception occurred while closing statement: ", ex);
            }
        }
    }

    private static void createNewFileWithRelfilenode(final String errorMsg, Logger corruptionHandlerLog) {
        String filePath = null;
        try {
            String relfilenode = getRelfilenodeFromException(errorMsg,true, corruptionHandlerLog);
            filePath = System.getProperty("db.home") + File.separator + "data" + File.separator + "base" + File.separator + relfilenode.substring(0,relfilenode.indexOf("-")) + File.separator + relfilenode.substring(relfilenode.indexOf("-") + 1);
            corruptionHandlerLog.log(Level.INFO, "Going to create new relation file: " + filePath);
            final File file = new File(filePath);
            if (file.createNewFile()) {
                corruptionHandlerLog.log(Level.INFO, "New relation file: " + filePath + " has been created.");
            }
        }
        catch (Exception e) {
            corruptionHandlerLog.log(Level.SEVERE, "Exception occurred while creating new relation file " + filePath + " :: ", e);
            DBAParams.actionFailureMessage.append(e);
        }
    }

    /**
     * Writes file backups of a table and of every child table found through referring foreign keys
     * into the run's backup directory. Returns the result of the database-specific writer, or
     * false on any exception.
     */
    private boolean takeBackup(String tableName) {
        logger.log(Level.INFO, "Entered into takeBackup for table [{0}]", tableName);
        // One directory a run: the one the run's first backup made, until its archive is written
        // (zipDBAnalyzerCleanup archives and cleans that directory only).
        String backupDir = System.getProperty("DBAnalyzer_Cleanup_Dir", "");
        if (backupDir.isEmpty() || new File(backupDir, "DBAnalyzer_Cleanup.zip").exists()) {
            // A new directory is named DBAnalyzer_Cleanup_ followed by the current time in the
            // pattern MMMd_HHmmss, under SERVER_HOME/Patch/DBAnalyzer, so backups of different
            // runs do not share files.
            backupDir = DBAConstants.SERVER_HOME + "Patch" + File.separator + "DBAnalyzer" + File.separator + "DBAnalyzer_Cleanup_" + new SimpleDateFormat("MMMd_HHmmss").format(new Date()) + File.separator;
        }
        boolean status = false;
        try {
            List<String> childTables;
            // getReferringForeignKeyDefinitions is called twice, once to test for null and once to
            // collect the child table names.
            if (MetaDataUtil.getReferringForeignKeyDefinitions(tableName) != null) {
                childTables = DBAUtil.getAllChildTables(MetaDataUtil.getReferringForeignKeyDefinitions(tableName));
            } else {
                childTables = new ArrayList<String>();
            }
            logger.log(Level.INFO, "childTables :: {0}", childTables);
            // The table itself is added last, after its child tables.
            childTables.add(tableName);
            if (!new File(backupDir).exists()) {
                logger.log(Level.INFO, "Going to take create backup directory :: {0}", new File(backupDir).mkdirs());
                // The system property is set only when this call created the directory.
                System.setProperty("DBAnalyzer_Cleanup_Dir", backupDir);
            }
            if (dbaParams.isPgSQLDB) {
                status = takeBackupPgSQL(childTables, backupDir);
            } else {
                status = takeBackupMSSQL(childTables, backupDir);
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Error while taking backup ", ex);
            status = false;
        }
        return status;
    }

    /**
     * Streams each table with COPY ... TO STDOUT through the PostgreSQL CopyManager into
     * <backupDir><table>.txt, in COPY's text format. A file already present is left as it is, so a
     * table backed up earlier in the same directory keeps its first copy. The connection must be a
     * PostgreSQL BaseConnection; otherwise the cast throws and false is returned.
     */
    private boolean takeBackupPgSQL(List<String> tables, String backupDir) {
        logger.log(Level.INFO, "Entered for {0}", tables);
        try {
            CopyManager copyManager = new CopyManager((BaseConnection) dbaParams.connection);
            for (String tableName : tables) {
                String filePath = backupDir + tableName + ".txt";
                File file = new File(filePath);
                // Existing files are skipped, so a table that is a child here and was backed up
                // earlier in the run is not written again.
                if (!file.exists()) {
                    logger.log(Level.INFO, "Going to take backup for table [{0}] in file :: {1}", new Object[]{tableName, filePath});
                    OutputStream outputStream = new FileOutputStream(filePath);
                    String copyQuery = "COPY " + tableName + " TO STDOUT";
                    copyManager.copyOut(copyQuery, outputStream);
                    outputStream.close();
                }
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Error while taking backup ", ex);
            return false;
        }
        return true;
    }

    /**
     * Writes each table's rows to <backupDir><table>.txt, one line per row, with column values
     * joined by commas as getString returns them; a SQL NULL becomes the text null, per
     * Writer.append. Existing files are left untouched, so the earliest backup in the directory is
     * kept, though the query still runs for them.
     */
    private boolean takeBackupMSSQL(List<String> tables, String backupDir) {
        logger.log(Level.INFO, "Entered for {0}", tables);
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {

            for (String childName : tables) {
                logger.log(Level.INFO, "Going to take backup for table {0}", childName);
                String query = "SELECT * FROM " + childName;
                ps = dbaParams.connection.prepareStatement(query);
                rs = ps.executeQuery();
                File file = new File(backupDir + childName + ".txt");
                if (!file.exists()) {
                    FileWriter writer = new FileWriter(file);
                    try {
                        int columnCount = rs.getMetaData().getColumnCount();
                        while (rs.next()) {
                            for (int i = 1; i <= columnCount; i++) {
                                writer.append(rs.getString(i));
                                if (i < columnCount) {
                                    writer.append(",");
                                }
                            }
                            writer.append("\n");
                        }
                        logger.log(Level.INFO, "Backup completed for table {0}", childName);
                    } finally {
                        try {
                            if (writer != null) {
                                writer.close();
                            }
                        } catch (Exception ex) {
                            logger.log(Level.INFO, "Exception while closing FileWriter ", ex);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Error while taking backup ", ex);
            return false;
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception ex) {
                logger.log(Level.SEVERE, "Exception while closing resultset ", ex);
            }
            try {
                if (ps != null) {
                    ps.close();
                }
            } catch (Exception ex) {
                logger.log(Level.SEVERE, "Exception while closing statement ", ex);
            }
        }
        return true;
    }

    /**
     * Temporarily removes, then restores, the foreign keys that refer to a table. In drop mode,
     * each referring key whose sorted parent columns equal the sorted comma-separated
     * constraintColumns is dropped on its child table and added to alteredConstraints; a
     * constraint that no longer exists is not a failure. In restore mode, every referring key
     * named in alteredConstraints is re-added, and the whole set is then cleared. Returns false if
     * any drop or add failed.
     */
    private boolean alterConstraints(String tableName, String constraintColumns, boolean isDrop) {
        PreparedStatement stmt = null;
        boolean action = true;
        logger.log(Level.INFO, "Entered for table [{0}] :: isDrop :: {1}", new Object[]{tableName, isDrop});
        try {
            List<ForeignKeyDefinition> refFkDefs = MetaDataUtil.getReferringForeignKeyDefinitions(tableName);
            if (refFkDefs != null) {
                if (isDrop) {
                    // Sorting both lists makes the comparison order-free: "NAME,ID" and parent
                    // columns [ID, NAME] both become [ID, NAME] and match.
                    List<String> constraintColumnsList = Arrays.asList(constraintColumns.split(","));
                    Collections.sort(constraintColumnsList);
                    for (ForeignKeyDefinition refFkDef : refFkDefs) {
                        List<String> refFKColumns = refFkDef.parentColumnNames();
                        Collections.sort(refFKColumns);
                        logger.log(Level.INFO, "constraintColumns :: {0}", constraintColumns);
                        logger.log(Level.INFO, "refFKColumns :: {0} :: constraintColumnsList :: {1}", new Object[]{refFKColumns, constraintColumnsList});
                        if (refFKColumns.equals(constraintColumnsList)) {
                            try {
                                AlterTableQuery atq = new AlterTableQueryImpl(refFkDef.getSlaveTableName());
                                atq.removeForeignKey(refFkDef.getName());
                                String removeFKQuery = getSQLQueryForAlterTableObject(atq);
                                logger.log(Level.INFO, "Alter query to drop referring FK :: {0}", removeFKQuery);
                                stmt = dbaParams.connection.prepareStatement(removeFKQuery);
                                stmt.execute();
                                // remembered so that the same FKs can be re-created later
                                dbaParams.alteredConstraints.add(refFkDef.getName());
                            } catch (Exception ex) {
                                logger.log(Level.SEVERE, "Error while dropping fk constraints executed for duplicate or orphan ", ex);
                                dbaParams.actionFailureMessage.append(ex);
                                dbaParams.actionFailureMessage.append(" :: ");
                                logger.log(Level.SEVERE, "Exception message :: {0}", ex.getMessage());
                                // an already missing constraint is not treated as a failure
                                if ((ex.getMessage() != null) && (ex.getMessage().contains("does not exist") || (ex.getMessage().endsWith("is not a constraint")))) {
                                    continue;
                                }
                                action = false;
                            }
                        } else {
                            logger.log(Level.INFO, "FK reference column and the duplicated columns are not same. Hence skipping.");
                        }
                    }
                } else {
                    logger.log(Level.INFO, "dbaParams.alteredConstraints ::  " + dbaParams.alteredConstraints);
                    logger.log(Level.INFO, "refFkDefs ::  " + refFkDefs);
                    for (ForeignKeyDefinition refFkDef : refFkDefs) {
                        // Only keys dropped earlier and still listed in alteredConstraints are
                        // re-added; the set is shared across tables and cleared entirely at the
                        // end.
                        if (dbaParams.alteredConstraints.contains(refFkDef.getName())) {
                            try {
                                AlterTableQuery atq = new AlterTableQueryImpl(refFkDef.getSlaveTableName());
                                atq.addForeignKey(refFkDef);
                                String addFKQuery = getSQLQueryForAlterTableObject(atq);
                                logger.log(Level.INFO, "Alter query to add referring FK :: {0}", addFKQuery);
                                stmt = dbaParams.connection.prepareStatement(addFKQuery);
                                stmt.execute();
                            } catch (Exception ex) {
                                logger.log(Level.SEVERE, "Error while adding fk constraints executed for duplicate ", ex);
                                dbaParams.actionFailureMessage.append(ex);
                                dbaParams.actionFailureMessage.append(" :: ");
                                action = false;
                            }
                        }
                    }
                    dbaParams.alteredConstraints.clear();
                }
            } else {
                logger.log(Level.INFO, "table {0} does not have a referring FK.", tableName);
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Error while alterConstraints ", ex);
            dbaParams.actionFailureMessage.append(ex);
            dbaParams.actionFailureMessage.append(" :: ");

        } finally {
            try {
                if (stmt != null) {
                    stmt.close();
                }

            } catch (Exception ex) {
                logger.log(Level.SEVERE, "Error while closing statement ", ex);
            }
        }
        logger.log(Level.SEVERE, "return value :: {0}", action);
        return action;
    }

    /**
     * Returns the name of the column's default-value constraint outside PostgreSQL, taken from the
     * last matching catalog row. It returns null on PostgreSQL, when no constraint exists, or on
     * error, and callers set the name on their alter operations only when it is not null.
     */
    private String getDefValConstraintName(String tableName, String columnName) {
        String defConstraintName = null;
        // On PostgreSQL no query runs and null is returned at once.
        if (!dbaParams.isPgSQLDB) {
            PreparedStatement stmt = null;
            ResultSet rs = null;
            try {
                String defValConstraintNameQuery = getSQLToFetchDefValConstraintName();
                logger.log(Level.INFO, "Going to execute query to retrieve default constraint name :: {0}", defValConstraintNameQuery);
                stmt = dbaParams.connection.prepareStatement(defValConstraintNameQuery);
                // The three placeholders are the table name, the column name and the table name
                // again, in the order the query text uses them.
                stmt.setString(1, tableName);
                stmt.setString(2, columnName);
                stmt.setString(3, tableName);
                rs = stmt.executeQuery();
                // If several rows match, the last one read wins.
                while (rs.next()) {
                    defConstraintName = rs.getString(2);
                }
            } catch (Exception ex) {
                logger.log(Level.SEVERE, "Exception while retrieving default constraint name ", ex);
                dbaParams.actionFailureMessage.append(ex);
                dbaParams.actionFailureMessage.append(" :: ");
            } finally {
                try {
                    if (rs != null) {
                        rs.close();
                    }
                } catch (Exception ex) {
                    logger.log(Level.SEVERE, "Error while closing ResultSet ", ex);
                }
                try {
                    if (stmt != null) {
                        stmt.close();
                    }
                } catch (Exception ex) {
                    logger.log(Level.SEVERE, "Error while closing PreparedStatement ", ex);
                }
            }
            logger.log(Level.INFO, "default constraint name to be returned :: {0}", defConstraintName);
        }
        return defConstraintName;
    }

    /**
     * Builds a query over sysconstraints and sysobjects, filtered by xtype values and by the
     * column id of the named column in the named table. Column 2 of its rows is the constraint
     * name that getDefValConstraintName reads.
     */
    private String getSQLToFetchDefValConstraintName() {
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT constid, name, xtype, colid FROM sysconstraints c,sysobjects o WHERE o.id = c.constid AND c.id = (SELECT s.id FROM sysobjects s WHERE xtype = 'U' and name = ");
        sb.append("?").append(")");
        sb.append(" and xtype = 'D' and colid = (SELECT colid FROM syscolumns WHERE name = ");
        sb.append("?");
        sb.append(" and id = (SELECT id FROM sysobjects WHERE xtype = 'U' and name = ");
        sb.append("?").append("))");
        return sb.toString();
    }

    /**
     * Renames unique keys in the stored metadata to the names they have in the database. Each
     * Properties entry supplies col-name, uk-name-td and uk-name-db, and an UPDATE on
     * dbaParams.connection changes CONSTRAINT_NAME from the TD name to the DB name. A failing
     * entry is blocked under its DB name and the loop continues; the result is false if any entry
     * failed.
     */
    protected boolean handleUKNameMismatch(List<Properties> mismatchedUKNameProps, String tableName, DBASubTask.SubTaskType subTaskType) {
        PreparedStatement stmt = null;
        boolean action = true;
        String ukNameInDB = null;
        try {
            for (Properties mismatchedUKNameProp : mismatchedUKNameProps) {
                try {
                    String ukColumn = mismatchedUKNameProp.getProperty("col-name");
                    String ukNameInTD = mismatchedUKNameProp.getProperty("uk-name-td");
                    ukNameInDB = mismatchedUKNameProp.getProperty("uk-name-db");
                    logger.log(Level.INFO, "handleUKNameMismatch() :: ukColumn = {0} :: ukNameInTD = {1} :: ukNameInDB = {2}", new Object[]{ukColumn, ukNameInTD, ukNameInDB});
                    String query = "UPDATE ConstraintDefinition SET CONSTRAINT_NAME=? WHERE CONSTRAINT_NAME=?";
                    stmt = dbaParams.connection.prepareStatement(query);
                    stmt.setString(1, ukNameInDB);
                    stmt.setString(2, ukNameInTD);
                    stmt.execute();

                } catch (Exception ex) {
                    logger.log(Level.SEVERE, "handleUKNameMismatch() :: Error while handling UK name mismatch for Unique key: {0} :: {1} ", new Object[]{ukNameInDB, ex});
                    dbaParams.actionFailureMessage.append(ex);
                    action = false;
                    isBlock(tableName, subTaskType, ukNameInDB);
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "handleUKNameMismatch() :: Error while handleUKNameMismatch ", e);
            dbaParams.actionFailureMessage.append(e);
        } finally {
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception ex) {
                logger.log(Level.SEVERE, "handleUKNameMismatch() :: Error while closing statement ", ex);
            }
        }
        return action;
    }

    /**
     * Backs up each table in turn, continuing after a failure; returns false if any backup failed
     * and true for an empty list.
     */
    protected boolean takeBackup(List<String> tableList) {
        boolean isBackupSuccess = true;
        logger.log(Level.INFO, "Going to take file backup for tables [{0}]", tableList);
        for (String table : tableList) {
            if (takeBackup(table)) {
                logger.log(Level.INFO, "The file backup for table [{0}] is taken successfully", table);
            } else {
                isBackupSuccess = false;
                logger.log(Level.SEVERE, "The file backup for table [{0}] has been failed :: isBackupSuccess [{1}]", new Object[]{table, isBackupSuccess});
            }
        }
        return isBackupSuccess;
    }

}
