package com.talrabex.insight.server;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Stand-in for the legacy Insight server library's URL helper.
 */
public class InsightUtilities {

    /** Returns the URL of the text (spaces encoded), or null when it is not a valid URL. */
    public static URL getUrl(String url) {
        if (url == null) {
            return null;
        }
        try {
            return new URL(url.trim().replace(" ", "%20"));
        } catch (MalformedURLException e) {
            Debug.debugOut("InsightUtilities: not a URL: " + url, 1);
            return null;
        }
    }
}
