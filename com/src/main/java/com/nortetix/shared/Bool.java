package com.nortetix.shared;

import java.util.Objects;

public class Bool {
    /** True when both are null or both are equal. */
    public static boolean equals(Object a, Object b) {
        return Objects.equals(a, b);
    }
}
