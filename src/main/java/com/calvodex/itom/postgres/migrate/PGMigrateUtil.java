/*
 * Shared helper for the PostgreSQL migration handlers, reached through a lazily created singleton.
 * It instantiates migration listeners named in an XML config under the server directory and
 * records migration progress in the AppManagerPGMigrationDetails table. It also reads and writes
 * properties files and closes JDBC resources, logging any failure instead of throwing it. For a
 * new PostgreSQL home, it copies cstore_fdw extension directories from a bundled backup when that
 * home preloads the library, and then, on non-Windows systems, runs chmod on paths that resolve
 * inside the product root.
 */
package com.calvodex.itom.postgres.migrate;

import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.me.opmanager.server.util.XmlUtil;
import com.adventnet.nms.util.PureUtils;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.itom.postgres.migrate.listener.PGMigrateListener;
import com.zoho.framework.utils.FileUtils;
import com.zoho.framework.utils.OSCheckUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PGMigrateUtil {
    private static final Logger LOGGER = Logger.getLogger(PGMigrateUtil.class.getName());
    private static PGMigrateUtil pgMigrateUtil = null;

    public static final int CURRENT_ITOM_MAJOR_PG_MIGRATE_RELEASE_VERSION = 127000;
    public static final int PREVIOUS_ITOM_MAJOR_PG_MIGRATE_RELEASE_VERSION = 125000;

    /**
     * The method is synchronized, so concurrent first calls create only one instance. Every caller
     * shares it.
     */
    public synchronized static PGMigrateUtil getInstance(){
        if(pgMigrateUtil == null){
            pgMigrateUtil = new PGMigrateUtil();
        }
        return pgMigrateUtil;
    }

    private String getServerDir() {
        return System.getProperty("server.dir");
    }

    /**
     * Reads conf/pgmigratelistener-config.xml under server.dir. It walks each element child of the
     * document's top-level nodes and takes the modulename and classname attributes. Each class is
     * built by reflection with its no-argument constructor and then tagged with its module name.
     * The list keeps the order the elements appear in the file.
     */
    protected List<PGMigrateListener> getPGMigrateListenerList() {
        String fileName = Paths.get(getServerDir(), "conf", "pgmigratelistener-config.xml").toFile().getAbsolutePath();
        List<PGMigrateListener> list = new ArrayList<>();
        try {
            Document doc = XmlUtil.parseXML(fileName);
            NodeList children = doc.getChildNodes();
            for (int i = 0; i < children.getLength(); i++) {
                NodeList subchild = children.item(i).getChildNodes();
                for (int j = 0; j < subchild.getLength(); j++) {
                    Node node = subchild.item(j);
                    if (node.getNodeType() == Node.ELEMENT_NODE) {
                        Element element = (Element) node;
                        String modulename = element.getAttribute("modulename");
                        String classname = element.getAttribute("classname");
                        LOGGER.log(Level.INFO, "PGMigrateUtil.getPGMigrateListenerList() :: moduleName [ {0} ], classname [ {1} ]", new Object[]{modulename, classname});

                        // The named class must be a PGMigrateListener with a public no-argument
                        // constructor, or the cast or instantiation throws.
                        PGMigrateListener pgMigrateListener = (PGMigrateListener) Class.forName(classname).newInstance();
                        pgMigrateListener.setModuleName(modulename);
                        list.add(pgMigrateListener);
                    }
                }
            }
            return list;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occured while trying to parse pgmigratelistener-config.xml ", e);
            // Any parse, lookup or instantiation failure discards the whole list, and the caller
            // receives null rather than the listeners built so far.
            return null;
        }
    }

    /**
     * The result set is closed before its statement. Each close logs its own SQLException, so a
     * failure in the first does not stop the second.
     */
    public void closeResultSetAndPreparedStatement(ResultSet rs, PreparedStatement stmt) {
        closeResultSet(rs);
        closePreparedStatement(stmt);
    }

    public void closeResultSet(ResultSet rs) {
        try {
            if (rs != null) {
                rs.close();
            }
        } catch (SQLException e) {
            LOGGER.log(Level.SEVERE, "Exception occured while trying to close result set ", e);
        }
    }

    public void closePreparedStatement(PreparedStatement stmt) {
        try {
            if (stmt != null) {
                stmt.close();
            }
        } catch (SQLException e) {
            LOGGER.log(Level.SEVERE, "Exception occured while trying to close statement ", e);
        }
    }

    public void closeConnection(Connection con) {
        try {
            if (con != null) {
                con.close();
            }
        } catch (SQLException e) {
            LOGGER.log(Level.SEVERE, "Exception occured while trying to close connection ", e);
        }
    }

    public void updateAPMPGMigrateStatusInDB(int status, String comments) {
        updateAPMPGMigrateStatusInDB(status, comments, LOGGER);
    }

    /**
     * The status value selects one of three write paths. Status 2 replaces the whole table with a
     * single row. Status 3 changes only STATUS. Any other value sets STATUS, ENDTIME and COMMENTS
     * on every row. Database errors are logged and not rethrown, so callers cannot tell a failed
     * write from a successful one.
     */
    public void updateAPMPGMigrateStatusInDB(int status, String comments, Logger logger) {
        logger.log(Level.INFO, "PGMigrateUtil.updateAPMPGMigrateStatusInDB() :: Going to update status in AppManagerPGMigrationDetails table. status :: {0}", status);

        try {

            // Long comments are cut to 996 characters plus "...". For example, a 1500-character
            // comment is stored as 999 characters. Comments of 1000 characters or fewer, and null,
            // pass through unchanged.
            if(comments!= null && comments.length()>1000){
                comments = comments.substring(0,996) + "...";
            }
            if (status == 2) {
                // Passing a null Row is used here to clear every row, so the insert below leaves
                // exactly one row, with ID 1, and a fresh STARTTIME.
                DataAccess.delete("AppManagerPGMigrationDetails", (Row) null);
                Row row = new Row("AppManagerPGMigrationDetails");
                row.set("ID", 1);
                row.set("STATUS", status);
                row.set("STARTTIME", System.currentTimeMillis());
                DataObject dataObject = DataAccess.constructDataObject();
                dataObject.addRow(row);
                DataAccess.add(dataObject);
            } else if (status == 3) {
                // There is no criteria set, so the update applies to every row in the table.
                UpdateQuery updateQuery = new UpdateQueryImpl("AppManagerPGMigrationDetails");
                updateQuery.setUpdateColumn("STATUS", status);

                DataAccess.update(updateQuery);
            }  else {
                UpdateQuery updateQuery = new UpdateQueryImpl("AppManagerPGMigrationDetails");
                updateQuery.setUpdateColumn("STATUS", status);
                updateQuery.setUpdateColumn("ENDTIME", System.currentTimeMillis());
                updateQuery.setUpdateColumn("COMMENTS", comments);

                DataAccess.update(updateQuery);
            }
        } catch (DataAccessException e) {
            logger.log(Level.SEVERE, "PGMigrateUtil.updateAPMPGMigrateStatusInDB() :: Exception occured while updating the table status from AppManagerPGMigrationDetails table ", e);
        }
    }


    public Properties loadFile(File propsFile) {
        return loadFile(propsFile, LOGGER);
    }

    /**
     * A missing file gives an empty Properties. A read failure is logged, and whatever keys were
     * loaded before the error are still returned.
     */
    public Properties loadFile(File propsFile, Logger logger) {
        Properties props = new Properties();

        if (!propsFile.exists()) {
            logger.log(Level.INFO, "loadFile() :: {0} does not exist. Returning empty props", propsFile.getAbsolutePath());
            return props;
        }

        try (FileInputStream fis = new FileInputStream(propsFile);) {
            logger.log(Level.INFO, "loadFile() :: Going to load file {0}", propsFile.getAbsolutePath());
            props.load(fis);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occured while parsing ", e); //No I18N
        }

        return props;
    }

    public void storeProps(Properties props, File propsFile, String headerMessage) {
        storeProps(props, propsFile, headerMessage, LOGGER);
    }

    /**
     * The target file is created or overwritten, and the stream closes through try-with-resources.
     * Write errors are logged only, so the caller gets no signal that they happened.
     */
    public void storeProps(Properties props, File propsFile, String headerMessage, Logger logger) {
        try (FileOutputStream fout = new FileOutputStream(propsFile);) {
            logger.log(Level.INFO, "storeProps() :: Going storing details for file :: {0}", propsFile.getAbsolutePath());
            props.store(fout, headerMessage);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occured while writing properties ", e);
        }
    }

    /**
     * The source is serverHome/product_package/extensions/CStore/windows or .../linux. Each
     * relative directory in the list is copied into the same relative path under newPgPath. On
     * Windows that means lib and share/extension; elsewhere it means lib/postgresql, include and
     * share/postgresql/extension. chmod is applied only on non-Windows systems, after all copies
     * finish.
     */
    protected void copyCStoreFiles(String serverHome, String newPgPath) {
        if (!isCStoreEnabled(newPgPath)) {
            LOGGER.log(Level.INFO, "PGMigrateUtil.copyCStoreFiles() :: Returning without CStore related extension changes, as CStore is not enabled in base");
            return;
        }

        final boolean isWindows = OSCheckUtil.isWindows();
        LOGGER.log(Level.INFO, "PGMigrateUtil.copyCStoreFiles() :: Going to copy cstore files to {0}, isWindows :: {1}, serverHome :: {2}", new Object[]{newPgPath, isWindows, serverHome});

        List<String> cstoreCopyDirList = new ArrayList<>();
        final String cstoreBackupDir = serverHome + File.separator + "product_package" + File.separator + "extensions" + File.separator + "CStore" + File.separator + (isWindows ? "windows" : "linux");
        if (isWindows) {
            cstoreCopyDirList.add("lib");
            cstoreCopyDirList.add("share" + File.separator + "extension");
        } else {
            cstoreCopyDirList.add("lib" + File.separator + "postgresql");
            cstoreCopyDirList.add("include");
            cstoreCopyDirList.add("share" + File.separator + "postgresql" + File.separator + "extension");
        }

        LOGGER.log(Level.INFO, "PGMigrateUtil.copyCStoreFiles() :: cstoreCopyDirList :: {0}", cstoreCopyDirList);

        for (String filePath : cstoreCopyDirList) {
            LOGGER.log(Level.INFO, "PGMigrateUtil.copyCStoreFiles() :: Copying {0} to {1}", new Object[]{cstoreBackupDir + "/" + filePath, newPgPath + "/" + filePath});
            FileUtils.copyDirectory(new File(cstoreBackupDir, filePath), new File(newPgPath, filePath));
        }

        if (!isWindows) {
            updateCStorePermissions(newPgPath);
        }
    }

    /**
     * The library is treated as enabled only when ext_conf/aaproduct_ext.conf exists in the new
     * home and its shared_preload_libraries value, lowercased, contains cstore_fdw. For example,
     * "pg_stat_statements,CSTORE_FDW" gives true. A missing key falls back to "false", which gives
     * false.
     */
    private boolean isCStoreEnabled(String newPgPath) {
        File aaProductExtConfFile = new File(newPgPath + File.separator + "ext_conf" + File.separator + "aaproduct_ext.conf");
        boolean aaProductExtConfExist = aaProductExtConfFile.exists();
        LOGGER.log(Level.INFO, "PGMigrateUtil.isCStoreEnabled() :: aaProductExtConfFile :: {0}, aaProductExtConfExist :: {1}", new Object[]{aaProductExtConfFile, aaProductExtConfExist});
        if (aaProductExtConfExist) {
            if (loadProperties(aaProductExtConfFile.getAbsolutePath()).getProperty("shared_preload_libraries", "false").toLowerCase().contains("cstore_fdw")) {
                LOGGER.log(Level.INFO, "PGMigrateUtil.isCStoreEnabled() :: CStore is enabled in current installation base.");
                return true;
            }
        }
        LOGGER.log(Level.INFO, "PGMigrateUtil.isCStoreEnabled() :: CStore is not enabled in current installation base.");
        return false;
    }

    /**
     * Gives an empty Properties when the file is absent; read errors are logged, not thrown.
     */
    private Properties loadProperties(String fileName) {
        File propsFile = new File(fileName);
        Properties props = new Properties();

        if (propsFile.exists()) {
            try (FileInputStream fs = new FileInputStream(propsFile)) {
                props.load(fs);
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "PGMigrateUtil.loadProperties() :: Exception occurred ", e);
            }
        }

        LOGGER.log(Level.INFO, "PGMigrateUtil.loadProperties() :: props :: {0}", props);
        return props;
    }

    /**
     * The constant chosen here decides the chmod mode: OWNER_ONLY maps to 700 and
     * DEFAULT_PERMISSION to 755.
     */
    private enum Permission {
        OWNER_ONLY,
        DEFAULT_PERMISSION
    }

    /**
     * Sets mode 755 in three places: on the include directory recursively, on cstore_fdw.so, and
     * on each entry under share/postgresql/extension whose name starts with cstore_fdw. Any
     * exception is logged and stops the remaining steps.
     */
    private void updateCStorePermissions(String newPgPath) {
        try {
            LOGGER.log(Level.INFO, "PGMigrateUtil.updateCStorePermissions() :: Going to update default permission for CStore files alone");
            setPermission(Permission.DEFAULT_PERMISSION, true, new File(newPgPath + File.separator + "include"));
            setPermission(Permission.DEFAULT_PERMISSION, false, new File(newPgPath + File.separator + "lib" + File.separator + "postgresql" + File.separator + "cstore_fdw.so"));

            final File[] extensionDirectories = new File(newPgPath + File.separator + "share" + File.separator + "postgresql" + File.separator + "extension").listFiles();
            for (File extensionDirectory : extensionDirectories) {
                if (extensionDirectory.getName().startsWith("cstore_fdw")) {
                    setPermission(Permission.DEFAULT_PERMISSION, false, extensionDirectory);
                }
            }
            LOGGER.log(Level.INFO, "PGMigrateUtil.updateCStorePermissions() :: Required Permissions has been set for CStore files");
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "PGMigrateUtil.updateCStorePermissions() :: Exception occurred ", e);
        }
    }

    /**
     * Builds a single chmod command for all the files, adding -R when isRecursive is true. A file
     * is added only if its canonical path, with backslashes turned into slashes, starts with the
     * canonical PureUtils.rootDir; any other file is logged and left out.
     */
    private void setPermission(Permission permission, Boolean isRecursive, File... listOfFiles) {
        LOGGER.log(Level.INFO, "PGMigrateUtil.setPermission() :: listOfFiles passed for setting permissions :: {0}", listOfFiles);
        Process process = null;
        String fileName = "";
        try {
            List<String> folderPermissionCMD = new ArrayList<>();
            folderPermissionCMD.add("chmod");
            if (isRecursive) {
                folderPermissionCMD.add("-R");
            }
            if (permission == Permission.OWNER_ONLY) {
                folderPermissionCMD.add("700");
            } else if (permission == Permission.DEFAULT_PERMISSION) {
                folderPermissionCMD.add("755");
            }
            for (File file : listOfFiles) {
                String filePathValidation = file.getCanonicalPath().replaceAll("\\\\", "/");
                String rootDir = new File(PureUtils.rootDir).getCanonicalPath().replaceAll("\\\\", "/");
                if (filePathValidation.startsWith(rootDir)) {
                    folderPermissionCMD.add(file.getCanonicalPath());
                    // fileName is used only in the final log line. A single file logs its bare
                    // name. Several files are logged as names each followed by a comma, for
                    // example "a,b,".
                    if (listOfFiles.length == 1) {
                        fileName = file.getName();
                    } else {
                        fileName = fileName + file.getName() + ",";
                    }
                } else {
                    LOGGER.log(Level.SEVERE, "PGMigrateUtil.setPermission() :: The following folder has been ignored from setting permission as it is not inside OpManager directory :: {0}", file.getName());
                }
            }
            LOGGER.log(Level.INFO, "PGMigrateUtil.setPermission() :: folderPermissionCMD :: {0}", folderPermissionCMD);
            ProcessBuilder processBuilder = new ProcessBuilder(folderPermissionCMD);
            process = processBuilder.start();
            // The thread blocks until chmod exits. The exit code is not checked, and the finally
            // block destroys the process whether or not it succeeded.
            process.waitFor();
            LOGGER.log(Level.INFO, "PGMigrateUtil.setPermission() :: Permission has been set for :: {0}", fileName);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "PGMigrateUtil.setPermission() :: Exception occurred ", e);
        } finally {
            if (process != null) {
                process.destroy();
            }
        }
    }
}
