package com.selmevia.insight.core.domain.search;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.util.CollectionUtils;

/**
 * The total count is set separately and never derived from the list, so getTotalNumberOfResults()
 * may differ from getSize().
 */
public class SearchResult {
	
	protected List results;
	protected String[] resultIds;
	protected long totalNumberOfResults = 0L;
	
	/**
	 * A null list gives an empty result set. The elements are copied into a new ArrayList, so
	 * later changes to the caller's list are not seen here.
	 */
	public SearchResult(List<? extends Result> results) {
		this.results = new ArrayList<Result>();
		if(results != null) {
			addAll(results);
		}
	}

	public SearchResult() {
		this(null);
	}
	
	public void add(Result result) {
		results.add(result);
	}
	
	public void addAll(List<? extends Result> results) {
		this.results.addAll(results);
	}
	
	/**
	 * Returns the number of results held in this result set.
	 * @return number of results, 0 if there is no result list.
	 */
	public int getSize() {
		return results != null ? results.size() : 0;
	}
	
	/**
	 * @return reference to underlying results
	 */
	public List<? extends Result> getResults() {
		return results;
	}

	/**
	 * Intermediate set of id values represented by this result set.
	 * 
	 * @return set of intermediate ids represented by this result set
	 */
	public String[] getResultIds() {
		return resultIds;
	}

	public void setResultIds(String[] resultIds) {
		this.resultIds = resultIds;
	}

	/**
	 * Indicates if any results are available in this result collection
	 * @return true if no results, false otherwise
	 */
	public boolean isEmpty() {
		return CollectionUtils.isEmpty(results);
	}

	/** 
	 * Retrieves the item matching the identity value if contained in result set.
	 * 
	 * @param id
	 * @return object representing result if identity value in set, null otherwise
	 */
	public Result getByIdentity(Object id)
	{
		Result toReturn = null;
		
		Result result = null;
		
		// A null id or an empty set returns null without iterating. Null entries are skipped, and
		// the first match wins.
		if(id != null && !isEmpty())
		{
			for(Iterator iterator = getResults().iterator(); iterator.hasNext();)
			{
				result = (Result)iterator.next();
				
				if(result != null)
				{
					// Matching uses equals on the identity, so id must have the identity's type:
					// an Integer 5 does not match a Long 5.
					if(result.getIdentity().equals(id))
					{
						toReturn = result;
						break;
					}
				}
			}
		}
		
		return toReturn;
	}

	public long getTotalNumberOfResults() {
		return totalNumberOfResults;
	}

	public void setTotalNumberOfResults(long num) {
		totalNumberOfResults = num;
	}
}
