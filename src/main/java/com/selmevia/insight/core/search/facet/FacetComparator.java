package com.selmevia.insight.core.search.facet;

import java.util.Comparator;

public class FacetComparator implements Comparator {

	public enum Sort {
		BY_COUNT, 
		BY_VALUE
	};
	
	public enum SortOrder {
		ASC,
		DESC
	};
	
	/**
	 * With no arguments the comparator sorts by count, in ascending order.
	 */
	public final static Sort DEFAULT_SORT = Sort.BY_COUNT;
	public final static SortOrder DEFAULT_SORT_ORDER = SortOrder.ASC;
	
	protected Sort sort;
	protected SortOrder sortOrder;

	
	public FacetComparator(Sort sort, SortOrder sortOrder) {
		setSort(sort);
		setSortOrder(sortOrder);
	}
	
	public FacetComparator(Sort sort) {
		this(sort, DEFAULT_SORT_ORDER);
	}
	
	public FacetComparator() {
		this(DEFAULT_SORT);
	}

	@Override
	public int compare(Object o1, Object o2) {
		
		int toReturn = 0;
		
		if (o1 instanceof Facet && o2 instanceof Facet) {
			
			Facet f1 = (Facet) o1;
			Facet f2 = (Facet) o2;
			
			if (sort == Sort.BY_COUNT) {
				
				// Explicit branches give -1, 0 or 1, so extreme counts cannot overflow the way
				// subtraction could.
				if (f1.getCount() > f2.getCount()) {
					toReturn = 1;
				} else if (f1.getCount() < f2.getCount()) {
					toReturn = -1;
				} else {
					toReturn = 0;
				}
			} else if (sort == Sort.BY_VALUE) {
				
				// Value order ignores case, so "apple" and "Apple" compare equal.
				// A facet without a value sorts before any facet that has one.
				if (f1.getValue() == null || f2.getValue() == null) {
					toReturn = (f1.getValue() == null ? 0 : 1) - (f2.getValue() == null ? 0 : 1);
				} else {
					toReturn = f1.getValue().compareToIgnoreCase(f2.getValue());
				}
			}
		}

		// DESC negates the ascending result. Counts 3 and 5 give -1 ascending and 1 descending.
		if (sortOrder == SortOrder.DESC) {
			toReturn = toReturn * -1;
		}
		
		return toReturn;
	}

	/**
	 * @return the sort
	 */
	public Sort getSort() {
		return sort;
	}

	/**
	 * @param sort the sort to set
	 */
	public void setSort(Sort sort) {
		this.sort = sort;
	}

	/**
	 * @return the sortOrder
	 */
	public SortOrder getSortOrder() {
		return sortOrder;
	}

	/**
	 * @param sortOrder the sortOrder to set
	 */
	public void setSortOrder(SortOrder sortOrder) {
		this.sortOrder = sortOrder;
	}

	
	
	
}
