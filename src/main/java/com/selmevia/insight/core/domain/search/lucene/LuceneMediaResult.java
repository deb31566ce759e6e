/*
 * Wraps one search hit's attribute map (the inherited `attributes`) as a media result. It builds
 * typed field-value lists from the matching collection's field definitions and answers media-type
 * questions. It also guards the image and reference URLs behind permission checks. setFieldValues
 * has to run before the field-value getters, removeFieldValues(List) or the display-name fallback
 * have anything to work with. The URL getters consult isPermitted, which reads the current Shiro
 * subject and session; the size URLs also pass through isPermittedByIiifSource.
 */
package com.selmevia.insight.core.domain.search.lucene;

import com.selmevia.insight.core.domain.Media;
import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.insight.core.domain.MediaField;
import com.selmevia.insight.core.domain.MediaFieldValue;
import com.selmevia.insight.core.domain.search.MediaResult;
import com.selmevia.insight.core.lucene.LuceneDocumentFactory;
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
	 * All four lists stay null until setFieldValues finds a matching collection with non-empty
	 * fields and attributes. The same MediaFieldValue object can sit in several lists at once.
	 */
	protected List<MediaFieldValue> fieldValues;
	protected List<MediaFieldValue> summaryFieldValues;
	protected List<MediaFieldValue> previewFieldValues;
	protected List<MediaFieldValue> relatedItemFieldValues;
	protected String iiifManifest;
	
	/**
	 * Returned in place of a real URL whenever a permission check fails, so callers always get a
	 * non-null path for restricted items.
	 */
	public static final String RESTRICTED_ICON_URL = "/luna/images/luna-media-icons/restricted-thumbnail.gif";
	
	public LuceneMediaResult(int docId) {
		super(docId);
	}
	
	/**
	 * Without a document id the result is built with id 0.
	 */
	public LuceneMediaResult() {
	    super(0);
	}

	/**
    	 * @return the summaryFieldValues
    	 */
	@Override
    public List<MediaFieldValue> getSummaryFieldValues() {
		return summaryFieldValues;
	}

	/**
	 * @return the previewFieldValues
	 */
	@Override
    public List<MediaFieldValue> getPreviewFieldValues() {
		return previewFieldValues;
	}
	
	public List<MediaFieldValue> getRelatedItemFieldValues() {
		return relatedItemFieldValues;
	}
	
	@Override
    public List<MediaFieldValue> getFieldValues(){
		return fieldValues;
	}
	
	/**
	 * Finds the collection whose id matches this result's media collection id.
	 */
    private MediaCollection getMediaCollection(List<MediaCollection> mcs) {
            MediaCollection toReturn = null;
            if (mcs != null) {
                    // Ids are compared ignoring case and the first match wins. With a null list or
                    // no match the result is null; if the attribute is absent,
                    // StringUtils.equalsIgnoreCase treats two nulls as equal, so a collection
                    // whose id is null would match.
                    String mediaCollectionId = (String)attributes.get(LuceneDocumentFactory.LuceneAttribute.mediaCollectionId.getAttributeName());
                    for (MediaCollection mc : mcs) {
                        if (mc != null && StringUtils.equalsIgnoreCase(mc.getId(), mediaCollectionId)) {
                            toReturn = mc;
                            break;
                        }
                    }
            }
            return toReturn;
    }
    
	public void setFieldValues(List<MediaCollection> mcs) {
	    MediaCollection mc = getMediaCollection(mcs);
	    // If no collection matches, or its fields or the attributes are empty, the lists keep
	    // whatever they held before, which may be null.
	    if (mc != null) {
            List<MediaField> fields = mc.getMediaFields();
            
            MediaField field = null;
            MediaFieldValue mfv = null;
            if (!CollectionUtils.isEmpty(fields) && !CollectionUtils.isEmpty(attributes)) {
    
                    // Fresh lists on every successful call, so a second call replaces rather than
                    // appends to earlier results.
                    fieldValues = new ArrayList<MediaFieldValue>();
                    summaryFieldValues = new ArrayList<MediaFieldValue>();
                    previewFieldValues = new ArrayList<MediaFieldValue>();
                    relatedItemFieldValues = new ArrayList<MediaFieldValue>();
            
                    // Only attribute keys that name a field of the collection produce values, and
                    // fieldValues follows the map's iteration order. One field can feed the
                    // summary, preview and related lists at the same time.
                    for (String key : attributes.keySet()) {
                            //this should return a case-insensitive match.
                            field = getMediaField(fields, key);
                            if (field != null) {
                                    mfv =  new MediaFieldValue(field, attributes.get(key));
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
                            }
                    }//for (String key in map.keySet())
    
                    // Three extra fields are appended after the loop whether or not the attributes
                    // hold those keys, so their values may be null. Only the two processed-date
                    // fields are marked sortable.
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
                    
                    // Only the summary and preview lists are re-sorted, by their own sort getters;
                    // fieldValues and relatedItemFieldValues keep attribute-map order.
                    Collections.sort(summaryFieldValues, new ReflectiveComparator("getSummaryDescriptionFieldSort",2));
                    Collections.sort(previewFieldValues, new ReflectiveComparator("getPreviewFieldSort",2));
            } //if(!CollectionUtils.isEmpty(fields) 
	    }
	}

	@Override
    public void removeFieldValues() {
    	// After this the getters return null and getDisplayName can no longer fall back to
    	// display-title fields.
    	fieldValues = null;
    	previewFieldValues = null;
    	summaryFieldValues = null;
    	relatedItemFieldValues = null;
    }
    
    /**
     * Drops every entry of fieldValues whose field name equals value.toString() ignoring case; the
     * summary, preview and related lists are left untouched. fieldValues must already be set by
     * setFieldValues, otherwise iterating it throws a NullPointerException.
     */
    public void removeFieldValues(List<Object> values){
    	for (Object value: values){
    		Iterator itr = fieldValues.iterator(); 
    		while (itr.hasNext()){
    			MediaFieldValue mfv = (MediaFieldValue)itr.next();
    			if (mfv.getField().getFieldName().equalsIgnoreCase(value.toString())){
    				itr.remove();
    			}
    		}
    	}
    }
    
	/**
	 * Removes all attributes except the ones listed below.
	 */
    @Override
	public void trimAttributes() {
		// remove some crap we don't need
		if (!attributes.isEmpty()) {
			// Keys are matched exactly and case-sensitively, and removal goes through the iterator
			// so the map is changed in place. The restriction and owner keys survive, so
			// isPermitted still works afterwards; mediaCollectionId and uri do not, so a later
			// setFieldValues finds no collection and getUri returns null.
			Iterator keySetItr = attributes.keySet().iterator();
			while (keySetItr.hasNext()) {
				String key = keySetItr.next().toString();
				if(    !key.equals("id") &&
				       !key.equals("mediaType") &&
				       !key.equals("urlSize0") &&
				       !key.equals("urlSize1") &&
					   !key.equals("urlSize2") &&
					   !key.equals("urlSize3") &&
					   !key.equals("urlSize4") &&
					   !key.equals("displayTitle") &&
					   !key.equals("refUrlSize0") &&
				       !key.equals("refUrlSize1") &&
					   !key.equals("refUrlSize2") &&
					   !key.equals("refUrlSize3") &&
					   !key.equals("refUrlSize4") &&
					   !key.equals("_luna_media_restricted_to") &&
					   !key.equals("_luna_record_restricted_to") &&
					   !key.equals("_luna_collection_owner")){
					keySetItr.remove();
				}
			}
		}
	}
	
	/**
	 * Null entries are skipped; the first name equal ignoring case is returned, or null when none
	 * is.
	 */
	private MediaField getMediaField(Collection<MediaField> fields, String fieldName) {
		for (MediaField field : fields) {
			if (field != null) {
				if (StringUtils.equalsIgnoreCase(field.getFieldName(),
						fieldName))
					return field;
			}
		}

		return null;
	}
    
    @Override
    public String getUrlSize0(){
        // Both checks must pass. A permitted result without this size attribute returns null, not
        // the restricted icon. Example: an image with a uri and no size URLs at all fails the IIIF
        // check and gets RESTRICTED_ICON_URL.
        if(isPermitted() && isPermittedByIiifSource()){
            return (String) attributes.get(LuceneDocumentFactory.LuceneAttribute.urlSize0.getAttributeName());
        }
        return RESTRICTED_ICON_URL;
    }
    
    @Override
    public String getUrlSize1(){
        if(isPermitted() && isPermittedByIiifSource()){
            return (String) attributes.get(LuceneDocumentFactory.LuceneAttribute.urlSize1.getAttributeName());
        }
        return RESTRICTED_ICON_URL;
    }

    @Override
    public String getUrlSize2(){
        if(isPermitted() && isPermittedByIiifSource()){
            return (String) attributes.get(LuceneDocumentFactory.LuceneAttribute.urlSize2.getAttributeName());
        }
        return RESTRICTED_ICON_URL;
    }
    
    @Override
    public String getUrlSize3(){
        if(isPermitted() && isPermittedByIiifSource()){
            return (String) attributes.get(LuceneDocumentFactory.LuceneAttribute.urlSize3.getAttributeName());
        }
        return RESTRICTED_ICON_URL;
    }

    @Override
    public String getUrlSize4(){
        if(isPermitted() && isPermittedByIiifSource()){
            return (String) attributes.get(LuceneDocumentFactory.LuceneAttribute.urlSize4.getAttributeName());
        }
        return RESTRICTED_ICON_URL;
    }
    
    public String getUrlSource(){
    	// Only the user-based check applies here, not the IIIF-source check.
    	if(isPermitted()){
    		return (String) attributes.get(LuceneDocumentFactory.LuceneAttribute.urlSource.getAttributeName());
    	}
    	return RESTRICTED_ICON_URL;
    }
    
    @Override
    public void setUrlSize3(String url){
        // Writes straight into the attribute map, so later calls to getUrlSize3 and the IIIF check
        // see the new value.
        attributes.put(LuceneDocumentFactory.LuceneAttribute.urlSize3.getAttributeName(), url);
    }
    
    @Override
    public void setUrlSize4(String url){
        attributes.put(LuceneDocumentFactory.LuceneAttribute.urlSize4.getAttributeName(), url);
    }

    @Override
    public boolean isImage(){
        // Returns false only when a media type is present and is not IMAGE (ignoring case). A
        // result with no or empty media type therefore counts as an image.
        if(  !StringUtils.isEmpty((String) attributes.get(LuceneDocumentFactory.LuceneAttribute.mediaType.getAttributeName()))
        		&& !StringUtils.equalsIgnoreCase(Media.MediaType.IMAGE.toString(),  getMediaType())){
            return false;
        }
        return true;
    }
    
    @Override
    public boolean isVideo(){
        if( StringUtils.equalsIgnoreCase(Media.MediaType.VIDEO.toString(),  getMediaType())){
            return true;
        }
        return false;
    }

    @Override
    public boolean isAudio(){
        if( StringUtils.equalsIgnoreCase(Media.MediaType.AUDIO.toString(),  getMediaType())){
            return true;
        }
        return false;
    }

    @Override
    public boolean isMisc(){
        if( StringUtils.equalsIgnoreCase(Media.MediaType.MISC.toString(),  getMediaType())){
            return true;
        }
        return false;
    }
    
    public boolean isPdf(){
        // Relies on getUrlSize2, so a restricted MISC item gets the restricted icon path back and
        // reports false even if its real URL ends in .pdf. The suffix test ignores case, e.g.
        // "doc.PDF" passes.
        if( StringUtils.equalsIgnoreCase(Media.MediaType.MISC.toString(),  getMediaType())){
            String url = getUrlSize2();
            if (url != null && url.toLowerCase().endsWith(".pdf")) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isBook(){
        if( StringUtils.equalsIgnoreCase(Media.MediaType.BOOK.toString(),  getMediaType())){
            return true;
        }
        return false;
    }

    @Override
    public String getMediaType(){
        return (String) attributes.get(LuceneDocumentFactory.LuceneAttribute.mediaType.getAttributeName());
    }
    
    public String getCanonicalServerAddress(){
        return (String) attributes.get(LuceneDocumentFactory.LuceneAttribute.canonicalServerAddress.getAttributeName());
    }
    
    public String getReferenceMediaId(){
        return (String) attributes.get(LuceneDocumentFactory.LuceneAttribute.referenceMediaId.getAttributeName());
    }
    
    public String getRefUrlSize0(){
        // The reference URLs check isPermitted alone, not the IIIF-source condition used for the
        // size URLs.
        if(isPermitted()){ 
            return (String) attributes.get(LuceneDocumentFactory.LuceneAttribute.refUrlSize0.getAttributeName());
        }
        return RESTRICTED_ICON_URL; 
    }
    public String getRefUrlSize1(){ 
    	if(isPermitted()){ 
            return (String) attributes.get(LuceneDocumentFactory.LuceneAttribute.refUrlSize1.getAttributeName());
        }
        return RESTRICTED_ICON_URL; 
    }
    public String getRefUrlSize2(){ 
    	if(isPermitted()){ 
            return (String) attributes.get(LuceneDocumentFactory.LuceneAttribute.refUrlSize2.getAttributeName());
        }
        return RESTRICTED_ICON_URL; 
    }
    public String getRefUrlSize3(){ 
    	if(isPermitted()){ 
            return (String) attributes.get(LuceneDocumentFactory.LuceneAttribute.refUrlSize3.getAttributeName());
        }
        return RESTRICTED_ICON_URL; 
    }
    public String getRefUrlSize4(){ 
    	if(isPermitted()){ 
            return (String) attributes.get(LuceneDocumentFactory.LuceneAttribute.refUrlSize4.getAttributeName());
        }
        return RESTRICTED_ICON_URL; 
    }

    public String getIiifManifest(){
    	return iiifManifest;
    }
    
    @Override
    public void setIiifManifestUrl(String iiifManifestUrl){
    	// Held in its own field, separate from the uri attribute read by getUri.
    	this.iiifManifest = iiifManifestUrl;
    }
     
    @Override
    public String getUri(){
        Object uri = attributes.get(LuceneDocumentFactory.LuceneAttribute.uri.getAttributeName()) == null ?
        		null : attributes.get(LuceneDocumentFactory.LuceneAttribute.uri.getAttributeName());
        // A String is returned as is. For a List the first element is returned, so an empty list
        // throws IndexOutOfBoundsException. Any other type, or no attribute, gives null.
        if(uri != null && uri instanceof String){
        	return (String)uri;
        }else if(uri != null && uri instanceof List){
        	List<String> l = (ArrayList<String>)uri;
        	return l.get(0);
        }
        return null;
    }
    
    private boolean isPermittedByIiifSource(){
        // False only when the result has a uri, counts as an image and has none of the five size
        // URLs; every other combination permits.
        if( getUri() != null && isImage()
        		&& attributes.get(LuceneDocumentFactory.LuceneAttribute.urlSize0.getAttributeName()) == null
        		&& attributes.get(LuceneDocumentFactory.LuceneAttribute.urlSize1.getAttributeName()) == null
                && attributes.get(LuceneDocumentFactory.LuceneAttribute.urlSize2.getAttributeName()) == null
                && attributes.get(LuceneDocumentFactory.LuceneAttribute.urlSize3.getAttributeName()) == null
                && attributes.get(LuceneDocumentFactory.LuceneAttribute.urlSize4.getAttributeName()) == null){
            return false;
        }
        return true;
    }
    
    public boolean isPermitted(){
        // Stays empty when the key is absent, and the isNotEmpty test below then keeps owner
        // matching from applying.
        String collectionOwner = "";
        if(attributes.containsKey("_luna_collection_owner")){
        	collectionOwner = (String)attributes.get("_luna_collection_owner");
        }
        List<String> permittedUsers = new ArrayList<String>();
        // The restriction may be stored as one String or as a List; anything else leaves the list
        // empty, which means unrestricted.
        Object rObj = attributes.get("_luna_media_restricted_to");
        if(rObj instanceof String){
        	permittedUsers.add((String)rObj);
        }else if(rObj instanceof List){
        	permittedUsers.addAll((List)rObj);
        }
    	try{
            Subject subject = SecurityUtils.getSubject();
            
            // Fetched before the subject null check and compared below as its string form.
            int credentialsId = SubjectUtils.getCredentialsId(subject);
            // With no restriction, or no subject, control skips to the final return and access is
            // granted.
            if (subject != null && permittedUsers.size() > 0) {
            	String thisUser = subject.getPrincipal() == null ? "" : subject.getPrincipal().toString();
            	// Access is granted to a super admin, to a principal listed by name, to the
            	// collection owner, or when the credentials id appears in the list. Example:
            	// restricted to ["42", "alice"]; user "alice" or credentials id 42 passes.
            	if (subject.hasRole(PermissionManager.getRoleSuperAdmin()) ||
        			permittedUsers.contains(thisUser) ||
        			(StringUtils.isNotEmpty(collectionOwner) && collectionOwner.equals(thisUser)) ||
        			permittedUsers.contains(String.valueOf(credentialsId))) {
            		return true;
            	}else if(subject.isAuthenticated()) {
            		return false;
            	}else{
            		// An anonymous subject can still pass if the session's
            		// IPRANGE_DEFAULT_CREDENTIAL_ID, as a string, is in the list. Example: session
            		// value 42 against ["42"] returns true.
            		Session s = subject.getSession();
            		Object credId = s.getAttribute("IPRANGE_DEFAULT_CREDENTIAL_ID");
            		if(credId != null && permittedUsers != null && permittedUsers.contains(String.valueOf(credId))){
            			return true;
            		}	
            	} //user not logged in
            	return false;
            }//permitted users and subject != null
            return true;
    	} catch(Exception e){
    		//permitted users exception
    		e.printStackTrace();
    		// On any failure in the checks the result is allowed only when it carries no
    		// restriction.
    		return permittedUsers.isEmpty();
    	}
    }//isPermitted

    @SuppressWarnings("unchecked")
    @Override
    public String getDisplayName(){
    	// A String value is returned at once, even when blank, so the fallback below never runs in
    	// that case.
    	Object obj =  ParsingUtils.getIgnoreCase(attributes, displayAttributeNames);
    	String toReturn = "";
    	if(obj instanceof String){
    		return (String)obj;
    	}else if( obj instanceof List){
    		// List entries are joined with ", ", e.g. ["Map", "1850"] becomes "Map, 1850".
    		List<String> list = (List)obj;
    		for(String s: list){
    			if(toReturn.length() > 0){
    				toReturn += ", ";
    			}
    			toReturn += s;
    		}//for 
    	}
    	// Fallback concatenates the values of every display-title field with no separator; it
    	// finds nothing unless setFieldValues has filled fieldValues. With no match the empty
    	// string is returned.
    	if( StringUtils.isBlank(toReturn)) {
    		List<MediaFieldValue> mfvs = this.fieldValues;
    		if(mfvs != null){
    			for(MediaFieldValue mfv:mfvs){
	    			if(mfv.getField().isDisplayTitleField()){
        				toReturn += mfv.getValue();
        			}//if isDisplayTitleField
        		}//for MediaFieldValue
        	}
    	}
    	return toReturn;
    }
}
