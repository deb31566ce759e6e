/*
 * Wraps an HTTP adapter for paged publish entities, schemas and totals, calling login on the
 * adapter before each request and then delegating to it. For paging, it keeps an LRU map from a
 * key built from collection IDs, page number and page size to the ID of the first entity on that
 * page. When the next page's entry is known, the request asks for entities before that ID instead
 * of by page number. Maintenance empties the map and clears the initialized flag, and
 * endMaintenance builds a new map. The adapter must be set through its setter before any request.
 */
package com.selmevia.insight.core.dao.http;

import com.selmevia.inscribe.domain.PublishEntity;
import com.selmevia.inscribe.domain.SharedSchema;
import com.selmevia.insight.core.domain.ActivityResult;
import com.selmevia.insight.core.domain.cache.LRUCache;
import com.selmevia.insight.core.domain.logic.Maintainable;
import com.selmevia.insight.core.http.LibraryHttpAdapter;
import com.selmevia.orion.editor.domain.Schema;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Delegates to LibraryHttpAdapter and caches the last ID of page of results.
 * 
 */
public class LibraryHttpDao implements Maintainable {
    protected Log log = LogFactory.getLog(getClass());

    private LibraryHttpAdapter libraryHttpAdapter;

    protected int maxCacheSize = 5000;

    /**
     * Maps a page key (page number, page size, collection ids) to the first entity ID of that page
     **/
    protected LRUCache pageLastIdCache = new LRUCache();

    /**
     * Guards initialize so the map is rebuilt only once after each startMaintenance.
     */
    private boolean initialized = false;

    /**
     * Implementation from Maintainable interface
     */
    @Override
    public void startMaintenance() throws Exception {
        // Clearing the flag after the purge is what makes the following endMaintenance build a new
        // map.
        pageLastIdCache.purge();
        initialized = false;
    }

    /**
     * Implementation from Maintainable interface
     */
    @Override
    public void endMaintenance() throws Exception {
        initialize();
    }

    /**
     * Re-initializes the cache if needed
     */
    public synchronized void initialize() {
        if (!initialized) {
            log.debug("initializing Cache(s)");
            initializeLibraryCache();
            initialized = true;
        }
    }

    public void initializeLibraryCache() {
        // The map is replaced, not resized, so a value given to setMaxCacheSize only takes effect
        // when this next runs.
        this.pageLastIdCache = new LRUCache(maxCacheSize);
    }

    /**
     * Helper function to aggregate a page position and a list of collections into a
     * single key.
     * 
     * @param collectionIds
     */
    private String getKey(List<String> collectionIds, int pageNo, int pageSize) {
        // Collection IDs are appended, each after a separator. For example, page 2, size 20, IDs "a"
        // and "b" give "2:20:a:b". A null list gives "2:20".
        String SEP = ":";
        String key = pageNo + SEP + pageSize;

        if (collectionIds != null) {
            for (String cid : collectionIds) {
                key += SEP + cid;
            }
        }

        return key;
    }

    public ActivityResult getPublishEntities(List<String> collectionIds, int pageNo, int pageSize) {
        long startTime = System.currentTimeMillis();
        libraryHttpAdapter.login();
        List<PublishEntity> entities = null;
        int lowestId = -1;
        ActivityResult ar = null;

        // For page 3 of size 20, if the key for page 4 maps to 120, entities before ID 120 are
        // fetched, 20 at most. Otherwise the adapter pages by number.
        if (pageLastIdCache.contains(getKey(collectionIds, pageNo + 1, pageSize))) {
            ar = libraryHttpAdapter.getPublishEntitiesBeforeLastId(collectionIds,
                    (Integer) pageLastIdCache.get(getKey(collectionIds, pageNo + 1, pageSize)), pageSize);
            entities = ar.getEntities();

        } else {
            ar = libraryHttpAdapter.getPublishEntities(collectionIds, pageNo, pageSize);
            entities = ar.getEntities();
        }

        // An entry is written only once per key. An empty or null list leaves lowestId at -1, and
        // a non-positive first ID is never stored, so such pages fall back to paging by number.
        if (!this.pageLastIdCache.contains(getKey(collectionIds, pageNo, pageSize))) {
            if(entities != null && entities.size() > 0) {
                lowestId = entities.get(0).getId();                
            }
            
            if(lowestId > 0) {
                // The value is stored as an Integer, which matches the cast when page pageNo - 1
                // is later fetched.
                pageLastIdCache.put(getKey(collectionIds, pageNo, pageSize), lowestId);
            }
        }

        System.out.println("LibraryHttpDao time elapsed: " + (System.currentTimeMillis() - startTime) + "ms");
        return ar;
    }

    /**
     * These methods pass through to the adapter after login and never touch the page map.
     */
    public int getLastActivityPageNo(List<String> collectionIds, int pageSize) {
        libraryHttpAdapter.login();
        return libraryHttpAdapter.getLastActivityPageNo(collectionIds, pageSize);
    }

    public int getActivityTotal(List<String> collectionIds) {
        libraryHttpAdapter.login();
        return libraryHttpAdapter.getTotal(collectionIds);
    }
    
    public Schema getSchema(String collectionId) {
        libraryHttpAdapter.login();
        return libraryHttpAdapter.getSchema(collectionId);
    }

    public SharedSchema getSharedSchema(String collectionId) {
        libraryHttpAdapter.login();
        return libraryHttpAdapter.getSharedSchema(collectionId);
    }

    public void setLibraryHttpAdapter(LibraryHttpAdapter libraryHttpAdapter) {
        this.libraryHttpAdapter = libraryHttpAdapter;
    }

    public void setMaxCacheSize(int maxCacheSize) {
        this.maxCacheSize = maxCacheSize;
    }
}
