/*
 * JAXB adapter between a string-to-string map and an array of key/value elements, with null
 * staying null in both directions. unmarshal fills a LinkedHashMap, so entries keep element order;
 * a repeated key takes its last value but stays where it first appeared.
 */
package com.selmevia.insight.core.domain.xml;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class StringMapAdapter
    extends XmlAdapter<StringMapElements[],Map<String,String>>
{


	@Override
	public 	StringMapElements[] marshal(Map<String,String> map) throws Exception {
		if(map==null) return null;
		StringMapElements[] mapElements = new StringMapElements[map.size()];
		int i = 0;
		for (Map.Entry<String,String> entry : map.entrySet())
			mapElements[i++] = new StringMapElements(entry.getKey(), entry.getValue());

		return mapElements;
	}

	@Override
	public Map<String, String> unmarshal(StringMapElements[] elements) throws Exception {
		if(elements==null) return null;
		LinkedHashMap<String,String> r = new LinkedHashMap<String, String>();
		for (StringMapElements mapelement : elements)
			r.put(mapelement.key, mapelement.value);
		return r;
	}
}
