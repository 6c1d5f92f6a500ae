// Stand-in for the maker's PreparedStatementWrapper: a prepared statement fetched from the pool.
package com.adventnet.management.transaction;

import java.sql.PreparedStatement;

public class PreparedStatementWrapper {

  private final PreparedStatement statement;

  PreparedStatementWrapper(PreparedStatement statement) {
    this.statement = statement;
  }

  public PreparedStatement getPreparedStatement() {
    return statement;
  }
}
