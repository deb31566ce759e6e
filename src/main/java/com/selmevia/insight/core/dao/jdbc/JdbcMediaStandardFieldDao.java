/*
 * Caches MediaStandardField rows in an LRUCache under "standardId:lowercased field name".
 * getMediaFieldStandard reads the cache, falls back to a case-insensitive query and caches any
 * hit. getAllMediaStandardFields always queries the database. initialize replaces the cache with
 * one of maximumMediaStandardFieldCache entries loaded from the table, and the maintenance pair
 * purges it and then rebuilds it.
 */
package com.selmevia.insight.core.dao.jdbc;

import com.selmevia.insight.core.dao.MediaStandardFieldDao;
import com.selmevia.insight.core.domain.MediaStandardField;
import com.selmevia.insight.core.domain.cache.LRUCache;
import com.selmevia.insight.core.domain.logic.Maintainable;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.List;

import org.apache.commons.dbutils.ResultSetHandler;
import org.apache.commons.dbutils.handlers.BeanListHandler;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.DataRetrievalFailureException;
import org.springframework.util.CollectionUtils;

public class JdbcMediaStandardFieldDao extends JdbcBaseDao implements
    MediaStandardFieldDao, Maintainable {

  /**
   * Used only when initializeMediaStandardFields builds a new cache; before the first initialize,
   * the default-constructed cache is in use.
   */
  protected int      maximumMediaStandardFieldCache = 1000;
  protected LRUCache mediaStandardFieldCache        = new LRUCache();
  private boolean    initialized                    = false;

  public JdbcMediaStandardFieldDao() {
  }

  public List<MediaStandardField> getAllMediaStandardFields(int standardId)
      throws DataAccessException {
    StringBuilder query = new StringBuilder(
        "SELECT * FROM "
            + getMetadataBean(MediaStandardField.class).getTableName());

    // The int id is written into the SQL text as a single IN value, and the results are not
    // cached.
    query.append(" WHERE STANDARDID IN (" + standardId + ")");

    try {
      return (List<MediaStandardField>) constructObject(
          query, new BeanListHandler(MediaStandardField.class));
    } catch (SQLException e) {
      log.error(e.getMessage());
      e.printStackTrace();

      throw new DataRetrievalFailureException(
          "Unexpected error, unable to retrieve media standard field for this field",
          e);
    }
  }

  public MediaStandardField getMediaFieldStandard(String standardFieldName,
      int standardId) throws DataAccessException {
    MediaStandardField msf = null;

    // For standardId 4 and "Title" the key is "4:title". The cache lookup and the SQL below both
    // ignore case.
    msf = (MediaStandardField) this.mediaStandardFieldCache.get(standardId + ":"
        + standardFieldName.toLowerCase());

    if (msf == null) {
      StringBuilder query = new StringBuilder(
          "SELECT * FROM "
              + getMetadataBean(MediaStandardField.class).getTableName());

      query.append(" WHERE ( STANDARDID = " + standardId + ")");
      // The lowercased name is bound as a parameter, while standardId is written into the text.
      query.append(" AND ( LOWER(STANDARDFIELDNAME) = ?)");

      try {
        // the handler yields a list; take its first row, if any
        List<MediaStandardField> result = (List<MediaStandardField>) queryWithParameters(
            query.toString(), new BeanListHandler(MediaStandardField.class),
            standardFieldName.toLowerCase());
        // The first matching row is taken. When none matches, msf stays null and nothing is
        // cached, so the next lookup queries again.
        if (result != null && !result.isEmpty())
          msf = result.get(0);
      } catch (SQLException e) {
        log.error(e.getMessage());
        e.printStackTrace();

        throw new DataRetrievalFailureException(
            "Unexpected error, unable to retrieve media standard field", e);
      }

      if (msf != null)
        this.mediaStandardFieldCache.put(
            standardId + ":" + standardFieldName.toLowerCase(), msf);
    }
      return msf;
  }

  /**
   * Binds params starting at index 1 and hands the ResultSet to the handler. It then closes the
   * result set, statement and connection in reverse order, even on failure.
   */
  private Object queryWithParameters(String sql, ResultSetHandler handler,
      Object... params) throws SQLException {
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
        } finally {
          rs.close();
        }
      } finally {
        stmt.close();
      }
    } finally {
      con.close();
    }
  }

  /**
   * A SQLException propagates and leaves the flag false, so the next call retries.
   */
  public synchronized void initialize() throws SQLException {
    if (!initialized) {
      log.debug("initializing Cache(s)");
      initializeMediaStandardFields();
      initialized = true;
    }
  }

  /**
   * private function to cache media standard field(s) upon initialization
   * 
   * @throws SQLException
   * @throws ClassCastException
   */
  @SuppressWarnings("unchecked")
  private void initializeMediaStandardFields() throws SQLException,
      ClassCastException {
    log.debug("Creating new media standard fields cache");
    // Replacing the cache object drops every entry cached by earlier lookups.
    mediaStandardFieldCache = new LRUCache(this.maximumMediaStandardFieldCache);
    // Construct media standard fields cache.
    Collection<MediaStandardField> allMediaStandardFields = (Collection<MediaStandardField>) getAllObjects(
        MediaStandardField.class, mediaStandardFieldCache.getMaximumSize());
    if (!CollectionUtils.isEmpty(allMediaStandardFields)) {
      for (MediaStandardField msf : allMediaStandardFields) {
        // This key must be built exactly as in getMediaFieldStandard; otherwise preloaded entries
        // are never found and every lookup queries the database.
        mediaStandardFieldCache.put(msf.getStandardId() + ":"
            + msf.getStandardFieldName().toLowerCase(), msf);
      }
    }
    log.debug("Completed media standard fields cache.");
  }

  public void startMaintenance() throws Exception {
    // After the purge, lookups query the database and refill the cache until endMaintenance
    // rebuilds it.
    this.mediaStandardFieldCache.purge();
    initialized = false;
  }

  public void endMaintenance() throws Exception {
    initialize();
  }

}
