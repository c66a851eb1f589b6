package com.zenronix.sql.parser;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Holds at most capacity entries and drops the least recently used one when a new entry would
 * exceed it. Every access is synchronized, so one cache may serve several threads.
 */
public class LRUCache<K, V> {

    private final Map<K, V> map;

    public LRUCache(final int capacity) {
        // access order, so get() marks an entry as recently used
        this.map = Collections.synchronizedMap(new LinkedHashMap<K, V>(16, 0.75f, true) {
            private static final long serialVersionUID = 1L;

            @Override
            protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
                return size() > capacity;
            }
        });
    }

    public V get(K key) {
        return map.get(key);
    }

    public void put(K key, V value) {
        map.put(key, value);
    }
}
