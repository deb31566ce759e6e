package com.selmevia.publisher.common.domain;

import java.lang.reflect.Array;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.apache.solr.common.SolrInputDocument;

/**
 * Base of the documents kept in Solr: an ordered map of field names to their string values, the
 * unique key and a status (10 once stored, 7 when storing failed).
 */
@XmlAccessorType(XmlAccessType.FIELD)
public abstract class SolrObject {

	@XmlJavaTypeAdapter(LinkedHashMapAdapter.class)
	protected LinkedHashMap<String, List<String>> fields = new LinkedHashMap<String, List<String>>();

	protected int status = 0;

	/**
	 * The value of the Solr unique key of this document.
	 */
	public abstract String id();

	/**
	 * Collections and arrays add each of their elements; dates are written as Solr dates (UTC).
	 * Null values are ignored.
	 */
	public void addField(String name, Object value) {
		if (name == null || value == null) {
			return;
		}
		if (value instanceof Collection<?>) {
			for (Object v : (Collection<?>) value) {
				addField(name, v);
			}
		} else if (value.getClass().isArray()) {
			for (int i = 0; i < Array.getLength(value); i++) {
				addField(name, Array.get(value, i));
			}
		} else {
			List<String> values = fields.get(name);
			if (values == null) {
				values = new ArrayList<String>();
				fields.put(name, values);
			}
			values.add(toStringValue(value));
		}
	}

	/**
	 * Replaces every value of the field.
	 */
	public void setField(String name, Object value) {
		fields.remove(name);
		addField(name, value);
	}

	public void removeField(String name) {
		fields.remove(name);
	}

	public Set<String> getFieldNames() {
		return fields.keySet();
	}

	/**
	 * The first value of the field, or null.
	 */
	public String getFieldValue(String name) {
		List<String> values = fields.get(name);
		return values == null || values.isEmpty() ? null : values.get(0);
	}

	public List<String> getFieldValueList(String name) {
		return fields.get(name);
	}

	public Map<String, List<String>> getFields() {
		return fields;
	}

	/**
	 * Every field with all its values, as Solr receives it.
	 */
	public SolrInputDocument getSolrInputDocument() {
		SolrInputDocument doc = new SolrInputDocument();
		for (Map.Entry<String, List<String>> e : fields.entrySet()) {
			for (String v : e.getValue()) {
				doc.addField(e.getKey(), v);
			}
		}
		return doc;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	protected static String toStringValue(Object value) {
		if (value instanceof Date) {
			DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
			df.setTimeZone(TimeZone.getTimeZone("UTC"));
			return df.format((Date) value);
		}
		return String.valueOf(value);
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + id() + "]: " + fields;
	}
}
