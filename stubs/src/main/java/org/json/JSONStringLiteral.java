/* Stand-in for the forked org.json library: a JSON string value standing on its own. */
package org.json;

public class JSONStringLiteral implements JSONEntity {
    private final String value;

    public JSONStringLiteral(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return JSONObject.quote(value);
    }
}
