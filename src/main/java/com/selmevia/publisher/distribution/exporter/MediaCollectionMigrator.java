package com.selmevia.publisher.distribution.exporter;

import com.selmevia.insight.core.domain.MediaCollection;

/**
 * Contract for pulling media collections, templates and records out of a CMS. Each export method
 * returns a String result.
 */
public interface MediaCollectionMigrator {
	
	/**
	 * Try logging into a CMS system, return true if success, false if failed
	 */
	public abstract boolean login();
	
	/**
	 * Export a media collection with given parameters
	 * 
	 * @param mc
	 * @param targetDirectory
	 */
	public abstract String export(MediaCollection mc, String targetDirectory);

	/**
	 * Export a media template with given parameters
	 * 
	 * @param mediaTemplateId
	 */
	public abstract String exportTemplate(String mediaTemplateId);
	
	/**
	 * Export a media record with given parameters
	 * 
	 * @param mediaRecordId
	 */
	public abstract String exportMediaRecord(String mediaRecordId);
	
	/**
	 * Export to a target directory with given source URL
	 * 
	 * @param sourceUrl
	 * @param targetDirecoryString
	 */
	public abstract String export(String sourceUrl, String targetDirecoryString);
	
	/**
	 * Export media records via a zip file URL
	 * 
	 * @param sourceUrl
	 * @param targetDirecoryString
	 */
	public abstract String exportMediaRecordsZipFile(String sourceUrl, String targetDirecoryString);
	
	/**
	 * The login, collection, template and media record URLs describe the CMS that the methods
	 * above talk to. They are paired with the username and password below.
	 */
	public abstract String getLoginURL();

	public abstract void setLoginURL(String loginURL);
	
	public abstract String getCollectionURL();

	public abstract void setCollectionURL(String collectionURL);

	public abstract String getTemplateURL();

	public abstract void setTemplateURL(String templateURL);
	
	public abstract String getMediaRecordURL();

	public abstract void setMediaRecordURL(String mediaRecordURL);
	
	public abstract String getAuthUsername();

	public abstract void setAuthUsername(String authUsername);

	public abstract String getAuthPassword();

	public abstract void setAuthPassword(String authPassword);
}
