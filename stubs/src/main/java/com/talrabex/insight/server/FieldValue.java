package com.talrabex.insight.server;

/**
 * Stand-in for the legacy Insight server library's field value: one value of a record, with the
 * field it belongs to. A value that stands for a whole field group has isFieldGroupName set, the
 * group's name as displayName and no field.
 */
public class FieldValue {

    public String displayName;
    public boolean isFieldGroupName;

    protected Field field;
    protected FieldMapping fieldMapping;
    protected String value;

    public FieldValue(FieldMapping fieldMapping, String value) {
        this.fieldMapping = fieldMapping;
        this.field = fieldMapping == null ? null : fieldMapping.toField();
        this.displayName = fieldMapping == null ? null : fieldMapping.getDisplayName();
        this.value = value;
    }

    /** A value standing for a field group. */
    public FieldValue(String groupName, String value) {
        this.displayName = groupName;
        this.isFieldGroupName = true;
        this.value = value;
    }

    public Field getField() { return field; }
    public FieldMapping getFieldMapping() { return fieldMapping; }
    public String getValue() { return value; }

    public String toString() {
        return displayName + "=" + value;
    }
}
