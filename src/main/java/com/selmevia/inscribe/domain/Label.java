/*
 * Models a named label owned by one user that groups media entries and can be shared with other
 * users under per-user permission bits. Media are kept as LabelMedia triples of collection, record
 * and media id with duplicates skipped, and separately as a plain list of media id strings.
 * Sharing lives in sharedUsers, a map from a user id as a string to a BitSet in which bit 1 means
 * view and bit 2 means edit, following PERMISSION.getIndex. The owner passes every permission
 * check without that map being consulted. Labels sort by name, ignoring case.
 */
package com.selmevia.inscribe.domain;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class Label implements Comparable<Label>
{
	private int id;
	private int userId;
	private String name;
	private String description;
	private String password;
	private List<LabelMedia> medias;
	private List<String> mediaIds;
	private Map<String, BitSet> sharedUsers = null;
	/**
	 * Stays DEFAULT unless the five-argument constructor or setType changes it.
	 */
	private labelType type = labelType.DEFAULT;
	private boolean isOwner = false;
    private boolean canEdit = false;

    public static enum labelType
    {
		SYSTEM, DEFAULT, PROJECT;

		@Override
		public String toString()
		{
			switch (this)
			{
				case SYSTEM:
					return "SYSTEM";
				case DEFAULT:
					return "DEFAULT";
				case PROJECT:
					return "PROJECT";
				default:
					return null;
			}
		}

		/**
		 * Matches the exact upper-case names SYSTEM and DEFAULT; any other string, including null,
		 * returns null.
		 */
		public static labelType getLabelType(String typeString)
		{
			if (SYSTEM.toString().equals(typeString))
			{
				return SYSTEM;
			}
			else if (DEFAULT.toString().equals(typeString))
			{
				return DEFAULT;
			}
			else
			{
				return null;
			}
		}
	}

	public static enum systemLabel {
		STARRED, UNLABELED;

		/**
		 * valueOf needs the exact constant name, so "starred" returns false. A null label makes
		 * valueOf throw NullPointerException, which the catch also turns into false.
		 */
		public static boolean isSystemLabel(String label){
			try{
				valueOf(label);
				return true;
			}catch(Exception e){
				return false;
			}
		}

	}

	public enum PERMISSION
	{
		VIEW, EDIT;

		/**
		 * These numbers are the bit positions in the sharedUsers BitSets; addUser, checkPermission
		 * and isValidPermissionIndex all rely on VIEW being 1 and EDIT being 2.
		 */
		public int getIndex()
		{
			switch (this)
			{
				case VIEW:
					return 1;
				case EDIT:
					return 2;
				default:
					return -1;
			}
		}

		@Override
		public String toString()
		{
			switch (this)
			{
				case VIEW:
					return "Can View";
				case EDIT:
					return "Can Edit";
				default:
					return "No Access";
			}
		}
	}

	/**
	 * This is a non-static inner class, so every instance needs an enclosing Label. equals and
	 * hashCode both use all three ids and treat two nulls as equal, which lets List.contains
	 * detect duplicates.
	 */
	public class LabelMedia
	{
		private String collectionIdString;
		private String recordId;
		private String mediaId;

		public LabelMedia(String collectionIdString, String recordId, String mediaId)
		{
			this.collectionIdString = collectionIdString;
			this.mediaId = mediaId;
			this.recordId = recordId;
		}

		public String getCollectionIdString()
		{
			return collectionIdString;
		}

		public String getRecordId()
		{
			return recordId;
		}

		public String getMediaId()
		{
			return mediaId;
		}

		@Override
		public boolean equals(Object obj)
		{
			if (!(obj instanceof LabelMedia))
			{
				return false;
			}
			LabelMedia other = (LabelMedia) obj;
			return StringUtils.equals(collectionIdString, other.collectionIdString)
					&& StringUtils.equals(recordId, other.recordId)
					&& StringUtils.equals(mediaId, other.mediaId);
		}

		@Override
		public int hashCode()
		{
			return Arrays.hashCode(new Object[] { collectionIdString, recordId, mediaId });
		}
	}

	public Label()
	{
	}

	public Label(int id, String name, String description, int userId)
	{
		super();
		this.id = id;
		this.name = name;
		this.description = description;
		this.userId = userId;
		this.type = labelType.DEFAULT;
	}

	public Label(int id, String name, String description, String typeString, int userId)
	{
		this(id, name, description, userId);
		// An empty or null typeString keeps DEFAULT. Any other value takes getLabelType's result,
		// which is null for a name it does not match.
		if(StringUtils.isNotEmpty(typeString)){
			this.type = labelType.getLabelType(typeString);
		}
	}

	public static LabelMedia constructLabelMedia(String collectionId, String recordId, String mediaId)
	{
		// This Label serves only as the outer instance that the inner LabelMedia class requires.
		Label label = new Label();
		return label.new LabelMedia(collectionId, recordId, mediaId);
	}

	/**
	 * Replaces any previous permission set for this user. The BitSet is stored by reference, so
	 * later changes the caller makes to it show up here.
	 */
	public void addUser(String userId, BitSet userPermission)
	{
		if(this.sharedUsers == null){
			this.sharedUsers = new HashMap<String, BitSet>();
		}
		this.sharedUsers.put(userId, userPermission);
	}

	/**
	 * Stores a fresh BitSet holding only the given bit, replacing any bits the user had. For
	 * example, addUser("7", 2) gives {2}, so user 7 then passes an EDIT check but fails a VIEW
	 * check.
	 */
	public void addUser(String userId, int userPermissionIndex)
	{
		if(userPermissionIndex < 1 || userPermissionIndex > 2){
			// an index outside the permission range removes the user's access
			this.removeUser(userId);
		}else{
			BitSet userPermission = new BitSet();
			userPermission.set(userPermissionIndex);
			this.addUser(userId, userPermission);
		}
	}

	public void removeUser(String userId)
	{
		if(this.sharedUsers != null){
			this.sharedUsers.remove(userId);
		}
	}

	/**
	 * Sets or clears the bit among the user's existing bits and creates an empty set first if the user has
	 * none.
	 */
	public void enablePermission(String userId, short permissionType, boolean enable)
	{
		if(this.sharedUsers == null){
			this.sharedUsers = new HashMap<String, BitSet>();
		}
		BitSet userPermission = sharedUsers.get(userId);
		if(userPermission == null){
			userPermission = new BitSet();
			sharedUsers.put(userId, userPermission);
		}

		// permissionType is the bit index, so 1 and 2 line up with VIEW and EDIT, and a negative
		// value makes BitSet.set throw IndexOutOfBoundsException. Disabling a bit keeps the user
		// in the map.
		userPermission.set(permissionType, enable);
	}

	public void addMediaId(String collectionId, String recordId, String mediaId)
	{
		if(medias == null){
			medias = new ArrayList<LabelMedia>();
		}
		LabelMedia id = new LabelMedia(collectionId, recordId, mediaId);
		// contains relies on LabelMedia.equals, so the same collection, record and media triple is
		// added only once.
		if(!medias.contains(id)){
			medias.add(id);
		}
	}

	/**
	 * The owner gets true for any access type. Any other user gets the bit at
	 * accessType.getIndex() from their BitSet, or false when they have no entry. Each bit is
	 * checked on its own, so EDIT does not imply VIEW.
	 */
	public boolean checkPermission(int userId, PERMISSION accessType)
	{
		boolean hasPermission = false;
		if (this.userId == userId)
		{
			return true;
		}

		if (this.getSharedUsers() != null)
		{
			for (String eachSharedUser : this.getSharedUsers().keySet())
			{
				if (eachSharedUser.equals(String.valueOf(userId)))
				{
					hasPermission = this.getSharedUsers().get(eachSharedUser).get(accessType.getIndex());
					break;
				}
			}
		}
		return hasPermission;
	}

	public static boolean isValidPermissionIndex(int accessIndex){
		if(accessIndex == PERMISSION.VIEW.getIndex() || accessIndex == PERMISSION.EDIT.getIndex()){
			return true;
		}
		return false;
	}

	public boolean hasAccess(int userId){
		// Any entry in sharedUsers counts, including one whose BitSet is empty after
		// enablePermission cleared its bits. In that case this returns true while checkPermission
		// returns false for both permissions.
		if (this.getUserId() == userId || (this.sharedUsers != null && this.sharedUsers.containsKey(String.valueOf(userId)))){
			return true;
		}
		return false;
	}

	public void removeMediaId(String mediaId)
	{
		if(this.medias != null){
			// Removes every entry with this media id, whatever its collection and record. Deleting
			// through the iterator avoids a ConcurrentModificationException during the loop.
			for (Iterator<LabelMedia> it = this.medias.iterator(); it.hasNext();)
			{
				if (StringUtils.equals(it.next().getMediaId(), mediaId))
				{
					it.remove();
				}
			}
		}
	}

	public int getId()
	{
		return id;
	}

	public void setId(int id)
	{
		this.id = id;
	}

	public int getUserId()
	{
		return userId;
	}

	public void setUserId(int userId)
	{
		this.userId = userId;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public String getPassword()
	{
		return password;
	}

	public void setPassword(String password)
	{
		this.password = password;
	}

	public List<LabelMedia> getMedias()
	{
		return medias;
	}

	public void setMedias(List<LabelMedia> medias)
	{
		this.medias = medias;
	}

	public void addMediaIds(String inscribeMediaId)
	{
		if(mediaIds == null){
			mediaIds = new ArrayList<String>();
		}
		// Appends without checking for duplicates. This list is separate from medias, and neither
		// list is updated when the other changes.
		mediaIds.add(inscribeMediaId);
	}

	public List<String> getMediaIds()
	{
		return mediaIds;
	}

	public Map<String, BitSet> getSharedUsers()
	{
		return sharedUsers;
	}

	public void setSharedUsers(Map<String, BitSet> sharedUsers)
	{
		this.sharedUsers = sharedUsers;
	}

	public labelType getType()
	{
		return type;
	}

	public void setType(labelType type)
	{
		this.type = type;
	}

	public boolean isOwner()
	{
		return isOwner;
	}

	/**
	 * Only turns isOwner on; a non-matching id leaves it unchanged.
	 */
	public void setIsOwner(int userId)
	{
		if(this.userId == userId){
			this.isOwner = true;
		}
	}

	public boolean isCanEdit() {
		return canEdit;
	}

	public void setCanEdit(boolean canEdit) {
		this.canEdit = canEdit;
	}

	@Override
	public int compareTo(Label obj)
	{
		// Lower-cases both names so the order ignores case; a null name on either label throws
		// NullPointerException.
		return getName().toLowerCase().compareTo(obj.getName().toLowerCase());
	}
}
