/*
 * Stores and reads the editor's media batches through MediaBatchService, and adds elements to
 * existing batches directly through the batch DAOs on one shared connection. Each create method
 * builds a MediaBatch of the matching type, gives it one element per file, and then hands it to
 * the service to save. The filtering getters call the plain lookups and return null when the
 * batch's status doesn't pass. Every member that works on files on disk throws
 * UnsupportedOperationException, and so do the overloads that delegate to them. The storage
 * service and base URL stay null until their setters are called.
 */
package com.selmevia.orion.editor.media;

import com.talrabex.insight.server.ImageFile;
import com.talrabex.insight.server.security.MediaSecurityIOException;
import com.selmevia.inscribe.dao.CcMediaBatchDao;
import com.selmevia.inscribe.dao.CcMediaBatchElementsDao;
import com.selmevia.inscribe.domain.Collection;
import com.selmevia.inscribe.domain.ImageResFile;
import com.selmevia.inscribe.domain.Lps;
import com.selmevia.inscribe.domain.LunaCollectionId;
import com.selmevia.inscribe.domain.Media;
import com.selmevia.inscribe.domain.MediaBatch;
import com.selmevia.inscribe.domain.MediaBatchElement;
import com.selmevia.inscribe.service.MediaBatchService;
import com.selmevia.orion.editor.domain.MediaVo;
import com.selmevia.orion.editor.media.storage.GoogleStorageService;
import com.selmevia.orion.editor.support.MediaManagerDAO;

import java.io.File;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.math.NumberUtils;

/**
 * The editor's media batches, kept in the library tables through MediaBatchService: batches of a
 * collection (plain, book and authority batches), their elements (one per source file, and one per
 * supplementary file of a media, under the media's element) and the cloud storage of the
 * collection's files. The work on media files themselves (moving, copying, deleting resolutions)
 * belongs to a media generator, which this editor does not have; those members say so.
 */
public class LibraryMediaManager implements MediaManagerDAO {
    /**
     * Batch type codes, passed as the eighth MediaBatch constructor argument; the create methods
     * each pick one.
     */
    private static final int BATCH_TYPE_MEDIA = 0;
    private static final int BATCH_TYPE_BOOK = 1;
    private static final int BATCH_TYPE_AUTHORITY = 2;

    private final MediaBatchService batchService = new MediaBatchService();
    private GoogleStorageService googleStorageService = null;
    /**
     * The name prefixes have getters but no setters, so callers always get these literal values.
     */
    private String defaultBatchNamePrefix = "Batch-";
    private String movedBatchNamePrefix = "Moved-";
    private String copiedBatchNamePrefix = "Copied-";
    private String bookBatchPrefix = "Book";
    /**
     * Remains null until setBaseMediaURL is called; getBaseMediaURL returns whatever was set.
     */
    private String baseMediaURL = null;

    public void initialize() {
    }

    /**
     * NumberUtils.toLong turns the description into a long and gives 0 for null or non-numeric
     * text. For example, "42" gives 42 and "Holiday scans" gives 0.
     */
    public MediaBatch createBatch(Collection collection, String batchName, String description, List<File> files) throws Exception {
        return create(new MediaBatch(collection, batchName, 0, NumberUtils.toLong(description), 0, null, null, BATCH_TYPE_MEDIA, null), files);
    }

    /**
     * The same as the name-based form, except that the LPS id is used as the batch name and the
     * given Lps goes in the sixth constructor slot.
     */
    public MediaBatch createBatch(Collection collection, String lpsId, Lps lps, String description, List<File> files) throws Exception {
        return create(new MediaBatch(collection, lpsId, 0, NumberUtils.toLong(description), 0, lps, null, BATCH_TYPE_MEDIA, null), files);
    }

    public MediaBatch createBookBatch(Collection collection, String batchName, String description, List<File> files) throws Exception {
        return create(new MediaBatch(collection, batchName, 0, NumberUtils.toLong(description), 0, null, null, BATCH_TYPE_BOOK, null), files);
    }

    /** An authority's batch carries the authority's name as its URL prefix. */
    public MediaBatch createAuthorityBatch(Collection collection, String batchName, String authorityName, String description) throws Exception {
        // Null files means the authority batch is saved with no elements.
        return create(new MediaBatch(collection, batchName, 0, NumberUtils.toLong(description), 0, null, null, BATCH_TYPE_AUTHORITY,
                authorityName), null);
    }

    /**
     * Elements have to be attached before createMediaBatch, so that they are saved along with the
     * batch. The batch object that was passed in is the one returned.
     */
    private MediaBatch create(MediaBatch batch, List<File> files) throws Exception {
        if (files != null) {
            for (File f : files) {
                // Each element records the file's parent directory and bare name. For /up/a.jpg
                // that is "/up" and "a.jpg".
                batch.addBatchElement(new MediaBatchElement(f.getParent(), f.getName()));
            }
        }
        batchService.createMediaBatch(batch);
        return batch;
    }

    public MediaBatch getBatch(Collection collection, long batchId) throws Exception {
        return batchService.getMediaBatchById(batchId, collection);
    }

    public MediaBatch getBatch(Collection collection, long batchId, boolean isActive) throws Exception {
        MediaBatch batch = getBatch(collection, batchId);
        // A missing batch gives null. With isActive true, a negative status also gives null:
        // status -1 is rejected, while 0 or 1 is returned. With isActive false, any status passes.
        return batch == null || (isActive && batch.getBatchStatus() < 0) ? null : batch;
    }

    public MediaBatch getBatchByName(Collection collection, String batchName) throws Exception {
        return batchService.getMediaBatchByName(batchName, collection);
    }

    public MediaBatch getBatchByName(Collection collection, String batchName, int status) throws Exception {
        MediaBatch batch = getBatchByName(collection, batchName);
        // The status must match exactly. If the stored status is 2 and the caller asks for 1, the
        // result is null even though the batch exists.
        return batch == null || batch.getBatchStatus() != status ? null : batch;
    }

    public MediaBatch addBatchElements(Collection collection, long batchId, List<File> files) throws Exception {
        // These elements have no parent id, so they sit at the top level of the batch, just like
        // the elements made at creation.
        List<MediaBatchElement> elements = new ArrayList<MediaBatchElement>();
        for (File f : files) {
            elements.add(new MediaBatchElement(f.getParent(), f.getName()));
        }
        add(batchId, elements);
        // The batch is read again after the inserts, so the result includes the new elements
        // instead of the state the caller held before.
        return getBatch(collection, batchId);
    }

    /**
     * Adds an element of the given type for each supplementary file of the media, under the
     * media's element in the batch, with the file's checksum; the batch comes back with all its
     * elements, these included.
     */
    public MediaBatch addBatchElements(Collection collection, long batchId, long mediaId, Map<File, String> supplFileData, String supplFileType)
            throws Exception {
        // The parent element is looked up by batch and media id. Its id and media are copied onto
        // every new supplementary element.
        MediaBatchElement parent = batchService.getRawMediaBatchElement(batchId, mediaId, collection);
        List<MediaBatchElement> elements = new ArrayList<MediaBatchElement>();
        for (Map.Entry<File, String> e : supplFileData.entrySet()) {
            // The parent element id is narrowed to int because that is the type this constructor
            // takes.
            MediaBatchElement element = new MediaBatchElement(e.getKey().getParent(), e.getKey().getName(), (int) parent.getBatchElementId());
            element.setElementType(supplFileType);
            // Each map value is stored as the element's CRC32C checksum, paired with the file in
            // its key.
            element.setCrc32c(e.getValue());
            element.setMedia(parent.getMedia());
            elements.add(element);
        }
        add(batchId, elements);
        // This fetch goes through getMediaBatchByBatchId, not getBatch. The new elements are
        // already saved at this point, so the reload includes them.
        return batchService.getMediaBatchByBatchId(batchId, collection);
    }

    /**
     * Every insert in the list shares one connection from CcMediaBatchDao. An empty list opens the
     * connection and closes it again without writing anything.
     */
    private void add(long batchId, List<MediaBatchElement> elements) throws Exception {
        CcMediaBatchDao dao = CcMediaBatchDao.getInstance();
        Connection conn = dao.getConnection();
        try {
            for (MediaBatchElement element : elements) {
                CcMediaBatchElementsDao.getInstance().addCcMediaBatchElement(batchId, element, conn);
            }
        }
        finally {
            // The connection is closed in the finally block, so it is released even when an insert
            // throws partway through the list.
            dao.closeConnection(conn);
        }
    }

    /**
     * This and the other file-handling members throw UnsupportedOperationException
     * unconditionally, so callers have to avoid them or handle that exception.
     */
    public List<String> deleteBatch(Collection collection, long batchId) throws Exception {
        throw new UnsupportedOperationException("deleting a batch's media files needs a media generator");
    }

    public boolean deleteMedia(Collection collection, long mediaId) throws Exception {
        throw new UnsupportedOperationException("deleting media files needs a media generator");
    }

    public List<MediaBatch> getBatchList(Collection collection) throws Exception {
        return batchService.getMediaBatchesByCollection(collection);
    }

    /**
     * The status is passed to the service as given; this class adds no filtering of its own.
     */
    public List<MediaBatch> getBatchList(Collection collection, int status) throws Exception {
        return batchService.getMediaBatchesByCollection(collection, status);
    }

    public List<MediaBatch> getBatchListByUser(Collection collection, long userId) throws Exception {
        return batchService.getMediaBatchesByUser(collection, userId);
    }

    public List<ImageFile> uploadMediaFiles(List<ImageFile> uploadFiles, String folder, String orgName) throws MediaSecurityIOException {
        throw new UnsupportedOperationException("uploading media files needs a media generator");
    }

    public MediaBatch getBatchByLps(Collection collection, String lpsId) throws Exception {
        return batchService.getMediaBatchByLps(collection, lpsId);
    }

    public List<MediaBatch> getBatchesByAuthorityName(Collection collection, String authorityName) throws Exception {
        return batchService.getBatchesByAuthorityName(collection, authorityName);
    }

    public boolean moveMediaFiles(Media sourceMedia, Media targetMedia) throws Exception {
        // This delegates with overwrite false to the three-argument form, which always throws, so
        // this overload throws as well.
        return moveMediaFiles(sourceMedia, targetMedia, false);
    }

    public boolean moveMediaFiles(Media sourceMedia, Media targetMedia, boolean overwrite) throws Exception {
        throw new UnsupportedOperationException("moving media files needs a media generator");
    }

    public String generateLocalFilePath(Media media, ImageResFile resFile) {
        throw new UnsupportedOperationException("media file paths come from a media generator");
    }

    public String getBaseMediaURL() {
        return baseMediaURL;
    }

    public GoogleStorageService getGoogleStorageService() {
        return googleStorageService;
    }

    public boolean deleteSourceFile(long batchId, MediaVo mediaVo, MediaBatchElement element, LunaCollectionId collectionId) {
        // This delegates with hasResourceList false to the five-argument form, which always
        // throws.
        return deleteSourceFile(batchId, mediaVo, element, collectionId, false);
    }

    public boolean deleteSourceFile(long batchId, MediaVo mediaVo, MediaBatchElement element, LunaCollectionId collectionId, boolean hasResourceList) {
        throw new UnsupportedOperationException("deleting source files needs a media generator");
    }

    public boolean deleteSupplFile(long batchId, MediaVo mediaVo, MediaBatchElement element, LunaCollectionId collectionId) {
        // This delegates with hasResourceList false to the five-argument form, which always
        // throws.
        return deleteSupplFile(batchId, mediaVo, element, collectionId, false);
    }

    public boolean deleteSupplFile(long batchId, MediaVo mediaVo, MediaBatchElement element, LunaCollectionId collectionId, boolean hasResourceList) {
        throw new UnsupportedOperationException("deleting supplementary files needs a media generator");
    }

    public List<MediaBatchElement> getSupplBatchElements(long batchId, long mediaId, LunaCollectionId collectionId) {
        throw new UnsupportedOperationException("supplementary files need a media generator");
    }

    public MediaBatchElement getSupplBatchElementById(long batchId, long mediaId, long elementId, LunaCollectionId collectionId) {
        throw new UnsupportedOperationException("supplementary files need a media generator");
    }

    public String getSupplDownloadUrl(long batchId, MediaVo media, MediaBatchElement element, LunaCollectionId collectionId) {
        throw new UnsupportedOperationException("supplementary files need a media generator");
    }

    public File copySupplFile(Media sourceMedia, MediaBatchElement sourceElement, Media targetMedia, MediaBatchElement targetElement)
            throws Exception {
        throw new UnsupportedOperationException("supplementary files need a media generator");
    }

    public String getDefaultBatchNamePrefix() {
        return defaultBatchNamePrefix;
    }

    public String getMovedBatchNamePrefix() {
        return movedBatchNamePrefix;
    }

    public String getCopiedBatchNamePrefix() {
        return copiedBatchNamePrefix;
    }

    public String getBookBatchPrefix() {
        return bookBatchPrefix;
    }

    public void setGoogleStorageService(GoogleStorageService googleStorageService) {
        // This must be called before getGoogleStorageService can return anything other than null.
        this.googleStorageService = googleStorageService;
    }

    public void setBaseMediaURL(String baseMediaURL) {
        this.baseMediaURL = baseMediaURL;
    }
}
