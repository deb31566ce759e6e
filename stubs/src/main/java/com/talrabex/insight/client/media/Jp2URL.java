package com.talrabex.insight.client.media;

/**
 * Stand-in for the legacy Insight client library's JPEG 2000 image-server URL builder: the URL of
 * a region of a .jp2 file at a resolution level, for an image server that takes the level, the
 * region's corner and its size as query parameters.
 */
public class Jp2URL {

    public static String generateJp2URL(String url, int level, int x, int y, int width, int height) {
        return ImageServerUrls.withRegion(url, level, x, y, width, height);
    }
}
