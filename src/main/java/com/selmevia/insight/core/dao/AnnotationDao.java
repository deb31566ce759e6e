package com.selmevia.insight.core.dao;

import com.selmevia.insight.core.domain.Annotation;

import java.util.List;

import org.springframework.dao.DataAccessException;

public interface AnnotationDao {
	/**
	 * Lookup is by media id plus media group id (mgid). Failures arrive as Spring's unchecked
	 * DataAccessException.
	 */
	public List<Annotation> getAnnotations(String mediaId, int mgid) throws DataAccessException;

	public List<Annotation> getAnnotations(List<Integer> annotationIds) throws DataAccessException;

	public List<String> getAnnotatedMediaByCollectionId(String collectionId);
}
