// Stand-in for the maker's TableDefinition: a table of the data dictionary, its columns, keys and
// indexes.
package com.adventnet.db.persistence.metadata;

import java.util.ArrayList;
import java.util.List;

public class TableDefinition implements Cloneable {

  private String tableName = null;
  private String moduleName = null;
  private Long tableID = null;
  private boolean template = false;
  private boolean createTable = true;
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

  /** The table's id in the stored metadata (TableDetails.TABLE_ID), null when not stored. */
  public Long getTableID() {
    return tableID;
  }

  public void setTableID(Long tableID) {
    this.tableID = tableID;
  }

  /** A template describes tables created at run time under other names; it is no table itself. */
  public boolean isTemplate() {
    return template;
  }

  public void setTemplate(boolean template) {
    this.template = template;
  }

  /** Whether the table is created from its definition (false for tables made otherwise). */
  public boolean creatable() {
    return createTable;
  }

  public void setCreateTable(boolean createTable) {
    this.createTable = createTable;
  }

  /** A copy sharing the columns, keys and indexes (a dynamic table named after its base table). */
  @Override
  public Object clone() {
    try {
      return super.clone();
    } catch (CloneNotSupportedException e) {
      throw new IllegalStateException(e);
    }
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

  public UniqueKeyDefinition getUniqueKeyDefinitionByName(String name) {
    for (UniqueKeyDefinition uk : uniqueKeys) {
      if (uk.getName().equalsIgnoreCase(name)) {
        return uk;
      }
    }
    return null;
  }

  public IndexDefinition getIndexDefinitionByName(String name) {
    for (IndexDefinition index : indexes) {
      if (index.getName().equalsIgnoreCase(name)) {
        return index;
      }
    }
    return null;
  }

  public void addIndex(IndexDefinition index) {
    indexes.add(index);
  }

  public List<IndexDefinition> getIndexes() {
    return indexes;
  }
}
