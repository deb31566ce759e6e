/*
 * Declares storage of media groups: listing them by user id, by user, by search criteria or all at
 * once, fetching one by id, saving, deleting and counting them.
 */
package com.selmevia.insight.core.dao;

import com.selmevia.insight.core.domain.MediaGroup;
import com.selmevia.insight.core.domain.User;
import com.selmevia.insight.core.domain.search.SearchCriteria;

import java.util.List;

import org.springframework.dao.DataAccessException;

public interface MediaGroupsDao {
	public List<MediaGroup> getMediaGroups(int userId);
	
	public List<MediaGroup> getAllMediaGroups();
	
	public List<MediaGroup> getMediaGroups(User user);
	
	public List<MediaGroup> getMediaGroups(SearchCriteria searchCriteria, boolean admin);
	
	public MediaGroup getMediaGroup(int groupId);
	
	public void deleteMediaGroup(MediaGroup group);
	
	public void saveMediaGroup(MediaGroup mediaGroup) throws DataAccessException;

	public int getTotalMediaGroup();
	
	/**
	 * Takes the media id as a String, unlike the int ids used by the other lookups here.
	 */
	public void deleteMediaGroupsMedia(String mediaId);
}
