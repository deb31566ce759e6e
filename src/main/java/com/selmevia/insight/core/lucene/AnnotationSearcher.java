/*
 * Finds groups of annotations within one media that together hold every search term, by chaining
 * annotations that lie next to each other on the image. findMediaIds selects media whose documents
 * match all terms. For each media, the least frequent term seeds the search: every annotation
 * containing it becomes a starting point, and the search recurses outward from the two far ends of
 * each annotation's polygon to nearby annotations that match a term not yet matched. Completed
 * groups are kept without duplicates per media, put in search-term order, then paged into an
 * AnnotationSearchResult. Terms, search fields, radius and user are instance state read by every
 * step.
 */
package com.selmevia.insight.core.lucene;

import com.selmevia.insight.core.dao.lucene.SolrServerAnnotationDAO;
import com.selmevia.insight.core.domain.Annotation;
import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.insight.core.domain.User;
import com.selmevia.insight.core.domain.logic.InsightFacade;
import com.selmevia.insight.core.domain.search.AnnotationSearchFieldValue;
import com.selmevia.insight.core.domain.search.AnnotationSearchResult;
import com.selmevia.insight.core.domain.search.MediaSearchCriteria;
import com.selmevia.insight.core.domain.search.SearchFieldValue;
import com.selmevia.insight.core.domain.search.lucene.LuceneAnnotationGroupResult;
import com.selmevia.insight.core.domain.search.lucene.LuceneAnnotationResult;
import com.selmevia.insight.core.domain.search.lucene.LuceneSearchResult;
import com.selmevia.insight.core.utils.ParsingUtils;
import com.selmevia.publisher.common.domain.PublisherAnnotation;
import com.selmevia.publisher.common.domain.PublisherMedia;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections.ListUtils;
import org.apache.commons.lang.SerializationUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.util.ClientUtils;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.Point;
import org.locationtech.jts.io.ParseException;
import org.locationtech.jts.io.WKTReader;
import org.locationtech.jts.operation.distance.DistanceOp;

/**
 * Instances carry the state of one search (terms, paging, the field pair, radius), and every
 * method reads it.
 */
public class AnnotationSearcher {
    protected static Log logger = LogFactory.getLog(AnnotationSearcher.class);

	/**
	 * Field queried by findMediaIds; it becomes ANNO_SEARCH_FIELD_PREFIX plus a specific
	 * annotation field when the criteria select one.
	 */
	public String parentDocSearchField = PublisherMedia.ANNOTATION_SEARCH_FIELD;
	/**
	 * Field queried for single annotations by getAnnotations, findClosest and
	 * findLeastOccurredAnnosInMedia; it is set to the selected field's bare name together with the
	 * parent field.
	 */
	public String childDocSearchField = PublisherAnnotation.ANNOTATION_SEARCH_FIELD;
	
	
	private static final int MAX_CHARACTER_DISTANCE = 2;
	
	private List<String> searchTerms;
	private List<String> collectionIds;
	private MediaSearchCriteria criteria;
	private int offset;
	private int pageSize;
    private User user;
	/**
	 * Also used as the page size when the constructor receives a negative one.
	 */
	private int d = 200000; // search radius passed to the closest-annotation lookup
	private int facetLimit = 100000;
	/**
	 * Facet counts come from this fixed field, not from childDocSearchField, so the term ordering
	 * ignores any field chosen in the criteria.
	 */
	private String facetField = "_luna_fct_" + PublisherAnnotation.ANNOTATION_SEARCH_FIELD;
	private boolean facetZeros = false;
	private String facetSort = "count";
	
	private SolrServerAnnotationDAO solrAnnotationDao;
	private InsightFacade insight;
	/**
	 * Number of average character widths an adjacent annotation may lie from an end point; see
	 * getMaxDist.
	 */
	private int maxCharDist = MAX_CHARACTER_DISTANCE;


    //prefix appended to the debug output at each recursion level
    private final String STACK_OUTPUT_STRING = "~~ | ";
    
    /**
     * The two polygon vertices farthest apart, with start holding the smaller X, plus their
     * distance, which getMaxDist divides by text length.
     */
    class TwoEnds{
    	private Point start;
    	private Point end;
    	double maxDist;
    	public TwoEnds(Point start, Point end, double maxDist) {
    		this.start = start;
    		this.end = end;
    		this.maxDist = maxDist;
    	}
    }
    
    /**
     * Lower-cases the caller's term list in place and keeps that same list object. A negative
     * offset becomes 0 and a negative pageSize becomes d, so by default 200000 groups fit on one
     * page. Search fields are resolved last because initializeSearchFields reads the stored
     * criteria.
     */
    public AnnotationSearcher(List<String> searchTerms, SolrServerAnnotationDAO solrAnnotationDao,
    		InsightFacade insight, MediaSearchCriteria criteria,
    		int offset, int pageSize) {
		if (searchTerms != null) {
			for (int i=0; i<searchTerms.size(); i++) {
				searchTerms.set(i, StringUtils.lowerCase(searchTerms.get(i)));
			}
		}
		this.searchTerms = searchTerms;
		this.solrAnnotationDao = solrAnnotationDao;
		this.insight = insight;
		this.criteria = criteria;

    	if (offset < 0) {
    		offset = 0;
    	}
    	this.offset = offset;
    	
    	if (pageSize < 0) {
    		pageSize = d;
    	}
    	this.pageSize = pageSize;
    	
    	initializeSearchFields();
	}
    
    /**
     * Uses the first criteria field that is an annotation search field other than the all-text
     * one. If none qualifies, both fields keep their defaults. Example: field F gives parent
     * ANNO_SEARCH_FIELD_PREFIX+F and child F.
     */
    private void initializeSearchFields() {
    	String fieldName = PublisherMedia.ANNOTATION_SEARCH_FIELD;
    	if (criteria != null) {
    		List<SearchFieldValue> searchFieldValues = criteria.getSearchFieldValues();
    		if (searchFieldValues != null) {
    			for (SearchFieldValue sfv : searchFieldValues) {
    				if (AnnotationSearchFieldValue.getAnnotationSearchFields().contains(sfv.getField())) {
    					if (!StringUtils.equals(AnnotationSearchFieldValue.ANNOTATION_ALL_TEXT, sfv.getField())) {
    						fieldName = sfv.getField();
    						parentDocSearchField = PublisherMedia.ANNO_SEARCH_FIELD_PREFIX + fieldName;
    						childDocSearchField = fieldName;    						
    						break;
    					}
    				}
    			}
    		}    		
    	}
    }
    
	/**
	 * With no terms set, findMediaIds returns null, so the result is empty and has no total.
	 */
	public AnnotationSearchResult doSearch() {
		
		// get the media ids

    	List<String> mediaIds = findMediaIds();
    	
    	return doSearch(mediaIds);
	}

	/**
	 * Each media id is searched on its own and its groups are appended in list order, so an id
	 * listed twice contributes its groups twice. Only groups at indexes offset to
	 * offset+pageSize-1 are copied into the result: offset 10 with pageSize 5 keeps groups 10 to
	 * 14, while the total counts every group. A null list gives an empty result with no total or
	 * criteria.
	 */
	public AnnotationSearchResult doSearch(List<String> mediaIds) {

		logger.debug("# of media Ids : " + (mediaIds==null || mediaIds.size() == 0? 0 : mediaIds.size()));
		logger.debug("Searching " + (mediaIds == null ? 0 : (mediaIds.size() + " images. [" + (mediaIds == null ? "null" : mediaIds) + "]")));

		List<ArrayList<LuceneAnnotationResult>> foundAnnos = new ArrayList<ArrayList<LuceneAnnotationResult>>();
    	AnnotationSearchResult results = new AnnotationSearchResult();
    	
    	if (mediaIds != null) {
	    	//iterating all possible image Ids:
	    	for (String mediaId: mediaIds) {
	    		
	    		// Terms are ordered least frequent first in this media, so the fewest annotations
	    		// are tried as starting points.
	    		List<String> orderedTerms = findLeastOccurredAnnosInMedia(mediaId);
	    		// searchTerms must hold at least one term at this point.
	    		String firstTerm = searchTerms.get(0); //start with the least frequent term in this media if there is one
	    		if (orderedTerms != null && orderedTerms.size() > 0)
	    			firstTerm = orderedTerms.get(0);

				ArrayList<LuceneAnnotationResult> foundAnnotations = new ArrayList<LuceneAnnotationResult>();
				List<ArrayList<LuceneAnnotationResult>> foundAnnotationGroups = new ArrayList<ArrayList<LuceneAnnotationResult>>();
	    		ArrayList<String> remainingTermsToMatch = new ArrayList<String>(searchTerms);

	    		String first = firstTerm;
				// Every remaining term equal to the seed ignoring case is dropped, duplicates
				// included; the lambda needs the effectively final copy.
				remainingTermsToMatch.removeIf(value -> value.equalsIgnoreCase(first));
	    							
				foundAnnotationGroups = findAnnotationGroup(mediaId, firstTerm, remainingTermsToMatch, foundAnnotations, foundAnnotationGroups);
	    		
	    		if (foundAnnotationGroups.size() > 0) {
	    			logger.debug("\nfoundAnnotationGroups:\n " + foundAnnotationGroups + " media: " + mediaId + "\n");
	    			foundAnnos.addAll(foundAnnotationGroups);    			
	    		}
	    		else {
	    			logger.debug("\nNot found for media: " + mediaId);
	    		}
	    	}
	    	
	    	if (foundAnnos.size() > 0)
	    		logger.debug("\n\nfoundAnnos: " + foundAnnos + "\n");
	    	
	    	for (int i=0; i<foundAnnos.size(); i++) {    		
	    		
	    		if (i >= offset && i < (offset + pageSize)) {
	        		LuceneAnnotationGroupResult lagr = new LuceneAnnotationGroupResult();
	        		for (LuceneAnnotationResult lar : foundAnnos.get(i)) {
	        			try {
	    					lagr.setMediaId(lar.getMediaId());
	    					// The group's media id is set from each entry in turn, so the last
	    					// entry's id stays. An exception on one entry is printed and the loop
	    					// goes on with the next entry.
	    					lagr.addAnnotation(lar);
	    				} catch (Exception e) {
	    					e.printStackTrace();
	    				}	        						
	        		}
	        		results.add(lagr);
	    		}
	    	}
	    	
	    	results.setTotalNumberOfResults(foundAnnos.size());
	    	if (criteria != null) {
	    		results.setSearchCriteria(criteria);
	    	}
    	}
    	
		return results;
	}

	/**
	 * Grows groups outward from currentAnno. From each end of its polygon, up to 10 annotations
	 * inside the getMaxDist radius and restricted to remaining or current terms are checked. A
	 * result that shares a token with a remaining term consumes that term; if terms remain, the
	 * search recurses from that result, otherwise the group is recorded. foundAnnoGroups is the
	 * shared accumulator and is returned. remainingTermsToMatch and foundAnnotations belong to the
	 * caller and are overwritten with a branch's progress after each recursive step.
	 */
	private List<ArrayList<LuceneAnnotationResult>> findAnnotationGroup(String mediaId, Annotation currentAnno, 
			List<String> remainingTermsToMatch, ArrayList<LuceneAnnotationResult> foundAnnotations, 
			List<ArrayList<LuceneAnnotationResult>> foundAnnoGroups, String outputPrefix) {

		// Each level adds one marker to the debug prefix, and recursive calls prepend L or R, so
		// log lines show the depth and side of the path.
		outputPrefix = outputPrefix + STACK_OUTPUT_STRING;

		try {

			// The image coordinates are wrapped as a WKT polygon. Coordinates that cannot be
			// parsed end in the ParseException handler, which returns the groups gathered so far.
			TwoEnds twoEnds = getTwoEnds(currentAnno.getImageCoordinates());

			logger.debug(outputPrefix + " Text: " + currentAnno + " Start: " + twoEnds.start + " End: " + twoEnds.end + " MaxDist: " + twoEnds.maxDist);

			/*
			 * Find closest from 2 ends
			 * 
			 * If Closest(s) is/are in remainingTermsToMatch at respectively:
			 * 		-add to foundAnnotations
			 * 		-remaining - matched
			 *     	-if still has remaining, RECURSIVE: Find closest from 2 ends
			 *     	-otherwise add the found annotations to foundAnnoGroups
			 */

			// Start first at Left end of annotation
			List<String> termFilter = new ArrayList<String>(remainingTermsToMatch);
			// The current annotation's own terms pass the filter so that results sharing its text
			// can come back as candidates for the check below.
			termFilter.addAll(currentAnno.getSearchableTerms());
			// The radius is a pixel estimate of maxCharDist average character widths of the
			// current annotation's text.
			List<LuceneAnnotationResult> closestTermsLeftEnd = findClosest(mediaId, twoEnds.start, getMaxDist(twoEnds, currentAnno.getAnnotation(), maxCharDist), 10, termFilter);

			if (closestTermsLeftEnd != null) {
				// The copies let this pass consume terms and add results without touching the
				// caller's lists until it recurses.
				List<String> _remainingTermsForLeft = new ArrayList<String>(remainingTermsToMatch);
				ArrayList<LuceneAnnotationResult> _foundAnnotations = new ArrayList<LuceneAnnotationResult>(foundAnnotations);

                LuceneAnnotationResult annoAddIfMatched = null;
                logger.debug(outputPrefix + " Closest at Start: " + closestTermsLeftEnd + " _remainingTermsForLeft: " + _remainingTermsForLeft + " currently foundAnnotations: " + _foundAnnotations);
				for (LuceneAnnotationResult anno : closestTermsLeftEnd) {

					// A result that shares a token with the current annotation and whose text is
					// not yet in the group is held back. It is added only when the same or a later
					// result matches a remaining term, so such a result never enters the group on
					// its own.
					if (listMatch(anno.getSearchableTerms(), currentAnno.getSearchableTerms())
							&& !containsIgnoreCase(_foundAnnotations, anno.getAnnotation())) {
						annoAddIfMatched = anno; //keep on find in case of other exact match
					}

					if (listMatch(anno.getSearchableTerms(), _remainingTermsForLeft)) {

                        if (annoAddIfMatched != null) {
                            _foundAnnotations.add(annoAddIfMatched);
                            logger.debug(outputPrefix + "*****************annoAddIfMatched added: " + annoAddIfMatched + " _remainingTermsForLeft: " + _remainingTermsForLeft);
                        }

						// Only the first remaining term that shares a token with the result is
						// consumed, so one result covers one term per step. The result is not
						// added again if it is already present.
						for (Iterator<String> iter = _remainingTermsForLeft.iterator(); iter.hasNext(); ) {
							String t = iter.next();

							// Example: searchable terms ["Main St."] tokenize to main and st, so
							// the remaining term "st" is consumed while "street" is not.
							if (!Collections.disjoint(tokenize(anno.getSearchableTerms()), tokenize(t))) {
								iter.remove();
    							if (!_foundAnnotations.contains(anno)) {
    	    						_foundAnnotations.add(anno);    								
    							}

                                logger.debug(outputPrefix + "*****************added: " + anno + " _remainingTermsForLeft: " + _remainingTermsForLeft);
                                break;
							}					
						}
						
						// If there's still term(s) that need(s) to be matched, find annotation recursively
						if (!_remainingTermsForLeft.isEmpty()) {
                            // The next step starts from the full annotation loaded by the result's
                            // id, which must be a numeric string. The branch's term list and
                            // result list are passed on, and deeper levels update them.
                            List<ArrayList<LuceneAnnotationResult>> _foundAnnoGroups = findAnnotationGroup(mediaId, insight.getAnnotation(Integer.parseInt((String) anno.getId()), user), _remainingTermsForLeft, _foundAnnotations, foundAnnoGroups, "L" + outputPrefix);

                            // Writing the branch state back into the caller's lists makes later
                            // loop results and the right-end pass continue from this branch's
                            // progress.
                            remainingTermsToMatch.clear();
                            remainingTermsToMatch.addAll(_remainingTermsForLeft);
                            foundAnnotations.clear();
                            foundAnnotations.addAll(_foundAnnotations);

	    					// Groups are merged here only when the deeper levels consumed every
	    					// term.
	    					if (_foundAnnoGroups != null && _remainingTermsForLeft.isEmpty()) {
	    						addIfNotExist(foundAnnoGroups, _foundAnnoGroups);
	    					}
						}
						else {
							// No terms are left, so this branch's results form a complete group.
							addIfNotExist(foundAnnoGroups, _foundAnnotations);			
						}
					}
				}
			} //End found on the Left side
			
			//Now find on the Right side
			List<String> termFilter2 = new ArrayList<String>(remainingTermsToMatch);
			// This filter is built after the left pass, so terms consumed there through recursion
			// are no longer sought on the right.
			termFilter2.addAll(currentAnno.getSearchableTerms());
			
			List<LuceneAnnotationResult> closestTermsRightEnd = findClosest(mediaId, twoEnds.end, getMaxDist(twoEnds, currentAnno.getAnnotation(), maxCharDist), 10, termFilter2);
			
			if (closestTermsRightEnd != null) {
				List<String> _remainingTermsForRight = new ArrayList<String>(remainingTermsToMatch);
				ArrayList<LuceneAnnotationResult> _foundAnnotations = new ArrayList<LuceneAnnotationResult>(foundAnnotations);

                LuceneAnnotationResult annoAddIfMatched = null;
                logger.debug(outputPrefix + " Closest at End: " + closestTermsRightEnd + " _remainingTermsForRight: " + _remainingTermsForRight + " currently foundAnnotations: " + _foundAnnotations);
				for (LuceneAnnotationResult anno : closestTermsRightEnd) {

					if (listMatch(anno.getSearchableTerms(), currentAnno.getSearchableTerms())
							&& !containsIgnoreCase(_foundAnnotations, anno.getAnnotation())) {
						annoAddIfMatched = anno; //keep on find in case of other exact match
					}

					if (listMatch(anno.getSearchableTerms(), _remainingTermsForRight)) {

                        if (annoAddIfMatched != null) {
                            _foundAnnotations.add(annoAddIfMatched);
                            logger.debug(outputPrefix + "*****************annoAddIfMatched added: " + annoAddIfMatched + " _remainingTermsForRight: " + _remainingTermsForRight);
                        }

						for (Iterator<String> iter = _remainingTermsForRight.iterator(); iter.hasNext(); ) {
							String t = iter.next();
							
							if (!Collections.disjoint(tokenize(anno.getSearchableTerms()), tokenize(t))) {
								
	    						iter.remove();
	    						if (!_foundAnnotations.contains(anno)) {
	    							_foundAnnotations.add(anno);
	    						}

                                logger.debug(outputPrefix + "*****************added: " + anno + " _remainingTermsForRight: " + _remainingTermsForRight);
                                break;
							}
						}
						
						// If there's still term(s) that need(s) to be matched, find annotation recursively
						if (!_remainingTermsForRight.isEmpty()) {

                            List<ArrayList<LuceneAnnotationResult>> _foundAnnoGroups = findAnnotationGroup(mediaId, insight.getAnnotation(Integer.parseInt((String) anno.getId()), user), _remainingTermsForRight, _foundAnnotations, foundAnnoGroups, "R" + outputPrefix);

                            remainingTermsToMatch.clear();
                            remainingTermsToMatch.addAll(_remainingTermsForRight);
                            foundAnnotations.clear();
                            foundAnnotations.addAll(_foundAnnotations);

	    					if (_foundAnnoGroups != null && _remainingTermsForRight.isEmpty()) {
	    						addIfNotExist(foundAnnoGroups, _foundAnnoGroups);
	    					}
						}
						else
							addIfNotExist(foundAnnoGroups, _foundAnnotations);
					}
				}
			}
			
	    	return foundAnnoGroups;
		}
		catch (ParseException e) {
			e.printStackTrace();
		}
		return foundAnnoGroups;
	}

	/**
	 * Seed step. It returns null for a null term, and returns the accumulator unchanged when no
	 * terms remain. Each annotation in the media that matches currentTerm is tried as a start, and
	 * terms found in its own text are struck off. If any terms remain, the geometric search runs
	 * from that annotation with an empty group. Otherwise the annotation alone is complete, and
	 * its index entries, looked up by id, form the group.
	 */
	private List<ArrayList<LuceneAnnotationResult>> findAnnotationGroup(String mediaId, String currentTerm, ArrayList<String> remainingTermsToMatch, 
			ArrayList<LuceneAnnotationResult> foundAnnotations, List<ArrayList<LuceneAnnotationResult>> foundAnnoGroups) {
		
		if (currentTerm == null) {
			return null;
		}
		if (remainingTermsToMatch == null || remainingTermsToMatch.size()==0) {
			return foundAnnoGroups;
		}
		
		logger.debug("+++++++++++++++++++currentTerm: " + currentTerm);
		
		List<Annotation> annotList = getAnnotations(currentTerm, mediaId);		
		for (Annotation a : annotList) {
			// The clone gives each starting annotation its own term list.
			List<String> remainingTermsToMatch_ = (ArrayList<String>) SerializationUtils.clone(remainingTermsToMatch);
			remainingTermsToMatch_ = removeMatchedLowerCase(a, remainingTermsToMatch_);
			
			if (remainingTermsToMatch_.size() > 0) {	//still some terms need to be matched, find more annotations
				// Entries enter the group only from findClosest results, so the starting
				// annotation appears in it only when that lookup returns it.
				List<ArrayList<LuceneAnnotationResult>> _foundAnnoGroups =  findAnnotationGroup(mediaId, a, new ArrayList<String>(remainingTermsToMatch_), 
								new ArrayList<LuceneAnnotationResult>(), foundAnnoGroups, "");
				addIfNotExist(foundAnnoGroups, _foundAnnoGroups);
			}
			else {								//all matched, find and add to foundAnnoGroups
				List<ArrayList<LuceneAnnotationResult>> _foundAnnoGroups = new ArrayList<ArrayList<LuceneAnnotationResult>>();
				ArrayList<LuceneAnnotationResult> currentAnnoResult = 
						(ArrayList<LuceneAnnotationResult>)solrAnnotationDao.findByAnnotationId(a.getId());
				if (currentAnnoResult != null)
					_foundAnnoGroups.add(currentAnnoResult);
				
				addIfNotExist(foundAnnoGroups, _foundAnnoGroups);
			}
		}
		
	    return foundAnnoGroups;
	}
	
	// lower-cases, strips special characters and splits on whitespace
	private List<String> tokenize(String text) {
		List<String> emptyList = new ArrayList<String>();
		if (text == null || text.length() == 0)
			return emptyList;
		
		text = text.toLowerCase();
        // Example: "St. Paul's  Church" becomes "st pauls church" and then [st, pauls, church].
        // Leading whitespace yields an empty first token, and the returned list has a fixed size.
        String cleanedInput = text.replaceAll("[^\\w\\s]","");
        String[] wordsInAnno = cleanedInput.split("\\s+");

		if (wordsInAnno == null || wordsInAnno.length == 0) {
			return emptyList;
		}
		else {
			return Arrays.asList(wordsInAnno);				
		}
	}

	// distinct tokens of all texts in the list
	private List<String> tokenize(List<String> list) {
		// The set removes duplicate tokens, so the returned order is unspecified; callers only
		// test membership or overlap.
		Set<String> wordSet = new HashSet<String>();
		
		if (list == null || list.isEmpty()) {
			return new ArrayList<String>();
		}
		
		for (String text : list) {
			wordSet.addAll(tokenize(text));
		}
		
		return new ArrayList<String>(wordSet);
	}
	
	/**
	 * Returns a new lower-cased list without every term that equals a token of the annotation
	 * text; OCR text is not consulted. Example: terms [Main, Street, Park] with text "Main St."
	 * give [street, park]. A null annotation or null list returns the input as it is, not
	 * lower-cased.
	 */
	private List<String> removeMatchedLowerCase(Annotation annot, List<String> terms) {
		if (annot == null || terms == null)
			return terms;
		
		List<String> termListLowerCase = new ArrayList<String>();
		for (String s : terms) {
			termListLowerCase.add(s.toLowerCase());
		}
		
		// remove matched terms
		termListLowerCase.removeAll(tokenize(annot.getAnnotation()));
		
		return termListLowerCase;
	}
	
	/**
	 * Loads the media's annotations whose indexed field contains the term as a phrase, at most
	 * 1000 hits. Each hit is then re-checked word by word against its stored text and OCR text.
	 * Hits the facade cannot load are skipped.
	 */
	private List<Annotation> getAnnotations(String term, String mediaId) {
         long startTime = System.currentTimeMillis();
         List<Annotation> annotList = new ArrayList<Annotation>();

         SolrQuery sq = new SolrQuery();
         // Escaping the term and wrapping it in quotes makes it a phrase query, so characters with
         // a query meaning are matched literally.
         String query = childDocSearchField + ":\"" + ClientUtils.escapeQueryChars (term) + "\"";
         sq.setQuery(query);
         
         // restrict to annotations of the given media
         String fq = PublisherAnnotation.MEDIA_ID + ":\"" + mediaId + "\"";
         sq.setFilterQueries(fq);
         
         sq.addField(PublisherAnnotation.ANNOTATION_ID);
         sq.addField(PublisherAnnotation.MEDIA_ID);
         sq.addField(PublisherAnnotation.ANNOTATION_SEARCH_FIELD);
         sq.addField(childDocSearchField);
         sq.setRows(1000);
         List<PublisherAnnotation> pms = solrAnnotationDao.find(sq);
         
         if (pms != null) {
             for (PublisherAnnotation pm : pms) {
            	 Annotation a = insight.getAnnotation(pm.getId(), user);
            	 if (a == null) {
            		 continue;
            	 }

                 // Null text counts as empty, and splitting on whitespace gives the words compared
                 // with the term.
                 String[] annoArr = (a.getAnnotation() == null ? "" : a.getAnnotation()).split("\\s+");
                 String[] ocrArr = (a.getOcrText() == null ? "" : a.getOcrText()).split("\\s+");
          
				// skip annotations whose text and OCR text both lack the term
				if (	!(ParsingUtils.equalsIgnoreCase(term, annoArr)) &&
						!(ParsingUtils.equalsIgnoreCase(term, ocrArr))
							) {
					 
					logger.error("Skipping: Annotation id: " + a.getId() + " term: " + term + " does not match: " + 
							 		(a.getAnnotation() == null ? "" : a.getAnnotation()) + " or " + (a.getOcrText() == null ? "" : a.getOcrText()) + "!");
					continue;
				}
				
         		if (a != null) {
         			annotList.add(a);
         		}
             }
         }
         
         logger.debug("getAnnotations() term: " + term + " mediaId: " + mediaId + " took: " + (System.currentTimeMillis() - startTime) + "ms");
         return annotList;
	}
	
	/**
	 * Returns null when there are no terms. Otherwise it returns one media id per returned
	 * document that has one, without removing duplicates. The query ANDs every term on the parent
	 * field, so terms main and st give F:main AND F:st. The filter joins optional collection ids,
	 * the criteria's specific media ids and its collection limit; terms inside each group are ORed
	 * and the groups are ANDed.
	 */
	public List<String> findMediaIds() {
    	if (searchTerms == null || searchTerms.size() == 0) {
    		return null;
    	}
    	
    	long startTime = System.currentTimeMillis();
    	
    	List<String> foundMediaIds = new ArrayList<String>();
    	
        String query = "";
        String filterQuery = "";
		for (String term : searchTerms) {
			query = query + (StringUtils.isNotBlank(query) ? " AND " : "") + parentDocSearchField + ":" + ClientUtils.escapeQueryChars (term);
		}
		
		if (collectionIds != null) {
			for (String cid : collectionIds) {
				filterQuery = filterQuery + (StringUtils.isNotBlank(filterQuery) ? " OR " : "") + PublisherAnnotation.MEDIA_COLLECTION_ID + ":\"" + cid + "\"";
			}			
		}
		// filter media ids
		List<String> idList = (criteria == null ? null : criteria.getSpecificMediaIds());
		if (idList != null) {
			if (filterQuery.length() > 0) {
				// Example: collections a and b with media id 1 give (C:"a" OR C:"b") AND
				// mediaId:"1".
				filterQuery = "(" + filterQuery + ") AND ";
			}
			String idFilter = "";
			for (String id : idList) {
				idFilter = idFilter + (StringUtils.isBlank(idFilter) ? "" : " OR") + " mediaId:\"" + ClientUtils.escapeQueryChars (id) + "\"";
			}
			filterQuery = filterQuery + idFilter;
		}
		 
        String collFilter = "";
		if (criteria != null && criteria.getCollectionLimit() != null) {
			for (MediaCollection mc : criteria.getCollectionLimit()) {
				collFilter = collFilter + (StringUtils.isNotBlank(collFilter) ? " OR " : "") 
						+ PublisherMedia.MEDIA_COLLECTION_ID + ":\"" + mc.getId() + "\"";
			}			
		}
		if (StringUtils.isNotBlank(collFilter)) {
			// The collection limit is ANDed with everything built so far, or used alone when
			// nothing else was built.
			filterQuery = (StringUtils.isBlank(filterQuery) ? collFilter : ("(" + filterQuery + ") AND (" + collFilter + ")"));
		}
		
		SolrQuery sq = new SolrQuery();
        sq.setQuery(query);
        sq.addFilterQuery(filterQuery);
        sq.addField(PublisherAnnotation.ANNOTATION_ID);
        sq.addField(PublisherAnnotation.MEDIA_ID);
        // Documents beyond 100000 rows are not returned.
        sq.setRows(100000);
        List<PublisherAnnotation> pas = solrAnnotationDao.find(sq);
        
        if (pas != null) {
            for (PublisherAnnotation pa : pas) {
        		if (pa.getMediaId() != null) {
        			foundMediaIds.add(pa.getMediaId());
        		}
            }
        }
    	
        logger.debug("findMediaIds() found: " + foundMediaIds.size() + " took: " + (System.currentTimeMillis() - startTime) + "ms");
        
		return foundMediaIds;
	}
	
	// Get the 2 farthest points
	// The leftmost of the two is returned as start
	private TwoEnds getTwoEnds(String pointsInPolygon) throws ParseException {
		// Compares every vertex pair, so the cost grows with the square of the vertex count. Only
		// a strictly larger distance replaces the pair, so the first pair at the greatest distance
		// wins ties. Example: "0 0, 10 0, 10 2, 0 2, 0 0" gives start (0,0), end (10,2) and
		// maxDist of about 10.2.
		WKTReader reader = new WKTReader(); 
		// The string must be the body of a WKT polygon ring; a parse failure is thrown to the
		// caller.
		Geometry geom = reader.read("POLYGON((" + pointsInPolygon + "))");
		GeometryFactory gf = new GeometryFactory();
	    
	    double maxDist = 0;
	    Point start = null;
	    Point end = null;
	    
	    for (Coordinate c : geom.getCoordinates()) {
	    	Point p = gf.createPoint(c);
	    	
	    	for (Coordinate c2 : geom.getCoordinates()) {
	    		Point p2 = gf.createPoint(c2);
	    		
	    		double d = DistanceOp.distance(p, p2);
	    		
	    		if (d > maxDist) {
	    			maxDist = d;
	    			start = p;
	    			end = p2;
	    		}
	    	}
	    }
	    
	    // When both X values are equal, the pair keeps the order in which it was found.
	    if (start.getX() > end.getX()) {
	    	return new TwoEnds(end, start, maxDist);
	    }
	    else {
	    	return new TwoEnds(start, end, maxDist);	    	
	    }
	}
    
    /**
     * Asks the DAO for up to maxResult annotations of the media within radius d of the point,
     * limited to filteredByTerms. It then drops results whose score attribute exceeds maxDist, so
     * the score is read as a distance. A score that cannot be parsed is printed and that result is
     * kept. maxDist filters only here; the DAO radius is d.
     */
    private List<LuceneAnnotationResult> findClosest(String mediaId, Point point, double maxDist, int maxResult, List<String> filteredByTerms) {
    	
    	long startTime = System.currentTimeMillis();
    	
    	// The point is passed as "x y".
    	LuceneSearchResult pointResult = solrAnnotationDao.findClosestByImageCoordinate(mediaId, String.valueOf(point.getX())  + " " + String.valueOf(point.getY()), 
					    		d, maxResult, user, filteredByTerms, childDocSearchField);
    	
    	List<LuceneAnnotationResult> closestTerms = new ArrayList<LuceneAnnotationResult>();
    	
    	if (pointResult != null && pointResult.getResults().size() > 0) {
        	List<LuceneAnnotationResult> results = (List<LuceneAnnotationResult>) pointResult.getResults();
        	
        	for (LuceneAnnotationResult lar : results) {
				try {
					if (Double.parseDouble((String)lar.getAttributes().get("score")) > maxDist) {
						logger.debug("Found: " + lar.getAnnotation() + " score: " + lar.getAttributes().get("score")+ " id: " + lar.getId() + " maxDist: " + maxDist + " skipped.");
						continue;
					}
					else {
						logger.debug("Found: " + lar.getAnnotation() + " score: " + lar.getAttributes().get("score")+ " id: " + lar.getId() + " maxDist: " + maxDist);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				closestTerms.add(lar);
        	}
    	}
    	
    	logger.debug("findClosest() took: " + (System.currentTimeMillis() - startTime) + "ms");
    	return closestTerms; //will return terms with shortest distances 
    }
    
    /**
     * Facets the media's annotations that match any term; rows 0 fetches counts only. It keeps
     * facet values that equal a search term ignoring case, lower-cased and distinct. Example:
     * facets main, park, st in descending count give [st, park, main]. Terms with no facet value
     * are left out, so the list can be shorter than searchTerms or empty.
     */
    private List<String> findLeastOccurredAnnosInMedia(String mediaId) {
    	long startTime = System.currentTimeMillis();

		SolrQuery sq = new SolrQuery();
        String query = "";		
		for (String term : searchTerms) {
			query = query + (StringUtils.isNotBlank(query) ? " OR " : "") + childDocSearchField + PublisherAnnotation._LOWERCASE + ":" + ClientUtils.escapeQueryChars (term);
		}
		sq.setQuery(query);
		String fq = PublisherAnnotation.MEDIA_ID + ":\"" + mediaId + "\"";
        sq.setFilterQueries(fq);
        sq.addFacetField(facetField);
        sq.setFacet(true);
        sq.setFacetLimit(facetLimit);
        sq.setFacetSort(facetSort);
        // With facet.zeros false, values with a zero count are left out.
        sq.set("facet.zeros", facetZeros);
        sq.addField(PublisherAnnotation.ANNOTATION_ID);
        sq.addField(PublisherAnnotation.MEDIA_ID);
        sq.addField(PublisherAnnotation.ANNOTATION_SEARCH_FIELD);
        sq.addField(childDocSearchField);
        sq.setRows(0);
        
        List<String> facets = solrAnnotationDao.facets(sq);
        
        List<String> foundList = new ArrayList<String>();
        for (String f : facets) {
        	if (!foundList.contains(f.toLowerCase()) && containsStringIgnoreCase(searchTerms, f)) {
        		foundList.add(f.toLowerCase());
        	}
        }
        // facets come sorted by count, so reversing puts the least occurring first
        Collections.reverse(foundList);

        logger.debug("findLeastOccurredAnnosInMedia() mediaId: " + mediaId + " took: " + (System.currentTimeMillis() - startTime) + "ms");
        return foundList;
    }
    
    /**
     * Compares whole annotation texts, not tokens, so a different result with the same text counts
     * as present.
     */
    private boolean containsIgnoreCase(List<LuceneAnnotationResult> annotList, String term) {
    	if (annotList == null || annotList.size() == 0 || term == null)
    		return false;
    	
    	for (LuceneAnnotationResult a : annotList) {
    		if (StringUtils.equalsIgnoreCase(term, a.getAnnotation())) {
    			return true;
    		}
    	}
    	
    	return false;
    }
    
    private boolean containsStringIgnoreCase(List<String> termList, String term) {
    	if (termList == null || termList.size() == 0 || term == null)
    		return false;
    	
    	for (String a : termList) {
    		if (StringUtils.equalsIgnoreCase(term, a)) {
    			return true;
    		}
    	}
    	
    	return false;
    }
    
    /**
     * True when the two lists share at least one token after both are tokenized. Example: [Main
     * St.] and [st] match, while [Main St.] and [street] do not.
     */
    @SuppressWarnings("unchecked")
	private boolean listMatch(List<String> list1, List<String> list2) {
    	List<String> tokenized1 = tokenize(list1);
    	List<String> tokenized2 = tokenize(list2);
    	
    	List matched = ListUtils.intersection(tokenized1, tokenized2);
		return (matched != null && matched.size() > 0);
    }
    
    /**
     * Null arguments are ignored. A group larger than one entry is replaced by a copy sorted into
     * search-term order before comparison, so the same members found in different orders are
     * stored once. A one-entry group is stored as the caller's list object itself. Lists are
     * compared element by element with equals.
     */
    private void addIfNotExist(List<ArrayList<LuceneAnnotationResult>> groups, ArrayList<LuceneAnnotationResult> groupToAdd) {
    	if (groups == null || groupToAdd == null) {
    		return;
    	}
    	
    	if (groupToAdd.size() > 1) {
    		groupToAdd = sort(groupToAdd);
    	}
    	
    	for (ArrayList<LuceneAnnotationResult> group : groups) {
    		if (ListUtils.isEqualList(group, groupToAdd)) {
    			logger.debug("\nAlready exists! " + groupToAdd);
    			logger.debug("\nEquals " + group);
    			return;
    		}
    	}
    	
    	groups.add(groupToAdd);
    }
    
    /**
     * Each group goes through the single-group method, so duplicates within groupsToAdd are
     * dropped as well.
     */
    private void addIfNotExist(List<ArrayList<LuceneAnnotationResult>> groups, List<ArrayList<LuceneAnnotationResult>> groupsToAdd) {
    	if (groups == null || groupsToAdd == null) {
    		return;
    	}
    	
    	for (ArrayList<LuceneAnnotationResult> groupToAdd : groupsToAdd)
    		addIfNotExist(groups, groupToAdd);
    }
    
    /**
     * Puts each result in the bucket of the first search term found among its tokens whose bucket
     * does not already hold it, then joins the buckets in term order. A result whose tokens
     * contain no search term is dropped. Example: terms [main, st] and group [St., Main] give
     * [Main, St.].
     */
    private ArrayList<LuceneAnnotationResult> sort(ArrayList<LuceneAnnotationResult> groups) {
    	ArrayList<ArrayList<LuceneAnnotationResult>> lists = new ArrayList<ArrayList<LuceneAnnotationResult>>(searchTerms.size());

    	for (int i=0; i<searchTerms.size(); i++) {
    		lists.add(new ArrayList<LuceneAnnotationResult>());
    	}

    	for (LuceneAnnotationResult anno : groups) {
    		for (int i=0; i<searchTerms.size(); i++) {
    			if (tokenize(anno.getSearchableTerms()).contains(searchTerms.get(i).toLowerCase())) {
    				if (!lists.get(i).contains(anno)) {
        				lists.get(i).add(anno);
        				break;
    				}
    			}
    		}
    	}
    	
    	ArrayList<LuceneAnnotationResult> newGroups = new ArrayList<LuceneAnnotationResult>();
    	for (ArrayList<LuceneAnnotationResult> list : lists) {
    		newGroups.addAll(list);
    	}
    	
    	return newGroups;
    }
    
    /**
     * Estimates a pixel radius as the polygon span divided by the text length, times the allowed
     * characters. Example: span 100 and text "Main" give 25 per character, times 2 is 50. Null
     * input or a zero limit returns 0, so findClosest keeps only results scoring 0 or less. Empty
     * text gives an infinite or NaN radius, and then no result is dropped.
     */
    private double getMaxDist(TwoEnds twoEnds, String term, int maxAllowedCharDist) {
    	if (twoEnds == null || term == null || maxAllowedCharDist == 0) {
    		return 0;
    	}
    	
    	
    	double avWidth = twoEnds.maxDist / term.length();
    	
    	return avWidth * maxAllowedCharDist;
    }

    /***
     * set the search terms with the input list of Strings.
     * @param searchTerms List of String search terms.
     */
	public void setSearchTerms(List<String> searchTerms) {
		// Copies the terms into a new lower-cased list and ignores null; the search fields are not
		// recomputed here.
		if (searchTerms != null) { 
			List<String> lowerCaseTerms = new ArrayList<String>();
			for (String t : searchTerms) {
				lowerCaseTerms.add(StringUtils.lowerCase(t));
			}
			this.searchTerms = lowerCaseTerms;
		}
	}
	
	/***
	 * Set the radius for a circle centered at a point to find a certain annotation
	 * (points in a polygon)
	 * @param d int default value is 200000 
	 */
	public void setD(int d) {
		// Changes only the DAO lookup radius; a pageSize already set in the constructor keeps its
		// value.
		this.d = d;
	}
	
    /***
     * set the annotation DAO used for searching
     * @param solrAnnotationDao
     */
	public void setSolrAnnotationDao(SolrServerAnnotationDAO solrAnnotationDao) {
		this.solrAnnotationDao = solrAnnotationDao;
	}

	/***
	 * Maximum allowed character number to calculate the distance limit expressed in pixels
	 * (an estimate of how far characters in the phrase can be in pixels) when looking for closests 
	 * 
	 * @param maxCharDist int See MAX_CHARACTER_DISTANCE 
	 */
	public void setMaxCharDist(int maxCharDist) {
		// A value of 0 makes getMaxDist return 0.
		this.maxCharDist = maxCharDist;
	}
}
