/*
 * Stand-in for the host platform's cache factory: named local memory caches, one per region and
 * type, and the temporary file cache.
 */
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CacheFactory {

    private static final CacheFactory COMMON = new CacheFactory();

    private final Map<String, LocalMemoryCache> caches = new ConcurrentHashMap<>();
    private final TempFileCache tempFileCache = new TempFileCache();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public LocalMemoryCache $getOrCreateLocalMemoryCache(String region, String type, CacheConfigInfo config) {
        return caches.computeIfAbsent(region + "/" + type, k -> new LocalMemoryCache(config));
    }

    public TempFileCache getTempFileCache() {
        return tempFileCache;
    }
}
