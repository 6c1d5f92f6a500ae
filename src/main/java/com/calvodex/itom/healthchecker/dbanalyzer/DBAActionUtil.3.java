package com.calvodex.itom.healthchecker.dbanalyzer;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueKeyDefinition;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.AlterTableQueryImpl;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DBAActionUtil {
	private	static	Logger	logger	= Logger.getLogger("dbanalyzer");
	private	DBAParams	dbaParams;

/**
 * 1. Drop the existing Unique Key Constraint in DB, if any.
 * 2. Remove the Unique Key from the metadata if it is present in ConstraintDefinition.
 * 3. Add the Unique Key Constraint for the Unique Key Definition.
 *         AlterTableQuery.addUniqueKey
 */

protected boolean alterDropAddUKConstraintInDB(UniqueKeyDefinition uniqueKeyDefinition,String tableName,DBASubTask.SubTaskType subTaskType)
{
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
		// Metadata is checked only after the DB constraint is dropped, so a stale entry with the
		// same name cannot block the add that follows.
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
    		// setIsExecutable(false) updates metadata only and runs no DDL, because the DB-side
    		// drop has already happened above.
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
		// The key is recorded as altered on the DB side (false), so handleExcessUK skips it later
		// in the same run.
		DBAUtil.setAlteredUkConstraint(uniqueKeyDefinition.getName(),false,dbaParams);
	}
	catch (Exception sqle)
	{
		sqle.printStackTrace();
		logger.log(Level.SEVERE, " [DB_ACTION] alterDropAddUKConstraintInDB() ::: Error occurred :: ", sqle);
		// The failure text is appended with no separator, unlike alterDropUKConstraintInTD, which
		// adds " :: ".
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
 * A unique key counts as nullable only when it has exactly one column and that column is nullable
 * in the DD definition. Multi-column keys, and columns not found, always return false.
 */
private boolean isNullableUniqueKey(TableDefinition tdInDD,UniqueKeyDefinition ukd) { 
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
	  logger.log(Level.FINE, "------------------------------------------------------");
	  boolean action = false;
	  try {
	    logger.log(Level.INFO, " [DB_ACTION] alterDropUKConstraintInTD() :: " + tableName + " excessNamedUkinTD :: " + excessNamedUkinTD);
	    AlterTableQuery atq = new AlterTableQueryImpl(tableName);
	    atq.removeUniqueKey(excessNamedUkinTD);
		// setIsExecutable(false) removes the key from metadata only, leaving any database
		// constraint as it is.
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
		// A ConstraintDefinition row with this name means the key is already known to metadata, so
		// it is modified rather than added again.
		if(existsInConstraintDefnTable) {
			atq.modifyUniqueKey(uniqueKeyDefinition);
		}
		else {
			atq.addUniqueKey(uniqueKeyDefinition);
		}
		// setIsExecutable(false) confines the change to metadata, and the database is not altered.
		atq.setIsExecutable(false);
		logger.log(Level.FINE, " [DB_ACTION] alterDropAddUKConstraintInTD() - AlterTableQuery object for table " + tableName + " ::: " + atq);
		logger.log(Level.FINE, " [DB_ACTION] alterDropAddUKConstraintInTD() - AlterTable Query for table " + tableName + " ::: " + getSQLQueryForAlterTableObject(atq));
		DataAccess.alterTable(atq);
		logger.log(Level.INFO, " [DB_ACTION] alterDropAddUKConstraintInTD() unique key [" + uniqueKeyDefinition.getName() + "] cols :: " + uniqueKeyDefinition.getColumns() +" added in td for :: " + tableName);
		action = true;
		// The key is recorded as altered on the TD side (true) for the isUkAlteredAlready check.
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
	logger.log(Level.FINE, "------------------------------------------------------");
	logger.log(Level.INFO, " [DB_ACTION] addMissingUK() :: " + tableName + "  UniqueKeyDefinition :: " + uniqueKeyDefinition);
	boolean	issueFixed =	false;
	// Adding a missing key reuses the drop-then-add path, so a leftover constraint of the same
	// name is replaced rather than causing a duplicate-name failure. tableDefinition is not used.
	issueFixed = alterDropAddUKConstraintInDB(uniqueKeyDefinition, tableName,subTaskType);
	logger.log(Level.INFO, " [DB_ACTION] addMissingUK() :: " + tableName + "  Added UK in DB ? " + issueFixed);
	return issueFixed;
}

protected boolean handleExcessNamedUKinDB(String tableName,List<String> excessUKNames, DBASubTask.SubTaskType subTaskType)
{
	// Every name is attempted even after a failure, and isBlock is called once with the whole
	// list. An empty list returns true.
	boolean issueFixed = true;
	// PostgreSQL uses a conditional drop by name, while other databases go through
	// checkAndDropConstraintInDB.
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
	// Every name is tried, and a single failure marks the whole call unfixed. An empty list
	// returns true.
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
	logger.log(Level.INFO, " [DB_ACTION] handleExcessUK() tableName :: [" + tableName + "], isTD [" + isTD + "], Excess UKCol :: [" + excessUKCols + "]");

	// handleExcessUK strips excess columns from each unique key that contains them. If columns
	// remain, the key is rebuilt from the rest; if none remain, it is dropped. isTD picks the
	// metadata path (true) or the database path (false). The table must be present in
	// tableDefinitions, or a NullPointerException is thrown before the try-free body runs.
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
   // A table with no unique keys leaves the map empty, so the method returns false even when there
   // was nothing to fix.
   if(ukDefList!=null) { 
	
   for (String excessUKCol : excessUKCols)
			{
			   // check each UK of the table for excessUKCol
			for (UniqueKeyDefinition uniqueKeyDefinition :ukDefList){
				List<String> ukCols	=	uniqueKeyDefinition.getColumns();
				// One excess column can sit in several unique keys, so each matching key gets its
				// own entry. A multi-column key collects every excess column it holds, for example
				// key (A,B,C) with excess A and C yields the list [A, C].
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
						
							// The key is re-read from DD here as well, so the stored definition
							// always reflects the named DD version and not the copy from
							// tableDefinitions.
							uniqueKeyDefinition=getNamedUKDefn(tableDefinitionFromDD, tableName,isTD,uniqueKeyDefinition);
							excessMap.put("ukDefn",uniqueKeyDefinition);
							// The map key is the name of the definition returned by
							// getNamedUKDefn. That name matches the original only
							// case-insensitively, so a case difference could split one key into
							// two entries.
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
	if(!ukNameVsExcessUKCols.isEmpty())
	{
		Set<Map.Entry<String, Map<String, Object>>> entrySet  =ukNameVsExcessUKCols.entrySet();
		for(Map.Entry<String, Map<String, Object>> entry: entrySet)
		{			
				// A key already altered for this side (TD or DB) in the current run is skipped and
				// counted as fixed. This stops a key rebuilt by an earlier action from being
				// altered a second time.
				if(DBAUtil.isUkAlteredAlready(entry.getKey(),isTD,dbaParams)) {
					issueFixed =	true;
					logger.log(Level.INFO, " [DB_ACTION] handleExcessUK() UK Name :: "+entry.getKey()+"  :: Ignoring this action as it has been already altered.");
					   
				}
				else {
				
					Map<String, Object> excessValues = entry.getValue();
					List<String> excessUKColNames = (List<String>)excessValues.get("excessUKColumns");
					UniqueKeyDefinition ukDefn = (UniqueKeyDefinition)excessValues.get("ukDefn");
					// The column list is copied so that removeAll cannot change the list held by
					// the stored definition.
					List<String> actualUKCols=	new ArrayList<String>();
					//get all the cols of the ukDefn from above and prepare new ukDefn
					List<String> columns = ukDefn.getColumns();
					for(String column : columns) {
						actualUKCols.add(column);
					}
					// removeAll drops every occurrence of each excess name. For example, (A,B,C)
					// minus [B] leaves (A,C), and (A) minus [A] leaves an empty list, which routes
					// to the drop path.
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

							// On the TD side only the excess names are passed; newUKDefn is built
							// but used only by the DB branch.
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
		}
	}
  // issueFixed reflects only the last entry processed, so an earlier failure can be hidden by a
  // later success.
  return  issueFixed;
}

/**
 * getNamedUKDefn returns the definition passed in unless the key is named and DD has a key with
 * the same name, ignoring case. The table must exist in tableDefinitionFromDD whenever the key is
 * named.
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

}
