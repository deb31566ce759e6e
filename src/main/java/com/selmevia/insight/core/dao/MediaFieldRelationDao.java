package com.selmevia.insight.core.dao;

import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.insight.core.domain.MediaFieldRelation;

import java.util.List;

import org.springframework.dao.DataAccessException;

public interface MediaFieldRelationDao {

	/**
	 * Overloaded with the String form below. The static type of the second argument picks the
	 * method, so a numeric id held in a String takes the name lookup.
	 */
	public List<MediaFieldRelation> getAllMediaFieldRelations (MediaCollection mediaCollection,
			int destStandardId) throws DataAccessException;
	
	public List<MediaFieldRelation> getAllMediaFieldRelations (MediaCollection mediaCollection,
			String destStandardName) throws DataAccessException;
	
	public MediaFieldRelation getMediaFieldRelation (MediaCollection mediaCollection,
			String sourceFieldName, int destStandardId) throws DataAccessException;				
	
	/**
	 * Has the same number of parameters as the (String, int) overload. The type of the third
	 * argument alone decides which one runs.
	 */
	public MediaFieldRelation getMediaFieldRelation (MediaCollection mediaCollection,
			String sourceFieldName, String destStandardName) throws DataAccessException;
	
	public List<MediaFieldRelation> getAllMediaFieldRelations (List<MediaCollection> mediaCollection,
			int destStandardId)throws DataAccessException;
	public List<MediaFieldRelation> getAllMediaFieldRelations (List<MediaCollection> mediaCollection,
			String destStandardName) throws DataAccessException;

	public void saveMediaFieldRelations(List<MediaFieldRelation> mediaFieldRelations) throws DataAccessException;
}
