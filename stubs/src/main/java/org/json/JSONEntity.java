/*
 * Stand-in for the forked org.json library the code was written against (not served by any registry):
 * a JSON value that renders itself as JSON text. JSONObject, JSONArray and JSONStringLiteral implement it.
 */
package org.json;

public interface JSONEntity {
    String toString();
}
