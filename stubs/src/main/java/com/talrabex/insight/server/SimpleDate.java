package com.talrabex.insight.server;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Stand-in for the legacy Insight server library's date value. It holds a point in time and
 * gives it as milliseconds (getAsLong), as a sortable text "yyyy-MM-dd HH:mm:ss" (get, toString,
 * read back by the String constructor) and as a full human-readable text (getFull).
 */
public class SimpleDate {

    public static final String PATTERN = "yyyy-MM-dd HH:mm:ss";
    public static final String FULL_PATTERN = "EEEE, MMMM d, yyyy h:mm:ss a z";

    protected long timeInMillis;

    /** Now. */
    public SimpleDate() {
        this(System.currentTimeMillis());
    }

    public SimpleDate(long timeInMillis) {
        this.timeInMillis = timeInMillis;
    }

    public SimpleDate(Date date) {
        this(date.getTime());
    }

    /**
     * Reads the text form ("yyyy-MM-dd HH:mm:ss", with or without a time, an ISO 'T' separator
     * and trailing 'Z' for UTC), or a number of milliseconds.
     */
    public SimpleDate(String text) {
        this.timeInMillis = parse(text);
    }

    protected static long parse(String text) {
        if (text == null) {
            throw new IllegalArgumentException("No date given");
        }
        String t = text.trim();
        if (t.matches("-?\\d{9,}")) {
            return Long.parseLong(t);
        }
        boolean utc = t.endsWith("Z");
        if (utc) {
            t = t.substring(0, t.length() - 1);
        }
        t = t.replace('T', ' ');
        String[] patterns = {PATTERN + ".SSS", PATTERN, "yyyy-MM-dd HH:mm", "yyyy-MM-dd"};
        for (String p : patterns) {
            SimpleDateFormat f = new SimpleDateFormat(p, Locale.US);
            f.setLenient(false);
            if (utc) {
                f.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
            }
            try {
                Date d = f.parse(t);
                if (f.format(d).length() == t.length()) {
                    return d.getTime();
                }
            } catch (ParseException e) {
                // next pattern
            }
        }
        throw new IllegalArgumentException("Not a date: " + text);
    }

    public void setTimeInMillis(long timeInMillis) {
        this.timeInMillis = timeInMillis;
    }

    public long getAsLong() {
        return timeInMillis;
    }

    public Date getDate() {
        return new Date(timeInMillis);
    }

    /** The sortable text form. */
    public String get() {
        return new SimpleDateFormat(PATTERN, Locale.US).format(getDate());
    }

    /** The full human-readable form, e.g. "Thursday, December 17, 2026 3:41:07 AM UTC". */
    public String getFull() {
        return new SimpleDateFormat(FULL_PATTERN, Locale.US).format(getDate());
    }

    public String toString() {
        return get();
    }
}
