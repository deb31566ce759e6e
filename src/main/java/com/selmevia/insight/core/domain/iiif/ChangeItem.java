/*
 * One entry in a change stream: the kind of change, when it ended and the object it concerns. Null
 * fields are omitted from JSON, and ChangeActivity extends this class with a summary, start time
 * and actor.
 */
package com.selmevia.insight.core.domain.iiif;

import com.fasterxml.jackson.annotation.JsonInclude;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(
	name = "changeItem"
)
@XmlAccessorType(XmlAccessType.PROPERTY)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ChangeItem {
	
	public String type;
	
	public String endTime;
	
	public ChangeObject object;
	
	/**
	 * These three values are meant for type, but setType accepts any string, so nothing limits
	 * type to them.
	 */
	public static final String TYPE_UPDATE = "Update";
	
	public static final String TYPE_DELETE = "Delete";
	
	public static final String TYPE_CREATE = "Create";
	
	public ChangeItem() {
		
	}
	
	/**
	 * All three values are stored as given, with no null check or validation.
	 */
	public ChangeItem(String type, String endTime, ChangeObject object) {
		this.type = type;
		this.endTime = endTime;
		this.object = object;		
	}
	
	public String getType() {
		return type;
	}
	
	public void setType(String type) {
		this.type = type;
	}
	
	public String getEndTime() {
		return endTime;
	}
	
	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}
	
	public ChangeObject getObject() {
		return object;
	}
	
	public void setObject(ChangeObject object) {
		this.object = object;
	} 
	
}
