/*
 * Holds one collection's configuration as a JAXB and Bean Validation annotated bean. This covers
 * its LunaCollectionId, name and repository path, its display, search and facet field lists, its
 * metadata flags, its buy button settings and optional cloud storage settings. Product outputs
 * live in spsMap, keyed by Sps.constructSpsKey, and the getSps methods look them up either from
 * the key's parts or from a ready-made key string. copyTo moves settings onto another instance by
 * assigning the same list and map objects rather than duplicating them. Image-analysis label and
 * landmark facets are tracked only by the presence of prefixed names in whatFields and
 * whereFields.
 */
package com.selmevia.inscribe.domain;

import com.selmevia.inscribe.domain.jaxb.SpsMapAdapter;
import com.selmevia.insight.core.domain.MediaCollection;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.validation.constraints.Pattern;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.apache.commons.lang.StringUtils;
import org.hibernate.validator.constraints.Length;
import org.hibernate.validator.constraints.NotEmpty;

@XmlRootElement(name = "collection")
@XmlType(name = "collection")
public class Collection implements Serializable {
	private static final long serialVersionUID = 8715716587532074050L;

	/**
	 * Must be set before calling getCollectionIdString, getRepositoryPath, isDefault or toString,
	 * because each of them dereferences it. The no-argument constructor leaves it null.
	 */
	private LunaCollectionId id;

	/**
	 * Checked only when a validator runs. The name must be 1 to 255 characters long and its first
	 * character must not be a digit, so "2020 Photos" fails while "Photos 2020" passes.
	 */
	@Length(min = 1, max = 255, message = "Collection name must be between 1 and 255 characters long.")
	@Pattern(regexp = "^\\D(.)*", message = "Collecton name must not begin with a number.")
	private String collectionName;

	/**
	 * Null until addSps or setSpsMap is called. Every lookup below treats null as meaning no
	 * products.
	 */
	private HashMap<String, Sps> spsMap;

	/**
	 * A unique collection id of 0 is what isDefault treats as the default collection.
	 */
	public static final int DEFAULT_COLLECTION_ID = 0;
	public static final String DEFAULT_LUNA_COLLECTION_ID = "DEFAULT~0~0";
	/**
	 * Built once from the string form above and shared by all users of the constant.
	 */
	public static final LunaCollectionId DEFAULT_LCID = new LunaCollectionId(DEFAULT_LUNA_COLLECTION_ID);

	/**
	 * The prefix and names combine into IA_label and IA_landmark. These are the entries that mark
	 * image-analysis facets in whatFields and whereFields.
	 */
	private static final String IMAGE_ANALYSIS_PREFIX = "IA_";
	private static final String IMAGE_ANALYSIS_LABEL = "label";
	private static final String IMAGE_ANALYSIS_LANDMARK = "landmark";

	/**
	 * Empty by default. The two path-taking constructors store null instead of an empty value,
	 * which makes getRepositoryPath return null.
	 */
	private String repositoryBasePath = "";

	@Length(min = 0, max = 4000, message = "Collection description must be less than 4000 characters.")
	private String shortDescription = "";

	private String collectionType = "";
	private String headerGraphicUrl = "";
	private Integer defaultGroupId = 0;
	private Boolean useAsDefault = false;
	private String theme = "";
	private String canonicalServerAddress = "";

	/**
	 * Validation rejects an empty template name, and the default here is empty, so a template must
	 * be set before the bean passes validation.
	 */
	@NotEmpty(message = "You must select a template.")
	private String templateName = "";

	private List<String> thumbFields = new ArrayList<String>();
	private List<String> sortFields = new ArrayList<String>();
	private List<String> relatedItemFields = new ArrayList<String>();
	private List<String> dateFields = new ArrayList<String>();
	/**
	 * Unlike the other string fields, this starts as null rather than empty.
	 */
	private String defaultDateField = null;

	private HashMap<String, ArrayList<String>> oaiFieldMap = new HashMap<String, ArrayList<String>>();

	private String buyButtonBaseUrl;
	private Map<String, String> buyButtonParamMap = new HashMap<String, String>();
	private String buyButtonCustomText;

	private Boolean isUserDefinedFieldsDisplayed = false;
	private Boolean isUserDefinedFieldsSearchable = false;

	private Boolean isExifDisplayed = false;
	private Boolean isExifSearchable = false;

	private Boolean isIptcDisplayed = false;
	private Boolean isIptcSearchable = false;

	private Boolean isXmpDisplayed = false;
	private Boolean isXmpSearchable = false;

	private Boolean imageAnalysisEnabled = false;

	private Boolean isUploadSource = false;
	private Boolean isShared = false;

	private List<String> summaryFields = new ArrayList<String>();

	// facet related fields
	private List<String> whatFields = new ArrayList<String>();
	private List<String> whenFields = new ArrayList<String>();
	private List<String> whereFields = new ArrayList<String>();
	private List<String> whoFields = new ArrayList<String>();

	/**
	 * A LinkedHashMap, so iteration follows insertion order.
	 */
	private LinkedHashMap<String, String> facetFieldMap = new LinkedHashMap<String, String>();

	private String titleField = "";
	private String primaryFacetField = "";

	/**
	 * Filled by addAlphasortedFacetFields, which keeps its entries unique.
	 */
	private List<String> alphasortedFacetFields = new ArrayList<String>();

	/**
	 * Null means no cloud storage; isCloudEnabled() tests only this reference.
	 */
	private CloudStorageProperty cloudStorageProperty = null;

	public Collection() {
	}

	/**
	 * A null or empty base path is normalised to null, so getRepositoryPath later returns null
	 * instead of a path that starts with a separator.
	 */
	public Collection(final LunaCollectionId lunaCollectionId, final String collName,
						 final String repositoryBasePath) {
		id = lunaCollectionId;
		collectionName = collName;
		if (repositoryBasePath != null && repositoryBasePath.length() != 0) {
			this.repositoryBasePath = repositoryBasePath;
		} else {
			this.repositoryBasePath = null;
		}
	}

	/**
	 * Builds the id from the institution, collection and unique ids, in that order. The base path
	 * is normalised the same way as in the constructor above.
	 */
	public Collection(final String collId, final String instId, final int uniqueCollectionId,
						 final String vcId, final String collName, final String repositoryBasePath) {
		id = new LunaCollectionId(instId, collId, uniqueCollectionId);
		collectionName = collName;
		if (repositoryBasePath != null && repositoryBasePath.length() != 0) {
			this.repositoryBasePath = repositoryBasePath;
		} else {
			this.repositoryBasePath = null;
		}
	}

	/**
	 * Copies only the identity and the name. repositoryBasePath keeps its empty-string default, so
	 * with an id string X, getRepositoryPath returns the separator followed by X.
	 */
	public Collection(final MediaCollection lunaCollection) {
		id = new LunaCollectionId(lunaCollection.getInstitutionId(), lunaCollection.getCollectionId(), lunaCollection.getUniqueCollectionId());
		collectionName = lunaCollection.getCollectionName();
	}

	/**
	 * Marshalled under the element name lunaCollectionId rather than id.
	 */
	@XmlElement(name = "lunaCollectionId")
	public LunaCollectionId getId() {
		return id;
	}

	public void setId(final LunaCollectionId id) {
		this.id = id;
	}

	public String getCollectionName() {
		return collectionName;
	}

	public void setCollectionName(final String collectionName) {
		this.collectionName = collectionName;
	}

	/**
	 * spsMap goes through SpsMapAdapter when converted to and from XML.
	 */
	@XmlJavaTypeAdapter(SpsMapAdapter.class)
	public HashMap<String, Sps> getSpsMap() {
		return spsMap;
	}

	public void setSpsMap(HashMap<String, Sps> spsMap) {
		this.spsMap = spsMap;
	}

	/**
	 * The key is built from the number, format, media type and resolution size, so adding an Sps
	 * with the same four values replaces the one stored before.
	 */
	public void addSps(Sps sps) {
		if (spsMap == null) {
			spsMap = new HashMap<String, Sps>();
		}

		spsMap.put(Sps.constructSpsKey(sps.getSpsNum(), sps.getFormat(), sps.getMediaType(), sps.getResolutionSize()),
				sps);
	}

	/**
	 * Gets the Sps for the given product.
	 * 
	 * @param spsNum
	 *            the SPS number of the product.
	 * @param format
	 *            the format of the product
	 * @param mediaType
	 *            the media type of the product
	 * @param resSize
	 *            the resolution size of the product
	 * @return the Sps for the product, or null if none is mapped to the collection
	 */
	public Sps getSps(final int spsNum, final String format, final int mediaType, final int resSize) {
		if (spsMap == null) {
			return null;
		}

		return spsMap.get(Sps.constructSpsKey(spsNum, format, mediaType, resSize));
	}

	/**
	 * Get the URL of the Sps for the given product.
	 * 
	 * @param spsNum
	 *            the SPS number of the product.
	 * @param format
	 *            the format of the product
	 * @param mediaType
	 *            the media type of the product
	 * @param resSize
	 *            the resolution size of the product
	 * @return the URL of the product, or null if none is mapped to the collection
	 */
	public String getSpsUrl(final int spsNum, final String format, final int mediaType, final int resSize) {
		if (spsMap != null) {
			Sps sps = null;
			// media type 7 below resolution size 3 is looked up as a JPEG of media type 1
			if (mediaType == 7 && resSize < 3) {
				// The passed format is ignored on this branch. For example, (5, "TIFF", 7, 2)
				// looks up (5, "JPEG", 1, 2), while (5, "TIFF", 7, 3) keeps its own values.
				sps = this.getSps(spsNum, "JPEG", 1, resSize);
			} else {
				sps = this.getSps(spsNum, format, mediaType, resSize);
			}
			if (sps != null) {
				return sps.getUrl();
			}
		}

		return null;
	}

	/**
	 * Get the URL of the Sps for the product with the given key. The key is a string representation
	 * of a product: spsNum-format-mediaType-resSize
	 * 
	 * @param spsKey
	 *            the product key
	 * @return the URL of the product, or null if none is mapped to the collection
	 */
	public String getSpsUrlByKey(final String spsKey) {
		if (spsMap != null && spsKey != null) {
			String tempSpsKey = spsKey;
			// A key whose first character is not a digit is treated as lacking the SPS number and
			// gets 1. For example, "JPEG-1-2" becomes "1-JPEG-1-2".
			if (!StringUtils.isNumeric(StringUtils.substring(tempSpsKey, 0, 1))) {
				tempSpsKey = "1-" + tempSpsKey;
			}
			Sps sps = spsMap.get(tempSpsKey);
			if (sps != null) {
				return sps.getUrl();
			}
		}

		return null;
	}

	/**
	 * Get the Sps for the product with the given key. The key is a string representation of a product:
	 * spsNum-format-mediaType-resSize
	 * 
	 * @param spsKey
	 *            the product key
	 * @return the Sps for the product, or null if none is mapped to the collection
	 */
	public Sps getSpsByKey(final String spsKey) {
		// Unlike getSpsUrlByKey, this adds no 1- prefix, so the key must already begin with the
		// SPS number.
		if (spsMap != null && spsKey != null) {
			Sps sps = spsMap.get(spsKey);
			if (sps != null) {
				return sps;
			}
		}

		return null;
	}

	public String getCollectionIdString() {
		// The id string is used both as the directory name in getRepositoryPath and inside
		// toString.
		return id.toString();
	}

	public String getRepositoryBasePath() {
		return repositoryBasePath;
	}

	public void setRepositoryBasePath(String repositoryBasePath) {
		this.repositoryBasePath = repositoryBasePath;
	}

	public String getRepositoryPath() {
		// Joins the base path and the id string with the platform separator. For example, base
		// /data and id string X give /data/X on Unix-like systems.
		if (repositoryBasePath != null) {
			return repositoryBasePath + File.separator + getCollectionIdString();
		} else {
			return null;
		}
	}

	public boolean isDefault() {
		// Depends only on the unique collection id; the institution and collection ids are not
		// checked.
		if (id.getUniqueCollectionId() == DEFAULT_COLLECTION_ID) {
			return true;
		} else {
			return false;
		}
	}

	public String getShortDescription() {
		return shortDescription;
	}

	public void setShortDescription(String shortDescription) {
		this.shortDescription = shortDescription;
	}

	public String getCollectionType() {
		return collectionType;
	}

	public void setCollectionType(String collectionType) {
		this.collectionType = collectionType;
	}

	public String getHeaderGraphicUrl() {
		return headerGraphicUrl;
	}

	public void setHeaderGraphicUrl(String headerGraphicUrl) {
		this.headerGraphicUrl = headerGraphicUrl;
	}

	public String getTheme() {
		return theme;
	}

	public void setTheme(String theme) {
		this.theme = theme;
	}

	public String getCanonicalServerAddress() {
		return canonicalServerAddress;
	}

	public void setCanonicalServerAddress(String canonicalServerAddress) {
		this.canonicalServerAddress = canonicalServerAddress;
	}

	public List<String> getThumbFields() {
		return thumbFields;
	}

	public void setThumbFields(List<String> thumbFields) {
		this.thumbFields = thumbFields;
	}

	public List<String> getSortFields() {
		return sortFields;
	}

	public void setSortFields(List<String> sortFields) {
		this.sortFields = sortFields;
	}

	public List<String> getRelatedItemFields() {
		return relatedItemFields;
	}

	public void setRelatedItemFields(List<String> relatedItemFields) {
		this.relatedItemFields = relatedItemFields;
	}

	public HashMap<String, ArrayList<String>> getOaiFieldMap() {
		return oaiFieldMap;
	}

	public void setOaiFieldMap(HashMap<String, ArrayList<String>> oaiFieldMap) {
		this.oaiFieldMap = oaiFieldMap;
	}

	public String getBuyButtonBaseUrl() {
		return buyButtonBaseUrl;
	}

	public void setBuyButtonBaseUrl(String buyButtonBaseUrl) {
		this.buyButtonBaseUrl = buyButtonBaseUrl;
	}

	public Map<String, String> getBuyButtonParamMap() {
		return buyButtonParamMap;
	}

	public void setBuyButtonParamMap(Map<String, String> buyButtonParamMap) {
		this.buyButtonParamMap = buyButtonParamMap;
	}

	public Boolean getIsUserDefinedFieldsDisplayed() {
		return isUserDefinedFieldsDisplayed;
	}

	public void setIsUserDefinedFieldsDisplayed(Boolean isUserDefinedFieldsDisplayed) {
		this.isUserDefinedFieldsDisplayed = isUserDefinedFieldsDisplayed;
	}

	public Boolean getIsUserDefinedFieldsSearchable() {
		return isUserDefinedFieldsSearchable;
	}

	public void setIsUserDefinedFieldsSearchable(Boolean isUserDefinedFieldsSearchable) {
		this.isUserDefinedFieldsSearchable = isUserDefinedFieldsSearchable;
	}

	public Boolean getIsExifDisplayed() {
		return isExifDisplayed;
	}

	public void setIsExifDisplayed(Boolean isExifDisplayed) {
		this.isExifDisplayed = isExifDisplayed;
	}

	public Boolean getIsExifSearchable() {
		return isExifSearchable;
	}

	public void setIsExifSearchable(Boolean isExifSearchable) {
		this.isExifSearchable = isExifSearchable;
	}

	public Boolean getIsIptcDisplayed() {
		return isIptcDisplayed;
	}

	public void setIsIptcDisplayed(Boolean isIptcDisplayed) {
		this.isIptcDisplayed = isIptcDisplayed;
	}

	public Boolean getIsIptcSearchable() {
		return isIptcSearchable;
	}

	public void setIsIptcSearchable(Boolean isIptcSearchable) {
		this.isIptcSearchable = isIptcSearchable;
	}

	public Boolean getIsXmpDisplayed() {
		return isXmpDisplayed;
	}

	public void setIsXmpDisplayed(Boolean isXmpDisplayed) {
		this.isXmpDisplayed = isXmpDisplayed;
	}

	public Boolean getIsXmpSearchable() {
		return isXmpSearchable;
	}

	public void setIsXmpSearchable(Boolean isXmpSearchable) {
		this.isXmpSearchable = isXmpSearchable;
	}

	public List<String> getSummaryFields() {
		return summaryFields;
	}

	public void setSummaryFields(List<String> summaryFields) {
		this.summaryFields = summaryFields;
	}

	public String getTitleField() {
		return titleField;
	}

	public void setTitleField(String titleField) {
		this.titleField = titleField;
	}

	public List<String> getWhatFields() {
		return whatFields;
	}

	public void setWhatFields(List<String> whatFields) {
		this.whatFields = whatFields;
	}

	public List<String> getWhenFields() {
		return whenFields;
	}

	public void setWhenFields(List<String> whenFields) {
		this.whenFields = whenFields;
	}

	public List<String> getWhereFields() {
		return whereFields;
	}

	public void setWhereFields(List<String> whereFields) {
		this.whereFields = whereFields;
	}

	public List<String> getWhoFields() {
		return whoFields;
	}

	public void setWhoFields(List<String> whoFields) {
		this.whoFields = whoFields;
	}

	public String getTemplateName() {
		return templateName;
	}

	public void setTemplateName(String templateName) {
		this.templateName = templateName;
	}

	public String getBuyButtonCustomText() {
		return buyButtonCustomText;
	}

	public void setBuyButtonCustomText(String buyButtonCustomText) {
		this.buyButtonCustomText = buyButtonCustomText;
	}

	/**
	 * Copy this collection's field values to another collection.
	 * 
	 * Does not copy the id or the repository base path.
	 *
	 * @param c
	 *            the collection to copy values to
	 */
	public void copyTo(final Collection c) {
		// Lists and maps are handed over by reference, so later edits to a list through either
		// collection are seen by both.
		c.setBuyButtonParamMap(this.getBuyButtonParamMap());
		c.setOaiFieldMap(this.getOaiFieldMap());
		c.setTemplateName(this.getTemplateName());
		c.setBuyButtonBaseUrl(this.getBuyButtonBaseUrl());
		c.setBuyButtonCustomText(this.getBuyButtonCustomText());
		c.setCanonicalServerAddress(this.getCanonicalServerAddress());
		c.setCollectionName(this.getCollectionName());
		c.setCollectionType(this.getCollectionType());
		c.setHeaderGraphicUrl(this.getHeaderGraphicUrl());
		c.setShortDescription(this.getShortDescription());
		c.setSortFields(this.getSortFields());
		c.setSummaryFields(this.getSummaryFields());
		c.setTheme(this.getTheme());
		c.setDefaultGroupId(this.getDefaultGroupId());
		c.setUseAsDefault(this.getUseAsDefault());
		c.setThumbFields(this.getThumbFields());
		c.setRelatedItemFields(this.getRelatedItemFields());
		c.setTitleField(this.getTitleField());
		// A null primary facet is skipped, leaving the target's own value in place.
		if (this.getPrimaryFacetField() != null) {
			c.setPrimaryFacetField(this.getPrimaryFacetField());
		}
		c.setDateFields(this.getDateFields());
		c.setDefaultDateField(this.getDefaultDateField());

		c.setWhatFields(this.getWhatFields());
		c.setWhenFields(this.getWhenFields());
		c.setWhereFields(this.getWhereFields());
		c.setWhoFields(this.getWhoFields());

		c.setFacetFieldMap(this.getFacetFieldMap());
		c.setAlphasortedFacetFields(this.getAlphasortedFacetFields());

		c.setIsExifDisplayed(this.getIsExifDisplayed());
		c.setIsExifSearchable(this.getIsExifSearchable());

		c.setIsIptcDisplayed(this.getIsIptcDisplayed());
		c.setIsIptcSearchable(this.getIsIptcSearchable());

		c.setIsUserDefinedFieldsDisplayed(this.getIsUserDefinedFieldsDisplayed());
		c.setIsUserDefinedFieldsSearchable(this.getIsUserDefinedFieldsSearchable());

		c.setIsXmpDisplayed(this.getIsXmpDisplayed());
		c.setIsXmpSearchable(this.getIsXmpSearchable());

		c.setImageAnalysisEnabled(this.getImageAnalysisEnabled());

		c.setIsUploadSource(this.getIsUploadSource());
		c.setIsShared(this.getIsShared());

		// Likewise, a null spsMap leaves the target's products untouched rather than clearing
		// them.
		if (this.getSpsMap() != null) {
			c.setSpsMap(this.getSpsMap());
		}

		// check for facets added from image analysis
		if (this.isLabelFacetEnabled()) {
			c.addLabelFacet();
		}
		if (this.isLandmarkFacetEnabled()) {
			c.addLandmarkFacet();
		}

		// Copied unconditionally, so a null here also makes isCloudEnabled() false on the target.
		c.setCloudStorageProperty(this.getCloudStorageProperty());
	}
	
	@Override
	public String toString(){

		// Gives "Collection[" plus the id string plus "]" plus the name, with no space before the
		// name.
		return "Collection[" + this.getId().toString() + "]" + this.getCollectionName();

    }

	public void setDefaultGroupId(Integer defaultGroupId) {
		this.defaultGroupId = defaultGroupId;
	}

	public void setUseAsDefault(Boolean useAsDefault) {
		this.useAsDefault = useAsDefault;
	}

	public Integer getDefaultGroupId() {
		return defaultGroupId;
	}

	public Boolean getUseAsDefault() {
		return useAsDefault;
	}

	public Boolean getImageAnalysisEnabled() {
		return imageAnalysisEnabled;
	}

	public void setImageAnalysisEnabled(Boolean imageAnalysisEnabled) {
		this.imageAnalysisEnabled = imageAnalysisEnabled;
	}
	
	public Boolean getIsUploadSource() {
		return this.isUploadSource;
	}

	public void setIsUploadSource(final Boolean isUploadSource) {
		this.isUploadSource = isUploadSource;
	}

	public CloudStorageProperty getCloudStorageProperty() {
		return cloudStorageProperty;
	}

	public void setCloudStorageProperty(CloudStorageProperty cloudStorageProperty) {
		this.cloudStorageProperty = cloudStorageProperty;
	}

	public boolean isCloudEnabled() {
		// True whenever any CloudStorageProperty is attached, whatever its per-media-type modes
		// are. CloudStorageProperty.isCloudEnabled(mediaType) answers for a specific media type.
		return cloudStorageProperty != null ? true : false;
	}

	public List<String> getDateFields() {
		return dateFields;
	}

	public void setDateFields(List<String> dateFields) {
		this.dateFields = dateFields;
	}

	public String getDefaultDateField() {
		return defaultDateField;
	}

	public void setDefaultDateField(String defaultDateField) {
		this.defaultDateField = defaultDateField;
	}

	public Boolean getIsShared() {
		return isShared;
	}

	public void setIsShared(Boolean isShared) {
		this.isShared = isShared;
	}

	public LinkedHashMap<String, String> getFacetFieldMap() {
		return facetFieldMap;
	}

	public void setFacetFieldMap(LinkedHashMap<String, String> facetFieldMap) {
		this.facetFieldMap = facetFieldMap;
	}

	public String getPrimaryFacetField() {
		return primaryFacetField;
	}

	public void setPrimaryFacetField(String primaryFacetField) {
		this.primaryFacetField = primaryFacetField;
	}

	public List<String> getAlphasortedFacetFields() {
		return alphasortedFacetFields;
	}

	public void setAlphasortedFacetFields(List<String> alphasortedFacetFields) {
		this.alphasortedFacetFields = alphasortedFacetFields;
	}

	/**
	 * Lazily creates the list, then appends the name only if it is absent. Entries stay in the
	 * order they were added; no sorting happens here.
	 */
	public void addAlphasortedFacetFields(String displayName) {
		if (alphasortedFacetFields == null) {
			alphasortedFacetFields = new ArrayList<String>();
		}

		if (!alphasortedFacetFields.contains(displayName)) {
			alphasortedFacetFields.add(displayName);
		}
	}

	/**
	 * Adds the label facet to the what fields if it's not already there.
	 */
	public void addLabelFacet() {
		// The contains check makes repeated calls add IA_label only once.
		if (!isLabelFacetEnabled()) {
			whatFields.add(IMAGE_ANALYSIS_PREFIX + IMAGE_ANALYSIS_LABEL);
		}
	}

	public void removeLabelFacet() {
		if (isLabelFacetEnabled()) {
			// List.remove(Object) drops only the first IA_label, which is the only one when
			// entries come solely through addLabelFacet.
			whatFields.remove(IMAGE_ANALYSIS_PREFIX + IMAGE_ANALYSIS_LABEL);
		}
	}

	/**
	 * Determines only whether the facet is enabled or not.
	 */
	public boolean isLabelFacetEnabled() {
		return whatFields.contains(IMAGE_ANALYSIS_PREFIX + IMAGE_ANALYSIS_LABEL);
	}

	public void addLandmarkFacet() {
		// Works like addLabelFacet, but adds IA_landmark to whereFields.
		if (!isLandmarkFacetEnabled()) {
			whereFields.add(IMAGE_ANALYSIS_PREFIX + IMAGE_ANALYSIS_LANDMARK);
		}
	}

	public void removeLandmarkFacet() {
		if (isLandmarkFacetEnabled()) {
			// Removes only the first IA_landmark entry, as in removeLabelFacet.
			whereFields.remove(IMAGE_ANALYSIS_PREFIX + IMAGE_ANALYSIS_LANDMARK);
		}
	}

	/**
	 * Determines only whether the facet is enabled or not.
	 */
	public boolean isLandmarkFacetEnabled() {
		return whereFields.contains(IMAGE_ANALYSIS_PREFIX + IMAGE_ANALYSIS_LANDMARK);
	}

}
