/*
 * Declares the Solr media lookups added on top of MediaDAO: facet results of type W for a query,
 * media fetched by a list of URIs up to a limit, and suggestion values of type T drawn from one
 * field within the given collections.
 */
package com.selmevia.insight.core.dao.lucene;

import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.publisher.common.dao.MediaDAO;
import com.selmevia.publisher.common.domain.PublisherMedia;

import java.util.List;

/**
 * Search solr for Media.
 *
 *
 */
public interface LunaMediaDAO<W, T> extends MediaDAO {

    W facets(String qs, List<String> queryFacetFields,
             List<String> exactFacetFields, int facetLimit, String sortOption, int facetMinCount);

    List<PublisherMedia> findByUriList(List<String> uriList, int limit);

    List<T> suggestions(List<MediaCollection> mediaCollections, String facetField, String prefix);
}
