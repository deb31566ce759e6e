package com.selmevia.insight.core.domain.comparator;

import com.talrabex.insight.server.SimpleDate;
import com.selmevia.insight.core.domain.AnnotationHistory;

import java.util.Comparator;

/**
 * Compares annotation histories by modified date.
 * Sorts by descending order from latest to oldest date.
 *
 */
public class AnnotationHistoryComparator implements Comparator<AnnotationHistory> {

	@Override
	public int compare(AnnotationHistory  o1, AnnotationHistory o2) {
		SimpleDate SimpleDate1;
		SimpleDate SimpleDate2;

		SimpleDate2 = new SimpleDate(o2.getModifiedTimestamp());
		SimpleDate1 = new SimpleDate(o1.getModifiedTimestamp());
		// Passing o2 before o1 reverses the natural date order, so the newest modified timestamp
		// sorts first. Swapping the two arguments would sort oldest first.
		return SimpleDate2.getDate().compareTo(SimpleDate1.getDate());
	}

}
