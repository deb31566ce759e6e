/*
 * Keeps every facet in the inherited flat list and also files it into a who, what, where or when
 * list by its W4Type. Both add methods go through add, and each sort sets the shared inherited
 * comparator and then sorts only the per-type lists, so getFacets keeps the order of adding.
 */
package com.selmevia.insight.core.search.facet;

import com.selmevia.insight.core.domain.MediaField;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;

/**
 * W4 Facets data structure for storing Facet(s), grouped by their W4Type.
 *
 */

public class W4Facets extends Facets {

	protected List<Facet> who;
	protected List<Facet> what;
	protected List<Facet> where;
	protected List<Facet> when;
	
	public W4Facets() {
		super();
		
		who = new ArrayList<Facet>();
		what = new ArrayList<Facet>();
		where = new ArrayList<Facet>();
		when = new ArrayList<Facet>();
	}
	
	@Override
	public void addAll(List<Facet> facets) {
		
		// Each facet goes through add so it is filed by type too; the inherited addAll would fill
		// only the flat list.
		if (!CollectionUtils.isEmpty(facets)) {
			
			for (Facet facet : facets) {
				add(facet);
			}
		}
	}
	
	@Override
	public void add(Facet facet) {
		
		super.add(facet);
		
		if (facet != null) {
			// The type must be set: switching on a null enum throws NullPointerException, by which
			// time the facet is already in the flat list.
			switch (facet.type) {
				case WHO:
					who.add(facet);
					break;
				case WHAT:
					what.add(facet);
					break;
				case WHERE:
					where.add(facet);
					break;
				case WHEN:
					when.add(facet);
					break;
			}
		}
	}
	
	public List<Facet> getWhat() {
		return what;
	}
	
	public List<Facet> getWhen() {
		return when;
	}
	
	public List<Facet> getWhere() {
		return where;
	}

	public List<Facet> getWho() {
		return who;
	}
	
	public void sort(FacetComparator.Sort sort, FacetComparator.SortOrder order, MediaField.W4Type type) {
		
		comparator.setSort(sort);
		comparator.setSortOrder(order);
		
		switch (type) {
			case WHO:
				Collections.sort(who, comparator);
				break;
			case WHAT:
				Collections.sort(what, comparator);
				break;
			case WHERE:
				Collections.sort(where, comparator);
				break;
			case WHEN:
				Collections.sort(when, comparator);
				break;
		}
	}
	
	@Override
	public void sort(FacetComparator.Sort sort, FacetComparator.SortOrder order) {

		comparator.setSort(sort);
		comparator.setSortOrder(order);

		// Facets.sort(Sort) calls this method, so it too leaves the flat list in adding order.
		Collections.sort(who, comparator);
		Collections.sort(what, comparator);
		Collections.sort(where, comparator);
		Collections.sort(when, comparator);
	}
}
