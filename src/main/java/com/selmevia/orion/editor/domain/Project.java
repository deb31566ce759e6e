/*
 * Models a project with an owner, title, description, status, media ids and per-user permission
 * bits, and converts it to and from a dom4j document. The XML constructor finds elements anywhere
 * in the tree by XPath, and toXml writes the same element names back, so the two must change
 * together. Permissions are BitSets keyed by the user id as a string, where bit 1 is view, 2 edit
 * and 3 commit, as given by PERMISSION.getIndex. checkPermission and hasAccess compare a user's id
 * against the owner and those string keys.
 */
package com.selmevia.orion.editor.domain;

import com.selmevia.insight.core.domain.User;
import com.selmevia.orion.editor.support.BaseXMLDoc;
import com.selmevia.orion.editor.util.BitSetUtil;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;

public class Project extends BaseXMLDoc{
	
	private int id;
	
	private String title;

	private String description;

	private User owner;
	
	private User lastModBy;

	private List<String> mediaIds;

	/**
	 * Default status, which is kept when the XML has no status element.
	 */
	private String status = "1";

	/**
	 * Stays null until the first user is added, so getSharedUsers can return null.
	 */
	private Map<String, BitSet> sharedUsers = null;
	
	
	public static enum PERMISSION{
			
		VIEW, EDIT, COMMIT; 
		
		/**
		 * These values are the bit positions used by addUser(String, int) and checkPermission; bit
		 * 0 is never used.
		 */
		public int getIndex(){
			
			switch (this) {
			
				case VIEW : return 1;
				case EDIT : return 2;
				case COMMIT : return 3;
				
				default : return -1;
			}
		}
		
		public String toString(){
			
			switch (this) {
				
			case VIEW : return "Can View";
			case EDIT : return "Can Edit";
			case COMMIT : return "Commit";
			
			default : return "No Access";
			}
		}
	}
	
	public static enum INDEX_FIELD{
		TITLE, SHARED_USER;
		
		public String toString(){
			
			switch (this) {
			
				case TITLE : return "title";
				case SHARED_USER : return "sharedUser";
				default : return null;
			}
		}
		
		public static boolean isIndexField(String field) {
		
			if(TITLE.toString().equals(field) || SHARED_USER.toString().equals(field))
				return true;
			else 
				return false;
		}
	}
	
	
	public static enum systemLabels{
		UNCOMMITTED, ORPHAN_MEDIA, ORPHAN_IMAGE, UNREFERENCED_ORPHAN_IMAGE, UNREFERENCED_ORPHAN_MEDIA;
		
		/**
		 * valueOf is case-sensitive and throws for unknown names and for null, so both cases
		 * return false.
		 */
		public static boolean isSystemLabel(String label){
				
				try{
					valueOf(label);
					
					return true;
				}catch (Exception e) {
					return false; 
				}
		}
	}

	public Project() {

	}

	public Project(String name, String description) {

		this.title = name;
		this.description = description;

	}
	

	public Project(int projectId, org.dom4j.Document labelXml) throws Exception {
		
		if (projectId < 1 || labelXml == null) throw new Exception("Invalid Project");
		
		else {
			
			this.id = projectId;
			
			Node selectedNode = null;
			
			org.dom4j.Element root = labelXml.getRootElement();
		
			// Title and ownerId are read without a null check, while description and status are
			// optional.
			selectedNode = root.selectSingleNode("//descendant-or-self::"
					+ INDEX_FIELD.TITLE.toString());
			
			this.title = selectedNode.getText();
		
			
			selectedNode = root.selectSingleNode("//descendant-or-self::description");
		
			if (selectedNode != null)
				this.description = selectedNode.getText();
		
		
			selectedNode = root.selectSingleNode("//descendant-or-self::status");
		
			if (selectedNode != null)
				this.status = selectedNode.getText();
		
		
			selectedNode = root.selectSingleNode("//descendant-or-self::ownerId");
			
			this.owner = new User();
			// The owner is a new User carrying only the parsed id; a non-numeric ownerId throws
			// NumberFormatException.
			this.owner.setId(Integer.parseInt(selectedNode.getText()));
		
		
			@SuppressWarnings("unchecked")
			List<Node> mediaListNodes = root.selectNodes("//descendant-or-self::relatedEntity/entityId");
		
			if (CollectionUtils.isNotEmpty(mediaListNodes))
				for (Node mediaNode : mediaListNodes)
					this.addMediaId(mediaNode.getText());
		
			
			@SuppressWarnings("unchecked")
			List<Node> sharedUserListNodes = root.selectNodes("//descendant-or-self::accessRights/user");
		
			
			if (CollectionUtils.isNotEmpty(sharedUserListNodes))
				for (Node userNode : sharedUserListNodes) {
		
					// Each user element's text becomes that user's BitSet, keyed by its id
					// attribute; toXml writes the set back with BitSetUtil.bitSetToString.
					BitSet userPermission = BitSetUtil.binaryStringToBitSet(userNode.getText()); 
					this.addUser(((org.dom4j.Element) userNode).attributeValue("id"), userPermission);
				}
		}
	}

	public void addUser(String userId, BitSet userPermission) {
		if (sharedUsers == null)			
			sharedUsers = new HashMap<String, BitSet>();
		// Replaces any bits the user already had instead of merging with them.
		sharedUsers.put(userId, userPermission);
			
	}
	
	/**
	 * Sets exactly one bit, so addUser("7", 2) gives {2} and user 7 then fails a VIEW check. An
	 * index of 4 or more removes user 7 from the shared users and makes a new owner with id 7; the
	 * previous owner is not added as a shared user.
	 */
	public void addUser(String userId, int userPermissionIndex) {
		
		if (userPermissionIndex < 1)
			removeUser(userId);
		else if (userPermissionIndex > 3) {
			
			removeUser(userId);
			
			this.owner = new User();
			this.owner.setId(Integer.parseInt(userId));
		} 
		else {
			
			BitSet userPermission = new BitSet(); 
			userPermission.set(userPermissionIndex);
		
			addUser(userId, userPermission);
		}
	}
	
	public void removeUser(String userId) {
		if(sharedUsers != null)
			sharedUsers.remove(userId);
	}

	/**
	 * Creates an empty entry for an unknown user, then sets or clears the bit. Shared-user keys are the user
	 * id written as a string.
	 */
	public void enablePermission(String userId, short permissionType, boolean enable) {
		if (sharedUsers == null) 
            sharedUsers = new HashMap<String, BitSet>();
		
		
		BitSet labelPermission = sharedUsers.get(userId);
		
		if(labelPermission == null) {
			labelPermission = new BitSet();
			sharedUsers.put(userId, labelPermission);
		}
		
		// The short is used as the bit index, so a negative value makes BitSet throw
		// IndexOutOfBoundsException.
		labelPermission.set(permissionType, enable);		
	}

	/**
	 * The owner must be set before this call. User order under accessRights follows HashMap
	 * iteration, so it is not fixed.
	 */
	public org.dom4j.Document toXml() {
		org.dom4j.Document xmlDoc = DocumentHelper.createDocument();
		xmlDoc.addElement("project");

		Element root = xmlDoc.getRootElement();
		
		root.addElement("projectId").setText(String.valueOf(id));
		
		root.addElement("ownerId").setText(String.valueOf(owner.getId()));
		
		root.addElement(INDEX_FIELD.TITLE.toString()).setText(title);
		
		if (description != null)
			root.addElement("description").setText(description);
		
		if (CollectionUtils.isNotEmpty(mediaIds)) {
			
			Element relatedEntity = root.addElement("relatedEntity");
			for (String id : mediaIds) {
				
				relatedEntity.addElement("entityId").setText(id);
			}
		}
			
		
		if (sharedUsers != null && !sharedUsers.isEmpty()) {
			Element accessRights = root.addElement("accessRights");
			
			Set<String> userList = sharedUsers.keySet();
			
			for (String user : userList) {
			
				accessRights.addElement("user")
							.addAttribute("id", user)
							.setText(BitSetUtil.bitSetToString(sharedUsers.get(user)));
					
			}
		}
	
		root.addElement("status").setText(status);

		return xmlDoc;
	}
	
/**
 * The owner's own id yields false here, because only shared users are looked up. A shared user
 * passes only if the single bit for accessType is set.
 */
public boolean checkPermission(User user, PERMISSION accessType) {
		
		boolean hasPermission = false;
		if (getOwner().getId() != user.getId() && getSharedUsers() != null) {
			for (String eachSharedUser : getSharedUsers().keySet()) {
				if (eachSharedUser.equals(String.valueOf(user.getId()))) {
					hasPermission = getSharedUsers().get(eachSharedUser).get(accessType.getIndex());
					
					break;
				}	
			}
		}
		return hasPermission;
	}

	public static boolean isValidPermissionIndex(int accessIndex) {
		
		if (accessIndex == PERMISSION.VIEW.getIndex()
			||accessIndex == PERMISSION.EDIT.getIndex()
			||accessIndex == PERMISSION.COMMIT.getIndex())
				return true;
		else
			return false;
			
	}

	public boolean isOwner(User user) {
		return getOwner().getId() == user.getId();
	}
	
	/**
	 * Any key in sharedUsers grants access, even with an empty BitSet, such as one created by
	 * enablePermission with enable false.
	 */
	public boolean hasAccess(User user) {
		
		if (getOwner().getId() == user.getId()
				|| (sharedUsers != null && sharedUsers.containsKey(String.valueOf(user.getId()))))
			return true;
		
		return false;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public Map<String, BitSet> getSharedUsers() {
		return sharedUsers;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	/**
	 * Returns the title; the project has no separate name field.
	 */
	public String getName() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public User getOwner() {
		return owner;
	}

	public void setOwner(User owner) {
		this.owner = owner;
	}
		
	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}
	
	public List<String> getMediaIds() {
		return mediaIds;
	}

	public void setMediaIds(List<String> mediaIds) {
		this.mediaIds = mediaIds;
	}

	/**
	 * Creates the list on first use and ignores duplicates, so each media id appears at most once.
	 */
	public void addMediaId(String mediaId) {
		if (mediaIds == null) 
			mediaIds = new ArrayList<String>();
		
		if (!mediaIds.contains(mediaId))
			mediaIds.add(mediaId);
	}

	/**
	 * Uses List.remove(Object), which removes the first matching id and does nothing when the id
	 * is absent.
	 */
	public void removeMediaId(String mediaId) {
		if (mediaIds != null)
			mediaIds.remove(mediaId);
	}
	
	public static boolean isSystemLabel(String labelName) {
		return systemLabels.isSystemLabel(labelName);
	}

	public User getLastModBy() {
		return lastModBy;
	}

	public void setLastModBy(User lastModBy) {
		this.lastModBy = lastModBy;
	}
}
