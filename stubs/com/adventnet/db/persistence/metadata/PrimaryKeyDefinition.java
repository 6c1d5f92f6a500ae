// Stand-in for the maker's PrimaryKeyDefinition.
package com.adventnet.db.persistence.metadata;

import java.util.ArrayList;
import java.util.List;

/**
 * Key name and column names in added order.
 */
public class PrimaryKeyDefinition {

  private String name = null;
  private final List<String> columnList = new ArrayList<>();

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public void addColumnName(String columnName) {
    columnList.add(columnName);
  }

  public List<String> getColumnList() {
    return columnList;
  }
}
