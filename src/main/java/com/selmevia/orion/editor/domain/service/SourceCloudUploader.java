/*
 * Uploads the local source files of a collection's media batches to the collection's cloud
 * storage, on a background thread. Each batch in the list is re-read in full, and each element not
 * yet marked stored is checked for a source file on disk. The file is uploaded with a checksum and
 * owner metadata, and the element's cloud status is set from the result. Each attempted element is
 * then saved through the batch service, so a later run skips the ones that reached the stored
 * status.
 */
package com.selmevia.orion.editor.domain.service;

import com.selmevia.inscribe.domain.Collection;
import com.selmevia.inscribe.domain.LunaCollectionId;
import com.selmevia.inscribe.domain.MediaBatch;
import com.selmevia.inscribe.domain.MediaBatchElement;
import com.selmevia.inscribe.service.MediaBatchService;
import com.selmevia.insight.core.domain.User;
import com.selmevia.orion.editor.media.ExternalStorageDAO;
import com.selmevia.orion.editor.media.storage.ExternalStorageUtil;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.apache.log4j.Logger;

/**
 * Copies the source files of a collection's media batches to the collection's cloud storage,
 * skipping those already stored there, and notes on each batch element where it went.
 */
public class SourceCloudUploader {
    private static final Logger logger = Logger.getLogger(SourceCloudUploader.class);

    /** Cloud status of a batch element: upload started, stored, failed. */
    private static final int CLOUD_UPLOADING = 1;
    /**
     * Only this value makes a later run skip an element. Elements left at the uploading or failed
     * status are tried again.
     */
    private static final int CLOUD_STORED = 2;
    private static final int CLOUD_FAILED = 4;

    /**
     * Runs in its own thread; returns at once.
     */
    public static void uploadSourceFiles(final LunaCollectionId lunaCollectionId, final Editor inscribe, final User user) {
        // The caller is not told the outcome. Exceptions from upload are logged here and not
        // rethrown.
        Thread t = new Thread(new Runnable() {
            public void run() {
                try {
                    upload(lunaCollectionId, inscribe, user);
                }
                catch (Exception e) {
                    logger.error("Uploading the sources of " + lunaCollectionId + " failed", e);
                }
            }
        }, "source-cloud-upload-" + lunaCollectionId);
        // As a daemon thread, the upload does not keep the JVM alive, so it may stop mid-way when
        // the application shuts down.
        t.setDaemon(true);
        t.start();
    }

    static void upload(LunaCollectionId lunaCollectionId, Editor inscribe, User user) throws Exception {
        Collection collection = inscribe.getCollectionById(lunaCollectionId);
        ExternalStorageDAO storage = inscribe.getMediaManager().getGoogleStorageService();
        // Both the collection and the storage service are needed for any upload; if either is
        // missing, nothing is touched.
        if (collection == null || storage == null) {
            logger.error("No collection or no cloud storage for " + lunaCollectionId);
            return;
        }
        MediaBatchService batchService = new MediaBatchService();
        List<MediaBatch> batches = inscribe.getMediaManager().getBatchList(collection);
        if (batches == null) {
            return;
        }
        int uploaded = 0;
        for (MediaBatch listed : batches) {
            // Each listed batch is fetched again by its id, and only that fetched batch's elements
            // are used.
            MediaBatch batch = inscribe.getMediaManager().getBatch(collection, listed.getBatchId());
            if (batch == null || batch.getBatchElements() == null) {
                continue;
            }
            for (MediaBatchElement mbe : batch.getBatchElements()) {
                // Elements without a source file name are skipped, as well as those already
                // stored.
                if (mbe.getGoogleCloudStatus() == CLOUD_STORED || mbe.getSrcFileName() == null) {
                    continue;
                }
                // A null path becomes an empty parent string, because the file name is always set
                // at this point.
                File file = new File(mbe.getSrcFilePath() == null ? "" : mbe.getSrcFilePath(), mbe.getSrcFileName());
                if (!file.isFile()) {
                    logger.warn("Source file missing: " + file.getAbsolutePath());
                    continue;
                }
                String checksum = ExternalStorageUtil.generate64EncodedCrc32C(file);
                // The destination is built from the element type, the batch id and the file's base
                // name, plus the full file name. For example, "scan01.tif" contributes "scan01" as
                // its base name.
                String destination = ExternalStorageUtil.getStoragePath(lunaCollectionId,
                        new String[] {String.valueOf(mbe.getElementType()), String.valueOf(batch.getBatchId()), FilenameUtils.getBaseName(mbe.getSrcFileName())},
                        mbe.getSrcFileName(), storage);
                Map<String, String> metadata = new HashMap<String, String>();
                // With no user, the owner is stored as an empty string rather than left out.
                metadata.put("owner", user == null ? "" : user.getUsername());
                metadata.put("libraryMediaId", String.valueOf(mbe.getMediaId()));
                // The status is set on the in-memory element here. It is saved only at
                // updateBatchElement, after the outcome below has replaced it.
                mbe.setGoogleCloudStatus(CLOUD_UPLOADING);
                Map<Integer, Object> response = storage.insertIntoBucket(lunaCollectionId, file, destination, metadata, checksum);
                // Any non-null response counts as stored. Its creation time is used for both the
                // upload time and the last-check time. A key missing from the response is stored
                // as the text "null".
                if (response != null) {
                    mbe.setGoogleCloudStatus(CLOUD_STORED);
                    mbe.setCrc32c(String.valueOf(response.get(ExternalStorageDAO.CLOUD_FILE_CRC32C)));
                    mbe.setGoogleCloudUploadTime(String.valueOf(response.get(ExternalStorageDAO.CLOUD_FILE_CREATION_TIME)));
                    mbe.setGoogleCloudLastCheckTime(String.valueOf(response.get(ExternalStorageDAO.CLOUD_FILE_CREATION_TIME)));
                    uploaded++;
                }
                else {
                    mbe.setGoogleCloudStatus(CLOUD_FAILED);
                }
                // Saved for stored and failed uploads alike, so the batch records each attempt.
                batchService.updateBatchElement(batch, mbe, user);
            }
        }
        logger.info(uploaded + " source files of " + lunaCollectionId + " uploaded to cloud storage");
    }
}
