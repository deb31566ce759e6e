package com.selmevia.insight.core.domain.search;

import java.util.ArrayList;
import java.util.List;

/**
 * Custom search result object to contain annotation search result specific details
 * The MediaSearchCriteria contains the criteria that was used for this search and the displayAttributes identify the fields
 * that were used for search in this criteria.  Since static strings are used for identifying few of the annotation fields, 
 * these can perform different than the default media search fields (for instance, the "search all" annotation fields would 
 * really correspond to a 'simple search' field.)  Because of some of these mapping complexities, these criteria and
 * display attributes should be used to provide meaningful feedback to the sites front-end to suggest what the criteria was
 * 
 */
public class AnnotationSearchResult extends SearchResult {
    
    /** Search criteria that was used for this search. */
    protected MediaSearchCriteria searchCriteria;
    
    /** Collection of media attribute names that should be displayed to the client because they were used in the search. */
    protected List<String> displayAttributeNames;

    /**
     * Constructor that sets the internal result list to the specified annotation results.
     * 
     * @param results Annotation search results.
     */
    public AnnotationSearchResult(List<AnnotationResult> results) {
        // The superclass stores the list. getResults casts it back, so only AnnotationResult
        // elements belong in it.
        super(results);
    }

    public AnnotationSearchResult() {
        super();
    }
    
    /**
     * @return Search criteria.
     */
    public MediaSearchCriteria getSearchCriteria() {
        return searchCriteria;
    }

    /**
     * Set search criteria.
     * 
     * @param searchCriteria Search criteria.
     */
    public void setSearchCriteria(MediaSearchCriteria searchCriteria) {
        this.searchCriteria = searchCriteria;
    }

    /**
     * Collection of media attributes identified in the fields search in the search criteria.
     * 
     * @return Collection of media attributes identified in the fields search in the search criteria.
     */
    public List<String> getDisplayAttributeNames() {
        return displayAttributeNames;
    }

    /**
     * Add single attribute to list of display names.
     * 
     * @param attribute Media attribute name.
     */
    public void addDisplayAttributeName(String attribute) {
        // The list is created on first add, so the getter returns null until an attribute is added
        // or a list is set.
        if (displayAttributeNames == null) {
            displayAttributeNames = new ArrayList<>();
        }
        
        // Null names are ignored. Duplicates are kept in the order they were added.
        if (attribute != null) {
            displayAttributeNames.add(attribute);
        }
    }
    
    /**
     * Set collection of media attributes identified in the fields search in the search criteria.
     * 
     * @param displayAttributeNames Display attributes.
     */
    public void setDisplayAttributeNames(List<String> displayAttributeNames) {
        this.displayAttributeNames = displayAttributeNames;
    }

    /**
     * Return list of annotation results.
     * 
     * @see com.selmevia.insight.core.domain.search.SearchResult#getResults()
     */
    @Override
    public List<AnnotationResult> getResults() {
        // This cast checks no elements. A non-annotation element fails only when it is read as an
        // AnnotationResult.
        return (List<AnnotationResult>) results;
    }
    
    /**
     * Return single result that matches the identifier specified.
     * 
     * @param id Result identifier.
     * 
     * @return Annotation result that matches the specified identifier.
     */
    public AnnotationResult getByIdentity(Object id) {
        // Throws ClassCastException if the superclass lookup finds a result that is not an
        // AnnotationResult.
        return (AnnotationResult) super.getByIdentity(id);
    }

}
