/* Stand-in for the forked org.json library: an ordered JSON array. */
package org.json;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Every value given to the constructors or put goes through JSONObject.wrap, so a null is stored
 * as JSONObject.NULL; the public org.json put(Object) stores the value as given, null included.
 */
public class JSONArray implements JSONEntity {
    private final List<Object> list = new ArrayList<>();

    public JSONArray() {
    }

    public JSONArray(Collection<?> values) {
        if (values != null) {
            for (Object value : values) {
                list.add(JSONObject.wrap(value));
            }
        }
    }

    public JSONArray(String source) {
        Object value = new JSONTokener(source).nextValue();
        if (!(value instanceof JSONArray)) {
            throw new JSONException("A JSONArray text must start with '['");
        }
        list.addAll(((JSONArray) value).list);
    }

    public JSONArray put(Object value) {
        list.add(JSONObject.wrap(value));
        return this;
    }

    public int length() {
        return list.size();
    }

    public Object get(int index) {
        if (index < 0 || index >= list.size()) {
            throw new JSONException("JSONArray[" + index + "] not found.");
        }
        return list.get(index);
    }

    public String getString(int index) {
        Object value = get(index);
        if (value instanceof String) {
            return (String) value;
        }
        throw new JSONException("JSONArray[" + index + "] not a string.");
    }

    public JSONObject getJSONObject(int index) {
        Object value = get(index);
        if (value instanceof JSONObject) {
            return (JSONObject) value;
        }
        throw new JSONException("JSONArray[" + index + "] is not a JSONObject.");
    }

    public JSONArray getJSONArray(int index) {
        Object value = get(index);
        if (value instanceof JSONArray) {
            return (JSONArray) value;
        }
        throw new JSONException("JSONArray[" + index + "] is not a JSONArray.");
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("[");
        for (Object value : list) {
            if (sb.length() > 1) {
                sb.append(',');
            }
            sb.append(JSONObject.valueToString(value));
        }
        return sb.append(']').toString();
    }
}
