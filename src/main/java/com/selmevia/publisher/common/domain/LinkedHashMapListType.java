/*
 * XML root that holds the entry list written and read by LinkedHashMapAdapter. The list starts
 * empty so marshal can append to it directly.
 */
package com.selmevia.publisher.common.domain;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
class LinkedHashMapListType {
	@XmlElement
	public List<LinkedHashMapListEntryType> entries = new ArrayList<LinkedHashMapListEntryType>();
}
