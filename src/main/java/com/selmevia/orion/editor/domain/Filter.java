/*
 * Holds a named search filter with its index query criteria, plus the names and criteria of
 * built-in system filters.
 */
package com.selmevia.orion.editor.domain;

public class Filter
{
    private String name;   // Publicly searcheable, etc
    private String criteria;        // criteria expressed in the index
    private String description;

    private static String SYSTEM_FILTER_ORPHAN_RECORD = "Orphan Record";
    /**
     * Matches Record documents with no mediaId value; -field:[* TO *] excludes documents where the
     * field exists.
     */
    private static String SYSTEM_FILTER_ORPHAN_RECORD_CRITERIA = "(ln_TYPE:Record AND -mediaId:[* TO *]) ";

    private static String SYSTEM_FILTER_ORPHAN_MEDIA = "Orphan Media";
    private static String SYSTEM_FILTER_ORPHAN_MEDIA_CRITERIA = "(ln_TYPE:Media AND -ln_ID:[* TO *])";

    // builtin system  defaults
    public static final String FILTER_MY_UPLOADS = "myuploads";
    public static final String FILTER_MY_ITEMS = "myitems";

}
