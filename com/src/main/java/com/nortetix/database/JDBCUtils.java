package com.nortetix.database;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JDBCUtils {
    /**
     * Quotes each given part and joins them with dots, for example "s"."t"."f". A quote string of
     * " " (what JDBC reports when identifiers cannot be quoted) leaves the names as they are.
     */
    public static String quoteIdentifier(@NotNull String quote, @Nullable String schema, @Nullable String table, @Nullable String field) {
        List<String> parts = new ArrayList<>();
        for (String part : new String[]{schema, table, field}) {
            if (part != null) {
                parts.add(quote.trim().isEmpty() ? part : quote + part.replace(quote, quote + quote) + quote);
            }
        }
        return String.join(".", parts);
    }
}
