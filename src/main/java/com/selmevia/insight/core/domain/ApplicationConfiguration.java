/*
 * Holds the application's settings as one mutable, serializable bean: feature flags, guids for
 * content distribution jobs, buy link and buy button parts, ordered OAI field names, link search
 * delays, export validation limits, reCAPTCHA keys and georeferencer URLs. The constructor creates
 * the list, two maps and all nine vectors, and the other three maps are created where declared, so
 * the add methods work on a fresh instance. Getters hand back the stored collections themselves,
 * so changes a caller makes show up here, and setters replace the stored reference outright. The
 * indexed add methods fill vectors by position, padding gaps with null.
 */
package com.selmevia.insight.core.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;

/**
 * Fields are protected, so a subclass can change them directly and skip the empty-value and index
 * checks that the add methods apply.
 */
public class ApplicationConfiguration implements Serializable {
 protected boolean adsEnabled = false;
 protected boolean sslEnabled = false;
 protected boolean rssEnabled = false;
 protected boolean alternateSearchEnabled = false;
 protected boolean registrationEnabled = false;
 protected boolean publicContentDistributor = false;
 /**
  * Starts null, but the constructor replaces it with an empty list, as it does for the other
  * null-initialized collections below; only the plain string fields stay null until set.
  */
 protected List<String> contentDistributionUrls = null;
 protected Map<String, String> mapInstitutionIdToGuid = null;
 protected String maintenanceGuid;
 protected String fetchExternalPublicContentGuid;
 protected String publishDistributedContentGuid;
 protected Map<String, String> mapCollectionIdToUniqueFieldName = null;
 protected String buyLinkBaseUrl = null;
 /**
  * These three maps are created here rather than in the constructor; their keys are chosen by
  * callers, and a missing key reads as null from the getters that take a key.
  */
 protected Map<String, String> metaKeywords = new HashMap<>();
 protected Map<String, String> metaDescription = new HashMap<>();
 protected Map<String, String> thumbnailFacetLabel = new HashMap<>();
 protected Vector<String> buyLinkParamName = null;
 protected Vector<String> buyLinkParamSrcField = null;
 protected Vector<String> buyLinkCollectionId = null;
 protected Vector<String> buyButtonCustomText = null;
 protected Vector<String> buyButtonCollectionId = null;
 protected Vector<String> buyButtonBaseUrl = null;
 protected String oaiRepositoryName = null;
 protected String oaiRepositoryAdminEmail = null;
 /**
  * Unlike the other OAI strings, this one has a non-null default, so getOaiAdditionalIdentifiers
  * returns it even when never set.
  */
 protected String oaiAdditionalIdentifiers = "detailView";
 protected Vector<String> oaiOrderedStandardName = null;
 protected Vector<String> oaiOrderedDCField = null;
 protected Vector<String> oaiOrderedStandardFields = null;
 /**
  * Default delays are 0 ms to show and 3000 ms to hide; linkSearchEnabled is the only flag in this
  * class that defaults to true.
  */
 protected int linkSearchShowDelayMilliSec = 0;
 protected int linkSearchHideDelayMilliSec = 3000;
 protected boolean linkSearchEnabled = true;
 protected String linkSearchExcludedFields = null;
 protected boolean analyticsEnabled = false;
 protected boolean validateRequestBeforeExport = false;
 protected boolean validateExportByIP = false;
 /**
  * Export validation defaults of 5 and 60 apply until setValidateExportSize or
  * setValidateExportInterval is called; nothing here checks that a new value is positive.
  */
 protected int validateExportSize = 5;
 protected int validateExportInterval = 60;
 protected String recaptchaPublicKey = null;
 protected String recaptchaPrivateKey = null;
 /**
  * Default of 3 allowed failures; the setter accepts any int, including zero or negative values.
  */
 protected int recaptchaAllowedFailedAttempts = 3;
 protected String georeferencerBaseUrl = null;
 protected String georeferencerIdField = null;
 protected String georeferencerEditorUrl = null;
 protected String georeferencerIngestUrl = null;
 protected String georeferencerOrganizationShortName = null;
 protected boolean recaptchaV3Enabled = false;
 protected String recaptchaV3SiteKey = null;
 protected String recaptchaV3SecretKey = null;
 protected String thumbnailDisplay = null;
 protected String hashTags = null;
 protected String twitterHandle = null;
 protected String imageViewer = null;

 /**
  * Deserializing an instance written with a different serialVersionUID fails with
  * InvalidClassException, so changing this value stops stored copies from being read back.
  */
 private static final long serialVersionUID = 7L;

 /**
  * Creating the collections up front lets the add methods and isKnowPublicContentRecipient run on
  * a new instance without a NullPointerException.
  */
 public ApplicationConfiguration() {
   contentDistributionUrls = new ArrayList<String>();
   mapInstitutionIdToGuid = new HashMap<String, String>();
   mapCollectionIdToUniqueFieldName = new HashMap<String, String>();
   buyLinkParamName = new Vector<String>();
   buyLinkParamSrcField = new Vector<String>();
   buyLinkCollectionId = new Vector<String>();
   buyButtonCustomText = new Vector<String>();
   buyButtonCollectionId = new Vector<String>();
   buyButtonBaseUrl = new Vector<String>();
   oaiOrderedStandardName = new Vector<String>();
   oaiOrderedDCField = new Vector<String>();
   oaiOrderedStandardFields = new Vector<String>();
 }

 /**
  * @return the registrationEnabled
  */
 public boolean isRegistrationEnabled() {
   return registrationEnabled;
 }

 /**
  * @param registrationEnabled
  *          the registrationEnabled to set
  */
 public void setRegistrationEnabled(boolean registrationEnabled) {
   this.registrationEnabled = registrationEnabled;
 }

 public boolean isAdsEnabled() {
   return adsEnabled;
 }

 public void setAdsEnabled(boolean adsEnabled) {
   this.adsEnabled = adsEnabled;
 }

 public boolean isSslEnabled() {
   return sslEnabled;
 }

 public void setSslEnabled(boolean sslEnabled) {
   this.sslEnabled = sslEnabled;
 }

 public boolean isRssEnabled() {
   return rssEnabled;
 }

 public void setRssEnabled(boolean rssEnabled) {
   this.rssEnabled = rssEnabled;
 }

 /**
  * @return the alternateSearchEnabled
  */
 public boolean isAlternateSearchEnabled() {
   return alternateSearchEnabled;
 }

 /**
  * @param alternateSearchEnabled
  *          the alternateSearchEnabled to set
  */
 public void setAlternateSearchEnabled(boolean alternateSearchEnabled) {
   this.alternateSearchEnabled = alternateSearchEnabled;
 }

 public boolean isLinkSearchEnabled() {
   return linkSearchEnabled;
 }

 public void setLinkSearchEnabled(boolean linkSearchEnabled) {
   this.linkSearchEnabled = linkSearchEnabled;
 }

 /**
  * @return the contentDistributionUrls
  */
 public List<String> getContentDistributionUrls() {
   // Returns the stored list itself, so callers that add or remove items change this
   // configuration.
   return contentDistributionUrls;
 }

 /**
  * @param contentDistributionUrls
  *          the contentDistributionUrls to set
  */
 public void setContentDistributionUrls(List<String> contentDistributionUrls) {
   // Stores the given list as is; addContentDistributionUrl then adds into it, so the list must be
   // non-null and must allow add for that method to work.
   this.contentDistributionUrls = contentDistributionUrls;
 }

 public void addContentDistributionUrl(String url) {
   // Only null is dropped; empty strings and repeated URLs are appended, and the order of calls is
   // kept.
   if (url != null) {
     contentDistributionUrls.add(url);
   }
 }

 public void addPublicContentRecipient(String institutionId, String guid) {
   // isNotEmpty rejects both null and empty strings, so incomplete pairs are skipped silently; a
   // repeated institution id replaces its earlier guid.
   if (StringUtils.isNotEmpty(institutionId) && StringUtils.isNotEmpty(guid)) {
     mapInstitutionIdToGuid.put(institutionId, guid);
   }
 }

 /**
  * Return a map key(institution id)=value(guid)
  */
 public Map getPublicContentRecipients() {
   // Same map object as getMapInstitutionIdToGuid, returned as a raw Map.
   return mapInstitutionIdToGuid;
 }

 /**
  * check if (instid,guid) match a known public content recipient
  */
 public boolean isKnowPublicContentRecipient(String institutionId, String guid) {
   boolean knowRecipient = false;
   // True only when both values are non-empty and the guid stored for that institution equals the
   // given one exactly, case included. With inst1 mapped to abc, (inst1, abc) gives true, while
   // (inst1, ABC) and (inst2, abc) give false.
   if (StringUtils.isNotEmpty(institutionId) && StringUtils.isNotEmpty(guid) &&
       mapInstitutionIdToGuid.containsKey(institutionId) &&
       StringUtils.equals(mapInstitutionIdToGuid.get(institutionId), guid)) {
     knowRecipient = true;
   }
   return knowRecipient;
 }

 /**
  * @return the mapInstitutionIdToGuid
  */
 public Map<String, String> getMapInstitutionIdToGuid() {
   return mapInstitutionIdToGuid;
 }

 /**
  * @param mapInstitutionIdToGuid
  *          the mapInstitutionIdToGuid to set
  */
 public void setMapInstitutionIdToGuid(
     Map<String, String> mapInstitutionIdToGuid) {
   // Replacing the map also changes what addPublicContentRecipient writes into and what the lookup
   // methods read.
   this.mapInstitutionIdToGuid = mapInstitutionIdToGuid;
 }

 /**
  * @param maintenanceGuid
  *          the maintenanceGuid to set
  */
 public void setMaintenanceGuid(String maintenanceGuid) {
   this.maintenanceGuid = maintenanceGuid;
 }

 /**
  * @return the maintenanceGuid
  */
 public String getMaintenanceGuid() {
   return maintenanceGuid;
 }

 public String getFetchExternalPublicContentGuid() {
   return fetchExternalPublicContentGuid;
 }

 public String getPublishDistributedContentGuid() {
   return publishDistributedContentGuid;
 }

 /**
  * @param publishDistributedContentGuid
  *          the publishDistributedContentGuid to set
  */
 public void setPublishDistributedContentGuid(
     String publishDistributedContentGuid) {
   this.publishDistributedContentGuid = publishDistributedContentGuid;
 }

 /**
  * @param fetchExternalPublicContentGuid
  *          the fetchExternalPublicContentGuid to set
  */
 public void setFetchExternalPublicContentGuid(
     String fetchExternalPublicContentGuid) {
   this.fetchExternalPublicContentGuid = fetchExternalPublicContentGuid;
 }

 /**
  * @return the publicContentDistributor
  */
 public boolean isPublicContentDistributor() {
   return publicContentDistributor;
 }

 /**
  * @param publicContentDistributor
  *          the publicContentDistributor to set
  */
 public void setPublicContentDistributor(boolean publicContentDistributor) {
   this.publicContentDistributor = publicContentDistributor;
 }

 /**
  * @return the mapCollectionIdToUniqueFieldName
  */
 public Map<String, String> getMapCollectionIdToUniqueFieldName() {
   return mapCollectionIdToUniqueFieldName;
 }

 public void addCollectionIdToUniqueFieldNameMap(String collectionId,
     String fieldDisplayName) {
   // Both the collection id and the field name must be non-empty; a repeated collection id
   // overwrites the earlier field name.
   if (StringUtils.isNotEmpty(collectionId)
       && StringUtils.isNotEmpty(fieldDisplayName)) {
     mapCollectionIdToUniqueFieldName.put(collectionId, fieldDisplayName);
   }
 }

 /**
  * @param mapCollectionIdToUniqueFieldName
  *          the mapCollectionIdToUniqueFieldName to set
  */
 public void setMapCollectionIdToUniqueFieldName(
     Map<String, String> mapCollectionIdToUniqueFieldName) {
   this.mapCollectionIdToUniqueFieldName = mapCollectionIdToUniqueFieldName;
 }

 public void setBuyLinkBaseUrl(String buyLinkBaseUrl) {
   this.buyLinkBaseUrl = buyLinkBaseUrl;
 }

 public String getBuyLinkBaseUrl() {
   return buyLinkBaseUrl;
 }

 public Vector<String> getBuyLinkParamName() {
   return buyLinkParamName;
 }

 public void setBuyLinkParamName(Vector<String> buyLinkParameName) {
   this.buyLinkParamName = buyLinkParameName;
 }

 public void addBuyLinkParamName(int index, String buyLinkParamName) {
   // Writes the value at a fixed position instead of appending, so entries can arrive in any
   // order. A negative index, or an empty or null value, is ignored. Starting from an empty
   // vector, index 2 with value x yields [null, null, x]; a later call with index 0 fills the
   // first slot and leaves the size at 3, and a repeated index replaces the old value.
   if (index >= 0 && StringUtils.isNotEmpty(buyLinkParamName)) {
     // expand the vector if needed
     if (this.buyLinkParamName.size() <= index) {
       // Vector.set throws ArrayIndexOutOfBoundsException for an index at or past size, so the
       // vector is first grown to index + 1, padding the new slots with null.
       this.buyLinkParamName.setSize(index + 1);
     }
     this.buyLinkParamName.set(index, buyLinkParamName);
   }
 }

 public Vector<String> getBuyLinkParamSrcField() {
   return buyLinkParamSrcField;
 }

 public void setBuyLinkParamSrcField(Vector<String> buyLinkParamSrcField) {
   this.buyLinkParamSrcField = buyLinkParamSrcField;
 }

 public void addBuyLinkParamSrcField(int index, String buyLinkParamSrcField) {
   // Same positional rule as addBuyLinkParamName, applied to a separate vector; nothing here keeps
   // its size in step with the other buy link vectors.
   if (index >= 0 && StringUtils.isNotEmpty(buyLinkParamSrcField)) {
     // expand the vector if needed
     if (this.buyLinkParamSrcField.size() <= index) {
       this.buyLinkParamSrcField.setSize(index + 1);
     }
     this.buyLinkParamSrcField.set(index, buyLinkParamSrcField);
   }
 }

 public Vector<String> getBuyLinkCollectionId() {
   return buyLinkCollectionId;
 }

 public void setBuyLinkCollectionId(Vector<String> buyLinkCollectionId) {
   this.buyLinkCollectionId = buyLinkCollectionId;
 }

 public void addBuyLinkCollectionId(int index, String buyLinkCollectionId) {
   // Same positional fill with null padding; the index is applied independently of the other
   // vectors.
   if (index >= 0 && StringUtils.isNotEmpty(buyLinkCollectionId)) {
     // expand the vector if needed
     if (this.buyLinkCollectionId.size() <= index) {
       this.buyLinkCollectionId.setSize(index + 1);
     }
     this.buyLinkCollectionId.set(index, buyLinkCollectionId);
   }
 }

 public void setOaiRepositoryName(String oaiRepositoryName) {
   this.oaiRepositoryName = oaiRepositoryName;
 }

 public String getOaiRepositoryName() {
   return oaiRepositoryName;
 }

 public void setOaiRepositoryAdminEmail(String oaiRepositoryAdminEmail) {
   this.oaiRepositoryAdminEmail = oaiRepositoryAdminEmail;
 }

 public String getOaiRepositoryAdminEmail() {
   return oaiRepositoryAdminEmail;
 }

 public void setOaiAdditionalIdentifiers(String oaiAdditionalIdentifiers) {
   this.oaiAdditionalIdentifiers = oaiAdditionalIdentifiers;
 }

 public String getOaiAdditionalIdentifiers() {
   return oaiAdditionalIdentifiers;
 }

 public void setLinkSearchShowDelayMilliSec(int linkSearchShowDelayMilliSec) {
   this.linkSearchShowDelayMilliSec = linkSearchShowDelayMilliSec;
 }

 public int getLinkSearchShowDelayMilliSec() {
   return linkSearchShowDelayMilliSec;
 }

 public void setLinkSearchHideDelayMilliSec(int linkSearchHideDelayMilliSec) {
   this.linkSearchHideDelayMilliSec = linkSearchHideDelayMilliSec;
 }

 public int getLinkSearchHideDelayMilliSec() {
   return linkSearchHideDelayMilliSec;
 }

 /**
  * All single quotes are removed, so 'a','b' is stored as a,b; a null argument throws
  * NullPointerException from replace.
  */
 public void setLinkSearchExcludedFields(String linkSearchExcludedFields) {
   // remove single quotes
   this.linkSearchExcludedFields = linkSearchExcludedFields.replace("'", "");
 }

 public String getLinkSearchExcludedFields() {
   return linkSearchExcludedFields;
 }

 public boolean isValidateRequestBeforeExport() {
   return validateRequestBeforeExport;
 }

 public String getMetaDescription(String key) {
   // Plain map lookup: a key with no entry returns null.
   return metaDescription.get(key);
 }

 public String getMetaKeywords(String key) {
   return metaKeywords.get(key);
 }

 public String getThumbnailFacetLabel(String key) {
   return thumbnailFacetLabel.get(key);
 }

 public Map<String, String> getMetaDescription() {
   return metaDescription;
 }

 public Map<String, String> getMetaKeywords() {
   return metaKeywords;
 }

 public Map<String, String> getThumbnailFacetLabel() {
   return thumbnailFacetLabel;
 }

 public void setMetaKeywords(Map<String, String> metaKeywords) {
   // Replaces the map wholesale; addMetaKeywords and getMetaKeywords(key) then work on the
   // supplied map.
   this.metaKeywords = metaKeywords;
 }

 public void setMetaDescription(Map<String, String> metaDescription) {
   this.metaDescription = metaDescription;
 }

 public void addThumbnailFacetLabel(String key, String value) {
   // put overwrites any earlier label stored under the same key.
   thumbnailFacetLabel.put(key, value);
 }

 public void addMetaKeywords(String key, String value) {
   metaKeywords.put(key, value);
 }

 public void addMetaDescription(String key, String value) {
   metaDescription.put(key, value);
 }

 public void setThumbnailFacetLabel(Map<String, String> thumbnailFacetLabel) {
   this.thumbnailFacetLabel = thumbnailFacetLabel;
 }

 public void setValidateRequestBeforeExport(boolean validateRequestBeforeExport) {
   this.validateRequestBeforeExport = validateRequestBeforeExport;
 }

 public void setAnalyticsEnabled(boolean analyticsEnabled) {
   this.analyticsEnabled = analyticsEnabled;
 }

 /**
  * Uses a get prefix instead of is; JavaBeans introspection accepts either form for a boolean
  * property.
  */
 public boolean getAnalyticsEnabled() {
   return analyticsEnabled;
 }

 public int getValidateExportSize() {
   return validateExportSize;
 }

 public void setValidateExportSize(int validateExportSize) {
   this.validateExportSize = validateExportSize;
 }

 public int getValidateExportInterval() {
   return validateExportInterval;
 }

 public void setValidateExportInterval(int validateExportInterval) {
   this.validateExportInterval = validateExportInterval;
 }

 public boolean isValidateExportByIP() {
   return validateExportByIP;
 }

 public void setValidateExportByIP(boolean validateExportByIP) {
   this.validateExportByIP = validateExportByIP;
 }

 public String getRecaptchaPublicKey() {
   return recaptchaPublicKey;
 }

 public void setRecaptchaPublicKey(String recaptchaPublicKey) {
   this.recaptchaPublicKey = recaptchaPublicKey;
 }

 public String getRecaptchaPrivateKey() {
   return recaptchaPrivateKey;
 }

 public void setRecaptchaPrivateKey(String recaptchaPrivateKey) {
   this.recaptchaPrivateKey = recaptchaPrivateKey;
 }

 public int getRecaptchaAllowedFailedAttempts() {
   return recaptchaAllowedFailedAttempts;
 }

 public void setRecaptchaAllowedFailedAttempts(int recaptchaAllowedFailedAttempts) {
   this.recaptchaAllowedFailedAttempts = recaptchaAllowedFailedAttempts;
 }

 /**
  * @return the oaiOrderedStandardName
  */
 public Vector<String> getOaiOrderedStandardName() {
   return oaiOrderedStandardName;
 }

 /**
  * @param oaiOrderedStandardName the oaiOrderedStandardName to set
  */
 public void setOaiOrderedStandardName(Vector<String> oaiOrderedStandardName) {
   this.oaiOrderedStandardName = oaiOrderedStandardName;
 }


 /**
  * @param index the index
  * @param oaiOrderedStandardName the oaiOrderedStandardName to set
  */
 public void addOaiOrderedStandardName(int index, String oaiOrderedStandardName) {
   // Same positional fill as the buy link vectors; the three OAI vectors are filled independently,
   // so their lengths can differ.
   if (index >= 0 && StringUtils.isNotEmpty(oaiOrderedStandardName)) {
     // expand the vector if needed
     if (this.oaiOrderedStandardName.size() <= index) {
       this.oaiOrderedStandardName.setSize(index + 1);
     }
     this.oaiOrderedStandardName.set(index, oaiOrderedStandardName);
   }
 }

 /**
  * @return the oaiOrderedDCField
  */
 public Vector<String> getOaiOrderedDCField() {
   return oaiOrderedDCField;
 }

 /**
  * @param oaiOrderedDCField the oaiOrderedDCField to set
  */
 public void setOaiOrderedDCField(Vector<String> oaiOrderedDCField) {
   this.oaiOrderedDCField = oaiOrderedDCField;
 }

 /**
  * @param index the index
  * @param oaiOrderedDCField the oaiOrderedDCField to set
  */
 public void addOaiOrderedDCField(int index, String oaiOrderedDCField) {
   // Same positional fill: negative indexes and empty values are skipped, and gaps are padded with
   // null.
   if (index >= 0 && StringUtils.isNotEmpty(oaiOrderedDCField)) {
     // expand the vector if needed
     if (this.oaiOrderedDCField.size() <= index) {
       this.oaiOrderedDCField.setSize(index + 1);
     }
     this.oaiOrderedDCField.set(index, oaiOrderedDCField);
   }
 }

  /**
  * @return the oaiOrderedStandardFields
  */
 public Vector<String> getOaiOrderedStandardFields() {
   return oaiOrderedStandardFields;
 }

 /**
  * @param oaiOrderedStandardFields the oaiOrderedStandardFields to set
  */
 public void setOaiOrderedStandardFields(Vector<String> oaiOrderedStandardFields) {
   this.oaiOrderedStandardFields = oaiOrderedStandardFields;
 }

 /**
  * @param index the index
  * @param oaiOrderedStandardFields the oaiOrderedStandardFields to set
  */
 public void addOaiOrderedStandardFields(int index, String oaiOrderedStandardFields) {
   // Same positional fill with null padding, kept apart from the other two OAI vectors.
   if (index >= 0 && StringUtils.isNotEmpty(oaiOrderedStandardFields)) {
     // expand the vector if needed
     if (this.oaiOrderedStandardFields.size() <= index) {
       this.oaiOrderedStandardFields.setSize(index + 1);
     }
     this.oaiOrderedStandardFields.set(index, oaiOrderedStandardFields);
   }
 }

 public void addBuyButtonCustomText(int index, String buyButtonCustomText) {
   // Same positional fill as the buy link vectors; an empty text leaves the slot untouched.
   if (index >= 0 && StringUtils.isNotEmpty(buyButtonCustomText)) {
     // expand the vector if needed
     if (this.buyButtonCustomText.size() <= index) {
       this.buyButtonCustomText.setSize(index + 1);
     }
     this.buyButtonCustomText.set(index, buyButtonCustomText);
   }
 }

 public Vector<String> getBuyButtonCustomText() {
   return buyButtonCustomText;
 }

 public void setBuyButtonCustomText(Vector<String> buyButtonCustomText) {
   this.buyButtonCustomText = buyButtonCustomText;
 }

 public Vector<String> getBuyButtonCollectionId() {
   return buyButtonCollectionId;
 }

 public void setBuyButtonCollectionId(Vector<String> buyButtonCollectionId) {
   this.buyButtonCollectionId = buyButtonCollectionId;
 }

 public void addBuyButtonCollectionId(int index, String buyButtonCollectionId) {
   // Same positional fill with null padding; a repeated index replaces the earlier collection id.
   if (index >= 0 && StringUtils.isNotEmpty(buyButtonCollectionId)) {
     // expand the vector if needed
     if (this.buyButtonCollectionId.size() <= index) {
       this.buyButtonCollectionId.setSize(index + 1);
     }
     this.buyButtonCollectionId.set(index, buyButtonCollectionId);
   }
 }

 public String getGeoreferencerBaseUrl() {
   return georeferencerBaseUrl;
 }

 public void setGeoreferencerBaseUrl(String georeferencerBaseUrl) {
   this.georeferencerBaseUrl = georeferencerBaseUrl;
 }



 public String getGeoreferencerIdField() {
   return georeferencerIdField;
 }

 public void setGeoreferencerIdField(String georeferencerIdField) {
   this.georeferencerIdField = georeferencerIdField;
 }

 public String getGeoreferencerEditorUrl() {
   return georeferencerEditorUrl;
 }

 public void setGeoreferencerEditorUrl(String georeferencerEditorUrl) {
   this.georeferencerEditorUrl = georeferencerEditorUrl;
 }

 public String getGeoreferencerIngestUrl() {
   return georeferencerIngestUrl;
 }

 public void setGeoreferencerIngestUrl(String georeferencerIngestUrl) {
   this.georeferencerIngestUrl = georeferencerIngestUrl;
 }

 public String getGeoreferencerOrganizationShortName() {
   return georeferencerOrganizationShortName;
 }

 public void setGeoreferencerOrganizationShortName(String georeferencerOrganizationShortName) {
   this.georeferencerOrganizationShortName = georeferencerOrganizationShortName;
 }

 /**
  * reCAPTCHA v3 guards whole pages (RecaptchaPageProtectionController); the v2 keys above guard the
  * login after failed attempts.
  */
 public boolean isRecaptchaV3Enabled() {
   return recaptchaV3Enabled;
 }

 public void setRecaptchaV3Enabled(boolean recaptchaV3Enabled) {
   this.recaptchaV3Enabled = recaptchaV3Enabled;
 }

 public String getRecaptchaV3SiteKey() {
   return recaptchaV3SiteKey;
 }

 public void setRecaptchaV3SiteKey(String recaptchaV3SiteKey) {
   this.recaptchaV3SiteKey = recaptchaV3SiteKey;
 }

 public String getRecaptchaV3SecretKey() {
   return recaptchaV3SecretKey;
 }

 public void setRecaptchaV3SecretKey(String recaptchaV3SecretKey) {
   this.recaptchaV3SecretKey = recaptchaV3SecretKey;
 }


 public void addBuyButtonBaseUrls(int index, String buyButtonBaseUrl) {
   // Despite the plural name, each call writes a single URL at one position, with the same null
   // padding and skipping of empty values.
   if (index >= 0 && StringUtils.isNotEmpty(buyButtonBaseUrl)) {
     // expand the vector if needed
     if (this.buyButtonBaseUrl.size() <= index) {
       this.buyButtonBaseUrl.setSize(index + 1);
     }
     this.buyButtonBaseUrl.set(index, buyButtonBaseUrl);
   }
 }

 public Vector<String> getBuyButtonBaseUrl() {
   return buyButtonBaseUrl;
 }

 public void setBuyButtonBaseUrl(Vector<String> buyButtonBaseUrl) {
   this.buyButtonBaseUrl = buyButtonBaseUrl;
 }

 public String getThumbnailDisplay() {
   return thumbnailDisplay;
 }

 public void setThumbnailDisplay(String thumbnailDisplay) {
   this.thumbnailDisplay = thumbnailDisplay;
 }

 public String getHashTags() {
   return hashTags;
 }

 public void setHashTags(String hashTags) {
   this.hashTags = hashTags;
 }

 public String getTwitterHandle() {
   return twitterHandle;
 }

 public void setTwitterHandle(String twitterHandle) {
   this.twitterHandle = twitterHandle;
 }

 /**
  * @return the image viewer to use
  */
 public String getImageViewer() {
   // Null until setImageViewer is called; no default viewer is chosen here.
   return imageViewer;
 }

 public void setImageViewer(String imageViewer) {
   this.imageViewer = imageViewer;
 }

}
