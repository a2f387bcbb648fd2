/*
 * Static front of the application cache. Plain entries go to the cache repository of the
 * persistence (CacheManager), which keeps them per helpdesk and drops every entry registered
 * with a table as soon as that table is written; common entries are shared by all helpdesks
 * (SDPCacheRepositoryImpl's common cache). Three variants sit on top: a keyed map under one
 * name (sub keys), AI-agent-aware entries (one entry for each value of the thread's AI-agent
 * flag), and LRU caches: a bounded map per name whose least recently used key is evicted first,
 * stored as one cache entry so that a write to any of its tables drops the whole map.
 */
package com.adventnet.servicedesk.util;

import com.adventnet.persistence.cache.CacheManager;
import com.calvodex.mdh.SDPCacheRepositoryImpl;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CacheUtil {

    /**
     * Number of keys an LRU cache holds before the least recently used one is evicted.
     */
    private static final int LRU_CACHE_MAX_SIZE = 1000;

    private static final String AI_AGENT_SUFFIX = "_AI_AGENT";

    private CacheUtil() {
    }

    public static Object getFromCache(String cacheName) {
        return CacheManager.getCacheRepository().getFromCache(cacheName);
    }

    /**
     * The entry is returned only while none of the given tables has been written since it was
     * added; the flag is handed to the repository as given.
     */
    public static Object getFromCache(String cacheName, List<String> tableNames, boolean flag) {
        return CacheManager.getCacheRepository().getFromCache(cacheName, tableNames, flag);
    }

    /**
     * The entry is dropped as soon as one of the tables is written. With no tables it stays until
     * it is replaced.
     */
    public static void addToCache(String cacheName, Object value, List<String> tableNames) {
        CacheManager.getCacheRepository().addToCache(cacheName, value, tableNames);
    }

    /**
     * One value of the map cached under the name, for example "CONFIG_7" of
     * SITETECHCONFIGSETTINGS.
     */
    public static Object getFromCache(String cacheName, String subKey) {
        Map<?, ?> entries = (Map<?, ?>) getFromCache(cacheName);
        return entries == null ? null : entries.get(subKey);
    }

    /**
     * Puts the value into the map cached under the name; the map is created, with the given
     * tables, by the first value.
     */
    @SuppressWarnings("unchecked")
    public static void addToCache(String cacheName, String subKey, Object value, List<String> tableNames) {
        synchronized (CacheUtil.class) {
            Map<String, Object> entries = (Map<String, Object>) getFromCache(cacheName);
            if (entries == null) {
                entries = new ConcurrentHashMap<>();
                addToCache(cacheName, entries, tableNames);
            }
            entries.put(subKey, value);
        }
    }

    /**
     * The entry kept for the given AI-agent mode; the two modes never see each other's entry.
     */
    public static Object getFromCache(String cacheName, boolean isAIAgentEnabled) {
        return getFromCache(getAIAgentCacheName(cacheName, isAIAgentEnabled));
    }

    public static Object getFromCache(String cacheName, boolean isAIAgentEnabled, List<String> tableNames, boolean flag) {
        return getFromCache(getAIAgentCacheName(cacheName, isAIAgentEnabled), tableNames, flag);
    }

    public static void addToCache(String cacheName, boolean isAIAgentEnabled, Object value, List<String> tableNames) {
        addToCache(getAIAgentCacheName(cacheName, isAIAgentEnabled), value, tableNames);
    }

    public static Object getFromCommonCache(String cacheName, List<String> tableNames, boolean flag) {
        return ((SDPCacheRepositoryImpl) CacheManager.getCacheRepository()).getFromCommonCache(cacheName, tableNames, flag);
    }

    public static void addToCommonCache(String cacheName, Object value, List<String> tableNames) {
        ((SDPCacheRepositoryImpl) CacheManager.getCacheRepository()).addToCommonCache(cacheName, value, tableNames);
    }

    public static Object getFromLRUCache(String cacheName, Object key) {
        LRUMap lruMap = (LRUMap) getFromCache(cacheName);
        return lruMap == null ? null : lruMap.getValue(key);
    }

    public static void addToLRUCache(String cacheName, Object key, Object value, List<String> tableNames) {
        LRUMap lruMap;
        synchronized (CacheUtil.class) {
            lruMap = (LRUMap) getFromCache(cacheName);
            if (lruMap == null) {
                lruMap = new LRUMap(getLRUCacheMaxSize(cacheName));
                addToCache(cacheName, lruMap, tableNames);
            }
        }
        lruMap.putValue(key, value);
    }

    /**
     * A copy of what is cached under the name, in least recently used order, or null when nothing
     * is cached.
     */
    public static LinkedHashMap getLRUCacheAsLinkedHashMap(String cacheName) {
        return copyOf(getFromCache(cacheName));
    }

    public static Integer getLRUCacheMaxSize(String cacheName) {
        return LRU_CACHE_MAX_SIZE;
    }

    public static void addToLRUCommonCache(String cacheName, Object key, Object value, List<String> tableNames) {
        LRUMap lruMap;
        synchronized (CacheUtil.class) {
            lruMap = (LRUMap) getFromCommonCache(cacheName, tableNames, false);
            if (lruMap == null) {
                lruMap = new LRUMap(getLRUCacheMaxSize(cacheName));
                addToCommonCache(cacheName, lruMap, tableNames);
            }
        }
        lruMap.putValue(key, value);
    }

    /**
     * Replaces the key's value in the common LRU cache, adding the key when it is not there yet.
     */
    public static void updateToLRUCommonCache(String cacheName, Object key, Object value, List<String> tableNames) {
        addToLRUCommonCache(cacheName, key, value, tableNames);
    }

    public static void removeFromLRUCommonCache(String cacheName, Object key) {
        LRUMap lruMap = (LRUMap) getFromCommonCache(cacheName, null, false);
        if (lruMap != null) {
            lruMap.removeValue(key);
        }
    }

    public static LinkedHashMap getLRUCommonCacheAsLinkedHashMap(String cacheName) {
        return copyOf(getFromCommonCache(cacheName, null, false));
    }

    public static boolean checkLRUCommonCacheContainsKey(String cacheName, Object key) {
        LRUMap lruMap = (LRUMap) getFromCommonCache(cacheName, null, false);
        return lruMap != null && lruMap.containsValueFor(key);
    }

    private static String getAIAgentCacheName(String cacheName, boolean isAIAgentEnabled) {
        return isAIAgentEnabled ? cacheName + AI_AGENT_SUFFIX : cacheName;
    }

    private static LinkedHashMap copyOf(Object cached) {
        if (cached instanceof LRUMap) {
            return ((LRUMap) cached).copy();
        }
        if (cached instanceof Map) {
            return new LinkedHashMap((Map) cached);
        }
        return null;
    }

    /**
     * A map bounded to a maximum size that evicts its least recently used key; every access is
     * synchronized on the map.
     */
    private static class LRUMap extends LinkedHashMap<Object, Object> {

        private static final long serialVersionUID = 1L;

        private final int maxSize;

        LRUMap(int maxSize) {
            super(16, 0.75f, true);
            this.maxSize = maxSize;
        }

        @Override
        protected boolean removeEldestEntry(Map.Entry<Object, Object> eldest) {
            return size() > maxSize;
        }

        synchronized Object getValue(Object key) {
            return get(key);
        }

        synchronized void putValue(Object key, Object value) {
            put(key, value);
        }

        synchronized void removeValue(Object key) {
            remove(key);
        }

        synchronized boolean containsValueFor(Object key) {
            return containsKey(key);
        }

        synchronized LinkedHashMap copy() {
            return new LinkedHashMap<Object, Object>(this);
        }
    }
}
