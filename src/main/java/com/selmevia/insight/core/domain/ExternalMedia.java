package com.selmevia.insight.core.domain;

import com.selmevia.insight.core.utils.InsightCoreUtils;
import com.selmevia.insight.core.utils.WebUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

public class ExternalMedia extends Media implements Serializable {

	// ID for internal LUNA images and books
    protected int mediaId;
    // larger image sizes
    protected String urlSize5;
    protected String urlSize6;
    protected String urlSize7;
    protected String urlSize8;
    // these are for external media
    protected String objectId;            // Flicker/Archive Photo/Book Id
    protected String objectOwnerId;       // Flicker/Archive Owner Id or User Id

    /**
     * Sizes 9 and 10 are filled only through their own setters, because truncateAndSetValues takes
     * arguments for sizes 0 to 8 only.
     */
    protected String urlSize9;
    protected String urlSize10;

    protected String urlSource;
    /**
     * Stored after any anchor tag around it is stripped, and then clipped to ORIGINATING_URL_LIMIT
     * characters. getFieldValues renders it as a link only for Archive and Luna sources.
     */
    protected String originatingUrl;
    /**
     * Holds HTML-escaped text when set through truncateAndSetValues, so getFieldValues does not
     * escape it again.
     */
    protected String copyright;

    protected int groupId;          // Flicker Group Id
    // Flicker Description, kept separately from the title
    protected String description;

    /**
     * truncateAndSetValues sets this to one of the MEDIA_SOURCE constants. With null or any value
     * other than Luna, getMaxWidth, getMaxHeight and getUrlSource return null.
     */
    protected String mediaSource;

    private static final long serialVersionUID = 2904257123012297644L;
    public final static String MEDIA_SOURCE_FLICKER = "Flicker";
    public final static String MEDIA_SOURCE_LUNA = "Luna";
    public final static String MEDIA_SOURCE_INTERNET_ARCHIVE = "Archive";

    /**
     * Maximum character counts applied by truncateAndSetValues. Truncation keeps the leading
     * characters, so a 100-character title keeps characters 0 to 79.
     */
    private final static int TITLE_LIMIT = 80;
    private final static int OBJECT_ID_LIMIT = 40;
    private final static int OBJECT_OWNER_ID_LIMIT = 40;
    private final static int URL_SIZE_LIMIT = 800;
    private final static int ORIGINATING_URL_LIMIT = 3200;
    private final static int COPYRIGHT_LIMIT = 400;
    private final static int DESCRIPTION_LIMIT = 800;

    public String getObjectId() {
        return objectId;
    }

    public String getObjectOwnerId() {
        return objectOwnerId;
    }

    @Override
    public String getUrlSize5() {
        return urlSize5;
    }

    @Override
    public String getUrlSize6() {
        return urlSize6;
    }

    @Override
    public String getUrlSize7() {
        return urlSize7;
    }

    @Override
    public String getUrlSize8() {
        return urlSize8;
    }

    public String getUrlSize9() {
        return urlSize9;
    }

    public String getUrlSize10() {
        return urlSize10;
    }

    public String getOriginatingUrl() {
        return originatingUrl;
    }

    public String getCopyright() {
        return copyright;
    }

    public int getGroupId() {
        return groupId;
    }

    @Override
    public String getDescription() {
        return description;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public void setObjectOwnerId(String objectOwnerId) {
        this.objectOwnerId = objectOwnerId;
    }

    @Override
    public void setUrlSize5(String urlSize5) {
        this.urlSize5 = urlSize5;
    }

    @Override
    public void setUrlSize6(String urlSize6) {
        this.urlSize6 = urlSize6;
    }

    @Override
    public void setUrlSize7(String urlSize7) {
        this.urlSize7 = urlSize7;
    }

    @Override
    public void setUrlSize8(String urlSize8) {
        this.urlSize8 = urlSize8;
    }

    public void setUrlSize9(String urlSize9) {
        this.urlSize9 = urlSize9;
    }

    public void setUrlSize10(String urlSize10) {
        this.urlSize10 = urlSize10;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    public void setCopyright(String copyright) {
        this.copyright = copyright;
    }

    public void setOriginatingUrl(String originatingUrl) {
        this.originatingUrl = originatingUrl;
    }

    @Override
    public int getMediaId() {
        return mediaId;
    }

    @Override
    public void setMediaId(int mediaId) {
        this.mediaId = mediaId;
    }

    @Override
    public Object getIdentity() {
        // objects of the default collection are identified by their object id
        if (StringUtils.isNotEmpty(objectId)) {
            if ("DEFAULT~0~0".equals(InsightCoreUtils.getCollectionIdFromLunaMediaId(objectId))) {
                return objectId;
            }
        }

        // Reached when objectId is empty or maps to any other collection. The int mediaId is boxed
        // to an Integer, so callers see a String identity in one case and an Integer identity in
        // the other.
        return getMediaId();
    }

    /**
     * Always the numeric mediaId, even when getIdentity would return the object id.
     */
    public Object getId() {
        return mediaId;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public List getFieldValues() {
        if (CollectionUtils.isEmpty(fieldValues)
            && (StringUtils.isNotEmpty(displayTitle) || StringUtils.isNotEmpty(copyright)
                || StringUtils.isNotEmpty(originatingUrl) || StringUtils.isNotEmpty(description))) {
            // Once filled, the list is returned as is on later calls. Edits to the text fields
            // show only after setFieldValues or truncateAndSetValues has emptied it again.
            fieldValues = new ArrayList();

            if (StringUtils.isNotEmpty(displayTitle)) {
                MediaField titleField = new MediaField();
                titleField.setDisplayName("Title");
                titleField.setSummaryDescriptionField(true);
                titleField.setPreviewFieldSort(0);
                MediaFieldValue titleMF = new MediaFieldValue(titleField, displayTitle);
                fieldValues.add(titleMF);
            }

            if (StringUtils.isNotEmpty(description)) {
                MediaField descriptionField = new MediaField();
                descriptionField.setDisplayName("Description");
                descriptionField.setSummaryDescriptionField(true);
                descriptionField.setDisplayTitleField(true);
                descriptionField.setPreviewFieldSort(2);
                MediaFieldValue descriptionMF = new MediaFieldValue(descriptionField, description);
                fieldValues.add(descriptionMF);
            }

            if (StringUtils.isNotEmpty(originatingUrl)) {
                MediaField orginatingUrlField = new MediaField();
                orginatingUrlField.setDisplayName("Originating Url");
                orginatingUrlField.setSummaryDescriptionField(true);
                orginatingUrlField.setPreviewFieldSort(3);

                MediaFieldValue orginatingUrlMF = null;
                // Archive and Luna urls are HTML-escaped before output, either inside a link or as
                // plain text. Urls from any other source, Flicker included, go into the value
                // unchanged.
                if (MEDIA_SOURCE_INTERNET_ARCHIVE.equals(mediaSource) || MEDIA_SOURCE_LUNA.equals(mediaSource)) {
                    if (isLinkableUrl(originatingUrl)) {
                        orginatingUrlMF =
                            new MediaFieldValue(orginatingUrlField, "<a target='_blank' href='"
                                                                    + escapeHtmlAttribute(originatingUrl)
                                                                    + "' >Open this Book</a><br>");
                    } else {
                        orginatingUrlMF =
                            new MediaFieldValue(orginatingUrlField, StringEscapeUtils.escapeHtml(originatingUrl));
                    }
                } else {
                    orginatingUrlMF = new MediaFieldValue(orginatingUrlField, originatingUrl);
                }

                fieldValues.add(orginatingUrlMF);
            }

            if (StringUtils.isNotEmpty(copyright)) {
                MediaField copyrightField = new MediaField();
                copyrightField.setDisplayName("Copyright");
                copyrightField.setSummaryDescriptionField(true);
                copyrightField.setPreviewFieldSort(4);
                MediaFieldValue copyrightMF = new MediaFieldValue(copyrightField, copyright);
                fieldValues.add(copyrightMF);
            }
        }
        return fieldValues;
    }

    /**
     * The href built in getFieldValues is delimited by single quotes. After HTML escaping,
     * apostrophes are therefore replaced with &#39; so the value stays inside the attribute.
     */
    private static String escapeHtmlAttribute(String value) {
        return StringUtils.replace(StringEscapeUtils.escapeHtml(value), "'", "&#39;");
    }

    /**
     * Accepts relative urls and http or https urls. Example: 'books/a:b' has a '/' before its
     * first colon, so that colon is not a scheme separator and the url counts as relative.
     * 'MAILTO:x' lowercases to the scheme 'mailto' and is rejected.
     */
    private static boolean isLinkableUrl(String url) {
        String trimmed = url.trim().toLowerCase();
        int colon = trimmed.indexOf(':');
        if (colon < 0) {
            return true;
        }
        String beforeColon = trimmed.substring(0, colon);
        if (beforeColon.indexOf('/') >= 0 || beforeColon.indexOf('?') >= 0 || beforeColon.indexOf('#') >= 0) {
            return true;
        }
        return "http".equals(beforeColon) || "https".equals(beforeColon);
    }

    /**
     * Summary and preview views both share the full field list. Every field that getFieldValues
     * builds is flagged as a summary field.
     */
    @Override
    public List getSummaryFieldValues() {
        return getFieldValues();
    }

    @Override
    public List getPreviewFieldValues() {
        return getFieldValues();
    }

    /**
     * External media are not attached to a MediaCollection here, so this returns null.
     */
    @Override
    public MediaCollection getCollection() {
        return null;
    }

    /**
     * A null argument is replaced by an empty list. getFieldValues treats an empty list as the
     * signal to rebuild from the text fields.
     */
    @Override
    public void setFieldValues(List<MediaFieldValue> fieldValues) {
        if (fieldValues == null) {
            fieldValues = new ArrayList<MediaFieldValue>();
        }

        this.fieldValues = fieldValues;
    }

    /**
     * Picks the highest non-empty size from 10 down to 5, reading through the getters. If none of
     * those sizes is set, it defers to getLargestUrlAvailable.
     */
    private String getLargestUrl() {
        String largest = "";
        if (!StringUtils.isEmpty(getUrlSize10())) {
            largest = getUrlSize10();
        } else if (!StringUtils.isEmpty(getUrlSize9())) {
            largest = getUrlSize9();
        } else if (!StringUtils.isEmpty(getUrlSize8())) {
            largest = getUrlSize8();
        } else if (!StringUtils.isEmpty(getUrlSize7())) {
            largest = getUrlSize7();
        } else if (!StringUtils.isEmpty(getUrlSize6())) {
            largest = getUrlSize6();
        } else if (!StringUtils.isEmpty(getUrlSize5())) {
            largest = getUrlSize5();
        } else {
            largest = getLargestUrlAvailable();
        }
        return largest;
    }

    /**
     * Built once and kept in fullImageUrls: sizes 0 to 10 in ascending order, skipping empty ones.
     * Sizes 0 to 2 are read through getters, so synthesized icon paths are included. Url changes
     * made after the first call do not appear in the cached list.
     */
    @Override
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

            if (!StringUtils.isEmpty(getUrlSize9())) {
                fullImageUrls.add(getUrlSize9());
            }

            if (!StringUtils.isEmpty(getUrlSize10())) {
                fullImageUrls.add(getUrlSize10());
            }

        }

        return fullImageUrls;
    }

    /**
     * Flicker loader. It passes null for sizes 5 to 8 and for id; null sizes are skipped, so those
     * sizes keep their current values. The media is tagged MEDIA_SOURCE_FLICKER.
     */
    public void truncateAndSetValues(String title, String objectId, String objectOwnerId, String urlSize0,
                                     String urlSize1, String urlSize2, String urlSize3, String urlSize4,
                                     String originatingUrl, String copyright, int groupId, String type,
                                     String description) {
        this.truncateAndSetValues(title, objectId, objectOwnerId, urlSize0, urlSize1, urlSize2, urlSize3, urlSize4,
                                  null, null, null, null, originatingUrl, copyright, groupId, type, description,
                                  MEDIA_SOURCE_FLICKER, null);
    }

    public void truncateAndSetValues(String title, String objectId, String objectOwnerId, String urlSize0,
                                     String urlSize1, String urlSize2, String urlSize3, String urlSize4,
                                     String urlSize5, String urlSize6, String urlSize7, String urlsSize8,
                                     String originatingUrl, String copyright, int groupId, String type,
                                     String description, String externalMediaSource, String id) {
        // validate length, truncate if too long
        if (title.length() > TITLE_LIMIT) {
            title = title.substring(0, TITLE_LIMIT);
        }

        if (objectId.length() > OBJECT_ID_LIMIT) {
            objectId = objectId.substring(0, OBJECT_ID_LIMIT);
        }

        if (objectOwnerId.length() > OBJECT_OWNER_ID_LIMIT) {
            objectOwnerId = objectOwnerId.substring(0, OBJECT_OWNER_ID_LIMIT);
        }

        if (copyright.length() > COPYRIGHT_LIMIT) {
            copyright = copyright.substring(0, COPYRIGHT_LIMIT);
        }

        if (description.length() > DESCRIPTION_LIMIT) {
            description = description.substring(0, DESCRIPTION_LIMIT);
        }

        // get url address from anchor tag, i.e. html anchor tag convert to url.
        originatingUrl = WebUtils.getUrlAddressFromAnchorTag(originatingUrl);

        this.setDisplayTitle(StringEscapeUtils.escapeHtml(title));
        this.setObjectId(objectId);
        this.setObjectOwnerId(objectOwnerId);

        // Each size is stored only when non-blank, and is then clipped to URL_SIZE_LIMIT
        // characters. A blank argument leaves the current value of that size in place.
        if (StringUtils.isNotBlank(urlSize0)) {
            if (urlSize0.length() > URL_SIZE_LIMIT) {
                urlSize0 = urlSize0.substring(0, URL_SIZE_LIMIT);
            }
            this.setUrlSize0(urlSize0);
        }

        if (StringUtils.isNotBlank(urlSize1)) {
            if (urlSize1.length() > URL_SIZE_LIMIT) {
                urlSize1 = urlSize1.substring(0, URL_SIZE_LIMIT);
            }
            this.setUrlSize1(urlSize1);
        }

        if (StringUtils.isNotBlank(urlSize2)) {
            if (urlSize2.length() > URL_SIZE_LIMIT) {
                urlSize2 = urlSize2.substring(0, URL_SIZE_LIMIT);
            }
            this.setUrlSize2(urlSize2);
        }

        if (StringUtils.isNotBlank(urlSize3)) {
            if (urlSize3.length() > URL_SIZE_LIMIT) {
                urlSize3 = urlSize3.substring(0, URL_SIZE_LIMIT);
            }
            this.setUrlSize3(urlSize3);
        }

        if (StringUtils.isNotBlank(urlSize4)) {
            if (urlSize4.length() > URL_SIZE_LIMIT) {
                urlSize4 = urlSize4.substring(0, URL_SIZE_LIMIT);
            }
            this.setUrlSize4(urlSize4);
        }

        if (StringUtils.isNotBlank(urlSize5)) {
            if (urlSize5.length() > URL_SIZE_LIMIT) {
                urlSize5 = urlSize5.substring(0, URL_SIZE_LIMIT);
            }
            this.setUrlSize5(urlSize5);
        }

        if (StringUtils.isNotBlank(urlSize6)) {
            if (urlSize6.length() > URL_SIZE_LIMIT) {
                urlSize6 = urlSize6.substring(0, URL_SIZE_LIMIT);
            }
            this.setUrlSize6(urlSize6);
        }

        if (StringUtils.isNotBlank(urlSize7)) {
            if (urlSize7.length() > URL_SIZE_LIMIT) {
                urlSize7 = urlSize7.substring(0, URL_SIZE_LIMIT);
            }
            this.setUrlSize7(urlSize7);
        }

        if (StringUtils.isNotBlank(urlsSize8)) {
            if (urlsSize8.length() > URL_SIZE_LIMIT) {
                urlsSize8 = urlsSize8.substring(0, URL_SIZE_LIMIT);
            }
            this.setUrlSize8(urlsSize8);
        }

        // Clipping runs after the anchor extraction, so the limit applies to the bare url rather
        // than the whole tag.
        if (StringUtils.isNotBlank(originatingUrl)) {
            if (originatingUrl.length() > ORIGINATING_URL_LIMIT) {
                originatingUrl = originatingUrl.substring(0, ORIGINATING_URL_LIMIT);
            }
            this.setOriginatingUrl(originatingUrl);
        }

        this.setCopyright(StringEscapeUtils.escapeHtml(copyright));
        this.setGroupId(groupId);
        this.setMediaType(type);
        this.setDescription(StringEscapeUtils.escapeHtml(description));
        this.setMediaSource(externalMediaSource);
        // Emptying the list makes the next getFieldValues call rebuild it from the values just
        // stored.
        this.setFieldValues(new ArrayList());
    }

    public String getMediaSource() {
        return mediaSource;
    }

    public void setMediaSource(String mediaSource) {
        this.mediaSource = mediaSource;
    }

    /*
     * urlSource is only set for Luna media: for images above level 4 it is the largest url, for other media the
     * size 3 (or size 2) url. For all other media sources it is null.
     */

    public int getMaxLevel() {
        // Returns the index of the highest non-empty size from 10 down to 1, or 0 when none is
        // set; size 0 is never checked. Example: with only sizes 1 to 4 set, the result is 4.
        int largest = 0;
        if (!StringUtils.isEmpty(getUrlSize10())) {
            largest = 10;
        } else if (!StringUtils.isEmpty(getUrlSize9())) {
            largest = 9;
        } else if (!StringUtils.isEmpty(getUrlSize8())) {
            largest = 8;
        } else if (!StringUtils.isEmpty(getUrlSize7())) {
            largest = 7;
        } else if (!StringUtils.isEmpty(getUrlSize6())) {
            largest = 6;
        } else if (!StringUtils.isEmpty(getUrlSize5())) {
            largest = 5;
        } else if (!StringUtils.isEmpty(getUrlSize4())) {
            largest = 4;
        } else if (!StringUtils.isEmpty(getUrlSize3())) {
            largest = 3;
        } else if (!StringUtils.isEmpty(getUrlSize2())) {
            largest = 2;
        } else if (!StringUtils.isEmpty(getUrlSize1())) {
            largest = 1;
        }
        return largest;
    }

    /**
     * Luna only. Finds the last '&width=' parameter of the largest url and reads up to the next
     * '&' or the end of the url; the 7 skips the parameter name. Example:
     * '...&width=1024&height=768' gives '1024'. Other sources, or a url without the parameter,
     * give null.
     */
    public String getMaxWidth() {
        String url = getLargestUrl();
        String width = null;

        if (mediaSource != null && mediaSource.equals(MEDIA_SOURCE_LUNA)) {
            int indexOfWidth = url.lastIndexOf("&width=");
            int indexOfEndOfWidth = url.indexOf("&", indexOfWidth + 1);
            if (indexOfEndOfWidth == -1)
                indexOfEndOfWidth = url.length();
            if (indexOfWidth >= 0) {
                width = url.substring(indexOfWidth + 7, indexOfEndOfWidth);
            }
        }
        return width;
    }

    /**
     * Uses the same parsing as getMaxWidth, but for '&height='. The 8 is the length of that
     * parameter name, so '...&width=1024&height=768' gives '768'.
     */
    public String getMaxHeight() {
        String url = getLargestUrl();
        String height = null;

        if (mediaSource != null && mediaSource.equals(MEDIA_SOURCE_LUNA)) {
            int indexOfHeight = url.lastIndexOf("&height=");
            int indexOfEndOfHeight = url.indexOf("&", indexOfHeight + 1);
            if (indexOfEndOfHeight == -1)
                indexOfEndOfHeight = url.length();
            if (indexOfHeight >= 0) {
                height = url.substring(indexOfHeight + 8, indexOfEndOfHeight);
            }
        }
        return height;
    }

    /**
     * Computed on each call from mediaSource and the size urls. A getMaxLevel result above 4 means
     * one of sizes 5 to 10 is non-empty, so getLargestUrl returns one of those rather than its
     * fallback.
     */
    public String getUrlSource() {
        String urlSource = null;
        if (mediaSource != null && mediaSource.equals(MEDIA_SOURCE_LUNA)) {
            if (!isImage()) {
                urlSource = getUrlSize3();
                if (urlSource == null)
                    urlSource = getUrlSize2();
            } else {
                if (getMaxLevel() > 4) {
                    urlSource = getLargestUrl();
                }
            }
        }
        return urlSource;
    }

    /**
     * When no size 0 url is stored, builds an icon path from the extension of size 3, or of size 2
     * if size 3 is empty, and returns it without storing it. Example: a size 3 url ending in
     * 'scan.pdf' gives '/luna/images/luna-media-icons/pdf-thumbnail.gif'. A url containing no '.'
     * uses the whole url as the extension.
     */
    @Override
    public String getUrlSize0() {
        String url = urlSize0;
        if (StringUtils.isEmpty(url)) {
            String srcUrl = urlSize3;
            if (StringUtils.isEmpty(srcUrl)) {
                srcUrl = urlSize2;
            }

            if (StringUtils.isNotEmpty(srcUrl)) {
                String ext = srcUrl.substring(srcUrl.lastIndexOf(".") + 1);
                url = "/luna/images/luna-media-icons/" + ext + "-thumbnail.gif";
            }
        }
        return url;
    }
    
	/**
	 * Stores the icon path that getUrlSize0 would compute, but takes it only from size 3, with no
	 * fallback to size 2. An existing size 0 url is kept.
	 */
	public void setUrlSize0() {
		if(StringUtils.isEmpty(urlSize0)) {
            String srcUrl = urlSize3;

            if (StringUtils.isNotEmpty(srcUrl)) {
                String ext = srcUrl.substring(srcUrl.lastIndexOf(".") + 1);
                urlSize0 = "/luna/images/luna-media-icons/" + ext + "-thumbnail.gif";
            }
        }
	}

    /**
     * Uses the same icon fallback as getUrlSize0, applied to size 1 and computed without storing.
     */
    @Override
    public String getUrlSize1() {
        String url = urlSize1;
        if (StringUtils.isEmpty(url)) {
            String srcUrl = urlSize3;
            if (StringUtils.isEmpty(srcUrl)) {
                srcUrl = urlSize2;
            }

            if (StringUtils.isNotEmpty(srcUrl)) {
                String ext = srcUrl.substring(srcUrl.lastIndexOf(".") + 1);
                url = "/luna/images/luna-media-icons/" + ext + "-thumbnail.gif";
            }
        }
        return url;
    }
    
	/**
	 * Stores the size 1 icon path taken from size 3 only, and keeps any existing value.
	 */
	public void setUrlSize1() {
		if(StringUtils.isEmpty(urlSize1)) {
            String srcUrl = urlSize3;

            if (StringUtils.isNotEmpty(srcUrl)) {
                String ext = srcUrl.substring(srcUrl.lastIndexOf(".") + 1);
                urlSize1 = "/luna/images/luna-media-icons/" + ext + "-thumbnail.gif";
            }
        }
	}

    /**
     * Only non-images get an icon fallback, and only from size 3. For an image with no size 2 url,
     * the stored null or empty value is returned.
     */
    @Override
    public String getUrlSize2() {
        String url = urlSize2;
        if (StringUtils.isEmpty(url)) {
            if (!isImage()) {
                String srcUrl = urlSize3;

                if (StringUtils.isNotEmpty(srcUrl)) {
                    String ext = srcUrl.substring(srcUrl.lastIndexOf(".") + 1);
                    url = "/luna/images/luna-media-icons/" + ext + "-thumbnail.gif";
                }
            }
        }

        return url;

    }

	/**
	 * For non-images whose size 2 is empty, stores the icon path taken from size 3.
	 */
	public void setUrlSize2() {
		if(StringUtils.isEmpty(urlSize2) && !isImage()) {
            String srcUrl = urlSize3;

            if (StringUtils.isNotEmpty(srcUrl)) {
                String ext = srcUrl.substring(srcUrl.lastIndexOf(".") + 1);
                urlSize2 = "/luna/images/luna-media-icons/" + ext + "-thumbnail.gif";
            }
        }
	}

	@Override
	public void removeFieldValues() {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public void trimAttributes() {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public void setIiifManifestUrl(String url) {
	}

	/**
	 * Example: level 5 sets sizes 5, 6 and 7 to the same url. A level above 7 or below 0 matches
	 * no case and changes nothing, and sizes 8 to 10 are never set here.
	 */
	public void setUrl(int level, String url) {
		// falls through: sets the given level and every larger one up to 7
		switch (level) {
		case 0:
			setUrlSize0(url);
		case 1:
			setUrlSize1(url);
		case 2:
			setUrlSize2(url);
		case 3:
			setUrlSize3(url);
		case 4:
			setUrlSize4(url);
		case 5:
			setUrlSize5(url);
		case 6:
			setUrlSize6(url);
		case 7:
			setUrlSize7(url);
		}
	}

	public void setUrlSource(String urlSource) {
		this.urlSource = urlSource;
	}

	@Override
	public String getUri() {
		return null;
	}
}
