/*
 * Orders Pair entries by the facet field order of their key, lowest first, where each key must be
 * a MediaField or the cast throws ClassCastException.
 */
package com.selmevia.insight.core.domain.comparator;

import com.selmevia.insight.core.domain.MediaField;

import java.util.Comparator;

import org.apache.commons.lang3.tuple.Pair;

public class FacetFieldComparator implements Comparator {

	int sortOrder;
	
	public FacetFieldComparator() {

	}
	
	@Override
	public int compare(Object c1, Object c2) {
		Pair p1 = (Pair) c1;
		Pair p2 = (Pair) c2;
			
		int sort1 = ((MediaField) p1.getKey()).getFacetFieldOrder();
		int sort2 = ((MediaField) p2.getKey()).getFacetFieldOrder();
	
		int result = 0;		

		// Explicit comparisons rather than subtracting one order from the other, so extreme int
		// orders cannot overflow.
		if (sort1 > sort2) {
			result = 1;
		} else if (sort1 < sort2) {
			result = -1;
		} else {
			result = 0;
		}	
		return result;
	}

}
