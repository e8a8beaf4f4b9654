/*
 * Presents one result row as a read-only Map: the shared meta map turns a column key into an
 * index, and get reads that slot of the cols array. Keys made only of digits act as hidden
 * aliases, answered by get and containsKey but left out of keySet and entrySet. Every mutating
 * method throws UnsupportedOperationException.
 */
package com.nortetix.beanshell.sql;

import com.nortetix.shared.CaseInsensitiveMap;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Read-only implementation of {@link Map} for a single row of data. The meta-data maps each
 * column name to its index in the array of column values.
 */
public class Row implements Map<Object, Object> {

    /**
     * Every index stored here must lie within cols, since get and entrySet index the array without
     * a bounds check.
     */
    private final CaseInsensitiveMap<Integer> meta;
    private final Object[] cols;

    public Row(CaseInsensitiveMap<Integer> meta, Object[] cols) {
        this.meta = meta;
        this.cols = cols;
    }

    public int size() {
        // Counts column values, not names, so it need not match keySet().size().
        return this.cols.length;
    }

    public boolean isEmpty() {
        return this.cols.length == 0;
    }

    public boolean containsKey(Object key) {
        return this.meta.containsKey(key);
    }

    public Object get(Object key) {
        // A null key returns null before meta is consulted.
        if(key == null) return null;
        Integer index = this.meta.get(key);
        if(index == null) return null;
        return this.cols[index];
    }

    public Object put(Object key, Object value) {
        throw new UnsupportedOperationException("Rows are read-only");
    }

    public Object remove(Object key) {
        throw new UnsupportedOperationException("Rows are read-only");
    }

    public void putAll(Map<? extends Object, ? extends Object> t) {
        throw new UnsupportedOperationException("Rows are read-only");
    }

    public void clear() {
        throw new UnsupportedOperationException("Rows are read-only");
    }

    public Set<Object> keySet() {
        Set<Object> result = new HashSet<Object>();
        for(String eachKey: this.meta.keySet()) {
            // For example "amount" is kept while "3" is dropped.
            if(!isNumeric(eachKey)) {
                result.add(eachKey);
            }
        }
        return result;
    }

    public Collection<Object> values() {
        // Lists every column in array order, including columns reachable only through digit keys;
        // Arrays.asList gives a fixed-size view over cols.
        return Arrays.asList(this.cols);
    }

    public Set<Map.Entry<Object, Object>> entrySet() {
        Set<Map.Entry<Object, Object>> result = new HashSet<Map.Entry<Object, Object>>();
        for(Map.Entry<String, Integer> eachEntry: this.meta.entrySet()) {
            if(!isNumeric(eachEntry.getKey())) {
                Object value = this.cols[eachEntry.getValue()];
                result.add(new ImmutableEntry(eachEntry.getKey(), value));
            }
        }
        return result;
    }

    public boolean containsValue(Object value) {
        for(Object eachValue: this.cols) {
            // Null-safe equality: a null argument matches a null column.
            if((eachValue == null && value == null) || (eachValue != null && eachValue.equals(value))) {
                return true;
            }
        }
        return false;
    }

    private boolean isNumeric(String key) {
        for(int i=0; i<key.length(); i++) {
            if(!Character.isDigit(key.charAt(i))) return false;
        }
        return true;
    }

    /**
     * Inherits equals and hashCode from Object, so entries in the entrySet result compare by
     * identity.
     */
    private static class ImmutableEntry implements Map.Entry<Object, Object> {
        private final Object key;
        private final Object value;
        private ImmutableEntry(Object key, Object value) {
            this.key = key;
            this.value = value;
        }

        public Object getKey() {
            return this.key;
        }

        public Object getValue() {
            return this.value;
        }

        public Object setValue(Object value) {
            throw new UnsupportedOperationException("Rows are read-only");
        }
    }

}
