/*
 * Thin layer over Gson. parse() returns a tree of Map, List, String, Number, Boolean and null. The
 * readers return null or a fallback when a node is missing or of another type, so chained calls
 * such as get(get(x, "a"), "b") do not throw on partial answers. GSON is also used by Settings to
 * bind fields directly.
 */
package dev.welrazo.nebula.core;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;

import java.util.List;
import java.util.Map;

/** JSON как дерево Map, List, String, Number, Boolean и null; читалки терпят null и чужой тип. */
public final class Json {

    /**
     * With LONG_OR_DOUBLE, whole numbers parse as Long, so str() gives "5" rather than "5.0".
     * Pretty printing applies to every file this class writes.
     */
    static final Gson GSON = new GsonBuilder()
            .setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE)
            .disableHtmlEscaping()
            .setPrettyPrinting()
            .create();

    private Json() {}

    public static Object parse(String text) {
        return GSON.fromJson(text, Object.class);
    }

    public static String write(Object value) {
        return GSON.toJson(value);
    }

    public static Object get(Object obj, String key) {
        return obj instanceof Map<?, ?> map ? map.get(key) : null;
    }

    public static String str(Object obj, String key) {
        Object value = get(obj, key);
        // Numbers and booleans are turned into text; maps and lists give null.
        return value instanceof String || value instanceof Number || value instanceof Boolean
                ? String.valueOf(value) : null;
    }

    public static String str(Object obj, String key, String fallback) {
        String value = str(obj, key);
        return value != null ? value : fallback;
    }

    public static double num(Object obj, String key, double fallback) {
        return get(obj, key) instanceof Number n ? n.doubleValue() : fallback;
    }

    public static boolean bool(Object obj, String key, boolean fallback) {
        return get(obj, key) instanceof Boolean b ? b : fallback;
    }

    @SuppressWarnings("unchecked")
    public static List<Object> arr(Object value) {
        // The casts are unchecked; any other value gives an empty immutable list, and obj()
        // likewise gives an empty map.
        return value instanceof List<?> list ? (List<Object>) list : List.of();
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> obj(Object value) {
        return value instanceof Map<?, ?> map ? (Map<String, Object>) map : Map.of();
    }
}
