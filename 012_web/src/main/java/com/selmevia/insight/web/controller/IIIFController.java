/*
 * Serves IIIF Image and Presentation API requests for media held behind the InsightFacade. It cuts
 * identifiers and image parameters out of the raw request URI by hand, loads the media with the
 * session's credentials, and then either streams image bytes from a backend URL or builds IIIF
 * objects. Image requests become a backend URL carrying level, x, y, width, height, finalW, finalH
 * and rotation query parameters, and processRequest copies the backend response straight into the
 * servlet output. Info documents, manifests, canvases, collections and annotation lists are
 * serialized by IiifObjectMapper into a JSON string stored under the model key "object". Books are
 * served page by page from the BookInfoManager details map, addressed by a "page" plus number
 * suffix on the media id, and failures put a message in the "IIIFError" request attribute before
 * throwing IIIFException.
 */
package com.selmevia.insight.web.controller;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.talrabex.insight.server.mediacreation.IMediaBatchProfileResolution;
import com.talrabex.insight.server.util.ArchiveBookManager;
import com.selmevia.insight.core.MessageManager;
import com.selmevia.insight.core.dao.exceptions.AuthenticationFailureException;
import com.selmevia.insight.core.dao.exceptions.IIIFException;
import com.selmevia.insight.core.dao.exceptions.InvalidSearchQuery;
import com.selmevia.insight.core.domain.ActionResponse;
import com.selmevia.insight.core.domain.Annotation;
import com.selmevia.insight.core.domain.Authenticable;
import com.selmevia.insight.core.domain.LunaMedia;
import com.selmevia.insight.core.domain.Media;
import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.insight.core.domain.MediaField;
import com.selmevia.insight.core.domain.MediaFieldValue;
import com.selmevia.insight.core.domain.MediaGroup;
import com.selmevia.insight.core.domain.MediaManifest;
import com.selmevia.insight.core.domain.SimpleActionResponse;
import com.selmevia.insight.core.domain.User;
import com.selmevia.insight.core.domain.logic.InsightFacade;
import com.selmevia.insight.core.domain.search.MediaSearchCriteria;
import com.selmevia.insight.core.domain.search.MediaSearchResult;
import com.selmevia.insight.core.utils.InsightCoreUtils;
import com.selmevia.insight.core.utils.UrlUtils;
import com.selmevia.insight.web.BookInfoManager;
import com.selmevia.insight.web.PagedResults;
import com.selmevia.insight.web.ParameterManager;
import com.selmevia.insight.web.SessionManager;
import com.selmevia.insight.web.WebMessageManager;
import com.selmevia.insight.web.iiif.IiifMapper;
import com.selmevia.insight.web.servlet.view.IIIFErrorView;
import com.selmevia.insight.web.servlet.view.JsonView;
import com.selmevia.insight.web.servlet.view.SimpleJsonView;
import com.selmevia.insight.web.validator.IIIFImageApiValidator;

import de.digitalcollections.core.model.api.MimeType;
import de.digitalcollections.iiif.model.ImageContent;
import de.digitalcollections.iiif.model.MetadataEntry;
import de.digitalcollections.iiif.model.OtherContent;
import de.digitalcollections.iiif.model.PropertyValue;
import de.digitalcollections.iiif.model.enums.ViewingHint;
import de.digitalcollections.iiif.model.image.ImageApiProfile;
import de.digitalcollections.iiif.model.image.ImageService;
import de.digitalcollections.iiif.model.image.TileInfo;
import de.digitalcollections.iiif.model.jackson.IiifObjectMapper;
import de.digitalcollections.iiif.model.sharedcanvas.AnnotationList;
import de.digitalcollections.iiif.model.sharedcanvas.Canvas;
import de.digitalcollections.iiif.model.sharedcanvas.Collection;
import de.digitalcollections.iiif.model.sharedcanvas.Manifest;
import de.digitalcollections.iiif.model.sharedcanvas.Resource;
import de.digitalcollections.iiif.model.sharedcanvas.Sequence;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.springframework.dao.DataAccessException;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.client.ClientHttpRequest;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.web.client.RequestCallback;
import org.springframework.web.client.ResponseExtractor;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.multiaction.MultiActionController;
import org.springframework.web.servlet.mvc.multiaction.NoSuchRequestHandlingMethodException;

/**
 * Provides methods for servicing HTTP request for iiif content.
 */
public class IIIFController extends MultiActionController {

    /**
     * Facade used for media, group, manifest, search and annotation lookups and saves. It is
     * injected through setInsight and must be set before requests arrive, because nearly every
     * handler dereferences it without a null check.
     */
    private InsightFacade insight;
    /**
     * The identifier and image parameters are taken from the text after this marker. The start
     * index is indexOf plus the marker's length of 18, so the marker has to appear in the request
     * URI for the slicing to land on the identifier.
     */
    private static final String IIIF_URL_PREFIX = "luna/servlet/iiif/";
    /**
     * Substring that marks a backend URL as a sid source, checked by isSidFile. The URL is
     * lower-cased before the check but the marker is not, so a marker with upper-case letters can
     * never match.
     */
    private String sidUrlMarker;
    /**
     * Static, so shared by every instance of the controller. It is passed to each
     * BookInfoManager.getBookDetails call, and no code in this class assigns it, so those calls
     * all receive null.
     */
    private static String bookTempFolder = null;

    /**
     * Handles an IIIF Image API request of the form
     * identifier/region/size/rotation/quality.format. It works in two phases: the first parses,
     * validates and loads the media, turning any failure into a 400 with an "IIIFError" message.
     * The second maps the IIIF parameters onto the backend's own query parameters and streams the
     * result. Exceptions raised in the second phase propagate, except I/O and malformed URL
     * errors, which are logged with a 400 status.
     */
    public void getMediaImage(HttpServletRequest request, HttpServletResponse response)
            throws Exception {


        String uri = request.getRequestURI();

        // Keeps only the part after the prefix. For example
        // ".../luna/servlet/iiif/ABC/full/512,/0/default.jpg" becomes
        // "ABC/full/512,/0/default.jpg".
        uri = uri.substring(uri.indexOf(IIIF_URL_PREFIX) + IIIF_URL_PREFIX.length());

        logger.debug("uri =   " + uri);
        // Split of the full, unstripped URI, used only when the identifier has no page suffix. For
        // "/luna/servlet/iiif/ABC/..." the parts are "", "luna", "servlet", "iiif", "ABC", so
        // index 4 is the media id only when the prefix sits at exactly that depth.
        String[] uriParts = request.getRequestURI().split("/");
        Media media = null;

        String[] qualityFormat = null;
        String identifier = null;
        String rotation = null;
        String size = null;
        String region = null;
        String quality = null;
        String format = null;
        int indexOfLastSlash;
        String pageId = null;

        try {
            indexOfLastSlash = uri.lastIndexOf("/");
            // The last segment must split on dots into exactly two parts. "default.jpg" gives
            // quality "default" and format "jpg", while "default" or "a.b.jpg" is rejected as an
            // invalid quality.
            qualityFormat = uri.substring(indexOfLastSlash + 1).split("\\.");

            if ((qualityFormat == null) || (qualityFormat.length != 2)) {
                throw new IIIFException("Invalid Quality");
            } else {
                quality = qualityFormat[0];
                format = qualityFormat[1];
            }

            // Segments are peeled off from the right, each time cutting at the last slash.
            // "ABC/full/512,/0" yields rotation "0", size "512,", region "full", and whatever
            // remains, slashes included, becomes the identifier.
            uri = uri.substring(0, indexOfLastSlash);
            indexOfLastSlash = uri.lastIndexOf("/");
            rotation = uri.substring(indexOfLastSlash + 1);
            uri = uri.substring(0, indexOfLastSlash);
            indexOfLastSlash = uri.lastIndexOf("/");
            size = uri.substring(indexOfLastSlash + 1);
            uri = uri.substring(0, indexOfLastSlash);
            indexOfLastSlash = uri.lastIndexOf("/");
            region = uri.substring(indexOfLastSlash + 1);
            uri =  uri.substring(0, indexOfLastSlash);
            identifier = uri;

            String mediaId = null;

            // Book pages are addressed as media id plus "page" plus a page index. "ABCpage3" gives
            // mediaId "ABC" and pageId "3", and the split uses the first occurrence of "page" in
            // the identifier.
            if (identifier.contains("page")) {
                pageId = identifier.substring((identifier.indexOf("page") + 4));
                mediaId = identifier.substring(0, identifier.indexOf("page"));
            } else {
                mediaId = uriParts[4];
            }

            // Checks all six parts together; an IIIFException thrown here is caught below and its
            // own message becomes the 400 error text.
            IIIFImageApiValidator.validate(identifier, region, size, rotation, quality, format);

            // Media whose collection id equals this constant is not looked up at all. media stays
            // null and is rejected below as an invalid identifier.
            if (!"DEFAULT~0~0".equals(InsightCoreUtils.getCollectionIdFromLunaMediaId(mediaId))) {
                media =  insight.getMedia(SessionManager.getAuthenticatedEntity(request).getCredentials(), mediaId, false);
            }

        } catch (IIIFException e) {
            request.setAttribute("IIIFError", e.getMessage());
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            throw e;
        } catch (Exception e) {
            request.setAttribute("IIIFError", "Unknown Error");
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            throw new IIIFException("Unknown Error", e);
        }

        String finalMediaUrl = null;
        try {

            // Only images and books can be served as pixels. Every cast to LunaMedia below relies
            // on the media having passed this check.
            if ((media == null) || (!media.isImage() && !media.isBook())) {
                request.setAttribute("IIIFError", "Invalid Identifier");
                response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                throw new IIIFException("Invalid Identifier");
            }

            logger.debug("largest url " + ((LunaMedia) media).getLargestUrlAvailable());
            logger.debug("max Height  " + ((LunaMedia) media).getMaxHeight());
            logger.debug("max Width   " + ((LunaMedia) media).getMaxWidth());
            logger.debug("largest res " + ((LunaMedia) media).getMaxLevel());

            String largestUrl = null;
            int width = 0;
            int height = 0;
            // Full-resolution size kept apart from width and height, which get overwritten by
            // region or size values. It is the fallback for the aspect-ratio calculation when
            // finalW or finalH is missing.
            int originalWidth = ((LunaMedia) media).getMaxWidth(); //for calculating width and height based on aspect ratio
            int originalHeight = ((LunaMedia) media).getMaxHeight(); //for calculating width and height based on aspect ratio

            // A book page has its own URL and size taken from the book details lists, all indexed
            // by the integer page id. The leaf number is left-padded to four digits: "7" becomes
            // "0007" and "123" becomes "0123", while a longer leaf number keeps only its last four
            // digits.
            if (media.getMediaType().equalsIgnoreCase("BOOK")) {
                Map<String, Object> bookDetails = null;
                try {
                    bookDetails = BookInfoManager.getBookDetails(((LunaMedia) media).getUrlSource(), bookTempFolder);
                } catch (Exception e) {
                    response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                    throw new IIIFException("Invalid BOOK", new Exception ("Failed to fetch book details"));
                }
                // With no details map, largestUrl stays null. That routes the request to the else
                // branch below, which then falls back to the media's largest available URL.
                if (bookDetails != null) {
                    List<String> pageWidths = (List<String>) bookDetails.get("pageWidths");
                    List<String> pageHeights = (List<String>) bookDetails.get("pageHeights");
                    List<String> leafNumbers = (List<String>) bookDetails.get("leafNumbers");
                    String pageUrlPrefix = (String) bookDetails.get("pageUrlPrefix");
                    String imageZipFile = (String) bookDetails.get("zip");
                    String imageFormat = (String) bookDetails.get("imageFormat");
                    int pageInt = Integer.parseInt(pageId);
                    //pad the leaf number with leading zeros to four digits
                    String leafNumberStr = "000" + leafNumbers.get(pageInt);

                    largestUrl = pageUrlPrefix + "&" + "zip" + "=" + imageZipFile + "&" + "page=" + leafNumberStr.substring(leafNumberStr.length() - 4) + "." + imageFormat;

                    width = Integer.parseInt(pageWidths.get(pageInt));
                    originalWidth = width;
                    height = Integer.parseInt(pageHeights.get(pageInt));
                    originalHeight = height;
                }
            } else {
                largestUrl = ((LunaMedia) media).getUrlSource();
            }


            // Backend zoom level, where each step halves both dimensions. It stays 0 whenever no
            // scaling is requested.
            int level = 0;

            // The scaled path is used when a region is cut out or the media is a book; otherwise a
            // pre-rendered size is chosen in the else branch. It also needs a backend URL, so a
            // book with no details never gets here.
            if ((largestUrl != null) && (!region.equals("full") || media.getMediaType().equalsIgnoreCase("BOOK"))) {

                if (!size.equals("full")) {
                    String[] regionParams = null;

                    // The region is "x,y,w,h" in full-resolution pixels. Its w and h replace the
                    // full size as the base for scaling, and a non-numeric value becomes 0.
                    if (!region.equals("full")) {
                        regionParams = region.split(",");
                        //got width and height for the region
                        width = NumberUtils.toInt(regionParams[2], 0);
                        height = NumberUtils.toInt(regionParams[3], 0);
                    }

                    //split size string = w,h and w can be empty
                    String[] sizeParams = size.split(",", 2);
                    int resultWidth = NumberUtils.toInt(sizeParams[0], 0);
                    int resultHeight =  NumberUtils.toInt(sizeParams[1], 0);

                    // Integer scale factor from base size to requested size, with width preferred
                    // when both are given. For a 4000-wide region and w=512, 4000/512 = 7.
                    if ((resultHeight > 0) || (resultWidth > 0)) {
                        int scale = 1;
                        if (resultWidth > 0) {
                            scale =  (width / resultWidth);
                        } else {
                            scale = height / resultHeight;
                        }

                        // Rounds the scale up to the next power of two and caps it at level 5. A
                        // scale of 7 is at most 8, so it gives level 3.
                        if (scale <= 1) {
                            level = 0;
                        } else if (scale <= 2) {
                            level = 1;
                        } else if (scale <= 4) {
                            level = 2;
                        } else if (scale <= 8) {
                            level = 3;
                        } else if (scale <= 16) {
                            level = 4;
                        } else {
                            level = 5;
                        }

                        // Converts the base size to pixels at the chosen level. At level 3,
                        // 4000x3000 becomes 500x375.
                        width = (int) (width / Math.pow(2, level));
                        height = (int) (height / Math.pow(2, level));

                        // A sid backend wants the centre of the region in full-resolution
                        // coordinates. The half width is at level scale, so it is multiplied back
                        // by 2^level: x=1000, level-3 width 500 gives 1000 + 250*8 = 3000, which
                        // is the centre of a 4000-wide region.
                        if (isSidFile(largestUrl) && !region.equals("full")) {  //sid requires center of region to be delivered in x and y
                            int x = Integer.parseInt(regionParams[0]) + ((width / 2) * (1 << level));
                            int y = Integer.parseInt(regionParams[1]) + ((height / 2) * (1 << level));

                            largestUrl = UrlUtils.appendParameter(largestUrl, "x", x);
                            largestUrl = UrlUtils.appendParameter(largestUrl, "y", y);
                        }

                        largestUrl = UrlUtils.appendParameter(largestUrl, "width", width);
                        largestUrl = UrlUtils.appendParameter(largestUrl, "height", height);
                    }
                }

                // The level parameter is added on every path through this branch, even when it is
                // 0 because the size is "full" or both size values are zero.
                finalMediaUrl = UrlUtils.appendParameter(largestUrl, "level", level);

            } else {
                // Without a region (and not a book), the media's fixed rendition sizes are used
                // instead of backend scaling. The loop stops at the first PIXEL_SIZES entry not
                // smaller than the requested dimension, giving an index from 0 to 5, and 5 is used
                // when every checked size is smaller.
                if (!size.equals("full")) {
                    String[] sizeParams = size.split(",", 2);
                    width = NumberUtils.toInt(sizeParams[0], 0);
                    height = NumberUtils.toInt(sizeParams[1], 0);

                    int dimension;

                    if (width > 0) {
                        dimension = width;
                    } else {
                        dimension = height;
                    }

                    // A book keeps its page URL from the details map, so no rendition index is
                    // chosen for it.
                    if (!media.getMediaType().equalsIgnoreCase("BOOK")) {
                        int res;
                        for (res = 0; (res < 5) && (IMediaBatchProfileResolution.PIXEL_SIZES[res] < dimension); res++) {
                        }

                        largestUrl = ((LunaMedia) media).getUrl(res);
                    }
                }

                // getUrl may have no rendition for the chosen index, and a book may have no page
                // URL. In both cases the largest available URL is used.
                if (largestUrl == null) {
                    largestUrl = ((LunaMedia) media).getLargestUrlAvailable();
                }

                finalMediaUrl = largestUrl;
            }

            // Region coordinates are added raw for non-sid backends, since sid URLs already
            // received the centre point above. Width and height of the region go on only at level
            // 0, because at other levels the scaled width and height were already appended.
            if (!region.equals("full")) {
                String[] regionParams = region.split(",");

                if (!isSidFile(largestUrl)) {
                    finalMediaUrl = UrlUtils.appendParameter(finalMediaUrl, "x", regionParams[0]);
                    finalMediaUrl = UrlUtils.appendParameter(finalMediaUrl, "y", regionParams[1]);

                    if (level == 0) {
                        finalMediaUrl = UrlUtils.appendParameter(finalMediaUrl, "width", regionParams[2]);
                        finalMediaUrl = UrlUtils.appendParameter(finalMediaUrl, "height", regionParams[3]);
                    }
                }
            } else {
                // With a full region, a non-book image is always served from its largest available
                // URL. That replaces any rendition chosen above, so only finalW and finalH, added
                // next, carry the requested size.
                if (!media.getMediaType().equalsIgnoreCase("BOOK")) {
                    finalMediaUrl = ((LunaMedia) media).getLargestUrlAvailable();
                }
            }

            // finalW and finalH tell the backend the output size. A missing one is derived from
            // the aspect ratio of the current width and height, or of the original size when
            // either is not positive. In the example above, size "512," with 500x375 gives finalH
            // = 0.75*512 = 384.
            if (!size.equals("full")) {
                String[] sizeParams = size.split(",", 2);
                int finalW = NumberUtils.toInt(sizeParams[0], 0);
                int finalH = NumberUtils.toInt(sizeParams[1], 0);
                if ((finalW > 0) || (finalH > 0)) {
                    if (finalH <= 0) {

                        float scale = 1;
                        if ((width > 0) && (height > 0)) {
                            scale = (float) height / (float) width;
                        } else {
                            scale = (float) originalHeight / (float) originalWidth;
                        }
                        finalH = (int) (scale * finalW);
                    }

                    if (finalW <= 0) {
                        float scale = 1;

                        if ((width > 0) && (height > 0)) {
                            scale = (float) width / (float) height;
                        } else {
                            scale = (float) originalWidth / (float) originalHeight;
                        }

                        finalW = (int) (scale * finalH);
                    }

                    finalMediaUrl = UrlUtils.appendParameter(finalMediaUrl, "finalW", finalW);
                    finalMediaUrl = UrlUtils.appendParameter(finalMediaUrl, "finalH", finalH);
                }
            }

            // Rotation is passed through as the raw text from the URI and is left out when it is
            // exactly "0".
            if (!rotation.equals("0")) {
            	finalMediaUrl = UrlUtils.appendParameter(finalMediaUrl, "rotation", rotation);
            }

            logger.debug("*******Media url = " + finalMediaUrl);
            // The content type is image/jpg whatever format was requested, and the file name is
            // rebuilt from the quality and format parts, for example "default.jpg".
            response.setContentType("image/jpg");
            response.setHeader("Content-disposition", "filename=" + qualityFormat[0] + "." + qualityFormat[1] + ";");
            // The backend bytes are streamed into the response, after which the stream is flushed
            // and closed so nothing else can be written.
            processRequest(new URI(finalMediaUrl), response);
            response.getOutputStream().flush();
            response.getOutputStream().close();

        } catch (MalformedURLException e) {
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            logger.error("Error while retreiving IIIF image request", e);
        } catch (IOException e) {
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            logger.error("Error while retreiving IIIF image request", e);
        }
    }

    /**
     * Fetches the backend URL with a fresh RestTemplate and copies its body unchanged into the
     * servlet output stream. The status is set to 200 before the request is sent, the request
     * callback adds no body or headers, and the extractor returns null because the copy is its
     * only effect.
     */
    private void processRequest(URI uri, HttpServletResponse response) {

        RestTemplate restTemplate = new RestTemplate();
        response.setStatus(HttpStatus.OK.value());

        restTemplate.execute(uri, HttpMethod.GET, new RequestCallback() {

            @Override
            public void doWithRequest(final ClientHttpRequest request) throws IOException {
            }
        }, new ResponseExtractor<String>() {
            @Override
            public String extractData(ClientHttpResponse res) throws IOException {
                IOUtils.copy(res.getBody(), response.getOutputStream());
                return null;
            }
        });
    }


    /**
     * Builds the IIIF info.json for a media or a single book page: its size, tile sizes with scale
     * factors, and the supported profile. Unlike getMediaImage, failures here throw IIIFException
     * with an "IIIFError" message but set no response status.
     */
    public ModelAndView getMediaInfoNew(HttpServletRequest request, HttpServletResponse response) throws IOException {
        ModelAndView mv = new ModelAndView(new SimpleJsonView());

        String uri = request.getRequestURI();

        uri = uri.substring(uri.indexOf(IIIF_URL_PREFIX) + IIIF_URL_PREFIX.length());

        logger.debug("uri =   " + uri);

        // Adding "/info.json" when it is missing lets the media id always be taken as everything
        // before the last slash. "ABCpage2" becomes "ABCpage2/info.json", giving mediaId
        // "ABCpage2" before the page split.
        if (!uri.endsWith("/info.json")) {
            uri += "/info.json";
        }
        String mediaId = uri.substring(0, uri.lastIndexOf("/"));

        int pageId = -1;

        // "ABCpage2" gives pageId 2 and mediaId "ABC". A non-numeric page suffix gives pageId 0,
        // and without a suffix pageId stays -1.
        if (mediaId.contains("page")) {
            pageId = NumberUtils.toInt(mediaId.substring((mediaId.indexOf("page") + 4)));
            mediaId =  mediaId.substring(0, mediaId.indexOf("page"));
        }

        // Validation runs on the id after any page suffix has been removed.
        if (!IIIFImageApiValidator.validateIdentifer(mediaId)) {
            request.setAttribute("IIIFError", "Invalid Identifier");
            throw new IIIFException("Invalid Identifier");
        }

        Media media = null;

        // Data access failures are reported as a permission issue, and any other lookup failure as
        // an invalid identifier. Media in the excluded collection is never fetched and is rejected
        // below.
        if (!"DEFAULT~0~0".equals(InsightCoreUtils.getCollectionIdFromLunaMediaId(mediaId))) {
            try {
                media =  insight.getMedia(SessionManager.getAuthenticatedEntity(request).getCredentials(), mediaId, true);
                logger.debug("largest url " + ((LunaMedia) media).getLargestUrlAvailable());
            } catch (DataAccessException dae) {
                request.setAttribute("IIIFError", "Permission Issue");
                throw new IIIFException("Permission Issue");
            } catch (Exception e) {
                request.setAttribute("IIIFError", "Invalid Identifier");
                throw new IIIFException("Invalid Identifier");
            }
        }

        if ((media == null) || (!media.isImage() && !media.isBook())) {
            request.setAttribute("IIIFError", "Invalid Identifier");
            throw new IIIFException("Invalid Identifier");
        }

        // The service id is where clients will send image requests. It keeps the "page" suffix for
        // books so that getMediaImage can split it off again.
        ImageService mediaInfo = new ImageService(ParameterManager.getWebAppServletContext(request) + "/iiif/" + mediaId  + (pageId > -1 ? "page" + pageId : ""));
        // Default square 750-pixel tile, used for books and for large images. Small images replace
        // it below.
        TileInfo tile = new TileInfo(750);
        tile.setHeight(750);

        // A book page takes its width and height from the details lists at the page index. It
        // always advertises width 1 with scale factors 2 through 32.
        if (media.getMediaType().equalsIgnoreCase("BOOK")) {

            Map<String, Object> bookDetails = null;
            try {
                bookDetails = BookInfoManager.getBookDetails(((LunaMedia) media).getUrlSource(), bookTempFolder);
            } catch (Exception e) {
                throw new IIIFException("Invalid BOOK", new Exception ("Failed to fetch book details"));
            }

            if (bookDetails != null) {
                List<String> pageWidths = (List<String>) bookDetails.get("pageWidths");
                List<String> pageHeights = (List<String>) bookDetails.get("pageHeights");

                mediaInfo.setWidth(Integer.parseInt(pageWidths.get(pageId)));
                mediaInfo.setHeight(Integer.parseInt(pageHeights.get(pageId)));
                tile.addScaleFactor(1, new Integer[] {2, 4, 8, 16, 32});
            }

         } else {
            mediaInfo.setHeight(((LunaMedia) media).getMaxHeight());
            mediaInfo.setWidth(((LunaMedia) media).getMaxWidth());

            // Media with fewer than five levels are described as one tile covering the whole
            // image, with no scale factors.
            if (((LunaMedia) media).getMaxLevel() < 5) {
                tile =  new TileInfo(((LunaMedia) media).getMaxWidth());
                tile.setHeight(((LunaMedia) media).getMaxHeight());
            } else {
                // Larger images get scale factors up to the power of two that brings the long side
                // within one 750-pixel tile. A 6000x4000 image has scale 8.0, so level 3 and
                // factors 1, 2, 4, 8; the level is capped at 7, which is factor 128.
                int longSide = Math.max(((LunaMedia) media).getMaxWidth(), ((LunaMedia) media).getMaxHeight());

                float scale = longSide / 750F;

                int level = 0;

                if (scale <= 1) {
                    level = 0;
                } else if (scale <= 2) {
                    level = 1;
                } else if (scale <= 4) {
                    level = 2;
                } else if (scale <= 8) {
                    level = 3;
                } else if (scale <= 16) {
                    level = 4;
                } else if (scale <= 32) {
                    level = 5;
                } else if (scale <= 64) {
                    level = 6;
                } else {
                    level = 7;
                }

                int[] scaleFactors = new int[level + 1];

                for (int i = 0; i <= level; i++) {
                    tile.addScaleFactor((int) Math.pow(2, i));
                }

            }
        }

        // One tile description is published for the whole image.
        List<TileInfo> tiles = new ArrayList<TileInfo>();
        tiles.add(tile);
        mediaInfo.setTiles(tiles);

        // Advertises JPEG output, default quality, pixel regions, sizing by width, height or both,
        // and rotation in steps of 90 degrees, alongside the level one compliance identifier.
        ImageApiProfile imgProfile = new ImageApiProfile();
        imgProfile.addFormat(ImageApiProfile.Format.JPG);
        imgProfile.addQuality(ImageApiProfile.Quality.DEFAULT);
        imgProfile.addFeature(ImageApiProfile.Feature.REGION_BY_PX, new ImageApiProfile.Feature[] {
                ImageApiProfile.Feature.SIZE_BY_W, ImageApiProfile.Feature.SIZE_BY_H,
                ImageApiProfile.Feature.SIZE_BY_WH, ImageApiProfile.Feature.ROTATION_BY_90S
        });

        mediaInfo.addProfile(ImageApiProfile.LEVEL_ONE.getIdentifier().toString());
        mediaInfo.addProfile(imgProfile);

        // NON_NULL inclusion leaves unset IIIF properties out of the JSON. The pretty-printed text
        // is what the JSON view writes.
        ObjectMapper iiifMapper = new IiifObjectMapper();
        iiifMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        mv.addObject("object", iiifMapper.writerWithDefaultPrettyPrinter().writeValueAsString(mediaInfo));

        return mv;
    }

    private String repairImageProfile(ImageService mediaInfo) {
        ObjectMapper iiifMapper = new IiifObjectMapper();
        JSONObject json = new JSONObject();

        try {
            String json1 = iiifMapper.writerWithDefaultPrettyPrinter().writeValueAsString(mediaInfo);
            json =  JSONObject.fromObject(json1);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }
        JSONObject profile = (JSONObject) json.remove("profile");
        profile.remove("@context");
        profile.remove("@id");
        JSONArray profs = new JSONArray();
        profs.add(profile);
        json.accumulate("profile", profs);
        return json.toString();
    }


    /**
     * Runs the saved search for one page and returns the matching media, or null when the criteria
     * are empty or nothing matched. It also writes the total hit count into the given collection,
     * which callers rely on for paging. Offsets below one page are treated as 0 (offset 3 with
     * page size 10 starts at 0), and the page size is capped at 100.
     */
    private List<Media> searchMedia(MediaSearchCriteria searchCriteria, HttpServletRequest request, Collection iiifCollection, int offset, int pageSize) {
        List<Media> mediaList = null;
        List<MediaCollection> mcs = SessionManager.getCollectionsInContext(request);

        if (offset < pageSize) {
            offset = 0;
        }

        if (pageSize > 100) {
            pageSize = 100;
        }

        try {
            // An invalid query from findAllMedia is ignored, so the search goes ahead with the
            // criteria as already parsed.
            searchCriteria.findAllMedia(mcs);
        } catch (InvalidSearchQuery e) {
        }

        MediaSearchResult sr = null;

        if ((searchCriteria != null) && !searchCriteria.isEmpty()) {
            sr = insight.findMedia(searchCriteria, offset, pageSize);

            if ((sr != null) && !sr.isEmpty()) {
                iiifCollection.setTotal((int) sr.getTotalNumberOfResults());
                mediaList = insight.getMediaFromSearchResult(sr, SessionManager.getAuthenticatedEntity(request), true);
            }
        }

        return mediaList;
    }

    /**
     * Saves the current search as a manifest and answers with the manifest URL in a JSON action
     * response. The response allows any origin, so the URL can be fetched by viewers on other
     * sites.
     */
    public ModelAndView getMediaSearchManifestUrl(HttpServletRequest request, HttpServletResponse response)
            throws ServletException {
        response.setHeader("Access-Control-Allow-Origin", "*");
        ModelAndView mv = new ModelAndView(new JsonView());
        SimpleActionResponse theResponse = null;
        Authenticable authenticable = SessionManager.getAuthenticatedEntity(request);
        String query = ParameterManager.getQuery(request);
        StringBuilder queryStr = null;
        MessageManager.MessageKeys errorMessageKey = null;

        MediaSearchCriteria searchCriteria = new MediaSearchCriteria();
        searchCriteria.setAuthenticable(authenticable);

        if (query != null) {
            queryStr = new StringBuilder(query.trim());
        } else {
            queryStr = new StringBuilder();
        }

        try {
            searchCriteria.parse(query, authenticable.getMediaCollections(), false);

            // When the query names no collections, the collections in context are written into the
            // saved query. Context collections 3 and 7 turn "cats" into "cats LIMIT:3,7,", with
            // the trailing comma kept.
            if (CollectionUtils.isEmpty(searchCriteria.getCollectionLimit())) {
                List<MediaCollection> collectionList = SessionManager.getCollectionsInContext(request);

                if (CollectionUtils.isNotEmpty(collectionList)) {
                    queryStr.append(" LIMIT:");
                    for (MediaCollection collection : collectionList) {
                        queryStr.append(collection.getId()).append(",");
                    }
                }
            }

            String iiifBaseUrl = ParameterManager.getWebAppServletContext(request) + "/iiif/";
            // The decoded mapped URL is stored as the manifest's source. getManifestCollection
            // later reads its pgs, offset and sort parameters.
            String mappedUrlDecoded = URLDecoder.decode(ParameterManager.getMappedUrl(request), "UTF-8");

            MediaManifest manifest = insight.saveManifest(iiifBaseUrl, mappedUrlDecoded, authenticable.getId(), queryStr.toString());

            theResponse = new SimpleActionResponse(manifest.getManifestUrl(), ActionResponse.Status.SUCCESS);
            mv.addObject("object", theResponse);
            return mv;
        } catch (InvalidSearchQuery e) {
            if (authenticable.getMediaCollections() != null) {
                errorMessageKey = MessageManager.MessageKeys.NO_MEDIA_COLLECTION_ERROR;

            } else {
                errorMessageKey = MessageManager.MessageKeys.INVALID_QUERY_ERROR;
            }

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        theResponse = new SimpleActionResponse(WebMessageManager.getMessage(errorMessageKey, request),
                ActionResponse.Status.FAILED);
        mv.addObject("object", theResponse);

        return mv;
    }


    /**
     * Builds an IIIF collection for a media group from a URI ending in "iiif/collection/g/{id}" or
     * ".../{id}/{offset}". "g/12/20" gives group 12, offset 20, and marks the collection as paged.
     * A non-numeric id becomes -1, and a missing group gives an empty JSON string.
     */
    public ModelAndView getManifestViewGroup(HttpServletRequest request, HttpServletResponse response) throws Exception {
        ModelAndView mv = new ModelAndView(new SimpleJsonView());
        String json = "";
        String url = URLDecoder.decode(request.getRequestURI(), "UTF-8");

        int indexOfGroupId = url.indexOf("iiif/collection/g/") + "iiif/collection/g/".length();
        String groupIdString = url.substring(indexOfGroupId);
        boolean pagedCollection = false;
        int pageOffset = -1;

        if (groupIdString.indexOf("/") > 0) {
            pagedCollection = true;
            pageOffset = NumberUtils.toInt(groupIdString.substring(groupIdString.indexOf("/") + 1), 0);
            groupIdString = groupIdString.substring(0, groupIdString.indexOf("/"));
        }

        int mgid = NumberUtils.toInt(groupIdString, -1);
        User user = SessionManager.getUser(request);
        MediaGroup group = insight.getMediaGroup(mgid, user, null);

        if (group != null) {

            if (pageOffset == -1) {
                // Without an offset in the path, the offset request parameter is used, or -1 when
                // it is absent.
                pageOffset = ParameterManager.getOffset(request, -1);
            }
            // The page size comes from the session attribute "pgs", which must hold an Integer.
            int pageSize = (Integer) request.getSession().getAttribute("pgs");

            // Any offset below one page, including -1, becomes 0.
            if (pageOffset < pageSize) {
                pageOffset = 0;
            }

            // Every media of the group is fetched in one search. The offset and page size only
            // shape the paging links.
            MediaSearchResult sr = insight.mediaSearchResultByGroupAllCollections(SessionManager.getAuthenticatedEntity(request), group);

            List<Media> mediaList = null;

            if ((sr != null) && !sr.isEmpty()) {
                mediaList = insight.getMediaFromSearchResult(sr, SessionManager.getAuthenticatedEntity(request), true);
            }

            String iiifBaseUrl = ParameterManager.getWebAppServletContext(request) + "/iiif/";
            Collection iiifCollection = new Collection(iiifBaseUrl + "collection/g/" + mgid, "Media Group -" + group.getDisplayName());

            if (group.getDescription() != null) {
                iiifCollection.setDescription( new PropertyValue(group.getDescription()));
            }

            // seeAlso defaults to the group's view page and is replaced by the decoded mapped URL
            // when that is not empty.
            String seeAlso = ParameterManager.getWebAppServletContext(request) + "view/group/" + mgid;
            List<OtherContent> otherContentList = new ArrayList<OtherContent>();
            otherContentList.add(new OtherContent(seeAlso));
            iiifCollection.setSeeAlso(otherContentList);

            String mappedUrlDecoded;

            try {
                mappedUrlDecoded = URLDecoder.decode(ParameterManager.getMappedUrl(request), "UTF-8");

                if (StringUtils.isNotEmpty(mappedUrlDecoded)) {
                    otherContentList = new ArrayList();
                    otherContentList.add(new OtherContent(mappedUrlDecoded));
                    iiifCollection.setSeeAlso(otherContentList);
                }

            } catch (UnsupportedEncodingException e1) {
                e1.printStackTrace();
            }

            // The logo URL is the web app domain followed by the configured logo path message.
            List<ImageContent> logos = new ArrayList<ImageContent>();
            logos.add(new ImageContent(ParameterManager.getWebAppDomain(request) + WebMessageManager.getMessage(MessageManager.MessageKeys.IIIF_LOGO_URL, request)));
            iiifCollection.setLogos(logos);

            List<Manifest> manifestList = new ArrayList();

            // Only LunaMedia images and books become manifest references. Each points to
            // "iiif/m/{id}/manifest" and uses the default title message when the media has no
            // title; the attribution is the collection name of the first qualifying media.
            int n = (mediaList == null) ? 0 : mediaList.size();

            for (int i = 0; i < n; i++) {
                if ((mediaList.get(i) instanceof LunaMedia) && (((LunaMedia) mediaList.get(i)).isImage() || ((LunaMedia) mediaList.get(i)).isBook())) {
                    String mediaTitle = ((LunaMedia) mediaList.get(i)).getDisplayTitle();

                    Manifest manifest = new Manifest(iiifBaseUrl + "m/" +
                            ((LunaMedia) mediaList.get(i)).getId() + "/manifest",
                            StringUtils.isEmpty(mediaTitle) ? WebMessageManager.getMessage(MessageManager.MessageKeys.IIIF_MEDIA_DEFAULT_TITLE, request) : (mediaTitle));

                    manifestList.add(manifest);


                    if (iiifCollection.getAttribution() == null) {
                        iiifCollection.setAttribution(new PropertyValue(((LunaMedia) mediaList.get(i)).getCollection().getCollectionName()));
                    }
                }
            }

            List<Collection> collectionList = new ArrayList<>();
            // The collection is treated as paged when the path carried an offset or the total
            // exceeds one page. Paging adds a next link at offset plus page size, so group 12 at
            // offset 20 with page size 10 links to ".../g/12/30".
            if (iiifCollection.getTotal() > pageSize) {
                pagedCollection = true;
            }

            if (pagedCollection) {
                Collection pagingCollection = new Collection(iiifBaseUrl + "collection/g/" + mgid + (pageOffset > 0 ? "/" + pageOffset : ""), "Page -" + pageOffset);
                iiifCollection.setNext(new Collection(iiifBaseUrl + "collection/g/" + mgid + "/" + (pageOffset + pageSize), "Media Group -" + group.getDisplayName()));
                collectionList.add(pagingCollection);
                pagingCollection.setManifests(manifestList);
                pagingCollection.setTotal(manifestList.size());
                iiifCollection.setStartIndex(pageOffset);
            }

            iiifCollection.setManifests(manifestList);

            // A paged view points back to the unpaged group collection through "within".
            if (pagedCollection) {
                List<Resource> resources = new ArrayList<Resource>();
                resources.add(new Collection(iiifBaseUrl + "collection/g/" + mgid, "Media Group -" + group.getDisplayName()));
                iiifCollection.setWithin(resources);
            }

            // The first-page link always ends in "/0", paged or not.
            iiifCollection.setFirst(new Collection(iiifBaseUrl + "collection/g/" + mgid + "/0", "Media Group -" + group.getDisplayName()));
            iiifCollection.setManifests(manifestList);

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
     * Gets the manifest collection for the given saved media search manifest id.
     */
    public ModelAndView getManifestCollection(HttpServletRequest request, HttpServletResponse response) throws Exception {
        ModelAndView mv = new ModelAndView(new SimpleJsonView());
        String json = "";
        String url = URLDecoder.decode(request.getRequestURI(), "UTF-8");
        // Page size used when the saved source URL has no "pgs" parameter.
        final int pgs = 5;

        // Same path scheme as the group collection: "collection/s/{manifestId}" optionally
        // followed by "/{offset}", which also marks the result as paged.
        int indexOfManifestId = url.indexOf("iiif/collection/s/") + "iiif/collection/s/".length();
        boolean pagedCollection = false;
        String manifestId = url.substring(indexOfManifestId);
        int pageOffset = -1;

        if (manifestId.indexOf("/") > 0) {
            pagedCollection = true;
            pageOffset = NumberUtils.toInt(manifestId.substring(manifestId.indexOf("/") + 1), 0);
            manifestId = manifestId.substring(0, manifestId.indexOf("/"));
        }

        List<MediaCollection> mcs = SessionManager.getCollectionsInContext(request);
        Authenticable authenticable = SessionManager.getAuthenticatedEntity(request);

        // A missing manifest gives an empty JSON string.
        MediaManifest collectionManifest = insight.getManifest(manifestId);

        if (collectionManifest != null) {
            String mappedUrlDecoded = URLDecoder.decode(collectionManifest.getSourceUrl(), "UTF-8");
            // Page size and offset are read from the search URL saved with the manifest, so the
            // collection reproduces the page the user was looking at. An offset in the request
            // path takes precedence.
            int pageSize = NumberUtils.toInt(UrlUtils.getParameter(mappedUrlDecoded, "pgs"), pgs);

            if (pageOffset == -1) {
                pageOffset = NumberUtils.toInt(UrlUtils.getParameter(mappedUrlDecoded, PagedResults.PARAMETER_OFFSET), 0);
            }

            // The stored manifest data is parsed as the saved search query.
            String query = collectionManifest.getManifestData();

            MediaSearchCriteria searchCriteria = new MediaSearchCriteria();
            searchCriteria.setAuthenticable(authenticable);

            if (query != null) {
                query = query.trim();
            }

            try {
                searchCriteria.parse(query, authenticable.getMediaCollections(), false);

                // Sort fields come from the saved URL's sort parameter as a comma-separated list.
                // A leading minus is stripped and calls setSortOrder(true), which then stays set
                // for the whole criteria, so "-title,date" sorts on both fields with that single
                // order flag.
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

                            if (!searchCriteria.getSortByRequest()) {
                                searchCriteria.setSortByRequest(true);
                            }
                        }
                    }
                }

                // With no collections in the query, the search is limited to the collections in
                // context.
                if (CollectionUtils.isEmpty(searchCriteria.getCollectionLimit())) {
                    searchCriteria.setCollectionLimit(SessionManager.getCollectionsInContext(request));
                }

                List<MediaField> fields = new ArrayList<MediaField>();

                // Searchable fields are collected from every collection in context, not only from
                // the search's collection limit.
                for (MediaCollection mc : mcs) {
                    fields.addAll(insight.getMediaFields(mc));
                }

                searchCriteria.setMediaFields(fields);
                searchCriteria.setW4FilteredSearch(false);
                // Side effect: the session's collection context is replaced by the search's
                // collection limit and persists after this request.
                SessionManager.setCollectionsInContext(request, searchCriteria.getCollectionLimit());

                String iiifBaseUrl = ParameterManager.getWebAppServletContext(request) + "/iiif/";
                // The collection id carries the offset only when it is positive, so offset 0 and
                // the unpaged collection share one id.
                Collection iiifCollection = new Collection(iiifBaseUrl + "collection/s/" + manifestId + (pageOffset > 0 ? "/" + pageOffset : ""), "Media Search ");

                if (StringUtils.isNotEmpty(mappedUrlDecoded)) {
                    List<OtherContent> otherContentList = new ArrayList<OtherContent>();
                    otherContentList.add(new OtherContent(mappedUrlDecoded));
                    iiifCollection.setSeeAlso(otherContentList);
                }

                List<ImageContent> logos = new ArrayList<ImageContent>();
                logos.add(new ImageContent(ParameterManager.getWebAppDomain(request) + WebMessageManager.getMessage(MessageManager.MessageKeys.IIIF_LOGO_URL, request)));
                iiifCollection.setLogos(logos);

                // searchMedia also sets the collection's total, which the paging test below
                // depends on.
                List<Media> mediaList = this.searchMedia(searchCriteria, request, iiifCollection, pageOffset, pageSize);
                List<Manifest> manifestList = new ArrayList();

                if ((mediaList != null) && (mediaList.size() > 0)) {
                    int n = mediaList.size();

                    for (int i = 0; i < n; i++) {
                        if ((mediaList.get(i) instanceof LunaMedia) && (((LunaMedia) mediaList.get(i)).isImage() || ((LunaMedia) mediaList.get(i)).isBook())) {
                            String mediaTitle = ((LunaMedia) mediaList.get(i)).getDisplayTitle();

                            Manifest manifest = new Manifest(iiifBaseUrl + "m/" +
                                    ((LunaMedia) mediaList.get(i)).getId() + "/manifest",
                                    StringUtils.isEmpty(mediaTitle) ? WebMessageManager.getMessage(MessageManager.MessageKeys.IIIF_MEDIA_DEFAULT_TITLE, request) : (mediaTitle));

                            manifestList.add(manifest);
                        }
                    }

                    // Attribution is the collection name of the first result, whether or not that
                    // result produced a manifest.
                    iiifCollection.setAttribution(new PropertyValue(((LunaMedia) mediaList.get(0)).getCollection().getCollectionName()));
                }

                List<Collection> collectionList = new ArrayList<> ();

                // Paging is switched on when there are more hits than one page. The next link
                // advances by one page size.
                if (iiifCollection.getTotal() > pageSize) {
                        pagedCollection = true;
                    }

                    if (pagedCollection) {
                        Collection pagingCollection = new Collection(iiifBaseUrl + "collection/s/" + manifestId + (pageOffset > 0 ? "/" + pageOffset + 2 : ""), "Page -" + pageOffset);
                        iiifCollection.setNext(new Collection(iiifBaseUrl + "collection/s/" + manifestId + "/" + (pageOffset + pageSize)));
                        collectionList.add(pagingCollection);
                        pagingCollection.setManifests(manifestList);
                        pagingCollection.setTotal(manifestList.size());
                        iiifCollection.setStartIndex(pageOffset);
                    }

                    iiifCollection.setManifests(manifestList);

                    if (pagedCollection) {
                        List<Resource> resources = new ArrayList<Resource>();
                        resources.add(new Collection(iiifBaseUrl + "collection/s/" + manifestId));
                        iiifCollection.setWithin(resources);
                    }

                    iiifCollection.setFirst(new Collection(iiifBaseUrl + "collection/s/" + manifestId + "/0"));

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
     * Returns the IIIF annotation list for the media named between "iiif/m/" and the next slash,
     * so "/iiif/m/ABC/list/luna" gives "ABC". The media must be an image or book the user may
     * access.
     */
    public ModelAndView getAnnotationList(HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        ModelAndView mv = new ModelAndView(new SimpleJsonView());
        String json = "";
        String url = URLDecoder.decode(request.getRequestURI(), "UTF-8");

        int indexOfMediaId = url.indexOf("iiif/m/") + "iiif/m/".length();
        String mediaId = url.substring(indexOfMediaId, url.indexOf("/", indexOfMediaId));

        Media media = null;

        if (!"DEFAULT~0~0".equals(InsightCoreUtils.getCollectionIdFromLunaMediaId(mediaId))) {
            try {
                media =  insight.getMedia(SessionManager.getAuthenticatedEntity(request).getCredentials(), mediaId, true);
            } catch (DataAccessException e) {
                request.setAttribute("IIIFError", "Permission Issue");
                throw new IIIFException("Permission Issue");
            }
        }

        if ((media == null) || (!media.isImage() && !media.isBook())) {
            request.setAttribute("IIIFError", "Invalid Identifier");
            throw new IIIFException("Invalid Identifier");
        }

        String iiifBaseUrl = ParameterManager.getWebAppServletContext(request) + "/iiif/";
        AnnotationList list = new AnnotationList(iiifBaseUrl + "m/" + mediaId + "/list/luna");

        /*
    	 * add the media's annotations as resources of the list
    	 */
        User user = SessionManager.getUser(request);
        // Annotations are fetched for the session user. One manifest is built for the media and
        // shared by every converted annotation.
        List<Annotation> annotations = insight.getAnnotations(mediaId, -1, user);
        List<de.digitalcollections.iiif.model.openannotation.Annotation>  iiifAnnotList = new ArrayList<>();
        if (annotations != null) {
            Manifest manifest = constructManifest(request, mediaId);

            for (Annotation annot : annotations) {
                iiifAnnotList.add(IiifMapper.toIiif(annot, manifest, iiifBaseUrl));
            }
            // Resources are set only when the lookup returned a list, so a null result serializes
            // as a list with no resources.
            list.setResources(iiifAnnotList);
        }

        try {
            ObjectMapper iiifMapper = new IiifObjectMapper();
            json = iiifMapper.writerWithDefaultPrettyPrinter().writeValueAsString(list);

        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }
        mv.addObject("object", json);
        return mv;
    }

    /**
     * Returns the presentation manifest for the media id after "iiif/m/", built by
     * constructManifest, which also enforces the access and type checks.
     */
    public ModelAndView getManifestMediaNew(HttpServletRequest request, HttpServletResponse response) throws Exception {
        ModelAndView mv = new ModelAndView(new SimpleJsonView());
        String url = URLDecoder.decode(request.getRequestURI(), "UTF-8");

        int indexOfMediaId = url.indexOf("iiif/m/") + "iiif/m/".length();
        String mediaId = url.substring(indexOfMediaId, url.indexOf("/", indexOfMediaId));
        String json = "";

        try {
            Manifest manifest = constructManifest(request, mediaId);
            ObjectMapper iiifMapper = new IiifObjectMapper();
            json = iiifMapper.writerWithDefaultPrettyPrinter().writeValueAsString(manifest);

        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }

        mv.addObject("object", json);
        return mv;
    }

    /**
     * Gets the stored manifest data for the manifest id in the request URI.
     */
    public ModelAndView getMediaManifest(HttpServletRequest request, HttpServletResponse response) throws Exception {
        ModelAndView mv = new ModelAndView(new SimpleJsonView());
        String requestURI = request.getRequestURI();
        String[] uriParts = requestURI.split("/");

        // The manifest id is the second-to-last path segment, so ".../42/manifest" gives "42".
        String manifestIdString = uriParts[uriParts.length - 2];
        MediaManifest manifest = insight.getManifest(manifestIdString);
        JSONObject json = JSONObject.fromObject(manifest.getManifestData());
        // The display name is added as "label". If the stored JSON already has a label, accumulate
        // turns it into an array holding both values.
        json.accumulate("label", manifest.getDisplayName());
        mv.addObject("object", json.toString());

        return mv;
    }

    /**
     * Gets the IIIF canvas for the media (or book page) in the request URI.
     */
    public ModelAndView getManifestCanvas(HttpServletRequest request, HttpServletResponse response) throws Exception {
        ModelAndView mv = new ModelAndView(new SimpleJsonView());
        String json = "";
        String url = URLDecoder.decode(request.getRequestURI(), "UTF-8");

        int indexOfMediaId = url.indexOf("iiif/m/") + "iiif/m/".length();
        String mediaId = url.substring(indexOfMediaId, url.indexOf("/", indexOfMediaId));

        Media media = null;

        if (!"DEFAULT~0~0".equals(InsightCoreUtils.getCollectionIdFromLunaMediaId(mediaId))) {
            try {
                media =  insight.getMedia(SessionManager.getAuthenticatedEntity(request).getCredentials(), mediaId, true);
            } catch (DataAccessException e) {
                request.setAttribute("IIIFError", "Permission Issue");
                throw new IIIFException("Permission Issue");
            }
        }

        if ((media == null) || (!media.isImage() && !media.isBook())) {
            request.setAttribute("IIIFError", "Invalid Identifier");
            throw new IIIFException("Invalid Identifier");
        }

        String iiifBaseUrl = ParameterManager.getWebAppServletContext(request) + "/iiif/";
        Canvas canvas = null;

        // A book canvas is addressed per page. In ".../m/ABC/canvas/c1/page3" the text after
        // "/page" is the page index, and non-numeric text gives page 0.
        if ((media instanceof LunaMedia) && media.getMediaType().equalsIgnoreCase("BOOK")) {
            int indexOfPageId = url.indexOf("/page",  indexOfMediaId) + "/page".length();
            String page = url.substring(indexOfPageId);

            canvas = getBookCanvas(media, BookInfoManager.getBookDetails(((LunaMedia) media).getUrlSource(), bookTempFolder), NumberUtils.toInt(page, 0), iiifBaseUrl);

        } else {
            canvas = getCanvas(media, iiifBaseUrl);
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
     * Builds the single canvas of a non-book media at "m/{identity}/canvas/c1". A null media or a
     * media id of -1 is treated as a failed login. Description and metadata are always included,
     * while the thumbnail and the image resource only appear when the media is permitted.
     */
    private Canvas getCanvas(Media media, String iiifBaseUrl) throws Exception {
        if ((media == null) || (media.getMediaId() == -1)) {
            media = null;
            throw new AuthenticationFailureException("Invalid Login");
        }

        //if the media is permitted, show images else do not
        boolean isPermitted = true;

        if (media instanceof LunaMedia) {
            isPermitted = ((LunaMedia) media).isPermitted();
        }

        String canvasLabel = media.getDisplayTitle();
        // An empty title is replaced by a single space so that the canvas always has a label.
        Canvas canvas = new Canvas(iiifBaseUrl + "m/" + media.getIdentity() + "/canvas/c1", StringUtils.isEmpty(canvasLabel) ? " " : canvasLabel);

        canvas.setHeight(((LunaMedia) media).getMaxHeight());
        canvas.setWidth(((LunaMedia) media).getMaxWidth());

        List<ImageContent> thumbnails = new ArrayList<ImageContent> ();

        if (isPermitted) {
            thumbnails.add(new ImageContent(media.getUrlSize0()));
        }

        canvas.setThumbnails(thumbnails);
        canvas.setDescription(new PropertyValue(media.getDescription()));

        addMetadata(media, canvas);

        if (isPermitted) {

            // The image points back at this controller's image endpoint with size "!1024,1024".
            // getMediaImage reads that as width 0 and height 1024.
            ImageContent imgResource =  new ImageContent(iiifBaseUrl + media.getIdentity().toString() + "/full/!1024,1024/0/default.jpg");

            imgResource.setWidth(((LunaMedia) media).getMaxWidth());
            imgResource.setHeight(((LunaMedia) media).getMaxHeight());

            // The attached image service lets viewers request tiles and sizes from the same media
            // identity through getMediaImage.
            imgResource.addService(new ImageService(iiifBaseUrl + media.getIdentity(), ImageApiProfile.LEVEL_ONE));
            imgResource.setFormat(MimeType.MIME_IMAGE_JPEG);
            canvas.addImage(imgResource);
        }


        return canvas;
    }


    /**
     * Builds the canvas for one book page from the details lists at the page index, at
     * "canvas/c1/page{n}". The label is the leaf number parsed as an integer, so "0007" becomes
     * "7". Image URLs and the service use identity plus "page{n}", the form getMediaImage splits
     * on.
     */
    private Canvas getBookCanvas(Media bookMedia, Map<String, Object> bookDetails, int pageNumber, String iiifBaseUrl) throws URISyntaxException {
        String id = iiifBaseUrl +
                "m/" +
                bookMedia.getIdentity().toString() +
                "/canvas/" +
                "c1" + "/page" + pageNumber;

        String label = "" + Integer.parseInt((String) ((List<String>) bookDetails.get("leafNumbers")).get(pageNumber));
        String description = bookMedia.getDescription();
        int width = Integer.parseInt((String) ((List<String>) bookDetails.get("pageWidths")).get(pageNumber));
        int height = Integer.parseInt((String) ((List<String>) bookDetails.get("pageHeights")).get(pageNumber));

        Canvas canvas = new Canvas(id, label);
        canvas.setWidth(width);
        canvas.setHeight(height);

        canvas.setDescription(new PropertyValue(description));

        ImageContent imgResource =  new ImageContent(iiifBaseUrl + bookMedia.getIdentity().toString() +  "page" + pageNumber + "/full/!1024,1024/0/default.jpg");
        imgResource.setWidth(width);
        imgResource.setHeight(height);

        ImageApiProfile profile = new ImageApiProfile();
        profile = ImageApiProfile.fromUrl("http://iiif.io/api/image/2/level2.json");

        imgResource.addService(new ImageService(iiifBaseUrl + bookMedia.getIdentity().toString() + "page" + pageNumber, profile));
        canvas.addImage(imgResource);

        // The page canvas carries the same default-group metadata as the book.
        List<MetadataEntry> mde = getMetadataList(bookMedia);
        if (mde != null) {
            canvas.addMetadata(mde.toArray(new MetadataEntry[mde.size()]));
        }

        return canvas;
    }

    /**
     * Returns one canvas per leaf, from index 0 to totalLeafs minus 1, in order. The list is empty
     * for archive media and null when no details are returned, and any failure to read the details
     * is rethrown as a plain Exception.
     */
    private List<Canvas>  getBookManifestNew( Media bookMedia, String iiifBaseUrl, HttpServletRequest request) throws Exception {
        Map<String, Object> bookDetails = null;
        List<Canvas> canvasList = null;

        try {
            bookDetails = BookInfoManager.getBookDetails(((LunaMedia) bookMedia).getUrlSource(), bookTempFolder);
        } catch (Exception e) {
            throw new Exception ("Failed to fetch book details");
        }

        if (bookDetails != null) {
            canvasList = new ArrayList<Canvas>();
            int totalPages = Integer.parseInt((String) bookDetails.get("totalLeafs"));
            if (!ArchiveBookManager.isArchiveMedia(((LunaMedia) bookMedia).getUrlSource())) {
                for (int i = 0; i < totalPages; i++) {
                    Canvas eachCanvasObj = getBookCanvas(bookMedia, bookDetails, i, iiifBaseUrl);
                    canvasList.add(eachCanvasObj);
                }
            }
        }

        return canvasList;
    }

    /**
     * Overrides MultiActionController's hook for requests that no handler method matches. It
     * renders the IIIF error view with "Invalid Url" instead of the default error.
     */
    public ModelAndView handleNoSuchRequestHandlingMethod(NoSuchRequestHandlingMethodException ex, HttpServletRequest request, HttpServletResponse response) throws ServletException {
        request.setAttribute("IIIFError", "Invalid Url");
        return new ModelAndView(new IIIFErrorView());
    }

    /**
     * Returns all annotations of the media in the request URI as IIIF annotations.
     */
    public ModelAndView searchOAAnnotation(HttpServletRequest request	, HttpServletResponse response)
            throws Exception {

        ModelAndView mv = new ModelAndView(new SimpleJsonView());
        String json = "";
        // The URI comes from ParameterManager rather than directly from the request, and the media
        // id is the segment after "iiif/m/".
        final String url = ParameterManager.getUri(request);

        int indexOfMediaId = url.indexOf("iiif/m/") + "iiif/m/".length();
        String mediaId = url.substring(indexOfMediaId, url.indexOf("/", indexOfMediaId));

        List<de.digitalcollections.iiif.model.openannotation.Annotation> iiifAnnotList =
                getAnnotationList(request, mediaId);

        try {
            ObjectMapper iiifMapper = new IiifObjectMapper();
            json = iiifMapper.writerWithDefaultPrettyPrinter().writeValueAsString(iiifAnnotList);
        } catch (JsonProcessingException e) {
            logger.error("Error in processing JSON", e);
        }
        mv.addObject("object", json);
        return mv;
    }

    /**
     * Creates an annotation from a JSON request body and returns it in IIIF form. The owner is set
     * to the session user and the image size to the media's full size, because the stored
     * annotation keeps those dimensions. A positive id from the save is copied onto the annotation
     * before conversion.
     */
    public ModelAndView createOAAnnotation(HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        ModelAndView mv = new ModelAndView(new SimpleJsonView());
        String json = "";
        final User user = SessionManager.getUser(request);
        String payloadRequest =  IOUtils.toString(request.getReader());
        Media media = null;
        try {
            JSONObject jsonObj = JSONObject.fromObject( payloadRequest );

            Annotation annot = IiifMapper.jsonToAnnotation(jsonObj);
            annot.setUserId(user.getId());

            try {
                // Only a data access failure is turned into a permission error; a null media
                // leaves the image size unset and the save still goes ahead.
                media =  insight.getMedia(SessionManager.getAuthenticatedEntity(request).getCredentials(), annot.getMediaId(), true);
            } catch (DataAccessException e) {
                request.setAttribute("IIIFError", "Permission Issue");
                throw new IIIFException("Permission Issue");
            }

            if (media != null) {
                annot.setImgHeight(((LunaMedia) media).getMaxHeight());
                annot.setImgWidth(((LunaMedia) media).getMaxWidth());
            }

            int id = insight.saveAnnotation(annot, user);
            if (id > 0) {
                annot.setId(id);
            }

            Manifest manifest = constructManifest(request, annot.getMediaId());
            String iiifBaseUrl = ParameterManager.getWebAppServletContext(request) + "/iiif/";
            de.digitalcollections.iiif.model.openannotation.Annotation iiifAnnot = IiifMapper.toIiif(annot, manifest, iiifBaseUrl);
            ObjectMapper iiifMapper = new IiifObjectMapper();
            json = iiifMapper.writerWithDefaultPrettyPrinter().writeValueAsString(iiifAnnot);
        } catch (JsonProcessingException e) {
            logger.error("Error in processing JSON", e);
        }

        mv.addObject("object", json);
        return mv;
    }

    /**
     * Updates only the annotation body of an existing annotation that the session user can load. A
     * body without a positive id, or an id that is not found, leaves the response as an empty
     * string.
     */
    public ModelAndView updateOAAnnotation(HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        ModelAndView mv = new ModelAndView(new SimpleJsonView());
        String json = "";
        final User user = SessionManager.getUser(request);
        String payloadRequest =  IOUtils.toString(request.getReader());
        try {
            JSONObject jsonObj = JSONObject.fromObject(payloadRequest );
            Annotation annot = IiifMapper.jsonToAnnotation(jsonObj);

            if (annot.getId() > 0) {
                Annotation existingAnnot = insight.getAnnotation(annot.getId(), user);
                if (existingAnnot != null) {
                    existingAnnot.setAnnotation(annot.getAnnotation());
                    insight.saveAnnotation(existingAnnot, user);

                    Manifest manifest = constructManifest(request, existingAnnot.getMediaId());
                    String iiifBaseUrl = ParameterManager.getWebAppServletContext(request) + "/iiif/";
                    de.digitalcollections.iiif.model.openannotation.Annotation iiifAnnot = IiifMapper.toIiif(existingAnnot, manifest, iiifBaseUrl);

                    ObjectMapper iiifMapper = new IiifObjectMapper();
                    json = iiifMapper.writerWithDefaultPrettyPrinter().writeValueAsString(iiifAnnot);
                }
            }

        } catch (JsonProcessingException e) {
            logger.error("Error in processing JSON", e);
        }

        mv.addObject("object", json);
        return mv;
    }


    /**
     * Deletes the annotation whose id is the last path segment, then returns the remaining
     * annotations of its media. Any failure in the lookup or delete is only logged, and mediaId
     * stays null when the annotation was not found.
     */
    public ModelAndView deleteOAAnnotation(HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        final ModelAndView mv = new ModelAndView(new SimpleJsonView());
        String json = "";
        final String uri = ParameterManager.getUri(request);
        String mediaId = null;

        try {
            String annotId = uri.substring(uri.lastIndexOf('/') + 1);
            User user = SessionManager.getUser(request);
            Annotation annotation = insight.getAnnotation(Integer.valueOf(annotId), user);
            if (annotation != null) {
                mediaId = annotation.getMediaId();
                insight.deleteAnnotation(annotation);
            }
        } catch (Exception e) { //return the remaining list instead
            logger.error("Error in createOAAnnotation()", e);
        }

        try {
            List<de.digitalcollections.iiif.model.openannotation.Annotation>  iiifAnnotList = getAnnotationList(request, mediaId);
            ObjectMapper iiifMapper = new IiifObjectMapper();
            json = iiifMapper.writerWithDefaultPrettyPrinter().writeValueAsString(iiifAnnotList);
        } catch (JsonProcessingException e) {
            logger.error("Error in processing JSON", e);
        }
        mv.addObject("object", json);
        return mv;
    }

    /**
     * Given a media , gets the metadata from its Media Field Value list and populates the IIIF canvas object.
     */
    private void addMetadata( Media media , Canvas canvas) {

        if (media == null) {
            return;
        }

        for (MediaFieldValue fieldValue : ((LunaMedia) media).getFieldValues()) {
            //Ignoring all other special media fields for now.
            if (fieldValue.getField().getFieldGrp() != MediaField.fieldGroupType.DEFAULT) {
                continue;
            }

            canvas.addMetadata(fieldValue.getField().getDisplayName(), "<span>" + fieldValue.getValue().toString() + "</span>");
        }

    }

    /**
     * Same filtering as addMetadata, but returns the entries so that book canvases can add them in
     * one call. It returns null for a null media.
     */
    private List<MetadataEntry> getMetadataList( Media media) {

        if (media == null) {
            return null;
        }

        List<MetadataEntry> metadataList = new ArrayList<MetadataEntry>();

        for (MediaFieldValue fieldValue : ((LunaMedia) media).getFieldValues()) {
            //Ignoring all other special media fields for now.
            if (fieldValue.getField().getFieldGrp() != MediaField.fieldGroupType.DEFAULT) {
                continue;
            }

            MetadataEntry metadata = new MetadataEntry(fieldValue.getField().getDisplayName(), "<span>" + fieldValue.getValue().toString() + "</span>");
            metadataList.add(metadata);
        }

        return metadataList;
    }

    /**
     * Builds the full manifest for a media after the same access and type checks as the handlers.
     * It has one sequence, with a canvas per page and a paged viewing hint for books, or a single
     * canvas otherwise. The manifest also links the media's detail page as related content, the
     * decoded mapped URL as seeAlso when present, and the logo.
     */
    private Manifest constructManifest(HttpServletRequest request, String mediaId) throws Exception {
        Media media = null;

        if (!"DEFAULT~0~0".equals(InsightCoreUtils.getCollectionIdFromLunaMediaId(mediaId))) {
            try {
                media = insight.getMedia(SessionManager.getAuthenticatedEntity(request).getCredentials(), mediaId, true);
            } catch (DataAccessException e) {
                request.setAttribute("IIIFError", "Permission Issue");
                throw new IIIFException("Permission Issue");
            }
        }

        if ((media == null) || (!media.isImage() && !media.isBook())) {
            request.setAttribute("IIIFError", "Invalid Identifier");
            throw new IIIFException("Invalid Identifier");
        }

        String iiifBaseUrl = ParameterManager.getWebAppServletContext(request) + "/iiif/";

        String manifestLabel = media.getDisplayTitle();

        Manifest mediaManifest = new Manifest(iiifBaseUrl
                + "m/" + mediaId + "/manifest",
                StringUtils.isEmpty(manifestLabel) ? WebMessageManager.getMessage(MessageManager.MessageKeys.IIIF_MEDIA_DEFAULT_TITLE,
                        request) : (manifestLabel));

        if (media instanceof LunaMedia) {
            mediaManifest.setAttribution(new PropertyValue(media.getCollection().getCollectionName()));
        }

        List<OtherContent> otherContentList = new ArrayList<OtherContent>();

        otherContentList.add(new OtherContent( ParameterManager.getWebAppServletContext(request)
                + "/detail/" + media.getIdentity()));

        mediaManifest.setRelated(otherContentList);

        String mappedUrlDecoded;

        try {
            mappedUrlDecoded = URLDecoder.decode(ParameterManager.getMappedUrl(request), "UTF-8");

            if (StringUtils.isNotEmpty(mappedUrlDecoded)) {
                otherContentList = new ArrayList<OtherContent>();
                otherContentList.add(new OtherContent(mappedUrlDecoded));
                mediaManifest.setSeeAlso(otherContentList);
            }
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }

        List<Sequence> sequenceList = new ArrayList<Sequence>();

        //sequence id is left null
        Sequence sequence = new Sequence(null);
        List<Canvas> canvasList = null;

        if ((media instanceof LunaMedia) && media.getMediaType().equalsIgnoreCase("BOOK")) {
            canvasList = getBookManifestNew(media, iiifBaseUrl, request);
            List<ViewingHint> hints = new ArrayList<ViewingHint>();
            hints.add(ViewingHint.PAGED);
            sequence.setViewingHints(hints);
        } else {

            canvasList = new ArrayList<Canvas>();
            Canvas canvas = getCanvas(media, iiifBaseUrl);
            canvasList.add(canvas);

            //get annotation list and link it to the canvas as other content
            User user = SessionManager.getUser(request);
            // A non-book canvas links the annotation list at "m/{id}/list/luna", served by
            // getAnnotationList, whenever the lookup returns a list, even an empty one.
            List<Annotation> annotations = insight.getAnnotations(mediaId, -1, user);
            if (annotations != null) {
                AnnotationList other = new AnnotationList(iiifBaseUrl + "m/" + mediaId + "/list/luna");
                canvas.addOtherContent(other);
            }
        }

        sequence.setCanvases(canvasList);
        sequenceList.add(sequence);

        mediaManifest.setSequences(sequenceList);

        List<ImageContent> logos = new ArrayList<ImageContent>();
        logos.add(new ImageContent(ParameterManager.getWebAppDomain(request) + WebMessageManager.getMessage(MessageManager.MessageKeys.IIIF_LOGO_URL, request)));
        mediaManifest.setLogos(logos);

        return mediaManifest;
    }

    /**
     * Converts all annotations of the media to IIIF form, building a manifest for each annotation
     * and passing it to IiifMapper.toIiif. Any exception is logged and the annotations converted
     * so far are returned, so the result is never null.
     */
    private List<de.digitalcollections.iiif.model.openannotation.Annotation>  getAnnotationList(HttpServletRequest request, String mediaId) {
        List<de.digitalcollections.iiif.model.openannotation.Annotation> iiifAnnotList = new ArrayList<>();

        try {
            User user = SessionManager.getUser(request);
            List<Annotation> annotations = insight.getAnnotations(mediaId,  -1, user);

            if (annotations != null) {

                for (Annotation annot : annotations) {
                    Manifest manifest = constructManifest(request, mediaId);
                    String iiifBaseUrl = ParameterManager.getWebAppServletContext(request) + "/iiif/";
                    iiifAnnotList.add(IiifMapper.toIiif(annot, manifest, iiifBaseUrl));
                }
            }
        } catch (Exception e) {
            logger.error("Error in getting annotations", e);
        }

        return iiifAnnotList;
    }

    /**
     * Case-insensitive only on the URL side. It returns false when either the URL or the marker is
     * empty, so the sid-specific x and y handling is skipped when no marker is configured.
     */
    protected boolean isSidFile(String url) {
        if (StringUtils.isNotEmpty(url) && StringUtils.isNotEmpty(sidUrlMarker)) {
            return (url.toLowerCase().indexOf(sidUrlMarker) > -1);
        } else {
            return false;
        }
    }

    //
    // spring
    //

    public InsightFacade getInsight() {
        return insight;
    }

    /**
     * Set by Spring; the handlers need this facade for all lookups and saves.
     */
    public void setInsight(InsightFacade insight) {
        this.insight = insight;
    }


    public String getSidUrlMarker() {
        return sidUrlMarker;
    }

    /**
     * Set by Spring; leaving it unset makes isSidFile return false for every URL.
     */
    public void setSidUrlMarker(String sidUrlMarker) {
        this.sidUrlMarker = sidUrlMarker;
    }
}
