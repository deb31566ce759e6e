package com.talrabex.insight.client.media;

/**
 * Stand-in for the legacy Insight client library's MrSID image-server URL builder: the URL of a
 * region of a .sid file at a resolution level, for an image server that takes the level, the
 * region's corner and its size as query parameters.
 */
public class SidURL {

    public static String generateSidURL(String url, int level, int x, int y, int width, int height) {
        return ImageServerUrls.withRegion(url, level, x, y, width, height);
    }
}
