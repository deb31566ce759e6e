/*
 * One map entry in XML form: the key is written as an attribute, and its values as value elements
 * wrapped in a valueList element.
 */
package com.selmevia.publisher.common.domain;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;

@XmlAccessorType(XmlAccessType.FIELD)
class LinkedHashMapListEntryType {
	@XmlAttribute
	public String key;

	@XmlElementWrapper(name = "valueList")
	@XmlElement(name = "value")
	public List<String> values;
}
