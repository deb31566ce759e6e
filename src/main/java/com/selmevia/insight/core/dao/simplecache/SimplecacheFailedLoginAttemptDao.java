package com.selmevia.insight.core.dao.simplecache;

import com.selmevia.insight.core.dao.FailedLoginAttemptDao;
import com.selmevia.insight.core.domain.FailedLoginAttempt;
import com.selmevia.insight.core.domain.cache.LRUCache;
import com.selmevia.insight.core.domain.logic.Maintainable;

import java.sql.SQLException;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.dao.DataAccessException;

/**
 * Cache based DAO for managing failed user login attempts. Only one version of
 * each can exist for a given user name
 */
public class SimplecacheFailedLoginAttemptDao implements Maintainable, FailedLoginAttemptDao {

    protected int maximumFailedLoginAttemptCache = 5000;
    /**
     * Placeholder until initialize() swaps in a cache sized by maximumFailedLoginAttemptCache.
     * Keys are user names, so each user has at most one attempt.
     */
    protected LRUCache failedLoginAttemptCache = new LRUCache();
    private boolean initialized = false;
    protected Log log = LogFactory.getLog(getClass());

    /**
     * This is read only when the cache is built, so a change takes effect at the next
     * initialize().
     */
    public void setMaximumFailedLoginAttemptCache(int maximumFailedLoginAttemptCache) {
        this.maximumFailedLoginAttemptCache = maximumFailedLoginAttemptCache;
    }

    /**
     * Retrieves one FailedLoginAttempt by user name. If not found it returns
     * null
     */
    @Override
    public FailedLoginAttempt getFailedLoginAttempt(final String userName) throws DataAccessException {
        FailedLoginAttempt attempt = null;
        if (userName != null) {
            attempt = (FailedLoginAttempt) failedLoginAttemptCache.get(userName);
        }
        return attempt;
    }

    /**
     * Saves the failed login attempt.
     */
    @Override
    public void saveFailedLoginAttempt(final FailedLoginAttempt attempt) throws DataAccessException {
        // A null attempt or a blank user name is dropped without error. Saving again under the
        // same name replaces the earlier attempt.
        if ((attempt != null) && StringUtils.isNotBlank(attempt.getUserName())) {
            failedLoginAttemptCache.put(attempt.getUserName(), attempt);
        }
    }

    /**
     * Removes the failed login attempt for a given user name
     */
    @Override
    public void removeFailedLoginAttempt(final String userName) throws DataAccessException {
        if (userName != null) {
            failedLoginAttemptCache.remove(userName);
        }
    }

    /**
     * Returns true if no FailedLoginAttempt is stored for the user name.
     */
    @Override
    public boolean isFailedLoginAttemptAvailable(final String userName) throws DataAccessException {
        FailedLoginAttempt attempt = null;
        if (userName != null) {
            attempt = (FailedLoginAttempt) failedLoginAttemptCache.get(userName);
        }
        // Available means nothing is stored, so a null user name also returns true.
        if (attempt == null) {
            return true;
        }
        return false;
    }

    // initialization control operations
    public synchronized void initialize() throws SQLException {

        // do this once
        if (!initialized) {
            log.debug("initializing FailedLoginAttempt(s)");
            initializeFailedLoginAttempts();
            // This is set only after the cache is built, so if building throws, the next call
            // tries again.
            initialized = true;
        }
    }

    private void initializeFailedLoginAttempts() throws SQLException, ClassCastException {
        log.debug("Creating new failed login attempts cache");
        failedLoginAttemptCache = new LRUCache(maximumFailedLoginAttemptCache);
        log.debug("Completed failed login attempts cache: " + failedLoginAttemptCache.size());
    }

    // Maintainable methods
    @Override
    public void startMaintenance() throws Exception {
        // Empties the cache and clears the flag so that endMaintenance() builds a new one with the
        // current maximum.
        failedLoginAttemptCache.purge();
        initialized = false;
    }

    @Override
    public void endMaintenance() throws Exception {
        initialize();
    }

}
