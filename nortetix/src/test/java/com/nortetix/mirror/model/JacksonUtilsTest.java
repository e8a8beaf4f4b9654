/*
 * Checks that JacksonUtils reads one JSON object into a method's parameters by name, using each
 * parameter's full generic type, returns the keys that match no parameter, and returns null for an
 * empty single value.
 */
package com.nortetix.mirror.model;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class JacksonUtilsTest {
    /**
     * Never called: only its parameters are read by reflection.
     */
    @SuppressWarnings("unused")
    static void target(List<Map<String, Integer>> counts, String name) {
    }

    static class Box<T> {
        public T value;
    }

    static class Item {
        public int n;
    }

    @SuppressWarnings("unused")
    static void wrapped(List<? extends Number> numbers, Box<Item> box) {
    }

    @Test
    void readsWildcardElementsAndTheTypeArgumentsOfOtherGenerics() throws Exception {
        Object[] values = new Object[2];
        byte[] json = "{\"numbers\":[1,2],\"box\":{\"value\":{\"n\":3}}}".getBytes(StandardCharsets.UTF_8);
        new JacksonUtils(new ObjectMapper()).readMultipleValues(
                JacksonUtilsTest.class.getDeclaredMethod("wrapped", List.class, Box.class).getParameters(), values, new ByteArrayInputStream(json));
        assertEquals(List.of(1, 2), values[0]);
        // Without the Box<Item> type argument, value would be read as a map and this cast would
        // throw.
        assertEquals(3, ((Item) ((Box<?>) values[1]).value).n);
    }

    @Test
    void readsNamedParametersWithTheirGenericTypes() throws Exception {
        JacksonUtils utils = new JacksonUtils(new ObjectMapper());
        Object[] values = new Object[2];
        byte[] json = "{\"counts\":[{\"a\":1}],\"name\":\"x\",\"extra\":true}".getBytes(StandardCharsets.UTF_8);
        Set<String> unmatched = utils.readMultipleValues(
                JacksonUtilsTest.class.getDeclaredMethod("target", List.class, String.class).getParameters(), values, new ByteArrayInputStream(json));
        // "extra" matches no parameter and comes back in the returned set instead of failing the
        // read.
        assertEquals(Set.of("extra"), unmatched);
        assertEquals(List.of(Map.of("a", 1)), values[0]);
        assertEquals("x", values[1]);
        assertNull(utils.readSingleValue(String.class, String.class, new byte[0]));
    }
}
