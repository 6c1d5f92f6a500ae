package com.calvodex.itom.postgres.migrate.listener;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

/**
 * A module's part in a major PostgreSQL migration, named in pgmigratelistener-config.xml: it clears
 * its metatable of entries whose tables are gone, then names the tables whose data the dump leaves
 * out (their schema still comes over), grouped by a key of its own.
 */
public abstract class PGMigrateListener {

    /**
     * Null until set from the module's entry in the listener config.
     */
    private String moduleName = null;

    public String getModuleName() {
        return moduleName;
    }

    public void setModuleName(String moduleName) {
        this.moduleName = moduleName;
    }

    /**
     * Runs before getTableDetails, so the tables named there come from a cleaned metatable.
     */
    public abstract void removeMetaTableStaleEntries(Connection connection) throws SQLException;

    /**
     * Keys are the listener's own groups; each list names tables whose rows the dump leaves out.
     */
    public abstract Map<String, List<String>> getTableDetails(Connection connection) throws SQLException;
}
