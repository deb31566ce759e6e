/*
 * Holds a list of annotation search results plus a cap on the maximum result count. It can be
 * built from a general LuceneSearchResult by copying that result's maximum, result ids, results
 * and total count. addAll sends each item through add.
 */
package com.selmevia.insight.core.domain.search.lucene;

import com.selmevia.insight.core.domain.search.AnnotationResult;
import com.selmevia.insight.core.domain.search.AnnotationSearchResult;
import com.selmevia.insight.core.domain.search.MediaSearchCriteria;
import com.selmevia.insight.core.domain.search.Result;

import java.util.List;

public class LuceneAnnotationSearchResult extends AnnotationSearchResult {

    protected int maximumSearchResults;

    public LuceneAnnotationSearchResult(List<AnnotationResult> results) {
        super(results);
    }

    public LuceneAnnotationSearchResult() {
    }

    /**
     * A null source leaves every field at its default.
     */
    public LuceneAnnotationSearchResult(LuceneSearchResult lsr) {
        if (lsr != null) {
            this.setMaximumSearchResults(lsr.getMaximumSearchResults());
            this.setResultIds(lsr.getResultIds());
            this.results = lsr.getResults();
            totalNumberOfResults = lsr.getTotalNumberOfResults();
        }
    }

    @Override
    public void addAll(List<? extends Result> results) {
        // A null list is handed to the superclass unchanged. Otherwise, each item goes through
        // add, so any per-item handling there applies.
        if (results == null) {
            super.addAll(results);
        } else {
            for (Result r : results) {
                add(r);
            }
        }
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
    }

}
