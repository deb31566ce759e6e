/*
 * Holds a saved query with a name, an owner id, visibility flags and an id. The three constructors
 * chain, each adding one value to the previous one. isMySearch is never set directly; setMySearch
 * derives it by comparing a given user id with ownerId.
 */
package com.selmevia.inscribe.domain;

/**
 * Filter represents a Query in Luna.
 *
 */
public class Filter {

	/**
	 * -1 means the filter has no id yet; it stays -1 unless an id-taking constructor or setId
	 * supplies one.
	 */
	private int id = -1;
	private String name;
	private String query;
	private int ownerId;
	private boolean inQuickSearch;
	private boolean isPublic;
	private boolean isMySearch;


	public Filter(String name, String query, int ownerId, boolean isPublic){
		this.name = name;
		this.query = query;
		this.ownerId = ownerId;
		this.isPublic = isPublic;
	}

	public Filter(int id, String name, String query, int ownerId, boolean isPublic){
		this(name, query, ownerId, isPublic);
		this.id = id;
	}

	/**
	 * inQuickSearch is false unless this constructor or setInQuickSearch sets it.
	 */
	public Filter(int id, String name, String query, int ownerId, boolean isPublic, boolean isQuickSearchVisible){
		this(id, name, query, ownerId, isPublic);
		this.inQuickSearch = isQuickSearchVisible;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getQuery() {
		return query;
	}
	public void setQuery(String query) {
		this.query = query;
	}

	public int getOwnerId() {
		return ownerId;
	}
	public void setOwnerId(int ownerId) {
		this.ownerId = ownerId;
	}

	/**
	 * return true if this filter resides in the quick search menu.
	 */
	public boolean isInQuickSearch() {
		return inQuickSearch;
	}

	/**
	 * Update this filter to be in quick search menu.
	 * @param inQuickSearch
	 */
	public void setInQuickSearch(boolean inQuickSearch) {
		this.inQuickSearch = inQuickSearch;
	}

	public boolean isPublic() {
		return isPublic;
	}

	public void setPublic(boolean isPublic) {
		this.isPublic = isPublic;
	}

	public boolean isMySearch() {
		return isMySearch;
	}

	/**
	 * Only ever turns the flag on. A matching userId sets it true, and any other id leaves it as
	 * it was, so a later call with another user does not clear it.
	 */
	public void setMySearch(int userId) {
		if(this.ownerId == userId){
			this.isMySearch = true;
		}
	}


}
