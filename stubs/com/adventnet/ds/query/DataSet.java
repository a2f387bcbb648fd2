// Replaces the data-access framework's DataSet: a forward cursor over a query result (1-based indices,
// labels = column names or aliases). close() releases the statement and result.
package com.adventnet.ds.query;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class DataSet implements AutoCloseable {

    private final ResultSet resultSet;
    private final Statement statement;

    /** Over a result of plain SQL text; close() closes the result and its statement. */
    public DataSet(ResultSet resultSet) throws SQLException {
        this(resultSet, resultSet.getStatement());
    }

    public DataSet(ResultSet resultSet, Statement statement) {
        this.resultSet = resultSet;
        this.statement = statement;
    }

    public boolean next() throws SQLException {
        return resultSet.next();
    }

    public int getColumnCount() throws SQLException {
        return resultSet.getMetaData().getColumnCount();
    }

    public String getColumnName(int index) throws SQLException {
        return resultSet.getMetaData().getColumnLabel(index);
    }

    public Object getValue(int index) throws SQLException {
        return resultSet.getObject(index);
    }

    public Object getValue(String label) throws SQLException {
        return resultSet.getObject(label);
    }

    public Long getAsLong(int index) throws SQLException {
        return toLong(getValue(index));
    }

    public Long getAsLong(String label) throws SQLException {
        return toLong(getValue(label));
    }

    public long getLong(int index) throws SQLException {
        return resultSet.getLong(index);
    }

    public long getLong(String label) throws SQLException {
        return resultSet.getLong(label);
    }

    public int getInt(int index) throws SQLException {
        return resultSet.getInt(index);
    }

    public String getString(int index) throws SQLException {
        return resultSet.getString(index);
    }

    public String getString(String label) throws SQLException {
        return resultSet.getString(label);
    }

    public String getAsString(int index) throws SQLException {
        Object v = getValue(index);
        return v == null ? null : v.toString();
    }

    public String getAsString(String label) throws SQLException {
        Object v = getValue(label);
        return v == null ? null : v.toString();
    }

    private static Long toLong(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        return Long.valueOf(v.toString().trim());
    }

    public ResultSet getResultSet() {
        return resultSet;
    }

    public void close() throws SQLException {
        try {
            resultSet.close();
        } finally {
            if (statement != null) {
                statement.close();
            }
        }
    }
}
