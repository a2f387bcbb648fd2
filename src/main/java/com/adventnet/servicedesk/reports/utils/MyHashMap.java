package com.adventnet.servicedesk.reports.utils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Set;

/**
 * The map of per-user report properties ("<userId>_<name>" to value). It is kept in the external cache, so it
 * is Serializable.
 */
public class MyHashMap implements Serializable {

    private static final long serialVersionUID = 1L;

    private final HashMap<Object, Object> map;

    public MyHashMap() {
        map = new HashMap<>();
    }

    public MyHashMap(int initialCapacity) {
        map = new HashMap<>(Math.max(initialCapacity, 1));
    }

    public synchronized void add(Object key, Object value) {
        map.put(key, value);
    }

    public synchronized Object get(Object key) {
        return map.get(key);
    }

    public synchronized Object removeKey(Object key) {
        return map.remove(key);
    }

    public synchronized Set<Object> keySet() {
        return map.keySet();
    }
}
