/*
 * Media record that keeps field values and a string id, and derives its collection id, media id
 * and object id from that id the first time each is read while unset. Field-value lists are
 * filtered by field flags (summary, preview, related item), and the first two are sorted by a
 * per-field sort value. Every image URL getter and getUrlSource call isPermitted first. When a
 * permitted-user list is set, isPermitted reads the current Shiro Subject and its session. If the
 * check denies access or throws, the getter returns the restricted-thumbnail path instead of the
 * stored value.
 */
package com.selmevia.insight.core.domain;

import com.talrabex.insight.server.Debug;
import com.selmevia.insight.core.utils.InsightCoreUtils;
import com.selmevia.security.permission.PermissionManager;
import com.selmevia.security.util.SubjectUtils;
import com.techempower.ReflectiveComparator;

import java.awt.Dimension;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.session.Session;
import org.apache.shiro.subject.Subject;

public class LunaMedia extends Media implements Serializable
{

	private static final long serialVersionUID = 6033195798874540147L;
	public static final int MAX_JPEG_RESOLUTION_SIZE = 4;

	/**
	 * A value of 0 or less counts as unset; getObjectId then derives it from id.
	 */
	protected int objectId;
	/**
	 * Composite id string that getUniqueCollectionId, getMediaId and getObjectId parse through
	 * InsightCoreUtils when their own values are unset.
	 */
	protected String id;
	protected String urlSource; // link or text value of source
	protected String urlRefMedia; // link for thumb render
	protected String institutionId;
	protected int maxLevel;
	protected int maxWidth;
	protected int maxHeight;
	protected Dimension refImageDim;
	
	/**
	 * Hides the uri field inherited from Media; getUri and setUri here read and write this field,
	 * so the base field stays untouched.
	 */
	protected String uri;
	protected MediaCollection collection;
	 /**
	  * Empty by default; a non-empty value equal to the current principal grants access in
	  * isPermitted.
	  */
	 protected String collectionOwner = "";
	/**
	 * Entries may be principal names or credential ids in string form; null or empty lets anyone
	 * see the URLs.
	 */
	protected List<String> permittedUsers;
	


	/*
	 * Debug output shared by instances of this class.
	 */
	public static void debugOut(String str) {
		debugOut(str, 2);
	}
	public static void debugOut(String str, int level) {
		Debug.debugOut("XMLConverter: " + str, level);
	}

	/**
	 * setFieldValues replaces a null list with an empty one, so add and the field filters can
	 * iterate without a null check.
	 */
	public LunaMedia( String uniqueCollectionId, int objectId, int mediaId, List<MediaFieldValue> fieldValues)
	{
		setUniqueCollectionId( uniqueCollectionId);
		setObjectId(objectId);
		setMediaId(mediaId);
		setFieldValues(fieldValues);
	}

	public LunaMedia() {
        // An empty collection id and zero ids count as unset, so the lazy getters derive them from
        // id once setId has been called.
        this("", 0, 0, null);

	}

	/**
	 * Fills the collection id from id the first time it is read while null or empty, and stores it
	 * so later reads skip the parsing. If id is also null, the null or empty value is returned
	 * unchanged.
	 */
	@Override
	public String getUniqueCollectionId()
	{
		String mcid = super.getUniqueCollectionId();
		if (StringUtils.isEmpty(mcid))
		{
			if (id != null)
			{
				setUniqueCollectionId(InsightCoreUtils.getUniqueCollectionIdFromLunaMediaId(id));
			}

		}
		return super.getUniqueCollectionId();
	}

	/**
	 * Any value below 1 counts as unset. With the default constructor mediaId is 0, so the first
	 * call after setId parses the media id out of id and stores it.
	 */
	@Override
	public int getMediaId()
	{
		if (super.getMediaId() < 1)
		{
			if (id != null)
			{
				setMediaId( InsightCoreUtils.getMediaIdFromLunaMediaId(id));
			}
		}

		return mediaId;

	}

	public int getObjectId()
	{
		if (objectId<1)
		{
			if (id != null)
			{
				setObjectId(InsightCoreUtils.getObjectIdFromLunaMediaId(id));
			}
		}
		return objectId;
	}


	/**
	 * Null values are dropped. This relies on the constructor or setFieldValues having made the
	 * list non-null.
	 */
	public void add( MediaFieldValue fieldValue)
	{
		if ( fieldValue != null)
		{
			fieldValues.add( fieldValue);
		}
	}

	public List<MediaFieldValue> getFieldValues()
	{
		return fieldValues;
	}

	public void setFieldValues( List<MediaFieldValue> fieldValues)
	{
		this.fieldValues = fieldValues;
		if ( this.fieldValues == null)
		{
			this.fieldValues = new ArrayList<MediaFieldValue>();
		}
	}

	/**
	 * When no title is set, scans every field value and keeps the last display-title field with a
	 * non-null value, because the loop does not stop at the first match. The title is then cached
	 * in the base field.
	 */
	@Override
	public String getDisplayTitle()
	{
		if ( super.getDisplayTitle()==null)
		{
			// if the field values has a display title field, then set that
			if ( CollectionUtils.isNotEmpty( fieldValues))
			{
				for ( MediaFieldValue mfv : fieldValues)
				{
					if ( mfv.getField().isDisplayTitleField()&&mfv.getValue()!=null)
					{
						super.setDisplayTitle( String.valueOf(mfv.getValue()));
					}
				}
			}
		}

		return super.getDisplayTitle();
	}

	/**
	 * Skips null entries and keeps summary-flagged fields. It orders them with a
	 * ReflectiveComparator on getSummaryDescriptionFieldSort and returns a new list on each call.
	 */
	@Override
	public List getSummaryFieldValues()
	{

		List<MediaFieldValue> mediaSummaryFieldValues = new ArrayList<MediaFieldValue>();
		for (  MediaFieldValue mfv : fieldValues)
		{
			if ( mfv != null && ( mfv.getField().isSummaryDescriptionField()))
			{
				mediaSummaryFieldValues.add( mfv);
			}
		}
		Collections.sort( mediaSummaryFieldValues, new ReflectiveComparator( "getSummaryDescriptionFieldSort", 2));
		return mediaSummaryFieldValues;
	}

	/**
	 * Same filtering as the summary list, but for preview fields, ordered through
	 * getPreviewFieldSort.
	 */
	@Override
	public List getPreviewFieldValues()
	{
		List<MediaFieldValue> previewFieldValues = new ArrayList<MediaFieldValue>();
		for (  MediaFieldValue mfv : fieldValues)
		{
			if ( mfv != null && ( mfv.getField().isPreviewField()))
			{
				previewFieldValues.add( mfv);
			}
		}
		Collections.sort( previewFieldValues, new ReflectiveComparator( "getPreviewFieldSort", 2));
		return previewFieldValues;
	}

	/**
	 * Related-item fields are returned in their stored order, unsorted.
	 */
	@SuppressWarnings("unchecked")
	public List getRelatedItemFieldValues()
	{
		List<MediaFieldValue> fvs= new ArrayList<MediaFieldValue>( );
		for (  MediaFieldValue mfv : fieldValues)
		{
			if ( mfv != null && (mfv.getField().isRelatedItemField() ) )
			{
				fvs.add(mfv);
			}
		}
		return fvs;
	}


	public void setObjectId( int objectId)
	{
		this.objectId = objectId;
	}

	/**
	 * Compares the collection id and object id fields directly rather than through the lazy
	 * getters, so ids not yet derived from id compare as their unset values.
	 */
	public boolean equals(Object o)
	{
		if (o!=null&&o instanceof LunaMedia)
		{
			LunaMedia m = (LunaMedia)o;
			if ( StringUtils.equals(this.uniqueCollectionId, m.uniqueCollectionId)&&this.objectId==m.objectId )
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * Returns the value of the first field whose id matches, or null when none matches. A matching
	 * field that holds a null value also yields null, so the two cases look the same.
	 */
	public Object findFieldValue( int fieldId)
	{
		for ( MediaFieldValue mfv : fieldValues)
		{
			if ( mfv.getField().getFieldId()==fieldId)
			{
				return mfv.getValue();
			}
		}
		return null;
	}

	public String getId()
	{
		return id;
	}

	public Object getIdentity(){
		return getId();
	}


	public void setId( String id)
	{
		this.id = id;
	}

	/**
	 * Checks permission and then delegates. The base getUrl calls the overridden getUrlSizeN
	 * methods below, which check again. For example, getUrl(3) runs isPermitted twice before it
	 * returns urlSize3.
	 */
	@Override
	public String getUrl(int size)
	{
        try {
            if (!isPermitted()) {
                return "/luna/images/luna-media-icons/restricted-thumbnail.gif";
            }
        } catch (Exception e) {
            return "/luna/images/luna-media-icons/restricted-thumbnail.gif";
        }
		return super.getUrl(size);
	}

	/**
	 * This getter and the ones through getUrlSize8 follow one pattern. Each returns the stored URL
	 * only when isPermitted returns true; otherwise, or when the check throws, it returns the
	 * fixed restricted-thumbnail path.
	 */
	@Override
	public String getUrlSize0()
	{
        try {
            if (!isPermitted()) {
                return "/luna/images/luna-media-icons/restricted-thumbnail.gif";
            }
        } catch (Exception e) {
            return "/luna/images/luna-media-icons/restricted-thumbnail.gif";
        }
		return super.getUrlSize0();
	}

	@Override
	public String getUrlSize1()
	{
        try {
            if (!isPermitted()) {
                return "/luna/images/luna-media-icons/restricted-thumbnail.gif";
            }
        } catch (Exception e) {
            return "/luna/images/luna-media-icons/restricted-thumbnail.gif";
        }
		return super.getUrlSize1();
	}

	@Override
	public String getUrlSize2()
	{
        try {
            if (!isPermitted()) {
                return "/luna/images/luna-media-icons/restricted-thumbnail.gif";
            }
        } catch (Exception e) {
            return "/luna/images/luna-media-icons/restricted-thumbnail.gif";
        }
		return super.getUrlSize2();
	}

	@Override
	public String getUrlSize3()
	{
        try {
            if (!isPermitted()) {
                return "/luna/images/luna-media-icons/restricted-thumbnail.gif";
            }
        } catch (Exception e) {
            return "/luna/images/luna-media-icons/restricted-thumbnail.gif";
        }
		return super.getUrlSize3();
	}

	@Override
	public String getUrlSize4()
	{
        try {
            if (!isPermitted()) {
                return "/luna/images/luna-media-icons/restricted-thumbnail.gif";
            }
        } catch (Exception e) {
            return "/luna/images/luna-media-icons/restricted-thumbnail.gif";
        }
		return super.getUrlSize4();
	}

	@Override
	public String getUrlSize5()
	{
        try {
            if (!isPermitted()) {
                return "/luna/images/luna-media-icons/restricted-thumbnail.gif";
            }
        } catch (Exception e) {
            return "/luna/images/luna-media-icons/restricted-thumbnail.gif";
        }
		return super.getUrlSize5();
	}

	@Override
	public String getUrlSize6()
	{
        try {
            if (!isPermitted()) {
                return "/luna/images/luna-media-icons/restricted-thumbnail.gif";
            }
        } catch (Exception e) {
            return "/luna/images/luna-media-icons/restricted-thumbnail.gif";
        }
		return super.getUrlSize6();
	}

	@Override
	public String getUrlSize7()
	{
        try {
            if (!isPermitted()) {
                return "/luna/images/luna-media-icons/restricted-thumbnail.gif";
            }
        } catch (Exception e) {
            return "/luna/images/luna-media-icons/restricted-thumbnail.gif";
        }
		return super.getUrlSize7();
	}

	@Override
	public String getUrlSize8()
	{
        try {
            if (!isPermitted()) {
                return "/luna/images/luna-media-icons/restricted-thumbnail.gif";
            }
        } catch (Exception e) {
            return "/luna/images/luna-media-icons/restricted-thumbnail.gif";
        }
		return super.getUrlSize8();
	}

	/**
	 * Gated like the image URLs, so a denied caller gets the thumbnail path even though urlSource
	 * may hold text rather than a link.
	 */
	public String getUrlSource()
	{
        try {
            if (!isPermitted()) {
                return "/luna/images/luna-media-icons/restricted-thumbnail.gif";
            }
        } catch (Exception e) {
            return "/luna/images/luna-media-icons/restricted-thumbnail.gif";
        }
		return urlSource;
	}

	public void setUrlSource(String urlSource)
	{
		this.urlSource = urlSource;
	}


	public String toString()
	{
		// Reads the displayTitle field directly, so a title that getDisplayTitle would derive from
		// field values does not appear until that getter has run.
		return "PublisherMedia["+id+"]:"+ StringUtils.defaultIfEmpty(displayTitle, "");
	}

	public MediaCollection getCollection()
	{
		return collection;
	}
	public void setCollection(MediaCollection collection)
	{
		this.collection = collection;
	}
	public int getMaxHeight()
	{
		return maxHeight;
	}
	public void setMaxHeight(int maxHeight)
	{
		this.maxHeight = maxHeight;
	}
	public int getMaxWidth()
	{
		return maxWidth;
	}
	public void setMaxWidth(int maxWidth)
	{
		this.maxWidth = maxWidth;
	}
	public int getMaxLevel()
	{
		return maxLevel;
	}
	public void setMaxLevel(int maxLevel)
	{
		this.maxLevel = maxLevel;
	}
	public String getInstitutionId()
	{
		return institutionId;
	}
	public void setInstitutionId(String institutionId)
	{
		this.institutionId = institutionId;
	}

	/**
	 * Uses the attached collection's id when present; otherwise InsightCoreUtils works it out from
	 * this object.
	 */
	public String getMediaCollectionId()
	{
		if (this.collection!=null)
		{
			return collection.getId();
		}

		return InsightCoreUtils.getCollectionIdFromLunaMedia( this);
	}

    @Override
    public void removeFieldValues() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void trimAttributes() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

	@Override
	public void setIiifManifestUrl(String manifestUrl)
	{
		// ignored for this media type
	}

	public String getUrlRefMedia() {
		return urlRefMedia;
	}

	public void setUrlRefMedia(String urlRefMedia) {
		this.urlRefMedia = urlRefMedia;
	}

	public String getCollectionOwner() {
		return collectionOwner;
	}

	public void setCollectionOwner(String collectionOwner) {
		this.collectionOwner = collectionOwner;
	}


	/**
	 * Check that the collection permits access to the image.
	 * It gets information about the current user through the Subject
	 * All we're asking for is a Yes/No decision, we don't care why it's rejected
	 *
	 * If no permitted users are set, access is allowed.
	 */
	public boolean isPermitted() throws Exception {
		// Starts denied. A non-empty list then needs one of: the super-admin role, the principal
		// name in the list, a principal equal to a non-empty collectionOwner, or the subject's
		// credentials id in the list. For an unauthenticated subject, a session credential id in
		// the list also grants access.
		boolean isPermitted = false;

		if (permittedUsers != null && permittedUsers != null && permittedUsers.size() > 0) {

			Subject subject = SecurityUtils.getSubject();
			int credentialsId = SubjectUtils.getCredentialsId(subject);
			if (subject != null) {
				// A missing principal becomes an empty string, which matches only an empty entry
				// in permittedUsers.
				String thisUser = subject.getPrincipal() == null ? "" : subject.getPrincipal().toString();
				if (subject.hasRole(PermissionManager.getRoleSuperAdmin()) || permittedUsers.contains(thisUser) || (StringUtils.isNotEmpty(collectionOwner) && collectionOwner.equals(thisUser)) || permittedUsers.contains(String.valueOf(credentialsId))) {
					isPermitted = true;
				}
				// The session attribute is compared in string form, so a stored Integer 42 matches
				// the list entry "42" even when every earlier test failed.
				if (!subject.isAuthenticated()) {
					Session s = subject.getSession();
					Object credId = s.getAttribute("IPRANGE_DEFAULT_CREDENTIAL_ID");
					if (credId != null) {
						if (permittedUsers != null && permittedUsers.contains(String.valueOf(credId))) {
							isPermitted = true;
						}
					}
				}
			}
		}// no permittedUsers means anyone
		else
		{
			isPermitted = true;
		}
		return isPermitted;
	}

	public List<String> getPermittedUsers() {
		return permittedUsers;
	}

	/**
	 * The list is kept by reference, so later changes by the caller affect subsequent permission
	 * checks.
	 */
	public void setPermittedUsers(List<String> permittedUsers) {
		this.permittedUsers = permittedUsers;
	}


	public String getUri() {
		return uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

	public Dimension getRefImageDim() {
		return refImageDim;
	}

	public void setRefImageDim(Dimension refImageDim) {
		this.refImageDim = refImageDim;
	}
}
