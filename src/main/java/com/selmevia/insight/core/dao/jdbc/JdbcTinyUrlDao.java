package com.selmevia.insight.core.dao.jdbc;

import com.selmevia.insight.core.dao.TinyUrlDao;
import com.selmevia.insight.core.domain.TinyUrl;
import com.selmevia.insight.core.domain.cache.LRUCache;
import com.selmevia.insight.core.domain.logic.Maintainable;

import java.sql.SQLException;
import java.util.Collection;
import java.util.List;

import org.springframework.dao.DataAccessException;
import org.springframework.dao.DataAccessResourceFailureException;
import org.springframework.dao.DataRetrievalFailureException;
import org.springframework.util.CollectionUtils;

public class JdbcTinyUrlDao extends JdbcBaseDao implements TinyUrlDao, Maintainable {

	protected int maximumTinyUrlCache = 5000;

	protected LRUCache tinyUrlsCache = new LRUCache();

	/**
	 * Set to true once this class has been initialized (initialize() has been
	 * called).
	 */
	private boolean initialized = false;

	protected List<TinyUrl> allTinyUrls;

	public JdbcTinyUrlDao() {
		super();
	}

	/**
	 * @param maximumTinyUrlCache
	 *            the maximumTinyUrlCache to set
	 */
	public void setMaximumTinyUrlCache(int maximumTinyUrlCache) {
		this.maximumTinyUrlCache = maximumTinyUrlCache;
	}

	/**
	 * Get all the tiny Urls.
	 */
	public List<TinyUrl> getAllTinyUrls() {

		return (List<TinyUrl>) tinyUrlsCache.getAll();
	}

	public TinyUrl getTinyUrl(String token) throws DataAccessException {

		TinyUrl tinyUrl = null;

		try {

			tinyUrl = (TinyUrl) tinyUrlsCache.get(token);
			if (tinyUrl == null) {
				List result = (List<Object>) constructObjects(TinyUrl.class, "token", token);
				if (result.size() > 0) {
					tinyUrl = (TinyUrl) result.get(0);
					tinyUrlsCache.put(token, tinyUrl);
				}
			}

		} catch (SQLException e) {
			log.error(e);
			throw new DataRetrievalFailureException("Unexpected error, unable to retrieve tiny url!",
					e);
		}

		return tinyUrl;

	}

	public TinyUrl getToken(String mappedUrl) throws DataAccessException {

		TinyUrl tinyUrl = null;

		try {

			List result = (List<Object>) constructObjects(TinyUrl.class, "mappedUrl", mappedUrl);
			if (result.size() > 0) {
				tinyUrl = (TinyUrl) result.get(0);
			}
		} catch (SQLException e) {
			log.error(e);
			throw new DataRetrievalFailureException("Unexpected error, unable to retrieve token for " + mappedUrl + "!",
					e);
		}

		return tinyUrl;
	}

	public void saveTinyUrl(TinyUrl tinyUrl) throws DataAccessException {
		try {
			saveObject(tinyUrl);

			tinyUrlsCache.put(tinyUrl.getToken(), tinyUrl);
		} catch (SQLException e) {
			log.error(e);
			throw new DataAccessResourceFailureException("Unable to save newly created TinyUrl", e);
		}
	}

	/**
	 * Does nothing; the cache is updated directly by saveTinyUrl.
	 * 
	 * @param tinyUrl
	 */
	protected void updateCache(TinyUrl tinyUrl) {
	}

	/**
	 * @see com.selmevia.insight.core.dao.TinyUrlDao#deleteTinyUrl(TinyUrl)
	 */
	public void deleteTinyUrl(TinyUrl tinyUrl) throws DataAccessException {
		try {

			tinyUrlsCache.remove(tinyUrl.getToken());

			deleteObject(tinyUrl);
		} catch (SQLException e) {
			log.error("Trouble deleting tinyUrl: " + tinyUrl, e);
			throw new DataAccessResourceFailureException("Trouble deleting tinyUrl: " + tinyUrl, e);
		} catch (Exception e) {

			log.error("Error: ", e);
			throw new DataAccessResourceFailureException("Trouble deleting tinyUrl: ", e);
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

			log.debug("initializing TinyUrl(s)");
			initializeTinyUrls();
			
			initialized = true;
		}
	}

	/**
	 * Initializes the TinyUrl Cache.
	 * 
	 * @throws SQLException
	 * @throws ClassCastException
	 */
	private void initializeTinyUrls() throws SQLException, ClassCastException {

		log.debug("Creating new tinyUrls cache");

		tinyUrlsCache = new LRUCache(maximumTinyUrlCache);

		@SuppressWarnings("unchecked")
		Collection<TinyUrl> allTinyUrls = (Collection<TinyUrl>) getAllObjects(TinyUrl.class, tinyUrlsCache
				.getMaximumSize());

		if (!CollectionUtils.isEmpty(allTinyUrls)) {
			for (TinyUrl tinyUrl : allTinyUrls) {
				tinyUrlsCache.put(tinyUrl.getToken(), tinyUrl);
			}
		}

		log.debug("Completed TinyUrls cache: " + tinyUrlsCache.size());
	}

	public boolean isTokenAvailable(String token) throws DataAccessException {

		TinyUrl tinyUrl = null;

		try {

			// check in cache
			tinyUrl = (TinyUrl) tinyUrlsCache.get(token);

			if (tinyUrl != null) { // found it so taken
				return false;
			}

			List result = (List<Object>) constructObjects(TinyUrl.class, "token", token);

			if (result.size() != 0) { // found it so taken
				return false;
			}

		} catch (SQLException e) {

			log.error(e);
			throw new DataRetrievalFailureException("Unexpected error, unable to retrieve Tiny URL!",
					e);
		}

		return true;

	}

	public int getTotalTinyUrl() {
		return tinyUrlsCache.size();
	}
	
	/**
	 * This method can be used to commence any maintenance work. This method
	 * will clear all caches and set them to uninitialized.
	 * 
	 * @throws Exception
	 */
	public void startMaintenance() throws Exception {

		tinyUrlsCache.purge();
		initialized = false;
	}

	/**
	 * Re-initializes the cache if it is not initialized.
	 * @throws Exception
	 */
	public void endMaintenance() throws Exception {
		initialize();
	}

}
