/*
 * Static helpers that filter MediaCollection lists and convert collections between
 * representations, with a class logger as the only shared state. Selection matches comma-separated
 * identifiers against collection ids or abbreviated names, and getServerAddressFromList builds on
 * that selection. Shared copies are built by BeanUtils property copying, then the nested
 * properties and field lists are rebuilt as Shared types. The two mapFrom overloads turn IIIF
 * collection objects into MediaCollection records, using generateInstitutionId on the collection
 * URI and createExtendedCollectionProperties for the URI.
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

public class MediaCollectionUtils 
{
	private static Log logger = LogFactory.getLog(MediaCollectionUtils.class);
	
	/**
	 * Removes from insightCollections each TrinityCollectionInfo whose institution and collection
	 * pair is not among mediaCollections. A null mediaCollections leaves the vector untouched;
	 * every vector element must be a TrinityCollectionInfo or the cast fails.
	 */
	public static void removeNonExistingInsightCollections(List<MediaCollection> mediaCollections, Vector insightCollections)
	{
		if(mediaCollections != null)
		{
			List<String> mediaCollectionIds = new ArrayList<String>();
			for (int m = 0; m < mediaCollections.size(); m++) 
			{
				// Keys join institution and collection with "~", so institution "ABC" and
				// collection "5" give "ABC~5"; the vector keys below are built the same way.
				mediaCollectionIds.add(mediaCollections.get(m).getInstitutionId() + "~" + mediaCollections.get(m).getCollectionId());
			}
			for (int m = 0; m < insightCollections.size(); m++) 
			{
				String insightCollectionId = ((TrinityCollectionInfo)insightCollections.get(m)).getInstitutionID() + "~" + ((TrinityCollectionInfo)insightCollections.get(m)).getCollectionID();
			    if(!ParsingUtils.containsAny(mediaCollectionIds, insightCollectionId))
			    {
			    	insightCollections.remove(m);
			    	// Removing shifts later elements down one index, so stepping back keeps the
			    	// next element from being skipped.
			    	m--;
			    }
			}
		}
	}

	/**
	 * Returns an empty list when either argument is null; results follow the order of mcs, and a
	 * collection matched by two identifiers is added twice.
	 */
	public static List<MediaCollection> getSelectedCollections(List<MediaCollection> mcs, String identities) 
	{
		List<MediaCollection> toReturn = new ArrayList<MediaCollection>();

		if (mcs != null && identities != null) 
		{
			String[] ids = ParsingUtils.splitIgnoreCaseTrim(identities, ",");
			for (MediaCollection mc : mcs) 
			{
				for (int i = 0; i < ids.length; i++) 
				{
					// Matching is case-insensitive on either the id or the abbreviated name.
					if (StringUtils.equalsIgnoreCase(ids[i], mc.getId()) || StringUtils.equalsIgnoreCase(ids[i], mc.getAbbreviatedName()))
					{
						toReturn.add(mc);
					}
				}
			}
		}
		return toReturn;
	}
	
	/**
	 * Collects every field of every collection, then keeps the sortable ones; duplicates across
	 * collections are kept, and a null mcs throws.
	 */
	public static List<MediaField> getSortableFields(List<MediaCollection> mcs) 
	{
		List<MediaField> sortableFields = new ArrayList<MediaField>();
		List<MediaField> mfs = new ArrayList<MediaField>();
		
		for (MediaCollection mc : mcs) 
		{
			mfs.addAll(mc.getMediaFields());
		}
		
		for (MediaField mf : mfs) {
			if(mf.isSortable())
			{
				sortableFields.add(mf);
			}
		}		
		return sortableFields;
	}		

	/**
	* Gets the server address from a list of MediaCollection objects according to the identity supplied. 
	*
	* @param mcs		the list of media collections to parse.
	* @param identity		the string collection identifier of the collection we want to find.
	* @return		the server address of the specified collection.
	*/
	public static String getServerAddressFromList(List<MediaCollection> mcs, String identity) 
	{
		// The identity may name several collections, since it is split on commas; the first match
		// in mcs order supplies the address, and "" means no match.
		List<MediaCollection> mediaCollection = getSelectedCollections(mcs, identity);
		if (!mediaCollection.isEmpty()) {
			return mediaCollection.get(0).getServerAddress();
		}
		return "";
	}
	
	/**
	 * Returns null for a null mc, so callers must check the result.
	 */
	public static SharedMediaCollection constructSharedMediaCollection(MediaCollection mc) throws IOException, IllegalAccessException, InvocationTargetException
	{
		SharedMediaCollection smc = null;
		if(mc != null)
		{
			smc = new SharedMediaCollection();
			// Copies same-named readable properties from mc onto smc; the blocks below then set
			// the extended properties and the field lists again with Shared copies.
			BeanUtils.copyProperties(smc, mc);  
			if(mc.getExtendedCollectionProperties() != null)
			{
				ExtendedCollectionProperties props = mc.getExtendedCollectionProperties();
				SharedExtendedCollectionProperties secp = new SharedExtendedCollectionProperties();
				// Properties are copied onto the new object. The collection id, group 0 and a
				// non-blank theme are then set on it.
				BeanUtils.copyProperties(secp, props);
				secp.setCollectionId(mc.getId());
				secp.setDefaultGroupId(0);
				// A blank theme leaves whatever value copyProperties already set on secp.
				if(StringUtils.isNotBlank(props.getTheme()))
				{
					secp.setTheme(props.getTheme());
				}
				smc.setExtendedCollectionProperties(secp);
			}
			if(mc.getPreviewMediaFields() != null)
			{
				List<SharedMediaField> mfs = new ArrayList<SharedMediaField>();
				for (MediaField mf : mc.getPreviewMediaFields()) 
				{
					SharedMediaField smf = new SharedMediaField();
					BeanUtils.copyProperties(smf, mf);
					mfs.add(smf);
				}
				// The raw cast lets the list of SharedMediaField reach the setter whatever its
				// declared element type.
				smc.setPreviewMediaFields((List) mfs);
			}
			if(mc.getSummaryDescriptionMediaFields() != null)
			{
				List<SharedMediaField> mfs = new ArrayList<SharedMediaField>();
				for (MediaField mf : mc.getSummaryDescriptionMediaFields()) 
				{
					SharedMediaField smf = new SharedMediaField();
					BeanUtils.copyProperties(smf, mf);
					mfs.add(smf);
				}
				smc.setSummaryDescriptionMediaFields((List) mfs);
			}
			if(mc.getW4MediaFields() != null)
			{
				List<SharedMediaField> mfs = new ArrayList<SharedMediaField>();
				for (MediaField mf : mc.getW4MediaFields()) 
				{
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
	 * Null entries in mcs give null and are dropped; any copy exception aborts the whole list, and
	 * a null mcs throws.
	 */
	public static List<SharedMediaCollection> constructSharedMediaCollections(List<MediaCollection> mcs) throws IOException, IllegalAccessException, InvocationTargetException 
	{
        List<SharedMediaCollection> smcs = new ArrayList<SharedMediaCollection>();
		for (MediaCollection mc : mcs) 
		{
		    SharedMediaCollection smc = constructSharedMediaCollection(mc);
		    if(smc != null)
		    {
		    	smcs.add(smc);
		    }
		}
		return smcs;
	}	
	
	/**
	 * Fields the change does not carry get fixed values: vcId "NA", distribution type, user
	 * collection 1, user id 1, not virtual.
	 */
	public static MediaCollection mapFrom(ChangeCollection cc)
	{
		MediaCollection mc = new MediaCollection();
		try
		{
			// The id is built from the last 3 characters of the encrypted host. A malformed URI
			// stops the mapping.
			String institutionId = MediaCollectionUtils.generateInstitutionId(cc.getId(), 3);
			mc.setInstitutionId(institutionId);
		}
		catch(MalformedURLException mue)
		{
			mue.printStackTrace();
			throw new IllegalArgumentException("Collection identifier is not a valid URL", mue);
		}
		
		mc.setVcId("NA");
		mc.setCollectionType(MediaCollection.CollectionType.distribution.toString());
		mc.setExtendedCollectionProperties(MediaCollectionUtils.createExtendedCollectionProperties(cc));
		// The total item count is copied as is, unlike the Collection overload below, which checks
		// for null.
		mc.setTotalMediaCount(cc.getTotalItems());
		mc.setUserCollection(1);
		mc.setUserId(1);
		mc.setVirtualCollection(false);
				
		return mc;
	}

	/**
	 * A null identifier becomes "null" through String.valueOf, which fails URL parsing and ends as
	 * an IllegalArgumentException.
	 */
	public static MediaCollection mapFrom(Collection cc)
	{
		MediaCollection mc = new MediaCollection();
		try
		{
			String institutionId = MediaCollectionUtils.generateInstitutionId(String.valueOf(cc.getIdentifier()), 3);
			mc.setInstitutionId(institutionId);
		}
		catch(MalformedURLException mue)
		{
			mue.printStackTrace();
			throw new IllegalArgumentException("Collection identifier is not a valid URL", mue);
		}
		
		mc.setVcId("NA");
		mc.setCollectionType(MediaCollection.CollectionType.distribution.toString());
		mc.setExtendedCollectionProperties(MediaCollectionUtils.createExtendedCollectionProperties(cc));
		// Without a total, the count keeps its MediaCollection default.
		if (cc.getTotal() != null) {
			mc.setTotalMediaCount(cc.getTotal());
		}
		mc.setUserCollection(1);
		mc.setUserId(1);
		mc.setVirtualCollection(false);
				
		return mc;
	}
	
	/**
	 * Returns the largest numeric collection id among collections with exactly this institution
	 * id, or 0 when there is none. Ids "3", "12" and "x" give 12, with "x" logged and skipped; ids
	 * that are all negative also give 0.
	 */
	public static int getCollectionMaxIdByInstitution (List<MediaCollection> mcs, String institutionId)
	{
		int maxId = 0;
		
		if (mcs != null && mcs.size() != 0) 
		{
			for (MediaCollection mc : mcs) 
			{				
				try
				{
					if(StringUtils.equals(mc.getInstitutionId(), institutionId))
					{
						if (Integer.parseInt(mc.getCollectionId()) > maxId) 
						{
							maxId = Integer.parseInt(mc.getCollectionId());
						}
					}					
				}
				catch(NumberFormatException nfe)
				{
					logger.error(nfe);
				}
			}
		}

		return maxId;
	}
	
	/**
	 * Generates an institution id from the host of the collection URI.
	 * @param collectionUri		the URI of the collection.
	 * @param suffixLength		the number of characters taken from the end of the encrypted host.
	 * @return		the upper-cased institution id.
	 * @throws MalformedURLException 
	 */
	public static String generateInstitutionId(String collectionUri,int suffixLength) throws MalformedURLException
	{
		String institutionId = null;
		final int MAX_LENGTH = 12;
		// Only the host of the URI is used; a string that is not a URL throws
		// MalformedURLException.
		URL u = new URL(collectionUri);

        String domain = u.getHost();
        
        String s = CollectionTools.encrypt(domain);
        // Strips everything but letters and digits, so the suffix taken from s holds only those.
        s = RegExUtils.removeAll(s, Pattern.compile("[^0-9A-Za-z]"));
        
        
        //Initialize to institution to begin processing
        institutionId = domain;
        
        //If the public suffix is already in the domain
        if(InternetDomainName.from(domain).hasPublicSuffix())
        {
            institutionId =  StringUtils.substringBeforeLast(InternetDomainName.from(domain).topPrivateDomain().toString(), "." + InternetDomainName.from(domain).topPrivateDomain().publicSuffix());
        }
 
        String subdomain = "";
        // A host that starts with the institution part has no subdomain; otherwise the labels
        // before it are taken, for example "data".
        if(!StringUtils.startsWithIgnoreCase(domain, institutionId))
        {
            subdomain = StringUtils.substringBefore(domain, "." + institutionId);
        }
            
        if(StringUtils.equals(subdomain, "www"))
        {
            subdomain = StringUtils.EMPTY;
        }
        // The institution part is cut to at most 12 characters.
        institutionId = StringUtils.substring(institutionId, 0, MAX_LENGTH);
        final String[] sub = StringUtils.split(subdomain, '.');
        
        
        subdomain = StringUtils.EMPTY;
        // Subdomain labels are appended in reverse order, each cut to 12 characters, so "a.b"
        // contributes "ba".
        for (int i = sub.length - 1; i >= 0; i--) 
        {
            subdomain = subdomain + StringUtils.substring(sub[i], 0, MAX_LENGTH); 
        }
        // Appends the last suffixLength characters of s, or all of s when it is not longer;
        // "data.example.org" thus gives "EXAMPLEDATA" plus up to three such characters.
        institutionId = institutionId + subdomain + StringUtils.substring(s, (s.length() > suffixLength) ? s.length()-suffixLength : 0);
  
        return institutionId.toUpperCase();
	}
	
	/**
	* Creates extended collection properties holding the URI of the passed collection.
	* 
	* @param cc		the Collection Change to copy the URI from.
	* @return		A new extended collection properties with the collection URI.
	*/	
	protected static ExtendedCollectionProperties createExtendedCollectionProperties(ChangeCollection cc)
    {
        // Sets only the URI, a false default flag and group 0, returning the shared subtype
        // through the base type.
        SharedExtendedCollectionProperties ecp = new SharedExtendedCollectionProperties();
        ecp.setUri(cc.getId());
        ecp.setUseAsDefault(false);
        ecp.setDefaultGroupId(0);
        return ecp;
    } 
	
	/**
	* Creates extended collection properties holding the URI of the passed collection.
	* 
	* @param cc		the Collection to copy the URI from.
	* @return		A new extended collection properties with the collection URI.
	*/	
	protected static ExtendedCollectionProperties createExtendedCollectionProperties(Collection cc)
    {
        SharedExtendedCollectionProperties ecp = new SharedExtendedCollectionProperties();
        // The identifier must be non-null here, as toString is called on it directly.
        ecp.setUri(cc.getIdentifier().toString());
        ecp.setUseAsDefault(false);
        ecp.setDefaultGroupId(0);
        return ecp;
    } 
}
