// Stand-in for the maker's TableDefinition: a table of the data dictionary, its columns, keys and
// indexes.
package com.adventnet.db.persistence.metadata;

import java.util.ArrayList;
import java.util.List;

public class TableDefinition {

  private String tableName = null;
  private String moduleName = null;
  private final List<ColumnDefinition> columnList = new ArrayList<>();
  private PrimaryKeyDefinition primaryKey = null;
  private final List<ForeignKeyDefinition> foreignKeyList = new ArrayList<>();
  private final List<UniqueKeyDefinition> uniqueKeys = new ArrayList<>();
  private final List<IndexDefinition> indexes = new ArrayList<>();

  public String getTableName() {
    return tableName;
  }

  public void setTableName(String tableName) {
    this.tableName = tableName;
  }

  public String getModuleName() {
    return moduleName;
  }

  public void setModuleName(String moduleName) {
    this.moduleName = moduleName;
  }

  public void addColumnDefinition(ColumnDefinition columnDefinition) {
    columnList.add(columnDefinition);
  }

  public List<ColumnDefinition> getColumnList() {
    return columnList;
  }

  public ColumnDefinition getColumnDefinitionByName(String columnName) {
    for (ColumnDefinition cd : columnList) {
      if (cd.getColumnName().equalsIgnoreCase(columnName)) {
        return cd;
      }
    }
    return null;
  }

  public PrimaryKeyDefinition getPrimaryKey() {
    return primaryKey;
  }

  public void setPrimaryKey(PrimaryKeyDefinition primaryKey) {
    this.primaryKey = primaryKey;
  }

  public void addForeignKey(ForeignKeyDefinition foreignKey) {
    foreignKeyList.add(foreignKey);
  }

  public List<ForeignKeyDefinition> getForeignKeyList() {
    return foreignKeyList;
  }

  public void addUniqueKey(UniqueKeyDefinition uniqueKey) {
    uniqueKeys.add(uniqueKey);
  }

  public List<UniqueKeyDefinition> getUniqueKeys() {
    return uniqueKeys;
  }

  public void addIndex(IndexDefinition index) {
    indexes.add(index);
  }

  public List<IndexDefinition> getIndexes() {
    return indexes;
  }
}
