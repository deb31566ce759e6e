package com.selmevia.insight.web.servlet.view.powerpoint.metadata;

import java.util.ArrayList;
import java.util.List;

/**
 * The metadata of one exported item: a title, subtitles, and field names with their values
 * (names and values kept at the same index).
 */
public class MetadataUnit {

    private String title;
    private List<String> subtitles = new ArrayList<String>();
    private List<String> fieldNames = new ArrayList<String>();
    private List<String> fieldValues = new ArrayList<String>();

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public List<String> getSubtitles() {
        return subtitles;
    }

    public void addSubtitle(String subtitle) {
        subtitles.add(subtitle);
    }

    public void addFieldNameValue(String name, String value) {
        fieldNames.add(name);
        fieldValues.add(value);
    }

    public List<String> getFeildNames() {
        return fieldNames;
    }

    /**
     * @return { name, value } of the field at index i
     */
    public String[] getFieldNameValue(int i) {
        return new String[] { fieldNames.get(i), fieldValues.get(i) };
    }
}
