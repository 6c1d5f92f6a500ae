// Stand-in for the maker's DBParamsParser: the database settings of a DB params file.
package com.adventnet.opm.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

public class DBParamsParser {

  private final Properties params = new Properties();

  private DBParamsParser(File file) throws Exception {
    try (InputStream in = new FileInputStream(file)) {
      params.load(in);
    }
  }

  public static DBParamsParser getInstance(File file) throws Exception {
    return new DBParamsParser(file);
  }

  public String getDriverName() {
    return params.getProperty("driverName");
  }

  public String getURL() {
    return params.getProperty("url");
  }

  public String getUserName() {
    return params.getProperty("userName");
  }

  public String getPassword() {
    return params.getProperty("password");
  }
}
