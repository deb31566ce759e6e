package com.selmevia.insight.core.dao;

import com.selmevia.insight.core.domain.ExtendedCollectionProperties;
import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.insight.core.domain.SharedMediaCollection;

import java.util.List;

import org.springframework.dao.DataAccessException;

/**
 * Reads and changes media collections. Failures arrive as DataAccessException, except from
 * suspendMediaCollection, which declares nothing.
 */
public interface MediaCollectionDao {

    public ExtendedCollectionProperties getDefaultExtendedCollectionProperties() throws DataAccessException;

    /**
     * Unlike getDefaultExtendedCollectionProperties, this returns the properties for the
     * all-collections case.
     */
    public ExtendedCollectionProperties getAllCollectionsExtendedCollectionProperties() throws DataAccessException;

    /**
     * Retrieves an instance of a MediaCollection
     * identified by the given Collection ID.
     * 
     * @param collectionId The unique ID of the collection to retrieve
     * @return The MediaCollection with the given ID.
     * @throws DataAccessException
     */
    public MediaCollection getMediaCollection(String collectionId) throws DataAccessException;
    
    /**
     * There are three list views: public, local and all. Pick the one matching the scope being
     * shown.
     */
    public List<MediaCollection> getPublicMediaCollections() throws DataAccessException;
    
    public List<MediaCollection> getLocalMediaCollections() throws DataAccessException;
    
    public List<MediaCollection> getAllMediaCollections()throws DataAccessException;
    
    public void saveMediaCollection(final MediaCollection featuredCollection)throws DataAccessException;
    
    public void deleteMediaCollection(final MediaCollection mediaCollection)throws DataAccessException;
    
    /**
     * This declares no exception, unlike delete and save.
     */
    public void suspendMediaCollection(final MediaCollection mediaCollection);
    
    /**
     * Returns the shared form of a collection, looked up by the same string id as
     * getMediaCollection.
     */
    public SharedMediaCollection getSharedCollection (final String collectionId) throws DataAccessException;
}
