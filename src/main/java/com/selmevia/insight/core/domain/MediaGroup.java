/*
 * Holds a group of media ids along with its owner, folder and display settings, and keeps the id
 * list in order. Ids and sequence numbers arrive through separate setters; once both are present,
 * the ids are reordered by sequence, and getMediaSequences reports the current positions as
 * 0..n-1. The other methods edit the same mediaIds list in place.
 */
package com.selmevia.insight.core.domain;

import com.selmevia.insight.core.utils.InsightCoreUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

import org.springframework.dao.DataRetrievalFailureException;

public class MediaGroup implements Displayable, Serializable {
	private int id;
	private int userId;
	private String username;
	private int folderId;
	private String displayName;
	private String password;
	private String description;
	private boolean publiclyViewable;
	private ArrayList mediaIds, mediaSequences;

	private static final long serialVersionUID = 70000L;

	/**
	 * Moves a media from its current place and puts it after the targetMedia.
	 * This removes the current media from the list and reinserts it after
	 * targetMedia. If targetMedia is null, then media is inserted at beginning
	 * of list.
	 */
	public void moveMedia(String sourceId, String targetId)
			throws DataRetrievalFailureException {
		// Fails when the source is absent, or when a non-null target is absent.
		if (!mediaIds.contains(sourceId)
				|| (!mediaIds.contains(targetId) && targetId != null))
			throw new DataRetrievalFailureException("PublisherMedia Not Moved");

		// The source is removed before the target is looked up, so the index found already
		// reflects the shorter list; e.g. moving a after c in [a, b, c] leaves [b, c], finds c at
		// 1, inserts at 2, giving [b, c, a].
		mediaIds.remove(sourceId);

		int insertIndex = targetId == null ? 0 : 1 + mediaIds
				.lastIndexOf(targetId);
		mediaIds.add(insertIndex, sourceId);
	}

	public void removeMedia(List removeMediaIds) {
		for (Object id : removeMediaIds) {
			mediaIds.remove(id);
		}
	}
	
	public List<String> getMediaGroupMediaIdsByCollectionId(String collectionId)
	{
		Iterator<Object> iter = mediaIds.iterator();
		List<String> toReturn = new ArrayList<String>();
		while(iter.hasNext())
		{
		  Object mediaId = iter.next();
		  // Each id is cast to String and its collection id extracted; matches keep their list
		  // order.
		  if(InsightCoreUtils.getCollectionIdFromLunaMediaId((String) mediaId).equals(collectionId))
		  {
			  toReturn.add((String)mediaId);
		  }
		}
		return toReturn;
	}

	public void removeMedia(Object removeMediaId) {
		ArrayList<Object> removeMediaIds = new ArrayList<Object>();
		removeMediaIds.add(removeMediaId);
		removeMedia(removeMediaIds);
	}

	public void addMedia(List addMediaIds) {
		for (Object obj : addMediaIds) {
			addMedia(obj);
		}
	}

	public void addMedia(Object mediaId) {
		// Ids already present are skipped, so adding through this method never creates duplicates.
		if (!mediaIds.contains(mediaId)) {
			mediaIds.add(mediaId);
		}
	}

	/**
	 * Sort the mediaIds according to the mediaSequences
	 */
	public void sortMediaIds() {
		// Pairs the i-th sequence with the i-th id and lets the TreeMap order them by sequence,
		// e.g. ids [x, y, z] with sequences [2, 0, 1] give [y, z, x]; mediaIds needs at least as
		// many entries as mediaSequences, and a repeated sequence replaces the earlier id.
		TreeMap sortedMediaIds = new TreeMap();
		for (int i = 0; i < mediaSequences.size(); i++) {
			sortedMediaIds.put(mediaSequences.get(i), mediaIds.get(i));
		}
		mediaIds = new ArrayList(sortedMediaIds.values());
	}

	public void setSortedMediaIds(ArrayList mediaIds) {
		this.mediaIds = mediaIds;
	}

	public void setMediaIds(ArrayList mediaIds) {
		this.mediaIds = mediaIds;
		// Whichever list is set second triggers the sort, so the two setters may be called in
		// either order.
		if (mediaSequences != null)
			sortMediaIds();
	}

	public ArrayList getMediaIds() {
		if (mediaIds == null)
			mediaIds = new ArrayList(0);
		return mediaIds;
	}

	public ArrayList getMediaSequences() {
		// Built from the size of mediaIds rather than the stored sequences, e.g. three ids give
		// [0, 1, 2], so the current list order is what callers read back.
		ArrayList sequences = new ArrayList();
		if (mediaIds != null) {
			for (int i = 0; i < mediaIds.size(); i++) {
				sequences.add(Integer.valueOf(i));
			}
		}
		return sequences;
	}

	public void setMediaSequences(ArrayList mediaSequences) {
		this.mediaSequences = mediaSequences;
		if (mediaIds != null)
			sortMediaIds();
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public int getFolderId() {
		return folderId;
	}

	public void setFolderId(int folderId) {
		this.folderId = folderId;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public boolean isPubliclyViewable() {
		return publiclyViewable;
	}

	public void setPubliclyViewable(boolean publiclyViewable) {
		this.publiclyViewable = publiclyViewable;
	}

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String toString() {
		return "PublisherMedia Group[" + id + "]: " + displayName;
	}

}
