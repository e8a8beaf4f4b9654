package com.nortetix.shared;

import java.util.List;

public class CollectionUtils {
    /** The last element of list, or null when it is empty. */
    public static <T> T last(List<T> list) {
        return list.isEmpty() ? null : list.get(list.size() - 1);
    }
}
