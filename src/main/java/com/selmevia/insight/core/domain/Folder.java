package com.selmevia.insight.core.domain;

import java.io.Serializable;

/**
 * A user's folder for media groups and presentations. Folders nest through parentFolderId; 0 is
 * the top level. Stored in FOLDERS.
 */
public class Folder implements Displayable, Serializable {
	private int id;
	private int userId;
	private int parentFolderId;
	private String displayName;

	private static final long serialVersionUID = 70000L;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public int getParentFolderId() {
		return parentFolderId;
	}

	public void setParentFolderId(int parentFolderId) {
		this.parentFolderId = parentFolderId;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String toString() {
		return "Folder " + id + " (" + displayName + ")";
	}
}
