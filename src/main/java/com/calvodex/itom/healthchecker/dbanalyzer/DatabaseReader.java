/*
 * Reads the table structure of the connection's current schema from the PostgreSQL catalogs into
 * the maps held by the shared DBAParams, each keyed by table name. getTableDefinitionFromDB first
 * clears those maps, then runs three queries in a fixed order: columns, then constraints, then
 * indexes that back no constraint. The order matters. The constraint and index passes attach only
 * to tables the column pass created, foreign keys look up column definitions already read, and
 * length checks lower maxLength values already set. getTypeFamily maps each catalog type name onto
 * a common type family so that it can be compared.
 */
package com.calvodex.itom.healthchecker.dbanalyzer;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.IndexDefinition;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueKeyDefinition;

import java.sql.Array;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the live schema of the analyzer's connection (tables, columns, primary, unique and foreign
 * keys, check constraints on column length, indexes) into table definitions, with the data types
 * folded into the families the data dictionary uses.
 */
public class DatabaseReader {

    private static Logger logger = Logger.getLogger("dbanalyzer");

    /**
     * Finds a column length bound in constraint text such as CHECK ((length((name)::text) <=
     * 100)). Group 1 captures the column (name) and group 3 captures the bound (100); an optional
     * cast and the quotes around the column are allowed.
     */
    private static final Pattern LENGTH_CHECK = Pattern.compile("length\\(+\"?(\\w+)\"?\\)?(::\\w+)?\\)*\\s*<=\\s*(\\d+)", Pattern.CASE_INSENSITIVE);

    /**
     * All three result maps and the connection come from here, so a reader shares its output with
     * whoever else holds the same DBAParams.
     */
    private DBAParams dbaParams;

    protected DatabaseReader(DBAParams dbaParams) {
        this.dbaParams = dbaParams;
    }

    /**
     * The type family a data-dictionary, schema or database type belongs to, so that e.g. CHAR,
     * NCHAR, VARCHAR and CITEXT compare equal.
     */
    protected static String getTypeFamily(String dataType) {
        // A null type becomes the empty string and goes to the default case. For example, " int4 "
        // trims and upper-cases to INT4, then maps to INTEGER, while an unlisted name such as uuid
        // comes back upper-cased as UUID.
        String type = dataType == null ? "" : dataType.trim().toUpperCase(Locale.ENGLISH);
        switch (type) {
            case "CHAR": case "NCHAR": case "VARCHAR": case "NVARCHAR": case "TEXT": case "CITEXT": case "BPCHAR":
                return "CHAR";
            case "SCHAR": case "BLOB": case "BYTEA":
                return "BLOB";
            case "INT": case "INT4": case "INTEGER": case "SERIAL":
                return "INTEGER";
            case "INT8": case "BIGSERIAL":
                return "BIGINT";
            case "INT2": case "SMALLINT":
                return "TINYINT";
            case "BOOL": case "BIT":
                return "BOOLEAN";
            case "FLOAT8": case "DOUBLE PRECISION":
                return "DOUBLE";
            case "FLOAT4": case "REAL":
                return "FLOAT";
            case "NUMERIC":
                return "DECIMAL";
            case "TIMESTAMPTZ": case "DATETIME":
                return "TIMESTAMP";
            default:
                return type;
        }
    }

    /**
     * Fills tableDefinitionFromDB, dbSchemaTableInDBvsColumnType and checkConstraintMap from the
     * database of the current connection. Names are kept as the catalog holds them (lower case on
     * PostgreSQL).
     */
    protected void getTableDefinitionFromDB() throws Exception {
        Map<String, TableDefinition> tables = dbaParams.tableDefinitionFromDB;
        // each scheduled period reads the database afresh (the scheduler keeps one DBAParams)
        tables.clear();
        dbaParams.dbSchemaTableInDBvsColumnType.clear();
        dbaParams.checkConstraintMap.clear();
        String schemaCondition = "n.nspname = current_schema()";
        // Column 5 removes the 4-byte header that PostgreSQL keeps in atttypmod, so varchar(100),
        // with atttypmod 104, gives 100; every other type gives 0. Column 8 reports USER-DEFINED
        // for enums and for base types outside pg_catalog. Ordering by attnum adds the columns in
        // their declared order.
        try (PreparedStatement stmt = dbaParams.connection.prepareStatement("SELECT c.relname, a.attname, format_type(a.atttypid, a.atttypmod), t.typname, "
                + "CASE WHEN a.atttypmod > 4 AND t.typname IN ('varchar', 'bpchar') THEN a.atttypmod - 4 ELSE 0 END, a.attnotnull, pg_get_expr(d.adbin, d.adrelid), "
                + "CASE WHEN t.typtype = 'e' OR t.typtype = 'b' AND t.typnamespace <> 'pg_catalog'::regnamespace THEN 'USER-DEFINED' ELSE format_type(a.atttypid, NULL) END "
                + "FROM pg_class c JOIN pg_namespace n ON n.oid = c.relnamespace JOIN pg_attribute a ON a.attrelid = c.oid AND a.attnum > 0 AND NOT a.attisdropped "
                + "JOIN pg_type t ON t.oid = a.atttypid LEFT JOIN pg_attrdef d ON d.adrelid = c.oid AND d.adnum = a.attnum "
                + "WHERE c.relkind = 'r' AND " + schemaCondition + " ORDER BY c.relname, a.attnum");
                ResultSet rs = stmt.executeQuery()) {
            while (rs.next()) {
                String tableName = rs.getString(1);
                TableDefinition td = tables.get(tableName);
                if (td == null) {
                    td = new TableDefinition();
                    td.setTableName(tableName);
                    tables.put(tableName, td);
                }
                ColumnDefinition cd = new ColumnDefinition();
                cd.setColumnName(rs.getString(2));
                // The family comes from the bare typname, not the formatted type, so varchar(100)
                // reads as varchar and then as CHAR.
                cd.setDataType(getTypeFamily(rs.getString(4)));
                cd.setMaxLength(rs.getInt(5));
                // attnotnull is the reverse of nullable.
                cd.setNullable(!rs.getBoolean(6));
                cd.setDefaultValue(rs.getString(7));
                td.addColumnDefinition(cd);
                // The unfolded type text from column 8 is kept separately per table and column,
                // next to the folded family.
                dbaParams.dbSchemaTableInDBvsColumnType.computeIfAbsent(tableName, k -> new HashMap<>()).put(cd.getColumnName(), rs.getString(8));
            }
        }
        // The two ARRAY subqueries turn conkey and confkey into column names in key order. confkey
        // names columns of the referenced table. Only primary, unique, foreign and check
        // constraints are fetched.
        try (PreparedStatement stmt = dbaParams.connection.prepareStatement("SELECT c.relname, k.conname, k.contype, f.relname, k.confdeltype, "
                + "ARRAY(SELECT a.attname FROM unnest(k.conkey) WITH ORDINALITY AS u(num, ord) JOIN pg_attribute a ON a.attrelid = k.conrelid AND a.attnum = u.num ORDER BY u.ord), "
                + "ARRAY(SELECT a.attname FROM unnest(k.confkey) WITH ORDINALITY AS u(num, ord) JOIN pg_attribute a ON a.attrelid = k.confrelid AND a.attnum = u.num ORDER BY u.ord), "
                + "pg_get_constraintdef(k.oid) FROM pg_constraint k JOIN pg_class c ON c.oid = k.conrelid JOIN pg_namespace n ON n.oid = c.relnamespace "
                + "LEFT JOIN pg_class f ON f.oid = k.confrelid WHERE k.contype IN ('p', 'u', 'f', 'c') AND " + schemaCondition + " ORDER BY c.relname, k.conname");
                ResultSet rs = stmt.executeQuery()) {
            while (rs.next()) {
                // Constraints on relations the column pass did not read (it reads only relkind
                // 'r') are skipped.
                TableDefinition td = tables.get(rs.getString(1));
                if (td == null) {
                    continue;
                }
                String name = rs.getString(2);
                List<String> columns = toList(rs.getArray(6));
                switch (rs.getString(3)) {
                    case "p":
                        PrimaryKeyDefinition pk = new PrimaryKeyDefinition();
                        pk.setName(name);
                        columns.forEach(pk::addColumnName);
                        td.setPrimaryKey(pk);
                        break;
                    case "u":
                        UniqueKeyDefinition uk = new UniqueKeyDefinition();
                        uk.setName(name);
                        columns.forEach(uk::addColumn);
                        td.addUniqueKey(uk);
                        break;
                    case "f":
                        td.addForeignKey(getForeignKey(td, name, rs.getString(4), rs.getString(5), columns, toList(rs.getArray(7))));
                        break;
                    // The query admits only four types, so this branch handles only check
                    // constraints.
                    default:
                        // Only the first length bound in a constraint is used, and a check without
                        // a length bound leaves nothing behind.
                        Matcher m = LENGTH_CHECK.matcher(rs.getString(8));
                        if (m.find()) {
                            String column = m.group(1).toLowerCase(Locale.ENGLISH);
                            // The key is the lower-cased table name. A second length check on the
                            // same column replaces the constraint name stored for the first.
                            Properties checks = dbaParams.checkConstraintMap.computeIfAbsent(td.getTableName().toLowerCase(Locale.ENGLISH), k -> new Properties());
                            checks.setProperty(column, name);
                            ColumnDefinition cd = td.getColumnDefinitionByName(column);
                            // Worked cases: varchar(255) with length <= 100 becomes 100, and text
                            // (0) with <= 500 becomes 500, but varchar(50) with <= 100 stays 50.
                            int length = Integer.parseInt(m.group(3));
                            // A column without a declared length (text, citext) is bounded by its
                            // check constraint.
                            if (cd != null && (cd.getMaxLength() <= 0 || length < cd.getMaxLength())) {
                                cd.setMaxLength(length);
                            }
                        }
                        break;
                }
            }
        }
        // Indexes that some constraint uses are left out through conindid, so primary and unique
        // constraints read in the previous pass are not added twice.
        try (PreparedStatement stmt = dbaParams.connection.prepareStatement("SELECT c.relname, i.relname, x.indisunique, "
                + "ARRAY(SELECT a.attname FROM unnest(x.indkey::int2[]) WITH ORDINALITY AS u(num, ord) JOIN pg_attribute a ON a.attrelid = c.oid AND a.attnum = u.num ORDER BY u.ord) "
                + "FROM pg_index x JOIN pg_class c ON c.oid = x.indrelid JOIN pg_class i ON i.oid = x.indexrelid JOIN pg_namespace n ON n.oid = c.relnamespace "
                + "WHERE " + schemaCondition + " AND NOT EXISTS (SELECT 1 FROM pg_constraint k WHERE k.conindid = x.indexrelid AND k.conrelid = x.indrelid) ORDER BY c.relname, i.relname");
                ResultSet rs = stmt.executeQuery()) {
            while (rs.next()) {
                TableDefinition td = tables.get(rs.getString(1));
                if (td == null) {
                    continue;
                }
                List<String> columns = toList(rs.getArray(4));
                // A unique index that backs no constraint still keeps the column values unique,
                // so it counts as a unique key.
                if (rs.getBoolean(3)) {
                    UniqueKeyDefinition uk = new UniqueKeyDefinition();
                    uk.setName(rs.getString(2));
                    columns.forEach(uk::addColumn);
                    td.addUniqueKey(uk);
                } else {
                    IndexDefinition idx = new IndexDefinition();
                    idx.setName(rs.getString(2));
                    columns.forEach(idx::addColumn);
                    td.addIndex(idx);
                }
            }
        }
        logger.log(Level.INFO, "Table definitions read from database :: {0}", tables.size());
        logger.log(Level.FINE, "checkConstraintMap :: {0}", dbaParams.checkConstraintMap);
    }

    /**
     * The master table's columns are found in tableDefinitionFromDB, so the column pass must have
     * run first. If the master table is not there, every referenced column definition is null.
     * Local and referenced columns are paired by position, and refColumns needs at least as many
     * entries as columns.
     */
    private ForeignKeyDefinition getForeignKey(TableDefinition td, String name, String masterTable, String onDelete, List<String> columns, List<String> refColumns) throws Exception {
        ForeignKeyDefinition fk = new ForeignKeyDefinition();
        fk.setName(name);
        fk.setSlaveTableName(td.getTableName());
        fk.setMasterTableName(masterTable);
        // 'c' is ON DELETE CASCADE; everything else is kept as NO ACTION.
        fk.setConstraints("c".equals(onDelete) ? 1 : 0);
        // The lookup uses the master name as the catalog returned it, matching the keys of the
        // column pass.
        TableDefinition master = dbaParams.tableDefinitionFromDB.get(masterTable);
        for (int i = 0; i < columns.size(); i++) {
            ForeignKeyColumnDefinition fkColumn = new ForeignKeyColumnDefinition();
            fkColumn.setLocalColumnDefinition(td.getColumnDefinitionByName(columns.get(i)));
            fkColumn.setReferencedColumnDefinition(master == null ? null : master.getColumnDefinitionByName(refColumns.get(i)));
            fk.addForeignKeyColumns(fkColumn);
        }
        return fk;
    }

    private static List<String> toList(Array array) throws Exception {
        // A null SQL array gives an empty, modifiable list. The cast expects the driver to return
        // the name array as String[].
        return array == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList((String[]) array.getArray()));
    }
}
