package com.nortetix.shared;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Optional;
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

    /**
     * Puts content between the markers start and end: the text already between them is replaced,
     * or, when text has no such section yet, the markers and content are appended to it.
     */
    public static String insertSection(String text, String start, String end, String content) {
        int startIndex = text.indexOf(start);
        int endIndex = startIndex < 0 ? -1 : text.indexOf(end, startIndex + start.length());
        if (endIndex < 0) {
            return text + start + content + end;
        }
        return text.substring(0, startIndex + start.length()) + content + text.substring(endIndex);
    }

    /** The text after the first start and before the next end, if both are there. */
    public static Optional<String> textBetween(String text, String start, String end) {
        int startIndex = text.indexOf(start);
        if (startIndex < 0) return Optional.empty();
        int from = startIndex + start.length();
        int endIndex = text.indexOf(end, from);
        return endIndex < 0 ? Optional.empty() : Optional.of(text.substring(from, endIndex));
    }

    /** The MD5 digest of text's UTF-8 bytes, as 32 lower-case hex digits. */
    public static String generateMD5HashString(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("MD5 is not available", e);
        }
    }
}
