/*
 * Orders MediaFieldValue objects by the position of their field in the given list, so values
 * follow that list's order. Fields missing from the list go last, and two values with the same
 * field, or two with unlisted fields, compare as 0.
 */
package com.selmevia.insight.core.domain.comparator;

import com.selmevia.insight.core.domain.MediaFieldValue;

import java.util.Comparator;
import java.util.List;

public class MediaFieldCustomComparator implements Comparator {

	List sortedMediaFields;

	public MediaFieldCustomComparator(List sortedMediaFields) {
		this.sortedMediaFields = sortedMediaFields;

	}

	@Override
	public int compare(Object obj1, Object obj2) {
		MediaFieldValue mfv0 = (MediaFieldValue) obj1;
		MediaFieldValue mfv1 = (MediaFieldValue) obj2;
		// indexOf matches fields with equals; with list [A, B], a B value against an unlisted
		// field gives -1, and a B value against an A value gives 1.
		if (sortedMediaFields.indexOf(mfv0.getField()) == sortedMediaFields.indexOf(mfv1.getField())) {
			return 0;		
		} else if (sortedMediaFields.indexOf(mfv0.getField()) == -1) {
			return 1;		
		} else if (sortedMediaFields.indexOf(mfv1.getField()) == -1 ) {
			return -1;
		} else if (sortedMediaFields.indexOf(mfv0.getField()) < sortedMediaFields.indexOf(mfv1.getField())) {
			return -1;
		} else if (sortedMediaFields.indexOf(mfv0.getField()) > sortedMediaFields.indexOf(mfv1.getField())) {
			return 1;			
		} else {
			return 0;
		}
	}

}
