/*
 * Builds LunaMedia objects from media ids. It finds the owning collection in a configured list,
 * fetches the per-object XML through the base class, and turns the mediaInfo entries into
 * size-specific URLs, a source URL, a format and maximum dimensions. Built media are kept in an
 * LRU cache keyed by id, and that cache is bypassed only when a caller asks for an update.
 * External media records are read and written through the inherited JDBC helpers and held in a
 * second LRU cache.
 */
package com.selmevia.insight.core.dao.orion;

import com.talrabex.insight.server.ImageFile;
import com.selmevia.insight.core.dao.MediaDao;
import com.selmevia.insight.core.domain.ExternalMedia;
import com.selmevia.insight.core.domain.LunaMedia;
import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.insight.core.domain.SharedLunaMedia;
import com.selmevia.insight.core.domain.SharedMediaCollection;
import com.selmevia.insight.core.domain.cache.LRUCache;
import com.selmevia.insight.core.utils.InsightCoreUtils;
import com.selmevia.publisher.common.domain.PublisherMedia;

import java.awt.Dimension;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.DataAccessResourceFailureException;
import org.springframework.dao.DataRetrievalFailureException;

public class OrionMediaDao extends OrionBaseDao implements MediaDao {
    /**
     * Keyed by the full media id; an entry is stored even when no image files were found.
     */
    protected LRUCache mediaCache = new LRUCache();
    protected LRUCache externalObjectDataCache = new LRUCache();
    protected String mediaTitleColumnName;
    /**
     * Must be set before lookups, since getMediaCollection iterates it without a null check.
     */
    protected List<MediaCollection> allMediaCollections;
    /**
     * Holds the format of the entry with the largest resolutionSize seen by populateLunaMedia. It
     * is reset at the start of each call, and getLargestResolutionImageFile reads it.
     */
    protected String mediaFormat = "";


    public void setMediaCacheMaxSize(int mediaCacheMaxSize) {
        this.mediaCache.setMaximumSize(mediaCacheMaxSize);
    }

    public void setMediaTitleColumnName(String mediaTitleColumnName) {
        this.mediaTitleColumnName = mediaTitleColumnName;
    }

    public void setAllMediaCollections(List<MediaCollection> allMediaCollections) {
        this.allMediaCollections = allMediaCollections;
    }

    /**
     * Returns null regardless of its arguments.
     */
    @Override
    public LunaMedia getLunaMedia(PublisherMedia pm, boolean updateCache) {
        return null;
    }

    /**
     * A cache hit returns the stored object. Otherwise the collection id is parsed from the media
     * id and matched, and null is returned for an empty collection id or when no collection
     * matches.
     */
    public LunaMedia getLunaMedia(String id) throws DataAccessException {
        LunaMedia media = null;
        if (mediaCache.contains(id)) {
            media = (LunaMedia) mediaCache.get(id);
        } else {
            String mediaCollectionId = InsightCoreUtils.getCollectionIdFromLunaMediaId(id);
            if (StringUtils.isNotEmpty(mediaCollectionId)) {
                MediaCollection mc = getMediaCollection(mediaCollectionId);
                log.debug("creating mediaCollection" + mc);
                if (mc != null) {
                    media = constrcutLunaMedia(mc, id);
                }
            }
        }
        return media;
    }

    /**
     * Returns null for a null collection or an empty id. A SharedMediaCollection produces a
     * SharedLunaMedia, and the media, object and collection ids are all derived from the one media
     * id.
     */
    private LunaMedia constrcutLunaMedia(MediaCollection mc, String mediaId) {
        LunaMedia media= null;
        if (mc != null
                && StringUtils.isNotEmpty(mediaId)) {

            if (mc instanceof SharedMediaCollection) {
                media = new SharedLunaMedia();
            } else {
                media = new LunaMedia();
            }

            media.setId(mediaId);
            media.setCollection(mc);
            media.setMediaId(InsightCoreUtils.getMediaIdFromLunaMediaId(mediaId));
            media.setInstitutionId(mc.getInstitutionId());
            media.setObjectId(InsightCoreUtils.getObjectIdFromLunaMediaId(mediaId));
            media.setUniqueCollectionId(String.valueOf(mc.getUniqueCollectionId()));

            log.info( mediaId + ":" + media.toString());

            // populate rest of it
            populateLunaMedia(media);
            // add to Media Cache.
            mediaCache.put(mediaId, media);
        }
        return media;
    }

    /**
     * Synchronized because it resets and then writes the instance field mediaFormat, which
     * getLargestResolutionImageFile reads later in the same call; without the lock, two builds on
     * this DAO could mix their formats.
     */
    private synchronized void populateLunaMedia(LunaMedia media) {
        Vector<ImageFile> imageFiles = new Vector<ImageFile>();
        mediaFormat = "";

        if (media == null
                || media.getCollection() == null) {
            return;
        }

        final Date start = new Date();

        Document doc = getMediaDocument (media);
        if (doc != null) {
            // Each mediaInfo element becomes one ImageFile; an element with a missing or
            // non-numeric resolutionSize, width, height or mediaType throws inside the try and is
            // skipped with a log line.
            List<Node> nodes = doc.selectNodes("//descendant-or-self::mediaInfo");
            int msize = 0;
            for (Object obj: nodes) {
                Element node = (Element) obj;
                try {
                    int fmt = -1;
                    String url = node.elementText("url");
                    int size = Integer.valueOf(node.elementText("resolutionSize"));
                    int width = Integer.valueOf(node.elementText("width"));
                    int height = Integer.valueOf(node.elementText("height"));

                    int type = Integer.valueOf(node.elementText("mediaType"));
                    String format = node.elementText("mediaFormat");
                    // The comparison is strictly greater, so on a tie the first entry keeps the
                    // format: sizes 100 jpg, 400 jp2 and 400 sid leave mediaFormat as jp2.
                    if (size > msize) {
                        msize = size;
                        mediaFormat = format;
                    }

                    // A numeric format string is used as the code directly; otherwise fmt stays -1
                    // unless one of the three names below matches, and those names override the
                    // parsed value.
                    try {fmt = Integer.parseInt(format);
                    } catch (Exception e) {};
                    // map format names to ImageFile format codes
                    if (format.equalsIgnoreCase("jp2")) {
                        fmt = 13;
                    } else if (format.equalsIgnoreCase("sid")) {
                        fmt = 1;
                    } else if (format.equalsIgnoreCase("jpg")) {
                        fmt = 0;
                    }
                    log.debug("size:" + size + " w:" + width + " h:" + height + " tp:" + type + "format:" + format + "(" + fmt +") url :" + url);
                    imageFiles.add(new ImageFile(new Dimension(width, height), size, url, fmt, type));

                } catch (Exception e) {
                    log.info("problem loading image :",e);
                }
            }
            log.info ("Fetched media getImageFiles in " + (new Date().getTime() - start.getTime()) + "ms for media: " + media);
        } else {
            log.info("problem loading images from datafile: " + media.getMediaId());
        }

        if (CollectionUtils.isNotEmpty(imageFiles)) {
            try {
                for (ImageFile img : imageFiles) {
                    // maxLevel ends as the highest resolution seen, though the image branch below
                    // may overwrite it.
                    if (img.getResolution() > media.getMaxLevel()) {
                        media.setMaxLevel(img.getResolution());
                    }

                    // Resolutions 0 to 4 each fill their own URL; any other value only affects
                    // maxLevel.
                    switch (img.resolution) {
                    case 0:
                        media.setUrlSize0(prepareStaticImageUrl(img.getUrl()));
                        break;
                    case 1:
                        media.setUrlSize1(prepareStaticImageUrl(img.getUrl()));
                        break;
                    case 2:
                        media.setUrlSize2(prepareStaticImageUrl(img.getUrl()));
                        // the media type is taken from the resolution 2 file
                        log.debug("setting media Type to:" + ImageFile.getMediaTypeToString(img.getMediaType()));
                        media.setType(ImageFile.getMediaTypeToString(img.getMediaType()));
                        break;
                    case 3:
                        media.setUrlSize3(prepareStaticImageUrl(img.getUrl()));
                        break;
                    case 4:
                        media.setUrlSize4(prepareStaticImageUrl(img.getUrl()));
                        break;
                    }
                }
            } catch (Exception e) {
                // An exception here stops the remaining files, but the format and source steps
                // below still run.
                log.info(e);
            }

            // Uses the format of the entry with the largest resolutionSize, not that of any file
            // chosen below.
            media.setFormat(this.mediaFormat);
            log.debug("checking MediaFormat:" + media.getFormat() + " isImage? " + media.isImage());

            // Non-image media take their source from the last file at resolution 2 or above and
            // leave it unset if there is none. Image media take the file picked by
            // getLargestResolutionImageFile, whose resolution also replaces maxLevel.
            if (!media.isImage()) {
                ImageFile nonImageFile = getNonImageFile(imageFiles);
                if (nonImageFile != null) {
                    media.setUrlSource(nonImageFile.getUrl());
                }
            } else {
                ImageFile largestResolution = getLargestResolutionImageFile(imageFiles);
                log.debug(imageFiles.toString() + "(" + imageFiles.size() + ")");
                if (largestResolution != null) {
                    log.debug(largestResolution.toString());
                    media.setMaxLevel(largestResolution.getResolution());
                    // The source url is trimmed after .sid, and the maximum dimensions come from
                    // that file's width and height.
                    media.setUrlSource(getSourceUrl(largestResolution.getUrl()));
                    log.debug("setting source url:" + media.getUrlSource().toString() + ":" + largestResolution.getResolution());
                    if (largestResolution.getImageSize() != null) {
                        media.setMaxHeight((int) largestResolution.getImageSize().getHeight());
                        media.setMaxWidth((int) largestResolution.getImageSize().getWidth());
                    }
                }
            }
        }

        log.debug("Fetched media image urls and max width/height in " + (new Date().getTime() - start.getTime()) +
                          "ms for media: " + media);
    }

    // returns the url unchanged
    private String prepareStaticImageUrl(String url) {
        return url;
    }

    // cuts the url after ".sid" if present
    private String getSourceUrl(String url) {
        // Null gives an empty string; for a/b.sid?level=2 the result is a/b.sid, cut at the first
        // occurrence plus its four characters.
        String toReturn = "";
        if (url != null) {
            if (url.contains(".sid")) {
                toReturn = url.substring(0, url.indexOf(".sid") + 4);
            } else {
                toReturn = prepareStaticImageUrl(url);
            }
        }
        return toReturn;
    }

    // returns the last file with resolution 2 or higher.
    private ImageFile getNonImageFile(Vector<ImageFile> imageFiles) {
        ImageFile imf = null;
        if (CollectionUtils.isNotEmpty(imageFiles)) {
            int i = imageFiles.size() - 1;
            // Walks from the last element to the first; the upper-bound check always holds because
            // i only decreases.
            while (i >= 0 && i < imageFiles.size()) {
                imf = imageFiles.get(i--);
                if ( imf != null && imf.getResolution() >= 2) {
                    return imf;
                }
            }
        }
        return null;
    }

    /**
     * Scans from the end. If mediaFormat is jp2 or sid, the last file is returned immediately;
     * otherwise the first file met from the end whose format code is 1 or 13 is returned, or null
     * if there is none.
     */
    private ImageFile getLargestResolutionImageFile(Vector<ImageFile> imageFiles) {
        ImageFile imf = null;
        if (CollectionUtils.isNotEmpty(imageFiles)) {
            int i = imageFiles.size() - 1;
            while (i >= 0 && i < imageFiles.size()) {
                imf = imageFiles.get(i--);
                log.debug("["+imf.getResolution()+"] " + imf.getFormat() + " " + imf.getUrl());
                if ( imf != null
                             && (imf.getFormat() == 1
                                             || imf.getFormat() == 13)
                             || mediaFormat.equalsIgnoreCase("jp2")
                             || mediaFormat.equalsIgnoreCase("sid")
                )
                {
                    return imf;
                }
            }
        }
        return null;
    }

    /**
     * The comparison ignores case, and the first match in list order wins.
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
     * Never returns null. A cache miss is loaded through constructObjectOnly and cached only when
     * found, an SQLException becomes DataAccessResourceFailureException, and an absent record
     * becomes DataRetrievalFailureException.
     */
    public ExternalMedia getExternalMedia(String id) {
        ExternalMedia media = (ExternalMedia) externalObjectDataCache.get(id);

        if (media == null) {
            try {
                media = constructExternalObjectData(id);
                if (media != null) {
                    externalObjectDataCache.put(id, media);
                }
            } catch (SQLException e) {
                log.error(e);
                throw new DataAccessResourceFailureException("Unexpected error, unable to retrieve PublisherMedia!", e);
            }
        }

        if (media == null) {
            throw new DataRetrievalFailureException("Unable to locate image! " + "[" + id + "]");
        }

        return media;
    }

    /**
     * The cache is updated only after saveObject succeeds, so a failed save leaves any previous
     * cached value in place.
     */
    public void saveExternalObjectData(ExternalMedia eod) throws DataAccessException {
        try {
            saveObject(eod);

            /**
             * cache it.
             */
            externalObjectDataCache.put(eod.getIdentity(), eod);
        } catch (SQLException e) {
            log.error(e);
            throw new DataAccessResourceFailureException("Unable to save newly created ExternalObjectData", e);
        }
    }

    private ExternalMedia constructExternalObjectData(String id) throws SQLException {
        return (ExternalMedia) constructObjectOnly(ExternalMedia.class, id);
    }

    /**
     * Only logs; no files are fetched.
     */
    @Override
    public void getImageFiles(List<String> mediaIds) {
        log.info("called:getMediaFiles()");
    }

    /**
     * With updateCache true, the cached entry is dropped so the media is rebuilt from its XML and
     * cached again.
     */
    @Override
    public LunaMedia getLunaMedia(String id, boolean updateCache) throws DataAccessException {
        if (updateCache) {
            mediaCache.remove(id);
        }
        return this.getLunaMedia(id);
    }

	/**
	 * This and the following interface methods return null or do nothing without consulting any
	 * store.
	 */
	@Override
	public List<ExternalMedia> getExternalMedias(String query)
			throws SQLException {
		return null;
	}

	@Override
	public void removeExternalMedia(List<ExternalMedia> mediaList)
			throws SQLException {
	}

	@Override
	public List<ExternalMedia> getExternalMediaByUser(String userId,
			String mediaSource) throws SQLException {
		return null;
	}

	@Override
	public Vector<String> getImageExportUrls(String mediaId)
			throws DataAccessException {
		return null;
	}

	@Override
	public Vector<String> getExternalMediaExportUrls(String mediaId)
			throws DataAccessException {
		return null;
	}

	@Override
	public Vector<String> getImageExportUrls(PublisherMedia pm)
			throws DataAccessException {
		return null;
	}

}
