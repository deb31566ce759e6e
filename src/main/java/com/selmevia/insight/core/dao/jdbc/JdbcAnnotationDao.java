/*
 * Reads and writes annotations and their history rows through JDBC, building SQL from the base
 * DAO's table metadata and running it with constructObject, saveObject, deleteObject and a
 * commons-dbutils QueryRunner. Two LRU caches hold annotations: one maps a media id to a list of
 * that media's annotations, the other maps an annotation id to the annotation. addToCaches and
 * removeFromCaches keep the two in step, and saves and deletes go through them. Lookups by id
 * check the id cache first, while the list queries read the database, except getAllAnnotations,
 * which returns the id cache's contents. initialize fills the caches once; startMaintenance purges
 * them and clears the flag so that endMaintenance's call to initialize reloads them.
 */
package com.selmevia.insight.core.dao.jdbc;

import com.selmevia.insight.core.dao.AnnotationDao;
import com.selmevia.insight.core.domain.Annotation;
import com.selmevia.insight.core.domain.AnnotationHistory;
import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.insight.core.domain.User;
import com.selmevia.insight.core.domain.cache.LRUCache;
import com.selmevia.insight.core.domain.logic.Maintainable;
import com.selmevia.insight.core.domain.search.SearchCriteria;
import com.selmevia.insight.core.utils.InsightCoreUtils;

import java.net.URL;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.handlers.BeanListHandler;
import org.apache.commons.dbutils.handlers.ColumnListHandler;
import org.apache.commons.dbutils.handlers.ScalarHandler;
import org.apache.commons.lang3.ArrayUtils;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.DataAccessResourceFailureException;
import org.springframework.dao.DataRetrievalFailureException;
import org.springframework.util.CollectionUtils;

public class JdbcAnnotationDao extends JdbcBaseDao implements AnnotationDao, Maintainable {

  /**
   * Capacity given to both LRU caches when initializeAnnotations rebuilds them; changing it
   * through the setter takes effect only at the next rebuild.
   */
  protected int maximumAnnotationCache = 5000;

  /**
   * Maps a media id to the list of that media's cached annotations; made with the default
   * constructor until a reload replaces it with a sized cache.
   */
  protected LRUCache annotationsCache = new LRUCache();
  /**
   * Maps an annotation id to the annotation; getAnnotation, getAllAnnotations and
   * getTotalAnnotation read from it.
   */
  protected LRUCache annotationIdCache = new LRUCache();

  /**
   * Set once initialize has loaded the caches, so later calls do nothing; startMaintenance clears
   * it to force a reload.
   */
  private boolean initialized = false;

  protected List<MediaCollection> allMediaCollections;

  public void setMaximumAnnotationCache(int maximumAnnotationCache) {
    this.maximumAnnotationCache = maximumAnnotationCache;
  }

  /**
   * A userId of 0 adds no user-private rows, so only rows with mgid 0 and, for a positive mgid,
   * that group's rows are read.
   */
  @Override
  public List<Annotation> getAnnotations(String mid, int mgid) throws DataAccessException {
    return getAnnotations(mid, mgid, 0);
  }

  /**
   * Same visibility as getAnnotations(mid, mgid): userId 0 counts no user-private rows.
   */
  public int getAnnotationCount(String mid, int mgid) throws DataAccessException {
    return getAnnotationCount(mid, mgid, 0);
  }

  /**
   * No offset or limit is passed, so the whole filtered set is returned.
   */
  public List<Annotation> getAnnotations(String mid, int mgid, int userId) {
    return getAnnotations(mid, mgid, userId, null, null);
  }

  public List<Annotation> getAnnotations(String mid) throws DataAccessException {
    boolean firstEntry = true;

    // An http or https id names a canvas, so it is matched against canvasUri; any other id is
    // matched against mediaId.
    String idFieldName = "mediaId";
    if (validateUri(mid)) {
      idFieldName = "canvasUri";
    }

    Annotation antt = new Annotation();
    StringBuilder query = new StringBuilder(
        "SELECT * FROM " + getMetadataBean(antt.getClass()).getTableName());

    query.append(" WHERE " + idFieldName + " IN ( ");
    // The id is escaped and quoted inline; a null id becomes the quoted text 'null'.
    query.append("'" + sqlLiteral(mid) + "'");
    query.append(" )");

    try {
      return (List<Annotation>) constructObject(query, new BeanListHandler(Annotation.class));
    } catch (SQLException e) {
      e.printStackTrace();
      throw new DataRetrievalFailureException(
          "Unexpected error, unable to retrieve annotations for this mediaa", e);
    }
  }

  public List<Annotation> getAnnotations(String mid, int mgid, int userId, Integer offset,
      Integer limit) {
    boolean firstEntry = true;

    String idFieldName = "mediaId";
    if (validateUri(mid)) {
      idFieldName = "canvasUri";
    }

    Annotation antt = new Annotation();
    StringBuilder query = new StringBuilder(
        "SELECT * FROM " + getMetadataBean(antt.getClass()).getTableName());

    // firstEntry is true here, so the clause opens with WHERE.
    String concat = (firstEntry) ? " WHERE " : " AND ";
    query.append(concat + "( " + idFieldName + " IN ( ");
    query.append("'" + sqlLiteral(mid) + "'");
    query.append(" ) ) ");

    // Rows with mgid 0 always pass; a positive mgid adds that group's rows; a positive userId adds
    // that user's rows with a negative mgid. For mgid 7 and userId 3 this gives ( mgid = 0 ) OR (
    // mgid = 7) OR ( userId = 3 AND mgid < 0 ).
    query.append("AND (");
    query.append("( mgid = 0 )");

    if (mgid > 0) {
      query.append(" OR ( mgid = " + mgid + ")");
    }
    if (userId > 0) {
      query.append(" OR ( userId = " + userId + " AND mgid < 0 )");
    }

    query.append(")");
    // A page is read only when both offset and limit are given.
    Object[] params = appendPage(query, offset, limit);

    log.debug("getAnnotations(..) query = " + query);
    try {
      // params is empty, or {limit, offset} for the LIMIT and OFFSET placeholders when a page was
      // appended.
      return (List<Annotation>) constructObject(query, params, new BeanListHandler(Annotation.class));
    } catch (SQLException e) {
      e.printStackTrace();
      throw new DataRetrievalFailureException(
          "Unexpected error, unable to retrieve annotations for this mediaa", e);
    }

  }

  /**
   * All annotations of a media (by media id, or by canvas URI for an http(s) id), a page of them
   * when offset and limit are given.
   */
  public List<Annotation> getAnnotations(String mid, Integer offset, Integer limit) {
    String idFieldName = validateUri(mid) ? "canvasUri" : "mediaId";
    StringBuilder query = new StringBuilder("SELECT * FROM "
        + getMetadataBean(Annotation.class).getTableName() + " WHERE " + idFieldName + " = ?");
    // mid is the only given parameter, so with offset 20 and limit 10 the parameters are {mid, 10,
    // 20}, matching "= ?", "LIMIT ?" and "OFFSET ?" in that order.
    Object[] params = appendPage(query, offset, limit, mid);
    try {
      return (List<Annotation>) constructObject(query, params, new BeanListHandler(Annotation.class));
    } catch (SQLException e) {
      throw new DataRetrievalFailureException(
          "Unexpected error, unable to retrieve annotations for media " + mid, e);
    }
  }

  /**
   * The annotations with the given ids, in id order.
   */
  public List<Annotation> getAnnotations(List<Integer> ids) throws DataAccessException {
    List<Annotation> toReturn = new ArrayList<Annotation>();
    if (ids == null || ids.isEmpty()) {
      return toReturn;
    }
    StringBuilder query = new StringBuilder("SELECT * FROM "
        + getMetadataBean(Annotation.class).getTableName() + " WHERE id IN (");
    // One placeholder per id; for example, three ids give IN (?, ?, ?), and the ids are bound in
    // list order.
    for (int i = 0; i < ids.size(); i++) {
      query.append(i == 0 ? "?" : ", ?");
    }
    // Rows come back sorted by id whatever the list order, and ids with no row simply yield
    // nothing.
    query.append(") ORDER BY id");
    try {
      toReturn.addAll((List<Annotation>) constructObject(query, ids.toArray(),
          new BeanListHandler(Annotation.class)));
    } catch (SQLException e) {
      throw new DataRetrievalFailureException("Unexpected error, unable to retrieve annotations " + ids, e);
    }
    return toReturn;
  }

  /**
   * Ids of the media in a collection that carry at least one annotation.
   */
  public List<String> getAnnotatedMediaByCollectionId(String collectionId) {
    String query = "SELECT DISTINCT mediaId FROM " + getMetadataBean(Annotation.class).getTableName()
        + " WHERE mediaId LIKE ? ORDER BY mediaId";
    try {
      // Percent and underscore in the collection id are backslash-escaped so they match literally
      // where backslash is the LIKE escape. The delimiter and a trailing % then match every media
      // id that starts with the collection id followed by the delimiter.
      return (List<String>) constructObject(query,
          new Object[] {collectionId.replace("%", "\\%").replace("_", "\\_") + InsightCoreUtils.LUNA_ID_DELIMETER + "%"},
          new ColumnListHandler<String>(1));
    } catch (SQLException e) {
      throw new DataRetrievalFailureException(
          "Unexpected error, unable to retrieve annotated media of collection " + collectionId, e);
    }
  }

  /**
   * Deletes a media's annotations that came from the given source, with their history.
   */
  public void deleteAnnotationsBySource(String mediaId, String source) throws DataAccessException {
    String table = getMetadataBean(Annotation.class).getTableName();
    try {
      // The ids are read before deleting so that cached copies can be dropped; only annotations
      // found in the id cache are removed from both caches.
      List<Integer> ids = (List<Integer>) constructObject("SELECT id FROM " + table
          + " WHERE mediaId = ? AND source = ?", new Object[] {mediaId, source},
          new ColumnListHandler<Integer>(1));
      for (Integer id : ids) {
        Annotation a = (Annotation) annotationIdCache.get(id);
        if (a != null) {
          removeFromCaches(a);
        }
      }
      QueryRunner run = new QueryRunner(dataSource);
      // History goes first because its subquery finds the annotation ids through the annotation
      // rows, which the next statement deletes.
      run.update("DELETE FROM " + getMetadataBean(AnnotationHistory.class).getTableName()
          + " WHERE annotationId IN (SELECT id FROM " + table + " WHERE mediaId = ? AND source = ?)",
          mediaId, source);
      run.update("DELETE FROM " + table + " WHERE mediaId = ? AND source = ?", mediaId, source);
    } catch (SQLException e) {
      throw new DataAccessResourceFailureException(
          "Unable to delete annotations of media " + mediaId + " from source " + source, e);
    }
  }

  /**
   * Saves annotations of one media: one that carries the URI of a stored annotation of that media
   * replaces it, the others are added. Their history entries are saved too. Returns the saved
   * annotations with their ids.
   */
  public List<Annotation> saveAnnotationBatch(List<Annotation> annotations, String mediaId,
      String source) throws DataAccessException {
    List<Annotation> saved = new ArrayList<Annotation>();
    String table = getMetadataBean(Annotation.class).getTableName();
    try {
      for (Annotation a : annotations) {
        // The batch source only fills annotations that carry none, so an annotation's own source
        // is kept.
        if (a.getSource() == null && source != null) {
          a.setSource(source);
        }
        // An unsaved annotation (id 0 or less) with a URI takes the id of the first stored row
        // with the same media and URI, so it is saved as that row rather than as a new one.
        if (a.getId() <= 0 && a.getAnnotationUri() != null) {
          List<Integer> ids = (List<Integer>) constructObject("SELECT id FROM " + table
              + " WHERE mediaId = ? AND annotationUri = ?", new Object[] {mediaId, a.getAnnotationUri()},
              new ColumnListHandler<Integer>(1));
          if (!ids.isEmpty()) {
            a.setId(ids.get(0));
          }
        }
        // The annotation is saved before its history because saveHistory stamps the entries with
        // the annotation's id, which a new annotation only gets from saveObject.
        saveObject(a);
        saveHistory(a);
        addToCaches(a);
        saved.add(a);
      }
    } catch (SQLException e) {
      // A failure stops the batch; the exception replaces the returned list, so annotations
      // already saved in this call are not reported.
      log.error(e);
      throw new DataAccessResourceFailureException("Unable to save annotations of media " + mediaId, e);
    }
    return saved;
  }

  /**
   * Reads the annotation's history entries into it.
   */
  public void loadHistory(Annotation a) throws DataAccessException {
    try {
      List<AnnotationHistory> history = (List<AnnotationHistory>) constructObject("SELECT * FROM "
          + getMetadataBean(AnnotationHistory.class).getTableName() + " WHERE annotationId = ? ORDER BY id",
          new Object[] {a.getId()}, new BeanListHandler(AnnotationHistory.class));
      // An annotation without entries gets null rather than an empty list; saveHistory then skips
      // it.
      a.setHistory(history.isEmpty() ? null : history);
    } catch (SQLException e) {
      throw new DataRetrievalFailureException("Unable to load history of annotation " + a.getId(), e);
    }
  }

  /**
   * Saves the history entries not stored yet (id 0) under the annotation's id.
   */
  protected void saveHistory(Annotation a) throws SQLException {
    if (a.getHistory() != null) {
      for (AnnotationHistory h : a.getHistory()) {
        // Entries with a positive id are already stored and are not written again, so saving twice
        // adds no duplicate entries.
        if (h.getId() <= 0) {
          h.setAnnotationId(a.getId());
          saveObject(h);
        }
      }
    }
  }

  /**
   * Distinct values that the named creator (e.g. "mapKurator:ocr") gave the media's annotations.
   */
  public List<String> getUniqueValuesByCreatorName(String mediaId, String creatorName) {
    // The condition holds the second placeholder, so creatorName binds after mediaId.
    return getUniqueHistoryValues(mediaId, "h.creatorName = ?", creatorName);
  }

  /**
   * Distinct values that people (creator type "Person") gave the media's annotations.
   */
  public List<String> getUniqueUserCorrectionValues(String mediaId) {
    return getUniqueHistoryValues(mediaId, "h.creatorType = ?", "Person");
  }

  /**
   * Distinct texts of the media's annotations that no named creator made: those without any
   * history entry carrying a creator type.
   */
  public List<String> getUniqueLegacyValues(String mediaId) {
    // An annotation counts as legacy when it has no history entries or when all of its entries
    // lack a creator type.
    String query = "SELECT DISTINCT a.annotation FROM " + getMetadataBean(Annotation.class).getTableName()
        + " a WHERE a.mediaId = ? AND NOT EXISTS (SELECT 1 FROM "
        + getMetadataBean(AnnotationHistory.class).getTableName()
        + " h WHERE h.annotationId = a.id AND h.creatorType IS NOT NULL)";
    try {
      return (List<String>) constructObject(query, new Object[] {mediaId}, new ColumnListHandler<String>(1));
    } catch (SQLException e) {
      throw new DataRetrievalFailureException("Unable to read annotation texts of media " + mediaId, e);
    }
  }

  /**
   * condition must hold exactly one ? placeholder, which is bound to value after mediaId. Only
   * annotations with a matching history entry contribute, and DISTINCT merges equal values across
   * annotations.
   */
  private List<String> getUniqueHistoryValues(String mediaId, String condition, String value) {
    String query = "SELECT DISTINCT h.value FROM " + getMetadataBean(AnnotationHistory.class).getTableName()
        + " h JOIN " + getMetadataBean(Annotation.class).getTableName()
        + " a ON h.annotationId = a.id WHERE a.mediaId = ? AND " + condition;
    try {
      return (List<String>) constructObject(query, new Object[] {mediaId, value},
          new ColumnListHandler<String>(1));
    } catch (SQLException e) {
      throw new DataRetrievalFailureException("Unable to read annotation history of media " + mediaId, e);
    }
  }

  /**
   * Appends the page clause when both offset and limit are given; returns the query's parameters,
   * with limit and offset after the given ones when they are appended.
   */
  private Object[] appendPage(StringBuilder query, Integer offset, Integer limit, Object... params) {
    if (offset != null && limit != null) {
      // Rows are ordered by id so that successive pages do not overlap; with offset 20 and limit
      // 10, rows 21 to 30 are read.
      query.append(" ORDER BY id LIMIT ? OFFSET ?");
      // limit comes before offset to match the placeholder order; with no given params the result
      // is {limit, offset}.
      return ArrayUtils.addAll(params, limit, offset);
    }
    return params;
  }

  /**
   * Exact match on mediaId plus the optional position and frame size.
   */
  public List<Annotation> getAnnotations(Integer xPos, Integer yPos, Integer fWidth, Integer fHeight,String mid) {
    boolean firstEntry = true;
    Annotation antt = new Annotation();
    StringBuilder query = new StringBuilder(
        "SELECT * FROM " + getMetadataBean(antt.getClass()).getTableName());

    String concat = (firstEntry) ? " WHERE " : " AND ";
    // The parenthesis opened here closes only at the end, so the optional filters sit inside it
    // together with the mediaId match.
    query.append(concat + "( mediaId IN ( ");
    query.append("'" + sqlLiteral(mid) + "'");
    query.append(" ) ");

    // Position is filtered only when both coordinates are given and one alone is ignored; the
    // frame size is handled the same way.
    if (xPos != null && yPos != null) {
      query.append("AND (");
      query.append("XPOS = " + xPos + " AND ");
      query.append("YPOS = " + yPos + ")");
    }
    
    if (fWidth != null && fHeight != null) {
      query.append("AND (");
      query.append("fWidth = " + fWidth + " AND ");
      query.append("fHeight = " + fHeight + ")");
    }

    query.append(")");

    log.debug("getAnnotations(..) query = " + query);
    try {
      return (List<Annotation>) constructObject(query, new BeanListHandler(Annotation.class));
    } catch (SQLException e) {
      e.printStackTrace();
      throw new DataRetrievalFailureException(
          "Unexpected error, unable to retrieve annotations for this mediaa", e);
    }

  }

  public int getAnnotationCount(String mid) throws DataAccessException {
    boolean firstEntry = true;

    Annotation antt = new Annotation();
    StringBuilder query = new StringBuilder(
        "SELECT COUNT(*) FROM " + getMetadataBean(antt.getClass()).getTableName());

    // Matches by mediaId only, with no canvas URI choice and no visibility filter.
    query.append(" WHERE mediaId IN ( ");
    query.append("'" + sqlLiteral(mid) + "'");
    query.append(" )");

    try {
      Object searchResult = constructObject(query, new ScalarHandler(1));

      // The scalar is read through its text, so any numeric type the driver returns for COUNT(*)
      // is accepted.
      return Integer.parseInt(searchResult.toString());
    } catch (SQLException e) {
      e.printStackTrace();
      throw new DataRetrievalFailureException(
          "Unexpected error, unable to retrieve annotations for this media", e);
    }
  }

  public int getAnnotationCount(String mid, int mgid, int userId) throws DataAccessException {
    boolean firstEntry = true;

    Annotation antt = new Annotation();
    StringBuilder query = new StringBuilder(
        "SELECT COUNT(*) FROM " + getMetadataBean(antt.getClass()).getTableName());

    String concat = (firstEntry) ? " WHERE " : " AND ";
    query.append(concat + " ( mediaId IN ( ");
    query.append("'" + sqlLiteral(mid) + "'");
    query.append(" ) ) ");

    // Same visibility clause as the listing query: mgid 0, plus the group's rows, plus the user's
    // rows with a negative mgid.
    query.append("AND (");
    query.append("( mgid = 0 )");

    if (mgid > 0) {
      query.append(" OR ( mgid = " + mgid + ")");
    }
    if (userId > 0) {
      query.append(" OR ( userId = " + userId + " AND mgid < 0 )");
    }

    query.append(")");

    try {
      Object searchResult = constructObject(query, new ScalarHandler(1));

      return Integer.parseInt(searchResult.toString());
    } catch (SQLException e) {
      e.printStackTrace();
      throw new DataRetrievalFailureException(
          "Unexpected error, unable to retrieve annotations for this media", e);
    }
  }

  public List<Annotation> getAllAnnotations() {
    // Holds only what the id cache contains, not every row of the table.
    return (List<Annotation>) annotationIdCache.getAll();
  }

  public List<Annotation> getAnnotations(User user) throws DataAccessException {
    List<Annotation> toReturn = new ArrayList<Annotation>();
    try {
      // A null user yields an empty list rather than an error; rows are matched on the userId
      // field.
      if (user != null) {
        List<Annotation> ma = (List<Annotation>) constructObjects(Annotation.class, "userId", user.getId());
        if (ma != null) {
          toReturn.addAll(ma);
        }
      }
    } catch (SQLException e) {
      log.error(e);
      throw new DataRetrievalFailureException(
          "Unexpected error, unable to retrieve annotation for user: " + user, e);
    }
    return toReturn;
  }

  public Annotation getAnnotation(int id) throws DataAccessException {
    Annotation a = null;
    try {
      // Checks the cache first; on a miss the row is read by id and cached so later calls skip the
      // database. A missing row returns null and is not cached.
      a = (Annotation) annotationIdCache.get(id);
      if (a == null) {
        a = (Annotation) constructObject(Annotation.class, id);
        if (a != null) {
          addToCaches(a);
        }
      }
    } catch (SQLException e) {
      log.error(e);
      throw new DataRetrievalFailureException("Unexpected error, unable to retrieve getAnnotation!",
          e);
    }
    return a;
  }

  public List<Annotation> getAnnotations(SearchCriteria annotationSearchCriteria, User user) {

    Annotation a = new Annotation();
    StringBuilder query =
        new StringBuilder("SELECT * FROM " + getMetadataBean(a.getClass()).getTableName()
            + " WHERE ");

    ArrayList<User> uList = annotationSearchCriteria.getUsers();
    boolean addAnd = false;

    // A user list from the criteria takes precedence over the user argument, which is used alone
    // only when the list is null; a list holding users 4 and 9 gives userId IN ( 4, 9 ).
    if (user != null || uList != null) {
      query.append(" (userId IN ( ");
      String userIdAppendPrefix = "";
      for (User u : uList != null ? uList : Collections.singletonList(user)) {
        query.append(userIdAppendPrefix + u.getId());
        userIdAppendPrefix = ", ";
      }
      query.append(" ) ) ");

      addAnd = true;
    }

    // The text is trimmed, escaped and wrapped in % so it matches anywhere in the annotation.
    if (!annotationSearchCriteria.getSearchText().trim().equals("")) {
      if (addAnd) {
        query.append(" AND ");
      }
      addAnd = true;

      query.append(" ( ");

      query.append(" ( annotation LIKE '%"
          + escapeForSql(annotationSearchCriteria.getSearchText().trim()) + "%' ");
      query.append(" ) ) ");
    }

    // Unless locked annotations are included, only those with a null or empty password are kept.
    if (!annotationSearchCriteria.isIncludeLocked()) {
      if (addAnd) {
        query.append(" AND ");
      }

      query.append(" (password IS NULL OR password = '') ");
    } else if (!addAnd) {
      query.append(" 1 = 1 ");
    }

    query.append(" ORDER BY annotation ");

    try {
      return (List<Annotation>) constructObject(query, new BeanListHandler(Annotation.class));
    } catch (SQLException e) {
      e.printStackTrace();
      throw new DataRetrievalFailureException(
          "Unexpected error, unable to retrieve annotations for this annotationSearchCriteria", e);
    }
  }

  /**
   * Returns the id of the saved row: saveObject gives a new annotation the id of its inserted row.
   */
  public int saveAnnotation(Annotation a) throws DataAccessException {
    try {
      saveObject(a);
      saveHistory(a);
      // Cached after saving so that the cache entry carries the assigned id.
      addToCaches(a);
      return a.getId();
    } catch (SQLException e) {
      log.error(e);
      throw new DataAccessResourceFailureException("Unable to save newly created annotation", e);
    }
  }

  protected void updateCache(Annotation s) {

  }

  public void deleteAnnotation(Annotation annot) throws DataAccessException {
    try {
      // Removed from the caches first, so even a failed delete leaves no cached copy.
      removeFromCaches(annot);
      deleteObject(annot);
    } catch (SQLException e) {
      log.info("Trouble deleting annotation: " + annot, e);
      throw new DataAccessResourceFailureException("Trouble deleting annotation: " + annot, e);
    } catch (Exception e) {
      log.info("Error: ", e);
      throw new DataAccessResourceFailureException("Trouble deleting annotation: ", e);
    }
  }

  /**
   * Synchronized together with the flag so that concurrent callers load the caches only once.
   */
  public synchronized void initialize() throws SQLException {
    if (!initialized) {
      log.debug("initializing Cache(s)");
      initializeAnnotations();
      initialized = true;
    }
  }

  /**
   * Reloads the caches first, so only annotations that fit in the cache are checked. A failed
   * reload query is printed and rethrown as a DataAccessResourceFailureException.
   */
  public synchronized void purgeCollectionAnnotation(String collectionId) {
    try {
      initializeAnnotations();
    } catch (ClassCastException e) {
      e.printStackTrace();
    } catch (SQLException e) {
      e.printStackTrace();
      throw new DataAccessResourceFailureException(
          "Unable to reload annotations to purge collection " + collectionId, e);
    }

    List<Annotation> annotations = new ArrayList<Annotation>();
    // Only cached annotations are checked; deleteAnnotation removes each match from the database
    // and from both caches.
    annotations = this.getAllAnnotations();

    for (Iterator<Annotation> iter = annotations.iterator(); iter.hasNext();) {
      Annotation annot = iter.next();

      // The collection id is taken from each annotation's media id and must equal collectionId
      // exactly.
      if (InsightCoreUtils.getCollectionIdFromLunaMediaId(annot.getMediaId()).equals(collectionId)) {
        this.deleteAnnotation(annot);
        iter.remove();
      }
    }
  }

  private void initializeAnnotations() throws SQLException, ClassCastException {
    log.debug("Creating new annotations cache");
    // New caches replace the old ones before loading, so entries from earlier loads are dropped.
    annotationsCache = new LRUCache(maximumAnnotationCache);
    annotationIdCache = new LRUCache(maximumAnnotationCache);


    // No more rows are read than the cache can hold.
    Collection<Annotation> allAnnotations =
        getAllObjects(Annotation.class, annotationsCache.getMaximumSize());

    if (!CollectionUtils.isEmpty(allAnnotations)) {
      for (Annotation a : allAnnotations) {
        addToCaches(a);
      }
    }
    log.debug("Completed annotations cache: " + annotationsCache.size());
    log.debug("Completed annotation ID cache: " + annotationIdCache.size());
  }

  public void addToCaches(Annotation annot) {
    // The media's list is created on first use.
    List<Annotation> list = (List<Annotation>) annotationsCache.get(annot.getMediaId());
    if (list == null) {
      list = new ArrayList<Annotation>();
      annotationsCache.put(annot.getMediaId(), list);
    }
    // Any entry with the same id is removed before appending, so saving an annotation again
    // replaces its cached copy rather than adding a second one.
    Iterator<Annotation> itA = list.iterator();
    while (itA.hasNext()) {
      Annotation a = itA.next();
      if (a.getId() == annot.getId()) {
        itA.remove();
      }
    }
    list.add(annot);
    annotationIdCache.put(annot.getId(), annot);
  }

  public void removeFromCaches(Annotation annot) {
    // Only the first entry with a matching id is removed; since addToCaches keeps at most one
    // entry per id, that entry is the only one.
    List<Annotation> list = (List<Annotation>) annotationsCache.get(annot.getMediaId());
    if (list != null) {
      for (Iterator<Annotation> itList = list.iterator(); itList.hasNext();) {
        Annotation a = itList.next();
        if (a.getId() == annot.getId()) {
          itList.remove();
          break;
        }
      }
    }
    annotationIdCache.remove(annot.getId());
  }

  /**
   * This is the number of cached annotations, not the number of rows in the table.
   */
  public int getTotalAnnotation() {
    return annotationIdCache.size();
  }

  @Override
  public void startMaintenance() throws Exception {
    // Purging empties both caches; with initialized false, endMaintenance's call to initialize
    // reloads them.
    annotationsCache.purge();
    annotationIdCache.purge();

    initialized = false;
  }

  @Override
  public void endMaintenance() throws Exception {
    initialize();
  }

  public int getMaximumAnnotationCache() {
    return maximumAnnotationCache;
  }

  /**
   * Any string the URL constructor rejects, null included, gives false. Only the http and https
   * protocols give true, so an ftp URL is matched as a media id.
   */
  private boolean validateUri(String uri) {
    URL url;
    try {
      url = new URL(uri);
    } catch (Exception e) {
      return false;
    }

    return "http".equals(url.getProtocol()) || "https".equals(url.getProtocol());
  }

  // Escapes a value for use inside a quoted SQL literal; null stays the text "null".
  private String sqlLiteral(String value) {
    return value == null ? "null" : escapeForSql(value);
  }

}
