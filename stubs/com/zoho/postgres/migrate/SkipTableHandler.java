// Stand-in for the migration tool's SkipTableHandler: a product's choice of the tables a dump leaves
// out (schema and data) or whose data it leaves out; null leaves out none.
package com.zoho.postgres.migrate;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

public interface SkipTableHandler {

  List<String> getTablesToSkipSchema(Connection connection) throws SQLException;

  List<String> getTablesToSkipData(Connection connection) throws SQLException;
}
