/*
 * Holds a user's folders as one list: it starts empty, getFolders returns that same list, and
 * setFolders replaces it.
 */
package com.selmevia.insight.core.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds a user's folders.
 */
public class FolderTree implements Serializable {
	private List<Folder> folders = new ArrayList<Folder>();

	private static final long serialVersionUID = 70000L;

	public List<Folder> getFolders() {
		return folders;
	}

	public void setFolders(List<Folder> folders) {
		this.folders = folders;
	}
}
