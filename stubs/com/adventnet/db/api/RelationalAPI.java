// Stand-in for the maker's RelationalAPI: the connection to the product's PostgreSQL database, with
// the settings of the home's DB params file (FileConstants.DBPARAMS_CONF). One connection is
// shared; callers do not close it, and one found closed or broken is opened anew.
package com.adventnet.db.api;

import com.adventnet.db.adapter.postgres.PostgresSQLGenerator;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Query;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.me.opmanager.dbmanager.ITOMPostgresDBAdapter;
import com.adventnet.nms.util.FileConstants;

import java.io.FileInputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class RelationalAPI {

  private static RelationalAPI relationalAPI = null;
  private final PostgresSQLGenerator sqlGenerator = new PostgresSQLGenerator();
  private Connection connection = null;
  private final ITOMPostgresDBAdapter dbAdapter = new ITOMPostgresDBAdapter();

  public static synchronized RelationalAPI getInstance() {
    if (relationalAPI == null) {
      relationalAPI = new RelationalAPI();
    }
    return relationalAPI;
  }

  public synchronized Connection getConnection() throws SQLException {
    if (connection == null || !connection.isValid(5)) {
      Properties params = new Properties();
      try (FileInputStream in = new FileInputStream(FileConstants.DBPARAMS_CONF)) {
        params.load(in);
      } catch (IOException e) {
        throw new SQLException("Cannot read " + FileConstants.DBPARAMS_CONF, e);
      }
      Properties info = new Properties();
      info.setProperty("user", params.getProperty("userName"));
      info.setProperty("password", params.getProperty("password", ""));
      // a value bound as a string takes the type of its column, as the framework's typed rows do
      info.setProperty("stringtype", "unspecified");
      connection = DriverManager.getConnection(params.getProperty("url"), info);
    }
    return connection;
  }

  public ITOMPostgresDBAdapter getDBAdapter() {
    return dbAdapter;
  }

  /** Closes the shared connection; the next getConnection opens a new one. */
  public synchronized void closeConnection() throws SQLException {
    if (connection != null) {
      connection.close();
      connection = null;
    }
  }

  /** The rows of a query given as SQL; closing them closes their statement. */
  public ResultSet query(String sql) throws SQLException {
    Statement s = getConnection().createStatement();
    s.closeOnCompletion();
    return s.executeQuery(sql);
  }

  public PreparedStatement getPreparedStatement(String sql) throws SQLException {
    return getConnection().prepareStatement(sql);
  }

  /** The SQL of a select query, its values shown in place of the '?'. */
  public String getSelectSQL(Query query) throws QueryConstructionException {
    List<Object> values = new ArrayList<>();
    String sql = sqlGenerator.getSQLForSelect((SelectQuery) query, values);
    return values.isEmpty() ? sql : sql + " " + values;
  }

  public DataSet executeQuery(Query query, Connection conn) throws QueryConstructionException, SQLException {
    if (!(query instanceof SelectQuery)) {
      throw new QueryConstructionException("Not a select query: " + query);
    }
    List<Object> values = new ArrayList<>();
    PreparedStatement ps = conn.prepareStatement(sqlGenerator.getSQLForSelect((SelectQuery) query, values));
    for (int i = 0; i < values.size(); i++) {
      ps.setObject(i + 1, values.get(i));
    }
    return new DataSet(ps);
  }
}
