/*
 * Builds the list of tables whose data the migration leaves out, and it does this through two
 * system properties. If dump.db is already true, nothing is collected. Otherwise, each listener
 * loaded by PGMigrateUtil first cleans stale metatable entries over the given connection and then
 * reports its tables, and all of them are merged into one list. If that merged list ends up empty,
 * dump.db is set to true, so any later call returns an empty list right away.
 */
package com.calvodex.itom.postgres.migrate;

import com.calvodex.itom.postgres.migrate.listener.PGMigrateListener;
import com.zoho.postgres.migrate.SkipTableHandler;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ITOMSkipTableHandler implements SkipTableHandler {
    private static final Logger LOGGER = Logger.getLogger(ITOMSkipTableHandler.class.getName());

    public List<String> getTablesToSkipSchema(Connection connection) throws SQLException {
        // No schema-level skips are supplied; the caller receives null rather than an empty list.
        return null;
    }

    public List<String> getTablesToSkipData(Connection connection) throws SQLException {
        // This is set to true on every data-skip call, whatever the outcome below.
        System.setProperty("pg.migrate.major", "true");
        LOGGER.log(Level.INFO, "ITOMSkipTableHandler.getTablesToSkipData() :: pg.migrate.major system property value :: {0}", Boolean.getBoolean("pg.migrate.major"));
        LOGGER.log(Level.INFO, "ITOMSkipTableHandler.getTablesToSkipData() :: dump.db system property pre value :: {0}", Boolean.getBoolean("dump.db"));
        List<String> tablesToSkipDataList = new ArrayList<>();
        // Boolean.getBoolean is true only when the property holds the text "true", ignoring case.
        // An unset property reads as false.
        if (Boolean.getBoolean("dump.db")) {
            LOGGER.log(Level.INFO, "ITOMSkipTableHandler.getTablesToSkipData() :: Returning without fetching skip tables as current configuration is DB to DB");
            return tablesToSkipDataList;
        }
        List<PGMigrateListener> pgMigrateListenerList = PGMigrateUtil.getInstance().getPGMigrateListenerList();
        for (PGMigrateListener pgMigrateListener : pgMigrateListenerList) {
            String moduleName = pgMigrateListener.getModuleName();
            LOGGER.log(Level.INFO, "ITOMSkipTableHandler.getTablesToSkipData() :: Current module [ {0} ]", moduleName);

            //Remove stale entries from metatable
            LOGGER.log(Level.INFO, "ITOMSkipTableHandler.getTablesToSkipData() :: Going to remove stale entries in metatable");
            // Stale entries are removed before the table details are read over the same
            // connection.
            pgMigrateListener.removeMetaTableStaleEntries(connection);

            Map<String, List<String>> tableDetails = pgMigrateListener.getTableDetails(connection);
            // Only the map's values are collected, and the keys serve only to look them up. For
            // example, {a=[t1, t2]} from one listener and {b=[]} from another give [t1, t2]. Names
            // are not de-duplicated across listeners.
            for (String table : tableDetails.keySet()) {
                tablesToSkipDataList.addAll(tableDetails.get(table));
                LOGGER.log(Level.INFO, "ITOMSkipTableHandler.getTablesToSkipData() :: Going to skip the tables [ {0} ] for module [ {1} ]", new Object[]{tableDetails.get(table), moduleName});
            }
        }
        final int tablesToSkipDataCount = tablesToSkipDataList.size();
        LOGGER.log(Level.INFO, "ITOMSkipTableHandler.getTablesToSkipData() :: tablesToSkipDataCount :: {0}", tablesToSkipDataCount);
        // Once dump.db is set here, a later call takes the early return at the top.
        if (tablesToSkipDataCount == 0) {
            //Nothing to skip, so mark the configuration as DB to DB
            System.setProperty("dump.db", "true");
        }
        LOGGER.log(Level.INFO, "ITOMSkipTableHandler.getTablesToSkipData() :: dump.db system property processed value :: {0}", Boolean.getBoolean("dump.db"));
        return tablesToSkipDataList;
    }
}
