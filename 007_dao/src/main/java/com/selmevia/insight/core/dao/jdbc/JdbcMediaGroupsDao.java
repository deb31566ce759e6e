/*
 * Keeps media groups in an LRU cache backed by JDBC tables, and answers group queries either from
 * that cache or with SQL built on the fly. The initialize method fills the cache once, guarded by
 * a flag. Single-group, sample and full-list reads go through the cache. Search and per-user
 * queries always hit the database. Save and delete paths update the database and then evict,
 * reload or re-put the affected groups so the cache follows the stored rows. The maintenance hooks
 * must be called in order: startMaintenance empties the cache, and endMaintenance reloads it.
 */
package com.selmevia.insight.core.dao.jdbc;

import com.selmevia.insight.core.dao.MediaGroupsDao;
import com.selmevia.insight.core.domain.MediaGroup;
import com.selmevia.insight.core.domain.User;
import com.selmevia.insight.core.domain.cache.LRUCache;
import com.selmevia.insight.core.domain.logic.Maintainable;
import com.selmevia.insight.core.domain.search.SearchCriteria;
import com.techempower.ReflectiveComparator;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.dbutils.handlers.BeanListHandler;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.DataRetrievalFailureException;

public class JdbcMediaGroupsDao extends JdbcBaseDao implements MediaGroupsDao, Maintainable
{
    /**
     * Cache for PublisherMedia Groups
     */
	protected LRUCache mediaGroupsCache = new LRUCache();
	
	/**
	 * Becomes true only after the cache has loaded successfully, and startMaintenance resets it to
	 * false.
	 */
	protected boolean initialized = false;
	
    /**
     * Load the media groups cache once
     */
    protected synchronized void initialize() throws DataRetrievalFailureException 
    {
    	// Repeat calls do nothing, and synchronized stops two threads from loading the cache at
    	// the same time.
    	if(initialized)
    		return;
    
    	log.debug("initialize()");
    	try {
			constructMediaGroupsCache(); 
			// This is set only after the load succeeds, so a failed load is tried again on the
			// next call.
			initialized = true;
    	}
    	catch(SQLException e) {
			log.error(e.getMessage());
			e.printStackTrace();
			throw new DataRetrievalFailureException("Unexpected error, unable to load PublisherMedia Groups Cache! ", e );
    	}
    }
    
    /**
     * Remove the media group from the data source.
     **/
	@Override
	public void deleteMediaGroup(MediaGroup mg)
	{
		try
	    {	
			// The cache entry is evicted before the row is deleted, so a failed delete still
			// leaves the group out of the cache, and later reads fall back to the database.
			mediaGroupsCache.remove(mg.getId());
	        deleteObject(mg);
	    }
		catch(SQLException e) {
			log.error(e.getMessage());
			e.printStackTrace();
			throw new DataRetrievalFailureException("Unexpected error, unable to delete PublisherMedia Group, id=" + mg.getId(), e );
		}		
	}

	/**
	 * Gets a media group for the given ID
	 * @param groupId 
	 * @return MediaGroup instance
	 */
	@Override
	public MediaGroup getMediaGroup(int groupId)
	{
			MediaGroup mg;
			try
		    {	
				// Lookup uses the boxed int id, the same key type that the cache-building and save
				// paths put. On a miss the group is loaded from the database but not added to the
				// cache.
				mg = (MediaGroup)(mediaGroupsCache.get(groupId));
				if(mg == null) {
					mg = (MediaGroup)constructObject(MediaGroup.class, groupId);
				}
				return mg;
		    }
			catch(SQLException e){
				log.error(e.getMessage());
				e.printStackTrace();
				throw new DataRetrievalFailureException("Unexpected error, unable to retrieve PublisherMedia Groups for id=" + groupId, e );
			}
	}
	
	@Override
	public List<MediaGroup> getMediaGroups(int sampleSize)
	{
		// No database query is run here; the result reflects only what the cache holds at the
		// moment.
		return (List<MediaGroup>)(mediaGroupsCache.getSome(sampleSize));
	}

	@Override
	public List<MediaGroup> getAllMediaGroups()
	{
		return (List<MediaGroup>)(mediaGroupsCache.getAll());
	}
	
	/**
	 * Returns a List of MediaGroups based on a search criteria and 
	 * whether non-public groups are included.
	 * Searches in displayName and description fields.
	 * 
	 * @param groupSearchCriteria
	 * @param includeNonPublicGroups 
	 * @return MediaGroups
	 */
	@Override
	public List<MediaGroup> getMediaGroups(SearchCriteria groupSearchCriteria, boolean includeNonPublicGroups) {	
		
		boolean firstEntry = true;
		
		// used to look up the media groups table name
		MediaGroup mg = new MediaGroup();

		// A MediaGroup instance is needed only so the metadata lookup can resolve the table name.
		StringBuilder query = new StringBuilder("SELECT * FROM " + getMetadataBean(mg.getClass()).getTableName() );

		// firstEntry records whether WHERE has been written yet, so each later filter starts with
		// WHERE or AND. For example, excluding non-public groups and searching "art" gives "WHERE
		// (publiclyViewable = 1) AND ( ( displayName LIKE '%art%' ) OR ( description LIKE '%art%'
		// ) )".
		if (!includeNonPublicGroups) {
			query.append(" WHERE (publiclyViewable = 1) ");
			firstEntry = false;
		}
		
		// filter groups by users
		if (groupSearchCriteria.getUsers() != null
				&& groupSearchCriteria.getUsers().size() > 0) {
			// The size check skips an empty user list, which would otherwise produce an invalid
			// "IN ( )".
			String concat = firstEntry ? " WHERE " : " AND ";
			firstEntry = false;
			query.append(concat + " (userId IN ( ");
			
			String userIdAppendPrefix = "";
			for (User u : groupSearchCriteria.getUsers()) {
				query.append(userIdAppendPrefix + u.getId());
				userIdAppendPrefix = ", ";
			}
			
			query.append(" ) ) ");
		}
		
		// getSearchText must not be null, because trim is called on it directly.
		if (!groupSearchCriteria.getSearchText().trim().equals("")) {
			
			String concat = firstEntry ? " WHERE " : " AND ";
			firstEntry = false;
			query.append(concat + " ( ");
			query.append(" ( displayName LIKE '%"
					+ escapeForSql(groupSearchCriteria.getSearchText().trim()) + "%' ");
			// include the group description in the search
			query.append("  ) OR ( ");
			query.append(" description LIKE '%"
					+ escapeForSql(groupSearchCriteria.getSearchText().trim()) + "%' ");
			query.append(" ) ) ");
		}
		
		// Unless includeLocked is set, only groups with a null or empty password are kept.
		if (!groupSearchCriteria.isIncludeLocked()) {
			String concat = firstEntry ? " WHERE " : " AND ";
			firstEntry = false;
			query.append(concat + " (password IS NULL OR password = '') ");
		}
		
		query.append(" ORDER BY displayName ");
			
		try {
			List<MediaGroup> searchResult = (List<MediaGroup>) constructObject(
					query, new BeanListHandler(MediaGroup.class)); 

			return searchResult;
		}
		catch(SQLException e){
			log.error(e.getMessage());
			e.printStackTrace();
			throw new DataRetrievalFailureException("Unexpected error, unable to retrieve PublisherMedia Groups for this groupSearchCriteria", e );
		}
	}

	@Override
	public List<MediaGroup> getMediaGroups(User user)
	{
		try
		{
			// Rows come back unsorted and are then sorted in memory by getDisplayName through
			// reflection.
			List<MediaGroup> myGroups = (List<MediaGroup>)constructObject("SELECT * FROM MEDIAGROUPS WHERE userId=" + user.getId(), new BeanListHandler(MediaGroup.class));
			Collections.sort(myGroups, new ReflectiveComparator("getDisplayName", 2));
			return myGroups;
		}

		catch(SQLException e){
			log.error(e.getMessage());
			e.printStackTrace();
			throw new DataRetrievalFailureException("Unexpected error, unable to retrieve PublisherMedia Groups for User id=" + user.getId(), e );
		}
	}
	
	/**
	 * Add a new media group to the database or update existing media group info
	 **/
	@Override
	public synchronized void saveMediaGroup(MediaGroup mediaGroup) throws DataAccessException
	{
		try
	    {	
			// After saving, the group is read back by id, so the cache holds the stored row rather
			// than the caller's object.
			saveObject(mediaGroup);
		
			// put the saved media group into our cache
			mediaGroup = (MediaGroup)constructObject(MediaGroup.class, mediaGroup.getId());
	        mediaGroupsCache.put(mediaGroup.getId(), mediaGroup);
			
	    } catch(SQLException e)
	    {
			log.error(e.getMessage());
			e.printStackTrace();
			throw new DataRetrievalFailureException("Error saving media group: displayName=" + mediaGroup.getDisplayName(), e );
	    }
	}
	
	@Override
	public void deleteMediaGroupsMedia(String mediaId)
	{
		int id = 0;
		try
		{
			// The affected group ids are collected before the DELETE, because once the mapping
			// rows are gone they can no longer be found.
			List<Object[]> mediaGroups = (ArrayList<Object[]>)getObjectsAsList("SELECT MEDIAGROUPID AS ID FROM MEDIAGROUPMEDIAMAP WHERE MEDIAID= " + convertInput(mediaId));
			
			for(Object[] mg : mediaGroups){
				Object[] rowData = mg;
				id = Integer.parseInt(rowData[0].toString());
				// Affected groups are evicted first, so a stale copy that still lists the media is
				// not served.
				mediaGroupsCache.remove(id);
			}				
			
			// remove all entries for this media ID from all groups mapping table
			doUpdateOrSimpleInsert("DELETE FROM MEDIAGROUPMEDIAMAP WHERE MEDIAID = " + convertInput(mediaId));
			
			// reload the affected groups into the cache
			for(Object[] mg : mediaGroups){
				id = Integer.parseInt(mg[0].toString());
				// Each affected group is reloaded after the DELETE; a null result is not
				// re-cached.
				MediaGroup reloaded = (MediaGroup)constructObject(MediaGroup.class, id);
				if (reloaded != null)
					mediaGroupsCache.put(id, reloaded);
			}
		}
		catch (SQLException e)
		{
			e.printStackTrace();
			log.error("Deleting mediaId = " +mediaId + " from mediaGroup failed",e);
			throw new DataRetrievalFailureException("Unexpected error, unable to delete mediaId = " + mediaId + " from PublisherMedia Groups", e );
		}
	}
	/**
	 * The whole cache is rebuilt first so that the scan sees every group. The collection's media
	 * ids are then gathered, and each distinct one is passed to deleteMediaGroupsMedia.
	 */
	public synchronized void purgeCollectionMedia(String collectionId){
		
		//Update cache with all mediagroups 
		try {
			constructMediaGroupsCache();
		} catch (SQLException e1) {
			e1.printStackTrace();
			throw new DataRetrievalFailureException("Unexpected error, unable to load PublisherMedia Groups Cache! ", e1 );
		}
		List<MediaGroup> mgs = new ArrayList<MediaGroup>();
		List<String> mediaIdsToDelete = new ArrayList<String>();
		
		mgs 	= getAllMediaGroups();
		for (MediaGroup mg: mgs){
			mediaIdsToDelete.addAll(mg.getMediaGroupMediaIdsByCollectionId(collectionId));
		}
		
		HashMap<String,String> uniqueMediaIds = new HashMap<String,String>();
			
		// HashMap keys remove duplicates and nulls are skipped, so a media id shared by several
		// groups is deleted, and its groups reloaded, only once.
		for (String mediaId  : mediaIdsToDelete){
			if (mediaId != null)
				uniqueMediaIds.put(mediaId, null);
		}
			
		for (String mediaIdToDelete : uniqueMediaIds.keySet()){
			deleteMediaGroupsMedia(mediaIdToDelete);	
		}
	}
	
    /**
     * Fills the media groups cache used by this class
     */
    private void constructMediaGroupsCache() throws SQLException
    {   
    	if (log.isDebugEnabled())
        	log.debug("Start constructing PublisherMedia Groups cache.");

    	Collection<MediaGroup> allMediaGroups = new ArrayList<MediaGroup>();
		// Loading stops at the cache's maximum size, so groups beyond that limit are not cached.
		allMediaGroups = getAllObjects(MediaGroup.class, mediaGroupsCache
				.getMaximumSize());
		int count = 0;
        for (MediaGroup mg : allMediaGroups)
        {
        	// put overwrites any entry with the same id, and nothing is cleared first, so cached
        	// groups that were not returned stay in place.
        	mediaGroupsCache.put(new Integer(mg.getId()), mg);
            
            if (log.isDebugEnabled())
            {
                count++;
                // Logs the 1st, 51st, 101st and so on, but only while debug is enabled.
                if (count % 50 == 1)
                {
                    log.info("Adding MediaGroup: " + mg.getDisplayName() + ", # " + count + " of " +   
                    		allMediaGroups.size() + " total PublisherMedia Groups.");
                }
            }
        }

        if (log.isDebugEnabled())
        {
        	log.debug("Finished constructing PublisherMedia Groups cache.");
        }
    }
	
	@Override
	public int getTotalMediaGroup()
	{
		// This counts cached entries, not database rows.
		return mediaGroupsCache.size();
	}


	public void setMediaGroupsCacheMaxSize(int mediaGroupsCacheMaxSize)
	{
		// This also caps how many groups constructMediaGroupsCache loads.
		this.mediaGroupsCache.setMaximumSize(mediaGroupsCacheMaxSize);
	}
	
	@Override
	public void startMaintenance() throws Exception {
		// Until endMaintenance calls initialize, cache-backed reads see an empty cache.
		mediaGroupsCache.purge();
		initialized = false;
		
	}

	@Override
	public void endMaintenance() throws Exception {
		initialize();
	}

}
