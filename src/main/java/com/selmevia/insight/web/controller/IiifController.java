/*
 * Answers IIIF requests over HTTP. It serves Image API pixels and info.json descriptions, and
 * Presentation manifests, canvases and collections for single media, media groups and saved
 * searches. It also serves annotation lists and searches, annotation create, update and delete in
 * Open Annotation and Web Annotation form, shared schemas and activity-stream change pages. Most
 * handlers decode the request URI, cut out a media or manifest id, load the media with the
 * session's credentials through InsightFacade or IiifService, and map it with IiifMapper into the
 * IIIF model. The pretty-printed JSON goes under the model key "object" of a SimpleJsonView, while
 * lookup failures set the request attribute IIIFError and throw IIIFException.
 */
package com.selmevia.insight.web.controller;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheStats;
import com.talrabex.insight.server.SimpleDate;
import com.talrabex.insight.server.mediacreation.IMediaBatchProfileResolution;
import com.talrabex.insight.server.security.MediaSecurityHandler;
import com.selmevia.inscribe.domain.SharedSchema;
import com.selmevia.insight.core.MessageManager;
import com.selmevia.insight.core.dao.exceptions.AuthenticationFailureException;
import com.selmevia.insight.core.dao.exceptions.IIIFException;
import com.selmevia.insight.core.dao.exceptions.InvalidSearchQuery;
import com.selmevia.insight.core.domain.ActionResponse;
import com.selmevia.insight.core.domain.Annotation;
import com.selmevia.insight.core.domain.AnnotationHistory;
import com.selmevia.insight.core.domain.Authenticable;
import com.selmevia.insight.core.domain.Credentials;
import com.selmevia.insight.core.domain.LunaMedia;
import com.selmevia.insight.core.domain.Media;
import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.insight.core.domain.MediaField;
import com.selmevia.insight.core.domain.MediaGroup;
import com.selmevia.insight.core.domain.MediaManifest;
import com.selmevia.insight.core.domain.SimpleActionResponse;
import com.selmevia.insight.core.domain.User;
import com.selmevia.insight.core.domain.iiif.Anno;
import com.selmevia.insight.core.domain.iiif.AnnoPage;
import com.selmevia.insight.core.domain.iiif.ChangeCollection;
import com.selmevia.insight.core.domain.iiif.ChangePage;
import com.selmevia.insight.core.domain.logic.InsightFacade;
import com.selmevia.insight.core.domain.search.MediaSearchCriteria;
import com.selmevia.insight.core.domain.search.MediaSearchResult;
import com.selmevia.insight.core.utils.AnnotationMapper;
import com.selmevia.insight.core.utils.IiifUtils;
import com.selmevia.insight.core.utils.InsightCoreUtils;
import com.selmevia.insight.core.utils.MediaSearchUtils;
import com.selmevia.insight.core.utils.UrlUtils;
import com.selmevia.insight.web.BookInfoManager;
import com.selmevia.insight.web.PagedResults;
import com.selmevia.insight.web.ParameterManager;
import com.selmevia.insight.web.SessionManager;
import com.selmevia.insight.web.WebMessageManager;
import com.selmevia.insight.web.iiif.IiifMapper;
import com.selmevia.insight.web.iiif.IiifService;
import com.selmevia.insight.web.servlet.view.IIIFErrorView;
import com.selmevia.insight.web.servlet.view.JsonView;
import com.selmevia.insight.web.servlet.view.SimpleJsonView;
import com.selmevia.insight.web.servlet.view.SimpleXmlView;
import com.selmevia.insight.web.utils.InsightWebUtils;
import com.selmevia.insight.web.utils.JwtDecoder;
import com.selmevia.insight.web.validator.IIIFImageApiValidator;

import de.digitalcollections.core.model.api.MimeType;
import de.digitalcollections.iiif.model.ImageContent;
import de.digitalcollections.iiif.model.Motivation;
import de.digitalcollections.iiif.model.OtherContent;
import de.digitalcollections.iiif.model.PropertyValue;
import de.digitalcollections.iiif.model.image.ImageApiProfile;
import de.digitalcollections.iiif.model.image.ImageApiSelector;
import de.digitalcollections.iiif.model.image.ImageService;
import de.digitalcollections.iiif.model.image.RegionRequest;
import de.digitalcollections.iiif.model.image.ResolvingException;
import de.digitalcollections.iiif.model.image.SizeRequest;
import de.digitalcollections.iiif.model.image.TileInfo;
import de.digitalcollections.iiif.model.jackson.IiifObjectMapper;
import de.digitalcollections.iiif.model.openannotation.SpecificResource;
import de.digitalcollections.iiif.model.search.SearchLayer;
import de.digitalcollections.iiif.model.sharedcanvas.AnnotationList;
import de.digitalcollections.iiif.model.sharedcanvas.Canvas;
import de.digitalcollections.iiif.model.sharedcanvas.Collection;
import de.digitalcollections.iiif.model.sharedcanvas.Manifest;
import de.digitalcollections.iiif.model.sharedcanvas.Resource;

import io.jsonwebtoken.Claims;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.color.ColorSpace;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ColorConvertOp;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.subject.Subject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.MessageSource;
import org.springframework.dao.DataAccessException;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.NoHandlerFoundException;
import org.springframework.web.servlet.view.RedirectView;
import org.springframework.web.util.UriUtils;

/**
 * Spring keeps one instance of this controller for every request, so its fields hold only
 * configuration and lazily built shared objects such as the image profile and the media cache;
 * nothing per request is stored in a field.
 */
@Controller
public class IiifController
{

	/**
	 * The logger is named after the runtime class, so a subclass logs under its own name.
	 */
	protected Log log = LogFactory.getLog(getClass());

	/**
	 * Used by both activity-stream handlers when activityPageSize is not positive and the request
	 * supplies no page size of its own.
	 */
	public static final int DEFAULT_ACTIVITY_PAGE_SIZE = 100;
	/**
	 * Fixed page length of both annotation search endpoints: page n covers results n*10 up to
	 * n*10+9, and a page that comes back full gets a next link.
	 */
	public static final int DEFAULT_SEARCH_RESULT_PAGE_SIZE = 10;
	/**
	 * The fifth entry of the resolution table; it seeds tileSize, which info.json advertises as
	 * both tile width and tile height.
	 */
	public static final int DEFAULT_TILE_SIZE = IMediaBatchProfileResolution.PIXEL_SIZES[4]; 
	/**
	 * Fallback page length for annotation lists when no property value is injected.
	 */
	public static final int DEFAULT_ANNOTATION_PAGE_SIZE = 1000;
	public static final String WEB_ANNOTATION_PATH_PREFIX = "webannotation";
	
	@Autowired
	private InsightFacade insight;
	
	@Autowired
	private IiifService iiifService;
	
	/**
	 * Request URIs are cut after the first occurrence of this marker, leaving only the IIIF part,
	 * such as an identifier followed by /info.json.
	 */
	private static final String IIIF_URL_PREFIX = "luna/servlet/iiif/";
	/**
	 * getSchema takes the collection id as the text after this segment, e.g.
	 * "/ctx/iiif/schema/c12" gives "c12".
	 */
	private static final String SCHEMA_PATH = "/schema/";
	
	/**
	 * The negative default means "not configured": the activity handlers then fall back to
	 * DEFAULT_ACTIVITY_PAGE_SIZE.
	 */
	@Value("${iiif.activityPageSize:-1}")
	private int activityPageSize;
	
	/**
	 * Annotations per page in getAnnotationList and getAnnotationPage; the field initializer only
	 * matters when the property is not injected.
	 */
	@Value("${iiif.annotationPageSize:1000}")
	private int annotationPageSize = DEFAULT_ANNOTATION_PAGE_SIZE;
	
	/**
	 * Purpose handed to IiifMapper.toIiif3 for annotation bodies in the /2/search results, the
	 * web-annotation update response and the annotation-page JSON; the other web-annotation
	 * endpoints pass null instead.
	 */
	@Value("${iiif.bodyPurpose:transcribing}")
	private String bodyPurpose;
	
	/**
	 * Static, so shared by all instances; it is the folder argument of every
	 * BookInfoManager.getBookDetails call in this class.
	 */
	private static String bookTempFolder = null;
	
	/**
	 * When true, getMediaImage may fetch a stored rendition at one of the first five table
	 * resolutions and rescale it itself instead of relaying the bytes.
	 */
	@Value("${iiif.scaleJpgLocally}")
	private boolean scaleJpgLocally= false;
	
	/**
	 * Capacity and lifetime defaults copied into mediaCacheSize and numHoursExpire, which
	 * initializeCache reads when it builds the cache.
	 */
	private static final int DEFAULT_CACHE_SIZE = 5000;
	private static final int DEFAULT_NUM_HOUR_EXPIRE = 6;
	
	protected int mediaCacheSize = DEFAULT_CACHE_SIZE;
	protected int numHoursExpire = DEFAULT_NUM_HOUR_EXPIRE;
	/**
	 * When false the cache records no counts, which makes printCacheStats log on every call.
	 */
	protected boolean recordStats = true;

	// MEDIA cache by credentialId:mediaId key
	protected Cache<String, Media> credentialMediaCache = null;
	
	/**
	 * Limit for "full", "max" and "pct:" sizes: these are turned into a confined box of this many
	 * pixels per side, so such a request never asks the source for more.
	 */
	@Value("${iiif.iiifFullMaxPixels}")
	private int iiifFullMaxPixels = IMediaBatchProfileResolution.PIXEL_SIZES[4];
	/**
	 * Tile edge advertised in info.json for both width and height; the image endpoint does not
	 * read it.
	 */
	private int tileSize = DEFAULT_TILE_SIZE;
	
	/**
	 * Built on first use by getImageProfile and then reused; it both bounds SizeRequest.resolve in
	 * getMediaImage and is listed in info.json.
	 */
	public ImageApiProfile supportedImageProfile = null;
	
	/**
	 * Set through setMessageSource; only getSchema reads it, for the institution name.
	 */
	protected MessageSource messageSource;
	  	
	/**
	 * Builds the Guava cache behind getMedia: at most mediaCacheSize entries, each dropped
	 * numHoursExpire hours after it was written, with hit and miss counting when recordStats is
	 * set. Calling it again replaces the cache and discards every entry it held.
	 */
	@Deprecated
	public synchronized void initializeCache() {
		@SuppressWarnings("rawtypes")
        CacheBuilder builder = CacheBuilder.newBuilder();

		// Once the size bound is reached Guava evicts entries, so a key may need reloading before
		// its expiry time.
		builder.maximumSize(mediaCacheSize)
			   .expireAfterWrite(numHoursExpire, TimeUnit.HOURS);

		if (recordStats) {
			builder.recordStats();
		}

		credentialMediaCache = builder.build();
	}
	
	/**
	 * Logs the cache statistics when the number of lookups so far is a multiple of 100, e.g. after
	 * 100, 200 or 300 hits plus misses. Without recordStats both counts stay 0, and 0 % 100 == 0,
	 * so then every call logs.
	 */
	@Deprecated
	public void printCacheStats() {
		if (credentialMediaCache != null) {
			CacheStats cs = credentialMediaCache.stats();

			if ((cs.hitCount() + cs.missCount()) % 100 == 0)
				log.info("IIIF Media Cache stats: " + cs);
		}

    }
	
	/**
	 * Loads media through the shared cache under the key "credentialId:mediaId", e.g. "7:abc" for
	 * credentials 7 and media abc, creating the cache on first use. On a miss
	 * InsightFacade.getMedia runs with its last flag false; any failure, including a loader result
	 * of null that Guava refuses to store, is logged and returns null.
	 */
	@Deprecated
	private Media getMedia(final Credentials cred, final String mediaId) {

		if (credentialMediaCache == null)
			initializeCache();
		
		printCacheStats();
		
		try { 

			return credentialMediaCache.get(cred.getId() + ":" + mediaId, new Callable<Media>() {

			    public Media call() throws Exception {

					return IiifController.this.insight.getMedia(cred, mediaId, false);
			    }

			});
			
		} catch (Exception e) { 
			
			log.error("Cannot get media", e);
		}
		
		return null;
	}

	/**
	 * Image API pixel endpoint for quality.format paths. It parses the IIIF URI, turns full or
	 * percentage sizes into a confined box, validates, and resolves the media, where a "pageN"
	 * suffix picks a book page. It then finds the true source size, picks the smallest stored
	 * resolution covering the request, converts the region to pixels, resolves the output size
	 * against the supported profile, and builds a source URL with region, level and size
	 * parameters. The image is then relayed, or decoded here to be scaled, recoloured or encoded
	 * as PNG.
	 */
	@RequestMapping(value = {
							"/iiif/**/default.jpg", 
					  		 "/iiif/**/bitonal.jpg",
							 "/iiif/**/gray.jpg",
							 "/iiif/**/color.jpg",
							 "/iiif/**/default.png", 
							 "/iiif/**/bitonal.png",
							 "/iiif/**/gray.png",
							 "/iiif/**/color.png"})
	public void getMediaImage(HttpServletRequest request, HttpServletResponse response) throws Exception {

		// Start time read only by the closing debug log.
		long startTime = System.currentTimeMillis();
		
		SizeRequest sizeReq = null;
		RegionRequest regReq = null;
		
		BigDecimal scaledPercentage = null;

		int requestedWidth = 0;
		int requestedHeight = 0;
		// Stays -1 until the resolution loop sets it to a table index, or to the table length when
		// no entry is large enough.
		int srcResolution = -1;

		// Set when the request names neither width nor height, i.e. a full, max or pct: size; such
		// requests are never scaled locally.
		boolean isSizeFullOrPct = false;

		String uri = request.getRequestURI();
		
		Media media = null;
		
		String pageId = null;
		
		BufferedImage resultImg = null;

		String size;
		String quality;
		String format;
		String rotation;
		String region;
		String identifier;

		try {

			// Throws ResolvingException for a path that is not a valid Image API request; the
			// catch answers 400 without a body and returns.
			ImageApiSelector selector = ImageApiSelector.fromImageApiUri(new URI(uri));
			sizeReq = selector.getSize();

			size = sizeReq.toString();
			quality = selector.getQuality().toString();
			format = selector.getFormat().toString();
			rotation = selector.getRotation().toString();
			regReq = selector.getRegion();
			region = selector.getRegion().toString();
			identifier = selector.getIdentifier();

			// Only a pct: size carries a percentage; it is kept here because sizeReq is replaced a
			// few lines below.
			scaledPercentage = sizeReq.getPercentage();
			// width of the w,h param combo used in Size parameter
			if (sizeReq.getHeight() == null && sizeReq.getWidth() == null) {

				// With no width or height the size becomes a confined box of iiifFullMaxPixels per
				// side, e.g. "!2000,2000" when that limit is 2000, and both requested sides equal
				// the limit.
				isSizeFullOrPct = true;
				requestedWidth = iiifFullMaxPixels;
				requestedHeight = iiifFullMaxPixels;
				sizeReq = new SizeRequest(requestedWidth, requestedHeight, true);
				// reasonable max width and height for full
				
				size = "!" + iiifFullMaxPixels + "," + iiifFullMaxPixels;
			} else {
				
				// With one side given ("500," or ",500") the other stays 0 and is derived later
				// from the image's aspect ratio.
				if (sizeReq.getHeight() == null)
					requestedWidth = sizeReq.getWidth();
				else if (sizeReq.getWidth() == null)
					requestedHeight = sizeReq.getHeight();
				else {

					requestedWidth = sizeReq.getWidth();
					requestedHeight = sizeReq.getHeight();
				}
			}
		} catch (ResolvingException re) {
			
			log.error("Error in parsing IIIF image request: " + uri, re);

			// The error view reads this attribute; the response status is set to 400.
			request.setAttribute("IIIFError", re);

			response.setStatus(HttpStatus.BAD_REQUEST.value());
			
			return;
		}

		// The remaining IIIF part of the URI is used only in log messages from here on.
		uri = uri.substring(uri.indexOf(IIIF_URL_PREFIX) + IIIF_URL_PREFIX.length());

		log.debug("uri =   " + uri);

		// The first validation sees the parsed values, with a full or percentage size already
		// rewritten to the box above.
		IiifService.imageApiValidate(request, response, identifier, region, size, rotation, quality, format);

		String mediaId = null;

		// Book pages are addressed as media id, "page" and a number: "abcpage12" gives mediaId
		// "abc" and pageId "12". Only the first "page" in the identifier is the split point.
		if (identifier.contains("page")) {
			
			pageId = identifier.substring(identifier.indexOf("page") + 4);
			mediaId = identifier.substring(0, identifier.indexOf("page"));
		} else {
			
			mediaId = identifier;
		}

		// Media in the DEFAULT~0~0 collection is not looked up here, so media stays null and the
		// request ends below with 404.
		if (! "DEFAULT~0~0".equals(InsightCoreUtils.getCollectionIdFromLunaMediaId(mediaId))) {
					
			long startTime2 = System.currentTimeMillis();

			// Lookup through IiifService with the session's credentials and the last flag false;
			// if IiifMapper rejects the result the answer is 404.
			media = this.iiifService.getMedia(SessionManager.getAuthenticatedEntity(request).getCredentials(), mediaId, false);
			// Writes the lookup time to standard output on every request.
			System.out.println("[mrm] time spent in cacheable getMedia()" + (System.currentTimeMillis() - startTime2)+"ms");
			
			if (!IiifMapper.validateMediaImage(media)) {

				request.setAttribute("IIIFError", "Invalid Identifier");
		
				response.setStatus(HttpServletResponse.SC_NOT_FOUND);

				throw new IIIFException("Invalid Identifier");
			}
		}

		// Also reached for the DEFAULT~0~0 case; answers 404 and throws so the error view can show
		// IIIFError.
		if (media == null) {

			request.setAttribute("IIIFError", "Invalid Identifier");

			response.setStatus(HttpServletResponse.SC_NOT_FOUND);

			throw new IIIFException("Invalid Identifier");
		}

		log.debug("largest url " + ((LunaMedia) media).getLargestUrlAvailable());
		log.debug("max Height  " + ((LunaMedia) media).getMaxHeight());
		log.debug("max Width   " + ((LunaMedia) media).getMaxWidth());
		log.debug("largest res " + ((LunaMedia) media).getMaxLevel());
		
		String largestUrl = null;

		int width = 0;
		int height = 0;

		// Source size by precedence: the largest stored image, then the reference image's size if
		// one exists, then the book page's canvas size when pageId is numeric.
		int originalWidth = ((LunaMedia) media).getMaxWidth();
		int originalHeight = ((LunaMedia) media).getMaxHeight();

		String finalMediaUrl = null;
		String refMediaUrl = null;

		refMediaUrl = ((LunaMedia) media).getUrlRefMedia();

		if (refMediaUrl != null) {

			Dimension refDim = ((LunaMedia) media).getRefImageDim();

			originalWidth = (int) refDim.getWidth();
			originalHeight = (int) refDim.getHeight();
		}

		// NumberUtils.isNumber is false for null, so only identifiers with a numeric page suffix
		// reach the book canvas lookup.
		if (NumberUtils.isNumber(pageId)) {

			String iiifBaseUrl = ParameterManager.getWebAppServletContext(request) + "/iiif/";
			Canvas canvas = IiifMapper.getBookCanvas(media, BookInfoManager.getBookDetails(((LunaMedia) media).getUrlSource(), bookTempFolder),
						NumberUtils.toInt(pageId), iiifBaseUrl);
			originalWidth = canvas.getWidth();
			originalHeight = canvas.getHeight();
		}

		// Fills the missing side from the aspect ratio with integer arithmetic: width 500 on a
		// 4000x3000 image gives height 500*3000/4000 = 375. A zero source side leaves the missing
		// one at 0.
		if(requestedHeight == 0 && originalWidth > 0) 
			requestedHeight = requestedWidth * originalHeight / originalWidth;
		else if(requestedWidth == 0 && originalHeight > 0) 
			requestedWidth = requestedHeight * originalWidth / originalHeight;
		
		// Stops at the first table entry not smaller than the larger requested side; for a table
		// of 256, 512, 1024 and a 600x450 request it stops at index 2. If every entry is smaller
		// the index ends at the table length, which the local scaling test rejects.
		for (srcResolution = 0; srcResolution <= IMediaBatchProfileResolution.PIXEL_SIZES.length - 1 
				&& IMediaBatchProfileResolution.PIXEL_SIZES[srcResolution] < Math.max(requestedHeight, requestedWidth); srcResolution++)
			; // will take resolution that is higher than size requested
		
		double regionWidth = 0.0;
		double regionHeight = 0.0;
		double regionX = 0.0;
		double regionY = 0.0;

		// getRegion is null for a full region, which leaves the four region values at 0 and the
		// region string as "full".
		if (regReq.getRegion() != null) {
			
			Rectangle2D reg = regReq.getRegion();

			regionWidth = reg.getWidth();
			regionHeight = reg.getHeight();
			regionX = reg.getX();
			regionY = reg.getY();

			// Clips the region at the right and bottom edges: x 3500 with width 1000 on a
			// 4000-pixel-wide image leaves width 500.
			regionWidth = Math.min(originalWidth - regionX, regionWidth);
			regionHeight = Math.min(originalHeight - regionY, regionHeight);

			// Region string rebuilt as whole pixels "x,y,w,h"; it is split again later to build
			// URL parameters.
			region = ((int) regionX) + "," + ((int) regionY) + "," + ((int) regionWidth) + "," + ((int) regionHeight);

			// For pct: regions the four values are percentages and become pixels here: 50 on a
			// 4000-pixel width gives 2000.
			if (regReq.isRelative()) {
				
				regionWidth = originalWidth * regionWidth / 100;
				regionHeight = originalHeight * regionHeight / 100;
				
				regionX = originalWidth * regionX / 100;
				regionY = originalHeight * regionY / 100;
				
				region = ((int) regionX) + "," + ((int) regionY) + "," + ((int) regionWidth) + "," + ((int) regionHeight);
			}
		}

		if (isSizeFullOrPct) {
			
			// Scale factor of a pct: size, e.g. pct:25 gives 0.25; full and max keep 1.0.
			double scalePct = 1.0;

			if (scaledPercentage != null)
				scalePct = (scalePct * scaledPercentage.doubleValue()) / 100;

			// When either scaled side is under the box limit, the box shrinks to the exact scaled
			// size: a 4000x3000 image at pct:25 gives "!1000,750". Otherwise the "!max,max" box
			// stays.
			if ((originalWidth * scalePct < iiifFullMaxPixels || originalHeight * scalePct < iiifFullMaxPixels)) {

				sizeReq = new SizeRequest((int) (originalWidth * scalePct), (int) (originalHeight * scalePct), true);
			
				// reasonable max width and height for full
				size = "!"+ ((int) (originalWidth * scalePct)) + "," + (((int) (originalHeight * scalePct)));
			}

			// With a region, its size is capped by the region as the library resolves it, and if
			// the scaled region is smaller than the box the box shrinks to it, e.g. a 1200x800
			// region at scale 1.0 under a 2000 box gives "!1200,800".
			if (regReq.getRegion() != null) {
				
				Rectangle rect = regReq.resolve(new Dimension(originalWidth, originalHeight));

				regionWidth = Math.min(rect.getWidth(), regionWidth);
				regionHeight = Math.min(rect.getHeight(), regionHeight);

				region = ((int) regionX) + "," + ((int) regionY) + "," + ((int) regionWidth) + "," + ((int) regionHeight);

				if (regionWidth * scalePct < sizeReq.getWidth().intValue()|| regionHeight * scalePct < sizeReq.getHeight().intValue()) {
					
					sizeReq = new SizeRequest((int) (regionWidth * scalePct),  (int) (regionHeight * scalePct), true);

					size = "!"+ ((int) (regionWidth * scalePct)) + "," + ((int) (regionHeight * scalePct));
				}
			}

			// Second validation, now with the region and size rewritten above.
			IiifService.imageApiValidate(request, response, identifier, region, size, rotation, quality, format);

		}

		Dimension resultDim = null;
				

		try {

			// The region is resolved against the source size first, then the output size against
			// that region and the supported profile; either step may throw ResolvingException,
			// which answers 400 on a closed stream.
			Rectangle rect = regReq.resolve(new Dimension(originalWidth, originalHeight));

			resultDim = sizeReq.resolve(new Dimension((int) rect.getWidth(), (int) rect.getHeight()), getImageProfile());

		} catch (ResolvingException re) {

			log.error("Error in image dimension: " + uri, re);

			request.setAttribute("IIIFError", re);

			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);

			response.getOutputStream().flush();
			response.getOutputStream().close();

			return;
		}

		try {
			// Same check as before; at this point a failure answers 400 rather than 404.
			if (!IiifMapper.validateMediaImage(media)) {

				request.setAttribute("IIIFError", "Invalid Identifier");

				response.setStatus(HttpServletResponse.SC_BAD_REQUEST);

				throw new IIIFException("Invalid Identifier");
			}
				
			// Books read a page image out of a zip found through the book details. A book
			// identifier without a numeric page suffix makes Integer.parseInt throw, and that
			// exception leaves this method.
			if (media.getMediaType().equalsIgnoreCase("BOOK")) {

				Map<String, Object> bookDetails = null;

				try {

					bookDetails = BookInfoManager.getBookDetails(((LunaMedia) media).getUrlSource(), bookTempFolder);
				} catch (Exception e) {

					// Any failure to read the book details becomes 400 and an IIIFException.
					response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
					throw new IIIFException("Invalid BOOK", new Exception("Failed to fetch book details"));
				}

				if (bookDetails != null) {

					@SuppressWarnings("unchecked")
					List<String> pageWidths = (List<String>) bookDetails.get("pageWidths");

					@SuppressWarnings("unchecked")
					List<String> pageHeights = (List<String>) bookDetails.get("pageHeights");

					@SuppressWarnings("unchecked")
					List<String> leafNumbers = (List<String>) bookDetails.get("leafNumbers");

					String pageUrlPrefix = (String) bookDetails.get("pageUrlPrefix");

					String imageZipFile = (String) bookDetails.get("zip");
					String imageFormat = (String) bookDetails.get("imageFormat");

					// leafNumbers.get(pageid) and us that to map to file name
					int pageInt = Integer.parseInt(pageId);					
					
					// The leaf number is padded and its last four characters kept: leaf "7" gives
					// "0007", so the URL ends with "&page=0007." and the image format.
					String leafNumberStr = "000" + leafNumbers.get(pageInt);
					

					largestUrl = pageUrlPrefix
							+ "&zip=" + imageZipFile + "&page=" + leafNumberStr.substring(leafNumberStr.length() - 4) + "."
							+ imageFormat;

				 	// The page's own size replaces the source size, and width and height start as
				 	// the whole page for the scaling below.
				 	width = Integer.parseInt(pageWidths.get(pageInt));
					originalWidth = width;
					
				 	height = Integer.parseInt(pageHeights.get(pageInt));
					originalHeight = height;
				}
			} else {

				// A non-book source is chosen in this order: reference image, source URL, largest
				// available URL.
				if (refMediaUrl != null) {
					largestUrl = refMediaUrl;
				
				} else {
					
					largestUrl = ((LunaMedia) media).getUrlSource();
					
					
					if (largestUrl == null)
						largestUrl = ((LunaMedia) media).getLargestUrlAvailable();

					 
				}
			}

			// Zoom level added to the source URL; 0 means full resolution.
			int level = 0;
			
			// Zoomed source requests are built when a region is given, or for any book; plain
			// full-region images take the else branch.
			if (largestUrl != null && (!region.equals("full") || media.getMediaType().equalsIgnoreCase("BOOK"))) {

				if (!size.equals("full")) {

					String regionParams[] = null;

					// For a full book page, width and height stay the page size set above.
					if (!region.equals("full")) {

						regionParams = region.split(",");

						width = NumberUtils.toInt(regionParams[2], 0);
						height = NumberUtils.toInt(regionParams[3], 0);
					}

					// The size splits at the first comma into width and height text, and
					// NumberUtils.toInt gives 0 for non-numbers, so "!800,600" yields width 0 and
					// height 600, and "800," yields 800 and 0.
					String sizeParams[] = size.split(",", 2);

					int resultWidth = NumberUtils.toInt(sizeParams[0], 0);
					int resultHeight = NumberUtils.toInt(sizeParams[1], 0);

					if (resultHeight > 0 || resultWidth > 0) {

						// Integer reduction factor from source to output, taken from the width
						// when one is given: a region 4000 wide shown at 500 gives 8, which the
						// ladder below maps to level 3.
						int scale = 1;

						if (resultWidth > 0)
							scale = width / resultWidth;

						else
							scale = height / resultHeight;

						// The level counts halvings: a factor up to 1 gives 0, up to 2 gives 1, up
						// to 4 gives 2, up to 8 gives 3, up to 16 gives 4, and anything larger
						// gives 5.
						if (scale <= 1)
							level = 0;
						
						else if (scale <= 2)
							level = 1;
						
						else if (scale <= 4)
							level = 2;
						
						else if (scale <= 8)
							level = 3;
						
						else if (scale <= 16)
							level = 4;
						
						else
							level = 5;

						
						// SID and JP2 sources are read at the zoom level, so the region size is scaled down to that level
						if (this.iiifService.isSidFile(largestUrl) || this.iiifService.isJp2(largestUrl)) {
							
							// For example a 4000-pixel-wide region at level 3 becomes 500.
							width = (int) (width / Math.pow(2, level));
							height = (int) (height / Math.pow(2, level));
						}

						if (!region.equals("full")) {

							// Other sources get the region's top-left corner unchanged.
							if (!this.iiifService.isSidFile(largestUrl) && !this.iiifService.isJp2(largestUrl)) {
								
								largestUrl = UrlUtils.appendParameter(largestUrl, "x", regionParams[0]);
								largestUrl = UrlUtils.appendParameter(largestUrl, "y", regionParams[1]);

							} else {
								
								// For SID and JP2 sources the point moves to the region's centre
								// in full-resolution pixels: half the scaled size times 2^level
								// restores half the original. x 1000 with scaled width 500 at
								// level 3 gives 1000 + 250*8 = 3000.
								int x = Integer.parseInt(regionParams[0]) + (width / 2 * (1 << level));
								int y = Integer.parseInt(regionParams[1]) + (height / 2 * (1 << level));

								largestUrl = UrlUtils.appendParameter(largestUrl, "x", x);
								largestUrl = UrlUtils.appendParameter(largestUrl, "y", y);
							}
						}

						// These are the level-scaled sizes for SID and JP2 sources and the
						// unscaled region or page size for others.
						largestUrl = UrlUtils.appendParameter(largestUrl, "width", width);
						largestUrl = UrlUtils.appendParameter(largestUrl, "height", height);
					}
				}

				// The level parameter is added on this branch even when no size parameters were.
				finalMediaUrl = UrlUtils.appendParameter(largestUrl, "level", level);

			} else {
				
				// Full region on a non-book image: with an explicit size, the stored rendition at
				// srcResolution is used unless a reference image exists.
				if (!size.equals("full")) {

					String sizeParams[] = size.split(",", 2);

					width = NumberUtils.toInt(sizeParams[0], 0);
					height = NumberUtils.toInt(sizeParams[1], 0);

					int dimension = width > 0 ? width : height;

					if (!media.getMediaType().equalsIgnoreCase("BOOK") && refMediaUrl == null) {
						
						largestUrl = ((LunaMedia) media).getUrl(srcResolution);
					}
				}
				
				
				// Falls back to the reference image, then to the largest available URL.
				if(largestUrl == null) {
					
					if (refMediaUrl != null) {
						 
						largestUrl = refMediaUrl;
				
					}
					else {
						
						largestUrl = ((LunaMedia) media).getLargestUrlAvailable();
					
					}
				}
				
				
				finalMediaUrl = largestUrl;

			}

			// When the source URL itself parses as an Image API request, the current request path
			// is replayed on the source host: the source's protocol and authority joined with this
			// request's URI.
			boolean isUrlIiif = true;

			try {
				
				ImageApiSelector.fromImageApiUri(new URI(finalMediaUrl));
			} catch (ResolvingException re) {
				isUrlIiif = false;
			}

			if (isUrlIiif) {
				
				URL url = new URL(finalMediaUrl);

				finalMediaUrl = url.getProtocol() + "://" + url.getAuthority() + request.getRequestURI();

			} else {
				
				// Output size resolved earlier; sent as finalW and finalH so the source can render
				// at that size.
				int finalW = (int) resultDim.getWidth();
				int finalH = (int) resultDim.getHeight();

				// Non-SID sources get the region corner, plus width and height only when the level
				// is 0, then the output size.
				if (!this.iiifService.isSidFile(largestUrl)) {

					if (!region.equals("full")) {
						
						String[] regionParams = region.split(",");

						finalMediaUrl = UrlUtils.appendParameter(finalMediaUrl, "x", regionParams[0]);
						finalMediaUrl = UrlUtils.appendParameter(finalMediaUrl, "y", regionParams[1]);

						if (level == 0) {
							finalMediaUrl = UrlUtils.appendParameter(finalMediaUrl, "width", regionParams[2]);
							finalMediaUrl = UrlUtils.appendParameter(finalMediaUrl, "height", regionParams[3]);
						}
					}

					finalMediaUrl = UrlUtils.appendParameter(finalMediaUrl, "finalW", finalW);
					finalMediaUrl = UrlUtils.appendParameter(finalMediaUrl, "finalH", finalH);
				
				} else {

					// A SID source on a non-book with a reference image is replaced by that
					// reference URL, which drops the parameters built so far.
					if (!media.getMediaType().equalsIgnoreCase("BOOK") && refMediaUrl != null) 
						finalMediaUrl = refMediaUrl;
				}
				
				// no need to rotate if 0 degrees
				if(!rotation.equals("0")) 
					finalMediaUrl = UrlUtils.appendParameter(finalMediaUrl, "rotation", rotation);

				try {

					log.debug("srcResolution: " + srcResolution + " scaleJpgLocally: " + scaleJpgLocally
							+ " isSizeFullOrPct: " + isSizeFullOrPct + " finalW: " + finalW + " finalH: " + finalH);

					// scale locally when the source resolution does not match the requested size
					if (srcResolution >= 0 && srcResolution < IMediaBatchProfileResolution.PIXEL_SIZES.length && (scaleJpgLocally && srcResolution <= 4 || this.iiifService.isSidFile(finalMediaUrl)) 
							&& !isSizeFullOrPct && Math.abs(IMediaBatchProfileResolution.PIXEL_SIZES[srcResolution] - Math.max(finalW, finalH)) > 2) { 
							
						// Reached only when srcResolution is a table index, the source is a SID
						// file or local scaling is on with srcResolution at most 4, the size was
						// explicit, and the rendition size differs from the output's longer side
						// by more than 2 pixels; e.g. a 1024 rendition for a 1000x750 output
						// differs by 24 and is scaled here.
						long startTime3 = System.currentTimeMillis();

						try {
							
							// A read failure is only logged; resultImg stays null, so the bytes
							// are relayed later instead.
							resultImg = ImageIO.read((new URL(finalMediaUrl)));

							resultImg = MediaSecurityHandler.getFasterScaledInstance(resultImg, finalW, finalH, true);
							
						} catch (IOException ioe) {
							
							log.error("Could not get image from: " + finalMediaUrl, ioe);
						}

						log.debug("Time elapse in read() and resize(): " + (System.currentTimeMillis() - startTime3)+"ms");
					}
					
					// png output and non-default qualities need the decoded image
					if (StringUtils.equals(format, "png") || !StringUtils.equals(quality, "default")) {

						try {	
							
							// Reuses the image scaled above when there is one, so scaling and the
							// quality change apply one after the other.
							if(resultImg == null) resultImg = ImageIO.read((new URL(finalMediaUrl)));
							// changeQuality returns null for a null image and the same image for
							// default or color.
							resultImg = changeQuality(resultImg, quality);
							
						} catch (IOException ioe) {
							
							log.error("Could not get image from: " + finalMediaUrl, ioe);
						}
					}
					
				} catch (Exception re) {
					
					// Any other failure in this block answers 400, flushes and closes the stream,
					// and returns.
					log.error("Error in image dimension: " + uri, re);

					request.setAttribute("IIIFError", re);

					response.setStatus(HttpServletResponse.SC_BAD_REQUEST);

					response.getOutputStream().flush();
					response.getOutputStream().close();

					return;
				}
					
			}

			// Any format other than png is served as jpg, which sets both the content type and the
			// ImageIO writer name.
			if (!StringUtils.equals(format, "png"))
				format = "jpg";
					
			log.debug("*******Media url = " + finalMediaUrl);

			response.setContentType("image/" + format);
			
			// Filename header such as "gray.png", from the requested quality and the served
			// format.
			response.setHeader("Content-disposition", "filename=" + quality + "." + format + ";");

			// Without a decoded image the bytes are relayed from the source URL; width and height
			// are the last values computed above.
			if(resultImg == null)
				this.iiifService.relayImage(finalMediaUrl, width, height, format, response);
			else {

				try {
					
					// Encodes the in-memory image straight into the response; a write failure sets
					// 400 and is logged.
					ImageIO.write(resultImg, format, response.getOutputStream());	
					response.setStatus(HttpStatus.OK.value());
					
				} catch (IOException ioe) {
					
					response.setStatus(HttpStatus.BAD_REQUEST.value());
					
					log.error("Could not return result image.", ioe);
				}

				// Releases the image's resources once it has been written.
				resultImg.flush();
				resultImg = null;
			}
			
			// Flushing and closing here ends the response on both the relayed and the encoded
			// path.
			response.getOutputStream().flush();
			response.getOutputStream().close();

			log.debug("***** getMediaImage(): " + (System.currentTimeMillis() - startTime) + "ms");

		} catch (MalformedURLException e) {

			// URL or I/O failures not handled further in end with 400 and a log entry.
			response.setStatus(HttpStatus.BAD_REQUEST.value());
			log.error("Error while retreiving IIIF image request", e);

		} catch (IOException e) {

			response.setStatus(HttpStatus.BAD_REQUEST.value());
			log.error("Error while retreiving IIIF image request", e);
		}
	}
	
	
	
	/**
	 * Applies an Image API quality to a decoded image: "gray" converts to the gray colour space,
	 * "bitonal" redraws onto a one-bit image of the same size, and any other value, including
	 * "default" and "color", returns the image as it is. Null gives null, and a conversion failure
	 * is logged and returns the original image.
	 */
	private BufferedImage changeQuality(BufferedImage master, String quality) {
		
		if(master == null) return null;
	
	    try {
	    
	    	if("gray".equals(quality)) {
	      
		    	// The destination is the source object itself, so the input image is converted in
		    	// place and returned.
		    	BufferedImage gray = master;  
		    	
				ColorConvertOp op = new ColorConvertOp(ColorSpace.getInstance(ColorSpace.CS_GRAY), null);
				op.filter(master, gray);
				
				return gray;
				
	    	} else if("bitonal".equals(quality)) {
	    		    
	    		// TYPE_BYTE_BINARY keeps one bit per pixel, so drawing onto it reduces each pixel
	    		// to black or white.
	    		BufferedImage bitonal = new BufferedImage(master.getWidth(), master.getHeight(), BufferedImage.TYPE_BYTE_BINARY);
	            
	            // Draw image
	            Graphics2D g2d =  bitonal.createGraphics();
	            g2d.drawImage(master, 0, 0, null);
	            g2d.dispose();
	            
	            return bitonal;
				
	    	} else if ("color".equals(quality)) {
		    	
	    		// fall through
		    }
			  
	    }catch(Exception  ex) {
			
			log.error("Cannot modify BufferedImage to: " + (quality==null ? "" : quality), ex);
		}
		
		return master;
	}
	
	/**
	 * Hands a IIIF URI given as a request parameter to IiifService.processRequest, which writes
	 * the response; the headers set UTF-8 JSON and allow any origin. A blank parameter writes
	 * nothing, and URI or I/O failures are only printed.
	 */
	@RequestMapping("/iiif/json")
	public void getJson(HttpServletRequest request, HttpServletResponse response) {

		String uri = ParameterManager.getUri(request);

		if (StringUtils.isNotBlank(uri)) {
			
			try {

				response.setCharacterEncoding("UTF-8");
				response.setContentType(MediaType.APPLICATION_JSON.toString());
				response.setHeader("Access-Control-Allow-Origin", "*");

				IiifService.processRequest(new URI(uri), response);

				response.getOutputStream().flush();
				response.getOutputStream().close();

			} catch (URISyntaxException e) {
				
				e.printStackTrace();
			} catch (IOException e) {

				e.printStackTrace();
			}
		}
	}

	/**
	 * info.json endpoint. A bare identifier path redirects to itself plus "/info.json". The
	 * identifier is checked and the media loaded, and an ImageService is built with the page or
	 * image size, one tile description and two profiles, then serialized without null fields.
	 */
	@RequestMapping({"/iiif/*", "/iiif/**/info.json"})
	public ModelAndView getMediaInfoNew(HttpServletRequest request, HttpServletResponse response) throws IOException {

		ModelAndView mv = new ModelAndView(new SimpleJsonView());

		String uri = request.getRequestURI();

		uri = uri.substring(uri.indexOf(IIIF_URL_PREFIX) + IIIF_URL_PREFIX.length());

		log.debug("uri =   " + uri);

		if (!uri.endsWith("/info.json")) {
			// The redirect target is the stripped IIIF part, not the whole request path.
			uri += "/info.json";
			return new ModelAndView(new RedirectView(uri));
		}
		// The identifier is everything before the last slash: "abcpage3/info.json" gives
		// "abcpage3", which is then split into media "abc" and page 3.
		String mediaId = uri.substring(0, uri.lastIndexOf("/"));
		int pageId = -1;
		if (mediaId.contains("page")) {

			// A non-numeric page suffix becomes page 0.
			pageId = NumberUtils.toInt(mediaId.substring(mediaId.indexOf("page") + 4));
			mediaId = mediaId.substring(0, mediaId.indexOf("page"));
		}

		if (!IIIFImageApiValidator.validateIdentifer(mediaId)) {

			request.setAttribute("IIIFError", "Invalid Identifier");
			throw new IIIFException("Invalid Identifier");
		}

		Media media = null;

		if (!"DEFAULT~0~0".equals(InsightCoreUtils.getCollectionIdFromLunaMediaId(mediaId))) {

			try {

				// Unlike the image endpoint, this lookup goes to InsightFacade with the last flag
				// true. A DataAccessException is reported as a permission issue, any other failure
				// as an invalid identifier.
				media = this.insight.getMedia(SessionManager.getAuthenticatedEntity(request).getCredentials(), mediaId, true);
				
				log.debug("largest url " + ((LunaMedia) media).getLargestUrlAvailable());

			} catch (DataAccessException dae) {

				request.setAttribute("IIIFError", "Permission Issue");
				throw new IIIFException("Permission Issue");

			} catch (Exception e) {

				request.setAttribute("IIIFError", "Invalid Identifier");
				throw new IIIFException("Invalid Identifier");
			}
		}

		// Only images and books get an info.json; other media types and the DEFAULT~0~0 case are
		// rejected.
		if (media == null || !(media.isImage() || media.isBook())) {
		
			request.setAttribute("IIIFError", "Invalid Identifier");
			throw new IIIFException("Invalid Identifier");
		}
		
		// The service @id is the context path, "/iiif/", the media id and, for a page, "page" plus
		// its number.
		ImageService mediaInfo = new ImageService(ParameterManager.getWebAppServletContext(request) + "/iiif/" + mediaId + (pageId > -1 ? "page" + pageId : ""));

		TileInfo tile = new TileInfo(tileSize);

		tile.setHeight(tileSize);
		
		
		// Books take the size from the book details' page lists, so the page index must be valid
		// for those lists.
		if (media.getMediaType().equalsIgnoreCase("BOOK")) {

			Map<String, Object> bookDetails = null;

			try {

				bookDetails = BookInfoManager.getBookDetails(((LunaMedia) media).getUrlSource(),
						bookTempFolder);
			} catch (Exception e) {

				throw new IIIFException("Invalid BOOK", new Exception("Failed to fetch book details"));
			}

			if (bookDetails != null) {

				@SuppressWarnings("unchecked")
				List<String> pageWidths = (List<String>) bookDetails.get("pageWidths");

				@SuppressWarnings("unchecked")
				List<String> pageHeights = (List<String>) bookDetails.get("pageHeights");

				mediaInfo.setWidth(Integer.parseInt(pageWidths.get(pageId)));
				mediaInfo.setHeight(Integer.parseInt(pageHeights.get(pageId)));
				
				// Book tiles advertise scale factors 1, 2, 4, 8, 16 and 32.
				tile.addScaleFactor(1, new Integer[] { 2, 4, 8, 16, 32 });
			}
		} else {

			mediaInfo.setHeight(((LunaMedia) media).getMaxHeight());
			mediaInfo.setWidth(((LunaMedia) media).getMaxWidth());

			int longSide = Math.max(((LunaMedia) media).getMaxWidth(), ((LunaMedia) media).getMaxHeight());

			float scale = longSide / 750.0F;
			
			// number of halvings that bring the long side down to 750 pixels
			int level = 0;
			
			if (scale <= 1)
				level = 0;
			
			else if (scale <= 2)
				level = 1;
			
			else if (scale <= 4)
				level = 2;
			
			else if (scale <= 8)
				level = 3;
			
			else if (scale <= 16)
				level = 4;
			
			else if (scale <= 32)
				level = 5;
			
			else if (scale <= 64)
				level = 6;
			
			else
				level = 7;
			int[] scaleFactors = new int[level+1];
			// Adds factors 2^0 up to 2^level: a 6000-pixel long side gives scale 8, level 3 and
			// factors 1, 2, 4, 8. The ladder stops at level 7, so any larger image gets factors up
			// to 128.
			for(int i=0; i<= level; i++)
			{
				tile.addScaleFactor((int) (Math.pow(2, i)),new Integer[]{});
			}
		
		}

		List<TileInfo> tiles = new ArrayList<TileInfo>();

		tiles.add(tile);

		mediaInfo.setTiles(tiles);
		
		// Lists the level-two compliance URI first, then the profile object with the qualities,
		// formats and features this controller supports.
		mediaInfo.addProfile(ImageApiProfile.LEVEL_TWO.getIdentifier().toString());
		
		mediaInfo.addProfile(getImageProfile());				

		// NON_NULL leaves unset fields out of the JSON.
		ObjectMapper iiifMapper = new IiifObjectMapper();
		iiifMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);

		mv.addObject("object", iiifMapper.writerWithDefaultPrettyPrinter().writeValueAsString(mediaInfo));

		return mv;
	}

	// moves the profile object into an array without its @context and @id
	private String repairImageProfile(ImageService mediaInfo) {
		
		// Serializes mediaInfo and reads it back with json-lib so the profile can be edited as a
		// plain object.
		ObjectMapper iiifMapper = new IiifObjectMapper();
		
		JSONObject jsonObj = new JSONObject();
		try {
			String json = iiifMapper.writerWithDefaultPrettyPrinter().writeValueAsString(mediaInfo);
		
			jsonObj = JSONObject.fromObject(json);
		} catch (JsonProcessingException e) {
			e.printStackTrace();
		}
		// Expects a profile object; if serialization failed, jsonObj is empty and remove returns
		// null.
		JSONObject profile = (JSONObject) jsonObj.remove("profile");
	    
		profile.remove("@context");
		
		profile.remove("@id");

		JSONArray profs = new JSONArray();
		profs.add(profile);
		
		jsonObj.accumulate("profile", profs);
		
		
	
		return jsonObj.toString();
	}

	
	/**
	 * Runs one page of a media search over the collections in session context and records the hit
	 * total on iiifCollection. An offset smaller than the page size counts as 0 (offset 3 with
	 * page size 5 starts at 0), and page sizes over 250 are cut to 250. Returns null when the
	 * criteria are empty or nothing matches.
	 */
	private List<Media> searchMedia(MediaSearchCriteria searchCriteria, HttpServletRequest request, Collection iiifCollection, int offset, int pageSize) {

		MediaSearchResult sr = null;
		
		List<Media> mediaList = null;

		List<MediaCollection> mcs = SessionManager.getCollectionsInContext(request);
		
		if(offset < pageSize) offset = 0;
		if(pageSize > 250) pageSize = 250;
		
		try {
	
			// An InvalidSearchQuery here is swallowed, leaving the criteria as they were.
			searchCriteria.findAllMedia(mcs);
			
		} catch (InvalidSearchQuery isq) {
			
			// no permission for any collection
		}
	
		if (searchCriteria != null && !searchCriteria.isEmpty()) {
			
			sr = this.insight.findMedia(searchCriteria, offset, pageSize);
		
			if (sr != null && !sr.isEmpty()) {
				
				// The total is the search's full hit count, not the length of the page returned.
				iiifCollection.setTotal((int) sr.getTotalNumberOfResults());
				mediaList = this.insight.getMediaFromSearchResult(sr, SessionManager.getAuthenticatedEntity(request), true);
			}
		}

		return mediaList;
	}

	/**
	 * Saves the current search as a shareable manifest and answers with its URL in a JsonView.
	 * When the query names no collection limit, the session's collections are appended to the
	 * stored query, e.g. "dogs" becomes "dogs LIMIT:c1,c2," with a trailing comma. A parse failure
	 * answers FAILED with a message picked by whether the user has collections.
	 */
	@RequestMapping("/iiif/**/shareManifest")
	public ModelAndView getMediaSearchManifestUrl(HttpServletRequest request, HttpServletResponse response) throws ServletException {
		
		response.setHeader("Access-Control-Allow-Origin", "*");

		ModelAndView mv = new ModelAndView(new JsonView());

		SimpleActionResponse theResponse = null;

		Authenticable authenticable = null;

		authenticable = SessionManager.getAuthenticatedEntity(request);

		String query = ParameterManager.getQuery(request);
		StringBuilder queryStr = null;

	
		List<MediaCollection> collectionList = null;

		MessageManager.MessageKeys errorMessageKey = null;

		MediaSearchCriteria searchCriteria = new MediaSearchCriteria();
		searchCriteria.setAuthenticable(authenticable);

		if (query != null) {
			queryStr = new StringBuilder(query.trim());
		} else {
			queryStr = new StringBuilder();
		}

		try {
			// May throw InvalidSearchQuery, answered at the end with a FAILED response.
			searchCriteria.parse(query, authenticable.getMediaCollections(), false);

			// If limit is not in the query string
			if (CollectionUtils.isEmpty(searchCriteria.getCollectionLimit())) {

				collectionList = SessionManager.getCollectionsInContext(request);

				if (CollectionUtils.isNotEmpty(collectionList)) {
					
					// Only the stored query text gets the limit; searchCriteria itself is not
					// changed by it.
					queryStr.append(" LIMIT:");

					for (MediaCollection collection : collectionList) {
						queryStr.append(collection.getId()).append(",");
					}
				}
			}
		
			String iiifBaseUrl = ParameterManager.getWebAppServletContext(request) + "/iiif/";
			String mappedUrl = ParameterManager.getMappedUrl(request);
			String label = ParameterManager.getLabel(request);
			
			
			// decodes uri
			String sourceUrl = InsightWebUtils.constructDecodedString(mappedUrl);
			
			// extract token if any
			String messageToken = UrlUtils.extractTokenFromUrl(sourceUrl, ParameterManager.ParamNames.message_token.toString());
	             String description = null;
	            if (messageToken != null) {
	                    // The token is removed from the stored URL; its claims set the label from
	                    // "prompt", the description from "a", and a "mid" parameter from the
	                    // joined "mid" list, e.g. ["m1","m2"] gives "m1,m2".
	                    sourceUrl = UrlUtils.stripParameter(sourceUrl,"message_token");
	                    try {
		                        Claims claims = JwtDecoder.decodeToken(messageToken);
		                        label = (String)claims.get("prompt");
		                        description = (String)claims.get("a");
		                        List midList = claims.get("mid", List.class);
		                        String mid = midList != null && midList.size() > 0? String.join(",",midList) : "";
				
		                        // construct the mid
		                        sourceUrl = UrlUtils.appendParameter(sourceUrl, ParameterManager.ParamNames.mid.toString(), mid);
	                    } catch (Exception e) {
	                    	// A token that cannot be decoded leaves the label, description and URL
	                    	// as they were; only standard output records it.
	                    	System.out.println("Error in decoding token in constructUrl()");
	                    }
	            }
			// Stores base URL, source URL, owner id, query with its limit, label and description;
			// the returned manifest's URL becomes the response message.
			MediaManifest manifest = insight.saveManifest(iiifBaseUrl, sourceUrl, authenticable.getId(), queryStr.toString(), label, description);
            theResponse = new SimpleActionResponse(manifest.getManifestUrl(), ActionResponse.Status.SUCCESS);
            mv.addObject("object", theResponse);
			
		} catch (InvalidSearchQuery e) {

			// A user whose collections are not null gets the no-collection message; one with null
			// collections gets the invalid-query message.
			if (authenticable.getMediaCollections() != null) {

				errorMessageKey = MessageManager.MessageKeys.NO_MEDIA_COLLECTION_ERROR;

			} else {

				errorMessageKey = MessageManager.MessageKeys.INVALID_QUERY_ERROR;

			}

			theResponse = new SimpleActionResponse(WebMessageManager.getMessage(errorMessageKey, request),
					ActionResponse.Status.FAILED);

			mv.addObject("object", theResponse);

			return mv;
		}

		return mv;
	}

	/**
	 * Collection for a media group at /iiif/collection/g/{mgid}, or one page of it at
	 * /iiif/collection/g/{mgid}/{page}. All members are fetched at once, each image or book
	 * becomes a manifest reference, and the page size is the session attribute "pgs". A large
	 * group gives a collection pointing at page 0, a page request gets a slice from
	 * constructResourcePage, and an unknown group answers an empty string.
	 */
	@RequestMapping("/iiif/collection/g/**")
	public ModelAndView getManifestViewGroup(HttpServletRequest request, HttpServletResponse response) throws Exception {

		ModelAndView mv = new ModelAndView(new SimpleJsonView());

		String json = StringUtils.EMPTY;
		
		String url = URLDecoder.decode(request.getRequestURI(), "UTF-8");
		int indexOfGroupId = url.indexOf("iiif/collection/g/") + "iiif/collection/g/".length();
		
		String groupIdString = url.substring(indexOfGroupId);
		boolean isPageResource = false;
		boolean isPagingRequired = false;
		int pageOffset = -1;
		
		// "17/2" gives group "17" and page 2; a non-numeric page becomes 0, and a non-numeric
		// group id becomes -1 below.
		if (groupIdString.indexOf("/") > 0) {
			
			isPageResource = true;
			pageOffset = NumberUtils.toInt(groupIdString.substring(groupIdString.indexOf("/") + 1), 0);
			groupIdString = groupIdString.substring(0, groupIdString.indexOf("/"));
		}
		
		int mgid = NumberUtils.toInt(groupIdString, -1);

		User user = SessionManager.getUser(request);

		MediaSearchResult sr = null;
		
		MediaGroup group = this.insight.getMediaGroup(mgid, user, null);

		if (group != null) {
			
			// The session attribute "pgs" has to be set, since the cast unboxes it to int.
			int pageSize = (int) request.getSession().getAttribute("pgs");
			
			sr = this.insight.mediaSearchResultByGroupAllCollections(SessionManager.getAuthenticatedEntity(request), group);
			
			List<Media> mediaList = null;
			
			if (sr != null && !sr.isEmpty()) {

				// Passing the total hit count as the limit fetches every member in one call.
				mediaList = this.insight.getMediaFromSearchResult(sr, SessionManager.getAuthenticatedEntity(request), (int) sr.getTotalNumberOfResults(), true);
			}
			
			String iiifBaseUrl = ParameterManager.getWebAppServletContext(request) + "/iiif/";
			
			Collection iiifCollection = new Collection(iiifBaseUrl + "collection/g/" + mgid, "Media Group - " + group.getDisplayName());
			String description = group.getDescription();

			if (description != null)
				iiifCollection.setDescription(new PropertyValue(description));

			// The default seeAlso is the group's view page; a non-empty mappedUrl parameter
			// replaces it.
			String seeAlso = ParameterManager.getWebAppServletContext(request) + "/view/group/" + mgid;

			List<OtherContent> seeAlsoList = new ArrayList<OtherContent>();
			seeAlsoList.add(new OtherContent(seeAlso));
			iiifCollection.setSeeAlso(seeAlsoList);

			String mappedUrlDecoded = null;

			try { 

				mappedUrlDecoded = java.net.URLDecoder.decode(ParameterManager.getMappedUrl(request), "UTF-8");

				if (StringUtils.isNotEmpty(mappedUrlDecoded)) {

					seeAlsoList = new ArrayList<OtherContent>();

					seeAlsoList.add(new OtherContent(mappedUrlDecoded));
					iiifCollection.setSeeAlso(seeAlsoList);
				}

			} catch (UnsupportedEncodingException e1) {
				
				e1.printStackTrace();
			}

			List<ImageContent> logos = new ArrayList<ImageContent>();
			// The logo URL is the web domain plus the configured logo path message.
			logos.add(new ImageContent(ParameterManager.getWebAppDomain(request) + WebMessageManager.getMessage(MessageManager.MessageKeys.IIIF_LOGO_URL, request)));
			iiifCollection.setLogos(logos);
			
			List<Manifest> manifestList = new ArrayList<Manifest>();

			for (int i = 0, n = mediaList == null ? 0 : mediaList.size(); i < n; i++) {

				// Only LunaMedia images and books are listed; other members are skipped and not
				// counted in the total.
				if (mediaList.get(i) instanceof LunaMedia && (((LunaMedia) mediaList.get(i)).isImage() || ((LunaMedia) mediaList.get(i)).isBook())) {

					String mediaTitle = ((LunaMedia) mediaList.get(i)).getDisplayTitle();
					
					Manifest manifest = new Manifest(iiifBaseUrl + "m/" + ((LunaMedia) mediaList.get(i)).getId() + "/manifest",
							StringUtils.isEmpty(mediaTitle) ? WebMessageManager.getMessage(MessageManager.MessageKeys.IIIF_MEDIA_DEFAULT_TITLE, request) : mediaTitle);
					
					manifestList.add(manifest);
					
					// The attribution is the collection name of the first media listed.
					if (iiifCollection.getAttribution() == null)
					    iiifCollection.setAttribution(new PropertyValue(((LunaMedia) mediaList.get(i)).getCollection().getCollectionName()));
				}

			}
			
			// total counts the manifests built, which can be lower than the group's size.
			int total = manifestList == null ? 0 : manifestList.size();

			iiifCollection.setTotal(total);
			
			List<Resource> within = new ArrayList<Resource>();
			
			within.add(new Collection(iiifBaseUrl + "collection/g/" + mgid, "Media Group - " + group.getDisplayName()));

			// Paging applies only when there are more manifests than fit on one session page.
			if (total > pageSize)
			    isPagingRequired = true;
			
			if (isPageResource) {
				
				 // The whole manifest list was loaded, so the page is sliced here: page 2 with
				 // size 5 gets items 10 to 14.
				 iiifCollection = constructResourcePage(iiifBaseUrl + "collection/g/" + mgid + "/" + pageOffset, 
					"Media Group - " + group.getDisplayName(), description, total, logos, seeAlsoList, pageOffset, pageSize, manifestList, true);
				 
				 iiifCollection.setWithin(within);
				 
			} else if (isPagingRequired) {

				// Without a page number the manifests are left out and the client follows the
				// first link to page 0.
				iiifCollection.setFirst(new Collection(iiifBaseUrl + "collection/g/" + mgid + "/0", "Media Group - " + group.getDisplayName()));
				iiifCollection.setTotal(total);
				iiifCollection.setStartIndex(0);
				iiifCollection.setWithin(within);
				
			} else {

				// Groups that fit on one page carry all their manifests inline.
				iiifCollection.setManifests(manifestList);
			}
			try {
				
				ObjectMapper iiifMapper = new IiifObjectMapper();
				json = iiifMapper.writerWithDefaultPrettyPrinter().writeValueAsString(iiifCollection);
			} catch (JsonProcessingException e) {
				
				e.printStackTrace();
			}
		}

		mv.addObject("object", json);

		return mv;
	}
	
	/**
	 * Builds one page of a paged collection, or returns null for a null list, a negative page, a
	 * non-positive page size or an empty id. The page starts at pageNumber*pageSize and links the
	 * next page when items remain. With offsetManifestList the list is sliced here; otherwise it
	 * is taken to hold just this page already.
	 */
	private Collection constructResourcePage(String id, String label, String description,
			int total, List<ImageContent> logos, List<OtherContent> seeAlsoList, int pageNumber, int pageSize, List<Manifest> manifests, boolean offsetManifestList ) {
		
		if(manifests == null || pageNumber < 0 || pageSize <= 0 || StringUtils.isEmpty(id))	
			return null;
			
		int offset = pageNumber * pageSize;
			
		Collection collectionPage = new Collection(id, label + "; Page - " + pageNumber);
		
		// The next id swaps the last path segment: ".../g/17/2" with size 5 and total 16 links
		// ".../g/17/3", since 16 > 10+5.
		if (total > offset + pageSize)
			collectionPage.setNext(new Collection(StringUtils.substringBeforeLast(id, "/") + "/" + (pageNumber + 1), label + "; Page - " + (pageNumber + 1)));
		
		// The slice ends at the list size, so the last page can be short: 12 items with size 5
		// give items 10 and 11 on page 2.
		if (offsetManifestList)
			collectionPage.setManifests(manifests.subList(offset, Math.min(offset + pageSize, manifests.size())));
		else
			collectionPage.setManifests(manifests);
	
		collectionPage.setDescription(new PropertyValue(description));
		collectionPage.setTotal(total);
		// startIndex equals the page's offset into the whole result.
		collectionPage.setStartIndex(offset);
		
		return collectionPage;
	}
	
	
	/**
	 * Collection for a saved search at /iiif/collection/s/{manifestId}, optionally followed by a
	 * page. The stored query plus the source URL's facets, sort and paging rebuild the criteria,
	 * the search runs for just the requested page, and the result is shaped as a full collection,
	 * a pointer to page 0 or a single page. A missing manifest answers an empty string.
	 */
	@RequestMapping("/iiif/collection/s/**") 
	public ModelAndView getManifestCollection(HttpServletRequest request, HttpServletResponse response) throws Exception {

		ModelAndView mv = new ModelAndView(new SimpleJsonView());

		String json = "";
		
		String url = URLDecoder.decode(request.getRequestURI(), "UTF-8");
		int indexOfManifestId = url.indexOf("iiif/collection/s/") + "iiif/collection/s/".length();
		boolean isPageResource = false;
		boolean isPagingRequired = false;
		
		String manifestId = url.substring(indexOfManifestId);
		int pageOffset = -1;
		
		if (manifestId.indexOf("/") > 0) {
			
			isPageResource = true;
			pageOffset = NumberUtils.toInt(manifestId.substring(manifestId.indexOf("/") + 1), 0);
			manifestId = manifestId.substring(0, manifestId.indexOf("/"));
		}
		
		List<MediaCollection> mcs = SessionManager.getCollectionsInContext(request);
		
		Authenticable authenticable = SessionManager.getAuthenticatedEntity(request);
		
		MediaManifest collectionManifest = this.insight.getManifest(manifestId);
		
		if (collectionManifest != null) {
			
			// Spaces are re-encoded after decoding so the URL can be read for its parameters.
			String mappedUrlDecoded = java.net.URLDecoder.decode(collectionManifest.getSourceUrl(), "UTF-8");
			mappedUrlDecoded = StringUtils.replace(mappedUrlDecoded, " ", "%20");
			
			// Page size from the stored pgs parameter, default 5; the page comes from the path,
			// else from the stored offset parameter, default 0.
			int pageSize = NumberUtils.toInt(UrlUtils.getParameter(mappedUrlDecoded, "pgs"), 5);
			if (pageOffset == -1)
				pageOffset = NumberUtils.toInt(UrlUtils.getParameter(mappedUrlDecoded, PagedResults.PARAMETER_OFFSET), 0);

			String query = collectionManifest.getManifestData();
	        MediaSearchCriteria searchCriteria = new MediaSearchCriteria();
			searchCriteria.setAuthenticable(authenticable);

			if (query != null) {
				query = query.trim();
			}

			try {
	
				searchCriteria.parse(query, authenticable.getMediaCollections(), false);
				// Facets are read from the stored source URL, not from this request.
				MediaSearchUtils.addFacetsToSeachCriteria(collectionManifest.getSourceUrl(), searchCriteria);
				
				// Sort fields come as "title,-date" and are added in order; any leading "-" sets
				// the criteria's single sort-order flag to true.
				String sortParams = UrlUtils.getParameter(mappedUrlDecoded, ParameterManager.ParamNames.sort.toString());
				
				if (StringUtils.isNotEmpty(sortParams)) {
					
					String[] fieldNames = StringUtils.split(sortParams, ",");

					for (String fieldName : fieldNames) {
						
						if (StringUtils.isNotEmpty(fieldName)) {
							
							if (fieldName.startsWith("-")) {
								
								fieldName = fieldName.substring(1);
								
								searchCriteria.setSortOrder(true);
							}

							searchCriteria.addSortField(insight.getMediaField(searchCriteria.getCollectionLimit(), fieldName));
							if (!searchCriteria.getSortByRequest())
								searchCriteria.setSortByRequest(true);
						}
					}
				}
				
				
				// Without a limit in the query, the search covers the session's collections.
				if (CollectionUtils.isEmpty(searchCriteria.getCollectionLimit())) {

					searchCriteria.setCollectionLimit(SessionManager.getCollectionsInContext(request));
				}
				
				List<MediaField> fields = new ArrayList<MediaField>();

				// get fields for all allowed collections per this user so that we can format
				// query responses, and otherwise display fields, regardless of whether this project
				// is limited to a collection or not
				for (MediaCollection mc : mcs)
					fields.addAll(this.insight.getMediaFields(mc));
				
				searchCriteria.setMediaFields(fields);
				// Writes the criteria's collection limit back into the session, so later requests
				// in the same session see these collections.
				SessionManager.setCollectionsInContext(request, searchCriteria.getCollectionLimit());
				
				String iiifBaseUrl = ParameterManager.getWebAppServletContext(request) + "/iiif/";
				
				// The id carries the page only when it is above 0.
				Collection iiifCollection = new Collection(iiifBaseUrl + "collection/s/" + manifestId + (pageOffset > 0 ? "/" + pageOffset : ""), 
						StringUtils.isNotBlank(collectionManifest.getDisplayName()) ? collectionManifest.getDisplayName() : "Media Search");
				
				List<OtherContent> seeAlsoList = new ArrayList<OtherContent>();
				String seeAlso = collectionManifest.getSourceUrl(); 
				seeAlsoList.add(new OtherContent(seeAlso));
				
				iiifCollection.setSeeAlso(seeAlsoList);
	
			 	List<ImageContent> logos = new ArrayList<ImageContent>();
				logos.add(new ImageContent(ParameterManager.getWebAppDomain(request) +  WebMessageManager.getMessage(MessageManager.MessageKeys.IIIF_LOGO_URL, request)));
				iiifCollection.setLogos(logos);
				
				// The offset is page times size: page 2 of size 5 starts at 10. searchMedia also
				// sets the collection total.
				List<Media> mediaList = searchMedia(searchCriteria, request, iiifCollection, pageOffset * pageSize, pageSize);
				
				List<Manifest> manifestList = new ArrayList<Manifest>();
				
				if (mediaList != null && mediaList.size() > 0) {
	
					for (int i = 0, n = mediaList.size(); i < n; i++) {

						LunaMedia lm = (LunaMedia) mediaList.get(i);

						if (mediaList.get(i) instanceof LunaMedia && (lm.isImage() || lm.isBook())) {

							String mediaTitle = lm.getDisplayTitle();

							// Media with its own URI keeps that URI as the manifest id.
							Manifest manifest = new Manifest(lm.getUri() == null ? iiifBaseUrl + "m/" + lm.getId() + "/manifest" : lm.getUri(),
									StringUtils.isEmpty(mediaTitle) ? WebMessageManager.getMessage(MessageManager.MessageKeys.IIIF_MEDIA_DEFAULT_TITLE, request) : mediaTitle);
							
							manifestList.add(manifest);
						}
					}
					
					iiifCollection.setAttribution(new PropertyValue(((LunaMedia) mediaList.get(0)).getCollection().getCollectionName()));
				}
				
				int total = iiifCollection.getTotal() != null ? iiifCollection.getTotal() : 0;
				 
				List<Resource> within = new ArrayList<Resource>();
				
				within.add(new Collection(iiifBaseUrl + "collection/s/" + manifestId));
				
				if (total > pageSize)
					isPagingRequired = true;
				
				if (isPageResource) {
					
					// offsetManifestList is false because the search already returned only this
					// page; the display name also serves as the description.
					iiifCollection = constructResourcePage(iiifBaseUrl + "collection/s/" + manifestId + "/" + pageOffset, 
							StringUtils.isNotBlank(collectionManifest.getDisplayName()) ? collectionManifest.getDisplayName() : "Media Search", 
							StringUtils.isNotBlank(collectionManifest.getDisplayName()) ? collectionManifest.getDisplayName() : "Media Search",
							total, logos, seeAlsoList, pageOffset, pageSize, manifestList, false);
					
					iiifCollection.setWithin(within);
					
				} else if(isPagingRequired) {
					 
					// Without a page number the client is pointed at page 0 and given the total.
					iiifCollection.setFirst(new Collection(iiifBaseUrl + "collection/s/" + manifestId + "/" + 0));
					iiifCollection.setTotal(total);
					iiifCollection.setStartIndex(0);
					
					iiifCollection.setWithin(within);
					
				} else {
					
					iiifCollection.setManifests(manifestList);
				}

				ObjectMapper iiifMapper = new IiifObjectMapper();
				json = iiifMapper.writerWithDefaultPrettyPrinter().writeValueAsString(iiifCollection);

			} catch (JsonProcessingException e) {

				e.printStackTrace();

			}

		}

		mv.addObject("object", json);

		return mv;
	}

    /**
     * Annotation list for one media at /iiif/m/{mediaId}/list/luna, paged as /list/luna/l{n}.
     * Annotations are fetched a page at a time and mapped against the media's manifest, and audio,
     * video and misc media also get a painting annotation for their source. Lookup errors throw
     * IIIFException, and a CORS origin found on the request is passed to the view.
     */
    @RequestMapping("/iiif/m/**/list/luna")
    public ModelAndView getAnnotationList(HttpServletRequest request, HttpServletResponse response) throws Exception {

        ModelAndView mv = new ModelAndView(new SimpleJsonView());

        String json = "";
        
        String url = URLDecoder.decode(request.getRequestURI(), "UTF-8");
        // The media id runs from after "iiif/m/" to the next slash: ".../iiif/m/abc/list/luna/l3"
        // gives "abc" and page 3.
        int indexOfMediaId = url.indexOf("iiif/m/") + 7;
        
        String mediaId = url.substring(indexOfMediaId, url.indexOf("/", indexOfMediaId));
        String pageNumStr = url.indexOf("list/luna/l") > 0 ? url.substring(url.indexOf("list/luna/l") + "list/luna/l".length()) : null;
		// No "l" suffix means page 1; a non-numeric suffix gives 0.
		int pageNum = pageNumStr == null ? 1  : NumberUtils.toInt(pageNumStr);
        
		Media media = null;
		
		if (! "DEFAULT~0~0".equals(InsightCoreUtils.getCollectionIdFromLunaMediaId(mediaId))) {
		        
			try {
		        	
				media = this.iiifService.getMedia(SessionManager.getAuthenticatedEntity(request).getCredentials(), mediaId, true);
				    
			} catch (DataAccessException e) {
		        	
				request.setAttribute("IIIFError", "Permission Issue");
				throw new IIIFException("Permission Issue");
			}
		}
		
		if (media == null) {
			
			request.setAttribute("IIIFError", "Invalid Identifier");
			throw new IIIFException("Invalid Identifier");
		}
    		
		String iiifBaseUrl = ParameterManager.getWebAppServletContext(request) + "/iiif/";
			
    		AnnotationList list = new AnnotationList(iiifBaseUrl + "m/" + mediaId + "/list/luna");

		User user = SessionManager.getUser(request);

		int total = this.insight.getAnnotationCount(mediaId, -1, user);

		// Paging fields appear only when there are more annotations than one page: with page size
		// 1000 and 2500 annotations, page 2 starts at 1000 and links l3, while page 3 has no next
		// link.
		if (total > this.annotationPageSize) {
		
			list.setStartIndex((pageNum - 1) * this.annotationPageSize);
		
			if (pageNum * this.annotationPageSize < total)
				list.setNext(new AnnotationList(list.getIdentifier().toString() + "/l" +  (pageNum + 1)));
		} 

		// Page 3 of size 1000 fetches from offset 2000.
		int offset = (pageNum - 1) * this.annotationPageSize;	
		
		long startTime = System.currentTimeMillis();
		List<Annotation> annotations = iiifService.getAnnotations(mediaId, -1, user, offset, this.annotationPageSize);
		System.out.println("*********************[mrm] getAnnotations: "+(System.currentTimeMillis() - startTime)+"ms count:"+annotations.size());
		
    		List<de.digitalcollections.iiif.model.openannotation.Annotation> iiifAnnotList = new ArrayList<>();
    		
		if (annotations != null) {

			Manifest manifest = iiifService.constructManifest(request, mediaId);
			
	        long startTime2 = System.currentTimeMillis();
	        
			for (Annotation annot : annotations) {

				try { 

					// An annotation that fails to map is logged and left out of the list.
					iiifAnnotList.add(IiifMapper.toIiif(annot, manifest, iiifBaseUrl, media));
						
				} catch (Exception e) {
						
					log.error("Could not add annotation: " + annot.getId() + " for media ID: " + mediaId + " to list", e);
				}
			}
			System.out.println("*********************[mrm] processAnnotations: "+(System.currentTimeMillis() - startTime2)+"ms");
			list.setResources(iiifAnnotList);
		}
		
		// The painting annotation pointing at the source URL comes after the mapped annotations.
		if(media instanceof LunaMedia && (media.isAudio() || media.isVideo() || media.isMisc())) { 
			de.digitalcollections.iiif.model.openannotation.Annotation a = new de.digitalcollections.iiif.model.openannotation.Annotation(Motivation.PAINTING);
			SpecificResource thismedia = new SpecificResource(((LunaMedia) media).getUrlSource());
			
			a.setResource(thismedia);
			iiifAnnotList.add(a);
			
			
		}

        try {

            ObjectMapper iiifMapper = new IiifObjectMapper();

            json = iiifMapper.writerWithDefaultPrettyPrinter().writeValueAsString(list);

        } catch (JsonProcessingException e) {

            e.printStackTrace();
        }

        mv.addObject("object", json);
     
        // The origin is forwarded as a model entry for the view to turn into the CORS header.
        Object corsOrigin = request.getAttribute("cors.request.origin");
       
      	if (corsOrigin != null && corsOrigin instanceof String) {			
 			mv.addObject("cors.request.origin", corsOrigin);// set CORS header
      	}
      	       
      	return mv;
    }
    
    /**
     * Annotation page endpoint /iiif/3/{mediaId}/annopage with an optional page id; the JSON comes
     * from IiifService.getAnnotationPageJson with the request, the page size and the body purpose,
     * and any failure answers "[]". A page id like "p3" parses to 3, while anything else leaves 1.
     */
    @RequestMapping(path = {
        "/iiif/3/{mediaId}/annopage",
        "/iiif/3/{mediaId}/annopage/{pageId}"
    })
    public ModelAndView getAnnotationPage(@PathVariable String mediaId,
                                          @PathVariable(required = false) String pageId,
                                          HttpServletRequest request, HttpServletResponse response) throws Exception {
        ModelAndView mv = new ModelAndView(new SimpleJsonView());
        String json;
        int pageNum = 1;
        if (pageId != null) {
            // Extract the page number from the pageId:
            if (pageId.startsWith("p")) {
                try {
                    pageNum = Integer.parseInt(pageId.substring(1));
                } catch (NumberFormatException ex) {
                    // Ignore the non-numeric pageId
                    pageNum = 1;
                }
            }
        }
        try {
                json = iiifService.getAnnotationPageJson(request, annotationPageSize, bodyPurpose);
        } catch (Exception e1) {
                log.error("Could not get annotation list", e1);
                json = "[]";
        }
        mv.addObject("object", json);
        Object corsOrigin = request.getAttribute("cors.request.origin");
        if (corsOrigin instanceof String) {
            mv.addObject("cors.request.origin", corsOrigin);// set CORS header
        }
        return mv;
    }

   
	/**
	 * Manifest for one media at /iiif/m/{mediaId}/manifest, built by
	 * IiifService.constructManifest. An IIIFException answers {"error": message}, any other
	 * failure "{}", and a serialization failure an empty string.
	 */
	@RequestMapping("/iiif/m/**/manifest")
	public ModelAndView getManifestMediaNew(HttpServletRequest request, HttpServletResponse response)
			throws Exception {

		long startTime = System.currentTimeMillis();
		
		ModelAndView mv = new ModelAndView(new SimpleJsonView());

		String url = URLDecoder.decode(request.getRequestURI(), "UTF-8");
		int indexOfMediaId = url.indexOf("iiif/m/") + 7;
		String mediaId = url.substring(indexOfMediaId, url.indexOf("/", indexOfMediaId));

		String json = StringUtils.EMPTY;
		
		try {
			
			Manifest manifest = iiifService.constructManifest(request, mediaId);
			
			ObjectMapper iiifMapper = new IiifObjectMapper();
			json = iiifMapper.writerWithDefaultPrettyPrinter().writeValueAsString(manifest);
			// Writes the build time to standard output.
			System.out.println("##########[mrm]  manifest: "+(System.currentTimeMillis() -startTime)+"ms");

		} catch (JsonProcessingException e) {
			
			log.error("Could not process Json", e);
			e.printStackTrace();
		
		} catch (IIIFException ie) {
			
			json = "{ \"error\": \"" + ie.getMessage() + "\" }";
			log.error("Error in creating manifest", ie);
			
		} catch (Exception e) {

			json = "{}";
			log.error("Error in creating manifest", e);
		} 

		mv.addObject("object", json);

		return mv;
	}

	/**
	 * Shared manifest by token, the path segment before manifest.json: "/iiif/abc/manifest.json"
	 * reads "abc". Its stored data is the shared search (saveManifest), so the answer is a
	 * redirect to the manifest's own URL, the search's IIIF collection.
	 */
	@RequestMapping("/iiif/**/manifest.json")
	public ModelAndView getMediaManifest(HttpServletRequest request, HttpServletResponse response) throws Exception {

		String requestURI = request.getRequestURI();
		// Splitting on "/" puts the token second from the end: "/ctx/iiif/abc/manifest.json" ends
		// with "abc", "manifest.json".
		String[] uriParts = requestURI.split("/");
		String manifestIdString = uriParts[uriParts.length - 2];
		
		MediaManifest manifest = this.insight.getManifest(manifestIdString);
	
		return new ModelAndView(new RedirectView(manifest.getManifestUrl()));
	}

	/**
	 * Canvas for one image or book at a /iiif/m/{mediaId}/canvas/c... path; anything else throws
	 * IIIFException.
	 */
	@RequestMapping("/iiif/m/**/canvas/c*")
	public ModelAndView getManifestCanvas(HttpServletRequest request, HttpServletResponse response) throws Exception {

		ModelAndView mv = new ModelAndView(new SimpleJsonView());

		String json = StringUtils.EMPTY;

		String url = URLDecoder.decode(request.getRequestURI(), "UTF-8");
		int indexOfMediaId = url.indexOf("iiif/m/") + 7;
		
		String mediaId = url.substring(indexOfMediaId, url.indexOf("/", indexOfMediaId));
		
		Media media = null;
		
		if (! "DEFAULT~0~0".equals(InsightCoreUtils.getCollectionIdFromLunaMediaId(mediaId))) {
		
			try {
			    	
				media = this.insight.getMedia(SessionManager.getAuthenticatedEntity(request).getCredentials(), mediaId, true);
				    
			} catch (DataAccessException e) {
			    	
				request.setAttribute("IIIFError", "Permission Issue");
				throw new IIIFException("Permission Issue");
			}
		}

		if (media == null || !(media.isImage() || media.isBook())) {
		
			request.setAttribute("IIIFError", "Invalid Identifier");
			throw new IIIFException("Invalid Identifier");
		}

		String iiifBaseUrl = ParameterManager.getWebAppServletContext(request) + "/iiif/";

		Canvas canvas = null;
		// For a book the number after "/page" picks the page, and a non-numeric one gives page 0.
		if (media instanceof LunaMedia && (media.getMediaType().equalsIgnoreCase("BOOK"))) {
			// page number follows "/page" in the url
			int indexOfPageId = url.indexOf("/page", indexOfMediaId) + 5;
			String page = url.substring(indexOfPageId);
				
			canvas = IiifMapper.getBookCanvas(media,  BookInfoManager.getBookDetails(((LunaMedia) media).getUrlSource(),
					bookTempFolder), NumberUtils.toInt(page, 0), iiifBaseUrl);

		} else {

			canvas = IiifMapper.getCanvas(media, iiifBaseUrl);
		}
		try {

			ObjectMapper iiifMapper = new IiifObjectMapper();
			json = iiifMapper.writerWithDefaultPrettyPrinter().writeValueAsString(canvas);

		} catch (JsonProcessingException e) {

			e.printStackTrace();
		}

		mv.addObject("object", json);

		return mv;
	}
	
	/**
	 * Turns NoHandlerFoundException into a 404 rendered by IIIFErrorView with "Invalid Url".
	 */
	@ExceptionHandler(NoHandlerFoundException.class)
	public ModelAndView handleNoHandlerFoundException(NoHandlerFoundException ex, HttpServletRequest request,
			HttpServletResponse response) throws ServletException {

		request.setAttribute("IIIFError", "Invalid Url");
		response.setStatus(HttpStatus.NOT_FOUND.value());
		
		return new ModelAndView(new IIIFErrorView());
	}

	/**
	 * Content search within one media at /iiif/services/{id}/search?q=... with an optional page
	 * parameter. The search is restricted to that media, runs only for a non-blank query, returns
	 * ten annotations per page as an AnnotationList, and lists every other request parameter as
	 * ignored in a SearchLayer.
	 */
	@RequestMapping("/iiif/services/**/search")
	public ModelAndView searchAnnotations(HttpServletRequest request, HttpServletResponse response) throws Exception {

		ModelAndView mv = new ModelAndView(new SimpleJsonView());

		String json = "";
		MessageManager.MessageKeys errorMessageKey = null;
		List<String> ignoredParam = new ArrayList<String>();

		String url = URLDecoder.decode(request.getRequestURI(), "UTF-8");
		String id = StringUtils.substringBetween(url, "/iiif/services/", "/search");
		String query = ParameterManager.getQuery(request);
		String iiifBaseUrl = ParameterManager.getWebAppServletContext(request) + "/iiif/";
		int pageNo = ParameterManager.getPage(request, 0);
		Authenticable authenticable = SessionManager.getAuthenticatedEntity(request);
		User user = SessionManager.getUser(request);

        MediaSearchCriteria searchCriteria = new MediaSearchCriteria();
    		searchCriteria.setAuthenticable(authenticable);
    		searchCriteria.setAnnotationSearch(true);

	    	try {
		    	
	    		// A failure to restrict the search to this media is reported as a permission
	    		// issue.
	    		searchCriteria.findSpecificMedia(new ArrayList<String>(Arrays.asList(id)), authenticable.getMediaCollections());
	    		
	    	} catch (Exception e) {
		    	
	    		request.setAttribute("IIIFError", "Permission Issue");
	    		
	    		throw new IIIFException("Permission Issue");
	    	}
	    	
		// The list id keeps q encoded, and the next link appends "&page=n+1": page 0 of
		// "...search?q=cat" links "...search?q=cat&page=1".
		AnnotationList list = new AnnotationList(iiifBaseUrl + "services/" + id + "/search" + (query == null ? "" : "?q=" + UriUtils.encodeQueryParam(query, "UTF-8")));
		int startIndex = pageNo * DEFAULT_SEARCH_RESULT_PAGE_SIZE;
		String next = list.getIdentifier().toString() + '&' + ParameterManager.ParamNames.page.toString() + "=" + (pageNo + 1);
		
		if (StringUtils.isNotBlank(query)) {
	
			@SuppressWarnings("rawtypes")
			Enumeration paramMap = request.getParameterNames();

			while (paramMap.hasMoreElements()) {
				
				String parameterName = (String) paramMap.nextElement();

				if (!StringUtils.equals(parameterName, "q") && !StringUtils.equals(parameterName, ParameterManager.ParamNames.page.toString())) {
					ignoredParam.add(parameterName);
				}
			}
			
			try {

				// After a parse failure the search below still runs with the criteria as they
				// stand.
				searchCriteria.parse(query, authenticable.getMediaCollections(), false);

				List<MediaField> mediaFields = insight.getMediaFields(authenticable.getMediaCollections());

				searchCriteria.setMediaFields(mediaFields);

			} catch (InvalidSearchQuery e) {

				if (authenticable.getMediaCollections() != null) {

					errorMessageKey = MessageManager.MessageKeys.NO_MEDIA_COLLECTION_ERROR;

				} else {

					errorMessageKey = MessageManager.MessageKeys.INVALID_QUERY_ERROR;

				}

			}
			List<Annotation> annotList = this.insight.getAnnotationsByCriteria(searchCriteria, pageNo * DEFAULT_SEARCH_RESULT_PAGE_SIZE, DEFAULT_SEARCH_RESULT_PAGE_SIZE);

			List<de.digitalcollections.iiif.model.openannotation.Annotation> iiifAnnotList = new ArrayList<de.digitalcollections.iiif.model.openannotation.Annotation>();

			if (annotList != null) {

				// The media is loaded once for the id, with the user's credentials or, without a
				// user, those of the authenticated entity.
				Media media = this.iiifService.getMedia(user == null ? authenticable.getCredentials() : user.getCredentials(), id, true);

				long startTime = System.currentTimeMillis();
				
				for (Annotation anno : annotList) {
						
					long startTime1 = System.currentTimeMillis();

					Manifest m = null;

					try { 
						
						// A manifest is built for each annotation's own media; a failure leaves it
						// null for the mapping.
						m = iiifService.constructManifest(request, anno.getMediaId());
					
					} catch (Exception e) {

						log.error("Local manifest not available", e);
					}	

					de.digitalcollections.iiif.model.openannotation.Annotation	iiifAnnot = null;
					
					if (anno != null) {

						iiifAnnot = IiifMapper.toIiif(anno, m, iiifBaseUrl, media);
					}
					
					if (iiifAnnot != null)
						iiifAnnotList.add(iiifAnnot);
					
					log.debug("this annotation time: " + (System.currentTimeMillis() - startTime1)+"ms");
				}

				log.debug("Total time: " + (System.currentTimeMillis() - startTime)+"ms");
				list.setResources(iiifAnnotList);

				if (!ignoredParam.isEmpty()) {

					List<Resource> within = new ArrayList<Resource>();

					SearchLayer sl = new SearchLayer();

					for (String p : ignoredParam)
						sl.addIgnored(p);

					((List) within).add(sl);

					list.setWithin(within);
				}

				// a full page means there may be a next page
				if (annotList.size() >= DEFAULT_SEARCH_RESULT_PAGE_SIZE) {
					
					// Page 3, for example, starts at 30.
					list.setStartIndex(startIndex);
					list.setNext(new AnnotationList(next));
				}

			}
		}

		try {

			ObjectMapper iiifMapper = new IiifObjectMapper();
			json = iiifMapper.writerWithDefaultPrettyPrinter().writeValueAsString(list);

		} catch (JsonProcessingException e) {

			log.error("Error in processing JSON", e);
		}
		mv.addObject("object", json);
		return mv;
	}

	/**
	 * Version 2 of the search, answered as an AnnoPage of web annotations using bodyPurpose. The
	 * media is looked up with the logged-in user's credentials, else those of the authenticated
	 * entity, as in version 1.
	 */
	@RequestMapping("/iiif/services/**/2/search")
	public ModelAndView search2Annotations(HttpServletRequest request, HttpServletResponse response)	throws Exception {

		ModelAndView mv = new ModelAndView(new SimpleJsonView());

		String json = "";
		
		MessageManager.MessageKeys errorMessageKey = null;
		List<String> ignoredParam = new ArrayList<String>();

		String url = URLDecoder.decode(request.getRequestURI(), "UTF-8");
		// The id sits between "/iiif/services/" and "/2/search".
		String id = StringUtils.substringBetween(url, "/iiif/services/", "/2/search");
		String query = ParameterManager.getQuery(request);
		String iiifBaseUrl = ParameterManager.getWebAppServletContext(request) + "/iiif/";
		int pageNo = ParameterManager.getPage(request, 0);
		Authenticable authenticable = SessionManager.getAuthenticatedEntity(request);
		User user = SessionManager.getUser(request);

		MediaSearchCriteria searchCriteria = new MediaSearchCriteria();
		searchCriteria.setAuthenticable(authenticable);
		searchCriteria.setAnnotationSearch(true);

		try {
			
		    searchCriteria.findSpecificMedia(new ArrayList<String>(Arrays.asList(id)), authenticable.getMediaCollections());
		    
		} catch (Exception e) {
		    	
			request.setAttribute("IIIFError", "Permission Issue");
			throw new IIIFException("Permission Issue");
		}
		
		AnnoPage list = new AnnoPage(iiifBaseUrl + "services/" + id + "/2/search"
				+ (query == null ? "" : "?q=" + UriUtils.encodeQueryParam(query, "UTF-8")));
		int startIndex = pageNo * DEFAULT_SEARCH_RESULT_PAGE_SIZE;
		// Same next-link scheme as /search: page 0 links "...&page=1".
		String nextUrl = list.getId().toString() + '&' + ParameterManager.ParamNames.page.toString() + "=" + (pageNo + 1);

		if (StringUtils.isNotBlank(query)) {

			@SuppressWarnings("rawtypes")
			Enumeration paramMap = request.getParameterNames();

			while (paramMap.hasMoreElements()) {
				
				String parameterName = (String) paramMap.nextElement();

				if (!StringUtils.equals(parameterName, "q") && !StringUtils.equals(parameterName, ParameterManager.ParamNames.page.toString())) {
				    ignoredParam.add(parameterName);
				}
			}
			
			try {

				searchCriteria.parse(query, authenticable.getMediaCollections(), false);

				List<MediaField> mediaFields = insight.getMediaFields(authenticable.getMediaCollections());

				searchCriteria.setMediaFields(mediaFields);

			} catch (InvalidSearchQuery e) {
				if (authenticable.getMediaCollections() != null) {
					errorMessageKey = MessageManager.MessageKeys.NO_MEDIA_COLLECTION_ERROR;
				} else {
					errorMessageKey = MessageManager.MessageKeys.INVALID_QUERY_ERROR;
				}
			}
			List<Annotation> annotList = this.insight.getAnnotationsByCriteria(searchCriteria, pageNo * DEFAULT_SEARCH_RESULT_PAGE_SIZE, DEFAULT_SEARCH_RESULT_PAGE_SIZE);

			List<Anno> annoList = new ArrayList<Anno>();

			if (annotList != null) {

				Media media = this.iiifService.getMedia(user == null ? authenticable.getCredentials() : user.getCredentials(), id, true);
						
				for (Annotation annot : annotList) {
						
					try {

						// Each annotation is converted with an empty string and the full user
						// list; a failure is logged and that annotation skipped.
						annoList.add(IiifMapper.toIiif3(annot, iiifBaseUrl, "", media, this.insight.getAllUsers(), bodyPurpose));
					} catch (Exception e) {
							
						log.error("Could not add annotation: " + annot.getId() + " for media ID: " + media.getIdentity() + " to list", e);
					}
				}
				
				list.setItems(annoList);

				// a full page means there may be a next page
				if (annotList.size() >= DEFAULT_SEARCH_RESULT_PAGE_SIZE) {
					// The start index is pageNo*10, e.g. 20 on page 2.
					list.setStartIndex(startIndex);
					list.setNext(nextUrl);
				}

			}
		}

		try {
			ObjectMapper iiifMapper = new IiifObjectMapper();
			json = iiifMapper.writerWithDefaultPrettyPrinter().writeValueAsString(list);
		} catch (JsonProcessingException e) {
			log.error("Error in processing JSON", e);
		}
		mv.addObject("object", json);

		return mv;
	}
	
	/**
	 * Open Annotation list for a manifest, canvas or other resource given as the uri parameter,
	 * optionally limited to a media group and to annotation ids; the JSON is built by
	 * IiifService.getAnnotationListJson.
	 */
	@RequestMapping("/iiif/annotation/oa/search")
	public ModelAndView getOAAnnotations(HttpServletRequest request, HttpServletResponse response)
	        throws Exception {
	
	    ModelAndView mv = new ModelAndView(new SimpleJsonView());
	    
	    String json = "";
	
	    String uri = ParameterManager.getUri(request);
	    int mgid = ParameterManager.getMediaGroupId(request, -1);
	    String annotIds = request.getParameter("annotIds");
	    ParameterManager.getPage(request, 1);

		// id is canvas uri or manifest uri
	    String identity = null;
		 
		// Manifest and canvas URIs of this server give the media id after "iiif/m/"; any other URI
		// is passed on whole.
		if(IiifUtils.isLunaManifest(uri) || IiifUtils.isLunaCanvas(uri)) {
		    	
			int indexOfMediaId = uri.indexOf("iiif/m/") + 7;
		    	
			identity = uri.substring(indexOfMediaId, uri.indexOf("/", indexOfMediaId));
			
		} else {
		    	
		   	identity = uri;
		}
	
	    if (StringUtils.isNotBlank(identity)) {
	    	
	    	List<Integer> filterByIds = null;
	    	
	        if (StringUtils.isNotBlank(annotIds)) {
	        	
	            filterByIds = new ArrayList<Integer>();
	            String[] ids = StringUtils.split(annotIds, ',');
	            
	            for (int i = 0; i <ids.length; i++ ){
	            	
	                // "3,7,9" gives 3, 7 and 9; a non-integer id throws NumberFormatException out
	                // of the handler.
	                filterByIds.add(Integer.parseInt(ids[i]));
	            }
	        }
	
	        try {
	        	
	            // A failure is only logged, leaving an empty body.
	            json = iiifService.getAnnotationListJson(request, identity, mgid, filterByIds);
	        
	        } catch (Exception e) {
	        
	            log.error("Could not get annotation list", e);
	        }
	    }
	    
       mv.addObject("object", json);

       return mv;
	}
	
	/**
	 * Web Annotation search by annotation ids. The media id comes from each annotation. A plain
	 * Jackson ObjectMapper serializes the list.
	 */
	@RequestMapping("/iiif/annotation/wa/search")
	public ModelAndView getWAAnnotations(HttpServletRequest request, HttpServletResponse response)
	        throws Exception {
	
	    ModelAndView mv = new ModelAndView(new SimpleJsonView());
	    
	    String json = "";
	
	    User user = SessionManager.getUser(request);
	    
	    String uri = ParameterManager.getUri(request);
	    
	    String annotIds = request.getParameter("annotIds");
	    String identity = null;

	    // The id is cut out only to check that the resource is not blank.
	    if (IiifUtils.isLunaManifest(uri) || IiifUtils.isLunaCanvas(uri)) {
	    	
	        int indexOfMediaId = uri.indexOf("iiif/m/") + 7;
	        
	        identity = uri.substring(indexOfMediaId, uri.indexOf("/", indexOfMediaId));
	        
	    } else {
	    	
	        identity = uri;
	    }
	    
	    List<Anno> webAnnoList = new ArrayList<Anno>();
	
	    if (StringUtils.isNotBlank(identity)) {
	    	
	        List<Integer> filterByIds = null;
	        
	        if (StringUtils.isNotBlank(annotIds)) {
	        	
	            filterByIds = new ArrayList<Integer>();
	            
	            String[] ids = StringUtils.split(annotIds, ',');
	            
	            for (int i = 0; i < ids.length; i++) {
	            	
	                filterByIds.add(Integer.parseInt(ids[i]));
	            }
	        }
	
	        // Annotations come from the ids with the current user; each one's media is then loaded
	        // on its own.
	        List<Annotation> annotList = this.insight.getAnnotations(filterByIds, user);
	        
	        if (annotList != null) {
	        	
	            String iiifBaseUrl = ParameterManager.getWebAppServletContext(request) + "/iiif/";
	            
	            for (Annotation a : annotList) {
	            
	            	String mediaId = a.getMediaId();

	            	Media media = null;
			
	            	// For DEFAULT~0~0 media no lookup runs and toIiif3 gets null media.
	            	if (! "DEFAULT~0~0".equals(InsightCoreUtils.getCollectionIdFromLunaMediaId(mediaId))) {
		            	
	            		try {
		            	
	            			media = this.insight.getMedia(SessionManager.getAuthenticatedEntity(request).getCredentials(), mediaId, true);	
		            						  		
	            		} catch (DataAccessException e) {
		            	
	            			request.setAttribute("IIIFError", "Permission Issue");
	            			throw new IIIFException("Permission Issue");
	            		}
	            	}
	            	
	            	// These annotations carry no body purpose.
	            	Anno webAnno = IiifMapper.toIiif3(a, iiifBaseUrl, "", media, this.insight.getAllUsers(), null);                    
	                webAnnoList.add(webAnno);
	            }
	        }
	        
            try {
        	
	            	ObjectMapper objMapper = new ObjectMapper();
	            	json = objMapper.writerWithDefaultPrettyPrinter().writeValueAsString(webAnnoList);
	            	
			} catch (JsonProcessingException e) {
				log.error("Error in processing JSON", e);
			}
	    }
	    
	    mv.addObject("object", json);
	
	    return mv;
	}
	
	/**
	 * Open Annotation for one id under a media path, mapped against the media's manifest; an
	 * unknown annotation answers an empty string.
	 */
	@RequestMapping("/iiif/**/annotation/**")
	public ModelAndView getOAAnnotation(HttpServletRequest request, HttpServletResponse response)
	        throws Exception {
	
	    ModelAndView mv = new ModelAndView(new SimpleJsonView());
	    
	    String json = "";
	
	    int anttid = ParameterManager.getAnnotationId(request);
	    
	    User user = SessionManager.getUser(request);
	
	    Annotation annot = insight.getAnnotation(anttid, user);
	    
	    if (annot != null) {
	    	
	        try {                        
	            String iiifBaseUrl = ParameterManager.getWebAppServletContext(request) + "/iiif/";    
	            
	            String url = URLDecoder.decode(request.getRequestURI(), "UTF-8");
	            // The media id sits between the first "/iiif/" and "/annotation/":
	            // "/ctx/iiif/abc/annotation/5" gives "abc".
	            String mediaId = StringUtils.substringBetween(url, "/iiif/", "/annotation/");
	            
	            Media media = null;
	    		
	    		if (! "DEFAULT~0~0".equals(InsightCoreUtils.getCollectionIdFromLunaMediaId(mediaId))) {
	        	
	    			try {
	        	
	    				media = this.insight.getMedia(SessionManager.getAuthenticatedEntity(request).getCredentials(), mediaId, true);
	            						  		
	    			} catch (DataAccessException e) {
	        	
	    				request.setAttribute("IIIFError", "Permission Issue");
	    				throw new IIIFException("Permission Issue");
	    			}
	    		}    	
	            
	            Manifest manifest = iiifService.constructManifest(request, mediaId);
	            de.digitalcollections.iiif.model.openannotation.Annotation iiifAnnot = IiifMapper.toIiif(annot, manifest, iiifBaseUrl, media);
	            
	            ObjectMapper iiifMapper = new IiifObjectMapper();
	            json = iiifMapper.writerWithDefaultPrettyPrinter().writeValueAsString(iiifAnnot);
	            
	        } catch (JsonProcessingException e) {
	        
	            log.error("Error in processing JSON", e);
	        }
	    }
	    
	    mv.addObject("object", json);
	
	    return mv;
	}
	
	/**
	 * Web Annotation for one id under a media path, serialized with a plain Jackson ObjectMapper;
	 * an unknown annotation answers an empty string.
	 */
	@RequestMapping("/iiif/**/webannotation/**")
	public ModelAndView getWAAnnotation(HttpServletRequest request, HttpServletResponse response)
	        throws Exception {
	
	    ModelAndView mv = new ModelAndView(new SimpleJsonView());
	    
	    String json = "";
	
	    int anttid = ParameterManager.getAnnotationId(request);
	    
	    User user = SessionManager.getUser(request);
	
	    Annotation annot = insight.getAnnotation(anttid, user);
	    
	    if (annot != null) {
	    	
	        String iiifBaseUrl = ParameterManager.getWebAppServletContext(request) + "/iiif/";    
	        String url = URLDecoder.decode(request.getRequestURI(), "UTF-8");
	        // "/ctx/iiif/abc/webannotation/5" gives "abc".
	        String mediaId = StringUtils.substringBetween(url, "/iiif/", "/webannotation/");
	        
	        Media media = null;
			
			if (! "DEFAULT~0~0".equals(InsightCoreUtils.getCollectionIdFromLunaMediaId(mediaId))) {
	    	    	
				try {
	    	    	
					media = this.insight.getMedia(SessionManager.getAuthenticatedEntity(request).getCredentials(), mediaId, true);
	        							  		
				} catch (DataAccessException e) {
	    	    	
					request.setAttribute("IIIFError", "Permission Issue");
					throw new IIIFException("Permission Issue");
				}
			}	                	       
	        Anno webAnno = IiifMapper.toIiif3(annot, iiifBaseUrl, "", media, this.insight.getAllUsers(), null);                    
	        
	        try {
	    	
	            ObjectMapper objMapper = new ObjectMapper();
	            json = objMapper.writerWithDefaultPrettyPrinter().writeValueAsString(webAnno);
	        } catch (JsonProcessingException e) {
	        
	            log.error("Error in processing JSON", e);
	        }
	    }
	    
	    mv.addObject("object", json);
	
	    return mv;
	}

	/**
	 * Creates an annotation from a Web Annotation body. It resolves the media, converts the body,
	 * records the image size and picks the media group id (mgid), saves and purges caches, then
	 * answers with the saved annotation in web form.
	 */
	@RequestMapping("/iiif/annotation/wa/create")
	public ModelAndView createWAAnnotation(HttpServletRequest request, HttpServletResponse response)
	        throws Exception {
	
	    ModelAndView mv = new ModelAndView(new SimpleJsonView());
	    
	    String json = "";
	
	    User user = SessionManager.getUser(request);
	    int mgid = ParameterManager.getMediaGroupId(request, -1);
	    String iiifBaseUrl = ParameterManager.getWebAppServletContext(request) + "/iiif/";
	
	    // The body is read fully before any lookup, since the reader can be consumed only once.
	    String payloadRequest = IOUtils.toString(request.getReader());
	    
	    Media media = null;
	    
	    String manifestUri = request.getParameter("manifestUri");
	    String canvasUri = request.getParameter("canvasUri");
	    String mediaId = ParameterManager.getMediaId(request);
	
	    // Media source by precedence: a manifest URI not from this server, then such a canvas URI,
	    // then the mediaId parameter.
	    if (manifestUri != null && !IiifUtils.isLunaManifest(manifestUri)) {

	    	media = this.insight.getMedia(SessionManager.getAuthenticatedEntity(request).getCredentials(), new URI(manifestUri), true);

	    } else if (canvasUri != null && !IiifUtils.isLunaCanvas(canvasUri)) {
	    
	    	media = this.insight.getMedia(SessionManager.getAuthenticatedEntity(request).getCredentials(), new URI(canvasUri), true);

	    } else {	    	
	    	   	
	    	try {
		    	
	    		media = this.insight.getMedia(SessionManager.getAuthenticatedEntity(request).getCredentials(), mediaId, true);
		    				  		
	    	} catch (DataAccessException e) {
		    	
	    		request.setAttribute("IIIFError", "Permission Issue");
	    		throw new IIIFException("Permission Issue");
	    	}	    	
	    }

	    try {	     
	  
	        net.sf.json.JSONObject jsonObj = net.sf.json.JSONObject.fromObject(payloadRequest);
	        
	        // The conversion runs before the null check below, so it may receive null media.
	        com.selmevia.insight.core.domain.Annotation annot = AnnotationMapper.webAnnoToAnnotation(jsonObj, iiifBaseUrl, (LunaMedia)media, manifestUri, canvasUri);
	        annot.setUserId(user.getId());
	        
	        // A positive media group parameter overrides whatever the body gave.
	        if (mgid > 0)
	            annot.setMgid(mgid);

	        if (media != null) {	        
		        // Annotation coordinates refer to the page size for a book canvas ending in
		        // "/page" plus a number, else to the media's largest size; a book without such a
		        // canvas keeps the sizes from the body.
		        if (media.isBook() && annot.getCanvasUri().contains("/page")) { 
		            
		        	String pageId = annot.getCanvasUri();
		   		 		pageId = StringUtils.substringAfterLast(pageId, "/page");
		   		 		
		   		 if (NumberUtils.isNumber(pageId)) { 
		   			 	Canvas canvas = IiifMapper.getBookCanvas(media, BookInfoManager.getBookDetails(((LunaMedia) media).getUrlSource(),
							bookTempFolder), NumberUtils.toInt(pageId), iiifBaseUrl);
		   			 	
		                annot.setImgHeight(canvas.getHeight());
		                annot.setImgWidth(canvas.getWidth());
		            }
		        }
		        else {
			            	annot.setImgHeight(((LunaMedia) media).getMaxHeight());
			            	annot.setImgWidth(((LunaMedia) media).getMaxWidth());
			    }
	        
	        }
	  
	        if (media == null) {
	        	request.setAttribute("IIIFError", "Invalid Identifier");
	        	throw new IIIFException("Invalid Identifier");
	        }
	        boolean isCollectionLevelAnnotEdit = SessionManager.isCollectionLevelAnnotEdit(request, media.getCollection().getId());
		    // A mgid of 0 or less gets 0 when collection-level editing is on and the user may
		    // annotate the collection, else -1. Credentials hold parallel lists: ids ["c1","c2"]
		    // with flags [false,true] allow collection c2. Otherwise all three permissions
		    // edit:entity, edit:media and collectionannotation on it are needed.
		    if (annot.getMgid() <= 0) { // if area wasnt already selected
		            Subject subject = SecurityUtils.getSubject();
		            if (isCollectionLevelAnnotEdit) {
		                // check if collection level annotation is enabled
		                ArrayList<Boolean> ae = user.getCredentials().getAnnotationEnabled();
		                ArrayList<String> ac = user.getCredentials().getAuthorizedCollectionIds();
		                String collectionId = InsightCoreUtils.getCollectionIdFromLunaMediaId(annot.getMediaId());
		                if (ae != null && ac != null && collectionId != null && ac.size() == ae.size() 
		                        && ac.contains(collectionId) && ae.get(ac.indexOf(collectionId))) {
		                    // check against authorized collectionId whether you can add the annotation to this collection w i w o the media group case
		                    annot.setMgid(0);
		                } else if (subject.isPermitted("edit:entity:"+InsightCoreUtils.getCollectionIdFromLunaMediaId(annot.getMediaId())) 
		                    && subject.isPermitted("edit:media:"+InsightCoreUtils.getCollectionIdFromLunaMediaId(annot.getMediaId()))
		                    && subject.isPermitted("collectionannotation:"+InsightCoreUtils.getCollectionIdFromLunaMediaId(annot.getMediaId()))) {
		                    annot.setMgid(0);
		                } else {
		                    annot.setMgid(-1);
		                }
		            } else {
		                annot.setMgid(-1);
		            }
		        }
		    // The annotation returned by validateAnnotationForEditing is the one saved.
		    annot = AnnotationsController.validateAnnotationForEditing(user, annot);
		    // The first save returns the new id; 0 or less means none was given.
		    int id = this.insight.saveAnnotation(annot, user, true, false);

		    // Caches are purged after every save so later reads see the change.
		    this.iiifService.purgeCaches();
		    if (id > 0) {
		        annot.setId(id);
		        // The URI has the form base + media identity + "/annotation/" + id, the path
		        // served by getOAAnnotation. A non-positive id leaves it unset. Saved again so the
		        // row and its index document carry it.
		        annot.setAnnotationUri(iiifBaseUrl + media.getIdentity() + "/annotation/"+annot.getId());
		        this.insight.saveAnnotation(annot, user, true, false);
		    }
		    
		    // The response is built from the annotation as saved, including its id and URI when
		    // set.
		    Anno webAnno = IiifMapper.toIiif3(annot, iiifBaseUrl, "", media,  this.insight.getAllUsers(), null);

	        ObjectMapper iiifMapper = new IiifObjectMapper();
	        json = iiifMapper.writerWithDefaultPrettyPrinter().writeValueAsString(webAnno);

	    } catch (JsonProcessingException e) {
	    
	        log.error("Error in processing JSON", e);
	    }
	    
	    mv.addObject("object", json);
	
	    return mv;
	}

	/**
	 * Updates a stored annotation from a Web Annotation body. Geometry, selector, context, mgid
	 * and the newest history entry are copied onto the stored copy, which is revalidated, stamped
	 * and saved. A body without a positive id answers an empty string, and an authorization
	 * failure answers its message.
	 */
	@RequestMapping("/iiif/annotation/wa/update")
	public ModelAndView updateWAAnnotation(HttpServletRequest request, HttpServletResponse response)
	        throws Exception {
	
	    ModelAndView mv = new ModelAndView(new SimpleJsonView());
	    
	    String json = "";
	
	    User user = SessionManager.getUser(request);
	
	    String payloadRequest = IOUtils.toString(request.getReader());

	    String iiifBaseUrl = ParameterManager.getWebAppServletContext(request) + "/iiif/";

	    Media media = null;
	    
	    String manifestUri = request.getParameter("manifestUri");
	    String canvasUri = request.getParameter("canvasUri");
	    String mediaId = ParameterManager.getMediaId(request);
	
	    if (manifestUri != null && !IiifUtils.isLunaManifest(manifestUri)) {

	    	media = this.insight.getMedia(SessionManager.getAuthenticatedEntity(request).getCredentials(), new URI(manifestUri), true);

	    } else if (canvasUri != null && !IiifUtils.isLunaCanvas(canvasUri)) {
	    
	    	media = this.insight.getMedia(SessionManager.getAuthenticatedEntity(request).getCredentials(), new URI(canvasUri), true);

	    } else {
	    	
	    	try {
		    	
	    		media = this.insight.getMedia(SessionManager.getAuthenticatedEntity(request).getCredentials(), mediaId, true);
		    				  		
	    	} catch (DataAccessException e) {
		    	
	    		request.setAttribute("IIIFError", "Permission Issue");
	    		throw new IIIFException("Permission Issue");
	    	}	    	
	    }

	    try {	     
	  
	    	net.sf.json.JSONObject jsonObj = net.sf.json.JSONObject.fromObject(payloadRequest);

	        // This conversion supplies the fields copied into the stored annotation.
	        com.selmevia.insight.core.domain.Annotation updatedAnnot = AnnotationMapper.webAnnoToAnnotation(
	            jsonObj, iiifBaseUrl, (LunaMedia)media, manifestUri, canvasUri);
	        
	        // A second conversion of the same body; only its selector is used, for the response.
	        com.selmevia.insight.core.domain.Annotation updatedAnnot2 = AnnotationMapper.webAnnoToAnnotation(
		            jsonObj, iiifBaseUrl, (LunaMedia)media, manifestUri, canvasUri, null, false);

	        // Only bodies naming a positive id update anything.
	        if (updatedAnnot.getId() > 0) {
	        	boolean isCollectionLevelAnnotEdit = SessionManager.isCollectionLevelAnnotEdit(request,
	    	            InsightCoreUtils.getCollectionIdFromLunaMediaId(updatedAnnot.getMediaId()));
	    	        	
	    	    // Same mgid rule as on create, except the fallback needs only the
	    	    // collectionannotation permission.
	    	    if (updatedAnnot.getMgid() <= 0) { // if mgid was not originally chosen, it is private area
	    	            Subject subject = SecurityUtils.getSubject();
	    	            if (isCollectionLevelAnnotEdit) {
	    	                // check if collection level annotation is enabled
	    	                ArrayList<Boolean> ae = user.getCredentials().getAnnotationEnabled();
	    	                ArrayList<String> ac = user.getCredentials().getAuthorizedCollectionIds();
	    	                String collectionId = InsightCoreUtils.getCollectionIdFromLunaMediaId(updatedAnnot.getMediaId());
	    	                if (ae != null && ac != null && collectionId != null && ac.size() == ae.size() 
	    	                        && ac.contains(collectionId) && ae.get(ac.indexOf(collectionId))) {
	    	                    // check against authorized collectionId whether you can add the annotation to this collection w i w o the media group case
	    	                    updatedAnnot.setMgid(0);
	    	                } else if (subject.isPermitted("collectionannotation:"+InsightCoreUtils.getCollectionIdFromLunaMediaId(updatedAnnot.getMediaId()))) {                
	    	                    updatedAnnot.setMgid(0);
	    	                } else {
	    	                    updatedAnnot.setMgid(-1);
	    	                }
	    	            } else {
	    	                updatedAnnot.setMgid(-1);
	    	            }
	    	        }	        	
	            // The stored copy is loaded with the current user.
	            com.selmevia.insight.core.domain.Annotation existingAnno = this.insight.getAnnotation(
	                updatedAnnot.getId(), user);
	
	            if (existingAnno != null) {
	                updatedAnnot.setId(existingAnno.getId()); // id

	                // Position, sizes, selector, context and coordinates are taken from the body.
	                existingAnno.setMgid(updatedAnnot.getMgid()); // mgid
	                // X,Y POS, iw,ih, fw, fh
	                existingAnno.setxPos(updatedAnnot.getxPos());
	                existingAnno.setyPos(updatedAnnot.getyPos());
	                existingAnno.setImgWidth(updatedAnnot.getImgWidth());
	                existingAnno.setImgHeight(updatedAnnot.getImgHeight());
	                existingAnno.setfWidth(updatedAnnot.getfWidth());
	                existingAnno.setfHeight(updatedAnnot.getfHeight());
	                existingAnno.setSelector(updatedAnnot.getSelector());
	                existingAnno.setContextUri(updatedAnnot.getContextUri());
	                existingAnno.setImageCoordinates(updatedAnnot.getImageCoordinates());
	
	                // update the history array with the most recent item
	                AnnotationHistory mostRecent = null;
	                // Keeps the entry with the largest modified timestamp: of entries stamped T1 <
	                // T2 < T3 in any order, T3 wins; its value becomes the annotation text.
	                for (AnnotationHistory hist : updatedAnnot.getHistory()) {
	                    if (mostRecent == null) {
	                        mostRecent = hist;
	                    } else {
	                    	int cp = mostRecent.getModifiedTimestamp().compareTo(hist.getModifiedTimestamp());
	                    			if (cp < 0) {
	                                mostRecent = hist;
	                       }
	                    }
	                }
	                if (mostRecent != null) {
	                    existingAnno.setAnnotation(mostRecent.getValue());
	                    if (mostRecent.getUserId() < 1) { // creator not known, attribute to the current user
	                        mostRecent.setUserId(user.getId());
	                        mostRecent.setCreatorType("Person");
	                    }
	                }
	                // The newest entry is appended to the stored history; with no stored history
	                // or no newest entry, the body's history replaces it.
	                if (existingAnno.getHistory() != null && mostRecent != null) {
	                    existingAnno.getHistory().add(mostRecent);
	                } else {
	                    existingAnno.setHistory(updatedAnnot.getHistory());
	                }
	
	            }
	            // The object returned here is the one saved and sent back.
	            existingAnno = AnnotationsController.validateAnnotationForEditing(user, existingAnno);

	            // modified date is stored as a string
	            SimpleDate now = new SimpleDate(new Date());
	            existingAnno.setModifiedTimestamp(now.toString());

	        	this.insight.saveAnnotation(existingAnno, user, true, false);
	        	this.iiifService.purgeCaches();
	        	
	        	// send back like create, with the selector parsed from the request
	        	existingAnno.setSelector(updatedAnnot2.getSelector());
	            Anno webAnno = IiifMapper.toIiif3(existingAnno, iiifBaseUrl, "", media, this.insight.getAllUsers(), bodyPurpose);
	         
	            ObjectMapper iiifMapper = new IiifObjectMapper();
	            json = iiifMapper.writerWithDefaultPrettyPrinter().writeValueAsString(webAnno);
	        }
	
	    } catch (JsonProcessingException e) {
	    
	        log.error("Error in processing JSON", e);
	    } catch (AuthenticationFailureException ae) {
	        // The message of the authorization failure becomes the body.
	        json = ae.getMessage();
	        log.error("User is not authorized", ae);
	    }
	    
	    mv.addObject("object", json);
	
	    return mv;
	}

	/**
	 * Deletes like the OA endpoint, with the annotation id taken from the uri parameter.
	 */
	@RequestMapping("/iiif/annotation/wa/destroy")
	public ModelAndView deleteWAAnnotation(HttpServletRequest request, HttpServletResponse response)
	        throws Exception {
	 
	    return deleteOAAnnotation(request, response);
	}
	
	/**
	 * Creates an annotation from an Open Annotation body. It follows the same steps as the Web
	 * Annotation create, answering in Open Annotation form.
	 */
	@RequestMapping("/iiif/annotation/oa/create")
	public ModelAndView createOAAnnotation(HttpServletRequest request, HttpServletResponse response)
	        throws Exception {
	
	    ModelAndView mv = new ModelAndView(new SimpleJsonView());
	    
	    String json = "";
	
	    User user = SessionManager.getUser(request);
	    int mgid = ParameterManager.getMediaGroupId(request, -1);
	    String iiifBaseUrl = ParameterManager.getWebAppServletContext(request) + "/iiif/";
	
	    String payloadRequest = IOUtils.toString(request.getReader());
	    
	    Media media = null;
	
	    try {
	        net.sf.json.JSONObject jsonObj = net.sf.json.JSONObject.fromObject(payloadRequest);
	        Annotation annot = IiifMapper.jsonToAnnotation(jsonObj, iiifBaseUrl);

	        annot.setUserId(user.getId());
	        if (mgid > 0) {
	            annot.setMgid(mgid);
	        }
	        if (annot.getManifestUri() != null && !IiifUtils.isLunaManifest(annot.getManifestUri())) {

	        	media = this.insight.getMedia(SessionManager.getAuthenticatedEntity(request).getCredentials(), new URI(annot.getManifestUri()), true);
	            // For external manifest or canvas URIs the annotation's media id is set to the
	            // found media's identity.
	            annot.setMediaId((String)media.getIdentity());

	        } else if (annot.getCanvasUri() != null && !IiifUtils.isLunaCanvas(annot.getCanvasUri())) {
	        
	        	media = this.insight.getMedia(SessionManager.getAuthenticatedEntity(request).getCredentials(), new URI(annot.getCanvasUri()), true);	            
	            annot.setMediaId((String)media.getIdentity());

	        } else {
		    	
		    	try {
			    	
		    		media = this.insight.getMedia(SessionManager.getAuthenticatedEntity(request).getCredentials(), annot.getMediaId(), true);
			    				  		
		    	} catch (DataAccessException e) {
			    	
		    		request.setAttribute("IIIFError", "Permission Issue");
		    		throw new IIIFException("Permission Issue");
		    	}	    	
		    }
	
	       if (media != null) {	        
		        // Coordinates use the book page size for a "/page" canvas, else the media's
		        // largest size.
		        if (media.isBook() && annot.getCanvasUri().contains("/page")) { 
		            
		        	String pageId = annot.getCanvasUri();
		   		 		pageId = StringUtils.substringAfterLast(pageId, "/page");
		   		 		
		   		 if (NumberUtils.isNumber(pageId)) { 
		   			 	Canvas canvas = IiifMapper.getBookCanvas(media, BookInfoManager.getBookDetails(((LunaMedia) media).getUrlSource(),
							bookTempFolder), NumberUtils.toInt(pageId), iiifBaseUrl);
		   			 	
		                annot.setImgHeight(canvas.getHeight());
		                annot.setImgWidth(canvas.getWidth());
		            }
		        }
		        else {
		        
		            	annot.setImgHeight(((LunaMedia) media).getMaxHeight());
		            	annot.setImgWidth(((LunaMedia) media).getMaxWidth());
		        }
	        
	        }
	
	        	if (media == null) {
	        		request.setAttribute("IIIFError", "Invalid Identifier");
	        		throw new IIIFException("Invalid Identifier");
	        	}
	        	boolean isCollectionLevelAnnotEdit = SessionManager.isCollectionLevelAnnotEdit(request, media.getCollection().getId());
	        	// Same mgid rule as the web-annotation create: parallel credential lists, else all
	        	// three permissions, else -1.
	        	if (annot.getMgid() <= 0) { // if area wasnt already selected
			            Subject subject = SecurityUtils.getSubject();
			            if (isCollectionLevelAnnotEdit) {
			                // check if collection level annotation is enabled
			                ArrayList<Boolean> ae = user.getCredentials().getAnnotationEnabled();
			                ArrayList<String> ac = user.getCredentials().getAuthorizedCollectionIds();
			                String collectionId = InsightCoreUtils.getCollectionIdFromLunaMediaId(annot.getMediaId());
			                if (ae != null && ac != null && collectionId != null && ac.size() == ae.size() 
			                        && ac.contains(collectionId) && ae.get(ac.indexOf(collectionId))) {
			                    // check against authorized collectionId whether you can add the annotation to this collection w i w o the media group case
			                    annot.setMgid(0);
			                } else if (subject.isPermitted("edit:entity:"+InsightCoreUtils.getCollectionIdFromLunaMediaId(annot.getMediaId())) 
			                    && subject.isPermitted("edit:media:"+InsightCoreUtils.getCollectionIdFromLunaMediaId(annot.getMediaId()))
			                    && subject.isPermitted("collectionannotation:"+InsightCoreUtils.getCollectionIdFromLunaMediaId(annot.getMediaId()))) {
			                    annot.setMgid(0);
			                } else {
			                    annot.setMgid(-1);
			                }
			            } else {
			                annot.setMgid(-1);
			            }
		         }
		
		        annot = AnnotationsController.validateAnnotationForEditing(user, annot);
		        // The first save uses the two-argument form; the second, after the URI is set,
		        // uses the four-argument form.
		        int id = this.insight.saveAnnotation(annot, user);
		
		        this.iiifService.purgeCaches();
		        if (id > 0) {
		            annot.setId(id);
		            annot.setAnnotationUri(iiifBaseUrl + media.getIdentity() + "/annotation/"+annot.getId());
		            // saved again so the row and its index document carry the URI
		            this.insight.saveAnnotation(annot, user, true, false);
		        }
	   
	        Manifest manifest = iiifService.constructManifest(request, annot.getMediaId());
	        // The mapping is given null media.
	        de.digitalcollections.iiif.model.openannotation.Annotation iiifAnnot = IiifMapper.toIiif(annot, manifest, iiifBaseUrl, null);
	    
	        ObjectMapper iiifMapper = new IiifObjectMapper();
	        json = iiifMapper.writerWithDefaultPrettyPrinter().writeValueAsString(iiifAnnot);
	
	    } catch (JsonProcessingException e) {
	    
	        log.error("Error in processing JSON", e);
	    }
	    
	    mv.addObject("object", json);
	
	    return mv;
	}
	
	/**
	 * Updates an annotation from an Open Annotation body: only the annotation text is copied onto
	 * the stored copy, which is revalidated and saved. A body without a positive id answers an
	 * empty string.
	 */
	@RequestMapping("/iiif/annotation/oa/update")
	public ModelAndView updateOAAnnotation(HttpServletRequest request, HttpServletResponse response)
	        throws Exception {
	
	    ModelAndView mv = new ModelAndView(new SimpleJsonView());
	    
	    String json = "";
	    User user = SessionManager.getUser(request);
	
	    String payloadRequest = IOUtils.toString(request.getReader());
	
	    try {
	        net.sf.json.JSONObject jsonObj = net.sf.json.JSONObject.fromObject(payloadRequest);
	        String iiifBaseUrl = ParameterManager.getWebAppServletContext(request) + "/iiif/";
	        Annotation annot = IiifMapper.jsonToAnnotation(jsonObj, iiifBaseUrl);
	        // Bodies without a positive id skip the update.
	        if (annot.getId() > 0) {
	            Annotation a = this.insight.getAnnotation(annot.getId(), user);
	            if (a != null) {
	                // The stored annotation keeps all its other fields.
	                a.setAnnotation(annot.getAnnotation());
	            }
		        boolean isCollectionLevelAnnotEdit = SessionManager.isCollectionLevelAnnotEdit(request,
		            InsightCoreUtils.getCollectionIdFromLunaMediaId(annot.getMediaId()));
		            	
		        // Same three-permission mgid rule as create, applied to the parsed body
		        // annotation.
		        if (annot.getMgid() <= 0) { // if mgid was not originally chosen, it is private area
		                Subject subject = SecurityUtils.getSubject();
		                if (isCollectionLevelAnnotEdit) {
		                    // check if collection level annotation is enabled
		                    ArrayList<Boolean> ae = user.getCredentials().getAnnotationEnabled();
		                    ArrayList<String> ac = user.getCredentials().getAuthorizedCollectionIds();
		                    String collectionId = InsightCoreUtils.getCollectionIdFromLunaMediaId(annot.getMediaId());
		                    if (ae != null && ac != null && collectionId != null && ac.size() == ae.size() 
		                            && ac.contains(collectionId) && ae.get(ac.indexOf(collectionId))) {
		                        // check against authorized collectionId whether you can add the annotation to this collection w i w o the media group case
		                        annot.setMgid(0);
		                    } else if (subject.isPermitted("edit:entity:"+InsightCoreUtils.getCollectionIdFromLunaMediaId(annot.getMediaId())) 
		                        && subject.isPermitted("edit:media:"+InsightCoreUtils.getCollectionIdFromLunaMediaId(annot.getMediaId()))
		                        && subject.isPermitted("collectionannotation:"+InsightCoreUtils.getCollectionIdFromLunaMediaId(annot.getMediaId()))) {
		                        annot.setMgid(0);
		                    } else {
		                        annot.setMgid(-1);
		                    }
		                } else {
		                    annot.setMgid(-1);
		                }
		            }     
	            // The stored copy, after validation, is the one saved and mapped for the response.
	            a = AnnotationsController.validateAnnotationForEditing(user, a);
	
	            this.insight.saveAnnotation(a, user);
	
	            this.iiifService.purgeCaches();
	            Manifest manifest = iiifService.constructManifest(request, a.getMediaId());
	            de.digitalcollections.iiif.model.openannotation.Annotation iiifAnnot = IiifMapper.toIiif(a, manifest, iiifBaseUrl, null);
	
	            ObjectMapper iiifMapper = new IiifObjectMapper();
	            json = iiifMapper.writerWithDefaultPrettyPrinter().writeValueAsString(iiifAnnot);
	        }
	
	
	    } catch (JsonProcessingException e) {
	    
	        log.error("Error in processing JSON", e);
	    } catch (AuthenticationFailureException ae) {
	        json = ae.getMessage();
	        log.error("User is not authorized", ae);
	    }
	    
	    mv.addObject("object", json);
	
	    return mv;
	}

	/**
	 * Deletes the annotation named by the last path segment of the uri parameter and checks
	 * afterwards that it is gone. The body is "{}" on success, a 400 error object when deletion
	 * fails, and a 304 error object when the annotation still exists.
	 */
	@RequestMapping("/iiif/annotation/oa/destroy")
	public ModelAndView deleteOAAnnotation(HttpServletRequest request, HttpServletResponse response)
	        throws Exception {
	
	    ModelAndView mv = new ModelAndView(new SimpleJsonView());
	
	    String json = "{}";
	
	    String uri = ParameterManager.getUri(request);
	    // ".../annotation/42" gives "42".
	    String annotId = uri.substring(uri.lastIndexOf('/') + 1);
	    User user = SessionManager.getUser(request);
	
	    try {
	        Annotation annotation = insight.getAnnotation(Integer.valueOf(annotId), user);
	
	        if (annotation != null) {
	            insight.deleteAnnotation(annotation);
	            this.iiifService.purgeCaches();
	        }
	    } catch (Exception e) {
	        // A failure here answers 400 with {"Error":"Could not process request"}.
	        response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
	        JSONObject obj = new JSONObject();
	        obj.put("Error", "Could not process request");
	        json = obj.toString();
	        log.error("Error in deleteOAAnnotation()", e);
	    }
	
	
	    // The second lookup runs outside the try, so a non-numeric id throws NumberFormatException
	    // here.
	    Annotation annotation = insight.getAnnotation(Integer.valueOf(annotId), user);
	
	    if (annotation != null) {
	        response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
	        JSONObject obj = new JSONObject();
	        obj.put("Error", "Annotation not deleted");
	        json = obj.toString();
	    }
	
	    mv.addObject("object", json);
	
	    return mv;
	}
	
	/**
	 * Shared schema for a collection, as JSON in the view when the json parameter is set, else as
	 * XML written straight to the response. The configured institution name is added when present,
	 * and a missing schema answers an empty view.
	 */
	@RequestMapping("/iiif/schema/**")
	public ModelAndView getSchema(HttpServletRequest request, HttpServletResponse response) throws Exception {

		boolean isJson = ParameterManager.isJson(request);

		ModelAndView mv = new ModelAndView(isJson ? new SimpleJsonView() : new SimpleXmlView());

		String url = URLDecoder.decode(request.getRequestURI(), "UTF-8");
		String cid = StringUtils.substringAfter(url, SCHEMA_PATH);
		String iiifBaseUrl = ParameterManager.getWebAppServletContext(request) + "/iiif/";	
		SharedSchema ss =  this.insight.getSharedSchema(iiifBaseUrl, cid);
		
		// The message is looked up with no arguments and a null locale; MessageSource throws
		// NoSuchMessageException when the key is missing.
		String institutionName = this.messageSource.getMessage(MessageManager.MessageKeys.INSTITUTION_NAME.getValue(), null, null);
		if(ss != null && StringUtils.isNotBlank(institutionName))
			ss.addInstitution(institutionName);
		
		if (ss != null) {

			if (isJson)
				mv.addObject("object", ss.toJSON());
			else {

				// The XML goes straight to the writer; the returned SimpleXmlView gets no object.
				response.setContentType(MimeType.MIME_APPLICATION_XML.getTypeName());
				
				try {
					response.getWriter().write(ss.toXML());
			
				} catch (IOException e) { 
					
					e.printStackTrace();
				}
			}
		}
		return mv;
	}

	/**
	 * Activity-stream change collection for one collection id; only shared collections answer, and
	 * unknown or unshared ones get 410 with "{}".
	 */
	@RequestMapping("/iiif/activitystreams/**")
	public ModelAndView getCollection(HttpServletRequest request, HttpServletResponse response) throws Exception {

		ModelAndView mv = new ModelAndView(new SimpleJsonView());
		// Page size from the request, else activityPageSize when positive, else 100.
		int pageSize = (ParameterManager.getPageSize(request, activityPageSize > 0 ? activityPageSize : DEFAULT_ACTIVITY_PAGE_SIZE));
		String url = URLDecoder.decode(request.getRequestURI(), "UTF-8");
		String cid = StringUtils.substringAfter(url, "activitystreams/");
		String json = "{}";
		MediaCollection mc = this.insight.getMediaCollection(cid);
		
		if (mc != null) {
		
			if (mc.isShared()) {

				String iiifBaseUrl = ParameterManager.getWebAppServletContext(request) + "/iiif/";
	
				ChangeCollection cc = this.insight.getChangeCollection(iiifBaseUrl, cid, pageSize);
				
				try {
					
					ObjectMapper iiifMapper = new ObjectMapper();
					json = iiifMapper.writerWithDefaultPrettyPrinter().writeValueAsString(cc);

				} catch (JsonProcessingException e) {

					log.error("Could not convert ChangeCollection to Json", e);
				}
			
			} else {
				response.setStatus(HttpStatus.GONE.value());
			}
			
		} else {
		
			response.setStatus(HttpStatus.GONE.value());
		}

		mv.addObject("object", json);

		return mv;
	}
	
	/**
	 * One page of the activity stream for one or more collections; the first collection decides
	 * whether the page is served or 410 returned.
	 */
	@RequestMapping("/iiif/activitystream/collection/**/page/**")
	public ModelAndView getCollectionPage(HttpServletRequest request, HttpServletResponse response) throws Exception {

		ModelAndView mv = new ModelAndView(new SimpleJsonView());
		int pageSize = ParameterManager.getPageSize(request, activityPageSize > 0 ? activityPageSize : DEFAULT_ACTIVITY_PAGE_SIZE);
		String lc = ParameterManager.getLimitCollections(request);
		String url = URLDecoder.decode(request.getRequestURI(), "UTF-8");
		int pageId = -1;
		
		try  {

			// "/page/3" gives page 3; an unparsable number is logged and -1 passed on.
			pageId = Integer.parseInt(StringUtils.substringAfter(url, "/page/"));
			
		} catch (Exception e) {

			log.error("Error in parsing page number!", e);
		}

		// Without a limitCollections parameter the ids come from the path:
		// ".../collection/c1/page/3" gives "c1".
		if (StringUtils.isEmpty(lc))
			lc = StringUtils.substringBetween(url, "activitystream/collection/", "/page/");

		// Splits on whitespace, so "c1 c2" gives two ids.
		String[] lcArr = StringUtils.split(lc);

		String iiifBaseUrl = ParameterManager.getWebAppServletContext(request) + "/iiif/";
		String json = "{}";
		
		MediaCollection mc = this.insight.getMediaCollection(lcArr[0]);

		if (mc != null && mc.isShared()) {

			ChangePage page = this.insight.getChangePage(iiifBaseUrl, Arrays.asList(lcArr), pageId, pageSize);
			
			try {
				
				ObjectMapper iiifMapper = new ObjectMapper();
				json = iiifMapper.writerWithDefaultPrettyPrinter().writeValueAsString(page);

			} catch (JsonProcessingException e) {

				log.error("Could not convert Page to Json", e);
			}

		} else {

			response.setStatus(HttpStatus.GONE.value());
		}

		mv.addObject("object", json);

		return mv;
	}

	/**
	 * @return the insight
	 */
	@Autowired
	public InsightFacade getInsight() {
		return insight;
	}

	/**
	 * @param insight
	 *            the insight to set
	 */
	public void setInsight(InsightFacade insight) {
		this.insight = insight;
	}

	/**
	 * @param activityPageSize
	 *            the activityPageSize to set
	 */
	public void setActivityPageSize(int activityPageSize) {
		this.activityPageSize = activityPageSize;
	}

	/**
	 * Builds the supported profile once and reuses it: default, color, bitonal and gray qualities,
	 * jpg and png formats, and pixel and percentage regions with width, height, confined,
	 * distorted and percentage sizes plus 90-degree rotation. getMediaImage resolves sizes against
	 * it and info.json lists it.
	 */
	private ImageApiProfile getImageProfile() {

		if (supportedImageProfile == null) {
			
			supportedImageProfile = new ImageApiProfile();

			supportedImageProfile.addQuality(ImageApiProfile.Quality.DEFAULT);
			supportedImageProfile.addQuality(ImageApiProfile.Quality.COLOR); 
			supportedImageProfile.addQuality(ImageApiProfile.Quality.BITONAL);
			supportedImageProfile.addQuality(ImageApiProfile.Quality.GRAY); 
			
			// The two formats match what getMediaImage can produce: png when asked, jpg for
			// everything else.
			supportedImageProfile.addFormat(ImageApiProfile.Format.JPG, ImageApiProfile.Format.PNG);
			
			supportedImageProfile.addFeature(ImageApiProfile.Feature.REGION_BY_PX, 
												   ImageApiProfile.Feature.SIZE_BY_W,
												   ImageApiProfile.Feature.SIZE_BY_H, 
												   ImageApiProfile.Feature.SIZE_BY_WH,
												   ImageApiProfile.Feature.ROTATION_BY_90S, 
												   ImageApiProfile.Feature.SIZE_BY_CONFINED_WH,
												   ImageApiProfile.Feature.SIZE_BY_DISTORTED_WH, 
												   ImageApiProfile.Feature.SIZE_BY_PCT,
												   ImageApiProfile.Feature.REGION_BY_PX, 
												   ImageApiProfile.Feature.REGION_BY_PCT);
		}
		return this.supportedImageProfile;
	}
	
	/**
	 * @param iiifFullMaxPixels
	 *            the iiifFullMaxPixels to set
	 */
	public void setIiifFullMaxPixels(int iiifFullMaxPixels) {
		this.iiifFullMaxPixels = iiifFullMaxPixels;
	}


	/**
	 * @param iiifService
	 *            the iiifService to set
	 */
	public void setIiifService(IiifService iiifService) {
		this.iiifService = iiifService;
	}

	
	/**
	 * @param scaleJpgLocally
	 *            the scaleJpgLocally to set
	 */
	public void setScaleJpgLocally(boolean scaleJpgLocally) {
		this.scaleJpgLocally = scaleJpgLocally;
	}
	
	/**
	 * Affects only the tile size advertised by info.json.
	 */
	public void setTileSize(int tileSize) {
		this.tileSize = tileSize;
	}

	/**
	 * @param annotationPageSize the annotationPageSize to set
	 */
	public void setAnnotationPageSize(int annotationPageSize) {
	    this.annotationPageSize = annotationPageSize;
	}

	/**
	 * @param bodyPurpose the bodyPurpose to set
	 */
	public void setBodyPurpose(String bodyPurpose) {
		this.bodyPurpose = bodyPurpose;
	}

	/**
	 * Injected by Spring; getSchema uses it for the institution name.
	 */
	@Autowired
	public void setMessageSource(MessageSource messageSource) {
		this.messageSource = messageSource;
	}
}
