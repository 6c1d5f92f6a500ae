// Stand-in for the maker's Row: one row of a table, its values by column name (in any case).
package com.adventnet.persistence;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class Row {

  private final String tableName;
  private final Map<String, Object> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

  public Row(String tableName) {
    this.tableName = tableName;
  }

  public String getTableName() {
    return tableName;
  }

  public void set(String columnName, Object value) {
    values.put(columnName, value);
  }

  public Object get(String columnName) {
    return values.get(columnName);
  }

  public String getString(String columnName) {
    Object value = values.get(columnName);
    return value == null ? null : value.toString();
  }

  public List<String> getColumns() {
    return new ArrayList<>(values.keySet());
  }

  @Override
  public String toString() {
    return tableName + values;
  }
}
