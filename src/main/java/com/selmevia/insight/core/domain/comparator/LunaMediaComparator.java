/*
 * Sorts LunaMedia objects on a list of field ids, like a multi-column sort: each field's value is
 * compared in turn and the first non-zero result decides. Arguments that are not LunaMedia sort
 * after LunaMedia ones.
 */
package com.selmevia.insight.core.domain.comparator;

import com.selmevia.insight.core.domain.LunaMedia;

import java.util.Comparator;

public class LunaMediaComparator implements Comparator {
	
	private int[] sortFieldIds;
	
	public LunaMediaComparator(int[] sortFieldIds) {
		this.sortFieldIds = sortFieldIds;
	}
	
	@Override
	public int compare(Object obj1, Object obj2) {
		
		Integer returnValue = null;
		LunaMedia m0 = null;
		LunaMedia m1 = null;
		
		if (obj1 instanceof LunaMedia) {
			m0 = (LunaMedia) obj1;
		} else {
			// A non-LunaMedia obj1 gives 1; if obj2 also fails the check the result becomes 0, and
			// obj2 failing alone gives -1.
			returnValue = 1;
		}
		
		if (obj2 instanceof LunaMedia) {
			m1 = (LunaMedia) obj2;
		} else {
			returnValue = (returnValue == null) ? -1 : 0;
		}
		
		if (returnValue != null) {
			return returnValue;
		}

		// compare on each specified field until results unequal
		for (int i=0; i < this.sortFieldIds.length; i++) {
			
			// -1 marks the end of the used ids, so an array {3, 7, -1, -1} compares on fields 3
			// and 7 only.
			if (sortFieldIds[i] == -1) {
				// must have reached end of valid entries
				return 0;
			}
			
			int result = 0;
			Object sourceValue = m0.findFieldValue(this.sortFieldIds[i]);
			Object targetValue = m1.findFieldValue(this.sortFieldIds[i]);
			
			// Null values sort after non-null ones; strings compare case-insensitively, other
			// Comparables by natural order, and any other type counts as equal.
			if (sourceValue == null && targetValue == null) {
				result = 0;		
			} else if (sourceValue == null) {
				result = 1;
			} else if (targetValue == null) {
				result = -1;
			} else if (sourceValue instanceof String) {
				result = ((String)sourceValue).compareToIgnoreCase((String)targetValue);				
			} else if (sourceValue instanceof Comparable) {
				result = ((Comparable)sourceValue).compareTo((Comparable)targetValue);		
			}
			
			if (result != 0) {
				// return immediately on finding unequal comparison
				return result;
			}

		}
		return 0;
	}
	

}
