package com.calvodex.mdh;

import java.util.LinkedHashMap;

/**
 * The maps MDHSettings builds and caches (helpdesk id to name, status, short name, owners, key ranges): a map that
 * keeps the order in which its entries were added, filled with add.
 */
public class CustomMap<K, V> extends LinkedHashMap<K, V> {

    private static final long serialVersionUID = 1L;

    public CustomMap() {
        super();
    }

    /**
     * Adds (or replaces) the entry for the key.
     */
    public void add(K key, V value) {
        put(key, value);
    }
}
