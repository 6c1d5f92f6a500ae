// Stand-in for the maker's DataAccess: reads and writes rows of the product's tables over the
// RelationalAPI connection, values bound as parameters.
package com.adventnet.persistence;

import com.adventnet.db.adapter.postgres.PostgresSQLGenerator;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.IndexDefinition;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueKeyDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.AlterOperation;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.postgresql.util.PGobject;

public class DataAccess {

  private static final Logger LOGGER = Logger.getLogger(DataAccess.class.getName());
  private static final PostgresSQLGenerator SQL_GENERATOR = new PostgresSQLGenerator();
  private static final Map<String, List<String>> PK_COLUMNS = new ConcurrentHashMap<>();

  public static DataObject constructDataObject() {
    return new WritableDataObject();
  }

  public static DataObject get(SelectQuery query) throws DataAccessException {
    List<Object> values = new ArrayList<>();
    String tableName = query.getTableList().get(0).getTableName();
    DataObject dataObject = constructDataObject();
    try (PreparedStatement ps = prepare(SQL_GENERATOR.getSQLForSelect(query, values), values); ResultSet rs = ps.executeQuery()) {
      ResultSetMetaData md = rs.getMetaData();
      List<Column> selected = query.getSelectColumns();
      while (rs.next()) {
        // a row for each table of the selected columns (joins); all of them for "*"
        Map<String, Row> rows = new LinkedHashMap<>();
        for (int i = 1; i <= md.getColumnCount(); i++) {
          Object value = rs.getObject(i);
          String alias = selected.size() == md.getColumnCount() ? selected.get(i - 1).getTableAlias() : null;
          String table = alias == null ? tableName : alias;
          // CHAR columns (citext) are text to the callers
          rows.computeIfAbsent(table, Row::new).set(md.getColumnLabel(i), value instanceof PGobject ? value.toString() : value);
        }
        rows.values().forEach(dataObject::addRow);
      }
    } catch (SQLException | QueryConstructionException e) {
      throw new DataAccessException("Cannot read " + tableName, e);
    }
    return dataObject;
  }

  public static DataObject get(String tableName, Criteria criteria) throws DataAccessException {
    SelectQuery query = new SelectQueryImpl(new Table(tableName));
    query.addSelectColumn(new Column(tableName, "*"));
    query.setCriteria(criteria);
    return get(query);
  }

  /** Adds the rows, their unset primary-key columns generated first (so the caller reads them back). */
  public static DataObject add(DataObject dataObject) throws DataAccessException {
    for (Row row : dataObject.getAllRows()) {
      generateValues(row);
      List<Object> values = new ArrayList<>();
      for (String column : row.getColumns()) {
        values.add(row.get(column));
      }
      execute(row.getTableName(), SQL_GENERATOR.getSQLForInsert(row.getTableName(), row.getColumns()), values);
    }
    return dataObject;
  }

  /** Fills each unset primary-key column of the row with the next value: the largest so far plus one. */
  public static void generateValues(Row row) throws DataAccessException {
    List<Object> table = new ArrayList<>(List.of(row.getTableName().toLowerCase()));
    try {
      List<String> pkColumns = PK_COLUMNS.get(table.get(0));
      if (pkColumns == null) {
        pkColumns = new ArrayList<>();
        try (PreparedStatement ps = prepare("SELECT a.attname FROM pg_index i JOIN pg_attribute a ON a.attrelid = i.indrelid AND a.attnum = ANY(i.indkey)"
            + " WHERE i.indrelid = ?::regclass AND i.indisprimary", table); ResultSet rs = ps.executeQuery()) {
          while (rs.next()) {
            pkColumns.add(rs.getString(1).toUpperCase());
          }
        }
        PK_COLUMNS.put((String) table.get(0), pkColumns);
      }
      for (String column : pkColumns) {
        if (row.get(column) == null) {
          try (PreparedStatement max = prepare("SELECT COALESCE(MAX(" + column + "), 0) + 1 FROM " + row.getTableName(), new ArrayList<>());
               ResultSet next = max.executeQuery()) {
            next.next();
            row.set(column, next.getLong(1));
          }
        }
      }
    } catch (SQLException e) {
      throw new DataAccessException("Cannot generate the values of " + row.getTableName(), e);
    }
  }

  public static int update(UpdateQuery query) throws DataAccessException {
    List<Object> values = new ArrayList<>();
    try {
      return execute(query.getTableName(), SQL_GENERATOR.getSQLForUpdate(query, values), values);
    } catch (QueryConstructionException e) {
      throw new DataAccessException("Cannot update " + query.getTableName(), e);
    }
  }

  /** Deletes the rows the criteria picks, from the table of its (first) column. */
  public static int delete(Criteria criteria) throws DataAccessException {
    return delete(criteria.getColumn().getTableAlias(), criteria);
  }

  public static int delete(DeleteQuery query) throws DataAccessException {
    return delete(query.getTableName(), query.getCriteria());
  }

  /** Deletes the rows holding the values set in the row; all rows when it is null. */
  public static int delete(String tableName, Row condition) throws DataAccessException {
    Criteria criteria = null;
    if (condition != null) {
      for (String column : condition.getColumns()) {
        Criteria c = new Criteria(new Column(tableName, column), condition.get(column), 0);
        criteria = criteria == null ? c : criteria.and(c);
      }
    }
    return delete(tableName, criteria);
  }

  private static int delete(String tableName, Criteria criteria) throws DataAccessException {
    List<Object> values = new ArrayList<>();
    try {
      return execute(tableName, SQL_GENERATOR.getSQLForDelete(tableName, criteria, values), values);
    } catch (QueryConstructionException e) {
      throw new DataAccessException("Cannot delete from " + tableName, e);
    }
  }

  /**
   * Alters the table in the database (unless the query is not executable) and in the stored
   * metadata: the definition its TD rows hold is changed, written anew and loaded.
   */
  public static void alterTable(AlterTableQuery query) throws DataAccessException {
    TableDefinition td = MetaDataUtil.getTableDefinitionByName(query.getTableName());
    try {
      if (td != null) {
        td = PersistenceInitializer.getStoredDefinition(td.getModuleName(), td.getTableName());
      }
      if (query.isExecutable()) {
        try (Statement s = RelationalAPI.getInstance().getConnection().createStatement()) {
          s.execute(SQL_GENERATOR.getSQLForAlterTable(query));
        }
      } else if (td == null) {
        throw new DataAccessException("No stored metadata of table " + query.getTableName(), null);
      }
    } catch (DataAccessException e) {
      throw e;
    } catch (Exception e) {
      throw new DataAccessException("Cannot alter " + query.getTableName(), e);
    }
    if (td == null) {
      return;
    }
    for (AlterOperation op : query.getAlterOperations()) {
      String name = op.getName();
      Object def = op.getDefinition();
      switch (op.getOperationType()) {
        case AlterOperation.ADD_COLUMN:
        case AlterOperation.MODIFY_COLUMN:
        case AlterOperation.DELETE_COLUMN:
          int at = td.getColumnList().indexOf(td.getColumnDefinitionByName(name));
          if (at >= 0) {
            td.getColumnList().remove(at);
          }
          if (def != null) {
            td.getColumnList().add(at >= 0 ? at : td.getColumnList().size(), (ColumnDefinition) def);
          }
          break;
        case AlterOperation.ADD_PRIMARY_KEY:
        case AlterOperation.MODIFY_PRIMARY_KEY:
        case AlterOperation.DELETE_PRIMARY_KEY:
          td.setPrimaryKey((PrimaryKeyDefinition) def);
          break;
        case AlterOperation.ADD_FOREIGN_KEY:
        case AlterOperation.MODIFY_FOREIGN_KEY:
        case AlterOperation.DELETE_FOREIGN_KEY:
          td.getForeignKeyList().removeIf(fk -> fk.getName().equalsIgnoreCase(name));
          if (def != null) {
            td.addForeignKey((ForeignKeyDefinition) def);
          }
          break;
        case AlterOperation.ADD_UNIQUE_KEY:
        case AlterOperation.MODIFY_UNIQUE_KEY:
        case AlterOperation.DELETE_UNIQUE_KEY:
          td.getUniqueKeys().removeIf(uk -> uk.getName().equalsIgnoreCase(name));
          if (def != null) {
            td.addUniqueKey((UniqueKeyDefinition) def);
          }
          break;
        default:
          td.getIndexes().removeIf(index -> index.getName().equalsIgnoreCase(name));
          if (def != null) {
            td.addIndex((IndexDefinition) def);
          }
          break;
      }
    }
    delete("TableDetails", new Criteria(new Column("TableDetails", "TABLE_ID"), td.getTableID(), 0));
    DataObject dataObject = constructDataObject();
    SchemaBrowserUtil.addTableDefinitionInDO(td.getModuleName(), td, dataObject);
    add(dataObject);
    MetaDataUtil.addTableDefinition(td.getModuleName(), td);
  }

  private static int execute(String tableName, String sql, List<Object> values) throws DataAccessException {
    try (PreparedStatement ps = prepare(sql, values)) {
      int count = ps.executeUpdate();
      LOGGER.log(Level.FINE, "{0} :: {1} row(s)", new Object[]{sql, count});
      return count;
    } catch (SQLException e) {
      throw new DataAccessException("Cannot write " + tableName + " :: " + sql, e);
    }
  }

  private static PreparedStatement prepare(String sql, List<Object> values) throws SQLException {
    PreparedStatement ps = RelationalAPI.getInstance().getConnection().prepareStatement(sql);
    for (int i = 0; i < values.size(); i++) {
      ps.setObject(i + 1, values.get(i));
    }
    return ps;
  }
}
