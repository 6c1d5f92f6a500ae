// Stand-in for the maker's SelectQueryImpl.
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

public class SelectQueryImpl implements SelectQuery {

  private final List<Table> tables = new ArrayList<>();
  private final List<Column> columns = new ArrayList<>();
  private Criteria criteria = null;
  private final List<Join> joins = new ArrayList<>();
  private final List<SortColumn> sortColumns = new ArrayList<>();

  public SelectQueryImpl(Table table) {
    tables.add(table);
  }

  public void addSelectColumn(Column column) {
    columns.add(column);
  }

  public List<Column> getSelectColumns() {
    return columns;
  }

  public List<Table> getTableList() {
    return tables;
  }

  public void setCriteria(Criteria criteria) {
    this.criteria = criteria;
  }

  public Criteria getCriteria() {
    return criteria;
  }

  public void addJoin(Join join) {
    joins.add(join);
  }

  public List<Join> getJoins() {
    return joins;
  }

  public void addSortColumn(SortColumn sortColumn) {
    sortColumns.add(sortColumn);
  }

  public List<SortColumn> getSortColumns() {
    return sortColumns;
  }
}
