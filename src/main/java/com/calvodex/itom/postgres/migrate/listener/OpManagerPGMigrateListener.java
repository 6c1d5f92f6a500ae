package com.calvodex.itom.postgres.migrate.listener;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The OpManager module's migration listener. Its metatable is MetaTable, one row per archive table
 * of poll data (LOOKUPTABLENAME, ARCHIVETABLENAME, ENDTIME). A row is stale when none of its
 * archive tables exists any more. An archive that has an end time (ENDTIME other than -1) is closed:
 * its data is history and stays out of the dump, while the live archives come over whole.
 */
public class OpManagerPGMigrateListener extends PGMigrateListener {

    private static final Logger LOGGER = Logger.getLogger(OpManagerPGMigrateListener.class.getName());

    @Override
    public void removeMetaTableStaleEntries(Connection connection) throws SQLException {
        // A row is deleted only when none of its archive tables exists. Deletes go through the
        // same connection while the rows are read.
        try (PreparedStatement ps = connection.prepareStatement("SELECT LOOKUPTABLENAME, ARCHIVETABLENAME FROM MetaTable");
             ResultSet rs = ps.executeQuery();
             PreparedStatement delete = connection.prepareStatement("DELETE FROM MetaTable WHERE LOOKUPTABLENAME = ? AND ARCHIVETABLENAME = ?")) {
            while (rs.next()) {
                boolean exists = false;
                for (String table : getArchiveTables(rs.getString(1), rs.getString(2))) {
                    // Any one existing table keeps the row.
                    exists |= tableExists(connection, table);
                }
                if (!exists) {
                    LOGGER.log(Level.INFO, "OpManagerPGMigrateListener.removeMetaTableStaleEntries() :: Removing stale entry [ {0}, {1} ]", new Object[]{rs.getString(1), rs.getString(2)});
                    delete.setString(1, rs.getString(1));
                    delete.setString(2, rs.getString(2));
                    delete.executeUpdate();
                }
            }
        }
    }

    @Override
    public Map<String, List<String>> getTableDetails(Connection connection) throws SQLException {
        Map<String, List<String>> tableDetails = new LinkedHashMap<>();
        // Only closed archives (ENDTIME other than -1) are listed. Their existing tables are
        // grouped per lookup table in the order read, and a lookup with no existing table gets no
        // key.
        try (PreparedStatement ps = connection.prepareStatement("SELECT LOOKUPTABLENAME, ARCHIVETABLENAME FROM MetaTable WHERE ENDTIME <> -1");
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                for (String table : getArchiveTables(rs.getString(1), rs.getString(2))) {
                    if (tableExists(connection, table)) {
                        tableDetails.computeIfAbsent(rs.getString(1), k -> new ArrayList<>()).add(table);
                    }
                }
            }
        }
        return tableDetails;
    }

    /**
     * The tables of an archive, named as the server names them: the interface hourly and daily
     * lookups have a RATE and a SUM table (IfHourly, X1 gives IfHourlyRATE_X1 and IfHourlySUM_X1),
     * IfRaw and IfHCRaw join with "_", other lookups prefix the archive name unless it starts with
     * "Audit_" or holds the lookup name already.
     */
    private List<String> getArchiveTables(String lookupTableName, String archiveTableName) {
        // String.matches tests the whole name, case-insensitively, so IfHourlyX is not an
        // interface lookup.
        if (lookupTableName.matches("(?i)IfHCHourly|IfHourly|IfDaily|IfHCDaily")) {
            return List.of(lookupTableName + "RATE_" + archiveTableName, lookupTableName + "SUM_" + archiveTableName);
        }
        if (lookupTableName.matches("(?i)IfRaw|IfHCRaw")) {
            // e.g. IfRaw with X1 gives IfRaw_X1.
            return List.of(lookupTableName + "_" + archiveTableName);
        }
        // Case-sensitive: archive Audit_7 and archive PollX1 of lookup Poll stay as they are,
        // while Poll with X1 gives PollX1.
        boolean named = archiveTableName.startsWith("Audit_") || archiveTableName.contains(lookupTableName);
        return List.of(named ? archiveTableName : lookupTableName + archiveTableName);
    }

    private boolean tableExists(Connection connection, String table) throws SQLException {
        // Compared in lower case, as the catalog holds unquoted names. Only the current schema is
        // searched.
        try (PreparedStatement ps = connection.prepareStatement("SELECT 1 FROM information_schema.tables WHERE table_schema = current_schema() AND table_name = lower(?)")) {
            ps.setString(1, table);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        }
    }
}
