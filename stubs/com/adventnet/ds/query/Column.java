// Stand-in for the maker's Column: a column of a table ("*" for all of them).
package com.adventnet.ds.query;

public class Column {

  private final String tableAlias;
  private final String columnName;
  private String function = null;
  private String columnAlias = null;

  public Column(String tableAlias, String columnName) {
    this.tableAlias = tableAlias;
    this.columnName = columnName;
  }

  public String getTableAlias() {
    return tableAlias;
  }

  public String getColumnName() {
    return columnName;
  }

  public static Column getColumn(String tableAlias, String columnName) {
    return new Column(tableAlias, columnName);
  }

  /** The column's largest value, read as one row. */
  public Column maximum() {
    Column max = new Column(tableAlias, columnName);
    max.function = "MAX";
    return max;
  }

  public void setColumnAlias(String columnAlias) {
    this.columnAlias = columnAlias;
  }

  /** The column as a select list item: table.column, MAX(table.column), with " AS alias". */
  public String getSQL() {
    String sql = tableAlias + "." + columnName;
    sql = function == null ? sql : function + "(" + sql + ")";
    return columnAlias == null ? sql : sql + " AS " + columnAlias;
  }

  @Override
  public String toString() {
    return tableAlias + "." + columnName;
  }
}
