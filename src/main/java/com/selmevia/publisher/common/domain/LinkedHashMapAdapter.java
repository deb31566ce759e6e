/*
 * JAXB adapter that turns a LinkedHashMap of string keys to string lists into a list of key and
 * value-list entries for XML, and back again. marshal walks the map in insertion order. unmarshal
 * inserts into a new LinkedHashMap in document order, so key order survives a round trip.
 */
package com.selmevia.publisher.common.domain;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class LinkedHashMapAdapter extends XmlAdapter<LinkedHashMapListType, LinkedHashMap<String, List<String>>> {

	@Override
	public LinkedHashMapListType marshal(LinkedHashMap<String, List<String>> linkedHashMap) throws Exception {
		LinkedHashMapListType linkedHashMapList = new LinkedHashMapListType();

		for (Map.Entry<String, List<String>> entry : linkedHashMap.entrySet())
		{
			LinkedHashMapListEntryType linkedHashMapListEntryType = new LinkedHashMapListEntryType();
			linkedHashMapListEntryType.key = entry.getKey();
			// The value list is shared by reference with the source map, not copied.
			linkedHashMapListEntryType.values = entry.getValue();
			linkedHashMapList.entries.add(linkedHashMapListEntryType);
		}

		return linkedHashMapList;
	}

	@Override
	public LinkedHashMap<String, List<String>> unmarshal(LinkedHashMapListType linkedHashMapList) throws Exception {
		LinkedHashMap<String, List<String>> linkedHashMap = new LinkedHashMap<String, List<String>>();

		for (LinkedHashMapListEntryType linkedHashMapListEntryType : linkedHashMapList.entries)
		{
			// A repeated key keeps the position of its first insertion but takes the values of the
			// last entry.
			linkedHashMap.put(linkedHashMapListEntryType.key, linkedHashMapListEntryType.values);
		}

		return linkedHashMap;

	}
}
