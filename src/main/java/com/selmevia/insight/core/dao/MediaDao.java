/*
 * Declares media retrieval and upkeep: loading LunaMedia by id or from a PublisherMedia with an
 * optional cache refresh, reading, saving and removing external media, and building image export
 * URL lists. Lookups raise unchecked DataAccessException. The external media queries and removal
 * throw checked SQLException.
 */
package com.selmevia.insight.core.dao;

import com.selmevia.insight.core.domain.ExternalMedia;
import com.selmevia.insight.core.domain.LunaMedia;
import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.publisher.common.domain.PublisherMedia;

import java.sql.SQLException;
import java.util.List;
import java.util.Vector;

import org.springframework.dao.DataAccessException;

public interface MediaDao {
    
    public LunaMedia getLunaMedia(String mediaId) throws DataAccessException;
    
    /**
     * updateCache is passed explicitly here. The single-argument getLunaMedia overload takes no
     * such flag.
     */
    public LunaMedia getLunaMedia(PublisherMedia publisherMedia, boolean updateCache)throws DataAccessException;
    
    public LunaMedia getLunaMedia(String mediaId, boolean updateCache)throws DataAccessException;
    
    public ExternalMedia getExternalMedia(String mediaId) throws DataAccessException;
    
    public void saveExternalObjectData(ExternalMedia externalMedia)throws DataAccessException;

    /**
     * A setter that hands the implementation a collection list. It is not a save and declares no
     * exception.
     */
    public void setAllMediaCollections(List<MediaCollection> allMediaCollections);
    
    /**
     * Returns nothing, so any effect of fetching the image files is visible only through the
     * implementation's side effects.
     */
    public void getImageFiles(final List<String> mediaImageIds);

    public List<ExternalMedia> getExternalMediaByUser(final String userId, final String externalUrl) throws SQLException;

    public List<ExternalMedia> getExternalMedias(final String query) throws SQLException;
    
    public void removeExternalMedia(final List<ExternalMedia> externalMedia) throws SQLException;

    /**
     * Export URLs come back as a Vector, Java's synchronized list, for either a media id or a
     * PublisherMedia.
     */
    public Vector<String> getImageExportUrls(final String mediaId) throws DataAccessException;
    
    public Vector<String> getImageExportUrls(PublisherMedia publisherMedia)throws DataAccessException;
    
    public Vector<String> getExternalMediaExportUrls(final String mediaId) throws DataAccessException;
}
