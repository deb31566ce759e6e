/*
 * Plain data holder that links a source field, named within a source standard, to a destination
 * field within a destination standard, with no checks on what is set. The source standard id is
 * kept as a String while the destination standard id is an int.
 */
package com.selmevia.insight.core.domain;

public class MediaFieldRelation {
  protected String sourceStandardId;
  protected String sourceFieldName;
  protected int destStandardId;
  protected String destFieldName;

  public void getFieldRelation() {

  }

  public String getSourceStandardId() {
    return sourceStandardId;
  }

  public void setSourceStandardId(String srcStandardId) {
    this.sourceStandardId = srcStandardId;
  }

  public String getSourceFieldName() {
    return sourceFieldName;
  }

  public void setSourceFieldName(String srcFieldName) {
    this.sourceFieldName = srcFieldName;
  }

  public int getDestStandardId() {
    return destStandardId;
  }

  public void setDestStandardId(int dstStandardId) {
    this.destStandardId = dstStandardId;
  }

  public String getDestFieldName() {
    return destFieldName;
  }

  public void setDestFieldName(String dstFieldName) {
    this.destFieldName = dstFieldName;
  }
  
	public String toString(){
		// Values appear in source-then-destination order, separated by colons.
		return "Field Relation[" + sourceStandardId + ":" + sourceFieldName + ":" + destStandardId + ":" + destFieldName + "]: ";
	}
  
}
