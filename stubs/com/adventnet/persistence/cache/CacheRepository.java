// Replaces the data-access framework's CacheRepository: keyed cache entries, each tied to the tables whose
// writes drop it (an entry with no tables is tied to none).
package com.adventnet.persistence.cache;

import java.util.List;

public interface CacheRepository {

    void addToCache(String key, Object value, List<String> tableNames);

    Object getFromCache(String key);

    /** As getFromCache(key); the table list and flag are accepted for the callers' form. */
    Object getFromCache(String key, List tableNames, boolean flag);

    void removeCachedData(String key);

    /** Drops every entry tied to any of the tables. */
    void removeCachedData(List<String> tableNames);

    void clearCachedData(String key);
}
