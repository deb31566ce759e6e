/*
 * Search result whose entries are media results, carrying the criteria that produced it and the
 * names of attributes to display. getResults casts the inherited list without checking its
 * elements, while getByIdentity casts the single entry it finds.
 */
package com.selmevia.insight.core.domain.search;

import java.util.ArrayList;
import java.util.List;

public class MediaSearchResult extends SearchResult {

	protected MediaSearchCriteria searchCriteria;
	
    protected List<String> displayAttributeNames;
    
    public MediaSearchResult(List<MediaResult> results) {
        super(results);
    }
    
    public MediaSearchResult() {
        
    }

    
    public MediaSearchCriteria getSearchCriteria() {
        return searchCriteria;
    }
    
    public void setSearchCriteria(MediaSearchCriteria searchCriteria) {
        this.searchCriteria = searchCriteria;
    }

    public List<String> getDisplayAttributeNames() {
        return displayAttributeNames;
    }

    /**
     * Creates the name list on first use; a null attribute still causes the list to be created but
     * is not added.
     */
    public void addDisplayAttributeName(String attribute) {
        if(displayAttributeNames == null) {
            displayAttributeNames = new ArrayList<String>();
        }
        if(attribute != null) {
            displayAttributeNames.add(attribute);
        }
    }
    
    public void setDisplayAttributeNames(List<String> displayAttributeNames) {
        this.displayAttributeNames = displayAttributeNames;
    }
    
    @Override
    public List<MediaResult> getResults() {
        return (List<MediaResult>)results;
    }

    @Override
    public MediaResult getByIdentity(Object id) {
        return (MediaResult)super.getByIdentity(id);
    }
}
