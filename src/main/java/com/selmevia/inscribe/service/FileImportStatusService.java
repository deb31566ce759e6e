/*
 * Holds import statuses per service instance, keyed by batch id and file name in an LRU map capped
 * at 1000 entries, so the least recently used entry is evicted when a new key would exceed the
 * cap. initialize must run before any other call, and all methods share the instance lock.
 */
package com.selmevia.inscribe.service;

import com.selmevia.inscribe.domain.FileImportStatus;

import org.apache.commons.collections.map.LRUMap;
import org.apache.commons.collections.map.MultiKeyMap;
import org.apache.log4j.Logger;

public class FileImportStatusService {

  private MultiKeyMap statusCache;
  private boolean initialized = false;
  private static int DEFAULT_MAX_SIZE = 1000;
  private static final Logger logger = Logger.getLogger(FileImportStatusService.class);

  public synchronized void initialize() {
    if (!initialized) {
      statusCache = MultiKeyMap.decorate(new LRUMap(DEFAULT_MAX_SIZE));
      logger.debug("statusCache initialized.");
      initialized = true;
    }
  }

  /**
   * Before initialize the map is null, and the resulting exception is only logged here, as in
   * addStatus; getStatus and finalizeStatus would throw instead.
   */
  public synchronized void removeStatus(long batchId, String fileName) {
    try {
      statusCache.remove(batchId, fileName);
    } catch (Exception e) {
      logger.error(e.getMessage());
    }
  }

  public synchronized void addStatus(long batchId, String fileName, FileImportStatus status) {
    try {
      statusCache.put(batchId, fileName, status);
    } catch (Exception e) {
      logger.error(e.getMessage());
    }
  }

  public synchronized FileImportStatus getStatus(long batchId, String fileName) {
    return (FileImportStatus) statusCache.get(batchId, fileName);
  }

  public synchronized void finalizeStatus(long batchId, String fileName) {
    FileImportStatus fis = (FileImportStatus) statusCache.get(batchId, fileName);
    // Changes the cached object in place, so holders of it see the change: 2 becomes 3, 1 becomes
    // 4, and any other value or a missing entry is left alone.
    if (fis != null) {
      // Move a running status to its matching final status
      if (fis.getStatus() == 2) {
        fis.setStatus(3);
      } else if (fis.getStatus() == 1) {
        fis.setStatus(4);
      }
    }
  }
}
