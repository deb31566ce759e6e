/*
 * Result set that carries a Lucene result limit and keeps each LuceneMediaResult in step with the
 * search criteria. Results added one by one or in bulk receive the criteria's collection limit.
 * Setting the criteria pushes display attribute names and that limit into the results already
 * held. searchCriteria must be set before a LuceneMediaResult is added, because add reads it.
 */
package com.selmevia.insight.core.domain.search.lucene;

import com.selmevia.insight.core.domain.search.MediaResult;
import com.selmevia.insight.core.domain.search.MediaSearchCriteria;
import com.selmevia.insight.core.domain.search.MediaSearchResult;
import com.selmevia.insight.core.domain.search.Result;

import java.util.List;

public class LuceneMediaSearchResult extends MediaSearchResult {

	protected int maximumSearchResults;
	
	public LuceneMediaSearchResult(List<MediaResult> results) {
		super(results);
	}

	public LuceneMediaSearchResult() {
		super();
	}

	/**
	 * Takes the limit, ids, results and total from the given result; with null, only super() runs.
	 */
	public LuceneMediaSearchResult(LuceneSearchResult lsr) {
		super();
		if (lsr != null) {
			this.setMaximumSearchResults(lsr.getMaximumSearchResults());
			this.setResultIds(lsr.getResultIds());
			this.results = lsr.getResults();
			this.totalNumberOfResults = lsr.getTotalNumberOfResults();
		}
	}

	/**
	 * Routes each element through add so every LuceneMediaResult gets its field values; a null
	 * list goes to the superclass as is.
	 */
	@Override
	public void addAll(List<? extends Result> results) {
		if (results == null) {
			super.addAll(results);
		} else {
			for (Result result : results) {
				add(result);
			}
		}
	}

	@Override
	public void add(Result result) {
		if (result != null && result instanceof LuceneMediaResult) {
			((LuceneMediaResult) result)
					.setFieldValues(this.searchCriteria.getCollectionLimit());
		}
		super.add(result);
	}

	public int getMaximumSearchResults() {
		return maximumSearchResults;
	}

	public void setMaximumSearchResults(int maximumSearchResults) {
		this.maximumSearchResults = maximumSearchResults;
	}

	@Override
	public void setSearchCriteria(MediaSearchCriteria searchCriteria) {

		super.setSearchCriteria(searchCriteria);

		setMediaFields();
	}

	/**
	 * Updates every LuceneMediaResult already held; other result types are left unchanged.
	 */
	public void setMediaFields() {

		for (MediaResult result : (List<MediaResult>) this.results) {
			if (result != null && result instanceof LuceneMediaResult) {
				LuceneMediaResult lr = (LuceneMediaResult) result;
				lr.setDisplayAttributeNames(this.getDisplayAttributeNames());
				lr.setFieldValues(this.searchCriteria.getCollectionLimit());
			}
		}
	}
}
