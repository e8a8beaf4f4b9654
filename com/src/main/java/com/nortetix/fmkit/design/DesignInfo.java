/*
 * Reads a map from category to built-in function names out of a properties resource beside the
 * class, and keeps it in a static field. Later calls return that same mutable map.
 */
package com.nortetix.fmkit.design;

import com.nortetix.core.FeedbackException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/** What the host application defines itself, read from functions.properties beside this class. */
public class DesignInfo {
    /**
     * This field stays null until a load succeeds, so a failed load is tried again on the next
     * call.
     */
    private static Map<String, List<String>> functions;

    /** The host's built-in calculation functions, by category. */
    public static synchronized Map<String, List<String>> getFunctions() throws FeedbackException {
        if (functions == null) {
            Properties properties = new Properties();
            try (InputStream in = DesignInfo.class.getResourceAsStream("functions.properties")) {
                if (in == null) throw new FeedbackException("The list of built-in functions is missing");
                // The file is read as UTF-8 rather than in the default encoding of Properties.
                properties.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new FeedbackException(e);
            }
            Map<String, List<String>> result = new LinkedHashMap<>();
            for (String category : properties.stringPropertyNames()) {
                // Whitespace around each comma is dropped, so "abs , avg" gives [abs, avg]; the
                // list is copied so that it can be changed.
                result.put(category, new ArrayList<>(Arrays.asList(properties.getProperty(category).split("\\s*,\\s*"))));
            }
            functions = result;
        }
        return functions;
    }
}
