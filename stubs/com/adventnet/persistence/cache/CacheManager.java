// Replaces the data-access framework's CacheManager: holds the program's cache repository.
package com.adventnet.persistence.cache;

public final class CacheManager {

    private static volatile CacheRepository repository = new CacheRepositoryImpl();

    private CacheManager() {
    }

    public static CacheRepository getCacheRepository() {
        return repository;
    }

    /** Installs the program's own repository (e.g. at start). */
    public static void setCacheRepository(CacheRepository cacheRepository) {
        repository = cacheRepository;
    }
}
