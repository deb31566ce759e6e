/*
 * Bean written to JSON by Jackson and to XML by JAXB, extending ChangeObject's id and type with
 * format and conformsTo. The property order puts the inherited id and type first, and NON_NULL
 * leaves out any field that is still unset.
 */
package com.selmevia.insight.core.domain.iiif;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A related resource (a "seeAlso" entry) of a change collection: its media format and the
 * profile it conforms to.
 */
@XmlRootElement(
	name = "changeResource"
)
@XmlAccessorType(XmlAccessType.PROPERTY)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
	"id",
	"type",
	"format",
	"conformsTo"
})
public class ChangeResource extends ChangeObject {

	public String format;

	public String conformsTo;

	public ChangeResource() {

	}

	// Sets only the inherited id and type; format and conformsTo stay null, and so are left out of
	// the JSON, until their setters are called.
	public ChangeResource(String id, String type) {
		super(id, type);
	}

	@JsonProperty("format")
	public String getFormat() {
		return format;
	}

	public void setFormat(String format) {
		this.format = format;
	}

	@JsonProperty("conformsTo")
	public String getConformsTo() {
		return conformsTo;
	}

	public void setConformsTo(String conformsTo) {
		this.conformsTo = conformsTo;
	}
}
