/*
 * Keeps integer media and object ids for resource URIs in two mapping tables, one set of ids per
 * collection, and runs the import of an external collection into shared collection records.
 * fetchExternalPublicContent loads the stored collection or creates a new one. It then fills the
 * URI-to-id caches for that collection and hands both the collection and this object to an
 * IiifResourceImporter. saveMapping reuses the stored id for a URI or assigns the collection's
 * current maximum id plus one, inserting the new row and caching it. After the import, the
 * collection, its extended properties and its fields are rewritten by purging and re-inserting
 * them. Three LRU caches are shared by all lookups on the instance, and the synchronized methods
 * serialize imports and mapping saves.
 */
package com.selmevia.insight.core.dao.jdbc;

import com.talrabex.webadmin.distribution.PermissionSetupRequester;
import com.selmevia.inscribe.domain.LunaCollectionId;
import com.selmevia.insight.core.dao.ContentDistributionDao;
import com.selmevia.insight.core.dao.MediaCollectionDao;
import com.selmevia.insight.core.dao.MediaFieldDao;
import com.selmevia.insight.core.dao.MediaSearchDao;
import com.selmevia.insight.core.domain.ManifestIdMap;
import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.insight.core.domain.MediaField;
import com.selmevia.insight.core.domain.SharedExtendedCollectionProperties;
import com.selmevia.insight.core.domain.SharedMediaCollection;
import com.selmevia.insight.core.domain.SharedMediaField;
import com.selmevia.insight.core.domain.cache.LRUCache;
import com.selmevia.insight.core.domain.logic.Maintainable;
import com.selmevia.insight.core.utils.MediaCollectionUtils;
import com.selmevia.insight.core.utils.ParsingUtils;
import com.selmevia.publisher.common.dao.MediaDAO;
import com.selmevia.publisher.distribution.iiif.IiifResourceImporter;
import com.selmevia.publisher.distribution.task.IiifTaskLog;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.security.InvalidParameterException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.handlers.ArrayListHandler;
import org.apache.commons.dbutils.handlers.KeyedHandler;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.DataRetrievalFailureException;

/**
 * Reads and writes the URIMEDIAMAP and URIOBJECTMAP rows with SQL strings whose text values pass
 * through escapeForSql. Collection records go through the inherited insertOnly, batchInsert and
 * deleteObjects helpers.
 */
public class JdbcResourceDiscoveryDao extends JdbcContentDistributionDao implements ContentDistributionDao {

  /**
   * Capacity given to each LRUCache. The field initializers always use the default of 100000, so a
   * value set later only reaches caches rebuilt by initialize.
   */
  protected int maximumIdCache = 100000;
  /**
   * Maps the key "collectionId:uri" to a whole ManifestIdMap. For example, collection c1 and uri
   * u1 give the key "c1:u1". Filled by saveMapping and getMappingByUri and never purged by
   * populateCaches.
   */
  protected LRUCache uriIdCache = new LRUCache(maximumIdCache);
  /**
   * Keyed by URI alone, without the collection. populateCaches purges and reloads it for one
   * collection before each import, so it holds that collection's ids plus any added since.
   */
  protected LRUCache uriMediaIdCache = new LRUCache(maximumIdCache);
  /**
   * Object-id counterpart of uriMediaIdCache, keyed by URI alone and reloaded the same way.
   */
  protected LRUCache uriObjectIdCache = new LRUCache(maximumIdCache);
  private boolean initialized = false;

  protected static final Log log = LogFactory.getLog(JdbcResourceDiscoveryDao.class);
  protected static final int MAX_DOCS_TO_DELETE = 500000;
  private static final String TABLE_NAME_URIMEDIAMAP = "URIMEDIAMAP";
  private static final String TABLE_NAME_URIOBJECTMAP = "URIOBJECTMAP";

  /**
   * Injected collaborators. The collection DAO must also implement Maintainable, because
   * fetchExternalPublicContent casts it.
   */
  protected MediaCollectionDao mediaCollectionDao = null;
  protected MediaFieldDao mediaFieldDao = null;
  protected MediaDAO publicMediaDAO = null;
  protected PermissionSetupRequester permissionSetupRequester;

  protected List<MediaCollection> allLocalMediaCollections;
  /**
   * Collection of Progress Log
   * */
  protected Set<IiifTaskLog> progressLogs = null;

  /**
   * When not blank, the two names override the names of the imported or newly created collection.
   * collectionType is only stored and returned here.
   */
  protected String collectionName = null;
  protected String institutionName = null;
  protected String collectionType = null;

  /**
   * Passed unchanged to the importer on each fetch.
   */
  protected Map<String, Object> defaultTermLists;

  /**
   * Passed to the importer as its batch size only when positive. The default of -1 leaves the
   * importer's own batch size in place.
   */
  protected int commitThreshold = -1;

  /**
   * Rebuilds the three caches at most once per instance, because initialized stays true afterwards
   * and later calls do nothing. Being synchronized keeps concurrent first calls from rebuilding
   * twice. Any entries cached before the first call are discarded.
   */
  public synchronized void initialize() throws SQLException {
    if (!initialized) {
      log.debug("initializing Cache(s)");
      initializeCaches();
      initialized = true;
    }
  }

  private void initializeCaches() {
    uriIdCache = new LRUCache(maximumIdCache);
    uriMediaIdCache = new LRUCache(maximumIdCache);
    uriObjectIdCache = new LRUCache(maximumIdCache);
  }

  /**
   * Clears the media and object id caches and reloads every URI-to-id pair stored for the
   * collection. A null map from a blank id or an empty lookup leaves that cache empty. uriIdCache
   * is left as it is.
   */
  private void populateCaches(String collectionId) {
    log.debug("Populate Caches");
    long startTime = System.currentTimeMillis();
    uriMediaIdCache.purge();
    uriObjectIdCache.purge();

    Map<String, Integer> mediaIdMap = getMediaIdsByCollection(collectionId);
    if (mediaIdMap != null) {
      for (String uri : mediaIdMap.keySet()) {
        uriMediaIdCache.put(uri, mediaIdMap.get(uri));
      }
    }
    Map<String, Integer> objectIdMap = getObjectIdsByCollection(collectionId);
    if (objectIdMap != null) {
      for (String uri : objectIdMap.keySet()) {
        uriObjectIdCache.put(uri, objectIdMap.get(uri));
      }
    }

    log.debug("uriMediaIdCache size:" + uriMediaIdCache.size());
    log.debug("uriObjectIdCache size:" + uriObjectIdCache.size());
    log.debug("Finished populate caches in " + (System.currentTimeMillis() - startTime) + "ms");
  }

  /**
   * Empty body: the call has no effect.
   */
  @Override
  public void publishConsolidatedExternalPublicContent(List<String> sourceUrls) throws DataAccessException {

  }

  /**
   * Only the first URL in sourceUrls is used. It identifies the collection, feeds the importer and
   * is stored as the collection URI, and an empty list fails at get(0). mediaCollectionDao must be
   * Maintainable or the cast throws ClassCastException.
   */
  @Override
  public synchronized void fetchExternalPublicContent(List<String> sourceUrls) throws DataAccessException {
    log.debug("fetchExternalPublicContent(.)");

    Maintainable m = (Maintainable) mediaCollectionDao;

    SharedMediaCollection smc = null;
    SharedExtendedCollectionProperties sprops = null;
    boolean isNew = true;
    try {
      // Opens and at once closes a maintenance window on the collection DAO. Any error is printed
      // and the fetch continues.
      m.startMaintenance();
      m.endMaintenance();
    } catch (Exception e1) {
      e1.printStackTrace();
    }
    // An existing shared collection is found by its source URL. Its stored fields are attached so
    // the importer starts from them, and isNew becomes false.
    SharedMediaCollection existingCol = mediaCollectionDao.getSharedCollection(sourceUrls.get(0));
    if (existingCol != null) {
      isNew = false;
      List<MediaField> mfs = mediaFieldDao.getAllMediaFields(existingCol);
      if (mfs != null)
        existingCol.setMediaFields(mfs);
      if (existingCol.getMediaFields() == null)
        log.debug("----------------------null fields!");
    }
    // Builds the importer for the source URL and gives it the existing collection (null for a new
    // one), this DAO, the term lists and an optional batch size.
    IiifResourceImporter iiif = new IiifResourceImporter(sourceUrls.get(0), publicMediaDAO);
    iiif.initializeCollection(existingCol);
    iiif.setCollectionDao(mediaCollectionDao);
    iiif.setResourceDiscoveryDao(this);
    iiif.setDefaultTermList(defaultTermLists);
    if (commitThreshold > 0)
      iiif.setBatchSize(commitThreshold);
    // The caches are primed with the id the importer reports now, before any new collection id is
    // assigned below.
    MediaCollection mc = iiif.getThisCollection();
    populateCaches(mc.getId());

    try {
      // A collection that is not already shared is converted by MediaCollectionUtils. The extended
      // properties are then assumed to be SharedExtendedCollectionProperties.
      if (!(mc instanceof SharedMediaCollection)) {
        smc = MediaCollectionUtils.constructSharedMediaCollection(mc);
      } else
        smc = (SharedMediaCollection) mc;

      sprops = (SharedExtendedCollectionProperties) smc.getExtendedCollectionProperties();

      // When the importer flags the collection, its fields are logged and copied onto the shared
      // collection. The source URL is stored, and configured names replace those from the source.
      if (iiif.isLunaCollection) {
        List<MediaField> mfs = mc.getMediaFields();
        log.debug("Transferring " + mfs.size() + " Fields");
        for (MediaField mf : mfs) {
          log.debug("MediaField[name,previewsort,summarysort,order,w4type]: [" + mf.getFieldName() + ","
              + mf.getPreviewFieldSort() + "," + mf.getSummaryDescriptionFieldSort() + "," + mf.getDisplayOrder()
              + "," + mf.getW4Type() + "]");
          log.debug("Sorable? " + mf.isSortable());
        }
        smc.setMediaFields(mfs);

        sprops.setUri(sourceUrls.get(0));
        if (StringUtils.isNotBlank(collectionName))
          smc.setCollectionName(collectionName);
        if (StringUtils.isNotBlank(institutionName))
          smc.setInstitutionName(institutionName);
      } else if (existingCol == null) {
        // determine id first
        List<MediaCollection> mcs = mediaCollectionDao.getPublicMediaCollections();
        // A new collection id is one more than the highest id among the public collections of the
        // same institution. For example, a maximum of 7 gives 8, and
        // LunaCollectionId(institutionId, "8", 8) supplies the collection and unique ids. Its
        // toString becomes the record id, abbreviated name and properties collection id, and both
        // maximum ids start at 0.
        int collectionId = MediaCollectionUtils.getCollectionMaxIdByInstitution(mcs, smc.getInstitutionId());

        collectionId += 1;
        LunaCollectionId lcid = new LunaCollectionId(smc.getInstitutionId(), String.valueOf(collectionId), collectionId);
        smc.setCollectionId(lcid.getCollectionId());
        smc.setUniqueCollectionId(lcid.getUniqueCollectionId());
        smc.setId(lcid.toString());
        smc.setAbbreviatedName(lcid.toString());
        if (StringUtils.isNotBlank(collectionName))
          smc.setCollectionName(collectionName);
        if (StringUtils.isNotBlank(institutionName))
          smc.setInstitutionName(institutionName);
        sprops.setCollectionId(lcid.toString());
        sprops.setMaxMediaId(0);
        sprops.setMaxObjectId(0);
        sprops.setUri(sourceUrls.get(0));
      }

      // save the collection record to the database
      if (existingCol == null) {
        // Only a new collection is inserted here, inside a maintenance window. A failure is
        // printed and the import still runs.
        try {
          m.startMaintenance();
          saveSharedMediaCollection(smc);
          m.endMaintenance();
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
      // Permission setup is requested only when a requester is configured and its login succeeds.
      // A failed login is logged and the import goes on.
      if (smc != null && permissionSetupRequester != null) {
        if (permissionSetupRequester.login()) {
          permissionSetupRequester.requestPermissionSetup(smc, "");
        } else {
          log.error("Failed logging in. Could not set up permission in WebAdmin. Check username or password.");
        }
      }
      // The importer works on the shared copy, so its changes are on smc when it is saved below. A
      // stored last crawl time is passed in when present.
      iiif.setThisCollection(smc);
      if (sprops.getLastCrawl() != null)
        iiif.setLastCrawl(sprops.getLastCrawl());
      iiif.run();
    } catch (InvalidParameterException e) {
      e.printStackTrace();
    } catch (IllegalAccessException e) {
      e.printStackTrace();
    } catch (InvocationTargetException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    }

    // sprops stays null only when a failure came before the properties were read, and then nothing
    // is saved. Otherwise the last crawl time is copied back and both maximum ids are read from
    // the mapping tables. The collection is then rewritten, and the finally block ends maintenance
    // even when the rewrite fails.
    if (sprops != null) {

      if (iiif.getLastCrawl() != null)
        sprops.setLastCrawl(iiif.getLastCrawl());
      sprops.setMaxObjectId(getMaxObjectId(sprops.getCollectionId()));
      sprops.setMaxMediaId(getMaxMediaId(sprops.getCollectionId()));
      try {

        if (smc.getMediaFields() == null)
          log.error("Saving no fields to databases!");
        m.startMaintenance();
        try {
          updateOrSaveMediaCollection(smc);
        } finally {
          m.endMaintenance();
        }
      } catch (InvalidParameterException e) {
        e.printStackTrace();
      } catch (SQLException e) {
        e.printStackTrace();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * The id must split on "~" into exactly three parts, read as institution, collection and unique
   * collection id. For example, "5~12~34" gives INSTITUTIONID 5, COLLECTIONID 12 and
   * UNIQUECOLLECTIONID 34. Any failure, including a malformed id, is rethrown as a
   * RuntimeException.
   */
  @Override
  public void purgeCollection(String lunaCollectionId) {
    try {
      String[] result = ParsingUtils.splitIgnoreCaseTrim(lunaCollectionId, "~");

      // Invalid luna collection id, throw exception
      if (result == null || result.length != 3) {
        throw new Exception("Invalid luna collection id: " + lunaCollectionId);
      }

      Map<String, String> params = new HashMap<String, String>();
      params.put("INSTITUTIONID", result[0]);
      params.put("COLLECTIONID", result[1]);
      params.put("UNIQUECOLLECTIONID", result[2]);

      // Deletes fields by the three id parts, then extended properties, then the collection row,
      // the last two matched on the full id.
      deleteObjects(SharedMediaField.class, params);
      deleteObjects(SharedExtendedCollectionProperties.class, "COLLECTIONID", lunaCollectionId);
      deleteObjects(SharedMediaCollection.class, "ID", lunaCollectionId);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }

  }

  /**
   * Accepts only a SharedMediaCollection; null or any other type throws InvalidParameterException.
   * Inserts the collection, then its extended properties when present. Each field is then copied
   * into a SharedMediaField through bean properties and all are batch inserted. A field whose copy
   * fails is skipped, and an empty result inserts no fields.
   */
  @Override
  public void saveMediaCollection(MediaCollection smc) throws SQLException {
    if (smc != null && smc instanceof SharedMediaCollection) {
      insertOnly(smc, true);
      if (smc.getExtendedCollectionProperties() != null)
        insertOnly(smc.getExtendedCollectionProperties(), true);

      List<MediaField> mfs = smc.getMediaFields();
      List<SharedMediaField> smfs = new ArrayList<SharedMediaField>();
      if (mfs != null) {
        for (MediaField mf : mfs) {
          try {
            SharedMediaField smf = new SharedMediaField();
            BeanUtils.copyProperties(smf, mf);
            smfs.add(smf);
          } catch (IllegalAccessException e) {
            e.printStackTrace();
          } catch (InvocationTargetException e) {
            e.printStackTrace();
          }
        }
      }
      if (CollectionUtils.isNotEmpty(smfs)) {
        batchInsert(smfs);
      } else {
        log.debug("No PublisherMedia Fields found for " + smc);
      }
    } else {
      throw new InvalidParameterException("No Shared PublisherMedia Collection to save!");
    }
  }

  @Override
  public void updateOrSaveMediaCollection(MediaCollection mc) throws SQLException, InvalidParameterException {
    // Always deletes the stored collection first, so mc.getId() must be a valid three-part id or
    // purgeCollection throws. saveMediaCollection then inserts everything again.
    purgeCollection(mc.getId());
    saveMediaCollection(mc);
  }

  @Override
  public void publishPublicContent(List<MediaCollection> mcs) throws DataAccessException {
    // Delegates to the inherited two-argument overload with a null second argument.
    publishPublicContent(mcs, null);
  }

  /**
   * Copies a collection into the shared types: the collection itself, its extended properties, and
   * the preview, summary description and W4 field lists. Each list is rebuilt as SharedMediaField
   * copies, and the raw casts let those lists go into setters typed for MediaField. The copied
   * properties take the collection's id and a default group of 0. A null input returns null.
   */
  private SharedMediaCollection constrcutSharedMediaCollection(MediaCollection mc) throws IOException,
      IllegalAccessException, InvocationTargetException {
    SharedMediaCollection smc = null;

    if (mc != null) {
      smc = new SharedMediaCollection();
      BeanUtils.copyProperties(smc, mc);
      if (mc.getExtendedCollectionProperties() != null) {
        SharedExtendedCollectionProperties secp = new SharedExtendedCollectionProperties();
        BeanUtils.copyProperties(secp, mc.getExtendedCollectionProperties());
        secp.setCollectionId(mc.getId());
        secp.setDefaultGroupId(0);
        smc.setExtendedCollectionProperties(secp);
      }

      if (mc.getPreviewMediaFields() != null) {
        List<SharedMediaField> mfs = new ArrayList<SharedMediaField>();
        for (MediaField mf : mc.getPreviewMediaFields()) {
          SharedMediaField smf = new SharedMediaField();
          BeanUtils.copyProperties(smf, mf);
          mfs.add(smf);
        }
        smc.setPreviewMediaFields((List) mfs);
      }

      if (mc.getSummaryDescriptionMediaFields() != null) {
        List<SharedMediaField> mfs = new ArrayList<SharedMediaField>();
        for (MediaField mf : mc.getSummaryDescriptionMediaFields()) {
          SharedMediaField smf = new SharedMediaField();
          BeanUtils.copyProperties(smf, mf);
          mfs.add(smf);
        }
        smc.setSummaryDescriptionMediaFields((List) mfs);
      }

      if (mc.getW4MediaFields() != null) {
        List<SharedMediaField> mfs = new ArrayList<SharedMediaField>();
        for (MediaField mf : mc.getW4MediaFields()) {
          SharedMediaField smf = new SharedMediaField();

          BeanUtils.copyProperties(smf, mf);
          mfs.add(smf);
        }
        smc.setW4MediaFields((List) mfs);
      }
    }
    return smc;
  }

  private List<SharedMediaCollection> constrcutSharedMediaCollections(List<MediaCollection> mcs) throws IOException,
      IllegalAccessException, InvocationTargetException {
    // Null conversions are dropped, so the result can be shorter than the input.
    List<SharedMediaCollection> smcs = new ArrayList<SharedMediaCollection>();
    for (MediaCollection mc : mcs) {
      SharedMediaCollection smc = constrcutSharedMediaCollection(mc);
      if (smc != null)
        smcs.add(smc);
    }
    return smcs;
  }

  // collectionId, status, uri, mediaid

  public int getMaxMediaId(String collectionId) {
    // Returns -1 for a blank collection id, 0 when the collection has no rows, and otherwise the
    // largest stored id. For example, with media ids 3 and 9 it returns 9, so saveMapping assigns
    // 10.
    return (Integer) getMaxId(collectionId, "mediaid", TABLE_NAME_URIMEDIAMAP);
  }

  public int getMaxObjectId(String collectionId) {
    // Object-id counterpart of getMaxMediaId, read from URIOBJECTMAP.
    return (Integer) getMaxId(collectionId, "objectid", TABLE_NAME_URIOBJECTMAP);
  }

  /**
   * ArrayListHandler turns each result row into an Object[]. The aggregate returns one row whose
   * single column is null when nothing matches, and that case becomes 0. The value is cast to
   * Integer, so the driver must return the column as an Integer. A SQLException becomes a
   * DataRetrievalFailureException.
   */
  private Object getMaxId(String collectionId, String idColName, String tableName) throws DataAccessException {
    long startTime = System.currentTimeMillis();

    if (StringUtils.isBlank(collectionId))
      return -1;

    StringBuilder query = new StringBuilder("SELECT max(" + idColName + ") FROM " + tableName
        + " where collectionid = " + "'" + escapeForSql(collectionId) + "'");
    List<Object> result = null;

    try {
      result = (List<Object>) this.constructObject(query, new ArrayListHandler());
      log.debug("getMaxId(): " + (System.currentTimeMillis() - startTime) + "ms");

      if (result == null || result.get(0) == null || ((Object[]) result.get(0))[0] == null)
        return 0;
      else
        return (Integer) ((Object[]) result.get(0))[0];
    } catch (SQLException e) {
      e.printStackTrace();
      throw new DataRetrievalFailureException("Unexpected error, unable to retrieve  for this media", e);
    }
  }

  /**
   * A cache hit returns at once. On a miss the table is queried only while the cache is below its
   * maximum size, and the row read is not cached. A miss on a full cache returns null without a
   * query, which saveMapping treats as an unknown URI.
   */
  public Object getObjectIdByUri(String uri, String collectionId) throws DataAccessException {
    Integer toReturn = (Integer) uriObjectIdCache.get(uri);
    if (toReturn == null) {
      if (uriObjectIdCache.size() < uriObjectIdCache.getMaximumSize()) {
        Map result = getIdByUri(uri, collectionId, "objectid", TABLE_NAME_URIOBJECTMAP);
        return result != null && (Integer) result.get("objectid") != null ? ((Integer) result.get("objectid")) : null;
      }
    } else {
      return toReturn;
    }
    return null;
  }

  /**
   * Same lookup rule as getObjectIdByUri, against the media cache and URIMEDIAMAP.
   */
  public Object getMediaIdByUri(String uri, String collectionId) throws DataAccessException {
    Integer toReturn = (Integer) uriMediaIdCache.get(uri);
    if (toReturn == null) {
      if (uriMediaIdCache.size() < uriMediaIdCache.getMaximumSize()) {
        // caching has not happened
        Map result = getIdByUri(uri, collectionId, "mediaid", TABLE_NAME_URIMEDIAMAP);
        return result != null && (Integer) result.get("mediaid") != null ? ((Integer) result.get("mediaid")) : null;
      }
    } else {
      return toReturn;
    }
    return null;
  }

  /**
   * A negative id marks it as unassigned. For each of media and object, the stored id for the URI
   * is reused, or else a new one (maximum plus one) is inserted and cached. For example, a media
   * id of -1, no row and a maximum of 41 give 42. The whole method is synchronized, so on this
   * instance no other saveMapping call runs between reading the maximum and inserting.
   */
  public synchronized ManifestIdMap saveMapping(ManifestIdMap mapping) {
    if (mapping == null)
      return null;

    if (mapping.getMediaId() < 0) {
      long startTime = System.currentTimeMillis();
      Object mediaIdInt = getMediaIdByUri(mapping.getUri(), mapping.getCollectionId());
      log.debug("getMediaIdByUri:" + (System.currentTimeMillis() - startTime) + "ms");
      if (mediaIdInt != null)
        mapping.setMediaId((Integer) mediaIdInt);
      else {
        // The negative value is kept so that a failed insert restores it instead of leaving an id
        // with no row.
        int unassignedMediaId = mapping.getMediaId();
        try {
          mapping.setMediaId(getMaxMediaId(mapping.getCollectionId()) + 1);
          startTime = System.currentTimeMillis();
          addMediaId(mapping.getUri(), mapping.getCollectionId(), mapping.getMediaId());
          log.debug("addMediaId:" + (System.currentTimeMillis() - startTime) + "ms");
        } catch (SQLException e) {
          mapping.setMediaId(unassignedMediaId);
          log.error(e);
        } catch (Exception e) {
          mapping.setMediaId(unassignedMediaId);
          log.error(e);
        }
      }
    }

    if (mapping.getObjectId() < 0) {
      long startTime = System.currentTimeMillis();
      Object objectIdInt = getObjectIdByUri(mapping.getUri(), mapping.getCollectionId());
      log.debug("getObjectIdByUri:" + (System.currentTimeMillis() - startTime) + "ms");
      if (objectIdInt != null)
        mapping.setObjectId((Integer) objectIdInt);
      else {
        int unassignedObjectId = mapping.getObjectId();
        try {
          mapping.setObjectId(getMaxObjectId(mapping.getCollectionId()) + 1);
          startTime = System.currentTimeMillis();
          addObjectId(mapping.getUri(), mapping.getCollectionId(), mapping.getObjectId());
          log.debug("addObjectId:" + (System.currentTimeMillis() - startTime) + "ms");
        } catch (SQLException e) {
          mapping.setObjectId(unassignedObjectId);
          log.error(e);
        } catch (Exception e) {
          mapping.setObjectId(unassignedObjectId);
          log.error(e);
        }
      }
    }
    // The status is written to both tables for the ids now on the mapping, and the mapping is
    // cached under "collectionId:uri".
    long startTime = System.currentTimeMillis();
    updateStatus(mapping);
    log.debug("updateStatus:" + (System.currentTimeMillis() - startTime) + "ms");

    uriIdCache.put(mapping.getCollectionId() + ":" + mapping.getUri(), mapping);
    return mapping;
  }

  /**
   * Blank input gives null. On a cache miss both tables are queried and a new mapping is built
   * from any rows found. That mapping is cached even when neither table has a row, unless reading
   * the status throws.
   */
  public ManifestIdMap getMappingByUri(String uri, String collectionId) {
    if (StringUtils.isBlank(uri) || StringUtils.isBlank(collectionId))
      return null;

    ManifestIdMap midm = (ManifestIdMap) uriIdCache.get(collectionId + ":" + uri);
    if (midm == null) {
      Map objResult = getIdByUri(uri, collectionId, "objectid", TABLE_NAME_URIOBJECTMAP);
      Map mediaResult = getIdByUri(uri, collectionId, "mediaid", TABLE_NAME_URIMEDIAMAP);

      midm = new ManifestIdMap(collectionId, uri);

      try {
        if (mediaResult != null && mediaResult.containsKey("mediaId"))
          midm.setMediaId((Integer) mediaResult.get("mediaId"));
      } catch (Exception e) {
        log.error(e);
      }

      try {
        if (objResult != null && objResult.containsKey("objectid"))
          midm.setObjectId((Integer) objResult.get("objectid"));
      } catch (Exception e) {
        log.error(e);
      }

      // The status comes from the media row. An INACTIVE object row then overrides it, so media
      // ACTIVE with object INACTIVE gives INACTIVE.
      try {
        if (mediaResult != null && mediaResult.containsKey("status"))
          midm.setStatus((Integer) mediaResult.get("status"));
        if (objResult != null && objResult.containsKey("status")
            && ((Integer) objResult.get("status")).intValue() == ManifestIdMap.Status.INACTIVE.getCode())
          midm.setStatus(ManifestIdMap.Status.INACTIVE.getCode());

        uriIdCache.put(collectionId + ":" + uri, midm);
      } catch (Exception e) {
        log.error(e);
      }
    }

    return midm;
  }

  /**
   * Returns the union of URIs marked INACTIVE in either table, each listed once in HashSet order.
   * A blank collection id gives an empty list.
   */
  public List<String> getInactiveUris(String collectionId) {
    Set<String> inactiveMediaList = getUriByStatus(ManifestIdMap.Status.INACTIVE.getCode(), collectionId,
        TABLE_NAME_URIMEDIAMAP);
    Set<String> inactiveObjectList = getUriByStatus(ManifestIdMap.Status.INACTIVE.getCode(), collectionId,
        TABLE_NAME_URIOBJECTMAP);

    if (inactiveMediaList == null)
      inactiveMediaList = new HashSet<String>();
    if (inactiveObjectList == null)
      inactiveObjectList = new HashSet<String>();

    HashSet<String> mainSet = new HashSet<String>();
    mainSet.addAll(inactiveMediaList);
    mainSet.addAll(inactiveObjectList);

    List<String> mainList = new ArrayList<String>();

    mainList.addAll(mainSet);

    return mainList;
  }

  /**
   * Active counterpart of getInactiveUris: the union of ACTIVE URIs from both tables without
   * duplicates.
   */
  public List<String> getActiveUris(String collectionId) {
    Set<String> activeMediaList = getUriByStatus(ManifestIdMap.Status.ACTIVE.getCode(), collectionId,
        TABLE_NAME_URIMEDIAMAP);
    Set<String> activeObjectList = getUriByStatus(ManifestIdMap.Status.ACTIVE.getCode(), collectionId,
        TABLE_NAME_URIOBJECTMAP);

    if (activeMediaList == null)
      activeMediaList = new HashSet<String>();
    if (activeObjectList == null)
      activeObjectList = new HashSet<String>();

    HashSet<String> mainSet = new HashSet<String>();
    mainSet.addAll(activeMediaList);
    mainSet.addAll(activeObjectList);

    List<String> mainList = new ArrayList<String>();

    mainList.addAll(mainSet);

    return mainList;
  }

  /**
   * KeyedHandler("uri") keys the rows by URI, so the key set is the distinct URIs with that
   * status. A blank id or a NullPointerException gives null, which both callers turn into an empty
   * set.
   */
  private Set<String> getUriByStatus(int status, String collectionId, String tableName) {
    if (StringUtils.isBlank(collectionId))
      return null;

    StringBuilder query = new StringBuilder("SELECT uri FROM " + tableName + " where collectionid = " + "'"
        + escapeForSql(collectionId) + "'" + " AND status=" + status);
    Map found = null;

    try {
      found = (Map) this.constructObject(query, new KeyedHandler("uri"));

      if (found == null) {
        return null;
      } else {
        return found.keySet();
      }
    } catch (SQLException e) {
      e.printStackTrace();
      throw new DataRetrievalFailureException("Unexpected error, unable to get uris", e);
    } catch (NullPointerException ne) {
      return null;
    }
  }

  /**
   * Returns the row map for the URI, holding status, uri and the id column, or null when no row
   * matches or the input is blank. If several rows share the URI, the keyed map keeps only one.
   */
  private Map getIdByUri(String uri, String collectionId, String idColName, String tableName)
      throws DataAccessException {
    if (StringUtils.isBlank(uri) || StringUtils.isBlank(collectionId))
      return null;

    StringBuilder query = new StringBuilder("SELECT status, uri, " + idColName + " FROM " + tableName
        + " where collectionid = " + "'" + escapeForSql(collectionId) + "'" + " AND uri=" + "'" + escapeForSql(uri) + "'");
    Map found = null;

    try {
      found = (Map) this.constructObject(query, new KeyedHandler("uri"));

      if (found == null) {
        return null;
      } else {
        return (Map) found.get(uri);
      }
    } catch (SQLException e) {
      e.printStackTrace();
      throw new DataRetrievalFailureException("Unexpected error, unable to id for this uri", e);
    } catch (NullPointerException ne) {
      return null;
    }
  }

  /**
   * The cache entry is added after the row is inserted.
   */
  public void addMediaId(String uri, String collectionId, int idValue) throws SQLException {
    addId(uri, collectionId, "mediaid", TABLE_NAME_URIMEDIAMAP, idValue);
    // The cache key is the URI alone, matching how getMediaIdByUri reads it.
    uriMediaIdCache.put(uri, idValue);
  }

  public void addObjectId(String uri, String collectionId, int idValue) throws SQLException {
    // Inserts the row, then caches the id. A thrown SQLException leaves the cache unchanged.
    addId(uri, collectionId, "objectid", TABLE_NAME_URIOBJECTMAP, idValue);
    uriObjectIdCache.put(uri, idValue);
  }

  /**
   * Inserts only collection id, URI and id, so the status column gets whatever the table supplies.
   * Each call opens its own QueryRunner on the inherited dataSource.
   */
  private void addId(String uri, String collectionId, String idColName, String tableName, int idValue)
      throws SQLException {
    StringBuilder query = new StringBuilder("INSERT INTO " + tableName + " (collectionid, uri, " + idColName
        + " ) VALUES ( " + "'" + escapeForSql(collectionId) + "', '" + escapeForSql(uri) + "', " + idValue + ")");

    QueryRunner run = new QueryRunner(dataSource);
    run.update(query.toString());
  }

  /**
   * Runs two independent updates, each matching collection, URI and the mapping's current id. A
   * failure in one is printed and the other still runs, and matching no row changes nothing.
   */
  public void updateStatus(ManifestIdMap mapping) {
    if (mapping == null)
      return;

    QueryRunner run = new QueryRunner(dataSource);

    StringBuilder query = new StringBuilder("UPDATE " + TABLE_NAME_URIOBJECTMAP + " SET STATUS = " + mapping.getStatus()
        + " WHERE " + "collectionid='" + escapeForSql(mapping.getCollectionId()) + "' AND " + "objectid=" + mapping.getObjectId()
        + " AND " + "uri='" + escapeForSql(mapping.getUri()) + "'");

    try {
      run.update(query.toString());
    } catch (SQLException e) {
      e.printStackTrace();
    }

    query = new StringBuilder("UPDATE " + TABLE_NAME_URIMEDIAMAP + " SET STATUS = " + mapping.getStatus() + " WHERE "
        + "collectionid='" + escapeForSql(mapping.getCollectionId()) + "' AND " + "mediaid=" + mapping.getMediaId() + " AND "
        + "uri='" + escapeForSql(mapping.getUri()) + "'");

    try {
      run.update(query.toString());
    } catch (SQLException e) {
      e.printStackTrace();
    }
  }

  /**
   * Returns URI to media id for the whole collection. A blank id gives null, and so does a
   * NullPointerException, such as from a null query result. populateCaches treats that null as an
   * empty map.
   */
  private Map getMediaIdsByCollection(String collectionId) throws DataAccessException {
    if (StringUtils.isBlank(collectionId))
      return null;
    Map<String, Integer> toReturn = new HashMap<String, Integer>();

    StringBuilder query = new StringBuilder("SELECT mediaid, uri FROM " + TABLE_NAME_URIMEDIAMAP
        + " where collectionid = " + "'" + escapeForSql(collectionId) + "'");
    Map<String, Object> found = null;

    try {
      found = (Map<String, Object>) this.constructObject(query, new KeyedHandler("uri"));

      for (String uri : found.keySet()) {
        toReturn.put(uri, (Integer) ((Map) found.get(uri)).get("mediaid"));
      }
      return toReturn;
    } catch (SQLException e) {
      e.printStackTrace();
      throw new DataRetrievalFailureException("Unexpected error, unable to id for this uri", e);
    } catch (NullPointerException ne) {
      return null;
    }

  }

  /**
   * Object-id counterpart of getMediaIdsByCollection, read from URIOBJECTMAP.
   */
  private Map getObjectIdsByCollection(String collectionId) throws DataAccessException {
    if (StringUtils.isBlank(collectionId))
      return null;
    Map<String, Integer> toReturn = new HashMap<String, Integer>();

    StringBuilder query = new StringBuilder("SELECT objectid, uri FROM " + TABLE_NAME_URIOBJECTMAP
        + " where collectionid = " + "'" + escapeForSql(collectionId) + "'");
    Map<String, Object> found = null;

    try {
      found = (Map<String, Object>) this.constructObject(query, new KeyedHandler("uri"));

      for (String uri : found.keySet()) {
        toReturn.put(uri, (Integer) ((Map) found.get(uri)).get("objectid"));
      }
      return toReturn;
    } catch (SQLException e) {
      e.printStackTrace();
      throw new DataRetrievalFailureException("Unexpected error, unable to id for this uri", e);
    } catch (NullPointerException ne) {
      return null;
    }

  }

  @Override
  public void setMediaSearchDao(MediaSearchDao mediaSearchDao) {
    this.mediaSearchDao = mediaSearchDao;
  }

  @Override
  public String getPathToPublicContent() throws DataAccessException {
    // Always returns null.
    return null;
  }

  public void setPublicMediaDAO(MediaDAO publicMediaDAO) {
    this.publicMediaDAO = publicMediaDAO;
  }

  public MediaCollectionDao getMediaCollectionDao() {
    return mediaCollectionDao;
  }

  public void setMediaCollectionDao(MediaCollectionDao mediaCollectionDao) {
    this.mediaCollectionDao = mediaCollectionDao;
  }

  public Set<IiifTaskLog> getProgressLogs() {
    return progressLogs;
  }

  public void setProgressLogs(Set<IiifTaskLog> progressLogs) {
    this.progressLogs = progressLogs;
  }

  public void setMediaFieldDao(MediaFieldDao mediaFieldDao) {
    this.mediaFieldDao = mediaFieldDao;
  }

  public String getCollectionName() {
    return collectionName;
  }

  public void setCollectionName(String collectionName) {
    this.collectionName = collectionName;
  }

  public String getInstitutionName() {
    return institutionName;
  }

  public void setInstitutionName(String institutionName) {
    this.institutionName = institutionName;
  }

  public String getCollectionType() {
    return collectionType;
  }

  public void setCollectionType(String collectionType) {
    this.collectionType = collectionType;
  }

  public void setPermissionSetupRequester(PermissionSetupRequester permissionSetupRequester) {
    this.permissionSetupRequester = permissionSetupRequester;
  }

  public void setDefaultTermLists(Map<String, Object> defaultTermLists) {
    this.defaultTermLists = defaultTermLists;
  }

  @Override
  public void setAllLocalMediaCollections(List<MediaCollection> allLocalMediaCollections) {
    this.allLocalMediaCollections = allLocalMediaCollections;
  }

  /**
   * Takes effect only through initialize, which rebuilds the caches once. It must therefore be
   * called before the first initialize call.
   */
  public void setMaximumIdCache(int maximumIdCache) {
    this.maximumIdCache = maximumIdCache;
  }

  public void setCommitThreshold(int commitThreshold) {
    this.commitThreshold = commitThreshold;
  }

}
