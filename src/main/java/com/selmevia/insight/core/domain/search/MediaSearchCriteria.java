/*
 * Holds the parsed form of a media search: field conditions, collection limits, sort settings,
 * target IDs and a cached Lucene query built from them. A query string enters through parse. parse
 * cuts off a trailing "Limit:" clause and resolves it against the caller's collections. It then
 * splits the rest at operator tokens into terms that become search field values. The find methods
 * set up searches without terms: over whole collections, by ID list or by media group. Call
 * setMediaFields before parseCustomFacetValues, getMediaField or getDescription, since each looks
 * fields up in that list.
 */
package com.selmevia.insight.core.domain.search;

import com.selmevia.insight.core.dao.exceptions.InvalidSearchQuery;
import com.selmevia.insight.core.domain.Authenticable;
import com.selmevia.insight.core.domain.DefaultDateField;
import com.selmevia.insight.core.domain.FullTexIndexField;
import com.selmevia.insight.core.domain.Media;
import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.insight.core.domain.MediaField;
import com.selmevia.insight.core.domain.MediaGroup;
import com.selmevia.insight.core.domain.search.lucene.LuceneSearchCriteriaParserDeprecated;
import com.selmevia.insight.core.utils.ParsingUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.SerializationUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.lucene.search.Query;
import org.springframework.context.MessageSource;

/**
 * Defines a set of criteria for searching media items.
 */
public class MediaSearchCriteria implements Serializable {

	protected static final Log log = LogFactory.getLog(MediaSearchCriteria.class);
	
	public static final String LIMIT_PREFIX = "Limit:";
    public static final String REGEX_LIMIT_DEFINITION = LIMIT_PREFIX + ".*$";
    /**
     * Matches from the first "Limit:", in any case, to the end of the query. The limit clause
     * therefore has to come last, and everything after it is read as collection names.
     */
    public static Pattern LIMIT_DEFINITION = Pattern.compile(REGEX_LIMIT_DEFINITION, Pattern.CASE_INSENSITIVE);
    
    /**
     * Matches a run of letters, digits or underscores ending in exactly one of =, | or ^. The run
     * may be empty, so a lone operator character also matches, and parseTerms starts a new term at
     * each match.
     */
    protected static final String REGEX_OPERATOR_DEFINITION = "[a-zA-Z0-9_]*[=\\|\\^]{1}";
    protected Pattern OPERATOR_DEFINITION = Pattern.compile(REGEX_OPERATOR_DEFINITION, Pattern.CASE_INSENSITIVE);
    
    protected List<MediaField> mediaFields;
	protected List<SearchFieldValue> fieldValues;
	protected List<W4SearchFieldValue> w4FieldValues;
	protected List<SearchFieldValue> cfFieldValues;
	protected List<MediaCollection> collectionLimit;
	protected List<MediaField> sortFields;
	protected String parsedQuery;
	protected MediaGroup mediaGroup;
	protected List specificMediaIds;
	protected List<String> internalMediaIds;
	protected boolean w4FilteredSearch = true;
	protected Authenticable authenticable;
	protected List<Media.MediaType> mediaTypeLimit;
	
	protected boolean sortByRequest = false;
	protected boolean sortOrder = false;			//true is reverse
	
	protected boolean annotationSearch = false;
	protected String description;
	protected transient MessageSource messageSource;
	
    public MediaSearchCriteria() {
		fieldValues = new ArrayList<SearchFieldValue>();
		w4FieldValues = new ArrayList<W4SearchFieldValue>();
		cfFieldValues = new ArrayList<SearchFieldValue>();
		sortFields = new ArrayList<MediaField>();
		collectionLimit = new ArrayList<MediaCollection>();
		mediaTypeLimit = new ArrayList<Media.MediaType>();
		setW4FilteredSearch(true);
	}
    
    public void addSortField(MediaField mediaField) {
        if(mediaField != null) {
            sortFields.add(mediaField);
        }
    }
    
    public void addSortField(List<MediaField> mediaField) {
        if(mediaField != null) {
            sortFields.addAll(mediaField);
        }
    }
    
	/**
	 * Routes by runtime type: W4SearchFieldValue instances go to w4FieldValues and everything else
	 * to fieldValues. Null is ignored.
	 */
	public void add(SearchFieldValue searchFieldValue) {
		if(searchFieldValue != null) {
			
			if(searchFieldValue instanceof W4SearchFieldValue) {
				w4FieldValues.add((W4SearchFieldValue)searchFieldValue);
			} else {
				fieldValues.add(searchFieldValue);
			}
			
		}
	}
	
	/**
	 * Appends each value whose field is a facet field to cfFieldValues, W4 values first. It never
	 * clears the list, so a second call adds the same matches again. It finds nothing while
	 * mediaFields is unset.
	 */
	public void parseCustomFacetValues() {
		if(w4FieldValues != null) {
	    	for(W4SearchFieldValue w4Fv : w4FieldValues) {
	    		if(isCustomFacetField(w4Fv.getField())) {
	    			cfFieldValues.add(w4Fv);
	    		}
	    	}
	    }
		if(fieldValues != null) {
	    	for(SearchFieldValue fv : fieldValues) {
	    		if(isCustomFacetField(fv.getField())) {
	    			cfFieldValues.add(fv);
	    		}
	    	}
	    }
	}
	
	/**
	 * Puts every value into fieldValues whatever its runtime type, unlike add.
	 */
	public void addAll(List<SearchFieldValue> searchFieldValues) {
		if(searchFieldValues != null) {
			fieldValues.addAll(searchFieldValues);
		}
	}
	
	public List<SearchFieldValue> getSearchFieldValues() {
		return fieldValues;
	}
	
	public List<W4SearchFieldValue> getW4SearchFieldValue() {
		return w4FieldValues;
	}
	
    public List<MediaField> getMediaFields() {
        return mediaFields;
    }
    
    /**
     * Resolves a name in this order: the two built-in names, each giving a new instance; then a
     * case-insensitive match in mediaFields; then a case-sensitive prefix test that yields a new
     * field carrying only that name. Null, empty and unknown names give null.
     */
    public MediaField getMediaField(String fieldName) {
        if("fullTextSearchField".equalsIgnoreCase(fieldName)) {
            return new FullTexIndexField();
        }
        
        if("defaultDateField".equalsIgnoreCase(fieldName)) {
            return new DefaultDateField();
        }
        
        if(StringUtils.isNotEmpty(fieldName) && CollectionUtils.isNotEmpty(mediaFields)) {
            for(MediaField mf : mediaFields) {
                if(mf != null && StringUtils.equalsIgnoreCase(mf.getFieldName(), fieldName)) {
                    return mf;
                }
            }
        }
        if (fieldName != null && fieldName.startsWith("_luna_media_")) {
        	MediaField mf = new MediaField();
        	mf.setFieldName(fieldName);
        	return mf;
        }
        return null;
    }
    
    public void setMediaFields(List<MediaField> mediaFields) {
        this.mediaFields = mediaFields;
    }
    
    public List<MediaField> getSortFields() {
        return sortFields;
    }
    
    public void setSortOrder(boolean order) {
    	sortOrder = order;
    }
    
    public boolean getSortOrder() {
    	return sortOrder;
    }
    
    /**
     * Exact, case-sensitive match against facet fields only, unlike the case-insensitive lookup in
     * getMediaField.
     */
    private boolean isCustomFacetField(String customFieldName) {
    	if(mediaFields != null) {
    		for(MediaField mf : mediaFields) {
    			if(mf.isFacetField() && mf.getFieldName().equals(customFieldName)) {
    				return true;
    			}
    		}
    	}
    	return false;
    }

    public List<MediaCollection> getCollectionLimit() {
		return collectionLimit;
	}

	/**
	 * Looks only at the two term lists and collectionLimit. Criteria set up only by media group,
	 * ID lists or type limits still count as empty.
	 */
	public boolean isEmpty() {
		if(CollectionUtils.isEmpty(fieldValues) && CollectionUtils.isEmpty(w4FieldValues) && CollectionUtils.isEmpty(collectionLimit)) {
			return true;
		}
		return false;
	}

	/**
	 * Sets up the query for finding all media.
	 */
	public void findAllMedia(List<MediaCollection> collections) throws InvalidSearchQuery {
		// With no limit clause, parseLimit throws on a null or empty list. Otherwise it fills
		// collectionLimit with every non-null given collection, but only if collectionLimit is
		// still empty.
		parseLimit(null, collections, true);
	}
	public void findAllMedia(MediaCollection mc) throws InvalidSearchQuery {
		List<MediaCollection> collections = new ArrayList<MediaCollection>();
		if(mc != null) {
			collections.add(mc);
		}
		findAllMedia(collections);
	}

	/**
	 * Replaces any earlier ID list with a new one holding the given IDs, empty for null or empty
	 * input, then sets collection limits as findAllMedia does.
	 */
	public void findSpecificMedia(List ids, List<MediaCollection> collections) throws InvalidSearchQuery { 
		this.specificMediaIds= new ArrayList();
		if(CollectionUtils.isNotEmpty(ids)) {
			this.specificMediaIds.addAll(ids);
		}
		findAllMedia(collections);
	}
	
    public void findInternalMedia(List<String> ids, List<MediaCollection> collections) throws InvalidSearchQuery {
        this.internalMediaIds= new ArrayList<String>();
        if(CollectionUtils.isNotEmpty(ids)) {
            this.internalMediaIds.addAll(ids);
        }
        findAllMedia(collections);
    }
	
	/**
	 * Only stores the group; collections is not read here, so collectionLimit stays as it was.
	 */
	public void findByMediaGroup(MediaGroup mediaGroup, List<MediaCollection> collections) throws InvalidSearchQuery {
		if(mediaGroup == null) {
			throw new InvalidSearchQuery("PublisherMedia group cannot be null!");
		}
		this.mediaGroup = mediaGroup;
	}
  
	public void parse(String query, List<MediaCollection> collections) throws InvalidSearchQuery {
		parse(query, collections, true);
	}
	
	/**
	 * A null or empty query changes nothing, not even the collection limit. Otherwise the
	 * untrimmed query is kept for toString. For example, "title=Games Limit: Art, Maps" splits
	 * into the limit text "Limit: Art, Maps" and the term text "title=Games".
	 */
	public void parse(String query, List<MediaCollection> collections, boolean addAllCollectionsIfNoneSpecified) throws InvalidSearchQuery {
		if(StringUtils.isNotEmpty(query)) {
			parsedQuery = query;
			
			query = StringUtils.trim(query);
			String limit = "";
			Matcher matcher = LIMIT_DEFINITION.matcher(query);
			if(matcher.find()) {
				limit = query.substring(matcher.start(), matcher.end());
				query = query.substring(0, matcher.start()).trim();
			}
		    parseLimit(limit, collections, addAllCollectionsIfNoneSpecified);
		    
		    List<String> terms = parseTerms(query);
		    SearchFieldValue.Condition lastCondition = SearchFieldValue.Condition.OR;
		    // Each term is tried first as a W4SearchFieldValue, then as a plain SearchFieldValue,
		    // and is dropped if neither parse accepts it. Only the plain parse receives
		    // lastCondition, which starts as OR and then follows the last value added.
		    for(String term : terms) {
		    	if(StringUtils.isNotEmpty(term)) {
		    		SearchFieldValue sfv = new W4SearchFieldValue();
		    		if(!sfv.parse(term)) {
		    			sfv = new SearchFieldValue();
		    			if(!sfv.parse(term, lastCondition)) {
		    				sfv = null;
		    			}
		    		}
		    		if(sfv != null) {
		    			lastCondition = sfv.getCondition();
		    			add(sfv);
		    		}
		    	}
		    }
		}
	}
    
    /**
     * Each operator match starts a term that runs to the next match, and any text before the first
     * match forms a term of its own. For "title=Games author=Dice" the matches start at 0 and 12,
     * giving "title=Games " (trailing space kept) and "author=Dice". Text with no match, including
     * "", comes back as one term; null gives an empty list.
     */
    public List<String> parseTerms(String query) {
    	List<String> terms = new ArrayList<String>();
    	if(query != null) {
    		Matcher matcher = OPERATOR_DEFINITION.matcher(query);
    		int lastStart = 0;
    		while(matcher.find()) {
    			if(lastStart < matcher.start()) {
    				String currentMatch = query.substring(lastStart, matcher.start());
    				terms.add(currentMatch);
    			}
    			lastStart = matcher.start();
    		}
    		String currentMatch = query.substring(lastStart, query.length());
			terms.add(currentMatch);
    	}
    	return terms;
    }
    
	/**
	 * Throws before anything else when collections is null or empty, so every non-empty parse
	 * needs collections even without a limit clause. Names that match no collection are only
	 * logged.
	 */
	private void parseLimit(String limit, List<MediaCollection> collections, boolean addAllCollectionsIfNoneSpecified) throws InvalidSearchQuery {
		if(CollectionUtils.isEmpty(collections)) {
			throw new InvalidSearchQuery("Must contain at least one PublisherMedia Collection to search from!"); 
		}

		if(limit != null && StringUtils.isNotEmpty(limit)) {
			limit = ParsingUtils.removePrefixIgnoreCaseTrim(limit, LIMIT_PREFIX);
			String[] split = limit.split(",");
			for(String s : split) {
				MediaCollection c = getMediaCollection(StringUtils.strip(s), collections);
				if(c != null) {
					//Limit the media to search by collection
					addCollectionLimit(c);
				} else {
					if(log.isInfoEnabled()) {
						log.info("Unable to locate collection [" + s + "]");
					}
				}
			}
		}
		
		
		// With the flag set and nothing limited yet, because there was no clause or no name
		// matched, every given collection becomes a limit. With the flag false, the limit stays
		// empty in that case.
		if(addAllCollectionsIfNoneSpecified && CollectionUtils.isEmpty(collectionLimit)) {
			//If we didn't find any collections we must search everything!
			if(collections != null) {
				setCollectionLimit(collections);
			}
		}
	}
	
	/**
	 * A linear scan by equals keeps collectionLimit free of repeats, so calling parse or
	 * setCollectionLimit again adds no duplicates. Null is ignored.
	 */
	public void addCollectionLimit(MediaCollection mc) {
		if(mc != null) {
			for(MediaCollection mcl : collectionLimit) {
				if(mcl.equals(mc)) {
					return;
				}
			}
			collectionLimit.add(mc);
		}
	}
	
	/**
	 * Merges into the existing limit rather than replacing it, one entry at a time through
	 * addCollectionLimit.
	 */
	public void setCollectionLimit(List<MediaCollection> mcs) {
		if(mcs != null) {
			for(MediaCollection mc : mcs) {
				addCollectionLimit(mc);
			}
		}
	}

	/**
	 * Compares value case-insensitively with each collection's full name, abbreviated name and ID,
	 * in list order. The first collection matching any of them wins, and null means none did.
	 */
	private MediaCollection getMediaCollection(String value, List<MediaCollection> collections) {
		MediaCollection toReturn = null;
		for(MediaCollection c : collections) {
			if(c != null && (value.equalsIgnoreCase(c.getCollectionName()) || value.equalsIgnoreCase(c.getAbbreviatedName()) || value.equalsIgnoreCase(c.getId()))) {
				toReturn = c;
				break;
			}
		}
		return toReturn;
	}

	/**
	 * Generate the description of this search which is also the search title.
	 * 
	 * Search Results: Title = Games and John = Dice
	 */
	public String getDescription() {
		return getDescription(true);
	}

	/**
	 * The description set with setDescription, or else the generated one, with the "Search
	 * Results: " title in front when withTitle is true.
	 */
	public String getDescription(boolean withTitle) {
        // A stored description is returned as is, with no "Search Results: " prefix even when
        // withTitle is true.
        if (description != null) {
            return description;
        }
        StringBuilder result = new StringBuilder();
        
        try {
            if (withTitle) {
                result.append("Search Results: ");
            }
            
            if(!CollectionUtils.isEmpty(fieldValues) || !CollectionUtils.isEmpty(w4FieldValues)) {
                //Merge all the fields together
                List<SearchFieldValue> sfvs = new  ArrayList<SearchFieldValue>();
                // fieldValues come before w4FieldValues, and duplicates are removed before
                // joining.
                sfvs.addAll(fieldValues);
                sfvs.addAll(w4FieldValues);
                
                sfvs = ParsingUtils.removeDuplicateItems(sfvs);
                
                for(SearchFieldValue sfv : sfvs) {
                    //Clone the search field value so we don't accidentally modify one in use
                    SearchFieldValue deepCopy = (SearchFieldValue)SerializationUtils.clone(sfv);
                    
                    //Use the display name which may be custom field
                    String toFind = deepCopy.field;
                    // The first exact, case-sensitive name match in mediaFields supplies the
                    // display name. Names with no match, or with no field list set, are shown as
                    // stored.
                    if(mediaFields != null) {
                        for(MediaField m : mediaFields) {
                            if(m != null && m.getFieldName() != null && m.getFieldName().equals(toFind)) {
                                deepCopy.setField(m.getDisplayName());
                                break;
                            }
                        }
                    }
                    
                    if(!sfv.equals(sfvs.get(0))) {
                        //The first value has no connector; every following one is joined by its condition.
                        result.append(" " + deepCopy.getCondition().getDisplayName() + " ");
                    }
                    result.append(deepCopy.getDescription());
                }
            }
        } catch(Exception e) {
            // Any failure, such as a value that cannot be serialized for the clone, is logged. The
            // text built so far is then returned, so the title can be cut short while the
            // exception stays here.
            log.info("Unable to generate search description (title).", e);
        }
            
		return result.toString();
	}
	
    @Override
    public String toString() {
        // The raw query from the last non-empty parse, or null if none ran.
        return parsedQuery;
    }

	public MediaGroup getMediaGroup() {
		return mediaGroup;
	}

	public List getSpecificMediaIds() {
		return specificMediaIds;
	}

	public void setSpecificMediaIds(List specificMediaIds) {
		this.specificMediaIds = specificMediaIds;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setMessageSource(MessageSource messageSource) {
		this.messageSource = messageSource;
	}
	
	/**
	 * Returns null rather than an empty array when no IDs are set; otherwise a new array in list
	 * order.
	 */
	public String[] getInternalMediaIds() {
		if(internalMediaIds == null || internalMediaIds.size() == 0) {
			return null;
		}
		String[] ret = new String[internalMediaIds.size()];
		for(int i = 0; i < internalMediaIds.size(); i++) {
			try {
				ret[i] = internalMediaIds.get(i);
			} catch(Exception e) {
				//do nothing
			}
		}
		
		return ret;
	}
	
	public boolean isW4FilteredSearch() {
		return w4FilteredSearch;
	}

	public void setW4FilteredSearch(boolean filterSearch) {
		this.w4FilteredSearch = filterSearch;
	}

	public Authenticable getAuthenticable() {
		return authenticable;
	}

	public void setAuthenticable(Authenticable authenticable) {
		this.authenticable = authenticable;
	}
	
    public void addMediaTypeLimit(Media.MediaType mt) {
        if (mt != null) {
            mediaTypeLimit.add(mt);
        }
    }
    
	public List<Media.MediaType> getMediaTypeLimit() {
		return mediaTypeLimit;
	}
    
    public boolean getSortByRequest() {
    	return sortByRequest;
    }
    
    public void setSortByRequest(boolean b) {
    	sortByRequest = b;
    }

    protected boolean luceneQueryParsed = false;
    protected Query luceneQuery = null;

    public Query luceneQuery () {
    	return luceneQuery(false);
    }
    /**
     * Parses on first use and caches the query; forceParse rebuilds it after the criteria change.
     * A checked exception is rethrown wrapped in a RuntimeException. A RuntimeException from the
     * parser is caught instead: the earlier query, or null, is returned and the parsed flag is
     * left as it was, so an unparsed query is retried next call.
     */
    public Query luceneQuery(boolean forceParse)
    {
    	try
    	{
    		if (!luceneQueryParsed || forceParse)
    			luceneQuery = LuceneSearchCriteriaParserDeprecated.getInstance().parse(this);
    		luceneQueryParsed = true;
    	} catch (Exception e) {
    		if (!(e instanceof RuntimeException))
    			throw new RuntimeException(e);
    	}
    	return luceneQuery;
    }
    
    /**
     * Only stored and returned; nothing in this class derives it from the criteria or from
     * luceneQuery.
     */
    protected String luceneQueryString = null;
    public String getLuceneQueryString()
    {
    	return luceneQueryString;
    }
    public void setLuceneQueryString(String s)
    {
    	luceneQueryString = s;
    }
	
	public final boolean REVERSE = true;
	
	//Annotation specifics
	public void setAnnotationSearch(boolean annotationSearch) {
		this.annotationSearch = annotationSearch;
	}
	
	public boolean isAnnotationSearch() {
		return annotationSearch;
	}

	public List<SearchFieldValue> getCfFieldValues() {
		return cfFieldValues;
	}

	public void setCfFieldValues(List<SearchFieldValue> cfFieldValues) {
		this.cfFieldValues = cfFieldValues;
	}
}
