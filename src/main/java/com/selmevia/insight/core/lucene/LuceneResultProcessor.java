package com.selmevia.insight.core.lucene;

import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.insight.core.domain.search.lucene.LuceneSearchResult;

import java.util.List;

import org.apache.lucene.document.Document;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrDocumentList;

/**
 * Turns the documents a search found into a LuceneSearchResult.
 */
public interface LuceneResultProcessor {

	LuceneSearchResult process(List<Document> docs);

	LuceneSearchResult processSolrDocuments(List<SolrDocument> docs);

	/**
	 * @param mcs the collections the search was limited to, or null
	 */
	LuceneSearchResult processSolrDocumentList(SolrDocumentList docs, List<MediaCollection> mcs);
}
