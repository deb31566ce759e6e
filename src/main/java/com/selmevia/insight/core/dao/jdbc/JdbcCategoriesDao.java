/*
 * Serves categories from an LRU cache filled from the database, reading rows the cache lacks and
 * building each category's subtree by recursive queries on parentId. initialize loads at most the
 * cache's maximum size once, guarded by initialized. startMaintenance purges the cache and clears
 * the flag, and endMaintenance reloads it. Saves reread the row into the cache, and deletes remove
 * a category from both cache and database before recursing into its children.
 */
package com.selmevia.insight.core.dao.jdbc;

import com.selmevia.insight.core.dao.CategoriesDao;
import com.selmevia.insight.core.domain.Category;
import com.selmevia.insight.core.domain.cache.LRUCache;
import com.selmevia.insight.core.domain.logic.Maintainable;
import com.techempower.ReflectiveComparator;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.springframework.dao.DataAccessException;
import org.springframework.dao.DataRetrievalFailureException;

/**
 * JDBC-specific data access object implementation for retrieving/manipulating
 * categories.
 */
public class JdbcCategoriesDao extends JdbcBaseDao implements CategoriesDao, Maintainable {

    /**
     * Its maximum size also limits how many rows constructCategoriesCache loads, so
     * setCategoryCacheMaxSize should be called before initialize.
     */
    protected LRUCache categoriesCache = new LRUCache();
    protected boolean initialized = false;

    /**
     * Does nothing once initialized is true; the flag is reset only by startMaintenance.
     */
    protected synchronized void initialize() throws DataRetrievalFailureException {
        if (!initialized) {
            log.debug("initialize()");
            try {
                constructCategoriesCache();
                initialized = true;
            } catch (SQLException e) {
                log.error(e.getMessage());
                throw new DataRetrievalFailureException("Unexpected error, unable to load Category Cache! ", e);
            }
        }
    }

    /**
     * Retrieve a specific Category by id.
     *
     * @param catId Category id to retrieve.
     * @return Category.
     */
    @Override
    public Category getCategory(int catId) {
        try {
            // A cache miss falls back to the database; a row found there is not added to the
            // cache.
            Category cat = (Category) categoriesCache.get(catId);
            if (cat == null) {
                cat = (Category) constructObject(Category.class, Integer.valueOf(catId));
            }
            if (cat == null) {
                return null;
            } else {
                // Children are rebuilt from the database on every call and set on the returned
                // object, which may be the cached instance itself.
                List<Category> children = getSubCategories(catId);
                if (children != null) {
                    cat.setChildren(children);
                }
                return cat;
            }
        } catch (SQLException e) {
            log.error(e.getMessage());
            throw new DataRetrievalFailureException("Unexpected error, unable to retrieve Category for id=" + catId, e);
        }
    }

    /**
     * Retrieve the child Categories of a parent, sorted by sort order.
     *
     * @param parentCategoryId id of the parent Category.
     * @return list of child Categories.
     */
    @Override
    public List<Category> getSubCategories(int parentCategoryId) {
        List<Category> categoryList = new ArrayList<Category>();
        try {
            // One query per parent, after which each child runs its own query, so a subtree with n
            // descendants costs n+1 queries.
            List<Category> catList = (List<Category>) constructObjects(Category.class, "parentId", Integer.valueOf(parentCategoryId));
            if (catList != null && catList.size() > 0) {
                // Sorted by getSortOrder before being copied into the result.
                Collections.sort(catList, new ReflectiveComparator("getSortOrder", 2));
                categoryList.addAll(catList);
                for (Category cat : catList) {
                    List<Category> children = getSubCategories(cat.getId());
                    if (children != null) {
                        cat.setChildren(children);
                    }
                }
            }
            // Returns an empty list, never null, when there are no children.
            return categoryList;
        } catch (SQLException e) {
            log.error(e.getMessage());
            throw new DataRetrievalFailureException("Unexpected error, unable to retrieve Categories for parentCategoryId=" + parentCategoryId, e);
        }
    }

    /**
     * Save a Specific Category (Insert or Update).
     *
     * @param cat Category
     */
    @Override
    public synchronized void saveCategory(Category cat) throws DataAccessException {
        try {
            saveObject(cat);
            // Rereads the saved row so the cache holds the database's version rather than the
            // caller's object.
            cat = (Category) constructObject(Category.class, Integer.valueOf(cat.getId()));
            categoriesCache.put(cat.getId(), cat);
        } catch (SQLException e) {
            log.error(e.getMessage());
            throw new DataRetrievalFailureException("Error saving Category: displayName=" + cat.getCategory(), e);
        }
    }

    /**
     * Delete a Specific Category and its children.
     *
     * @param cat Category
     */
    @Override
    public void deleteCategory(Category cat) {
        try {
            // The row is deleted before its children are looked up. The children still reference
            // its id through parentId, so they are still found and deleted recursively.
            categoriesCache.remove(cat.getId());
            deleteObject(cat);

            List<Category> children = getSubCategories(cat.getId());
            if (children != null && children.size() > 0) {
                for (Category c : children) {
                    deleteCategory(c);
                }
            }
        } catch (SQLException e) {
            log.error(e.getMessage());
            throw new DataRetrievalFailureException("Unexpected error, unable to delete category, id=" + cat.getId(), e);
        }
    }

    private void constructCategoriesCache() throws SQLException {

        log.debug("Start constructing Category cache.");
        Collection<Category> allCats = new ArrayList<Category>();
        // Loads at most the cache's maximum size of rows.
        allCats = getAllObjects(Category.class, categoriesCache.getMaximumSize());

        int count = 0;
        for (Category cat : allCats) {

            categoriesCache.put(cat.getId(), cat);

            if (log.isDebugEnabled()) {
                count++;
                if (count % 50 == 1) {
                    log.info("Adding Category: " + cat.getCategory() + ", # " + count + " of " + allCats.size() + " total Catgories.");
                }
            }
        }

        log.debug("Finished constructing Category cache.");

    }

    /**
     * Sets the maximum size of the cache.
     *
     * @param maxCacheSize the maximum size of the cache.
     */
    public void setCategoryCacheMaxSize(int maxCacheSize) {

        this.categoriesCache.setMaximumSize(maxCacheSize);

    }

    @Override
    public void startMaintenance() throws Exception {
        // Clears the flag so that the next initialize reloads the cache.
        categoriesCache.purge();
        initialized = false;
    }

    @Override
    public void endMaintenance() throws Exception {
        initialize();
    }
}
