package com.selmevia.insight.core.dao;

import com.selmevia.insight.core.domain.search.MediaSearchCriteria;
import com.selmevia.insight.core.domain.search.MediaSearchResult;
import com.selmevia.insight.core.domain.search.lucene.LuceneSearchResult;
import com.selmevia.insight.core.lucene.LuceneResultProcessor;
import com.selmevia.publisher.common.solr.SolrServerAdapter;

import java.util.List;

/**
 * Every search method declares plain Exception, so each caller must catch or rethrow it.
 */
public interface MediaSearchDao {
	
	public MediaSearchResult findMedia(MediaSearchCriteria mediaSearchCriteria, int page, int suppress)
			throws Exception;	
	/**
	 * The type of the fourth parameter selects the overload: int here, boolean below. Passing a
	 * literal 1 instead of true runs a different search.
	 */
	public MediaSearchResult findMedia(MediaSearchCriteria mediaSearchCriteria, int page, int suppress,
			int includeCollection)
			throws Exception;
	
	public LuceneSearchResult findMedia(MediaSearchCriteria mediaSearchCriteria, 
			LuceneResultProcessor resultProcessor, String indexDirectory,
			String searchString, List<String> mediaIds, List<String> fieldIds,
			boolean isSuppressCollections, int page, int pageSize) throws Exception;
	
	public MediaSearchResult findMedia(MediaSearchCriteria mediaSearchCriteria, int page, int suppress, boolean isDropBox)
			throws Exception;
	
	public MediaSearchResult findMediaRandomized(MediaSearchCriteria mediaSearchCriteria, int page, String seed)
			throws Exception;
	
	public String[] findDocumentIds(String searchString, List<String> addtionalFields, int startIndex, int endIndex)
			throws Exception; 
	
	public void deleteById(String[] ids) throws Exception;
	public SolrServerAdapter getSolrServerAdapter();
	public void setSolrServerAdapter(SolrServerAdapter solrServerAdapter);
}
