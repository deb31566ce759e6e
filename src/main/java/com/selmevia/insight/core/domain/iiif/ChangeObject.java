package com.selmevia.insight.core.domain.iiif;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * An object of the IIIF Change Discovery API referenced by its "id" and "type", e.g. a page of
 * an activity stream or a manifest.
 */
@XmlRootElement(
	name = "changeObject"
)
@XmlAccessorType(XmlAccessType.PROPERTY)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
	"id",
	"type"
})
public class ChangeObject {

	public String id;

	public String type;

	public ChangeObject() {

	}

	public ChangeObject(String id) {
		this.id = id;
	}

	public ChangeObject(String id, String type) {
		this.id = id;
		this.type = type;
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
