/*
 * Models a Web Annotation that JAXB reads through its getters and Jackson writes with null fields
 * left out. The constructor taking an id fills the id, JSON-LD context and type held in the
 * inherited fields, while the no-arg constructor leaves them unset for a caller or deserializer to
 * fill. Body and target are typed Object so any JSON shape can be carried.
 */
package com.selmevia.insight.core.domain.iiif;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="anno")
@XmlAccessorType(XmlAccessType.PROPERTY)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Anno extends WebAnnoObject implements Serializable {

	public Object body;
	public Object target;
	public String motivation;

	public static final String TYPE = "Annotation";

	public Anno() {
		super();
	}

	@JsonCreator
	public Anno(String id) {
		super();
		this.id = id;
		this.context = "http://www.w3.org/ns/anno.jsonld";
		this.type = TYPE;
	}

	@Override
	public String toString() {
		// Gives the id alone, so it can be null when the no-arg constructor was used and no id was
		// set.
		return this.getId();
	}

	@JsonProperty("motivation")
	public String getMotivation() {
		return motivation;
	}

	public void setMotivation(String motiviation) {
		this.motivation = motiviation;
	}

	@JsonProperty("body")
	public Object getBody() {
		return body;
	}

	public void setBody(Object body) {
		this.body = body;
	}

	@JsonProperty("target")
	public Object getTarget() {
		return target;
	}

	public void setTarget(Object target) {
		this.target = target;
	}
}
