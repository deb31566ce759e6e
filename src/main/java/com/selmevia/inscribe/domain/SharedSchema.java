package com.selmevia.inscribe.domain;

import org.dom4j.Document;
import org.dom4j.Element;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;

/**
 * A collection's shared schema as the library server sends it, in XML; it can be given the name
 * of the institution that shares it and be written out as XML or as JSON.
 */
public class SharedSchema {
	private final Document document;

	public SharedSchema(Document document) {
		this.document = document;
	}

	public void addInstitution(String institutionName) {
		Element root = document.getRootElement();
		Element institution = root.element("institution");
		if (institution == null) {
			institution = root.addElement("institution");
		}
		institution.setText(institutionName);
	}

	public String toXML() {
		return document.asXML();
	}

	public String toJSON() {
		try {
			return new ObjectMapper().writeValueAsString(new XmlMapper().readTree(document.getRootElement().asXML()));
		} catch (java.io.IOException e) {
			throw new IllegalStateException("Cannot convert the shared schema to JSON", e);
		}
	}
}
