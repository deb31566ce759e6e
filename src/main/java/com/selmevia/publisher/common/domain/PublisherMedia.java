package com.selmevia.publisher.common.domain;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang.StringUtils;
import org.apache.solr.common.SolrInputDocument;

/**
 * A published media record as the media cores (private, public) store it: the ids of the record
 * plus every field value. The Solr document also carries, for each field that is not reserved
 * (_luna_*), a lower-cased "_sortable" copy of its first value and an exact "_s" copy of its values
 * (each copy at most 8000 characters).
 */
@XmlRootElement(name = "PublisherMedia")
public class PublisherMedia extends SolrObject {

	public static final String ID = "id";
	public static final String INSTITUTION_ID = "institutionId";
	public static final String COLLECTION_ID = "collectionId";
	public static final String UNIQUE_COLLECTION_ID = "uniqueCollectionId";
	public static final String OBJECT_ID = "objectId";
	public static final String MEDIA_ID = "mediaId";
	public static final String VC_ID = "vcId";
	public static final String MEDIA_COLLECTION_ID = "mediaCollectionId";

	public static final String _SORTABLE = "_sortable";
	public static final String _STRING = "_s";
	public static final String LUNA_RESERVED_PREFIX = "_luna_";
	public static final String SIMPLE_SEARCH_FIELD = "simpleSearchField";
	public static final String FULL_TEXT_SEARCH_FIELD = "fullTextSearchField";
	/** the copies are single terms, which the index takes up to 32766 bytes long */
	private static final int MAX_TERM_CHARS = 8000;
	/** names of the typed copies of a field, which get no copies of their own */
	private static final Pattern DERIVED_FIELD = Pattern.compile("(_sortable|_s|_i|_dt|_text)$|^random_");

	/**
	 * Annotation text copied onto the media's parent document in the annotation core: the
	 * prefix plus the annotation search field name (see AnnotationSearchFieldValue).
	 */
	public static final String ANNO_SEARCH_FIELD_PREFIX = "anno_";
	public static final String ANNOTATION_SEARCH_FIELD = ANNO_SEARCH_FIELD_PREFIX + "allText";
	public static final String ANNOTATION_OCR_TEXT = ANNO_SEARCH_FIELD_PREFIX + "ocrText";
	public static final String ANNOTATION_POST_OCR_TEXT = ANNO_SEARCH_FIELD_PREFIX + "postOcrText";
	public static final String ANNOTATION_USER_CORRECTION_TEXT = ANNO_SEARCH_FIELD_PREFIX + "userCorrectionText";

	/**
	 * Fields a search result needs besides the fields of the searched collections.
	 */
	private static final List<String> LUNA_SOLR_REQUIRED_FIELDS = Arrays.asList(
			ID, UNIQUE_COLLECTION_ID, OBJECT_ID, MEDIA_ID, INSTITUTION_ID,
			"urlSize0", "urlSize1", "urlSize2", "urlSize3", "urlSize4", "urlSize5", "urlSize6", "urlSize7", "urlSize8",
			"urlSource", MEDIA_COLLECTION_ID, "mediaType", "displayTitle", "canonicalServerAddress",
			"referenceMediaId", "refUrlSize0", "refUrlSize1", "refUrlSize2", "refUrlSize3", "refUrlSize4", "uri",
			"_processedDate", "_processedDateMilli",
			"_luna_media_restricted_to", "_luna_record_restricted_to", "_luna_collection_owner");

	public PublisherMedia() {
	}

	public static List<String> lunaSolrRequiredFields() {
		return new ArrayList<String>(LUNA_SOLR_REQUIRED_FIELDS);
	}

	/**
	 * Fields read back from Solr into a PublisherMedia: every stored field except the copies the
	 * index derives (_sortable, _s), the version and the score.
	 */
	public static boolean isSerializableFields(String fieldName) {
		return fieldName != null && !fieldName.endsWith(_SORTABLE) && !fieldName.endsWith(_STRING)
				&& !"_version_".equals(fieldName) && !"score".equals(fieldName);
	}

	/**
	 * A name usable in a Solr field name: "Place of Publication" gives "place_of_publication".
	 */
	public static String normalizeField(String name) {
		if (name == null) {
			return null;
		}
		return name.trim().toLowerCase().replaceAll("[^\\p{L}\\p{N}_]+", "_");
	}

	/**
	 * The value of the highest numbered field named prefix + n: with _luna_media_width_0 and
	 * _luna_media_width_1 this gives the value of _luna_media_width_1. Null when there is none.
	 */
	public String getFieldValueWithLastIndex(String prefix) {
		String value = null;
		int last = -1;
		for (String name : fields.keySet()) {
			if (name.startsWith(prefix)) {
				try {
					int index = Integer.parseInt(name.substring(prefix.length()));
					if (index > last) {
						last = index;
						value = getFieldValue(name);
					}
				} catch (NumberFormatException e) {
					// not a numbered field of this prefix
				}
			}
		}
		return value;
	}

	/**
	 * The "id" field, or institution~collection~uniqueCollection~object~media built from the ids.
	 */
	@Override
	public String id() {
		String id = getFieldValue(ID);
		if (id == null && getInstitutionId() != null && getMediaId() != null) {
			id = getInstitutionId() + "~" + getCollectionId() + "~" + getUniqueCollectionId() + "~"
					+ getObjectId() + "~" + getMediaId();
		}
		return id;
	}

	@Override
	public SolrInputDocument getSolrInputDocument() {
		Map<String, List<String>> all = new LinkedHashMap<String, List<String>>(fields);
		if (getFieldValue(ID) == null && id() != null) {
			all.put(ID, Arrays.asList(id()));
		}
		if (getMediaCollectionId() == null && getInstitutionId() != null && getCollectionId() != null) {
			all.put(MEDIA_COLLECTION_ID, Arrays.asList(getInstitutionId() + "~" + getCollectionId() + "~" + getUniqueCollectionId()));
		}
		SolrInputDocument doc = new SolrInputDocument();
		for (Map.Entry<String, List<String>> e : all.entrySet()) {
			String name = e.getKey();
			for (String v : e.getValue()) {
				doc.addField(name, v);
			}
			if (name.startsWith(LUNA_RESERVED_PREFIX) || name.startsWith(ANNO_SEARCH_FIELD_PREFIX)
					|| SIMPLE_SEARCH_FIELD.equals(name) || FULL_TEXT_SEARCH_FIELD.equals(name)
					|| DERIVED_FIELD.matcher(name).find() || e.getValue().isEmpty()) {
				continue;
			}
			doc.addField(name + _SORTABLE, StringUtils.left(e.getValue().get(0), MAX_TERM_CHARS));
			for (String v : e.getValue()) {
				doc.addField(name + _STRING, StringUtils.left(v, MAX_TERM_CHARS));
			}
		}
		return doc;
	}

	public String getInstitutionId() {
		return getFieldValue(INSTITUTION_ID);
	}

	public void setInstitutionId(String id) {
		setField(INSTITUTION_ID, id);
	}

	/**
	 * The collection id field, or the middle part of institution~collection~uniqueCollection.
	 */
	public String getCollectionId() {
		String id = getFieldValue(COLLECTION_ID);
		if (id == null && getMediaCollectionId() != null) {
			String[] parts = getMediaCollectionId().split("~");
			if (parts.length > 1) {
				id = parts[1];
			}
		}
		return id;
	}

	public void setCollectionId(long id) {
		setField(COLLECTION_ID, id);
	}

	public String getUniqueCollectionId() {
		return getFieldValue(UNIQUE_COLLECTION_ID);
	}

	public void setUniqueCollectionId(long id) {
		setField(UNIQUE_COLLECTION_ID, id);
	}

	public String getObjectId() {
		return getFieldValue(OBJECT_ID);
	}

	public void setObjectId(long id) {
		setField(OBJECT_ID, id);
	}

	public String getMediaId() {
		return getFieldValue(MEDIA_ID);
	}

	public void setMediaId(long id) {
		setField(MEDIA_ID, id);
	}

	public String getVcId() {
		return getFieldValue(VC_ID);
	}

	public void setVcId(String id) {
		setField(VC_ID, id);
	}

	public String getMediaCollectionId() {
		return getFieldValue(MEDIA_COLLECTION_ID);
	}
}
