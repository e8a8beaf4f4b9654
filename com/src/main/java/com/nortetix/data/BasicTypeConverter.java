package com.nortetix.data;

import java.io.File;
import java.math.BigDecimal;

/**
 * Converts plain values, usually command-line text, to the basic Java types.
 */
public class BasicTypeConverter {
    /**
     * Returns value converted to targetClass. Null stays null, and a value that already fits is
     * returned as it is.
     * @param strict when true a value that cannot be converted throws IllegalArgumentException;
     *               when false it becomes null
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static Object convertObjectToClass(Object value, boolean strict, Class<?> targetClass) {
        if (value == null || (!targetClass.isPrimitive() && targetClass.isInstance(value))) {
            return value;
        }
        String text = String.valueOf(value).trim();
        try {
            if (targetClass == String.class) return String.valueOf(value);
            if (targetClass == Boolean.class || targetClass == boolean.class) {
                return text.equalsIgnoreCase("true") || text.equalsIgnoreCase("yes") || text.equals("1");
            }
            if (targetClass == Integer.class || targetClass == int.class) return Integer.valueOf(text);
            if (targetClass == Long.class || targetClass == long.class) return Long.valueOf(text);
            if (targetClass == Double.class || targetClass == double.class) return Double.valueOf(text);
            if (targetClass == Float.class || targetClass == float.class) return Float.valueOf(text);
            if (targetClass == Short.class || targetClass == short.class) return Short.valueOf(text);
            if (targetClass == Byte.class || targetClass == byte.class) return Byte.valueOf(text);
            if (targetClass == BigDecimal.class) return new BigDecimal(text);
            if (targetClass == File.class) return new File(String.valueOf(value));
            if (targetClass.isEnum()) return Enum.valueOf((Class<? extends Enum>) targetClass, text);
        } catch (IllegalArgumentException e) {
            if (strict) {
                throw new IllegalArgumentException("Cannot convert '" + value + "' to " + targetClass.getSimpleName(), e);
            }
            return null;
        }
        if (strict) {
            throw new IllegalArgumentException("Unsupported conversion of " + value.getClass().getName() + " to " + targetClass.getName());
        }
        return null;
    }
}
