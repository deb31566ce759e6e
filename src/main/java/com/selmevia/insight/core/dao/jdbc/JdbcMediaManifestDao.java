/*
 * Caches MediaManifest rows in an LRUCache keyed by token. getManifestByToken and isTokenAvailable
 * check the cache before the database, and saveMediaManifest inserts a row and then caches it.
 * getMediaManifest and getToken always query the database. Manifest text comes from the
 * MANIFESTDATA CLOB, copied into a String. initialize replaces the cache with a new one of
 * maximumManifestCache entries loaded from the table, and startMaintenance purges it and clears
 * the flag so endMaintenance reloads it.
 */
package com.selmevia.insight.core.dao.jdbc;

import com.selmevia.insight.core.dao.MediaManifestDao;
import com.selmevia.insight.core.domain.MediaManifest;
import com.selmevia.insight.core.domain.cache.LRUCache;
import com.selmevia.insight.core.domain.logic.Maintainable;

import java.io.Reader;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.DataAccessResourceFailureException;
import org.springframework.dao.DataRetrievalFailureException;
import org.springframework.util.CollectionUtils;

public class JdbcMediaManifestDao extends JdbcBaseDao implements MediaManifestDao, Maintainable {

  /**
   * Read only when initializeManifests creates a new cache, so a change applies from the next
   * initialize; until then the default-constructed cache below is in use.
   */
  protected int      maximumManifestCache = 5000;
  protected LRUCache manifestsCache       = new LRUCache();
  private boolean    initialized          = false;

  public JdbcMediaManifestDao() {
  }

  /**
   * Setter for maximumManifestCache.
   * 
   * @param maxManifestsCache
   */
  public void setMaximumManifestCache(int maxManifestsCache) {
    this.maximumManifestCache = maxManifestsCache;
  }

  public MediaManifest getToken(String mapped_url) throws DataAccessException {
    MediaManifest manifest = null;
    try {
      // Returns the first manifest whose sourceUrl matches, or null when none does; with several
      // matches, the one returned depends on the order constructObjects yields.
      List result = (List) constructObjects(MediaManifest.class, "sourceUrl", mapped_url);
      if (result.size() > 0) {
        manifest = (MediaManifest) result.get(0);
      }
      return manifest;
    }
    catch (SQLException e) {
      log.error(e);
      throw new DataRetrievalFailureException("Unexpected error, unable to retrieve token for "
          + mapped_url + "!", e);
    }
  }

  public MediaManifest getMediaManifest(int manifestId) throws DataAccessException {
    Connection con = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;
    MediaManifest manifest = null;
    try {
      // The id column name comes from the table metadata. This method never reads or fills the
      // cache, and it returns null when no row matches.
      String query = "SELECT *  FROM " + getMetadataBean(MediaManifest.class).getTableName()
          + " WHERE " + getMetadataBean(MediaManifest.class).getIdColumnName() + "=?";
      log.debug(query);
      con = dataSource.getConnection();
      stmt = con.prepareStatement(query);
      stmt.setInt(1, manifestId);
      stmt.executeQuery();
      rs = stmt.getResultSet();
      if (rs != null && rs.next()) {
        // The CLOB is read in full into a String while the result set is still open.
        Reader in = rs.getClob("MANIFESTDATA").getCharacterStream();
        StringWriter w = new StringWriter();
        IOUtils.copy(in, w);

        String manifestData = w.toString();

        manifest = new MediaManifest(manifestId, rs.getString("TOKEN"), rs.getString("DISPLAYNAME"),
            rs.getString("DESCRIPTION"), rs.getString("MANIFESTURL"), manifestData,
            rs.getString("SOURCEURL"), rs.getInt("USERID"));
      }

    }
    catch (Exception e) {
      // Any failure, including an IOException while copying the CLOB, is logged and rethrown as
      // DataRetrievalFailureException.
      log.error("Unable to read Manifest data", e);
      log.error(e);
      e.printStackTrace();
      System.out.println(e.toString());

      throw new DataRetrievalFailureException("Unexpected error, unable to retrieve media manifest!",
          e);
    }
    finally {
      // Each close is guarded on its own and its SQLException ignored, so one failed close neither
      // skips the others nor replaces the exception already in flight.
      if (rs != null) {
        try {
          rs.close();
        }
        catch (SQLException e) {
          // ignore this
        }
      }
      if (stmt != null) {
        try {
          stmt.close();
        }
        catch (SQLException e) {
          // ignore this
        }
      }
      if (con != null) {
        try {
          con.close();
        }
        catch (SQLException e) {
          // ignore this
        }
      }
    }
    return manifest;
  }

  public MediaManifest getManifestByToken(String token) throws DataAccessException {
    // A cache hit skips the database. A token with no row is never cached, so each such lookup
    // queries again.
    MediaManifest cached = (MediaManifest) manifestsCache.get(token);
    if (cached != null) {
      return cached;
    }

    Connection con = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;
    MediaManifest manifest = null;
    try {
      String query = "SELECT *  FROM " + getMetadataBean(MediaManifest.class).getTableName()
        + " WHERE TOKEN = ?";
      log.debug(query);
      con = dataSource.getConnection();
      stmt = con.prepareStatement(query);
      stmt.setString(1, token);
      stmt.executeQuery();
      rs = stmt.getResultSet();
      if (rs != null && rs.next()) {
        Reader in = rs.getClob("MANIFESTDATA").getCharacterStream();
        StringWriter w = new StringWriter();
        IOUtils.copy(in, w);

        String manifestData = w.toString();

        manifest = new MediaManifest(rs.getInt("ID"), token, rs.getString("DISPLAYNAME"),
            rs.getString("DESCRIPTION"), rs.getString("MANIFESTURL"), manifestData,
            rs.getString("SOURCEURL"), rs.getInt("USERID"));

        // Only found manifests are cached, under the token the caller passed.
        manifestsCache.put(token, manifest);
      }

    }
    catch (Exception e) {
      log.error("Unable to read Manifest data", e);
      log.error(e);
      e.printStackTrace();
      System.out.println(e.toString());

      throw new DataRetrievalFailureException("Unexpected error, unable to retrieve media manifest!",
          e);
    }
    finally {
      if (rs != null) {
        try {
          rs.close();
        }
        catch (SQLException e) {
          // ignore this
        }
      }
      if (stmt != null) {
        try {
          stmt.close();
        }
        catch (SQLException e) {
          // ignore this
        }
      }
      if (con != null) {
        try {
          con.close();
        }
        catch (SQLException e) {
          // ignore this
        }
      }
    }
    return manifest;
  }

  public void saveMediaManifest(MediaManifest manifest) throws DataAccessException {
    try {
      // The manifest is cached right after the insert so getManifestByToken and isTokenAvailable
      // see its token without a query; a failed insert caches nothing.
      insertOnly(manifest, false);
      manifestsCache.put(manifest.getToken(), manifest);
    }
    catch (SQLException e) {
      log.error(e);
      throw new DataAccessResourceFailureException("Unable to save newly created manifest", e);
    }
  }

  /**
   * Returns true only when neither the cache nor the table holds the token; checking the cache
   * first saves a query for tokens already cached.
   */
  public boolean isTokenAvailable(String token) throws DataAccessException {
    try {
      // Check first in the local manifests cache
      //
      MediaManifest cached = (MediaManifest) manifestsCache.get(token);
      if (cached != null) {
        return false;
      }

      // Ask if anyone else already has this token...
      //
      List result = (List) constructObjects(MediaManifest.class, "token", token);
      if (result.size() != 0) {
        return false;
      }
    }
    catch (SQLException e) {
      log.error(e);
      throw new DataRetrievalFailureException("Unexpected error, unable to retrieve manifest!", e);
    }

    return true;
  }

  /**
   * A SQLException propagates as it is and leaves the flag false, so the next call retries.
   */
  public synchronized void initialize() throws SQLException {
    if (!initialized) {
      log.debug("initializing Manifest(s)");
      initializeManifests();
      initialized = true;
    }
  }

  /**
   * private function to cache manifest(s) upon initialization
   * 
   * @throws SQLException
   * @throws ClassCastException
   */
  @SuppressWarnings("unchecked")
  private void initializeManifests() throws SQLException, ClassCastException {
    log.debug("Creating new manifest cache");
    // A new cache object replaces the old one, dropping earlier entries, including those added by
    // saveMediaManifest. Its limit is also passed to getAllObjects.
    manifestsCache = new LRUCache(this.maximumManifestCache);
    // Construct manifests cache.
    Collection<MediaManifest> allManifests = (Collection<MediaManifest>) getAllObjects(
        MediaManifest.class, manifestsCache.getMaximumSize());
    // A null or empty result leaves the new cache empty.
    if (!CollectionUtils.isEmpty(allManifests)) {
      for (MediaManifest manifest : allManifests) {
        manifestsCache.put(manifest.getToken(), manifest);
      }
    }
    log.debug("Completed manifest cache: " + manifestsCache.size());
  }

  public void startMaintenance() throws Exception {
    // Until endMaintenance, token lookups fall back to the database, and isTokenAvailable relies
    // on the table alone.
    this.manifestsCache.purge();
    initialized = false;
  }

  public void endMaintenance() throws Exception {
    initialize();
  }

}
