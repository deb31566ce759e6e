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
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.subject.Subject;
import org.springframework.context.MessageSource;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.multiaction.MultiActionController;
import org.springframework.web.servlet.mvc.multiaction.NoSuchRequestHandlingMethodException;
import org.springframework.web.servlet.support.RequestContextUtils;
import org.springframework.web.servlet.view.RedirectView;
import org.springframework.web.util.UriUtils;

/**
 * The WebImpl Controller class that maps IIIF HTTP requests to WebImpl methods in order to return IIIF images
 */
public class IIIFController extends MultiActionController
{

    /**
     * Fallback page size for the activity-stream handlers getCollection and getCollectionPage,
     * used only while activityPageSize has not been set to a positive value.
     */
    public final static int DEFAULT_ACTIVITY_PAGE_SIZE = 100;
    /**
     * Page size shared by both annotation search handlers, which use it for the search offset and
     * for paging: a page that comes back with this many results or more gets a startIndex and a
     * next link, and a shorter page is treated as the last one.
     */
    public final static int DEFAULT_SEARCH_RESULT_PAGE_SIZE = 10;

    /**
     * Default edge length of the square tiles advertised in info.json, taken from the fifth entry
     * of IMediaBatchProfileResolution.PIXEL_SIZES so that tiles line up with one of the prebuilt
     * pixel tiers.
     */
    public final static int DEFAULT_TILE_SIZE = IMediaBatchProfileResolution.PIXEL_SIZES[4];

    /**
     * Default number of annotations per page for getAnnotationList and getAnnotationPage; it can
     * be replaced through setAnnotationPageSize.
     */
    public final static int DEFAULT_ANNOTATION_PAGE_SIZE = 1000;
    public final static String WEB_ANNOTATION_PATH_PREFIX = "webannotation";

    /**
     * Facade for all persistence: media lookup by id or URI, annotations, saved manifests, media
     * groups, media fields, shared schemas and change collections. It is injected through
     * setInsight, and every handler dereferences it without a null check.
     */
    private InsightFacade insight;

    /**
     * Service used for image-side work: media lookups for images and annotation lists, manifest
     * construction, image relaying, SID and JP2 detection, annotation JSON and cache purging after
     * each annotation write. It is injected through setIiifService.
     */
    private IiifService iiifService;

    /**
     * Marker after which getMediaImage and getMediaInfoNew cut the request URI. If the marker is
     * absent, indexOf returns -1 and the cut starts one character before the marker's length
     * instead of failing.
     */
    private static final String IIIF_URL_PREFIX = "luna/servlet/iiif/";

    /**
     * getSchema treats everything after the first occurrence of this segment in the decoded URI as
     * the collection id.
     */
    private static final String SCHEMA_PATH = "/schema/";

    /**
     * Zero or negative means not configured, and the activity handlers then use
     * DEFAULT_ACTIVITY_PAGE_SIZE. A request parameter read through ParameterManager.getPageSize
     * can still override either value.
     */
    private int activityPageSize = -1;

    private int annotationPageSize = DEFAULT_ANNOTATION_PAGE_SIZE;
    /**
     * Purpose value handed to IiifMapper.toIiif3 by getAnnotationPage, search2Annotations and
     * updateWAAnnotation; the other web-annotation handlers pass null instead.
     */
    private String bodyPurpose = null;

    /**
     * Folder passed to BookInfoManager.getBookDetails on every book lookup. It is static and has
     * no setter in this class, so every instance shares whatever value it holds.
     */
    private static String bookTempFolder = null;

    /**
     * When true, getMediaImage may download and rescale a prebuilt tier whose index is at most 4,
     * rather than relaying it, if the tier's size does not match the requested size.
     */
    private boolean scaleJpgLocally = false;

    // initialize default caching settings
    private static final int DEFAULT_CACHE_SIZE = 5000;
    /**
     * Defaults for the deprecated media cache: at most this many entries, each dropped this many
     * hours after it was written.
     */
    private static final int DEFAULT_NUM_HOUR_EXPIRE = 6;

    // cache settings
    protected int mediaCacheSize = DEFAULT_CACHE_SIZE;
    /**
     * These three settings are read only inside initializeCache, so changing them after the cache
     * is built has no effect until the cache is rebuilt.
     */
    protected int numHoursExpire = DEFAULT_NUM_HOUR_EXPIRE;
    protected boolean recordStats = true;

    /**
     * Deprecated per-credential media cache keyed "credentialId:mediaId". It is built lazily on
     * the first call to the private getMedia and stays null until then.
     */
    protected Cache<String, Media> credentialMediaCache = null;

    /**
     * maximum pixel value for an iiif image returned in PIXELS
     */
    private int iiifFullMaxPixels = IMediaBatchProfileResolution.PIXEL_SIZES[4];

    /**
     * Written as both width and height of the single TileInfo in info.json, so the advertised
     * tiles are always square.
     */
    private int tileSize = DEFAULT_TILE_SIZE;

    /**
     * Image API profile advertised in info.json and used when resolving size requests.
     * getImageProfile builds it on first use, and it is then shared by all requests.
     */
    public ImageApiProfile supportedImageProfile = null;

    /**
     * Builds a new Guava cache bounded by entry count with write-based expiry and replaces any
     * existing cache, so every cached media entry is discarded. Being synchronized, two concurrent
     * callers cannot interleave inside the build, although each still assigns its own cache.
     */
    @Deprecated
    public synchronized void initializeCache()
    {
        CacheBuilder<Object, Object> builder = CacheBuilder.newBuilder();

        // Size and expiry come from the protected fields, so subclasses or configuration must
        // adjust them before the first build.
        builder.maximumSize(mediaCacheSize).expireAfterWrite(numHoursExpire, TimeUnit.HOURS);

        // Without recordStats, Guava's stats() reports zero for every counter, so printCacheStats
        // would see a total of 0 and log on every call.
        if (recordStats)
        {
            builder.recordStats();
        }

        credentialMediaCache = builder.build();
    }

    /**
     * Logs the cache statistics only when hits plus misses is a multiple of 100, for example at
     * the 100th, 200th and 300th lookup, which keeps the log from growing on every request.
     */
    @Deprecated
    public void printCacheStats()
    {
        if (credentialMediaCache != null)
        {
            CacheStats cs = credentialMediaCache.stats();

            // The check runs before the current lookup is counted, so the log line shows the
            // totals as they stood before this request.
            if ((cs.hitCount() + cs.missCount()) % 100 == 0)
            {
                logger.info("IIIF Media Cache stats: " + cs);
            }
        }
    }

    /**
     * Cached media lookup. On a miss the Callable loads the media through the facade, and Guava
     * runs at most one load per key at a time. Any failure is logged and null is returned,
     * including a loader that returns null, which Guava rejects with an exception. Callers must
     * handle a null result.
     */
    @Deprecated
    private Media getMedia(Credentials cred, String mediaId)
    {
        // initialize on first use
        if (credentialMediaCache == null)
        {
            // Lazy build on first use; the null check is not synchronized, so initializeCache
            // itself guards only the build.
            initializeCache();
        }

        printCacheStats();

        try
        {
            // The credential id is part of the key, so a media entry loaded under one user's
            // credentials is never returned to a caller with other credentials.
            return credentialMediaCache.get(cred.getId() + ":" + mediaId, new Callable<Media>()
            {
                public Media call() throws Exception
                {
                    return insight.getMedia(cred, mediaId, false);
                }
            });
        }
        catch (Exception e)
        {
            // Exceptions from the loader reach this point wrapped by Guava, and the log shows the
            // wrapper with the original cause attached.
            logger.error("Cannot get media", e);
        }

        return null;
    }

    /**
     * Answers an IIIF Image API request in several phases. It parses the selector from the URI,
     * resolves the media id and its original dimensions, normalises region and size into integer
     * strings, works out the target dimensions, and picks a source URL. That URL is either a
     * level-scaled source URL or a prebuilt tier URL. It then either rewrites the URL to proxy
     * another IIIF server or adds region, size and rotation parameters, optionally scales or
     * recolours locally, and finally streams the bytes. Some error paths return with a status and
     * IIIFError attribute, while invalid identifiers throw IIIFException.
     */
    public void getMediaImage(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        long startTime = System.currentTimeMillis();

        SizeRequest sizeReq = null;
        RegionRequest regReq = null;
        BigDecimal scaledPercentage = null;
        int requestedWidth = 0;
        int requestedHeight = 0;
        // Index into IMediaBatchProfileResolution.PIXEL_SIZES. The tier loop below stops at the
        // first tier at least as large as the requested long side, or at the array length when no
        // tier is large enough, so later code must check the upper bound before indexing.
        int srcResolution = -1;
        // True only when the size request names neither width nor height (full, max or a
        // percentage). Such requests are fitted to the image or region below and never take the
        // local rescaling path.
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

        try
        {
            // Any ResolvingException from parsing the path or its parts answers 400 with the
            // exception stored as IIIFError, and nothing is written to the body.
            ImageApiSelector selector = ImageApiSelector.fromImageApiUri(new URI(uri));
            sizeReq = selector.getSize();
            size = sizeReq.toString();
            quality = selector.getQuality().toString();
            format = selector.getFormat().toString();
            rotation = selector.getRotation().toString();
            regReq = selector.getRegion();
            region = selector.getRegion().toString();
            identifier = selector.getIdentifier();
            // Non-null only for "pct:" sizes. It is applied only in the full-or-percentage branch,
            // because width or height sizes leave both dimensions unset there.
            scaledPercentage = sizeReq.getPercentage();

            // Size by unlimited should be treated as full
            if (sizeReq.getHeight() == null && sizeReq.getWidth() == null)
            {
                // Neither dimension was given, so both targets start at the configured maximum and
                // the request is treated as a confined fit inside that square.
                isSizeFullOrPct = true;
                requestedWidth = iiifFullMaxPixels;
                requestedHeight = iiifFullMaxPixels;

                // the "!w,h" syntax marks that the result may need to be scaled down below
                sizeReq = new SizeRequest(requestedWidth, requestedHeight, true);
                // The size string is kept in step with sizeReq because later steps split it on the
                // comma. A leading "!" makes the first part non-numeric, so NumberUtils.toInt
                // reads it as 0 and only the height part counts there.
                size = "!" + iiifFullMaxPixels + "," + iiifFullMaxPixels;
            }
            // size by width, ignore scalePercent
            else if (sizeReq.getHeight() == null)
            {
                // Width-only request ("w,"): the height stays 0 until the aspect-ratio step below
                // fills it in.
                requestedWidth = sizeReq.getWidth();
            }
            // size by height, ignore scalePercent
            else if (sizeReq.getWidth() == null)
            {
                // Height-only request (",h"): the width stays 0 until the aspect-ratio step fills
                // it in.
                requestedHeight = sizeReq.getHeight();
            }
            else
            {
                requestedWidth = sizeReq.getWidth();
                requestedHeight = sizeReq.getHeight();
            }
        }
        catch (ResolvingException re)
        {
            // Parse failure: answers 400 with the exception as IIIFError and returns before the
            // media is looked up.
            logger.error("Error in parsing IIIF image request: " + uri, re);

            request.setAttribute("IIIFError", re);
            response.setStatus(HttpStatus.BAD_REQUEST.value());
            return;
        }

        // The shortened URI is used only for logging and error messages from here on; the
        // identifier comes from the parsed selector.
        uri = uri.substring(uri.indexOf(IIIF_URL_PREFIX) + IIIF_URL_PREFIX.length());
        logger.debug("uri =   " + uri);

        // First validation pass on the raw components. A second pass follows once full or
        // percentage requests have had their region and size rewritten.
        IiifService.imageApiValidate(request, response, identifier, region, size, rotation, quality, format);

        // luna media id will be of format sku~cid~mid in WebImpl
        String mediaId = null;

        // A book page is addressed by appending "page" and an index to the media id. For example
        // "X~Y~Zpage3" gives media id "X~Y~Z" and page "3", split at the first "page" found
        // anywhere in the identifier.
        if (identifier.contains("page"))
        {
            pageId = identifier.substring(identifier.indexOf("page") + "page".length());
            mediaId = identifier.substring(0, identifier.indexOf("page"));
        }
        else
        {
            mediaId = identifier;
        }

        // Ids whose collection part is "DEFAULT~0~0" are refused with 404 without any lookup. A
        // looked-up media that fails IiifMapper.validateMediaImage is refused the same way, so
        // both paths throw IIIFException after setting the status.
        if (!"DEFAULT~0~0".equals(InsightCoreUtils.getCollectionIdFromLunaMediaId(mediaId)))
        {
            long startTime2 = System.currentTimeMillis();

            // Looks up the media under the credentials of the request's authenticated entity,
            // through the service rather than the deprecated local cache.
            media = iiifService.getMedia(SessionManager.getAuthenticatedEntity(request).getCredentials(), mediaId, false);
            System.out.println("[dev] time spent in cacheable getMedia()" + (System.currentTimeMillis() - startTime2) + "ms");

            if (!IiifMapper.validateMediaImage(media))
            {
                request.setAttribute("IIIFError", "Invalid Identifier");
                response.setStatus(HttpStatus.NOT_FOUND.value());
                throw new IIIFException("Invalid Identifier");
            }
        }
        else
        {
            request.setAttribute("IIIFError", "Invalid Identifier");
            response.setStatus(HttpStatus.NOT_FOUND.value());
            throw new IIIFException("Invalid Identifier");
        }

        logger.debug("largest url " + ((LunaMedia) media).getLargestUrlAvailable());
        logger.debug("max Height  " + ((LunaMedia) media).getMaxHeight());
        logger.debug("max Width   " + ((LunaMedia) media).getMaxWidth());
        logger.debug("largest res " + ((LunaMedia) media).getMaxLevel());

        String largestUrl = null;
        int width = 0;
        int height = 0;
        // The original dimensions default to the media's largest stored size. They may be replaced
        // below by the reference image or the book page, and all region clamping and size fitting
        // are measured against them.
        int originalWidth = ((LunaMedia) media).getMaxWidth();
        int originalHeight = ((LunaMedia) media).getMaxHeight();
        String finalMediaUrl = null;

        String refMediaUrl = null;
        refMediaUrl = ((LunaMedia) media).getUrlRefMedia();

        // When a reference media URL exists, that image is the pixel source, so its dimensions
        // replace the stored maximum.
        if (refMediaUrl != null)
        {
            Dimension refDim = ((LunaMedia) media).getRefImageDim();
            originalWidth = (int) refDim.getWidth();
            originalHeight = (int) refDim.getHeight();
        }

        // book page
        if (NumberUtils.isNumber(pageId))
        {
            // For a numeric page, the book canvas for that page supplies the dimensions.
            // NumberUtils.isNumber returns false for a null pageId, so plain media skip this step.
            String iiifBaseUrl = ParameterManager.getWebAppServletContext(request) + "/iiif/";
            Canvas canvas = IiifMapper.getBookCanvas(media, BookInfoManager.getBookDetails(((LunaMedia) media).getUrlSource(), bookTempFolder), NumberUtils.toInt(pageId), iiifBaseUrl);
            originalWidth = canvas.getWidth();
            originalHeight = canvas.getHeight();
        }

        // rare cases only provide width or height, use the aspect ratio of original image to set the other value
        if ((requestedHeight == 0) && (originalWidth > 0))
        {
            // Fills the missing side from the original aspect ratio using integer arithmetic. For
            // example, a width of 800 on a 4000x3000 original gives a height of 800*3000/4000 =
            // 600. The guard on the original side avoids division by zero.
            requestedHeight = requestedWidth * originalHeight / originalWidth;
        }
        else if ((requestedWidth == 0) && (originalHeight > 0))
        {
            // Height-only case: a height of 600 on a 4000x3000 original gives a width of
            // 600*4000/3000 = 800.
            requestedWidth = requestedHeight * originalWidth / originalHeight;
        }

        // find the smallest pixel tier that covers the requested size
        for (srcResolution = 0; (srcResolution <= IMediaBatchProfileResolution.PIXEL_SIZES.length - 1) && (IMediaBatchProfileResolution.PIXEL_SIZES[srcResolution] < Math.max(requestedHeight, requestedWidth)); srcResolution++)
        {
        }

        double regionWidth = 0;
        double regionHeight = 0;
        double regionX = 0;
        double regionY = 0;

        // getRegion returns null for a full region, so a full region skips all of this and keeps
        // the region string "full".
        if (regReq.getRegion() != null)
        {
            Rectangle2D reg = regReq.getRegion();

            regionWidth = reg.getWidth();
            regionHeight = reg.getHeight();
            regionX = reg.getX();
            regionY = reg.getY();

            // Clamps the region to the image edge. For example, x 3500 with width 1000 on a
            // 4000-wide image gives width 500.
            regionWidth = Math.min(originalWidth - regionX, regionWidth);
            regionHeight = Math.min(originalHeight - regionY, regionHeight);

            // The region is rewritten as integer "x,y,w,h" because later code splits this string
            // and parses its four parts.
            region = (int) regionX + "," + (int) regionY + "," + (int) regionWidth + "," + (int) regionHeight;

            if (regReq.isRelative())
            {
                // Relative regions hold percentages and are turned into pixels here. For example,
                // "pct:10,10,50,50" on 4000x3000 becomes 400,300,2000,1500.
                regionWidth = ((originalWidth * regionWidth) / 100);
                regionHeight = ((originalHeight * regionHeight) / 100);
                regionX = ((originalWidth * regionX) / 100);
                regionY = ((originalHeight * regionY) / 100);

                region = (int) regionX + "," + (int) regionY + "," + (int) regionWidth + "," + (int) regionHeight;
            }
        }

        // full or percentage size: fit the size request to the original or region dimensions
        if (isSizeFullOrPct)
        {
            // Percentage factor for the size: 1 for full or max requests, and for example 0.5 for
            // "pct:50".
            double scalePct = 1;

            if (scaledPercentage != null)
            {
                scalePct = scalePct * scaledPercentage.doubleValue() / 100;
            }

            // We will need to adjust the size request to reflect the right value.
            if ((originalWidth * scalePct < iiifFullMaxPixels) || (originalHeight * scalePct < iiifFullMaxPixels))
            {
                // Shrinks the maximum bounding box to the scaled original, so a small image is not
                // asked for at the configured maximum. For example, a 2000x1500 original becomes
                // "!2000,1500", or "!1000,750" at pct:50, whenever either scaled side is below the
                // maximum.
                sizeReq = new SizeRequest((int) (originalWidth * scalePct), (int) (originalHeight * scalePct), true);
                size = "!" + (int) (originalWidth * scalePct) + "," + (int) (originalHeight * scalePct);
            }

            // if region is full, regionX and regionY is zero, regionWidth and regionHeight is zero as well. Below doesn't apply.
            if (regReq.getRegion() != null)
            {

                // The region is resolved with the library against the original size, and its width
                // and height then cap the pixel region computed above.
                Rectangle rect = regReq.resolve(new Dimension(originalWidth, originalHeight));

                regionWidth = Math.min(rect.getWidth(), regionWidth);
                regionHeight = Math.min(rect.getHeight(), regionHeight);

                region = (int) regionX + "," + (int) regionY + "," + (int) regionWidth + "," + (int) regionHeight;

                // If the scaled region is smaller than the current bound, the bound shrinks to it.
                // For example, a 1000x800 region at pct:50 against "!1000,750" becomes "!500,400".
                if ((regionWidth * scalePct < (double) sizeReq.getWidth()) || (regionHeight * scalePct < (double) sizeReq.getHeight()))
                {
                    sizeReq = new SizeRequest((int) (regionWidth * scalePct), (int) (regionHeight * scalePct), true);
                    size = "!" + (int) (regionWidth * scalePct) + "," + (int) (regionHeight * scalePct);
                }
            }

            // Second validation pass with the rewritten region and size strings.
            IiifService.imageApiValidate(request, response, identifier, region, size, rotation, quality, format);
        }

        // used for scaling purpose
        Dimension resultDim = null;

        try
        {
            // Resolves the region against the original, then the size against that region using
            // this controller's profile. For example, a 2000x1500 region with "!1000,1000"
            // resolves to 1000x750. resultDim gives finalW and finalH for non-IIIF sources.
            Rectangle rect = regReq.resolve(new Dimension(originalWidth, originalHeight));
            resultDim = sizeReq.resolve(new Dimension((int) rect.getWidth(), (int) rect.getHeight()), getImageProfile());
        }
        catch (ResolvingException re)
        {
            // Resolution failure answers 400 and closes the output stream before returning.
            logger.error("Error in image dimension: " + uri, re);

            request.setAttribute("IIIFError", re);
            response.setStatus(HttpStatus.BAD_REQUEST.value());
            response.getOutputStream().flush();
            response.getOutputStream().close();
            return;
        }

        try
        {
            // The same validity check as before, but this time failure answers 400 rather than
            // 404.
            if (!IiifMapper.validateMediaImage(media))
            {
                request.setAttribute("IIIFError", "Invalid Identifier");
                response.setStatus(HttpStatus.BAD_REQUEST.value());
                throw new IIIFException("Invalid Identifier");
            }

            // Book media are served per page from a zip archive named in the book details, and the
            // page's own size replaces the original dimensions.
            if (media.getMediaType().equalsIgnoreCase("BOOK"))
            {
                Map<String, Object> bookDetails = null;
                try
                {
                    bookDetails = BookInfoManager.getBookDetails(((LunaMedia) media).getUrlSource(), bookTempFolder);
                }
                catch (Exception e)
                {
                    response.setStatus(HttpStatus.BAD_REQUEST.value());
                    throw new IIIFException("Invalid BOOK", new Exception("Failed to fetch book details"));
                }

                if (bookDetails != null)
                {
                    List<String> pageWidths = (List<String>) bookDetails.get("pageWidths");
                    List<String> pageHeights = (List<String>) bookDetails.get("pageHeights");
                    List<String> leafNumbers = (List<String>) bookDetails.get("leafNumbers");
                    String pageUrlPrefix = (String) bookDetails.get("pageUrlPrefix");
                    String imageZipFile = (String) bookDetails.get("zip");
                    String imageFormat = (String) bookDetails.get("imageFormat");

                    // pageId must be numeric here; a book requested without a page suffix reaches
                    // parseInt with null and fails with NumberFormatException.
                    int pageInt = Integer.parseInt(pageId);
                    // Pads the leaf number to four digits by prefixing "000" and keeping the last
                    // four characters. For example, "7" gives "0007" and "123" gives "0123".
                    String leafNumberStr = "000" + leafNumbers.get(pageInt);
                    largestUrl = pageUrlPrefix + "&zip=" + imageZipFile + "&page=" + leafNumberStr.substring(leafNumberStr.length() - 4) + "." + imageFormat;

                    // For books, width and height start as the full page size and are relayed
                    // as-is if no region or size step changes them.
                    width = Integer.parseInt(pageWidths.get(pageInt));
                    originalWidth = width;

                    height = Integer.parseInt(pageHeights.get(pageInt));
                    originalHeight = height;
                }
            }
            else
            {
                // Non-book source preference: the reference image URL first, then the source URL,
                // then the largest prebuilt tier.
                if (refMediaUrl != null)
                {
                    largestUrl = refMediaUrl;
                }
                else
                {
                    largestUrl = ((LunaMedia) media).getUrlSource();
                    if (largestUrl == null)
                    {
                        largestUrl = ((LunaMedia) media).getLargestUrlAvailable();
                    }
                }
            }

            // Power-of-two reduction step sent to the source: level n asks for 1/2^n of full
            // resolution, and 0 means full resolution.
            int level = 0;
            // will use original scaling if possible so we don't need to scale locally
            if ((largestUrl != null) && (!region.equals("full") || media.getMediaType().equalsIgnoreCase("BOOK")))
            {
                // Source-scaled path, taken when there is a region or a book. Without a usable
                // size string, only the level parameter (0) is added.
                if (!size.equals("full"))
                {
                    String[] regionParams = null;

                    // With a region, the region's pixel width and height become the dimensions to
                    // reduce; without one, book pages keep their page size.
                    if (!region.equals("full"))
                    {
                        regionParams = region.split(",");
                        width = NumberUtils.toInt(regionParams[2], 0);
                        height = NumberUtils.toInt(regionParams[3], 0);
                    }

                    // Splits on the first comma only. "800,600" gives 800 and 600, "800," gives
                    // 800 and 0, and the "!1000,750" form gives 0 and 750 because "!1000" is not a
                    // number.
                    String[] sizeParams = size.split(",", 2);
                    int resultWidth = NumberUtils.toInt(sizeParams[0], 0);
                    int resultHeight = NumberUtils.toInt(sizeParams[1], 0);
                    if ((resultHeight > 0) || (resultWidth > 0))
                    {
                        // Integer ratio of source size to target size. A target width wins when
                        // present; otherwise the height ratio is used. For example, a region width
                        // of 4000 against a target width of 800 gives 5.
                        int scale = 1;
                        if (resultWidth > 0)
                        {
                            scale = width / resultWidth;
                        }
                        else
                        {
                            scale = height / resultHeight;
                        }

                        // Maps the ratio to the smallest power of two that covers it: at most 1
                        // gives level 0, 2 gives 1, up to 4 gives 2, up to 8 gives 3, up to 16
                        // gives 4, and anything larger gives 5. A ratio of 5 therefore gives level
                        // 3.
                        if (scale <= 1)
                        {
                            level = 0;
                        }
                        else if (scale <= 2)
                        {
                            level = 1;
                        }
                        else if (scale <= 4)
                        {
                            level = 2;
                        }
                        else if (scale <= 8)
                        {
                            level = 3;
                        }
                        else if (scale <= 16)
                        {
                            level = 4;
                        }
                        else
                        {
                            level = 5;
                        }

                        // Only SID and JP2 sources take width and height at the reduced level, so
                        // they are divided by 2^level. For example, 4000 at level 3 becomes 500.
                        // Other sources keep full-resolution values.
                        if (!iiifService.isSidFile(largestUrl) && iiifService.isJp2(largestUrl))
                        {
                            width = (int) (width / Math.pow(2, level));
                            height = (int) (height / Math.pow(2, level));
                        }
                        else if (iiifService.isSidFile(largestUrl))
                        {
                            width = (int) (width / Math.pow(2, level));
                            height = (int) (height / Math.pow(2, level));
                        }

                        if (!region.equals("full"))
                        {
                            // SID and JP2 sources are positioned by the region's centre in
                            // full-resolution pixels: the reduced width is halved and multiplied
                            // back by 2^level. For example, x 1000 with a 2000-wide region at
                            // level 2 gives a reduced width of 500 and x = 1000 + 250*4 = 2000.
                            if (iiifService.isSidFile(largestUrl) || iiifService.isJp2(largestUrl))
                            {
                                // SID and JP2 sources take the center of the region at full resolution
                                int x = Integer.parseInt(regionParams[0]) + width / 2 * (1 << level);
                                // The same centring applies vertically. Halving before multiplying
                                // makes odd reduced sizes lose one step, so the centre can be off
                                // by up to 2^level pixels.
                                int y = Integer.parseInt(regionParams[1]) + height / 2 * (1 << level);

                                largestUrl = UrlUtils.appendParameter(largestUrl, "x", x);
                                largestUrl = UrlUtils.appendParameter(largestUrl, "y", y);
                            }
                            else
                            {
                                // Other sources take the region's top-left corner unchanged.
                                largestUrl = UrlUtils.appendParameter(largestUrl, "x", regionParams[0]);
                                largestUrl = UrlUtils.appendParameter(largestUrl, "y", regionParams[1]);
                            }
                        }

                        // For SID and JP2 sources these dimensions are at the reduced level; for
                        // others they are at full resolution.
                        largestUrl = UrlUtils.appendParameter(largestUrl, "width", width);
                        largestUrl = UrlUtils.appendParameter(largestUrl, "height", height);
                    }
                }
                // The level is always appended on this path, even as 0, so the source URL always
                // names its reduction step.
                finalMediaUrl = UrlUtils.appendParameter(largestUrl, "level", level);
            }
            else
            {
                // Tier path, for full-region non-book media: the size string selects a prebuilt
                // tier rather than source-side scaling.
                if (!size.equals("full"))
                {
                    String[] sizeParams = size.split(",", 2);
                    width = NumberUtils.toInt(sizeParams[0], 0);
                    height = NumberUtils.toInt(sizeParams[1], 0);

                    int dimension = (width > 0) ? width : height;

                    if (!media.getMediaType().equalsIgnoreCase("BOOK") && refMediaUrl == null)
                    {
                        // Picks the tier index found earlier. It applies only to plain media
                        // without a reference image, because books and reference images have no
                        // prebuilt tiers.
                        largestUrl = ((LunaMedia) media).getUrl(srcResolution);
                    }
                }

                // Nothing chosen yet (full size, or no tier URL): fall back to the reference
                // image, otherwise the largest tier.
                if (largestUrl == null)
                {
                    if (refMediaUrl != null)
                    {
                        largestUrl = refMediaUrl;
                    }
                    else
                    {
                        largestUrl = ((LunaMedia) media).getLargestUrlAvailable();
                    }
                }
                // The tier or fallback URL is used without level parameters.
                finalMediaUrl = largestUrl;
            }

            // Assumes the source is another IIIF image server unless its URL fails to parse as an
            // Image API URI.
            boolean isUrlIiif = true;

            try
            {
                // Only the parse result matters; the selector itself is discarded.
                ImageApiSelector.fromImageApiUri(new URI(finalMediaUrl));
            }
            catch (ResolvingException re)
            {
                isUrlIiif = false;
            }

            if (isUrlIiif)
            {
                URL url = new URL(finalMediaUrl);
                // For an IIIF source, keeps its protocol and authority and swaps in this request's
                // own path, so the same region, size, rotation, quality and format are asked of
                // that server. None of the parameters added above are kept.
                finalMediaUrl = url.getProtocol() + "://" + url.getAuthority() + request.getRequestURI();
            }
            else
            {
                // The final pixel size resolved by the library, passed to non-SID sources and used
                // as the target for local scaling.
                int finalW = (int) resultDim.getWidth();
                int finalH = (int) resultDim.getHeight();

                // region parameters are only added for non-SID files
                if (!iiifService.isSidFile(largestUrl))
                {
                    // Non-SID sources get the region corner again on this URL. The region size is
                    // added only at level 0, where the URL carries no reduced width and height of
                    // its own.
                    if (!region.equals("full"))
                    {
                        String[] regionParams = region.split(",");
                        finalMediaUrl = UrlUtils.appendParameter(finalMediaUrl, "x", regionParams[0]);
                        finalMediaUrl = UrlUtils.appendParameter(finalMediaUrl, "y", regionParams[1]);

                        // region size only at full resolution
                        if (level == 0)
                        {
                            finalMediaUrl = UrlUtils.appendParameter(finalMediaUrl, "width", regionParams[2]);
                            finalMediaUrl = UrlUtils.appendParameter(finalMediaUrl, "height", regionParams[3]);
                        }
                    }

                    // finalW and finalH tell the source the exact output size wanted.
                    finalMediaUrl = UrlUtils.appendParameter(finalMediaUrl, "finalW", finalW);
                    finalMediaUrl = UrlUtils.appendParameter(finalMediaUrl, "finalH", finalH);
                }
                else
                {
                    // SID sources of plain media with a reference image are served from the
                    // reference URL, which drops the parameters added above.
                    if (!media.getMediaType().equalsIgnoreCase("BOOK") && refMediaUrl != null)
                    {
                        finalMediaUrl = refMediaUrl;
                    }
                }

                // Rotation is passed on only when it is not "0", so unrotated requests keep the
                // URL shorter.
                if (!rotation.equals("0"))
                {
                    finalMediaUrl = UrlUtils.appendParameter(finalMediaUrl, "rotation", rotation);
                }

                try
                {

                    // Local rescaling needs all of the following: a valid tier index; either
                    // scaleJpgLocally with a tier index of 4 or less, or a SID final URL; no full
                    // or percentage size; and a tier size more than 2 pixels away from the larger
                    // of finalW and finalH. A tier 3 pixels larger than the target is rescaled,
                    // while one within 2 pixels is relayed.
                    logger.debug("srcResolution: " + srcResolution + " scaleJpgLocally: " + scaleJpgLocally + " isSizeFullOrPct: " + isSizeFullOrPct + " finalW: " + finalW + " finalH: " + finalH);
                    // scale locally when the source tier doesn't match the requested size
                    if (((srcResolution >= 0) && (srcResolution < IMediaBatchProfileResolution.PIXEL_SIZES.length) && ((scaleJpgLocally && (srcResolution <= 4)) || iiifService.isSidFile(finalMediaUrl))) && !isSizeFullOrPct && (Math.abs(IMediaBatchProfileResolution.PIXEL_SIZES[srcResolution] - Math.max(finalW, finalH)) > 2))
                    {
                        // Timing for the download and resize, logged at debug level.
                        long startTime3 = System.currentTimeMillis();

                        try
                        {
                            // Downloads the whole source image into memory before scaling it to
                            // finalW by finalH.
                            resultImg = ImageIO.read(new URL(finalMediaUrl));
                            resultImg = MediaSecurityHandler.getFasterScaledInstance(resultImg, finalW, finalH, true);
                        }
                        catch (IOException ioe)
                        {
                            // A failed download only logs, leaving resultImg null, so the URL is
                            // relayed unchanged further down.
                            logger.error("Could not get image from: " + finalMediaUrl, ioe);
                        }

                        logger.debug("Time elapse in read() and resize(): " + (System.currentTimeMillis() - startTime3) + "ms");
                    }

                    // png or a non-default quality is processed locally
                    if (StringUtils.equals(format, "png") || !StringUtils.equals(quality, "default"))
                    {
                        try
                        {
                            // Reuses the already scaled image when there is one; otherwise
                            // downloads the source so that PNG output and quality changes are done
                            // here.
                            if (resultImg == null)
                            {
                                resultImg = ImageIO.read(new URL(finalMediaUrl));
                            }

                            // A null image (failed download) passes through changeQuality as null
                            // and falls back to relaying.
                            resultImg = changeQuality(resultImg, quality);
                        }
                        catch (IOException ioe)
                        {
                            logger.error("Could not get image from: " + finalMediaUrl, ioe);
                        }
                    }
                }
                catch (Exception re)
                {
                    // Any other failure in the local processing phase answers 400 and closes the
                    // stream before returning.
                    logger.error("Error in image dimension: " + uri, re);

                    request.setAttribute("IIIFError", re);
                    response.setStatus(HttpStatus.BAD_REQUEST.value());
                    response.getOutputStream().flush();
                    response.getOutputStream().close();
                    return;
                }
            }

            // anything other than png is returned as jpg
            if (!StringUtils.equals(format, "png"))
            {
                // Every format other than png is labelled and written as jpg, which also sets the
                // content type and ImageIO writer below.
                format = "jpg";
            }

            logger.debug("*******Media url = " + finalMediaUrl);

            // The headers must be set before any bytes are written by either relayImage or
            // ImageIO.
            response.setContentType("image/" + format);
            // The suggested filename is built from quality and format, for example "default.jpg"
            // or "gray.png".
            response.setHeader("Content-disposition", "filename=" + quality + "." + format + ";");

            // No local image: the service relays the final URL, given the width and height last
            // computed for the source.
            if (resultImg == null)
            {
                iiifService.relayImage(finalMediaUrl, width, height, format, response);
            }
            else
            {
                try
                {
                    // Writes the locally processed image. The OK status is set after the write,
                    // which has no effect if the response is already committed.
                    ImageIO.write(resultImg, format, response.getOutputStream());
                    response.setStatus(HttpStatus.OK.value());
                }
                catch (IOException ioe)
                {
                    response.setStatus(HttpStatus.BAD_REQUEST.value());
                    logger.error("Could not return result image.", ioe);
                }
                // Releases the image's pixel resources before the stream is closed.
                resultImg.flush();
                resultImg = null;
            }
            // The stream is closed on both the relay and the local-image path, which ends the
            // response.
            response.getOutputStream().flush();
            response.getOutputStream().close();

            logger.debug("***** getMediaImage(): " + (System.currentTimeMillis() - startTime) + "ms");
        }
        catch (MalformedURLException e)
        {
            // URL construction and stream failures answer 400 and are logged. IIIFException and
            // other exceptions propagate to the framework.
            response.setStatus(HttpStatus.BAD_REQUEST.value());
            logger.error("Error while retreiving IIIF image request", e);
        }
        catch (IOException e)
        {
            response.setStatus(HttpStatus.BAD_REQUEST.value());
            logger.error("Error while retreiving IIIF image request", e);
        }
    }

    private BufferedImage changeQuality(BufferedImage master, String quality)
    {
        // Null in, null out, so a failed download stays null for the relay fallback.
        if (master == null)
        {
            return null;
        }

        try
        {
            // Converts through the gray colour space. "color", "default" and any unknown quality
            // return the image unchanged.
            if ("gray".equals(quality))
            {
                BufferedImage gray = master;
                ColorConvertOp op = new ColorConvertOp(ColorSpace.getInstance(ColorSpace.CS_GRAY), null);
                op.filter(master, gray);
                return gray;
            }
            else if ("bitonal".equals(quality))
            {
                // Drawing onto a TYPE_BYTE_BINARY image of the same size maps every pixel to one
                // of two colours.
                BufferedImage bitonal = new BufferedImage(master.getWidth(), master.getHeight(), BufferedImage.TYPE_BYTE_BINARY);
                Graphics2D g2d = bitonal.createGraphics();
                g2d.drawImage(master, 0, 0, null);
                g2d.dispose();
                return bitonal;
            }
            else if ("color".equals(quality))
            {
                // do nothing
            }
        }
        catch (Exception e)
        {
            logger.error("Cannot modify BufferedImage to: " + (quality == null ? "" : quality), e);
        }

        // Reached for unchanged qualities and after any conversion failure, which is logged, so
        // the caller always gets a usable image when one was supplied.
        return master;

    }

    public void getJson(HttpServletRequest request, HttpServletResponse response)
    {
        // Target IIIF URI taken from the request parameters. A blank value writes nothing and
        // leaves an empty response.
        String uri = ParameterManager.getUri(request);

        if (StringUtils.isNotBlank(uri))
        {
            try
            {
                // Encoding and content type must be set before IiifService.processRequest writes
                // the body.
                response.setCharacterEncoding("UTF-8");
                response.setContentType(MediaType.APPLICATION_JSON.toString());
                // Allows any origin, so browser viewers on other sites can read the JSON.
                response.setHeader("Access-Control-Allow-Origin", "*");

                // The static service call writes the answer straight to the response, which is
                // then flushed and closed. Failures are only printed, so headers may already be
                // set with an empty body.
                IiifService.processRequest(new URI(uri), response);
                response.getOutputStream().flush();
                response.getOutputStream().close();

            }
            catch (URISyntaxException e)
            {
                e.printStackTrace();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

    }

    public ModelAndView getMediaInfoNew(HttpServletRequest request, HttpServletResponse response) throws IOException
    {

        ModelAndView mv = new ModelAndView(new SimpleJsonView());

        // iiif/100001/info.json
        String uri = request.getRequestURI();

        // Cuts everything up to and including the IIIF prefix, leaving "id/info.json" or
        // "idpageN/info.json".
        uri = uri.substring(uri.indexOf(IIIF_URL_PREFIX) + IIIF_URL_PREFIX.length());
        logger.debug("uri =   " + uri);
        // A request without the info.json suffix is redirected to it. The redirect is relative, so
        // ".../iiif/X" resolves to ".../iiif/X/info.json".
        if (!uri.endsWith("/info.json"))
        {
            uri += "/info.json";

            return new ModelAndView(new RedirectView(uri));
        }

        // luna media id will be of format sku~cid~mid in WebImpl
        int pageId = -1;
        // The media id is everything before the last slash: "X/info.json" gives "X", and
        // "Xpage2/info.json" gives "Xpage2", which is split next.
        String mediaId = uri.substring(0, uri.lastIndexOf("/"));

        if (mediaId.contains("page"))
        {
            // A non-numeric page suffix becomes 0 through NumberUtils.toInt, so for example
            // "Xpageabc" serves page 0.
            pageId = NumberUtils.toInt(mediaId.substring(mediaId.indexOf("page") + "page".length()));
            mediaId = mediaId.substring(0, mediaId.indexOf("page"));
        }

        // Identifiers rejected by the validator throw before any lookup.
        if (IIIFImageApiValidator.validateIdentifer(mediaId) == false)
        {
            request.setAttribute("IIIFError", "Invalid Identifier");
            throw new IIIFException("Invalid Identifier");
        }

        Media media = null;

        // Default-collection media are not looked up, so media stays null and the handler ends
        // with Invalid Identifier.
        if (!"DEFAULT~0~0".equals(InsightCoreUtils.getCollectionIdFromLunaMediaId(mediaId)))
        {
            try
            {
                // There are default media passed avoid calling insight, which generates unnecessary error
                media = insight.getMedia(SessionManager.getAuthenticatedEntity(request).getCredentials(), mediaId, true);
                logger.debug("largest url " + ((LunaMedia) media).getLargestUrlAvailable());
            }
            catch (org.springframework.dao.DataAccessException dae)
            {
                // Data-access failures are reported as a permission issue, and any other lookup
                // failure as an invalid identifier.
                request.setAttribute("IIIFError", "Permission Issue");
                throw new IIIFException("Permission Issue");
            }
            catch (Exception e)
            {
                request.setAttribute("IIIFError", "Invalid Identifier");
                throw new IIIFException("Invalid Identifier");
            }

        }

        // Only images and books get an info.json; audio, video and other media fall through to the
        // Invalid Identifier error.
        if ((media != null) && (media.isImage() || media.isBook()))
        {
            // The service id repeats the request's identifier, including any page suffix, so image
            // requests built from it reach the same page.
            ImageService mediaInfo = new ImageService(ParameterManager.getWebAppServletContext(request) + "/iiif/" + mediaId + ((pageId > -1) ? "page" + pageId : ""));

            // The width comes from the constructor and the height is set to the same value, giving
            // square tiles.
            TileInfo tile = new TileInfo(tileSize);
            tile.setHeight(tileSize);

            // A book page's size comes from the book details at the page index. Its scale factors
            // are fixed at 1 through 32 in powers of two.
            if (media.getMediaType().equalsIgnoreCase("BOOK"))
            {
                Map<String, Object> bookDetails = null;
                try
                {
                    bookDetails = BookInfoManager.getBookDetails(((LunaMedia) media).getUrlSource(), bookTempFolder);
                }
                catch (Exception e)
                {
                    throw new IIIFException("Invalid BOOK", new Exception("Failed to fetch book details"));
                }

                if (bookDetails != null)
                {
                    List<String> pageWidths = (List<String>) bookDetails.get("pageWidths");
                    List<String> pageHeights = (List<String>) bookDetails.get("pageHeights");

                    // pageId must be a valid page index here; -1 (no page suffix) or an index past
                    // the end makes List.get throw.
                    mediaInfo.setWidth(Integer.parseInt(pageWidths.get(pageId)));
                    mediaInfo.setHeight(Integer.parseInt(pageHeights.get(pageId)));

                    tile.addScaleFactor(1, new Integer[] { 2, 4, 8, 16, 32 });
                }
            }
            else
            {
                mediaInfo.setHeight(((LunaMedia) media).getMaxHeight());
                mediaInfo.setWidth(((LunaMedia) media).getMaxWidth());

                // The number of advertised scale factors grows with the long side.
                int longSide = Math.max(((LunaMedia) media).getMaxWidth(), ((LunaMedia) media).getMaxHeight());

                // Ratio of the long side to 750 pixels, mapped to the smallest power of two that
                // covers it. For example, 3000 pixels gives 4.0 and level 2. Up to 750 gives level
                // 0, and more than 64 times 750 gives level 7.
                float scale = longSide / 750.0f;
                int level = 0;
                if (scale <= 1.0f)
                {
                    level = 0;
                }
                else if (scale <= 2.0f)
                {
                    level = 1;
                }
                else if (scale <= 4.0f)
                {
                    level = 2;
                }
                else if (scale <= 8.0f)
                {
                    level = 3;
                }
                else if (scale <= 16.0f)
                {
                    level = 4;
                }
                else if (scale <= 32.0f)
                {
                    level = 5;
                }
                else if (scale <= 64.0f)
                {
                    level = 6;
                }
                else
                {
                    level = 7;
                }

                int[] scaleFactors = new int[level + 1];

                // Adds factors 1, 2, 4 ... 2^level; level 2 advertises 1, 2 and 4.
                for (int i = 0; i <= level; i++)
                {
                    tile.addScaleFactor((int) Math.pow(2, i));
                }
            }

            List<TileInfo> tiles = new ArrayList<TileInfo>();
            tiles.add(tile);

            mediaInfo.setTiles(tiles);

            // The profile list starts with the level-2 compliance URI and is followed by this
            // controller's own quality, format and feature set.
            mediaInfo.addProfile(ImageApiProfile.LEVEL_TWO.getIdentifier().toString());

            // Uses the same lazily built profile object that getMediaImage resolves sizes against,
            // so the advertised features match what is served.
            mediaInfo.addProfile(getImageProfile());

            ObjectMapper iiifMapper = new IiifObjectMapper();

            // leave null members out of the JSON
            iiifMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
            // The pretty-printed JSON string goes to SimpleJsonView under the "object" key.
            mv.addObject("object", iiifMapper.writerWithDefaultPrettyPrinter().writeValueAsString(mediaInfo));

            return mv;
        }
        else
        {
            // Missing media, default-collection media and non-image, non-book media all end here.
            request.setAttribute("IIIFError", "Invalid Identifier");
            throw new IIIFException("Invalid Identifier");
        }
    }

    private String repairImageProfile(ImageService mediaInfo)
    {
        // Serializes the service, then rebuilds the "profile" member with the net.sf.json API. If
        // serialization fails, the empty JSONObject created above is used.
        ObjectMapper iiifMapper = new IiifObjectMapper();

        JSONObject jsonObj = new JSONObject();

        try
        {
            String json = iiifMapper.writerWithDefaultPrettyPrinter().writeValueAsString(mediaInfo);
            jsonObj = JSONObject.fromObject(json);

        }
        catch (JsonProcessingException e)
        {
            e.printStackTrace();
        }

        // Expects "profile" to be a single JSON object; its @context and @id are removed before it
        // is wrapped.
        JSONObject profile = (JSONObject) jsonObj.remove("profile");
        profile.remove("@context");
        profile.remove("@id");

        JSONArray profs = new JSONArray();
        profs.add(profile);

        // accumulate adds "profile" back as a one-element array, since the key was removed just
        // before.
        jsonObj.accumulate("profile", profs);

        return jsonObj.toString();
    }

    /**
     * Runs the search and returns the media of the requested page
     */
    private List<Media> searchMedia(MediaSearchCriteria searchCriteria, HttpServletRequest request, Collection iiifCollection, int offset, int pageSize)
    {
        // Returns null when the criteria are empty or the search finds nothing, so callers must
        // check for null.
        List<Media> mediaList = null;

        List<MediaCollection> mcs = SessionManager.getCollectionsInContext(request);

        // Any offset smaller than one page snaps to 0. For example, an offset of 3 with a page
        // size of 5 searches from the start.
        if (offset < pageSize)
        {
            offset = 0;
        }

        // Pages are capped at 250 results, whatever the caller asks for.
        if (pageSize > 250)
        {
            pageSize = 250;
        }

        try
        {
            // Failures from findAllMedia are ignored, and the search goes on with the criteria as
            // they stand.
            searchCriteria.findAllMedia(mcs);
        }
        catch (InvalidSearchQuery isq)
        {

        }

        MediaSearchResult sr = null;
        // The null test comes after findAllMedia has already been called on the criteria, so a
        // null argument would fail earlier.
        if ((searchCriteria != null) && !searchCriteria.isEmpty())
        {
            sr = insight.findMedia(searchCriteria, offset, pageSize);
            if ((sr != null) && !sr.isEmpty())
            {
                // Side effect: the collection receives the total hit count, which
                // getManifestCollection reads back to decide whether to page.
                iiifCollection.setTotal((int) (sr.getTotalNumberOfResults()));
                mediaList = insight.getMediaFromSearchResult(sr, SessionManager.getAuthenticatedEntity(request), true);
            }
        }

        // Returns only the requested page of media, converted under the request's authenticated
        // entity.
        return mediaList;
    }

    public ModelAndView getMediaSearchManifestUrl(HttpServletRequest request, HttpServletResponse response) throws ServletException
    {
        response.setHeader("Access-Control-Allow-Origin", "*");

        // Answers with a SimpleActionResponse that carries either the saved manifest URL or a
        // localized error message.
        ModelAndView mv = new ModelAndView(new JsonView());

        SimpleActionResponse theResponse = null;

        Authenticable authenticable = SessionManager.getAuthenticatedEntity(request);

        // The raw query is parsed only to check it; the text that gets saved is the trimmed copy
        // built next, with any collection limit appended.
        String query = ParameterManager.getQuery(request);
        StringBuilder queryStr = null;

        MessageManager.MessageKeys errorMessageKey = null;

        MediaSearchCriteria searchCriteria = new MediaSearchCriteria();
        // search on behalf of the authenticated entity of the request
        searchCriteria.setAuthenticable(authenticable);

        if (query != null)
        {
            // A null query is saved as an empty string.
            queryStr = new StringBuilder(query.trim());
        }
        else
        {
            queryStr = new StringBuilder();
        }

        try
        {
            // An InvalidSearchQuery from parsing skips saving and produces the FAILED response.
            searchCriteria.parse(query, authenticable.getMediaCollections(), false);

            // append default search collection IDs to the query
            if (CollectionUtils.isEmpty(searchCriteria.getCollectionLimit()))
            {
                // With no LIMIT clause in the query, the session's collections are appended so
                // that the saved search covers the same scope later.
                List<MediaCollection> collectionList = SessionManager.getCollectionsInContext(request);

                if (CollectionUtils.isNotEmpty(collectionList))
                {
                    // Produces for example "cats LIMIT:12,15," with a trailing comma after the
                    // last id.
                    queryStr.append(" LIMIT:");
                    for (MediaCollection collection : collectionList)
                    {
                        queryStr.append(collection.getId()).append(",");
                    }
                }
            }

            String iiifBaseUrl = ParameterManager.getWebAppServletContext(request) + "/iiif/";

            String mappedUrl = ParameterManager.getMappedUrl(request);
            String label = ParameterManager.getLabel(request);

            // Stores the search with the IIIF base URL, the decoded mapped URL, the owner's id,
            // the query and the label. The returned manifest supplies the public URL.
            MediaManifest manifest = insight.saveManifest(iiifBaseUrl, InsightWebUtils.constructDecodedString(mappedUrl), authenticable.getId(), queryStr.toString(), label);

            // Success returns just the manifest URL. The stored manifest is later read back by
            // getManifestCollection.
            theResponse = new SimpleActionResponse(manifest.getManifestUrl(), ActionResponse.Status.SUCCESS);

            mv.addObject("object", theResponse);

            return mv;
        }
        catch (InvalidSearchQuery e)
        {
            // When the entity has collections, the failure is reported as a collection error;
            // otherwise it is reported as an invalid query.
            if (authenticable.getMediaCollections() != null)
            {
                errorMessageKey = MessageManager.MessageKeys.NO_MEDIA_COLLECTION_ERROR;
            }
            else
            {
                errorMessageKey = MessageManager.MessageKeys.INVALID_QUERY_ERROR;
            }

            theResponse = new SimpleActionResponse(WebMessageManager.getMessage(errorMessageKey, request), ActionResponse.Status.FAILED);
            mv.addObject("object", theResponse);

            return mv;
        }

    }

    public ModelAndView getManifestViewGroup(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        // iiif/collection/g/:mediaGroupId

        ModelAndView mv = new ModelAndView(new SimpleJsonView());

        // An empty string is returned when the group is not found.
        String json = "";
        String url = URLDecoder.decode(request.getRequestURI(), "UTF-8");

        // The group id follows "iiif/collection/g/" in the decoded URI, optionally followed by
        // "/page".
        int indexOfGroupId = url.indexOf("iiif/collection/g/") + "iiif/collection/g/".length();
        String groupIdString = url.substring(indexOfGroupId);
        boolean isPageResource = false, isPagingRequired = false;
        int pageOffset = -1;

        // "42/3" gives group 42 and page 3, and a non-numeric page becomes 0. A slash at position
        // 0 is not treated as a page separator.
        if (groupIdString.indexOf("/") > 0)
        {
            isPageResource = true;
            pageOffset = NumberUtils.toInt(groupIdString.substring(groupIdString.indexOf("/") + 1), 0);
            groupIdString = groupIdString.substring(0, groupIdString.indexOf("/"));
        }

        // A non-numeric group id becomes -1 before the lookup.
        int mgid = NumberUtils.toInt(groupIdString, -1);

        User user = SessionManager.getUser(request);

        // The group is fetched for the session user; null means not found or not visible, and the
        // empty JSON is returned.
        MediaGroup group = insight.getMediaGroup(mgid, user, null);

        if (group != null)
        {
            // The page size comes from the session attribute "pgs", which must hold an Integer for
            // unboxing to succeed.
            int pageSize = (Integer) request.getSession().getAttribute("pgs");

            // Searches the group across all collections, then loads every hit in one call (the
            // total count is passed as the limit) rather than one page.
            MediaSearchResult sr = insight.mediaSearchResultByGroupAllCollections(SessionManager.getAuthenticatedEntity(request), group);

            List<Media> mediaList = null;

            if ((sr != null) && !sr.isEmpty())
            {

                mediaList = insight.getMediaFromSearchResult(sr, SessionManager.getAuthenticatedEntity(request), (int) (sr.getTotalNumberOfResults()), true);
            }

            String iiifBaseUrl = ParameterManager.getWebAppServletContext(request) + "/iiif/";

            // Collection id and label are built from the group; they are replaced by a page object
            // when a page was requested.
            Collection iiifCollection = new Collection(iiifBaseUrl + "collection/g/" + mgid, "Media Group - " + group.getDisplayName());

            String description = group.getDescription();

            if (description != null)
            {
                iiifCollection.setDescription(new PropertyValue(description));
            }

            // link to the group's view page
            String seeAlso = ParameterManager.getWebAppServletContext(request) + "/view/group/" + mgid;
            List<OtherContent> seeAlsoList = new ArrayList<OtherContent>();
            seeAlsoList.add(new OtherContent(seeAlso));
            iiifCollection.setSeeAlso(seeAlsoList);

            // Link to our search page
            String mappedUrl = ParameterManager.getMappedUrl(request);

            String mappedUrlDecoded = null;

            try
            {
                mappedUrlDecoded = URLDecoder.decode(mappedUrl, "UTF-8");
                // A non-empty decoded mapped URL replaces the group view link, so seeAlso holds
                // exactly one link.
                if (StringUtils.isNotEmpty(mappedUrlDecoded))
                {
                    seeAlsoList = new ArrayList<OtherContent>();
                    seeAlsoList.add(new OtherContent(mappedUrlDecoded));
                    iiifCollection.setSeeAlso(seeAlsoList);
                }
            }
            catch (UnsupportedEncodingException e1)
            {
                e1.printStackTrace();
            }

            List<ImageContent> logos = new ArrayList<ImageContent>();
            // The logo URL is the web-app domain followed by the localized IIIF_LOGO_URL message.
            logos.add(new ImageContent(ParameterManager.getWebAppDomain(request) + WebMessageManager.getMessage(MessageManager.MessageKeys.IIIF_LOGO_URL, request)));
            iiifCollection.setLogos(logos);

            List<Manifest> manifestList = new ArrayList<Manifest>();

            // mediaList is null when the search finds nothing, and the loop then runs zero times.
            int n = (mediaList == null) ? 0 : mediaList.size();

            for (int i = 0; i < n; i++)
            {
                // Only LunaMedia images and books become manifests, so the totals below count only
                // those.
                if ((mediaList.get(i) instanceof LunaMedia) && (((LunaMedia) mediaList.get(i)).isImage() || ((LunaMedia) mediaList.get(i)).isBook()))
                {

                    String mediaTitle = ((LunaMedia) mediaList.get(i)).getDisplayTitle();

                    // A media without a display title gets the localized default title.
                    Manifest manifest = new Manifest(iiifBaseUrl + "m/" + ((LunaMedia) mediaList.get(i)).getId() + "/manifest", StringUtils.isEmpty(mediaTitle) ? WebMessageManager
                            .getMessage(MessageManager.MessageKeys.IIIF_MEDIA_DEFAULT_TITLE, request) : mediaTitle);

                    manifestList.add(manifest);

                    // Attribution is taken from the collection of the first media that qualifies.
                    if (iiifCollection.getAttribution() == null)
                    {
                        iiifCollection.setAttribution(new PropertyValue(((LunaMedia) mediaList.get(i)).getCollection().getCollectionName()));
                    }

                }
            }

            // The total counts manifests, not search hits, and every paging decision below uses
            // it.
            int total = (manifestList == null) ? 0 : manifestList.size();
            iiifCollection.setTotal(total);

            List<Resource> within = new ArrayList<Resource>();
            // Every page and paged top level points back to the un-paged group collection.
            within.add(new Collection(iiifBaseUrl + "collection/g/" + mgid, "Media Group - " + group.getDisplayName()));

            // Paging starts only above one full page. For example, 12 manifests at 5 per page give
            // pages 0, 1 and 2, while exactly 5 stay inline.
            if (total > pageSize)
            {
                isPagingRequired = true;
            }

            if (isPageResource)
            {
                // A page request slices the full manifest list, since the whole group was loaded
                // above.
                iiifCollection = constructResourcePage(iiifBaseUrl + "collection/g/" + mgid + "/" + pageOffset, "Media Group - " + group.getDisplayName(), description, total, logos,
                        seeAlsoList, pageOffset, pageSize, manifestList, true);

                iiifCollection.setWithin(within);
            }
            else
            {
                // A paged top level carries only a "first" link to page 0 and the total, and lists
                // no manifests itself.
                if (isPagingRequired)
                {
                    iiifCollection.setFirst(new Collection(iiifBaseUrl + "collection/g/" + mgid + "/0", "Media Group - " + group.getDisplayName()));
                    iiifCollection.setTotal(total);
                    iiifCollection.setStartIndex(0);
                    iiifCollection.setWithin(within);
                }
                else
                {
                    // A small group lists all its manifests inline.
                    iiifCollection.setManifests(manifestList);
                }
            }

            try
            {
                ObjectMapper iiifMapper = new IiifObjectMapper();

                // Serialization failures are only printed, leaving the JSON empty.
                json = iiifMapper.writerWithDefaultPrettyPrinter().writeValueAsString(iiifCollection);
            }
            catch (JsonProcessingException e)
            {
                e.printStackTrace();
            }
        }

        mv.addObject("object", json);
        return mv;
    }

    private Collection constructResourcePage(String id, String label, String description, int total, List<ImageContent> logos, List<OtherContent> seeAlsoList,
			int pageNumber, int pageSize, List<Manifest> manifests, boolean offsetManifestList) {

		// Construct new Page based on a 0 offset
		if (manifests == null || pageNumber < 0 || pageSize <= 0
				|| (StringUtils.isEmpty(id)))
			return null;

		// Zero-based page: page 2 at 5 per page starts at offset 10.
		int offset = pageNumber * pageSize;

		// The page label is the collection label followed by "; Page - " and the page number.
		Collection collectionPage = new Collection(id, label + "; Page - "
				+ pageNumber);

		// A next link exists while more items remain after this page. With 12 items at 5 per page,
		// page 1 links to 2 (12 > 10) and page 2 has none (12 is not > 15). The next id replaces
		// the last path segment with the next page number.
		if (total > offset + pageSize) {
			collectionPage.setNext(new Collection(StringUtils.substringBeforeLast(id, "/") + "/" +(pageNumber + 1), label + "; Page - "
					+ (pageNumber + 1)));
		}
		// True slices the caller's full list from offset to offset plus page size, ending at the
		// list size. False means the caller already holds only this page, such as search results
		// fetched with an offset.
		if(offsetManifestList)
			collectionPage.setManifests(manifests.subList(offset,
				Math.min(offset + pageSize, manifests.size())));
		else 
			collectionPage.setManifests(manifests);
		
		// Logos and seeAlso are accepted as parameters but not set on the page object.
		collectionPage.setDescription(new PropertyValue(description));
		collectionPage.setTotal(total);
		// startIndex records the absolute offset of the first item on this page.
		collectionPage.setStartIndex(offset);

		return collectionPage;
	}

    public ModelAndView getManifestCollection(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        // iiif/collection/s/:manifestId

        ModelAndView mv = new ModelAndView(new SimpleJsonView());

        String json = "";
        // The URI has the form iiif/collection/s/{manifestId}, optionally followed by "/{page}",
        // and is decoded before parsing.
        String url = URLDecoder.decode(request.getRequestURI(), "UTF-8");

        int indexOfManifestId = url.indexOf("iiif/collection/s/") + "iiif/collection/s/".length();

        boolean isPageResource = false, isPagingRequired = false;
        // Everything after the marker up to any slash is the saved-manifest id.
        String manifestId = url.substring(indexOfManifestId);

        int pageOffset = -1;
        // A page in the path wins; otherwise the page is read from the saved source URL below. A
        // non-numeric page becomes 0.
        if (manifestId.indexOf("/") > 0)
        {
            isPageResource = true;
            pageOffset = NumberUtils.toInt(manifestId.substring(manifestId.indexOf("/") + 1), 0);
            manifestId = manifestId.substring(0, manifestId.indexOf("/"));
        }

        // The session's collections supply the media fields, and they are overwritten with the
        // search's collection limit further down.
        List<MediaCollection> mcs = SessionManager.getCollectionsInContext(request);

        Authenticable authenticable = SessionManager.getAuthenticatedEntity(request);

        // An unknown manifest id returns an empty string as the JSON.
        MediaManifest collectionManifest = insight.getManifest(manifestId);

        if (collectionManifest != null)
        {
            // Spaces are re-encoded as %20 after decoding so that UrlUtils can still read
            // parameters from the saved URL.
            String mappedUrlDecoded = URLDecoder.decode(collectionManifest.getSourceUrl(), "UTF-8");
            
            mappedUrlDecoded = StringUtils.replace(mappedUrlDecoded, " ", "%20");

            // The page size comes from the saved URL's "pgs" parameter and defaults to 5:
            // "...&pgs=20" gives 20.
            int pageSize = NumberUtils.toInt(UrlUtils.getParameter(mappedUrlDecoded, "pgs"), 5);

            // Without a page in the path, the saved URL's offset parameter is used as the page
            // index, and it is multiplied by the page size for the search.
            if (pageOffset == -1)
            {
                pageOffset = NumberUtils.toInt(UrlUtils.getParameter(mappedUrlDecoded, PagedResults.PARAMETER_OFFSET), 0);
            }

            // The saved manifest data holds the query text that is parsed below.
            String query = collectionManifest.getManifestData();

            MediaSearchCriteria searchCriteria = new MediaSearchCriteria();
            // search on behalf of the authenticated entity of the request
            searchCriteria.setAuthenticable(authenticable);

            if (query != null)
            {
                query = query.trim();
            }

            try
            {
                // A query that fails to parse propagates as InvalidSearchQuery, since only JSON
                // failures are caught here.
                searchCriteria.parse(query, authenticable.getMediaCollections(), false);

                // Add facets to the query
                MediaSearchUtils.addFacetsToSeachCriteria(collectionManifest.getSourceUrl(), searchCriteria);

                // The sort parameter is a comma list of field names. A leading "-" is stripped and
                // switches on the criteria's sort order, which applies to the whole search rather
                // than to one field.
                String sortParams = UrlUtils.getParameter(mappedUrlDecoded, ParameterManager.ParamNames.sort.toString());

                if (StringUtils.isNotEmpty(sortParams))
                {

                    String[] fieldNames = StringUtils.split(sortParams, ",");
                    for (String fieldName : fieldNames)
                    {
                        if (StringUtils.isNotEmpty(fieldName))
                        {

                            if (fieldName.startsWith("-"))
                            {
                                fieldName = fieldName.substring(1);
                                searchCriteria.setSortOrder(true);

                            }

                            // Each sort field is resolved against the search's collection limit
                            // and marks the search as sorted by request.
                            searchCriteria.addSortField(insight.getMediaField(searchCriteria.getCollectionLimit(), fieldName));

                            if (!searchCriteria.getSortByRequest())
                            {
                                searchCriteria.setSortByRequest(true);
                            }

                        }
                    }
                }

                // append default search collection IDs to the query
                if (CollectionUtils.isEmpty(searchCriteria.getCollectionLimit()))
                {
                    // Without a LIMIT in the saved query, the search is scoped to the session's
                    // current collections.
                    searchCriteria.setCollectionLimit(SessionManager.getCollectionsInContext(request));
                }

                List<MediaField> fields = new ArrayList<MediaField>();
                // Media fields are gathered from the session collections read at the start, before
                // the session is updated.
                for (MediaCollection mc : mcs)
                {
                    fields.addAll(insight.getMediaFields(mc));
                }
                searchCriteria.setMediaFields(fields);
                // Side effect: the session's collection context is replaced by the search's limit,
                // which affects later requests in the same session.
                SessionManager.setCollectionsInContext(request, searchCriteria.getCollectionLimit());

                String iiifBaseUrl = ParameterManager.getWebAppServletContext(request) + "/iiif/";

                // The id carries a page suffix only for pages after the first, so page 0 shares
                // its id with the top level.
                Collection iiifCollection = new Collection(iiifBaseUrl + "collection/s/" + manifestId + (pageOffset > 0 ? "/" + pageOffset : ""), StringUtils.isNotBlank(collectionManifest
                        .getDisplayName()) ? collectionManifest.getDisplayName() : "Media Search");

                List<OtherContent> seeAlsoList = new ArrayList<OtherContent>();
                String seeAlso = collectionManifest.getSourceUrl();

                seeAlsoList.add(new OtherContent(seeAlso));
                iiifCollection.setSeeAlso(seeAlsoList);

                List<ImageContent> logos = new ArrayList<ImageContent>();
                logos.add(new ImageContent(ParameterManager.getWebAppDomain(request) + WebMessageManager.getMessage(MessageManager.MessageKeys.IIIF_LOGO_URL, request)));
                iiifCollection.setLogos(logos);

                // Fetches only the requested page, starting at page times page size. searchMedia
                // also stores the hit total on the collection.
                List<Media> mediaList = searchMedia(searchCriteria, request, iiifCollection, pageOffset * pageSize, pageSize);

                List<Manifest> manifestList = new ArrayList<Manifest>();

                if ((mediaList != null) && (mediaList.size() > 0))
                {

                    int n = mediaList.size();

                    for (int i = 0; i < n; i++)
                    {
                        LunaMedia lm = (LunaMedia) mediaList.get(i);

                        // Non-image, non-book media on the page are left out of the manifest list
                        // but still count in the total.
                        if ((mediaList.get(i) instanceof LunaMedia) && (lm.isImage() || lm.isBook()))
                        {
                            String mediaTitle = lm.getDisplayTitle();

                            // Media that carry their own URI use it as the manifest id; others get
                            // the local "m/{id}/manifest" path.
                            Manifest manifest = new Manifest((lm.getUri() == null) ? (iiifBaseUrl + "m/" + lm.getId() + "/manifest") : lm.getUri(),
                                    StringUtils.isEmpty(mediaTitle) ? WebMessageManager.getMessage(MessageManager.MessageKeys.IIIF_MEDIA_DEFAULT_TITLE, request) : mediaTitle);

                            manifestList.add(manifest);
                        }
                    }

                    // Attribution comes from the first media on the page, even if that media was
                    // left out of the manifest list.
                    iiifCollection.setAttribution(new PropertyValue(((LunaMedia) mediaList.get(0)).getCollection().getCollectionName()));
                }

                // The total is the search hit count set by searchMedia, or 0 when nothing matched
                // or the criteria were empty.
                int total = (iiifCollection.getTotal() == null) ? 0 : iiifCollection.getTotal();

                List<Resource> within = new ArrayList<Resource>();
                within.add(new Collection(iiifBaseUrl + "collection/s/" + manifestId));

                // Paging starts once there are more hits than one page.
                if (total > pageSize)
                {
                    isPagingRequired = true;
                }

                if (isPageResource)
                {
                    // No slicing here, because the searched page already holds only this page's
                    // manifests. The display name is used as both label and description.
                    iiifCollection = constructResourcePage(iiifBaseUrl + "collection/s/" + manifestId + "/" + pageOffset, StringUtils.isNotBlank(collectionManifest.getDisplayName()) ? collectionManifest
                            .getDisplayName() : "Media Search",
                            StringUtils.isNotBlank(collectionManifest.getDisplayName()) ? collectionManifest.getDisplayName() : "Media Search", total, logos, seeAlsoList, pageOffset, pageSize,
                            manifestList, false);

                    iiifCollection.setWithin(within);
                }
                else
                {
                    if (isPagingRequired)
                    {
                        // The top level of a paged search links to page 0 and lists no manifests.
                        iiifCollection.setFirst(new Collection(iiifBaseUrl + "collection/s/" + manifestId + "/0"));
                        iiifCollection.setTotal(total);
                        iiifCollection.setStartIndex(0);
                        iiifCollection.setWithin(within);
                    }
                    else
                    {
                        iiifCollection.setManifests(manifestList);
                    }
                }

                ObjectMapper iiifMapper = new IiifObjectMapper();

                json = iiifMapper.writerWithDefaultPrettyPrinter().writeValueAsString(iiifCollection);
            }
            catch (JsonProcessingException e)
            {
                e.printStackTrace();
            }
        }

        // The JSON string stays empty when the manifest id is unknown.
        mv.addObject("object", json);
        return mv;
    }

    public ModelAndView getAnnotationList(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        // iiif/:identifier/list/:name

        ModelAndView mv = new ModelAndView(new SimpleJsonView());
        String json = "";
        String url = URLDecoder.decode(request.getRequestURI(), "UTF-8");
        // The media id is the segment after "iiif/m/", seven characters past the start of that
        // marker, up to the next slash.
        int indexOfMediaId = url.indexOf("iiif/m/") + 7;
        String mediaId = url.substring(indexOfMediaId, url.indexOf("/", indexOfMediaId));
        // The page number follows "list/luna/l", so ".../list/luna/l3" gives 3. Without it the
        // page is 1, and a non-numeric suffix gives 0.
        String pageNumStr = (url.indexOf("list/luna/l") > 0) ? url.substring(url.indexOf("list/luna/l") + "list/luna/l".length()) : null;
        int pageNum = (pageNumStr == null) ? 1 : NumberUtils.toInt(pageNumStr);

        Media media = null;
        // Default-collection ids are not looked up, so they end with Invalid Identifier.
        if (!"DEFAULT~0~0".equals(InsightCoreUtils.getCollectionIdFromLunaMediaId(mediaId)))
        {
            try
            {

                // service layer handles media search
                media = iiifService.getMedia(SessionManager.getAuthenticatedEntity(request).getCredentials(), mediaId, true);
            }
            catch (org.springframework.dao.DataAccessException dae)
            {
                request.setAttribute("IIIFError", "Permission Issue");
                throw new IIIFException("Permission Issue");
            }
        }

        // Reached for default-collection ids and for lookups that return null.
        if (media == null)
        {
            request.setAttribute("IIIFError", "Invalid Identifier");
            throw new IIIFException("Invalid Identifier");
        }

        String iiifBaseUrl = ParameterManager.getWebAppServletContext(request) + "/iiif/";

        // The base list id has no page suffix; the suffix is added only to the next link.
        AnnotationList list = new AnnotationList(iiifBaseUrl + "m/" + mediaId + "/list/luna");

        User user = SessionManager.getUser(request);

        // The total decides whether the list is paged; -1 is passed the same way in the annotation
        // fetch below.
        int total = insight.getAnnotationCount(mediaId, -1, user);

        // Paging fields are set only when the annotations exceed one page.
        if (total > annotationPageSize)
        {
            // A one-based page gives a zero-based start: page 2 at 1000 per page starts at 1000.
            list.setStartIndex((pageNum - 1) * annotationPageSize);

            // With 2500 annotations, page 2 links to "/l3" because 2000 < 2500, and page 3 has no
            // next link because 3000 is not < 2500.
            if ((pageNum * annotationPageSize) < total)
            {
                // Append the page parameter to the parameter part of the URI
                list.setNext(new AnnotationList(list.getIdentifier().toString() + "/l" + (pageNum + 1)));
            }
        }

        // The fetch offset uses the same formula as startIndex, whether or not the list is paged.
        int offset = (pageNum - 1) * annotationPageSize;
        long startTime = System.currentTimeMillis();
        // Fetches one page of the media's annotations visible to the session user.
        List<Annotation> annotations = iiifService.getAnnotations(mediaId, -1, user, offset, annotationPageSize);
        System.out.println("*********************[dev] getAnnotations: " + (System.currentTimeMillis() - startTime) + "ms" + " count:" + ((annotations == null) ? 0 : annotations.size()));
        List<de.digitalcollections.iiif.model.openannotation.Annotation> iiifAnnotList = new ArrayList<de.digitalcollections.iiif.model.openannotation.Annotation>();

        if (annotations != null)
        {

            // The manifest is built once and shared by every annotation on the page.
            Manifest manifest = iiifService.constructManifest(request, mediaId);
            long startTime2 = System.currentTimeMillis();

            for (Annotation annot : annotations)
            {
                // An annotation that fails to map is logged by id and skipped, so one bad record
                // does not fail the list.
                try
                {
                    iiifAnnotList.add(IiifMapper.toIiif(annot, manifest, iiifBaseUrl, media));
                }
                catch (Exception e)
                {
                    logger.error("Could not add annotation: " + annot.getId() + " for media ID: " + mediaId + " to list", e);
                }
            }
            System.out.println("*********************[dev] processAnnotations: " + (System.currentTimeMillis() - startTime2) + "ms");

            list.setResources(iiifAnnotList);
        }

        // add a painting annotation for audio, video and misc media
        if (media instanceof LunaMedia && (media.isAudio() || media.isVideo() || media.isMisc()))
        {
            // Time-based and misc media get a painting annotation whose resource is the media's
            // source URL. It is appended to the list handed to setResources, which happens only
            // when annotations were returned.
            de.digitalcollections.iiif.model.openannotation.Annotation a = new de.digitalcollections.iiif.model.openannotation.Annotation(Motivation.PAINTING);
            SpecificResource thismedia = new SpecificResource(((LunaMedia) media).getUrlSource());
            a.setResource(thismedia);
            iiifAnnotList.add(a);
        }

        try
        {
            ObjectMapper iiifMapper = new IiifObjectMapper();

            json = iiifMapper.writerWithDefaultPrettyPrinter().writeValueAsString(list);
        }
        catch (JsonProcessingException e)
        {
            e.printStackTrace();
        }

        mv.addObject("object", json);

        // A CORS origin left on the request by earlier processing is copied into the model for the
        // view.
        Object corsOrigin = request.getAttribute("cors.request.origin");

        if ((corsOrigin != null) && (corsOrigin instanceof String))
        {
            mv.addObject("cors.request.origin", corsOrigin);
        }

        return mv;
    }

    public ModelAndView getAnnotationPage(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        ModelAndView mv = new ModelAndView(new SimpleJsonView());
        String json = "";

        try
        {
            // The service reads the request itself and receives the page size and body purpose;
            // any failure is logged and leaves the JSON empty.
            json = iiifService.getAnnotationPageJson(request, annotationPageSize, bodyPurpose);
        }
        catch (Exception e)
        {
            logger.error("Could not get annotation list", e);
        }

        // The view receives an empty string when building the page failed.
        mv.addObject("object", json);

        Object corsOrigin = request.getAttribute("cors.request.origin");

        if ((corsOrigin != null) && (corsOrigin instanceof String))
        {
            mv.addObject("cors.request.origin", corsOrigin);
        }

        return mv;
    }

    public ModelAndView getManifestMediaNew(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        long startTime = System.currentTimeMillis();
        // iiif/m/:id/manifest
        ModelAndView mv = new ModelAndView(new SimpleJsonView());

        String url = URLDecoder.decode(request.getRequestURI(), "UTF-8");
        // The media id follows "iiif/m/" and runs to the next slash; for example,
        // ".../iiif/m/X/manifest" gives "X".
        int indexOfMediaId = url.indexOf("iiif/m/") + 7;
        String mediaId = url.substring(indexOfMediaId, url.indexOf("/", indexOfMediaId));

        String json = "";

        try
        {
            // The service builds the whole manifest for the request and media id.
            Manifest manifest = iiifService.constructManifest(request, mediaId);

            ObjectMapper iiifMapper = new IiifObjectMapper();

            json = iiifMapper.writerWithDefaultPrettyPrinter().writeValueAsString(manifest);
            System.out.println("##########[dev]  manifest: " + (System.currentTimeMillis() - startTime) + "ms");
        }
        catch (JsonProcessingException e)
        {
            logger.error("Could not process Json", e);
            e.printStackTrace();
        }
        catch (IIIFException ie)
        {
            // An IIIFException becomes a small JSON error object carrying its message; the message
            // is inserted without escaping.
            json = "{ \"error\": \"" + ie.getMessage() + "\" }";
            logger.error("Error in creating manifest", ie);
        }
        catch (Exception e)
        {
            // Any other failure returns an empty JSON object.
            json = "{}";
            logger.error("Error in creating manifest", e);
        }

        mv.addObject("object", json);
        return mv;
    }

    public ModelAndView getMediaManifest(HttpServletRequest request, HttpServletResponse response) throws Exception
    {

        ModelAndView mv = new ModelAndView(new SimpleJsonView());

        String requestURI = request.getRequestURI();

        // The saved-manifest id is the second-to-last path segment: ".../s/77/manifest" gives
        // "77".
        String[] uriParts = requestURI.split("/");
        // The id is not checked, and an unknown id makes the manifest null in the next step.
        String manifestIdString = uriParts[uriParts.length - 2];

        MediaManifest manifest = insight.getManifest(manifestIdString);

        // The stored manifest data must be JSON object text.
        JSONObject jsonObj = JSONObject.fromObject(manifest.getManifestData());
        // accumulate adds the display name as "label". If the stored JSON already has a label,
        // net.sf.json turns it into an array holding both values.
        jsonObj.accumulate("label", manifest.getDisplayName());

        mv.addObject("object", jsonObj.toString());
        return mv;
    }

    public ModelAndView getManifestCanvas(HttpServletRequest request, HttpServletResponse response) throws Exception
    {

        ModelAndView mv = new ModelAndView(new SimpleJsonView());

        String json = "";
        String url = URLDecoder.decode(request.getRequestURI(), "UTF-8");
        int indexOfMediaId = url.indexOf("iiif/m/") + 7;
        // The media id follows "iiif/m/" and runs to the next slash.
        String mediaId = url.substring(indexOfMediaId, url.indexOf("/", indexOfMediaId));

        Media media = null;
        // avoid calling insight to get default media since it generates error
        if (!"DEFAULT~0~0".equals(InsightCoreUtils.getCollectionIdFromLunaMediaId(mediaId)))
        {
            // Data-access failures become a permission issue; other lookup exceptions propagate
            // unchanged.
            try
            {
                media = insight.getMedia(SessionManager.getAuthenticatedEntity(request).getCredentials(), mediaId, true);
            }
            catch (org.springframework.dao.DataAccessException dae)
            {
                request.setAttribute("IIIFError", "Permission Issue");
                throw new IIIFException("Permission Issue");
            }
        }

        // Only images and books have canvases; all other cases end with Invalid Identifier.
        if ((media != null) && (media.isImage() || media.isBook()))
        {
            String iiifBaseUrl = ParameterManager.getWebAppServletContext(request) + "/iiif/";

            Canvas canvas = null;

            // A book canvas is built for the page named after "/page" in the URI.
            if ((media instanceof LunaMedia) && (media.getMediaType().equalsIgnoreCase("BOOK")))
            {

                // The page index is read from the text after the first "/page" following the media
                // id; a non-numeric value becomes page 0.
                int indexOfPageId = url.indexOf("/page", indexOfMediaId) + 5;
                String page = url.substring(indexOfPageId);

                canvas = IiifMapper.getBookCanvas(media, BookInfoManager.getBookDetails(((LunaMedia) media).getUrlSource(), bookTempFolder), NumberUtils.toInt(page, 0), iiifBaseUrl);
            }
            else
            {
                // A plain image has one canvas built from the media alone.
                canvas = IiifMapper.getCanvas(media, iiifBaseUrl);
            }

            try
            {
                ObjectMapper iiifMapper = new IiifObjectMapper();

                json = iiifMapper.writerWithDefaultPrettyPrinter().writeValueAsString(canvas);
            }
            catch (JsonProcessingException e)
            {
                e.printStackTrace();
            }

            mv.addObject("object", json);
            return mv;
        }
        else
        {
            request.setAttribute("IIIFError", "Invalid Identifier");
            throw new IIIFException("Invalid Identifier");
        }
    }

    /**
     * Called by MultiActionController when no handler method matches. It returns the IIIF error
     * view with "Invalid Url" instead of the framework's default error.
     */
    public ModelAndView handleNoSuchRequestHandlingMethod(NoSuchRequestHandlingMethodException ex, HttpServletRequest request, HttpServletResponse response) throws ServletException
    {
        request.setAttribute("IIIFError", "Invalid Url");
        return new ModelAndView(new IIIFErrorView());
    }

    /*-- http://iiif.io/api/search/1.0/ --*/
    public ModelAndView searchAnnotations(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        ModelAndView mv = new ModelAndView(new SimpleJsonView());

        String json = "";
        MessageManager.MessageKeys errorMessageKey = null;

        List<String> ignoredParam = new ArrayList<String>();

        String url = URLDecoder.decode(request.getRequestURI(), "UTF-8");
        // The media id sits between "/iiif/services/" and "/search" in the decoded URI.
        String id = StringUtils.substringBetween(url, "/iiif/services/", "/search");
        String query = ParameterManager.getQuery(request);

        String iiifBaseUrl = ParameterManager.getWebAppServletContext(request) + "/iiif/";
        // The page number is zero-based and defaults to 0.
        int pageNo = ParameterManager.getPage(request, 0);

        Authenticable authenticable = SessionManager.getAuthenticatedEntity(request);

        User user = SessionManager.getUser(request);

        MediaSearchCriteria searchCriteria = new MediaSearchCriteria();
        // search on behalf of the authenticated entity of the request
        searchCriteria.setAuthenticable(authenticable);
        searchCriteria.setAnnotationSearch(true);

        // find media to add to searchCriteria
        try
        {
            // Limits the search to the single media id within the entity's collections. Any
            // failure is reported as a permission issue before the query is looked at.
            searchCriteria.findSpecificMedia(new ArrayList<String>(Arrays.asList(id)), authenticable.getMediaCollections());
        }
        catch (Exception e)
        {
            request.setAttribute("IIIFError", "Permission Issue");
            throw new IIIFException("Permission Issue");
        }

        // The list id includes the URL-encoded query so that clients can repeat the same search.
        AnnotationList list = new AnnotationList(iiifBaseUrl + "services/" + id + "/search" + ((query == null) ? "" : ("?q=" + UriUtils.encodeQueryParam(query, "UTF-8"))));

        // Page 2 at 10 per page starts at 20.
        int startIndex = pageNo * DEFAULT_SEARCH_RESULT_PAGE_SIZE;
        // The next link adds "&page=N" to the list id; for example, "...search?q=cat" on page 2
        // links to "...search?q=cat&page=3".
        String next = list.getIdentifier().toString() + '&' + ParameterManager.ParamNames.page.toString() + "=" + (pageNo + 1);

        // A blank query returns the empty list without searching.
        if (StringUtils.isNotBlank(query))
        {
            // Every parameter other than "q" and the page parameter is reported back as ignored,
            // through the SearchLayer below.
            Enumeration paramMap = request.getParameterNames();
            while (paramMap.hasMoreElements())
            {
                String parameterName = (String) paramMap.nextElement();
                if (!StringUtils.equals(parameterName, "q") && !StringUtils.equals(parameterName, ParameterManager.ParamNames.page.toString()))
                {
                    ignoredParam.add(parameterName);
                }
            }

            // The query must parse before media fields are attached; a parse error stops the
            // request with the localized message.
            try
            {
                searchCriteria.parse(query, authenticable.getMediaCollections(), false);

                List<MediaField> mediaFields = insight.getMediaFields(authenticable.getMediaCollections());
                searchCriteria.setMediaFields(mediaFields);
            }
            catch (InvalidSearchQuery e)
            {
                // The error message key depends on whether the entity has collections at all.
                if (authenticable.getMediaCollections() != null)
                {
                    errorMessageKey = MessageManager.MessageKeys.NO_MEDIA_COLLECTION_ERROR;
                }
                else
                {
                    errorMessageKey = MessageManager.MessageKeys.INVALID_QUERY_ERROR;
                }
                request.setAttribute("IIIFError", WebMessageManager.getMessage(errorMessageKey, request));
                throw new IIIFException(WebMessageManager.getMessage(errorMessageKey, request));
            }

            // Fetches one page of matching annotations at page times 10.
            List<Annotation> annotList = insight.getAnnotationsByCriteria(searchCriteria, pageNo * DEFAULT_SEARCH_RESULT_PAGE_SIZE, DEFAULT_SEARCH_RESULT_PAGE_SIZE);

            List<de.digitalcollections.iiif.model.openannotation.Annotation> iiifAnnotList = new ArrayList<de.digitalcollections.iiif.model.openannotation.Annotation>();

            if (annotList != null)
            {
                // The media is loaded once for the whole result, with the session user's
                // credentials when there is a user and the entity's credentials otherwise.
                Media media = iiifService.getMedia((user == null) ? authenticable.getCredentials() : user.getCredentials(), id, true);

                long startTime = System.currentTimeMillis();
                for (Annotation anno : annotList)
                {
                    long startTime1 = System.currentTimeMillis();
                    Manifest m = null;
                    // Each annotation gets its own manifest. A failure is logged and the mapping
                    // continues with a null manifest.
                    try
                    {
                        m = iiifService.constructManifest(request, anno.getMediaId());
                    }
                    catch (Exception e)
                    {
                        logger.error("Local manifest not available", e);
                    }

                    de.digitalcollections.iiif.model.openannotation.Annotation iiifAnnot = null;

                    // Null entries in the result and null mappings are both skipped.
                    if (anno != null)
                    {
                        iiifAnnot = IiifMapper.toIiif(anno, m, iiifBaseUrl, media);
                    }

                    if (iiifAnnot != null)
                    {
                        iiifAnnotList.add(iiifAnnot);
                    }

                    logger.debug("this annotation time: " + (System.currentTimeMillis() - startTime1) + "ms");

                }
                logger.debug("Total time: " + (System.currentTimeMillis() - startTime) + "ms");

                list.setResources(iiifAnnotList);

                // Ignored parameters are reported in a SearchLayer placed in the list's "within".
                if (!ignoredParam.isEmpty())
                {
                    List<Resource> within = new ArrayList<Resource>();

                    SearchLayer sl = new SearchLayer();

                    for (String p : ignoredParam)
                    {
                        sl.addIgnored(p);
                    }
                    // SearchLayer is added through the raw list
                    ((List) within).add(sl);
                    list.setWithin(within);
                }

                // A full page is taken to mean more results may follow, so startIndex and the next
                // link are set. A page that happens to hold exactly the last 10 results still
                // links to an empty next page.
                if (annotList.size() >= DEFAULT_SEARCH_RESULT_PAGE_SIZE)
                {
                    list.setStartIndex(startIndex);
                    list.setNext(new AnnotationList(next));
                }
            }
        }

        try
        {
            ObjectMapper iiifMapper = new IiifObjectMapper();

            json = iiifMapper.writerWithDefaultPrettyPrinter().writeValueAsString(list);
        }
        catch (JsonProcessingException e)
        {
            logger.error("Error in processing JSON", e);
        }

        mv.addObject("object", json);
        return mv;

    }

    public ModelAndView search2Annotations(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        ModelAndView mv = new ModelAndView(new SimpleJsonView());

        String json = "";
        MessageManager.MessageKeys errorMessageKey = null;

        List<String> ignoredParam = new ArrayList<String>();

        String url = URLDecoder.decode(request.getRequestURI(), "UTF-8");
        // The media id sits between "/iiif/services/" and "/2/search".
        String id = StringUtils.substringBetween(url, "/iiif/services/", "/2/search");
        String query = ParameterManager.getQuery(request);

        String iiifBaseUrl = ParameterManager.getWebAppServletContext(request) + "/iiif/";
        int pageNo = ParameterManager.getPage(request, 0);

        Authenticable authenticable = SessionManager.getAuthenticatedEntity(request);

        User user = SessionManager.getUser(request);

        MediaSearchCriteria searchCriteria = new MediaSearchCriteria();
        // search on behalf of the authenticated entity of the request
        searchCriteria.setAuthenticable(authenticable);
        searchCriteria.setAnnotationSearch(true);

        // find media to add to searchCriteria
        try
        {
            searchCriteria.findSpecificMedia(new ArrayList<String>(Arrays.asList(id)), authenticable.getMediaCollections());
        }
        catch (Exception e)
        {
            request.setAttribute("IIIFError", "Permission Issue");
            throw new IIIFException("Permission Issue");
        }

        // The page object's id includes the URL-encoded query, like the v1 list id.
        AnnoPage list = new AnnoPage(iiifBaseUrl + "services/" + id + "/2/search" + ((query == null) ? "" : ("?q=" + UriUtils.encodeQueryParam(query, "UTF-8"))));

        int startIndex = pageNo * DEFAULT_SEARCH_RESULT_PAGE_SIZE;
        // The next URL is built the same way as in the v1 search, by appending "&page=N" to the
        // page id.
        String nextUrl = list.getId().toString() + '&' + ParameterManager.ParamNames.page.toString() + "=" + (pageNo + 1);

        if (StringUtils.isNotBlank(query))
        {
            Enumeration paramMap = request.getParameterNames();
            while (paramMap.hasMoreElements())
            {
                String parameterName = (String) paramMap.nextElement();
                if (!StringUtils.equals(parameterName, "q") && !StringUtils.equals(parameterName, ParameterManager.ParamNames.page.toString()))
                {
                    ignoredParam.add(parameterName);
                }
            }

            try
            {
                // A parse failure here only selects a message key, and the request goes on to
                // fetch annotations with the criteria as they stand.
                searchCriteria.parse(query, authenticable.getMediaCollections(), false);

                List<MediaField> mediaFields = insight.getMediaFields(authenticable.getMediaCollections());
                searchCriteria.setMediaFields(mediaFields);
            }
            catch (InvalidSearchQuery e)
            {
                if (authenticable.getMediaCollections() != null)
                {
                    errorMessageKey = MessageManager.MessageKeys.NO_MEDIA_COLLECTION_ERROR;
                }
                else
                {
                    errorMessageKey = MessageManager.MessageKeys.INVALID_QUERY_ERROR;
                }
            }

            // Fetches one page of 10 annotations at page times 10.
            List<Annotation> annotList = insight.getAnnotationsByCriteria(searchCriteria, pageNo * DEFAULT_SEARCH_RESULT_PAGE_SIZE, DEFAULT_SEARCH_RESULT_PAGE_SIZE);

            List<Anno> annoList = new ArrayList<Anno>();

            if (annotList != null)
            {
                // The media is loaded once, with the user's credentials when available.
                Media media = iiifService.getMedia((user == null) ? authenticable.getCredentials() : user.getCredentials(), id, true);

                for (Annotation annot : annotList)
                {
                    try
                    {
                        // Maps to the web-annotation model with the full user list and the
                        // configured body purpose. Failures are logged per annotation and skipped.
                        annoList.add(IiifMapper.toIiif3(annot, iiifBaseUrl, "", media, insight.getAllUsers(), bodyPurpose));
                    }
                    catch (Exception e)
                    {
                        logger.error("Could not add annotation: " + annot.getId() + " for media ID: " + media.getIdentity() + " to list", e);
                    }
                }

                list.setItems(annoList);

                // A full page of 10 or more sets startIndex and next, the same rule as the v1
                // search.
                if (annotList.size() >= DEFAULT_SEARCH_RESULT_PAGE_SIZE)
                {
                    list.setStartIndex(startIndex);
                    list.setNext(nextUrl);
                }
            }
        }

        try
        {
            ObjectMapper iiifMapper = new IiifObjectMapper();

            json = iiifMapper.writerWithDefaultPrettyPrinter().writeValueAsString(list);
        }
        catch (JsonProcessingException e)
        {
            logger.error("Error in processing JSON", e);
        }

        mv.addObject("object", json);
        return mv;

    }

    public ModelAndView getOAAnnotations(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        ModelAndView mv = new ModelAndView(new SimpleJsonView());

        String json = "";

        // uri can be a manifest url where annotations are filtered by media ID or mediagroupId
        String uri = ParameterManager.getUri(request);
        // A media group id of -1 means no group filter.
        int mgid = ParameterManager.getMediaGroupId(request, -1);
        // Optional comma-separated annotation ids, such as "12,15"; a non-numeric entry makes
        // parseInt throw out of the handler.
        String annotIds = request.getParameter("annotIds");
        ParameterManager.getPage(request, 1);
        String identity = null;

        // For local manifest or canvas URIs, the media id is cut from the segment after "iiif/m/".
        if (IiifUtils.isLunaManifest(uri) || IiifUtils.isLunaCanvas(uri))
        {
            int indexOfMediaId = uri.indexOf("iiif/m/") + 7;
            identity = uri.substring(indexOfMediaId, uri.indexOf("/", indexOfMediaId));
        }
        else
        {
            // Any other URI, including a foreign manifest, is used as the identity as it stands.
            identity = uri;
        }

        if (StringUtils.isNotBlank(identity))
        {
            List<Integer> filterByIds = null;
            // filterByIds stays null when no ids are given, and null is passed on to the service.
            if (StringUtils.isNotBlank(annotIds))
            {
                filterByIds = new ArrayList<Integer>();
                String[] ids = StringUtils.split(annotIds, ',');
                for (int i = 0; i < ids.length; i++)
                {
                    filterByIds.add(Integer.parseInt(ids[i]));
                }
            }
            try
            {
                // The service builds the whole list JSON, and a failure leaves the response an
                // empty string.
                json = iiifService.getAnnotationListJson(request, identity, mgid, filterByIds);
            }
            catch (Exception e)
            {
                logger.error("Could not get annotation list", e);
            }
        }
        // A blank identity skips the lookup and returns an empty string.
        mv.addObject("object", json);

        return mv;
    }

    public ModelAndView getWAAnnotations(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        ModelAndView mv = new ModelAndView(new SimpleJsonView());

        String json = "";

        User user = SessionManager.getUser(request);

        // uri can be a manifest url where annotations are filtered by media ID or mediagroupId
        String uri = ParameterManager.getUri(request);
        // Optional comma-separated annotation ids, parsed the same way as in getOAAnnotations.
        String annotIds = request.getParameter("annotIds");

        String identity = null;

        if (IiifUtils.isLunaManifest(uri) || IiifUtils.isLunaCanvas(uri))
        {
            int indexOfMediaId = uri.indexOf("iiif/m/") + 7;
            identity = uri.substring(indexOfMediaId, uri.indexOf("/", indexOfMediaId));
        }
        else
        {
            identity = uri;
        }

        List<Anno> webAnnoList = new ArrayList<Anno>();

        // The identity only decides whether to answer at all. Annotations are fetched by the id
        // filter, not by the identity.
        if (StringUtils.isNotBlank(identity))
        {
            List<Integer> filterByIds = null;
            if (StringUtils.isNotBlank(annotIds))
            {
                filterByIds = new ArrayList<Integer>();
                String[] ids = StringUtils.split(annotIds, ',');
                for (int i = 0; i < ids.length; i++)
                {
                    filterByIds.add(Integer.parseInt(ids[i]));
                }
            }

            // Fetches the annotations with the given ids that are visible to the session user.
            List<Annotation> annotList = insight.getAnnotations(filterByIds, user);

            if (annotList != null)
            {

                Anno webAnno = null;
                Media media = null;
                String iiifBaseUrl = ParameterManager.getWebAppServletContext(request) + "/iiif/";

                // Each annotation is mapped against the media named in the request URI, so every
                // item in the array refers to the same media.
                for (Annotation a : annotList)
                {
                    // get media from request URI
                    String url = URLDecoder.decode(request.getRequestURI(), "UTF-8");
                    // The media id sits between "/iiif/" and "/webannotation/" and is the same on
                    // every pass, so the media is fetched again for each annotation.
                    String mediaId = StringUtils.substringBetween(url, "/iiif/", "/webannotation/");

                    // avoid calling insight to get default media since it generates error

                    if (!"DEFAULT~0~0".equals(InsightCoreUtils.getCollectionIdFromLunaMediaId(mediaId)))
                    {
                        try
                        {
                            media = insight.getMedia(SessionManager.getAuthenticatedEntity(request).getCredentials(), mediaId, true);
                        }
                        catch (org.springframework.dao.DataAccessException dae)
                        {
                            request.setAttribute("IIIFError", "Permission Issue");
                            throw new IIIFException("Permission Issue");
                        }
                    }

                    // Maps to the web-annotation model with a null body purpose; media stays null
                    // for default-collection ids.
                    webAnno = IiifMapper.toIiif3(a, iiifBaseUrl, "", media, insight.getAllUsers(), null);

                    webAnnoList.add(webAnno);

                }
            }
            try
            {
                // A plain Jackson mapper writes a bare JSON array of annotations.
                ObjectMapper objMapper = new ObjectMapper();
                json = objMapper.writerWithDefaultPrettyPrinter().writeValueAsString(webAnnoList);
            }
            catch (JsonProcessingException e)
            {
                logger.error("Error in processing JSON", e);
            }
        }

        mv.addObject("object", json);

        return mv;
    }

    public ModelAndView getOAAnnotation(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        // IIIF v2 annotation by ID, e.g. 100001/annotation/12
        ModelAndView mv = new ModelAndView(new SimpleJsonView());
        String json = "";
        // The annotation id is read from the request through ParameterManager.
        int anttid = ParameterManager.getAnnotationId(request);
        User user = SessionManager.getUser(request);

        // Returns null when the annotation does not exist or is not visible to the user, and an
        // empty string is then answered.
        Annotation annot = insight.getAnnotation(anttid, user);
        if (annot != null)
        {
            try
            {
                String iiifBaseUrl = ParameterManager.getWebAppServletContext(request) + "/iiif/";

                // get media from request URI
                String url = URLDecoder.decode(request.getRequestURI(), "UTF-8");
                // The media id sits between "/iiif/" and "/annotation/":
                // "/iiif/100001/annotation/12" gives "100001".
                String mediaId = StringUtils.substringBetween(url, "/iiif/", "/annotation/");

                Media media = null;

                // avoid calling insight to get default media since it generates error
                if (!"DEFAULT~0~0".equals(InsightCoreUtils.getCollectionIdFromLunaMediaId(mediaId)))
                {
                    try
                    {
                        // Data-access failures become a permission issue; default-collection media
                        // stay null.
                        media = insight.getMedia(SessionManager.getAuthenticatedEntity(request).getCredentials(), mediaId, true);
                    }
                    catch (org.springframework.dao.DataAccessException dae)
                    {
                        request.setAttribute("IIIFError", "Permission Issue");
                        throw new IIIFException("Permission Issue");
                    }
                }

                // The manifest is built for the media id from the URI and then used when mapping
                // the annotation.
                Manifest manifest = iiifService.constructManifest(request, mediaId);
                // Maps to the Open Annotation model.
                de.digitalcollections.iiif.model.openannotation.Annotation iiifAnnot = IiifMapper.toIiif(annot, manifest, iiifBaseUrl, media);

                ObjectMapper iiifMapper = new IiifObjectMapper();

                json = iiifMapper.writerWithDefaultPrettyPrinter().writeValueAsString(iiifAnnot);
            }
            catch (JsonProcessingException e)
            {
                logger.error("Error in processing JSON", e);
            }
        }
        mv.addObject("object", json);
        return mv;
    }

    public ModelAndView getWAAnnotation(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        ModelAndView mv = new ModelAndView(new SimpleJsonView());

        String json = "";

        int anttid = ParameterManager.getAnnotationId(request);
        User user = SessionManager.getUser(request);

        // Returns null when the annotation is missing or hidden from the user, and an empty string
        // is then answered.
        Annotation annot = insight.getAnnotation(anttid, user);
        if (annot != null)
        {
            String iiifBaseUrl = ParameterManager.getWebAppServletContext(request) + "/iiif/";

            // get media from request URI
            String url = URLDecoder.decode(request.getRequestURI(), "UTF-8");
            // The media id sits between "/iiif/" and "/webannotation/".
            String mediaId = StringUtils.substringBetween(url, "/iiif/", "/webannotation/");

            Media media = null;

            // avoid calling insight to get default media since it generates error
            if (!"DEFAULT~0~0".equals(InsightCoreUtils.getCollectionIdFromLunaMediaId(mediaId)))
            {
                try
                {
                    media = insight.getMedia(SessionManager.getAuthenticatedEntity(request).getCredentials(), mediaId, true);
                }
                catch (org.springframework.dao.DataAccessException dae)
                {
                    request.setAttribute("IIIFError", "Permission Issue");
                    throw new IIIFException("Permission Issue");
                }
            }

            // Maps to the web-annotation model with the full user list and a null body purpose.
            Anno webAnno = IiifMapper.toIiif3(annot, iiifBaseUrl, "", media, insight.getAllUsers(), null);

            try
            {
                // A plain Jackson mapper is used here, as for the web-annotation list.
                ObjectMapper objMapper = new ObjectMapper();
                json = objMapper.writerWithDefaultPrettyPrinter().writeValueAsString(webAnno);
            }
            catch (JsonProcessingException e)
            {
                logger.error("Error in processing JSON", e);
            }

        }
        mv.addObject("object", json);
        return mv;
    }

    /*-- The Following methods create, update or delete w3C Annotations --*/
    /*-- Web Annotations can come with manifestUri and canvasUri instead of mediaId --*/
    public ModelAndView createWAAnnotation(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        // Reads the web-annotation JSON body, resolves its media, sets image size and mgid, saves
        // it, and answers with the saved annotation in web-annotation form.
        ModelAndView mv = new ModelAndView(new SimpleJsonView());

        String json = "";
        User user = SessionManager.getUser(request);

        // MUV can pass mediagroup Id parameter to save annotation to a different media group
        int mgid = ParameterManager.getMediaGroupId(request, -1);
        String iiifBaseUrl = ParameterManager.getWebAppServletContext(request) + "/iiif/";
        // The request body is read in full before anything else, so the reader cannot be used
        // again later in the request.
        String payloadRequest = IOUtils.toString(request.getReader());
        Media media = null;

        String manifestUri = request.getParameter("manifestUri");
        String canvasUri = request.getParameter("canvasUri");

        // The mediaId parameter is used only when neither URI parameter points to a foreign
        // resource.
        String mediaId = ParameterManager.getMediaId(request);

        // A foreign manifest URI (not a local one) is matched first, then a foreign canvas URI;
        // each is resolved to local media through the facade.
        if ((manifestUri != null) && !IiifUtils.isLunaManifest(manifestUri))
        {
            media = insight.getMedia(SessionManager.getAuthenticatedEntity(request).getCredentials(), new URI(manifestUri), true);
        }
        else if ((canvasUri != null) && !IiifUtils.isLunaCanvas(canvasUri))
        {
            media = insight.getMedia(SessionManager.getAuthenticatedEntity(request).getCredentials(), new URI(canvasUri), true);
        }
        else
        {
            try
            {
                media = insight.getMedia(SessionManager.getAuthenticatedEntity(request).getCredentials(), mediaId, true);
            }
            catch (org.springframework.dao.DataAccessException dae)
            {
                request.setAttribute("IIIFError", "Permission Issue");
                throw new IIIFException("Permission Issue");
            }
        }

        try
        {
            // The body must be a JSON object. Each mapping call receives the resolved media and
            // both URIs.
            JSONObject jsonObj = JSONObject.fromObject(payloadRequest);
            // MediaID may be different from mediaID in the payload, so it's supplied explicitly
            Annotation annot = AnnotationMapper.webAnnoToAnnotation(jsonObj, iiifBaseUrl, (LunaMedia) media, manifestUri, canvasUri);
            // The session user becomes the owner, so a missing session user fails here.
            annot.setUserId(user.getId());
            // save to the given media group if one was passed
            if (mgid > 0)
            {
                annot.setMgid(mgid);
            }

            // Image size comes from the book page's canvas when the canvas URI names a page,
            // otherwise from the media's largest size.
            if (media != null)
            {
                // A book canvas URI such as ".../page5" gives "5"; a non-numeric suffix leaves the
                // image size unset.
                if (media.isBook() && annot.getCanvasUri().contains("/page"))
                {
                    String pageId = StringUtils.substringAfterLast(annot.getCanvasUri(), "/page");
                    if (NumberUtils.isNumber(pageId))
                    {
                        Canvas canvas = IiifMapper.getBookCanvas(media, BookInfoManager.getBookDetails(((LunaMedia) media).getUrlSource(), bookTempFolder), NumberUtils.toInt(pageId), iiifBaseUrl);

                        annot.setImgHeight(canvas.getHeight());
                        annot.setImgWidth(canvas.getWidth());
                    }
                }
                else
                {
                    annot.setImgHeight(((LunaMedia) media).getMaxHeight());
                    annot.setImgWidth(((LunaMedia) media).getMaxWidth());
                }
            }
            else
            {
                // No resolvable media ends the request with Invalid Identifier.
                request.setAttribute("IIIFError", "Invalid Identifier");
                throw new IIIFException("Invalid Identifier");
            }

            // The session decides per collection whether collection-level annotation editing is
            // active.
            boolean isCollectionLevelAnnotEdit = SessionManager.isCollectionLevelAnnotEdit(request, media.getCollection().getId());

            // Only an mgid of 0 or less is decided here; a positive mgid from the parameter or
            // payload is kept.
            if (annot.getMgid() <= 0)
            {
                Subject subject = SecurityUtils.getSubject();
                // This is collection level annotation, these users can edit annotations
                if (isCollectionLevelAnnotEdit)
                {
                    // Annotation-enabled flags and authorized collection ids are parallel lists
                    // matched by position. For example, ids ["c1","c2"] with flags [false,true]
                    // allow collection c2 through index 1. Lists of different lengths, or a
                    // missing collection, fall through to the permission check.
                    ArrayList<Boolean> ae = user.getCredentials().getAnnotationEnabled();
                    ArrayList<String> ac = user.getCredentials().getAuthorizedCollectionIds();
                    String collectionId = InsightCoreUtils.getCollectionIdFromLunaMediaId(annot.getMediaId());
                    // The collection id is derived from the annotation's media id, not from the
                    // media object, so a payload naming other media is checked against that
                    // media's collection.
                    if (ae != null && ac != null && collectionId != null && ac.size() == ae.size() && ac.contains(collectionId) && ae.get(ac.indexOf(collectionId)))
                    {
                        // can edit since Annotation enabled is true
                        annot.setMgid(0);
                    }
                    else if (subject.isPermitted("edit:entity:" + InsightCoreUtils.getCollectionIdFromLunaMediaId(annot.getMediaId())) && subject.isPermitted("edit:media:" + InsightCoreUtils.getCollectionIdFromLunaMediaId(annot.getMediaId()))
                            && subject.isPermitted("collectionannotation:" + InsightCoreUtils.getCollectionIdFromLunaMediaId(annot.getMediaId())))
                    {
                        // Without an enabled flag, the user needs all three Shiro permissions on
                        // the collection (entity edit, media edit and collection annotation) to
                        // get collection level 0.
                        annot.setMgid(0);
                    }
                    else
                    {
                        // -1 is set when collection-level editing is active but the user has
                        // neither the flag nor the permissions.
                        annot.setMgid(-1);
                    }
                }
                else
                {
                    // When collection-level editing is not active in the session, the mgid is
                    // always -1.
                    annot.setMgid(-1);
                }
            }

            // The validator returns the annotation to save and may replace the one passed in, so
            // its result is assigned back.
            annot = AnnotationsController.validateAnnotationForEditing(user, annot);
            // The save returns the new id, and only a positive id is written back to the
            // annotation.
            int id = insight.saveAnnotation(annot, user, true, false);
            // Caches are purged after each save so that lists and manifests show the change.
            iiifService.purgeCaches();

            // The annotation URI is built from the base, the media identity and "/annotation/"
            // followed by the new id.
            if (id > 0)
            {
                annot.setId(id);
                annot.setAnnotationUri(iiifBaseUrl + media.getIdentity() + "/annotation/" + annot.getId());
            }

            // The response maps the saved annotation with a null body purpose.
            Anno webAnno = IiifMapper.toIiif3(annot, iiifBaseUrl, "", media, insight.getAllUsers(), null);

            ObjectMapper iiifMapper = new IiifObjectMapper();

            json = iiifMapper.writerWithDefaultPrettyPrinter().writeValueAsString(webAnno);
        }
        catch (JsonProcessingException e)
        {
            logger.error("Error in processing JSON", e);
        }
        mv.addObject("object", json);
        return mv;
    }

    /*-- Web Annotations can come with manifestUri and canvasUri --*/
    public ModelAndView updateWAAnnotation(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        // Updates a stored web annotation identified by the id in the JSON body. Only position,
        // size, selector, context, coordinates, mgid and the latest history entry are taken over,
        // and the result is answered in web-annotation form.
        ModelAndView mv = new ModelAndView(new SimpleJsonView());
        String json = "";

        User user = SessionManager.getUser(request);
        // The body is read in full before the media is resolved.
        String payloadRequest = IOUtils.toString(request.getReader());

        String iiifBaseUrl = ParameterManager.getWebAppServletContext(request) + "/iiif/";
        Media media = null;

        String manifestUri = request.getParameter("manifestUri");
        String canvasUri = request.getParameter("canvasUri");

        String mediaId = ParameterManager.getMediaId(request);

        // Media resolution follows the same order as createWAAnnotation: foreign manifest URI,
        // then foreign canvas URI, then the mediaId parameter.
        if ((manifestUri != null) && !IiifUtils.isLunaManifest(manifestUri))
        {
            media = insight.getMedia(SessionManager.getAuthenticatedEntity(request).getCredentials(), new URI(manifestUri), true);
        }
        else if ((canvasUri != null) && !IiifUtils.isLunaCanvas(canvasUri))
        {
            media = insight.getMedia(SessionManager.getAuthenticatedEntity(request).getCredentials(), new URI(canvasUri), true);
        }
        else
        {
            try
            {
                media = insight.getMedia(SessionManager.getAuthenticatedEntity(request).getCredentials(), mediaId, true);
            }
            catch (org.springframework.dao.DataAccessException dae)
            {
                request.setAttribute("IIIFError", "Permission Issue");
                throw new IIIFException("Permission Issue");
            }
        }

        try
        {

            JSONObject jsonObj = JSONObject.fromObject(payloadRequest);
            // The first mapping supplies the stored values, and nothing is saved unless its id is
            // positive.
            Annotation updatedAnnot = AnnotationMapper.webAnnoToAnnotation(jsonObj, iiifBaseUrl, (LunaMedia) media, manifestUri, canvasUri);

            // The second mapping uses the extra arguments null and false. Only its selector is
            // used, for the response after saving.
            Annotation updatedAnnot2 = AnnotationMapper.webAnnoToAnnotation(jsonObj, iiifBaseUrl, (LunaMedia) media, manifestUri, canvasUri, null, false);

            // update only happens if original annotation id is in the payload
            if (updatedAnnot.getId() > 0)
            {
                // The collection-level check takes the collection id derived from the payload's
                // media id.
                boolean isCollectionLevelAnnotEdit = SessionManager.isCollectionLevelAnnotEdit(request, InsightCoreUtils.getCollectionIdFromLunaMediaId(updatedAnnot.getMediaId()));
                // A positive mgid in the payload is kept as it is; otherwise it is decided below.
                if (updatedAnnot.getMgid() <= 0)
                {
                    Subject subject = SecurityUtils.getSubject();
                    // This is collection level annotation, these users can edit annotations
                    if (isCollectionLevelAnnotEdit)
                    {
                        // The same parallel-list lookup as in createWAAnnotation: the flag at the
                        // position of the collection id in the authorized list.
                        ArrayList<Boolean> ae = user.getCredentials().getAnnotationEnabled();
                        ArrayList<String> ac = user.getCredentials().getAuthorizedCollectionIds();
                        String collectionId = InsightCoreUtils.getCollectionIdFromLunaMediaId(updatedAnnot.getMediaId());
                        if (ae != null && ac != null && collectionId != null && ac.size() == ae.size() && ac.contains(collectionId) && ae.get(ac.indexOf(collectionId)))
                        {
                            // can edit since annotation enabled is true
                            updatedAnnot.setMgid(0);
                        }
                        else if (subject.isPermitted("collectionannotation:" + InsightCoreUtils.getCollectionIdFromLunaMediaId(updatedAnnot.getMediaId())))
                        {
                            // Without an enabled flag, the collectionannotation permission alone
                            // is enough here. Creation also requires the entity and media edit
                            // permissions.
                            updatedAnnot.setMgid(0);
                        }
                        else
                        {
                            // -1 is set when collection-level editing is active but neither check
                            // passes.
                            updatedAnnot.setMgid(-1);
                        }
                    }
                    else
                    {
                        updatedAnnot.setMgid(-1);
                    }
                }

                // Reloads the stored annotation for the user; nothing is saved, and an empty
                // string is answered, when it is missing or hidden.
                Annotation existingAnno = insight.getAnnotation(updatedAnnot.getId(), user);
                if (existingAnno != null)
                {
                    // Only allow update to Annotation history, annotation value, height, width and selector coordinates
                    updatedAnnot.setId(existingAnno.getId());
                    // Only these fields are copied onto the stored record; owner, media and
                    // creation data stay as stored.
                    existingAnno.setMgid(updatedAnnot.getMgid());
                    existingAnno.setxPos(updatedAnnot.getxPos());
                    existingAnno.setyPos(updatedAnnot.getyPos());
                    existingAnno.setImgWidth(updatedAnnot.getImgWidth());
                    existingAnno.setImgHeight(updatedAnnot.getImgHeight());
                    existingAnno.setfWidth(updatedAnnot.getfWidth());
                    existingAnno.setfHeight(updatedAnnot.getfHeight());
                    existingAnno.setSelector(updatedAnnot.getSelector());
                    existingAnno.setContextUri(updatedAnnot.getContextUri());
                    // Copies the image coordinates from the payload mapping as well.
                    existingAnno.setImageCoordinates(updatedAnnot.getImageCoordinates());
                    // Look for the most recent entry in the history
                    AnnotationHistory mostRecent = null;
                    // Finds the history entry with the latest modified timestamp by compareTo.
                    // With equal timestamps the entry seen first is kept.
                    for (AnnotationHistory hist : updatedAnnot.getHistory())
                    {
                        if (mostRecent == null)
                        {
                            mostRecent = hist;
                            continue;
                        }
                        // A negative comparison means the entry under test is newer.
                        int cp = mostRecent.getModifiedTimestamp().compareTo(hist.getModifiedTimestamp());
                        if (cp < 0)
                        {
                            mostRecent = hist;
                            continue;
                        }
                        else
                        {
                            continue;
                        }
                    }
                    // The latest entry's value becomes the annotation text, and a history entry
                    // without a user is assigned to the session user as a Person.
                    if (mostRecent != null)
                    {
                        existingAnno.setAnnotation(mostRecent.getValue());
                        if (mostRecent.getUserId() < 1)
                        {
                            mostRecent.setUserId(user.getId());
                            mostRecent.setCreatorType("Person");
                        }
                    }
                    // The latest entry is appended to the stored history, or the payload's history
                    // replaces it when the stored annotation has none.
                    if ((existingAnno.getHistory() != null) && (mostRecent != null))
                    {
                        existingAnno.getHistory().add(mostRecent);
                    }
                    else
                    {
                        // Also reached when there is no latest entry, in which case the payload's
                        // history replaces the stored history.
                        existingAnno.setHistory(updatedAnnot.getHistory());
                    }
                    // The modified timestamp is set to the current time, as the string form of
                    // SimpleDate.
                    SimpleDate now = new SimpleDate(new Date());
                    existingAnno.setModifiedTimestamp(now.toString());
                    // The validator's result is what gets saved.
                    existingAnno = AnnotationsController.validateAnnotationForEditing(user, existingAnno);
                    insight.saveAnnotation(existingAnno, user, true, false);

                    iiifService.purgeCaches();
                    // The saved selector is swapped for the one from the second mapping only in
                    // the response; the stored record keeps its own.
                    existingAnno.setSelector(updatedAnnot2.getSelector());
                    Anno webAnno = IiifMapper.toIiif3(existingAnno, iiifBaseUrl, "", media, insight.getAllUsers(), bodyPurpose);
                    ObjectMapper iiifMapper = new IiifObjectMapper();
                    json = iiifMapper.writerWithDefaultPrettyPrinter().writeValueAsString(webAnno);
                }
            }
        }
        catch (JsonProcessingException e)
        {
            logger.error("Error in processing JSON", e);
        }
        catch (AuthenticationFailureException ae)
        {
            // An authorization failure answers with the exception message as the whole body.
            json = ae.getMessage();
            logger.error("User is not authorized", ae);
        }
        mv.addObject("object", json);
        return mv;
    }

    public ModelAndView deleteWAAnnotation(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        // Web annotations are deleted exactly like Open Annotations, by the id at the end of the
        // "uri" parameter.
        return deleteOAAnnotation(request, response);
    }

    public ModelAndView createOAAnnotation(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        // Creates an Open Annotation from the JSON body, finding the media through the
        // annotation's own URIs rather than through request parameters, and answers with the saved
        // annotation.
        ModelAndView mv = new ModelAndView(new SimpleJsonView());

        String json = "";
        User user = SessionManager.getUser(request);

        // MUV can pass mediagroup Id parameter to save annotation to a different media group
        int mgid = ParameterManager.getMediaGroupId(request, -1);
        String iiifBaseUrl = ParameterManager.getWebAppServletContext(request) + "/iiif/";

        // The body is read in full before parsing.
        String payloadRequest = IOUtils.toString(request.getReader());
        Media media = null;

        try
        {
            JSONObject jsonObj = JSONObject.fromObject(payloadRequest);
            // The Open Annotation parser fills in the media id, manifest URI and canvas URI from
            // the JSON.
            Annotation annot = IiifMapper.jsonToAnnotation(jsonObj, iiifBaseUrl);
            annot.setUserId(user.getId());
            // save to the given media group if one was passed
            if (mgid > 0)
            {
                annot.setMgid(mgid);
            }

            // Foreign manifest or canvas URIs are resolved to local media, and the annotation's
            // media id is replaced by that media's identity.
            if ((annot.getManifestUri() != null) && !IiifUtils.isLunaManifest(annot.getManifestUri()))
            {
                media = insight.getMedia(SessionManager.getAuthenticatedEntity(request).getCredentials(), new URI(annot.getManifestUri()), true);
                // Assumes the media identity is a String.
                annot.setMediaId((String) media.getIdentity());
            }
            else if ((annot.getCanvasUri() != null) && !IiifUtils.isLunaCanvas(annot.getCanvasUri()))
            {
                media = insight.getMedia(SessionManager.getAuthenticatedEntity(request).getCredentials(), new URI(annot.getCanvasUri()), true);
                annot.setMediaId((String) media.getIdentity());
            }
            else
            {
                // Local URIs use the media id from the payload.
                try
                {
                    media = insight.getMedia(SessionManager.getAuthenticatedEntity(request).getCredentials(), annot.getMediaId(), true);
                }
                catch (org.springframework.dao.DataAccessException dae)
                {
                    request.setAttribute("IIIFError", "Permission Issue");
                    throw new IIIFException("Permission Issue");
                }
            }

            if (media != null)
            {
                // Image size comes from the book page canvas when the canvas URI names a page,
                // otherwise from the media's largest size.
                if (media.isBook() && annot.getCanvasUri().contains("/page"))
                {
                    String pageId = StringUtils.substringAfterLast(annot.getCanvasUri(), "/page");
                    if (NumberUtils.isNumber(pageId))
                    {
                        Canvas canvas = IiifMapper.getBookCanvas(media, BookInfoManager.getBookDetails(((LunaMedia) media).getUrlSource(), bookTempFolder), NumberUtils.toInt(pageId), iiifBaseUrl);

                        annot.setImgHeight(canvas.getHeight());
                        annot.setImgWidth(canvas.getWidth());
                    }
                }
                else
                {
                    annot.setImgHeight(((LunaMedia) media).getMaxHeight());
                    annot.setImgWidth(((LunaMedia) media).getMaxWidth());
                }
            }
            // The collection-level decision needs a resolved media, because its collection id is
            // read here.
            boolean isCollectionLevelAnnotEdit = SessionManager.isCollectionLevelAnnotEdit(request, media.getCollection().getId());

            // The mgid is decided the same way as in createWAAnnotation, with all three Shiro
            // permissions required in the fallback.
            if (annot.getMgid() <= 0)
            {
                Subject subject = SecurityUtils.getSubject();
                // This is collection level annotation, these users can edit annotations
                if (isCollectionLevelAnnotEdit)
                {
                    ArrayList<Boolean> ae = user.getCredentials().getAnnotationEnabled();
                    ArrayList<String> ac = user.getCredentials().getAuthorizedCollectionIds();
                    String collectionId = InsightCoreUtils.getCollectionIdFromLunaMediaId(annot.getMediaId());
                    if (ae != null && ac != null && collectionId != null && ac.size() == ae.size() && ac.contains(collectionId) && ae.get(ac.indexOf(collectionId)))
                    {
                        // can edit since Annotation enabled is true
                        annot.setMgid(0);
                    }
                    else if (subject.isPermitted("edit:entity:" + InsightCoreUtils.getCollectionIdFromLunaMediaId(annot.getMediaId())) && subject.isPermitted("edit:media:" + InsightCoreUtils.getCollectionIdFromLunaMediaId(annot.getMediaId()))
                            && subject.isPermitted("collectionannotation:" + InsightCoreUtils.getCollectionIdFromLunaMediaId(annot.getMediaId())))
                    {
                        annot.setMgid(0);
                    }
                    else
                    {
                        annot.setMgid(-1);
                    }
                }
                else
                {
                    annot.setMgid(-1);
                }
            }

            // The validator's result is the annotation that gets saved.
            annot = AnnotationsController.validateAnnotationForEditing(user, annot);
            // The two-argument save is used here, unlike the four-argument form used for web
            // annotations.
            int id = insight.saveAnnotation(annot, user);
            iiifService.purgeCaches();

            if (id > 0)
            {
                annot.setId(id);
                annot.setAnnotationUri(iiifBaseUrl + media.getIdentity() + "/annotation/" + annot.getId());
            }
            // The response manifest is built for the annotation's media id, which may have been
            // replaced above.
            Manifest manifest = iiifService.constructManifest(request, annot.getMediaId());

            // The annotation is mapped without a media object.
            de.digitalcollections.iiif.model.openannotation.Annotation iiifAnnot = IiifMapper.toIiif(annot, manifest, iiifBaseUrl, null);

            ObjectMapper iiifMapper = new IiifObjectMapper();

            json = iiifMapper.writerWithDefaultPrettyPrinter().writeValueAsString(iiifAnnot);
        }
        catch (JsonProcessingException e)
        {
            logger.error("Error in processing JSON", e);
        }
        mv.addObject("object", json);
        return mv;
    }

    public ModelAndView updateOAAnnotation(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        ModelAndView mv = new ModelAndView(new SimpleJsonView());

        String json = "";

        User user = SessionManager.getUser(request);

        // The body is read in full before parsing.
        String payloadRequest = IOUtils.toString(request.getReader());

        try
        {
            JSONObject jsonObj = JSONObject.fromObject(payloadRequest);
            String iiifBaseUrl = ParameterManager.getWebAppServletContext(request) + "/iiif/";
            // Parses the body as an Open Annotation; nothing is saved unless its id is positive.
            Annotation annot = IiifMapper.jsonToAnnotation(jsonObj, iiifBaseUrl);

            // Update requires an id in the payload; a payload without one answers with an empty
            // string.
            if (annot.getId() > 0)
            {
                // Loads the stored annotation for the user; only its annotation text is replaced
                // from the payload.
                Annotation a = insight.getAnnotation(annot.getId(), user);
                if (a != null)
                {
                    a.setAnnotation(annot.getAnnotation());
                }
                // The collection-level check and mgid decision below work on the payload
                // annotation.
                boolean isCollectionLevelAnnotEdit = SessionManager.isCollectionLevelAnnotEdit(request, InsightCoreUtils.getCollectionIdFromLunaMediaId(annot.getMediaId()));
                if (annot.getMgid() <= 0)
                {
                    Subject subject = SecurityUtils.getSubject();
                    // This is collection level annotation, these users can edit annotations
                    if (isCollectionLevelAnnotEdit)
                    {
                        ArrayList<Boolean> ae = user.getCredentials().getAnnotationEnabled();
                        ArrayList<String> ac = user.getCredentials().getAuthorizedCollectionIds();
                        String collectionId = InsightCoreUtils.getCollectionIdFromLunaMediaId(annot.getMediaId());
                        if (ae != null && ac != null && collectionId != null && ac.size() == ae.size() && ac.contains(collectionId) && ae.get(ac.indexOf(collectionId)))
                        {
                            // can edit since Annotation enabled is true
                            annot.setMgid(0);
                        }
                        else if (subject.isPermitted("edit:entity:" + InsightCoreUtils.getCollectionIdFromLunaMediaId(annot.getMediaId())) && subject.isPermitted("edit:media:" + InsightCoreUtils.getCollectionIdFromLunaMediaId(annot.getMediaId()))
                                && subject.isPermitted("collectionannotation:" + InsightCoreUtils.getCollectionIdFromLunaMediaId(annot.getMediaId())))
                        {
                            annot.setMgid(0);
                        }
                        else
                        {
                            annot.setMgid(-1);
                        }
                    }
                    else
                    {
                        annot.setMgid(-1);
                    }
                }
                // The stored annotation is validated, saved and purged only if it was found;
                // otherwise the response is empty.
                if (a != null)
                {
                    a = AnnotationsController.validateAnnotationForEditing(user, a);
                    // The two-argument save is used, as in createOAAnnotation.
                    insight.saveAnnotation(a, user);
                    iiifService.purgeCaches();

                    Manifest manifest = iiifService.constructManifest(request, a.getMediaId());
                    de.digitalcollections.iiif.model.openannotation.Annotation iiifAnnot = IiifMapper.toIiif(a, manifest, iiifBaseUrl, null);
                    ObjectMapper iiifMapper = new IiifObjectMapper();
                    json = iiifMapper.writerWithDefaultPrettyPrinter().writeValueAsString(iiifAnnot);
                }
            }
        }
        catch (JsonProcessingException e)
        {
            logger.error("Error in processing JSON", e);
        }
        catch (AuthenticationFailureException ae)
        {
            // An authorization failure answers with the exception message as the whole body.
            json = ae.getMessage();
            logger.error("User is not authorized", ae);
        }
        mv.addObject("object", json);
        return mv;
    }

    public ModelAndView deleteOAAnnotation(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        ModelAndView mv = new ModelAndView(new SimpleJsonView());

        String json = "{}";
        String uri = ParameterManager.getUri(request);
        // The annotation id is the text after the last slash of the "uri" parameter:
        // ".../annotation/12" gives "12".
        String annotId = uri.substring((uri.lastIndexOf('/')) + 1);

        User user = SessionManager.getUser(request);

        try
        {
            // Only an annotation visible to the user is deleted. A missing one is left alone and
            // counts as already deleted.
            Annotation annotation = insight.getAnnotation(Integer.valueOf(annotId), user);

            if (annotation != null)
            {
                // Caches are purged only after a delete that ran without an exception.
                insight.deleteAnnotation(annotation);
                iiifService.purgeCaches();
            }
        }
        catch (Exception e)
        {
            // Any failure, including a non-numeric id, answers 400 with an Error JSON body.
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            JSONObject obj = new JSONObject();
            obj.put("Error", "Could not process request");
            json = obj.toString();
            logger.error("Error in deleteOAAnnotation()", e);
        }

        // Reads the annotation again to confirm the delete. If it can still be fetched, the answer
        // is 304 with "Annotation not deleted", which replaces any earlier body.
        Annotation annotation = insight.getAnnotation(Integer.valueOf(annotId), user);

        if (annotation != null)
        {
            response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
            JSONObject obj = new JSONObject();
            obj.put("Error", "Annotation not deleted");
            json = obj.toString();
        }
        mv.addObject("object", json);
        return mv;
    }

    public ModelAndView getSchema(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        // A JSON request gets the JSON view; every other request is answered with XML.
        boolean isJson = ParameterManager.isJson(request);
        ModelAndView mv = new ModelAndView(isJson ? new SimpleJsonView() : new SimpleXmlView());

        String url = URLDecoder.decode(request.getRequestURI(), "UTF-8");
        // The collection id is everything after "/schema/" in the decoded URI.
        String cid = StringUtils.substringAfter(url, SCHEMA_PATH);
        String iiifBaseUrl = ParameterManager.getWebAppServletContext(request) + "/iiif/";
        // Returns null for an unknown collection, and the view then receives no object.
        SharedSchema ss = insight.getSharedSchema(iiifBaseUrl, cid);

        WebApplicationContext wac = RequestContextUtils.findWebApplicationContext(request);
        // The message source is fetched from the request's web application context by bean name.
        MessageSource ms = (MessageSource) wac.getBean("messageSource");
        // The institution name is resolved with a null locale and added to the schema only when it
        // is not blank.
        String institutionName = ms.getMessage(MessageManager.MessageKeys.INSTITUTION_NAME.getValue(), null, null);

        if ((ss != null) && StringUtils.isNotBlank(institutionName))
        {
            ss.addInstitution(institutionName);
        }

        if (ss != null)
        {
            // JSON goes to the view under "object"; XML is written straight to the response writer
            // with an XML content type.
            if (isJson)
            {
                mv.addObject("object", ss.toJSON());
            }
            else
            {
                // The XML path writes through getWriter while still returning a view without an
                // object.
                response.setContentType(MimeType.MIME_APPLICATION_XML.toString());
                try
                {
                    response.getWriter().write(ss.toXML());
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }

        // The view is returned even when no schema was found, so an unknown id gives an empty body
        // with status 200.
        return mv;
    }

    public ModelAndView getCollection(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        ModelAndView mv = new ModelAndView(new SimpleJsonView());

        // A page-size parameter overrides the configured activity page size, and without either
        // value the default applies.
        int pageSize = ParameterManager.getPageSize(request, (activityPageSize > 0) ? activityPageSize : DEFAULT_ACTIVITY_PAGE_SIZE);
        String url = URLDecoder.decode(request.getRequestURI(), "UTF-8");
        // The collection id is everything after "activitystreams/" in the decoded URI.
        String cid = StringUtils.substringAfter(url, "activitystreams/");
        String json = "{}";

        // Unknown collections are answered with 410 Gone and "{}".
        MediaCollection mc = insight.getMediaCollection(cid);

        if (mc != null)
        {
            // Only shared collections publish a change stream; collections that are not shared
            // also answer 410.
            if (mc.isShared())
            {
                // If we support public access, we will need to generate the iiif base against that context
                String iiifBaseUrl = ParameterManager.getWebAppServletContext(request) + "/iiif/";
                ChangeCollection cc = insight.getChangeCollection(iiifBaseUrl, cid, pageSize);

                try
                {
                    ObjectMapper iiifMapper = new ObjectMapper();

                    json = iiifMapper.writerWithDefaultPrettyPrinter().writeValueAsString(cc);
                }
                catch (JsonProcessingException e)
                {
                    logger.error("Could not convert ChangeCollection to Json", e);
                }
            }
            else
            {
                // if not shared, communicate that to the invoker
                response.setStatus(HttpServletResponse.SC_GONE);
            }
        }
        else
        {
            // Also 410 for an unknown collection, so clients cannot tell a missing collection from
            // an unshared one.
            response.setStatus(HttpServletResponse.SC_GONE);
        }

        mv.addObject("object", json);
        return mv;
    }

    public ModelAndView getCollectionPage(HttpServletRequest request, HttpServletResponse response) throws Exception
    {

        ModelAndView mv = new ModelAndView(new SimpleJsonView());

        // The page size is chosen the same way as in getCollection.
        int pageSize = ParameterManager.getPageSize(request, (activityPageSize > 0) ? activityPageSize : DEFAULT_ACTIVITY_PAGE_SIZE);
        // The collections come from a request parameter first, and from the path otherwise.
        String lc = ParameterManager.getLimitCollections(request);

        String url = URLDecoder.decode(request.getRequestURI(), "UTF-8");

        int pageId = -1;
        try
        {
            // The page number follows "/page/". A parse failure is only logged and leaves the page
            // at -1.
            pageId = Integer.parseInt(StringUtils.substringAfter(url, "/page/"));
            if (StringUtils.isEmpty(lc))
            {
                // Without the parameter, the collection list is the path segment between
                // "activitystream/collection/" and "/page/".
                lc = StringUtils.substringBetween(url, "activitystream/collection/", "/page/");
            }
        }
        catch (Exception e)
        {
            // A failed parse is only logged, so the request continues with page -1 and whatever
            // collection list was found.
            logger.error("Error in parsing page number!", e);
        }

        // StringUtils.split with one argument splits on whitespace, so "12 15" gives two
        // collection ids.
        String[] lcArr = StringUtils.split(lc);
        // If we support public access, we will need to generate the iiif base against that context
        String iiifBaseUrl = ParameterManager.getWebAppServletContext(request) + "/iiif/";

        String json = "{}";

        // Does the mc really exist? Is it shared? Use first collection in list as requirement
        MediaCollection mc = insight.getMediaCollection(lcArr[0]);

        // Only the first listed collection is checked for existence and sharing, and it governs
        // access for the whole list.
        if ((mc != null) && mc.isShared())
        {
            // Builds one change page across all the listed collections.
            ChangePage page = insight.getChangePage(iiifBaseUrl, Arrays.asList(lcArr), pageId, pageSize);

            try
            {
                ObjectMapper iiifMapper = new ObjectMapper();

                json = iiifMapper.writerWithDefaultPrettyPrinter().writeValueAsString(page);
            }
            catch (JsonProcessingException e)
            {
                logger.error("Could not convert Page to Json", e);
            }
        }
        else if ((mc == null) || !mc.isShared())
        {
            // if not shared, communicate that to the invoker
            response.setStatus(HttpServletResponse.SC_GONE);
        }

        mv.addObject("object", json);

        return mv;
    }

    public InsightFacade getInsight()
    {
        return insight;
    }

    /**
     * Must be called before the first request, because handlers use the facade without checking
     * for null.
     */
    public void setInsight(InsightFacade insight)
    {
        this.insight = insight;
    }

    /**
     * Zero or a negative value makes the activity handlers fall back to
     * DEFAULT_ACTIVITY_PAGE_SIZE.
     */
    public void setActivityPageSize(int activityPageSize)
    {
        this.activityPageSize = activityPageSize;
    }

    private ImageApiProfile getImageProfile()
    {
        // Built on first use and then reused by every request. This object is both advertised in
        // info.json and used to resolve size requests in getMediaImage.
        if (supportedImageProfile == null)
        {
            supportedImageProfile = new ImageApiProfile();

            // The four qualities listed here are the ones getMediaImage handles: default and color
            // are passed through, while gray and bitonal are converted locally.
            supportedImageProfile.addQuality(ImageApiProfile.Quality.DEFAULT);
            supportedImageProfile.addQuality(ImageApiProfile.Quality.COLOR);
            supportedImageProfile.addQuality(ImageApiProfile.Quality.BITONAL);
            supportedImageProfile.addQuality(ImageApiProfile.Quality.GRAY);

            // Only JPG and PNG are advertised, which matches the response path that writes every
            // other format as jpg.
            supportedImageProfile.addFormat(ImageApiProfile.Format.JPG, ImageApiProfile.Format.PNG);

            // Confined, distorted and percentage sizes, together with pixel and percentage
            // regions, are declared so that the library resolves those requests instead of
            // rejecting them.
            supportedImageProfile.addFeature(ImageApiProfile.Feature.REGION_BY_PX, ImageApiProfile.Feature.SIZE_BY_W, ImageApiProfile.Feature.SIZE_BY_H, ImageApiProfile.Feature.SIZE_BY_WH,
                    ImageApiProfile.Feature.ROTATION_BY_90S, ImageApiProfile.Feature.SIZE_BY_CONFINED_WH, ImageApiProfile.Feature.SIZE_BY_DISTORTED_WH, ImageApiProfile.Feature.SIZE_BY_PCT,
                    ImageApiProfile.Feature.REGION_BY_PX, ImageApiProfile.Feature.REGION_BY_PCT);
        }

        return supportedImageProfile;
    }

    /**
     * Edge of the bounding box used for full, max and percentage size requests, which are served
     * as "!max,max" before being fitted to the image.
     */
    public void setIiifFullMaxPixels(int iiifFullMaxPixels)
    {
        this.iiifFullMaxPixels = iiifFullMaxPixels;
    }

    public void setIiifService(IiifService iiifService)
    {
        this.iiifService = iiifService;
    }

    /**
     * Turns on local download and rescaling of prebuilt tiers with index 4 or less when their size
     * does not match the request.
     */
    public void setScaleJpgLocally(boolean scaleJpgLocally)
    {
        this.scaleJpgLocally = scaleJpgLocally;
    }

    /**
     * Changes the square tile edge advertised in info.json; existing clients keep any tile size
     * they have cached.
     */
    public void setTileSize(int tileSize)
    {
        this.tileSize = tileSize;
    }

    /**
     * Sets both the page length and the paging threshold for annotation lists, and it is also
     * passed to getAnnotationPageJson.
     */
    public void setAnnotationPageSize(int annotationPageSize)
    {
        this.annotationPageSize = annotationPageSize;
    }

    /**
     * Purpose passed to the web-annotation mapper for annotation pages, v2 search results and
     * update responses.
     */
    public void setBodyPurpose(String bodyPurpose)
    {
        this.bodyPurpose = bodyPurpose;
    }

}
