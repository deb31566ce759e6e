/*
 * Orders Displayable items by how well their display name matches a search term, comparing names
 * after upper-casing and trimming. An exact match ranks first, then a name that starts with the
 * term, then all others. Two names that are identical, or that fall in the same tier, compare as
 * 0, so a stable sort would keep their input order.
 */
package com.selmevia.insight.core.domain.comparator;

import com.selmevia.insight.core.domain.Displayable;

import java.util.Comparator;

public class DisplayableComparator implements Comparator {

	String displayName;

	public DisplayableComparator(String displayName) {
		// The term is normalized once here, the same way each name is in compare, so matching
		// ignores case and outer spaces; a null term throws NullPointerException.
		this.displayName = displayName.toUpperCase().trim();
	}

	@Override
	public int compare(Object obj1, Object obj2) {
		String dn0 = ((Displayable) obj1).getDisplayName().toUpperCase().trim();
		String dn1 = ((Displayable) obj2).getDisplayName().toUpperCase().trim();
		if (dn0.equals(dn1)) {
			return 0;		
		} else if (dn0.equals(displayName) && !dn1.equals(displayName)) {
			return -1;
		} else if (dn1.equals(displayName) && !dn0.equals(displayName)) {
			return 1;
		} else if (dn0.startsWith(displayName) && !dn1.startsWith(displayName)) {
			return -1;
		} else if (dn1.startsWith(displayName) && !dn0.startsWith(displayName)) {
			return 1;			
		} else {
			return 0;
		}
	}
	

}
