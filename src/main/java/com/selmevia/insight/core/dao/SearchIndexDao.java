package com.selmevia.insight.core.dao;

import com.selmevia.insight.core.domain.Media;
import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.insight.core.lucene.LunaMediaLuceneIndexWriter;
import com.selmevia.publisher.common.domain.PublisherMedia;

import java.util.List;

import org.springframework.dao.DataAccessException;

public interface SearchIndexDao {
	
	public void generateMediaSearchIndex(boolean viaService, 
			List<MediaCollection> associations, String hostname) throws DataAccessException;
	
	public LunaMediaLuceneIndexWriter constrcutWriter(MediaCollection mediaCollection);
	
	/**
	 * The two trailing booleans sit side by side. Swapping reServeIndex and resetCount still
	 * compiles, so keep the argument order.
	 */
	public PublisherMedia addToSearch(boolean viaService, 
			Media media, LunaMediaLuceneIndexWriter writer, boolean reServeIndex, boolean resetCount) throws DataAccessException;
	
	public void removeFromSearch(boolean viaService, Media media) throws DataAccessException;
	
	/**
	 * Collection-wide removal takes no viaService flag, unlike the per-media form.
	 */
	public void removeFromSearch(MediaCollection mediaCollection) throws DataAccessException;	
}
