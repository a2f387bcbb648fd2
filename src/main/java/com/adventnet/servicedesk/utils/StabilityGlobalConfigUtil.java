/*
 * Reads the stability settings (health meter marks, database statistics schedule, banners,
 * report row limits, performance notification recipients). They are GlobalConfig rows like the
 * other settings, PARAMETER within a CATEGORY; the cached read keeps the value until GlobalConfig
 * is written.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.servicedesk.util.CacheUtil;

import java.util.Collections;

public class StabilityGlobalConfigUtil {

    private static final String CACHE_PREFIX = "STABILITY_CONFIG_";

    private static final StabilityGlobalConfigUtil INSTANCE = new StabilityGlobalConfigUtil();

    protected StabilityGlobalConfigUtil() {
    }

    public static StabilityGlobalConfigUtil getInstance() {
        return INSTANCE;
    }

    /**
     * The value of the parameter within the category, or null when there is no such row.
     */
    public String getStabilityConfigValue(String parameter, String category) throws DataAccessException {
        return GlobalConfigUtil.getInstance().getGlobalConfigValue(parameter, category);
    }

    /**
     * As getStabilityConfigValue, served from the cache after the first read.
     */
    public String getStabilityConfigValueFromCache(String parameter, String category) throws DataAccessException {
        String cacheName = CACHE_PREFIX + category + "_" + parameter;
        String value = (String) CacheUtil.getFromCache(cacheName);
        if (value == null) {
            value = getStabilityConfigValue(parameter, category);
            if (value != null) {
                CacheUtil.addToCache(cacheName, value, Collections.singletonList("GlobalConfig"));
            }
        }
        return value;
    }
}
