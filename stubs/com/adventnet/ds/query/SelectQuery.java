// Stand-in for the maker's SelectQuery: the columns to read from a table and the rows to read.
package com.adventnet.ds.query;

import java.util.List;

public interface SelectQuery extends Query {

  void addSelectColumn(Column column);

  List<Column> getSelectColumns();

  List<Table> getTableList();

  void setCriteria(Criteria criteria);

  Criteria getCriteria();

  void addJoin(Join join);

  List<Join> getJoins();

  void addSortColumn(SortColumn sortColumn);

  List<SortColumn> getSortColumns();
}
