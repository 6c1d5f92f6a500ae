// Stand-in for the maker's ConnectionPool: statements on the product's database (the shared
// connection of RelationalAPI); a statement registered once by its SQL is fetched by its id.
package com.adventnet.management.transaction;

import com.adventnet.db.api.RelationalAPI;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ConnectionPool {

  private static ConnectionPool pool = new ConnectionPool();
  private final List<String> statements = new CopyOnWriteArrayList<>();

  public static ConnectionPool getInstance() {
    return pool;
  }

  public synchronized int getPreparedStatementID(String sql) {
    if (!statements.contains(sql)) {
      statements.add(sql);
    }
    return statements.indexOf(sql);
  }

  public PreparedStatementWrapper fetchPreparedStatement(int id) throws Exception {
    return new PreparedStatementWrapper(getPreparedStatement(statements.get(id)));
  }

  public PreparedStatement getPreparedStatement(String sql) throws Exception {
    return RelationalAPI.getInstance().getConnection().prepareStatement(sql);
  }

  public int[] executeBatch(PreparedStatement statement) throws SQLException {
    return statement.executeBatch();
  }

  public void returnPreparedStatement(PreparedStatementWrapper wrapper) throws SQLException {
    if (wrapper != null) {
      wrapper.getPreparedStatement().close();
    }
  }
}
