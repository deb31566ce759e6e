/*
 * Keeps a process-wide cache of collections, filled from the database when the class loads and
 * updated by lookups that miss, and by creates, updates and deletes that succeed in the DAO.
 * Lookups try the cache first and fall back to the DAO, storing what they load under the string
 * form of the collection's id. It also hands out increasing entity ids per collection and entity
 * type, keeping the last value both in the database and in a second in-memory map under one lock.
 * Most failures are logged and swallowed, so callers often get null or no signal.
 */
package com.selmevia.inscribe.service;

import com.selmevia.inscribe.dao.CollectionDao;
import com.selmevia.inscribe.dao.CollectionEntityMaxIdDao;
import com.selmevia.inscribe.domain.Collection;
import com.selmevia.inscribe.domain.LunaCollectionId;

import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class CollectionService {

  // TODO: Maybe want to reset the cache after logging out
  private static Hashtable<String, Collection> collectionCache = new Hashtable<String, Collection>();
  /**
   * Per collection, maps entity type to the last id issued by this process; only
   * generateNextEntityId reads or writes it, and only while holding its lock.
   */
  private static Map<LunaCollectionId, Map<String, Long>> collectionEntityMaxIdsCache =
      new Hashtable<LunaCollectionId, Map<String, Long>>();
  private static final Logger logger = Logger.getLogger(CollectionService.class);

  static {
    // Runs once at class load; a failed load prints the error and leaves the cache empty for
    // lookups to fill lazily. Entries are keyed by String.valueOf(getId()), the key form every put
    // and remove here uses.
    CollectionDao collectionDao = CollectionDao.getInstance();
    List<Collection> collectionList = null;
    try {
      collectionList = collectionDao.getAllCollections();
    } catch (Exception e) {
      e.printStackTrace();
      System.out.println("Error while loading  the collection info ");
      System.out.println(e.toString());
    }
    if (collectionList != null) {
      for (Collection coll : collectionList) {
        collectionCache.put(String.valueOf(coll.getId()), coll);
      }
    }
  }

  public static Collection getCollectionById(LunaCollectionId collectionId) {
    // Hits the cache only when collectionId.toString() equals the String.valueOf(getId()) key
    // stored for a collection.
    return getCollectionByLunaCollectionId(collectionId.toString());
  }

  public static Collection getCollectionByUniqueId(int uniqueCollId) {
    Collection collection = null;
    if (collectionCache != null) {
      for (Collection coll : collectionCache.values()) {
        if (coll.getId().getUniqueCollectionId() == uniqueCollId) {
          return coll;
        }
      }
    }
    if (collection == null) {
      // On a miss the DAO is asked; a loaded collection is cached, while a DAO failure is logged
      // and yields null.
      CollectionDao collectionDao = CollectionDao.getInstance();
      try {
        collection = collectionDao.getCollectionById(uniqueCollId);
        if (collection != null)
          collectionCache.put(String.valueOf(collection.getId()), collection);
      } catch (Exception e) {
        logger.error("Error while getting the collection info for " + uniqueCollId, e);
      }
    }
    return collection;
  }

  public static Collection getCollectionByLunaCollectionId(String lunaCollectionId) {
    Collection collection = null;
    collection = collectionCache.get(lunaCollectionId);
    // Also reloads when the cached entry lacks its SPS map. If that reload throws, the cached
    // entry without the map is returned; with no cached entry, null is returned.
    if (collection == null || collection.getSpsMap() == null) {
      CollectionDao collectionDao = CollectionDao.getInstance();
      try {
        collection = collectionDao.getCollectionByLunaCollectionId(lunaCollectionId);
        if (collection != null)
          collectionCache.put(String.valueOf(collection.getId()), collection);
      } catch (Exception e) {
        logger.error("Error while getting the collection info for " + lunaCollectionId, e);
      }
    }
    return collection;
  }

  public static void createNewCollection(Collection collection) {
    CollectionDao collectionDao = CollectionDao.getInstance();
    try {
      // Include book SPs by default for all collections
      SpsFixer.addCollectionBookSps(collection);
      // SPS entries are added to the object before the DAO call, so both what the DAO receives and
      // what gets cached already include them.
      collectionDao.createNewCollection(collection);
      // Cached only after the DAO call returns; on failure nothing is cached and the error is only
      // logged, so the caller cannot tell it failed.
      collectionCache.put(String.valueOf(collection.getId()), collection);
    } catch (Exception e) {
      logger.error("Error while creating collection, id: " + collection.getId());
      e.printStackTrace();
    }
  }

  public static void updateCollection(Collection collection) {
    CollectionDao collectionDao = CollectionDao.getInstance();
    try {
      collectionDao.updateCollection(collection);
      collectionCache.put(String.valueOf(collection.getId()), collection);
    } catch (Exception e) {
      logger.error("Error while updating collection, id: " + collection.getId());
      e.printStackTrace();
      // Unlike create, updateSps and delete, an update failure reaches the caller as a
      // RuntimeException, and the cache keeps its old entry.
      throw new RuntimeException("Error while updating collection, id: " + collection.getId(), e);
    }
  }

  public static void updateSps(Collection collection) {
    CollectionDao collectionDao = CollectionDao.getInstance();
    try {
      collectionDao.updateSps(collection);
      collectionCache.put(String.valueOf(collection.getId()), collection);
    } catch (Exception e) {
      logger.error("Error while updating collection, id: " + collection.getId());
      e.printStackTrace();
    }
  }

  public static void deleteCollection(Collection collection) {
    CollectionDao collectionDao = CollectionDao.getInstance();
    CollectionEntityMaxIdDao.getInstance();
    try {
      collectionDao.deleteCollection(collection);
      // The cache entry is removed only after the DAO delete returns without an exception.
      collectionCache.remove(String.valueOf(collection.getId()));
    } catch (Exception e) {
      logger.error("Error while creating collection, id: " + collection.getId());
      e.printStackTrace();
    }
  }

  public static long getMaxEntityId(LunaCollectionId lunaCollectionId, String entityType) {
    CollectionEntityMaxIdDao collEntityMaxIdDao = CollectionEntityMaxIdDao.getInstance();
    return collEntityMaxIdDao.getEntityMaxId(lunaCollectionId, entityType);
  }

  public static boolean setMaxEntityId(LunaCollectionId lunaCollectionId, String entityType,
                                       long entityId) {
    CollectionEntityMaxIdDao collEntityMaxIdDao = CollectionEntityMaxIdDao.getInstance();
    return collEntityMaxIdDao.setEntityMaxId(lunaCollectionId, entityType, entityId);
  }

  public static long generateNextEntityId(LunaCollectionId lunaCollectionId, String entityType) {
    Long entityIdFromCache = null;
    long entityId = 0;
    // Locking the outer map serializes all id generation in this JVM, so two callers cannot read
    // the same maximum and issue the same id.
    synchronized (collectionEntityMaxIdsCache) {
      Map<String, Long> thisCollectionEntityMaxIds = collectionEntityMaxIdsCache.get(lunaCollectionId);
      if (thisCollectionEntityMaxIds != null) {
        entityIdFromCache = thisCollectionEntityMaxIds.get(entityType);
      } else {
        thisCollectionEntityMaxIds = new Hashtable<String, Long>();
        collectionEntityMaxIdsCache.put(lunaCollectionId, thisCollectionEntityMaxIds);
      }
      // The stored maximum is read only on the first request per collection and entity type; later
      // calls rely on the cached value.
      if (entityIdFromCache == null)
        entityId = getMaxEntityId(lunaCollectionId, entityType);
      else
        entityId = entityIdFromCache;
      // Values below 1 restart at 0, so a stored maximum of 0 or -1 yields id 1, while a cached 41
      // yields 42.
      if (entityId < 1)
        entityId = 0;
      entityId++;
      // The cache advances only when the new maximum is stored. Otherwise no id is returned.
      if (setMaxEntityId(lunaCollectionId, entityType, entityId)) {
        thisCollectionEntityMaxIds.put(entityType, entityId);
      } else {
        throw new IllegalStateException("Could not store max entity id for " + lunaCollectionId
            + ", " + entityType);
      }
    }
    return entityId;
  }

  public static Hashtable<String, Collection> getAllCollections() {
    // Returns the live cache itself, so changes made by the caller alter what every later lookup
    // sees.
    return collectionCache;
  }
}
