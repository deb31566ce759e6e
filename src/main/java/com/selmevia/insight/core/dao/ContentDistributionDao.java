/*
 * Declares exchange of public content: fetching from a list of publisher URLs, publishing local
 * collections and shared media, publishing consolidated external collections, and reporting the
 * path to public content. Publishing and fetching fail with unchecked DataAccessException. The
 * save methods throw checked SQLException and the unchecked InvalidParameterException.
 */
package com.selmevia.insight.core.dao;

import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.insight.core.domain.SharedLunaMedia;

import java.security.InvalidParameterException;
import java.sql.SQLException;
import java.util.List;

import org.springframework.dao.DataAccessException;

public interface ContentDistributionDao {

    public void fetchExternalPublicContent(List<String> publisherUrls) throws DataAccessException;

    /**
     * This overload takes refreshed collections plus newly added shared media, while the one below
     * takes only a list of accessible collections.
     */
    public void publishPublicContent(List<MediaCollection> refreshedCollectionList,
    		List<SharedLunaMedia> newAddedPublicMedia) throws DataAccessException;

    public void publishPublicContent(List<MediaCollection> accessibles) throws DataAccessException;

    public void publishConsolidatedExternalPublicContent(List<String> externalPublicCollections) throws DataAccessException;

    public String getPathToPublicContent() throws DataAccessException;
    
    /**
     * Supplies a collection list to the implementation. It returns nothing and declares no
     * exception.
     */
    public void setAllLocalMediaCollections(final List<MediaCollection> localMediaCollections);
    
    public void updateOrSaveMediaCollection( MediaCollection mediaCollection ) throws SQLException, InvalidParameterException;
    
    public void saveMediaCollection(final MediaCollection collection)throws SQLException, InvalidParameterException;
    
    public void saveSharedMediaCollection(final MediaCollection collection)throws SQLException, InvalidParameterException;
}
