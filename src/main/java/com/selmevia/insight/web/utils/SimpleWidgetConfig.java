/*
 * Reads the simple-widget request parameters once into an immutable object, replacing each missing
 * or out-of-range value with a fixed default. The colors feed bodyCssRules, which emits the page's
 * body, text and link CSS, while the getters expose layout settings and a base URL rebuilt from
 * the forwarded request attributes.
 */
package com.selmevia.insight.web.utils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

/** Normalizes all simple-widget request parameters in one place. */
public final class SimpleWidgetConfig {
    private static final String DEFAULT_BACKGROUND = "#fff";
    private static final String DEFAULT_TEXT = "#000";
    private static final String DEFAULT_ORIENTATION = "inline-contained";
    /**
     * -1 is both the default and the lowest accepted width.
     */
    private static final int DEFAULT_FORCE_WIDTH = -1;
    private static final int MAX_FORCE_WIDTH = 4096;
    private static final Set<String> ORIENTATIONS = new HashSet<String>(Arrays.asList("stacked", "inline", "inline-contained"));

    private final String background;
    private final String text;
    private final String link;
    private final String orientation;
    private final int forceWidth;
    private final int hideByLine;
    private final String baseUrl;

    private SimpleWidgetConfig(String background, String text, String link, String orientation,
            int forceWidth, int hideByLine, String baseUrl) {
        this.background = background;
        this.text = text;
        this.link = link;
        this.orientation = orientation;
        this.forceWidth = forceWidth;
        this.hideByLine = hideByLine;
        this.baseUrl = baseUrl;
    }

    public static SimpleWidgetConfig from(HttpServletRequest req) {
        // If the request was not forwarded, both attributes are null and String.valueOf turns each
        // into the text "null".
        String requestUri = String.valueOf(req.getAttribute("javax.servlet.forward.request_uri"));
        String queryString = String.valueOf(req.getAttribute("javax.servlet.forward.query_string"));
        return new SimpleWidgetConfig(
            HexColor.normalize(req.getParameter("bgcolor"), DEFAULT_BACKGROUND),
            HexColor.normalize(req.getParameter("txcolor"), DEFAULT_TEXT),
            HexColor.normalize(req.getParameter("acolor"), ""),
            orientation(req.getParameter("orient")),
            forceWidth(req.getParameter("forceWidth")),
            hideByLine(req.getParameter("hideByLine")),
            requestUri + "?" + queryString);
    }

    public String bodyCssRules() {
        StringBuilder css = new StringBuilder()
            .append("body {background:").append(background).append(";}\n")
            .append("div, cite, p {color:").append(text).append(";}");
        if (link.length() > 0) {
            css.append("\na, a span {color:").append(link).append(";}");
        }
        return css.toString();
    }

    public String getOrientation() { return orientation; }
    public int getForceWidth() { return forceWidth; }
    public int getHideByLine() { return hideByLine; }
    public String getBaseUrl() { return baseUrl; }

    /**
     * Matching is exact and case-sensitive; null or any unlisted value becomes "inline-contained".
     */
    private static String orientation(String candidate) {
        return ORIENTATIONS.contains(candidate) ? candidate : DEFAULT_ORIENTATION;
    }

    /**
     * Values from -1 to 4096 are kept; "5000", "-2", non-numeric text and a missing parameter all
     * fall back to -1 because the parse exception is caught.
     */
    private static int forceWidth(String candidate) {
        try {
            int width = Integer.parseInt(candidate);
            return (width >= DEFAULT_FORCE_WIDTH && width <= MAX_FORCE_WIDTH) ? width : DEFAULT_FORCE_WIDTH;
        } catch (RuntimeException ignored) {
            return DEFAULT_FORCE_WIDTH;
        }
    }

    /**
     * Collapses to a flag: "0" gives 0, any other integer such as "7" gives 1, and a missing or
     * non-numeric value gives 0.
     */
    private static int hideByLine(String candidate) {
        try {
            return Integer.parseInt(candidate) == 0 ? 0 : 1;
        } catch (RuntimeException ignored) {
            return 0;
        }
    }
}
