// Stand-in for the maker's PostgresSQLGenerator: the PostgreSQL statements for the data
// dictionary's tables and for the persistence stand-ins' queries, values as '?' parameters.
// CHAR and NCHAR columns are case-insensitive text (citext) held to their size by a check constraint.
package com.adventnet.db.adapter.postgres;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.IndexDefinition;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueKeyDefinition;
import com.adventnet.ds.query.AlterOperation;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Column types come from DATA_TYPES, and a type that is not in it raises
 * QueryConstructionException. Defaults are written in through literal, bare for numeric and
 * boolean types and otherwise quoted with each ' doubled. The select, update and delete builders
 * append their values to the caller's list in the order of their '?' marks, and update puts its
 * SET values ahead of those of its criteria. The three-argument update writes the values back in
 * by splitting on '?'. The space added before the split keeps an empty last piece: "UPDATE T SET A
 * = ? " gives two parts for one value, where split would otherwise drop the empty tail.
 * getSQLForInsert needs at least one column, since repeat throws on a negative count.
 */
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
        col.append(" DEFAULT ").append(literal(type, value));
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

  /**
   * One ALTER TABLE with the column and key changes, then a CREATE or DROP INDEX for each index
   * change, separated by ';'. A changed column gets its type, nullability and default; its size
   * check constraint is the caller's.
   */
  public String getSQLForAlterTable(AlterTableQuery query) throws QueryConstructionException {
    String table = query.getTableName();
    List<String> actions = new ArrayList<>();
    List<String> indexes = new ArrayList<>();
    for (AlterOperation op : query.getAlterOperations()) {
      Object def = op.getDefinition();
      switch (op.getOperationType()) {
        case AlterOperation.ADD_COLUMN:
          ColumnDefinition cd = (ColumnDefinition) def;
          String type = getDBDataType(cd);
          actions.add("ADD COLUMN " + cd.getColumnName() + " " + type + (cd.getDefaultValue() == null ? "" : " DEFAULT " + literal(type, cd.getDefaultValue().toString()))
              + (cd.isNullable() ? "" : " NOT NULL"));
          if (type.equals("citext") && cd.getMaxLength() > 0) {
            actions.add("ADD " + getSQLForMaxSizeCheckConstraint(table, cd.getColumnName(), cd.getMaxLength()));
          }
          break;
        case AlterOperation.MODIFY_COLUMN:
          ColumnDefinition mcd = (ColumnDefinition) def;
          String mtype = getDBDataType(mcd);
          actions.add("ALTER COLUMN " + op.getName() + " TYPE " + mtype);
          actions.add("ALTER COLUMN " + op.getName() + (mcd.isNullable() ? " DROP NOT NULL" : " SET NOT NULL"));
          actions.add("ALTER COLUMN " + op.getName() + (mcd.getDefaultValue() == null ? " DROP DEFAULT" : " SET DEFAULT " + literal(mtype, mcd.getDefaultValue().toString())));
          break;
        case AlterOperation.DELETE_COLUMN:
          actions.add("DROP COLUMN " + op.getName());
          break;
        case AlterOperation.MODIFY_PRIMARY_KEY:
        case AlterOperation.MODIFY_UNIQUE_KEY:
        case AlterOperation.MODIFY_FOREIGN_KEY:
          actions.add("DROP CONSTRAINT " + op.getName());
          actions.add("ADD " + constraint(def));
          break;
        case AlterOperation.ADD_PRIMARY_KEY:
        case AlterOperation.ADD_UNIQUE_KEY:
        case AlterOperation.ADD_FOREIGN_KEY:
          actions.add("ADD " + constraint(def));
          break;
        case AlterOperation.DELETE_PRIMARY_KEY:
        case AlterOperation.DELETE_UNIQUE_KEY:
        case AlterOperation.DELETE_FOREIGN_KEY:
          actions.add("DROP CONSTRAINT " + op.getName());
          break;
        case AlterOperation.MODIFY_INDEX:
          indexes.add("DROP INDEX " + op.getName());
          indexes.add(index(table, (IndexDefinition) def));
          break;
        case AlterOperation.ADD_INDEX:
          indexes.add(index(table, (IndexDefinition) def));
          break;
        default:
          indexes.add("DROP INDEX " + op.getName());
          break;
      }
    }
    if (!actions.isEmpty()) {
      indexes.add(0, "ALTER TABLE " + table + " " + String.join(", ", actions));
    }
    return String.join("; ", indexes);
  }

  private String constraint(Object def) {
    if (def instanceof PrimaryKeyDefinition) {
      PrimaryKeyDefinition pk = (PrimaryKeyDefinition) def;
      return "CONSTRAINT " + pk.getName() + " PRIMARY KEY (" + String.join(", ", pk.getColumnList()) + ")";
    }
    if (def instanceof UniqueKeyDefinition) {
      UniqueKeyDefinition uk = (UniqueKeyDefinition) def;
      return "CONSTRAINT " + uk.getName() + " UNIQUE (" + String.join(", ", uk.getColumns()) + ")";
    }
    ForeignKeyDefinition fk = (ForeignKeyDefinition) def;
    return "CONSTRAINT " + fk.getName() + " FOREIGN KEY (" + String.join(", ", fk.getFkColumns()) + ") REFERENCES " + fk.getMasterTableName()
        + " (" + String.join(", ", fk.getFkRefColumns()) + ")" + (fk.getConstraints() == 1 ? " ON DELETE CASCADE" : "");
  }

  private String index(String table, IndexDefinition index) {
    return "CREATE INDEX " + index.getName() + " ON " + table + " (" + String.join(", ", index.getColumns()) + ")";
  }

  private String literal(String type, String value) {
    return type.matches("integer|smallint|bigint|double precision|real|boolean") ? value : "'" + value.replace("'", "''") + "'";
  }

  public String getSQLForSelect(SelectQuery query, List<Object> values) throws QueryConstructionException {
    List<String> columns = new ArrayList<>();
    for (Column column : query.getSelectColumns()) {
      columns.add(column.getSQL());
    }
    StringBuilder sql = new StringBuilder("SELECT ").append(columns.isEmpty() ? "*" : String.join(", ", columns)).append(" FROM ").append(query.getTableList().get(0).getTableName());
    query.getJoins().forEach(join -> sql.append(join.getSQL()));
    sql.append(where(query.getCriteria(), values));
    List<String> order = new ArrayList<>();
    query.getSortColumns().forEach(sort -> order.add(sort.getSQL()));
    return order.isEmpty() ? sql.toString() : sql + " ORDER BY " + String.join(", ", order);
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
