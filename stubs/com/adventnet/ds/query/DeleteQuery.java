// Stand-in for the maker's DeleteQuery: the rows of a table a criteria picks (all rows without one).
package com.adventnet.ds.query;

public interface DeleteQuery extends Query {

  String getTableName();

  void setCriteria(Criteria criteria);

  Criteria getCriteria();
}
