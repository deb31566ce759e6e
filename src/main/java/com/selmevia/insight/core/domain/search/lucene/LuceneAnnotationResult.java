/*
 * Represents one annotation search hit. It holds the annotation's geometry in fields and reads its
 * text, coordinates, centroid, media id and access data from the inherited attributes map.
 * setValues copies the geometry from an Annotation but only fills attribute keys that are still
 * missing, so values already loaded into the map win. The getters accept attribute values stored
 * either as a single String or as a List. isPermitted checks the restriction and owner attributes
 * against the current Shiro subject.
 */
package com.selmevia.insight.core.domain.search.lucene;

import com.selmevia.insight.core.domain.Annotation;
import com.selmevia.insight.core.domain.search.AnnotationResult;
import com.selmevia.insight.core.lucene.LuceneDocumentFactory;
import com.selmevia.publisher.common.domain.PublisherAnnotation;
import com.selmevia.security.permission.PermissionManager;
import com.selmevia.security.util.SubjectUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.session.Session;
import org.apache.shiro.subject.Subject;

public class LuceneAnnotationResult extends LuceneResult implements AnnotationResult {

	protected int xPos;
	
	protected int yPos;
	
	protected int fWidth;
	
	protected int fHeight;
	
	protected int imgWidth;
	
	protected int imgHeight;
	
	protected String imgCoordinates;
	
	protected String source;

	public LuceneAnnotationResult(int docId) {
		super(docId);
	}

	public LuceneAnnotationResult() {
		this(0);
	}

	/**
	 * Geometry fields and source are overwritten on every call, and non-null image coordinates
	 * always replace the stored ones. The id, annotation text and media id are added only when
	 * their keys are absent.
	 */
	public void setValues(Annotation annotation) {
		this.xPos = annotation.getxPos();
		this.yPos = annotation.getyPos();
		this.fWidth = annotation.getfWidth();
		this.fHeight = annotation.getfHeight();
		this.imgWidth = annotation.getImgWidth();
		this.imgHeight = annotation.getImgHeight();
		this.source = annotation.getSource();
		if (annotation.getImageCoordinates() != null) {
			attributes.put(PublisherAnnotation.IMG_COORD, annotation.getImageCoordinates());
		}

		if (!attributes.containsKey(LuceneDocumentFactory.LuceneAttribute.id.toString())) {
			attributes.put(LuceneDocumentFactory.LuceneAttribute.id.toString(), annotation.getId());
		}
		if (!attributes.containsKey(PublisherAnnotation.ANNOTATION_SEARCH_FIELD)) {
			attributes.put(PublisherAnnotation.ANNOTATION_SEARCH_FIELD, annotation.getAnnotation());
		}

		if (!attributes.containsKey(LuceneDocumentFactory.LuceneAttribute.mediaId.getAttributeName())) {
			attributes.put(LuceneDocumentFactory.LuceneAttribute.mediaId.getAttributeName(), annotation.getMediaId());
		}
	}

	/**
	 * Returns true when the media has no restriction list or when there is no subject. Otherwise
	 * access is granted to a super admin, a listed principal, the collection owner, or a subject
	 * whose credentials id is listed. Unauthenticated subjects get one more chance through the
	 * IP-range credential stored in their session.
	 */
	public boolean isPermitted() {
		//check permissions to this media object
		String collectionOwner = "";
		if (attributes.containsKey("_luna_collection_owner")) {
			collectionOwner = (String) attributes.get("_luna_collection_owner");
		}

		List<String> permittedUsers = new ArrayList<String>();
		// The restriction may be stored as one String or as a List. Any other value, or no value,
		// leaves the list empty, and an empty list means the item is unrestricted.
		Object rObj = attributes.get("_luna_media_restricted_to");
		if (rObj instanceof String) {
			permittedUsers.add((String) rObj);
		} else if (rObj instanceof List) {
			permittedUsers.addAll((List) rObj);
		}

		try {
			Subject subject = SecurityUtils.getSubject();
			// This is fetched before the null check on the subject, so a failure here falls into
			// the catch below.
			int credentialsId = SubjectUtils.getCredentialsId(subject);


			if ((subject != null) && (permittedUsers.size() > 0)) {
				String thisUser = ((subject.getPrincipal() == null) ? "" : subject.getPrincipal().toString());
				if ((subject.hasRole(PermissionManager.getRoleSuperAdmin())) ||
						(permittedUsers.contains(thisUser)) ||
						(StringUtils.isNotEmpty(collectionOwner) && collectionOwner.equals(thisUser)) ||
						(permittedUsers.contains(String.valueOf(credentialsId)))) {
					return true;
				} else if (subject.isAuthenticated()) {
					return false;
				} else { //check the ipRange based session attribute for these permissions
					Session session = subject.getSession();
					Object credId = session.getAttribute("IPRANGE_DEFAULT_CREDENTIAL_ID");
					if ((credId != null) && (permittedUsers != null) && (permittedUsers.contains(String.valueOf(credId)))) {
						return true;
					}
					return false;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			// On any failure, restricted items are denied and unrestricted ones are still allowed.
			return permittedUsers.isEmpty();
		}

		return true;
	}

	@Override
	public String getDisplayName() {
		return getAnnotation();
	}

	/**
	 * A List value is rendered with List.toString, so ["a","b"] comes back as "[a, b]". An absent
	 * value gives null.
	 */
	@Override
	public String getAnnotation() {
		Object annoObj = attributes.get(PublisherAnnotation.ANNOTATION_SEARCH_FIELD);
		if (annoObj instanceof String) {
			return (String) annoObj;
		} else {
			List annoList = (List) annoObj;
			return (annoList == null) ? null : annoList.toString();
		}
	}

	/**
	 * Terms are lowercased, and list duplicates that differ only in case are collapsed. For
	 * example, ["Cat","cat","Dog"] becomes ["cat","dog"].
	 */
	public List<String> getSearchableTerms() {
		Object annoObj = attributes.get(PublisherAnnotation.ANNOTATION_SEARCH_FIELD);
		List<String> searchList = new ArrayList<String>();
		if (annoObj instanceof String) {
			searchList.add(((String) annoObj).toLowerCase()); //make it lower case
		} else {
			List<String> terms = (List) annoObj;
			for (String t : terms) {
				if (!searchList.contains(t.toLowerCase()))
					searchList.add(t.toLowerCase());
			}
		}
		return searchList;
	}

	/**
	 * A String such as "[10,20,30]" loses its outer brackets and is split on commas into
	 * ["10","20","30"]. StringUtils.split drops empty tokens, and Arrays.asList returns a
	 * fixed-size list. A missing key or a value of another type yields null.
	 */
	public List<String> getImgCoordinates() {
		if (!attributes.containsKey(PublisherAnnotation.IMG_COORD)) {
			return null;
		}
		Object imgCoordsObj = attributes.get(PublisherAnnotation.IMG_COORD);
		if (imgCoordsObj instanceof String) {
			String imgCoords = (String) imgCoordsObj;
			imgCoords = StringUtils.removeStart(imgCoords, "[");
			imgCoords = StringUtils.removeEnd(imgCoords, "]");
			String[] imgCoordsArry = StringUtils.split(imgCoords, ",");
			return Arrays.asList(imgCoordsArry);
		} else if (imgCoordsObj instanceof List) {
			return (List<String>) imgCoordsObj;
		} else {
			return null;
		}
	}

	/**
	 * Returns an empty string, not null, when no centroid is stored.
	 */
	@Override
	public String getCentroid() {
		Object centObj = null;
		if (attributes.containsKey(PublisherAnnotation.CENTROID)) {
			centObj = attributes.get(PublisherAnnotation.CENTROID);
		}

		if (centObj != null) {
			return centObj.toString();
		} else {
			return "";
		}
	}

	@Override
	public String getMediaId() {

		if (!attributes.containsKey(LuceneDocumentFactory.LuceneAttribute.mediaId.getAttributeName())) {
			return null;
		}
		return (String)attributes.get(LuceneDocumentFactory.LuceneAttribute.mediaId.getAttributeName());
	}

	@Override
	public int getxPos() {
		return xPos;
	}

	@Override
	public int getyPos() {
		return yPos;
	}

	@Override
	public int getfWidth() {
		return fWidth;
	}

	@Override
	public int getfHeight() {
		return fHeight;
	}

	@Override
	public int getImgWidth() {
		return imgWidth;
	}

	@Override
	public int getImgHeight() {
		return imgHeight;
	}

	public String getSource() {
		return source;
	}

	@Override
	public String toString() {
		return "AnnoResult[" + getIdentity() + "]: " + getAnnotation();
	}

	/**
	 * Requires identity, id and annotation all to be non-null on this object and each to match the
	 * other result's value.
	 */
	@Override
	public boolean equals(Object obj) {
		if ((obj instanceof LuceneAnnotationResult) &&
				(getIdentity() != null) && (StringUtils.equals((String) getIdentity(), (String) (((LuceneAnnotationResult) obj).getIdentity()))) &&
				(getId() != null) && (StringUtils.equals((String) getId(), (String) (((LuceneAnnotationResult) obj).getId()))) &&
				(getAnnotation() != null) && (StringUtils.equals(getAnnotation(), (((LuceneAnnotationResult) obj).getAnnotation())))) {
			return true;
		} else {
			return false;
		}
	}


}
