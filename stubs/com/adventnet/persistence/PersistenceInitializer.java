// Stand-in for the maker's PersistenceInitializer: starts persistence on the product's database
// (the PostgreSQL server itself is the machine's) and creates the tables of each module's data
// dictionary that the database lacks; stopDB closes the connection. Each table it creates is stored
// in the metadata tables (TD, see SchemaBrowserUtil) and each module in Module; loading a module
// registers its stored definitions in MetaDataUtil. With -DskipOpmPreProcessor=true (the DB
// analyzer) it only loads: the analyzer compares the stored metadata with the database as found.
package com.adventnet.persistence;

import com.adventnet.db.adapter.postgres.PostgresSQLGenerator;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.ForeignKeyColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.IndexDefinition;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.UniqueKeyDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.parser.DataDictionaryParser;
import com.adventnet.nms.util.PureUtils;

import java.io.File;
import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PersistenceInitializer {

  private static final Logger LOGGER = Logger.getLogger(PersistenceInitializer.class.getName());
  private static String confDir = PureUtils.rootDir + "conf";

  /** Loads persistence's own tables, then every module with a data-dictionary.xml under confPath (in name order). */
  public static void initialize(String confPath) throws Exception {
    confDir = confPath;
    if (!Boolean.getBoolean("skipOpmPreProcessor")) {
      try (Statement s = RelationalAPI.getInstance().getConnection().createStatement()) {
        s.execute("CREATE EXTENSION IF NOT EXISTS citext");
      }
    }
    loadModule("Persistence");
    File[] modules = new File(confPath).listFiles(f -> new File(f, "data-dictionary.xml").isFile());
    Arrays.sort(modules);
    for (File module : modules) {
      loadModule(module.getName());
    }
  }

  /**
   * Creates the module's tables that the database does not have yet and stores their definitions,
   * then registers the module's stored definitions. Persistence's own data dictionaries are
   * metadata/conf/data-dictionary.xml and meta-dd.xml.
   */
  public static void loadModule(String moduleName) throws Exception {
    URL[] dds = "Persistence".equals(moduleName) ? new URL[]{DataDictionary.class.getResource("conf/data-dictionary.xml"), DataDictionary.class.getResource("conf/meta-dd.xml")}
        : new URL[]{new File(confDir + File.separator + moduleName, "data-dictionary.xml").toURI().toURL()};
    if (!Boolean.getBoolean("skipOpmPreProcessor")) {
      for (URL url : dds) {
        createTables(moduleName, DataDictionaryParser.getDataDictionary(url));
      }
      Map<String, TableDefinition> stored = getStoredDefinitions(moduleName);
      DataObject dataObject = DataAccess.constructDataObject();
      for (URL url : dds) {
        for (TableDefinition td : DataDictionaryParser.getDataDictionary(url).getTableDefinitions()) {
          if (!stored.containsKey(td.getTableName().toLowerCase())) {
            SchemaBrowserUtil.addTableDefinitionInDO(moduleName, td, dataObject);
            DataAccess.add(dataObject);
            dataObject = DataAccess.constructDataObject();
          }
        }
      }
      try (PreparedStatement ps = RelationalAPI.getInstance().getConnection().prepareStatement("INSERT INTO Module (MODULENAME, MODULEORDER) SELECT ?, (SELECT COALESCE(MAX(MODULEORDER), 0) + 1 FROM Module) "
          + "WHERE NOT EXISTS (SELECT 1 FROM Module WHERE MODULENAME = ?)")) {
        ps.setString(1, moduleName);
        ps.setString(2, moduleName);
        ps.executeUpdate();
      }
    }
    for (TableDefinition td : getStoredDefinitions(moduleName).values()) {
      MetaDataUtil.addTableDefinition(moduleName, td);
    }
  }

  private static void createTables(String moduleName, DataDictionary dd) throws Exception {
    Connection connection = RelationalAPI.getInstance().getConnection();
    for (TableDefinition td : dd.getTableDefinitions()) {
      try (PreparedStatement ps = connection.prepareStatement("SELECT 1 FROM information_schema.tables WHERE table_schema = current_schema() AND table_name = lower(?)")) {
        ps.setString(1, td.getTableName());
        try (ResultSet rs = ps.executeQuery()) {
          if (rs.next()) {
            continue;
          }
        }
      }
      String sql = new PostgresSQLGenerator().getSQLForCreateTable(td);
      LOGGER.log(Level.INFO, "Creating table of module {0} :: {1}", new Object[]{moduleName, sql});
      try (Statement s = connection.createStatement()) {
        s.execute(sql);
      }
    }
  }

  /** The table's definition as the metadata tables store it, null when they hold none. */
  static TableDefinition getStoredDefinition(String moduleName, String tableName) throws Exception {
    TableDefinition td = getStoredDefinitions(moduleName).get(tableName.toLowerCase());
    if (td != null) {
      td.setModuleName(moduleName);
    }
    return td;
  }

  /** The module's table definitions as the metadata tables store them, by lower-case table name. */
  private static Map<String, TableDefinition> getStoredDefinitions(String moduleName) throws Exception {
    Map<Long, TableDefinition> byID = new LinkedHashMap<>();
    Connection connection = RelationalAPI.getInstance().getConnection();
    try (PreparedStatement ps = connection.prepareStatement("SELECT t.TABLE_ID, t.TABLE_NAME, c.COLUMN_NAME, c.DATA_TYPE, c.MAX_SIZE, c.NULLABLE, c.DEFAULT_VALUE FROM TableDetails t "
        + "LEFT JOIN ColumnDetails c ON c.TABLE_ID = t.TABLE_ID WHERE t.MODULENAME = ? ORDER BY t.TABLE_ID, c.COLUMN_ID")) {
      ps.setString(1, moduleName);
      try (ResultSet rs = ps.executeQuery()) {
        while (rs.next()) {
          TableDefinition td = byID.computeIfAbsent(rs.getLong(1), id -> new TableDefinition());
          td.setTableID(rs.getLong(1));
          td.setTableName(rs.getString(2));
          if (rs.getString(3) != null) {
            ColumnDefinition cd = new ColumnDefinition();
            cd.setColumnName(rs.getString(3));
            cd.setDataType(rs.getString(4));
            cd.setMaxLength(rs.getInt(5));
            cd.setNullable(rs.getBoolean(6));
            cd.setDefaultValue(rs.getString(7));
            td.addColumnDefinition(cd);
          }
        }
      }
    }
    try (PreparedStatement ps = connection.prepareStatement("SELECT d.TABLE_ID, d.CONSTRAINT_ID, d.CONSTRAINT_NAME, d.CONSTRAINT_TYPE, d.MASTER_TABLE, d.ON_DELETE, c.COLUMN_NAME, k.REF_COLUMN_NAME "
        + "FROM ConstraintDefinition d JOIN TableDetails t ON t.TABLE_ID = d.TABLE_ID JOIN (SELECT CONSTRAINT_ID, COLUMN_ID, POSITION, REF_COLUMN_NAME FROM ConstraintColumns "
        + "UNION ALL SELECT UNIQUE_CONS_ID, COLUMN_ID, POSITION, NULL FROM UniqueKeyDefinition) k ON k.CONSTRAINT_ID = d.CONSTRAINT_ID "
        + "JOIN ColumnDetails c ON c.COLUMN_ID = k.COLUMN_ID WHERE t.MODULENAME = ? ORDER BY d.CONSTRAINT_ID, k.POSITION")) {
      ps.setString(1, moduleName);
      try (ResultSet rs = ps.executeQuery()) {
        long constraintID = -1;
        Object key = null;
        while (rs.next()) {
          TableDefinition td = byID.get(rs.getLong(1));
          String column = rs.getString(7);
          if (rs.getLong(2) != constraintID) {
            constraintID = rs.getLong(2);
            key = newKey(td, rs.getString(3), rs.getString(4), rs.getString(5), rs.getInt(6));
          }
          if (key instanceof PrimaryKeyDefinition) {
            ((PrimaryKeyDefinition) key).addColumnName(column);
          } else if (key instanceof UniqueKeyDefinition) {
            ((UniqueKeyDefinition) key).addColumn(column);
          } else if (key instanceof IndexDefinition) {
            ((IndexDefinition) key).addColumn(column);
          } else {
            ForeignKeyColumnDefinition fkc = new ForeignKeyColumnDefinition();
            fkc.setLocalColumnDefinition(td.getColumnDefinitionByName(column));
            ColumnDefinition ref = new ColumnDefinition();
            ref.setColumnName(rs.getString(8));
            fkc.setReferencedColumnDefinition(ref);
            ((ForeignKeyDefinition) key).addForeignKeyColumns(fkc);
          }
        }
      }
    }
    Map<String, TableDefinition> stored = new LinkedHashMap<>();
    byID.values().forEach(td -> stored.put(td.getTableName().toLowerCase(), td));
    return stored;
  }

  private static Object newKey(TableDefinition td, String name, String type, String masterTable, int onDelete) {
    switch (type) {
      case "PK":
        PrimaryKeyDefinition pk = new PrimaryKeyDefinition();
        pk.setName(name);
        td.setPrimaryKey(pk);
        return pk;
      case "UK":
        UniqueKeyDefinition uk = new UniqueKeyDefinition();
        uk.setName(name);
        td.addUniqueKey(uk);
        return uk;
      case "INDEX":
        IndexDefinition index = new IndexDefinition();
        index.setName(name);
        td.addIndex(index);
        return index;
      default:
        ForeignKeyDefinition fk = new ForeignKeyDefinition();
        fk.setName(name);
        fk.setMasterTableName(masterTable);
        fk.setSlaveTableName(td.getTableName());
        fk.setConstraints(onDelete);
        td.addForeignKey(fk);
        return fk;
    }
  }

  public static void stopDB() throws Exception {
    RelationalAPI.getInstance().closeConnection();
  }
}
