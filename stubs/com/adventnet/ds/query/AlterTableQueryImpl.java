// Stand-in for the maker's AlterTableQueryImpl. Created with an operation type (9: add the primary
// key), the key is then named and given its columns by setConstraintName and setPKColumns.
package com.adventnet.ds.query;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.IndexDefinition;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueKeyDefinition;

import java.util.ArrayList;
import java.util.List;

public class AlterTableQueryImpl implements AlterTableQuery {

  private final String tableName;
  private final List<AlterOperation> operations = new ArrayList<>();
  private boolean isExecutable = true;
  private TableDefinition tableDefinition = null;
  private PrimaryKeyDefinition newPrimaryKey = null;

  public AlterTableQueryImpl(String tableName) {
    this.tableName = tableName;
  }

  public AlterTableQueryImpl(String tableName, int operationType) {
    this(tableName);
    if (operationType == AlterOperation.ADD_PRIMARY_KEY) {
      newPrimaryKey = new PrimaryKeyDefinition();
      operations.add(new AlterOperation(operationType, null, newPrimaryKey));
    }
  }

  public String getTableName() {
    return tableName;
  }

  public void setIsExecutable(boolean isExecutable) {
    this.isExecutable = isExecutable;
  }

  public boolean isExecutable() {
    return isExecutable;
  }

  /** The definition to alter, for a table persistence has not loaded. */
  public void setTableDefinition(TableDefinition tableDefinition) {
    this.tableDefinition = tableDefinition;
  }

  public void addColumn(ColumnDefinition columnDefinition) {
    operations.add(new AlterOperation(AlterOperation.ADD_COLUMN, columnDefinition.getColumnName(), columnDefinition));
  }

  /** Adds the column with the unique key uniqueKeyName over it. */
  public void addColumn(ColumnDefinition columnDefinition, String uniqueKeyName) {
    addColumn(columnDefinition);
    UniqueKeyDefinition uniqueKey = new UniqueKeyDefinition();
    uniqueKey.setName(uniqueKeyName);
    uniqueKey.addColumn(columnDefinition.getColumnName());
    addUniqueKey(uniqueKey);
  }

  public void modifyColumn(String columnName, ColumnDefinition columnDefinition) {
    operations.add(new AlterOperation(AlterOperation.MODIFY_COLUMN, columnName, columnDefinition));
  }

  public void removeColumn(String columnName) {
    operations.add(new AlterOperation(AlterOperation.DELETE_COLUMN, columnName, null));
  }

  public void setConstraintName(String constraintName) {
    newPrimaryKey.setName(constraintName);
  }

  public void setPKColumns(List<String> columns) {
    columns.forEach(newPrimaryKey::addColumnName);
  }

  public void modifyPrimaryKey(String oldName, PrimaryKeyDefinition primaryKey) {
    operations.add(new AlterOperation(AlterOperation.MODIFY_PRIMARY_KEY, oldName, primaryKey));
  }

  public void removePrimaryKey(String name) {
    operations.add(new AlterOperation(AlterOperation.DELETE_PRIMARY_KEY, name, null));
  }

  public void addForeignKey(ForeignKeyDefinition foreignKey) {
    operations.add(new AlterOperation(AlterOperation.ADD_FOREIGN_KEY, foreignKey.getName(), foreignKey));
  }

  public void modifyForeignKey(ForeignKeyDefinition foreignKey) {
    operations.add(new AlterOperation(AlterOperation.MODIFY_FOREIGN_KEY, foreignKey.getName(), foreignKey));
  }

  public void removeForeignKey(String name) {
    operations.add(new AlterOperation(AlterOperation.DELETE_FOREIGN_KEY, name, null));
  }

  public void addUniqueKey(UniqueKeyDefinition uniqueKey) {
    operations.add(new AlterOperation(AlterOperation.ADD_UNIQUE_KEY, uniqueKey.getName(), uniqueKey));
  }

  public void modifyUniqueKey(UniqueKeyDefinition uniqueKey) {
    operations.add(new AlterOperation(AlterOperation.MODIFY_UNIQUE_KEY, uniqueKey.getName(), uniqueKey));
  }

  public void removeUniqueKey(String name) {
    operations.add(new AlterOperation(AlterOperation.DELETE_UNIQUE_KEY, name, null));
  }

  public void addIndex(IndexDefinition index) {
    operations.add(new AlterOperation(AlterOperation.ADD_INDEX, index.getName(), index));
  }

  public void modifyIndex(IndexDefinition index) {
    operations.add(new AlterOperation(AlterOperation.MODIFY_INDEX, index.getName(), index));
  }

  public void dropIndex(String name) {
    operations.add(new AlterOperation(AlterOperation.DROP_INDEX, name, null));
  }

  public List<AlterOperation> getAlterOperations() {
    return operations;
  }

  @Override
  public String toString() {
    return "AlterTableQuery[" + tableName + ", executable " + isExecutable + ", " + operations + "]";
  }
}
