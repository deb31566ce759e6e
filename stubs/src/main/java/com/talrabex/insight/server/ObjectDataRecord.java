package com.talrabex.insight.server;

import java.util.Vector;

/**
 * Stand-in for the legacy Insight server library's full object record: an object's values,
 * gathered by field group.
 */
public class ObjectDataRecord {

    protected int objectID;
    protected Vector<FieldValueGroup> groupedFieldValues = new Vector<FieldValueGroup>();

    public ObjectDataRecord(int objectID) {
        this.objectID = objectID;
    }

    public Vector getGroupedFieldValues() { return groupedFieldValues; }
}
