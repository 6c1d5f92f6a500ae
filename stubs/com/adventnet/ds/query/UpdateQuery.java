// Stand-in for the maker's UpdateQuery: new values for columns of the rows a criteria picks (all
// rows without one).
package com.adventnet.ds.query;

import java.util.Map;

public interface UpdateQuery extends Query {

  String getTableName();

  void setUpdateColumn(String columnName, Object value);

  Map<String, Object> getUpdateColumns();

  void setCriteria(Criteria criteria);

  Criteria getCriteria();
}
