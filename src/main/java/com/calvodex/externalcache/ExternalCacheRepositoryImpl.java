package com.calvodex.externalcache;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache shared by the application's threads for values that outlive one request (Graph
 * clients and semaphores, report properties, set-up state). The values stored are live objects
 * (HTTP clients, semaphores) that cannot be serialised, so they are kept in this process's
 * memory, one map for the whole server.
 */
public class ExternalCacheRepositoryImpl {

    private static final ExternalCacheRepositoryImpl INSTANCE = new ExternalCacheRepositoryImpl();

    private final ConcurrentHashMap<String, Object> cache = new ConcurrentHashMap<>();

    private ExternalCacheRepositoryImpl() {
    }

    public static ExternalCacheRepositoryImpl getInstance() {
        return INSTANCE;
    }

    /**
     * The value stored under the key, or null.
     */
    public Object getFromCache(String key) {
        return cache.get(key);
    }

    /**
     * Stores the value under the key; a null value removes the key.
     */
    public void addToCache(String key, Object value) {
        if (value == null) {
            cache.remove(key);
        } else {
            cache.put(key, value);
        }
    }
}
