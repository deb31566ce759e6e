/*
 * Reads and writes relations that map a source collection's fields onto the fields of a
 * destination standard, building SQL against the relation table named by getMetadataBean and
 * against MEDIAFIELDSTANDARDS for id and name lookups. A single relation looked up by standard
 * name goes through an LRU cache keyed "sourceId:fieldName:standardName" in lower case; on a miss
 * the name is turned into an id by getStandardId, the table is queried, and only a found relation
 * is cached. initialize fills that cache once from stored relations, startMaintenance purges it
 * and clears the flag, and endMaintenance reloads it. updateOrSaveMediaFieldRelations deletes the
 * rows for one source standard id before a batch insert. Query failures surface as
 * DataRetrievalFailureException and insert failures as DataIntegrityViolationException.
 */
package com.selmevia.insight.core.dao.jdbc;

import com.selmevia.insight.core.dao.MediaFieldRelationDao;
import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.insight.core.domain.MediaFieldRelation;
import com.selmevia.insight.core.domain.cache.LRUCache;
import com.selmevia.insight.core.domain.logic.Maintainable;
import com.selmevia.insight.core.utils.ParsingUtils;

import java.security.InvalidParameterException;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.dbutils.handlers.BeanListHandler;
import org.apache.commons.dbutils.handlers.ScalarHandler;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.dao.DataRetrievalFailureException;
import org.springframework.util.CollectionUtils;

/**
 * Jdbc Media Field Relation Dao 
 * <br><br>
 * Manages the relations between the fields of a source collection and the fields
 * of a destination standard.
 * 
 * <b>Cache rules</b>
 * 
 *  Relations are cached by sourceStandardId:sourceFieldName:destStandardName (all lower case).
 */
public class JdbcMediaFieldRelationDao extends JdbcBaseDao implements MediaFieldRelationDao, Maintainable {
    
	/** The maximum cache size for media field relations. */
	protected int maximumMediaFieldRelationCache = 1000;

	/** The media field relations cache     */
    protected LRUCache mediaFieldRelationsCache = new LRUCache();
    
    /** Determine if the initialize(db load) step has been performed*/
    private boolean initialized = false;
    
    /* (non-Javadoc)
	 * @see com.selmevia.insight.core.dao.MediaFieldRelationDao#getAllMediaFieldRelations(com.selmevia.insight.core.domain.MediaCollection, java.lang.String)
	 */
    @Override
    public List<MediaFieldRelation> getAllMediaFieldRelations(MediaCollection sourceCollection, String destStandardName) throws DataAccessException {
        
        // The new instance is used only for its class, so that getMetadataBean can supply the
        // relation table name.
        MediaFieldRelation mfr = new MediaFieldRelation();
        StringBuilder query = new StringBuilder("SELECT * FROM " + this.getMetadataBean(mfr.getClass()).getTableName());
        // The IN list holds a single quoted id; escapeSqlString doubles embedded quotes, so an id
        // O'Neil is written as 'O''Neil'.
        query.append(" WHERE SOURCESTANDARDID IN ('" + escapeSqlString(sourceCollection.getId()) + "')" );
        query.append(" AND ( DESTSTANDARDNAME = '" + escapeSqlString(destStandardName) + "')");
        try 
        {
            // BeanListHandler builds one MediaFieldRelation per returned row.
            return (List<MediaFieldRelation>)constructObject(query, new BeanListHandler(MediaFieldRelation.class));
        } 
        catch (SQLException e) {
            log.error(e.getMessage());
            e.printStackTrace();
            throw new DataRetrievalFailureException(
                    "Unexpected error, unable to retrieve media field relations for this field", e);
        }
    }

    /* (non-Javadoc)
	 * @see com.selmevia.insight.core.dao.MediaFieldRelationDao#getAllMediaFieldRelations(com.selmevia.insight.core.domain.MediaCollection, int)
	 */
    @Override
    public List<MediaFieldRelation> getAllMediaFieldRelations(MediaCollection sourceCollection, int destStandardId) throws DataAccessException {
        
        MediaFieldRelation mfr = new MediaFieldRelation();
        StringBuilder query = new StringBuilder("SELECT * FROM " + this.getMetadataBean(mfr.getClass()).getTableName());
        query.append(" WHERE SOURCESTANDARDID IN ('" + escapeSqlString(sourceCollection.getId()) + "')" );
        // The id is an int, so it is appended as a bare number without quotes.
        query.append(" AND ( DESTSTANDARDID = " + destStandardId + ")");
        try 
        {
            return (List<MediaFieldRelation>)constructObject(query, new BeanListHandler(MediaFieldRelation.class));
        } 
        catch (SQLException e) {
            log.error(e.getMessage());
            e.printStackTrace();
            throw new DataRetrievalFailureException(
                    "Unexpected error, unable to retrieve media field relations for this field", e);
        }
    }
    
    /* (non-Javadoc)
	 * @see com.selmevia.insight.core.dao.MediaFieldRelationDao#getAllMediaFieldRelations(java.util.List, java.lang.String)
	 */
    @Override
    public List<MediaFieldRelation> getAllMediaFieldRelations(List<MediaCollection> sourceCollectionList, String destStandardName) throws DataAccessException {

    	// The name is resolved to an id first; an unknown name gives -1, and the query then
    	// filters on DESTSTANDARDID = -1.
    	return getAllMediaFieldRelations(sourceCollectionList, this.getStandardId(destStandardName) );
        
    }
    
    /* (non-Javadoc)
	 * @see com.selmevia.insight.core.dao.MediaFieldRelationDao#getAllMediaFieldRelations(java.util.List, int)
	 */
    @Override
    public List<MediaFieldRelation> getAllMediaFieldRelations(List<MediaCollection> sourceCollectionList, int destStandardId) throws DataAccessException {
        
    	// A null or empty list returns null rather than an empty list, and it also avoids building
    	// an empty "IN ( )" clause.
    	if(sourceCollectionList == null || sourceCollectionList.size() == 0){
    		return null;
    	}
    	
    	// The flag puts a comma before every id except the first, so ids a and b give IN
    	// ('a','b').
    	boolean firstEntry = true;
        MediaFieldRelation mfr = new MediaFieldRelation();
        StringBuilder query = new StringBuilder("SELECT * FROM " + this.getMetadataBean(mfr.getClass()).getTableName());
        query.append(" WHERE ( SOURCESTANDARDID IN (" );
        
        for (MediaCollection mc : sourceCollectionList) {
        	
           if(!firstEntry){
        	  query.append(",");  
           }
           
           query.append("'" + escapeSqlString(mc.getId()) + "'");
           firstEntry = false;
        }	
        
        // The first parenthesis closes the IN list and the second closes the group opened after
        // WHERE.
        query.append(" ) ) " );
        
        query.append(" AND ( DESTSTANDARDID = " + destStandardId + ")");
        try 
        {
            return (List<MediaFieldRelation>)constructObject(query, new BeanListHandler(MediaFieldRelation.class));
        } 
        catch (SQLException e) {
            log.error(e.getMessage());
            e.printStackTrace();
            throw new DataRetrievalFailureException(
                    "Unexpected error, unable to retrieve media field relations for this collection", e);
        }
    }
    
    /**
     * Look up the id of the standard with the given name; -1 when there is none.
     */
    public int getStandardId(String destStandardName) throws DataAccessException {
        
        StringBuilder query = new StringBuilder("SELECT DISTINCT STANDARDID FROM MEDIAFIELDSTANDARDS");
        query.append(" WHERE ( STANDARDNAME = '" + escapeSqlString(destStandardName) + "' )");
        try 
        {
            // ScalarHandler(1) yields the first column of the first row, or null when no standard
            // has that name.
            Object searchResult = constructObject(query, new ScalarHandler(1));

            // The value is read through its string form, so a numeric 7 from the driver becomes
            // the int 7; no match gives -1.
            return searchResult == null ? -1 : Integer.parseInt(searchResult.toString());
        } 
        catch (SQLException e) {
            log.error(e.getMessage());
            e.printStackTrace();
            throw new DataRetrievalFailureException(
                    "Unexpected error, unable to retrieve media field relations for this field", e);
        }
    }
    
    /**
     * Look up the name of the standard with the given id.
     */
    public String getStandardName(int destStandardId) throws DataAccessException {
        
        StringBuilder query = new StringBuilder("SELECT DISTINCT STANDARDNAME FROM MEDIAFIELDSTANDARDS");
        query.append(" WHERE ( STANDARDID = " + destStandardId + " )");
        try 
        {
            // DISTINCT keeps a repeated name row from yielding duplicates; only the first row's
            // first column is used.
            Object searchResult = constructObject(query, new ScalarHandler(1));

            return searchResult.toString();
        } 
        catch (SQLException e) {
            log.error(e.getMessage());
            e.printStackTrace();
            throw new DataRetrievalFailureException(
                    "Unexpected error, unable to retrieve media field relations for this field", e);
        }
    }
    
    /* (non-Javadoc)
	 * @see com.selmevia.insight.core.dao.MediaFieldRelationDao#getMediaFieldRelation(com.selmevia.insight.core.domain.MediaCollection, java.lang.String, java.lang.String)
	 */
    @Override
    public MediaFieldRelation getMediaFieldRelation(MediaCollection sourceCollection, String sourceFieldName, String destStandardName) throws DataAccessException {
        
        MediaFieldRelation mfr = null;
        // The key is built in lower case, so id "Col1", field "Title" and standard "DC" share the
        // entry "col1:title:dc" with any casing of the same values.
        mfr = (MediaFieldRelation)mediaFieldRelationsCache.get(sourceCollection.getId().toLowerCase() + ":" + sourceFieldName.toLowerCase() + ":" + destStandardName.toLowerCase());
        if (mfr == null)
        {
            
            // On a miss the name is resolved to an id and the table is queried; a relation that is
            // not found is not cached, so each repeated miss queries the database again.
            mfr = getMediaFieldRelation(sourceCollection , sourceFieldName, this.getStandardId(destStandardName));
            if ( mfr != null )
            {
                // The key is rebuilt exactly as in the lookup above, so the next call with the
                // same values is a hit.
                mediaFieldRelationsCache.put(sourceCollection.getId().toLowerCase() + ":" + sourceFieldName.toLowerCase() + ":" + destStandardName.toLowerCase(), mfr);
            }
        }

    	return mfr;
        
    }
    
    /* (non-Javadoc)
	 * @see com.selmevia.insight.core.dao.MediaFieldRelationDao#getMediaFieldRelation(com.selmevia.insight.core.domain.MediaCollection, java.lang.String, int)
	 */
    @Override
    public MediaFieldRelation getMediaFieldRelation(MediaCollection sourceCollection, String sourceFieldName, int destStandardId) throws DataAccessException {
        
        MediaFieldRelation mfr = new MediaFieldRelation();
        StringBuilder query = new StringBuilder("SELECT * FROM " + this.getMetadataBean(mfr.getClass()).getTableName());
        // All three conditions must match exactly; the text values are quoted and escaped, while
        // the standard id is numeric.
        query.append(" WHERE ( SOURCESTANDARDID = '" + escapeSqlString(sourceCollection.getId()) + "')" );
        query.append(" AND ( SOURCEFIELDNAME = '" + escapeSqlString(sourceFieldName) + "')" );
        query.append(" AND ( DESTSTANDARDID = " + destStandardId + ")");
        try {
            List<MediaFieldRelation> searchResult = (List<MediaFieldRelation>)constructObject(query, new BeanListHandler(MediaFieldRelation.class));

            // When several rows match, the first returned row is used; no rows gives null.
            return CollectionUtils.isEmpty(searchResult) ? null : searchResult.get(0);
        } catch (SQLException e) {
            log.error(e.getMessage());
            e.printStackTrace();
            throw new DataRetrievalFailureException(
                    "Unexpected error, unable to retrieve media field relations for this field", e);
        }
    }


	/**
	 * Load the media field relations cache if not done yet.
	 */
	public synchronized void initialize() throws SQLException {

        // The method is synchronized and checks the flag, so concurrent callers load the cache
        // only once until startMaintenance clears the flag.
        if( ! initialized ) {

            log.debug("initializing Cache(s)");

            initializeMediaFieldRelations();
            
            this.initialized = true;
        }

	}

	
	/**
	 * Initialize the media field relations cache. 
	 * 
	 * @throws SQLException
	 * @throws ClassCastException 
	 */
    private void initializeMediaFieldRelations() throws SQLException, ClassCastException {

        log.debug("Creating new media field relations cache");

        // The cache is replaced by a new instance sized to maximumMediaFieldRelationCache (1000 by
        // default), which drops any previous entries.
        mediaFieldRelationsCache = new LRUCache(maximumMediaFieldRelationCache);
        HashMap<Integer, String> standardIdNameMap = new HashMap<Integer, String>();
        // The new cache's maximum size is passed to getAllObjects along with the relation class.
        Collection<MediaFieldRelation> allMediaFieldRelations = getAllObjects(MediaFieldRelation.class, mediaFieldRelationsCache.getMaximumSize());

        if(!CollectionUtils.isEmpty(allMediaFieldRelations)) {

            for (MediaFieldRelation mediaFieldRelation : allMediaFieldRelations ) {

                // Each distinct destination id costs one getStandardName query; for example, 500
                // relations that point to 2 standards need only 2 lookups.
                if(!standardIdNameMap.containsKey(mediaFieldRelation.getDestStandardId()))
                {
                    standardIdNameMap.put(mediaFieldRelation.getDestStandardId(), getStandardName(mediaFieldRelation.getDestStandardId()));
                }
                
                // This key has the same form as the one used by getMediaFieldRelation with a
                // standard name, so preloaded relations are found there without a query.
                mediaFieldRelationsCache.put(mediaFieldRelation.getSourceStandardId().toLowerCase() + 
                        ":" + mediaFieldRelation.getSourceFieldName().toLowerCase() + 
                        ":" + standardIdNameMap.get(mediaFieldRelation.getDestStandardId()).toLowerCase(), 
                        mediaFieldRelation);
            }
        }
        log.debug("Completed media field relations cache.");

	}

	/* (non-Javadoc)
	 * @see com.selmevia.insight.core.domain.logic.Maintainable#startMaintenance()
	 */
	@Override
	public void startMaintenance() throws Exception {
		// Clear cache
		mediaFieldRelationsCache.purge();
        // Clearing the flag lets the initialize call in endMaintenance rebuild the cache instead
        // of returning early.
        this.initialized = false;		
	}

	/* (non-Javadoc)
	 * @see com.selmevia.insight.core.domain.logic.Maintainable#endMaintenance()
	 */
	@Override
	public void endMaintenance() throws Exception {
        // The cache is reloaded from the database, because startMaintenance purged it and cleared
        // the flag.
        initialize();		
	}
	
    /**
     * Replace the stored relations of the first relation's source standard with the given ones.
     */
	public void updateOrSaveMediaFieldRelations(List<MediaFieldRelation> mediaFieldRelations) throws SQLException, InvalidParameterException {

		// A null list skips the purge and an empty list does too; saveMediaFieldRelations then
		// only logs.
		if (mediaFieldRelations!=null)
		{
		   if (mediaFieldRelations.size()>0)
		   {
		      // Only the first relation's source standard id is purged, so any rows for other
		      // source ids in the list stay in place before the insert.
		      purgeMediaFieldRelations(mediaFieldRelations.get(0).getSourceStandardId());
		   }
		}
		
		saveMediaFieldRelations(mediaFieldRelations);
	}
	
    /* (non-Javadoc)
	 * @see com.selmevia.insight.core.dao.MediaFieldRelationDao#saveMediaFieldRelations(java.util.List)
	 */ 
    @Override
    public void saveMediaFieldRelations(List<MediaFieldRelation> mediaFieldRelations) throws DataAccessException {
       
        // A null or empty list is not an error; it only logs at debug level.
        if( !CollectionUtils.isEmpty(mediaFieldRelations) ) {
            try {
                // The inserted relations are written to the database only; the cache is not
                // updated here.
                batchInsert(mediaFieldRelations);
            }
            catch (SQLException e) {
                log.error("Unexpected error, unable to insert media field relations into table.");
                e.printStackTrace();
                throw new DataIntegrityViolationException(
                        "Unexpected error, unable to insert media field relations into table.", e);
            }
        }
        else{
            log.debug("No MediaFieldRelations found");
        }
    }
    
    public void purgeMediaFieldRelations(String lunaSourceId) {
        
        try {
            // The id must split on "~" into exactly three parts, so "a~b~c" passes while "a~b" or
            // null is rejected.
            String[] result = ParsingUtils.splitIgnoreCaseTrim(lunaSourceId, "~");
            if((result == null) || (result.length != 3)){
            	throw new Exception("Invalid luna collection id: " + lunaSourceId);
            }
            
            // Every row whose SOURCESTANDARDID equals the whole id is deleted; the cache is left
            // untouched.
            deleteObjects(MediaFieldRelation.class, "SOURCESTANDARDID", lunaSourceId);            
        }
        catch (Exception e) {
            // Both the validation exception and any failure from deleteObjects reach the caller as
            // an unchecked RuntimeException.
            throw new RuntimeException(e);
        }
        
    }

    /**
     * Single quotes are doubled so the value stays inside a quoted SQL literal; null is returned
     * unchanged.
     */
    private static String escapeSqlString(String value) {
        return value == null ? null : value.replace("'", "''");
    }

	
}
