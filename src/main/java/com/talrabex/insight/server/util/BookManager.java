package com.talrabex.insight.server.util;

/**
 * Finds where the full text of a book can be read.
 */
public class BookManager {

    /** Marker after which a book URL carries the thumbnail part, not part of the book's address. */
    public static final String THUMBNAIL_MARKER = "$$lunaThumbnail";

    /**
     * The URL of a book's full text: for a book on the Internet Archive its OCR text file
     * (https://archive.org/download/&lt;id&gt;/&lt;id&gt;_djvu.txt); for any other book the book
     * file itself (e.g. its PDF), without a page fragment or thumbnail part. Null for a null URL
     * or an archive URL that names no book.
     */
    public static String constructBookTextURL(String url) {
        if (url == null) {
            return null;
        }
        String bookUrl = url.trim();
        int marker = bookUrl.indexOf(THUMBNAIL_MARKER);
        if (marker >= 0) {
            bookUrl = bookUrl.substring(0, marker);
        }
        if (ArchiveBookManager.isArchiveMedia(bookUrl)) {
            String id = ArchiveBookManager.getIdentifier(bookUrl);
            if (id == null) {
                return null;
            }
            String scheme = bookUrl.regionMatches(true, 0, "http:", 0, 5) ? "http" : "https";
            return scheme + "://" + ArchiveBookManager.ARCHIVE_HOST + "/download/" + id + "/" + id + "_djvu.txt";
        }
        int hash = bookUrl.indexOf('#');
        return hash >= 0 ? bookUrl.substring(0, hash) : bookUrl;
    }
}
