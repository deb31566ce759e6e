package com.talrabex.insight.server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Stand-in for the legacy Insight server library's field standard: the named set of fields a
 * collection's records use, and the field groups made of them. Built from a standard file of the
 * local store (see InsightServerStore).
 */
public class FieldStandard {

    protected String name;
    protected List<FieldMapping> fieldMappings = new ArrayList<FieldMapping>();
    protected Map<String, List<String>> fieldGroups = new LinkedHashMap<String, List<String>>();

    public FieldStandard(String name) {
        this.name = name;
    }

    /** Builds a standard from its file: field.&lt;id&gt;.* entries and group.&lt;name&gt; lists. */
    public static FieldStandard fromProperties(String name, Properties p) {
        FieldStandard fs = new FieldStandard(name);
        for (String key : p.stringPropertyNames()) {
            if (key.startsWith("field.") && key.endsWith(".name")) {
                String id = key.substring("field.".length(), key.length() - ".name".length());
                int fieldId;
                try {
                    fieldId = Integer.parseInt(id);
                } catch (NumberFormatException e) {
                    continue;
                }
                String prefix = "field." + id + ".";
                FieldMapping fm = new FieldMapping(fieldId);
                fm.setFieldName(p.getProperty(key).trim());
                fm.setDisplayName(p.getProperty(prefix + "displayName", fm.getFieldName()));
                fm.setFieldType(InsightServerStore.getInt(p, prefix + "type", 0));
                fm.setDisplayOrder(InsightServerStore.getInt(p, prefix + "displayOrder", fieldId));
                fm.setDataFieldSearchable(InsightServerStore.getBoolean(p, prefix + "searchable", true));
                fm.setSortable(InsightServerStore.getBoolean(p, prefix + "sortable", false));
                fm.setDate(InsightServerStore.getBoolean(p, prefix + "date", false));
                fs.fieldMappings.add(fm);
            } else if (key.startsWith("group.")) {
                fs.fieldGroups.put(key.substring("group.".length()), InsightServerStore.list(p.getProperty(key)));
            }
        }
        Collections.sort(fs.fieldMappings, new Comparator<FieldMapping>() {
            public int compare(FieldMapping a, FieldMapping b) {
                int c = Integer.compare(a.getDisplayOrder(), b.getDisplayOrder());
                return c != 0 ? c : Integer.compare(a.getFieldID(), b.getFieldID());
            }
        });
        return fs;
    }

    /** The fields in display order. */
    public List<FieldMapping> getFieldMappings() {
        return fieldMappings;
    }

    /** Field groups by name, each with the names of its fields. */
    public Map<String, List<String>> getFieldGroups() {
        return fieldGroups;
    }

    public FieldMapping getFieldMapping(String fieldName) {
        for (FieldMapping fm : fieldMappings) {
            if (fm.getFieldName().equals(fieldName)) {
                return fm;
            }
        }
        return null;
    }
}
