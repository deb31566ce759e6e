/*
 * Ranks MediaGroup entries against a group name, comparing after upper-casing and trimming. A
 * display name equal to it comes first, then names starting with it, then the rest; entries within
 * a tier compare as 0.
 */
package com.selmevia.insight.core.domain.comparator;

import com.selmevia.insight.core.domain.MediaGroup;

import java.util.Comparator;

public class MediaGroupComparator implements Comparator {

	String groupName;

	public MediaGroupComparator(String groupName) {
		this.groupName = groupName.toUpperCase().trim();
	}

	@Override
	public int compare(Object obj1, Object obj2) {
		String dn0 = ((MediaGroup) obj1).getDisplayName().toUpperCase().trim();
		String dn1 = ((MediaGroup) obj2).getDisplayName().toUpperCase().trim();
		// For example, with the name "ART", "Art " beats "Artists", which beats "Music".
		if (dn0.equals(dn1)) {
			return 0;		
		} else if (dn0.equals(groupName) && !dn1.equals(groupName)) {
			return -1;
		} else if (dn1.equals(groupName) && !dn0.equals(groupName)) {
			return 1;
		} else if (dn0.startsWith(groupName) && !dn1.startsWith(groupName)) {
			return -1;
		} else if (dn1.startsWith(groupName) && !dn0.startsWith(groupName)) {
			return 1;			
		} else {
			return 0;
		}
	}
	

}
