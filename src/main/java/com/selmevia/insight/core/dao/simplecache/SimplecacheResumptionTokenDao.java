/*
 * Keeps resumption tokens in an in-memory LRUCache keyed by each token's own string, with a
 * configurable capacity and result page size. Until initialize runs, the field holds a
 * default-constructed LRUCache. The first initialize call swaps in a cache sized by
 * maximumResumptionTokenCache. startMaintenance purges the entries and clears the flag, so the
 * following endMaintenance builds a fresh cache.
 */
package com.selmevia.insight.core.dao.simplecache;

import com.selmevia.insight.core.dao.ResumptionTokenDao;
import com.selmevia.insight.core.domain.ResumptionToken;
import com.selmevia.insight.core.domain.cache.LRUCache;
import com.selmevia.insight.core.domain.logic.Maintainable;

import java.sql.SQLException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.dao.DataAccessException;

/**
 * Cache based DAO for managing resumption tokens. It's a simple store mechanism
 * for resumption tokens
 */
public class SimplecacheResumptionTokenDao implements Maintainable, ResumptionTokenDao {

    /**
     * Read only when the cache is built, so a new value takes effect at the next initialize.
     */
    protected int maximumResumptionTokenCache = 5000;
    protected LRUCache resumptionTokensCache = new LRUCache();
    private boolean initialized = false;
    public int resultPageSize = 50;
    protected Log log = LogFactory.getLog(getClass());

    public void setMaximumResumptionTokenCache(int maximumResumptionTokenCache) {
        this.maximumResumptionTokenCache = maximumResumptionTokenCache;
    }

    public void setResultPageSize(int resultPageSize) {
        this.resultPageSize = resultPageSize;
    }

    @Override
    public int getResultPageSize() {
        return resultPageSize;
    }

    /**
     * Retrieves one ResumptionToken
     *
     * @param token
     * @return resumption token
     * @throws DataAccessException
     */
    @Override
    public ResumptionToken getResumptionToken(final String token) throws DataAccessException {
        return (ResumptionToken) resumptionTokensCache.get(token);
    }

    /**
     * Saves the resumption token
     */
    @Override
    public void saveResumptionToken(final ResumptionToken resumptionToken) throws DataAccessException {
        // The key is the token's string, so saving a second token with the same string replaces
        // the first.
        resumptionTokensCache.put(resumptionToken.getResumptionToken(), resumptionToken);
    }

    /**
     * Returns true if no ResumptionToken is stored for the token.
     *
     * @throws DataAccessException
     */
    @Override
    public boolean isResumptionTokenAvailable(final String token) throws DataAccessException {
        ResumptionToken resumptionToken = null;
        // True means nothing is stored under this string, whether it was never saved or was purged
        // during maintenance.
        resumptionToken = (ResumptionToken) resumptionTokensCache.get(token);

        if (resumptionToken == null) {
            return true;
        }
        return false;
    }

    // initialization control operations
    public synchronized void initialize() throws SQLException {

        // do this once
        if (!initialized) {
            log.debug("initializing ResumptionToken(s)");
            // A new cache object replaces the old one, so entries held before this call are
            // dropped. The method is synchronized so two threads cannot both build a cache.
            initializeResumptionTokens();
            initialized = true;
        }
    }

    private void initializeResumptionTokens() throws SQLException, ClassCastException {
        log.debug("Creating new resumption tokens cache");
        resumptionTokensCache = new LRUCache(maximumResumptionTokenCache);
        log.debug("Completed resumption tokens cache: " + resumptionTokensCache.size());
    }

    // Maintainable methods
    @Override
    public void startMaintenance() throws Exception {
        resumptionTokensCache.purge();
        // Clearing the flag lets endMaintenance's initialize call rebuild the cache; otherwise
        // that call would do nothing.
        initialized = false;
    }

    @Override
    public void endMaintenance() throws Exception {
        initialize();
    }

}
