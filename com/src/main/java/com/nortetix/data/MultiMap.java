package com.nortetix.data;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

/**
 * A map holding a list of values per key, kept in the map given to the constructor (so a
 * LinkedHashMap keeps the keys in insertion order).
 */
public class MultiMap<K, V> {
    private final Map<K, Collection<V>> map;

    public MultiMap(Map<K, Collection<V>> map) {
        this.map = map;
    }

    public void addValue(K key, V value) {
        map.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
    }

    /** Adds every value of other, under the same keys. */
    public void putAll(MultiMap<K, V> other) {
        other.map.forEach((key, values) -> values.forEach(value -> addValue(key, value)));
    }

    public void clear() {
        map.clear();
    }

    public boolean isEmpty() {
        return map.isEmpty();
    }

    /** The number of keys. */
    public int size() {
        return map.size();
    }

    public Collection<Collection<V>> values() {
        return map.values();
    }
}
