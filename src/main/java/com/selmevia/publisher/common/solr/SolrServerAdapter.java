package com.selmevia.publisher.common.solr;

import java.util.List;

import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.client.solrj.response.UpdateResponse;
import org.apache.solr.common.SolrDocumentList;

/**
 * Searches and deletes in a Solr core. Failures reach the caller as unchecked exceptions.
 */
public interface SolrServerAdapter {

	QueryResponse query(SolrQuery query);

	/**
	 * The documents with the given ids, rows of them from offset on.
	 */
	SolrDocumentList query(String[] ids, int offset, int rows);

	/**
	 * @param fields the fields to return, null for all
	 * @param sortFields sorted ascending, or descending when reverse is set
	 * @param containsPublic when set the search also covers the shards (the public core)
	 */
	SolrDocumentList query(String q, String filterQuery, List<String> fields, List<String> sortFields,
			boolean reverse, int offset, int rows, boolean containsPublic);

	UpdateResponse deleteById(List<String> ids);

	/**
	 * False makes the adapter log in again before its next request.
	 */
	void setAuthenticated(boolean authenticated);
}
