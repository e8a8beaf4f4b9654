package com.nortetix.fmkit;

import com.nortetix.core.FeedbackException;
import com.nortetix.fmkit.types.FMData;
import com.nortetix.shared.CaseInsensitiveMap;

import java.io.File;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.Nullable;

public class PluginUtils {
    private static final Pattern MERGE_FIELD = Pattern.compile("<<(.+?)>>");

    /** The host ends lines with a return; Java code expects newlines. */
    public static String convertLineBreaksFromFilemaker(String text) {
        return text == null ? null : text.replace("\r\n", "\n").replace('\r', '\n');
    }

    public static String convertLineBreaksToFileMaker(String text) {
        return text == null ? null : text.replace("\r\n", "\r").replace('\n', '\r');
    }

    /**
     * The file a host path names: "filemac:", "filewin:", "filelinux:" and "file:" prefixes are
     * removed, and so is the slash before a Windows drive letter.
     */
    public static File fileForFMPath(String path) {
        String result = path;
        for (String prefix : new String[]{"filemac:", "filewin:", "filelinux:", "file:"}) {
            if (result.toLowerCase().startsWith(prefix)) {
                result = result.substring(prefix.length());
                break;
            }
        }
        if (result.matches("^/[A-Za-z]:.*")) result = result.substring(1);
        return new File(result);
    }

    /**
     * Reads "key=value" strings into a map.
     * @param skipInvalid when true a string without "=" is skipped; when false it is refused
     */
    public static CaseInsensitiveMap<String> convertKeyValuesToCaseInsensitiveMap(String[] keyValues, boolean skipInvalid) throws FeedbackException {
        CaseInsensitiveMap<String> result = new CaseInsensitiveMap<>();
        for (String each : keyValues) {
            int equals = each == null ? -1 : each.indexOf('=');
            if (equals < 0) {
                if (skipInvalid) continue;
                throw new FeedbackException("Expected key=value but got '" + each + "'");
            }
            result.put(each.substring(0, equals).trim(), each.substring(equals + 1).trim());
        }
        return result;
    }

    /** True for "true", "yes" and any non-zero number, in any case; false for anything else and null. */
    public static boolean booleanForString(String value) {
        if (value == null) return false;
        String s = value.trim();
        if (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("yes")) return true;
        try {
            return Double.parseDouble(s) != 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Replaces each {@code <<expression>>} in template with the value under that name in values,
     * or else with the host's evaluation of the expression.
     * @param keepUnresolved when true an expression the host cannot evaluate is left as it is;
     *                       when false it becomes empty
     */
    public static String mergeString(PluginContext context, String template, @Nullable Map<String, ?> values, boolean keepUnresolved) {
        Matcher matcher = MERGE_FIELD.matcher(template);
        StringBuilder result = new StringBuilder();
        while (matcher.find()) {
            String expression = matcher.group(1);
            String replacement;
            if (values != null && values.containsKey(expression)) {
                replacement = String.valueOf(values.get(expression));
            } else {
                try {
                    FMData value = context.evaluateExpression(expression);
                    replacement = value == null ? "" : value.getStringData(context);
                } catch (FmCalculationException e) {
                    replacement = keepUnresolved ? matcher.group() : "";
                }
            }
            matcher.appendReplacement(result, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(result);
        return result.toString();
    }
}
