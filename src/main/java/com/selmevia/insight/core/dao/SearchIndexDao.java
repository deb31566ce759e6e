package com.selmevia.insight.core.dao;

import com.selmevia.insight.core.domain.Media;
import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.insight.core.lucene.LunaMediaLuceneIndexWriter;
import com.selmevia.publisher.common.domain.PublisherMedia;

import java.util.List;

import org.springframework.dao.DataAccessException;

public interface SearchIndexDao {
	
	public void generateMediaSearchIndex(boolean diacritics, 
			List<MediaCollection> collectionsToIndex, String indexDestinationPath) throws DataAccessException;
	
	public LunaMediaLuceneIndexWriter constrcutWriter(MediaCollection mediaCollection);
	
	/**
	 * The two trailing booleans sit side by side. Swapping rearchive and generate6xIndex still
	 * compiles, so keep the argument order.
	 */
	public PublisherMedia addToSearch(boolean diacritics, 
			Media media, LunaMediaLuceneIndexWriter writer, boolean rearchive, boolean generate6xIndex) throws DataAccessException;
	
	public void removeFromSearch(boolean diacritics, Media media) throws DataAccessException;
	
	/**
	 * Collection-wide removal takes no diacritics flag, unlike the per-media form.
	 */
	public void removeFromSearch(MediaCollection mediaCollection) throws DataAccessException;	
}
