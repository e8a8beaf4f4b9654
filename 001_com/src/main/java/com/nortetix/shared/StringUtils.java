package com.nortetix.shared;

import java.util.Arrays;
import java.util.Collection;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class StringUtils {
    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static String join(Collection<?> items, String delimiter) {
        return join(items.stream(), delimiter);
    }

    public static String join(String[] items, String delimiter) {
        return join(Arrays.stream(items), delimiter);
    }

    public static String join(Stream<?> items, String delimiter) {
        return items.map(String::valueOf).collect(Collectors.joining(delimiter));
    }
}
