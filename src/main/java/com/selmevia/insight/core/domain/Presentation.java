/*
 * Bean for one presentation: the ids of its owner and folder, its name, description and password,
 * whether it is public, and its fixed width and height. Every member is read and written through a
 * plain getter and setter with no checks, so the size and the ids may hold any int.
 */
package com.selmevia.insight.core.domain;

import java.io.Serializable;

/**
 * A user's presentation: named slides shown at a fixed width and height. Stored in PRESENTATIONS;
 * username is filled in from the owner and is not a column.
 */
public class Presentation implements Displayable, Serializable {
	private int id;
	private int userId;
	private String username;
	private int folderId;
	private String displayName;
	private String password;
	private String description;
	/**
	 * False until set, so a new presentation is not public.
	 */
	private boolean publiclyViewable;
	/**
	 * Width and height are 0 until set.
	 */
	private int width;
	private int height;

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

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public int getFolderId() {
		return folderId;
	}

	public void setFolderId(int folderId) {
		this.folderId = folderId;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public boolean isPubliclyViewable() {
		return publiclyViewable;
	}

	public void setPubliclyViewable(boolean publiclyViewable) {
		this.publiclyViewable = publiclyViewable;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	/**
	 * Shows the id and name, as in "Presentation 12 (Intro)"; a null name prints as "null".
	 */
	public String toString() {
		return "Presentation " + id + " (" + displayName + ")";
	}
}
