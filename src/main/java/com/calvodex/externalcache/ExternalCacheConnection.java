/*
 * Clients of the external cache server, the bundled Redis that ExternalCacheServerStartUp starts. The server's
 * address, port and password are those stored in GlobalConfig (category RedisCache: REDIS_IP_ADDRESS, REDIS_PORT,
 * REDIS_PASSWORD); the password is the one written by the last start, so a client authenticates only against the
 * server this program started.
 */
package com.calvodex.externalcache;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.zoho.jedis.v448.Jedis;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ExternalCacheConnection {

    private static final Logger LOGGER = Logger.getLogger(ExternalCacheConnection.class.getName());

    private static final String CATEGORY = "RedisCache";

    private static final ExternalCacheConnection INSTANCE = new ExternalCacheConnection();

    private ExternalCacheConnection() {
    }

    public static ExternalCacheConnection getInstance() {
        return INSTANCE;
    }

    /**
     * A connected client when the cache server answers at the stored address and port and accepts the stored
     * password; null otherwise (no server there, some other program on the port, a Redis with another password,
     * or no password stored yet because no server was ever started). The caller closes the client.
     */
    public static Jedis checkConnection() {
        return getInstance().getJedis();
    }

    /**
     * A connected, authenticated client of the cache server, or null when the server cannot be reached with the
     * stored settings. The caller closes the client.
     */
    public Jedis getJedis() {
        Jedis jedis = null;
        try {
            GlobalConfigUtil config = GlobalConfigUtil.getInstance();
            String host = config.getGlobalConfigValue("REDIS_IP_ADDRESS", CATEGORY);
            String port = config.getGlobalConfigValue("REDIS_PORT", CATEGORY);
            String password = config.getGlobalConfigValue("REDIS_PASSWORD", CATEGORY);
            if (host == null || port == null || password == null || password.isEmpty()) {
                LOGGER.log(Level.INFO, "External cache server settings are incomplete, no connection made");
                return null;
            }
            jedis = new Jedis(host, Integer.parseInt(port));
            jedis.auth(password);
            jedis.ping();
            return jedis;
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "External cache server is not reachable : " + e.getMessage());
            if (jedis != null) {
                jedis.close();
            }
            return null;
        }
    }
}
