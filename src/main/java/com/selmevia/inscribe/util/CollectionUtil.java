package com.selmevia.inscribe.util;

import com.selmevia.inscribe.domain.Collection;
import com.selmevia.insight.core.domain.User;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class CollectionUtil {

	/**
	 * Method to sort the collections by name in ascending order.
	 * Default Collection always to be the first of the Collection List.
	 */
	public static void sortCollectionByName(List<Collection> mcs ) {
		if ((mcs == null)) {
			return;
		}
		
		Comparator<Collection> CollectionNameSortComparator = new Comparator<Collection>() {
			
			@Override
			public int compare(Collection mc1, Collection mc2) {
				
				//Default Collection always comes first.
				if (mc1.isDefault()) {
					return -1;
				}
				
				if (mc2.isDefault()) {
					return 1;
				}
				
				return mc1.getCollectionName().compareToIgnoreCase(mc2.getCollectionName());
				
			}
		};
		
		// Nulls are dropped first because the comparator calls methods on both elements, so a null
		// left in the list would throw during the sort.
		mcs.removeAll(Collections.singleton(null));
		Collections.sort(mcs, CollectionNameSortComparator);
	}
	
	/**
	 * Permission check to determine if users can create/modify the collection from the collection list.
	 */
	public static boolean isPermitted(User user, List<String> permittedUsers, String owner, boolean isSuperAdmin) {

		//Super admin always has the permission.
		if (isSuperAdmin) {
       		return true;
		}

		//Anonymous users have no permission, if user is null.
		if (user == null) {
			return false;
		}

		// If the current user is the owner, they are authorized to make any updates.
		if (StringUtils.isNotBlank(owner)) {
			if (user.getUsername() != null && user.getUsername().equals(owner)) {
				return true;
			}
		}

		// Determine if the current user is granted permission via user or role, then it is not the default rights.
		if ((permittedUsers != null) && (permittedUsers.size() > 0)) {
			boolean permitted = false;
			for (String entity : permittedUsers) {
				if (StringUtils.isNumeric(entity)) {
					if (user.getCredentialsId() == Integer.valueOf(entity).intValue()) {
						permitted = true;
						break;
					}
				} else {
					if (user.getUsername().equals(entity) || user.getUsername().equals(owner)) {
						permitted = true;
						break;
					}
				}
			}
			return permitted;
		}
		// With no list, or an empty one, any signed-in user is permitted.
		return true;
	}
	
}
