/*
 * Plain JDBC helpers: connections from the persistence framework's data source, quiet closing of
 * what was opened on them, database version lookups, and two small row reads.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DBUtilities {

    private static final Logger LOGGER = Logger.getLogger(DBUtilities.class.getName());

    private static final DBUtilities INSTANCE = new DBUtilities();

    protected DBUtilities() {
    }

    public static DBUtilities getInstance() {
        return INSTANCE;
    }

    public Connection getConnection() throws SQLException {
        return RelationalAPI.getInstance().getConnection();
    }

    /**
     * The purpose is only logged, to tell connections apart when tracing.
     */
    public Connection getConnection(String purpose) throws SQLException {
        LOGGER.log(Level.FINE, "Getting a connection for: {0}", purpose);
        return getConnection();
    }

    public static void closeQuietly(Connection connection) {
        if (connection != null) {
            try {
                connection.close();
            } catch (Exception e) {
                LOGGER.log(Level.FINE, "Exception while closing the connection", e);
            }
        }
    }

    public static void closeQuietly(Statement statement) {
        if (statement != null) {
            try {
                statement.close();
            } catch (Exception e) {
                LOGGER.log(Level.FINE, "Exception while closing the statement", e);
            }
        }
    }

    public static void closeQuietly(ResultSet resultSet) {
        if (resultSet != null) {
            try {
                resultSet.close();
            } catch (Exception e) {
                LOGGER.log(Level.FINE, "Exception while closing the result set", e);
            }
        }
    }

    public static void closeQuietly(DataSet dataSet) {
        if (dataSet != null) {
            try {
                dataSet.close();
            } catch (Exception e) {
                LOGGER.log(Level.FINE, "Exception while closing the data set", e);
            }
        }
    }

    /**
     * Rows of the table matching the criteria.
     */
    public DataObject getRows(String tableName, Criteria criteria) throws DataAccessException {
        return DataAccess.get(tableName, criteria);
    }

    /**
     * The column's value in the first row of the table matching the criteria, or null when no
     * row matches.
     */
    public Object getResultObject(String tableName, Criteria criteria, String columnName) throws DataAccessException {
        DataObject dataObject = DataAccess.get(tableName, criteria);
        if (!dataObject.containsTable(tableName)) {
            return null;
        }
        return dataObject.getFirstValue(tableName, columnName);
    }

    /**
     * The version string the database reports, for example "16.4 (Debian ...)".
     */
    public String getDbVersion() throws SQLException {
        Connection connection = null;
        try {
            connection = getConnection();
            return connection.getMetaData().getDatabaseProductVersion();
        } finally {
            closeQuietly(connection);
        }
    }

    public int getDatabaseMajorVersion() throws SQLException {
        Connection connection = null;
        try {
            connection = getConnection();
            return connection.getMetaData().getDatabaseMajorVersion();
        } finally {
            closeQuietly(connection);
        }
    }
}
