// Stand-in for the maker's PostgreSQL DB adapter: hands out the SQL generator of the database.
package com.adventnet.db.adapter.postgres;

public class PostgresDBAdapter {

  private final PostgresSQLGenerator sqlGenerator;

  public PostgresDBAdapter(PostgresSQLGenerator sqlGenerator) {
    this.sqlGenerator = sqlGenerator;
  }

  public PostgresSQLGenerator getSQLGenerator() {
    return sqlGenerator;
  }
}
