// Replaces the data-access framework's LRUMap: a map that keeps at most maxSize entries, dropping the
// least recently used.
package com.adventnet.persistence.cache;

import java.util.LinkedHashMap;
import java.util.Map;

public class LRUMap<K, V> extends LinkedHashMap<K, V> {

    private static final long serialVersionUID = 1L;

    private final int maxSize;

    /** The second argument (an eviction listener in the callers' form) is not used. */
    public LRUMap(int maxSize, Object listener) {
        super(16, 0.75f, true);
        this.maxSize = maxSize;
    }

    @Override
    public synchronized V get(Object key) {
        return super.get(key);
    }

    @Override
    public synchronized V put(K key, V value) {
        return super.put(key, value);
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
        return size() > maxSize;
    }
}
