/*
 * JAXB adapter that turns a map from key to a list of strings into an array of key/value elements
 * for XML, and back. marshal keeps the map's own iteration order. unmarshal builds a HashMap, so
 * element order is lost and a repeated key keeps its last value. Null passes through as null in
 * both directions.
 */
package com.selmevia.insight.core.domain.xml;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class OaiFieldMapAdapter
    extends XmlAdapter<OaiFieldMapElements[],Map<String,ArrayList<String>>>
{


	@Override
	public 	OaiFieldMapElements[] marshal(Map<String,ArrayList<String>> map) throws Exception {
		if(map==null) return null;
		OaiFieldMapElements[] mapElements = new OaiFieldMapElements[map.size()];
		int i = 0;
		for (Map.Entry<String,ArrayList<String>> entry : map.entrySet())
			mapElements[i++] = new OaiFieldMapElements(entry.getKey(), entry.getValue());

		return mapElements;
	}

	@Override
	public Map<String, ArrayList<String>> unmarshal(OaiFieldMapElements[] elements) throws Exception {
		if(elements==null) return null;
		Map<String,ArrayList<String>> r = new HashMap<String, ArrayList<String>>();
		for (OaiFieldMapElements mapelement : elements)
			r.put(mapelement.key, mapelement.value);
		return r;
	}
}
