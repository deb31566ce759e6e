/*
 * Declares storage for presentations, their slides and the slides' media. It offers lookups by
 * user id, user, search criteria or presentation id, plus saving, deletion and a total count.
 * Slides are fetched through a Presentation, and slide media is saved and removed through its
 * Slide.
 */
package com.selmevia.insight.core.dao;

import com.selmevia.insight.core.domain.Presentation;
import com.selmevia.insight.core.domain.Slide;
import com.selmevia.insight.core.domain.SlideMedia;
import com.selmevia.insight.core.domain.User;
import com.selmevia.insight.core.domain.search.SearchCriteria;

import java.util.List;

import org.springframework.dao.DataAccessException;

public interface PresentationDao {
	
	public List<Presentation> getPresentations (int userId) throws DataAccessException;
	
	public List<Presentation> getPresentations (User user) throws DataAccessException;

	public List<Presentation> getAllPresentations();
	
	public Presentation getPresentation (int presentationId) throws DataAccessException;
	
	public List<Presentation> getPresentations(SearchCriteria searchCriteria, User user) throws DataAccessException;
	
	public List<Slide> getSlides(Presentation presentation) throws DataAccessException;

	
	public void savePresentation (Presentation presentation) throws DataAccessException;
	
	public void saveSlide (Slide slide) throws DataAccessException;
	
	public void saveSlideMedia (Slide slide) throws DataAccessException;
	
	/**
	 * Declares no DataAccessException, unlike the slide deletes. That exception is unchecked, so
	 * the throws clauses here only document it, and any method may still raise it.
	 */
	public void deletePresentation(Presentation presentation);
	
	public void deleteSlide(Slide slide) throws DataAccessException;
	
	public void deleteSlideImage(Slide slide, SlideMedia slideImage) throws DataAccessException;
	
	public void deleteAllSlideMedia(Slide slide) throws DataAccessException;

	public int getTotalPresentation();
	
	/**
	 * Keyed by a media id String rather than by a Slide, unlike the other slide media deletes.
	 */
	public void deleteSlideImagesByMediaId(String mediaId) throws DataAccessException; 

}
