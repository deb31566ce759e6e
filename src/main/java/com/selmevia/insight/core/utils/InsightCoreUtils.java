package com.selmevia.insight.core.utils;

import com.selmevia.insight.core.MessageManager.MessageKeys;
import com.selmevia.insight.core.domain.LunaMedia;
import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.insight.core.domain.MediaField;
import com.selmevia.insight.core.domain.MediaGroup;
import com.selmevia.insight.core.domain.Presentation;
import com.selmevia.insight.core.domain.SlideImageState;
import com.selmevia.insight.core.domain.search.MediaSearchCriteria;
import com.selmevia.insight.core.search.facet.Facet;

import java.awt.Dimension;
import java.net.URLEncoder;
import java.util.List;
import java.util.regex.Matcher;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.springframework.context.MessageSource;

public class InsightCoreUtils {
	public static final String LUNA_ID_DELIMETER = "~";

	private static char[] BAD_DETAIL_URL_CHARS = { '(', ')', '/', '\\', ';', ':', '[', ']', '.', '\'', '"', '?', '#' };
	private static boolean INCLUDE_DETAIL_URL_TITLE = true;
	private static int DETAIL_URL_TITLE_MAX_LENGTH = 35;

	public static String constructGroupUrl(String domain, String appContext, MediaGroup group, int mgid, MessageSource messageSource) {
		String page = messageSource.getMessage(MessageKeys.VIEW_GROUP_URL.getValue(), null, null);

		if (group != null) {
			// A group id takes precedence over mgid. Neither gives null.
			return domain + appContext + page + "/" + group.getId();
		} else if (mgid > 0) {
			return domain + appContext + page + "/" + String.valueOf(mgid);
		}

		return null;
	}

	public static String constructHomePageUrl(String domain, String appContext, MessageSource messageSource) {
		return domain + appContext
				+ messageSource.getMessage(MessageKeys.VIEW_HOME_URL.getValue(), null, null);
	}

	/**
	 * Construct Url from Media Collection Abbreviation
	 * 
	 * @param domain
	 * @param appContext
	 * @param value
	 * @param messageSource
	 * @return a String representing Url
	 */
	public static String constructMediaCollectionHomePageUrl(String domain, String appContext, Object value,
			MessageSource messageSource) {
		StringBuilder sb = new StringBuilder();
		sb.append(domain);
		sb.append(appContext);
		sb.append(messageSource.getMessage(MessageKeys.MEDIA_COLLECTION_HOMEPAGE_URL.getValue(), null, null));
		// A value that is not a MediaCollection yields only the homepage prefix.
		if (value instanceof MediaCollection) {

			sb.append(((MediaCollection) value).getAbbreviatedName());
		}
		return sb.toString();
	}

	/**
	 * 
	 * @param domain
	 * @param appContext
	 * @param value
	 * @param messageSource
	 * @return a String representing Url
	 */
	public static String constructCategoryHomePageUrl(String domain, String appContext, String value,
			MessageSource messageSource) {
		StringBuilder sb = new StringBuilder();
		sb.append(domain);
		sb.append(appContext);
		sb.append(messageSource.getMessage(MessageKeys.MEDIA_COLLECTION_HOMEPAGE_URL.getValue(), null, null));
		sb.append(value);
		return sb.toString();
	}

	public static String constructMediaCollectionUrl(String domain, String appContext, Object value,
			MessageSource messageSource) {
		// value must be a MediaCollection, or the cast throws. The numeric id is used when the
		// abbreviation is empty.
		MediaCollection mc = (MediaCollection) value;

		String mcid = mc.getAbbreviatedName();

		if (StringUtils.isEmpty(mcid)) {
			mcid = String.valueOf(mc.getId());
		}

		return domain
				+ appContext
				+ messageSource.getMessage(MessageKeys.VIEW_MEDIA_COLLECTION_URL.getValue(), null, null)
				+ "/" + mcid;
	}

	public static String constructDetailUrl(String domain, String appContext, MessageSource messageSource,
			String mediaId, String title, String fullTextSearch) {
		return constructDetailUrl(domain, appContext,
				messageSource.getMessage(MessageKeys.VIEW_DETAIL_URL.getValue(), null, null), mediaId, title, null, fullTextSearch);
	}

	public static String constructDetailUrl(String domain, String appContext, MessageSource messageSource,
			String mediaId, String title, String sort, String fullTextSearch) {
		return constructDetailUrl(domain, appContext,
				messageSource.getMessage(MessageKeys.VIEW_DETAIL_URL.getValue(), null, null), mediaId, title, sort, fullTextSearch);
	}

	public static String constructDetailUrl(String domain, String appContext, String view, String id, String title, String fullTextSearch) {
		return constructDetailUrl(domain, appContext, view, id, title, null, fullTextSearch);
	}

	public static String constructDetailUrl(String domain, String appContext, String view, String id, String title, String sort, String fullTextSearch) {
		// shorten the title and turn it into a dash separated url part
		if (INCLUDE_DETAIL_URL_TITLE && title != null && title.length() > 0) {
			// The title is cut to at most 35 characters before cleaning. For example "Portrait of
			// a Lady (1650)" becomes ":Portrait-of-a-Lady--1650-", since each bad character turns
			// into a space and each space into a dash.
			int maxToUse = (DETAIL_URL_TITLE_MAX_LENGTH) > title.length() ? title.length() : DETAIL_URL_TITLE_MAX_LENGTH;
			title = StringUtils.substring(title, 0, maxToUse);

			for (char temp : BAD_DETAIL_URL_CHARS) {
				title = StringUtils.replaceChars(title, temp, ' ');
			}
			// The colon separates the id from the title segment. A null or empty title adds
			// nothing.
			title = ":" + StringUtils.replaceChars(title, ' ', '-');
		} else {
			title = "";
		}

		// encode sort string
		String encodedSort = "";
		// Any exception from sanitizing or encoding leaves the sort part empty. Otherwise, for
		// example, "title asc" becomes "?sort=title+asc".
		try {
            sort = UrlUtils.sanitize(sort);

			encodedSort = (sort != null && sort.length() > 0) ? "?sort=" + URLEncoder.encode(sort, "UTF-8") : "";
		} catch (Exception e) {}
		// encode full text search
		if ("checked".equals(fullTextSearch)) {
			// The full-text flag opens the query string only when no sort parameter already did.
			if (encodedSort.length() == 0) {
				fullTextSearch = "?fullTextSearch=fullTextSearch";
			} else {
				fullTextSearch = "&fullTextSearch=fullTextSearch";
			}
		} else {
			fullTextSearch = "";
		}

		return domain + appContext + view + "/" + id + title + encodedSort + fullTextSearch;
	}

	public static String constructBrowseByCategoryUrl(String domain, String appContext, MessageSource messageSource) {
		return domain + appContext
				+ messageSource.getMessage(MessageKeys.BROWSE_BY_CATEGORY_URL.getValue(), null, null);
	}

	public static String constructBrowseByTitleUrl(String domain, String appContext, MessageSource messageSource,
			Object value) {
		return domain + appContext
				+ messageSource.getMessage(MessageKeys.BROWSE_BY_TITLE_URL.getValue(), null, null) + "/" + value;

	}

	public static String constructW4Url(String domain, String appContext, String type, String value, String view,
			boolean firstValue) {
		String newValue = "";
		if (firstValue) {
			newValue = domain + appContext + view;
		}
		// Only the first segment carries the domain, context and view prefix. type is lowercased
		// and spaces in value become '+', e.g. "Creator" and "Van Gogh" give "/creator/Van+Gogh".
		newValue = newValue + "/" + type.toLowerCase() + "/" + value.replace(" ", "+");
		return newValue;
	}

	public static String constructW4ComboUrl(String domain, String appContext, List<Facet> facet, String view) {
		String entireUrl = "";
		boolean firstValue = true;
		// An empty facet list yields "".
		for (int i = 0; i < facet.size(); i++) {
			if (i > 0) {
				firstValue = false;
			}
			entireUrl += constructW4Url(domain, appContext, facet.get(i).getType().toString(), facet.get(i).getValue(), view, firstValue);
		}
		return entireUrl;
	}

	/**
	 * Retrieves the luna imaging object id from the supplied {@link LunaMedia#getId()} string
	 * 
	 * @param id
	 * @return the object id
	 */
	public static int getObjectIdFromLunaMediaId(String id) {
		int objectId = -1;

		if (isValidLunaMediaIdFormat(id)) {
			// Part 3 holds the object id. A non-numeric value gives -1.
			String[] split = id.split(InsightCoreUtils.LUNA_ID_DELIMETER);
			objectId = NumberUtils.toInt(split[3], -1);
		}

		return objectId;
	}

	/**
	 * Retrieves the uniqueCollectionId from the supplied {@link LunaMedia#getId()} string. The id is
	 * proceeded by institutionId and collectionId identifiers within the id string.
	 * 
	 * @param id
	 * @return the ucId string value
	 */
	public static String getUniqueCollectionIdFromLunaMediaId(String id) {
		String ucId = "";
		if (StringUtils.isNotEmpty(id)) {
			// The format is not validated here; any id with more than two parts yields its third
			// part.
			String[] parts = id.split(InsightCoreUtils.LUNA_ID_DELIMETER);
			if (parts.length > 2) {
				ucId = parts[2];
			}
		}
		return ucId;

	}

	/**
	 * Retrieves the mediaId from the supplied {@link LunaMedia#getId()} string
	 * 
	 * @param id
	 * @return medidaId
	 */

	public static int getMediaIdFromLunaMediaId(String id) {
		int mediaId = -1;

		if (isValidLunaMediaIdFormat(id)) {
			// For a valid five-part id this reads part 4. A non-numeric value gives -1.
			mediaId = NumberUtils.toInt(id.substring(id.lastIndexOf(InsightCoreUtils.LUNA_ID_DELIMETER) + 1), -1);
		}

		return mediaId;
	}

	/**
	 * For a {@link LunaMedia#getId()} string Luna ids provided by the Luna Media Discovery API the
	 * institutionId, collectionId and the uniqieId serve as a surrogate key for the collection (id
	 * of the {@link MediaField}). This method keeps the first three elements of the id and strips
	 * off the objectId and mediaId.
	 * 
	 * @param id
	 * @return collectionId
	 */
	public static String getCollectionIdFromLunaMediaId(String id) {
		String collectionId = "";

		if (isValidLunaMediaIdFormat(id)) {
			String[] split = id.split(InsightCoreUtils.LUNA_ID_DELIMETER);
			// Keeps parts 0 to 2 joined by "~", the same form constructMediaCollectionId builds.
			collectionId = split[0] + InsightCoreUtils.LUNA_ID_DELIMETER +
					split[1] + InsightCoreUtils.LUNA_ID_DELIMETER + split[2];
		}

		return collectionId;
	}

	/**
	 * Get the collection id of the given Luna Media
	 * 
	 * @param media
	 * @return the collection part of {@link LunaMedia#getId()}, without the object and media ids
	 */
	public static String getCollectionIdFromLunaMedia(LunaMedia media) {
		String collectionId = "";

		if (media != null) {
			collectionId = getCollectionIdFromLunaMediaId(media.getId());
		}

		return collectionId;
	}

	/**
	 * Create a proper collection id in the form of the Media Discovery API representation of a
	 * collection from the three parts (institutionId, collectionId, uniqueCollectionId) associated
	 * with a collection
	 * 
	 * @param intitutionId
	 * @param collectionId
	 * @param uniqueCollectionId
	 * @return the combined parts of a string that uniquely represents a collection.
	 */
	public static String constructMediaCollectionId(String intitutionId,
			String collectionId, String uniqueCollectionId) {
		return intitutionId + InsightCoreUtils.LUNA_ID_DELIMETER +
				collectionId + InsightCoreUtils.LUNA_ID_DELIMETER +
				uniqueCollectionId;
	}

	/**
	 * Use the support methods {@link #constructMediaCollectionId(String, String, String)} to build
	 * the collection id to match the entryId as represented by the Luna Media Discovery API
	 * 
	 * @param mf
	 * @return the collectionId
	 */
	public static String getCollectionIdFromMediaField(MediaField mf) {
		String id = "";
		if (mf != null) {
			id = InsightCoreUtils.constructMediaCollectionId(mf.getInstitutionId(),
					String.valueOf(mf.getCollectionId()), String.valueOf(mf.getUniqueCollectionId()));
		}
		return id;
	}

	/**
	 * For a {@link LunaMedia#getId()} string a valid Id is expected to have 5 string values tilded
	 * together, each alphanumeric apart from '-' and '_'. Validate this.
	 * 
	 * @param id
	 * @return true if the format meets the expected format (xx~xx~xx~xxx~xxx)
	 */
	public static boolean isValidLunaMediaIdFormat(String id) {
		boolean valid = false;
		if (StringUtils.isNotEmpty(id)) {
			// All parts are checked even when the count is not 5, and any failing part resets the
			// result to false. For example "1~2~ab_c~10~20" is valid, while "1~2~a.b~10~20" is
			// not.
			String split[] = id.split(InsightCoreUtils.LUNA_ID_DELIMETER);
			if (split.length == 5) {
				valid = true;
			}
			for (String str : split) {
				String s = ParsingUtils.replace(new String[] { "-", "_" }, str, "");
				if (!StringUtils.isAlphanumeric(s)) {
					valid = false;
					break;
				}
			}
		}
		return valid;
	}

	/**
	 * Given a LunaMedia instance representing a media item construct a url that will display an
	 * image that can be clipped and scaled to account for the portion of the image and the level
	 * that is in view from the view perspective
	 * 
	 * @param lm
	 * @param x
	 * @param y
	 * @param width
	 * @param height
	 * @param level
	 * @return a string
	 */
	public static String constructLunaImageSourceUrl(LunaMedia lm, int x, int y, int width, int height, int level) {
		String url = "";
		if (StringUtils.isNotEmpty(lm.getUrlSource())) {
			long adjustedX = 0;
			long adjustedY = 0;
			// MrSID sources are addressed by the region's center, others by its top-left. Both are
			// scaled by 2^level, e.g. x=100, width=50, level=2 gives (100+25)*4 = 500.
			if (lm.getUrlSource().toLowerCase().indexOf(".sid") >= 0) { // MrSID image, addressed by its center point
				adjustedX = (x + (width / 2)) * (1 << (level)); // must transform this to the level of the image
				adjustedY = (y + (height / 2)) * (1 << (level));
			} else {
				adjustedX = (x) * (1 << (level)); // must transform this to the level of the image
				adjustedY = (y) * (1 << (level));
			}

			url = lm.getUrlSource();
			url = UrlUtils.appendParameter(url, "x", String.valueOf(adjustedX));
			url = UrlUtils.appendParameter(url, "y", String.valueOf(adjustedY));
			url = UrlUtils.appendParameter(url, "width", String.valueOf(width));
			url = UrlUtils.appendParameter(url, "height", String.valueOf(height));
			url = UrlUtils.appendParameter(url, "level", level);

		}
		return url;
	}

	/**
	 * Given the state of a slide image showing a LunaMedia construct a url that will display an
	 * image that can be clipped and scaled to account for the portion of the image and the level
	 * that is in view from the view perpsective
	 * 
	 * @param slideImageState
	 * @return string containing constructed URL
	 */
	public static String constructLunaImageSourceUrl(SlideImageState slideImageState) {
		if (slideImageState != null && slideImageState.getSlideImage() != null
				&& slideImageState.getSlideImage().getMedia() instanceof LunaMedia) {
			LunaMedia lm = (LunaMedia) slideImageState.getSlideImage().getMedia();
			// Source image size at the current level, used as the clipping bounds below.
			Dimension sourceImageSize = calculateImageDimensions(lm, slideImageState.getLevel());

			double width = slideImageState.getPanelDimensions().width;
			double height = slideImageState.getPanelDimensions().height;
			// The panel is centered on the view point, so its top-left corner lies half a panel up
			// and left of it.
			double x = slideImageState.getCenterPoint().x - (width / 2);
			double y = slideImageState.getCenterPoint().y - (height / 2);

			/*
			 * Now translate the x,y height width from the current display canvas size to the actual source
			 * image canvas as defined by actualImageSize
			 */

			width = width * sourceImageSize.width / slideImageState.getActualImageSize().width;
			height = height * sourceImageSize.height / slideImageState.getActualImageSize().height;
			x = x * sourceImageSize.width / slideImageState.getActualImageSize().width;
			y = y * sourceImageSize.height / slideImageState.getActualImageSize().height;

			// adjust for clipping
			x = Math.max(0, x);
			if (x + width > sourceImageSize.width) {
				width = (sourceImageSize.width - x);
			}
			y = Math.max(0, y);
			if (y + height > sourceImageSize.height) {
				height = sourceImageSize.height - y;
			}

			return InsightCoreUtils.constructLunaImageSourceUrl(lm,
					(int) Math.floor(x), (int) Math.floor(y),
					(int) Math.floor(width), (int) Math.floor(height), slideImageState.getLevel());
		}
		return "";
	}

	public static Dimension calculateImageDimensions(LunaMedia media, int level) {
		Dimension toReturn = new Dimension();
		if (media != null && level >= 0 && media.getMaxWidth() > 0 && media.getMaxHeight() > 0) {

			// Each level halves both sides, e.g. 4000x3000 at level 2 gives 1000x750. A negative
			// level, a missing media or a non-positive max size gives 0x0.
			double scaler = Math.pow(2, level);

			toReturn.width = (int) Math.floor(media.getMaxWidth() / scaler);
			toReturn.height = (int) Math.floor(media.getMaxHeight() / scaler);
		}
		return toReturn;
	}

	public static String constructPresentationUrl(String domainName, String appContext, int pid,
			Presentation pres, MessageSource messageSource) {
		// Returns null only when both pres and pid are missing. The URL is always built from pid,
		// so a pres with pid 0 gives a URL ending in 0.
		if (pres == null && pid <= 0) {
			return null;
		}

		String page = messageSource.getMessage(MessageKeys.VIEW_PRESENTATION_URL.getValue(),
				null, null);

		return domainName + appContext + page + pid + "?sipc=1";
	}

	/**
	 * A collection id from constructMediaCollectionId plus object and media ids gives the
	 * five-part id that isValidLunaMediaIdFormat accepts.
	 */
	public static String constructMediaId(String collectionId, String objectId, String mediaId) {
		return collectionId + InsightCoreUtils.LUNA_ID_DELIMETER
				+ objectId + InsightCoreUtils.LUNA_ID_DELIMETER
				+ mediaId;
	}

	public static String constructRandomString(int len) {
		return constructRandomString(len, false, null);
	}

	public static String constructRandomString(int len, boolean includeUpperCase, String charExclude) {
		char[] toReturn = new char[len];
		// ASCII 'a'. The cases use 48 for '0', 97 for 'a' and 65 for 'A'.
		int c = 97;
		int rand = 0;
		char[] excl = new char[0];
		boolean isDone = false;

		if (charExclude != null) {
			excl = charExclude.toCharArray();
		}

		for (int i = 0; i < len; i++) {
			isDone = false;
			do {
				// randomly pick a character from [0-9,a-z], and [A-Z] if upper case is included
				rand = (int) (Math.random() * ((includeUpperCase) ? 3 : 2));
				switch (rand) {
					case 0:
						// 0-9
						c = 48 + (int) (Math.random() * 10);
						break;
					case 1:
						// a-z
						c = 97 + (int) (Math.random() * 26);
						break;
					case 2:
						// A-Z
						c = 65 + (int) (Math.random() * 26);
						break;
					default:
						break;
				}

				boolean doAgain = false;
				// A drawn character found in charExclude is redrawn. If charExclude covers every
				// candidate, the loop never ends. len must not be negative.
				for (int j = 0; j < excl.length; j++) {
					if ((char) c == excl[j]) {
						doAgain = true;
						break;
					}
				}
				if (!doAgain) {
					isDone = true;
				}
			} while (!isDone);

			toReturn[i] = (char) c;
		}
		return new String(toReturn);

	}

	/**
	 * From the list of requested sort fields determine whether any are mapped to the collection's
	 * sortable fields
	 * 
	 * @param paramList
	 * @param mcs
	 * @return string containing all sortable fields
	 */
	public static String getValidatedSortFields(List<String> paramList, List<MediaCollection> mcs) {
		String toReturn = "";
		if (paramList != null && mcs != null) {
			List<MediaField> collectionSortFields = MediaCollectionUtils.getSortableFields(mcs);
			// Keeps the request order and the caller's spelling. Names match case-insensitively
			// and are joined with commas, e.g. ["Title","bogus"] gives "Title". A repeated
			// parameter appears once per repetition.
			for (String param : paramList) {
				// loop over possible sort fields to identify those that are valid
				for (MediaField mf : collectionSortFields) {
					if (param.equalsIgnoreCase(mf.getFieldName())) {
						toReturn += ((toReturn.length() == 0) ? "" : ",") + param;
						break;
					}
				}
			}

		}
		return toReturn;
	}

	/**
	 * This method takes a given input xml/html string, along with a max number of characters, and
	 * returns the string with its text (characters outside of tags) cut down to maxLength
	 * characters, while the tags themselves are kept. Characters within tags are not counted.
	 * 
	 * When the text is longer than maxLength the suffix is inserted at the point where the text
	 * was cut.
	 * 
	 * @param text
	 * @param maxLength
	 * @param suffix
	 * @return the shortened string, the unchanged text if it has no more than maxLength
	 *         characters outside of tags, or null for a null or empty text
	 */
	public static String subStringAnchor(String text, int maxLength, String suffix) {
		// Text is counted only outside tags. The '<' and '>' characters themselves are not
		// counted. Text past the limit is dropped, but later tags are still copied, e.g. "<b>Hello
		// world</b>" with maxLength 5 and suffix "..." gives "<b>Hello...</b>".
		final char LEFT_ARROW = '<';
		final char RIGHT_ARROW = '>';

		if (text == null || text.isEmpty()) {
			return null;
		}

		char[] arrChar = text.toCharArray();
		char[] arrResult = new char[text.length()];
		int index = 0;
		int count = 0;
		int indexEndOfString = 0;

		boolean passedLeft = false;
		boolean passedRight = false;
		boolean passedStartTag = false;
		boolean passedEndTag = false;
		boolean isInText = false;
		boolean isInTag = false;
		boolean isLimitReached = false;

		for (int i = 0; i < arrChar.length; i++) {
			if (arrChar[i] == LEFT_ARROW) {

				passedLeft = true;
				isInTag = true;
				isInText = false;
			} else if (arrChar[i] == RIGHT_ARROW) {
				passedRight = true;
				if (i > 1 && arrChar[i - 1] == '/') {
					if (passedStartTag) {
						passedEndTag = true;
					}
				} else {
					passedStartTag = true;
				}
			}

			if (!isInTag) {
				count++;
			}

			if (count > maxLength && !isInTag) {

				if (!isLimitReached) {
					// The first dropped character's index is the same in the input and in
					// arrResult, because every character before it was copied.
					indexEndOfString = i;
					isLimitReached = true;
				}

			} else {
				arrResult[index++] = arrChar[i];
			}

			if (passedLeft && passedRight) {
				passedLeft = false;
				passedRight = false;
				isInTag = false;
			}

			if (passedStartTag && passedEndTag) {
				passedStartTag = false;
				passedEndTag = false;
				isInText = false;

			} else if (passedStartTag && !passedEndTag && !isInTag) {
				isInText = true;
			}
		}

		String toReturn = new String(arrResult);

		if (count > maxLength) {

			// Cutting at index removes the unused '\0' slots left at the end of arrResult when
			// characters were dropped.
			toReturn = toReturn.substring(0, index);
			toReturn = toReturn.substring(0, indexEndOfString) + suffix
					+ toReturn.substring(indexEndOfString, toReturn.length());
		}

		return toReturn;
	}

	/**
	 * Check whether the string contains an anchor(<a>
	 * 
	 * @param text
	 * @return true if the string contains an anchor
	 */
	public static boolean hasAnchor(String text) {
		if (text != null && ParsingUtils.containsIgnoreCaseTrim(text, "<a ")) {
			return true;
		}
		return false;
	}

	public static String createCatalogDataFullTextQuery(String query) {
		/*
		 * replace ' (and|AND) ' with ' &#_ '
		 */
		String temp = query.replaceAll("(\\s+|^)[Aa][Nn][Dd]\\b", "&#_");
		//remove leading and trailing whitespace
		temp = temp.trim();
		//return all operators to 'ANDs'
		temp = temp.replaceAll("&#_", " AND ");
		return temp;

	}

	public static String addLimitToQuery(String query, String limitToAdd) {
		String limit = "";
		Matcher matcher = MediaSearchCriteria.LIMIT_DEFINITION.matcher(query);
		// The matched limit is moved after the new one, separated by a comma, and any text after
		// it is dropped. With no match only " Limit:" plus limitToAdd is appended.
		if (matcher.find()) {
			limit = query.substring(matcher.start(), matcher.end());
			query = query.substring(0, matcher.start()).trim();
		}
		query = query + " " + "Limit:" + limitToAdd
				+ (limit.isEmpty() ? "" : "," + limit);
		return query;
	}
}
