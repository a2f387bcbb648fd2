/*
 * Stands in for the maker's repackaged Redis client (com.zoho.jedis.v448.Jedis, a copy of jedis 4.4.8 under its own
 * package). It is the served jedis 4.4.8 client itself: every call (auth, ping, flushDB, shutdown, close ...) is
 * handed on to redis.clients.jedis.Jedis.
 */
package com.zoho.jedis.v448;

public class Jedis extends redis.clients.jedis.Jedis {

    /**
     * A client of the Redis server at host:port; it connects on its first command.
     */
    public Jedis(String host, int port) {
        super(host, port);
    }
}
