/*
 * Builds the media field definitions and per-item field values for media collections. It reads
 * them from a publisher media document, from a field table through inherited query helpers, or
 * from InsightSmartClient calls, and the inherited isLuna6 flag picks the source. For one media
 * item, the document lookup and an optional AI-generated summary run side by side on a shared
 * 20-thread pool, then merge so that a summary already in the document is relabeled instead of
 * duplicated. Results are kept in LRUCache and UnboundCache maps keyed by collection id or media
 * id, and fetchMediaFields loads one table query into several category caches at once. initialize
 * sizes the bounded caches and builds the static W4 list; startMaintenance purges the caches and
 * clears the initialized flag so endMaintenance can run initialize again.
 */
package com.selmevia.insight.core.dao.legacy;

import com.talrabex.insight.server.CriterionValue;
import com.talrabex.insight.server.FieldMapping;
import com.talrabex.insight.server.FieldStandard;
import com.talrabex.insight.server.FieldValue;
import com.talrabex.insight.server.FieldValueGroup;
import com.talrabex.insight.server.GroupInformation;
import com.talrabex.insight.server.ImageFile;
import com.talrabex.insight.server.InsightSmartClient;
import com.talrabex.insight.server.MediaMetaData;
import com.talrabex.insight.server.ObjectDataRecord;
import com.talrabex.insight.server.ResultsProgressListener;
import com.talrabex.insight.server.TrinityCollectionInfo;
import com.selmevia.insight.core.dao.MediaFieldDao;
import com.selmevia.insight.core.dao.http.AIServiceDAO;
import com.selmevia.insight.core.domain.GeneratedSummary;
import com.selmevia.insight.core.domain.LunaMedia;
import com.selmevia.insight.core.domain.Media;
import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.insight.core.domain.MediaField;
import com.selmevia.insight.core.domain.MediaFieldValue;
import com.selmevia.insight.core.domain.SharedMediaCollection;
import com.selmevia.insight.core.domain.SharedMediaField;
import com.selmevia.insight.core.domain.cache.LRUCache;
import com.selmevia.insight.core.domain.cache.UnboundCache;
import com.selmevia.insight.core.domain.logic.Maintainable;
import com.selmevia.insight.core.utils.MediaFieldUtils;
import com.selmevia.insight.core.utils.ParsingUtils;
import com.selmevia.publisher.common.domain.PublisherMedia;

import java.security.InvalidParameterException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.annotation.PostConstruct;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.dbutils.handlers.BeanListHandler;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.DataRetrievalFailureException;

/**
 * Relies on inherited helpers (constructObject, constructObjects, deleteObjects, batchInsert,
 * getMetadataBean, constructCollectionInfo, getInsightSmartClient, getGroupInfo) and on the
 * solrMediaDAO and isLuna6 members; Maintainable ties cache purging to startMaintenance and
 * endMaintenance.
 */
public class LegacyMediaFieldDao extends LegacyBaseDao implements MediaFieldDao, Maintainable {
	
	protected Log log = LogFactory.getLog(getClass());
	
    /**
     * Fallback display name, used whenever the configured aiGeneratedSummaryDisplayName is blank.
     */
    public static final String AI_GENERATED_SUMMARY_DISPLAY_NAME = "AI-Generated Summary";
    /**
     * Field name given to a generated summary; getMediaFieldValuesInternal also searches the
     * document values for a field whose display name equals this string.
     */
    public static final String AI_GENERATED_SUMMARY_FIELD_NAME = "ai_generated_summary";

    /**
     * When Spring injects this, a missing property yields "Summary", which overrides the
     * initializer; the initializer holds only if the object is built without property injection.
     */
    @Value("${legacyMediaFieldDao.aiGeneratedSummaryDisplayName:Summary}")
    protected String aiGeneratedSummaryDisplayName = AI_GENERATED_SUMMARY_DISPLAY_NAME;

	/**
	 * Optional bean; when it is absent, getMediaFieldValuesInternal starts no summary task and
	 * getGeneratedSummaryMediaFieldValue returns null.
	 */
	@Autowired(required = false)
	protected AIServiceDAO aiServiceDAO;

	/**
	 * Bounded caches sized in initialize. mediaFieldCache maps a collection id to its MediaField
	 * list, mediaFieldValueCache maps a media id to its sorted field values, and groupInfoCache
	 * maps a collection id to the GroupInformation used for unique-value lookups.
	 */
	protected LRUCache mediaFieldCache = new LRUCache();
	protected LRUCache mediaFieldValueCache = new LRUCache();
	protected LRUCache mediaFieldForStandardsCache = new LRUCache();
	protected LRUCache groupInfoCache = new LRUCache();
	/**
	 * Unbounded caches keyed by collection id. fetchMediaFields fills the W4, summary, preview,
	 * display-title and remaining-default-sort entries together; the display-title entry holds one
	 * MediaField rather than a list.
	 */
	protected UnboundCache w4MediaFieldsCache = new UnboundCache();
	protected UnboundCache summaryMediaFieldsCache = new UnboundCache();
	protected UnboundCache previewMediaFieldsCache = new UnboundCache();
	protected UnboundCache displayTitleMediaFieldsCache = new UnboundCache();
	protected UnboundCache remainingDefaultSortCache = new UnboundCache();
	/**
	 * Holds, per collection, the longest de-duplicated field list seen while reading values, in
	 * the order the values were read.
	 */
	protected UnboundCache mediaFieldOrderCache = new UnboundCache();

	/**
	 * Static, so it is shared by every instance. Each initialize run in which
	 * maximumMediaFieldCache is positive rebuilds it with one MediaField per MediaField.W4Type.
	 */
	private static List<MediaField> W4MediaFields;

	/**
	 * Applied only when positive; a zero or negative value makes initialize skip sizing all
	 * bounded caches and skip building the W4 list.
	 */
	@Value("${legacyMediaFieldDao.maximumMediaFieldCache:5000}")
	protected int maximumMediaFieldCache;
	
	@Value("${legacyMediaFieldDao.maximumMediaFieldValueCache:5000}")
	protected int maximumMediaFieldValueCache;
	
	@Value("${legacyMediaFieldDao.maximumMediaFieldForStandardsCache:5000}")
	protected int maximumMediaFieldForStandardsCache;
	
	/**
	 * Passed unchanged to InsightSmartClient.getUniqueList in getUniqueValues.
	 */
	protected int unqiueValuesThreshold = -1;
	protected boolean initialized = false;
	
	/**
	 * Caps the number of entries getUniqueValues returns, and initialize also reuses it as the
	 * size limit of groupInfoCache.
	 */
	@Value("${legacyMediaFieldDao.maximumNumberOfPickListValues:1000}")
	protected int maximumNumberOfPickListValues;
	
	/**
	 * When 1, media metadata values are appended after the field values; the setter stores only 0
	 * or 1.
	 */
	@Value("${legacyMediaFieldDao.showMediaInfo:1}")
	protected int showMediaInfo = 1;
	
	/**
	 * The cache limits reach the caches only through initialize, so setters called after it take
	 * effect at the next endMaintenance.
	 */
	public void setMaximumMediaFieldCache(int maximumMediaFieldCache) {
		this.maximumMediaFieldCache = maximumMediaFieldCache;
	}

	public void setMaximumMediaFieldValueCache(int maximumMediaFieldValueCache) {
		this.maximumMediaFieldValueCache = maximumMediaFieldValueCache;
	}

	public void setMaximumMediaFieldForStandardsCache(int maximumMediaFieldForStandardsCache) {
		this.maximumMediaFieldForStandardsCache = maximumMediaFieldForStandardsCache;
	}

	public void setUnqiueValuesThreshold(int unqiueValuesThreshold) {
		this.unqiueValuesThreshold = unqiueValuesThreshold;
	}
	
	/**
	 * Clamps the flag so the == 1 checks elsewhere work: 5 is stored as 1, while 0 and -3 are
	 * stored as 0.
	 */
	public void setShowMediaInfo(int showMediaInfo) {
		if (showMediaInfo >= 1) {
			this.showMediaInfo = 1;
		}
		else {
			this.showMediaInfo = 0;
		}
	}
	/**
	 * Static pool of 20 threads shared by all instances. Each getMediaFieldValuesInternal call can
	 * occupy two of its threads, one for the document fetch and one for the summary.
	 */
	private static final ExecutorService executor = Executors.newFixedThreadPool(20);
	@Override
	public List<MediaFieldValue> getMediaFieldValues(Media media) {
		return getMediaFieldValues(media, true);  // Delegate to the overloaded method, always include summary
	}

	/**
	 * Passes a null document, so the worker task looks up the publisher media by media id.
	 */
	public List<MediaFieldValue> getMediaFieldValues(Media media, boolean includeGeneratedSummary) {
		return getMediaFieldValuesInternal(media, null, includeGeneratedSummary);
	}

	public List<MediaFieldValue> getMediaFieldValues(Media media, PublisherMedia document) {
		return getMediaFieldValues(media, document, true);
	}

	/**
	 * Gets the media field values from the PublisherMedia object.
	 *
	 * @param media - domain object.
	 * @param document - the publisher media document, or null to look it up.
	 * @param includeGeneratedSummary - whether to add the AI-generated summary.
	 * @return - list of media field values.
	 */
	public List<MediaFieldValue> getMediaFieldValues(Media media, PublisherMedia document, boolean includeGeneratedSummary) {
		return getMediaFieldValuesInternal(media, document, includeGeneratedSummary);
	}

	/**
	 * With isLuna6 set, returns the synchronous getMediaFieldValuesOriginal result and adds no
	 * summary. Otherwise both tasks start before either is awaited, so a summary that finishes
	 * during the document wait of up to 30 seconds is picked up at once. A failed or timed-out
	 * document fetch leaves the list empty, but a list is still returned, possibly holding only
	 * the summary. Example: document ready at 2 s and summary at 4 s gives a return after about 4
	 * s.
	 */
	private List<MediaFieldValue> getMediaFieldValuesInternal(Media media, PublisherMedia document, boolean includeGeneratedSummary) {
		if (isLuna6) {
			return getMediaFieldValuesOriginal(media);
		}
		long startTime = System.currentTimeMillis();

		// A null document makes getSolrMediaFieldValues(media) look it up by id. That overload
		// returns null when no document is found, and the check below treats null as no values.
		CompletableFuture<List<MediaFieldValue>> solrFuture = CompletableFuture.supplyAsync(() -> {
			return document == null ? getSolrMediaFieldValues(media) : getSolrMediaFieldValues(media, document);
		}, executor);

		List<MediaFieldValue> mfvs = new ArrayList<>();

		CompletableFuture<MediaFieldValue> summaryFuture = null;

		if (includeGeneratedSummary && aiServiceDAO != null && aiServiceDAO.isSummaryEnabled()) {
			summaryFuture = CompletableFuture.supplyAsync(() -> getGeneratedSummaryMediaFieldValue(media), executor);
		}

		try {
			// Blocks the caller for up to 30 seconds; an exception thrown inside the task arrives
			// wrapped in ExecutionException and is only logged.
			List<MediaFieldValue> solrResults = solrFuture.get(30, TimeUnit.SECONDS);
			if (solrResults != null) {
				mfvs.addAll(solrResults);
			}
		} catch (TimeoutException e) {
			log.error("Timeout: getSolrMediaFieldValues took longer than 30 seconds.");
			// For a CompletableFuture, cancel(true) marks the future cancelled but does not
			// interrupt the thread already running the task.
			solrFuture.cancel(true);
		} catch (InterruptedException | ExecutionException e) {
			log.error("Error during Solr field value fetch: " + e.getMessage());
		}

		MediaFieldValue summaryFieldValue = null;

		if (summaryFuture != null) {
			try {
				// This 5-second limit counts from now, after the document wait, not from when the
				// summary task started.
				summaryFieldValue = summaryFuture.get(5, TimeUnit.SECONDS);
			} catch (TimeoutException e) {
				log.error("Timeout: addGeneratedSummary took longer than 5 seconds.");
				summaryFuture.cancel(true);
			} catch (InterruptedException | ExecutionException e) {
				log.error("Error during summary generation: " + e.getMessage());
			}
		}

		// A document field whose display name equals "ai_generated_summary" takes precedence over
		// a freshly generated summary. Its MediaField is renamed in place and the generated value
		// is not added as a second summary. Because the MediaField object itself changes, any
		// other list holding that same object, such as the copy placed in mediaFieldValueCache,
		// shows the new names too.
		MediaFieldValue summaryFvFromLibrary = getMediaFieldValueByDisplayName(AI_GENERATED_SUMMARY_FIELD_NAME, mfvs);

		if (summaryFvFromLibrary != null) {
			MediaField mf = summaryFvFromLibrary.getField();
			mf.setDisplayName(resolveAiGeneratedSummaryDisplayName());
			mf.setFieldName(AI_GENERATED_SUMMARY_FIELD_NAME);
		} else if (summaryFieldValue != null) {
			mfvs.add(summaryFieldValue);
		}

		log.debug("       getMediaFieldValues took: " + (System.currentTimeMillis() - startTime));
		return mfvs;
	}

	/**
	 * Given a collection, updates the field order cache if the provided
	 * list of mediaFieldValues has more fields than previously stored
	 */
	private void updateFieldOrderCache(String collectionId, List<MediaFieldValue> mfvs) {
		// Keeps the longest list seen: with 12 fields cached, a new list of 12 leaves the cache as
		// it is, and a list of 13 replaces it. An empty list is not stored as a first entry, and a
		// null list changes nothing.
		List<MediaField> mfList = new ArrayList<>();
		if (mfvs == null) {
			return;
		}
		for (MediaFieldValue mfv : mfvs) {
			mfList.add(mfv.getField());
		}
		mfList = ParsingUtils.removeDuplicateItems(mfList);
		if (!mediaFieldOrderCache.contains(collectionId)) {
			if (mfList.size() > 0) {
				mediaFieldOrderCache.put(collectionId, mfList);
			}
		} else if (mfList.size() > ((List) mediaFieldOrderCache.get(collectionId)).size()) {
			mediaFieldOrderCache.put(collectionId, mfList);
		}
	}

	@Override
	public List<MediaField> getFieldOrderFromCache(String collectionId) {
		// Returns null for a collection whose values have not been read since the last purge.
		return ((List) mediaFieldOrderCache.get(collectionId));
	}

	/**
	 * Constructs the MediaFieldValue object for the generated summary.
	 *
	 * @param media The media (domain object) to generate a summary for
	 * @return The constructed MediaFieldValue or null if generation failed or AI summaries are disabled.
	 */
	public MediaFieldValue getGeneratedSummaryMediaFieldValue(Media media) {
		// Returns null for non-LunaMedia input, when the service is absent or disabled, when the
		// endpoint gives an empty list, or when the first summary is blank. Only the first
		// GeneratedSummary is read, so a blank first entry yields null even if a later one has
		// text. The method runs on an executor thread, so an exception here reaches
		// getMediaFieldValuesInternal as an ExecutionException and the summary is left out.
		if (media instanceof LunaMedia) {
			long startTime1 = System.currentTimeMillis();
			LunaMedia lm = (LunaMedia) media;
			MediaCollection mc = lm.getCollection();
			if (aiServiceDAO != null && aiServiceDAO.isSummaryEnabled()) {
				List<GeneratedSummary> generatedSummary = aiServiceDAO.fetchMediaSummariesFromEndpoint(lm.getId());
				String value = generatedSummary.size() == 0 ? "" : generatedSummary.get(0).getSummary();
				if (StringUtils.isBlank(value)) {
					return null;
				}
				MediaFieldValue mediaFieldValue = null;
				String fieldName = AI_GENERATED_SUMMARY_FIELD_NAME;
				String displayName = resolveAiGeneratedSummaryDisplayName();
				MediaField mediaField = MediaFieldUtils.constructCustomMediaField(mc, displayName, fieldName);
				mediaField.setExpandableString(true);
				mediaFieldValue = new MediaFieldValue(mediaField, value);
				log.debug("          fetchMediaSummariesFromEndpoint took: " + (System.currentTimeMillis() - startTime1));
				return mediaFieldValue;
			}
		}
		return null;
	}

	/**
	 * Resolves the display name for the AI-generated summary field.
	 */
	private String resolveAiGeneratedSummaryDisplayName() {
		// StringUtils.isBlank treats null, "" and whitespace alike, so a property set to " " falls
		// back to "AI-Generated Summary".
		return StringUtils.isBlank(aiGeneratedSummaryDisplayName)
				? AI_GENERATED_SUMMARY_DISPLAY_NAME
				: aiGeneratedSummaryDisplayName;
	}

    /**
     * Only LunaMedia gets a document lookup. Other media pass a null document, and the overload
     * then returns an empty list because its LunaMedia check fails first.
     */
    public List<MediaFieldValue> getSolrMediaFieldValues(Media media) {
        PublisherMedia document = media instanceof LunaMedia
                ? solrMediaDAO.findByMediaId(((LunaMedia)media).getId())
                : null;
        return getSolrMediaFieldValues(media, document);
    }

    /**
     * Turns each document field name into a MediaField and its values. Returns null when the item
     * is a LunaMedia with no document, and an empty list when the media is not a LunaMedia or has
     * no collection. Plain fields go into the returned list, while entity fields collect in
     * entityFieldValues and are added at the end. Metadata is appended after sorting, so it stays
     * behind the sorted fields. The sorted plain values are cached under the media id in
     * mediaFieldValueCache, which getMediaFieldValuesOriginal also reads.
     */
    private List<MediaFieldValue> getSolrMediaFieldValues(Media media, PublisherMedia document) {
		long startTime = System.currentTimeMillis();
		List<MediaFieldValue> toReturn = new ArrayList<MediaFieldValue>();
		if(media instanceof LunaMedia) {
			LunaMedia lm = (LunaMedia) media;
			log.debug("getSolrMediaFieldValues(..): solrMediaDAO has been set = " +(solrMediaDAO!=null));

			PublisherMedia pm = document;
			
			if (pm == null) {
				log.error("getSolrMediaFieldValues(..): could not obtain a publisher media with id = " +lm.getId());
				return null;
			}
			if (log.isDebugEnabled()) {
				log.debug("publisher media = " +pm.toString());
			}
			log.debug("getSolrMediaFieldValues(..) Publisher Media id = " +lm.getId());
			String key = lm.getId(); // obj id
			if(lm.getCollection() != null) {
				MediaCollection mc = lm.getCollection();
				Set<String> fieldNameSet = pm.getFieldNames(); // all fields
				MediaFieldValue mediaFieldValue = null;
				Map<String,List<?>> entityFieldValues = new HashMap<String,List<?>>();
				
				for(String fieldName : fieldNameSet) {
					if(fieldName!=null) {
						MediaField mediaField = MediaFieldUtils.constructMediaField(mc, fieldName, pm);
						log.debug("getSolrMediaFieldValues(..) fieldName = " +fieldName);
						// Skips a field whose MediaField could not be built or whose display order
						// is negative.
						if (mediaField!=null && mediaField.getDisplayOrder()>=0) {
							String fieldValue = null;
			                // Entity branch: a field that has a parent name, and whose own name
			                // lacks the three internal prefixes, takes its values from the
			                // "_luna_display_entity_<fieldName>_#..." names in the same document,
			                // not from its own entry.
			                if(mediaField.getParentName()!=null && !fieldName.startsWith("_luna_media_") && !fieldName.startsWith("_luna_display_media_") && !fieldName.startsWith("_luna_display_entity_")) {
			                	Iterator<String> fieldNamesIter = fieldNameSet.iterator();
			                	while(fieldNamesIter.hasNext()) {
			                		String thisFieldName = fieldNamesIter.next();
			                		if(thisFieldName.startsWith("_luna_display_entity_"+fieldName+"_#")) {
			                			List<String> fieldValueList = pm.getFieldValueList(thisFieldName);
			                			if(fieldValueList!=null && fieldValueList.size()>1) {
			                				for(int j=0;j<fieldValueList.size();j++) {
			    			                	String value = fieldValueList.get(j);
			                					mediaFieldValue = new MediaFieldValue(mediaField, value);
				                				// The substring skips the prefix, the field name and
				                				// the following underscore, keeping the leading "#".
				                				// For field "creator" and name
				                				// "_luna_display_entity_creator_#1#2" it starts at
				                				// index 29 and yields "#1#2". Each value of a
				                				// multi-valued name is filed under that same
				                				// hierarchy string.
				                				String hierarchyStr = thisFieldName.substring(thisFieldName.indexOf("_luna_display_entity_")+"_luna_display_entity_".length()+fieldName.length()+1);
				                				MediaFieldUtils.constructEntityFieldValues(hierarchyStr, mediaFieldValue, entityFieldValues);
			                				}
			                			}
			                			else {
			                				fieldValue = pm.getFieldValue(thisFieldName);
				                			mediaFieldValue = new MediaFieldValue(mediaField, fieldValue);
			                				String hierarchyStr = thisFieldName.substring(thisFieldName.indexOf("_luna_display_entity_")+"_luna_display_entity_".length()+fieldName.length()+1);
			                				MediaFieldUtils.constructEntityFieldValues(hierarchyStr, mediaFieldValue, entityFieldValues);
			                			}
			                		}
			                	}
			                }
			                else {
			                	List<String> fieldValueList = pm.getFieldValueList(fieldName);
			                	if(fieldValueList!=null && fieldValueList.size()>1) {
			                		// Walking backwards while inserting at index 0 keeps the
			                		// values in list order as a block at the front: [a, b, c] is
			                		// inserted as c, b, a and ends as [a, b, c].
			                		for(int j=fieldValueList.size()-1;j>=0;j--) {
			                			String value = fieldValueList.get(j);
			                			mediaFieldValue = new MediaFieldValue(mediaField, value);
				                		toReturn.add(0,mediaFieldValue);
			                		}
			                	}
			                	else {
        	                		// A list of one value, or none, goes through getFieldValue,
        	                		// and a null value adds nothing.
        	                		fieldValue = pm.getFieldValue(fieldName);
        	                		// Collection fields are forced to display order 1 on the
        	                		// MediaField built for them.
        	                		if (fieldName.startsWith("_luna_collection")) {
        	                			mediaField.setDisplayOrder(1);
        	                		}
        	                		if(fieldValue!=null) {
        	                			mediaFieldValue = new MediaFieldValue(mediaField, fieldValue);
        	                			toReturn.add(0,mediaFieldValue);
        	                		}
			                	}
			                }
        	                
						}
					}
	            }
				// The order cache gets a copy taken before sorting, so it records read order
				// rather than sorted order.
				updateFieldOrderCache(lm.getMediaCollectionId(), new ArrayList<>(toReturn));
				// Uses MediaFieldValue's own ordering.
				Collections.sort(toReturn);
				//hit the cache
				mediaFieldValueCache.put(key, new ArrayList<MediaFieldValue>(toReturn));

				if (showMediaInfo == 1) {
					toReturn.addAll(getMediaMetaData(pm));
				}
				if (log.isDebugEnabled()) {
					// Runs only with debug logging on and logs each collection field's display
					// name and order.
					testFieldDisplayOrder(mc);
				}
				
				// add entity fields here..
				MediaFieldUtils.addEntityFields(toReturn, MediaFieldUtils.getEntityFields(entityFieldValues));
			}
		}
		log.debug("          getSolrMediaFieldValues took: " +(System.currentTimeMillis()-startTime));
		return toReturn;
    }

	/**
	 * Serves values from mediaFieldValueCache by media id; an empty cached list is evicted and
	 * reloaded. On a miss it asks InsightSmartClient for the full object information and builds
	 * one value per non-null FieldValue. It renames field-group fields to their member field
	 * names, records field order, appends metadata when showMediaInfo is 1, and caches the result.
	 * Non-LunaMedia input or a missing collection yields an empty list, and the client's
	 * connections are closed in finally even when a call throws.
	 */
	public List<MediaFieldValue> getMediaFieldValuesOriginal(Media media) {
		List<MediaFieldValue> toReturn = new ArrayList<MediaFieldValue>();
		if (media instanceof LunaMedia) {
			LunaMedia lm = (LunaMedia) media;
			String key = lm.getId(); // obj id
			if (mediaFieldValueCache.contains(key)) {
				toReturn = (List<MediaFieldValue>) mediaFieldValueCache.get(key);
				if(toReturn.size() == 0) {
					mediaFieldValueCache.remove(key);
				}
			}
			if (!mediaFieldValueCache.contains(key)) {
				InsightSmartClient isc = null;
				if(lm.getCollection() != null) {
					try {
						MediaCollection mc = lm.getCollection();
						TrinityCollectionInfo tci = constructCollectionInfo(mc);
						isc = new InsightSmartClient(tci);
						List values = isc.getFullInformation(lm.getObjectId(), tci, mc.getStandardName());
						// The first pass only checks whether any FieldValue names a field group,
						// so getFullObjectData is called only when a group exists.
						boolean hasFieldGroup = false;
						for (Object obj : values) {
	                        if (!(obj instanceof FieldValue)) {
	                        	continue;
	                        }
	                        FieldValue aField = (FieldValue) obj;
	                		if (aField.isFieldGroupName) {
	                			hasFieldGroup = true;
	                			break;
	                		}
						}
						// fetch the full object data so field groups can be broken down into their component fields
						ObjectDataRecord odr = null;
						if (hasFieldGroup) {
							odr = isc.getFullObjectData(lm.getObjectId(), tci, mc.getStandardName());
						}
						for (Object obj : values) {
	                        if (obj instanceof FieldValue) {
	                        	FieldValue aField = (FieldValue) obj;
		                		if (aField.getValue() != null) {
		                			MediaField mediaField = MediaFieldUtils.constructMediaField(mc, aField);
		                			if (aField.isFieldGroupName && mediaField != null) {
		                				// When no group exists odr stays null, but then no field
		                				// is a group name, so this line is reached only with a
		                				// loaded record.
		                				mediaField.setFieldName(this.getFieldNamesForFieldGroup(odr,aField));
		                			}
		                			if (mediaField != null) {
		    	                		MediaFieldValue mediaFieldValue = new MediaFieldValue(mediaField, aField.getValue());
		    	                		toReturn.add(mediaFieldValue);
		    	                	}
		                		}
	                        } else {
	                        	log.error("unknow field value type from CollectionManger: field: " + obj);
	                        }
						}
						// In this path, field order is recorded before metadata is appended, so
						// metadata entries stay out of the order cache.
						updateFieldOrderCache(lm.getMediaCollectionId(), new ArrayList<>(toReturn));
						if (showMediaInfo == 1) {
							toReturn.addAll(getMediaMetaData(lm));
						}
						//hit the cache
						mediaFieldValueCache.put(key, new ArrayList<MediaFieldValue>(toReturn));
					} finally {
						if (isc != null) {
							isc.closeConnections();
						}
					}
				}
			}
		}
		return toReturn;
	}
	
	/**
	 * Concatenates the lists per collection with no de-duplication; a null or empty list gives an
	 * empty result.
	 */
	@Override
	public List<MediaField> getAllMediaFields(List<MediaCollection> mcs) {
		List<MediaField> toReturn = new ArrayList<MediaField>();
		if (CollectionUtils.isNotEmpty(mcs)) {
			for (MediaCollection mc : mcs) {
				toReturn.addAll(getAllMediaFields(mc));
			}
		}
		return toReturn;
	}

	@Override
	public List<MediaField> getAllMediaFields(MediaCollection mc) throws DataAccessException {
		// isLuna6 false reads the field table; true uses the InsightSmartClient path.
		if (!isLuna6) {
			return getAllMediaFieldsFromDB(mc);
		} else {
			return getAllMediaFieldsOriginal(mc);
		}
	}

	/**
	 * Serves the cached list only when it is non-empty, so a collection with no rows is queried
	 * again on each call. A null standard name throws before any query is built. Any failure while
	 * building or running the query is logged and swallowed, so the method returns an empty list
	 * and caches nothing. A null collection also gives an empty list.
	 */
	public List<MediaField> getAllMediaFieldsFromDB(MediaCollection mc) throws DataAccessException {
		List<MediaField> toReturn = new ArrayList<MediaField>();
		if (mc != null) {
			
			if (mediaFieldCache.contains(mc.getId()) && (!((List) mediaFieldCache.get(mc.getId())).isEmpty())) {
				toReturn.addAll((List) mediaFieldCache.get(mc.getId()));
			} else {
				if (mc.getStandardName() == null ) {
					throw new DataRetrievalFailureException("PublisherMedia Collection's standard name can not be null! " + mc);
				}
				try {
					
					
					try {
						MediaField mf = null;
						if(mc instanceof SharedMediaCollection) {
							mf = new SharedMediaField();
						}
						else {
							mf = new MediaField();
						}
						// The table name comes from the bean metadata of SharedMediaField for
						// shared collections and of MediaField otherwise; rows are mapped with
						// MediaField.class in both cases.
						StringBuilder query = new StringBuilder("SELECT * FROM " + getMetadataBean(mf.getClass()).getTableName());
						// Each id is embedded as a quoted literal after escapeSqlLiteral doubles
						// its single quotes.
						query.append(" WHERE INSTITUTIONID = \'" + escapeSqlLiteral(mc.getInstitutionId())+"\'");
						query.append(" AND UNIQUECOLLECTIONID = \'" + escapeSqlLiteral(mc.getUniqueCollectionId())+"\'");
						query.append(" AND COLLECTIONID = \'" + escapeSqlLiteral(mc.getCollectionId())+"\'");
						
						log.debug("getAllMediaFieldsFromDB(.), query = " +query);
						List<MediaField> mfList = (List<MediaField>) constructObject(query, new BeanListHandler(MediaField.class));
						mediaFieldCache.put(mc.getId(), new ArrayList<MediaField>(mfList));
			    		toReturn.addAll(mfList);
						log.debug("getAllMediaFieldsFromDB(..): List of MediaField = " +mfList);
					}
					
					catch(Exception e) {
						log.error("getAllMediaFieldsFromDB(..): message = " +e.getMessage());
						e.printStackTrace();
					}
				}
				finally {
					
				}

			}
		}
		return toReturn;
	}

	/**
	 * Escapes single quotes so the value can be used inside a quoted SQL literal.
	 */
	private static String escapeSqlLiteral(Object value) {
		// Doubles each single quote, so "it's" becomes "it''s"; String.valueOf turns a null id
		// into the text "null".
		return String.valueOf(value).replace("'", "''");
	}
	
	/**
	 * Returns whatever list is cached, even an empty one, and null when no client can be had or
	 * the field standard is missing. On a miss it first loads the category caches through
	 * getW4MediaFields and builds the list from them. It then appends searchable field-standard
	 * fields that are not already present. The result is cached only when the standard has field
	 * mappings, and an InvalidParameterException becomes a DataRetrievalFailureException.
	 */
	public List<MediaField> getAllMediaFieldsOriginal(MediaCollection mc) throws DataAccessException {
		List<MediaField> toReturn = new ArrayList<MediaField>();
		if (mc!=null) {
			if (mediaFieldCache.contains(mc.getId())) {
				toReturn.addAll((List<MediaField>) mediaFieldCache.get(mc.getId()));
			} else {
				if (mc.getStandardName() == null ) {
					throw new DataRetrievalFailureException("PublisherMedia Collection's standard name can not be null! " + mc);
				}
				InsightSmartClient isc = getInsightSmartClient(mc);
				if (isc == null) {
					return null;
				}
				
				// 3 seconds maximum wait for server response
				InsightSmartClient.setWaitLimit(3000L);
				
				try {
					// getW4MediaFields fills the category caches, so the lookups below find this
					// collection's entries once fetchMediaFields has run. Each removeAll/addAll
					// pair moves the fields to the end, so a field in both the W4 and summary
					// lists appears once, in the summary group.
					if (CollectionUtils.isNotEmpty(getW4MediaFields(mc))) {
						toReturn.removeAll((List<MediaField>) w4MediaFieldsCache.get(mc.getId()));
						toReturn.addAll((List<MediaField>) w4MediaFieldsCache.get(mc.getId()));
					}
		    		if (CollectionUtils.isNotEmpty(getSummaryMediaFields(mc))) {
			    		toReturn.removeAll((List<MediaField>) summaryMediaFieldsCache.get(mc.getId()));
			    		toReturn.addAll((List<MediaField>) summaryMediaFieldsCache.get(mc.getId()));
		    		}
		    		if (previewMediaFieldsCache.contains(mc.getId())) {
			    		toReturn.removeAll((List<MediaField>) previewMediaFieldsCache.get(mc.getId()));
			    		toReturn.addAll((List<MediaField>) previewMediaFieldsCache.get(mc.getId()));
		    		}
		    		// The display-title entry is one field: the last flagged field in query order
		    		// when fetchMediaFields ran.
		    		if (displayTitleMediaFieldsCache.contains(mc.getId())) {
		    			toReturn.remove(displayTitleMediaFieldsCache.get(mc.getId()));
		    			toReturn.add((MediaField) displayTitleMediaFieldsCache.get(mc.getId()));
		    		}
		    		if (remainingDefaultSortCache.contains(mc.getId()) && !toReturn.contains(mc.getId())) {
		    			toReturn.remove((List<MediaField>) remainingDefaultSortCache.get(mc.getId()));
		    			toReturn.addAll((List<MediaField>) remainingDefaultSortCache.get(mc.getId()));
		    		}
		    		
		    		// query the fields on the collection from CM				
		    		log.debug("Fetching Field Standard found for: " + mc);
					FieldStandard fs = isc.getFieldStandard(mc.getStandardName());
					if (fs != null) {
						List<FieldMapping> fieldMappings = fs.getFieldMappings();
						if (!CollectionUtils.isEmpty(fieldMappings)) {
							for (FieldMapping fm : fieldMappings) {
								// Only searchable mappings are added, and a mapping whose
								// MediaField equals one already listed is skipped.
								if (fm != null && fm.isDataFieldSearchable()) {
									MediaField mediaField = MediaFieldUtils.constructMediaField(mc, fm);
									if (mediaField!=null && !toReturn.contains(mediaField)) {
										toReturn.add(mediaField);
									}
								}
							}
							mediaFieldCache.put(mc.getId(), new ArrayList<MediaField>(toReturn));
							log.debug("Completed Fetching Field Standard found for: " + mc);
						}
					} else {
						log.debug("No Field Standard found for: " + mc + " with standard name: " + mc.getStandardName());
						toReturn = null;
					}
		    	} catch (InvalidParameterException ipe) {
					log.error("Error getting media fields for collection: " + mc, ipe);
					throw new DataRetrievalFailureException("Error getting media fields for collection: " + mc, ipe);
				} finally {
					if (isc != null) {
						isc.closeConnections();
					}
				}
			}
		}
		return toReturn;
	}
	
	/**
	 * Get list of extra fields added by luna that the standard field mapping does not have.
	 */
	public List<MediaField> getExtraFields() {
		// Builds two new sortable fields on each call, so a caller that changes them does not
		// affect later calls.
		List<MediaField> toReturn = new ArrayList<MediaField>();
		
		MediaField processedDate = new MediaField(1000, 1, "_processedDate", "Processed Date", 1000);
		processedDate.setSortable(true);
		toReturn.add(processedDate);
		
		MediaField processedDateMilli = new MediaField(1001, 1, "_processedDateMilli", "Processed Date (epoch)", 1001);
		processedDateMilli.setSortable(true);
		toReturn.add(processedDateMilli);
		
		return toReturn;
	}

	/**
	 * Reads only the W4 cache and does not trigger fetchMediaFields, so collections not yet loaded
	 * contribute nothing; duplicates across collections are removed.
	 */
	@Override
	public List<MediaField> getCrossCollectionMediaFields(List<MediaCollection> mcs) throws DataAccessException {
		List<MediaField> toReturn = new ArrayList<MediaField>();
		if (mcs!=null) {
			for (MediaCollection mc : mcs) {
				if (mc!=null) {
					String key = mc.getId();
					if (w4MediaFieldsCache.contains(key)) {
						toReturn.addAll((List<MediaField>) w4MediaFieldsCache.get(key));
					}
				}
			}
		}
		return ParsingUtils.removeDuplicateItems(toReturn);
	}

	/**
	 * Works like the W4 lookup: it reads only the cache and removes duplicates.
	 */
	@Override
	public List<MediaField> getPreviewMediaFields(List<MediaCollection> mcs)
			throws DataAccessException {
		List<MediaField> toReturn = new ArrayList<MediaField>();
		if (mcs!=null) {
			for (MediaCollection mc : mcs) {
				if (mc!=null) {
					String key = mc.getId();
					if (previewMediaFieldsCache.contains(key)) {
						toReturn.addAll((List<MediaField>) previewMediaFieldsCache.get(key));
					}
				}
			}
		}
		return ParsingUtils.removeDuplicateItems(toReturn);
	}

	/**
	 * Takes the GroupInformation from groupInfoCache or from getGroupInfo, caching it per
	 * collection id before the client is checked. Builds a FieldMapping from the MediaField, asks
	 * getUniqueList for values matching term, and maps display value to search value. Entries with
	 * an empty display or search value are dropped, and a repeated display value overwrites the
	 * earlier one. Once the map holds maximumNumberOfPickListValues entries the rest are ignored:
	 * with a cap of 1000 and 1500 distinct values, the first 1000 are returned.
	 */
	@Override
	public Map<String, String> getUniqueValues(String term, MediaCollection mc,
			MediaField mf) {
		if (mc == null ) {
			throw new DataRetrievalFailureException("PublisherMedia Collection can not be null! " + mc);
		}
		GroupInformation gInfo = null;
		if(groupInfoCache.contains(mc.getId())){
			gInfo = (GroupInformation) groupInfoCache.get(mc.getId());
		} else {
			gInfo = getGroupInfo(mc);
			groupInfoCache.put(mc.getId(), gInfo);
		}
		Map<String, String> toReturn = new HashMap<String, String>();
		InsightSmartClient isc = getInsightSmartClient(mc);
		if (isc == null) {
			return toReturn;
		}
		try {
			FieldMapping fieldMapping = new FieldMapping(mf.getFieldId());
	    	fieldMapping.setDisplayName(mf.getDisplayName());
	    	fieldMapping.setFieldName(mf.getFieldName());
	    	fieldMapping.setFieldType(mf.getFieldType());
	    	
	    	// The listener only carries the group information, and getUniqueList receives it
	    	// inside a Vector.
	    	UniqueListResultProgressListener rpl = new UniqueListResultProgressListener(gInfo);
	    	Vector v = new Vector();
	    	v.add(rpl);
	    	CriterionValue[] criterionValues = isc.getUniqueList(fieldMapping, v, 3, term, unqiueValuesThreshold, null, null, false);
			if (criterionValues != null) {
				for (CriterionValue cv : criterionValues) {
					if (toReturn.size() < maximumNumberOfPickListValues) {
						if (cv != null && StringUtils.isNotEmpty(cv.getDisplayValue()) && StringUtils.isNotEmpty(cv.getSearchValue())) {
							toReturn.put(cv.getDisplayValue(), cv.getSearchValue());
						}
					}
				}
			}
		} finally {
			if (isc != null) {
				isc.closeConnections();
			}
		}
		return toReturn;
	}
	
	/**
	 * fetchMediaFields runs only when this collection has no W4 entry, and one query fills the
	 * category caches. Its exceptions are rethrown as DataRetrievalFailureException. The result is
	 * a new list, so changing it leaves the cache untouched.
	 */
	@Override
	public List<MediaField> getW4MediaFields(MediaCollection mc) throws DataAccessException {
		List<MediaField> toReturn = new ArrayList<MediaField>();
		try {
			if (mc!=null && !w4MediaFieldsCache.contains(mc.getId())) {
				fetchMediaFields(mc);
			}
		}
		catch(InvalidParameterException ipe) {
			log.error(ipe);
			throw new DataRetrievalFailureException("Unable to fetch w4 media fields", ipe);
		} 
		catch(SQLException sql) {
			log.error(sql);
			throw new DataRetrievalFailureException("Unable to fetch w4 media fields", sql);
		}
		List<MediaField> fields = (List<MediaField>) w4MediaFieldsCache.get(mc.getId());
		if (fields != null) {
			toReturn.addAll(fields);
		}
		
		return toReturn;
	}

	/**
	 * Concatenates per collection without de-duplication, unlike getCrossCollectionMediaFields;
	 * each collection may trigger its own fetch.
	 */
	@Override
	public List<MediaField> getW4MediaFields(List<MediaCollection> mcs) throws DataAccessException {
		List<MediaField> toReturn = new ArrayList<MediaField>();
		if (mcs != null) {
			for (MediaCollection mc : mcs) {
				if (mc!=null) {
					List<MediaField> fields = getW4MediaFields(mc);
					if (fields != null) {
						toReturn.addAll(fields);
					}
				}
			}
		}
		return toReturn;
	}
	
	/**
	 * Shares fetchMediaFields with getW4MediaFields, so whichever runs first loads both caches.
	 */
	@Override
	public List<MediaField> getSummaryMediaFields(MediaCollection mc) {
		List<MediaField> toReturn = new ArrayList<MediaField>();
		try {
			if (mc!=null && !summaryMediaFieldsCache.contains(mc.getId())) {
				fetchMediaFields(mc);
			}
		}
		catch(InvalidParameterException ipe) {
			log.error(ipe);
			throw new DataRetrievalFailureException("Unable to fetch w4 media fields", ipe);
		} 
		catch(SQLException sql) {
			log.error(sql);
			throw new DataRetrievalFailureException("Unable to fetch w4 media fields", sql);
		}
		List<MediaField> fields = (List<MediaField>) summaryMediaFieldsCache.get(mc.getId());
		if (fields!=null) {
			toReturn.addAll(fields);
		}
		
		return toReturn;
	}
	
	@Override
	public List<MediaField> getSummaryMediaFields(List<MediaCollection> mcs) {
		List<MediaField> toReturn = new ArrayList<MediaField>();
		if (mcs!=null) {
			for (MediaCollection mc : mcs) {
				if (mc!=null) {
					List<MediaField> fields = getSummaryMediaFields(mc);
					if (fields!=null) {
						toReturn.addAll(fields);
					}
				}
			}
		}
		
		return toReturn;
	}
	
	/**
	 * A null or empty list is a no-op and leaves the stored fields as they are. Otherwise the
	 * collection's stored fields are deleted first, then the list is inserted with duplicates (by
	 * equals) dropped, keeping the first occurrence. A SQLException from either step is rethrown
	 * as DataRetrievalFailureException.
	 */
	@Override
	public void saveMediaFields(List<MediaField> mfs, MediaCollection mc) throws DataAccessException {
		if (CollectionUtils.isNotEmpty(mfs)) {
			try {
				this.deleteMediaFields(mc);
				List<MediaField> toSave = new ArrayList<MediaField>();
				for(MediaField mf : mfs) {
					log.debug("to save: field name = " +mf.getFieldName());
					if(!toSave.contains(mf)) {
						toSave.add(mf);
						log.debug("added to save:  " +mf.getFieldName());
					}
				}
				this.batchInsert(toSave);
			} 
			catch(SQLException sql) {
				throw new DataRetrievalFailureException("Unable to save media fields", sql);
			}
		}
	}
	
	/**
	 * Deletes the MediaField bean rows matching the collection's institution, unique collection
	 * and collection ids.
	 */
	@Override
	public void deleteMediaFields(MediaCollection mc) throws DataAccessException {
		try {
			HashMap <String, Object> params = new HashMap<String, Object>();
			params.put("institutionId", mc.getInstitutionId());
			params.put("uniqueCollectionId", mc.getUniqueCollectionId());
			params.put("collectionId", mc.getCollectionId());
			this.deleteObjects(MediaField.class, params);
		}
		catch(SQLException sql) {
			throw new DataRetrievalFailureException("Unable to save media fields", sql);
		}
	}

	/**
	 * Synchronized and guarded by initialized, so it does its work once after construction and
	 * once after each startMaintenance. The flag is set even when maximumMediaFieldCache is zero
	 * or negative; in that case no cache is sized and the W4 list is not rebuilt.
	 */
	@PostConstruct
	public synchronized void initialize(){
		if (!initialized) {
			log.debug("initializing LegacyMediaField Cache(s)");
			if (maximumMediaFieldCache > 0) {
				mediaFieldCache.setMaximumSize(maximumMediaFieldCache);
				mediaFieldValueCache.setMaximumSize(maximumMediaFieldValueCache);
				mediaFieldForStandardsCache.setMaximumSize(maximumMediaFieldForStandardsCache);
				this.groupInfoCache.setMaximumSize(maximumNumberOfPickListValues);
				W4MediaFields = new ArrayList<MediaField>();
				// One field per W4Type, with the display name from the type and both field name
				// and W4 type set to the constant's name.
				for(MediaField.W4Type w4Type : MediaField.W4Type.values()) {
					MediaField mf = new MediaField();
					mf.setDisplayName(w4Type.getDisplayName()); //display field name
					mf.setFieldName(w4Type.name());
					mf.setW4Type(w4Type.name());
					W4MediaFields.add(mf);
				}
			}
			initialized = true;
			log.debug("completed initializing LegacyMediaField Cache(s)");
		}
	}


	/**
	 * Builds one debug line per collection field with its display name and display order.
	 */
	private void testFieldDisplayOrder(MediaCollection mc) {
		List<MediaField> fields = mc.getMediaFields();
		StringBuilder sb = new StringBuilder();
		sb.append("\nfield display order: \n");
		for(MediaField mf : fields) {
			String name = mf.getDisplayName();
			sb.append("Name = " +name +", disporder = " +mf.getDisplayOrder() +"\n");
		}
		log.debug(sb.toString());
	}
	/**
	 * Returns the first value whose display name equals the given text exactly, case included, and
	 * null for a null list. An element that throws, for example one with a null field or display
	 * name, is logged and skipped.
	 */
	private MediaFieldValue getMediaFieldValueByDisplayName(String displayName, List<MediaFieldValue> mfvs) {
		if(mfvs==null) {
			return null;
		}
		for(MediaFieldValue mfv : mfvs) {
			try {
				if(mfv.getField().getDisplayName().equals(displayName)) {
					return mfv;
				}
			}
			catch(Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}
	/**
	 * Loads the collection's fields with one query on SharedMediaField or MediaField and sorts
	 * them into categories, where one field may land in several. For example, a field with a type
	 * and the preview flag goes into both the W4 and preview lists. Default-sort fields are kept
	 * only if they belong to no other category. The four list caches are replaced, but the
	 * display-title entry is written only for flagged fields, so an older entry stays when none is
	 * flagged.
	 */
	private void fetchMediaFields(MediaCollection mc) throws SQLException, InvalidParameterException {
		if (mc!=null) {
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("institutionId", mc.getInstitutionId());
			params.put("uniqueCollectionId", mc.getUniqueCollectionId());
			params.put("collectionId", mc.getCollectionId());
			Class beanClass = null;
			if(mc instanceof SharedMediaCollection) {
				beanClass = SharedMediaField.class;
			}
			else {
				beanClass = MediaField.class;	
			}
			List<MediaField> mediaFields = (List<MediaField>) constructObjects(beanClass, params);
			List<MediaField> w4Fields = new ArrayList<MediaField>();
			List<MediaField> summaryFields = new ArrayList<MediaField>();
			List<MediaField> previewFields = new ArrayList<MediaField>();
			List<MediaField> defaultSortFields = new ArrayList<MediaField>();
			for (MediaField mf : mediaFields) {
				if (mf != null) {
					if (mf.getType() != null) {
						w4Fields.add(mf);
					}
					if (mf.isSummaryDescriptionField()) {
						summaryFields.add(mf);
					}
					if (mf.isPreviewField()) {
						previewFields.add(mf);
					}
					if (mf.isDisplayTitleField()) {
						displayTitleMediaFieldsCache.put(mc.getId(), mf);
					}
					if (mf.getDefaultCollectionSort() > 0) {
						if (mf.getType() == null && 
								!mf.isSummaryDescriptionField() && 
								!mf.isPreviewField() && 
								!mf.isDisplayTitleField()) {
							defaultSortFields.add(mf);
						}
					}
				}
			}
			w4MediaFieldsCache.put(mc.getId(), w4Fields);
			summaryMediaFieldsCache.put(mc.getId(), summaryFields);
			previewMediaFieldsCache.put(mc.getId(), previewFields);
			remainingDefaultSortCache.put(mc.getId(), defaultSortFields);
		}
	}

	
	
	/**
	 * Builds six fixed metadata values with display orders from 10000 to 10050 in steps of 10,
	 * each marked as metadata.
	 */
	private List<MediaFieldValue> getMediaMetaData(PublisherMedia pm) {
		List<MediaFieldValue> toReturn = new ArrayList<MediaFieldValue>();
		if(pm!=null) {
			MediaField mediaField = new MediaField();
			
			mediaField.setDisplayOrder(10000);
			String value = pm.getFieldValue("mediaId");
			mediaField.setDisplayName("Image ID");
			
			MediaFieldValue mfv = new MediaFieldValue(mediaField, value);
			mfv.setMetaData(true);
			toReturn.add(mfv);
			
			//resolution size
			mediaField = new MediaField();
			mediaField.setDisplayOrder(10010);
			value = pm.getFieldValueWithLastIndex("_luna_resolutionSize_");
			mediaField.setDisplayName("Resolution Size");
			mfv = new MediaFieldValue(mediaField, value);
			mfv.setMetaData(true);
			toReturn.add(mfv);
			
			//format
			mediaField = new MediaField();
			mediaField.setDisplayOrder(10020);
			value = pm.getFieldValueWithLastIndex("_luna_media_format_");
			String format = "";
			try {
				// A missing or non-numeric format value makes Integer.valueOf throw; the trace is
				// printed and the format is shown as "".
				format = ImageFile.getFormatTypeToString(Integer.valueOf(value));
			}
			catch(Exception e) {
				e.printStackTrace();
			}
			mediaField.setDisplayName("Format");
			mfv = new MediaFieldValue(mediaField, format);
			mfv.setMetaData(true);
			toReturn.add(mfv);
			
			//media type
			mediaField = new MediaField();
			mediaField.setDisplayOrder(10030);
			value = pm.getFieldValue("mediaType");
			mediaField.setDisplayName("Media Type");
			try {
				log.debug("media type = " +value);
				// If the media type cannot be mapped, the value becomes "".
				value = ImageFile.getMediaTypeToString(Media.MediaType.toImageFileMediaType(value));
				mfv = new MediaFieldValue(mediaField, value);
			}
			catch(Exception e) {
				e.printStackTrace();
				mfv = new MediaFieldValue(mediaField, "");
			}
			mfv.setMetaData(true);
			toReturn.add(mfv);
			
			//width
			mediaField = new MediaField();
			mediaField.setDisplayOrder(10040);
			value = pm.getFieldValueWithLastIndex("_luna_media_width_");
			mediaField.setDisplayName("Width");
			mfv = new MediaFieldValue(mediaField, value);
			mfv.setMetaData(true);
			toReturn.add(mfv);
			
			//height
			mediaField = new MediaField();
			mediaField.setDisplayOrder(10050);
			value = pm.getFieldValueWithLastIndex("_luna_media_height_");
			mediaField.setDisplayName("Height");
			mfv = new MediaFieldValue(mediaField, value);
			mfv.setMetaData(true);
			toReturn.add(mfv);
		}
		
		return toReturn;
	}
	
	// get info from CM's MEDIADATA_BEAN
	private List<MediaFieldValue> getMediaMetaData(LunaMedia media) {
		// Makes one getFullMediaData call per media item and closes the client in finally. Each
		// server-side MediaField becomes a local MediaField carrying only its name as display
		// name; other entries in the vector are ignored.
		Date start = new Date();
		List<MediaFieldValue> toReturn = new ArrayList<MediaFieldValue>();
		
        InsightSmartClient isc = getInsightSmartClient(media.getCollection());
        TrinityCollectionInfo tci = constructCollectionInfo(media.getCollection());
        MediaMetaData mediaData = null;
        try {
        	mediaData = isc.getFullMediaData(media.getMediaId(), tci, media.getMaxLevel());
        } finally {
        	isc.closeConnections();
        }
        log.debug("fetched media data from CollectionManager in " + (new Date().getTime()-start.getTime()) + "ms for media " + media);
		if (mediaData!=null) {
			Vector fields = mediaData.getMediaFields();
			if (fields!=null) {
				for (int i=0;i<fields.size();i++) {
					if (fields.get(i) instanceof com.talrabex.insight.server.MediaField) {
						com.talrabex.insight.server.MediaField mf = (com.talrabex.insight.server.MediaField) fields.get(i);
						MediaField mediaField = new MediaField();
						mediaField.setDisplayName(mf.getName());
						MediaFieldValue mfv = new MediaFieldValue(mediaField, mf.getValue());
						mfv.setMetaData(true);
						toReturn.add(mfv);
					}
				}
			}
			log.debug("Completly loaded full media information in " + (new Date().getTime()-start.getTime()) + "ms for media " + media);
		}
		return toReturn;
	}

	
	/**
	 * Grab the field names that are in the field group.
	 * 
	 * @param objectDataRecord the full object data holding the grouped field values
	 * @param fieldValue the field value naming the group
	 * @return the field names of the group joined by "]|#"
	 */
	private String getFieldNamesForFieldGroup(ObjectDataRecord objectDataRecord, FieldValue fieldValue) {
		// Joins the member field names of each group whose name matches the value's display name,
		// ignoring case: group "Dimensions" with fields height and width gives "height]|#width". A
		// member with no field contributes its display name, and a null record gives "".
		String toReturn = "";
		if (objectDataRecord == null) {
			return toReturn;
		}
		Vector groupedFieldValues = objectDataRecord.getGroupedFieldValues();
		for (Object obj : groupedFieldValues) {
			FieldValueGroup fvg = (FieldValueGroup) obj;
        	if (fvg.getGroupName().equalsIgnoreCase(fieldValue.displayName)) {
        		for (Object o : fvg.getFieldValues()) {
        			FieldValue fv = (FieldValue) o;
        			if (toReturn.length() > 0) {
        				toReturn += "]|#";
        			}
        			if (fv.getField() != null) {
    					toReturn += fv.getField().getFieldName();
    				} else {
    					toReturn += fv.displayName;
    				}
        		}
        	}
		}
		return toReturn;
	}
	
	/**
	 * Purges all ten caches and clears initialized, so the next initialize call, from
	 * endMaintenance, re-applies the size limits and rebuilds the W4 list.
	 */
	@Override
	public void startMaintenance() throws Exception {
        mediaFieldCache.purge();
        mediaFieldValueCache.purge();
        mediaFieldForStandardsCache.purge();
        groupInfoCache.purge();
        w4MediaFieldsCache.purge();
        summaryMediaFieldsCache.purge();
        previewMediaFieldsCache.purge();
        displayTitleMediaFieldsCache.purge();
        remainingDefaultSortCache.purge();
        mediaFieldOrderCache.purge();
		initialized = false;
	}

	@Override
	public void endMaintenance() throws Exception {
		// initialize reads the current field values, so limits changed through setters during
		// maintenance apply from here on.
		initialize();
	}
	
	/**
	 * Also sets the groupInfoCache size the next time initialize runs.
	 */
	public void setMaximumNumberOfPickListValues(int maximumNumberOfPickListValues) {
		this.maximumNumberOfPickListValues = maximumNumberOfPickListValues;
	}


	/**
	 * Non-static inner class, so each listener holds a reference to the enclosing DAO. Every
	 * progress callback does nothing; the class only carries the GroupInformation for
	 * getUniqueList.
	 */
	public class UniqueListResultProgressListener implements ResultsProgressListener{

		protected GroupInformation groupInfo = null;
		
		public UniqueListResultProgressListener(GroupInformation g) {
            groupInfo = g;
		}

        public GroupInformation getGroupInfo() { return groupInfo;}

        public void serverContacted(boolean successful) {}
        public void findingPage() {}
        public void setResultCounts(int totalHitCount, int actualCount) {}
        public void setResultProgress(int progress) {}
        public void resultLoadComplete() {}
        public void resultLoadFailed() {}
    }
}
