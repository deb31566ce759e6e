package com.talrabex.insight.server.util;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Helpers for books held on the Internet Archive (archive.org), which the book reader opens at a
 * page given in the URL: ".../page/n&lt;page&gt;" in the path, or "#page/n&lt;page&gt;" in the fragment.
 */
public class ArchiveBookManager {

    public static final String ARCHIVE_HOST = "archive.org";

    /** True when the URL is that of a book on the Internet Archive (archive.org or a sub-domain). */
    public static boolean isArchiveMedia(String url) {
        String host = host(url);
        return host != null && (host.equals(ARCHIVE_HOST) || host.endsWith("." + ARCHIVE_HOST));
    }

    /**
     * Returns the book URL opened at the given page number: a page already named in the path or the
     * fragment is replaced, and anything after it (e.g. "/mode/2up") is kept; otherwise
     * "#page/n&lt;page&gt;" is added. E.g. https://archive.org/stream/abc#page/n3/mode/2up with page 7
     * gives https://archive.org/stream/abc#page/n7/mode/2up.
     */
    public static String setPageInUrl(String url, int page) {
        if (url == null) {
            return null;
        }
        int hash = url.indexOf('#');
        String base = hash >= 0 ? url.substring(0, hash) : url;
        String fragment = hash >= 0 ? url.substring(hash + 1) : null;
        String pageToken = "n" + page;

        if (fragment != null && fragment.startsWith("page/")) {
            return base + "#" + replacePage(fragment, "page/", pageToken);
        }
        int query = base.indexOf('?');
        String path = query >= 0 ? base.substring(0, query) : base;
        String rest = query >= 0 ? base.substring(query) : "";
        if (path.contains("/page/")) {
            return replacePage(path, "/page/", pageToken) + rest + (fragment != null ? "#" + fragment : "");
        }
        return base + "#page/" + pageToken;
    }

    /** Replaces the segment that follows marker in text with pageToken. */
    private static String replacePage(String text, String marker, String pageToken) {
        int start = text.lastIndexOf(marker) + marker.length();
        int end = text.indexOf('/', start);
        return text.substring(0, start) + pageToken + (end >= 0 ? text.substring(end) : "");
    }

    /**
     * The Internet Archive identifier of a book URL: the path segment after details, stream,
     * download or embed; null when there is none.
     */
    public static String getIdentifier(String url) {
        if (!isArchiveMedia(url)) {
            return null;
        }
        String path;
        try {
            path = new URI(url.trim()).getPath();
        } catch (URISyntaxException e) {
            return null;
        }
        if (path == null) {
            return null;
        }
        String[] parts = path.split("/");
        for (int i = 0; i < parts.length - 1; i++) {
            if (parts[i].equals("details") || parts[i].equals("stream") || parts[i].equals("download")
                    || parts[i].equals("embed")) {
                return parts[i + 1].length() > 0 ? parts[i + 1] : null;
            }
        }
        return null;
    }

    private static String host(String url) {
        if (url == null) {
            return null;
        }
        try {
            String host = new URI(url.trim()).getHost();
            return host == null ? null : host.toLowerCase();
        } catch (URISyntaxException e) {
            return null;
        }
    }
}
