/*
 * Runs media searches against Solr through the injected SolrServerAdapter and wraps the hits as
 * LuceneMediaSearchResult objects. The three paging findMedia overloads and findMediaRandomized
 * all pass into the private six-argument findMedia. That method builds a query string and a
 * restriction filter from the criteria and picks sort fields. It then either fetches documents
 * directly by internal media id or calls the public nine-argument findMedia, which runs the query
 * and hands the document list to a LuceneResultProcessor. findDocumentIds returns only the id
 * field of matching documents, deleteById removes documents by id, and the adapter must be set
 * before any of these calls.
 */
package com.selmevia.insight.core.dao.lucene;

import com.selmevia.insight.core.dao.MediaSearchDao;
import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.insight.core.domain.MediaField;
import com.selmevia.insight.core.domain.logic.Maintainable;
import com.selmevia.insight.core.domain.search.MediaSearchCriteria;
import com.selmevia.insight.core.domain.search.MediaSearchResult;
import com.selmevia.insight.core.domain.search.lucene.LuceneMediaSearchCriteriaParser;
import com.selmevia.insight.core.domain.search.lucene.LuceneMediaSearchResult;
import com.selmevia.insight.core.domain.search.lucene.LuceneSearchCriteriaParserDeprecated;
import com.selmevia.insight.core.domain.search.lucene.LuceneSearchResult;
import com.selmevia.insight.core.domain.search.lucene.MediaResultProcessor;
import com.selmevia.insight.core.lucene.LuceneDocumentFactory;
import com.selmevia.insight.core.lucene.LuceneResultProcessor;
import com.selmevia.publisher.common.domain.PublisherMedia;
import com.selmevia.publisher.common.solr.SolrServerAdapter;

import java.io.IOException;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrDocumentList;
import org.springframework.dao.DataRetrievalFailureException;

public class LuceneMediaSearchDao implements MediaSearchDao, Maintainable {

    private Log log = LogFactory.getLog(LuceneMediaSearchDao.class);

    /**
     * Limit passed on by the overloads that take no explicit maximumSearchResults argument.
     */
    private int maximumSearchResults;

    /**
     * Handed to the new MediaResultProcessor that the private findMedia creates on each call, so a
     * change here affects later searches only.
     */
    protected List<String> valueDelimeter;

    /**
     * Shared Solr connection used by every query and delete in this class; it stays null until
     * setSolrServerAdapter is called.
     */
    protected SolrServerAdapter solrServerAdapter;

    protected SolrLunaMediaDAO solrLunaMediaDAO = null;

    /**
     * Copied onto the criteria parser at the start of each search, so changing it affects the next
     * generated query string.
     */
    protected boolean useStrFieldForExactMatch = false;

    public void setMaximumSearchResults(int maximumSearchResults) {
        this.maximumSearchResults = maximumSearchResults;
    }

    public void setValueDelimeter(List<String> valueDelimeter) {
        this.valueDelimeter = valueDelimeter;
    }

    @Override
    public MediaSearchResult findMedia(final MediaSearchCriteria criteria, final int offset, final int maximumNumberOfDocuments) throws Exception {
        // Uses the configured maximumSearchResults, returns only the requested and required
        // fields, and applies no random sort.
        return findMedia(criteria, offset, maximumNumberOfDocuments, maximumSearchResults, false, null);
    }

    @Override
    public MediaSearchResult findMedia(final MediaSearchCriteria criteria, final int offset, final int maximumNumberOfDocuments, boolean fullData) throws Exception {
        return findMedia(criteria, offset, maximumNumberOfDocuments, maximumSearchResults, fullData, null);
    }

    @Override
    public MediaSearchResult findMedia(final MediaSearchCriteria criteria, final int offset, final int maximumNumberOfDocuments, final int maximumSearchResults) throws Exception {
        return findMedia(criteria, offset, maximumNumberOfDocuments, maximumSearchResults, false, null);
    }

    @Override
    public MediaSearchResult findMediaRandomized(MediaSearchCriteria criteria,
                                                 int maximumNumberOfDocuments, String randomSortSeed)
            throws Exception {
        // Paging always starts at offset zero here, and the seed becomes the sole sort field,
        // replacing any sort fields held by the criteria.
        return findMedia(criteria, 0, maximumNumberOfDocuments, maximumSearchResults, false, randomSortSeed);
    }

    /**
     * Find media that matches the given criteria in Solr (using query). The
     * result set is constrained my adjusting the offset and
     * maximumNumberOfDocuments parameters. The getTotalMatches method on the
     * returned MediaSearchResult object will return the total number of media
     * found that matched the criteria. Use offset and maximumNumberOfDocuments
     * to iterate through the results.
     *
     * @param criteria
     * @param offset:                        number of documents to offset the page by.
     * @param maximumNumberOfDocuments:      The maximum number of documents to return from the
     *                                       search.
     * @param maximumSearchResults:          UNUSED!! The maximum number of matches the search should
     *                                       consider.
     * @return
     * @throws Exception
     */
    @SuppressWarnings({"deprecation", "rawtypes", "unchecked"})
    private MediaSearchResult findMedia(final MediaSearchCriteria criteria, final int offset, final int maximumNumberOfDocuments,
                                        final int maximumSearchResults, boolean fullData, String randomSortSeed) throws Exception {

        LuceneMediaSearchResult toReturn = new LuceneMediaSearchResult();

        LuceneSearchResult result = null;

        // Only IOException is converted, into Spring's DataRetrievalFailureException; any other
        // exception from the parser, adapter or processor propagates unchanged to the caller.
        try {
            // A fresh processor is built per call, so no processing state carries over between
            // searches.
            LuceneResultProcessor processor = new MediaResultProcessor(valueDelimeter);

            criteria.luceneQuery();
            LuceneSearchCriteriaParserDeprecated parser = LuceneSearchCriteriaParserDeprecated.getInstance();
            // The exact-match flag must be set on the parser before generateQueryString, because
            // the query string is produced from the parser's current setting.
            parser.setStrFieldForExactMatch(this.useStrFieldForExactMatch);
            String generatedQueryString = parser.generateQueryString(criteria);
            // The restriction query is generated separately from the main query and passed
            // alongside it to the adapter.
            String filterQuery = LuceneSearchCriteriaParserDeprecated.getInstance().generateRestrictionQuery(criteria);
            log.info("Search query :" + generatedQueryString);

            SolrDocument docFor_sortableField = null;
            List<String> sortFields = null;
            boolean reverse = false;
            // A random seed overrides criteria sorting entirely: for seed 42 the only sort field
            // is random_42, and reverse stays false.
            if (randomSortSeed != null) {
                sortFields = new ArrayList<String>();
                sortFields.add("random_" + randomSortSeed);
            } else {

                if (criteria.getSortFields().size() > 0) {

                    sortFields = LuceneMediaSearchCriteriaParser.getInstance().getSortFieldNames(criteria, docFor_sortableField);
                }
                // Reverse ordering is considered only when exactly one sort field is requested;
                // with two or more fields, reverse stays false whatever getSortOrder returns.
                if (sortFields != null && criteria.getSortFields().size() == 1) {

                    if (criteria.getSortOrder()) {
                        // reverse takes the criteria's REVERSE constant, not the raw sort order
                        // flag.
                        reverse = criteria.REVERSE;
                    }
                }
            }

            log.debug(Thread.currentThread() + " Before fetchDocuments: " + new Date());
            // When internal media ids are given, the generated query, filter, sort fields and
            // response-field selection are all bypassed, and documents are fetched by id with the
            // same offset and page size.
            if (criteria.getInternalMediaIds() != null && criteria.getInternalMediaIds().length > 0) {
                log.debug("Before process solr documents");
                result = processor.processSolrDocuments(solrServerAdapter.query(criteria.getInternalMediaIds(), offset, maximumNumberOfDocuments));
            } else {

                log.debug("findMedia(): criteria mediaFields = " + criteria.getMediaFields());
                List<String> responseFields = new ArrayList<String>();

                // Field names are de-duplicated while the criteria's order is kept, e.g. fields
                // title, date, title give [title, date].
                for (MediaField f : criteria.getMediaFields()) {
                    if (!responseFields.contains(f.getFieldName())) {
                        responseFields.add(f.getFieldName());
                    }
                }

                // Full data sends a null field list to the adapter; otherwise the required fields
                // are appended after the requested ones, and these may repeat names already in the
                // list.
                if (fullData) {
                    responseFields = null;
                } else {
                    responseFields.addAll(PublisherMedia.lunaSolrRequiredFields());
                }

                result = findMedia(criteria, processor, generatedQueryString, filterQuery,
                        responseFields, sortFields, reverse, offset, maximumNumberOfDocuments);
            }

            log.debug("search result = " + result);
            // The processed result is rewrapped, replacing the empty result created at the top of
            // the method.
            toReturn = new LuceneMediaSearchResult(result);
            toReturn.addDisplayAttributeName(LuceneDocumentFactory.LuceneAttribute.displayTitle.getAttributeName());

            // setting criteria, required for consumers to properly map attribute to value:
            toReturn.setSearchCriteria(criteria);
            if (log.isInfoEnabled()) {
                log.debug(Thread.currentThread() + " returning from findMedia: " + new Date());
            }

        } catch (IOException e) {
            if (log.isErrorEnabled()) {
                log.error(e);
            }
            throw new DataRetrievalFailureException("Unable to access Lucene Index!", e);
        }


        return toReturn;
    }

    /**
     * Both maintenance hooks have empty bodies, so starting or ending maintenance has no effect on
     * searches.
     */
    @Override
    public void startMaintenance() throws Exception {

    }

    @Override
    public void endMaintenance() throws Exception {

    }

    @Override
    public SolrServerAdapter getSolrServerAdapter() {
        return solrServerAdapter;
    }

    @Override
    public void setSolrServerAdapter(SolrServerAdapter solrServerAdapter) {
        this.solrServerAdapter = solrServerAdapter;
    }

    /**
     * Runs an already generated query and converts the resulting documents. containsPublic becomes
     * true as soon as any collection in the criteria's collection limit is public and is passed to
     * the adapter; an empty collection limit leaves it false. The same collection limit goes to
     * the processor along with the documents.
     */
    @Override
    public LuceneSearchResult findMedia(MediaSearchCriteria criteria, LuceneResultProcessor processor, String queryStr, String filterQuery,
                                        List<String> responseFields, List<String> sortFields, boolean reverse, int offset, int maximumNumberOfDocuments)
            throws Exception {

        LuceneSearchResult searchResult = null;
        log.debug("findMedia(..): query = " + queryStr);

        boolean containsPublic = false;

        for (MediaCollection mc : criteria.getCollectionLimit()) {
            if (mc.isPublicCollection()) {
                containsPublic = true;
                break;
            }
        }

        SolrDocumentList docs = solrServerAdapter.query(queryStr, filterQuery, responseFields, sortFields, reverse, offset,
                maximumNumberOfDocuments, containsPublic);
        log.debug("findMedia(..): docs size = " + docs.size());
        searchResult = processor.processSolrDocumentList(docs, criteria.getCollectionLimit());
        log.debug("findMedia(..): search result = " + searchResult);
        return searchResult;
    }


    /**
     * A SolrQuery is built directly so that each sort field can be added, always in ascending
     * order. A negative offset leaves start unset, so the results begin at Solr's default start.
     * The method returns null rather than an empty array when nothing matches, and an array slot
     * stays null when its document has no id field.
     */
    @SuppressWarnings("deprecation")
    @Override
    public String[] findDocumentIds(String queryStr, List<String> sortFields, int offset,
                                    int maximumNumberOfDocuments) throws Exception {

        String[] docIds = null;

        if (queryStr == null) {
            throw new InvalidParameterException("Query cannot be null.");
        }

        if (maximumNumberOfDocuments < 1) {
            throw new InvalidParameterException("maximumNumberOfDocuments must be at least 1!");
        }
        log.info(Thread.currentThread() + " Top of LC:fetchDocumentIds " + new Date());
        // SolrQuery is used so that sort fields can be applied

        SolrQuery query = new SolrQuery();
        query.setQuery(queryStr);
        query.setRows(maximumNumberOfDocuments);
        if (offset >= 0) {
            query.setStart(offset);
        }
        if (sortFields != null) {
            for (int i = 0; i < sortFields.size(); i++) {
                query.addSortField(sortFields.get(i), SolrQuery.ORDER.asc);
            }
        }

        QueryResponse rsp = null;

        try {
            // On any query failure the adapter is marked as not authenticated before the exception
            // is logged and rethrown to the caller.
            rsp = solrServerAdapter.query(query);
        } catch (Exception e) {
            log.error("Solr: message: " + e.getMessage());
            solrServerAdapter.setAuthenticated(false);
            e.printStackTrace();
            throw e;
        }

        SolrDocumentList docs = rsp.getResults();
        if (docs != null && docs.size() > 0) {
            docIds = new String[docs.size()];

            for (int i = 0; i < docs.size(); i++) {

                Object obj = docs.get(i).getFieldValue("id");
                if (obj != null) {
                    docIds[i] = obj.toString();
                }
            }
        }

        return docIds;
    }

    /**
     * The array is wrapped as a fixed-size list view and sent to the adapter in a single call; a
     * null array makes Arrays.asList throw NullPointerException.
     */
    @Override
    public void deleteById(String[] ids) throws Exception {

        List<String> idList = Arrays.asList(ids);
        solrServerAdapter.deleteById(idList);

    }

    public SolrLunaMediaDAO getSolrLunaMediaDAO() {
        return solrLunaMediaDAO;
    }

    public void setSolrLunaMediaDAO(SolrLunaMediaDAO dao) {
        this.solrLunaMediaDAO = dao;
    }

    public void setUseStrFieldForExactMatch(boolean useStrFieldForExactMatch) {
        this.useStrFieldForExactMatch = useStrFieldForExactMatch;
    }

}
