package com.talrabex.las.export;

import com.talrabex.las.LASException;
import com.talrabex.las.util.ExceptionUtil;
import com.selmevia.insight.core.domain.ExtendedCollectionProperties;
import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.insight.core.domain.MediaField;
import com.selmevia.publisher.common.domain.PublisherMedia;
import com.selmevia.publisher.distribution.exporter.MediaCollectionExporter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Collects what the LAS parsers read from an archive (the template, then one document per entity
 * record) into a MediaCollection and its PublisherMedia, and hands them to the viewer through a
 * MediaCollectionExporter (see LASZipReader for the order of calls: init, then per document
 * initAtParse and the add.. calls, then export).
 *
 * A record document adds one media per media element; the record's field values, object id and
 * collection ids apply to every media of the document. Media ids are
 * institution~collection~uniqueCollection~object~mediaID (the delimiter is lunaDelimiter).
 */
public class Exporter {

	public static enum CollectionProperty {
		id, institutionId, collectionId, uniqueCollectionId, vcId, collectionName, standardCollectionName,
		serverAddress, serverPort, serverId, userId, userName, groupName, userGroupCodeKey, sessionCodeKey,
		sessionGroupName, profileId, theme, headerGraphicUrl, accessLevel, introductionText
	}

	public static enum FieldProperty {
		sortable, standardField, summaryDescriptionField
	}

	public static enum MediaProperty {
		id, temp_id, objectId, url, mediaType, displayTitle
	}

	protected final Log logger = LogFactory.getLog(getClass());

	protected MediaCollectionExporter mediaCollectionExporter = null;

	protected String lunaDelimiter = "~";

	protected String entityTypeNameForPrimaryEntityId = null;

	protected MediaCollection mediaCollection = null;

	/** the collection's fields by name, in the order they were defined */
	protected Map<String, MediaField> fields = null;

	protected List<String> standardFieldNames = null;

	protected List<PublisherMedia> medias = null;

	/** the media of the document being parsed, and the record's values in it */
	protected List<PublisherMedia> documentMedias = null;
	protected Map<String, List<String>> documentFields = null;
	protected String documentObjectId = null;

	protected String displayTitleFieldName = null;

	protected int thumbnailFieldCount = 0;
	protected int sortFieldCount = 0;
	protected int summaryFieldCount = 0;

	/**
	 * Starts a new archive: an empty collection, no fields, no media.
	 */
	public void init() {
		mediaCollection = new MediaCollection();
		mediaCollection.setExtendedCollectionProperties(new ExtendedCollectionProperties());
		mediaCollection.setMediaFields(new ArrayList<MediaField>());
		fields = new LinkedHashMap<String, MediaField>();
		standardFieldNames = new ArrayList<String>();
		medias = new ArrayList<PublisherMedia>();
		documentMedias = new ArrayList<PublisherMedia>();
		documentFields = new LinkedHashMap<String, List<String>>();
		documentObjectId = null;
		displayTitleFieldName = null;
		thumbnailFieldCount = 0;
		sortFieldCount = 0;
		summaryFieldCount = 0;
	}

	/**
	 * Starts a new document: the media of the previous one are completed and kept.
	 */
	public void initAtParse() {
		if (medias == null) {
			init();
		}
		closeDocument();
	}

	public void createNewLunaMedia() {
		PublisherMedia pm = new PublisherMedia();
		documentMedias.add(pm);
		medias.add(pm);
	}

	/**
	 * Drops the media of the document being parsed (it could not be read completely).
	 */
	public void removeLastLunaMedia() {
		if (documentMedias != null) {
			medias.removeAll(documentMedias);
			documentMedias.clear();
			documentFields.clear();
			documentObjectId = null;
		}
	}

	/**
	 * A media needs its id (mediaID) and its URL before its index properties are read.
	 */
	public void validateMedia() throws LASException {
		PublisherMedia pm = currentMedia();
		if (pm == null) {
			ExceptionUtil.throwLASException("error.input", "no media element");
		}
		if (pm.getFieldValue(MediaProperty.temp_id.name()) == null) {
			ExceptionUtil.throwLASException("error.input", "media without mediaID");
		}
		if (pm.getFieldValue("urlSource") == null) {
			ExceptionUtil.throwLASException("error.input", "media without url");
		}
	}

	public void addMediaProperty(MediaProperty property, String value) {
		switch (property) {
		case displayTitle:
			// names the field whose value is the title of the media
			displayTitleFieldName = value;
			MediaField mf = fields.get(value);
			if (mf != null) {
				mf.setDisplayTitleField(true);
			}
			break;
		case objectId:
			documentObjectId = value;
			break;
		case id:
			// value is institution~collection~uniqueCollection~object~ ; the media's own id follows
			for (PublisherMedia pm : documentMedias) {
				String tempId = pm.getFieldValue(MediaProperty.temp_id.name());
				pm.setField(PublisherMedia.ID, value + tempId);
			}
			break;
		default:
			PublisherMedia pm = currentMedia();
			if (pm == null) {
				logger.debug("addMediaProperty(..): no media for " + property + " = " + value);
			} else if (property == MediaProperty.url) {
				pm.setField("urlSource", value);
			} else {
				pm.setField(property.name(), value);
			}
		}
	}

	public void addCollectionProperty(CollectionProperty property, String value) {
		MediaCollection c = mediaCollection;
		ExtendedCollectionProperties ext = c.getExtendedCollectionProperties();
		switch (property) {
		case id: c.setId(value); ext.setCollectionId(value); break;
		case institutionId: c.setInstitutionId(value); break;
		case collectionId: c.setCollectionId(value); break;
		case uniqueCollectionId: c.setUniqueCollectionId(toInt(value)); break;
		case vcId: c.setVcId(value); break;
		case collectionName: c.setCollectionName(value); break;
		case standardCollectionName: c.setStandardName(value); break;
		case serverAddress: c.setServerAddress(value); break;
		case serverPort: c.setServerPort(toInt(value)); break;
		case serverId: c.setServerId(toInt(value)); break;
		case userId: c.setUserId(toInt(value)); break;
		case userName: c.setUserName(value); break;
		case groupName: c.setGroupName(value); break;
		case userGroupCodeKey: c.setGroupKeyCode(value); break;
		case sessionCodeKey: c.setSessionCodeKey(value); break;
		case sessionGroupName: c.setSessionGroupName(value); break;
		case profileId: c.setProfileId(toInt(value)); break;
		case theme: ext.setTheme(value); break;
		case headerGraphicUrl: ext.setHeaderGraphicUrl(value); break;
		case accessLevel: c.setPublicCollection("public".equalsIgnoreCase(value)); break;
		case introductionText: ext.setIntroductionText(value); break;
		}
	}

	/**
	 * A field of the collection's field cache, by id and name.
	 */
	public void addFieldDef(int fieldId, String fieldName) {
		MediaField mf = fields.get(fieldName);
		if (mf == null) {
			addFieldDef(fieldName, 0, fieldName, fieldId);
			mf = fields.get(fieldName);
		}
		if (mf != null) {
			mf.setFieldId(fieldId);
		}
	}

	/**
	 * A field of the template; a field defined again keeps its properties and takes the new
	 * type, display name and order.
	 */
	public void addFieldDef(String fieldName, int fieldType, String displayName, int displayOrder) {
		if (fieldName == null) {
			return;
		}
		MediaField mf = fields.get(fieldName);
		if (mf == null) {
			mf = new MediaField(fields.size() + 1, fieldType, fieldName, displayName, displayOrder);
			// a template has no searchable flag: each of its fields is searched
			mf.setSearchable(true);
			fields.put(fieldName, mf);
			mediaCollection.getMediaFields().add(mf);
		} else {
			mf.setFieldType(fieldType);
			mf.setDisplayName(displayName);
			mf.setDisplayOrder(displayOrder);
		}
		if (fieldName.equals(displayTitleFieldName)) {
			mf.setDisplayTitleField(true);
		}
	}

	public void addFieldProperty(String fieldName, MediaField.W4Type w4Type) {
		MediaField mf = field(fieldName);
		if (mf != null) {
			mf.setW4Type(w4Type.name());
		}
	}

	public void addFieldProperty(String fieldName, FieldProperty property) {
		MediaField mf = field(fieldName);
		if (mf == null) {
			return;
		}
		switch (property) {
		case sortable:
			mf.setSortable(true);
			break;
		case standardField:
			if (!standardFieldNames.contains(fieldName)) {
				standardFieldNames.add(fieldName);
			}
			break;
		case summaryDescriptionField:
			if (!mf.isSummaryDescriptionField()) {
				mf.setSummaryDescriptionField(true);
				mf.setSummaryDescriptionFieldSort(++summaryFieldCount);
			}
			break;
		}
	}

	public void addThumbnailFieldName(String fieldName) {
		MediaField mf = field(fieldName);
		if (mf != null && !mf.isPreviewField()) {
			mf.setPreviewField(true);
			mf.setPreviewFieldSort(++thumbnailFieldCount);
		}
	}

	public void addSortFieldName(String fieldName) {
		MediaField mf = field(fieldName);
		if (mf != null && mf.getDefaultCollectionSort() == 0) {
			mf.setDefaultCollectionSort(++sortFieldCount);
		}
	}

	/**
	 * A value of the record's field; a field named more than once keeps all its values.
	 */
	public void emitFieldValue(String fieldName, String value) {
		if (fieldName == null || value == null) {
			return;
		}
		List<String> values = documentFields.get(fieldName);
		if (values == null) {
			values = new ArrayList<String>();
			documentFields.put(fieldName, values);
		}
		values.add(value);
	}

	/**
	 * Sends the collection and its media to the viewer. False when the viewer cannot be reached
	 * or refuses them.
	 */
	public boolean export() {
		if (medias == null) {
			init();
		}
		closeDocument();
		try {
			if (!mediaCollectionExporter.login()) {
				logger.error("export(): could not log in to the viewer");
				return false;
			}
			if (mediaCollection.getId() != null) {
				// the fields are saved under the ids they carry
				for (MediaField mf : mediaCollection.getMediaFields()) {
					mf.setInstitutionId(mediaCollection.getInstitutionId());
					mf.setCollectionId(toInt(mediaCollection.getCollectionId()));
					mf.setUniqueCollectionId(mediaCollection.getUniqueCollectionId());
				}
				mediaCollectionExporter.export(mediaCollection);
			}
			if (!medias.isEmpty()) {
				mediaCollectionExporter.export(medias);
			}
			mediaCollectionExporter.commit();
			logger.info("export(): exported collection " + mediaCollection.getId() + " with " + medias.size() + " media");
			return true;
		} catch (Exception e) {
			logger.error("export(): " + e.getMessage(), e);
			return false;
		}
	}

	/**
	 * Completes the media of the document parsed last with the record's values and ids. The values are
	 * also the media's simple search text, and those of a who/what/where/when field its W4 values.
	 */
	protected void closeDocument() {
		if (documentMedias == null) {
			return;
		}
		MediaCollection c = mediaCollection;
		for (PublisherMedia pm : documentMedias) {
			if (c.getInstitutionId() != null) {
				pm.setInstitutionId(c.getInstitutionId());
			}
			setLongField(pm, PublisherMedia.COLLECTION_ID, c.getCollectionId());
			if (c.getUniqueCollectionId() != 0) {
				pm.setUniqueCollectionId(c.getUniqueCollectionId());
			}
			if (c.getVcId() != null) {
				pm.setVcId(c.getVcId());
			}
			if (c.getId() != null) {
				pm.setField(PublisherMedia.MEDIA_COLLECTION_ID, c.getId());
			}
			setLongField(pm, PublisherMedia.OBJECT_ID, documentObjectId);
			setLongField(pm, PublisherMedia.MEDIA_ID, pm.getFieldValue(MediaProperty.temp_id.name()));
			pm.removeField(MediaProperty.temp_id.name());
			for (Map.Entry<String, List<String>> e : documentFields.entrySet()) {
				pm.setField(e.getKey(), new ArrayList<String>(e.getValue()));
				pm.addField(PublisherMedia.SIMPLE_SEARCH_FIELD, e.getValue());
				MediaField mf = fields.get(e.getKey());
				if (mf != null && mf.getW4Type() != null) {
					pm.addField(PublisherMedia.LUNA_RESERVED_PREFIX + mf.getW4Type().toLowerCase(), e.getValue());
				}
			}
			if (displayTitleFieldName != null && documentFields.get(displayTitleFieldName) != null) {
				pm.setField("displayTitle", documentFields.get(displayTitleFieldName).get(0));
			}
		}
		documentMedias.clear();
		documentFields.clear();
		documentObjectId = null;
	}

	protected PublisherMedia currentMedia() {
		return documentMedias == null || documentMedias.isEmpty() ? null : documentMedias.get(documentMedias.size() - 1);
	}

	/** the named field, defined on first use */
	protected MediaField field(String fieldName) {
		if (fieldName == null) {
			return null;
		}
		if (!fields.containsKey(fieldName)) {
			addFieldDef(fieldName, 0, fieldName, fields.size() + 1);
		}
		return fields.get(fieldName);
	}

	protected static void setLongField(PublisherMedia pm, String name, String value) {
		if (value == null) {
			return;
		}
		try {
			pm.setField(name, Long.parseLong(value.trim()));
		} catch (NumberFormatException e) {
			pm.setField(name, value);
		}
	}

	protected static int toInt(String value) {
		try {
			return Integer.parseInt(value.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	public String getLunaDelimiter() {
		return lunaDelimiter;
	}

	public void setLunaDelimiter(String delimiter) {
		this.lunaDelimiter = delimiter;
	}

	public String getEntityTypeNameForPrimaryEntityId() {
		return entityTypeNameForPrimaryEntityId;
	}

	public void setEntityTypeNameForPrimaryEntityId(String name) {
		this.entityTypeNameForPrimaryEntityId = name;
	}

	public MediaCollectionExporter getMediaCollectionExporter() {
		return mediaCollectionExporter;
	}

	public void setMediaCollectionExporter(MediaCollectionExporter exporter) {
		this.mediaCollectionExporter = exporter;
	}

	public MediaCollection getMediaCollection() {
		return mediaCollection;
	}

	public List<PublisherMedia> getMedias() {
		return medias;
	}

	public List<String> getStandardFieldNames() {
		return standardFieldNames;
	}
}
