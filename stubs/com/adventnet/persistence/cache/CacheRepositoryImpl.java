// Replaces the data-access framework's default cache repository (see CacheRepository); the project's own
// repository may extend it and be installed with CacheManager.setCacheRepository.
package com.adventnet.persistence.cache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CacheRepositoryImpl implements CacheRepository {

    private final Map<String, Object> values = new ConcurrentHashMap<>();
    private final Map<String, List<String>> tablesOfKey = new HashMap<>();

    public void addToCache(String key, Object value, List<String> tableNames) {
        if (key == null || value == null) {
            return;
        }
        values.put(key, value);
        List<String> lower = new ArrayList<>();
        if (tableNames != null) {
            for (String t : tableNames) {
                lower.add(t.toLowerCase());
            }
        }
        synchronized (tablesOfKey) {
            tablesOfKey.put(key, lower);
        }
    }

    public Object getFromCache(String key) {
        return key == null ? null : values.get(key);
    }

    public Object getFromCache(String key, List tableNames, boolean flag) {
        return getFromCache(key);
    }

    public void removeCachedData(String key) {
        values.remove(key);
        synchronized (tablesOfKey) {
            tablesOfKey.remove(key);
        }
    }

    public void removeCachedData(List<String> tableNames) {
        List<String> keys = new ArrayList<>();
        synchronized (tablesOfKey) {
            for (Map.Entry<String, List<String>> e : tablesOfKey.entrySet()) {
                for (String t : tableNames) {
                    if (e.getValue().contains(t.toLowerCase())) {
                        keys.add(e.getKey());
                        break;
                    }
                }
            }
        }
        for (String k : keys) {
            removeCachedData(k);
        }
    }

    public void clearCachedData(String key) {
        removeCachedData(key);
    }
}
