package com.selmevia.insight.web.utils;

import java.util.regex.Pattern;

/**
 * Reads a css hex colour given as a request parameter ("fff", "#ffffff", "%23ffffff").
 */
public class HexColor {

    private static final Pattern HEX = Pattern.compile("[0-9a-fA-F]{3}|[0-9a-fA-F]{6}");

    /**
     * @return the colour as "#rgb" or "#rrggbb", or the fallback when the value is no hex colour
     */
    public static String normalize(String value, String fallback) {
        if (value == null) {
            return fallback;
        }
        String hex = value.trim();
        if (hex.startsWith("%23")) {
            hex = hex.substring(3);
        } else if (hex.startsWith("#")) {
            hex = hex.substring(1);
        }
        return HEX.matcher(hex).matches() ? "#" + hex.toLowerCase() : fallback;
    }
}
