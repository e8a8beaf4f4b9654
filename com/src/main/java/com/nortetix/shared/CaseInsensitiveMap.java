package com.nortetix.shared;

import java.util.TreeMap;

/** A map whose String keys match whatever their case. */
public class CaseInsensitiveMap<V> extends TreeMap<String, V> {
    public CaseInsensitiveMap() {
        super(String.CASE_INSENSITIVE_ORDER);
    }
}
