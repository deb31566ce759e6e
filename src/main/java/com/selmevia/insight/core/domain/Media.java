/*
 * Abstract base for a media record that holds nine size-indexed URLs, a title, a media type, an
 * index status and field values, and leaves field-value access and the collection to subclasses.
 * getUrl maps sizes 0 to 7 to their getters and sends any other size to the largest non-empty URL,
 * searched from size 8 down. The type is kept twice, as a string and as the MediaType enum.
 * setMediaType keeps the two in step and clears both when the string names no constant. The nested
 * enum converts between its constants and integer file-type codes, falling back to MISC or 5.
 */
package com.selmevia.insight.core.domain;

import com.selmevia.insight.core.domain.search.MediaResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public abstract class Media implements MediaResult
{

    /**
     * STATUS_INDEX_PENDING - Default status, waiting to be indexed.
     * STATUS_INDEX_RECORD_COLLECTION_MANAGER_FAILURE - Waiting for collection manager retry
     * STATUS_INDEX_RECORD_COLLECTED - Item has been collected
     * STATUS_INDEX_RECORD_ARCHIVED - Item has been archived
     * STATUS_INDEX_ERROR_DOCUMENT - Unrecoverable error.
     * STATUS_INDEXED - Item indexed.
     */
    public static final int STATUS_INDEX_PENDING = 1;
    public static final int STATUS_INDEX_RECORD_COLLECTION_MANAGER_FAILURE = 3;
    public static final int STATUS_INDEX_RECORD_COLLECTED = 5;
    public static final int STATUS_INDEX_RECORD_ARCHIVED = 6;

    public static final int STATUS_INDEX_ERROR_DOCUMENT = 9;
    public static final int STATUS_INDEXED = 10;


    protected String uniqueCollectionId;

    protected int mediaId;
    /**
     * URLs are indexed by size 0 to 8. getLargestUrlAvailable treats a higher number as larger,
     * and getFullImageUrls lists them in ascending order.
     */
    protected String urlSize0;
    protected String urlSize1;
    protected String urlSize2;
    protected String urlSize3;
    protected String urlSize4;
    protected String urlSize5;
    protected String urlSize6;
    protected String urlSize7;
    protected String urlSize8;

    protected String uri;
    protected String displayTitle;
    /**
     * String form of type; setMediaType sets both together, keeping the caller's casing here.
     */
    protected String mediaType;
    protected MediaType type;

    /**
     * Null means the list has not been built; see getFullImageUrls.
     */
    protected List<String> fullImageUrls;

    protected int recache = 0;

    // default the status to pending
    protected int status = STATUS_INDEX_PENDING;

    protected boolean indexInitiated = false;

    /**
     * The list's creation and null handling are left to subclasses through setFieldValues.
     */
    protected List<MediaFieldValue> fieldValues;

    /**
     * Source media group id, -1 when not set.
     */
    protected int sourceMediaGroupId = -1;

    private String mediaFormat;

    public String getUniqueCollectionId() {
        return uniqueCollectionId;
    }

    public void setUniqueCollectionId(String collectionId) {
        this.uniqueCollectionId = collectionId;
    }

    public String getDisplayTitle() {
        return displayTitle;
    }

    public void setDisplayTitle(String title) {
        displayTitle = title;
    }

    public int getMediaId() {
        return mediaId;
    }

    public int getSourceMediaGroupId() {
        return sourceMediaGroupId;
    }

    public void setMediaId(int mediaId) {
        this.mediaId = mediaId;
    }

    public void setSourceMediaGroupId(int mgid) {
        this.sourceMediaGroupId = mgid;
    }

    public String getUrlSize0() {
        return urlSize0;
    }

    public void setUrlSize0(String urlSize0) {
        this.urlSize0 = urlSize0;
    }

    public String getUrlSize1() {
        return urlSize1;
    }

    public void setUrlSize1(String urlSize1) {
        this.urlSize1 = urlSize1;
    }

    public String getUrlSize2() {
        return urlSize2;
    }

    public void setUrlSize2(String urlSize2) {
        this.urlSize2 = urlSize2;
    }


    public String getUrlSize3() {
        return urlSize3;
    }

    @Override
    public void setUrlSize3(String urlSize3) {
        this.urlSize3 = urlSize3;
    }

    public String getUrlSize4() {
        return urlSize4;
    }

    @Override
    public void setUrlSize4(String urlSize4) {
        this.urlSize4 = urlSize4;
    }

    public String getUrlSize5() {
        return urlSize5;
    }

    public void setUrlSize5(String urlSize5) {
        this.urlSize5 = urlSize5;
    }

    public String getUrlSize6() {
        return urlSize6;
    }

    public void setUrlSize6(String urlSize6) {
        this.urlSize6 = urlSize6;
    }

    public String getUrlSize7() {
        return urlSize7;
    }

    public void setUrlSize7(String urlSize7) {
        this.urlSize7 = urlSize7;
    }

    public String getUrlSize8() {
        return urlSize8;
    }

    public void setUrlSize8(String urlSize8) {
        this.urlSize8 = urlSize8;
    }

    @Override
    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }


    /**
     * Sizes 0 to 7 return that size's getter even when the value is empty. Size 8, larger values
     * and negative values go to getLargestUrlAvailable. For example, getUrl(8) with urlSize8 empty
     * and urlSize5 set returns urlSize5, while getUrl(3) with urlSize3 empty returns that empty
     * value.
     */
    public String getUrl(int size) {
        switch (size) {
            case 0:
                return getUrlSize0();
            case 1:
                return getUrlSize1();
            case 2:
                return getUrlSize2();
            case 3:
                return getUrlSize3();
            case 4:
                return getUrlSize4();
            case 5:
                return getUrlSize5();
            case 6:
                return getUrlSize6();
            case 7:
                return getUrlSize7();
            default:
                return getLargestUrlAvailable();
        }
    }

    /**
     * Walks from size 8 down to 0 through the getters, so subclass overrides apply. It returns the
     * first non-null, non-empty URL, or "" when all are empty.
     */
    public String getLargestUrlAvailable() {
        String largest = "";
        if (!StringUtils.isEmpty(getUrlSize8())) {
            largest = getUrlSize8();
        } else if (!StringUtils.isEmpty(getUrlSize7())) {
            largest = getUrlSize7();
        } else if (!StringUtils.isEmpty(getUrlSize6())) {
            largest = getUrlSize6();
        } else if (!StringUtils.isEmpty(getUrlSize5())) {
            largest = getUrlSize5();
        } else if (!StringUtils.isEmpty(getUrlSize4())) {
            largest = getUrlSize4();
        } else if (!StringUtils.isEmpty(getUrlSize3())) {
            largest = getUrlSize3();
        } else if (!StringUtils.isEmpty(getUrlSize2())) {
            largest = getUrlSize2();
        } else if (!StringUtils.isEmpty(getUrlSize1())) {
            largest = getUrlSize1();
        } else if (!StringUtils.isEmpty(getUrlSize0())) {
            largest = getUrlSize0();
        }
        return largest;
    }

    /**
     * Reads the field rather than getDisplayTitle, so a subclass that derives its title in that
     * getter is bypassed here.
     */
    public String getDisplayName() {
        return displayTitle;
    }

    public String getDescription() {
        return "";
    }


    public abstract List getFieldValues();

    public abstract void setFieldValues(List<MediaFieldValue> fieldValues);

    public abstract MediaCollection getCollection();

    /**
     * The field values flagged for the summary description.
     *
     * @return list of field values
     */
    public abstract List getSummaryFieldValues();

    public abstract List getPreviewFieldValues();

    public void setMediaType(String mediaType) {
        // reset so no old type setting remains
        type = null;
        this.mediaType = mediaType;
        // The string is upper-cased before lookup, so "image" yields IMAGE. A string that names no
        // constant, such as "photo", leaves both fields null.
        try {
            if (mediaType != null) {
                type = MediaType.valueOf(mediaType.toUpperCase());
            }
        } catch (IllegalArgumentException e) {
            type = null;
            this.mediaType = null;
        }
    }

    public void setType(String mediaType) {
        setMediaType(mediaType);
    }

    /**
     * Fills the string from the enum when only the enum is set. With neither set it stores and
     * returns "". A later getType call then passes "" to setMediaType, which fails the lookup and
     * resets mediaType to null.
     */
    public String getMediaType() {
        if (mediaType == null && type != null) {
            setMediaType(type.toString());
        } else if (mediaType == null) {
            mediaType = "";
        }
        return mediaType;
    }

    /**
     * Re-derives the enum from the string when only the string is set.
     */
    public MediaType getType() {
        if (type == null && mediaType != null) {
            setMediaType(mediaType);
        }
        return type;
    }

    /**
     * These checks read the type field directly, not getType, so they see only what setMediaType
     * stored.
     */
    public boolean isImage() {
        if (type == MediaType.IMAGE) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isVideo() {
        if (type == MediaType.VIDEO) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isAudio() {
        if (type == MediaType.AUDIO) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isMisc() {
        if (type == MediaType.MISC) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isBook() {
        if (type == MediaType.BOOK) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * Only MISC media are checked. The test looks at the lower-cased endings of urlSize2, then
     * urlSize1, then urlSize0, so "DOC.PDF" in urlSize1 counts.
     */
    public boolean isPdf() {
        if (this.isMisc()) {
            if (urlSize2 != null && urlSize2.toLowerCase().endsWith(".pdf")) {
                return true;
            } else if (urlSize1 != null && urlSize1.toLowerCase().endsWith(".pdf")) {
                return true;
            } else if (urlSize0 != null && urlSize0.toLowerCase().endsWith(".pdf")) {
                return true;
            }
        }
        return false;
    }

    public enum MediaType {

        IMAGE,
        VIDEO,
        AUDIO,
        MISC,
        BOOK;

        // maps between image file type values and media types
        private static Map<Integer, MediaType> mediaTypeMap = new HashMap<Integer, MediaType>();
        private static Map<String, Integer> imageFileMediaTypeMap = new HashMap<String, Integer>();

        static {
            // Codes 3 and 4 both map to VIDEO, so the reverse map gives only 3 for VIDEO. Codes
            // not listed, such as 6, become MISC in toMediaType.
            mediaTypeMap.put(1, IMAGE);
            mediaTypeMap.put(3, VIDEO);
            mediaTypeMap.put(4, VIDEO);
            mediaTypeMap.put(2, AUDIO);
            mediaTypeMap.put(5, MISC);
            mediaTypeMap.put(7, BOOK);
            imageFileMediaTypeMap.put(IMAGE.toString().toUpperCase(), 1);
            imageFileMediaTypeMap.put(VIDEO.toString().toUpperCase(), 3);
            imageFileMediaTypeMap.put(AUDIO.toString().toUpperCase(), 2);
            imageFileMediaTypeMap.put(MISC.toString().toUpperCase(), 5);
            imageFileMediaTypeMap.put(BOOK.toString().toUpperCase(), 7);
        }

        public static MediaType toMediaType(int imageFileTypeValue) {
            MediaType type = mediaTypeMap.get(imageFileTypeValue);
            if (type == null) {
                type = MISC;
            }
            return type;
        }

        /**
         * The lookup is case-insensitive; null or an unknown name gives 5, the MISC code. For
         * example, "video" gives 3.
         */
        public static int toImageFileMediaType(String mediaTypeString) {
            Integer type = null;
            if (mediaTypeString != null) {
                type = imageFileMediaTypeMap.get(mediaTypeString.toUpperCase());
            }
            if (type == null) {
                type = 5;
            }
            return type;
        }

    }

    /**
     * Creates the list on first use. From then on, getFullImageUrls no longer builds it from the
     * size URLs, so those are not added.
     */
    public void addFullImageUrl(String url) {
        if (fullImageUrls == null) {
            fullImageUrls = new ArrayList<String>();
        }
        fullImageUrls.add(url);
    }

    public void setFullImageUrls(List<String> fullImageUrls) {
        this.fullImageUrls = fullImageUrls;
    }

    /**
     * Builds the list only while it is null, in ascending size order and skipping empty URLs, then
     * caches it. Later changes to the size URLs are not reflected.
     */
    public List<String> getFullImageUrls() {
        if (fullImageUrls == null) {
            fullImageUrls = new ArrayList<String>();
            if (!StringUtils.isEmpty(getUrlSize0())) {
                fullImageUrls.add(getUrlSize0());
            }
            if (!StringUtils.isEmpty(getUrlSize1())) {
                fullImageUrls.add(getUrlSize1());
            }
            if (!StringUtils.isEmpty(getUrlSize2())) {
                fullImageUrls.add(getUrlSize2());
            }
            if (!StringUtils.isEmpty(getUrlSize3())) {
                fullImageUrls.add(getUrlSize3());
            }
            if (!StringUtils.isEmpty(getUrlSize4())) {
                fullImageUrls.add(getUrlSize4());
            }
            if (!StringUtils.isEmpty(getUrlSize5())) {
                fullImageUrls.add(getUrlSize5());
            }
            if (!StringUtils.isEmpty(getUrlSize6())) {
                fullImageUrls.add(getUrlSize6());
            }
            if (!StringUtils.isEmpty(getUrlSize7())) {
                fullImageUrls.add(getUrlSize7());
            }
            if (!StringUtils.isEmpty(getUrlSize8())) {
                fullImageUrls.add(getUrlSize8());
            }
        }
        return fullImageUrls;
    }

    public int getRecache() {
        return recache;
    }

    public void setRecache(int recache) {
        this.recache = recache;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public boolean getIndexInitiated() {
        return indexInitiated;
    }

    public void setIndexInitiated(boolean indexInitiated) {
        this.indexInitiated = indexInitiated;
    }

    /**
     * Stored separately from mediaType and not checked against it.
     */
    public void setFormat(String format) {
        this.mediaFormat = format;
    }

    public String getFormat() {
        return this.mediaFormat;
    }
}
