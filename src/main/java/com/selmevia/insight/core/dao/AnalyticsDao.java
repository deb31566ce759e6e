/*
 * Declares one operation that builds a site map from collections, a search result, facets,
 * presentations, media groups and a MessageSource. Callers must handle the checked SQLException
 * and IOException it declares.
 */
package com.selmevia.insight.core.dao;

import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.insight.core.domain.MediaGroup;
import com.selmevia.insight.core.domain.Presentation;
import com.selmevia.insight.core.domain.search.MediaSearchResult;
import com.selmevia.insight.core.search.facet.W4Facets;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;

import org.springframework.context.MessageSource;

public interface AnalyticsDao {
    
    public void generateSiteMap(final List<MediaCollection> collections, final MediaSearchResult searchResult, W4Facets facets, MessageSource messageSource, List<Presentation> presentations, List<MediaGroup> mediaGroups)throws SQLException, IOException;
    
}
