// Stand-in for the maker's Table: a table a query reads.
package com.adventnet.ds.query;

public class Table {

  private final String tableName;

  public Table(String tableName) {
    this.tableName = tableName;
  }

  public String getTableName() {
    return tableName;
  }
}
