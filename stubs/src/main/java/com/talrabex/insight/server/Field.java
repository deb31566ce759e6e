package com.talrabex.insight.server;

/**
 * Stand-in for the legacy Insight server library's field definition: one field of a field
 * standard (id, name, display name and order, type), as the server reports it.
 */
public class Field {

    protected int fieldID;
    protected String fieldName;
    protected String fieldDisplayName;
    protected int fieldDisplayOrder;
    protected int fieldType;

    public Field(int fieldID, String fieldName, String fieldDisplayName, int fieldDisplayOrder, int fieldType) {
        this.fieldID = fieldID;
        this.fieldName = fieldName;
        this.fieldDisplayName = fieldDisplayName;
        this.fieldDisplayOrder = fieldDisplayOrder;
        this.fieldType = fieldType;
    }

    public int getFieldID() { return fieldID; }
    public String getFieldName() { return fieldName; }
    public String getFieldDisplayName() { return fieldDisplayName; }
    public int getFieldDisplayOrder() { return fieldDisplayOrder; }
    public int getFieldType() { return fieldType; }

    public String toString() {
        return "Field[" + fieldID + ", " + fieldName + "]";
    }
}
