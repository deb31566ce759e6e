/*
 * Holds a list of search results, an optional array of result ids, and a total count that starts
 * as the size of the constructor's list but is kept apart from the held results. getByIdentity
 * finds one result by scanning the held list.
 */
package com.selmevia.insight.core.domain.search;

import java.util.ArrayList;
import java.util.List;

import org.springframework.util.CollectionUtils;

public class SearchResult {

    /**
     * The constructor always sets this to a new ArrayList and copies in the given entries.
     */
    protected List results = null;
    protected String[] resultIds = null;
    /**
     * Changed only by the constructor and setTotalNumberOfResults; add and addAll leave it alone,
     * so it can differ from getSize.
     */
    protected long totalNumberOfResults = 0L;

    public SearchResult(List<? extends Result> results) {
        this.results = new ArrayList<Result>();
        if (results != null) {
            addAll(results);
            totalNumberOfResults = results.size();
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

    public int getSize() {
        if (results != null) {
            return results.size();
        }
        return 0;
    }

    public List<? extends Result> getResults() {
        return results;
    }

    @Deprecated
    public String[] getResultIds() {
        return resultIds;
    }

    @Deprecated
    public void setResultIds(String[] resultIds) {
        this.resultIds = resultIds;
    }

    public boolean isEmpty() {
        return CollectionUtils.isEmpty(results);
    }

    /**
     * Returns the first non-null result whose identity equals id; a null id or no match gives
     * null.
     */
    public Result getByIdentity(Object id) {
        Result toReturn = null;
        if (id != null) {
            if (!isEmpty()) {
                for (Result result : getResults()) {
                    if (result != null) {
                        if (result.getIdentity().equals(id)) {
                            toReturn = result;
                            break;
                        }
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
        this.totalNumberOfResults = num;
    }

}
