/*
 * Turns search-result records (maps of field keys to value collections) into ordered maps keyed by
 * cleaned field names, then indexes those maps by record id. constructFieldValueMap passes each
 * result through SolrDocToFieldValueMap, filters the fields again and stores the map under the
 * first value of the _ID field.
 */
package com.selmevia.orion.editor.util;

import com.selmevia.orion.editor.support.SearchDAO;
import com.selmevia.orion.editor.support.SearchResponseDAO;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.commons.lang.StringUtils;

public class SolrRecordUtil {

	public static LinkedHashMap<String, Object> SolrDocToFieldValueMap(Map<String, Collection<Object>> solrRecord, 
			LinkedHashMap<String, Object> fieldValueMap, boolean includesInternals) {
		if(fieldValueMap == null) {
			fieldValueMap = new LinkedHashMap<String, Object>();
		}
		
		// A null record yields null even when a map was passed in.
		if (solrRecord == null) {
			return null;
		}

		String key;
		for (Iterator<String> iter = solrRecord.keySet().iterator(); iter.hasNext();) {
			key = iter.next();

			// Every key is kept when includesInternals is set; otherwise only non-internal keys
			// and _ID are kept.
			if (includesInternals || !includesInternals && !SearchDAO.INTERNAL.isKey(key)
					|| key.equals(SearchDAO.INTERNAL._ID.toString())) {
				
				String field = cleanFieldName(key);
				// Keys that clean to the same name, such as title_t and title_s, are merged into
				// one list of values.
				if (fieldValueMap.containsKey(field)) {
					Object value = fieldValueMap.get(field);

					List<Object> valueList = null;
					if (value instanceof String) {
						valueList = new ArrayList<Object>();
						valueList.add(value);
					} else if (value instanceof List<?>) {
						valueList = (List<Object>) value;
					}

					valueList.addAll(solrRecord.get(key));
					fieldValueMap.put(field, valueList);
				} else {
					fieldValueMap.put(field, solrRecord.get(key));
				}
			}
		}
		return fieldValueMap;
	}
	
	public static void constructFieldValueMap(SearchResponseDAO recordSearchResult,
			LinkedHashMap<String, Object> recordIdFieldValueMap, boolean includesInternals) {
		if (recordSearchResult != null && recordSearchResult.size() > 0) {
			int n = recordSearchResult.size();
			for (int i = 0; i < n; i++) {
				// for each record from the search result
				Map<String, Collection<Object>> record = recordSearchResult.getResults(i);

				LinkedHashMap<String, Object> solrFieldValueMap = SolrDocToFieldValueMap(
						record, null, includesInternals);

				LinkedHashMap<String, Object> fieldValueMap = new LinkedHashMap<String, Object>();
				for (Entry<String, Object> entry : solrFieldValueMap.entrySet()) {
					String field = entry.getKey();
					if (field.equals(SearchDAO.INTERNAL._ID.toString())) {
						fieldValueMap.put(field, entry.getValue());
					} else if (SearchDAO.INTERNAL.isKey(field)) {
						if (includesInternals) {
							fieldValueMap.put(field, entry.getValue());
						}
					} else if (field != null && StringUtils.isNotBlank(field)) {
						fieldValueMap.put(field, entry.getValue());
					}
				}
				// Each record must carry _ID with a List value, and a repeated id replaces the
				// earlier record's map.
				recordIdFieldValueMap.put(((List<String>) fieldValueMap
						.get(SearchDAO.INTERNAL._ID.toString())).get(0),
						fieldValueMap);
			}
		}
	}
	
	/**
	 * Cuts the name at its last underscore unless it starts with ln_. For example, a_b_s becomes
	 * a_b, while ln_x and name stay unchanged.
	 */
	public static String cleanFieldName(String name) {
		if (name.contains("_") && !name.startsWith("ln_")) {
			name = name.substring(0, name.lastIndexOf("_"));
		}
		return name;
	}
}
