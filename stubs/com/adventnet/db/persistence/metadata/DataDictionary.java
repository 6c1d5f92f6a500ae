// Stand-in for the maker's DataDictionary: the tables of one module, as its data-dictionary.xml
// describes them.
package com.adventnet.db.persistence.metadata;

import java.util.ArrayList;
import java.util.List;

/**
 * Table definitions in added order; name lookup ignores case, null when absent.
 */
public class DataDictionary {

  private final String name;
  private final List<TableDefinition> tableDefinitions = new ArrayList<>();

  public DataDictionary(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  public void addTableDefinition(TableDefinition tableDefinition) {
    tableDefinitions.add(tableDefinition);
  }

  public List<TableDefinition> getTableDefinitions() {
    return tableDefinitions;
  }

  public TableDefinition getTableDefinitionByName(String tableName) {
    for (TableDefinition td : tableDefinitions) {
      if (td.getTableName().equalsIgnoreCase(tableName)) {
        return td;
      }
    }
    return null;
  }
}
