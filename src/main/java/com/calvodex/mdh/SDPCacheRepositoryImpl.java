/*
 * The application's cache repository, installed with CacheManager.setCacheRepository when the
 * server starts. Plain entries belong to the helpdesk of the current thread (two portals may
 * cache the same name without seeing each other's entry); common entries are shared by every
 * helpdesk, such as the portal directory and the multi-helpdesk flag. Both kinds are dropped as
 * soon as one of the tables they were added with is written.
 */
package com.calvodex.mdh;

import com.adventnet.persistence.cache.CacheRepositoryImpl;

import java.util.List;

public class SDPCacheRepositoryImpl extends CacheRepositoryImpl {

    private static final String COMMON_PREFIX = "COMMON#";

    @Override
    public void addToCache(String key, Object value, List<String> tableNames) {
        super.addToCache(getHelpdeskKey(key), value, tableNames);
    }

    @Override
    public Object getFromCache(String key) {
        return super.getFromCache(getHelpdeskKey(key));
    }

    @Override
    public Object getFromCache(String key, List tableNames, boolean flag) {
        return getFromCache(key);
    }

    /**
     * Drops the entry of that name for the current helpdesk and the one cached with no helpdesk.
     * Dropping by table (removeCachedData of a table list) also ends here, with the stored key.
     */
    @Override
    public void removeCachedData(String key) {
        super.removeCachedData(key);
        super.removeCachedData(getHelpdeskKey(key));
    }

    @Override
    public void clearCachedData(String key) {
        removeCachedData(key);
    }

    public Object getFromCommonCache(String key, List<String> tableNames, boolean flag) {
        return super.getFromCache(COMMON_PREFIX + key);
    }

    public void addToCommonCache(String key, Object value, List<String> tableNames) {
        super.addToCache(COMMON_PREFIX + key, value, tableNames);
    }

    /**
     * Drops the common entry of that name (shared by every helpdesk).
     */
    public void removeCommonCachedData(String key) {
        super.removeCachedData(COMMON_PREFIX + key);
    }

    /**
     * Caching is always on.
     */
    public boolean getCachingStatus() {
        return true;
    }

    private static String getHelpdeskKey(String key) {
        Long helpdeskId = MDHThreadLocal.getHelpdesk();
        return helpdeskId == null ? key : helpdeskId + "#" + key;
    }
}
