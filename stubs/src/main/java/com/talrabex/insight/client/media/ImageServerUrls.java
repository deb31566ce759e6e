package com.talrabex.insight.client.media;

/**
 * Part of the stand-in for the legacy Insight client library's image-server URL builders
 * (Jp2URL, SidURL): sets the region parameters on an image URL.
 */
class ImageServerUrls {

    /**
     * Returns the URL with the parameters level, x, y, width and height set; parameters of those
     * names already in the URL are replaced, others are kept.
     */
    static String withRegion(String url, int level, int x, int y, int width, int height) {
        if (url == null) {
            return null;
        }
        String base = url;
        String fragment = "";
        int hash = base.indexOf('#');
        if (hash >= 0) {
            fragment = base.substring(hash);
            base = base.substring(0, hash);
        }
        StringBuilder sb = new StringBuilder();
        int q = base.indexOf('?');
        if (q >= 0) {
            sb.append(base, 0, q);
            String sep = "?";
            for (String p : base.substring(q + 1).split("&")) {
                String name = p.indexOf('=') >= 0 ? p.substring(0, p.indexOf('=')) : p;
                if (p.length() == 0 || name.equals("level") || name.equals("x") || name.equals("y")
                        || name.equals("width") || name.equals("height")) {
                    continue;
                }
                sb.append(sep).append(p);
                sep = "&";
            }
            sb.append(sep);
        } else {
            sb.append(base).append('?');
        }
        sb.append("level=").append(level).append("&x=").append(x).append("&y=").append(y)
                .append("&width=").append(width).append("&height=").append(height);
        return sb.append(fragment).toString();
    }
}
