/*
 * Specializes the Solr DAO for PublisherMedia. It builds queries against id_sortable and
 * mediaCollectionId_sortable with tildes escaped, and turns the returned SolrDocuments into
 * PublisherMedia through prepareSerialization. Collection lookup pages through results 1000 rows
 * at a time. Counting reads numFound from a one-row query, and collection deletion is a
 * delete-by-query. facetsQuery builds row-less faceting queries and wraps any failure of the query
 * call in a RuntimeException. The facetCacheEnabled flag is only stored and exposed here.
 */
package com.selmevia.publisher.common.dao;

import com.selmevia.publisher.common.domain.PublisherMedia;

import java.util.ArrayList;
import java.util.List;

import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrDocumentList;

public class SolrMediaDAO extends SolrDAO<PublisherMedia, Long> implements MediaDAO {
	protected boolean facetCacheEnabled = false;

	public SolrMediaDAO() {
	}

	public boolean isFacetCacheEnabled() {
		return facetCacheEnabled;
	}

	public void setFacetCacheEnabled(boolean facetCacheEnabled) {
		this.facetCacheEnabled = facetCacheEnabled;
	}

	@Override
	public PublisherMedia findByPrimaryKey(Long id) {
		return null;
	}

	@Override
	public PublisherMedia findByMediaId(String mediaId) {
		PublisherMedia publisherMedia = null;
		SolrQuery query = new SolrQuery();
		// Each tilde gets a backslash so the query parser takes it literally; for example a~b
		// becomes id_sortable:a\~b.
		String queryStr = "id_sortable:" + mediaId.replace("~", "\\~");
		query.setQuery(queryStr);
		QueryResponse rsp = solrServerAdapter.query(query);
		SolrDocumentList docs = rsp.getResults();
		// Only the first hit is converted; null is returned when nothing matches.
		if (docs != null && docs.size() > 0) {
			SolrDocument sDoc = docs.get(0);
			publisherMedia = new PublisherMedia();
			prepareSerialization(publisherMedia, sDoc);
		}
		return publisherMedia;
	}

	@Override
	public List<PublisherMedia> findByCollectionId(String collectionId) {
		PublisherMedia publisherMedia = null;
		List<PublisherMedia> foundMedia = new ArrayList<PublisherMedia>();
		int ROW_NUM = 1000;
		String queryStr = "mediaCollectionId_sortable:" + collectionId.replace("~", "\\~");

		int offset = 0;
		boolean hasMore = true;
		while (hasMore) {
			SolrQuery query = new SolrQuery();
			query.setRows(ROW_NUM);
			query.setQuery(queryStr);
			// Only the id field is requested, so each returned document carries just id before
			// prepareSerialization filters it.
			query.setFields(new String[]{"id"});
			query.setStart(offset);

			QueryResponse rsp = solrServerAdapter.query(query);
			SolrDocumentList docs = rsp.getResults();
			if (docs != null && docs.size() > 0) {
				for (SolrDocument sDoc : docs) {
					publisherMedia = new PublisherMedia();
					prepareSerialization(publisherMedia, sDoc);
					foundMedia.add(publisherMedia);
				}
			}


			// Paging continues while the next offset is below numFound. With 2500 hits, offsets 0,
			// 1000 and 2000 are fetched; then 2000 + 1000 = 3000 is not below 2500, so the loop
			// stops.
			if (offset + ROW_NUM < docs.getNumFound()) {
				offset += ROW_NUM;
			} else {
				hasMore = false;
			}
		}


		return foundMedia;

	}


	@Override
	public List<PublisherMedia> findAll(int startIndex, int fetchSize) {
		return null;
	}

	@Override
	public List<PublisherMedia> findByExample(PublisherMedia exampleInstance, String[] excludeProperty) {
		return null;
	}

	protected void prepareSerialization(PublisherMedia media, SolrDocument sDoc) {
		// A null or empty document leaves the media untouched.
		if (sDoc == null || sDoc.size() == 0)
			return;
		for (String fieldName : sDoc.getFieldNames()) {
			logger.debug("name = " + fieldName + ", value = " + sDoc.getFieldValue(fieldName));
			// Every field name and value is debug-logged, but only fields accepted by
			// PublisherMedia.isSerializableFields are copied into the media.
			if (PublisherMedia.isSerializableFields(fieldName)) {
				media.addField(fieldName, sDoc.getFieldValue(fieldName));
			}
		}
	}

	protected QueryResponse facetsQuery(String qs,
										   List<String> facetQueries,
										   List<String> facetFields,
										   String facetPrefix) {
		// Defaults: a limit of -1, so setFacetLimit is skipped; facets sorted by count; and a
		// minimum count of 0.
		return facetsQuery(qs, facetQueries, facetFields, facetPrefix, -1, "count", 0);
	}

	protected QueryResponse facetsQuery(String qs,
										List<String> facetQueries,
										List<String> facetFields,
										String facetPrefix,
										int facetLimit,
										String sortOption,
										int minCount) {
		QueryResponse response = null;
		SolrQuery query = new SolrQuery(qs);
		// With zero rows the response carries facet counts but no documents.
		query.setRows(0);
		query.setFacetMinCount(minCount);
		query.setFacetSort(sortOption);
		if (facetQueries != null) {
			for (String q : facetQueries) {
				query.addFacetQuery(q);
			}
		}
		if (facetFields != null) {
			for (String q : facetFields) {
				query.addFacetField(q);
			}
		}
		// for each query restrict facets to just the given prefix
		if (facetPrefix != null) {
			query.setFacetPrefix(facetPrefix);
		}
		// A limit of zero or below leaves the facet limit unset, so Solr's default applies.
		if (facetLimit > 0) {
			query.setFacetLimit(facetLimit);
		}
		try {
			// Timing is measured only when debug logging is on; the elapsed milliseconds are
			// divided by 1000.0 and logged as seconds.
			long start = 0;
			if (logger.isDebugEnabled()) {
				logger.debug("facetsQuery(..): facetsQuery = " + query);
				start = System.currentTimeMillis();
			}

			response = solrServerAdapter.query(query);

			if (logger.isDebugEnabled()) {
				long end = System.currentTimeMillis();
				logger.debug("facetsQuery took: " + (end - start) / 1000.0);
			}
		} catch (Exception e) {
			// Any exception from the query call is rethrown unchecked, with the original as its
			// cause.
			throw new RuntimeException(e);
		}
		return response;
	}

	@Override
	public void deleteByCollectionId(String collectionId) {
		// A null collection id is ignored instead of building a query from it.
		if (collectionId == null) {
				return;
		}

		String queryStr = "mediaCollectionId_sortable:" + collectionId.replace("~", "\\~");
		solrServerAdapter.deleteByQuery(queryStr);
	}

	@Override
	public long getCountByCollectionId(String collectionId) {
		String queryStr = "mediaCollectionId_sortable:" + collectionId.replace("~", "\\~");
		SolrQuery query = new SolrQuery();
		query.setQuery(queryStr);
		// One row of one field is enough, because only numFound, the total match count, is read.
		query.setFields(new String[]{"id_sortable"});
		query.setRows(1);
		QueryResponse rsp = solrServerAdapter.query(query);
		SolrDocumentList docs = rsp.getResults();
		return docs.getNumFound();


	}
}
