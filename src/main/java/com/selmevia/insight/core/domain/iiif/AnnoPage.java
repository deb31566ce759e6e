/*
 * Models a Web Annotation page: a list of Anno items, the object it is part of, and the link to a
 * following page, which JAXB reads through the getters and Jackson writes with nulls omitted. As
 * in Anno, the id constructor sets id, JSON-LD context and type, and the no-arg one leaves them
 * unset.
 */
package com.selmevia.insight.core.domain.iiif;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="annoPage")
@XmlAccessorType(XmlAccessType.PROPERTY)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class AnnoPage extends WebAnnoObject {

	public List<Anno> items;
	public Object partOf;
	public String next;
	/**
	 * A primitive int is never null, so NON_NULL never drops it, and a page whose start index was
	 * never set is written with startIndex 0.
	 */
	public int startIndex;

	public static final String TYPE = "AnnotationPage";

	public AnnoPage() {
		super();
	}

	@JsonCreator
	public AnnoPage(String id) {
		super();
		this.id = id;
		this.context = "http://www.w3.org/ns/anno.jsonld";
		this.type = TYPE;
	}

	@Override
	public String toString() {
		return this.getId();
	}

	@JsonProperty("items")
	public List<Anno> getItems() {
		return items;
	}

	public void setItems(List<Anno> items) {
		this.items = items;
	}

	@JsonProperty("partOf")
	public Object getPartOf() {
		return partOf;
	}

	public void setPartOf(Object partOf) {
		this.partOf = partOf;
	}

	@JsonProperty("next")
	public String getNext() {
		return next;
	}

	public void setNext(String next) {
		this.next = next;
	}

	@JsonProperty("startIndex")
	public int getStartIndex() {
		return startIndex;
	}

	public void setStartIndex(int startIndex) {
		this.startIndex = startIndex;
	}
}
