/*
 * Abstract base bean that hands the three shared Web Annotation properties to its subclasses.
 * Jackson writes it with null properties left out, and JAXB reads and writes it through its getter
 * and setter pairs.
 */
package com.selmevia.insight.core.domain.iiif;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * Fields every W3C Web Annotation object carries: its "@context", "id" and "type".
 */
@XmlAccessorType(XmlAccessType.PROPERTY)
@JsonInclude(JsonInclude.Include.NON_NULL)
public abstract class WebAnnoObject implements Serializable {

	public String context;
	public String id;
	public String type;

	@JsonProperty("@context")
	public String getContext() {
		return context;
	}

	public void setContext(String context) {
		this.context = context;
	}

	@JsonProperty("id")
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@JsonProperty("type")
	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
}
