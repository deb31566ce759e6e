/*
 * Declares media searches over an index reached through a SolrServerAdapter, which callers can
 * read and replace through the accessor pair. The findMedia overloads take criteria with an offset
 * and a page size. Other forms add a result cap or a full-data flag, or take a raw query, a filter
 * query, response and sort fields and a reverse flag, with results handed to a
 * LuceneResultProcessor. Every method declares plain Exception rather than DataAccessException.
 */
package com.selmevia.insight.core.dao;

import com.selmevia.insight.core.domain.search.MediaSearchCriteria;
import com.selmevia.insight.core.domain.search.MediaSearchResult;
import com.selmevia.insight.core.domain.search.lucene.LuceneSearchResult;
import com.selmevia.insight.core.lucene.LuceneResultProcessor;
import com.selmevia.publisher.common.solr.SolrServerAdapter;

import java.util.List;

public interface MediaSearchDao {
	
	public MediaSearchResult findMedia(MediaSearchCriteria mediaSearchCriteria, int offset, int maximumNumberOfDocuments)
			throws Exception;	
	public MediaSearchResult findMedia(MediaSearchCriteria mediaSearchCriteria, int offset, int maximumNumberOfDocuments,
			int maximumSearchResults)
			throws Exception;
	
	public LuceneSearchResult findMedia(MediaSearchCriteria mediaSearchCriteria, 
			LuceneResultProcessor resultProcessor, String queryStr,
			String filterQuery, List<String> responseFields, List<String> sortFields,
			boolean reverse, int offset, int maximumNumberOfDocuments) throws Exception;
	
	public MediaSearchResult findMedia(MediaSearchCriteria mediaSearchCriteria, int offset, int maximumNumberOfDocuments, boolean fullData)
			throws Exception;
	
	/**
	 * Takes no offset, unlike the other search forms, and adds a seed String for the random
	 * ordering.
	 */
	public MediaSearchResult findMediaRandomized(MediaSearchCriteria mediaSearchCriteria, int maximumNumberOfDocuments, String randomSortSeed)
			throws Exception;
	
	/**
	 * Returns bare document ids as a String array, the same type that deleteById takes.
	 */
	public String[] findDocumentIds(String queryStr, List<String> sortFields, int offset, int maximumNumberOfDocuments)
			throws Exception; 
	
	public void deleteById(String[] ids) throws Exception;
	public SolrServerAdapter getSolrServerAdapter();
	public void setSolrServerAdapter(SolrServerAdapter solrServerAdapter);
}
