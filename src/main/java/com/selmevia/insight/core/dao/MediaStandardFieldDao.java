package com.selmevia.insight.core.dao;

import com.selmevia.insight.core.domain.MediaStandardField;

import java.util.List;

import org.springframework.dao.DataAccessException;

public interface MediaStandardFieldDao {
	
	public List<MediaStandardField> getAllMediaStandardFields (int mediaId) throws DataAccessException;
	/**
	 * Returns MediaStandardField despite the name, and unlike MediaFieldStandardDao's lookup it
	 * also takes a mediaId.
	 */
	public MediaStandardField getMediaFieldStandard(String name, int mediaId) throws DataAccessException;

}
