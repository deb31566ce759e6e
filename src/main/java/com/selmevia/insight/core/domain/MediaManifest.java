/*
 * Holds one shared manifest record: an id, its token, display text, the manifest and source urls,
 * the stored query and the owning user id. It is a plain bean, with a getter and a setter for
 * every member and no checks.
 */
package com.selmevia.insight.core.domain;

import java.io.Serializable;

/**
 * A shared IIIF collection manifest, reached by its token. manifestData holds the query the
 * collection is built from. Stored in MEDIAMANIFEST.
 */
public class MediaManifest implements Serializable {
	private int id;
	private String token;
	private String displayName;
	private String description;
	private String manifestUrl;
	private String manifestData;
	private String sourceUrl;
	private int userId;
	/**
	 * Held as a String and not parsed here. No constructor sets it, so it is null until
	 * setCreatedtimestamp is called.
	 */
	private String createdtimestamp;

	private static final long serialVersionUID = 70000L;

	/**
	 * Leaves the ids at 0 and every string null, so every value is filled through the setters.
	 */
	public MediaManifest() {
	}

	/**
	 * Takes every member except createdtimestamp and stores each argument as given, nulls
	 * included.
	 */
	public MediaManifest(int id, String token, String displayName, String description, String manifestUrl,
			String manifestData, String sourceUrl, int userId) {
		this.id = id;
		this.token = token;
		this.displayName = displayName;
		this.description = description;
		this.manifestUrl = manifestUrl;
		this.manifestData = manifestData;
		this.sourceUrl = sourceUrl;
		this.userId = userId;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getManifestUrl() {
		return manifestUrl;
	}

	public void setManifestUrl(String manifestUrl) {
		this.manifestUrl = manifestUrl;
	}

	public String getManifestData() {
		return manifestData;
	}

	public void setManifestData(String manifestData) {
		this.manifestData = manifestData;
	}

	public String getSourceUrl() {
		return sourceUrl;
	}

	public void setSourceUrl(String sourceUrl) {
		this.sourceUrl = sourceUrl;
	}

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public String getCreatedtimestamp() {
		return createdtimestamp;
	}

	public void setCreatedtimestamp(String createdtimestamp) {
		this.createdtimestamp = createdtimestamp;
	}
}
