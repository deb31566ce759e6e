/*
 * Orders media collections in three tiers, each consulted only when the one before it ties.
 * Collections that are not SharedMediaCollection come before shared ones, then lower sort order
 * comes first, and then names compare case-insensitively with null names last.
 */
package com.selmevia.insight.core.domain.comparator;

import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.insight.core.domain.SharedMediaCollection;

import java.util.Comparator;

public class MediaCollectionComparator implements Comparator {

	int sortOrder;
	
	public MediaCollectionComparator() {

	}
	
	@Override
	public int compare(Object c1, Object c2) {
		
		int sort1 = ((MediaCollection) c1).getSortOrder();
		int sort2 = ((MediaCollection) c2).getSortOrder();
		
		String collectionName1 = ((MediaCollection) c1).getCollectionName();
		String collectionName2 = ((MediaCollection) c2).getCollectionName();		
				
		int result = 0;		

		// The type check decides only when exactly one collection is shared; both shared or
		// neither shared falls through to the sort order.
		if (c1 instanceof SharedMediaCollection && !(c2 instanceof SharedMediaCollection)) {
			// always sort personal ahead of shared
			result = 1;
		} else if (c2 instanceof SharedMediaCollection && !(c1 instanceof SharedMediaCollection)) {
			// always sort personal ahead of shared
			result = -1;
		} else {
			result = 0;
		}
		
		if (result != 0) {
			return result;
		}
		
		if (sort1 > sort2) {
			result = 1;
		} else if (sort1 < sort2) {
			result = -1;
		} else {
			result = 0;
		}	

		if (result != 0) {
			return result;
		}

		// For example, names "beta" and "Alpha" give a positive result, so "Alpha" sorts first.
		if (collectionName1 == null && collectionName2 == null) {
			result = 0;		
		} else if (collectionName1 == null) {
			result = 1;
		} else if (collectionName2 == null) {
			result = -1;
		} else if (collectionName1 instanceof String) {
			result = collectionName1.compareToIgnoreCase(collectionName2);				
		} 
		
		if (result != 0) {
			return result;
		}
		
		
		return 0;
	}

}
