/*
 * Mutable settings of one field, keyed by the id fixed at construction; toField copies only id,
 * name, display name, order and type into a new Field.
 */
package com.talrabex.insight.server;

/**
 * Stand-in for the legacy Insight server library's field mapping: how one field of a field
 * standard is named, shown, typed, searched and sorted.
 */
public class FieldMapping {

    protected int fieldID;
    protected String fieldName;
    protected String displayName;
    protected int fieldType;
    protected int displayOrder;
    protected boolean dataFieldSearchable = true;
    protected boolean sortable;
    protected boolean date;

    public FieldMapping(int fieldID) {
        this.fieldID = fieldID;
    }

    public int getFieldID() { return fieldID; }
    public String getFieldName() { return fieldName; }
    public void setFieldName(String fieldName) { this.fieldName = fieldName; }
    public String getDisplayName() { return displayName; }
    public void setDisplayName(String displayName) { this.displayName = displayName; }
    public int getFieldType() { return fieldType; }
    public void setFieldType(int fieldType) { this.fieldType = fieldType; }
    public int getDisplayOrder() { return displayOrder; }
    public void setDisplayOrder(int displayOrder) { this.displayOrder = displayOrder; }
    public boolean isDataFieldSearchable() { return dataFieldSearchable; }
    public void setDataFieldSearchable(boolean b) { this.dataFieldSearchable = b; }
    public boolean isSortable() { return sortable; }
    public void setSortable(boolean sortable) { this.sortable = sortable; }
    public boolean isDate() { return date; }
    public void setDate(boolean date) { this.date = date; }

    /** The Field this mapping describes. */
    public Field toField() {
        return new Field(fieldID, fieldName, displayName, displayOrder, fieldType);
    }

    public String toString() {
        return "FieldMapping[" + fieldID + ", " + fieldName + "]";
    }
}
