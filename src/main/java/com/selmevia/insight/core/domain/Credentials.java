/*
 * Holds one access profile: authorized collections, per-collection viewing and export resolution
 * limits, per-collection annotation flags, and switches for export, upload, public content and
 * full restriction. The resolution lists are read and written only together with
 * authorizedCollectionIds, through the ParsingUtils linked-array helpers. The list setters replace
 * contents in place instead of swapping references, and the copy constructor relies on this to
 * give each copy its own lists.
 */
package com.selmevia.insight.core.domain;

import com.selmevia.insight.core.utils.ParsingUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

public class Credentials implements Serializable {

	private int id;
	
	/**
	 * Raw list passed as the key list in every ParsingUtils call made by this class.
	 */
	private ArrayList authorizedCollectionIds = new ArrayList();
	private ArrayList maxResolutions = new ArrayList();
	private ArrayList maxExportResolutions = new ArrayList();
	
	private boolean exportAllowed;
	
	/**
	 * setAnnotationEnabled stores its elements as Boolean, whatever type the caller passes.
	 */
	private ArrayList annotationEnabled = new ArrayList();

	
	private String name;
	private String description;
	
	private boolean useAsDefault;
	
	// User uploaded content may be public
	private boolean publicContentAllowed;
	
	private boolean uploadAllowed;
	private String supportedUploadFormats;

	private boolean fullyRestricted;
	
    private static final long serialVersionUID = 7L;

	
	public Credentials() {
	}
	
	/**
	 * Copies the four lists element by element through the setters, plus the export, name,
	 * description, default, upload and restriction values; id, publicContentAllowed and
	 * supportedUploadFormats keep their defaults (0, false, null).
	 */
	public Credentials(Credentials c) {
		this();
		setAuthorizedCollectionIds(c.getAuthorizedCollectionIds());
		setMaxResolutions(c.getMaxResolutions());
		setMaxExportResolutions(c.getMaxExportResolutions());
		setAnnotationEnabled(c.getAnnotationEnabled());
		
		exportAllowed = c.isExportAllowed();
		name = c.getName();
		description = c.getDescription();
		useAsDefault = c.isUseAsDefault();
		uploadAllowed = c.isUploadAllowed();
		fullyRestricted = c.isFullyRestricted();
	}
	
	public void updateMaxResolution(String collectionId, int maxResolution) {
		ParsingUtils.setValueOnLinkedArrays(authorizedCollectionIds, maxResolutions, collectionId, maxResolution);
	}
	
	public void updateMaxExportResolution(String collectionId, int maxExportResolution) {
		ParsingUtils.setValueOnLinkedArrays(authorizedCollectionIds, maxExportResolutions, collectionId, maxExportResolution);
	}
	
	/**
	 * Sets only the viewing limit, so retrieveMaxExportResolution for the same collection can
	 * still return -1.
	 */
	public void addCollection(String collectionId, int maxResolution) {
		updateMaxResolution(collectionId, maxResolution);
	}
	
	/**
	 * Any result that is not a Number, null included, yields -1; a stored Long or Double is
	 * truncated by intValue, e.g. 1024.7 gives 1024.
	 */
	public int retrieveMaxResolution(String collectionId) {
		Object returnValue = ParsingUtils.getValueFromLinkedArrays(authorizedCollectionIds, maxResolutions, collectionId);
		if (returnValue instanceof Number) {
			return ((Number) returnValue).intValue();
		}
		return -1;
	}
	
	/**
	 * Same -1 rule as retrieveMaxResolution, applied to the export list.
	 */
	public int retrieveMaxExportResolution(String collectionId) {
		Object returnValue = ParsingUtils.getValueFromLinkedArrays(authorizedCollectionIds, maxExportResolutions, collectionId);
		if (returnValue instanceof Number) {
			return ((Number) returnValue).intValue();
		}
		return -1;
	}


	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public boolean isExportAllowed() {
		return exportAllowed;
	}

	public void setExportAllowed(boolean exportAllowed) {
		this.exportAllowed = exportAllowed;
	}

	/**
	 * Returns the live list, not a copy, so edits by the caller change this object.
	 */
	public ArrayList getMaxResolutions() {
		return maxResolutions;
	}

	/**
	 * Clears first, then copies, and the other list setters follow the same pattern; null leaves
	 * the list empty, and passing this object's own list also leaves it empty because the clear
	 * runs before the copy.
	 */
	public void setMaxResolutions(ArrayList maxResolutions) {		
		this.maxResolutions.clear();
		if (maxResolutions != null) {
			Iterator i = maxResolutions.iterator();
			while (i.hasNext()) {
				Object mr = i.next();
				this.maxResolutions.add(mr);
			}
		}
	}


	public ArrayList getMaxExportResolutions() {
		return maxExportResolutions;
	}

	public void setMaxExportResolutions(ArrayList maxExportResolutions) {
		this.maxExportResolutions.clear();
		if (maxExportResolutions != null) {
			Iterator i = maxExportResolutions.iterator();
			while (i.hasNext()) {
				Object mr = i.next();
				this.maxExportResolutions.add(mr);
			}
		}
	}

	/**
	 * Whoever holds fully restricted credentials has to verify (reCAPTCHA) or sign in before
	 * seeing media.
	 */
	public boolean isFullyRestricted() {
		return fullyRestricted;
	}

	public void setFullyRestricted(boolean fullyRestricted) {
		this.fullyRestricted = fullyRestricted;
	}

	public ArrayList getAuthorizedCollectionIds() {
		return authorizedCollectionIds;
	}

	public void setAuthorizedCollectionIds(ArrayList authorizedCollectionIds) {
		this.authorizedCollectionIds.clear();
		if (authorizedCollectionIds != null) {
			Iterator i = authorizedCollectionIds.iterator();
			while (i.hasNext()) {
				Object ac = i.next();
				this.authorizedCollectionIds.add(ac);
			}
		}
	}

	public ArrayList getAnnotationEnabled() {
		return annotationEnabled;
	}

	/**
	 * Each element goes through toString and Boolean.parseBoolean: "true" in any case becomes
	 * TRUE, anything else such as "yes" or "1" becomes FALSE, and a null element throws
	 * NullPointerException.
	 */
	public void setAnnotationEnabled(ArrayList annotationEnabled) {
		this.annotationEnabled.clear();
		if (annotationEnabled != null) {
			Iterator i = annotationEnabled.iterator();
			while (i.hasNext()) {
				Object ae = i.next();
				this.annotationEnabled.add(Boolean.valueOf(Boolean.parseBoolean(ae.toString())));
			}
		}
	}

	/**
	 * Shows only id and the authorized collection ids.
	 */
	public String toString() {
		return "Credentials[" + id + "]:" + authorizedCollectionIds;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isUseAsDefault() {
		return useAsDefault;
	}

	public void setUseAsDefault(boolean useAsDefault) {
		this.useAsDefault = useAsDefault;
	}

	public boolean isPublicContentAllowed() {
		return publicContentAllowed;
	}

	public void setPublicContentAllowed(boolean publicContentAllowed) {
		this.publicContentAllowed = publicContentAllowed;
	}

	public boolean isUploadAllowed() {
		return uploadAllowed;
	}

	public void setUploadAllowed(boolean uploadAllowed) {
		this.uploadAllowed = uploadAllowed;
	}

	public String getSupportedUploadFormats() {
		return supportedUploadFormats;
	}

	public void setSupportedUploadFormats(String supportedUploadFormats) {
		this.supportedUploadFormats = supportedUploadFormats;
	}
}
