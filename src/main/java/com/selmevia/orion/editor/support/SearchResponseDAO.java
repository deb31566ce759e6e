/*
 * Declares read access to a search response: field names, per-row field values, sizes, prefix
 * value lists and facet data, the last through two getFacets overloads, one taking a minSize and
 * returning a String list and one returning a name-to-Long map.
 */
package com.selmevia.orion.editor.support;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public interface SearchResponseDAO {

    public Collection<String> getFields();

    public Map<String, Collection<Object>> getResults(int row);

    public String cleanFieldName(String field);

    public int size();

    int totalNumFound();

    public Collection<String> getValueList(String prefix, int num);

    public Collection<String> getFieldValues();

    public Map<String, Integer> getFacetFields(int minSize);

    public List<String> getFacets(String key, int minSize);

    public Map<String, Long> getFacets(String fieldName);
}
