/*
 * Declares media service operations on top of PublisherClient: creating collections and media
 * records, posting templates, committing by PUT, deleting by id and counting media. Each method
 * takes the full endpoint URL on every call instead of holding a base address.
 */
package com.selmevia.insight.core.http;

import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.publisher.common.PublisherClient;
import com.selmevia.publisher.common.domain.CommitRequest;
import com.selmevia.publisher.common.domain.PublisherMedia;
import com.selmevia.publisher.common.domain.xml.PublisherMediaList;

/**
 * Client to call Luna media endpoints.
 *
 */
public interface LunaMediaClient extends PublisherClient {

    MediaCollection postForMediaCollection(String webServiceURL, MediaCollection mc);

    PublisherMedia postForMediaRecord(String webServiceURL, PublisherMedia pm);

    /**
     * Sends many records in one call; the Integer is whatever number the service returns.
     */
    Integer postForMediaRecords(String webServiceURL, PublisherMediaList pms);

    boolean postForTemplate(String webServiceURL, String xml);

    /**
     * Sends a CommitRequest by PUT and returns no result.
     */
    void put(String url, CommitRequest cRequest);

    void deleteCollection(String url, String lunaCollectionId);

    void deleteRecord(String url, String lunaMediaId);

    void deleteRecordsByCollection(String url, String collectionId);

    /**
     * Find the media record count from a collection by its id
     */
    public Long getMediaCount(String webServiceURL, String collectionId);
}
