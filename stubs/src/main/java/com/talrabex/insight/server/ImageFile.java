package com.talrabex.insight.server;

import java.awt.Dimension;

/**
 * Stand-in for the legacy Insight server library's image file descriptor: one file of a media at
 * one resolution level (URL, pixel size, format, media type), with the tables that translate the
 * format and media type codes. The codes are those the callers use: format 0 JPEG, 1 MrSID,
 * 13 JPEG 2000; media type 1 image, 2 audio, 3 and 4 video, 5 miscellaneous, 7 book.
 */
public class ImageFile {

    public static final int FORMAT_JPEG = 0;
    public static final int FORMAT_MRSID = 1;
    public static final int FORMAT_JPEG2000 = 13;

    public static final int MEDIA_IMAGE = 1;
    public static final int MEDIA_AUDIO = 2;
    public static final int MEDIA_VIDEO = 3;
    public static final int MEDIA_VIDEO_STREAM = 4;
    public static final int MEDIA_MISC = 5;
    public static final int MEDIA_BOOK = 7;

    public int resolution;
    protected Dimension imageSize;
    protected String url;
    protected int format;
    protected int mediaType;

    public ImageFile(Dimension imageSize, int resolution, String url, int format, int mediaType) {
        this.imageSize = imageSize;
        this.resolution = resolution;
        this.url = url;
        this.format = format;
        this.mediaType = mediaType;
    }

    public Dimension getImageSize() { return imageSize; }
    public int getResolution() { return resolution; }
    public String getUrl() { return url; }
    public int getFormat() { return format; }
    public int getMediaType() { return mediaType; }

    /** Name of a format code; "" for an unknown code. */
    public static String getFormatTypeToString(int format) {
        switch (format) {
            case FORMAT_JPEG: return "JPEG";
            case FORMAT_MRSID: return "MrSID";
            case FORMAT_JPEG2000: return "JPEG2000";
            default: return "";
        }
    }

    /**
     * Code of a format given by name, file extension or number (case ignored); -1 when unknown.
     */
    public static int getFormatTypeToInt(String format) {
        if (format == null) {
            return -1;
        }
        String f = format.trim().toLowerCase();
        if (f.startsWith(".")) {
            f = f.substring(1);
        }
        if (f.equals("jpeg") || f.equals("jpg")) return FORMAT_JPEG;
        if (f.equals("mrsid") || f.equals("sid")) return FORMAT_MRSID;
        if (f.equals("jpeg2000") || f.equals("jp2") || f.equals("jpx")) return FORMAT_JPEG2000;
        try {
            return Integer.parseInt(f);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** Name of a media type code, as the media domain parses it; "Misc" for an unknown code. */
    public static String getMediaTypeToString(int mediaType) {
        switch (mediaType) {
            case MEDIA_IMAGE: return "Image";
            case MEDIA_AUDIO: return "Audio";
            case MEDIA_VIDEO:
            case MEDIA_VIDEO_STREAM: return "Video";
            case MEDIA_BOOK: return "Book";
            default: return "Misc";
        }
    }

    /** Code of a media type name (case ignored) or number; 5 (miscellaneous) when unknown. */
    public static int getMediaTypeToInt(String mediaType) {
        if (mediaType == null) {
            return MEDIA_MISC;
        }
        String t = mediaType.trim().toLowerCase();
        if (t.equals("image")) return MEDIA_IMAGE;
        if (t.equals("audio")) return MEDIA_AUDIO;
        if (t.equals("video")) return MEDIA_VIDEO;
        if (t.equals("book")) return MEDIA_BOOK;
        if (t.equals("misc")) return MEDIA_MISC;
        try {
            return Integer.parseInt(t);
        } catch (NumberFormatException e) {
            return MEDIA_MISC;
        }
    }

    public String toString() {
        return "ImageFile[" + resolution + ", " + getFormatTypeToString(format) + ", " + url + "]";
    }
}
