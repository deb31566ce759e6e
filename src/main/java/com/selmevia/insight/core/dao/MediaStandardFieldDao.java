package com.selmevia.insight.core.dao;

import com.selmevia.insight.core.domain.MediaStandardField;

import java.util.List;

import org.springframework.dao.DataAccessException;

public interface MediaStandardFieldDao {
	
	public List<MediaStandardField> getAllMediaStandardFields (int standardId) throws DataAccessException;
	/**
	 * Returns MediaStandardField despite the name, and unlike MediaFieldStandardDao's lookup it
	 * also takes a standardId.
	 */
	public MediaStandardField getMediaFieldStandard(String name, int standardId) throws DataAccessException;

}
