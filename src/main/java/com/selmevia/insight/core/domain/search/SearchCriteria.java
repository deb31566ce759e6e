package com.selmevia.insight.core.domain.search;

import com.selmevia.insight.core.domain.User;

import java.util.ArrayList;

import org.apache.commons.lang.StringUtils;

/**
 * Criteria for searching media groups and presentations: text in their names or descriptions,
 * text naming their owners, and whether password-protected ones are included. Unset texts read as
 * "".
 */
public class SearchCriteria {

	private String searchText = "";
	private String userSearchText = "";
	private boolean includeLocked;
	private ArrayList<User> users;

	public String getSearchText() {
		return searchText;
	}

	public void setSearchText(String searchText) {
		this.searchText = StringUtils.defaultString(searchText);
	}

	/**
	 * Text naming owners: a user name or a last name, or a first and a last name written as
	 * "First Last" or "Last, First".
	 */
	public String getUserSearchText() {
		return userSearchText;
	}

	public void setUserSearchText(String userSearchText) {
		this.userSearchText = StringUtils.defaultString(userSearchText);
	}

	/**
	 * The first name in the owner text, or "" when it holds a single name.
	 */
	public String getFirstName() {
		String[] names = splitUserSearchText();
		return names == null ? "" : names[0];
	}

	/**
	 * The last name in the owner text, or "" when it holds a single name.
	 */
	public String getLastName() {
		String[] names = splitUserSearchText();
		return names == null ? "" : names[1];
	}

	/**
	 * Returns {first, last}, or null for a single name.
	 */
	private String[] splitUserSearchText() {
		String text = userSearchText.trim();
		int comma = text.indexOf(',');
		if (comma >= 0) {
			return new String[] { text.substring(comma + 1).trim(), text.substring(0, comma).trim() };
		}
		String[] parts = text.split("\\s+", 2);
		if (parts.length < 2) {
			return null;
		}
		return new String[] { parts[0], parts[1] };
	}

	public boolean isIncludeLocked() {
		return includeLocked;
	}

	public void setIncludeLocked(boolean includeLocked) {
		this.includeLocked = includeLocked;
	}

	/**
	 * The owners to search in, or null for all.
	 */
	public ArrayList<User> getUsers() {
		return users;
	}

	public void setUsers(ArrayList<User> users) {
		this.users = users;
	}
}
