/* Stand-in for the platform's EHCacheProvider: a CacheProvider kept in an ehcache 2 cache (written from its callers). */
package com.evvirex.system.common.cache;

import java.util.concurrent.atomic.AtomicInteger;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Element;
import net.sf.ehcache.config.CacheConfiguration;
import net.sf.ehcache.config.Configuration;
import net.sf.ehcache.store.MemoryStoreEvictionPolicy;

/**
 * Least recently used entries are evicted beyond the maximum. Each provider has a cache of its
 * own, even when two are given the same name.
 */
public class EHCacheProvider<K, V> implements CacheProvider<K, V> {

    private static final CacheManager CACHE_MANAGER = new CacheManager(new Configuration().name("EHCacheProvider").updateCheck(false));
    private static final AtomicInteger INSTANCES = new AtomicInteger();

    private final Cache cache;

    /**
     * @param maxEntriesOnDisk used only when overflowToDisk is true; 0 or less means no limit
     */
    public EHCacheProvider(String name, int maxEntries, boolean overflowToDisk, int maxEntriesOnDisk) {
        this(name, maxEntries, overflowToDisk, maxEntriesOnDisk, 0L, 0L);
    }

    /**
     * @param timeToIdleSeconds an entry not read for this long expires; 0 means never
     * @param timeToLiveSeconds an entry expires this long after it was put; 0 means never
     */
    public EHCacheProvider(String name, int maxEntries, boolean overflowToDisk, int maxEntriesOnDisk,
            long timeToIdleSeconds, long timeToLiveSeconds) {
        CacheConfiguration configuration = new CacheConfiguration(name + "#" + INSTANCES.incrementAndGet(), maxEntries)
                .memoryStoreEvictionPolicy(MemoryStoreEvictionPolicy.LRU)
                .overflowToDisk(overflowToDisk)
                .maxEntriesLocalDisk(Math.max(maxEntriesOnDisk, 0))
                .eternal(timeToIdleSeconds <= 0 && timeToLiveSeconds <= 0)
                .timeToIdleSeconds(Math.max(timeToIdleSeconds, 0))
                .timeToLiveSeconds(Math.max(timeToLiveSeconds, 0));
        cache = new Cache(configuration);
        CACHE_MANAGER.addCache(cache);
    }

    @SuppressWarnings("unchecked")
    @Override
    public V get(K key) {
        Element element = cache.get(key);
        return element == null ? null : (V) element.getObjectValue();
    }

    @Override
    public void put(K key, V value) {
        cache.put(new Element(key, value));
    }

    public boolean containsKey(K key) {
        return cache.get(key) != null;
    }

    @Override
    public int size() {
        return cache.getSize();
    }
}
