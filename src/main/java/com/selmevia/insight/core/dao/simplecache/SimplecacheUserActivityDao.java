package com.selmevia.insight.core.dao.simplecache;

import com.selmevia.insight.core.dao.UserActivityDao;
import com.selmevia.insight.core.domain.UserActivity;
import com.selmevia.insight.core.domain.cache.LRUCache;
import com.selmevia.insight.core.domain.logic.Maintainable;

import java.sql.SQLException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.dao.DataAccessException;

/**
 * Cache based DAO for managing user activity. Current implementation only
 * stores one instance for a given IP so it may not work properly for sites
 * where several people share the same IP address. Only one UserActivity of each
 * can exist for a given IP, and only one can exist for a given user
 */
public class SimplecacheUserActivityDao implements Maintainable, UserActivityDao {

    /**
     * This one limit caps each of the two caches separately, so up to twice this many entries can
     * be held.
     */
    protected int maximumUserActivityCache = 5000;
    protected LRUCache userActivityCache = new LRUCache();
    /**
     * Holds the same activities keyed by IP address. Another save from the same IP overwrites the
     * previous one.
     */
    protected LRUCache userActivityByIpCache = new LRUCache();
    private boolean initialized = false;
    protected Log log = LogFactory.getLog(getClass());

    public void setMaximumUserActivityCache(int maximumUserActivityCache) {
        this.maximumUserActivityCache = maximumUserActivityCache;
    }

    /**
     * Retrieves one UserActivity (by user id). If not found it returns null
     *
     * @throws DataAccessException
     */
    @Override
    public UserActivity getUserActivity(final int userId) throws DataAccessException {
        // The int is boxed to an Integer key, so it only hits entries saved under the same boxed
        // user id.
        return (UserActivity) userActivityCache.get(userId);
    }

    /**
     * Retrieves one UserActivity (by ip). If not found it returns null
     *
     * @throws DataAccessException
     */
    @Override
    public UserActivity getUserActivity(final String ip) throws DataAccessException {
        return (UserActivity) userActivityByIpCache.get(ip);
    }

    /**
     * Saves the user activity.
     */
    @Override
    public void saveUserActivity(final UserActivity userActivity) throws DataAccessException {
        // userActivity must not be null. An activity without a user can be found only by IP, and
        // one without an IP only by user id.
        if (userActivity.getUser() != null) {
            userActivityCache.put(userActivity.getUser().getId(), userActivity);
        }

        // The two caches evict on their own, so an activity may still be found by IP after it has
        // left the id cache, or the other way round.
        if (userActivity.getIpAddress() != null) {
            userActivityByIpCache.put(userActivity.getIpAddress(), userActivity);
        }

    }

    /**
     * Returns true if no UserActivity is stored for the user id.
     *
     * @throws DataAccessException
     */
    @Override
    public boolean isUserActivityAvailable(final int userId) throws DataAccessException {
        UserActivity userActivity = null;
        userActivity = (UserActivity) userActivityCache.get(userId);

        // True means nothing is stored for this id.
        if (userActivity == null) {
            return true;
        }
        return false;
    }

    /**
     * Returns true if no UserActivity is stored for the IP address.
     *
     * @throws DataAccessException
     */
    @Override
    public boolean isUserActivityAvailable(final String ipAddress) throws DataAccessException {
        UserActivity userActivity = null;
        userActivity = (UserActivity) userActivityByIpCache.get(ipAddress);

        if (userActivity == null) {
            return true;
        }
        return false;
    }

    // initialization control operations - creates the caches
    public synchronized void initialize() throws SQLException {

        // do this once
        if (!initialized) {
            log.debug("initializing UserActivity(s)");
            initializeUserActivities();
            initialized = true;
        }
    }

    private void initializeUserActivities() throws SQLException, ClassCastException {
        log.debug("Creating new user activity cache");
        userActivityCache = new LRUCache(maximumUserActivityCache);
        // Both caches get the same limit. The log below reports only the size of the id cache.
        userActivityByIpCache = new LRUCache(maximumUserActivityCache);
        log.debug("Completed user activity cache: " + userActivityCache.size());
    }

    // Maintainable methods
    @Override
    public void startMaintenance() throws Exception {
        // Both caches are purged and the flag is cleared so that endMaintenance() builds both
        // again.
        userActivityCache.purge();
        userActivityByIpCache.purge();
        initialized = false;
    }

    @Override
    public void endMaintenance() throws Exception {
        initialize();
    }

}
