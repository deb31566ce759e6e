/* Stand-in for the forked org.json library: the error thrown on malformed JSON text or a missing key. */
package org.json;

public class JSONException extends RuntimeException {
    public JSONException(String message) {
        super(message);
    }
}
