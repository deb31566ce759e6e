package com.selmevia.insight.core.dao;

import com.selmevia.insight.core.dao.lucene.SolrLunaMediaDAO;
import com.selmevia.insight.core.domain.Authenticable;
import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.insight.core.domain.MediaField;
import com.selmevia.insight.core.domain.search.MediaSearchCriteria;
import com.selmevia.insight.core.domain.search.MediaSearchResult;
import com.selmevia.insight.core.search.facet.Facets;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;
import org.springframework.dao.DataAccessException;

/**
 * Builds facets from search results or criteria, and counts media per collection.
 */
public interface FacetsDao {

    /**
     * This method will generate a Facet which contains FacetItems
     * for all distinct values of the field in the current results.
     * <p>
     * For example, if these are the Keywords values for the current results:
     * A, A, A, A, B, B, C
     * Then the following FacetItems will be generated:
     * A (4)
     * B (2)
     * C (1)
     * 
     * @param mediaResults
     * @return the Facet that contains distinct values generated for that field
     * @throws DataAccessException
     */
    public Facets generateFacets(MediaSearchResult mediaResults)throws DataAccessException;
    
    public Facets generateFacets(MediaSearchResult mediaResults, String sortOption)throws DataAccessException;

    /**
     * Same as the two-argument form, with an added int limit.
     */
    public Facets generateFacets(MediaSearchResult mediaResult, String sortOption, int limit)throws DataAccessException ;
    
    /**
     * This overload takes search criteria rather than results, and declares no
     * DataAccessException.
     */
    public Facets generateFacets(MediaSearchCriteria searchCriteria);
    
    public List<String> getFacetValues(List<MediaField> facetFieldList)throws DataAccessException;
    
    /**
     * Deprecated, so compiling any new call to it gives a warning.
     */
    @Deprecated
    public int[] filterByFacets(MediaSearchResult facetsPreviouslyGeneratedMediaResults) throws DataAccessException;
    
    public int getMediaCount(MediaCollection collection);
    
    /**
     * The list overload gives one total for all the given collections as an int.
     */
    public int getMediaCount(List<MediaCollection> collections);

    public Map<String, String> getUniqueValues(MediaField.W4Type type, String term)throws DataAccessException;
    
    public Facets generateRelatedItemFacets( MediaCollection mediaCollection, String relatedItemField, String prefix, Authenticable user);
    
    /**
     * The getter and setter expose the concrete SolrLunaMediaDAO, which ties implementations to
     * that class.
     */
    public SolrLunaMediaDAO getSolrLunaMediaDAO();

    public void setSolrLunaMediaDAO( SolrLunaMediaDAO solrLunaMediaDAO);
    
    /**
     * Returns raw Pair elements, so callers must cast the left and right values themselves.
     */
    public List<Pair> generateCustomFacets(MediaSearchResult mediaSearchResult, String sortOption, int limit, List<MediaField> sortedMediaFields) throws DataAccessException;
}
