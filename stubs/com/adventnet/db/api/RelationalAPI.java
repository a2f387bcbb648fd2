// Replaces the data-access framework's RelationalAPI: JDBC connections to the PostgreSQL database named in
// <server.home>/conf/database_params.conf (a small pool of its own, one connection per thread while a
// transaction is open), the printable SQL of a query, query execution into a DataSet, and the schema
// bootstrap (tables of the schema file created when absent, seed rows run after a creation).
package com.adventnet.db.api;

import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.db.adapter.SQLGenerator;
import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Query;
import com.adventnet.ds.query.QueryConstructionException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RelationalAPI {

    private static final Logger LOGGER = Logger.getLogger(RelationalAPI.class.getName());

    private static final RelationalAPI INSTANCE = new RelationalAPI();

    /** The bookkeeping table of tables created at run time (their definitions in the schema file's format). */
    public static final String RUNTIME_TABLES = "sdp_runtime_tables";

    private final DBAdapter dbAdapter = new DBAdapter();
    private final Deque<Connection> idle = new ArrayDeque<>();
    private final ThreadLocal<Connection> transactionConnection = new ThreadLocal<>();
    private Properties params;

    public static RelationalAPI getInstance() {
        return INSTANCE;
    }

    /** The settings of <server.home>/conf/database_params.conf. */
    public synchronized Properties getDatabaseParams() {
        if (params == null) {
            String home = System.getProperty("server.home", ".");
            File f = new File(home, "conf" + File.separator + "database_params.conf");
            Properties p = new Properties();
            try (InputStream in = new FileInputStream(f)) {
                p.load(in);
            } catch (IOException e) {
                LOGGER.log(Level.WARNING, "Cannot read {0}: {1}", new Object[] {f, e});
            }
            params = p;
        }
        return params;
    }

    private Connection open(String userKey, String passwordKey) throws SQLException {
        Properties conf = getDatabaseParams();
        String url = conf.getProperty("url");
        if (url == null) {
            throw new SQLException("No url in database_params.conf");
        }
        Properties p = new Properties();
        p.setProperty("user", conf.getProperty(userKey, conf.getProperty("username", "")));
        p.setProperty("password", conf.getProperty(passwordKey, conf.getProperty("password", "")));
        p.setProperty("stringtype", "unspecified");
        return DriverManager.getConnection(url, p);
    }

    private Connection physical() throws SQLException {
        synchronized (idle) {
            while (!idle.isEmpty()) {
                Connection c = idle.pop();
                if (c.isValid(2)) {
                    return c;
                }
                quietClose(c);
            }
        }
        return open("username", "password");
    }

    private void release(Connection c) {
        try {
            if (c.isClosed()) {
                return;
            }
            if (!c.getAutoCommit()) {
                c.rollback();
                c.setAutoCommit(true);
            }
            int max = Integer.parseInt(getDatabaseParams().getProperty("maxsize", "20").trim());
            synchronized (idle) {
                if (idle.size() < max) {
                    idle.push(c);
                    return;
                }
            }
        } catch (SQLException | NumberFormatException e) {
            LOGGER.log(Level.FINE, "Connection dropped", e);
        }
        quietClose(c);
    }

    private static void quietClose(Connection c) {
        try {
            c.close();
        } catch (SQLException e) {
            LOGGER.log(Level.FINE, "close", e);
        }
    }

    private Connection wrap(final Connection physical, final boolean transactional) {
        InvocationHandler h = new InvocationHandler() {
            private boolean closed;

            public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
                switch (m.getName()) {
                    case "close":
                        if (!closed) {
                            closed = true;
                            if (!transactional) {
                                release(physical);
                            }
                        }
                        return null;
                    case "isClosed":
                        return closed || physical.isClosed();
                    case "equals":
                        return proxy == args[0];
                    case "hashCode":
                        return System.identityHashCode(proxy);
                    case "toString":
                        return "Connection[" + physical + "]";
                    default:
                        if (closed) {
                            throw new SQLException("Connection closed");
                        }
                        try {
                            return m.invoke(physical, args);
                        } catch (InvocationTargetException e) {
                            throw e.getCause();
                        }
                }
            }
        };
        return (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class<?>[] {Connection.class}, h);
    }

    /** The thread's transaction connection when one is open, else a pooled one; close() gives it back. */
    public Connection getConnection() throws SQLException {
        MetaDataUtil.init();
        Connection tx = transactionConnection.get();
        return tx != null ? wrap(tx, true) : wrap(physical(), false);
    }

    /** "rodatasource" gives a connection of the read-only user; any other name the default one. */
    public Connection getConnection(String dataSourceName) throws SQLException {
        if ("rodatasource".equalsIgnoreCase(dataSourceName)) {
            MetaDataUtil.init();
            return open("rodatasource.username", "rodatasource.password");
        }
        return getConnection();
    }

    public DBAdapter getDBAdapter() {
        return dbAdapter;
    }

    public String getSelectSQL(Query query) throws QueryConstructionException {
        try {
            return dbAdapter.getSQLGenerator().getSQLForSelect(query);
        } catch (RuntimeException e) {
            throw new QueryConstructionException("Cannot build SQL: " + e.getMessage(), e);
        }
    }

    /** Runs the query on the connection; the DataSet's close() closes the statement, not the connection. */
    public DataSet executeQuery(Query query, Connection connection) throws QueryConstructionException, SQLException {
        SQLGenerator.Statement st;
        try {
            st = dbAdapter.getSQLGenerator().select(query, false);
        } catch (RuntimeException e) {
            throw new QueryConstructionException("Cannot build SQL: " + e.getMessage(), e);
        }
        PreparedStatement ps = connection.prepareStatement(st.sql);
        try {
            bind(ps, st.params);
            return new DataSet(ps.executeQuery(), ps);
        } catch (SQLException e) {
            ps.close();
            throw new SQLException(e.getMessage() + " [" + st.sql + "]", e.getSQLState(), e);
        }
    }

    public static void bind(PreparedStatement ps, List<Object> values) throws SQLException {
        for (int i = 0; i < values.size(); i++) {
            Object v = values.get(i);
            if (v instanceof java.util.Date && !(v instanceof java.sql.Date) && !(v instanceof java.sql.Timestamp)) {
                v = new java.sql.Timestamp(((java.util.Date) v).getTime());
            }
            if (v instanceof Character) {
                v = v.toString();
            }
            ps.setObject(i + 1, v);
        }
    }

    // --- transactions (javax.transaction.TransactionManager of DataAccess) ---

    public boolean isInTransaction() {
        return transactionConnection.get() != null;
    }

    public void beginTransaction() throws SQLException {
        if (transactionConnection.get() != null) {
            throw new SQLException("A transaction is already open on this thread");
        }
        MetaDataUtil.init();
        Connection c = physical();
        c.setAutoCommit(false);
        transactionConnection.set(c);
    }

    public void endTransaction(boolean commit) throws SQLException {
        Connection c = transactionConnection.get();
        if (c == null) {
            throw new SQLException("No transaction open on this thread");
        }
        transactionConnection.remove();
        try {
            if (commit) {
                c.commit();
            } else {
                c.rollback();
            }
        } finally {
            release(c);
        }
    }

    // --- schema bootstrap ---

    /** Creates the schema's tables that are absent (parents first), re-reads run-time tables, seeds after a creation. */
    public void bootstrap(DataDictionary dd) throws SQLException {
        Connection c = physical();
        try {
            try (Statement s = c.createStatement()) {
                s.execute("CREATE TABLE IF NOT EXISTS " + RUNTIME_TABLES + " (table_name VARCHAR(255) PRIMARY KEY, definition TEXT)");
                try (ResultSet rs = s.executeQuery("SELECT definition FROM " + RUNTIME_TABLES)) {
                    while (rs.next()) {
                        for (TableDefinition td : DataDictionary.parse(rs.getString(1)).getTableDefinitions()) {
                            TableDefinition known = MetaDataUtil.getTableDefinitionByName(td.getTableName());
                            if (known == null) {
                                MetaDataUtil.addTableDefinition(td);
                            } else {
                                // a schema table altered at run time: the columns added to it
                                for (com.adventnet.db.persistence.metadata.ColumnDefinition cd : td.getColumnList()) {
                                    if (known.getColumnDefinitionByName(cd.getColumnName()) == null) {
                                        known.addColumnDefinition(cd);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            if (dd == null) {
                return;
            }
            List<String> names = new ArrayList<>();
            for (TableDefinition td : dd.getTableDefinitions()) {
                names.add(td.getTableName());
            }
            List<String> made = new ArrayList<>();
            int created = 0;
            for (String name : MetaDataUtil.sortTables(names)) {
                TableDefinition td = MetaDataUtil.getTableDefinitionByName(name);
                if (!exists(c, name)) {
                    created++;
                }
                made.add(name);
                try (Statement s = c.createStatement()) {
                    s.execute(DataDictionary.toCreateSQL(td, true, made));
                }
            }
            for (String other : dd.getOtherStatements()) {
                try (Statement s = c.createStatement()) {
                    s.execute(other);
                } catch (SQLException e) {
                    LOGGER.log(Level.WARNING, "Schema statement failed: {0}: {1}", new Object[] {other, e.getMessage()});
                }
            }
            if (created > 0) {
                LOGGER.log(Level.INFO, "Created {0} tables", created);
                String seed = MetaDataUtil.readResource("schema/sdp_seed.sql");
                if (seed != null) {
                    for (String stmt : DataDictionary.splitStatements(seed)) {
                        try (Statement s = c.createStatement()) {
                            s.execute(stmt);
                        } catch (SQLException e) {
                            LOGGER.log(Level.WARNING, "Seed statement failed: {0}: {1}", new Object[] {stmt, e.getMessage()});
                        }
                    }
                }
            }
        } finally {
            release(c);
        }
    }

    public static boolean exists(Connection c, String table) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement("SELECT to_regclass(?)")) {
            ps.setString(1, SQLGenerator.name(table));
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() && rs.getObject(1) != null;
            }
        }
    }
}
