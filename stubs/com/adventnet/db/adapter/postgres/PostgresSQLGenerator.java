// Stand-in for the maker's PostgresSQLGenerator: the PostgreSQL statements for the data
// dictionary's tables and for the persistence stand-ins' queries, values as '?' parameters.
// CHAR and NCHAR columns are case-insensitive text (citext) held to their size by a check constraint.
package com.adventnet.db.adapter.postgres;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.IndexDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueKeyDefinition;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PostgresSQLGenerator {

  private static final Map<String, String> DATA_TYPES = Map.ofEntries(Map.entry("CHAR", "citext"),
      Map.entry("NCHAR", "citext"), Map.entry("SCHAR", "bytea"), Map.entry("INTEGER", "integer"),
      Map.entry("TINYINT", "smallint"), Map.entry("BIGINT", "bigint"), Map.entry("DOUBLE", "double precision"),
      Map.entry("FLOAT", "real"), Map.entry("BOOLEAN", "boolean"), Map.entry("TIMESTAMP", "timestamp"),
      Map.entry("DATE", "date"));

  public String getDBDataType(ColumnDefinition columnDefinition) throws QueryConstructionException {
    String type = DATA_TYPES.get(String.valueOf(columnDefinition.getDataType()).toUpperCase());
    if (type == null) {
      throw new QueryConstructionException("Unknown data type " + columnDefinition.getDataType() + " of column " + columnDefinition.getColumnName());
    }
    return type;
  }

  public String getSQLForMaxSizeCheckConstraint(String tableName, String columnName, int maxLength) {
    return "CONSTRAINT " + tableName + "_" + columnName + "_check CHECK(length(" + columnName.toLowerCase() + "::text)<=" + maxLength + ")";
  }

  /** CREATE TABLE with its keys, then a CREATE INDEX for each index, separated by ';'. */
  public String getSQLForCreateTable(TableDefinition td) throws QueryConstructionException {
    String table = td.getTableName();
    List<String> parts = new ArrayList<>();
    List<String> checks = new ArrayList<>();
    for (ColumnDefinition cd : td.getColumnList()) {
      String type = getDBDataType(cd);
      StringBuilder col = new StringBuilder(cd.getColumnName()).append(' ').append(type);
      if (cd.getDefaultValue() != null) {
        String value = cd.getDefaultValue().toString();
        col.append(" DEFAULT ").append(type.matches("integer|smallint|bigint|double precision|real|boolean") ? value : "'" + value.replace("'", "''") + "'");
      }
      if (!cd.isNullable()) {
        col.append(" NOT NULL");
      }
      parts.add(col.toString());
      if (type.equals("citext") && cd.getMaxLength() > 0) {
        checks.add(getSQLForMaxSizeCheckConstraint(table, cd.getColumnName(), cd.getMaxLength()));
      }
    }
    if (td.getPrimaryKey() != null) {
      parts.add("CONSTRAINT " + td.getPrimaryKey().getName() + " PRIMARY KEY (" + String.join(", ", td.getPrimaryKey().getColumnList()) + ")");
    }
    for (UniqueKeyDefinition uk : td.getUniqueKeys()) {
      parts.add("CONSTRAINT " + uk.getName() + " UNIQUE (" + String.join(", ", uk.getColumns()) + ")");
    }
    for (ForeignKeyDefinition fk : td.getForeignKeyList()) {
      parts.add("CONSTRAINT " + fk.getName() + " FOREIGN KEY (" + String.join(", ", fk.getFkColumns()) + ") REFERENCES "
          + fk.getMasterTableName() + " (" + String.join(", ", fk.getFkRefColumns()) + ")" + (fk.getConstraints() == 1 ? " ON DELETE CASCADE" : ""));
    }
    parts.addAll(checks);
    StringBuilder sql = new StringBuilder("CREATE TABLE ").append(table).append(" (").append(String.join(", ", parts)).append(")");
    for (IndexDefinition index : td.getIndexes()) {
      sql.append("; CREATE INDEX ").append(index.getName()).append(" ON ").append(table).append(" (").append(String.join(", ", index.getColumns())).append(")");
    }
    return sql.toString();
  }

  public String getSQLForSelect(SelectQuery query, List<Object> values) throws QueryConstructionException {
    List<String> columns = new ArrayList<>();
    for (Column column : query.getSelectColumns()) {
      columns.add(column.getTableAlias() + "." + column.getColumnName());
    }
    return "SELECT " + (columns.isEmpty() ? "*" : String.join(", ", columns)) + " FROM " + query.getTableList().get(0).getTableName()
        + where(query.getCriteria(), values);
  }

  public String getSQLForInsert(String tableName, List<String> columns) {
    return "INSERT INTO " + tableName + " (" + String.join(", ", columns) + ") VALUES (" + "?, ".repeat(columns.size() - 1) + "?)";
  }

  public String getSQLForUpdate(UpdateQuery query, List<Object> values) throws QueryConstructionException {
    if (query.getUpdateColumns().isEmpty()) {
      throw new QueryConstructionException("No column to update in " + query.getTableName());
    }
    List<String> sets = new ArrayList<>();
    for (Map.Entry<String, Object> column : query.getUpdateColumns().entrySet()) {
      sets.add(column.getKey() + " = ?");
      values.add(column.getValue());
    }
    return "UPDATE " + query.getTableName() + " SET " + String.join(", ", sets) + where(query.getCriteria(), values);
  }

  /** The UPDATE with its values written in, for a caller that runs it as it stands. */
  public String getSQLForUpdate(String tableName, Map<String, Object> columns, Criteria criteria) throws QueryConstructionException {
    UpdateQuery query = new UpdateQueryImpl(tableName);
    columns.forEach(query::setUpdateColumn);
    query.setCriteria(criteria);
    List<Object> values = new ArrayList<>();
    String[] parts = (getSQLForUpdate(query, values) + " ").split("\\?");
    StringBuilder sql = new StringBuilder(parts[0]);
    for (int i = 0; i < values.size(); i++) {
      Object value = values.get(i);
      sql.append(value == null ? "NULL" : value instanceof Number || value instanceof Boolean ? value.toString() : "'" + value.toString().replace("'", "''") + "'")
          .append(parts[i + 1]);
    }
    return sql.toString().trim();
  }

  public String getSQLForDelete(String tableName, Criteria criteria, List<Object> values) throws QueryConstructionException {
    return "DELETE FROM " + tableName + where(criteria, values);
  }

  private String where(Criteria criteria, List<Object> values) throws QueryConstructionException {
    return criteria == null ? "" : " WHERE " + criteria.toSQL(values);
  }
}
