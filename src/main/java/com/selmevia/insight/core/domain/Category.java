/*
 * Each Category is a mutable bean for one node of a category tree, holding its sub-categories
 * directly in children. compareTo orders nodes by sortOrder alone, so sorting a children list with
 * Collections.sort puts siblings in display order.
 */
package com.selmevia.insight.core.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A browse category: a named node under parentId (0 is the top level) listing collection ids in
 * their sequence. Stored in CATEGORIES; the ids and sequences in CATEGORYCOLLECTIONMAP. Ordered by
 * sortOrder.
 */
public class Category implements Comparable<Category>, Serializable {
	private int id;
	private int parentId;
	private String category;
	private int sortOrder;
	/**
	 * The lists start empty, so a new Category returns empty lists rather than null unless a
	 * setter is given null.
	 */
	private List<String> collectionIds = new ArrayList<String>();
	private List<Integer> collectionSequences = new ArrayList<Integer>();
	private List<Category> children = new ArrayList<Category>();

	private static final long serialVersionUID = 70000L;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getParentId() {
		return parentId;
	}

	public void setParentId(int parentId) {
		this.parentId = parentId;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public int getSortOrder() {
		return sortOrder;
	}

	public void setSortOrder(int sortOrder) {
		this.sortOrder = sortOrder;
	}

	public List<String> getCollectionIds() {
		return collectionIds;
	}

	/**
	 * The caller's list is stored as is, not copied, so later changes to it show through this
	 * object.
	 */
	public void setCollectionIds(List<String> collectionIds) {
		this.collectionIds = collectionIds;
	}

	public List<Integer> getCollectionSequences() {
		return collectionSequences;
	}

	public void setCollectionSequences(List<Integer> collectionSequences) {
		this.collectionSequences = collectionSequences;
	}

	public List<Category> getChildren() {
		return children;
	}

	public void setChildren(List<Category> children) {
		this.children = children;
	}

	/**
	 * Ties in sortOrder compare as 0 even for different ids. For example, sortOrder 3 against 5
	 * gives a negative result, so the first sorts ahead. Integer.compare avoids the overflow that
	 * subtracting extreme values could cause.
	 */
	public int compareTo(Category other) {
		return Integer.compare(sortOrder, other.sortOrder);
	}

	public String toString() {
		return "Category " + id + " (" + category + ")";
	}
}
