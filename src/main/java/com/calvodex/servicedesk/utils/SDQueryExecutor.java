/*
 * Runs a query or SQL text on a connection of the persistence and hands the result, as a DataSet,
 * to a transformer that turns it into the caller's value; the connection, statement and result
 * are closed afterwards whatever happens. No portal scoping is added here: callers scope the
 * query themselves first (MDHSettings.updateHelpdeskCriteria). execUpdate runs statements that
 * return no rows, such as DDL or maintenance commands.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Query;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.servicedesk.utils.DBUtilities;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SDQueryExecutor {

    private static final Logger LOGGER = Logger.getLogger(SDQueryExecutor.class.getName());

    private SDQueryExecutor() {
    }

    /**
     * Turns the rows of a data set into one value. The data set is closed by the executor.
     */
    public interface SDDataSetTransformer<T> {
        T transform(DataSet ds) throws SQLException;
    }

    /**
     * Runs a select or union query and returns what the transformer makes of its rows.
     */
    public static <T> T execQuery(Query query, SDDataSetTransformer<T> transformer) throws SQLException, QueryConstructionException {
        return execQuery(RelationalAPI.getInstance().getSelectSQL(query), transformer);
    }

    /**
     * Same as execQuery(query, transformer); the flag the callers pass does not change how the
     * query is run or what it returns.
     */
    public static <T> T execQuery(Query query, SDDataSetTransformer<T> transformer, boolean flag) throws SQLException, QueryConstructionException {
        return execQuery(query, transformer);
    }

    /**
     * Runs SQL text. For a statement that returns rows the transformer gets them as a data set;
     * for any other statement (an insert ... select, for example) it gets null.
     */
    public static <T> T execQuery(String sql, SDDataSetTransformer<T> transformer) throws SQLException {
        LOGGER.log(Level.FINE, "Executing query: {0}", sql);
        Connection connection = null;
        Statement statement = null;
        DataSet dataSet = null;
        try {
            connection = DBUtilities.getInstance().getConnection();
            statement = connection.createStatement();
            if (statement.execute(sql)) {
                dataSet = new DataSet(statement.getResultSet(), statement);
            }
            return transformer.transform(dataSet);
        } finally {
            if (dataSet != null) {
                DBUtilities.closeQuietly(dataSet);
            } else {
                DBUtilities.closeQuietly(statement);
            }
            DBUtilities.closeQuietly(connection);
        }
    }

    /**
     * Runs a statement that returns no rows and gives its update count.
     */
    public static int execUpdate(String sql) throws SQLException {
        return execUpdate(sql, 0);
    }

    /**
     * Same as execUpdate(sql), with a query timeout in seconds; zero or a negative value sets no
     * timeout.
     */
    public static int execUpdate(String sql, int timeoutInSeconds) throws SQLException {
        LOGGER.log(Level.FINE, "Executing update: {0}", sql);
        Connection connection = null;
        Statement statement = null;
        try {
            connection = DBUtilities.getInstance().getConnection();
            statement = connection.createStatement();
            if (timeoutInSeconds > 0) {
                statement.setQueryTimeout(timeoutInSeconds);
            }
            return statement.executeUpdate(sql);
        } finally {
            DBUtilities.closeQuietly(statement);
            DBUtilities.closeQuietly(connection);
        }
    }
}
