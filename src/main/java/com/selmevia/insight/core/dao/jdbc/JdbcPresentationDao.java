package com.selmevia.insight.core.dao.jdbc;

import com.selmevia.insight.core.dao.PresentationDao;
import com.selmevia.insight.core.domain.Presentation;
import com.selmevia.insight.core.domain.Slide;
import com.selmevia.insight.core.domain.SlideImage;
import com.selmevia.insight.core.domain.SlideMedia;
import com.selmevia.insight.core.domain.SlideVideo;
import com.selmevia.insight.core.domain.User;
import com.selmevia.insight.core.domain.cache.LRUCache;
import com.selmevia.insight.core.domain.logic.Maintainable;
import com.selmevia.insight.core.domain.search.SearchCriteria;
import com.selmevia.insight.core.utils.InsightCoreUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.dbutils.handlers.BeanListHandler;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.DataAccessResourceFailureException;
import org.springframework.dao.DataRetrievalFailureException;
import org.springframework.util.CollectionUtils;

public class JdbcPresentationDao extends JdbcBaseDao implements PresentationDao, Maintainable {

	/**
	 * The maximum size of the presentationsCache. Presentations that are not
	 * in the cache are read from the database.
	 */
	protected int maximumPresentaitonCache = 5000;

	/**
	 * Presentation Cache contains all the presentations that are held in
	 * memory. These pieces will persist until they are needed to be removed or
	 * replaced by a newer one. The actual size of this cache is specified
	 * through the maximumPresentaitonCache property. The actual number
	 * of pieces in here at any given time is specified through the size()
	 * method.
	 */
	protected LRUCache presentationsCache = new LRUCache();

	/**
	 * Slides Cache contains all slides sets that are held in memory. This is at
	 * the moment set to hold all the slides for each of the presentations.
	 */
	protected LRUCache slidesCache = new LRUCache();

	/**
	 * Set to true once this class has been initialized (initialize() has been
	 * called).
	 */
	private boolean initialized = false;

	public JdbcPresentationDao() {
		super();
	}

	public void setMaximumPresentaitonCache(int maximumPresentaitonCache) {
		this.maximumPresentaitonCache = maximumPresentaitonCache;
	}

	/**
	 * Retrieve x number of presentations from the presentations cache. Use this
	 * method with care, it can be a performance hit. It returns an ArrayList of
	 * presentations.
	 */
	public List<Presentation> getPresentations(int sampleSize) throws DataAccessException {

		List<Presentation> toReturn = new ArrayList<Presentation>();
		// get a sample of the cached presentations
		toReturn.addAll(presentationsCache.getSome(sampleSize));

		return toReturn;
	}

	/**
	 * Get all the presentations held in the presentations cache.
	 */
	public List<Presentation> getAllPresentations() {
		return (List<Presentation>) presentationsCache.getAll();
	}

	/**
	 * Returns a list of Presentations for a certain user.
	 * 
	 * @param user
	 *            to find the presentations for.
	 * @return a list of Presentation instances.
	 * @throws DataAccessException
	 */
	@SuppressWarnings("unchecked")
	public List<Presentation> getPresentations(User user) throws DataAccessException {
		List<Presentation> toReturn = new ArrayList<Presentation>();
		try {
			if (user != null) {
				List<Presentation> ps = (List<Presentation>) constructObjects(Presentation.class, "userId",
						user.getId());

				if (ps != null) {
					toReturn.addAll(ps);
				}
			}
		} catch (SQLException e) {
			log.error(e);
			throw new DataRetrievalFailureException("Unexpected error, unable to retrieve Presentaitons for user: " + user, e);
		}

		return toReturn;
	}

	/**
	 * Retrieve the Presentation for given id. First look up the presentation in
	 * the cache and then if you do not find it there go and use the sql method.
	 */
	public Presentation getPresentation(int id) throws DataAccessException {

		Presentation p = null;
		try {
			// get the presentation from the cache by id
			p = (Presentation) presentationsCache.get(id);

			// if the presentation was not found then make an sql call
			if (p == null) {
				p = (Presentation) constructObject(Presentation.class, id);

				// is the presentation was found in the database add it to the cache
				if (p != null) {
					presentationsCache.put(id, p);
				}
			}
		} catch (SQLException e) {
			log.error(e);
			throw new DataRetrievalFailureException("Unexpected error, unable to retrieve getPresentations!", e);
		}

		return p;
	}

	/**
	 * Returns a list of Presentations matching the given search criteria.
	 * 
	 * @param presentationSearchCriteria
	 *            the search text, users and lock filter to apply.
	 * @param user
	 *            the user performing the search, may be null.
	 * @return a list of Presentation instances.
	 */
	public List<Presentation> getPresentations(SearchCriteria presentationSearchCriteria, User user) {

		Presentation p = new Presentation();
		StringBuilder query = new StringBuilder("SELECT * FROM "
				+ getMetadataBean(p.getClass()).getTableName() + " WHERE ");

		ArrayList<User> uList = presentationSearchCriteria.getUsers();

		boolean addAnd = false;
		if (CollectionUtils.isEmpty(uList)) {// means all presentaitons i.e public only
			// i.e. get publicly viewable public presentaiton
			query.append(" (publiclyViewable = 1) ");
			addAnd = true;
		} else {
			if ((user != null && !user.equals(uList.get(0)))
					|| (user == null && uList != null)) {
				// means not admin user
				// so get all public presentations
				query.append(" (publiclyViewable = 1) AND ");
			}

			// get all presentations of uList
			query.append(" (userId IN ( ");

			String userIdAppendPrefix = "";
			for (User u : uList) {
				query.append(userIdAppendPrefix + u.getId());
				userIdAppendPrefix = ", ";
			}

			query.append(" ) ) ");
			addAnd = true;
		}

		if (!presentationSearchCriteria.getSearchText().trim().equals("")) {
			if (addAnd)
				query.append(" AND ");

			addAnd = true;
			query.append(" ( ");

			query.append(" ( " + "displayName LIKE '%"
					+ escapeForSql(presentationSearchCriteria.getSearchText().trim()) + "%' ");
			query.append("  ) OR ( ");
			query.append(" description LIKE '%" + escapeForSql(presentationSearchCriteria.getSearchText().trim())
					+ "%' ");

			query.append(" ) ) ");
		}

		if (!presentationSearchCriteria.isIncludeLocked()) {
			if (addAnd)
				query.append(" AND ");
			query.append(" (password IS NULL OR password = '') ");
		}

		query.append(" ORDER BY displayName ");
		try {
			return (List<Presentation>) constructObject(query, new BeanListHandler(
					Presentation.class));
		} catch (SQLException e) {
			log.error(e.getMessage());
			e.printStackTrace();
			throw new DataRetrievalFailureException("Unexpected error, unable to retrieve Presentations for this presentationSearchCriteria", e);
		}

	}

	/**
	 * Retrieve slides by passing in the Presentaiton bean
	 */
	@SuppressWarnings("unchecked")
	public List<Slide> getSlides(Presentation p) throws DataAccessException {

		List<Slide> slides = new ArrayList<Slide>();
		try {
			initialize();

			int key = p.getId();

			// see if the slides are in the cache
			if (slidesCache.contains(key)) {
				slides.addAll((List<Slide>) slidesCache.get(key));
			} else {

				Collection<Slide> theSlides = constructObjects(Slide.class, "presentationId", key);

				if (!CollectionUtils.isEmpty(theSlides)) {
					slides.addAll(theSlides);
					for (Slide s : slides) {
						if (s != null) {
							s.addAll((List) constructObjects(SlideImage.class, "slideId", s.getId()));
							s.addAll((List) constructObjects(SlideVideo.class, "slideId", s.getId()));

						}
					}

					slidesCache.put(key, slides);
				}
			}

		} catch (SQLException e) {
			log.error(e);
			throw new DataRetrievalFailureException("Unexpected error, unable to retrieve getSlides!", e);
		}

		return slides;
	}

	/**
	 * @see com.selmevia.insight.core.dao.PresentationDao#savePresentation(Presentation)
	 */
	public void savePresentation(Presentation p) throws DataAccessException {
		try {
			saveObject(p);

			presentationsCache.put(p.getId(), p);
		} catch (SQLException e) {
			log.error(e);
			throw new DataAccessResourceFailureException("Unable to save newly created Presentation", e);
		}
	}

	public void saveSlideMedia(Slide s) throws DataAccessException {
		try {
			// need to preserve the slide images since we are going to dispose
			// of them below
			List<SlideMedia> sms = new ArrayList<SlideMedia>(s.getSlideImages());

			// delete all SLIDEIMAGE(s) and SLIDEVIDEO(s) for this slide
			deleteAllSlideMedia(s);

			// re-add them
			for (SlideMedia sm : sms) {
				if (sm != null) {
					sm.setId(0); // saved as a new record
					saveObjectOnly(sm); // no need to save the change to the cache
					s.add(sm);
				}
			}

			// update the cache to reflect newly created SlideMedia
			updateCache(s);
		} catch (SQLException e) {
			log.error("Unable to save SlideImages: " + s, e);
			throw new DataAccessResourceFailureException("Unable to save SlideImages: " + s, e);
		}
	}

	/**
	 * Saves into the database and updates the cache.
	 * 
	 * @param s
	 *            slide to save.
	 */
	public void saveSlide(Slide s) throws DataAccessException {
		try {
			// saving this to the database
			saveObjectOnly(s); // no need to save the change to the cache

			// updating the cache
			updateCache(s);
		} catch (SQLException e) {
			log.error("Unable to save Slide: " + s, e);
			throw new DataAccessResourceFailureException("Unable to save Slide: " + s, e);
		}
	}

	/**
	 * Replaces the given slide in the cached slides of its presentation.
	 * 
	 * @param s
	 *            slide to put into the cache.
	 */
	protected void updateCache(Slide s) {
		if (s != null) {
			int key = s.getPresentationId();

			if (slidesCache.contains(key)) {
				@SuppressWarnings("unchecked")
				List<Slide> slides = (List<Slide>) slidesCache.get(key);

				// remove and add replaces the equal slide
				if (slides != null) {
					slides.remove(s);
					slides.add(s);

					slidesCache.put(key, slides);
				}
			}
		}
	}

	/**
	 * @see com.selmevia.insight.core.dao.PresentationDao#deletePresentation(Presentation)
	 */
	public void deletePresentation(Presentation pres) throws DataAccessException {
		try {
			List<Slide> slides = new ArrayList<Slide>(getSlides(pres));
			for (Slide s : slides) {
				deleteAllSlideMedia(s);
				deleteSlide(s);
			}

			presentationsCache.remove(pres.getId());

			deleteObject(pres);
		} catch (SQLException e) {
			log.error("Trouble deleting presentation: " + pres, e);
			throw new DataAccessResourceFailureException("Trouble deleting presentation: " + pres, e);
		} catch (Exception e) {
			log.error("Error: ", e);
			throw new DataAccessResourceFailureException("Trouble deleting presentation: ", e);
		}
	}

	/**
	 * Delete the slide from the database and the cache.
	 * 
	 * @param slide
	 *            to delete.
	 */
	public void deleteSlide(Slide slide) throws DataAccessException {
		try {
			deleteObject(slide);

			int key = slide.getPresentationId();
			if (slidesCache.contains(key)) {
				@SuppressWarnings("unchecked")
				List<Slide> slides = (List<Slide>) slidesCache.get(key);

				// delete Slide
				slides.remove(slide);

				slidesCache.put(key, slides);
			}
		} catch (SQLException e) {

			log.error("Unable to delete Slide: " + slide, e);
			throw new DataAccessResourceFailureException("Unable to save Slide: " + slide, e);
		}
	}

	/**
	 * Delete the SlideImage from the database.
	 * 
	 * @param slide
	 *            the slide holding the media, may be null.
	 * @param sm
	 *            the media to delete.
	 */
	public void deleteSlideImage(Slide slide, SlideMedia sm) throws DataAccessException {
		try {
			// delete the object from the db
			deleteObject(sm);

			// did a slide get passed in??
			if (slide != null) {
				// delete slide image
				slide.getSlideImages().remove(sm);

				int key = slide.getPresentationId();

				// remove the slide image from the cache
				if (slidesCache.contains(key)) {
					@SuppressWarnings("unchecked")
					List<Slide> slides = (List<Slide>) slidesCache.get(key);

					if (slides.contains(slide)) {

						Slide theSlide = slides.get(slides.indexOf(slide));
						theSlide.getSlideImages().remove(sm);

						slidesCache.put(key, slides);
					}
				}
			}
		} catch (SQLException e) {
			log.error("Unable to delete SlideImage: " + sm, e);
			throw new DataAccessResourceFailureException("Unable to dekete SlideImage: " + sm, e);
		}
	}

	/**
	 * deletes all slide medias
	 * 
	 * @param slide
	 *            to delete.
	 */
	public void deleteAllSlideMedia(Slide slide) throws DataAccessException {
		try {
			if (slide != null) {
				if (slide != null) {
					// delete slide images and videos
					deleteObjects(SlideImage.class, "slideId", slide.getId());
					deleteObjects(SlideVideo.class, "slideId", slide.getId());
					slide.getSlideImages().clear();

					int key = slide.getPresentationId();

					// refresh the cached slides of this presentation
					if (slidesCache.contains(key)) {
						@SuppressWarnings("unchecked")
						List<Slide> slides = (List<Slide>) slidesCache.get(key);

						if (slides.contains(slide)) {

							Slide theSlide = slides.get(slides.indexOf(slide));
							theSlide.getSlideImages().clear();

							slidesCache.put(key, slides);
						}
					}

				}
			}

		} catch (SQLException e) {
			log.error("Unable to delete SlideImage for slide: " + slide, e);
			throw new DataAccessResourceFailureException("Unable to delete SlideImages for slide: " + slide, e);
		}
	}

	/**
	 * Delete the SlideImage from the database for the given mediaId.
	 * 
	 * @param mediaId
	 *            the media whose slide images are deleted.
	 */
	public void deleteSlideImagesByMediaId(String mediaId) throws DataAccessException {
		try {

			// find the presentations whose slides use this media
			List<Object[]> presentationIds = (ArrayList<Object[]>)getObjectsAsList("SELECT PRESENTATIONID AS ID FROM SLIDES WHERE ID IN (SELECT SLIDEID FROM SLIDEIMAGES  WHERE MEDIAID= "+convertInput(mediaId)+")");
			for (Object presentationId : presentationIds) {
				Object[] rowData = (Object[])presentationId;
				int id = Integer.parseInt(rowData[0].toString());
				slidesCache.remove(id);// remove all slides cache
			} 
			doUpdateOrSimpleInsert("DELETE FROM SLIDEIMAGES  WHERE MEDIAID = "+convertInput(mediaId));
			
		} catch (SQLException e) {
			log.error("Unable to delete SlideImage for mediaId: " + mediaId, e);
			throw new DataAccessResourceFailureException("Unable to dekete SlideImage for mediaId: " + mediaId, e);
		}
	}

	/**
	 * Rebuilds the Presentations and Slides caches, then deletes every slide
	 * media that belongs to the given collection. This method is Synchronized.
	 */
	public synchronized void purgeCollectionSlideMedia(String collectionId) {
		try {
			initializePresentations();
			initializeSlides();
		} catch (ClassCastException e) {
			e.printStackTrace();
		} catch (SQLException e) {
			log.error("Unable to rebuild caches for collection: " + collectionId, e);
			throw new DataRetrievalFailureException("Unable to rebuild caches for collection: " + collectionId, e);
		}

		List<Presentation> presentations = getAllPresentations();
		
		for (Iterator<Presentation> iterator = presentations.iterator(); iterator.hasNext();) {
			Presentation presentation = iterator.next();
			List<Slide> slides = getSlides(presentation);
			for (Iterator<Slide> iterator2 = slides.iterator(); iterator2.hasNext();) {
				Slide slide = iterator2.next();
				List<SlideMedia> sms = slide.getSlideImages();
				
				// removed through the iterator first, so deleteSlideImage finds
				// nothing left to remove from this list
				for (Iterator<SlideMedia> iter = sms.iterator(); iter.hasNext();) {
					SlideMedia sm = iter.next();
					if (InsightCoreUtils.getCollectionIdFromLunaMediaId(sm.getMediaId()).equals(collectionId)) {
						iter.remove();
						deleteSlideImage(slide, sm);
					}
				}
				
			}
		}
	}
	
	/**
	 * Initializes all the caches. This should be called each time there is a
	 * change to the data below these caches. This method is Synchronized.
	 * 
	 * @throws SQLException
	 */
	public synchronized void initialize() throws SQLException {
		if (!initialized) {
			log.debug("initializing Cache(s)");
			initializePresentations();
			initializeFolders();
			initializeSlides();

			initialized = true;
		}
	}

	/**
	 * Initializes the Presentations Cache. The cache will not exceed the
	 * maximum size specified by the DAO's maximumPresentaitonCache property.
	 * 
	 * @throws SQLException
	 * @throws ClassCastException
	 */
	private void initializePresentations() throws SQLException, ClassCastException {

		log.debug("Creating new presentations cache");

		// instantiate cache
		presentationsCache = new LRUCache(maximumPresentaitonCache);

		// get the set of all presentations (up to the maximum limit)
		@SuppressWarnings("unchecked")
		Collection<Presentation> allPresentations = (Collection<Presentation>) getAllObjects(Presentation.class,
				presentationsCache.getMaximumSize());

		if (!CollectionUtils.isEmpty(allPresentations)) {

			for (Presentation p : allPresentations) {
				presentationsCache.put(p.getId(), p);
			}
		}

		log.debug("Completed presentations cache: " + presentationsCache.size());
	}

	/**
	 * Folders are not cached; this only logs.
	 * 
	 * @throws SQLException
	 * @throws ClassCastException
	 */
	private void initializeFolders() throws SQLException, ClassCastException {

		log.debug("Creating new folders cache");

		log.debug("Completed folder cache");
	}

	/**
	 * Clears the Slides Cache; slides are loaded on demand by getSlides.
	 * 
	 * @throws SQLException
	 * @throws ClassCastException
	 */
	private void initializeSlides() throws SQLException, ClassCastException {

		log.debug("Creating new slides cache");

		List<Slide> allSlides = new ArrayList<Slide>();

		slidesCache.purge();
		
		log.debug("Completed slides cache");
	}

	// ==================================================
	// GET TOTAL
	// ==================================================
	public int getTotalPresentation() {
		return presentationsCache.size();
	}
	
	public void startMaintenance() throws Exception {

		presentationsCache.purge();
		slidesCache.purge();
		
		initialized = false;
	}

	/**
	 * Re-initializes the caches if they are not initialized.
	 * 
	 * @throws Exception
	 */
	public void endMaintenance() throws Exception {
		initialize();
	}

}
