/*
 * Narrows the generic contract to PublisherMedia with Long keys. It adds lookup, deletion and
 * counting by a media id or collection id string.
 */
package com.selmevia.publisher.common.dao;

import com.selmevia.publisher.common.domain.PublisherMedia;

import java.util.List;

public interface MediaDAO extends GenericDAO<PublisherMedia, Long> {
    public PublisherMedia findByMediaId(String mediaId);
    public List<PublisherMedia> findByCollectionId(String collectionId);
    public void deleteByCollectionId(String collectionId);
    public long getCountByCollectionId(String collectionId);
}
