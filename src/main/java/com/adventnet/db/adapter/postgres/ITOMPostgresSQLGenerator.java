/*
 * Passes two SQL-generation calls through to a PostgresSQLGenerator that it creates itself. Each
 * call logs its entry and then the SQL text or data type produced, at INFO, and returns that
 * result unchanged.
 */
package com.adventnet.db.adapter.postgres;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.ds.query.QueryConstructionException;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Wraps PostgresSQLGenerator so each generated statement is logged to the DB analyzer's
 * "dbanalyzer" logger before it is returned.
 */
public class ITOMPostgresSQLGenerator
{
	private Logger logger = Logger.getLogger("dbanalyzer");

	/**
	 * One generator per wrapper instance, shared by both methods.
	 */
	PostgresSQLGenerator pgSQLGenerator = new PostgresSQLGenerator();

	public String getSQLForMaxSizeCheckConstraint(String tableName, String columnName, int maxSize)
	{
		logger.log(Level.INFO, "Entering into ITOMPostgresSQLGenerator.getSQLForMaxSizeCheckConstraint()");
		// Any exception from the delegate propagates before the second log line, so a failed call
		// leaves only the entry message.
		String maxSizeCheckConstraintQuery = pgSQLGenerator.getSQLForMaxSizeCheckConstraint(tableName, columnName, maxSize);
		logger.log(Level.INFO, "ITOMPostgresSQLGenerator.getSQLForMaxSizeCheckConstraint() :: Query to add Check constraint for column "+columnName+" in table "+tableName+" is :: "+maxSizeCheckConstraintQuery);

		return maxSizeCheckConstraintQuery;
	}

	public String getDBDataType(ColumnDefinition columnDefinition) throws QueryConstructionException
	{
		logger.log(Level.INFO, "Entering into ITOMPostgresSQLGenerator.getDBDataType()");
		String datatype = pgSQLGenerator.getDBDataType(columnDefinition);
		logger.log(Level.INFO, "ITOMPostgresSQLGenerator.getDBDataType() :: DataType :: {0}",datatype);

		return datatype;
	}
}
