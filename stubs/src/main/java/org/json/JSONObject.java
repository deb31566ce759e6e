/*
 * Stand-in for the forked org.json library: an ordered JSON object. Values are String, Number, Boolean,
 * JSONObject, JSONArray, other JSONEntity values, or NULL; maps and collections given to put are wrapped.
 */
package org.json;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Values pass through wrap on the way in and through valueToString and quote on the way out.
 */
public class JSONObject implements JSONEntity {
    /**
     * NULL.equals(null) is false here; in the public org.json it is true.
     */
    public static final Object NULL = new Object() {
        @Override
        public String toString() {
            return "null";
        }
    };

    /**
     * Keys keep insertion order; the public org.json uses a HashMap with no set order.
     */
    private final Map<String, Object> map = new LinkedHashMap<>();

    public JSONObject() {
    }

    public JSONObject(Map<?, ?> values) {
        if (values != null) {
            for (Map.Entry<?, ?> e : values.entrySet()) {
                if (e.getValue() != null) {
                    map.put(String.valueOf(e.getKey()), wrap(e.getValue()));
                }
            }
        }
    }

    public JSONObject(String source) {
        this(new JSONTokener(source));
    }

    public JSONObject(JSONTokener tokener) {
        Object value = tokener.nextValue();
        if (!(value instanceof JSONObject)) {
            throw new JSONException("A JSONObject text must begin with '{'");
        }
        map.putAll(((JSONObject) value).map);
    }

    static Object wrap(Object value) {
        if (value == null) {
            return NULL;
        }
        if (value instanceof Map) {
            return new JSONObject((Map<?, ?>) value);
        }
        if (value instanceof Collection) {
            return new JSONArray((Collection<?>) value);
        }
        if (value.getClass().isArray() && !value.getClass().getComponentType().isPrimitive()) {
            return new JSONArray(java.util.Arrays.asList((Object[]) value));
        }
        return value;
    }

    public JSONObject put(String key, Object value) {
        if (key == null) {
            throw new JSONException("Null key.");
        }
        if (value == null) {
            map.remove(key);
        } else {
            map.put(key, wrap(value));
        }
        return this;
    }

    public JSONObject put(String key, int value) {
        return put(key, (Object) value);
    }

    public JSONObject put(String key, long value) {
        return put(key, (Object) value);
    }

    public JSONObject put(String key, boolean value) {
        return put(key, (Object) value);
    }

    public boolean has(String key) {
        return map.containsKey(key);
    }

    public Object opt(String key) {
        return key == null ? null : map.get(key);
    }

    public Object get(String key) {
        Object value = opt(key);
        if (value == null) {
            throw new JSONException("JSONObject[" + quote(key) + "] not found.");
        }
        return value;
    }

    public String getString(String key) {
        Object value = get(key);
        if (value instanceof String) {
            return (String) value;
        }
        throw new JSONException("JSONObject[" + quote(key) + "] is not a string.");
    }

    public int getInt(String key) {
        Object value = get(key);
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        try {
            return Integer.parseInt(value.toString());
        } catch (NumberFormatException e) {
            throw new JSONException("JSONObject[" + quote(key) + "] is not an int.");
        }
    }

    public JSONObject getJSONObject(String key) {
        Object value = get(key);
        if (value instanceof JSONObject) {
            return (JSONObject) value;
        }
        throw new JSONException("JSONObject[" + quote(key) + "] is not a JSONObject.");
    }

    public JSONArray getJSONArray(String key) {
        Object value = get(key);
        if (value instanceof JSONArray) {
            return (JSONArray) value;
        }
        throw new JSONException("JSONObject[" + quote(key) + "] is not a JSONArray.");
    }

    public Iterator<String> keys() {
        return map.keySet().iterator();
    }

    public int length() {
        return map.size();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        for (Map.Entry<String, Object> e : map.entrySet()) {
            if (sb.length() > 1) {
                sb.append(',');
            }
            sb.append(quote(e.getKey())).append(':').append(valueToString(e.getValue()));
        }
        return sb.append('}').toString();
    }

    static String valueToString(Object value) {
        if (value == null || value == NULL) {
            return "null";
        }
        // Numbers print by their own toString, so a Double 1.0 gives 1.0; the public org.json
        // trims it to 1.
        if (value instanceof Number || value instanceof Boolean || value instanceof JSONEntity) {
            return value.toString();
        }
        return quote(value.toString());
    }

    public static String quote(String string) {
        if (string == null) {
            return "\"\"";
        }
        StringBuilder sb = new StringBuilder(string.length() + 2).append('"');
        for (char c : string.toCharArray()) {
            switch (c) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '/': sb.append("\\/"); break;
                case '\b': sb.append("\\b"); break;
                case '\f': sb.append("\\f"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default:
                    if (c < ' ') {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        return sb.append('"').toString();
    }
}
