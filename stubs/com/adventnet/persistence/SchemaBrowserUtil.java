// Stand-in for the maker's SchemaBrowserUtil: the rows of the stored metadata (TD, see
// metadata/conf/meta-dd.xml) that describe a table: TableDetails, ColumnDetails, and
// ConstraintDefinition with the key columns (UniqueKeyDefinition for unique keys, else
// ConstraintColumns).
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.IndexDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueKeyDefinition;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class SchemaBrowserUtil {

  /** Adds the table's TD rows, under the table's TABLE_ID (a new one when it has none). */
  public static void addTableDefinitionInDO(String moduleName, TableDefinition td, DataObject dataObject) throws DataAccessException {
    if (td.getTableID() == null) {
      td.setTableID(nextID("TableDetails", "TABLE_ID"));
    }
    Row table = new Row("TableDetails");
    table.set("TABLE_ID", td.getTableID());
    table.set("TABLE_NAME", td.getTableName());
    table.set("MODULENAME", moduleName);
    dataObject.addRow(table);
    long columnID = nextID("ColumnDetails", "COLUMN_ID");
    Map<String, Long> columnIDs = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    for (ColumnDefinition cd : td.getColumnList()) {
      Row column = new Row("ColumnDetails");
      column.set("COLUMN_ID", columnID);
      column.set("TABLE_ID", td.getTableID());
      column.set("COLUMN_NAME", cd.getColumnName());
      column.set("DATA_TYPE", cd.getDataType());
      column.set("MAX_SIZE", cd.getMaxLength());
      column.set("NULLABLE", cd.isNullable());
      column.set("DEFAULT_VALUE", cd.getDefaultValue() == null ? null : cd.getDefaultValue().toString());
      dataObject.addRow(column);
      columnIDs.put(cd.getColumnName(), columnID++);
    }
    long id = nextID("ConstraintDefinition", "CONSTRAINT_ID");
    if (td.getPrimaryKey() != null) {
      addConstraint(dataObject, id++, td, td.getPrimaryKey().getName(), "PK", td.getPrimaryKey().getColumnList(), null, null, 0, columnIDs);
    }
    for (ForeignKeyDefinition fk : td.getForeignKeyList()) {
      addConstraint(dataObject, id++, td, fk.getName(), "FK", fk.getFkColumns(), fk.getFkRefColumns(), fk.getMasterTableName(), fk.getConstraints(), columnIDs);
    }
    for (UniqueKeyDefinition uk : td.getUniqueKeys()) {
      addConstraint(dataObject, id++, td, uk.getName(), "UK", uk.getColumns(), null, null, 0, columnIDs);
    }
    for (IndexDefinition index : td.getIndexes()) {
      addConstraint(dataObject, id++, td, index.getName(), "INDEX", index.getColumns(), null, null, 0, columnIDs);
    }
  }

  /** Orders the data object's tables so that a referred table is written before those referring to it. */
  public static void fillTableOrderInDO(DataObject dataObject) {
    dataObject.orderTables(PersistenceUtil.sortTables(dataObject.getTableNames()));
  }

  private static void addConstraint(DataObject dataObject, long id, TableDefinition td, String name, String type, List<String> columns,
      List<String> refColumns, String masterTable, int onDelete, Map<String, Long> columnIDs) {
    Row constraint = new Row("ConstraintDefinition");
    constraint.set("CONSTRAINT_ID", id);
    constraint.set("TABLE_ID", td.getTableID());
    constraint.set("CONSTRAINT_NAME", name);
    constraint.set("CONSTRAINT_TYPE", type);
    constraint.set("MASTER_TABLE", masterTable);
    constraint.set("ON_DELETE", onDelete);
    dataObject.addRow(constraint);
    for (int i = 0; i < columns.size(); i++) {
      Row column = new Row(type.equals("UK") ? "UniqueKeyDefinition" : "ConstraintColumns");
      column.set(type.equals("UK") ? "UNIQUE_CONS_ID" : "CONSTRAINT_ID", id);
      column.set("COLUMN_ID", columnIDs.get(columns.get(i)));
      column.set("POSITION", i);
      if (refColumns != null) {
        column.set("REF_COLUMN_NAME", refColumns.get(i));
      }
      dataObject.addRow(column);
    }
  }

  private static long nextID(String table, String column) throws DataAccessException {
    try (PreparedStatement ps = RelationalAPI.getInstance().getConnection().prepareStatement("SELECT COALESCE(MAX(" + column + "), 0) + 1 FROM " + table);
        ResultSet rs = ps.executeQuery()) {
      rs.next();
      return rs.getLong(1);
    } catch (SQLException e) {
      throw new DataAccessException("Cannot read " + table, e);
    }
  }
}
