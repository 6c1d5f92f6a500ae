// Stand-in for the maker's PersistenceInitializer: starts persistence on the product's database
// (the PostgreSQL server itself is the machine's) and creates the tables of each module's data
// dictionary that the database lacks; stopDB closes the connection.
package com.adventnet.persistence;

import com.adventnet.db.adapter.postgres.PostgresSQLGenerator;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.parser.DataDictionaryParser;
import com.adventnet.nms.util.PureUtils;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PersistenceInitializer {

  private static final Logger LOGGER = Logger.getLogger(PersistenceInitializer.class.getName());
  private static String confDir = PureUtils.rootDir + "conf";

  /** Loads every module with a data-dictionary.xml under confPath (in name order). */
  public static void initialize(String confPath) throws Exception {
    confDir = confPath;
    try (Statement s = RelationalAPI.getInstance().getConnection().createStatement()) {
      s.execute("CREATE EXTENSION IF NOT EXISTS citext");
    }
    File[] modules = new File(confPath).listFiles(f -> new File(f, "data-dictionary.xml").isFile());
    Arrays.sort(modules);
    for (File module : modules) {
      loadModule(module.getName());
    }
  }

  /** Creates the module's tables that the database does not have yet. */
  public static void loadModule(String moduleName) throws Exception {
    DataDictionary dd = DataDictionaryParser.getDataDictionary(new File(confDir + File.separator + moduleName, "data-dictionary.xml").toURI().toURL());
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

  public static void stopDB() throws Exception {
    RelationalAPI.getInstance().closeConnection();
  }
}
