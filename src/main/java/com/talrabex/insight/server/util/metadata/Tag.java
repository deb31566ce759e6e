package com.talrabex.insight.server.util.metadata;

/**
 * One metadata tag of an image file: its key (e.g. Exif.Image.Model or
 * Iptc.Application2.Caption), its tag name (the last part of the key), its type as exiv2 names it
 * (e.g. Ascii, String, Short) and its value.
 */
public class Tag {

    protected String key = null;
    protected String tagName = null;
    protected String type = null;
    protected String value = null;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getTagName() {
        return tagName;
    }

    public void setTagName(String tagName) {
        this.tagName = tagName;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String toString() {
        return key + " " + type + " " + value;
    }
}
