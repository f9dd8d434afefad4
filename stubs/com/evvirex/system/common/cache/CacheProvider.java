/* Stand-in for the platform's CacheProvider: a bounded key-value cache (written from its callers). */
package com.evvirex.system.common.cache;

public interface CacheProvider<K, V> {

    /**
     * Null when the key is absent or its entry has expired.
     */
    V get(K key);

    void put(K key, V value);

    int size();
}
