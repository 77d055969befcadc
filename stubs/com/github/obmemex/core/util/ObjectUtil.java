// Stand-in for com.github.obmemex.core, the maker's library, which cannot be had here.
package com.github.obmemex.core.util;

/**
 * Converts a value that may be a number, a boolean or text. Null or blank gives the default;
 * text that is not a value of the type throws.
 */
public class ObjectUtil {

    public static boolean toBoolean(Object value, boolean defaultValue) {
        if (StringUtil.isNull(value)) {
            return defaultValue;
        }
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        String text = String.valueOf(value).trim();
        if ("true".equalsIgnoreCase(text)) {
            return true;
        }
        if ("false".equalsIgnoreCase(text)) {
            return false;
        }
        throw new IllegalArgumentException("not a boolean: " + text);
    }

    public static long toLong(Object value, long defaultValue) {
        if (StringUtil.isNull(value)) {
            return defaultValue;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return Long.parseLong(String.valueOf(value).trim());
    }

    public static int toInt(Object value, int defaultValue) {
        if (StringUtil.isNull(value)) {
            return defaultValue;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        return Integer.parseInt(String.valueOf(value).trim());
    }
}
