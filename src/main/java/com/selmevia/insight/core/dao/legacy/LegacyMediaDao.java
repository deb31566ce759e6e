/*
 * Serves media records of two kinds: collection-backed media, whose image files come either from a
 * per-collection smart client or from an index document, and external media stored as database
 * rows through the base DAO's object helpers. Collection-backed media are built by resolving the
 * collection from the configured collection list, getting image files from a cache, the client or
 * the document, and copying them onto the media object. Four LRU caches sit in front of all
 * lookups. The built media go in one cache, image file vectors keyed "collectionId~mediaId" in
 * another, external rows in a third and export URL lists in a fourth. Calling the batch
 * getImageFiles(List) first fills the image cache, so later per-media builds skip one client call
 * each.
 */
package com.selmevia.insight.core.dao.legacy;

import com.talrabex.insight.client.media.Jp2URL;
import com.talrabex.insight.client.media.SidURL;
import com.talrabex.insight.server.ImageFile;
import com.talrabex.insight.server.ImageInGroup;
import com.talrabex.insight.server.InsightSmartClient;
import com.talrabex.insight.server.InsightUtilities;
import com.talrabex.insight.server.TrinityCollectionInfo;
import com.selmevia.insight.core.dao.MediaDao;
import com.selmevia.insight.core.domain.ExternalMedia;
import com.selmevia.insight.core.domain.LunaMedia;
import com.selmevia.insight.core.domain.Media;
import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.insight.core.domain.SharedLunaMedia;
import com.selmevia.insight.core.domain.SharedMediaCollection;
import com.selmevia.insight.core.domain.cache.LRUCache;
import com.selmevia.insight.core.utils.InsightCoreUtils;
import com.selmevia.insight.core.utils.UrlUtils;
import com.selmevia.publisher.common.domain.PublisherMedia;

import java.awt.Dimension;
import java.net.URL;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.DataAccessResourceFailureException;
import org.springframework.dao.DataRetrievalFailureException;

public class LegacyMediaDao extends LegacyBaseDao implements MediaDao {

    /**
     * Built media keyed by the full media id; getLunaMedia treats an entry with a null urlSize0 as
     * stale and rebuilds it.
     */
    protected LRUCache mediaCache = new LRUCache();
    /**
     * Image file vectors keyed "collectionId~mediaId", filled by single builds, by the batch
     * prefetch and by document-based builds.
     */
    protected LRUCache mediaImageCache = new LRUCache();
    /**
     * External media rows keyed by their identity string, filled on read and on save.
     */
    protected LRUCache externalObjectDataCache = new LRUCache();
    /**
     * Export URL lists keyed by the id passed in, shared by the external and the collection-backed
     * export methods.
     */
    protected LRUCache mediaExportUrlsCache = new LRUCache();
    protected String mediaTitleColumnName;
    /**
     * Every collection lookup scans this list, so it has to be set before any media lookup by id.
     */
    protected List<MediaCollection> allMediaCollections;

    /**
     * Only the media and image caches get the new size; the external row and export URL caches
     * keep their default limits.
     */
    public void setMediaCacheMaxSize(int mediaCacheMaxSize) {
        mediaCache.setMaximumSize(mediaCacheMaxSize);
        mediaImageCache.setMaximumSize(mediaCacheMaxSize);
    }

    public void setMediaTitleColumnName(String mediaTitleColumnName) {
        this.mediaTitleColumnName = mediaTitleColumnName;
    }

    public void setAllMediaCollections(List<MediaCollection> allMediaCollections) {
        this.allMediaCollections = allMediaCollections;
    }

    /**
     * Evicting both entries forces the delegate to rebuild from the collection; the export URL
     * cache is not touched, so getImageExportUrls can still return a list cached before the
     * eviction.
     */
    public LunaMedia getLunaMedia(String id, boolean updateCache) {
        if (updateCache) {
            mediaCache.remove(id);
            mediaImageCache.remove(InsightCoreUtils.getCollectionIdFromLunaMediaId(id) + "~" + InsightCoreUtils.getMediaIdFromLunaMediaId(id));
        }
        return getLunaMedia(id);
    }

    /**
     * Returns the cached media when it has a first-size URL, otherwise builds it from its
     * collection; returns null when the id has no collection part and nothing was cached.
     */
    public LunaMedia getLunaMedia(String id) throws DataAccessException {
        LunaMedia media = null;
        // check the cache for the luna media
        if (mediaCache.contains(id)) {
            media = (LunaMedia) mediaCache.get(id);
            // A cached media without urlSize0 counts as incomplete, so it is evicted together with
            // its image files and the block below rebuilds both; if no collection matches, the
            // evicted instance held in media is what gets returned.
            if (media.getUrlSize0() == null) {
                mediaCache.remove(id);
                mediaImageCache.remove(InsightCoreUtils.getCollectionIdFromLunaMediaId(id) + "~" + InsightCoreUtils.getMediaIdFromLunaMediaId(id));
            }
        }
        // follow through to the next step only
        // if the legacy media does not exist in
        // the cache and we have to fetch its
        // media.
        if (!mediaCache.contains(id)) {
            // The collection part of the id picks the collection, and constrcutLunaMedia also
            // writes the new media into both caches.
            String mediaCollectionId = InsightCoreUtils.getCollectionIdFromLunaMediaId(id);
            if (StringUtils.isNotEmpty(mediaCollectionId)) {
                MediaCollection mc = getMediaCollection(mediaCollectionId);
                log.info("Reteived the media collection Info");
                if (mc != null) {
                    media = constrcutLunaMedia(mc, id);
                }
            }
            log.info("Constructed the Luna Media info");
        }
        return media;
    }

    /**
     * Builds the media from its index document instead of asking the legacy server; the image
     * files come from the document's per-resolution fields (see getImageFilesFromSolr).
     */
    public LunaMedia getLunaMedia(PublisherMedia publisherMedia, boolean updateCache) throws DataAccessException {
        if (publisherMedia == null) {
            return null;
        }
        // The document's "id" field carries the same composite media id as the id-based path, so
        // both paths share cache keys.
        String id = publisherMedia.getFieldValue("id");
        String imageKey = InsightCoreUtils.getCollectionIdFromLunaMediaId(id) + "~" + InsightCoreUtils.getMediaIdFromLunaMediaId(id);
        if (updateCache) {
            mediaCache.remove(id);
            mediaImageCache.remove(imageKey);
        }
        // A hit returns the cached media untouched, even if it was built by the id-based path from
        // client data.
        if (mediaCache.contains(id)) {
            return (LunaMedia) mediaCache.get(id);
        }
        MediaCollection mc = getMediaCollection(InsightCoreUtils.getCollectionIdFromLunaMediaId(id));
        if (mc == null) {
            return null;
        }
        // A shared collection yields the shared media subclass, matching the choice in
        // constrcutLunaMedia.
        LunaMedia media = (mc instanceof SharedMediaCollection) ? new SharedLunaMedia() : new LunaMedia();
        media.setId(id);
        media.setCollection(mc);
        media.setMediaId(InsightCoreUtils.getMediaIdFromLunaMediaId(id));
        media.setObjectId(InsightCoreUtils.getObjectIdFromLunaMediaId(id));
        media.setUniqueCollectionId(String.valueOf(mc.getUniqueCollectionId()));
        media.setInstitutionId(mc.getInstitutionId());
        media.setDisplayTitle(publisherMedia.getFieldValue("displayTitle"));
        // The document's image files replace any cached client-fetched vector for this media.
        Vector<ImageFile> imageFiles = getImageFiles(publisherMedia);
        mediaImageCache.put(imageKey, imageFiles);
        populateMediaImageData(media, imageFiles);
        // A urlSource field in the document overrides the source URL that populateMediaImageData
        // derived from the image files.
        if (publisherMedia.getFieldValue("urlSource") != null) {
            media.setUrlSource(publisherMedia.getFieldValue("urlSource"));
        }
        mediaCache.put(id, media);
        return media;
    }

    /**
     * The image files of a media as its index document holds them: one per resolution i, from
     * urlSize<i> and the _luna_media_width_<i>, _height_<i>, _format_<i> and _type_<i> fields.
     */
    public Vector<ImageFile> getImageFilesFromSolr(String mediaId) {
        return getImageFiles(solrMediaDAO.findByMediaId(mediaId));
    }

    /**
     * Reads at most nine resolutions (0 to 8) and stops at the first missing urlSize field, so a
     * document with urlSize0 to urlSize3 and no urlSize4 yields four files with resolutions 0 to
     * 3, and any later fields are ignored.
     */
    private Vector<ImageFile> getImageFiles(PublisherMedia pm) {
        Vector<ImageFile> imageFiles = new Vector<ImageFile>();
        if (pm == null) {
            return imageFiles;
        }
        // The media-wide type is the fallback for any resolution without its own type field.
        int defaultType = Media.MediaType.toImageFileMediaType(pm.getFieldValue("mediaType"));
        for (int i = 0; i <= 8; i++) {
            String url = pm.getFieldValue("urlSize" + i);
            if (url == null) {
                break;
            }
            // Missing or non-numeric width and height become 0, and a missing format becomes -1,
            // so such a file matches none of the format checks in populateMediaImageData.
            int width = NumberUtils.toInt(pm.getFieldValue("_luna_media_width_" + i), 0);
            int height = NumberUtils.toInt(pm.getFieldValue("_luna_media_height_" + i), 0);
            int format = NumberUtils.toInt(pm.getFieldValue("_luna_media_format_" + i), -1);
            int type = NumberUtils.toInt(pm.getFieldValue("_luna_media_type_" + i), defaultType);
            imageFiles.add(new ImageFile(new Dimension(width, height), i, url, format, type));
        }
        return imageFiles;
    }

    public Vector<String> getImageExportUrls(PublisherMedia publisherMedia) throws DataAccessException {
        // Loading the media from its document fills the media and image caches that the
        // id-based lookup reads.
        LunaMedia media = getLunaMedia(publisherMedia, false);
        // An unknown collection yields an empty list, which is not cached.
        return media == null ? new Vector<String>() : getImageExportUrls(media.getId());
    }

    /**
     * An id counts as cached if either the media cache or the image cache has it, so only ids
     * missing from both are fetched.
     */
    private List<String> getMediaIdsNotInCache(List<String> mediaIds) {
        List<String> mediaIdsNotInCache = new ArrayList<String>();
        for (String id : mediaIds) {
            if (!mediaCache.contains(id) && !mediaImageCache.contains(InsightCoreUtils.getCollectionIdFromLunaMediaId(id) + "~" + InsightCoreUtils.getMediaIdFromLunaMediaId(id))) {
                mediaIdsNotInCache.add(id);
            }
        }
        return mediaIdsNotInCache;
    }

    /**
     * Splits composite ids into a collection id and a numeric media id; ids from two collections
     * give two map entries, and duplicate ids stay in their list.
     */
    private Map<String, Vector<Long>> groupMediaIdsByCollection(List<String> mediaIds) {
        Map<String, Vector<Long>> collectionMediaMap = new HashMap<String, Vector<Long>>();
        for (String mediaId : mediaIds) {
            String collectionId = InsightCoreUtils.getCollectionIdFromLunaMediaId(mediaId);
            if (collectionMediaMap.containsKey(collectionId)) {
                // The media part must parse as a long, otherwise new Long throws
                // NumberFormatException and the whole batch stops.
                collectionMediaMap.get(collectionId).add(new Long(InsightCoreUtils.getMediaIdFromLunaMediaId(mediaId)));
            }
            else {
                Vector<Long> mediaIdsForThisCollection = new Vector<Long>();
                mediaIdsForThisCollection.add(new Long(InsightCoreUtils.getMediaIdFromLunaMediaId(mediaId)));
                collectionMediaMap.put(collectionId, mediaIdsForThisCollection);
            }
        }
        return collectionMediaMap;
    }

    @SuppressWarnings("unchecked")
    private void getImageFiles(String collectionId, Vector<Long> mediaIds) {
        Vector<ImageInGroup> imageFiles = null;
        if (StringUtils.isNotEmpty(collectionId)) {
            MediaCollection mediaCollection = getMediaCollection(collectionId);
            if (mediaCollection != null) {
                InsightSmartClient isc = getInsightSmartClient(mediaCollection);
                TrinityCollectionInfo tci = constructCollectionInfo(mediaCollection);
                log.info("Going to fetch the image");
                // The client answers with one group per requested media, each carrying its image
                // file vector and image id.
                imageFiles = isc.getImageFiles(mediaIds, tci);
            }
            if (CollectionUtils.isNotEmpty(imageFiles)) {
                for (ImageInGroup mediaData : imageFiles) {
                    Vector<ImageFile> imageData = mediaData.imageFiles;
                    // Only the image cache is filled here; the media objects are built later, when
                    // getLunaMedia finds these vectors.
                    mediaImageCache.put(collectionId + "~" + mediaData.getImageID(), imageData);
                }
            }
        }
    }

    /**
     * Prefetches image files in batches, one client call per collection, for ids not already
     * cached; map iteration order decides the order of the calls.
     */
    public void getImageFiles(List<String> mediaIds) {
        List<String> mediaIdsNotInCache = getMediaIdsNotInCache(mediaIds);
        Map<String, Vector<Long>> mediaIdMappingByCollection = groupMediaIdsByCollection(mediaIdsNotInCache);
        // groupMediaIdsByCollection always returns a map, so this check always passes; an empty
        // input only skips the loop.
        if (mediaIdMappingByCollection != null) {
            Set<String> collectionIds = mediaIdMappingByCollection.keySet();
            for (String collId : collectionIds) {
                log.info("Trying to get the image data for the collection id = " + collId);
                getImageFiles(collId, mediaIdMappingByCollection.get(collId));
                log.info("Got  the image data for the collection id = " + collId);
            }
        }
    }

    /**
     * Unlike the document-based path, this build sets no institution id or display title.
     */
    private LunaMedia constrcutLunaMedia(MediaCollection mc, String mediaId) {
        LunaMedia media = null;
        if (mc != null && StringUtils.isNotEmpty(mediaId)) {
            // construct the Luna Media first
            if (mc instanceof SharedMediaCollection) {
                media = new SharedLunaMedia();
            }
            else {
                media = new LunaMedia();
            }
            media.setId(mediaId);
            media.setCollection(mc);
            media.setMediaId(InsightCoreUtils.getMediaIdFromLunaMediaId(mediaId));
            media.setObjectId(InsightCoreUtils.getObjectIdFromLunaMediaId(mediaId));
            // The unique collection id is stored as text.
            media.setUniqueCollectionId(String.valueOf(mc.getUniqueCollectionId()));
            // construct its image data
            Vector<ImageFile> mediaImageData = null;
            // Check the cache to see if we have it
            if (mediaImageCache.get(InsightCoreUtils.getCollectionIdFromLunaMediaId(mediaId) + "~" + media.getMediaId()) == null) {
                mediaImageData = getLunaMediaImageData(media);
                mediaImageCache.put(InsightCoreUtils.getCollectionIdFromLunaMediaId(mediaId) + "~" + media.getMediaId(), mediaImageData);
            }
            else {
                mediaImageData = (Vector) mediaImageCache.get(InsightCoreUtils.getCollectionIdFromLunaMediaId(mediaId) + "~" + media.getMediaId());
            }
            // populate the luna media image data
            populateMediaImageData(media, mediaImageData);
            // Caching under the full id lets the next getLunaMedia call skip the rebuild while
            // urlSize0 is set.
            mediaCache.put(mediaId, media);
        }
        return media;
    }

    @SuppressWarnings("unchecked")
    private Vector<ImageFile> getLunaMediaImageData(LunaMedia media) {
        if (media != null && media.getCollection() != null) {
            Date start = new Date();
            // call luna java toolkit to get the image
            // data
            InsightSmartClient isc = getInsightSmartClient(media.getCollection());
            TrinityCollectionInfo tci = constructCollectionInfo(media.getCollection());
            log.info("Going to fetch the image");
            Vector<ImageFile> imageFiles = isc.getImageFiles(media.getMediaId(), tci);
            log.info("Fetched media getImageFiles in " + (new Date().getTime() - start.getTime()) + "ms for media: " + media);
            return imageFiles;
        }
        return null;
    }

    /**
     * Copies URLs and the type from the first five positions onto the media, then derives the
     * source URL and maximum size from the list as a whole.
     */
    private void populateMediaImageData(LunaMedia media, Vector<ImageFile> imageFiles) {
        if (CollectionUtils.isNotEmpty(imageFiles)) {
            // With fewer than five files, get on the first missing position throws, which is
            // logged, so earlier sizes stay set; three files give urlSize0 to urlSize2, and the
            // source URL step below still runs.
            try {
                // populate the first group of images
                if (imageFiles.get(0) != null) {
                    // Each set position overwrites the type, so the media ends up with the type of
                    // the last non-null file among the first five.
                    media.setType(ImageFile.getMediaTypeToString(imageFiles.get(0).getMediaType()));
                    media.setUrlSize0(prepareStaticImageUrl(imageFiles.get(0).getUrl()));
                }
                if (imageFiles.get(1) != null) {
                    media.setType(ImageFile.getMediaTypeToString(imageFiles.get(1).getMediaType()));
                    media.setUrlSize1(prepareStaticImageUrl(imageFiles.get(1).getUrl()));
                }
                if (imageFiles.get(2) != null) {
                    media.setType(ImageFile.getMediaTypeToString(imageFiles.get(2).getMediaType()));
                    media.setUrlSize2(prepareStaticImageUrl(imageFiles.get(2).getUrl()));
                }
                if (imageFiles.get(3) != null) {
                    media.setType(ImageFile.getMediaTypeToString(imageFiles.get(3).getMediaType()));
                    media.setUrlSize3(prepareStaticImageUrl(imageFiles.get(3).getUrl()));
                }
                if (imageFiles.get(4) != null) {
                    media.setType(ImageFile.getMediaTypeToString(imageFiles.get(4).getMediaType()));
                    media.setUrlSize4(prepareStaticImageUrl(imageFiles.get(4).getUrl()));
                }
            }
            catch (Exception e) {
                log.info(e);
            }
            // now populate the source url
            if (!media.isImage()) {
                ImageFile nonImageFile = getNonImageFile(imageFiles);
                if (nonImageFile != null) {
                    media.setUrlSource(nonImageFile.getUrl());
                }
            }
            else {
                // For images, the last file with format 0, 1 or 13 sets the maximum level and
                // size; only formats 1 and 13 also set a source URL.
                ImageFile largestResolution = getLargestResolutionImageFile(imageFiles);
                if (largestResolution != null) {
                    media.setMaxLevel(largestResolution.getResolution());
                    if (largestResolution.getFormat() == 1 || largestResolution.getFormat() == 13) {
                        media.setUrlSource(getSourceUrl(largestResolution.getUrl()));
                    }
                    if (largestResolution.getImageSize() != null) {
                        media.setMaxHeight((int) largestResolution.getImageSize().getHeight());
                        media.setMaxWidth((int) largestResolution.getImageSize().getWidth());
                    }
                }
            }
        }
    }

    // the url is used as it is
    private String prepareStaticImageUrl(String url) {
        return url;
    }

    /**
     * Cuts the URL just after ".sid", so "a/b.sid?level=2" becomes "a/b.sid"; a URL without ".sid"
     * is kept whole and a null URL gives an empty string.
     */
    private String getSourceUrl(String url) {
        String toReturn = "";
        if (url != null) {
            if (url.contains(".sid")) {
                toReturn = url.substring(0, url.indexOf(".sid") + 4);
            }
            else {
                toReturn = prepareStaticImageUrl(url);
            }
        }
        return toReturn;
    }

    /**
     * Scans from the last file backwards and returns the first with resolution 2 or higher, or
     * null if none has it.
     */
    private ImageFile getNonImageFile(Vector<ImageFile> imageFiles) {
        ImageFile imf = null;
        if (CollectionUtils.isNotEmpty(imageFiles)) {
            // Starting at size minus one keeps i below the size, so only i >= 0 ends the loop.
            for (int i = imageFiles.size() - 1; i >= 0 && i < imageFiles.size();) {
                imf = imageFiles.get(i--);
                if (imf != null && imf.getResolution() >= 2) {
                    return imf;
                }
            }
        }
        return null;
    }

    /**
     * Scans from the last file backwards, so the highest position with format 0, 1 or 13 is the
     * one returned.
     */
    private ImageFile getLargestResolutionImageFile(Vector<ImageFile> imageFiles) {
        ImageFile imf = null;
        if (CollectionUtils.isNotEmpty(imageFiles)) {
            for (int i = imageFiles.size() - 1; i >= 0 && i < imageFiles.size();) {
                imf = imageFiles.get(i--);
                if (imf != null && (imf.getFormat() == 1 || imf.getFormat() == 13 || imf.getFormat() == 0)) {
                    return imf;
                }
            }
        }
        return null;
    }

    /**
     * Linear scan with a case-insensitive id match; the first matching collection wins, and an
     * empty id gives null without scanning.
     */
    private MediaCollection getMediaCollection(String mediaCollectionId) {
        if (StringUtils.isNotEmpty(mediaCollectionId)) {
            for (MediaCollection mc : allMediaCollections) {
                if (StringUtils.equalsIgnoreCase(mc.getId(), mediaCollectionId)) {
                    return mc;
                }
            }
        }
        return null;
    }

    /**
     * Throws DataRetrievalFailureException when no row exists; misses are not cached, so each
     * later call queries the database again.
     */
    public ExternalMedia getExternalMedia(String id) {
        ExternalMedia media = (ExternalMedia) externalObjectDataCache.get(id);
        if (media == null) {
            try {
                media = constructExternalObjectData(id);
                if (media != null) {
                    externalObjectDataCache.put(id, media);
                }
            }
            catch (SQLException e) {
                log.error(e);
                // Database errors surface as Spring's resource failure exception rather than
                // SQLException.
                throw new DataAccessResourceFailureException("Unexpected error, unable to retrieve Media!", e);
            }
        }
        if (media == null) {
            throw new DataRetrievalFailureException("Unable to locate image! [" + id + "]");
        }
        return media;
    }

    @Override
    public void saveExternalObjectData(ExternalMedia eod) throws DataAccessException {
        try {
            // The cache is updated only after the save succeeds, so a failed save leaves the
            // cached entry as it was.
            saveObject(eod);
            externalObjectDataCache.put(eod.getIdentity().toString(), eod);
        }
        catch (SQLException e) {
            log.error(e);
            throw new DataAccessResourceFailureException("Unable to save newly created ExternalObjectData", e);
        }
    }

    @SuppressWarnings("unchecked")
    private ExternalMedia constructExternalObjectData(String id) throws SQLException {
        return (ExternalMedia) constructObjectOnly(ExternalMedia.class, id);
    }

    @SuppressWarnings("unchecked")
    @Override
    public List<ExternalMedia> getExternalMediaByUser(String userId, String mediaSource) throws SQLException {
        // Only rows without an originating URL are returned; single quotes in the media source are
        // doubled before it goes into the literal, and the user id goes through convertInput.
        String query = "SELECT * FROM EXTERNALMEDIA WHERE OBJECTOWNERID= " + convertInput(userId) + " AND MEDIASOURCE='" + StringUtils.replace(mediaSource, "'", "''") + "' AND ORIGINATINGURL IS NULL";
        return (List<ExternalMedia>) constructObjects(ExternalMedia.class, query);
    }

    @SuppressWarnings("unchecked")
    @Override
    public List<ExternalMedia> getExternalMedias(String query) throws SQLException {
        // The caller's query runs as given, and each row is mapped to an ExternalMedia.
        return (List<ExternalMedia>) constructObjects(ExternalMedia.class, query);
    }

    @Override
    public void removeExternalMedia(List<ExternalMedia> mediaList) throws SQLException {
        // Rows are deleted before the cache entries are removed, so if the delete throws, the
        // cache keeps every entry.
        deleteObject(mediaList);
        for (ExternalMedia media : mediaList) {
            externalObjectDataCache.remove(media.getIdentity().toString());
        }
    }

    @Override
    public Vector<String> getExternalMediaExportUrls(String mediaId) throws DataAccessException {
        //Check the cache to see if the external media URLs are present
        Vector<String> toReturn = new Vector<String>();
        if (mediaExportUrlsCache.contains(mediaId)) {
            return (Vector) mediaExportUrlsCache.get(mediaId);
        }
        else if (!mediaExportUrlsCache.contains(mediaId)) {
            try {
                ExternalMedia em = constructExternalObjectData(mediaId);
                List<String> fullImageUrls = new ArrayList<String>();
                if (em.getMediaType().equalsIgnoreCase("IMAGE")) {
                    fullImageUrls.addAll(em.getFullImageUrls());
                    // Holds at most nine URLs; a longer list throws here, which the catch below
                    // turns into a logged error and an empty result.
                    String[] imageURLs = new String[9];
                    for (int i = 0; i < fullImageUrls.size(); i++) {
                        imageURLs[i] = fullImageUrls.get(i);
                    }
                    int level = 0;
                    int[] sidLevels = new int[9];
                    // Numbers the non-null positions from the highest down; with seven URLs at
                    // positions 0 to 6, position 6 gets level 0, position 5 level 1 and position 0
                    // level 6.
                    for (int sid = imageURLs.length - 1; sid >= 0; sid--) {
                        if (imageURLs[sid] != null) {
                            sidLevels[sid] = level;
                            level++;
                        }
                    }
                    if (em.getUrlSize0() != null) {
                        toReturn.add(em.getUrlSize0());
                    }
                    if (em.getUrlSize1() != null) {
                        toReturn.add(em.getUrlSize1());
                    }
                    if (em.getUrlSize2() != null) {
                        toReturn.add(em.getUrlSize2());
                    }
                    if (em.getUrlSize3() != null) {
                        toReturn.add(em.getUrlSize3());
                    }
                    if (em.getUrlSize4() != null) {
                        toReturn.add(em.getUrlSize4());
                    }
                    URL image;
                    // Positions 0 to 4 already come from the urlSize fields, so only later
                    // positions get generated URLs.
                    for (int i = 5; i < fullImageUrls.size(); i++) {
                        String imageURL = fullImageUrls.get(i);
                        if (imageURL != null) {
                            // The file extension picks the form: jpg or jpeg is used directly, jp2
                            // goes through Jp2URL, anything else through SidURL, each with the
                            // level computed above.
                            if (fullImageUrls.get(i).contains(".jpg") || fullImageUrls.get(i).contains(".jpeg")) {
                                image = InsightUtilities.getUrl(imageURL);
                            }
                            else if (fullImageUrls.get(i).contains(".jp2")) {
                                // Width and height come from the URL's own query parameters and
                                // default to 0 when absent.
                                int height = NumberUtils.toInt(UrlUtils.getParameter(fullImageUrls.get(i), "height"));
                                int width = NumberUtils.toInt(UrlUtils.getParameter(fullImageUrls.get(i), "width"));
                                image = InsightUtilities.getUrl(Jp2URL.generateJp2URL(imageURL, sidLevels[i], 0, 0, width, height));
                            }
                            else {
                                int height = NumberUtils.toInt(UrlUtils.getParameter(fullImageUrls.get(i), "height"));
                                int width = NumberUtils.toInt(UrlUtils.getParameter(fullImageUrls.get(i), "width"));
                                image = InsightUtilities.getUrl(SidURL.generateSidURL(imageURL, sidLevels[i], 0, 0, width, height));
                            }
                            toReturn.add(image.toString());
                        }
                    }
                }
                else {
                    toReturn.add(em.getLargestUrlAvailable());
                }
                mediaExportUrlsCache.put(mediaId, toReturn);
            }
            catch (Exception e) {
                log.error(e);
                e.printStackTrace();
            }
        }
        return toReturn;
    }

    @Override
    public Vector<String> getImageExportUrls(String mediaId) throws DataAccessException {
        Vector<String> toReturn = new Vector<String>();
        if (mediaExportUrlsCache.contains(mediaId)) {
            return (Vector) mediaExportUrlsCache.get(mediaId);
        }
        else if (!mediaExportUrlsCache.contains(mediaId)) {
            LunaMedia media = getLunaMedia(mediaId);
            // An unresolvable media gives an empty list that is not cached.
            if (media == null) {
                return toReturn;
            }
            Vector<ImageFile> mediaImageData = null;
            // Check the cache to see if we have it
            if (mediaImageCache.get(InsightCoreUtils.getCollectionIdFromLunaMediaId(mediaId) + "~" + media.getMediaId()) == null) {
                mediaImageData = getLunaMediaImageData(media);
                mediaImageCache.put(InsightCoreUtils.getCollectionIdFromLunaMediaId(mediaId) + "~" + media.getMediaId(), mediaImageData);
            }
            else {
                mediaImageData = (Vector) mediaImageCache.get(InsightCoreUtils.getCollectionIdFromLunaMediaId(mediaId) + "~" + media.getMediaId());
            }
            // The type compared here is whatever populateMediaImageData set from the image files.
            if (media.getMediaType().equalsIgnoreCase("IMAGE")) {
                String[] imageURLs = new String[9];
                Dimension[] imageSizes = new Dimension[9];
                // Copies URLs and sizes into nine-slot arrays; only the URLs feed the level
                // numbering below.
                for (int i = 0; i < mediaImageData.size(); i++) {
                    imageURLs[i] = mediaImageData.get(i).getUrl();
                    imageSizes[i] = mediaImageData.get(i).getImageSize();
                }
                int level = 0;
                int[] sidLevels = new int[9];
                // Levels count down from the highest non-null position, as in the external
                // variant: with six files, position 5 gets level 0 and position 0 level 5.
                for (int sid = imageURLs.length - 1; sid >= 0; sid--) {
                    if (imageURLs[sid] != null) {
                        sidLevels[sid] = level;
                        level++;
                    }
                }
                if (media.getUrlSize0() != null) {
                    toReturn.add(media.getUrlSize0());
                }
                if (media.getUrlSize1() != null) {
                    toReturn.add(media.getUrlSize1());
                }
                if (media.getUrlSize2() != null) {
                    toReturn.add(media.getUrlSize2());
                }
                if (media.getUrlSize3() != null) {
                    toReturn.add(media.getUrlSize3());
                }
                if (media.getUrlSize4() != null) {
                    toReturn.add(media.getUrlSize4());
                }
                URL image;
                // Here the stored format picks the form: format 0 is used directly, 13 goes
                // through Jp2URL, any other through SidURL, with the file's stored width and
                // height.
                for (int i = 5; i < mediaImageData.size(); i++) {
                    String imageURL = mediaImageData.get(i).getUrl();
                    if (imageURL != null) {
                        if (mediaImageData.get(i).getFormat() == 0) {
                            image = InsightUtilities.getUrl(imageURL);
                        }
                        else if (mediaImageData.get(i).getFormat() == 13) {
                            image = InsightUtilities.getUrl(Jp2URL.generateJp2URL(imageURL, sidLevels[i], 0, 0, (int) mediaImageData.get(i).getImageSize().getWidth(), (int) mediaImageData.get(i).getImageSize().getHeight()));
                        }
                        else {
                            image = InsightUtilities.getUrl(SidURL.generateSidURL(imageURL, sidLevels[i], 0, 0, (int) mediaImageData.get(i).getImageSize().getWidth(), (int) mediaImageData.get(i).getImageSize().getHeight()));
                        }
                        toReturn.add(image.toString());
                    }
                }
            }
            else {
                toReturn.add(media.getLargestUrlAvailable());
            }
            // Unlike the external variant, exceptions propagate and the list is cached on every
            // path that reaches this line.
            mediaExportUrlsCache.put(mediaId, toReturn);
        }
        return toReturn;
    }

}
