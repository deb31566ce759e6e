/*
 * Implements the generic DAO contract on a PublisherSolrServerAdapter. Save, delete and commit do
 * work; the three lookup methods return null, and beginTransaction, addFacetField and
 * removeFilterQuery do nothing. Each entity supplies its own SolrInputDocument and id. Saves set
 * status 10 on entities only when the adapter answers with status 0. commitTransaction delegates
 * to the adapter's commit. The adapter must be set through setSolrServerAdapter before any write,
 * delete or commit.
 */
package com.selmevia.publisher.common.dao;

import com.selmevia.publisher.common.domain.SolrObject;
import com.selmevia.publisher.common.solr.PublisherSolrServerAdapter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.solr.client.solrj.response.UpdateResponse;
import org.apache.solr.common.SolrInputDocument;

public class SolrDAO<T extends SolrObject, ID extends Serializable> implements GenericDAO<T, ID> {

	/**
	 * Set through the setter; every write, delete and commit dereferences it, so calling them
	 * while it is null throws NullPointerException.
	 */
	protected PublisherSolrServerAdapter solrServerAdapter = null;

	protected final Log logger = LogFactory.getLog(getClass());

	protected int retry = 1;

	@Override
	public T findByPrimaryKey(ID id) {
		// there is no implementation of findByPrimaryKey in Solr for now
		return null;
	}

	@Override
	public List<T> findAll(int startIndex, int fetchSize) {
		// there is no implementation of findAll in Solr for now
		return null;
	}

	@Override
	public List<T> findByExample(T exampleInstance, String[] excludeProperty) {
		// there is no implementation of findByExample in Solr for now
		return null;
	}

	@Override
	public T save(T entity) {
		logger.info("save(..)");
		UpdateResponse rsp = null;
		try {
			rsp = solrServerAdapter.add(entity.getSolrInputDocument());
		} finally {
			// The finally block also runs when add throws; rsp is still null then, so the status
			// stays unchanged and the exception propagates.
			if (rsp != null && rsp.getStatus() == 0)
				entity.setStatus(10);
		}
		return entity;
	}

	@Override
	public void delete(T entity) {
		// The single id goes into a one-element list so the adapter's list-based deleteById serves
		// both delete overloads.
		List<String> idList = new ArrayList<String>();
		idList.add(entity.id());
		solrServerAdapter.deleteById(idList);
	}

	@Override
	public void delete(List<T> entityList) {
		List<String> idList = new ArrayList<String>();
		for (T entity : entityList)
			idList.add(entity.id());
		solrServerAdapter.deleteById(idList);
	}

	@Override
	public List<T> save(List<T> entityList) {
		List<SolrInputDocument> docsList = new ArrayList<SolrInputDocument>();

		UpdateResponse rsp = null;

		for (T entity : entityList) {
			docsList.add(entity.getSolrInputDocument());
		}

		try {
			// All documents go in one batchAdd call, so on status 0 every entity gets status 10,
			// and otherwise none does.
			rsp = solrServerAdapter.batchAdd(docsList);
		} finally {
			if (rsp != null && rsp.getStatus() == 0) {
				for (T entity : entityList)
					entity.setStatus(10);
			}
		}

        return entityList;
	}

	@Override
	public void beginTransaction() {
		// there is no transaction concept in Solr
	}

	@Override
	public void commitTransaction() {
		getSolrServerAdapter().commit();
	}

	public PublisherSolrServerAdapter getSolrServerAdapter() {
		return solrServerAdapter;
	}

	public void setSolrServerAdapter(PublisherSolrServerAdapter server) {
		this.solrServerAdapter = server;
	}

	public int getRetry() {
		return retry;
	}

	public void setRetry(int value) {
		this.retry = value;
	}

	public void addFacetField(String facetField){}

	public void removeFilterQuery(String filterQuery){}

	protected void processException(T entity, Exception e) {
		// Status 7 is set on the entity before the exception is passed on to the adapter.
		entity.setStatus(7);
		solrServerAdapter.processException(e);

	}

}
