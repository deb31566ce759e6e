/*
 * Supplies media field definitions and per-media field values for collections, choosing between
 * two retrieval paths with the inherited isLuna6 flag. When that flag is false, values come from a
 * Solr-backed publisher document plus an AI summary fetched in parallel, and field definitions
 * come from a database table. When it is true, both come through short-lived InsightSmartClient
 * connections. Results are kept in LRU and unbound caches keyed by collection or media id, and one
 * fetchMediaFields pass fills five category caches that the W4, summary, preview, title and
 * default-sort lookups read. initialize sizes the caches once, startMaintenance purges them all
 * and clears the flag, and endMaintenance runs initialize again.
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

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.dbutils.handlers.BeanListHandler;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.DataRetrievalFailureException;

/**
 * LegacyMediaFieldDao implements MediaFieldDao using the Insight server APIs, Solr and the database.
 */
public class LegacyMediaFieldDao extends LegacyBaseDao implements MediaFieldDao, Maintainable {

    protected Log log = LogFactory.getLog(this.getClass());

    /**
     * Static list of W4 specific media fields
     */
    private static List<MediaField> W4MediaFields;

    /**
     * Field definitions per collection id, written by both getAllMediaFieldsFromDB and
     * getAllMediaFieldsOriginal; initialize applies the maximumMediaFieldCache limit.
     */
    protected LRUCache mediaFieldCache = new LRUCache();

    /**
     * Field values per media id; getSolrMediaFieldValues writes its sorted document values here,
     * but only getMediaFieldValuesOriginal reads entries back.
     */
    protected LRUCache mediaFieldValueCache = new LRUCache();

    /**
     * Sized from maximumMediaFieldForStandardsCache in initialize and emptied by startMaintenance.
     */
    protected LRUCache mediaFieldForStandardsCache = new LRUCache();

    /**
     * GroupInformation per collection id for getUniqueValues; its size limit is
     * maximumNumberOfPickListValues rather than a dedicated setting.
     */
    protected LRUCache groupInfoCache = new LRUCache();

    /**
     * Per collection id, the fields whose getType is non-null, as split out by fetchMediaFields.
     */
    protected UnboundCache w4MediaFieldsCache = new UnboundCache();

    /**
     * Per collection id, the fields flagged as summary description, filled by fetchMediaFields.
     */
    protected UnboundCache summaryMediaFieldsCache = new UnboundCache();

    /**
     * Per collection id, the fields flagged as preview fields, filled by fetchMediaFields.
     */
    protected UnboundCache previewMediaFieldsCache = new UnboundCache();

    /**
     * Holds a single MediaField per collection id, not a list; when several fields carry the
     * display-title flag, the last one seen in fetchMediaFields is the one kept.
     */
    protected UnboundCache displayTitleMediaFieldsCache = new UnboundCache();

    /**
     * Per collection id, fields with a positive default collection sort that fall into none of the
     * W4, summary, preview or title categories.
     */
    protected UnboundCache remainingDefaultSortCache = new UnboundCache();

    /**
     * Per collection id, the distinct fields from the largest value list seen so far, maintained
     * by updateFieldOrderCache.
     */
    protected UnboundCache mediaFieldOrderCache = new UnboundCache();

    protected int maximumMediaFieldCache;

    protected int maximumMediaFieldValueCache;

    protected int maximumMediaFieldForStandardsCache;

    /**
     * Passed unchanged as the result limit of getUniqueList in getUniqueValues; stays -1 unless
     * the setter is called.
     */
    protected int unqiueValuesThreshold = -1;

    /**
     * Guards initialize so its setup runs once; startMaintenance resets it so endMaintenance can
     * rebuild.
     */
    protected boolean initialized = false;

    /**
     * Caps how many entries getUniqueValues returns and also sets the groupInfoCache size in
     * initialize.
     */
    protected int maximumNumberOfPickListValues;

    /**
     * Only 0 or 1 after the setter runs; at 1 both value paths append media metadata values.
     */
    protected int showMediaInfo = 1;

    /**
     * @param maximumMediaFieldCache The maximumMediaFieldCache to set.
     */
    public void setMaximumMediaFieldCache(int maximumMediaFieldCache) {
        this.maximumMediaFieldCache = maximumMediaFieldCache;
    }

    /**
     * @param maximumMediaFieldValueCache The maximumMediaFieldValueCache to set.
     */
    public void setMaximumMediaFieldValueCache(int maximumMediaFieldValueCache) {
        this.maximumMediaFieldValueCache = maximumMediaFieldValueCache;
    }

    /**
     * @param maximumMediaFieldForStandardsCache The maximum number of mediaFieldStandards
     *                                           cached
     */
    public void setMaximumMediaFieldForStandardsCache(int maximumMediaFieldForStandardsCache) {
        this.maximumMediaFieldForStandardsCache = maximumMediaFieldForStandardsCache;
    }

    /**
     * @param unqiueValuesThreshold The maximum number of unique values to return
     *                              when using getUniqueValues
     */
    public void setUnqiueValuesThreshold(int unqiueValuesThreshold) {
        this.unqiueValuesThreshold = unqiueValuesThreshold;
    }

    /**
     * Set the showMediaInfo
     *
     * @param showMediaInfo whether or not to send media info
     */
    public void setShowMediaInfo(int showMediaInfo) {
        // Any value of 1 or more becomes 1 and anything lower, including negatives, becomes 0, so
        // the field only ever holds the two states compared against 1 elsewhere.
        if (showMediaInfo >= 1) {
            this.showMediaInfo = 1;
        } else {
            this.showMediaInfo = 0;
        }
    }

    /**
     * Static pool of 20 threads shared by every instance; each non-isLuna6 getMediaFieldValues
     * call occupies up to two of them, one for Solr and one for the summary.
     */
    private static final ExecutorService executor = Executors.newFixedThreadPool(20);

    /**
     * Given a media object, retrieves all field values for the given media,
     * together with the AI-generated summary when available.
     *
     * @param media the media to retrieve field values for
     * @return List <MediaFieldValue> containing 1 entry for each media field found.
     */
    @Override
    public List<MediaFieldValue> getMediaFieldValues(Media media) {
        // With the inherited isLuna6 flag set, values come synchronously from the
        // InsightSmartClient path with its per-media cache; otherwise the Solr and summary lookups
        // below run in parallel.
        if (isLuna6) {
            return getMediaFieldValuesOriginal(media);
        }

        long startTime = System.currentTimeMillis();

        // Submit both tasks asynchronously
        CompletableFuture<List<MediaFieldValue>> solrFuture = CompletableFuture.supplyAsync(() -> getSolrMediaFieldValues(media), executor);
        List<MediaFieldValue> mfvs = new ArrayList<>();
        // Submitted before either result is awaited, so the summary fetch overlaps the Solr wait;
        // because its 5-second limit starts only when its get is called, a slow Solr fetch lets
        // the summary run for up to about 35 seconds in total.
        CompletableFuture<MediaFieldValue> summaryFuture = CompletableFuture.supplyAsync(() -> getGeneratedSummaryMediaFieldValue(media), executor);

        // Handle the results of getSolrMediaFieldValues
        try {
            // A timeout or failure here is only logged, and a null result (no publisher document)
            // is skipped, so the caller can still receive a list holding just the summary, or an
            // empty list.
            List<MediaFieldValue> solrResults = solrFuture.get(30, TimeUnit.SECONDS);  // 30-second timeout
            if (solrResults != null) {
                mfvs.addAll(solrResults);
            }
        } catch (TimeoutException e) {
            log.error("Timeout: getSolrMediaFieldValues took longer than 30 seconds.");
            solrFuture.cancel(true);
        } catch (InterruptedException | ExecutionException e) {
            log.error("Error during Solr field value fetch: " + e.getMessage());
        }

        // Handle the results of the generated summary
        try {
            // The summary value is appended after every Solr value, including metadata and entity
            // fields, so it always sits at the end of the list.
            MediaFieldValue summaryFieldValue = summaryFuture.get(5, TimeUnit.SECONDS);  // 5-second timeout
            if (summaryFieldValue != null) {
                mfvs.add(summaryFieldValue);
            }
        } catch (TimeoutException e) {
            log.error("Timeout: addGeneratedSummary took longer than 5 seconds.");
            summaryFuture.cancel(true);
        } catch (InterruptedException | ExecutionException e) {
            log.error("Error during summary generation: " + e.getMessage());
        }

        log.debug("       getMediaFieldValues took: " + (System.currentTimeMillis() - startTime));

        return mfvs;
    }

    /**
     * Records a collection's field order from a value list and replaces a cached order only with a
     * longer one, so the cache keeps the largest field set seen. For example, a cached order of 8
     * fields stays when a media yields 6 distinct fields and is replaced when another yields 10. A
     * null list leaves the cache untouched, and an empty first list is not stored.
     */
    private void updateFieldOrderCache(String collectionId, List<MediaFieldValue> mfvs) {
        List<MediaField> mfList = new ArrayList<>();
        if (mfvs == null) {
            return;
        }
        for (MediaFieldValue mfv : mfvs) {
            mfList.add(mfv.getField());
        }
        // Multi-valued fields put the same field into mfList once per value, so the list goes
        // through ParsingUtils.removeDuplicateItems before sizes are compared.
        mfList = ParsingUtils.removeDuplicateItems(mfList);
        if (!mediaFieldOrderCache.contains(collectionId)) {
            if (mfList.size() > 0) {
                mediaFieldOrderCache.put(collectionId, mfList);
            }
        } else {
            if (mfList.size() > ((List) mediaFieldOrderCache.get(collectionId)).size()) {
                mediaFieldOrderCache.put(collectionId, mfList);
            }
        }
    }

    @Override
    public List<MediaField> getFieldOrderFromCache(String collectionId) {
        // Returns the order recorded by updateFieldOrderCache, which follows how values were
        // gathered rather than their sorted order.
        return (List) mediaFieldOrderCache.get(collectionId);
    }

    /**
     * Retrieves an AI generated summary from the AI service and returns it as a MediaFieldValue object.
     *
     * @param media the media for which to retrieve the summary.
     * @return a MediaFieldValue object containing the summary, or null if none could be retrieved.
     */
    public MediaFieldValue getGeneratedSummaryMediaFieldValue(Media media) {
        // Non-LunaMedia input and a missing aiServiceDAO both give null, which getMediaFieldValues
        // skips.
        if (media instanceof LunaMedia) {
            long startTime1 = System.currentTimeMillis();

            LunaMedia lm = (LunaMedia) media;
            MediaCollection mc = lm.getCollection();

            // Fetch AI generated summary if the AI service is available
            if (aiServiceDAO != null) {
                List<GeneratedSummary> generatedSummary = aiServiceDAO.fetchMediaSummariesFromEndpoint(lm.getId());

                // With no summaries the value is an empty string, so the AI field still appears
                // whenever the service is configured; with several, only the first summary is
                // used.
                String value = generatedSummary.size() == 0 ? "" : generatedSummary.get(0).getSummary();

                MediaFieldValue mediaFieldValue = null;
                String fieldName = "ai_generated_summary";
                String displayName = "AI-Generated Summary";
                // The field is built as a custom field on the media's collection with fixed
                // internal and display names, not read from the collection's stored field
                // definitions.
                MediaField mediaField = MediaFieldUtils.constructCustomMediaField(mc, displayName, fieldName);

                mediaField.setExpandableString(true);

                mediaFieldValue = new MediaFieldValue(mediaField, value);
                log.debug("          fetchMediaSummariesFromEndpoint took: "
                        + (System.currentTimeMillis() - startTime1));

                return mediaFieldValue;
            }
        }
        return null;
    }

    /**
     * Builds field values from the media's publisher document. Each document field name is turned
     * into a field definition by MediaFieldUtils.constructMediaField. Plain fields give one value
     * per entry, while parent fields collect their _luna_display_entity_ sub-fields into
     * entityFieldValues, which become extra entity fields at the end. Returns null when the
     * document is missing, and an empty list for non-LunaMedia input or a media with no
     * collection.
     */
    public List<MediaFieldValue> getSolrMediaFieldValues(Media media) {
        long startTime = System.currentTimeMillis();
        List<MediaFieldValue> toReturn = new ArrayList<>();

        if (media instanceof LunaMedia) {
            LunaMedia lm = (LunaMedia) media;

            log.debug("getSolrMediaFieldValues(..): solrMediaDAO has been set = "
                    + (solrMediaDAO != null));
            /*
              Obtain Solr document using the Solr Media DAO
             */
            PublisherMedia pm = solrMediaDAO.findByMediaId(lm.getId());

            // This null result is what getMediaFieldValues treats as no Solr values.
            if (pm == null) {
                log.error("getSolrMediaFieldValues(..): could not obtain a publisher media with id = "
                        + lm.getId());
                return null;
            }

            if (log.isDebugEnabled()) {
                log.debug("publisher media = " + pm.toString());
            }

            log.debug("getSolrMediaFieldValues(..) Publisher Media id = " + lm.getId());

            String key = lm.getId();

            // Without a collection nothing is added and no cache is written, so the empty list is
            // returned.
            if (lm.getCollection() != null) {

                /*
                Next iterate through the fields
                 */
                MediaCollection mc = lm.getCollection();

                Set<String> fieldNameSet = pm.getFieldNames();

                MediaFieldValue mediaFieldValue = null;

                // HashMap to store field values for any entity fields (thumbnails, etc.)
                Map<String, List<?>> entityFieldValues = new HashMap<>();

                // first add all fields
                for (String fieldName : fieldNameSet) {
                    if (fieldName != null) {
                        MediaField mediaField = MediaFieldUtils.constructMediaField(mc, fieldName,
                                pm);
                        log.debug("getSolrMediaFieldValues(..) fieldName = " + fieldName);

                        // Names with no field definition, or with a negative display order, are
                        // hidden and contribute no values.
                        if (mediaField != null && mediaField.getDisplayOrder() >= 0) {
                            String fieldValue = null;
                            // A field with a parent name is handled as a parent: its own value is
                            // never read. Instead, every document field named
                            // _luna_display_entity_<fieldName>_#... supplies values. Names
                            // starting with the _luna_media_ or _luna_display_entity_ prefixes are
                            // kept out of this branch and go to the plain branch.
                            if (mediaField.getParentName() != null
                                    && !fieldName.startsWith("_luna_media_")
                                    && !fieldName.startsWith("_luna_display_entity_")
                            ) {

                                // We will need to handle this field differently as it is a parent field.
                                Iterator<String> fieldNamesIter = fieldNameSet.iterator();
                                // Scans the whole name set once per parent field, so the work
                                // grows with the number of parent fields times the number of
                                // document fields.
                                while (fieldNamesIter.hasNext()) {
                                    String thisFieldName = fieldNamesIter.next();

                                    // The _# after the field name stops a parent such as "date"
                                    // from matching sub-fields of another parent whose name merely
                                    // starts with "date".
                                    if (thisFieldName.startsWith(
                                            "_luna_display_entity_" + fieldName + "_#")) {
                                        List<String> fieldValueList = pm.getFieldValueList(thisFieldName);

                                        // Values gathered here go into entityFieldValues, not
                                        // toReturn; a list of two or more entries gives one value
                                        // per entry, otherwise the single value is read.
                                        if (fieldValueList != null && fieldValueList.size() > 1) {

                                            for (int j = 0; j < fieldValueList.size(); j++) {
                                                String value = fieldValueList.get(j);
                                                mediaFieldValue = new MediaFieldValue(mediaField, value);
                                                // Strips the prefix, the parent name and the
                                                // following underscore; for
                                                // "_luna_display_entity_creator_#1" the offset is 0
                                                // + 21 + 7 + 1 = 29, leaving "#1" to pass on to
                                                // constructEntityFieldValues.
                                                String hierarchyStr = thisFieldName
                                                        .substring(
                                                                thisFieldName.indexOf("_luna_display_entity_")
                                                                        + "_luna_display_entity_".length()
                                                                        + fieldName.length() + 1);

                                                MediaFieldUtils.constructEntityFieldValues(hierarchyStr,
                                                        mediaFieldValue, entityFieldValues);
                                            }
                                        } else {
                                            fieldValue = pm.getFieldValue(thisFieldName);
                                            mediaFieldValue = new MediaFieldValue(mediaField, fieldValue);
                                            String hierarchyStr = thisFieldName
                                                    .substring(
                                                            thisFieldName.indexOf("_luna_display_entity_")
                                                                    + "_luna_display_entity_".length()
                                                                    + fieldName.length() + 1);

                                            MediaFieldUtils.constructEntityFieldValues(hierarchyStr,
                                                    mediaFieldValue, entityFieldValues);
                                        }
                                    }
                                }
                            } else {
                                // Plain fields: values go straight into toReturn, each added at
                                // the front of the list.
                                List<String> fieldValueList = pm.getFieldValueList(fieldName);

                                if (fieldValueList != null && fieldValueList.size() > 1) {

                                    // Walks the list from last to first while inserting at index
                                    // 0, so the entries keep their original order ahead of earlier
                                    // fields; for example, [a, b, c] is inserted as c, then b,
                                    // then a, giving [a, b, c, ...].
                                    for (int j = fieldValueList.size() - 1; j >= 0; j--) {
                                        String value = fieldValueList.get(j);
                                        mediaFieldValue = new MediaFieldValue(mediaField, value);
                                        toReturn.add(0, mediaFieldValue);
                                    }
                                } else {
                                    fieldValue = pm.getFieldValue(fieldName);
                                    // Only single-valued _luna_collection fields are forced to
                                    // display order 1, and the change is made before the null
                                    // check, so the field object is changed even when no value is
                                    // added.
                                    if (fieldName.startsWith("_luna_collection")) {
                                        mediaField.setDisplayOrder(1);
                                    }
                                    // Missing single values are dropped rather than shown as
                                    // empty.
                                    if (fieldValue != null) {
                                        mediaFieldValue = new MediaFieldValue(mediaField, fieldValue);
                                        toReturn.add(0, mediaFieldValue);
                                    }
                                }
                            }
                        }
                    }
                }

                // A copy taken before sorting is passed, so the order cache follows gathering
                // order and never sees the metadata, entity or summary values added later.
                updateFieldOrderCache(lm.getMediaCollectionId(), new ArrayList<>(toReturn));

                // Sorts by MediaFieldValue's natural ordering, before any metadata or entity
                // values are appended.
                Collections.sort(toReturn);
                // The cached copy holds only the document's own fields; the metadata and entity
                // values added below are left out of it.
                mediaFieldValueCache.put(key, new ArrayList<>(toReturn));

                // Metadata values are appended after sorting, so they stay at the end, carrying
                // display orders from 10000 upwards.
                if (showMediaInfo == 1) {
                    toReturn.addAll(getMediaMetaData(pm));
                }
                // Logs the collection's stored display orders only when debug logging is on,
                // because building the listing walks every field.
                if (log.isDebugEnabled()) {
                    testFieldDisplayOrder(mc);
                }

                // Finally if we have any entity fields then create a media field for each
                MediaFieldUtils.addEntityFields(toReturn, MediaFieldUtils.getEntityFields(entityFieldValues));

            }
        }
        log.debug("          getSolrMediaFieldValues took: " + (System.currentTimeMillis() - startTime));

        return toReturn;
    }

    /**
     * Reads field values through InsightSmartClient, with results cached per media id. Values keep
     * the server's order and are not sorted. Unlike the Solr path, the cached copy also includes
     * the metadata values.
     */
    public List<MediaFieldValue> getMediaFieldValuesOriginal(Media media) {
        List<MediaFieldValue> toReturn = new ArrayList<>();
        if (media instanceof LunaMedia) {
            LunaMedia lm = (LunaMedia) media;
            String key = lm.getId();
            // A cached empty list is removed here, so the next check misses and the server is
            // queried again instead of returning nothing.
            if (mediaFieldValueCache.contains(key)) {
                toReturn = (List<MediaFieldValue>) mediaFieldValueCache.get(key);
                if (toReturn.size() == 0) {
                    mediaFieldValueCache.remove(key);
                }
            }
            if (!mediaFieldValueCache.contains(key)) {
                InsightSmartClient isc = null;
                // A media without a collection returns an empty list, and nothing is cached for
                // it.
                if (lm.getCollection() != null) {
                    try {
                        MediaCollection mc = lm.getCollection();
                        // A new client is built from the collection info on each call and closed
                        // in the finally block, whether or not the fetch succeeds.
                        TrinityCollectionInfo tci = constructCollectionInfo(mc);
                        isc = new InsightSmartClient(tci);
                        List values = isc.getFullInformation(lm.getObjectId(), tci, mc.getStandardName());
                        // This first pass only checks whether any value is a field group, so the
                        // extra getFullObjectData round trip is made only when a group exists.
                        boolean hasFieldGroup = false;
                        for (Object obj : values) {
                            if (obj instanceof FieldValue) {
                                FieldValue aField = (FieldValue) obj;
                                if (aField.isFieldGroupName) {
                                    hasFieldGroup = true;
                                    break;
                                }
                            }
                        }
                        ObjectDataRecord odr = null;
                        // odr stays null when there are no groups; getFieldNamesForFieldGroup
                        // returns an empty string for a null record.
                        if (hasFieldGroup) {
                            odr = isc.getFullObjectData(lm.getObjectId(), tci, mc.getStandardName());
                        }
                        for (Object obj : values) {
                            if (obj instanceof FieldValue) {
                                FieldValue aField = (FieldValue) obj;
                                // Values with a null getValue are skipped, and so are fields
                                // MediaFieldUtils cannot map.
                                if (aField.getValue() != null) {
                                    MediaField mediaField = MediaFieldUtils.constructMediaField(mc, aField);
                                    if (aField.isFieldGroupName && mediaField != null) {
                                        // A field group is named after the fields it groups
                                        mediaField.setFieldName(getFieldNamesForFieldGroup(odr, aField));
                                    }
                                    if (mediaField != null) {
                                        MediaFieldValue mediaFieldValue = new MediaFieldValue(mediaField, aField.getValue());
                                        toReturn.add(mediaFieldValue);
                                    }
                                }
                            } else {
                                // Entries that are not FieldValue objects are logged and left out
                                // of the result.
                                log.error("unknow field value type from CollectionManger: field: " + obj);
                            }
                        }
                        // The order cache is updated before metadata values are appended, so
                        // metadata never counts toward the order.
                        updateFieldOrderCache(lm.getMediaCollectionId(), new ArrayList<>(toReturn));
                        if (showMediaInfo == 1) {
                            toReturn.addAll(getMediaMetaData(lm));
                        }
                        mediaFieldValueCache.put(key, new ArrayList<>(toReturn));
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
     * This method retrieves all the media fields across a collection of MediaCollections.
     *
     * @param mcs an instance of List containing all the MediaCollections to retrieve fields from.
     * @return a list of media fields.
     */
    @Override
    public List<MediaField> getAllMediaFields(List<MediaCollection> mcs) {
        // A null or empty list gives an empty list; a collection whose lookup returns null, which
        // the isLuna6 path can do, is skipped.
        List<MediaField> toReturn = new ArrayList<>();
        if (CollectionUtils.isNotEmpty(mcs)) {
            for (MediaCollection mc : mcs) {
                List<MediaField> fields = getAllMediaFields(mc);
                if (fields != null) {
                    toReturn.addAll(fields);
                }
            }
        }
        return toReturn;
    }

    /**
     * This method fetches and returns all the MediaFields for a specific MediaCollection.
     *
     * @param mc the MediaCollection to retrieve fields from.
     * @return a list of media fields.
     * @throws DataAccessException when the collection info is invalid.
     */
    @Override
    public List<MediaField> getAllMediaFields(MediaCollection mc) throws DataAccessException {
        // Here the flag works the other way round from getMediaFieldValues: isLuna6 false reads
        // the database table, true uses the field-standard client path.
        if (!isLuna6) {
            return getAllMediaFieldsFromDB(mc);
        } else {
            return getAllMediaFieldsOriginal(mc);
        }
    }

    /**
     * Loads a collection's field rows from the database table mapped for MediaField or
     * SharedMediaField, matching on institution, unique collection and collection ids. The result
     * is cached per collection id. A null collection gives an empty list.
     */
    public List<MediaField> getAllMediaFieldsFromDB(MediaCollection mc) throws DataAccessException {
        List<MediaField> toReturn = new ArrayList<MediaField>();
        if (mc != null) {
            // A cached empty list counts as a miss, so a collection with no rows is queried again
            // on every call.
            if (mediaFieldCache.contains(mc.getId()) && !((List<MediaField>) mediaFieldCache.get(mc.getId())).isEmpty()) {
                toReturn.addAll((List<MediaField>) mediaFieldCache.get(mc.getId()));
            }
            else {
                // A null standard name throws before any query runs, even though the query itself
                // matches only on the three id columns.
                if (mc.getStandardName() == null) {
                    throw new DataRetrievalFailureException("PublisherMedia Collection's standard name can not be null! " + mc);
                }

                try {
                    try {
                        MediaField mf = null;

                        // The instance only picks the table name through getMetadataBean; the rows
                        // are mapped with BeanListHandler(MediaField.class) in either case.
                        if (mc instanceof SharedMediaCollection) {
                            mf = new SharedMediaField();
                        }
                        else {
                            mf = new MediaField();
                        }

                        StringBuilder query =
                                new StringBuilder("SELECT * FROM " + getMetadataBean(mf.getClass()).getTableName());
                        // Each id is embedded as a quoted literal after escapeSqlLiteral doubles
                        // its single quotes.
                        query.append(" WHERE INSTITUTIONID = '" + escapeSqlLiteral(mc.getInstitutionId()) + "'");
                        query.append(" AND UNIQUECOLLECTIONID = '" + escapeSqlLiteral(mc.getUniqueCollectionId()) + "'");
                        query.append(" AND COLLECTIONID = '" + escapeSqlLiteral(mc.getCollectionId()) + "'");

                        log.debug("getAllMediaFieldsFromDB(.), query = " + query);

                        // constructObject runs the built query with the given handler; the cast
                        // assumes the handler returns a list of beans.
                        List<MediaField> mfList = (List) constructObject(query, new BeanListHandler(MediaField.class));

                        // Add fields to the MediaField cache
                        mediaFieldCache.put(mc.getId(), new ArrayList<MediaField>(mfList));

                        toReturn.addAll(mfList);

                        log.debug("getAllMediaFieldsFromDB(..): List of MediaField = " + mfList);

                    } catch (Exception e) {
                        // Any failure is logged and swallowed, leaving an empty result and nothing
                        // cached, so the next call tries again.
                        log.error("getAllMediaFieldsFromDB(..): message = " + e.getMessage());
                        e.printStackTrace();
                    }
                } finally {
                }
            }
        }
        return toReturn;
    }

    // Doubles single quotes so a value can be placed inside a quoted SQL literal
    private static String escapeSqlLiteral(Object value) {
        // String.valueOf turns a null id into the text null, and each single quote is doubled; for
        // example, O'Neil becomes O''Neil.
        return String.valueOf(value).replace("'", "''");
    }

    /**
     * getAllMediaFields(..) for the original Luna 5.0 media field retrieval mechanism.
     */
    public List<MediaField> getAllMediaFieldsOriginal(MediaCollection mc) throws DataAccessException {
        // Builds a collection's field list from its category caches followed by the searchable
        // mappings of its field standard. The combined list is cached per collection id. Any
        // cached entry is returned, even an empty one. A null client or a missing field standard
        // gives null.
        List<MediaField> toReturn = new ArrayList<MediaField>();
        if (mc != null) {
            if (mediaFieldCache.contains(mc.getId())) {
                toReturn.addAll((List<MediaField>) mediaFieldCache.get(mc.getId()));
            } else {
                if (mc.getStandardName() == null) {
                    throw new DataRetrievalFailureException("PublisherMedia Collection's standard name can not be null! " + mc);
                }

                // Without a client the method returns null before anything is fetched or cached.
                InsightSmartClient isc = getInsightSmartClient(mc);
                if (isc == null) {
                    return null;
                }

                // Sets the time out for the waiting for the connect to be established to 3 seconds.
                InsightSmartClient.setWaitLimit(3000);


                try {
                    // Category fields are placed first, in the order W4, summary, preview, display
                    // title, then remaining default sort. getW4MediaFields and
                    // getSummaryMediaFields call fetchMediaFields on a miss, which also fills the
                    // caches read after them.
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

                    if (displayTitleMediaFieldsCache.contains(mc.getId())) {
                        // The title cache holds one field, so a single remove and add is used
                        // instead of list operations.
                        toReturn.remove(displayTitleMediaFieldsCache.get(mc.getId()));
                        toReturn.add((MediaField) displayTitleMediaFieldsCache.get(mc.getId()));
                    }

                    if (remainingDefaultSortCache.contains(mc.getId())) {
                        if (!toReturn.contains(mc.getId())) {
                            toReturn.remove(remainingDefaultSortCache.get(mc.getId()));
                            toReturn.addAll((List<MediaField>) remainingDefaultSortCache.get(mc.getId()));
                        }
                    }

                    log.debug("Fetching Field Standard found for: " +  mc);
                    FieldStandard fs = isc.getFieldStandard(mc.getStandardName());

                    if (fs != null) {
                        List<FieldMapping> fieldMappings = fs.getFieldMappings();


                        if (!CollectionUtils.isEmpty(fieldMappings)) {
                            for (FieldMapping fm : fieldMappings) {
                                // Only mappings marked data-field searchable become fields here;
                                // all other mappings are ignored.
                                if (fm != null && fm.isDataFieldSearchable()) {
                                    MediaField mediaField = MediaFieldUtils.constructMediaField(mc, fm);
                                    if (mediaField != null) {

                                        // Screen out duplicates if any
                                        if ( !toReturn.contains( mediaField ) ) {
                                            toReturn.add( mediaField );
                                        }
                                    }
                                }
                            }
                            // The list is cached only when the standard has mappings; a standard
                            // with none leaves nothing cached, so the next call fetches again.
                            mediaFieldCache.put(mc.getId(), new ArrayList<MediaField>(toReturn));
                            log.debug("Completed Fetching Field Standard found for: " +  mc);
                        }
                    } else {
                        log.debug("No Field Standard found for: " +  mc + " with standard name: " + mc.getStandardName());
                        // A missing standard makes the result null, discarding the category fields
                        // gathered above, and nothing is cached.
                        toReturn = null;
                    }
                } catch (InvalidParameterException e) {
                    // InvalidParameterException from the client is logged and rethrown as
                    // DataRetrievalFailureException; the finally block still closes the
                    // connections.
                    log.error("Error getting media fields for collection: " + mc, e);
                    throw new DataRetrievalFailureException("Error getting media fields for collection: " + mc, e);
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
    * Returns the extra processed date fields
    */
   public List<MediaField> getExtraFields()
   {
       // Builds two new sortable field objects on every call instead of keeping shared instances.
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
     * Returns the cached w4 media fields of the given collections, without duplicates.
     * @param mcs Array of MediaCollections where mc's standard name is a one-to-many of standard to collection.
     * @return List of MediaFields that represent the w4 fields
     */
    @Override
    public List<MediaField> getCrossCollectionMediaFields(List<MediaCollection> mcs) throws DataAccessException {
        // Reads only the W4 cache and never calls fetchMediaFields, so collections not yet loaded
        // through getW4MediaFields or getAllMediaFieldsOriginal add nothing to the result.
        List<MediaField> toReturn = new ArrayList<MediaField>();

        if (mcs != null) {
            for (MediaCollection mc : mcs) {
                if (mc != null) {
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
     * Returns the cached preview media fields of the given collections, without duplicates.
     * @param mcs Array of MediaCollections where mc's standard name is a one-to-many of standard to collection.
     * @return List of MediaFields that represent the preview fields
     */
    @Override
    public List<MediaField> getPreviewMediaFields(List<MediaCollection> mcs) throws DataAccessException {
        // Like the W4 variant, this only reads what fetchMediaFields has already cached and never
        // loads missing collections.
        List<MediaField> toReturn = new ArrayList<MediaField>();

        if (mcs != null) {
            for (MediaCollection mc : mcs) {
                if (mc != null) {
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
     * Returns a map of unique values for a media field, from display value to search value.
     * @param term String for filtering
     * @param mc the collection to search
     * @param mf the media field to list values for
     * @return Map of unique values
     */
    @Override
    public Map<String, String> getUniqueValues(String term, MediaCollection mc, MediaField mf) {
        // A null collection throws before any cache or client is touched.
        if (mc == null) {
            throw new DataRetrievalFailureException("PublisherMedia Collection can not be null! " + mc);
        }
        GroupInformation gInfo = null;
        // Group information is fetched once per collection and cached, including a null result
        // from getGroupInfo.
        if (groupInfoCache.contains(mc.getId())) {
            gInfo = (GroupInformation) groupInfoCache.get(mc.getId());
        } else {
            gInfo = getGroupInfo(mc);
            groupInfoCache.put(mc.getId(), gInfo);
        }
        Map<String, String> toReturn = new HashMap<String, String>();
        // Without a client an empty map is returned, although the group information has already
        // been cached.
        InsightSmartClient isc = getInsightSmartClient(mc);
        if (isc == null) {
            return toReturn;
        }
        try {
            // A FieldMapping is rebuilt from the field's id, names and type so the client can
            // identify the field to list values for.
            FieldMapping fieldMapping = new FieldMapping(mf.getFieldId());
            fieldMapping.setDisplayName(mf.getDisplayName());
            fieldMapping.setFieldName(mf.getFieldName());
            fieldMapping.setFieldType(mf.getFieldType());

            // The listener only carries the group information to the client; all its progress
            // callbacks are empty.
            UniqueListResultProgressListener rpl = new UniqueListResultProgressListener(gInfo);
            Vector v = new Vector();
            v.add(rpl);

            CriterionValue[] criterionValues = isc.getUniqueList(fieldMapping, v, 3, term, unqiueValuesThreshold, null, null, false);
            if (criterionValues != null) {
                for (CriterionValue cv : criterionValues) {
                    // Entries stop being added once the map reaches maximumNumberOfPickListValues,
                    // and values with an empty display or search text are skipped. A repeated
                    // display value overwrites the earlier search value. With a limit of 0 the map
                    // stays empty.
                    if (toReturn.size() < maximumNumberOfPickListValues && cv != null && StringUtils.isNotEmpty(cv.getDisplayValue()) && StringUtils.isNotEmpty(cv.getSearchValue())) {
                        toReturn.put(cv.getDisplayValue(), cv.getSearchValue());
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
     * @param mc the MediaCollection to retrieve w4 fields from.
     * @return List of MediaFields that represent w4 fields
     * @throws DataAccessException
     */
    @Override
    public List<MediaField> getW4MediaFields(MediaCollection mc) throws DataAccessException {
        // Loads all category caches through fetchMediaFields the first time a collection is seen,
        // then returns a new list filled from the W4 cache. Both checked exceptions are logged and
        // rethrown as DataRetrievalFailureException.
        List<MediaField> toReturn = new ArrayList<MediaField>();

        try {
            if (mc != null) {
                if (!w4MediaFieldsCache.contains(mc.getId())) {
                    fetchMediaFields(mc);
                }
            }
        } catch (InvalidParameterException e) {
            log.error(e);
            throw new DataRetrievalFailureException("Unable to fetch w4 media fields", e);
        } catch (SQLException e) {
            log.error(e);
            throw new DataRetrievalFailureException("Unable to fetch w4 media fields", e);
        }

        List<MediaField> fields = (List<MediaField>) w4MediaFieldsCache.get(mc.getId());
        if (fields != null) {
            toReturn.addAll(fields);
        }

        return toReturn;
    }

    /**
     * @param mcs Array of MediaCollections where mc's standard name is a one-to-many of standard to collection.
     * @return List of MediaFields that represent w4 fields
     * @throws DataAccessException
     */
    @Override
    public List<MediaField> getW4MediaFields(List<MediaCollection> mcs) throws DataAccessException {
        // Concatenates the per-collection W4 lists without removing duplicates, unlike
        // getCrossCollectionMediaFields; null collections are skipped.
        List<MediaField> toReturn = new ArrayList<MediaField>();

        if (mcs != null) {
            for (MediaCollection mc : mcs) {
                if (mc != null) {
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
     * Gets the summary media fields
     * @param mc the MediaCollection to retrieve summary fields from
     * @return List of MediaFields
     */
    @Override
    public List<MediaField> getSummaryMediaFields(MediaCollection mc) {
        // A miss here also runs the full fetchMediaFields, which refreshes all five category
        // caches for the collection, not just the summary cache.
        List<MediaField> toReturn = new ArrayList<MediaField>();
        try {
            if (mc != null) {
                if (!summaryMediaFieldsCache.contains(mc.getId())) {
                    fetchMediaFields(mc);
                }
            }
        } catch (InvalidParameterException e) {
            log.error(e);
            throw new DataRetrievalFailureException("Unable to fetch w4 media fields", e);
        } catch (SQLException e) {
            log.error(e);
            throw new DataRetrievalFailureException("Unable to fetch w4 media fields", e);
        }

        List<MediaField> fields = (List<MediaField>) summaryMediaFieldsCache.get(mc.getId());
        if (fields != null) {
            toReturn.addAll(fields);
        }

        return toReturn;
    }

    @Override
    public List<MediaField> getSummaryMediaFields(List<MediaCollection> mcs) {
        // Concatenates the summary lists of each non-null collection, keeping any duplicates.
        List<MediaField> toReturn = new ArrayList<MediaField>();

        if (mcs != null) {
            for (MediaCollection mc : mcs) {
                if (mc != null) {
                    List<MediaField> fields = getSummaryMediaFields(mc);
                    if (fields != null) {
                        toReturn.addAll(fields);
                    }
                }
            }
        }

        return toReturn;
    }

    /**
     * Replaces the media fields of a collection in the database.
     * @param mfs List of MediaField objects to save to the database
     * @param mc the collection the fields belong to
     * @throws DataAccessException
     */
    @Override
    public void saveMediaFields( List<MediaField> mfs, MediaCollection mc ) throws DataAccessException {
        // Null or empty input changes nothing and keeps the existing rows; otherwise every row for
        // the collection is deleted before the deduplicated list is inserted.
        if ( CollectionUtils.isNotEmpty( mfs ) ) {
            try {

                // Deletion uses the same three collection ids as fetchMediaFields; the in-memory
                // caches are left as they are.
                deleteMediaFields( mc );

                // Filter out any duplicates and add them to the toSave list
                List<MediaField> toSave = new ArrayList<MediaField>();
                for ( MediaField mf: mfs ) {
                    log.debug("to save: field name = " + mf.getFieldName());

                    // contains relies on MediaField.equals, so the first of any equal fields is
                    // kept and the input order is preserved.
                    if ( !toSave.contains( mf ) ) {
                        toSave.add( mf );
                        log.debug("added to save:  " + mf.getFieldName());
                    }
                }

                batchInsert( toSave );
            } catch ( SQLException e ) {
                throw new DataRetrievalFailureException( "Unable to save media fields", e );
            }
        }
    }

    /**
     * Deletes media fields from the collection
     * @throws DataAccessException
     */
    @Override
    public void deleteMediaFields(MediaCollection mc) throws DataAccessException {
        // Deletes every stored field row matching the collection's institution, unique collection
        // and collection ids; an SQLException is rethrown as DataRetrievalFailureException.
        try {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("institutionId", mc.getInstitutionId());
            params.put("uniqueCollectionId", mc.getUniqueCollectionId());
            params.put("collectionId", mc.getCollectionId());

            deleteObjects(MediaField.class, params);
        } catch (SQLException e) {
            throw new DataRetrievalFailureException("Unable to save media fields", e);
        }
    }

    /**
     * Initializes the caches inside the Manager
     */
    public synchronized void initialize() {
        // synchronized so that concurrent callers run the setup only once. All sizing and the W4
        // list are skipped when maximumMediaFieldCache is not positive, yet initialized is still
        // set, so later calls do nothing until startMaintenance clears it.
        if (!initialized) {
            log.debug("initializing LegacyMediaField Cache(s)");
            if (maximumMediaFieldCache > 0) {
                mediaFieldCache.setMaximumSize(maximumMediaFieldCache);
                mediaFieldValueCache.setMaximumSize(maximumMediaFieldValueCache);
                mediaFieldForStandardsCache.setMaximumSize(maximumMediaFieldForStandardsCache);
                // The group-info cache reuses the pick-list limit as its size.
                groupInfoCache.setMaximumSize(maximumNumberOfPickListValues);
                // The static list is rebuilt with one field per W4Type constant, using the
                // constant's name as both field name and W4 type; since it is static, every
                // instance shares it.
                W4MediaFields = new ArrayList<MediaField>();
                for (MediaField.W4Type w4Type : MediaField.W4Type.values()) {
                    MediaField mf = new MediaField();
                    mf.setDisplayName(w4Type.getDisplayName());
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
     * Builds a debug listing of each stored field's display name and display order for the
     * collection.
     */
    private void testFieldDisplayOrder(MediaCollection mc) {
        List<MediaField> fields = mc.getMediaFields();
        StringBuilder sb = new StringBuilder();
        sb.append("\nfield display order: " + "\n");
        for (MediaField mf : fields) {
            String name = mf.getDisplayName();
            sb.append("Name = " + name + ", disporder = " + mf.getDisplayOrder() + "\n");
        }
        log.debug(sb.toString());
    }

    /**
     * Loads a collection's field rows by its three ids and splits them into the W4, summary,
     * preview, display-title and remaining default-sort caches in one pass. Callers reach it
     * through getW4MediaFields or getSummaryMediaFields on a cache miss. A null collection changes
     * nothing.
     */
    private void fetchMediaFields(MediaCollection mc) throws SQLException, InvalidParameterException {
        if (mc != null) {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("institutionId", mc.getInstitutionId());
            params.put("uniqueCollectionId", mc.getUniqueCollectionId());
            params.put("collectionId", mc.getCollectionId());

            // Shared collections map their rows onto SharedMediaField, all others onto MediaField.
            Class beanClass = (mc instanceof SharedMediaCollection) ? SharedMediaField.class : MediaField.class;

            List<MediaField> mediaFields = (List<MediaField>) constructObjects(beanClass, params);

            // Add the w4MediaFields to cache
            List<MediaField> w4Fields = new ArrayList<MediaField>();

            // Only get the summary description, preview and title fields here and add them to their own caches
            List<MediaField> summaryFields = new ArrayList<MediaField>();
            List<MediaField> previewFields = new ArrayList<MediaField>();
            List<MediaField> defaultSortFields = new ArrayList<MediaField>();

            // A field can land in several categories; for example, a field with a type that is
            // also flagged as preview goes into both the W4 and preview lists.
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
                        // Written at once instead of collected, so with several title fields the
                        // last one in row order wins.
                        displayTitleMediaFieldsCache.put(mc.getId(), mf);
                    }
                    // Only fields in no other category qualify, so a typed or flagged field with a
                    // positive default sort is left out of this list.
                    if (mf.getDefaultCollectionSort() > 0 && mf.getType() == null && !mf.isSummaryDescriptionField() && !mf.isPreviewField() && !mf.isDisplayTitleField()) {
                        defaultSortFields.add(mf);
                    }
                }
            }

            // Each list is stored even when it is empty, whereas the title cache gets an entry
            // only when a flagged field exists.
            w4MediaFieldsCache.put(mc.getId(), w4Fields);
            summaryMediaFieldsCache.put(mc.getId(), summaryFields);
            previewMediaFieldsCache.put(mc.getId(), previewFields);
            remainingDefaultSortCache.put(mc.getId(), defaultSortFields);
        }
    }

    /**
     * Builds six fixed metadata values from the publisher document, each flagged as metadata.
     * Their display orders run from 10000 to 10050 in steps of 10, in the order listed.
     */
    private List<MediaFieldValue> getMediaMetaData(PublisherMedia pm) {
        List<MediaFieldValue> toReturn = new ArrayList<MediaFieldValue>();
        if (pm != null) {

            MediaField mediaField = new MediaField();
            mediaField.setDisplayOrder(10000);
            String value = pm.getFieldValue("mediaId");
            mediaField.setDisplayName("Image ID");
            MediaFieldValue mfv = new MediaFieldValue(mediaField, value);
            mfv.setMetaData(true);
            toReturn.add(mfv);

            mediaField = new MediaField();
            mediaField.setDisplayOrder(10010);
            // Resolution, format, width and height are read with getFieldValueWithLastIndex on a
            // field-name prefix, while mediaId and mediaType are read by exact name.
            value = pm.getFieldValueWithLastIndex("_luna_resolutionSize_");
            mediaField.setDisplayName("Resolution Size");
            mfv = new MediaFieldValue(mediaField, value);
            mfv.setMetaData(true);
            toReturn.add(mfv);

            mediaField = new MediaField();
            mediaField.setDisplayOrder(10020);
            value = pm.getFieldValueWithLastIndex("_luna_media_format_");
            String format = "";
            // A missing or non-numeric format makes Integer.valueOf throw; the stack trace is
            // printed and Format is shown as an empty string.
            try {
                int temp = Integer.valueOf(value);
                format = ImageFile.getFormatTypeToString(temp);
            } catch (Exception e) {
                e.printStackTrace();
            }
            mediaField.setDisplayName("Format");
            mfv = new MediaFieldValue(mediaField, format);
            mfv.setMetaData(true);
            toReturn.add(mfv);

            mediaField = new MediaField();
            mediaField.setDisplayOrder(10030);
            value = pm.getFieldValue("mediaType");
            mediaField.setDisplayName("Media Type");
            // If the conversion throws, the raw mediaType text from the document is kept as the
            // value.
            try {
                log.debug("media type = " + value);
                value = ImageFile.getMediaTypeToString(Media.MediaType.toImageFileMediaType(value));
            } catch (Exception e) {
                e.printStackTrace();
            }
            mfv = new MediaFieldValue(mediaField, value);
            mfv.setMetaData(true);
            toReturn.add(mfv);

            mediaField = new MediaField();
            mediaField.setDisplayOrder(10040);
            value = pm.getFieldValueWithLastIndex("_luna_media_width_");
            mediaField.setDisplayName("Width");
            mfv = new MediaFieldValue(mediaField, value);
            mfv.setMetaData(true);
            toReturn.add(mfv);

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

    /**
     * Used on the isLuna6 path: fetches the media data through a new client, closes it before
     * processing the result, and turns each server media field into a metadata value that has only
     * a display name.
     */
    private List<MediaFieldValue> getMediaMetaData(LunaMedia media) {
        Date start = new Date();
        List<MediaFieldValue> toReturn = new ArrayList<MediaFieldValue>();
        InsightSmartClient isc = getInsightSmartClient(media.getCollection());
        TrinityCollectionInfo tci = constructCollectionInfo(media.getCollection());
        MediaMetaData mediaData;
        // The client connections are closed in finally, even when getFullMediaData throws.
        try {
            mediaData = isc.getFullMediaData(media.getMediaId(), tci, media.getMaxLevel());
        } finally {
            if (isc != null) {
                isc.closeConnections();
            }
        }

        log.debug("fetched media data from CollectionManager in " + (new Date().getTime() - start.getTime()) + "ms for media " + media);

        if (mediaData != null) {
            Vector fields = mediaData.getMediaFields();

            if (fields != null) {

                for (int i = 0; i < fields.size(); i++) {
                    // Entries of any other type in the returned vector are skipped.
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

            log.debug("Completly loaded full media information in " + (new Date().getTime() - start.getTime()) + "ms for media " + media);
        }
        return toReturn;
    }

    /**
     * Joins the member field names of the group whose name matches the value's display name,
     * ignoring case, with "]|#" between them. A member without a field object contributes its
     * display name instead. For example, members a and b give "a]|#b". A null record gives an
     * empty string, and if several groups match, all their members are joined into one string.
     */
    private String getFieldNamesForFieldGroup(ObjectDataRecord objectDataRecord, FieldValue fieldValue) {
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

    @Override
    public void startMaintenance() throws Exception {
        // Purges all ten caches and clears initialized, so the initialize call in endMaintenance
        // runs its setup again.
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
        // Rebuilds cache sizes and the static W4 list after startMaintenance has cleared the
        // initialized flag.
        initialize();
    }

    public void setMaximumNumberOfPickListValues(int maximumNumberOfPickListValues) {
        this.maximumNumberOfPickListValues = maximumNumberOfPickListValues;
    }

    /**
     * Passed to getUniqueList only to hand over the collection's group information; every progress
     * callback does nothing.
     */
    public class UniqueListResultProgressListener implements ResultsProgressListener {
        protected GroupInformation groupInfo = null;

        public UniqueListResultProgressListener(GroupInformation groupInfo) {
            this.groupInfo = groupInfo;
        }

        public GroupInformation getGroupInfo() {
            return groupInfo;
        }

        public void findingPage() {
        }

        public void serverContacted(boolean successful) {
        }

        public void setResultCounts(int totalHitCount, int actualCount) {
        }

        public void setResultProgress(int progress) {
        }

        public void resultLoadComplete() {
        }

        public void resultLoadFailed() {
        }

    }
}
