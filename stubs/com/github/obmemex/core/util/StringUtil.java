// Stand-in for com.github.obmemex.core, the maker's library, which cannot be had here.
package com.github.obmemex.core.util;

import com.github.obmemex.core.util.callback.JoinCallBack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Text helpers. A value "is null" when it is null or a blank string.
 */
public class StringUtil {

    private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{([^}]+)}");

    public static boolean isNull(Object value) {
        return value == null || (value instanceof CharSequence && value.toString().isBlank());
    }

    public static boolean notNull(Object value) {
        return !isNull(value);
    }

    /**
     * The first value that is not null (nor blank), as a string; "" when there is none.
     */
    public static String valueOf(Object... values) {
        for (Object value : values) {
            if (notNull(value)) {
                return String.valueOf(value);
            }
        }
        return "";
    }

    /**
     * The first value that is not null, as it is; null when there is none.
     */
    public static Object objectValueOf(Object... values) {
        for (Object value : values) {
            if (value != null) {
                return value;
            }
        }
        return null;
    }

    public static String append(Object... values) {
        StringBuilder sb = new StringBuilder();
        for (Object value : values) {
            sb.append(value);
        }
        return sb.toString();
    }

    /**
     * Each ${key} whose key has a value in params becomes that value; the others stay as they are.
     */
    public static String replace(String template, Map<?, ?> params) {
        if (template == null || params == null) {
            return template;
        }
        Matcher m = PLACEHOLDER.matcher(template);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            Object value = params.get(m.group(1));
            String text = value == null ? m.group() : String.valueOf(value);
            m.appendReplacement(sb, Matcher.quoteReplacement(text));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /**
     * The map's keys are whole placeholders, such as "${day}": each one found in text becomes its
     * value.
     */
    public static String parse$(String text, Map<?, ?> map) {
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            text = text.replace(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
        }
        return text;
    }

    /**
     * A map from alternating keys and values: {k1, v1, k2, v2}.
     */
    public static Map<String, Object> createMap(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            map.put(String.valueOf(keysAndValues[i]), keysAndValues[i + 1]);
        }
        return map;
    }

    /**
     * prefix, then each item's text from callBack with separator between them, then suffix.
     */
    public static <T> String join(String prefix, String suffix, String separator, List<T> list, JoinCallBack<T> callBack) {
        List<String> texts = new ArrayList<>();
        for (T item : list) {
            texts.add(callBack.call(item));
        }
        return prefix + String.join(separator, texts) + suffix;
    }

    /**
     * A null array (a statement without SQL logs its null parameters) gives prefix + suffix.
     */
    public static String joinArray(String prefix, String suffix, String separator, Object[] values) {
        StringBuilder sb = new StringBuilder(prefix);
        for (int i = 0; values != null && i < values.length; i++) {
            if (i > 0) {
                sb.append(separator);
            }
            sb.append(values[i]);
        }
        return sb.append(suffix).toString();
    }

    public static boolean listIsNull(List<?> list) {
        return list == null || list.isEmpty();
    }

    public static boolean listNotNull(List<?> list) {
        return !listIsNull(list);
    }

    public static boolean mapNotNull(Map<?, ?> map) {
        return map != null && !map.isEmpty();
    }

    /**
     * The value under key as a string; "" when the map or the value is null.
     */
    public static String mapValueString(Map<?, ?> map, Object key) {
        Object value = map == null ? null : map.get(key);
        return value == null ? "" : String.valueOf(value);
    }

    /**
     * The value under key as a string; defaultValue when it is absent or blank.
     */
    public static String mapValueString(Map<?, ?> map, Object key, String defaultValue) {
        String value = mapValueString(map, key);
        return isNull(value) ? defaultValue : value;
    }
}
