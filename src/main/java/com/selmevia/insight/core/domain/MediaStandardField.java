/*
 * Bean describing one field of a standard: its id, name, display order and the id of the standard
 * it belongs to, with a no-argument constructor and a getter and setter for each.
 */
package com.selmevia.insight.core.domain;

public class MediaStandardField {
	protected int standardFieldId;
	protected String standardFieldName;
	protected int standardFieldDisplayOrder;
	protected int standardId;

  public MediaStandardField() {
  }
  
  public String toString(){
	  // Joins the four values with colons in declaration order, ending the text with ': '.
	  return "Media Standard Field[" + standardFieldId + ":" + standardFieldName + ":" + standardFieldDisplayOrder + ":" + standardId + "]: ";
  }

	public int getStandardFieldId() {
		return standardFieldId;
	}
	
	public void setStandardFieldId(int standardFieldId) {
		this.standardFieldId = standardFieldId;
	}

	public String getStandardFieldName() {
		return standardFieldName;
	}
	
	public void setStandardFieldName(String standardFieldName) {
		this.standardFieldName = standardFieldName;
	}

	public int getStandardFieldDisplayOrder() {
		return standardFieldDisplayOrder;
	}
	
	public void setStandardFieldDisplayOrder(int standardFieldDisplayOrder) {
		this.standardFieldDisplayOrder = standardFieldDisplayOrder;
	}

	public int getStandardId() {
		return standardId;
	}
	
	public void setStandardId(int standardId) {
		this.standardId = standardId;
	}
	
}
