/*
 * A change item that also carries a summary, a start time and an actor. It is bound to XML as
 * changeActivity and written to JSON without its null fields. The full constructor passes the
 * type, end time and object to ChangeItem and sets the other three itself.
 */
package com.selmevia.insight.core.domain.iiif;

import com.fasterxml.jackson.annotation.JsonInclude;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(
	name = "changeActivity"
)
@XmlAccessorType(XmlAccessType.PROPERTY)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ChangeActivity extends ChangeItem {
    
    public String summary;
	
	public String startTime;
	
	public ChangeObject actor;
	
	/**
	 * Leaves every field null, so a binding framework can create the object first and fill it
	 * through the setters.
	 */
	public ChangeActivity() {};
	
	public ChangeActivity(String type, String endTime, ChangeObject object, String summary, String startTime, ChangeObject actor) {
		super(type, endTime, object);
		this.summary = summary;
		this.startTime = startTime;
		this.actor = actor;
	}
	
	public String getSummary() {
		return summary;
	}
	
	public void setSummary(String summary) {
		this.summary = summary;
	}
	
	public String getStartTime() {
		return startTime;
	}
	
	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}
	
	public ChangeObject getActor() {
		return actor;
	}
	
	public void setActor(ChangeObject actor) {
		this.actor = actor;
	}
	 
}
