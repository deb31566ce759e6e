package com.selmevia.inscribe.domain.jaxb;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * Writes a map of field names to a value or a list of values as field elements, each with its
 * name and its values. Reading gives a field with one value its String, and a field with several
 * its list.
 */
public class StringListMapAdapter extends XmlAdapter<StringListMapAdapter.Fields, Map<String, Object>> {

	public static class Field {
		@XmlAttribute(name = "name")
		public String name;
		@XmlElement(name = "value")
		public List<String> values = new ArrayList<String>();
	}

	public static class Fields {
		@XmlElement(name = "field")
		public List<Field> fields = new ArrayList<Field>();
	}

	@Override
	public Map<String, Object> unmarshal(Fields fields) {
		if (fields == null) {
			return null;
		}
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		for (Field field : fields.fields) {
			map.put(field.name, field.values.size() == 1 ? field.values.get(0) : field.values);
		}
		return map;
	}

	@Override
	public Fields marshal(Map<String, Object> map) {
		if (map == null) {
			return null;
		}
		Fields fields = new Fields();
		for (Map.Entry<String, Object> entry : map.entrySet()) {
			Field field = new Field();
			field.name = entry.getKey();
			if (entry.getValue() instanceof List) {
				for (Object value : (List<?>) entry.getValue()) {
					field.values.add(String.valueOf(value));
				}
			} else if (entry.getValue() != null) {
				field.values.add(String.valueOf(entry.getValue()));
			}
			fields.fields.add(field);
		}
		return fields;
	}
}
