/*
 * The external cache's name in the log: ExternalCacheServerStartUp writes its records under this class's logger
 * name, so that the cache server's start and stop are logged together with the rest of the external cache.
 */
package com.calvodex.externalcache;

public class ExternalCacheEntityHandler {

    private ExternalCacheEntityHandler() {
    }
}
