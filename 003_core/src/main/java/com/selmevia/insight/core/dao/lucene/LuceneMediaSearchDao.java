/*
 * Runs media searches against a Lucene index and wraps the hits as media search results. Each
 * lookup gets a connector from the injected factory and builds a MediaResultProcessor from the
 * configured value delimiters. It then asks the connector for one page of documents, either by
 * explicit document ids or by a query and sort built from search criteria. The factory must be set
 * before any search. Index and query failures are logged and rethrown as Spring's unchecked
 * DataRetrievalFailureException, and both maintenance hooks close the factory's reader.
 */
package com.selmevia.insight.core.dao.lucene;

import com.selmevia.insight.core.dao.MediaSearchDao;
import com.selmevia.insight.core.domain.logic.Maintainable;
import com.selmevia.insight.core.domain.search.MediaSearchCriteria;
import com.selmevia.insight.core.domain.search.MediaSearchResult;
import com.selmevia.insight.core.domain.search.lucene.LuceneMediaSearchCriteriaParser;
import com.selmevia.insight.core.domain.search.lucene.LuceneMediaSearchResult;
import com.selmevia.insight.core.domain.search.lucene.LuceneSearchCriteriaParserDeprecated;
import com.selmevia.insight.core.domain.search.lucene.LuceneSearchResult;
import com.selmevia.insight.core.domain.search.lucene.MediaResultProcessor;
import com.selmevia.insight.core.lucene.LuceneConnector;
import com.selmevia.insight.core.lucene.LuceneConnectorFactory;
import com.selmevia.insight.core.lucene.LuceneDocumentFactory;
import com.selmevia.insight.core.lucene.LuceneResultProcessor;

import java.io.IOException;
import java.security.InvalidParameterException;
import java.util.Date;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.Sort;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.DataRetrievalFailureException;

public class LuceneMediaSearchDao implements MediaSearchDao, Maintainable {

    private Log log = LogFactory.getLog(LuceneMediaSearchDao.class);

    /**
     * Shared source of connectors for every search and the target of both maintenance hooks; no
     * method checks it for null, so it must be injected before use.
     */
    private LuceneConnectorFactory luceneConnectorFactory;

    /**
     * Cap on total hits passed to the connector by the id lookup and the three-argument criteria
     * search; the four-argument overload takes its own cap instead. If never set it stays 0.
     */
    private int maximumSearchResults;

    /**
     * The same list reference is handed to every MediaResultProcessor this class creates.
     */
    protected List<String> valueDelimeter;

    public void setLuceneConnectorFactory(LuceneConnectorFactory luceneConnectorFactory) {
        this.luceneConnectorFactory = luceneConnectorFactory;
    }

    public void setMaximumSearchResults(int maximumSearchResults) {
        this.maximumSearchResults = maximumSearchResults;
    }

    public void setValueDelimeter(List<String> valueDelimeter) {
        this.valueDelimeter = valueDelimeter;
    }

    /* @see MediaSearchDao#findMedia(int[], int, int) */
    public MediaSearchResult findMedia(int[] docIds, int offset, int maximumNumberOfDocuments) throws DataAccessException {

        LuceneMediaSearchResult toReturn = new LuceneMediaSearchResult();
        LuceneSearchResult result = null;


        try {
            // Connector and processor are obtained afresh on each call; offset and
            // maximumNumberOfDocuments pick the page within the hits, bounded by the configured
            // maximumSearchResults.
            LuceneConnector connector = this.luceneConnectorFactory.getConnector();
            LuceneResultProcessor processor = new MediaResultProcessor(this.valueDelimeter);

            result = connector.fetchDocuments(processor, docIds, offset, maximumNumberOfDocuments,
                                              this.maximumSearchResults);

            toReturn = new LuceneMediaSearchResult(result);

            // Marks the display-title Lucene attribute as a display attribute of the result, as
            // the criteria search does too.
            toReturn.addDisplayAttributeName(LuceneDocumentFactory.LuceneAttribute.displayTitle.getAttributeName());

        } catch (InvalidParameterException e) {
            if (this.log.isErrorEnabled()) {
                this.log.error(e);
            }
            throw new DataRetrievalFailureException(e.getMessage(), e);
        } catch (IOException e) {
            if (this.log.isErrorEnabled()) {
                this.log.error(e);
            }
            throw new DataRetrievalFailureException("Unable to access Lucene Index!", e);
        }
        return toReturn;
    }

    /* @see MediaSearchDao#findMedia(MediaSearchCriteria, int, int) */
    public MediaSearchResult findMedia(MediaSearchCriteria criteria, int offset, int maximumNumberOfDocuments) throws DataAccessException {
        // Delegates to the four-argument overload, using the configured maximumSearchResults as
        // the cap.
        return findMedia (criteria, offset, maximumNumberOfDocuments, this.maximumSearchResults);
    }

    /**
     * Retrieve the indicated range of media in the collection matching the provided search criteria.  A range of
     * documents is matched based on the provided offset and maximum number of documents.
     *
     * @param criteria - user specified criteria to filter hits
     * @param offset - document index offset from which to begin the return set
     * @param maximumNumberOfDocuments - maximum number of documents to return in the set
     * @param maximumSearchResults - a cap on the number of search results allowed
     * @return - a search result holding the Media that fall within the correct range of documents
     * 
     */
    public MediaSearchResult findMedia(MediaSearchCriteria criteria, int offset, int maximumNumberOfDocuments,
            int maximumSearchResults)
            throws DataAccessException {

        LuceneMediaSearchResult toReturn = new LuceneMediaSearchResult();
        LuceneSearchResult result = null;

        try{
	        LuceneConnector connector = this.luceneConnectorFactory.getConnector();
	        LuceneResultProcessor processor = new MediaResultProcessor(this.valueDelimeter);

	        // The query comes from LuceneSearchCriteriaParserDeprecated while the sort comes from
	        // LuceneMediaSearchCriteriaParser; both read the same criteria.
	        Query query = LuceneSearchCriteriaParserDeprecated.getInstance().parse(criteria);

	        Sort sort = LuceneMediaSearchCriteriaParser.getInstance().getSort(criteria);

	        // These three info lines stamp the thread and wall-clock time before and after the
	        // index call and before returning, so the fetch time can be read off the log.
	        if (this.log.isInfoEnabled()) {
	        	this.log.info(Thread.currentThread() + " Before fetchDocuments: " + new Date());
	        }

	        result = connector.fetchDocuments (processor, query, sort, offset, maximumNumberOfDocuments, maximumSearchResults);

	        if (this.log.isInfoEnabled()) {
	        	this.log.info(Thread.currentThread() + " After fetchDocuments: " + new Date());
	        }

	        toReturn = new LuceneMediaSearchResult(result);

	        toReturn.addDisplayAttributeName(LuceneDocumentFactory.LuceneAttribute.displayTitle.getAttributeName());
	        // Unlike the id lookup, this result also carries the criteria that produced it.
	        toReturn.setSearchCriteria(criteria);

	        if (this.log.isInfoEnabled()) {
	        	this.log.info(Thread.currentThread() + " returning from findMedia: " + new Date());
	        }
	      }
        catch (InvalidParameterException invEcx) {
            if (this.log.isErrorEnabled()) {
                this.log.error(invEcx);
            }
            throw new DataRetrievalFailureException(invEcx.getMessage(), invEcx);
        } catch (ParseException e) {
            if (this.log.isErrorEnabled()) {
                this.log.error(e);
            }
            throw new DataRetrievalFailureException("Unable to parse search query!", e);
        } catch (IOException e) {
            if (this.log.isErrorEnabled()) {
                this.log.error(e);
            }
            throw new DataRetrievalFailureException("Unable to access Lucene Index!", e);
        }
        return toReturn;
    }

    /* @see Maintainable#startMaintenance() */
    public void startMaintenance() throws Exception {
        // Makes the same call as endMaintenance, so the reader is closed both when maintenance
        // starts and when it ends.
        this.luceneConnectorFactory.closeReader();
    }

    /* @see Maintainable#endMaintenance() */
    public void endMaintenance() throws Exception {
        this.luceneConnectorFactory.closeReader();
    }
}
