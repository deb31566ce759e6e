/*
 * Declares access to media field definitions and values: field values for one Media, field lists
 * for one collection or several, unique values of a field within a collection, a cached field
 * order by key, and saving or deleting a collection's fields. getAllMediaFields, getW4MediaFields
 * and getSummaryMediaFields each come in a single-collection and a list overload. Failures surface
 * as unchecked DataAccessException. getMediaFieldValues and getFieldOrderFromCache declare none.
 */
package com.selmevia.insight.core.dao;

import com.selmevia.insight.core.domain.Media;
import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.insight.core.domain.MediaField;
import com.selmevia.insight.core.domain.MediaFieldValue;

import java.util.List;
import java.util.Map;

import org.springframework.dao.DataAccessException;

public interface MediaFieldDao {
    
    public List<MediaFieldValue> getMediaFieldValues(final Media media);

	public List<MediaField> getAllMediaFields(final MediaCollection mediaCollection) throws DataAccessException;
	
	public List<MediaField> getAllMediaFields(final List<MediaCollection> mediaCollections)throws DataAccessException;
	
	/**
	 * The cross-collection and preview variants take only a list of collections, with no
	 * single-collection overload.
	 */
	public List<MediaField> getCrossCollectionMediaFields(final List<MediaCollection> mediaCollections)throws DataAccessException;
	
	public List<MediaField> getPreviewMediaFields(final List<MediaCollection> mediaCollections)throws DataAccessException;
	
	/**
	 * Returns the unique values for a given field for a specific collection
	 * @throws DataAccessException 
	 */
	public Map<String, String> getUniqueValues(final String term, final MediaCollection collection, final MediaField mediaField) throws DataAccessException;
	
	public List<MediaField> getW4MediaFields(final MediaCollection mediaCollection)throws DataAccessException;
	
	public List<MediaField> getW4MediaFields(final List<MediaCollection> mediaCollections)throws DataAccessException;
	
	public List<MediaField> getSummaryMediaFields(final MediaCollection mediaCollection)throws DataAccessException;
	
	public List<MediaField> getSummaryMediaFields(final List<MediaCollection> mediaCollections)throws DataAccessException;
	
	/**
	 * Saving takes a field list together with one collection, while deleting takes only the
	 * collection, so fields are written and cleared per collection.
	 */
	public void saveMediaFields(final List<MediaField> mediaFields, final MediaCollection collection)throws DataAccessException;
	
	public void deleteMediaFields(final MediaCollection mediaCollection)throws DataAccessException;
	
	/**
	 * 
	 * @param key
	 * 			key of the cached media field list
	 * @return the cached media fields
	 */
	public List<MediaField> getFieldOrderFromCache(final String key);
	
}
