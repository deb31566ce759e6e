/*
 * Search result that adds a maximum result count to the result list handled by SearchResult; this
 * class only stores and returns that count and never uses it itself.
 */
package com.selmevia.insight.core.domain.search.lucene;

import com.selmevia.insight.core.domain.search.Result;
import com.selmevia.insight.core.domain.search.SearchResult;

import java.util.List;

public class LuceneSearchResult extends SearchResult {

    protected int maximumSearchResults;

    public LuceneSearchResult() {
    }

    public LuceneSearchResult(List<Result> results)
    {
        super(results);
    }

    public int getMaximumSearchResults() {
        return maximumSearchResults;
    }

    public void setMaximumSearchResults(int maximumSearchResults)
    {
        this.maximumSearchResults = maximumSearchResults;
    }
}
