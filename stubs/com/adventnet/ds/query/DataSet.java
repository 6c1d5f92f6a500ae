// Stand-in for the maker's DataSet: the rows a select query reads, one at a time; closing it closes
// the statement behind it.
package com.adventnet.ds.query;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class DataSet implements AutoCloseable {

  private final PreparedStatement statement;
  private final ResultSet resultSet;

  public DataSet(PreparedStatement statement) throws SQLException {
    this.statement = statement;
    this.resultSet = statement.executeQuery();
  }

  public boolean next() throws SQLException {
    return resultSet.next();
  }

  public Object getValue(String columnName) throws SQLException {
    return resultSet.getObject(columnName);
  }

  public void close() throws SQLException {
    statement.close();
  }
}
