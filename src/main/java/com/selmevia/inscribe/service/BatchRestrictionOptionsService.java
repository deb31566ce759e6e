/*
 * Spring service that saves, finds, lists and deletes batch restriction options through one DAO,
 * filling in a default run time before a save.
 */
package com.selmevia.inscribe.service;

import com.selmevia.inscribe.dao.BatchRestrictionOptionsDao;
import com.selmevia.inscribe.domain.BatchRestrictionOptions;

import java.time.LocalDateTime;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class BatchRestrictionOptionsService {

  private BatchRestrictionOptionsDao dao;

  /**
   * Has no setup work, so calling it has no effect.
   */
  public void initialize() {
    // Nothing to do here
  }

  public BatchRestrictionOptionsService(BatchRestrictionOptionsDao dao) {
    this.dao = dao;
  }

  public void saveBatchRestrictionOptions(BatchRestrictionOptions options) throws Exception {
    // Default run time is 00:05 today
    if (options.getRunAt() == null) {
      // plusDays(0) keeps today's date, so a save at 14:30 still gets 00:05:00 of the same day in
      // the default time zone; a runAt already set is never overwritten.
      options.setRunAt(LocalDateTime.now().plusDays(0).withHour(0).withMinute(5).withSecond(0).withNano(0));
    }
    dao.save(options);
  }

  public BatchRestrictionOptions getBatchRestrictionOptionsById(long batchId) throws Exception {
    return dao.findById(batchId);
  }

  public List<BatchRestrictionOptions> getAllBatchRestrictionOptions() throws Exception {
    return dao.findAll();
  }

  public void deleteBatchRestrictionOptions(long batchId) throws Exception {
    dao.deleteById(batchId);
  }

  /**
   * Replaces the DAO given to the constructor for all later calls.
   */
  public void setDao(BatchRestrictionOptionsDao dao) {
    this.dao = dao;
  }
}
