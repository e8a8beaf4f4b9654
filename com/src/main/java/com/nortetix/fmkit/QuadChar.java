package com.nortetix.fmkit;

import java.util.Objects;

/** A four-character code, as used for plug-in ids and container stream types. */
public class QuadChar {
    /** The stream type of a container's file data. */
    public static final QuadChar FileData = new QuadChar("FILE");

    private final String chars;

    public QuadChar(String chars) {
        if (chars == null || chars.length() != 4) throw new IllegalArgumentException("A QuadChar must have exactly 4 characters: " + chars);
        this.chars = chars;
    }

    @Override
    public String toString() {
        return chars;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof QuadChar && ((QuadChar) o).chars.equals(chars);
    }

    @Override
    public int hashCode() {
        return Objects.hash(chars);
    }
}
