/*
 * Wraps a SolrJ QueryResponse so callers read hits and facet counts through the SearchResponseDAO
 * interface. The constructor keeps the response only when it has a results list, and records the
 * field names of the first hit, which getFieldValues returns. Row accessors take a hit index,
 * while the facet methods read facet fields and their counts from the same response. When no
 * response was kept, size and totalNumFound give zero, and getResults and getFields give null.
 */
package com.selmevia.orion.editor.lucene;

import com.selmevia.orion.editor.support.SearchDAO;
import com.selmevia.orion.editor.support.SearchResponseDAO;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.solr.client.solrj.response.FacetField;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.common.SolrDocument;

public class SolrSearchResponse implements SearchResponseDAO {

	protected QueryResponse qr = null;
	private static final Logger logger = Logger.getLogger(SolrSearchResponse.class);
	protected Collection<String> fields = new ArrayList<String>();

	

	/**
	 * The response is kept only if it carries a results list; otherwise qr stays null and fields
	 * stays the empty list. Any failure while reading the first hit's names is printed, and fields
	 * keeps its empty list.
	 */
	public SolrSearchResponse(QueryResponse qr) {
		if (qr != null && qr.getResults() != null) {
			this.qr = qr;
			if (qr.getResults().size() > 0) {
				try {
					this.fields = qr.getResults().get(0).getFieldNames();
				} catch (Exception e) {
					e.printStackTrace();
					
				}
			}
		}
		
		
	}
	
	/**
	 * Reads the first value stored under the internal collection key and replaces every hyphen
	 * with a tilde, e.g. "a-b" becomes "a~b". It returns null when the key is absent. The stored
	 * value must be a List whose first element is a String.
	 */
	public static String getLunaCollectionId(Map<String, Collection<Object>> fieldValueMap){
		String lunaCollectionId = null;
		if(fieldValueMap.containsKey(SearchDAO.INTERNAL._COLLECTION.toString())){
			lunaCollectionId = (String) ((List) fieldValueMap.get(SearchDAO.INTERNAL._COLLECTION.toString())).get(0);
			if(lunaCollectionId != null){
				lunaCollectionId = lunaCollectionId.replace("-","~");
			}
		}
		return lunaCollectionId;
	}

	@Override
	public int size() {
		if (qr == null || qr.getResults() == null || qr.getResults().size()<0) {
			return 0;
		}
		return qr.getResults().size();
	}

	@Override
	public Map<String, Collection<Object>> getResults(int i) {
		if (qr == null || qr.getResults().size() == 0) {
			return null;
		}
		SolrDocument sd = qr.getResults().get(i);
		return sd.getFieldValuesMap();
	}

	@Override
	public Collection<String> getFields() {
		if ((qr == null) || (qr.getResults().size() == 0)) {
			return null;
		}
		SolrDocument sd = qr.getResults().get(0);
		// The names are copied, so removing "text" and "type" leaves the hit's own field list
		// unchanged.
		Collection c = new ArrayList<String>(sd.getFieldNames());
		// TODO remove these from data collection!
		c.remove("text");
		c.remove("type");
		return c;

	}

	
	@Override
	public String cleanFieldName(String name) {
		// Drops the last underscore and everything after it, e.g. "title_s" becomes "title" and
		// "a_b_dt" becomes "a_b". Names starting with "ln_" are returned unchanged.
		if (name.contains("_") && !name.startsWith("ln_")) {
			name=name.substring(0, name.lastIndexOf("_"));
		}
		return name;
	}

	
	@Override
	public int totalNumFound() {
		if (qr == null || qr.getResults() == null || qr.getResults().size()<0) {
			return 0;
		}
		// numFound counts all matches across pages, unlike size, and is narrowed here from long to
		// int.
		return (int) qr.getResults().getNumFound();
	}

	/**
	 * return a list of values of the first facet field, each as "name&&&count". Only values
	 * starting with the prefix are taken; num bounds how many values are returned.
	 * @param prefix
	 * @param num
	 * @return
	 */
	@Override
	public Collection<String> getValueList(String prefix, int num) {
		Collection<String> ret = new ArrayList<String>();
		
		// Only the first facet field of the response is read.
		String fld = qr.getFacetFields().get(0).getName(); // TODO check!
		int i = 0;
		if (qr.getFacetField(fld).getValues() != null) {
			for (FacetField.Count c : qr.getFacetField(fld).getValues()) {
				if (i > num) {
					return ret;
				}
				// An empty prefix lets every value through, and matching ignores case, e.g. prefix
				// "ro" keeps "Rome". Skipped values do not count toward num.
				if (!prefix.isEmpty() && !StringUtils.startsWithIgnoreCase(c.getName(), prefix)){
					continue;
				}
				
				// Joins each facet value and its count with "&&&", e.g. "Rome&&&12".
				ret.add(c.getName() + "&&&"+c.getCount());
				i++;
			}
			return ret;
		}
		return ret;
	}
	

	
	
	@Override
	public Collection<String> getFieldValues() {
		return fields;
	}

	@Override
	public Map<String, Integer> getFacetFields(int minCount) {
		// Maps each facet field name to its number of distinct values, keeping only fields with at
		// least minCount values.
		Map<String, Integer> ret=new HashMap<String, Integer>();
		if (CollectionUtils.isNotEmpty(qr.getFacetFields())) {
			List<FacetField> facetFields = qr.getFacetFields();
			for (int i = 0, n = facetFields.size(); i<n; i++) {
				FacetField field = facetFields.get(i);
				if (field.getValueCount() >= minCount)
					ret.put(field.getName(), Integer.valueOf(field.getValueCount()));
			}
		}
		return ret;
	}
	
	@Override
	public List<String> getFacets(String field, int minCount) {
		List<String> toReturn = new ArrayList<String>();
		FacetField f = qr.getFacetField(field);
		List<FacetField.Count> v = f.getValues();
		if (v == null) {
			return toReturn;
		}
		for (FacetField.Count c : v) {
			// Keeps the names of values whose hit count is at least minCount, in facet order.
			if (c.getCount() >= minCount) {
				toReturn.add(c.getName());
			}
		}
		return toReturn;
	}

	@Override
	public Map<String, Long> getFacets(String field) {
		// LinkedHashMap keeps the facet values in the order the response lists them.
		Map<String, Long> toReturn = new LinkedHashMap<String, Long>();
		FacetField f = qr.getFacetField(field);
		List<FacetField.Count> v = f.getValues();
		if (v == null) {
			return toReturn;
		}
		for (FacetField.Count c : v) {
			toReturn.put(c.getName(), Long.valueOf(c.getCount()));
		}
		return toReturn;
	}
	
	
}
