// Stand-in for the maker's SortColumn: a column a select query orders its rows by.
package com.adventnet.ds.query;

public class SortColumn {

  private final Column column;
  private final boolean ascending;

  public SortColumn(Column column, boolean ascending) {
    this.column = column;
    this.ascending = ascending;
  }

  public String getSQL() {
    return column.getTableAlias() + "." + column.getColumnName() + (ascending ? " ASC" : " DESC");
  }
}
