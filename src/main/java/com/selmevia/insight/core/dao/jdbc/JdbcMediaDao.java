package com.selmevia.insight.core.dao.jdbc;

import com.selmevia.insight.core.dao.MediaDao;
import com.selmevia.insight.core.domain.ExternalMedia;
import com.selmevia.insight.core.domain.LunaMedia;
import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.insight.core.domain.SharedLunaMedia;
import com.selmevia.insight.core.domain.cache.LRUCache;
import com.selmevia.insight.core.jdbc.MediaBeanHandler;
import com.selmevia.publisher.common.domain.PublisherMedia;

import java.sql.SQLException;
import java.util.List;
import java.util.Vector;

import org.apache.commons.dbutils.ResultSetHandler;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.DataAccessResourceFailureException;
import org.springframework.dao.DataRetrievalFailureException;

/**
 * Jdbc Media Dao
 * 
 * <i>Cache Constraints:</i>
 * <ul>
 * 	<li>MediaCache is triggered by a call to getLunaMedia </li>
 * 	<li>ExternalObjectData Cache is triggered by a call to getExternalMedia </li>
 * 	<li>Both caches are LRU</li> 
 * </ul>
 * 
 * @see com.selmevia.insight.core.domain.cache.LRUCache
 */
public class JdbcMediaDao extends JdbcBaseDao implements MediaDao 
{
 
    private boolean initialized = false;

    protected LRUCache mediaCache = new LRUCache();
    protected LRUCache externalObjectDataCache = new LRUCache();
    
/** 
 * The default title element name used when retrieving title from database. 
 */
    protected String mediaTitleColumnName;

    /**
     * Set the title column name used when constructing media objects.
     * 
     * @param mediaTitleColumnName the default title element name used when retrieving title from database. 
     * 
     */
    public void setMediaTitleColumnName(String mediaTitleColumnName) {
            this.mediaTitleColumnName = mediaTitleColumnName;
    }

    
    
	/**
	 * Set the maximum media cache size
	 * @param mediaCacheMaxSize
	 */
	public void setMediaCacheMaxSize(int mediaCacheMaxSize){
		mediaCache.setMaximumSize(mediaCacheMaxSize);
	}
	
    /**
     * Not needed; does nothing.
     */
    @Override
    public void setAllMediaCollections(List<MediaCollection> allMediaCollections) {
    	
	}    
    
	/**
	 * Get the media object 
	 * 
	 * @param lunaMediaId luna media identity
	 * @param updateCache update cache flag.  If true will remove the entry 
	 * from the cache first before completing the call.
	 */
	@Override
	public LunaMedia getLunaMedia(String lunaMediaId, boolean updateCache){
		
		if(updateCache){
			mediaCache.remove(lunaMediaId);
		}

		return getLunaMedia(lunaMediaId);

	}    

    
	
	/**
	 * Not supported; always returns null.
	 */
	@Override
	public LunaMedia getLunaMedia(PublisherMedia publisherMedia, boolean updateCache) {
	
		return null;
	}
    

  
    @Override
    public LunaMedia getLunaMedia(String lunaMediaId) {

    	LunaMedia media = (LunaMedia) mediaCache.get(lunaMediaId);
         
        if( media == null ){
            
           try {
              media = constructLunaMedia(lunaMediaId);
              if(media != null){
                mediaCache.put(lunaMediaId, media);	
              }
            } 
            catch (SQLException e) {
                log.error(e);
                throw new DataAccessResourceFailureException("Unexpected error, unable to retrieve PublisherMedia!", e);
            }
        }

        if(media == null){
        	throw new DataRetrievalFailureException("Unable to locate image! [" + lunaMediaId + "]");    	
        }
        else {
        	return media;
        }
  
    }

    @Override
    public ExternalMedia getExternalMedia(String identity) {

    	ExternalMedia externalObjectData = (ExternalMedia)externalObjectDataCache.get(identity);

        if( externalObjectData == null ){
            
           try {
              externalObjectData = constructExternalObjectData(identity);
              if(externalObjectData != null){
            	  externalObjectDataCache.put(identity, externalObjectData);
              }
            } 
            catch (SQLException e) {
                log.error(e);
                throw new DataAccessResourceFailureException("Unexpected error, unable to retrieve PublisherMedia!", e);
            }
        }

        if(externalObjectData == null){
        	throw new DataRetrievalFailureException("Unable to locate image! [" + identity + "]");    	
        }
        else {
        	return externalObjectData;
        }
  
    }
    
    
    /*
     * Marks the caches as initialized.
     */
    private synchronized void initialize() throws SQLException {

          if( ! initialized ) {
              log.info("initializing Cache(s)");

              initialized = true;
          }

    }



    /**
     * Construct the LunaMedia object from the database, falling back to
     * the shared media when no LunaMedia is found.
     */
    @SuppressWarnings("unchecked")
    private LunaMedia constructLunaMedia(String LunaMediaId) throws SQLException {

        ResultSetHandler mediaBeanHandler = new MediaBeanHandler(mediaTitleColumnName);
        
        LunaMedia media = (LunaMedia) constructObjectOnly(LunaMedia.class, LunaMediaId, mediaBeanHandler);
        if(media == null){
            media = (LunaMedia) constructObjectOnly(SharedLunaMedia.class, LunaMediaId, mediaBeanHandler);        	
        }
        return media;

    }    


    private ExternalMedia constructExternalObjectData(String identity) throws SQLException {

        return (ExternalMedia) constructObjectOnly(ExternalMedia.class, identity);
        
    }


    
    /* (non-Javadoc)
     * @see com.selmevia.insight.core.dao.MediaDao#saveExternalObjectData(com.selmevia.insight.core.domain.ExternalMedia)
	 */
    @Override
    public void saveExternalObjectData(ExternalMedia externalObjectData) throws DataAccessException {

    	try {
    		saveObject(externalObjectData);
    		//cache the object
    		externalObjectDataCache.put(externalObjectData.getIdentity(), externalObjectData);
        } 
        catch (SQLException e) {
        	log.error(e);
    		throw new DataAccessResourceFailureException("Unable to save newly created ExternalObjectData", e);
        }
    }


	@Override
	public void getImageFiles(List<String> mediaIds) {

		// not implemented
		
	}


	/* (non-Javadoc)
	 * @see com.selmevia.insight.core.dao.MediaDao#getExternalMediaByUser(java.lang.String, java.lang.String)
	 */
	@Override
	public List<ExternalMedia> getExternalMediaByUser(String userId, String mediaSource) throws SQLException {

		String query = "SELECT * FROM EXTERNALMEDIA WHERE OBJECTOWNERID= " + convertInput(userId) + " AND MEDIASOURCE='" + escapeSqlString(mediaSource) + "' AND ORIGINATINGURL IS NULL";

		return (List) constructObjects(ExternalMedia.class, query);
		
	}

	/* (non-Javadoc)
	 * @see com.selmevia.insight.core.dao.MediaDao#getExternalMedias(java.lang.String)
	 */
	@Override
	public List<ExternalMedia> getExternalMedias(String query) throws SQLException {

		return (List) constructObjects(ExternalMedia.class, query);
		
	}

	/* (non-Javadoc)
	 * @see com.selmevia.insight.core.dao.MediaDao#removeExternalMedia(java.util.List)
	 */
	@Override
	public void removeExternalMedia(List<ExternalMedia> mediaList) throws SQLException {

		deleteObject(mediaList);
		for (ExternalMedia media : mediaList) {
			externalObjectDataCache.remove(media.getIdentity());
		}
		
	}


	@Override
	public Vector<String> getImageExportUrls(String templateName) throws DataAccessException {
		return null;
	}


	@Override
	public Vector<String> getExternalMediaExportUrls(String templateName) throws DataAccessException {
		return null;
	}


	@Override
	public Vector<String> getImageExportUrls(PublisherMedia publisherMedia) throws DataAccessException {
		return null;
	}


	private static String escapeSqlString(String value) {
		return value == null ? null : value.replace("'", "''");
	}


}
