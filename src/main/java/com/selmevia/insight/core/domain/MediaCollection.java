/*
 * Holds one media collection's settings as a serializable bean: server location, owner and group,
 * names, locale, flags and a media count. JAXB can write it under the root element
 * mediaCollection, and Jackson reads it while ignoring unknown properties. Its central data is the
 * mediaFields list. Seven getters each filter that list into a derived list (sort, W4, preview,
 * summary, related-item, facet and date fields) and keep the result in a field for later calls.
 * Identity rests on id alone, compared without regard to case in both equals and hashCode.
 */
package com.selmevia.insight.core.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

import org.springframework.util.CollectionUtils;

@XmlRootElement(name = "mediaCollection")
@JsonIgnoreProperties(ignoreUnknown = true)
public class MediaCollection implements Serializable {

	/**
	 * Sole key for equals and hashCode; while it is null, equals returns false for every argument.
	 */
	protected String id;
	protected int serverId;
	protected int uniqueCollectionId;
	protected String vcId;
	protected String institutionId;
	protected int serverPort;
	protected String serverAddress;
	protected int type;
	protected int sortOrder;
	protected int userCollection;
	protected int profileId;
	protected int userId;
	protected String userName;
	protected String groupName;
	protected String groupKeyCode;
	protected int groupProfileId;
	protected String collectionId;
	protected String standardName;
	protected String abbreviatedName;
	protected String collectionName;
	protected String shortDescription;
	protected String copyrightStatement;
	protected String languageCode;
	protected String countryCode;
	protected boolean virtualCollection;
	protected boolean medeEnabled;
	protected boolean publicCollection;
    protected boolean shared;
	protected String sessionCodeKey;
	protected String sessionGroupName;

	protected ExtendedCollectionProperties extendedCollectionProperties;

	/**
	 * Source list for every derived field getter below; it is held as the reference passed in.
	 */
	protected List<MediaField> mediaFields;
	/**
	 * Cached filter results over mediaFields, rebuilt only while null or empty and mediaFields is
	 * set. The preview, summary, W4 and sort caches can stay null, while the related-item, facet
	 * and date getters replace null with an empty list on each call.
	 */
	protected List<MediaField> w4MediaFields;
	protected List<MediaField> previewMediaFields;
	protected List<MediaField> summaryDescriptionMediaFields;
	protected List<MediaField> defaultCollectionSortFields;
	protected List<MediaField> relatedItemMediaFields;
	protected List<MediaField> facetMediaFields;
	protected List<MediaField> dateFields;

	/**
	 * Names the known kinds of collection, but the field below stores the constant's name as a
	 * plain String, so setCollectionType accepts any text, not only these three.
	 */
	public static enum CollectionType {
		legacy,
		distribution,
		lunaLibrary
	}

	/**
	 * Starts as "legacy", so a collection whose type is never set reads as that kind.
	 */
	protected String collectionType = CollectionType.legacy.toString();



	public static final int DEFAULT_COLLECTION_ID = 0;
	public static final String DEFAULT_LUNA_COLLECTION_ID = "DEFAULT~0~0";
	
	protected int totalMediaCount;

    /**
     * Fixed so serialized instances stay readable after compatible class changes.
     */
    private static final long serialVersionUID = 70000;

	public MediaCollection() {}

	public void setCollectionType(String collectionType) {
		this.collectionType = collectionType;
	}

	public String getCollectionType() {
		return this.collectionType;
	}


	/**
	 * Get the List of fields with defaultCollectionSort property set to greater than 0
	 *
	 * @return List
	 */
	public List<MediaField> getDefaultCollectionSortFields() {
		// When no field has a positive defaultCollectionSort the cache stays empty and the scan
		// repeats on every call. When mediaFields is null the cached value is returned as is,
		// possibly null.
		if (this.mediaFields != null && CollectionUtils.isEmpty(defaultCollectionSortFields)) {
			defaultCollectionSortFields = new ArrayList<MediaField>();
			for (MediaField mf : this.mediaFields) {
				if (mf.getDefaultCollectionSort() > 0) {
					defaultCollectionSortFields.add(mf);
				}
			}
			if (defaultCollectionSortFields.size() > 0) {
				// Uses MediaField's natural ordering, which the bounded overload below relies on
				// when it takes the first entries.
				Collections.sort(defaultCollectionSortFields);
			}
		}

		return defaultCollectionSortFields;
	}
	
	/**
	 * Get the first x fields in the natural ordering that have defaultCollectionSort > 0 
	 * 
	 * @return List
	 */
	public List<MediaField> getDefaultCollectionSortFields(int size) {
		List<MediaField> list = null;
		List<MediaField> temp = getDefaultCollectionSortFields();
		if (temp != null) {
			// With 5 sorted fields, size 3 returns a subList view of the first three and size 8
			// returns all five. A negative size makes subList throw, and null comes back when the
			// unbounded getter returns null. The view is backed by the cached list, so changes
			// through it reach the cache.
			if (size <= temp.size()) {
				list = temp.subList(0, size);
			} else {
				list = temp;
			}
		}
		return list;
	}


	public void setDefaultCollectionSortFields(List<MediaField> mfs) {
		this.defaultCollectionSortFields = mfs;
	}

	public List<MediaField> getW4MediaFields() {
		if (this.mediaFields != null && CollectionUtils.isEmpty(w4MediaFields)) {
			w4MediaFields = new ArrayList<MediaField>();
			for (MediaField mf : this.mediaFields) {
				// Keeps each field with any non-null W4 type; unlike the sort list this one is not
				// sorted and follows mediaFields order.
				if (mf.getW4Type() != null) {
					w4MediaFields.add(mf);
				}
			}
		}

		return w4MediaFields;
	}

	public void setW4MediaFields(List<MediaField> mfs) {
		this.w4MediaFields = mfs;
	}


	/**
	 * Get the List of fields with previewField property set to true
	 *
	 * @return List
	 */
	public List<MediaField> getPreviewMediaFields() {
		if (this.mediaFields != null && CollectionUtils.isEmpty(previewMediaFields)) {
			previewMediaFields = new ArrayList<MediaField>();
			for (MediaField mf : this.mediaFields) {
				if (mf.isPreviewField()) {
					previewMediaFields.add(mf);
				}
			}
		}

		return previewMediaFields;
	}

	public void setPreviewMediaFields(List<MediaField> mfs) {
		this.previewMediaFields = mfs;
	}


	/**
	 * Get the List of fields with summaryDescription property set to true
	 *
	 * @return List
	 */
	public List<MediaField> getSummaryDescriptionMediaFields() {
		if (this.mediaFields != null && CollectionUtils.isEmpty(summaryDescriptionMediaFields)) {
			summaryDescriptionMediaFields = new ArrayList<MediaField>();
			for (MediaField mf : this.mediaFields) {
				if (mf.isSummaryDescriptionField()) {
					summaryDescriptionMediaFields.add(mf);
				}
			}
		}

		return summaryDescriptionMediaFields;
	}

	public void setSummaryDescriptionMediaFields(List<MediaField> mfs) {
		this.summaryDescriptionMediaFields = mfs;
	}
	
	public List<MediaField> getRelatedItemMediaFields() {
		// Unlike the preview and summary getters, this one never returns null: a null cache
		// becomes an empty list first, which the check below then fills.
		if (this.relatedItemMediaFields == null) {
			this.relatedItemMediaFields = new ArrayList<MediaField>();
		}
		// Appends to the existing list object, so an empty list handed to setRelatedItemFields is
		// filled in place.
		if (this.mediaFields != null && CollectionUtils.isEmpty(relatedItemMediaFields)) {						
			for (MediaField mf : this.mediaFields) {
				if (mf.isRelatedItemField()) {
					relatedItemMediaFields.add(mf);
				}
			}
		}

		return relatedItemMediaFields;
	}

	public void setRelatedItemFields(List<MediaField> mfs) {
		this.relatedItemMediaFields = mfs;
	}

	public List<MediaField> getFacetMediaFields() {
		// Same shape as getRelatedItemMediaFields: never null, and an empty cache is filled in
		// place.
		if (this.facetMediaFields == null) {
			this.facetMediaFields = new ArrayList<MediaField>();
		}
		if (this.mediaFields != null && CollectionUtils.isEmpty(facetMediaFields)) {						
			for (MediaField mf : this.mediaFields) {
				if (mf.isFacetField()) {
					facetMediaFields.add(mf);
				}
			}
		}

		return facetMediaFields;
	}

	public void setFacetFields(List<MediaField> mfs) {
		this.facetMediaFields = mfs;
	}
	
	
	public List<MediaField> getMediaFields() {
		return this.mediaFields;
	}
	
	/**
	 * Builds a fresh list on each call rather than caching. It keeps fields whose display name and
	 * field name are both non-null and neither starts with an underscore, so a field named "_id"
	 * or displayed as "_hidden" is left out.
	 */
	public List<MediaField> getInsightMediaFields() {
		List<MediaField> toReturn = new ArrayList<MediaField>();
		if (this.mediaFields != null) {
			for (MediaField mf : this.mediaFields) {
				if (mf.getDisplayName() != null && mf.getFieldName() != null) {
					if (!mf.getDisplayName().startsWith("_") && !mf.getFieldName().startsWith("_")) {
						toReturn.add(mf);
					}
				}
			}
		}
		return toReturn;
	}

	/**
	 * Does not clear the derived caches, so lists already filtered from the previous fields stay
	 * in place unless they are empty or replaced through their own setters.
	 */
	public void setMediaFields(List<MediaField> mediaFields) {
		this.mediaFields = mediaFields;
	}

	public String getStandardName() {
		return standardName;
	}
	
	public void setStandardName(String standardName) {
		this.standardName = standardName;
	}
	
	public int getGroupProfileId() {
		return groupProfileId;
	}

	public void setGroupProfileId(int groupProfileId) {
		this.groupProfileId = groupProfileId;
	}

	public String getCollectionId() {
		return collectionId;
	}

	public void setCollectionId(String collectionId) {
		this.collectionId = collectionId;
	}

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getAbbreviatedName() {
		return abbreviatedName;
	}

	public void setAbbreviatedName(String abbreviatedName) {
		this.abbreviatedName = abbreviatedName;
	}

	public String getCollectionName() {
		return collectionName;
	}

	public void setCollectionName(String collectionName) {
		this.collectionName = collectionName;
	}

	public String getCopyrightStatement() {
		return copyrightStatement;
	}

	public void setCopyrightStatement(String copyrightStatement) {
		this.copyrightStatement = copyrightStatement;
	}

	public String getCountryCode() {
		return countryCode;
	}

	public void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
	}

	public ExtendedCollectionProperties getExtendedCollectionProperties() {
		return extendedCollectionProperties;
	}

	public void setExtendedCollectionProperties(
			ExtendedCollectionProperties extendedCollectionProperties) {
		this.extendedCollectionProperties = extendedCollectionProperties;
	}

	public String getGroupKeyCode() {
		return groupKeyCode;
	}

	public void setGroupKeyCode(String groupKeyCode) {
		this.groupKeyCode = groupKeyCode;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getInstitutionId() {
		return institutionId;
	}

	public void setInstitutionId(String institutionId) {
		this.institutionId = institutionId;
	}

	public String getLanguageCode() {
		return languageCode;
	}

	public void setLanguageCode(String languageCode) {
		this.languageCode = languageCode;
	}

	public boolean isMedeEnabled() {
		return medeEnabled;
	}

	public void setMedeEnabled(boolean medeEnabled) {
		this.medeEnabled = medeEnabled;
	}

	public String getServerAddress() {
		return serverAddress;
	}

	public void setServerAddress(String serverAddress) {
		this.serverAddress = serverAddress;
	}

	public int getServerId() {
		return serverId;
	}

	public void setServerId(int serverId) {
		this.serverId = serverId;
	}

	public int getServerPort() {
		return serverPort;
	}

	public void setServerPort(int serverPort) {
		this.serverPort = serverPort;
	}

	public int getSortOrder() {
		return sortOrder;
	}

	public void setSortOrder(int sortOrder) {
		this.sortOrder = sortOrder;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getUniqueCollectionId() {
		return uniqueCollectionId;
	}

	public void setUniqueCollectionId(int uniqueCollectionId) {
		this.uniqueCollectionId = uniqueCollectionId;
	}

	public String getVcId() {
		return vcId;
	}

	public void setVcId(String vcId) {
		this.vcId = vcId;
	}

	public boolean isVirtualCollection() {
		return virtualCollection;
	}

	public void setVirtualCollection(boolean virtualCollection) {
		this.virtualCollection = virtualCollection;
	}
	
	public String toString() {
		// Puts the collection name after the bracketed id; a null name or id prints as "null".
		return "MediaCollection["+this.id+"]"+this.getCollectionName();
	}


	public boolean isPublicCollection() {
		return publicCollection;
	}


	public void setPublicCollection(boolean publicCollection) {
		this.publicCollection = publicCollection;
	}


	public int getProfileId() {
		return profileId;
	}


	public void setProfileId(int profileId) {
		this.profileId = profileId;
	}


	public int getUserCollection() {
		return userCollection;
	}


	public void setUserCollection(int userCollection) {
		this.userCollection = userCollection;
	}


	public String getSessionCodeKey() {
		return sessionCodeKey;
	}


	public void setSessionCodeKey(String sessionCodeKey) {
		this.sessionCodeKey = sessionCodeKey;
	}


	public String getSessionGroupName() {
		return sessionGroupName;
	}


	public void setSessionGroupName(String sessionGroupName) {
		this.sessionGroupName = sessionGroupName;
	}


	public int getTotalMediaCount() {
		return totalMediaCount;
	}


	public void setTotalMediaCount(int totalMediaCount) {
		this.totalMediaCount = totalMediaCount;
	}


	@Override
	public boolean equals(Object o) {
		// A subclass instance passes this check too, so it compares by id like the base class.
		if (o instanceof MediaCollection) {
			MediaCollection mc = (MediaCollection) o;
			// equalsIgnoreCase returns false for a null other id, so a null id on either side
			// gives false.
			if (this.id != null && this.id.equalsIgnoreCase(mc.id)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Case-insensitive over the id, consistent with equals.
		if (this.id == null) {
			return 0;
		}
		int h = 0;
		for (int i = 0; i < this.id.length(); i++) {
			// Folding each char through upper then lower case matches how equalsIgnoreCase
			// compares characters, so ids it treats as equal hash alike: "Ab" and "aB" both give
			// 31*97+98 = 3105.
			h = 31 * h + Character.toLowerCase(Character.toUpperCase(this.id.charAt(i)));
		}
		return h;
	}

	public List<MediaField> getDateFields() {
		if (this.dateFields == null) {
			this.dateFields = new ArrayList<MediaField>();
		}
		// The caller receives the cached list itself, so edits to it change what later calls
		// return.
		if (this.mediaFields != null && CollectionUtils.isEmpty(this.dateFields)) {
			for (MediaField mf : this.mediaFields) {
				if (mf.isDateField()) {
					this.dateFields.add(mf);
				}
			}
		}
		return dateFields;
	}

	public void setDateFields(List<MediaField> dateFields) {
		this.dateFields = dateFields;
	}

	public boolean isShared() {
		return shared;
	}

	public void setShared(boolean shared) {
		this.shared = shared;
	}
}
