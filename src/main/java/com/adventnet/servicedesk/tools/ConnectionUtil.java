/*
 * Detects the database kind once from the JDBC driver's product name and caches it in a static
 * field, falling back to "postgres".
 */
package com.adventnet.servicedesk.tools;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The kind of database server in use: "postgres", "mssql" or "mysql", from the product name the JDBC driver
 * reports.
 */
public class ConnectionUtil {

    private static final Logger LOGGER = Logger.getLogger(ConnectionUtil.class.getName());

    /**
     * Null until the first successful detection; after that every call returns it without opening
     * a connection.
     */
    private static String activeDBServer = null;

    private ConnectionUtil() {
    }

    /**
     * Synchronized, so concurrent first calls open only one connection.
     */
    public static synchronized String getActiveDBServer() {
        if (activeDBServer == null) {
            try (Connection connection = RelationalAPI.getInstance().getConnection()) {
                String product = connection.getMetaData().getDatabaseProductName().toLowerCase(Locale.ENGLISH);
                // Checked before mysql; any name matching neither test, for example "PostgreSQL",
                // gives "postgres".
                if (product.contains("microsoft") || product.contains("sql server")) {
                    activeDBServer = "mssql";
                } else if (product.contains("mysql")) {
                    activeDBServer = "mysql";
                } else {
                    activeDBServer = "postgres";
                }
            } catch (Exception e) {
                LOGGER.log(Level.WARNING, "Unable to read the database product name; taking postgres", e);
                // Not stored, so the next call tries the connection again.
                return "postgres";
            }
        }
        return activeDBServer;
    }
}
