/*
 * Declares read-only lookups of media field standards, either the whole list or a single standard
 * found by its name.
 */
package com.selmevia.insight.core.dao;

import com.selmevia.insight.core.domain.MediaFieldStandard;

import java.util.List;

import org.springframework.dao.DataAccessException;

public interface MediaFieldStandardDao {
	
	public List<MediaFieldStandard> getAllMediaFieldStandards() throws DataAccessException;

	public MediaFieldStandard getMediaFieldStandard(String name) throws DataAccessException;
}
