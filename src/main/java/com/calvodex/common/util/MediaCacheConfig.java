package com.calvodex.common.util;

import java.util.Collections;
import java.util.Map;

/**
 * Browser caching of media (inline images) per module: modules listed here answer media requests with
 * If-Modified-Since handling. No module is configured for it.
 */
public class MediaCacheConfig {

    public static final Map<String, Object> MODULE_VS_CONFIG = Collections.emptyMap();
}
