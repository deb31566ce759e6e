package com.selmevia.insight.core.dao.jdbc;

import com.selmevia.insight.core.dao.MediaFieldStandardDao;
import com.selmevia.insight.core.domain.MediaFieldStandard;
import com.selmevia.insight.core.domain.cache.LRUCache;
import com.selmevia.insight.core.domain.logic.Maintainable;

import java.sql.SQLException;
import java.util.Collection;
import java.util.List;

import org.apache.commons.dbutils.handlers.BeanListHandler;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.DataRetrievalFailureException;
import org.springframework.util.CollectionUtils;

/**
 * Jdbc Media Field Standard Dao
 */
public class JdbcMediaFieldStandardDao extends JdbcBaseDao implements MediaFieldStandardDao, Maintainable {
	/** Maximum size of the media field standard cache */
	protected int maximumMediaFieldStandardCache = 20;
	/** The media field standard cache */
	protected LRUCache mediaFieldStandardCache = new LRUCache();

	/** Determines if initialization has been performed yet. */
	private boolean initialized = false;
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.selmevia.insight.core.dao.MediaFieldStandardDao#getAllMediaFieldStandards()
	 */
	@Override
	public List<MediaFieldStandard> getAllMediaFieldStandards() throws DataAccessException {
		MediaFieldStandard msf = new MediaFieldStandard();
		StringBuilder query = new StringBuilder("SELECT * FROM " + this.getMetadataBean(msf.getClass()).getTableName());
		try {
			return (List<MediaFieldStandard>)constructObject(query,
		            new BeanListHandler(MediaFieldStandard.class));
        }
        catch (SQLException e) {
            log.error(e.getMessage());
            e.printStackTrace();
            throw new DataRetrievalFailureException(
                    "Unexpected error, unable to retrieve media field standard", e);
        }
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.selmevia.insight.core.dao.MediaFieldStandardDao#getMediaFieldStandard(java.lang.String)
	 */
	@Override
	public MediaFieldStandard getMediaFieldStandard(String standardName) throws DataAccessException {
		MediaFieldStandard mfs = null;
		mfs = (MediaFieldStandard) mediaFieldStandardCache.get(standardName.toLowerCase());
		if (mfs == null) {
			StringBuilder query = new StringBuilder("SELECT * FROM " + this.getMetadataBean(MediaFieldStandard.class).getTableName());
			query.append(" WHERE (STANDARDNAME = '" + escapeSqlString(standardName) + "')");
			try {
			    List<MediaFieldStandard> list = (List<MediaFieldStandard>) constructObject(query, new BeanListHandler(
			            MediaFieldStandard.class));
				if (list == null || list.isEmpty()) {
					return null;
				}
				else{
					mfs = list.get(0);
				}
            }
            catch (SQLException e) {
                log.error(e.getMessage());
                e.printStackTrace();
                throw new DataRetrievalFailureException(
                        "Unexpected error, unable to retrieve media field standard", e);
            }
			if (mfs != null) {
				mediaFieldStandardCache.put(standardName.toLowerCase(), mfs);
			}

			return mfs;
		}

		return mfs;

	}

	public MediaFieldStandard getMediaFieldStandardByNamespace(String namespace) throws DataAccessException {
		MediaFieldStandard mfs = null;
		mfs = (MediaFieldStandard) mediaFieldStandardCache.get("\u0000ns:" + namespace.toLowerCase());
		if (mfs == null) {
			StringBuilder query = new StringBuilder("SELECT * FROM "
					+ this.getMetadataBean(MediaFieldStandard.class).getTableName());
			query.append(" WHERE (NAMESPACE = '" + escapeSqlString(namespace) + "')");
			try {
				List<MediaFieldStandard> list = (List<MediaFieldStandard>) constructObject(query, new BeanListHandler(
						MediaFieldStandard.class));
				if (list == null || list.isEmpty()) {
					return null;
				}
				else{
					mfs = list.get(0);
				}
			}
			catch (SQLException e) {
				log.error(e.getMessage());
				e.printStackTrace();
				throw new DataRetrievalFailureException(
						"Unexpected error, unable to retrieve media field standard", e);
			}
			if (mfs != null) {
				mediaFieldStandardCache.put("\u0000ns:" + namespace.toLowerCase(), mfs);
			}

			return mfs;
		}

		return mfs;

	}	

	
	/**
	 * Load the media field standards cache if not done yet.
	 */
	public synchronized void initialize() throws SQLException {

		if (!initialized) {

			log.debug("initializing Cache(s)");

			initializeMediaFieldStandards();

			this.initialized = true;
		}

	}

	/**
	 * Initialize the Media Field Standards
	 * 
	 * @throws SQLException
	 * @throws ClassCastException
	 */
	private void initializeMediaFieldStandards() throws SQLException, ClassCastException {

		log.debug("Creating new media field standards cache");

		mediaFieldStandardCache = new LRUCache(maximumMediaFieldStandardCache);
		Collection<MediaFieldStandard> allMediaFieldStandards = getAllObjects(MediaFieldStandard.class,
				mediaFieldStandardCache.getMaximumSize());

		if (!CollectionUtils.isEmpty(allMediaFieldStandards)) {

			for (MediaFieldStandard mediaFieldStandard : allMediaFieldStandards) {
				mediaFieldStandardCache.put(mediaFieldStandard.getStandardName().toLowerCase(),
						mediaFieldStandard);
			}
		}
		log.debug("Completed media field standards cache.");

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.selmevia.insight.core.domain.logic.Maintainable#startMaintenance()
	 */
	@Override
	public void startMaintenance() throws Exception {
		// Clear cache
		mediaFieldStandardCache.purge();
		this.initialized = false;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.selmevia.insight.core.domain.logic.Maintainable#endMaintenance()
	 */
	@Override
	public void endMaintenance() throws Exception {
		initialize();
	}

	private static String escapeSqlString(String value) {
		return value == null ? null : value.replace("'", "''");
	}
}
