/*
 * Answers facet requests for media searches by turning search criteria into Solr facet and filter
 * queries and delegating them to solrLunaMediaDAO. It also holds an in-memory facet cache: unique
 * values, per-document value maps and per-collection media counts. The cache-reading methods use
 * that cache only while initialized is true. initialize groups the fields by collection and starts
 * a FacetCacheGenerationThread that receives this object, while startMaintenance lowers the flag,
 * drops the cached arrays and closes the Lucene reader. generateFacets and generateCustomFacets
 * share one pattern: one escaped facet query per selected value, a restriction filter from the
 * criteria, and a negative user limit replaced by facetLimit.
 */
package com.selmevia.insight.core.dao.lucene;

import com.selmevia.insight.core.dao.FacetsDao;
import com.selmevia.insight.core.domain.Authenticable;
import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.insight.core.domain.MediaField;
import com.selmevia.insight.core.domain.logic.Maintainable;
import com.selmevia.insight.core.domain.search.MediaSearchCriteria;
import com.selmevia.insight.core.domain.search.MediaSearchResult;
import com.selmevia.insight.core.domain.search.SearchFieldValue;
import com.selmevia.insight.core.domain.search.SearchValue;
import com.selmevia.insight.core.domain.search.W4SearchFieldValue;
import com.selmevia.insight.core.domain.search.lucene.LuceneSearchCriteriaParserDeprecated;
import com.selmevia.insight.core.lucene.LuceneConnectorFactory;
import com.selmevia.insight.core.lucene.LuceneDocumentFactory;
import com.selmevia.insight.core.search.facet.Facets;
import com.selmevia.insight.core.search.facet.W4Facets;
import com.selmevia.insight.core.utils.InsightCoreUtils;
import com.selmevia.insight.core.utils.ParsingUtils;
import com.selmevia.publisher.common.domain.PublisherMedia;
import com.techempower.ReflectiveComparator;

import java.io.Serializable;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.lucene.document.Document;
import org.apache.solr.client.solrj.util.ClientUtils;
import org.springframework.dao.DataAccessException;

/**
 * This class allows for media facets to be created from luna media.
 *
 */
public class LuceneFacetsDao implements FacetsDao, Maintainable, Serializable {

	/**
	 * Default serial version UID.
	 */
	private static final long serialVersionUID = 3L;

	/**
	 * A term equal to this, ignoring case, makes getUniqueValues accept every value.
	 */
	private static final String TERM_WILD_CARD = "%";
	private static Log log = LogFactory.getLog(LuceneFacetsDao.class);
	protected int[][][] mapDocIdToFieldIndexToUniqueValueId;
	/**
	 * Indexed by the int that tempStringIdToInt gives a document id. filterByFacets compares each
	 * entry with strings built by geUniqueValuesIndexes, which are 1-based positions in
	 * uniqueValues.
	 */
	protected String[][] mapDocIdToUniqueValueIds;
	protected List<FacetEntry> uniqueValues;
	/**
	 * Holds the keys of collectionIdToMediaFieldsMap; an id's position here is its slot in
	 * mapCollectionToMediaCount.
	 */
	protected List<String> unqiueCollectionId;
	protected int[] mapDocIdToCollectionId;
	/**
	 * Values are lists of MediaField, filled by constructMediaFieldMap and read by
	 * getMediaFieldsFormMediaCollectionId.
	 */
	protected Map<String, List> collectionIdToMediaFieldsMap;
	protected int threshold;// no long used.
	/**
	 * The guard in initialize keeps at most one live thread started from this object.
	 */
	protected  FacetCacheGenerationThread facetsThread;
	protected List<String> facetValueDelimiter;// Delimite the multiple values
												// yielded in the field value.
	protected List<MediaField> mediaFields;
	protected List<String> sortedUniqueValues;
	/**
	 * Being transient, both the flag and the factory come back as false and null after
	 * deserialization, so the object must be set up and initialized again.
	 */
	protected transient boolean initialized;
	protected transient LuceneConnectorFactory luceneConnectorFactory;
	protected int maximumNumberOfValuesPerGivenField = 20;
	protected int[] mapCollectionToMediaCount;

	/**
	 * Caps getUniqueValues; it defaults to 0, which still lets one entry through.
	 */
	protected int maximumNumberOfPickListValues;
	/**
	 * Used when a caller passes a negative limit, and always for related-item facets.
	 */
	protected int facetLimit = 50000;
	protected int facetMinCount = 0;
	/**
	 * Null until set; every Solr-backed facet method dereferences it.
	 */
	protected SolrLunaMediaDAO solrLunaMediaDAO = null;

	public void setLuceneConnectorFactory(LuceneConnectorFactory luceneConnectorFactory) {
		this.luceneConnectorFactory = luceneConnectorFactory;
	}

	/**
	 * Specifies the minimum number of filters for a field to be counted.
	 * 
	 * @param threshold
	 */
	public void setThreshold(int threshold) {
		this.threshold = threshold;
	}

	/**
	 * Specifies the maximum number of per field values to determine filter
	 * facevalues.
	 * 
	 * @param maximumNumberOfValuesPerGivenField
	 */
	public void setMaximumNumberOfValuesPerGivenField(int maximumNumberOfValuesPerGivenField) {
		this.maximumNumberOfValuesPerGivenField = maximumNumberOfValuesPerGivenField;
	}

	public void setFacetValueDelimiter(List<String> delimiter) {
		this.facetValueDelimiter = delimiter;
	}

	/**
	 * Sums the char codes of the id. For example, "12" gives 49 + 50 = 99 and null gives 0, so
	 * "12" and "21" map to the same int.
	 */
	public int tempStringIdToInt(String id) {
		int mappedId = 0;
		if (id != null) {
			for (int i = 0; i < id.length(); i++) {
				char c = id.charAt(i);
				mappedId += c;
			}
		}
		return mappedId;
	}

	@Override
	@Deprecated
	public int[] filterByFacets(MediaSearchResult sr) {
		List<Integer> filteredIds = new ArrayList<Integer>();
		if (this.initialized && sr != null && sr.getSearchCriteria() != null) {
			List<String> uniqueValues = this.geUniqueValuesIndexes(sr.getSearchCriteria());
			String[] docIds = sr.getResultIds();
			if (docIds != null) {
				for (String docId : docIds) {
					// The bounds check guards the array read; ids that map past the cached
					// documents are dropped.
					if (tempStringIdToInt(docId) < this.mapDocIdToUniqueValueIds.length) {
						String[] uniqueValueIndexes = this.mapDocIdToUniqueValueIds[tempStringIdToInt(docId)];
						if (!ArrayUtils.isEmpty(uniqueValueIndexes)) {
							if (ParsingUtils.containsAll(uniqueValueIndexes, uniqueValues)) {
								filteredIds.add(tempStringIdToInt(docId));
							}
						}
					}
				}
			}
		}
		return ArrayUtils.toPrimitive(filteredIds.toArray(new Integer[0]));
	}

	@Override
	public Facets generateFacets(MediaSearchResult searchResult, String sortOption) {
		// -1 makes the three-argument form fall back to facetLimit.
		return generateFacets(searchResult, sortOption, -1);
	}

	/**
	 * Generates the requested facets for the given MediaSearchResult.
	 */
	@Override
	public Facets generateFacets(MediaSearchResult searchResult, String sortOption, int userFacetLimit)
			throws DataAccessException, InvalidParameterException {

		if (searchResult == null) {
			throw new InvalidParameterException("SearchResult cannot be null!");
		}
		Facets facets = new W4Facets();
		List<String> facetQueries = new ArrayList<String>();

		// The four W4 fields are faceted on every call, whatever the criteria select.
		List<String> facetFields = new ArrayList<String>();
		facetFields.add("_luna_what");
		facetFields.add("_luna_when");
		facetFields.add("_luna_where");
		facetFields.add("_luna_who");

		// The criteria must not be null, since they are read directly below.
		MediaSearchCriteria msc = searchResult.getSearchCriteria();

		List<W4SearchFieldValue> w4SearchFieldValueList = msc.getW4SearchFieldValue();

		if (w4SearchFieldValueList != null) {
			for (W4SearchFieldValue  w4fv : w4SearchFieldValueList) {
				addFacetQuery(facetQueries, w4fv);
			}
		}

		String luceneQueryString = msc.getLuceneQueryString();

		// for facet filtering
		String filterQuery = LuceneSearchCriteriaParserDeprecated.getInstance().generateRestrictionQuery(msc);

		log.debug("luceneQueryString = " + luceneQueryString);

		// For example, -1 becomes 50000 with the default facetLimit; 0 and positive limits pass
		// through unchanged.
		if (userFacetLimit < 0)
			userFacetLimit = facetLimit;

		facets = solrLunaMediaDAO.facets(luceneQueryString, filterQuery, facetQueries, facetFields, userFacetLimit,
				sortOption, facetMinCount);

		return facets;

	}
	
	protected void addFacetQuery(List<String> facetQueries, W4SearchFieldValue w4fv) {
		// The W4 type must not be null, because its name is lowercased to build the field.
		MediaField.W4Type type = w4fv.getW4Field();
		List<SearchValue> searchValueList = w4fv.getSearchValues();
		
		// getSearchValues() must not be null. Each selected value becomes one facet query, for
		// example type WHO with value "Smith" gives "_luna_who:Smith". The value is escaped.
		for (SearchValue sv : searchValueList) {
			String facetQuery = "_luna_" + type.toString().toLowerCase() + ":" + ClientUtils.escapeQueryChars(String.valueOf(sv.getValue()));
			log.debug(facetQuery);
			facetQueries.add(facetQuery);
		}
	}

	@Override
	public Facets generateFacets(MediaSearchResult searchResult) throws DataAccessException, InvalidParameterException {
		// Facets are sorted by count when no sort option is given.
		return generateFacets(searchResult, "count");
	}

	@Override
	public Facets generateFacets(MediaSearchCriteria searchCriteria) {
		String generatedQuery = null;
		if (searchCriteria != null
				&& (generatedQuery = LuceneSearchCriteriaParserDeprecated.getInstance().generateQueryString(searchCriteria)) != null) {
			Facets productionQuerySuggestions = null;

			log.debug("start generating facets...");

			return productionQuerySuggestions;
		}
		return null;
	}

	@Override
	public List<String> getFacetValues(List<MediaField> mediaFields) throws DataAccessException {
		// Builds the sorted list only once, on the first call after initialization, when
		// uniqueValues holds entries. Later calls return the same list, and the mediaFields
		// argument is not read. After startMaintenance the call returns null until the list is
		// rebuilt.
		if (this.initialized && CollectionUtils.isEmpty(this.sortedUniqueValues)
				&& CollectionUtils.isNotEmpty(this.uniqueValues)) {
			this.sortedUniqueValues = new ArrayList<String>();
			for (FacetEntry fe : this.uniqueValues) {
				if (fe != null) {
					this.sortedUniqueValues.add(fe.getValue());
				}
			}
			// Natural String order, so upper case sorts before lower case.
			Collections.sort(this.sortedUniqueValues);
		}
		return this.sortedUniqueValues;
	}

	@Override
	public Facets generateRelatedItemFacets(MediaCollection mc, String relatedItemField, String prefix, Authenticable authenticable)
			throws DataAccessException, InvalidParameterException {
		if (relatedItemField == null) {
			throw new InvalidParameterException("relatedItemfield cannot be null!");
		}

		MediaSearchCriteria msc = new MediaSearchCriteria();
		msc.setAuthenticable(authenticable);
		List<String> fields = new ArrayList<String>();
		msc.addCollectionLimit(mc);
		fields.add(relatedItemField);

		// use here the current collection
		String luceneQueryString = "mediaCollectionId: \"" + mc.getId() + "\"";
		log.debug("luceneQueryString = " + luceneQueryString);

		return solrLunaMediaDAO.relatedItemFieldFacets(luceneQueryString, null, fields, prefix,
				facetLimit, "count", 1);

	}
	
	@Override
	public List<Pair> generateCustomFacets(MediaSearchResult searchResult, String sortOption, int userFacetLimit, List<MediaField> customFacetFields)
			throws DataAccessException, InvalidParameterException {
		if (searchResult == null) {
			throw new InvalidParameterException("SearchResult cannot be null!");
		}

		if (customFacetFields == null) {
			throw new InvalidParameterException("customFacetNames cannot be null!");
		}
		
   	  // Sorts the caller's list in place by getFacetFieldOrder, so the caller sees the new order.
   	  Collections.sort(customFacetFields, new ReflectiveComparator("getFacetFieldOrder", 2));

		List<String> facetQueries = new ArrayList<String>();
		
		MediaSearchCriteria msc = searchResult.getSearchCriteria();

		List<SearchFieldValue> cfFieldValueList = msc.getCfFieldValues();

		if (cfFieldValueList != null) {
			for (SearchFieldValue  cfFv : cfFieldValueList) {
				// Each custom value takes the SearchFieldValue overload, which builds "_luna_fct_"
				// queries rather than W4 ones.
				addFacetQuery(facetQueries, cfFv);
			}
		}

		String luceneQueryString = msc.getLuceneQueryString();

		// for facet filtering
		String filterQuery = LuceneSearchCriteriaParserDeprecated.getInstance().generateRestrictionQuery(msc);

		log.debug("luceneQueryString = " + luceneQueryString);

		if (userFacetLimit < 0)
			userFacetLimit = facetLimit;

		return solrLunaMediaDAO.customFacets(luceneQueryString, filterQuery, facetQueries, customFacetFields, userFacetLimit,
				sortOption, facetMinCount);

	}

	protected void addFacetQuery(List<String> facetQueries, SearchFieldValue cfFv) {
		// getSearchValues() must not be null.
		List<SearchValue> searchValueList = cfFv.getSearchValues();
		
		for (SearchValue sv : searchValueList) {
			// The field name is normalized and prefixed with "_luna_fct_". The value is appended
			// escaped.
			String facetQuery = "_luna_fct_" + PublisherMedia.normalizeField(cfFv.getField()) + ":" + ClientUtils.escapeQueryChars(String.valueOf(sv.getValue()));
			log.debug(facetQuery);
			facetQueries.add(facetQuery);
		}
	}

	@Override
	public int getMediaCount(List<MediaCollection> mcs) {
		// The sum is 0 when the cache is not initialized or the list is null; null collections add
		// 0.
		int toReturn = 0;
		if (this.initialized && mcs != null) {
			for (MediaCollection mc : mcs) {
				toReturn += this.getMediaCount(mc);
			}
		}
		return toReturn;
	}

	@Override
	public int getMediaCount(MediaCollection mc) {
		int toReturn = 0;
		if (this.initialized && mc != null) {
			// The collection's position in unqiueCollectionId picks its count slot. An unknown id
			// gives -1 and a count of 0.
			int index = unqiueCollectionId.indexOf(mc.getId());
			if (index >= 0 && index < this.mapCollectionToMediaCount.length) {
				toReturn = this.mapCollectionToMediaCount[index];
			}
		}
		return toReturn;
	}

	/**
	 * Finds all the unique values for the given W4Type and the term. If the
	 * given term is null or % wildcard, then all values for the given field
	 * will be returned.
	 * 
	 * 
	 */
	@Override
	public Map<String, String> getUniqueValues(MediaField.W4Type type, String term) throws DataAccessException {
		Map<String, String> toReturn = new HashMap<String, String>();
		if (this.initialized) {
			String value;
			// The cap is checked before each put, so the map can reach
			// maximumNumberOfPickListValues + 1 entries; with the default 0, one value is
			// returned.
			for (int i = 0; i < uniqueValues.size() && toReturn.size() <= this.maximumNumberOfPickListValues; i++) {
				value = uniqueValues.get(i).getValue();

				// A null type accepts values of every type; otherwise only entries whose type
				// equals it. A null or "%" term accepts every value, and any other term goes
				// through the ParsingUtils.startsWithIgnoreCaseTrim test. The value is both key
				// and value, so equal values of different types collapse to one entry.
				if(type==null){
					if (term == null || term.equalsIgnoreCase(TERM_WILD_CARD)
							|| ParsingUtils.startsWithIgnoreCaseTrim(value, term)) {
						toReturn.put(value, value);
					}
				} else if (type.equals(uniqueValues.get(i).getType())) {
					if (term == null || term.equalsIgnoreCase(TERM_WILD_CARD)
							|| ParsingUtils.startsWithIgnoreCaseTrim(value, term)) {
						toReturn.put(value, value);
					}
				}
			}
		}
		return toReturn;
	}

	private List<String> geUniqueValuesIndexes(MediaSearchCriteria criteria) {
		List<String> toReturn = new ArrayList<String>();
		if (this.initialized && criteria != null && CollectionUtils.isNotEmpty(criteria.getW4SearchFieldValue())) {
			for (W4SearchFieldValue sfv : criteria.getW4SearchFieldValue()) {
				if (sfv != null) {
					for (SearchValue sv : sfv.getSearchValues()) {
						// Finds each selected value by its (value, W4 type) pair. A hit at
						// position 0 is returned as "1", and values not in the cache are left out,
						// so filterByFacets then requires only the values it found.
						int index = this.uniqueValues.indexOf(new FacetEntry(sv.getValue(), sfv.getW4Field()));
						if (index >= 0) {
							toReturn.add("" + (index + 1));
						}
					}
				}
			}
		}
		return toReturn;
	}

	/**
	 * Allows for BaseMedia Type and fields to be constructed into a map for
	 * quick retrieval.
	 * 
	 * @param mediaFields
	 */
	private void constructMediaFieldMap(List<MediaField> mediaFields) {
		// A fresh map is built on each call. Fields whose collection id resolves to null are left
		// out.
		this.collectionIdToMediaFieldsMap = new HashMap<String, List>();
		if (mediaFields != null) {
			for (MediaField mf : mediaFields) {
				if (mf != null) {
					String key = InsightCoreUtils.getCollectionIdFromMediaField(mf);
					if (key != null) {
						if (!this.collectionIdToMediaFieldsMap.containsKey(key)) {
							this.collectionIdToMediaFieldsMap.put(key, new ArrayList<MediaField>());
						}
						this.collectionIdToMediaFieldsMap.get(key).add(mf);
					}
				}
			}
		}
		// The id order follows the map's key iteration, not the field order. The count array is
		// sized to match and starts at all zeros.
		this.unqiueCollectionId = new ArrayList<String>(this.collectionIdToMediaFieldsMap.keySet());
		this.mapCollectionToMediaCount = new int[this.unqiueCollectionId.size()];
	}

	/**
	 * Parses the given single string value into an array of values. In some
	 * cases, the given single string is a delimited set of values and needs to
	 * be parsed out to add as unique values to the FacetEntry.<br>
	 * <br>
	 * Basic tokenization will be used.
	 * 
	 * @param fieldValue
	 */
	protected String[] parseFieldValues(String fieldValue) {
		String[] fieldValues = new String[0];
		// Returns an empty array, not the value itself, when no delimiters are set or the value is
		// empty, so such a value yields no facet values.
		if (CollectionUtils.isNotEmpty(this.facetValueDelimiter) && StringUtils.isNotEmpty(fieldValue)) {
			fieldValues = ParsingUtils.splitIgnoreCaseTrim(fieldValue, this.facetValueDelimiter);
		}
		return fieldValues;
	}

	protected void logInfo(String message) {
		logInfo(message, true);
	}

	protected void logInfo(String message, boolean includeMemory) {
		if (log.isInfoEnabled()) {
			// The memory figures follow the message with no separator and are whole megabytes
			// after integer division; for example, 5,500,000 free bytes show as 5Mb.
			message = Thread.currentThread() + " " + message;
			if (includeMemory) {
				message = message + Runtime.getRuntime().freeMemory() / (1024 * 1024) + "Mb free of "
						+ Runtime.getRuntime().totalMemory() / (1024 * 1024) + "Mb available";
			}
			log.info(message);
		}
	}

	/**
	 * Finds the index of the given field among the fields of its collection.
	 * 
	 * @param mf
	 * @return 0 based index, -1 if not found.
	 */
	protected int getUniqueFieldIndex(MediaField mf) {
		// Uses the field list of the field's own collection. If that collection is not in the map,
		// the list is null and the two-argument form throws when mf is not null.
		return this.getUniqueFieldIndex(
				this.getMediaFieldsFormMediaCollectionId(InsightCoreUtils.getCollectionIdFromMediaField(mf)), mf);
	}

	protected int getUniqueFieldIndex(List<MediaField> mediaFields, MediaField mf) {
		int fieldIndex = -1;
		if (mf != null) {
			// Returns the position of the first equal field; -1 when mf is null or absent.
			for (int i = 0; i < mediaFields.size(); i++) {
				if (mf.equals(mediaFields.get(i))) {
					fieldIndex = i;
					break;
				}
			}
		}
		return fieldIndex;
	}

	protected List<MediaField> getMediaFieldsForDoc(Document doc) {
		List<MediaField> toReturn = null;
		if (doc != null) {
			// String.valueOf turns a missing id into the string "null", which is then passed on as
			// an id.
			String mediaId = String.valueOf(doc.get(LuceneDocumentFactory.LuceneAttribute.id.getAttributeName()));
			toReturn = this.getMediaFieldsFormMediaId(mediaId);
		}
		return toReturn;
	}

	protected List<MediaField> getMediaFieldsFormMediaId(String mediaId) {
		List<MediaField> toReturn = null;
		if (mediaId != null) {
			String mediaCollectionId = InsightCoreUtils.getCollectionIdFromLunaMediaId(mediaId);
			toReturn = this.getMediaFieldsFormMediaCollectionId(mediaCollectionId);
		}
		return toReturn;
	}

	protected List<MediaField> getMediaFieldsFormMediaCollectionId(String mediaCollectionId) {
		List<MediaField> toReturn = null;
		if (mediaCollectionId != null) {
			// The map must have been built by initialize first; unknown ids give null.
			toReturn = this.collectionIdToMediaFieldsMap.get(mediaCollectionId);
		}
		return toReturn;
	}

	@Override
	public void startMaintenance() throws Exception {
		// The flag is lowered before cached lookups are dropped and the reader is closed. Until
		// re-initialization, lookups return empty results, 0 or null. luceneConnectorFactory must
		// be set.
		this.initialized = false;
		this.mediaFields = null;
		this.uniqueValues = null;
		this.sortedUniqueValues = null;
		this.mapDocIdToFieldIndexToUniqueValueId = null;
		this.mapDocIdToUniqueValueIds = null;
		this.mapDocIdToCollectionId = null;
		this.unqiueCollectionId = null;
		this.luceneConnectorFactory.closeReader();
	}

	@Override
	public void endMaintenance() throws Exception {
	}

	/**
	 * Maps the given fields to their collections and builds the facet cache in a thread of its
	 * own, unless it is built or being built.
	 */
	public synchronized void initialize(List<MediaField> mediaFields) {
		// Skips the call when the cache is marked initialized or a previous build thread is still
		// alive. The method is synchronized, so two callers cannot both start a thread. This class
		// itself only ever sets initialized to false.
		if (!this.initialized && (this.facetsThread == null || !this.facetsThread.isAlive())) {
			this.mediaFields = mediaFields;
			constructMediaFieldMap(mediaFields);
			this.facetsThread = new FacetCacheGenerationThread(this);
			this.facetsThread.start();
		}
	}

	protected int initalizationDelay = 0;
	protected int initializationFacetCountDelay = 0;
	protected int initializationFacetCountBeforeDelay = 0;
	protected int loggingInterval = 0;

	public int getInitalizationDelay() {
		return initalizationDelay;
	}

	public void setInitalizationDelay(int initialSleepLength) {
		this.initalizationDelay = initialSleepLength;
	}

	public int getInitializationFacetCountDelay() {
		return initializationFacetCountDelay;
	}

	public void setInitializationFacetCountDelay(int intervalSleepLength) {
		this.initializationFacetCountDelay = intervalSleepLength;
	}

	public int getLoggingInterval() {
		return loggingInterval;
	}

	public void setLoggingInterval(int documentLoggingInterval) {
		this.loggingInterval = documentLoggingInterval;
	}

	public int getInitializationFacetCountBeforeDelay() {
		return initializationFacetCountBeforeDelay;
	}

	public void setInitializationFacetCountBeforeDelay(int documentSleepInterval) {
		this.initializationFacetCountBeforeDelay = documentSleepInterval;
	}

	public void setMaximumNumberOfPickListValues(int maximumNumberOfPickListValues) {
		this.maximumNumberOfPickListValues = maximumNumberOfPickListValues;
	}

	@Override
	public SolrLunaMediaDAO getSolrLunaMediaDAO() {
		return solrLunaMediaDAO;
	}

	@Override
	public void setSolrLunaMediaDAO(SolrLunaMediaDAO solrLunaMediaDAO) {
		this.solrLunaMediaDAO = solrLunaMediaDAO;
	}

	public void setFacetLimit(int facetLimit) {
		this.facetLimit = facetLimit;
	}

	/**
	 * Passed to Solr by generateFacets and generateCustomFacets; related-item facets use 1
	 * instead.
	 */
	public void setFacetMinCount(int facetMinCount) {
		this.facetMinCount = facetMinCount;
	}

}
