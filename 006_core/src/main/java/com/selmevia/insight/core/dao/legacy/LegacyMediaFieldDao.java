/*
 * Reads media field definitions and media field values for collections and media records, and
 * saves and deletes field definitions. The inherited isLuna6 flag picks the source for each read:
 * when false, values come from a publisher-media record found through solrMediaDAO and definitions
 * come from a database table; when true, both come through InsightSmartClient calls. Results are
 * held in per-instance caches keyed by collection id or media id, and one database read in
 * fetchMediaFields fills all the per-collection role lists (w4, summary, preview, display title,
 * default sort) at once. startMaintenance purges every cache and clears initialized, and
 * endMaintenance runs initialize again to re-apply cache sizes and rebuild the static
 * W4MediaFields list.
 */
package com.selmevia.insight.core.dao.legacy;

import com.talrabex.insight.server.CriterionValue;
import com.talrabex.insight.server.Field;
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
import com.selmevia.insight.core.utils.ParsingUtils;
import com.selmevia.publisher.common.domain.PublisherMedia;

import java.security.InvalidParameterException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.dbutils.handlers.BeanListHandler;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.DataRetrievalFailureException;

/**
 * Serves as both the MediaFieldDao and a Maintainable, so callers reach the caches through the
 * lookup methods while the maintenance hooks reset them; query helpers such as constructObject,
 * constructObjects, deleteObjects and batchInsert come from LegacyBaseDao.
 */
public class LegacyMediaFieldDao extends LegacyBaseDao implements MediaFieldDao, Maintainable {

    protected Log log = LogFactory.getLog(this.getClass());

    /**
     * Because this is true, constructMediaField builds a MediaField on the fly for a value whose
     * name matches no configured field, instead of dropping that value.
     */
    private static final boolean allowUnknowMediaFields = true;

    /**
     * Keyed by collection id; holds the merged field list built by getAllMediaFieldsFromDB or
     * getAllMediaFieldsOriginal, stored as a copy so later changes to a returned list do not reach
     * the cache.
     */
    protected LRUCache mediaFieldCache = new LRUCache();
    /**
     * Keyed by media id; holds the value lists built by both value readers, but only
     * getMediaFieldValuesOriginal reads from it.
     */
    protected LRUCache mediaFieldValueCache = new LRUCache();
    /**
     * Only sized in initialize and purged in startMaintenance; no method here reads or writes
     * entries.
     */
    protected LRUCache mediaFieldForStandardsCache = new LRUCache();
    /**
     * Keyed by collection id; holds the GroupInformation that getUniqueValues passes to its
     * listener, so getGroupInfo runs once per collection until the next purge.
     */
    protected LRUCache groupInfoCache = new LRUCache();

    /**
     * The four caches from here to remainingDefaultSortCache are filled together by
     * fetchMediaFields and keyed by collection id; each holds a list of MediaField.
     */
    protected UnboundCache w4MediaFieldsCache = new UnboundCache();
    protected UnboundCache summaryMediaFieldsCache = new UnboundCache();
    protected UnboundCache previewMediaFieldsCache = new UnboundCache();
    /**
     * Unlike its neighbours, this cache holds a single MediaField per collection, and only for
     * collections that have a display-title field.
     */
    protected UnboundCache displayTitleMediaFieldsCache = new UnboundCache();
    protected UnboundCache remainingDefaultSortCache = new UnboundCache();
    /**
     * Keyed by media collection id; holds the longest field list seen so far in value results, as
     * kept by updateFieldOrderCache.
     */
    protected UnboundCache mediaFieldOrderCache = new UnboundCache();
    /**
     * The three size limits are applied in initialize, and only when maximumMediaFieldCache is
     * greater than zero.
     */
    protected int maximumMediaFieldCache;
    protected int maximumMediaFieldValueCache;
    protected int maximumMediaFieldForStandardsCache;

    /**
     * Passed as-is to InsightSmartClient.getUniqueList in getUniqueValues.
     */
    protected int unqiueValuesThreshold = -1;
    /**
     * Guards initialize so it runs once; startMaintenance sets it back to false.
     */
    protected boolean initialized = false;

    /**
     * Caps the number of entries getUniqueValues returns, and initialize also uses it as the
     * maximum size of groupInfoCache.
     */
    protected int maximumNumberOfPickListValues;

    /**
     * Static, so one list is shared by all instances; initialize replaces it with a fresh list
     * each time it builds one.
     */
    private static List<MediaField> W4MediaFields = null;
    /**
     * When 1, both value readers append media metadata values after the record's own fields.
     */
    protected int showMediaInfo = 1;

    /**
     * =========== SETTERS ===========
     */

    public void setMaximumMediaFieldCache(int maximumMediaFieldCache) {
        this.maximumMediaFieldCache = maximumMediaFieldCache;
    }

    public void setMaximumMediaFieldValueCache(int maximumMediaFieldValueCache) {
        this.maximumMediaFieldValueCache = maximumMediaFieldValueCache;
    }

    public void setMaximumMediaFieldForStandardsCache(int val) {
        this.maximumMediaFieldForStandardsCache = val;
    }

    public void setUnqiueValuesThreshold(int unqiueValuesThreshold) {
        this.unqiueValuesThreshold = unqiueValuesThreshold;
    }

    /**
     * Normalizes to 0 or 1, so 5 becomes 1, while 0 and -3 both become 0.
     */
    public void setShowMediaInfo(int showMediaInfo) {
        if (showMediaInfo >= 1) {
            this.showMediaInfo = 1;
        } else {
            this.showMediaInfo = 0;
        }
    }

    /**
     * Keeps, per collection, the field list of the result with the most distinct fields: if 4
     * fields are stored, a result with 6 replaces them and one with 3 does not. An empty list
     * never creates an entry, and a null list is ignored.
     */
    private void updateFieldOrderCache(String collectionId, List<MediaFieldValue> mfvs) {
        List<MediaField> mfList = new ArrayList<MediaField>();

        if (mfvs == null) {
            return;
        }

        for (MediaFieldValue mfv : mfvs) {
            mfList.add(mfv.getField());
        }

        // Entity sub-fields give several values for one field, so duplicates are removed before
        // the size comparison.
        mfList = ParsingUtils.removeDuplicateItems(mfList);

        if (!mediaFieldOrderCache.contains(collectionId)) {
            if (mfList.size() > 0) {
                mediaFieldOrderCache.put(collectionId, mfList);
            }
        } else if (mfList.size() > ((List<MediaField>) mediaFieldOrderCache.get(collectionId)).size()) {
            mediaFieldOrderCache.put(collectionId, mfList);
        }
    }

    /**
     * Returns whatever updateFieldOrderCache last stored for this collection id.
     */
    public List<MediaField> getFieldOrderFromCache(String collectionId) {
        return (List<MediaField>) mediaFieldOrderCache.get(collectionId);
    }

    /**
     * =========== getMediaFieldValues ===========
     */

    /**
     * Reads the field values from Solr, or on LUNA6 through the SmartClient api,
     * which also resolves the values that are part of field groups.
     */
    public List<MediaFieldValue> getMediaFieldValues(Media media) {
        // Both branches return the values for one media record; callers get the same list shape
        // whichever source is used.
        if (!isLuna6) {
            return getSolrMediaFieldValues(media);
        } else {
            return getMediaFieldValuesOriginal(media);
        }
    }

    /**
     * Works only on a LunaMedia; any other Media gives an empty list, a media id unknown to
     * solrMediaDAO gives null, and a LunaMedia with no collection gives an empty list with nothing
     * cached. Each field name of the publisher media becomes one or more values; the list is then
     * sorted, entity runs are interleaved, and a copy is written to mediaFieldValueCache under the
     * media id.
     */
    public List<MediaFieldValue> getSolrMediaFieldValues(Media media) {

        List<MediaFieldValue> toReturn = new ArrayList<MediaFieldValue>();
        if (media instanceof LunaMedia) {
            LunaMedia lm = (LunaMedia) media;
            log.debug("getSolrMediaFieldValues(..): solrMediaDAO has been set = " + (solrMediaDAO != null));
            PublisherMedia pm = solrMediaDAO.findByMediaId(lm.getId());
            if (pm == null) {
                log.error("getSolrMediaFieldValues(..): could not obtain a publisher media with id = " + lm.getId());
                return null;
            }
            if (log.isDebugEnabled()) {
                log.debug("publisher media = " + pm.toString());
            }

            log.debug("getSolrMediaFieldValues(..) Publisher Media id = " + lm.getId());

            String key = lm.getId();
            if (lm.getCollection() != null) {
                MediaCollection mc = lm.getCollection();
                Set<String> fieldNameSet = pm.getFieldNames();
                MediaFieldValue mediaFieldValue = null;
                for (String fieldName : fieldNameSet) {
                    if (fieldName != null) {
                        // Returns null for names that cannot be mapped, such as media-prefixed
                        // names with no value or unknown names without a _luna_display_ entry;
                        // those names are skipped.
                        MediaField mediaField = constructMediaField(mc, fieldName, pm);
                        log.debug("getSolrMediaFieldValues(..) fieldName = " + fieldName);
                        // A negative display order marks a field that is not to be listed, so its
                        // values are never read.
                        if (mediaField != null && mediaField.getDisplayOrder() >= 0) {
                            String fieldValue = null;
                            // Entity sub-fields keep their values under numbered keys
                            // _luna_display_entity_<field>_1, _2, and so on. Reading continues
                            // until as many non-null values are found as the value list holds, or
                            // until the key number passes the number of field names. A
                            // numbered key with no value still adds an entry, with a null value.
                            // For example, two values stored at _1 and _3 add three entries.
                            if (mediaField.getParentName() != null && !fieldName.startsWith("_luna_display_media_")) {
                                List<String> valueList = pm.getFieldValueList(fieldName);
                                int totalNumberOfValues = valueList.size();
                                int i = 1;
                                // The second bound stops the loop once the key number passes the
                                // count of field names, even if fewer non-null values than
                                // expected are found.
                                while (totalNumberOfValues > 0 && i <= fieldNameSet.size()) {
                                    fieldValue = pm.getFieldValue("_luna_display_entity_" + fieldName + "_" + (i++));
                                    mediaFieldValue = new MediaFieldValue(mediaField, fieldValue);
                                    if (fieldValue != null) {
                                        totalNumberOfValues--;
                                    }
                                    toReturn.add(mediaFieldValue);
                                }
                            } else {


                                // Plain fields read their value from the key equal to the field
                                // name.
                                fieldValue = pm.getFieldValue(fieldName);

                                if (fieldName.startsWith("_luna_collection")){
                                    System.out.println("HERE WE GO.");
                                    // Sets the order on the MediaField returned by
                                    // constructMediaField, which can be the collection's own
                                    // configured field object rather than a new one.
                                    mediaField.setDisplayOrder(1);
                                }

                                if (fieldValue != null) {
                                    mediaFieldValue = new MediaFieldValue(mediaField, fieldValue);
                                    // Inserted at the front, but the final position is decided by
                                    // the sort below.
                                    toReturn.add(0, mediaFieldValue);
                                }
                            }
                        }
                    }
                }
                // Taken from a copy made before media metadata is appended, so metadata entries
                // never count toward the stored field order.
                updateFieldOrderCache(lm.getMediaCollectionId(), new ArrayList<MediaFieldValue>(toReturn));
                if (showMediaInfo == 1) {
                    toReturn.addAll(getMediaMetaData(pm));
                }
                if (log.isDebugEnabled()) {
                    testFieldDisplayOrder(mc);
                }
                // The sort uses MediaFieldValue's natural ordering; orderEntityFields must run
                // afterwards because it only regroups values that already sit next to each other.
                Collections.sort(toReturn);
                orderEntityFields(toReturn);
                // The cache gets a copy, so later changes by the caller to the returned list are
                // not seen in the cache.
                mediaFieldValueCache.put(key, new ArrayList<MediaFieldValue>(toReturn));
            }
        }
        return toReturn;
    }

    /**
     * Finds each run of adjacent values that share one non-null parent name and hands it to
     * orderSubFields as the half-open range [start, end). A run ends when the parent name changes,
     * when a value without a parent appears, or at the end of the list: parents null, A, A, B,
     * null give the runs [1, 3) and [3, 4).
     */
    private void orderEntityFields(List<MediaFieldValue> mediaFieldList) {
        int entityFieldIndex = -1;
        String entityName = null;
        for (int i = 0; i < mediaFieldList.size(); i++) {
            MediaField mediaField = mediaFieldList.get(i).getField();
            if (mediaField.getParentName() != null) {
                if (!StringUtils.equals(entityName, mediaField.getParentName())) {
                    if (entityName != null) {
                        orderSubFields(mediaFieldList, entityFieldIndex, i);
                    }
                    entityFieldIndex = i;
                    entityName = mediaField.getParentName();
                }
            } else {
                if (entityFieldIndex > -1) {
                    orderSubFields(mediaFieldList, entityFieldIndex, i);
                    entityFieldIndex = -1;
                    entityName = null;
                }
            }
        }
        if (entityFieldIndex > -1) {
            orderSubFields(mediaFieldList, entityFieldIndex, mediaFieldList.size());
        }
    }

    /**
     * Groups the run's values by field name, keeping the order in which names first appear, then
     * writes them back into the same positions one round at a time. Values named N, N, C, C become
     * n1, c1, n2, c2; with N, N, N, C the result is n1, c1, n2, n3. A run with a single field name
     * is left as it is, and the returned list is the one passed in.
     */
    private List<MediaFieldValue> orderSubFields(List<MediaFieldValue> mediaFieldList, int start, int end) {
        Map<String, List<MediaFieldValue>> fieldMap = new LinkedHashMap<String, List<MediaFieldValue>>();
        // The whole map is built from the subList before any position is written, so the set calls
        // below cannot disturb the values being read.
        for (MediaFieldValue thisFieldValue : mediaFieldList.subList(start, end)) {
            String thisFieldName = thisFieldValue.getField().getFieldName();
            List<MediaFieldValue> fieldList = fieldMap.get(thisFieldName);
            if (fieldList == null) {
                fieldList = new ArrayList<MediaFieldValue>();
                fieldMap.put(thisFieldName, fieldList);
            }
            fieldList.add(thisFieldValue);
        }

        if (fieldMap.size() > 1) {
            int k = start;
            // The outer loop ends when k reaches end; the number of values written equals the run
            // length, so the loop stops.
            for (int i = 0; k < end; i++) {
                for (List<MediaFieldValue> fieldList : fieldMap.values()) {
                    // Round i takes the i-th value of each field that has one, in field order.
                    // Fields with fewer values drop out of later rounds.
                    if (i < fieldList.size()) {
                        mediaFieldList.set(k++, fieldList.get(i));
                    }
                }
            }
        }
        return mediaFieldList;
    }

    /**
     * Like the other reader, this works only on a LunaMedia with a collection; results are cached
     * under the media id. A cached empty list is removed so that the record is fetched again,
     * while a non-empty cached list is returned without any client call.
     */
    public List<MediaFieldValue> getMediaFieldValuesOriginal(Media media) {
        List<MediaFieldValue> toReturn = new ArrayList<MediaFieldValue>();

        if (media instanceof LunaMedia) {
            LunaMedia lm = (LunaMedia) media;
            String key = lm.getId();
            if (mediaFieldValueCache.contains(key)) {
                toReturn = (List<MediaFieldValue>) mediaFieldValueCache.get(key);
                if (toReturn.size() == 0) {
                    mediaFieldValueCache.remove(key);
                }
            }
            if (!mediaFieldValueCache.contains(key)) {
                InsightSmartClient isc = null;
                if (lm.getCollection() != null) {
                    try {
                        MediaCollection mc = lm.getCollection();

                        TrinityCollectionInfo tci = this.constructCollectionInfo(mc);
                        isc = new InsightSmartClient(tci);


                        // Returns a raw list; the first pass below only checks whether any entry
                        // is a field-group name, because full object data is needed only in that
                        // case.
                        List values = isc.getFullInformation(lm.getObjectId(), tci, mc.getStandardName());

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

                        ObjectDataRecord odr = null;
                        // Without field groups odr stays null, and getFieldNamesForFieldGroup then
                        // returns an empty string.
                        if (hasFieldGroup) {
                            odr = isc.getFullObjectData(lm.getObjectId(), tci, mc.getStandardName());
                        }

                        for (Object obj : values) {
                            if (!(obj instanceof FieldValue)) {
                                log.error("unknow field value type from CollectionManger: field: " + obj);
                                continue;
                            }

                            FieldValue aField = (FieldValue) obj;
                            // Entries with a null value add no field.
                            if (aField.getValue() != null) {
                                MediaField mediaField = constructMediaField(mc, aField);
                                if (aField.isFieldGroupName) {
                                    // A field-group entry is renamed to the joined names of its
                                    // member fields, as built by getFieldNamesForFieldGroup.
                                    mediaField.setFieldName(getFieldNamesForFieldGroup(odr, aField));
                                }
                                if (mediaField != null) {
                                    MediaFieldValue mediaFieldValue = new MediaFieldValue(mediaField, aField.getValue());
                                    toReturn.add(mediaFieldValue);
                                }
                            }
                        }

                        // As in the other reader, the field order is recorded before metadata is
                        // added.
                        updateFieldOrderCache(lm.getMediaCollectionId(), new ArrayList<MediaFieldValue>(toReturn));
                        if (showMediaInfo == 1) {
                            // Metadata on this path comes from a separate client call inside
                            // getMediaMetaData, which opens and closes its own client.
                            toReturn.addAll(getMediaMetaData(lm));
                        }
                        mediaFieldValueCache.put(key, new ArrayList<MediaFieldValue>(toReturn));
                    } finally {
                        if (isc != null) {
                            // Runs even when a call above throws, so the client opened in this
                            // method is closed on every exit path.
                            isc.closeConnections();
                        }
                    }
                }
            }
        }

        return toReturn;
    }

    /**
     * =========== getAllMediaFields & getW4MediaFields ===========
     */
    public List<MediaField> getAllMediaFields(List<MediaCollection> mcs) {
        // Concatenates the field lists of each collection in order; a field present in several
        // collections appears once for each, and a null or empty list gives an empty result.
        List<MediaField> toReturn = new ArrayList<MediaField>();

        if (CollectionUtils.isNotEmpty(mcs)) {
            for (MediaCollection mc : mcs) {
                toReturn.addAll(this.getAllMediaFields(mc));
            }
        }

        return toReturn;
    }

    public List<MediaField> getAllMediaFields(MediaCollection mc) throws DataAccessException {
        if (!isLuna6) {
            return getAllMediaFieldsFromDB(mc);
        } else {
            return getAllMediaFieldsOriginal(mc);
        }
    }

    /**
     * Builds the full field list for one collection: role fields first, then any table rows not
     * already present. A cache hit returns a copy of the cached list; an exception inside the try
     * is logged and the partial list built so far is returned without being cached, since the
     * cache write is the last step.
     */
    public List<MediaField> getAllMediaFieldsFromDB(MediaCollection mc) throws DataAccessException {
        List<MediaField> toReturn = new ArrayList<MediaField>();
        if (mc != null) {

            if (mediaFieldCache.contains(mc.getId())) {
                toReturn.addAll((List<MediaField>) mediaFieldCache.get(mc.getId()));
            } else {
                // Thrown before the try block, so this failure reaches the caller instead of being
                // logged and swallowed.
                if (mc.getStandardName() == null) {
                    throw new DataRetrievalFailureException(
                            "PublisherMedia Collection's standard name can not be null! " + mc);
                }
                try {

                    // w4MediaFields
                    if (CollectionUtils.isNotEmpty(getW4MediaFields(mc))) {
                        // Each role list is removed before being added, so a field held in more
                        // than one role list ends up only once, at the position of the last list
                        // that contains it.
                        toReturn.removeAll((List) w4MediaFieldsCache.get(mc.getId()));
                        toReturn.addAll((List<MediaField>) w4MediaFieldsCache.get(mc.getId()));
                    }

                    // summaryMediaFields
                    if (CollectionUtils.isNotEmpty(getSummaryMediaFields(mc))) {
                        toReturn.removeAll((List) summaryMediaFieldsCache.get(mc.getId()));
                        toReturn.addAll((List<MediaField>) summaryMediaFieldsCache.get(mc.getId()));
                    }

                    // previewMediaFieldsCache
                    if (previewMediaFieldsCache.contains(mc.getId())) {
                        toReturn.removeAll((List) previewMediaFieldsCache.get(mc.getId()));
                        toReturn.addAll((List<MediaField>) previewMediaFieldsCache.get(mc.getId()));
                    }

                    //displayTitleMediaFieldsCache
                    if (displayTitleMediaFieldsCache.contains(mc.getId())) {
                        // The display-title cache holds one MediaField, so it is moved to the end
                        // of the list rather than merged as a list.
                        toReturn.remove(displayTitleMediaFieldsCache.get(mc.getId()));
                        toReturn.add((MediaField) displayTitleMediaFieldsCache.get(mc.getId()));
                    }

                    if (remainingDefaultSortCache.contains(mc.getId()) && !toReturn.contains(mc.getId())) {
                        // add in remaining fields for default sort order
                        toReturn.remove((List) remainingDefaultSortCache.get(mc.getId()));
                        toReturn.addAll((List<MediaField>) remainingDefaultSortCache.get(mc.getId()));
                    }

                    MediaField mf = new MediaField();
                    // Each value is passed through escapeSql, which doubles any single quote,
                    // before being placed inside quotes in the WHERE clause.
                    StringBuilder query = new StringBuilder("SELECT * FROM " + getMetadataBean(mf.getClass()).getTableName());
                    query.append(" WHERE INSTITUTIONID = '" + StringEscapeUtils.escapeSql(String.valueOf(mc.getInstitutionId())) + "'");
                    query.append(" AND UNIQUECOLLECTIONID = '" + StringEscapeUtils.escapeSql(String.valueOf(mc.getUniqueCollectionId())) + "'");
                    query.append(" AND COLLECTIONID = '" + StringEscapeUtils.escapeSql(String.valueOf(mc.getCollectionId())) + "'");
                    log.debug("getAllMediaFieldsFromDB(.), query = " + query);

                    // BeanListHandler maps each result row to a MediaField bean through its
                    // properties.
                    List<MediaField> mfList = (List<MediaField>) constructObject(query, new BeanListHandler(MediaField.class));
                    for (MediaField field : mfList) {
                        // Rows equal to a role field already in the list are skipped, so role
                        // fields keep their earlier position.
                        if (field != null && !toReturn.contains(field)) {
                            toReturn.add(field);
                        }
                    }
                    // Stored as a copy, so the caller can change the returned list without
                    // altering the cache.
                    mediaFieldCache.put(mc.getId(), new ArrayList<MediaField>(toReturn));
                    log.debug("getAllMediaFieldsFromDB(..): List of MediaField = " + mfList);
                } catch (Exception e) {
                    log.error("getAllMediaFieldsFromDB(..): message = " + e.getMessage());
                    e.printStackTrace();
                }
            }
        }

        return toReturn;
    }

    /**
     * Same merge of role fields as getAllMediaFieldsFromDB, but the remaining fields come from the
     * collection's field standard through InsightSmartClient. It returns null when no client can
     * be obtained or no field standard exists, and InvalidParameterException is rethrown as
     * DataRetrievalFailureException after the client is closed.
     */
    public List<MediaField> getAllMediaFieldsOriginal(MediaCollection mc) throws DataAccessException {
        List<MediaField> toReturn = new ArrayList<MediaField>();

        if (mc != null) {

            if (mediaFieldCache.contains(mc.getId())) {
                toReturn.addAll((List<MediaField>) mediaFieldCache.get(mc.getId()));
            } else {
                if (mc.getStandardName() == null) {
                    throw new DataRetrievalFailureException(
                            "PublisherMedia Collection's standard name can not be null! " + mc);
                }

                InsightSmartClient isc = this.getInsightSmartClient(mc);
                if (isc == null) {
                    return null;
                }

                // A static setter called on the class, not on isc, before the role-field merge and
                // the field-standard fetch.
                InsightSmartClient.setWaitLimit(3000L);
                try {

                    // w4MediaFields
                    if (CollectionUtils.isNotEmpty(getW4MediaFields(mc))) {
                        toReturn.removeAll((List<MediaField>) w4MediaFieldsCache.get(mc.getId()));
                        toReturn.addAll((List<MediaField>) w4MediaFieldsCache.get(mc.getId()));
                    }

                    // summaryMediaFields
                    if (CollectionUtils.isNotEmpty(getSummaryMediaFields(mc))) {
                        toReturn.removeAll((List<MediaField>) summaryMediaFieldsCache.get(mc.getId()));
                        toReturn.addAll((List<MediaField>) summaryMediaFieldsCache.get(mc.getId()));
                    }

                    // previewMediaFieldsCache
                    if (previewMediaFieldsCache.contains(mc.getId())) {
                        toReturn.removeAll((List<MediaField>) previewMediaFieldsCache.get(mc.getId()));
                        toReturn.addAll((List<MediaField>) previewMediaFieldsCache.get(mc.getId()));
                    }

                    //displayTitleMediaFieldsCache
                    if (displayTitleMediaFieldsCache.contains(mc.getId())) {
                        toReturn.remove(displayTitleMediaFieldsCache.get(mc.getId()));
                        toReturn.add((MediaField) displayTitleMediaFieldsCache.get(mc.getId()));
                    }

                    if (remainingDefaultSortCache.contains(mc.getId()) && !toReturn.contains(mc.getId())) {
                        // add in remaining fields for default sort order
                        toReturn.remove((List<MediaField>) remainingDefaultSortCache.get(mc.getId()));
                        toReturn.addAll((List<MediaField>) remainingDefaultSortCache.get(mc.getId()));
                    }

                    log.debug("Fetching Field Standard found for: " + mc);

                    FieldStandard fs = isc.getFieldStandard(mc.getStandardName());
                    if (fs != null) {

                        List<FieldMapping> fieldMappings = fs.getFieldMappings();
                        if (!CollectionUtils.isEmpty(fieldMappings)) {
                            for (FieldMapping fm : fieldMappings) {
                                // Only mappings marked searchable become fields; the rest are
                                // ignored.
                                if (fm != null && fm.isDataFieldSearchable()) {
                                    MediaField mediaField = constructMediaField(mc, fm);
                                    if (mediaField != null && !toReturn.contains(mediaField)) {
                                        toReturn.add(mediaField);
                                    }
                                }
                            }
                            // The cache is written only when the standard has mappings; with an
                            // empty mapping list the role fields are returned uncached and the
                            // standard is fetched again on the next call.
                            mediaFieldCache.put(mc.getId(), new ArrayList<MediaField>(toReturn));
                            log.debug("Completed Fetching Field Standard found for: " + mc);
                        }
                    } else {
                        log.debug("No Field Standard found for: " + mc + " with standard name: " + mc.getStandardName());
                        toReturn = null;
                    }
                } catch (InvalidParameterException e) {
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
     * Builds a new list on each call with two sortable fields, the processed date and its epoch
     * form; neither field is cached or saved.
     */
    public List<MediaField> getExtraFields() {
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
     * Reads only the w4 cache and never fetches, so a collection whose w4 fields have not been
     * loaded contributes nothing; duplicates across collections are removed.
     */
    public List<MediaField> getCrossCollectionMediaFields(List<MediaCollection> mcs) throws DataAccessException {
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
     * Returns a display-value to search-value map of distinct values for one field, taken from the
     * smart client and limited by unqiueValuesThreshold and maximumNumberOfPickListValues. A null
     * collection throws, and a missing client gives an empty map.
     */
    public Map<String, String> getUniqueValues(String term, MediaCollection mc, MediaField mf) {
        if (mc == null) {
            throw new DataRetrievalFailureException("PublisherMedia Collection can not be null! " + mc);
        }

        GroupInformation gInfo = null;
        if (groupInfoCache.contains(mc.getId())) {
            gInfo = (GroupInformation) groupInfoCache.get(mc.getId());
        } else {
            gInfo = this.getGroupInfo(mc);
            // Whatever getGroupInfo returns is stored, so the next call for this collection reuses
            // it without asking again.
            groupInfoCache.put(mc.getId(), gInfo);
        }

        Map<String, String> toReturn = new HashMap<String, String>();

        InsightSmartClient isc = this.getInsightSmartClient(mc);
        if (isc == null) {
            return toReturn;
        }
        try {
            // The smart client takes a FieldMapping, so one is built from the MediaField's id,
            // display name, field name and type.
            FieldMapping fieldMapping = new FieldMapping(mf.getFieldId());
            fieldMapping.setDisplayName(mf.getDisplayName());
            fieldMapping.setFieldName(mf.getFieldName());
            fieldMapping.setFieldType(mf.getFieldType());
            // The listener only carries the group information to the client; its progress
            // callbacks do nothing.
            UniqueListResultProgressListener rpl = new UniqueListResultProgressListener(gInfo);
            Vector v = new Vector();
            v.add(rpl);
            CriterionValue[] criterionValues = isc.getUniqueList(fieldMapping, v, 3, term,
                    unqiueValuesThreshold, null, null, false);
            if (criterionValues != null) {
                for (CriterionValue cv : criterionValues) {
                    // The size check before each put keeps the map at no more than
                    // maximumNumberOfPickListValues entries, and a limit of 0 gives an empty map.
                    // Entries with an empty display or search value are skipped, and a repeated
                    // display value overwrites the earlier search value without adding an entry.
                    if (toReturn.size() < maximumNumberOfPickListValues &&
                            cv != null &&
                            StringUtils.isNotEmpty(cv.getDisplayValue()) &&
                            StringUtils.isNotEmpty(cv.getSearchValue())) {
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
     * Loads all role caches through fetchMediaFields when the w4 cache has no entry for this
     * collection, then returns a copy of the cached list; both checked exceptions from the fetch
     * are wrapped in DataRetrievalFailureException.
     */
    public List<MediaField> getW4MediaFields(MediaCollection mc) throws DataAccessException {
        List<MediaField> toReturn = new ArrayList<MediaField>();
        try {
            if (mc != null && (!w4MediaFieldsCache.contains(mc.getId()))) {
                fetchMediaFields(mc);
            }

        } catch (InvalidParameterException e) {
            log.error(e);
            throw new DataRetrievalFailureException("Unable to fetch w4 media fields", e);
        } catch (SQLException e) {
            log.error(e);
            throw new DataRetrievalFailureException("Unable to fetch w4 media fields", e);
        }
        // The list is copied into toReturn, so callers can change the result without touching the
        // cache.
        List<MediaField> fields = (List<MediaField>) w4MediaFieldsCache.get(mc.getId());
        if (fields != null) {
            toReturn.addAll(fields);
        }
        return toReturn;
    }

    /**
     * Concatenates the w4 fields of each non-null collection; duplicates are kept.
     */
    public List<MediaField> getW4MediaFields(List<MediaCollection> mcs) throws DataAccessException {
        List<MediaField> toReturn = new ArrayList<MediaField>();
        if (mcs != null) {
            for (MediaCollection mc : mcs) {
                if (mc != null) {
                    List<MediaField> fields = this.getW4MediaFields(mc);
                    if (fields != null) {
                        toReturn.addAll(fields);
                    }
                }
            }
        }
        return toReturn;
    }

    /**
     * Uses the same single fetch as getW4MediaFields but checks the summary cache for presence;
     * because fetchMediaFields fills every role cache together, either check makes the other
     * unnecessary.
     */
    public List<MediaField> getSummaryMediaFields(MediaCollection mc) {
        List<MediaField> toReturn = new ArrayList<MediaField>();
        try {
            if (mc != null && (!summaryMediaFieldsCache.contains(mc.getId()))) {
                fetchMediaFields(mc);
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

    /**
     * Concatenates the summary fields of each non-null collection; duplicates are kept.
     */
    public List<MediaField> getSummaryMediaFields(List<MediaCollection> mcs) {
        List<MediaField> toReturn = new ArrayList<MediaField>();
        if (mcs != null) {
            for (MediaCollection mc : mcs) {
                if (mc != null) {
                    List<MediaField> fields = this.getSummaryMediaFields(mc);
                    if (fields != null) {
                        toReturn.addAll(fields);
                    }
                }
            }
        }
        return toReturn;
    }

    /**
     * Replaces all stored fields of the collection: existing rows are deleted, then the given list
     * is inserted with repeats removed, keeping the first of equal fields. A null or empty list
     * does nothing, so it cannot be used to clear a collection. No cache is touched here; cached
     * lists for the collection change only when startMaintenance purges them.
     */
    public void saveMediaFields(List<MediaField> mfs, MediaCollection mc) throws DataAccessException {
        if (CollectionUtils.isNotEmpty(mfs)) {
            try {
                this.deleteMediaFields(mc);
                List<MediaField> toSave = new ArrayList<MediaField>();
                for (MediaField mf : mfs) {
                    log.debug("to save: field name = " + mf.getFieldName());
                    if (!toSave.contains(mf)) {
                        toSave.add(mf);
                        log.debug("added to save:  " + mf.getFieldName());
                    }
                }
                this.batchInsert(toSave);
            } catch (SQLException e) {
                throw new DataRetrievalFailureException("Unable to save media fields", e);
            }

        }
    }

    /**
     * @param mc
     * @throws DataAccessException
     */
    public void deleteMediaFields(MediaCollection mc) throws DataAccessException {
        try {
            HashMap params = new HashMap();
            params.put("institutionId", mc.getInstitutionId());
            params.put("uniqueCollectionId", mc.getUniqueCollectionId());
            params.put("collectionId", mc.getCollectionId());

            this.deleteObjects(MediaField.class, params);

        } catch (SQLException e) {
            throw new DataRetrievalFailureException("Unable to save media fields", e);
        }
    }

    /**
     * Synchronized and guarded by initialized, so concurrent calls apply the sizes once per
     * maintenance cycle. When maximumMediaFieldCache is 0 or less, no cache size is set and
     * W4MediaFields is not rebuilt, but initialized still becomes true.
     */
    public synchronized void initialize() {
        if (!initialized) {
            log.debug("initializing LegacyMediaField Cache(s)");
            if (maximumMediaFieldCache > 0) {
                mediaFieldCache.setMaximumSize(maximumMediaFieldCache);
                mediaFieldValueCache.setMaximumSize(maximumMediaFieldValueCache);
                mediaFieldForStandardsCache.setMaximumSize(maximumMediaFieldForStandardsCache);
                groupInfoCache.setMaximumSize(maximumNumberOfPickListValues);

                W4MediaFields = new ArrayList<MediaField>();
                // One field is built per W4Type constant, using the constant's name as both field
                // name and w4 type and its display name as the display name.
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
     * Logs each configured field's display name and order; it is called only when debug logging is
     * on.
     */
    private void testFieldDisplayOrder(MediaCollection mc) {
        List<MediaField> fields = mc.getMediaFields();
        StringBuilder sb = new StringBuilder();
        sb.append("\nfield display order: \n");
        for (MediaField mf : fields) {
            String name = mf.getDisplayName();
            sb.append("Name = " + name + ", disporder = " + mf.getDisplayOrder() + "\n");
        }

        log.debug(sb.toString());
    }

    /**
     * Maps a publisher-media field name to a MediaField and returns null when pm is null or no
     * mapping can be made. Names with the _luna_display_media_ prefix produce a new field named by
     * the rest of the name, which takes its parent name and display order from the collection's
     * group field. Other names are matched against the collection's configured fields, or built on
     * the fly from their _luna_display_ entry.
     */
    private MediaField constructMediaField(MediaCollection mc, String fieldName, PublisherMedia pm) {
        MediaField toReturn = null;
        StringBuilder sb = new StringBuilder();
        if (pm != null) {
            if (fieldName.startsWith("_luna_display_media_")) { // check if it is a media field (media exif, media xmp, etc)
                String fieldValue = pm.getFieldValue(fieldName);
                // A media-prefixed name without a value under its full key gives no field.
                if (fieldValue == null) {
                    log.debug("fieldName = " + fieldName + " does not have _luna_display_<field name>.");
                    return null;
                }
                // strip the media prefix and look up the media field of that group
                MediaField mf = null;
                MediaField.fieldGroupType mediaFieldGrp = null;
                if (fieldName.startsWith("_luna_display_media_exif_")) {
                    // For example, _luna_display_media_exif_Make becomes a field named Make in the
                    // MEDIA_EXIF group.
                    fieldName = fieldName.substring("_luna_display_media_exif_".length());
                    mf = this.getMediaField(mc.getMediaFields(), "MEDIA_EXIF", mc);
                    mediaFieldGrp = MediaField.fieldGroupType.MEDIA_EXIF;
                } else if (fieldName.startsWith("_luna_display_media_iptc_")) {
                    fieldName = fieldName.substring("_luna_display_media_iptc_".length());
                    mf = this.getMediaField(mc.getMediaFields(), "MEDIA_IPTC", mc);
                    mediaFieldGrp = MediaField.fieldGroupType.MEDIA_IPTC;
                } else if (fieldName.startsWith("_luna_display_media_xmp_")) {
                    fieldName = fieldName.substring("_luna_display_media_xmp_".length());
                    mf = this.getMediaField(mc.getMediaFields(), "MEDIA_XMP", mc);
                    mediaFieldGrp = MediaField.fieldGroupType.MEDIA_XMP;
                } else {
                    // Any media-prefixed name that is not exif, iptc or xmp is cut by the length
                    // of the custom prefix and placed in the MEDIA_CUSTOM group.
                    fieldName = fieldName.substring("_luna_display_media_custom_".length());
                    mf = this.getMediaField(mc.getMediaFields(), "MEDIA_CUSTOM", mc);
                    mediaFieldGrp = MediaField.fieldGroupType.MEDIA_CUSTOM;
                }

                // Without a configured group field for the collection, no field is built and null
                // is returned.
                if (mf != null) {
                    toReturn = new MediaField();
                    toReturn.setFieldName(fieldName);
                    toReturn.setDisplayName(fieldName);
                    sb.append("fieldName = " + fieldName + "\n");
                    toReturn.setFieldGrp(mediaFieldGrp);
                    toReturn.setParentName(mf.getParentName());
                    toReturn.setDisplayOrder(mf.getDisplayOrder());

                    toReturn.setInstitutionId(mc.getInstitutionId());
                    sb.append("institutionId = " + mc.getInstitutionId() + "\n");
                    // NumberUtils.toInt gives -1 when the collection id is not a number, for
                    // example "abc" becomes -1.
                    toReturn.setCollectionId(NumberUtils.toInt(mc.getCollectionId(), -1));
                    sb.append("collectionId = " + NumberUtils.toInt(mc.getCollectionId(), -1) + "\n");
                    toReturn.setUniqueCollectionId(mc.getUniqueCollectionId());
                    sb.append("uniqueCollectionId = " + mc.getUniqueCollectionId());
                }

            } else {
                // A configured field matches by field name or display name, ignoring case.
                toReturn = this.getMediaField(mc.getMediaFields(), fieldName, mc);
                if (toReturn == null && (allowUnknowMediaFields)) {
                    // create on the fly when mc.getMediaField(.) returns null
                    // if the pm contains a display value for the field
                    String fieldValue = pm.getFieldValue("_luna_display_" + fieldName);
                    if (fieldValue == null) {
                        log.debug("fieldName = " + fieldName + " does not have _luna_display_<field name>.");
                        return null;
                    }
                    toReturn = new MediaField();
                    toReturn.setFieldName(fieldName);
                    sb.append("fieldNanme = " + fieldName + "\n");

                    // The _luna_display_ entry becomes the display name; for example, a field
                    // creator with _luna_display_creator set to Creator is shown as Creator.
                    toReturn.setDisplayName(fieldValue);

                    toReturn.setInstitutionId(mc.getInstitutionId());
                    sb.append("institutionId = " + mc.getInstitutionId() + "\n");
                    toReturn.setCollectionId(NumberUtils.toInt(mc.getCollectionId(), -1));
                    sb.append("collectionId = " + NumberUtils.toInt(mc.getCollectionId(), -1) + "\n");
                    toReturn.setUniqueCollectionId(mc.getUniqueCollectionId());
                    sb.append("uniqueCollectionId = " + mc.getUniqueCollectionId());
                }
            }

            // The StringBuilder collects what was set only for this debug message.
            if (log.isDebugEnabled()) {
                log.debug("\nLUNA7 Preparation: \n" + sb.toString() + "\n");
            }
        }
        return toReturn;
    }

    /**
     * Returns the collection's configured field when one matches the mapping's field name;
     * otherwise builds a new field that copies the mapping's name, display name, id, display
     * order, type, sortable and date flags and the collection's ids. A null mapping gives null.
     */
    private MediaField constructMediaField(MediaCollection mc, FieldMapping fieldMapping) {
        MediaField toReturn = null;
        StringBuilder sb = new StringBuilder();
        if (fieldMapping != null) {
            toReturn = this.getMediaField(mc.getMediaFields(), fieldMapping.getFieldName(), mc);
            if (toReturn == null) {
                toReturn = new MediaField();
                toReturn.setFieldName(fieldMapping.getFieldName());
                sb.append("fieldNanme = " + fieldMapping.getFieldName() + "\n");
                toReturn.setDisplayName(fieldMapping.getDisplayName());
                sb.append("displayName = " + fieldMapping.getDisplayName() + "\n");
                toReturn.setFieldId(fieldMapping.getFieldID());
                sb.append("fieldID = " + fieldMapping.getFieldID() + "\n");
                toReturn.setDisplayOrder(fieldMapping.getDisplayOrder());
                sb.append("displayOrder = " + fieldMapping.getDisplayOrder() + "\n");
                toReturn.setFieldType(fieldMapping.getFieldType());
                sb.append("fieldType = " + fieldMapping.getFieldType() + "\n");
                toReturn.setSortable(fieldMapping.isSortable());
                sb.append("sortable()" + fieldMapping.isSortable() + "\n");
                toReturn.setDateField(fieldMapping.isDate());
                sb.append("isDate = " + fieldMapping.isDate() + "\n");
                toReturn.setInstitutionId(mc.getInstitutionId());
                sb.append("institutionId = " + mc.getInstitutionId() + "\n");
                toReturn.setCollectionId(NumberUtils.toInt(mc.getCollectionId(), -1));
                sb.append("collectionId = " + NumberUtils.toInt(mc.getCollectionId(), -1) + "\n");
                toReturn.setUniqueCollectionId(mc.getUniqueCollectionId());
                sb.append("uniqueCollectionId = " + mc.getUniqueCollectionId());
            }

            if (log.isDebugEnabled()) {
                log.debug("\nLUNA7 Preparation: \n" + sb.toString() + "\n");
            }
        }
        return toReturn;
    }

    /**
     * Builds a MediaField from the FieldValue's Field or, when it has none, from its FieldMapping.
     */
    private MediaField constructMediaField(MediaCollection mc, FieldValue fieldValue) {
        MediaField toReturn = null;

        if (fieldValue != null) {
            if (fieldValue.getField() != null) {
                // Field-group entries are matched by display name and all other entries by field
                // name.
                String fname = "";
                if (!fieldValue.isFieldGroupName) {
                    fname = fieldValue.getField().getFieldName();
                } else {
                    fname = fieldValue.getField().getFieldDisplayName();
                }
                assert !fieldValue.isFieldGroupName : " THERE is a field that uses fieldDisplay name because isFieldGroupName is true, fiele display name = " +
                        fname + ", collection name = " + mc.getCollectionName();
                toReturn = this.getMediaField(mc.getMediaFields(), fname, mc);
                if (toReturn == null) {
                    // A field built here carries the name, display name, id, display order and
                    // type of the server field but no institution or collection ids, unlike the
                    // fields built in the other constructMediaField methods.
                    if (allowUnknowMediaFields) {
                        Field field = fieldValue.getField();
                        toReturn = new MediaField();
                        toReturn.setFieldName(field.getFieldName());
                        toReturn.setDisplayName(field.getFieldDisplayName());
                        toReturn.setFieldId(field.getFieldID());
                        toReturn.setDisplayOrder(field.getFieldDisplayOrder());
                        toReturn.setFieldType(field.getFieldType());
                    } else {
                        toReturn = null;
                    }
                }
            } else if (fieldValue.getFieldMapping() != null) {
                // Entries with no Field fall back to the mapping-based builder, which does set the
                // collection ids.
                toReturn = this.constructMediaField(mc, fieldValue.getFieldMapping());
            }
        }

        return toReturn;
    }

    /**
     * Reads every stored field row of the collection once and sorts the rows into role lists, then
     * stores each list in its cache under the collection id. A row can join several lists: w4 when
     * it has a type, summary, preview, and display title, where a later display-title row replaces
     * an earlier one. A row joins the default-sort list only when its sort value is above 0 and it
     * has no other role, so a preview row with sort value 2 goes only to the preview list.
     */
    private void fetchMediaFields(MediaCollection mc) throws SQLException, InvalidParameterException {
        if (mc != null) {
            HashMap params = new HashMap();
            params.put("institutionId", mc.getInstitutionId());
            params.put("uniqueCollectionId", mc.getUniqueCollectionId());
            params.put("collectionId", mc.getCollectionId());
            // Shared collections read their rows as SharedMediaField beans; all others as
            // MediaField.
            Class beanClass = mc instanceof SharedMediaCollection ? SharedMediaField.class : MediaField.class;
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

                    if (mf.getDefaultCollectionSort() > 0 &&
                            mf.getType() == null &&
                            !mf.isSummaryDescriptionField() &&
                            !mf.isPreviewField() &&
                            !mf.isDisplayTitleField()) {
                        defaultSortFields.add(mf);
                    }

                }
            }

            // The four lists are stored even when empty, so the contains checks in the getters
            // stop fetching again for this collection; the display-title cache gets an entry only
            // when such a row exists.
            w4MediaFieldsCache.put(mc.getId(), w4Fields);
            summaryMediaFieldsCache.put(mc.getId(), summaryFields);
            previewMediaFieldsCache.put(mc.getId(), previewFields);
            remainingDefaultSortCache.put(mc.getId(), defaultSortFields);
        }
    }

    /**
     * Returns the first field in the list that belongs to the collection's institution and unique
     * collection and whose field name or display name equals fieldName, ignoring case. A null list
     * or name gives null.
     */
    private MediaField getMediaField(List<MediaField> mediaFields, String fieldName, MediaCollection mc) {
        MediaField toReturn = null;
        if (mediaFields != null && fieldName != null) {
            for (MediaField mf : mediaFields) {
                if (mf != null && mf.getInstitutionId().equals(mc.getInstitutionId()) &&
                        mf.getUniqueCollectionId() == mc.getUniqueCollectionId() &&
                        (StringUtils.equalsIgnoreCase(mf.getFieldName(), fieldName) || StringUtils.equalsIgnoreCase(
                                mf.getDisplayName(), fieldName))) {
                    toReturn = mf;
                    break;
                }
            }
        }
        return toReturn;
    }

    /**
     * Builds six metadata values from the publisher media, in the order image id, resolution size,
     * format, media type, width and height, with display orders 10000 to 10050 in steps of 10 so
     * their relative order is fixed. Each is flagged as metadata; a missing key gives a null
     * value.
     */
    private List<MediaFieldValue> getMediaMetaData(PublisherMedia pm) {
        List<MediaFieldValue> toReturn = new ArrayList<MediaFieldValue>();
        if (pm != null) {
            MediaField mediaField = new MediaField();
            mediaField.setDisplayOrder(10000); // media information uses large display orders so it sorts after the record's fields
            String value = pm.getFieldValue("mediaId");
            mediaField.setDisplayName("Image ID");
            MediaFieldValue mfv = new MediaFieldValue(mediaField, value);
            mfv.setMetaData(true);
            toReturn.add(mfv);

            mediaField = new MediaField();
            mediaField.setDisplayOrder(10010);
            value = pm.getFieldValueWithLastIndex("_luna_resolutionSize_");
            mediaField.setDisplayName("Resolution Size");
            mfv = new MediaFieldValue(mediaField, value);
            mfv.setMetaData(true);
            toReturn.add(mfv);

            mediaField = new MediaField();
            mediaField.setDisplayOrder(10020);
            value = pm.getFieldValueWithLastIndex("_luna_media_format_");
            String format = "";
            try {
                // A null or non-numeric value makes the parse throw; the exception is caught and
                // format stays an empty string.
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
            try {
                log.debug("media type = " + value);
                // When the conversion fails, the catch below keeps the raw media type value
                // instead of dropping the entry.
                value = ImageFile.getMediaTypeToString(Media.MediaType.toImageFileMediaType(value));
                mfv = new MediaFieldValue(mediaField, value);
            } catch (Exception e) {
                e.printStackTrace();
                mfv = new MediaFieldValue(mediaField, value);
            }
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

    // used on the LUNA6 path
    private List<MediaFieldValue> getMediaMetaData(LunaMedia media) {
        Date start = new Date();
        List<MediaFieldValue> toReturn = new ArrayList<MediaFieldValue>();
        InsightSmartClient isc = this.getInsightSmartClient(media.getCollection());
        try {
            TrinityCollectionInfo tci = this.constructCollectionInfo(media.getCollection());
            MediaMetaData mediaData = isc.getFullMediaData(media.getMediaId(), tci, media.getMaxLevel());
            log.debug("fetched media data from CollectionManager in " + (new Date().getTime() - start.getTime()) +
                    "ms for media " + media);
            if (mediaData != null) {
                Vector fields = mediaData.getMediaFields();
                if (fields != null) {
                    for (int i = 0; i < fields.size(); i++) {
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
                log.debug("Completly loaded full media information in " + (new Date().getTime() - start.getTime()) +
                        "ms for media " + media);
            }
        } finally {
            if (isc != null) {
                isc.closeConnections();
            }
        }

        return toReturn;
    }

    /**
     * Joins the member field names of every group whose name equals the value's display name,
     * ignoring case, using the separator ]|#. Members without a Field use their display name, so
     * members title and date give title]|#date; a null record gives an empty string.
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
                // group name and field name match
                for (Object o : fvg.getFieldValues()) {
                    FieldValue fv = (FieldValue) o;
                    // The separator goes before every member except the first, and it continues
                    // across more than one matching group.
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
     * Empties all ten caches and clears initialized; until endMaintenance runs, lookups refill the
     * caches on demand with the sizes already set.
     */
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

    public void endMaintenance() throws Exception {
        // Because startMaintenance cleared initialized, this call applies the configured sizes
        // again and rebuilds W4MediaFields.
        this.initialize();
    }

    /**
     * =========== GETTERS & SETTERS ===========
     */

    public void setMaximumNumberOfPickListValues(int maximumNumberOfPickListValues) {
        // Also used by initialize as the maximum size of groupInfoCache.
        this.maximumNumberOfPickListValues = maximumNumberOfPickListValues;
    }

    /**
     * Passed to getUniqueList only to carry the collection's GroupInformation; every progress
     * callback is empty. As a non-static inner class each instance also holds a reference to this
     * DAO.
     */
    public class UniqueListResultProgressListener implements ResultsProgressListener {

        protected GroupInformation groupInfo = null;

        public UniqueListResultProgressListener(GroupInformation g) {
            groupInfo = g;
        }

        public GroupInformation getGroupInfo() {
            return this.groupInfo;
        }

        public void serverContacted(boolean successful) {
        }

        public void findingPage() {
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
