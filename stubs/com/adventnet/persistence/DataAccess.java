// Replaces the data-access framework's DataAccess facade: reads into DataObjects (rows keyed by table
// alias, join duplicates folded, left-join misses left out, values typed), writes of DataObjects
// (deletes children first, inserts parents first, then updates; generated keys filled into every row
// that holds the same placeholder), UpdateQuery/DeleteQuery, transactions, and tables created, altered
// and dropped at run time. Every write drops the cache entries tied to the written tables. Registered
// QueryInterceptors see every read (a copy of the query), add criteria to UPDATE/DELETE and see each write first.
package com.adventnet.persistence;

import com.adventnet.db.adapter.SQLGenerator;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.AlterTableQueryImpl;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.persistence.interceptor.ModifyPersistenceRequest;
import com.adventnet.persistence.interceptor.PersistenceRequest;
import com.adventnet.persistence.interceptor.QueryInterceptor;
import com.adventnet.persistence.internal.TransactionManagerImpl;
import com.adventnet.persistence.internal.Values;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.transaction.TransactionManager;

public final class DataAccess {

    private static final Logger LOGGER = Logger.getLogger(DataAccess.class.getName());

    private static final TransactionManager TRANSACTION_MANAGER = new TransactionManagerImpl();
    private static final List<Object> META_DATA_LISTENERS = new ArrayList<>();
    private static final List<QueryInterceptor> QUERY_INTERCEPTORS = new CopyOnWriteArrayList<>();

    private DataAccess() {
    }

    private interface Work<T> {
        T run(Connection c) throws SQLException, DataAccessException;
    }

    /** Runs the work on the thread's connection; writes outside a transaction run in one of their own. */
    private static <T> T withConnection(boolean write, Work<T> work) throws DataAccessException {
        RelationalAPI api = RelationalAPI.getInstance();
        boolean local = write && !api.isInTransaction();
        Connection c = null;
        try {
            c = api.getConnection();
            if (local) {
                c.setAutoCommit(false);
            }
            T result = work.run(c);
            if (local) {
                c.commit();
            }
            return result;
        } catch (SQLException e) {
            if (local && c != null) {
                try {
                    c.rollback();
                } catch (SQLException ignored) {
                    LOGGER.log(Level.FINE, "rollback", ignored);
                }
            }
            throw new DataAccessException(e.getMessage(), e);
        } finally {
            if (c != null) {
                try {
                    c.close();
                } catch (SQLException e) {
                    LOGGER.log(Level.FINE, "close", e);
                }
            }
        }
    }

    private static void invalidate(Collection<String> tables) {
        if (!tables.isEmpty()) {
            try {
                CacheManager.getCacheRepository().removeCachedData(new ArrayList<>(tables));
            } catch (RuntimeException e) {
                LOGGER.log(Level.WARNING, "Cache invalidation failed", e);
            }
        }
    }

    // ---------------- reads ----------------

    public static DataObject get(SelectQuery selectQuery) throws DataAccessException {
        final SelectQuery query = QUERY_INTERCEPTORS.isEmpty() ? selectQuery : (SelectQuery) selectQuery.clone();
        for (QueryInterceptor interceptor : QUERY_INTERCEPTORS) {
            interceptor.interceptSelect(query);
        }
        final SQLGenerator.Statement st;
        try {
            st = new SQLGenerator().select(query, false);
        } catch (RuntimeException e) {
            throw new DataAccessException("Cannot build SQL for " + query + ": " + e.getMessage(), e);
        }
        return withConnection(false, c -> {
            try (PreparedStatement ps = c.prepareStatement(st.sql)) {
                RelationalAPI.bind(ps, st.params);
                try (ResultSet rs = ps.executeQuery()) {
                    return materialise(rs, st.items, query.getJoins());
                }
            } catch (SQLException e) {
                throw new SQLException(e.getMessage() + " [" + st.sql + "] " + st.params, e.getSQLState(), e);
            }
        });
    }

    private static WritableDataObject materialise(ResultSet rs, List<SQLGenerator.SelectItem> items, List<Join> joins)
            throws SQLException {
        WritableDataObject d = new WritableDataObject();
        d.setJoins(joins);
        Map<String, List<Integer>> groups = new LinkedHashMap<>();
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).tableAlias != null && items.get(i).columnName != null) {
                groups.computeIfAbsent(items.get(i).tableAlias.toLowerCase(), k -> new ArrayList<>()).add(i);
            }
        }
        Map<String, Set<List<Object>>> seen = new HashMap<>();
        boolean fold = !joins.isEmpty();
        int rowNumber = 0;
        while (rs.next()) {
            rowNumber++;
            for (Map.Entry<String, List<Integer>> g : groups.entrySet()) {
                SQLGenerator.SelectItem first = items.get(g.getValue().get(0));
                TableDefinition td = MetaDataUtil.getTableDefinitionByName(first.tableName);
                List<String> names = new ArrayList<>();
                List<Object> vals = new ArrayList<>();
                boolean allNull = true;
                for (int i : g.getValue()) {
                    SQLGenerator.SelectItem item = items.get(i);
                    Object v = rs.getObject(i + 1);
                    if (item.isCount()) {
                        v = Values.toInteger(v);
                    } else {
                        ColumnDefinition cd = td == null ? null : td.getColumnDefinitionByName(item.columnName);
                        v = cd == null ? v : Values.coerce(v, cd.getDataType());
                    }
                    allNull &= v == null;
                    names.add(item.columnName);
                    vals.add(v);
                }
                if (allNull) {
                    continue;
                }
                List<Object> key;
                List<String> pk = td == null ? new ArrayList<String>() : td.getPrimaryKey().getColumnList();
                if (!pk.isEmpty() && containsAllIgnoreCase(names, pk)) {
                    key = new ArrayList<>();
                    for (String p : pk) {
                        key.add(vals.get(indexIgnoreCase(names, p)));
                    }
                } else if (fold) {
                    key = vals;
                } else {
                    key = new ArrayList<>();
                    key.add(rowNumber);
                }
                if (!seen.computeIfAbsent(g.getKey(), k -> new HashSet<>()).add(key)) {
                    continue;
                }
                Row r = new Row(first.tableAlias, first.tableName, false);
                for (int i = 0; i < names.size(); i++) {
                    r.load(names.get(i), vals.get(i));
                }
                r.markClean();
                d.addLoadedRow(r);
            }
        }
        return d;
    }

    private static int indexIgnoreCase(List<String> names, String name) {
        for (int i = 0; i < names.size(); i++) {
            if (names.get(i).equalsIgnoreCase(name)) {
                return i;
            }
        }
        return -1;
    }

    private static boolean containsAllIgnoreCase(List<String> names, List<String> wanted) {
        for (String w : wanted) {
            if (indexIgnoreCase(names, w) < 0) {
                return false;
            }
        }
        return true;
    }

    private static String canonical(String table) {
        TableDefinition td = MetaDataUtil.getTableDefinitionByName(table);
        return td == null ? table : td.getTableName();
    }

    /** Rows of the table matching the criteria (null = all); criteria on other tables join them by foreign key. */
    public static DataObject get(String tableName, Criteria criteria) throws DataAccessException {
        String t = canonical(tableName);
        SelectQuery q = new SelectQueryImpl(Table.getTable(t));
        q.addSelectColumn(Column.getColumn(t, "*"));
        for (Join j : SQLGenerator.joinsFor(t, criteria, new ArrayList<Join>())) {
            q.addJoin(j);
        }
        q.setCriteria(criteria);
        return get(q);
    }

    /** Rows of the tables (joined by foreign keys, left outer) matching the criteria. */
    public static DataObject get(List<String> tableNames, Criteria criteria) throws DataAccessException {
        List<String> names = new ArrayList<>();
        for (String t : tableNames) {
            names.add(canonical(t));
        }
        SelectQuery q = new SelectQueryImpl(Table.getTable(names.get(0)));
        for (String t : names) {
            q.addSelectColumn(Column.getColumn(t, "*"));
        }
        for (Join j : SQLGenerator.joinsFor(names.get(0), criteria, QueryConstructor.getJoins(names))) {
            q.addJoin(j);
        }
        q.setCriteria(criteria);
        return get(q);
    }

    /**
     * The rows of a named group of tables: "Schedule_Pers" is a Schedule with its timing rows (Periodic, Calendar;
     * left joins by foreign key); any other name gives the rows of the criteria's (first) table.
     */
    public static DataObject getForPersonality(String personalityName, Criteria criteria) throws DataAccessException {
        if ("Schedule_Pers".equals(personalityName)) {
            List<String> tables = new ArrayList<>();
            tables.add("Schedule");
            tables.add("Periodic");
            tables.add("Calendar");
            return get(tables, criteria);
        }
        Criteria leaf = criteria;
        while (leaf.getColumn() == null) {
            leaf = leaf.getLeftCriteria();
        }
        return get(leaf.getColumn().getTableAlias(), criteria);
    }

    public static DataObject constructDataObject() {
        return new WritableDataObject();
    }

    // ---------------- writes of DataObjects ----------------

    public static DataObject add(DataObject dataObject) throws DataAccessException {
        return update(dataObject);
    }

    /** Writes every pending operation of the DataObject (inserts, updates, deletes) and returns it. */
    public static DataObject update(DataObject dataObject) throws DataAccessException {
        final WritableDataObject d = (WritableDataObject) dataObject;
        final List<ActionInfo> ops = d.getOperations();
        if (ops.isEmpty()) {
            return d;
        }
        PersistenceRequest[] requests = {new ModifyPersistenceRequest(600, d, null), new ModifyPersistenceRequest(601, d, null), new PersistenceRequest(602)};
        for (ActionInfo ai : ops) {
            int kind = ai.getOperation() == Row.OPERATION_ADD ? 0 : ai.getOperation() == Row.OPERATION_DELETE ? 2 : 1;
            requests[kind].getTableList().add(ai.getValue().getOriginalTableName());
        }
        for (PersistenceRequest request : requests) {
            if (!request.getTableList().isEmpty()) {
                interceptWrite(request);
            }
        }
        final Set<String> written = new LinkedHashSet<>();
        withConnection(true, c -> {
            fill(c, d);
            List<String> tables = new ArrayList<>();
            for (ActionInfo ai : ops) {
                tables.add(ai.getValue().getOriginalTableName());
            }
            List<String> order = MetaDataUtil.sortTables(new LinkedHashSet<>(tables));
            List<Row> deletes = new ArrayList<>();
            List<Row> inserts = new ArrayList<>();
            List<Row> updates = new ArrayList<>();
            for (ActionInfo ai : ops) {
                (ai.getOperation() == Row.OPERATION_DELETE ? deletes : ai.getOperation() == Row.OPERATION_ADD ? inserts : updates)
                        .add(ai.getValue());
            }
            deletes.sort((a, b) -> position(order, b) - position(order, a));
            inserts.sort((a, b) -> position(order, a) - position(order, b));
            for (Row r : deletes) {
                delete(c, r);
                written.add(r.getOriginalTableName());
            }
            for (Row r : inserts) {
                insert(c, r);
                written.add(r.getOriginalTableName());
            }
            for (Row r : updates) {
                if (update(c, r)) {
                    written.add(r.getOriginalTableName());
                }
            }
            return null;
        });
        d.clearOperations();
        invalidate(written);
        return d;
    }

    private static int position(List<String> order, Row r) {
        for (int i = 0; i < order.size(); i++) {
            if (order.get(i).equalsIgnoreCase(r.getOriginalTableName())) {
                return i;
            }
        }
        return order.size();
    }

    /** Assigns real values to the generated-key placeholders of the DataObject without writing it. */
    public static DataObject fillGeneratedValues(final DataObject dataObject) throws DataAccessException {
        withConnection(false, c -> {
            fill(c, (WritableDataObject) dataObject);
            return null;
        });
        return dataObject;
    }

    private static void fill(Connection c, WritableDataObject d) throws SQLException {
        List<Row> rows = d.allRows();
        for (ActionInfo ai : d.getOperations()) {
            rows.add(ai.getValue());
        }
        Map<UniqueValueHolder, Long> assigned = new IdentityHashMap<>();
        for (Row r : rows) {
            for (UniqueValueHolder h : r.placeholders()) {
                if (!assigned.containsKey(h)) {
                    assigned.put(h, nextValue(c, h.table, h.column));
                }
            }
        }
        for (Map.Entry<UniqueValueHolder, Long> e : assigned.entrySet()) {
            for (Row r : rows) {
                r.replace(e.getKey(), e.getValue());
            }
        }
    }

    private static Long nextValue(Connection c, String table, String column) throws SQLException {
        for (QueryInterceptor interceptor : QUERY_INTERCEPTORS) {
            try {
                Long value = interceptor.getGeneratedValue(canonical(table), column);
                if (value != null) {
                    return value;
                }
            } catch (DataAccessException e) {
                throw new SQLException(e.getMessage(), e);
            }
        }
        try (PreparedStatement ps = c.prepareStatement("SELECT pg_get_serial_sequence(?, ?)")) {
            ps.setString(1, SQLGenerator.name(table));
            ps.setString(2, column.toLowerCase());
            try (ResultSet rs = ps.executeQuery()) {
                String seq = rs.next() ? rs.getString(1) : null;
                if (seq != null) {
                    try (PreparedStatement n = c.prepareStatement("SELECT nextval(?::regclass)")) {
                        n.setString(1, seq);
                        try (ResultSet nr = n.executeQuery()) {
                            nr.next();
                            return nr.getLong(1);
                        }
                    }
                }
            }
        }
        try (Statement s = c.createStatement();
                ResultSet rs = s.executeQuery("SELECT COALESCE(MAX(" + SQLGenerator.name(column) + "), 0) + 1 FROM "
                        + SQLGenerator.name(table))) {
            rs.next();
            return rs.getLong(1);
        }
    }

    private static List<String> writableColumns(Row r) {
        TableDefinition td = r.definition();
        return td == null ? r.getColumns() : td.getColumnNames();
    }

    private static void insert(Connection c, Row r) throws SQLException {
        TableDefinition td = r.definition();
        List<String> cols = new ArrayList<>();
        List<Object> vals = new ArrayList<>();
        for (String col : writableColumns(r)) {
            Object v = r.get(col);
            ColumnDefinition cd = td == null ? null : td.getColumnDefinitionByName(col);
            if (v == null && cd != null && cd.getUniqueValueGeneration() != null) {
                v = nextValue(c, r.getOriginalTableName(), col);
                r.load(col, v);
            }
            if (v != null) {
                cols.add(SQLGenerator.name(col));
                vals.add(cd == null ? v : Values.coerce(v, cd.getDataType()));
            }
        }
        String sql = "INSERT INTO " + SQLGenerator.name(r.getOriginalTableName()) + " (" + String.join(", ", cols)
                + ") VALUES (" + String.join(", ", java.util.Collections.nCopies(cols.size(), "?")) + ")";
        if (cols.isEmpty()) {
            sql = "INSERT INTO " + SQLGenerator.name(r.getOriginalTableName()) + " DEFAULT VALUES";
        }
        execute(c, sql, vals);
    }

    /** WHERE text for the row's stored identity: its primary key (as read), else all of its read values. */
    private static String identity(Row r, List<Object> params) {
        List<String> keyCols = r.getPKColumns();
        if (keyCols.isEmpty()) {
            keyCols = writableColumns(r);
        }
        List<Object> keyVals = r.values(keyCols, r.isLoaded());
        List<String> conds = new ArrayList<>();
        for (int i = 0; i < keyCols.size(); i++) {
            Object v = keyVals.get(i);
            if (v == null) {
                conds.add(SQLGenerator.name(keyCols.get(i)) + " IS NULL");
            } else {
                conds.add(SQLGenerator.name(keyCols.get(i)) + " = ?");
                params.add(v);
            }
        }
        return String.join(" AND ", conds);
    }

    private static boolean update(Connection c, Row r) throws SQLException {
        TableDefinition td = r.definition();
        List<String> cols = r.getColumns();
        List<String> sets = new ArrayList<>();
        List<Object> params = new ArrayList<>();
        for (int index : r.getChangedColumnIndices()) {
            String col = cols.get(index - 1);
            ColumnDefinition cd = td == null ? null : td.getColumnDefinitionByName(col);
            if (td != null && cd == null) {
                continue;
            }
            sets.add(SQLGenerator.name(col) + " = ?");
            params.add(cd == null ? r.get(index) : Values.coerce(r.get(index), cd.getDataType()));
        }
        if (sets.isEmpty()) {
            return false;
        }
        String sql = "UPDATE " + SQLGenerator.name(r.getOriginalTableName()) + " SET " + String.join(", ", sets)
                + " WHERE " + identity(r, params);
        execute(c, sql, params);
        return true;
    }

    private static void delete(Connection c, Row r) throws SQLException {
        List<Object> params = new ArrayList<>();
        execute(c, "DELETE FROM " + SQLGenerator.name(r.getOriginalTableName()) + " WHERE " + identity(r, params), params);
    }

    private static int execute(Connection c, String sql, List<Object> params) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            RelationalAPI.bind(ps, params);
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new SQLException(e.getMessage() + " [" + sql + "] " + params, e.getSQLState(), e);
        }
    }

    /** Deletes the row (by its primary key). */
    public static void delete(final Row row) throws DataAccessException {
        PersistenceRequest request = new PersistenceRequest(602);
        request.getTableList().add(row.getOriginalTableName());
        interceptWrite(request);
        withConnection(true, c -> {
            delete(c, row);
            return null;
        });
        invalidate(java.util.Collections.singletonList(row.getOriginalTableName()));
    }

    // ---------------- bulk statements ----------------

    public static int update(UpdateQuery query) throws DataAccessException {
        ModifyPersistenceRequest request = new ModifyPersistenceRequest(601, null, query);
        request.getTableList().add(canonical(query.getTableName()));
        interceptWrite(request);
        Criteria criteria = query.getCriteria();
        final SQLGenerator.Statement st;
        try {
            query.setCriteria(withWriteCriteria(query.getTableName(), criteria));
            st = new SQLGenerator().update(query);
        } finally {
            query.setCriteria(criteria);
        }
        int n = withConnection(true, c -> execute(c, st.sql, st.params));
        invalidate(java.util.Collections.singletonList(query.getTableName()));
        return n;
    }

    /** Deletes the rows of the criteria's (first) table that match it. */
    public static int delete(Criteria criteria) throws DataAccessException {
        Criteria leaf = criteria;
        while (leaf.getColumn() == null) {
            leaf = leaf.getLeftCriteria();
        }
        DeleteQuery dq = new DeleteQueryImpl(canonical(leaf.getColumn().getTableAlias()));
        dq.setCriteria(criteria);
        return delete(dq);
    }

    public static int delete(DeleteQuery query) throws DataAccessException {
        PersistenceRequest request = new PersistenceRequest(602);
        request.getTableList().add(canonical(query.getTableName()));
        interceptWrite(request);
        Criteria criteria = query.getCriteria();
        final SQLGenerator.Statement st;
        try {
            query.setCriteria(withWriteCriteria(query.getTableName(), criteria));
            st = new SQLGenerator().delete(query);
        } finally {
            query.setCriteria(criteria);
        }
        int n = withConnection(true, c -> execute(c, st.sql, st.params));
        invalidate(java.util.Collections.singletonList(query.getTableName()));
        return n;
    }

    /** The statement's criteria with the interceptors' criteria for the table ANDed in front. */
    private static Criteria withWriteCriteria(String tableName, Criteria criteria) throws DataAccessException {
        for (QueryInterceptor interceptor : QUERY_INTERCEPTORS) {
            Criteria added = interceptor.getWriteCriteria(canonical(tableName));
            criteria = added == null ? criteria : added.and(criteria);
        }
        return criteria;
    }

    private static void interceptWrite(PersistenceRequest request) throws DataAccessException {
        for (QueryInterceptor interceptor : QUERY_INTERCEPTORS) {
            interceptor.interceptWrite(request);
        }
    }

    /** Adds an interceptor shown every read and write from now on. */
    public static void registerQueryInterceptor(QueryInterceptor interceptor) {
        QUERY_INTERCEPTORS.add(interceptor);
    }

    // ---------------- transactions and metadata ----------------

    public static TransactionManager getTransactionManager() {
        return TRANSACTION_MANAGER;
    }

    /** Listeners are kept; the replacement raises no metadata-change events. */
    public static void registerForMetaDataChanges(Object listener) {
        synchronized (META_DATA_LISTENERS) {
            META_DATA_LISTENERS.add(listener);
        }
    }

    private static void recordRuntimeTable(Connection c, TableDefinition td) throws SQLException {
        List<Object> p = new ArrayList<>();
        p.add(td.getTableName());
        p.add(DataDictionary.toCreateSQL(td, false, null));
        execute(c, "INSERT INTO " + RelationalAPI.RUNTIME_TABLES + " (table_name, definition) VALUES (?, ?) "
                + "ON CONFLICT (table_name) DO UPDATE SET definition = EXCLUDED.definition", p);
    }

    /** Creates the table (if absent) and registers its definition; it is kept across restarts. */
    public static void createTable(String module, final TableDefinition definition) throws DataAccessException {
        final TableDefinition td = definition.clone();
        for (ColumnDefinition cd : td.getColumnList()) {
            cd.setTableName(td.getTableName());
        }
        for (com.adventnet.db.persistence.metadata.ForeignKeyDefinition fk : td.getForeignKeyList()) {
            fk.setSlaveTableName(td.getTableName());
        }
        withConnection(true, c -> {
            try (Statement s = c.createStatement()) {
                s.execute(DataDictionary.toCreateSQL(td, true, null));
            }
            recordRuntimeTable(c, td);
            return null;
        });
        MetaDataUtil.addTableDefinition(td);
    }

    public static void dropTable(final String tableName) throws DataAccessException {
        final String t = canonical(tableName);
        withConnection(true, c -> {
            try (Statement s = c.createStatement()) {
                s.execute("DROP TABLE IF EXISTS " + SQLGenerator.name(t) + " CASCADE");
            }
            List<Object> p = new ArrayList<>();
            p.add(t);
            execute(c, "DELETE FROM " + RelationalAPI.RUNTIME_TABLES + " WHERE table_name = ?", p);
            return null;
        });
        MetaDataUtil.removeTableDefinition(t);
        invalidate(java.util.Collections.singletonList(t));
    }

    /** Adds a column (1), drops a column (3) or drops a constraint (7), and updates the definition. */
    public static void alterTable(final AlterTableQueryImpl alter) throws DataAccessException {
        final TableDefinition td = MetaDataUtil.getTableDefinitionByName(alter.getTableName());
        if (td == null) {
            throw new DataAccessException("Unknown table " + alter.getTableName());
        }
        final String t = SQLGenerator.name(td.getTableName());
        withConnection(true, c -> {
            try (Statement s = c.createStatement()) {
                switch (alter.getOperationType()) {
                    case AlterTableQueryImpl.ADD_COLUMN:
                        s.execute("ALTER TABLE " + t + " ADD COLUMN IF NOT EXISTS " + DataDictionary.columnSQL(alter.getColumnDefinition()));
                        if (td.getColumnDefinitionByName(alter.getColumnName()) == null) {
                            td.addColumnDefinition(alter.getColumnDefinition());
                        }
                        break;
                    case AlterTableQueryImpl.DELETE_COLUMN:
                        s.execute("ALTER TABLE " + t + " DROP COLUMN IF EXISTS " + SQLGenerator.name(alter.getColumnName()));
                        td.removeColumnDefinition(alter.getColumnName());
                        break;
                    case AlterTableQueryImpl.DELETE_CONSTRAINT:
                        s.execute("ALTER TABLE " + t + " DROP CONSTRAINT IF EXISTS " + SQLGenerator.name(alter.getConstraintName()));
                        td.getForeignKeyList().removeIf(fk -> alter.getConstraintName().equalsIgnoreCase(fk.getName()));
                        td.getUniqueKeys().removeIf(uk -> alter.getConstraintName().equalsIgnoreCase(uk.getName()));
                        break;
                    default:
                        throw new DataAccessException("Unsupported alter operation " + alter.getOperationType());
                }
            }
            // the altered definition is kept across restarts, a schema table's too (the columns added to it)
            if (RelationalAPI.exists(c, RelationalAPI.RUNTIME_TABLES)) {
                recordRuntimeTable(c, td);
            }
            return null;
        });
    }
}
