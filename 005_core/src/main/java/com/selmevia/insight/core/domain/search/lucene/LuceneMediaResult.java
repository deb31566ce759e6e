/*
 * Presents one search hit's stored attributes, kept in the attributes map inherited from
 * LuceneResult, as a media result. setFieldValues matches attribute keys against the fields of the
 * hit's collection and fills lists of all, summary, preview and related-item field values, plus
 * custom fields and three fixed extras. removeFieldValues and trimAttributes later thin out what
 * is kept. The image URL getters consult isPermitted, which reads the restriction attributes and
 * the current Shiro subject, and the size getters also consult isPermittedByIiifSource. A denied
 * caller gets RESTRICTED_ICON_URL instead of the stored URL.
 */
package com.selmevia.insight.core.domain.search.lucene;

import com.selmevia.insight.core.domain.Media;
import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.insight.core.domain.MediaField;
import com.selmevia.insight.core.domain.MediaFieldValue;
import com.selmevia.insight.core.domain.search.MediaResult;
import com.selmevia.insight.core.lucene.LuceneDocumentFactory.LuceneAttribute;
import com.selmevia.insight.core.utils.MediaFieldUtils;
import com.selmevia.insight.core.utils.ParsingUtils;
import com.selmevia.security.permission.PermissionManager;
import com.selmevia.security.util.SubjectUtils;
import com.techempower.ReflectiveComparator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.session.Session;
import org.apache.shiro.subject.Subject;
import org.springframework.util.CollectionUtils;

public class LuceneMediaResult extends LuceneResult implements MediaResult {

	/**
	 * These lists stay null until setFieldValues finds a matching collection that has fields and
	 * attributes, so their getters can return null.
	 */
	protected List<MediaFieldValue> fieldValues;
	protected List<MediaFieldValue> summaryFieldValues;
	protected List<MediaFieldValue> previewFieldValues;
	protected List<MediaFieldValue> relatedItemFieldValues;
	protected String iiifManifest;
	public static final String RESTRICTED_ICON_URL = "/luna/images/luna-media-icons/restricted-thumbnail.gif";

	public LuceneMediaResult(int docId) {
		super(docId);
	}

	public LuceneMediaResult() {
		this(0);
	}

	@Override
    public List<MediaFieldValue> getSummaryFieldValues() {
		return summaryFieldValues;
	}

	@Override
    public List<MediaFieldValue> getPreviewFieldValues() {
		return previewFieldValues;
	}
	public List<MediaFieldValue> getRelatedItemFieldValues() {
		return relatedItemFieldValues;
	}

	@Override
    public List<MediaFieldValue> getFieldValues() {
		return fieldValues;
	}

	/**
	 * Returns the first collection whose id equals the hit's mediaCollectionId attribute, ignoring
	 * case, or null when the list is null or nothing matches.
	 */
	private MediaCollection getMediaCollection(List<MediaCollection> mcs) {
		MediaCollection toReturn = null;
		if (mcs != null) {
			String mediaCollectionId = (String) attributes.get(LuceneAttribute.mediaCollectionId.getAttributeName());
			for (MediaCollection mc : mcs) {
				if (mc != null && StringUtils.equalsIgnoreCase(mc.getId(), mediaCollectionId)) {
					toReturn = mc;
					break;
				}
			}
		}
		return toReturn;
	}

    /**
     * All four lists are rebuilt only when a collection is found and both its fields and the
     * attributes are non-empty; otherwise the lists keep their earlier contents.
     */
    public void setFieldValues(List<MediaCollection> mcs) {
		MediaCollection mc = getMediaCollection(mcs);
		if (mc != null) {
			List<MediaField> fields = mc.getMediaFields();
			if (!CollectionUtils.isEmpty(fields) && !CollectionUtils.isEmpty(attributes)) {
				this.fieldValues = new ArrayList<MediaFieldValue>();
				this.summaryFieldValues = new ArrayList<MediaFieldValue>();
				this.previewFieldValues = new ArrayList<MediaFieldValue>();
				this.relatedItemFieldValues = new ArrayList<MediaFieldValue>();
				MediaFieldValue mfv = null;
				for (String key : attributes.keySet()) {
					// The field name lookup ignores case, and the order of fieldValues follows the
					// iteration order of the attribute keys.
					MediaField field = getMediaField(fields, key);
					if (field != null) {
						mfv = new MediaFieldValue(field, attributes.get(key));
						fieldValues.add(mfv);
						if (field.isSummaryDescriptionField()) {
							summaryFieldValues.add(mfv);
						}
						if (field.isPreviewField()) {
							previewFieldValues.add(mfv);
						}
						if (field.isRelatedItemField()) {
							relatedItemFieldValues.add(mfv);
						}
					} else {
						// For a key such as "_luna_media_custom_color", thisFieldName is "color"
						// and the label is read from "_luna_display_media_custom_color"; a missing
						// label becomes the text "null". Custom values go only into fieldValues.
						if (key.startsWith("_luna_media_custom_")) {
							String thisFieldName = key
									.substring(
											(key.indexOf("_luna_media_custom_")) + "_luna_media_custom_".length());
							MediaField customMediaField = MediaFieldUtils.constructCustomMediaField(mc,
									String.valueOf(attributes.get("_luna_display_media_custom_" + thisFieldName)), key);
							mfv = new MediaFieldValue(customMediaField, attributes.get(key));
							fieldValues.add(mfv);
						}
					}
				}
				//Add additional fields
				MediaField processedDate = new MediaField(1000, 1, "_processedDate", "Processed Date", 1000);
				processedDate.setSortable(true);
				MediaField processedDateMilli = new MediaField(1001, 1, "_processedDateMilli", "Processed Date (epoch)", 1001);
				processedDateMilli.setSortable(true);
				MediaField canonicalServerAddress = new MediaField(1002, 1, "canonicalServerAddress", "CanonicalServerAddress", 1002);
				canonicalServerAddress.setSortable(false);

				MediaFieldValue pDv = new MediaFieldValue(processedDate, attributes.get("_processedDate"));
				fieldValues.add(pDv);

				MediaFieldValue pDmv = new MediaFieldValue(processedDateMilli, attributes.get("_processedDateMilli"));
				fieldValues.add(pDmv);

				MediaFieldValue pCv = new MediaFieldValue(canonicalServerAddress, attributes.get("canonicalServerAddress"));
				fieldValues.add(pCv);

				// Summary and preview values are ordered by the sort getters named here, called by
				// reflection; relatedItemFieldValues keeps attribute order.
				Collections.sort(summaryFieldValues, new ReflectiveComparator("getSummaryDescriptionFieldSort", 2));
				Collections.sort(previewFieldValues, new ReflectiveComparator("getPreviewFieldSort", 2));
			}
		}
	}


	@Override
    public void removeFieldValues() {
		this.fieldValues = null;
		this.previewFieldValues = null;
		this.summaryFieldValues = null;
		this.relatedItemFieldValues = null;
	}

	/**
	 * Removes every field value whose field name equals any given value's toString, ignoring case.
	 * fieldValues is used directly, so setFieldValues must have filled it first.
	 */
	public void removeFieldValues(List<Object> values) {
		for (Object value : values) {

			Iterator itr = fieldValues.iterator();
			while (itr.hasNext()) {
				MediaFieldValue mfv = (MediaFieldValue) itr.next();
				if( (mfv.getField().getFieldName()).equalsIgnoreCase(value.toString())){
					itr.remove();
				}
			}
		}
	}

	@Override
    public void trimAttributes() {
		if (!attributes.isEmpty()) {
			Iterator keySetItr = attributes.keySet().iterator();
			while (keySetItr.hasNext()) {
				String key = keySetItr.next().toString();
				if (!key.equals("id") && !key.equals("mediaType") && !key.equals("urlSize0") && !key.equals("urlSize1")
						&& !key.equals("urlSize2") && !key.equals("urlSize3") && !key.equals("urlSize4")
						&& !key.equals("displayTitle") && !key.equals("refUrlSize0") && !key.equals("refUrlSize1")
						&& !key.equals("refUrlSize2") && !key.equals("refUrlSize3") && !key.equals("refUrlSize4")
						&& !key.equals("_luna_media_restricted_to") && !key.equals("_luna_record_restricted_to")
						&& !key.equals("_luna_collection_owner")) {
					keySetItr.remove();
				}

			}
		}
	}

	private MediaField getMediaField(Collection<MediaField> fields, String fieldName) {
		for (MediaField field : fields) {
			if (field != null && StringUtils.equalsIgnoreCase(field.getFieldName(), fieldName)) {
				return field;
			}
		}
		return null;
	}

	@Override
    public String getUrlSize0() {
		// The size getters need both checks to pass; getUrlSource and the reference URL getters
		// check only isPermitted.
		if(!isPermitted() || !isPermittedByIiifSource()) {
			return RESTRICTED_ICON_URL;
		}
		return (String) attributes.get(LuceneAttribute.urlSize0.getAttributeName());
	}

	@Override
    public String getUrlSize1() {
		if(!isPermitted() || !isPermittedByIiifSource()){
			return RESTRICTED_ICON_URL;
		}
		return (String) attributes.get(LuceneAttribute.urlSize1.getAttributeName());
	}

	@Override
    public String getUrlSize2() {
		if(!isPermitted() || !isPermittedByIiifSource()){
			return RESTRICTED_ICON_URL;
		}
		return (String) attributes.get(LuceneAttribute.urlSize2.getAttributeName());
	}

	@Override
    public String getUrlSize3() {
		if(!isPermitted() || !isPermittedByIiifSource()){
			return RESTRICTED_ICON_URL;
		}
		return (String) attributes.get(LuceneAttribute.urlSize3.getAttributeName());
	}

	@Override
    public String getUrlSize4() {
		if(!isPermitted() || !isPermittedByIiifSource()){
			return RESTRICTED_ICON_URL;
		}
		return (String) attributes.get(LuceneAttribute.urlSize4.getAttributeName());
	}

	public String getUrlSource() {
		if(!isPermitted()){
			return RESTRICTED_ICON_URL;
		}

		return (String) attributes.get(LuceneAttribute.urlSource.getAttributeName());
	}

	@Override
    public void setUrlSize3(String url) {
		attributes.put(LuceneAttribute.urlSize3.getAttributeName(), url);
	}

	@Override
    public void setUrlSize4(String url){
		attributes.put(LuceneAttribute.urlSize4.getAttributeName(), url);
	}

	@Override
    public boolean isImage() {
		// Returns true when mediaType is missing or empty, or equals IMAGE ignoring case, so hits
		// with no type count as images.
		if (!StringUtils.isEmpty((String) attributes.get(LuceneAttribute.mediaType.getAttributeName())) && !StringUtils.equalsIgnoreCase(Media.MediaType.IMAGE.toString(), getMediaType())) {
			return false;
		}
		return true;
		
	}

	@Override
    public boolean isVideo() {
		if (StringUtils.equalsIgnoreCase(Media.MediaType.VIDEO.toString(), getMediaType())) {
			return true;
		}
		return false;
	}

	@Override
    public boolean isAudio() {
		if (StringUtils.equalsIgnoreCase(Media.MediaType.AUDIO.toString(), getMediaType())) {
			return true;
		}
		return false;
	}

	@Override
    public boolean isMisc() {
		if (StringUtils.equalsIgnoreCase(Media.MediaType.MISC.toString(), getMediaType())) {
			return true;
		}
		return false;
	}

	/**
	 * Needs type MISC and a urlSize2 ending in ".pdf". A restricted hit gets the icon URL from
	 * getUrlSize2, which ends in ".gif", so it is never reported as a PDF.
	 */
	public boolean isPdf() {
		if (StringUtils.equalsIgnoreCase(Media.MediaType.MISC.toString(), getMediaType())) {
			String url = getUrlSize2();
			if (null != url && url.toLowerCase().endsWith(".pdf")) {
				return true;
			}
		}
		return false;
	}

	@Override
    public boolean isBook() {
		if (StringUtils.equalsIgnoreCase(Media.MediaType.BOOK.toString(), getMediaType())) {
			return true;
		}
		return false;
	}

	@Override
    public String getMediaType() {
		return (String) attributes.get(LuceneAttribute.mediaType.getAttributeName());
	}

	public String getCanonicalServerAddress(){
		return (String) attributes.get(LuceneAttribute.canonicalServerAddress.getAttributeName());
	}

	public String getReferenceMediaId(){
		return (String) attributes.get(LuceneAttribute.referenceMediaId.getAttributeName());
	}

	public String getRefUrlSize0(){
		if(!isPermitted()){
			return RESTRICTED_ICON_URL;
		}
		return (String) attributes.get(LuceneAttribute.refUrlSize0.getAttributeName());
	}
	public String getRefUrlSize1(){
		if(!isPermitted()){
			return RESTRICTED_ICON_URL;
		}
		return (String) attributes.get(LuceneAttribute.refUrlSize1.getAttributeName());
	}
	public String getRefUrlSize2(){
		if(!isPermitted()){
			return RESTRICTED_ICON_URL;
		}
		return (String) attributes.get(LuceneAttribute.refUrlSize2.getAttributeName());
	}
	public String getRefUrlSize3(){
		if(!isPermitted()){
			return RESTRICTED_ICON_URL;
		}
		return (String) attributes.get(LuceneAttribute.refUrlSize3.getAttributeName());
	}
	public String getRefUrlSize4(){
		if(!isPermitted()){
			return RESTRICTED_ICON_URL;
		}
		return (String) attributes.get(LuceneAttribute.refUrlSize4.getAttributeName());
	}

	public String getIiifManifest(){
		return iiifManifest;
	}


	@Override
	public void setIiifManifestUrl(String iiifManifestUrl) {
		this.iiifManifest = iiifManifestUrl;
	}



	@Override
	public String getUri() {

		// The uri attribute may be stored either as a String or as a List.
		Object uri = attributes.get(LuceneAttribute.uri.getAttributeName()) == null?
				null : attributes.get(LuceneAttribute.uri.getAttributeName());

		// A String uri is returned as stored; for a List the first element is used.
		if(uri != null && uri instanceof  String)
		{
			return  (String) attributes.get(LuceneAttribute.uri.getAttributeName());
		}
		else if(uri != null && uri instanceof  List)
		{
			List<String> l = (ArrayList) attributes.get(LuceneAttribute.uri.getAttributeName());
			return l.get(0);
		}
		return null;
	}

	// An image with a uri but no local derivative URLs is treated as restricted.
	private boolean isPermittedByIiifSource(){
	    // Because isImage is also true when mediaType is missing, a hit with no type, a uri and no
	    // size URLs is denied here as well.
	    if(this.getUri() != null && this.isImage() &&
				this.attributes.get(LuceneAttribute.urlSize0.getAttributeName()) == null 	&&
				this.attributes.get(LuceneAttribute.urlSize1.getAttributeName()) == null	&&
				this.attributes.get(LuceneAttribute.urlSize2.getAttributeName()) == null	&&
				this.attributes.get(LuceneAttribute.urlSize3.getAttributeName()) == null	&&
				this.attributes.get(LuceneAttribute.urlSize4.getAttributeName()) == null) {
			return false;
		}
	    return true;
	}

	/**
	 * With no "_luna_media_restricted_to" value, whether a String or a List, access is allowed.
	 * Otherwise the subject passes if it is super admin, its principal is listed or equals the
	 * collection owner, or its credentials id is listed. An unauthenticated subject can also pass
	 * through the session's "IPRANGE_DEFAULT_CREDENTIAL_ID". Any exception denies access.
	 */
	public boolean isPermitted(){
		String collectionOwner = "";
		if(attributes.containsKey("_luna_collection_owner")) {
			collectionOwner = (String) attributes.get("_luna_collection_owner");
		}
    	try {
    		List<String> permittedUsers = new ArrayList<>();
    		Object rObj = attributes.get("_luna_media_restricted_to");
    		if(rObj instanceof String) {
    			permittedUsers.add((String) rObj);
    		} else if(rObj instanceof List) {
    			permittedUsers.addAll((List) rObj);
    		}
    		if(permittedUsers.isEmpty()) {
    			return true;
    		}
    		Subject subject = SecurityUtils.getSubject();
    		// Listed entries are compared as strings, so credentials id 42 matches the entry "42".
    		int credentialsId = SubjectUtils.getCredentialsId(subject);
    		if(subject != null) {
    			if(permittedUsers != null && permittedUsers.size()>0 ) {
    				String thisUser = subject.getPrincipal() == null? "" : subject.getPrincipal().toString();
    				if(subject.hasRole(PermissionManager.getRoleSuperAdmin()) 
    						|| permittedUsers.contains(thisUser)
							|| (StringUtils.isNotEmpty(collectionOwner) && collectionOwner.equals(thisUser))
							|| permittedUsers.contains(String.valueOf(credentialsId))) {
    					return true;
    				} else if(!subject.isAuthenticated()) {
    					Session s = subject.getSession();
    					// Example: restricted to ["42"] and an anonymous session holding
    					// credential id 42 gives true.
    					Object credId = s.getAttribute("IPRANGE_DEFAULT_CREDENTIAL_ID");
    					if(credId != null && (permittedUsers != null) && permittedUsers.contains(String.valueOf(credId))) {
    						return true;
    					}
    				}
    			} else {
    				return true;
    			}
    		} else {
    			// When there is no subject, access is allowed.
    			return true;
    		}
    	} catch (Exception e) {
    		e.printStackTrace();
    		return false;
    	}
    	return false;
	}

	/**
	 * A String display value is returned as is, and a List is joined with ", ", so ["A","B"] gives
	 * "A, B". A blank result falls back to the display-title field values, or "" when fieldValues
	 * is null.
	 */
	@Override
	public String getDisplayName() {
		// display name is always a single string, separated by commas
		Object obj = ParsingUtils.getIgnoreCase(attributes, displayAttributeNames);
		String toReturn = "";
		if (obj instanceof String) {
			toReturn = (String) obj;
			return toReturn;
		}
		if (obj instanceof List) {
			@SuppressWarnings("unchecked")
			List<String> list = (List<String>) obj;
			for (String s : list) {
				if (toReturn.length() > 0) {
					toReturn += ", ";
				}
				toReturn += s;
			}
		}
		if (StringUtils.isBlank(toReturn)) {
			List<MediaFieldValue> mfvs = this.fieldValues;
			if (mfvs == null) {
				return toReturn;
			} else {
				for (MediaFieldValue mfv : mfvs) {
					if (mfv.getField().isDisplayTitleField()) {
						// Several display-title fields are concatenated with no separator between
						// their values.
						toReturn += mfv.getValue();
					}
				}
			}
		}
		return toReturn;
	}

}
