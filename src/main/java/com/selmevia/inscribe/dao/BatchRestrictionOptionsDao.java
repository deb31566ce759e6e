package com.selmevia.inscribe.dao;

import com.selmevia.inscribe.domain.BatchRestrictionOptions;

import java.util.List;

/**
 * Implementations keep one options record per batchId; findById and deleteById look records up by
 * that id.
 */
public interface BatchRestrictionOptionsDao {
    // Save or update BatchRestrictionOptions
    void save(BatchRestrictionOptions options) throws Exception;

    // Find BatchRestrictionOptions by batchId
    BatchRestrictionOptions findById(long batchId) throws Exception;

    // Find all BatchRestrictionOptions
    List<BatchRestrictionOptions> findAll() throws Exception;

    // Delete BatchRestrictionOptions by batchId
    void deleteById(long batchId) throws Exception;
}
