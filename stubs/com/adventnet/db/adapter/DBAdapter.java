// Replaces the data-access framework's DBAdapter: facts about the (PostgreSQL) database the program runs on.
package com.adventnet.db.adapter;

import com.adventnet.db.api.RelationalAPI;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

public class DBAdapter {

    private final SQLGenerator sqlGenerator = new SQLGenerator();

    /** The bundled database is PostgreSQL on this machine. */
    public boolean isBundledDB() {
        return true;
    }

    /** The name of the database the connection is on. */
    public String getDBName(Connection connection) throws SQLException {
        return connection.getCatalog();
    }

    /** url, username, password and DBName (the database name from the url). */
    public Properties getDBProps() {
        Properties p = new Properties();
        Properties conf = RelationalAPI.getInstance().getDatabaseParams();
        String url = conf.getProperty("url", "");
        p.setProperty("url", url);
        p.setProperty("username", conf.getProperty("username", ""));
        p.setProperty("password", conf.getProperty("password", ""));
        String db = url.replaceAll("\\?.*$", "");
        p.setProperty("DBName", db.substring(db.lastIndexOf('/') + 1));
        return p;
    }

    public SQLGenerator getSQLGenerator() {
        return sqlGenerator;
    }
}
