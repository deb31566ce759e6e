/*
 * Serves IIIF requests: it builds presentation manifests, v3 annotation pages and annotation-list
 * JSON, and relays image bytes to the servlet response. Most public methods read request-derived
 * values (web app domain, servlet context, logo URL, default title, user) and hand them to
 * cacheableIiifService, which looks up the data and builds the JSON. The exceptions are
 * constructManifest, which loads media through the insight facade, and getAnnotationPageJson,
 * which also counts annotations and lists users through it. Both collaborators are injected
 * through setters and must be set before any request arrives. On bad input the request attribute
 * "IIIFError" is set before an IIIFException is thrown, so the error view can read the message.
 */
package com.selmevia.insight.web.iiif;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.selmevia.insight.core.MessageManager;
import com.selmevia.insight.core.dao.exceptions.IIIFException;
import com.selmevia.insight.core.domain.Annotation;
import com.selmevia.insight.core.domain.Authenticable;
import com.selmevia.insight.core.domain.Credentials;
import com.selmevia.insight.core.domain.ExternalMedia;
import com.selmevia.insight.core.domain.LunaMedia;
import com.selmevia.insight.core.domain.Media;
import com.selmevia.insight.core.domain.User;
import com.selmevia.insight.core.domain.iiif.Anno;
import com.selmevia.insight.core.domain.logic.InsightFacade;
import com.selmevia.insight.core.utils.InsightCoreUtils;
import com.selmevia.insight.web.ParameterManager;
import com.selmevia.insight.web.SessionManager;
import com.selmevia.insight.web.WebMessageManager;
import com.selmevia.insight.web.iiif.cache.CacheableIiifServiceInterface;
import com.selmevia.insight.web.validator.IIIFImageApiValidator;

import de.digitalcollections.iiif.model.jackson.IiifObjectMapper;
import de.digitalcollections.iiif.model.sharedcanvas.Manifest;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.swing.ImageIcon;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.client.ClientHttpRequest;
import org.springframework.web.client.RestTemplate;

public class IiifService {

    protected static final Log logger = LogFactory.getLog(IiifService.class);
    /**
     * Default edge length, in pixels, below which images count as small when only small images are
     * cached.
     */
    private static final int DEFAULT_SMALL_IMAGE_LENGTH = 200;

    /**
     * Receives nearly every lookup and JSON build; evictions also go through it, in purgeCaches.
     */
    private CacheableIiifServiceInterface cacheableIiifService;
    /**
     * Stays null until setBookTempFolder is called or constructManifest first reads it from the
     * message resources; after that the same value is reused for all requests.
     */
    private String bookTempFolder = null;
    private InsightFacade insight;

    /**
     * With cacheAllImages, these flags decide in relayImage whether an image is decoded from the
     * cache layer or streamed straight from its URL.
     */
    private boolean cacheSmallImages = false;
    private boolean cacheAllImages = false;
    private int smallImageLength = DEFAULT_SMALL_IMAGE_LENGTH;

    /**
     * Compared against a lowercased URL, so a marker containing upper-case letters never matches.
     */
    private String sidUrlMarker;

    /**
     * Gets a media object.
     *
     * @param cred
     * @param mediaId
     * @param includeMediaFieldValues
     * @return the media
     */
    public LunaMedia getMedia(Credentials cred, String mediaId, boolean includeMediaFieldValues) {
        // Delegates unchanged; whether the result comes from a cache depends on the injected
        // implementation.
        return cacheableIiifService.getMedia(cred, mediaId, includeMediaFieldValues);
    }


    /**
     * This method returns IIIF manifest by constructing it through media, its
     * attributes, collection attributes, related request, configuration
     * attributes.
     *
     * @param request
     * @param mediaId
     * @return the manifest
     * @throws Exception
     */
    public Manifest constructManifest(HttpServletRequest request, String mediaId) throws Exception {

        Media media = null;

        // Ids whose collection part is "DEFAULT~0~0" are never looked up, so media stays null and
        // they fall into the "Invalid Identifier" branch below.
        if (!"DEFAULT~0~0".equals(InsightCoreUtils.getCollectionIdFromLunaMediaId(mediaId))) {
            media = insight.getMedia(SessionManager.getAuthenticatedEntity(request).getCredentials(), mediaId, true);
        }
        // Covers both an id skipped above and a lookup that found nothing.
        if (media == null) {
            request.setAttribute("IIIFError", "Invalid Identifier");
            throw new IIIFException("Invalid Identifier");
        }
        // External media are rejected even though they were found.
        if (media instanceof ExternalMedia) {
            request.setAttribute("IIIFError", "Invalid Media");
            throw new IIIFException("Invalid Media");
        }

        String domain = ParameterManager.getWebAppDomain(request);
        String logoUrl = domain + WebMessageManager.getMessage(MessageManager.MessageKeys.IIIF_LOGO_URL, request);
        String context = ParameterManager.getWebAppServletContext(request);
        String iiifBaseUrl = context + "/iiif/";
        String mappedUrl = ParameterManager.getMappedUrl(request);
        Authenticable authenticable = SessionManager.getAuthenticatedEntity(request);
        String mediaDefaultTitle = WebMessageManager.getMessage(MessageManager.MessageKeys.IIIF_MEDIA_DEFAULT_TITLE,
                request);

        // A value injected through setBookTempFolder takes precedence; otherwise the first call
        // fills the field from the message resources.
        if (bookTempFolder == null) {
            bookTempFolder = WebMessageManager.getMessage(MessageManager.MessageKeys.BOOK_ARCHIVE_PROCESSING_FOLDER,
                    request);
        }

        // The delegate returns the manifest as a JSON string; it is parsed back here so callers
        // get the typed Manifest model.
        String manifestJson = cacheableIiifService.constructManifestJson(media, mediaId, domain, logoUrl, context,
                iiifBaseUrl, mediaDefaultTitle, mappedUrl, authenticable, bookTempFolder);

        // IiifObjectMapper is a Jackson mapper configured for the IIIF model classes; a new one is
        // created on each call.
        ObjectMapper iiifMapper = new IiifObjectMapper();
        Manifest mediaManifest = iiifMapper.readValue(manifestJson, Manifest.class);

        return mediaManifest;
    }

    /**
     * getAnnotationList<br/>
     * 
     * @param request, identity(mediaId), mgid
     * @return -json string returns iiif annotation list
     */
    public String getAnnotationListJson(HttpServletRequest request, String identity, int mgid,
            List<Integer> filterByIds) {
        long startTime = System.currentTimeMillis();
        // Stays "[]" whenever any step below throws, because the catch at the end only logs.
        String iiifAnnotList = "[]";
        Credentials cred = SessionManager.getAuthenticatedEntity(request)
                .getCredentials();

        String domain = ParameterManager.getWebAppDomain(request);
        String logoUrl = domain
                + WebMessageManager.getMessage(MessageManager.MessageKeys.IIIF_LOGO_URL,
                        request);
        String context = ParameterManager.getWebAppServletContext(request);
        String iiifBaseUrl = context + "/iiif/";

        String mappedUrl = ParameterManager.getMappedUrl(request);
        User user = SessionManager.getUser(request);

        String mediaDefaultTitle = WebMessageManager
                .getMessage(MessageManager.MessageKeys.IIIF_MEDIA_DEFAULT_TITLE, request);

        try {

            long startTime2 = System.currentTimeMillis();
            // Null offset and limit are passed here, while getAnnotationPageJson passes a page
            // window.
            List<Annotation> annotations = cacheableIiifService.getAnnotations(identity, mgid, user, null,
                    null);
            System.out.println("cacheableIiifService.getAnnotations(): "
                    + (System.currentTimeMillis() - startTime2) + "ms");


            long startTime3 = System.currentTimeMillis();
            Media media = cacheableIiifService.getMedia(cred, identity, true);
            System.out.println("cacheableIiifService.getMedia(): "
                    + (System.currentTimeMillis() - startTime3) + "ms");


            Map<String, Manifest> mediaIdManifestMap = new HashMap<String, Manifest>();
            Manifest manifest = null;
            // The map gets one entry per distinct annotation media id, but each manifest is built
            // from identity. Example: annotations on media A, A, B cause two constructManifest
            // calls, both for identity, stored under keys A and B.
            if (annotations != null && media != null) {
                long startTime1 = System.currentTimeMillis();
                for (Annotation annot : annotations) {
                    if (!mediaIdManifestMap.containsKey(annot.getMediaId())) {
                        System.out.println("[mrm] cache missed! " + annot.getMediaId());
                        manifest = constructManifest(request, identity);
                        mediaIdManifestMap.put(annot.getMediaId(), manifest);
                    } else {
                        manifest = mediaIdManifestMap.get(annot.getMediaId());
                    }
                }
                System.out.println(
                        "[mrm] Construct Manifests loop: " + (System.currentTimeMillis() - startTime1) + "ms count: " + annotations.size());
            }

            long startTime4 = System.currentTimeMillis();
            // Combines the annotations, media and per-media manifests into the list JSON, using
            // the same request-derived values as constructManifest.
            iiifAnnotList = cacheableIiifService.getAnnotationListJson(annotations, media, mediaIdManifestMap,
                    filterByIds, iiifBaseUrl,
                    domain, logoUrl, context, mappedUrl, mediaDefaultTitle, bookTempFolder, user);
            System.out.println("cacheableIiifService.getAnnotationListJson(): "
                    + (System.currentTimeMillis() - startTime4) + "ms");

        } catch (Exception e) {
            logger.error("Error in getting annotations", e);
        }
        logger.trace("getAnnotationList(): " + (System.currentTimeMillis() - startTime) + "ms");
        return iiifAnnotList;
    }

    /**
     *  getAnnotationPage<br/>
     * 
     * @param request
     * @param annotationPageSize
     * @param bodyPurpose
     * @return -json string of annotation page for iiif v3
     */
    public String getAnnotationPageJson(HttpServletRequest request, int annotationPageSize, String bodyPurpose) {
        long startTime = System.currentTimeMillis();
        String iiifAnnotList = "[]";
        String url = "";
        try {
            // The decoded path is parsed by hand below; if decoding fails, url stays empty.
            url = URLDecoder.decode(request.getRequestURI(), "UTF-8");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        // media id and page number are taken from the request path
        int indexOfMediaId = url.indexOf("iiif/3/") + 7;
        String mediaId = url.substring(indexOfMediaId, url.indexOf("/", indexOfMediaId));
        String pageNumStr = url.indexOf("annopage/p") > 0
                ? url.substring(url.indexOf("annopage/p") + "annopage/p".length())
                : null;
        // With no "annopage/p" segment the page is 1; NumberUtils.toInt yields 0 for non-numeric
        // text.
        int pageNum = pageNumStr == null ? 1 : NumberUtils.toInt(pageNumStr);
        Media media = null;
        try {
            long startTime3 = System.currentTimeMillis();
            media = cacheableIiifService.getMedia(
                    SessionManager.getAuthenticatedEntity(request)
                            .getCredentials(),
                    mediaId, true);
            System.out.println("cacheableIiifService.getMedia(): "
                    + (System.currentTimeMillis() - startTime3) + "ms");

            // Thrown inside the try, so this ends in the catch below and the method returns "[]"
            // after setting the error attribute.
            if (media == null) {
                request.setAttribute("IIIFError", "Invalid Identifier");
                throw new IIIFException("Invalid Identifier");
            }

            String iiifBaseUrl = ParameterManager.getWebAppServletContext(request) + "/iiif/";

            User user = SessionManager.getUser(request);

            // Counts across all groups (mgid -1), matching the query below.
            int total = insight.getAnnotationCount(mediaId, -1, user);
            int startIndex = 0;
            String nextUrl = null;
            // Example with page size 10 and total 25: page 2 gives startIndex 10, and 20 < 25 adds
            // a link to p3; page 3 gives 30, which is not below 25, so there is no next link. When
            // total fits on one page, startIndex stays 0 and nextUrl stays null.
            if (total > annotationPageSize) {
                startIndex = (pageNum - 1) * annotationPageSize;
                if (pageNum * annotationPageSize < total) {
                    nextUrl = iiifBaseUrl + "3/" + mediaId + "/annopage/p" + (pageNum + 1);
                }
            }

            // Computed regardless of total, so page 1 always starts at offset 0.
            int offset = (pageNum - 1) * annotationPageSize;

            long startTime2 = System.currentTimeMillis();
            List<Annotation> annotations = cacheableIiifService.getAnnotations(mediaId, -1, user, offset,
                    annotationPageSize);
            System.out.println("cacheableIiifService.getAnnotations(): "
                    + (System.currentTimeMillis() - startTime2) + "ms");

            List<Anno> annoList = new ArrayList<Anno>();
            if (annotations != null && media != null) {
                long startTime1 = System.currentTimeMillis();
                // Each annotation is converted on its own; a failing one is logged and left out
                // instead of dropping the whole page. insight.getAllUsers() is called once per
                // annotation.
                for (Annotation annot : annotations) {
                    try {
                        annoList.add(IiifMapper
                                .toIiif3(annot, iiifBaseUrl, "", media, insight.getAllUsers(), bodyPurpose));
                    } catch (Exception e) {
                        logger.error("Could not add annotation: " + annot.getId()
                                + " for media ID: " + media.getIdentity() + " to list", e);
                    }
                }
                System.out.println("[mrm] IiifMapper.toIiif3 " + (System.currentTimeMillis() - startTime1) + "ms");
            }

            long startTime4 = System.currentTimeMillis();
            // pageNumStr is passed as parsed and is null when the URL had no page segment.
            iiifAnnotList = cacheableIiifService.getAnnotationPageJson(annoList, media, iiifBaseUrl, pageNumStr,
                    startIndex,
                    nextUrl);
            System.out.println("cacheableIiifService.getAnnotationPageJson(): "
                    + (System.currentTimeMillis() - startTime4) + "ms");
        } catch (Exception e) {
            logger.error("Error in getting annotation page", e);

        }
        logger.trace("getAnnotationPage(): " + (System.currentTimeMillis() - startTime) + "ms");
        return iiifAnnotList;
    }

    /**
     * Thin pass-through to the cache layer; null offset and limit are forwarded as given.
     */
    public List<Annotation> getAnnotations(String mid, int mgid, User user, Integer offset, Integer limit) {
        return cacheableIiifService.getAnnotations(mid, mgid, user, offset, limit);

    }

    /**
     * Gets Buffered Image from a Uri
     *
     * @param uri
     * @return the image, or null if it could not be loaded
     */
    public BufferedImage getImageByUri(String uri) {
        // A null uri returns null without touching the cache layer.
        if (uri != null) {
            ImageIcon imgIcon;
            try {
                // The icon comes from the cache layer and is copied into a new RGB BufferedImage
                // on each call.
                imgIcon = cacheableIiifService.getImageIconByUri(uri);
                long startTime = System.currentTimeMillis();
                BufferedImage bf = imageToBufferedImage(imgIcon.getImage());
                logger.trace(
                        "Imagecon to bf: " + (System.currentTimeMillis() - startTime) + "ms");
                return bf;
            } catch (MalformedURLException e) {
                logger.error("Could not download uri " + uri, e);
            } catch (IOException e) {
                logger.error("Could not download uri " + uri, e);
            }
        }
        return null;
    }

    public void relayImage(String finalMediaUrl, int width, int height, String format, HttpServletResponse response)
            throws IOException, URISyntaxException {
        // cacheAllImages wins; otherwise both dimensions must be strictly below smallImageLength.
        // With the default 200, a 199x150 request is cached and a 200x150 request is not.
        boolean isCached = false;
        if (isCacheAllImages()) {
            isCached = true;
        } else if (isCacheSmallImages()) {
            isCached = (width < smallImageLength && height < smallImageLength);
        }

        long startTime3 = System.currentTimeMillis();
        // The cached path decodes and re-encodes the image in the requested format. ImageIO.write
        // returns false and writes nothing when it has no writer for that format.
        if (isCached) {
            if (!StringUtils.isBlank(finalMediaUrl)) {
                BufferedImage resultImg = getImageByUri(finalMediaUrl);
                if (resultImg == null) {
                    logger.error("Could not load image. Uri: " + finalMediaUrl);
                    // Returns with nothing written to the response body.
                    return;
                }
                ImageIO.write(resultImg, format, response.getOutputStream());
                logger.trace(" relayImage( cached ): " + (System.currentTimeMillis() - startTime3) + "ms");
            } else {
                logger.error("finalMediaUrl is blank. Uri: " + finalMediaUrl);
            }
        } else {
            // The uncached path streams the upstream bytes unchanged, so the requested format is
            // not applied.
            startTime3 = System.currentTimeMillis();
            processRequest(new URI(finalMediaUrl), response);
            logger.trace(" relayImage( not cached ): " + (System.currentTimeMillis() - startTime3) + "ms");
        }
    }

    /**
     * Converts a given Image to BufferedImage
     *
     * @param im The Image to be converted
     * @return The converted BufferedImage
     */
    public static BufferedImage imageToBufferedImage(Image im) {
        // TYPE_INT_RGB has no alpha channel, so transparent pixels are drawn over the image's
        // initial black.
        BufferedImage bi = new BufferedImage(im.getWidth(null),
                im.getHeight(null), BufferedImage.TYPE_INT_RGB);
        Graphics bg = bi.getGraphics();
        bg.drawImage(im, 0, 0, null);
        bg.dispose();
        return bi;
    }

    /**
     * The status is set to 200 before the upstream call. RestTemplate's default error handler
     * throws on an upstream 4xx or 5xx.
     */
    public static void processRequest(URI uri, HttpServletResponse response) {
        RestTemplate restTemplate = new RestTemplate();

        response.setStatus(HttpStatus.OK.value());

        // The request callback adds nothing. The response callback copies the upstream body
        // directly into the servlet output stream and returns no value.
        restTemplate.execute(uri, HttpMethod.GET, (ClientHttpRequest clientRequest) -> {
            // add request headers if any
                }, clientResponse -> {
                    IOUtils.copy(clientResponse.getBody(), response.getOutputStream());
                    return null;
                });
    }

    /**
     * Validate given parts of an IIIF request, which also includes identifier,
     * given to validator as restResourceId. If any of the parameters are not
     * valid then response status is set to 400 - BAD REQUEST.
     *
     * @param request
     * @param response
     * @param identifier
     * @param region
     * @param size
     * @param rotation
     * @param quality
     * @param format
     */
    public static void imageApiValidate(HttpServletRequest request,
            HttpServletResponse response, String identifier, String region,
            String size, String rotation, String quality, String format) {
        // Both failure paths set the 400 status and the error attribute before throwing, so the
        // caller's error handling sees a consistent state. Because IIIFException is rethrown
        // without a throws clause, it must be unchecked.
        try {
            IIIFImageApiValidator.validate(identifier, region, size, rotation,
                    quality, format);
        } catch (IIIFException e1) {
            request.setAttribute("IIIFError", e1.getMessage());
            // In case of any error, send HTTP response 400 -
            // BAD_REQUEST.
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            throw e1;
        } catch (Exception e2) {
            // Any other exception is wrapped as "Unknown Error" and keeps the original as its
            // cause.
            request.setAttribute("IIIFError", "Unknown Error");
            // In case of any error, send HTTP response 400 -
            // BAD_REQUEST.
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            throw new IIIFException("Unknown Error", e2);
        }
    }

    public boolean isSidFile(String url) {
        // Returns false when either the URL or the configured marker is null or empty.
        if (StringUtils.isNotEmpty(url) && StringUtils.isNotEmpty(sidUrlMarker)) {
            return url.toLowerCase().indexOf(sidUrlMarker) > -1;
        }

        return false;
    }

    /**
     * Clears all six caches held by the delegate: annotations, annotation lists, images,
     * manifests, media and annotation pages.
     */
    public void purgeCaches() {

        cacheableIiifService.evictAllAnnotationCacheValues();
        cacheableIiifService.evictAllAnnotationListCacheValues();
        cacheableIiifService.evictAllImageCacheValues();
        cacheableIiifService.evictAllManifestCacheValues();
        cacheableIiifService.evictAllMediaCacheValues();
        cacheableIiifService.evictAllAnnotationPageCacheValues();
    }

    /**
     * Case-insensitive match anywhere in the string, so "x.JP2/full" is true and a null url is
     * false.
     */
    public static boolean isJp2(String url) {
        return StringUtils.containsIgnoreCase(url, ".jp2");
    }

    /**
     * Permission is denied only when a permitted-user list exists and does not contain the
     * credential id as a string. For example, id 42 is checked as "42", and an empty list denies
     * everyone.
     */
    protected boolean isImagePermitted(LunaMedia media, Credentials cred) {
        // in case of null media object return true
        // as no way to decide if it is permitted.
        // return true.
        if ((media == null) || (cred == null)) {
            return true;
        }
        List<String> permittedUsers = media.getPermittedUsers();
        if (permittedUsers != null) {
            return ArrayUtils.contains(permittedUsers.toArray(),
                    String.valueOf(cred.getId()));
        }
        return true;
    }

    public void setCacheableIiifService(
            CacheableIiifServiceInterface cacheableIiifService) {
        this.cacheableIiifService = cacheableIiifService;
    }

    /**
     * Setting this skips the lazy lookup in constructManifest.
     */
    public void setBookTempFolder(String bookTempFolder) {
        this.bookTempFolder = bookTempFolder;
    }

    public void setInsight(InsightFacade insight) {
        this.insight = insight;
    }

    /**
     * @return the cacheSmallImages
     */
    public boolean isCacheSmallImages() {
        return cacheSmallImages;
    }

    /**
     * @param cacheSmallImages the cacheSmallImages to set
     */
    public void setCacheSmallImages(boolean cacheSmallImages) {
        this.cacheSmallImages = cacheSmallImages;
    }

    public boolean isCacheAllImages() {
        return cacheAllImages;
    }

    public void setCacheAllImages(boolean cacheAllImages) {
        this.cacheAllImages = cacheAllImages;
    }

    /**
     * Compared with a strict less-than against both width and height in relayImage.
     */
    public void setSmallImageLength(int smallImageLength) {
        this.smallImageLength = smallImageLength;
    }

    /**
     * @param sidUrlMarker the sidUrlMarker to set
     */
    public void setSidUrlMarker(String sidUrlMarker) {
        this.sidUrlMarker = sidUrlMarker;
    }

}
