package com.talrabex.insight.server;

/**
 * Stand-in for the legacy Insight server library's media information entry (a name and a value
 * describing a media file, e.g. its width).
 */
public class MediaField {

    protected String name;
    protected String value;

    public MediaField(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() { return name; }
    public String getValue() { return value; }
}
