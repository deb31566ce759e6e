/*
 * Builds and caches IIIF data for the media service. It resolves media and annotations through the
 * InsightFacade, turns them into IIIF manifests, annotation lists and annotation pages, and
 * serializes these to pretty-printed JSON. Each cached getter has a matching eviction method with
 * an empty body, and Spring's cache annotations do the storing and whole-cache clearing. The
 * facade is injected through setInsight and must be set before any lookup runs. The JSON builders
 * take already-resolved annotations, manifests and media from the caller, while the deprecated
 * list builder fetches them itself through getAnnotations and getMedia.
 */
package com.selmevia.insight.web.iiif.cache;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.selmevia.insight.core.dao.exceptions.IIIFException;
import com.selmevia.insight.core.domain.Annotation;
import com.selmevia.insight.core.domain.Authenticable;
import com.selmevia.insight.core.domain.Credentials;
import com.selmevia.insight.core.domain.ExternalMedia;
import com.selmevia.insight.core.domain.LunaMedia;
import com.selmevia.insight.core.domain.Media;
import com.selmevia.insight.core.domain.User;
import com.selmevia.insight.core.domain.iiif.Anno;
import com.selmevia.insight.core.domain.iiif.AnnoPage;
import com.selmevia.insight.core.domain.logic.InsightFacade;
import com.selmevia.insight.core.utils.IiifUtils;
import com.selmevia.insight.core.utils.InsightCoreUtils;
import com.selmevia.insight.web.iiif.IiifMapper;

import de.digitalcollections.iiif.model.ImageContent;
import de.digitalcollections.iiif.model.OtherContent;
import de.digitalcollections.iiif.model.PropertyValue;
import de.digitalcollections.iiif.model.enums.ViewingHint;
import de.digitalcollections.iiif.model.jackson.IiifObjectMapper;
import de.digitalcollections.iiif.model.search.ContentSearchService;
import de.digitalcollections.iiif.model.sharedcanvas.AnnotationList;
import de.digitalcollections.iiif.model.sharedcanvas.Canvas;
import de.digitalcollections.iiif.model.sharedcanvas.Manifest;
import de.digitalcollections.iiif.model.sharedcanvas.Sequence;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.validator.UrlValidator;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.dao.DataAccessException;
import org.springframework.stereotype.Service;

@Service
public class CacheableIiifService implements CacheableIiifServiceInterface {

	protected static final Log logger = LogFactory.getLog(CacheableIiifService.class);
	private InsightFacade insight;
	
	/**
	 * Only http and https count as URLs, so any other identity string, such as a bare media id,
	 * takes the identifier path in getMedia and getAnnotations.
	 */
	public static final String[] URL_SCHEMES = { "http", "https" };
	UrlValidator urlValidator = new UrlValidator(URL_SCHEMES);

	/**
	 * The body is empty; the annotation alone clears every entry of mediaCache when the call goes
	 * through the Spring proxy.
	 */
	@Override
	@CacheEvict(value = "mediaCache", allEntries = true)
	public void evictAllMediaCacheValues() {
	}

	/**
	 * Resolves an identity either as an http(s) URI or as a media id, and returns it only when it
	 * is a LunaMedia. A missing media, an ExternalMedia, a data-access failure and an unparsable
	 * URI each become an IIIFException, and null results are not cached.
	 */
	@Override
	@Cacheable(value = "mediaCache", unless = "#result == null", key = "{ #cred.id, #identity, #includeMediaFieldValues }")
	public LunaMedia getMedia(Credentials cred, String identity, boolean includeMediaFieldValues) {
		Media media = null;
		LunaMedia lunaMedia = null;
		try {
			// Field values are always loaded, regardless of the argument
			includeMediaFieldValues = true;
			if (urlValidator.isValid(identity)) {
				media = insight.getMedia(cred, new URI(identity), includeMediaFieldValues);
			} else {
				media = insight.getMedia(cred, identity, includeMediaFieldValues);
			}

			if (media == null) {
				throw new IIIFException("Invalid Identifier");
			}

			if (media instanceof ExternalMedia) {
				throw new IIIFException("Invalid Media");
			}
			// Any other Media subtype falls through and leaves the result null, which is returned
			// but not cached.
			if (media instanceof LunaMedia) {
				lunaMedia = (LunaMedia) media;
			}
		} catch (DataAccessException e) {
			throw new IIIFException("Permission Issue");
		} catch (URISyntaxException e) {
			throw new IIIFException("Invalid Identifier");
		}
		return lunaMedia;
	}

	@Override
	@CacheEvict(value = "bufferedImageCache", allEntries = true)
	public void evictAllImageCacheValues() {
	}

	/**
	 * Cached by the uri string alone. ImageIO.read returns null when no installed reader
	 * recognises the content; that case is turned into an IOException, so nothing is cached for
	 * it.
	 */
	@Override
	@Cacheable(value = "bufferedImageCache")
	public ImageIcon getImageIconByUri(String uri) throws MalformedURLException, IOException {

		BufferedImage img = ImageIO.read(new URL(uri));
		if (img == null) {
			throw new IOException("No image reader supports the content at " + uri);
		}
		return new ImageIcon(img);
	}

	@Override
	@CacheEvict(value = "annotationCache", allEntries = true)
	public void evictAllAnnotationCacheValues() {
	}

	/**
	 * With no explicit key, Spring keys this cache on all five arguments, so user, offset and
	 * limit all take part. A Luna manifest or canvas URI is reduced to its media id. Any other
	 * http(s) URI is looked up by URI, ignoring mgid, offset and limit. A non-URL identity is used
	 * as the media id directly.
	 */
	@Override
	@Cacheable(value = "annotationCache")
	public List<Annotation> getAnnotations(String identity, int mgid, User user, Integer offset, Integer limit) {
		List<Annotation> annotations = null;
		boolean useMediaId = false;
		if (urlValidator.isValid(identity)) {
			if (IiifUtils.isLunaManifest(identity) || IiifUtils.isLunaCanvas(identity)) {
				// Extract the media id that follows "iiif/m/" in the URI
				int indexOfMediaId = identity.indexOf("iiif/m/") + 7;
				String mediaId = identity.substring(indexOfMediaId, identity.indexOf("/", indexOfMediaId));
				identity = mediaId;
				useMediaId = true;
			} else {
				annotations = insight.getAnnotationsByUri(identity, user);
			}
		} else {
			useMediaId = true;
		}
		if (useMediaId) {
			annotations = insight.getAnnotations(identity, mgid, user, offset, limit);
		}

		return annotations;
	}

	@Override
	@CacheEvict(value = "manifestCache", allEntries = true)
	public void evictAllManifestCacheValues() {
	}

	/**
	 * Builds the IIIF Presentation manifest for one media and caches its JSON. The media object
	 * itself is not in the key, so the key relies on mediaId to identify it. The manifest id is
	 * iiifBaseUrl + m/ + mediaId + /manifest, and the label falls back to mediaDefaultTitle when
	 * the display title is empty.
	 */
	@Override
	@Cacheable(value = "manifestCache", unless = "#result == null", key = "{#mediaId, #domain, #logoUrl, #context, #iiifBaseUrl, #mediaDefaultTitle, #mappedUrl, #authenticable.id, #bookTempFolder_ }")
	public String constructManifestJson(Media media, String mediaId, String domain, String logoUrl, String context,
			String iiifBaseUrl, String mediaDefaultTitle, String mappedUrl, Authenticable authenticable,
			String bookTempFolder_) throws Exception {

		// Create Media Manifest
		Manifest mediaManifest = new Manifest(iiifBaseUrl + "m/" + mediaId + "/manifest",
				StringUtils.isEmpty(media.getDisplayTitle()) ? mediaDefaultTitle : media.getDisplayTitle());

		if (media instanceof LunaMedia) {
			mediaManifest.setAttribution(new PropertyValue(media.getCollection().getCollectionName()));
		}

		List<OtherContent> otherContentList = new ArrayList<OtherContent>();
		// related starts with the detail page under context; for books, the size-3 URL is added to
		// this same list later.
		otherContentList.add(new OtherContent(context + "/detail/" + media.getIdentity()));
		mediaManifest.setRelated(otherContentList);

		String mappedUrlDecoded = null;
		try {
			// seeAlso is set only when the decoded mappedUrl is non-empty. A decoding failure is
			// logged and the manifest is still built without it.
			mappedUrlDecoded = java.net.URLDecoder.decode(mappedUrl, "UTF-8");
			if (StringUtils.isNotEmpty(mappedUrlDecoded)) {
				otherContentList = new ArrayList<OtherContent>();
				otherContentList.add(new OtherContent(mappedUrlDecoded));
				mediaManifest.setSeeAlso(otherContentList);
			}
		} catch (UnsupportedEncodingException e1) {
			logger.error(e1);
		}

		List<Sequence> sequenceList = new ArrayList<>();
		Sequence sequence = new Sequence(null);
		List<Canvas> canvasList = null;
		// Luna books get one canvas per page from IiifMapper and a paged viewing hint; every other
		// media gets a single canvas.
		if (media instanceof LunaMedia && media.getMediaType().equalsIgnoreCase("BOOK")) {
			canvasList = IiifMapper.getBookManifestNew(media, iiifBaseUrl, bookTempFolder_);
			List<ViewingHint> hints = new ArrayList();
			hints.add(ViewingHint.PAGED);
			sequence.setViewingHints(hints);
			
			OtherContent bookUrl = new OtherContent(media.getUrlSize3());
			mediaManifest.addRelated(bookUrl);
		} else {
			canvasList = new ArrayList<Canvas>();
			// If the canvas or the annotation count fails, the error is logged and rethrown, so no
			// partial manifest is returned or cached.
			try {
				Canvas canvas = IiifMapper.getCanvas(media, iiifBaseUrl);
				canvasList.add(canvas);

				// The annotation count decides whether to include the
				// AnnotationList OtherContent
				int annotationCount = insight.getAnnotationCount(mediaId, -1,
						authenticable instanceof User ? (User) authenticable : null);
				// Example: an image with zero annotations gets no AnnotationList, while audio,
				// video or misc media always get one at .../m/{mediaId}/list/luna.
				if (annotationCount > 0 || media.isAudio() || media.isMisc() || media.isVideo()) {
					AnnotationList other = new AnnotationList(iiifBaseUrl + "m/" + mediaId + "/list/luna");
					canvas.addOtherContent(other);
				}
			} catch (Exception e) {
				logger.error("Could not create canvas!", e);
				throw e;
			}
		}

		// The manifest gets exactly this one sequence, holding all of its canvases.
		sequence.setCanvases(canvasList);
		sequenceList.add(sequence);
		mediaManifest.setSequences(sequenceList);

		List<ImageContent> logos = new ArrayList<>();
		logos.add(new ImageContent(logoUrl));
		mediaManifest.setLogos(logos);

		// Advertises a IIIF content search endpoint at iiifBaseUrl + services/ + mediaId +
		// /search.
		String searchUrl = iiifBaseUrl + "services/" + mediaId + "/search";
		ContentSearchService searchService = new ContentSearchService(searchUrl);
		mediaManifest.addService(searchService);

		// A new IiifObjectMapper is created on each call. The elapsed serialization time goes to
		// standard output, not the logger.
		ObjectMapper iiifMapper = new IiifObjectMapper();
		long startTime = System.currentTimeMillis();
		String json = iiifMapper.writerWithDefaultPrettyPrinter().writeValueAsString(mediaManifest);
		System.out.println("[mrm] constructManifestJson() writeValueAsString() "
			+ (System.currentTimeMillis() - startTime) + "ms");
		return json;
	}

	@Override
	@CacheEvict(value = "annotationListCache", allEntries = true)
	public void evictAllAnnotationListCacheValues() {
	}

	/**
	 * Without an explicit key, all twelve arguments form the cache key, including the annotation
	 * list and the manifest map. An annotation is kept only when filterByIds is null or contains
	 * its id, and the map holds a manifest for its media id. If annotations or media is null, the
	 * result is an empty JSON array.
	 */
	@Override
	@Cacheable(value = "annotationListCache")
	public String getAnnotationListJson(List<Annotation> annotations, Media media,
			Map<String, Manifest> mediaIdManifestMap, List<Integer> filterByIds, String iiifBaseUrl, String domain,
			String logoUrl, String context, String mappedUrl, String mediaDefaultTitle, String bookTempFolder,
			User user) throws Exception {

		List<de.digitalcollections.iiif.model.openannotation.Annotation> iiifAnnotList = new ArrayList<de.digitalcollections.iiif.model.openannotation.Annotation>();

		if (annotations != null && media != null) {
			long startTime1 = System.currentTimeMillis();

			for (Annotation annot : annotations) {
				if(filterByIds != null && !filterByIds.contains(annot.getId())) continue;

				Manifest manifest = mediaIdManifestMap.get(annot.getMediaId());
				if(manifest != null)
					iiifAnnotList.add(IiifMapper.toIiif(annot, manifest, iiifBaseUrl, media));
			}
			
			System.out.println("[mrm] IiifMapper.toIiif() " + (System.currentTimeMillis() - startTime1) + "ms");
		}

		ObjectMapper iiifMapper = new IiifObjectMapper();
		long startTime = System.currentTimeMillis();
		String json = iiifMapper.writerWithDefaultPrettyPrinter().writeValueAsString(iiifAnnotList);
		System.out.println("[mrm] getAnnotationListJson() writeValueAsString() "
			+ (System.currentTimeMillis() - startTime) + "ms");
		return json;
	}

	@Override
	@CacheEvict(value = "annotationPageCache", allEntries = true)
	public void evictAllAnnotationPageCacheValues() {
	}

	/**
	 * Builds one annotation page. Its id is iiifBaseUrl + 3/ + media identity + /annopage, with /p
	 * + pageNumStr added when a page number is given, so pageNumStr 2 gives .../annopage/p2. media
	 * is dereferenced for the id, so it must be non-null. Items are set only when annotations is
	 * non-null, and next only when nextUrl is given.
	 */
	@Override
	@Cacheable(value = "annotationPageCache")
	public String getAnnotationPageJson(List<Anno> annotations, Media media, String iiifBaseUrl, String pageNumStr,
			int startIndex, String nextUrl) throws Exception  {
		AnnoPage list = new AnnoPage(iiifBaseUrl + "3/" + media.getIdentity() + "/annopage" + (pageNumStr == null ? "" : "/p"+pageNumStr));
		list.setStartIndex(startIndex);
		if(nextUrl != null) list.setNext(nextUrl);
		
		List<Anno> iiifAnnotList = new ArrayList<Anno>();
		if (annotations != null && media != null) {
			for (Anno annot : annotations) {
				iiifAnnotList.add(annot);
			}

			list.setItems(iiifAnnotList);
		}
		
		ObjectMapper iiifMapper = new IiifObjectMapper();
		long startTime = System.currentTimeMillis();
		String json = iiifMapper.writerWithDefaultPrettyPrinter().writeValueAsString(list);
		System.out.println("[mrm] getAnnotationPageJson() writeValueAsString() " + (System.currentTimeMillis() - startTime) + "ms");
		return json;
	}
	
	/**
	 * Deprecated path that fetches annotations itself through getAnnotations with no offset or
	 * limit. It looks up media through getMedia unless the collection id derived from mediaId is
	 * DEFAULT~0~0.
	 */
	@Override
	@Deprecated
	public String getAnnotationListJson_old(String mediaId, int mgid, List<Integer> filterByIds, String iiifBaseUrl, String domain, String logoUrl,
			String context, String mappedUrl, String mediaDefaultTitle, String bookTempFolder, Credentials cred, User user) throws Exception {

		List<de.digitalcollections.iiif.model.openannotation.Annotation> iiifAnnotList = new ArrayList<de.digitalcollections.iiif.model.openannotation.Annotation>();

		List<Annotation> annotations = getAnnotations(mediaId, mgid, user, null, null);
		if (annotations != null) {
			Media media = null;
			// Only look up the media for non-DEFAULT collections
			if(!"DEFAULT~0~0".equals(InsightCoreUtils.getCollectionIdFromLunaMediaId(mediaId))) {
				media = getMedia(cred, mediaId, true);
			}
			
			Map<String, Manifest> mediaIdManifestMap = new HashMap<>();
			for (Annotation annot : annotations) {
				// A null filterByIds keeps every annotation; otherwise only the listed ids pass.
				if(filterByIds != null && !filterByIds.contains(annot.getId())) continue;
				
				Manifest manifest = null;
				if(!mediaIdManifestMap.containsKey(annot.getMediaId())) {
					mediaIdManifestMap.put(annot.getMediaId(), manifest);
				} else {
					manifest = mediaIdManifestMap.get(annot.getMediaId());
				}
				
				iiifAnnotList.add(IiifMapper.toIiif(annot, manifest, iiifBaseUrl, media));
			}
		}

		ObjectMapper iiifMapper = new IiifObjectMapper();
		return iiifMapper.writerWithDefaultPrettyPrinter().writeValueAsString(iiifAnnotList);
	}

	/**
	 * Encode Image
	 * 
	 * @param image
	 *            The image to encode
	 * @param type
	 *            jpeg, bmp, ...
	 * @return encoded in Base64
	 */
	private static String encodeToString(BufferedImage image, String type) {
		String imageString = null;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();

		try {
			// An IOException while writing is printed, and null is returned instead of a string.
			ImageIO.write(image, type, bos);
			byte[] imageBytes = bos.toByteArray();

			imageString = Base64.getEncoder().encodeToString(imageBytes);
			bos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return imageString;
	}

	/**
	 * Decode string to image
	 * 
	 * @param imageString
	 *            The string to decode
	 * @return decoded image
	 */
	private static BufferedImage decodeToImage(String imageString) {
		BufferedImage image = null;
		try {
			// Invalid Base64 or an unreadable image yields null. The decoder's exception is caught
			// and printed, and ImageIO.read itself returns null when no reader matches.
			byte[] imageByte = Base64.getDecoder().decode(imageString);
			ByteArrayInputStream bis = new ByteArrayInputStream(imageByte);
			image = ImageIO.read(bis);
			bis.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return image;
	}
	
	/**
	 * Setter injection point for the facade used by every lookup above. No constructor sets it.
	 */
	public void setInsight(InsightFacade insight) {
		this.insight = insight;
	}

}
