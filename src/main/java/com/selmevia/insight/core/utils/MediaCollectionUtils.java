/*
 * Filters, converts and creates media collection records. getSelectedCollections,
 * getSortableFields and getServerAddressFromList read a list of MediaCollection objects, and
 * removeNonExistingInsightCollections prunes a Vector in place against such a list. The
 * constructShared methods copy a collection, its extended properties and three field lists into
 * their shared counterparts. The mapFrom methods turn a ChangeCollection, a IIIF Collection or a
 * JSON resource into a new MediaCollection. Its institution id comes from the collection URI
 * through generateInstitutionId, and its extended properties come from
 * createExtendedCollectionProperties. All methods are static, and the class keeps no state beyond
 * its logger.
 */
package com.selmevia.insight.core.utils;

import com.google.common.net.InternetDomainName;
import com.talrabex.insight.server.TrinityCollectionInfo;
import com.selmevia.insight.core.domain.ExtendedCollectionProperties;
import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.insight.core.domain.MediaField;
import com.selmevia.insight.core.domain.SharedExtendedCollectionProperties;
import com.selmevia.insight.core.domain.SharedMediaCollection;
import com.selmevia.insight.core.domain.SharedMediaField;
import com.selmevia.insight.core.domain.iiif.ChangeCollection;
import com.selmevia.orion.editor.support.CollectionTools;

import de.digitalcollections.iiif.model.sharedcanvas.Collection;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.regex.Pattern;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.lang3.RegExUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONException;
import org.json.JSONObject;

public class MediaCollectionUtils {
	private static Log logger = LogFactory.getLog(MediaCollectionUtils.class);
	
    /**
     * Removes all non-existing insight collections from the list. 
     * 
     * @param mediaCollections
     * @param insightCollections
     */
    public static void removeNonExistingInsightCollections(List<MediaCollection> mediaCollections, Vector insightCollections) {
        
        // When mediaCollections is null the Vector is left unchanged.
        if (mediaCollections != null) {
            // Each key joins institution id and collection id with "~", so institution "A" with
            // collection "7" gives "A~7"; each Vector entry is keyed the same way below for
            // comparison.
            List<String> mediaCollectionIds = new ArrayList<String>();
            
            for (int m=0; m < mediaCollections.size(); m++)
                mediaCollectionIds.add(mediaCollections.get(m).getInstitutionId() + "~" + mediaCollections.get(m).getCollectionId());
            
            for (int m=0; m < insightCollections.size(); m++) {
            	String insightCollectionId = ((TrinityCollectionInfo)insightCollections.get(m)).getInstitutionID() + "~" + ((TrinityCollectionInfo)insightCollections.get(m)).getCollectionID();
                if (!ParsingUtils.containsAny(mediaCollectionIds, insightCollectionId)) {
                    // Vector.remove shifts later elements down one place, so m-- makes the next
                    // pass read the element that moved into slot m; without it that element would
                    // never be checked.
                    insightCollections.remove(m);
                    m--; // decrement since we removed this one
                }
            }
            
        }
        
    }
    
    /**
     * Get the list of selected collections identified by the list of identities. An identity is matched
     * by checking it to the collection Id or abbreviated name. If a matched is found, then the corresponding
     * collection is returned. Separate identities with commas.
     * 
     * @param mcs
     * @param identities
     * @return List<MediaCollection>
     */
    public static List<MediaCollection> getSelectedCollections(List<MediaCollection> mcs, String identities) {
        
        // A collection matching two of the identities, for example by both id and abbreviated
        // name, is added once per match, so the result can hold duplicates; order follows mcs, not
        // the identities.
        List<MediaCollection> toReturn = new ArrayList<MediaCollection>();
        
        if (mcs != null 
        		&& identities != null) {  // may be null or "" strings
            
            String[] ids = ParsingUtils.splitIgnoreCaseTrim(identities, ",");
            
            for (MediaCollection mc : mcs) {
                
                for (int i=0; i < ids.length; i++) {
                    
                    // Both comparisons ignore case, so the identity "abc" matches an abbreviated
                    // name of "ABC".
                    if (StringUtils.equalsIgnoreCase(ids[i], mc.getId()) || StringUtils.equalsIgnoreCase(ids[i], mc.getAbbreviatedName()))
                        toReturn.add(mc);
                    
                }
            }
        }
        
        return toReturn;
        
    }
    
    /**
     * Get a list of sortable fields based on a list of collections.
     * 
     * @param mcs
     * @return List<MediaField>
     */
    public static List<MediaField> getSortableFields(List<MediaCollection> mcs) { 
        
        // Fields keep the order of their collections, and a field present in several collections
        // appears once per collection.
        List<MediaField> sortableFields = new ArrayList<MediaField>();
        
        List<MediaField> mfs = new ArrayList<MediaField>();
        
        // get all the media fields of each collection into a single list
        for (MediaCollection mc : mcs)
            mfs.addAll(mc.getMediaFields());
        
        for (MediaField mf : mfs) {
            
            // only sortable fields
            if (mf.isSortable())
                sortableFields.add(mf);
            
        }
        
        return sortableFields;
        
    }
    
    
	public static String getServerAddressFromList(List<MediaCollection> mcs, String identity) {
		List<MediaCollection> mediaCollection = getSelectedCollections(mcs, identity);
		
		// Only the first collection matched by identity is used; with no match the result is the
		// empty string rather than null.
		if(!mediaCollection.isEmpty())
			return mediaCollection.get(0).getServerAddress();
		
		return "";
		
	}

	/**
	 * This method accepts a MediaCollection object and convert that to SharedMediaCollection and return that one.
	 * @param mc
	 * @return
	 * @throws IOException
	 * @throws IllegalAccessException
	 * @throws InvocationTargetException
	 */
	public static SharedMediaCollection constructSharedMediaCollection(MediaCollection mc) throws IOException, IllegalAccessException, InvocationTargetException {
		// A null input gives null, which constructSharedMediaCollections drops.
		SharedMediaCollection smc = null;
		if(mc != null){
			smc = new SharedMediaCollection();
			// Same-named properties are copied first; the extended properties and the three field
			// lists are then replaced below when present, so this call must stay ahead of them.
			BeanUtils.copyProperties(smc, mc);
			
	        if (mc.getExtendedCollectionProperties() != null) {
	            ExtendedCollectionProperties props = mc.getExtendedCollectionProperties();
	            	            
	            SharedExtendedCollectionProperties secp = new SharedExtendedCollectionProperties();
	            
	            // Properties are copied onto the new object. The collection id, group 0 and the
	            // mapped theme are then set on it.
	            BeanUtils.copyProperties(secp, props);
	            // The shared properties take the collection's id and group 0 whatever was copied
	            // from props.
	            secp.setCollectionId(mc.getId());
	            secp.setDefaultGroupId(0);
	            
	            // A blank theme leaves whatever copyProperties brought over. Matching ignores case
	            // and other names pass through unchanged, so "Blue" becomes "deepsea" while "dark"
	            // stays "dark".
	            if(StringUtils.isNotBlank(props.getTheme())){
	            	String srcTheme = props.getTheme();
	            	//mapping standard collection themes map to the shared collection of themes 
	            	if(StringUtils.equalsIgnoreCase(srcTheme, "default")){
	            		srcTheme = "earth";
	            	}else if(StringUtils.equalsIgnoreCase(srcTheme, "white")){
	            		srcTheme = "modern";
	            	}else if(StringUtils.equalsIgnoreCase(srcTheme, "blue")){
	            		srcTheme = "deepsea";
	            	}
	            	secp.setTheme(srcTheme);
	            }
	            smc.setExtendedCollectionProperties(secp);
	        }
	        
	        if(mc.getPreviewMediaFields() != null){
	        	// Each preview field is copied into a new SharedMediaField; the
	        	// summary-description and W4 lists follow the same pattern, and a null source list
	        	// is left as copyProperties set it.
	        	List<SharedMediaField> mfs = new ArrayList<SharedMediaField>();
	        	for (MediaField mf : mc.getPreviewMediaFields()) {
	        		SharedMediaField smf = new SharedMediaField();
	        		BeanUtils.copyProperties(smf, mf);
	        		mfs.add(smf);
	        	}
	        	smc.setPreviewMediaFields((List) mfs);
	        }
	        
	        if(mc.getSummaryDescriptionMediaFields() != null){
	        	List<SharedMediaField> mfs = new ArrayList<SharedMediaField>();
	        	for (MediaField mf : mc.getSummaryDescriptionMediaFields()) {
	        		SharedMediaField smf = new SharedMediaField();
	        		BeanUtils.copyProperties(smf, mf);
	        		mfs.add(smf);
	        	}
	        	smc.setSummaryDescriptionMediaFields((List) mfs);
	        }
	        
	        if(mc.getW4MediaFields() != null){
	        	List<SharedMediaField> mfs = new ArrayList<SharedMediaField>();
	        	for (MediaField mf : mc.getW4MediaFields()) {
	        		SharedMediaField smf = new SharedMediaField();
	        		BeanUtils.copyProperties(smf, mf);
	        		mfs.add(smf);
	        	}
	        	smc.setW4MediaFields((List) mfs);
	        }
		}
        return smc;
	}
	
	/**
	 * This method accepts a list of MediaCollection objects and convert all of them to SharedMediaCollection and return that one.
	 * @param mcs
	 * @return
	 * @throws IOException
	 * @throws IllegalAccessException
	 * @throws InvocationTargetException
	 */
	public static List<SharedMediaCollection> constructSharedMediaCollections(List<MediaCollection> mcs) throws IOException, IllegalAccessException, InvocationTargetException {
		List<SharedMediaCollection> smcs =  new ArrayList<SharedMediaCollection>();
		// Collections are converted in order and null results are skipped, so the output can be
		// shorter than mcs.
		for(MediaCollection mc : mcs){
			SharedMediaCollection smc = constructSharedMediaCollection(mc);
			if(smc != null) {
				smcs.add(smc);
			}
		}
        return smcs;
	}
	
	public static MediaCollection mapFrom(ChangeCollection cc) {
		MediaCollection mc = new MediaCollection();
		try {
			// A malformed URL stops the mapping.
			String institutionId = generateInstitutionId(cc.getId(),3);
			mc.setInstitutionId(institutionId);
		} catch (MalformedURLException e) {
			e.printStackTrace();
			// The checked MalformedURLException is rethrown unchecked, so callers need no throws
			// clause and no partly filled MediaCollection is returned.
			throw new IllegalArgumentException("Collection identifier is not a valid URL", e);
		}
		// The remaining values are fixed for every mapped collection: vcId "NA", the distribution
		// type, user collection flag 1, user id 1 and not virtual.
		mc.setVcId("NA");
		
		mc.setCollectionType(MediaCollection.CollectionType.distribution.toString());
		
		mc.setExtendedCollectionProperties(createExtendedCollectionProperties(cc));
		
		mc.setTotalMediaCount(cc.getTotalItems());
		
		mc.setUserCollection(1);
		mc.setUserId(1);
		mc.setVirtualCollection(false);
		
		return mc;
	}
	
	public static MediaCollection mapFrom(Object cc) {
		MediaCollection mc = new MediaCollection();
		// Only a IIIF Collection or a JSONObject supplies an id; for any other input id stays
		// null, String.valueOf turns it into "null", which is not a valid URL, so the call ends in
		// IllegalArgumentException.
		URI id = null;
		Integer total=0;
		if(cc instanceof Collection){
			id = ((Collection) cc).getIdentifier();
			total = ((Collection) cc).getTotal();
		}
		else if(cc instanceof JSONObject){
			id = getIiifID((JSONObject)cc);
			try {
				// For a JSON resource the total is the length of its "items" array, or 0 when
				// absent; on a JSONException the error is printed and total stays 0.
				total = ((JSONObject)cc).has("items")? ((JSONObject)cc).getJSONArray("items").length() : 0;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		try {
			String institutionId = generateInstitutionId(String.valueOf(id),3);
			mc.setInstitutionId(institutionId);
		} catch (MalformedURLException e) {
			e.printStackTrace();
			throw new IllegalArgumentException("Collection identifier is not a valid URL", e);
		}
		mc.setVcId("NA");
		
		mc.setCollectionType(MediaCollection.CollectionType.distribution.toString());
		
		mc.setExtendedCollectionProperties(createExtendedCollectionProperties(cc));

		// getTotal can yield null, and a zero total is not written, so in both cases the
		// MediaCollection keeps its own default count.
		if (total != null && total > 0) {
			mc.setTotalMediaCount(total);
		}
		
		mc.setUserCollection(1);
		mc.setUserId(1);
		mc.setVirtualCollection(false);
		
		return mc;
	}
	
	/**
	 * Accepts instituionId and List<MediaCollection> and return the max numeric collection id of that institution.
	 * @param mcs
	 * @param institutionId
	 * @return
	 */
	public static int getCollectionMaxIdByInstitution(List<MediaCollection> mcs, String institutionId) {
		int maxId=0;
		if( mcs != null && mcs.size() != 0){
			for(MediaCollection mc :mcs){
				try{
					// Institution ids compare exactly and case-sensitively; a non-numeric
					// collection id throws NumberFormatException, which is logged before the loop
					// goes on. For ids "3", "10" and "x" in the institution the result is 10 and
					// "x" is logged; with no numeric match the result is 0.
					if(StringUtils.equals(mc.getInstitutionId(), institutionId) && Integer.parseInt(mc.getCollectionId())> maxId)
						maxId = Integer.parseInt(mc.getCollectionId());
				}catch(NumberFormatException e){
					logger.error(e);
				}
			}
		}
		return maxId;
	}
	
	public static String generateInstitutionId(String collectionUri, int suffixLength) throws MalformedURLException{
		String institutionId = null; 
		int MAX_LENGTH = 12;
		// A URI without a known protocol, including the string "null", throws
		// MalformedURLException here before any other step.
		URL u = new URL(collectionUri);
		String domain = u.getHost();
		// s only supplies the last suffixLength characters of the id, after everything but ASCII
		// letters and digits is removed; when s is no longer than that, all of it is used.
		String s = CollectionTools.encrypt(domain);
		s = RegExUtils.removeAll(s, Pattern.compile("[^0-9A-Za-z]"));
		institutionId = domain;
		
		// use the registrable domain name without its public suffix
		if(InternetDomainName.from(domain).hasPublicSuffix( )) {
			institutionId = StringUtils.substringBeforeLast(InternetDomainName.from(domain).topPrivateDomain().toString(), "."+ InternetDomainName.from(domain).topPrivateDomain().publicSuffix());
		}

		
		String subdomain = "";
		// Continuing, the host does not start with "example", so the subdomain is the part before
		// ".example", here "images.library"; a subdomain of exactly "www" is dropped.
		if(!StringUtils.startsWithIgnoreCase( domain, institutionId)) {
			subdomain = StringUtils.substringBefore(domain, "."+institutionId);
		}
		if(StringUtils.equals(subdomain, "www")){
			subdomain = "";
		}
		
		// The base and each subdomain label are each cut to at most 12 characters.
		institutionId = StringUtils.substring(institutionId, 0, MAX_LENGTH);
		
		String[] sub = StringUtils.split(subdomain, '.');
		subdomain = "";
		// Labels are appended in reverse order, so "images.library" becomes "libraryimages"; with
		// suffixLength 3 the example yields EXAMPLELIBRARYIMAGES followed by the last three
		// characters of s, all upper-cased.
		for(int i=sub.length -1 ; i>=0; i--) {
			subdomain += StringUtils.substring(sub[i], 0, MAX_LENGTH);
		}
		
		institutionId += subdomain + StringUtils.substring(s,(s.length()>suffixLength ? s.length()-suffixLength:0));
		
		return institutionId.toUpperCase();
	}

	protected static ExtendedCollectionProperties createExtendedCollectionProperties(
			ChangeCollection cc) {
		// Both overloads build the same shared properties: URI from the collection id, not used as
		// default, group 0.
		SharedExtendedCollectionProperties ecp = new SharedExtendedCollectionProperties();
		ecp.setUri(cc.getId());
		
		ecp.setUseAsDefault(false);
		ecp.setDefaultGroupId(0);
		
		return ecp;
	}

	
	protected static ExtendedCollectionProperties createExtendedCollectionProperties(
			Object cc) {
		SharedExtendedCollectionProperties ecp = new SharedExtendedCollectionProperties();
		URI id = null;
		// Only a IIIF Collection or a JSONObject yields an id here, read the same way as in
		// mapFrom(Object).
		if(cc instanceof Collection){
			id = ((Collection) cc).getIdentifier();
		}
		else if(cc instanceof JSONObject){
			id = getIiifID((JSONObject)cc);
		}
		ecp.setUri(id.toString());
		
		ecp.setUseAsDefault(false);
		ecp.setDefaultGroupId(0);
		
		return ecp;
	}

	public static URI getIiifID(JSONObject resource){
		if(resource != null){
			// "id" is tried before "@id"; if "id" is present but cannot be read or parsed as a
			// URI, the error is printed and "@id" is tried next.
			if(resource.has("id")) {
				try {
					return new URI(resource.getString("id"));
				} catch (JSONException | URISyntaxException e) {
					e.printStackTrace();
				}
			}
			if(resource.has("@id")) {
				try {
					return new URI(resource.getString("@id"));
				} catch (JSONException | URISyntaxException e) {
					e.printStackTrace();
				}
			}
		}
		// Null comes back for a null resource or when neither key gives a valid URI.
		return null;
	}
	
}
