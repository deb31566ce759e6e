/* Stand-in for the forked org.json library: reads one JSON value (object, array, string, number, literal) from text. */
package org.json;

/**
 * Reads one value by moving pos through the text.
 */
public class JSONTokener {
    private final String source;
    private int pos;

    public JSONTokener(String source) {
        this.source = source == null ? "" : source;
    }

    private char nextClean() {
        while (pos < source.length() && Character.isWhitespace(source.charAt(pos))) {
            pos++;
        }
        return pos < source.length() ? source.charAt(pos++) : 0;
    }

    private JSONException error(String message) {
        return new JSONException(message + " at " + pos);
    }

    public Object nextValue() {
        char c = nextClean();
        switch (c) {
            case '"':
            case '\'':
                return nextString(c);
            case '{':
                return nextObject();
            case '[':
                return nextArray();
            case 0:
                throw error("Unexpected end of text");
            default:
                pos--;
                return nextLiteral();
        }
    }

    private JSONObject nextObject() {
        JSONObject object = new JSONObject();
        if (nextClean() == '}') {
            return object;
        }
        pos--;
        while (true) {
            Object key = nextValue();
            if (nextClean() != ':') {
                throw error("Expected a ':' after a key");
            }
            object.put(key.toString(), nextValue());
            char c = nextClean();
            if (c == '}') {
                return object;
            }
            // A trailing comma before '}' or ']' ends in Missing value here; the public org.json
            // accepts it.
            if (c != ',') {
                throw error("Expected a ',' or '}'");
            }
        }
    }

    private JSONArray nextArray() {
        JSONArray array = new JSONArray();
        if (nextClean() == ']') {
            return array;
        }
        pos--;
        while (true) {
            array.put(nextValue());
            char c = nextClean();
            if (c == ']') {
                return array;
            }
            if (c != ',') {
                throw error("Expected a ',' or ']'");
            }
        }
    }

    private String nextString(char quote) {
        StringBuilder sb = new StringBuilder();
        while (true) {
            if (pos >= source.length()) {
                throw error("Unterminated string");
            }
            char c = source.charAt(pos++);
            if (c == quote) {
                return sb.toString();
            }
            // Unknown escapes give the character itself and raw line breaks pass; the public
            // org.json throws on both.
            if (c == '\\') {
                char e = source.charAt(pos++);
                switch (e) {
                    case 'b': sb.append('\b'); break;
                    case 'f': sb.append('\f'); break;
                    case 'n': sb.append('\n'); break;
                    case 'r': sb.append('\r'); break;
                    case 't': sb.append('\t'); break;
                    case 'u':
                        sb.append((char) Integer.parseInt(source.substring(pos, pos + 4), 16));
                        pos += 4;
                        break;
                    default: sb.append(e);
                }
            } else {
                sb.append(c);
            }
        }
    }

    /**
     * Bare text that is no literal or number throws here; the public org.json returns it as a
     * string.
     */
    private Object nextLiteral() {
        int start = pos;
        while (pos < source.length() && ",:]}/\\\"[{;=#".indexOf(source.charAt(pos)) < 0
                && !Character.isWhitespace(source.charAt(pos))) {
            pos++;
        }
        String text = source.substring(start, pos);
        if (text.isEmpty()) {
            throw error("Missing value");
        }
        if (text.equals("true")) {
            return Boolean.TRUE;
        }
        if (text.equals("false")) {
            return Boolean.FALSE;
        }
        if (text.equals("null")) {
            return JSONObject.NULL;
        }
        try {
            if (text.contains(".") || text.contains("e") || text.contains("E")) {
                return Double.valueOf(text);
            }
            long value = Long.parseLong(text);
            return value == (int) value ? (Object) (int) value : (Object) value;
        } catch (NumberFormatException e) {
            throw error("Not a JSON value: " + text);
        }
    }
}
