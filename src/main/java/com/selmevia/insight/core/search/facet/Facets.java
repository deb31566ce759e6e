/*
 * Collects facets in one list in the order they are added, skipping a null facet and a null or
 * empty list. Sorting reorders that list in place through the single comparator field, whose sort
 * and order each call overwrites and which keeps them afterwards. getFacets returns the live list
 * itself, so changes made through it show up here.
 */
package com.selmevia.insight.core.search.facet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.springframework.util.CollectionUtils;

/**
 * Basic Facets data structure. 
 *
 */
public class Facets {

	protected final FacetComparator comparator = new FacetComparator();
	protected List<Facet> facets;
	
	public Facets() {
		facets = new ArrayList<Facet>();
	}
	
	public void add(Facet facet) {
		
		if (facet != null) {
			facets.add(facet);
		}
	}
	
	public void addAll(List<Facet> facets) {
		
		if (!CollectionUtils.isEmpty(facets)) {
			this.facets.addAll(facets);
		}
	}
	
	public boolean isEmpty() {
		return facets.isEmpty();
	}
	
	public void sort(FacetComparator.Sort sort, FacetComparator.SortOrder order) {
		
		comparator.setSort(sort);
		comparator.setSortOrder(order);
		Collections.sort(facets, comparator);
	}
	
	public void sort(FacetComparator.Sort sort) {
		sort(sort, FacetComparator.DEFAULT_SORT_ORDER);
	}
	
	public List<Facet> getFacets() {
		return facets;
	}

	public int size() {
		return facets.size();
	}
	
	public int getSize() {
		return size();
	}
}
