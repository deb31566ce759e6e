/*
 * Keeps MediaGroup rows in an LRUCache keyed by group id. Single lookups, samples and full
 * listings read that cache, while searches and per-user queries go to the database. Writes run
 * through the inherited JdbcBaseDao helpers and then evict or refresh the matching cache entries.
 * initialize and endMaintenance load the cache from the table, and startMaintenance empties it and
 * clears the flag so the next initialize reloads.
 */
package com.selmevia.insight.core.dao.jdbc;

import com.selmevia.insight.core.dao.MediaGroupsDao;
import com.selmevia.insight.core.domain.MediaGroup;
import com.selmevia.insight.core.domain.User;
import com.selmevia.insight.core.domain.cache.LRUCache;
import com.selmevia.insight.core.domain.logic.Maintainable;
import com.selmevia.insight.core.domain.search.SearchCriteria;
import com.techempower.ReflectiveComparator;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.dbutils.ResultSetHandler;
import org.apache.commons.dbutils.handlers.ArrayListHandler;
import org.apache.commons.dbutils.handlers.BeanListHandler;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.DataRetrievalFailureException;

/**
 * Data source for retrieving and persisting media publisher groups.
 */
public class JdbcMediaGroupsDao extends JdbcBaseDao implements MediaGroupsDao, Maintainable {

  /**
   * Maps boxed group ids to MediaGroup objects; every write method must keep it in step with the
   * database change it makes.
   */
  protected LRUCache                       mediaGroupsCache                    = new LRUCache();
  /**
   * Set only after a successful load under the synchronized initialize, so a failed load is
   * retried on the next call.
   */
  protected boolean                        initialized                         = false;

  protected synchronized void initialize() throws DataRetrievalFailureException {
    if (!initialized) {
      log.debug("initialize()");
      try {
        constructMediaGroupsCache();
        initialized = true;
      }
      catch (SQLException e) {
        log.error(e.getMessage());
        e.printStackTrace();
        throw new DataRetrievalFailureException("Unexpected error, unable to load PublisherMedia Groups Cache! ", e);
      }
    }
  }

  /**
   * @see com.selmevia.insight.core.dao.MediaGroupsDao#deleteMediaGroup(com.selmevia.insight.core.domain.MediaGroup)
   */
  public void deleteMediaGroup(MediaGroup mg) {
    try {
      // Eviction comes first, so the cache stops returning the group even if deleteObject then
      // throws.
      this.mediaGroupsCache.remove(mg.getId());
      deleteObject(mg);
    }
    catch (SQLException e) {
      log.error(e.getMessage());
      e.printStackTrace();
      throw new DataRetrievalFailureException("Unexpected error, unable to delete PublisherMedia Group, id="
          + mg.getId(), e);
    }
  }

  /**
   * @see com.selmevia.insight.core.dao.MediaGroupsDao#getMediaGroup(int)
   */
  public MediaGroup getMediaGroup(int groupId) {
    try {
      // A miss loads the row through constructObject and returns it without caching it, so
      // repeated misses for one id each query the database.
      MediaGroup mg = (MediaGroup) this.mediaGroupsCache.get(groupId);
      if (mg == null) {
        mg = (MediaGroup) constructObject(MediaGroup.class, groupId);
      }
      return mg;
    }
    catch (SQLException e) {
      log.error(e.getMessage());
      e.printStackTrace();
      throw new DataRetrievalFailureException("Unexpected error, unable to retrieve PublisherMedia Groups for id="
          + groupId, e);
    }
  }

  /** Only returns a sampling of media groups from the cache **/
  public List<MediaGroup> getMediaGroups(int sampleSize) {
    return (List) this.mediaGroupsCache.getSome(sampleSize);
  }

  public List<MediaGroup> getAllMediaGroups() {
    // Like getMediaGroups(int), this reflects cache contents only, not every row in the table.
    return (List<MediaGroup>) this.mediaGroupsCache.getAll();
  }

  /**
   * Clauses are joined through firstEntry: the first one gets WHERE and later ones get AND.
   * Public-only, users 7 and 9, text "news" and locked excluded gives WHERE (publiclyViewable = 1)
   * AND (userId IN (7, 9)) AND ((displayName LIKE ?) OR (description LIKE ?)) AND (password IS
   * NULL OR password = '') ORDER BY displayName, with params ["%news%", "%news%"].
   */
  public List<MediaGroup> getMediaGroups(SearchCriteria groupSearchCriteria, boolean includeNonPublicGroups) {
    boolean firstEntry = true;
    MediaGroup mg = new MediaGroup();
    List<Object> params = new ArrayList<Object>();

    StringBuilder query = new StringBuilder("SELECT * FROM " + getMetadataBean(mg.getClass()).getTableName());

    if (!includeNonPublicGroups) {
      query.append(" WHERE (publiclyViewable = 1) ");
      firstEntry = false;
    }

    if (groupSearchCriteria.getUsers() != null && groupSearchCriteria.getUsers().size() > 0) {
      String concat = firstEntry ? " WHERE " : " AND ";
      firstEntry = false;
      query.append(concat + " (userId IN ( ");

      // The separator is empty before the first id and ", " after it, giving "7, 9"; the ids go
      // into the SQL text, not in as bound parameters.
      String userIdAppendPrefix = "";
      for (User u : groupSearchCriteria.getUsers()) {
        query.append(userIdAppendPrefix + u.getId());
        userIdAppendPrefix = ", ";
      }

      query.append(" ) ) ");
    }

    // Blank or whitespace-only text adds no clause; otherwise the trimmed text is wrapped in % so
    // it matches anywhere in the column.
    if (!groupSearchCriteria.getSearchText().trim().equals("")) {
      String concat = firstEntry ? " WHERE " : " AND ";
      firstEntry = false;
      query.append(concat + " ( ");

      String searchPattern = "%" + groupSearchCriteria.getSearchText().trim() + "%";
      query.append(" ( displayName LIKE ? ");
      query.append("  ) OR ( ");
      query.append(" description LIKE ? ");
      query.append(" ) ) ");
      // One value for each ? above, in the same order.
      params.add(searchPattern);
      params.add(searchPattern);
    }

    if (!groupSearchCriteria.isIncludeLocked()) {
      String concat = firstEntry ? " WHERE " : " AND ";
      firstEntry = false;

      query.append(concat + " (password IS NULL OR password = '') ");
    }

    query.append(" ORDER BY displayName ");

    try {
      return (List<MediaGroup>) queryWithParameters(query.toString(),
          new BeanListHandler(MediaGroup.class), params.toArray());
    }
    catch (SQLException e) {
      log.error(e.getMessage());
      e.printStackTrace();

      throw new DataRetrievalFailureException("Unexpected error, unable to retrieve PublisherMedia"
          + " Groups for this groupSearchCriteria", e);
    }
  }

  /**
   * @see com.selmevia.insight.core.dao.MediaGroupsDao#getMediaGroups(com.selmevia.insight.core.domain.User)
   */
  @SuppressWarnings("unchecked")
  public List<MediaGroup> getMediaGroups(User user) {
    try {
      // Rows are read from the database, not the cache, and then sorted in memory on
      // getDisplayName through ReflectiveComparator.
      List<MediaGroup> myGroups = (List<MediaGroup>) constructObject("SELECT * FROM MEDIAGROUPS WHERE userId="
          + user.getId(), new BeanListHandler(MediaGroup.class));
      java.util.Collections.sort(myGroups, new ReflectiveComparator("getDisplayName", 2));
      return myGroups;
    }
    catch (SQLException e) {
      log.error(e.getMessage());
      e.printStackTrace();
      throw new DataRetrievalFailureException("Unexpected error, unable to retrieve PublisherMedia"
          + " Groups for User id=" + user.getId(), e);
    }
  }

  /**
   * @throws DataAccessException
   * @see com.selmevia.insight.core.dao.MediaGroupsDao#saveMediaGroup(com.selmevia.insight.core.domain.MediaGroup)
   */
  synchronized public void saveMediaGroup(MediaGroup mediaGroup) throws DataAccessException {
    try {
      saveObject(mediaGroup);
      // The row is read back by id, and that copy, not the caller's object, is cached. If the
      // read-back fails, the row stays saved but the cache is left unchanged.
      mediaGroup = (MediaGroup) constructObject(MediaGroup.class, mediaGroup.getId());
      this.mediaGroupsCache.put(mediaGroup.getId(), mediaGroup);
    }
    catch (SQLException e) {
      log.error(e.getMessage());
      e.printStackTrace();
      throw new DataRetrievalFailureException("Error saving media group: " + "displayName="
          + mediaGroup.getDisplayName(), e);
    }
  }

  /**
   * @see com.selmevia.insight.core.dao.MediaGroupsDao#deleteMediaGroupsMedia(String)
   */
  public void deleteMediaGroupsMedia(String mediaId) {
    // Every group that maps this media is evicted from the cache before the mappings are deleted,
    // and loaded again after. A SQLException is logged and rethrown as DataRetrievalFailureException.
    try {
      List<Object[]> mediaGroups = (List<Object[]>) queryWithParameters(
          "SELECT MEDIAGROUPID AS ID FROM MEDIAGROUPMEDIAMAP WHERE MEDIAID= ?", new ArrayListHandler(),
          mediaId);
      for (Object mg : mediaGroups) {
        Object[] rowData = (Object[]) mg;
        // Column 0 is the group id, converted through its string form to an int.
        int id = Integer.parseInt(rowData[0].toString());
        this.mediaGroupsCache.remove(id);
      }
      updateWithParameters("DELETE FROM MEDIAGROUPMEDIAMAP WHERE MEDIAID = ?", mediaId);
      for (Object mg : mediaGroups) {
        int id = Integer.parseInt(((Object[]) mg)[0].toString());
        // Each group is rebuilt from the rows left after the delete; a group whose row is gone
        // (null) stays out of the cache.
        MediaGroup reloaded = (MediaGroup) constructObject(MediaGroup.class, id);
        if (reloaded != null) {
          this.mediaGroupsCache.put(id, reloaded);
        }
      }
    }
    catch (SQLException e) {
      e.printStackTrace();
      log.error("Deleting mediaId = " + mediaId + " from mediaGroup failed", e);
      throw new DataRetrievalFailureException("Unexpected error, unable to delete PublisherMedia Group mappings for mediaId="
          + mediaId, e);
    }

  }

  /**
   * Rebuilds the cache first so the scan reads current groups. If the rebuild fails, the purge
   * stops with a DataRetrievalFailureException. Each media id is then deleted once, and that
   * delete removes its mappings from all groups.
   */
  synchronized public void purgeCollectionMedia(String collectionId) {
    try {
      constructMediaGroupsCache();
    }
    catch (SQLException e1) {
      e1.printStackTrace();
      throw new DataRetrievalFailureException("Unexpected error, unable to load PublisherMedia Groups Cache! ", e1);
    }
    List<MediaGroup> mgs = new ArrayList();
    List<String> mediaIdsToDelete = new ArrayList();

    mgs = this.getAllMediaGroups();
    for (MediaGroup mg : mgs) {
      mediaIdsToDelete.addAll(mg.getMediaGroupMediaIdsByCollectionId(collectionId));
    }

    // The map serves as a set: if groups A and B both list media "m1", it is kept once and
    // deleteMediaGroupsMedia runs once for it. Null ids are skipped.
    HashMap<String, String> uniqueMediaIds = new HashMap();
    for (String mediaId : mediaIdsToDelete) {
      if (mediaId != null) {
        uniqueMediaIds.put(mediaId, null);
      }
    }

    for (String mediaIdToDelete : uniqueMediaIds.keySet()) {
      this.deleteMediaGroupsMedia(mediaIdToDelete);
    }

  }

  /**
   * Adds or replaces one entry per loaded group without clearing the cache first, so entries for
   * rows deleted elsewhere stay until they are evicted or purged.
   */
  private void constructMediaGroupsCache() throws SQLException {
    log.debug("Start constructing PublisherMedia Groups cache.");

    Collection<MediaGroup> allMediaGroups = new ArrayList();
    allMediaGroups = (Collection<MediaGroup>) getAllObjects(MediaGroup.class,
        this.mediaGroupsCache.getMaximumSize());

    int count = 0;
    for (MediaGroup mg : allMediaGroups) {
      this.mediaGroupsCache.put(mg.getId(), mg);
      if (log.isDebugEnabled()) {
        count++;
        // The count is checked for debug but written at info level, for groups 1, 51, 101 and so
        // on. The count only advances when debug is enabled, so otherwise nothing is logged.
        if (count % 50 == 1) {
          log.info("Adding MediaGroup: " + mg.getDisplayName() + ", # " + count + " of "
              + allMediaGroups.size() + " total PublisherMedia Groups.");
        }
      }
    }
    log.debug("Finished constructing PublisherMedia Groups cache.");
  }

  /**
   * Binds params to the ? marks in order starting at index 1 and hands the ResultSet to the
   * handler. Nested finally blocks then close the result set, statement and connection in reverse
   * order, even when a step throws.
   */
  private Object queryWithParameters(String sql, ResultSetHandler handler, Object... params)
      throws SQLException {
    Connection con = dataSource.getConnection();
    try {
      PreparedStatement stmt = con.prepareStatement(sql);
      try {
        for (int i = 0; i < params.length; i++) {
          stmt.setObject(i + 1, params[i]);
        }
        ResultSet rs = stmt.executeQuery();
        try {
          return handler.handle(rs);
        }
        finally {
          rs.close();
        }
      }
      finally {
        stmt.close();
      }
    }
    finally {
      con.close();
    }
  }

  /**
   * Same binding and closing as above, for statements that change rows; returns the affected row
   * count.
   */
  private int updateWithParameters(String sql, Object... params) throws SQLException {
    Connection con = dataSource.getConnection();
    try {
      PreparedStatement stmt = con.prepareStatement(sql);
      try {
        for (int i = 0; i < params.length; i++) {
          stmt.setObject(i + 1, params[i]);
        }
        return stmt.executeUpdate();
      }
      finally {
        stmt.close();
      }
    }
    finally {
      con.close();
    }
  }

  public int getTotalMediaGroup() {
    return this.mediaGroupsCache.size();
  }

  public void setMediaGroupsCacheMaxSize(int mediaGroupsCacheMaxSize) {
    this.mediaGroupsCache.setMaximumSize(mediaGroupsCacheMaxSize);
  }

  /**
   * Until endMaintenance runs, getMediaGroup queries the database on every call, and the
   * cache-backed listings are empty or partial.
   */
  public void startMaintenance() throws Exception {
    this.mediaGroupsCache.purge();
    initialized = false;
  }

  public void endMaintenance() throws Exception {
    // Does nothing when already initialized; a failed load throws DataRetrievalFailureException.
    initialize();
  }

}
