// Replaces the data-access framework's MetaDataUtil: the registry of table definitions. It is filled on
// first use from the schema file on the class path (schema/sdp_schema.sql), which also creates the
// tables (see RelationalAPI), and it takes tables added, altered and dropped at run time.
package com.adventnet.db.persistence.metadata.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class MetaDataUtil {

    private static final Logger LOGGER = Logger.getLogger(MetaDataUtil.class.getName());

    public static final String SCHEMA_RESOURCE = "schema/sdp_schema.sql";

    private static final Map<String, TableDefinition> TABLES = new LinkedHashMap<>();
    private static volatile boolean loaded;

    private MetaDataUtil() {
    }

    /** Loads the schema file once and lets RelationalAPI create the tables. */
    public static void init() {
        if (loaded) {
            return;
        }
        synchronized (MetaDataUtil.class) {
            if (loaded) {
                return;
            }
            loaded = true;
            String text = readResource(SCHEMA_RESOURCE);
            if (text == null) {
                LOGGER.log(Level.WARNING, "No {0} on the class path; no tables defined", SCHEMA_RESOURCE);
            } else {
                for (TableDefinition td : DataDictionary.parse(text).getTableDefinitions()) {
                    put(td);
                }
            }
            try {
                RelationalAPI.getInstance().bootstrap(text == null ? null : DataDictionary.parse(text));
            } catch (Exception e) {
                LOGGER.log(Level.WARNING, "Database schema not set up: " + e, e);
            }
        }
    }

    public static String readResource(String name) {
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        if (cl == null || cl.getResource(name) == null) {
            cl = MetaDataUtil.class.getClassLoader();
        }
        try (InputStream in = cl.getResourceAsStream(name)) {
            return in == null ? null : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + name, e);
        }
    }

    private static void put(TableDefinition td) {
        synchronized (TABLES) {
            TABLES.put(td.getTableName().toLowerCase(), td);
        }
    }

    /** Registers a table created at run time (or re-read from the database's own record of them). */
    public static void addTableDefinition(TableDefinition td) {
        init();
        put(td);
    }

    public static void removeTableDefinition(String tableName) {
        init();
        synchronized (TABLES) {
            TABLES.remove(tableName.toLowerCase());
        }
    }

    /** The definition, or null when the table is unknown. */
    public static TableDefinition getTableDefinitionByName(String tableName) {
        init();
        if (tableName == null) {
            return null;
        }
        synchronized (TABLES) {
            return TABLES.get(tableName.toLowerCase());
        }
    }

    public static List<TableDefinition> getTableDefinitions() {
        init();
        synchronized (TABLES) {
            return new ArrayList<>(TABLES.values());
        }
    }

    /** Foreign keys of other tables (or this one) that point at the table. */
    public static List<ForeignKeyDefinition> getReferringForeignKeyDefinitions(String masterTable) {
        List<ForeignKeyDefinition> out = new ArrayList<>();
        for (TableDefinition td : getTableDefinitions()) {
            for (ForeignKeyDefinition fk : td.getForeignKeyList()) {
                if (fk.getMasterTableName().equalsIgnoreCase(masterTable)) {
                    out.add(fk);
                }
            }
        }
        return out;
    }

    /** Foreign keys pointing at the table whose referenced columns include the column. */
    public static List<ForeignKeyDefinition> getReferringForeignKeyDefinitions(String masterTable, String column) {
        List<ForeignKeyDefinition> out = new ArrayList<>();
        for (ForeignKeyDefinition fk : getReferringForeignKeyDefinitions(masterTable)) {
            for (String c : fk.getFkRefColumns()) {
                if (c.equalsIgnoreCase(column)) {
                    out.add(fk);
                    break;
                }
            }
        }
        return out;
    }

    /**
     * The foreign keys between the two tables, in both directions: first those defined on the slave table that point
     * at the master table, then those defined on the master table that point at the slave table (callers tell the
     * direction by the key's master table or by the table that defines its columns).
     */
    public static List<ForeignKeyDefinition> getForeignKeys(String masterTable, String slaveTable) {
        List<ForeignKeyDefinition> out = new ArrayList<>();
        TableDefinition td = getTableDefinitionByName(slaveTable);
        if (td != null) {
            for (ForeignKeyDefinition fk : td.getForeignKeyList()) {
                if (fk.getMasterTableName().equalsIgnoreCase(masterTable)) {
                    out.add(fk);
                }
            }
        }
        TableDefinition master = masterTable.equalsIgnoreCase(slaveTable) ? null : getTableDefinitionByName(masterTable);
        if (master != null) {
            for (ForeignKeyDefinition fk : master.getForeignKeyList()) {
                if (fk.getMasterTableName().equalsIgnoreCase(slaveTable)) {
                    out.add(fk);
                }
            }
        }
        return out;
    }

    /** The column's name as the table defines it, or null when the table has no such column. */
    public static String getDefinedColumnName(String tableName, String columnName) {
        TableDefinition td = getTableDefinitionByName(tableName);
        ColumnDefinition cd = td == null ? null : td.getColumnDefinitionByName(columnName);
        return cd == null ? null : cd.getColumnName();
    }

    /** The tables the table's foreign keys point at. */
    public static List<String> getMasterTableNames(String tableName) {
        Set<String> out = new LinkedHashSet<>();
        TableDefinition td = getTableDefinitionByName(tableName);
        if (td != null) {
            for (ForeignKeyDefinition fk : td.getForeignKeyList()) {
                TableDefinition master = getTableDefinitionByName(fk.getMasterTableName());
                out.add(master != null ? master.getTableName() : fk.getMasterTableName());
            }
        }
        return new ArrayList<>(out);
    }

    /** Every table, each after the tables it refers to. */
    public static List<String> getTableNamesInDefinedOrder() {
        List<String> names = new ArrayList<>();
        for (TableDefinition td : getTableDefinitions()) {
            names.add(td.getTableName());
        }
        return sortTables(names);
    }

    /** The given tables, each after the given tables it refers to (self references ignored). */
    public static List<String> sortTables(Collection<String> tableNames) {
        Map<String, String> byLower = new LinkedHashMap<>();
        for (String t : tableNames) {
            byLower.put(t.toLowerCase(), t);
        }
        List<String> out = new ArrayList<>();
        Set<String> done = new LinkedHashSet<>();
        for (String t : byLower.keySet()) {
            visit(t, byLower, done, new LinkedHashSet<String>(), out);
        }
        return out;
    }

    private static void visit(String t, Map<String, String> byLower, Set<String> done, Set<String> path, List<String> out) {
        if (done.contains(t) || !path.add(t)) {
            return;
        }
        TableDefinition td = getTableDefinitionByName(t);
        if (td != null) {
            for (ForeignKeyDefinition fk : td.getForeignKeyList()) {
                String m = fk.getMasterTableName().toLowerCase();
                if (!m.equals(t) && byLower.containsKey(m)) {
                    visit(m, byLower, done, path, out);
                }
            }
        }
        done.add(t);
        out.add(byLower.get(t));
    }
}
