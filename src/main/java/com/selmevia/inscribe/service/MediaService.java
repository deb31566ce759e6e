/*
 * Stores and reads media and their resolution and supplementary files through the ImageFileDao
 * singleton. Batch-element, batch and external-upload DAOs join in for deletes and uploads. Each
 * method takes a connection, uses it for its DAO calls and closes it in finally. Creating media
 * and deleting a collection's media turn off auto-commit, so each commits or rolls back as a unit.
 * Media read back pass through populateSpsForMedia, which looks up the owning collection and fills
 * each file's SPS URL based on its media type, format and resolution size.
 */
package com.selmevia.inscribe.service;

import com.selmevia.inscribe.dao.CcMediaBatchDao;
import com.selmevia.inscribe.dao.CcMediaBatchElementsDao;
import com.selmevia.inscribe.dao.ExternalMediaDao;
import com.selmevia.inscribe.dao.ImageFileDao;
import com.selmevia.inscribe.domain.Collection;
import com.selmevia.inscribe.domain.ImageResFile;
import com.selmevia.inscribe.domain.LunaCollectionId;
import com.selmevia.inscribe.domain.Media;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.validator.routines.UrlValidator;
import org.apache.log4j.Logger;

public class MediaService {

    /**
     * A single validator with default settings, shared by all instances. It is used only to skip
     * files whose names already parse as URLs.
     */
    private static final UrlValidator urlValidator = new UrlValidator();

    private static final Logger logger = Logger.getLogger(MediaService.class);

    public long createMedia(Media media) throws Exception {
        ImageFileDao mediaDao = ImageFileDao.getInstance();
        Connection conn = null;
        // A media id already above zero marks existing media. Its files are still saved, but the
        // collection-media map row is not added again.
        boolean isNewMedia = true;
        try {
            if (media.getMediaId() > 0) {
                isNewMedia = false;
            }

            conn = mediaDao.getConnection();

            // A null connection becomes an exception here, so the DAO calls below are not reached
            // with null.
            if (conn == null) {
                throw new Exception("Connection is null");
            }

            //Insert resolution files and media map in one transaction
            conn.setAutoCommit(false);

            //Save individual image resolutions for the given media
            List<ImageResFile> mediaResolutionFiles = media.getImageFiles();

            // All files go in one transaction. Files of type 8 are routed to createNewSupplFile
            // and every other type to createNewMedia. A null file list throws, which the catch
            // below turns into a rollback.
            for (ImageResFile resolutionFile : mediaResolutionFiles) {
                // media type 8 is a supplementary file
                if (resolutionFile.getMediaType() == 8) {
                    mediaDao.createNewSupplFile(media, resolutionFile, conn);
                } else {
                    mediaDao.createNewMedia(media, resolutionFile, conn);
                }
            }

            if (isNewMedia) {
                // For new media, a false return from the map insert is converted into an
                // SQLException. The catch then rolls back the file rows written above as well.
                if (!mediaDao.addCollectionMediaMap(media, conn)) {
                    throw new SQLException("Media table insert failed for mediaId = " + media.getMediaId());
                }
            }

            conn.commit();

        } catch (Exception e) {
            // The rollback is guarded because conn is null when getConnection threw or returned
            // null. Any rollback error is swallowed so that the original exception is the one
            // rethrown.
            try {
                conn.rollback();
            } catch (Exception ignored) {
            }
            e.printStackTrace();
            System.out.println("Problem during media creation " + e.toString());
            throw e;
        } finally {
            mediaDao.closeConnection(conn);
        }
        // Returns the id held on the media after the DAO calls.
        return media.getMediaId();
    }

    public Media getMediaById(LunaCollectionId lunaCollectionId, long mediaId) throws Exception {
        ImageFileDao mediaDao = ImageFileDao.getInstance();
        Media media = null;
        Connection conn = null;

        try {
            conn = mediaDao.getConnection();

            if (conn == null) {
                throw new Exception("Connection is null");
            }

            media = mediaDao.getMediaById(lunaCollectionId, mediaId, conn);

            // When no media is found, null is returned and no SPS lookup is made.
            if (media != null) {
                populateSpsForMedia(media);
            }

        } finally {
            mediaDao.closeConnection(conn);
        }

        return media;
    }

    /**
     * Gets the list of media by collection Id
     *
     * @param lunaCollectionId - Luna Collection Id
     * @return list of media
     * @throws Exception - throws exception
     */
    public List<Media> getMediaByCollection(LunaCollectionId lunaCollectionId) throws Exception {
        ImageFileDao mediaDao = ImageFileDao.getInstance();
        List<Media> mediaList = null;
        Connection conn = null;

        try {
            conn = mediaDao.getConnection();
            if (conn == null) {
                throw new Exception("Connection is null");
            }

            mediaList = mediaDao.getMediaByCollection(lunaCollectionId, conn);

            // populateSps iterates the list directly, so this relies on the DAO returning a list,
            // even an empty one, rather than null.
            populateSps(mediaList);
        } finally {
            mediaDao.closeConnection(conn);
        }

        return mediaList;
    }

    public List<Media> getMediaByBatch(LunaCollectionId lunaCollectionId, long batchId) throws Exception {
        ImageFileDao mediaDao = ImageFileDao.getInstance();
        List<Media> mediaList = null;

        Connection conn = null;
        try {
            conn = mediaDao.getConnection();
            if (conn == null) {
                throw new Exception("Connection is null");
            }

            mediaList = mediaDao.getMediaByBatch(lunaCollectionId, batchId, conn);

            populateSps(mediaList);

        } finally {
            mediaDao.closeConnection(conn);
        }

        return mediaList;
    }

    public List<ImageResFile> getMediaResolutions(LunaCollectionId lunaCollectionId, long mediaId) throws Exception {
        ImageFileDao mediaDao = ImageFileDao.getInstance();
        List<ImageResFile> resFiles;

        Connection conn = null;
        try {
            conn = mediaDao.getConnection();
            if (conn == null) {
                throw new Exception("Connection is null");
            }

            resFiles = mediaDao.getMediaResolutions(lunaCollectionId, mediaId, conn);

        } finally {
            mediaDao.closeConnection(conn);
        }

        return resFiles;
    }

    public List<ImageResFile> getSupplFiles(LunaCollectionId lunaCollectionId, long mediaId) throws Exception {
        ImageFileDao mediaDao = ImageFileDao.getInstance();
        List<ImageResFile> supplFiles = null;
        // The collection is fetched before the connection opens and is used below without a null
        // check.
        Collection collection = CollectionService.getCollectionById(lunaCollectionId);

        Connection conn = null;
        try {
            conn = mediaDao.getConnection();
            if (conn == null) {
                throw new Exception("Connection is null");
            }
            supplFiles = mediaDao.getSupplFiles(lunaCollectionId, mediaId, conn);

            if (supplFiles != null) {
                for (ImageResFile supplRes: supplFiles) {
                    // A file matches if its type is 8 or its format is "SUPPL". For example, a
                    // type 8 file in "PDF" format matches. The SPS lookup always passes type 8,
                    // whatever the file's own type. Unlike the read paths, these URLs are set even
                    // when one is already present.
                    if (supplRes.getMediaType() == 8
                            || supplRes.getFormat().equals("SUPPL")) {
                        supplRes.setSpsUrl(collection.getSps(supplRes.getSpsNum(), supplRes.getFormat(), 8, supplRes.getResolutionSize()).getUrl());
                    }
                }
            }

        } finally {
            mediaDao.closeConnection(conn);
        }

        return supplFiles;
    }

    public void copySupplFiles(Media srcMedia, Media destMedia) throws Exception {
        ImageFileDao mediaDao = ImageFileDao.getInstance();
        List<ImageResFile> supplFiles = null;

        Connection conn = null;
        try {
            conn = mediaDao.getConnection();
            if (conn == null) {
                throw new Exception("Connection is null");
            }

            // Each source file is re-inserted under destMedia, one by one, on a connection whose
            // commit mode is left unchanged.
            supplFiles = mediaDao.getSupplFiles(srcMedia.getLunaCollectionId(), srcMedia.getMediaId(), conn);

            if (supplFiles != null) {
                for (ImageResFile irf: supplFiles) {
                    mediaDao.createNewSupplFile(destMedia, irf, conn);
                }
            }

        } finally {
            mediaDao.closeConnection(conn);
        }
    }
    
    public boolean addMediaResolutions(Media media) throws Exception {
        ImageFileDao mediaDao = ImageFileDao.getInstance();

        Connection conn = null;
        boolean isSuccess = false;
        try {
            conn = mediaDao.getConnection();
            if (conn == null) {
                throw new Exception("Connection is null");
            }

            isSuccess = mediaDao.addMediaResolutions(media, conn);

        } finally {
            mediaDao.closeConnection(conn);
        }

        return isSuccess;
    }

    public void deleteMediaResolutions(long mediaId, LunaCollectionId lunaCollectionId) throws Exception {
        ImageFileDao mediaDao = ImageFileDao.getInstance();

        // The connection is taken before the try, so a failing getConnection leaves nothing to
        // close.
        Connection conn = mediaDao.getConnection();

        try {
            mediaDao.deleteMediaResolutions(mediaId, lunaCollectionId, conn);
        } finally {
            mediaDao.closeConnection(conn);
        }
    }

    /**
     * Static, unlike its siblings, so it can be called without a service instance.
     */
    public static void deleteMediaResolution(long mediaId,
                                             ImageResFile imageRes,
                                             LunaCollectionId lunaCollectionId) throws Exception {
        ImageFileDao mediaDao = ImageFileDao.getInstance();

        Connection conn = mediaDao.getConnection();

        try {
            mediaDao.deleteMediaResolution(mediaId, imageRes, lunaCollectionId, conn);
        } finally {
            mediaDao.closeConnection(conn);
        }
    }

    public void deleteMediaById(long mediaId, LunaCollectionId lunaCollectionId) throws Exception {
        ImageFileDao mediaDao = ImageFileDao.getInstance();

        Connection conn = mediaDao.getConnection();

        try {
        //delete associated supplmentary files
        mediaDao.deleteSupplFilesByMediaId(mediaId, lunaCollectionId, conn);

        //delete media and associated Resolution Files
        mediaDao.deleteMediaFileByMediaId(mediaId, lunaCollectionId, conn);

        CcMediaBatchElementsDao batchElementsDao = CcMediaBatchElementsDao.getInstance();
        batchElementsDao.deleteMediaBatchElementByMediaId(mediaId, conn);
        } finally {
            mediaDao.closeConnection(conn);
        }
    }

    public void deleteCollectionMedia(LunaCollectionId lunaCollectionId)
        throws Exception {

        ImageFileDao mediaDao = ImageFileDao.getInstance();

        Connection conn = mediaDao.getConnection();

        conn.setAutoCommit(false);

        // Media, then batch elements, then batches are deleted in one transaction. Elements go
        // before their batches, and any failure rolls back all three before rethrowing.
        try {
            // remove media in the collection
            mediaDao.deleteAllMediaByCollection(lunaCollectionId, conn);

            CcMediaBatchElementsDao.getInstance().deleteAllByCollection(lunaCollectionId, conn);
            CcMediaBatchDao.getInstance().deleteAllByCollection(lunaCollectionId, conn);

            conn.commit();
        } catch (Exception e) {
            conn.rollback();
            throw e;
        } finally {
            mediaDao.closeConnection(conn);
        }

    }

    public Map<String, List<Media>> getMyUploadsMedias(Collection coll) throws Exception {
        ExternalMediaDao externalMediaDao = ExternalMediaDao.getInstance();
        Connection conn = externalMediaDao.getConnection();
        try {
            // Uses the external-media DAO and its own connection, not ImageFileDao.
            return externalMediaDao.getMyUploadsMedia(coll, conn);
        } finally {
            externalMediaDao.closeConnection(conn);
        }
    }

    private void populateSps(List<Media> mediaList) throws Exception {
        // Fills SPS URLs for each media in list order. The first failure stops the loop, so later
        // media keep unfilled URLs.
        for(Media media : mediaList) {
            populateSpsForMedia(media);
        }
    }

    private void populateSpsForMedia(Media media) throws Exception {
        Collection collection = CollectionService.getCollectionById(media.getLunaCollectionId());
        // Media whose collection is not found keep their file URLs unchanged.
        if (collection != null) {
            List<ImageResFile> resolutionFiles = media.getImageFiles();
            for (ImageResFile resFile: resolutionFiles) {
                // A file is filled only if it has no SPS URL yet and has a non-empty file name
                // that is not already a valid URL.
                if (resFile.getSpsUrl() == null
                        && StringUtils.isNotEmpty(resFile.getResFileName())
                        && !urlValidator.isValid(resFile.getResFileName())) {
                    try {
                        // small book resolutions (type 7) are served as JPEG images (type 1)
                        if ((resFile.getMediaType() == 7 || resFile.getFormat().equals("BOOK")) && resFile.getResolutionSize() < 3) {
                            resFile.setSpsUrl(collection.getSpsUrl(resFile.getSpsNum(), "JPEG", 1, resFile.getResolutionSize()));
                        } else if (resFile.getMediaType() == 8
                                || resFile.getFormat().equals("SUPPL")) {
                            resFile.setSpsUrl(collection.getSps(resFile.getSpsNum(), resFile.getFormat(), 8, resFile.getResolutionSize()).getUrl());
                        } else {
                            // This branch uses the media's own type rather than the file's type.
                            resFile.setSpsUrl(collection.getSps(resFile.getSpsNum(), resFile.getFormat(), media.getType(), resFile.getResolutionSize()).getUrl());
                        }
                    } catch (Exception e) {
                        // The failing file's format, the media type and the resolution size are
                        // logged, then the exception is rethrown. This stops population for the
                        // remaining files.
                        logger.error("error while getting sps for format = " + resFile.getFormat()
                                + ", mediaType = " + media.getType() + ", resSize = " + resFile.getResolutionSize());
                        throw e;
                    }
                }
            }
        }
    }
}
