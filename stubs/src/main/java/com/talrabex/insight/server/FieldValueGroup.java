package com.talrabex.insight.server;

import java.util.Vector;

/**
 * Stand-in for the legacy Insight server library's field value group: the values of the fields
 * that form one field group of a record.
 */
public class FieldValueGroup {

    protected String groupName;
    protected Vector<FieldValue> fieldValues = new Vector<FieldValue>();

    public FieldValueGroup(String groupName) {
        this.groupName = groupName;
    }

    public String getGroupName() { return groupName; }
    public Vector<FieldValue> getFieldValues() { return fieldValues; }
}
