// Stand-in for the maker's backup tool's BackupDBUtil: reads the database connection settings of the
// product home (driverName, url, userName, password, dbServerName) from a properties file.
package jdbc;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class BackupDBUtil {

  private static final BackupDBUtil INSTANCE = new BackupDBUtil();

  public static BackupDBUtil getInstance() {
    return INSTANCE;
  }

  public Properties getDBProps(String fileName) throws IOException {
    Properties props = new Properties();
    try (InputStream in = new FileInputStream(fileName)) {
      props.load(in);
    }
    return props;
  }
}
