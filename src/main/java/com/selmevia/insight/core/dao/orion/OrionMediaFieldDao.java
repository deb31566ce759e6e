/*
 * Loads and caches the field definitions of media collections and the field values of single media
 * items. Field lists come from two sources: an XML template document per collection, parsed by
 * initializeEnhancedMediaFieldCache, and database rows read by fetchMediaFields, which sorts them
 * into w4, summary, preview and display-title caches keyed by collection id. getAllMediaFields
 * merges these per-collection lists into one list and caches it, and getMediaMetaData matches the
 * value entries of a media document against that merged list. initialize sets the bounded cache
 * sizes once; startMaintenance purges every cache and clears the flag, and endMaintenance calls
 * initialize again.
 */
package com.selmevia.insight.core.dao.orion;

import com.talrabex.insight.server.Field;
import com.talrabex.insight.server.FieldMapping;
import com.talrabex.insight.server.FieldValue;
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

import java.security.InvalidParameterException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.DataRetrievalFailureException;

/**
 * Implementation of the media field data access object.
 */
public class OrionMediaFieldDao extends OrionBaseDao implements MediaFieldDao, Maintainable {

	/**
	 * Static, so shared by every instance; initialize rebuilds it with one MediaField per W4Type
	 * constant, but only when maximumMediaFieldCache is greater than zero.
	 */
	private static List<MediaField> W4MediaFields;
	private static final boolean allowUnknowMediaFields = true;

	/**
	 * Bounded caches whose limits are applied in initialize. mediaFieldCache holds the merged
	 * field list per collection id; mediaFieldValueCache is looked up by media id in
	 * getMediaMetaData.
	 */
	protected LRUCache mediaFieldCache = new LRUCache();
	protected LRUCache mediaFieldValueCache = new LRUCache();
	protected LRUCache mediaFieldForStandardsCache = new LRUCache();

	/**
	 * Unbounded caches keyed by collection id. fetchMediaFields fills the w4, summary, preview and
	 * display-title caches; initializeEnhancedMediaFieldCache fills the enhanced one. The
	 * display-title cache holds a single MediaField, not a list.
	 */
	protected UnboundCache w4MediaFieldsCache = new UnboundCache();
	protected UnboundCache summaryMediaFieldsCache = new UnboundCache();
	protected UnboundCache enhancedMediaFieldsCache = new UnboundCache();
	protected UnboundCache previewMediaFieldsCache = new UnboundCache();
	protected UnboundCache displayTitleMediaFieldsCache = new UnboundCache();

	protected int maximumMediaFieldCache;
	protected int maximumMediaFieldValueCache;
	protected int maximumMediaFieldForStandardsCache;
	protected int unqiueValuesThreshold = -1;

	/**
	 * Guards initialize so it runs its body once; startMaintenance sets it back to false.
	 */
	protected boolean initialized = false;
	protected int maximumNumberOfPickListValues;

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

	@Override
	public List<MediaFieldValue> getMediaFieldValues(Media media) {
		List<MediaFieldValue> toReturn = new ArrayList<MediaFieldValue>();

		// Only LunaMedia produces values; any other Media type, and null (instanceof is false),
		// yields the new empty list.
		if (media instanceof LunaMedia) {
			LunaMedia lm = (LunaMedia) media;
			return getMediaMetaData(lm);
		}

		return toReturn;
	}

	@Override
	public List<MediaField> getAllMediaFields(List<MediaCollection> mcs) {
		List<MediaField> toReturn = new ArrayList<MediaField>();

		// Results of each collection are concatenated in list order, with no removal of duplicates
		// across collections; a null or empty list returns an empty list.
		if (CollectionUtils.isNotEmpty(mcs)) {
			for (MediaCollection mc : mcs) {
				toReturn.addAll(getAllMediaFields(mc));
			}
		}

		return toReturn;
	}

	/**
	 * Gets all the fields defined for a media collection.
	 */
	@Override
	public List<MediaField> getAllMediaFields(MediaCollection mc) throws DataAccessException {
		List<MediaField> toReturn = new ArrayList<MediaField>();

		if (mc != null) {
			// check the caches
			if (mediaFieldCache.contains(mc.getId())) {
				// A cache hit is copied into a fresh list, so a caller changing the returned list
				// does not change the cached one.
				toReturn.addAll((List<MediaField>) mediaFieldCache.get(mc.getId()));
			} else {
				// Checked only on a cache miss and before the try block, so this exception reaches
				// the caller without being wrapped again.
				if (mc.getStandardName() == null) {
					throw new DataRetrievalFailureException("PublisherMedia Collection's standard name can not be null! " + mc);
				}
				// Merge order is template fields, then w4, summary, preview and display-title
				// fields. Each step removes elements equal to the incoming ones before adding
				// them, so a later source's instance replaces an earlier equal one and moves to
				// the end. Example: template A, B and w4 list B2 equal to B give A, B2.
				try {
					// lets populate enhanced fields from template
					if (CollectionUtils.isEmpty((List<MediaField>) enhancedMediaFieldsCache.get(mc.getId()))) {
						// The template list always holds the synthetic _collection field, so once
						// stored it is never empty and the template is parsed again only after a
						// purge.
						initializeEnhancedMediaFieldCache(mc);
					}

					if (CollectionUtils.isNotEmpty((List<MediaField>) enhancedMediaFieldsCache.get(mc.getId()))) {
						toReturn.removeAll((List<MediaField>) enhancedMediaFieldsCache.get(mc.getId()));
						toReturn.addAll((List<MediaField>) enhancedMediaFieldsCache.get(mc.getId()));
					}

					// On a miss this runs fetchMediaFields, which also fills the summary, preview
					// and display-title caches read below and re-parses the template, replacing
					// the enhanced list.
					if (CollectionUtils.isNotEmpty(getW4MediaFields(mc))) {
						toReturn.removeAll((List<MediaField>) w4MediaFieldsCache.get(mc.getId()));
						toReturn.addAll((List<MediaField>) w4MediaFieldsCache.get(mc.getId()));
					}

					if (CollectionUtils.isNotEmpty(getSummaryMediaFields(mc))) {
						toReturn.removeAll((List<MediaField>) summaryMediaFieldsCache.get(mc.getId()));
						toReturn.addAll((List<MediaField>) summaryMediaFieldsCache.get(mc.getId()));
					}

					// Preview and display-title entries are only read here, never fetched; they
					// exist because the w4 or summary call above ran fetchMediaFields.
					if (previewMediaFieldsCache.contains(mc.getId())) {
						toReturn.removeAll((List<MediaField>) previewMediaFieldsCache.get(mc.getId()));
						toReturn.addAll((List<MediaField>) previewMediaFieldsCache.get(mc.getId()));
					}

					if (displayTitleMediaFieldsCache.contains(mc.getId())) {
						// The display-title entry is one field, so remove and add act on a single
						// element rather than a list.
						toReturn.remove(displayTitleMediaFieldsCache.get(mc.getId()));
						toReturn.add((MediaField) displayTitleMediaFieldsCache.get(mc.getId()));
					}

					// finally, let's add fields from template
					for (MediaField mediaField : (List<MediaField>) enhancedMediaFieldsCache.get(mc.getId())) {
						// Reads the enhanced cache again, which may now hold the freshly parsed
						// list; adds only template fields that have no equal element in the result
						// yet.
						if (!toReturn.contains(mediaField)) {
							toReturn.add(mediaField);
						}
					}

					mediaFieldCache.remove(mc.getId());

					// Only a fully built list is cached. If anything above throws, the error is
					// logged and rethrown and nothing is cached, so the next call retries.
					mediaFieldCache.put(mc.getId(), toReturn);
				} catch (Exception e) {
					// Any failure in the merge, including a DataRetrievalFailureException from the
					// w4 or summary lookups, is logged and wrapped in a new one.
					log.error("problem loading field standard file:", e);
					throw new DataRetrievalFailureException("Unable to fetch media fields", e);
				}
			}
		}

		// Also runs on a cache hit and when mc is null, in which case the list is empty.
		for (MediaField mf : toReturn) {
			log.debug("___________________ fld:" + mf.getDisplayName());
		}
		return toReturn;
	}

	/**
	 * Always starts with the synthetic _collection field (id -1, order -1, type 1, sortable and
	 * date both true) and always replaces the cached entry, so a missing template leaves a list
	 * holding only that field.
	 */
	private void initializeEnhancedMediaFieldCache(MediaCollection mc) {
		ArrayList<MediaField> toReturn = new ArrayList<MediaField>();

		{/* always add _collection field */

			MediaField mf = constructMediaField(mc, "_collection", "Collection", -1, -1, 1, true, true);
			toReturn.add(mf);
		}

		Document doc = getMediaTemplateDocument(mc);

		if (doc != null) {

			// Matches every field element at any depth of the template document.
			List<Node> nodes = doc.selectNodes("//descendant-or-self::field");

			for (Iterator<Node> objs = nodes.iterator(); objs.hasNext();) {
				Element node = (Element) objs.next();
				// skip fields without an id attribute
				if (node.attributeValue("id") != null) {
					try {
						String name = node.elementText("name");
						String display_name = node.elementText("display_name");
						// Removes every "f" and any "-" right after it before parsing, so "f12"
						// and "f-12" both give 12; text that is still not numeric throws and the
						// field is skipped.
						int id = Integer.valueOf(node.attributeValue("id").replaceAll("f(\\-?)", ""));
						int type = 1;
						// A missing display_order gives null text, which Integer.valueOf rejects,
						// so such a field is skipped as well.
						int order = Integer.valueOf(node.elementText("display_order"));

						// Boolean.valueOf is true only for the text "true" in any case; a missing
						// element gives false.
						boolean date = Boolean.valueOf(node.elementText("is_fuzzy")).booleanValue();
						boolean sort = Boolean.valueOf(node.elementText("sort_option")).booleanValue();
						boolean hidden = false;

						MediaField mf = constructMediaField(mc, name, display_name, id, order, type, sort, date);
						log.debug(mf.toString() + " | " + name + " | " + id);
						toReturn.add(mf);

					} catch (Exception e) {
						// One bad field is logged and skipped; the remaining fields are still
						// read.
						log.error("problem loading field :", e);
					}
				}
			}
		} else {
			log.error("could not read template file");
		}

		enhancedMediaFieldsCache.remove(mc.getId());
		enhancedMediaFieldsCache.put(mc.getId(), toReturn);
		return;
	}

	@Override
	public List<MediaField> getCrossCollectionMediaFields(List<MediaCollection> mcs) throws DataAccessException {
		// Reads only the w4 cache and never fetches, so collections not yet loaded by
		// getW4MediaFields or getAllMediaFields contribute nothing.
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

	@Override
	public List<MediaField> getPreviewMediaFields(List<MediaCollection> mcs) throws DataAccessException {
		// Like the cross-collection lookup, this reads the preview cache only and never triggers a
		// fetch.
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
	 * Returns an empty map; the media collection must not be null.
	 */
	@Override
	public Map<String, String> getUniqueValues(String term, MediaCollection mc, MediaField mf) {
		if (mc == null) {
			throw new DataRetrievalFailureException("PublisherMedia Collection can not be null! " + mc);
		}

		return new HashMap();

	}

	@Override
	public List<MediaField> getW4MediaFields(MediaCollection mc) throws DataAccessException {
		// Returns a copy of the cached list; checked exceptions from fetchMediaFields are logged
		// and wrapped so callers see only DataAccessException.
		List<MediaField> toReturn = new ArrayList<MediaField>();

		try {
			// if cache does not contain result, fetch all media fields
			if (mc != null && !w4MediaFieldsCache.contains(mc.getId())) {
				fetchMediaFields(mc);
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

	@Override
	public List<MediaField> getW4MediaFields(List<MediaCollection> mcs) throws DataAccessException {
		// Each collection may trigger its own fetch; results are concatenated without removing
		// duplicates.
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

	@Override
	public List<MediaField> getSummaryMediaFields(MediaCollection mc) {
		// A miss here refetches everything, because fetchMediaFields fills the w4, summary and
		// preview caches together.
		List<MediaField> toReturn = new ArrayList<MediaField>();

		try {
			// if cache does not contain result, fetch all media fields
			if (mc != null && !summaryMediaFieldsCache.contains(mc.getId())) {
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

	@Override
	public List<MediaField> getSummaryMediaFields(List<MediaCollection> mcs) {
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
	 * Save a list of media field objects in to the data store. The method will call deleteMediaFields(mc) before
	 * inserting new record(s).
	 * 
	 * @param mfs
	 *            media fields to be saved
	 * @param mc
	 *            the collection associated with the field
	 * @throws DataAccessException
	 *             on database communication error
	 */
	@Override
	public void saveMediaFields(List<MediaField> mfs, MediaCollection mc) throws DataAccessException {
		// A null or empty list does nothing, not even the delete.
		if (CollectionUtils.isNotEmpty(mfs)) {
			try {
				deleteMediaFields(mc);

				// Drops later duplicates by equals while keeping the first occurrence and the
				// original order, e.g. A, B, A is saved as A, B.
				List<MediaField> toSave = new ArrayList<MediaField>();
				for (MediaField mf : mfs) {
					if (!toSave.contains(mf)) {
						toSave.add(mf);
					}
				}
				this.batchInsert(toSave);

			} catch (SQLException e) {
				throw new DataRetrievalFailureException("Unable to save media fields", e);
			}
		}
	}

	/**
	 * Delete all fields saved for the media collection.
	 * 
	 * @param mc
	 *            media collection
	 * @throws DataAccessException
	 *             on database communication error
	 */
	@Override
	public void deleteMediaFields(MediaCollection mc) throws DataAccessException {
		try {
			// Rows are matched by institution, unique collection id and collection id, the same
			// keys fetchMediaFields uses to load them.
			Map params = new HashMap();
			params.put("institutionId", mc.getInstitutionId());
			params.put("uniqueCollectionId", mc.getUniqueCollectionId());
			params.put("collectionId", mc.getCollectionId());
			this.deleteObjects(MediaField.class, params);

		} catch (SQLException e) {
			throw new DataRetrievalFailureException("Unable to save media fields", e);
		}
	}

	/**
	 * Sets the cache sizes and builds the w4 media fields, once until maintenance resets it.
	 */
	public synchronized void initialize() {
		if (!this.initialized) {
			log.debug("initializing LegacyMediaField Cache(s)");

			// With a limit of zero or less, the bounded caches keep their default size and the
			// static w4 list is not built, yet initialized is still set to true below.
			if (maximumMediaFieldCache > 0) {

				mediaFieldCache.setMaximumSize(maximumMediaFieldCache);
				mediaFieldValueCache.setMaximumSize(maximumMediaFieldValueCache);
				mediaFieldForStandardsCache.setMaximumSize(maximumMediaFieldForStandardsCache);

				W4MediaFields = new ArrayList<MediaField>();
				MediaField mf;

				// Field name and w4 type both take the constant's name; the display name comes
				// from the constant.
				for (MediaField.W4Type w4Type : MediaField.W4Type.values()) {
					mf = new MediaField();
					mf.setDisplayName(w4Type.getDisplayName());
					mf.setFieldName(w4Type.name());
					mf.setW4Type(w4Type.name());
					W4MediaFields.add(mf);
				}
			}
			this.initialized = true;

			log.debug("completed initializing LegacyMediaField Cache(s)");
		}
	}

	/**
	 * Returns MediaField representation of luna FieldMapping
	 */
	private MediaField constructMediaField(MediaCollection mc, FieldMapping fieldMapping) {
		MediaField toReturn = null;
		// A field already on the collection whose field name or display name matches
		// case-insensitively is returned as is; only otherwise is a new one built from the
		// mapping.
		if (fieldMapping != null) {

			toReturn = getMediaField(mc.getMediaFields(), fieldMapping.getFieldName());
			if (toReturn == null) {
				toReturn = new MediaField();
				toReturn.setFieldName(fieldMapping.getFieldName());
				toReturn.setDisplayName(fieldMapping.getDisplayName());
				toReturn.setFieldId(fieldMapping.getFieldID());
				toReturn.setDisplayOrder(fieldMapping.getDisplayOrder());
				toReturn.setFieldType(fieldMapping.getFieldType());

				toReturn.setSortable(fieldMapping.isSortable());
				toReturn.setDateField(fieldMapping.isDate());

				toReturn.setInstitutionId(mc.getInstitutionId());
				// NumberUtils.toInt gives -1 for a null or non-numeric collection id, e.g. "abc"
				// becomes -1.
				toReturn.setCollectionId(NumberUtils.toInt(mc.getCollectionId(), -1));
				toReturn.setUniqueCollectionId(mc.getUniqueCollectionId());
			}
		}
		return toReturn;
	}

	private MediaField constructMediaField(MediaCollection mc, String name, String displayName, int id, int order, int type, boolean sortable,
			boolean date) {
		// construct media field
		MediaField toReturn = null;
		toReturn = new MediaField();
		toReturn.setFieldName(name);
		toReturn.setDisplayName(displayName);
		toReturn.setFieldId(id);
		toReturn.setDisplayOrder(order);
		toReturn.setFieldType(type);

		toReturn.setSortable(sortable);
		toReturn.setDateField(date);

		toReturn.setInstitutionId(mc.getInstitutionId());
		toReturn.setCollectionId(NumberUtils.toInt(mc.getCollectionId(), -1));
		toReturn.setUniqueCollectionId(mc.getUniqueCollectionId());

		return toReturn;
	}

	private MediaField constructMediaField(MediaCollection mc, FieldValue fieldValue) {
		MediaField toReturn = null;
		// The Field takes precedence over the FieldMapping; a field built from a Field gets no
		// institution or collection ids, unlike the other constructors.
		if (fieldValue != null) {
			if (fieldValue.getField() != null) {
				toReturn = getMediaField(mc.getMediaFields(), fieldValue.getField().getFieldName());
				if (toReturn == null) {
					Field field = fieldValue.getField();
					toReturn = new MediaField();
					toReturn.setFieldName(field.getFieldName());
					toReturn.setDisplayName(field.getFieldDisplayName());
					toReturn.setFieldId(field.getFieldID());
					toReturn.setDisplayOrder(field.getFieldDisplayOrder());
					toReturn.setFieldType(field.getFieldType());
				}
			}
			else if (fieldValue.getFieldMapping() != null) {
				toReturn = constructMediaField(mc, fieldValue.getFieldMapping());
			}
		}

		return toReturn;
	}

	/**
	 * Returns a MediaField with the given basic properties.
	 */
	private MediaField constructMediaField(String fieldName, String fieldDisplayName, int fieldId, int displayOrder, int fieldType) {
		MediaField toReturn = null;

		toReturn = new MediaField();
		toReturn.setFieldName(fieldName);
		toReturn.setDisplayName(fieldDisplayName);
		toReturn.setFieldId(fieldId);
		toReturn.setDisplayOrder(displayOrder);
		toReturn.setFieldType(fieldType);

		return toReturn;
	}

	// currently copies nothing and returns dest unchanged
	private MediaField copyEnhancedProps(MediaField source, MediaField dest) {
		return dest;
	}

	/**
	 * Re-parses the template on every call, then loads the stored rows, using SharedMediaField
	 * rows for a SharedMediaCollection. A row can land in several lists.
	 */
	private void fetchMediaFields(MediaCollection mc) throws SQLException, InvalidParameterException {

		if (mc != null) {
			Map params = new HashMap();
			params.put("institutionId", mc.getInstitutionId());
			params.put("uniqueCollectionId", mc.getUniqueCollectionId());
			params.put("collectionId", mc.getCollectionId());

			initializeEnhancedMediaFieldCache(mc);
			List<MediaField> eFields = (List<MediaField>) enhancedMediaFieldsCache.get(mc.getId());

			Class beanClass = mc instanceof SharedMediaCollection ? SharedMediaField.class : MediaField.class;
			List<MediaField> mediaFields = (List<MediaField>) this.constructObjects(beanClass, params);
			List<MediaField> w4Fields = new ArrayList<MediaField>();
			List<MediaField> summaryFields = new ArrayList<MediaField>();
			List<MediaField> previewFields = new ArrayList<MediaField>();

			for (MediaField mf : mediaFields) {
				if (eFields != null && eFields.contains(mf)) {
					mf = copyEnhancedProps(eFields.get(eFields.indexOf(mf)), mf);
				}

				if (mf != null) {
					// A non-null type marks the field as a w4 field.
					if (mf.getType() != null) {
						w4Fields.add(mf);
					}
					if (mf.isSummaryDescriptionField()) {
						summaryFields.add(mf);
					}

					if (mf.isPreviewField()) {
						previewFields.add(mf);
					}

					// When several rows are display-title fields, the last one read wins; an
					// earlier entry is not removed if no row qualifies.
					if (mf.isDisplayTitleField()) {
						displayTitleMediaFieldsCache.put(mc.getId(), mf);
					}
				}
			}
			// Lists are stored even when empty, so the contains checks succeed afterwards and no
			// refetch happens until a purge.
			w4MediaFieldsCache.put(mc.getId(), w4Fields);
			summaryMediaFieldsCache.put(mc.getId(), summaryFields);
			previewMediaFieldsCache.put(mc.getId(), previewFields);
		}
	}

	private MediaField getMediaField(List<MediaField> mediaFields, String fieldName) {
		MediaField toReturn = null;
		// Returns the first non-null field whose field name or display name equals fieldName
		// ignoring case; a null list or name gives null.
		if (mediaFields != null && fieldName != null) {
			for (MediaField mf : mediaFields) {
				if (mf != null
						&& (StringUtils.equalsIgnoreCase(mf.getFieldName(), fieldName) || StringUtils.equalsIgnoreCase(mf.getDisplayName(), fieldName))) {
					toReturn = mf;
					break;
				}
			}
		}
		return toReturn;
	}

	private MediaField getVisibleMediaField(List<MediaField> mediaFields, String fieldName) {
		MediaField toReturn = null;
		if (mediaFields != null && fieldName != null) {
			for (MediaField mf : mediaFields) {
				if (mf != null
						&& (StringUtils.equalsIgnoreCase(mf.getFieldName(), fieldName) || StringUtils.equalsIgnoreCase(mf.getDisplayName(), fieldName))) {
					break;
				}
			}
		}
		return toReturn;
	}

	private List<MediaFieldValue> getMediaMetaData(LunaMedia media) {
		Date d1 = new Date();
		log.debug("getting MediaMetaData for :" + media.toString());
		List<MediaFieldValue> toReturn = new ArrayList<MediaFieldValue>();

		String key = media.getId();
		if (mediaFieldValueCache.contains(key)) {
			toReturn = (List<MediaFieldValue>) mediaFieldValueCache.get(key);
		} else {

			// Can throw DataRetrievalFailureException when the collection's standard name is null
			// or its fields cannot be loaded.
			List<MediaField> mediaFields = getAllMediaFields(media.getCollection());

			// This is a synthetic field inserted into every collection.
			toReturn.add(new MediaFieldValue(getMediaField(mediaFields, "_collection"), media.getCollection().getCollectionName()));

			Document doc = getMediaDocument(media);
			if (doc != null) {

				// Each entityFieldValue element at any depth is one field of the media item.
				List<Node> nodes = doc.selectNodes("//descendant-or-self::entityFieldValue");
				for (Iterator<Node> objs = nodes.iterator(); objs.hasNext();) {
					Element node = (Element) objs.next();
					String name = node.elementText("fieldName");
					String val = "";

					try {
						// Values are joined with ", " and the trailing separator is cut, so "a"
						// and "b" give "a, b". A missing values element throws and the entry is
						// skipped.
						for (Object oval : node.element("values").elements("value")) {
							Element eval = (Element) oval;
							val += eval.getText() + ", ";
						}
						if (val.length() > 0) {
							val = val.substring(0, val.length() - 2);
						}

						// Entries whose name matches no field of the collection are dropped.
						MediaField mf = getMediaField(mediaFields, name);
						if (mf != null) {
							toReturn.add(new MediaFieldValue(mf, val));
							log.debug(name + ":" + val);
						}
					} catch (Exception e) {
						// Read errors are logged at debug level only; the entry is skipped and the
						// rest continue.
						log.debug("error reading text:", e);
					}
				}

			} else {
				log.error("error reading template file for: " + media.getMediaCollectionId());
			}

		}

		return toReturn;
	}

	/**
	 * Called when maintenance of the cached has to be done. This resets all the caches and sets initialized to false.
	 */
	@Override
	public void startMaintenance() throws Exception {
		// Clears every cache instance field; the static w4 list is left as is until initialize
		// rebuilds it.
		mediaFieldCache.purge();
		mediaFieldValueCache.purge();
		mediaFieldForStandardsCache.purge();

		w4MediaFieldsCache.purge();
		summaryMediaFieldsCache.purge();

		enhancedMediaFieldsCache.purge();
		previewMediaFieldsCache.purge();
		displayTitleMediaFieldsCache.purge();

		initialized = false;
	}

	/**
	 * Called when maintenance of the cached has to be finished. This re-initializes the caches.
	 */
	@Override
	public void endMaintenance() throws Exception {
		// Because startMaintenance cleared the flag, this call runs the full initialization again.
		this.initialize();
	}

	public void setMaximumNumberOfPickListValues(int maximumNumberOfPickListValues) {
		this.maximumNumberOfPickListValues = maximumNumberOfPickListValues;
	}

	/* Not supported; always returns null */
	@Override
	public List<MediaField> getFieldOrderFromCache(String collectionId) {
		return null;
	}
}
