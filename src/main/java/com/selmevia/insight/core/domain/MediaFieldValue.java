/*
 * Wraps one field's value, either a single object or a list, together with its field and a
 * metadata flag, and orders values for display. Every constructor fills valueList from the value
 * so callers can read values as a list; compareTo and the sort getters take their ordering data
 * from the attached field.
 */
package com.selmevia.insight.core.domain;

import java.util.ArrayList;
import java.util.List;

public class MediaFieldValue implements Comparable<MediaFieldValue> {
  protected Object value;
  protected MediaField field;
  protected boolean isMetaData;

  // If a field has multiple values then I'm storing all values it in a list
  protected List<Object> valueList = null;

  public MediaFieldValue(MediaField field, Object value) {
    this.setField(field);
    this.setValue(value);

    // Creating a value list so if a field has multiple values I can add it to
    // the list to be accessed later.
    valueList = new ArrayList<Object>();

    // A List is copied into valueList element by element while value keeps the list itself;
    // anything else, null included, becomes one entry, so new MediaFieldValue() holds a list with
    // one null.
    if (value instanceof List) {
      valueList.addAll((List) value);
    } else {
      valueList.add(value);
    }
  }

  public MediaFieldValue(Object value) {
    this(null, value);
  }

  public MediaFieldValue() {
    this(null);
  }

  public MediaField getField() {
    return field;
  }

  public void setField(MediaField field) {
    this.field = field;
  }

  public Object getValue() {
    return value;
  }

  public void setValue(Object value) {
    this.value = value;
  }

  public boolean isMetaData() {
    return isMetaData;
  }

  public void setMetaData(boolean isMetaData) {
    this.isMetaData = isMetaData;
  }

  /**
   * Sorts by ascending display order, e.g. this at 3 against obj at 2 gives 1; at equal order a
   * metadata value comes before a non-metadata one, and two of the same kind give 0.
   */
  public int compareTo(MediaFieldValue obj) {
    if (obj instanceof MediaFieldValue) {

      int order = obj.getField().getDisplayOrder();

      if (order == this.getField().getDisplayOrder()) {

        boolean isMetaData = obj.isMetaData();

        if (!isMetaData) {
          if (this.isMetaData)
            return -1;
        } else if (isMetaData && !this.isMetaData) {
          return 1;
        }

      } else {
        if (order < this.getField().getDisplayOrder()) {
          return 1;
        } else if (order > this.getField().getDisplayOrder()) {
          return -1;
        }
      }
    }

    return 0;
  }

  public int getPreviewFieldSort() {
    // With no field attached the sort key falls back to 0.
    int previewFieldSort = 0;
    if (field != null) {
      previewFieldSort = field.getPreviewFieldSort();
    }
    return previewFieldSort;
  }

  public int getSummaryDescriptionFieldSort() {
    int summaryDescriptionSort = 0;
    if (field != null) {
      summaryDescriptionSort = field.getSummaryDescriptionFieldSort();
    }

    return summaryDescriptionSort;
  }

  public List<Object> getValueList() {
    return valueList;
  }

  public void addToValueList(Object v) {
    valueList.add(v);
  }
}
