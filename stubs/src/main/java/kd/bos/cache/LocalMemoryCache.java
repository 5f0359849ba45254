/*
 * Stand-in for the host platform's local memory cache: an in-memory map whose entries expire after
 * the configured timeout (seconds) and that keeps at most the configured number of entries.
 */
package kd.bos.cache;

import java.util.LinkedHashMap;
import java.util.Map;

public class LocalMemoryCache {

    private final CacheConfigInfo config;
    private final Map<String, Object[]> entries = new LinkedHashMap<>();

    LocalMemoryCache(CacheConfigInfo config) {
        this.config = config;
    }

    public synchronized Object get(String key) {
        Object[] entry = entries.get(key);
        if (entry == null) {
            return null;
        }
        if (config.getTimeout() > 0 && System.currentTimeMillis() > (Long) entry[1]) {
            entries.remove(key);
            return null;
        }
        return entry[0];
    }

    public synchronized void put(String key, Object value) {
        entries.remove(key);
        if (config.getMaxItemSize() > 0 && entries.size() >= config.getMaxItemSize()) {
            entries.remove(entries.keySet().iterator().next());
        }
        entries.put(key, new Object[] {value, System.currentTimeMillis() + config.getTimeout() * 1000L});
    }

    public synchronized void remove(String key) {
        entries.remove(key);
    }
}
