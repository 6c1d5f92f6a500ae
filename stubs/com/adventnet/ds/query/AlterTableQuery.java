// Stand-in for the maker's AlterTableQuery: changes to a table's columns, keys and indexes; run
// on the database and the stored metadata, or (not executable) on the stored metadata only.
package com.adventnet.ds.query;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.IndexDefinition;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueKeyDefinition;

import java.util.List;

public interface AlterTableQuery extends Query {

  String getTableName();

  void setIsExecutable(boolean isExecutable);

  boolean isExecutable();

  void setTableDefinition(TableDefinition tableDefinition);

  void addColumn(ColumnDefinition columnDefinition);

  void addColumn(ColumnDefinition columnDefinition, String uniqueKeyName);

  void modifyColumn(String columnName, ColumnDefinition columnDefinition);

  void removeColumn(String columnName);

  void setConstraintName(String constraintName);

  void setPKColumns(List<String> columns);

  void modifyPrimaryKey(String oldName, PrimaryKeyDefinition primaryKey);

  void removePrimaryKey(String name);

  void addForeignKey(ForeignKeyDefinition foreignKey);

  void modifyForeignKey(ForeignKeyDefinition foreignKey);

  void removeForeignKey(String name);

  void addUniqueKey(UniqueKeyDefinition uniqueKey);

  void modifyUniqueKey(UniqueKeyDefinition uniqueKey);

  void removeUniqueKey(String name);

  void addIndex(IndexDefinition index);

  void modifyIndex(IndexDefinition index);

  void dropIndex(String name);

  List<AlterOperation> getAlterOperations();
}
