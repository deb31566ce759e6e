/*
 * Builds the urls and small data structures that the web layer puts into pages and redirects. Most
 * methods join a domain, an app context and a page path read from a MessageSource under a
 * MessageManager key, and the Ssl variants first turn the domain into its https form with
 * constructSslDomain. Other methods build static resource and thumbnail urls from the current
 * request, pull ids and parameters out of urls, check sort and other parameters, decide access
 * redirects, and build map forms of categories and relay buttons. All methods are static. The only
 * shared state is a request attribute: setRequestUrl writes it and getRequestUrl reads it, and
 * constructPrintFriendlyUrl relies on that pair.
 */
package com.selmevia.insight.web.utils;

import com.selmevia.insight.core.MessageManager;
import com.selmevia.insight.core.domain.ApplicationConfiguration;
import com.selmevia.insight.core.domain.Authenticable;
import com.selmevia.insight.core.domain.Category;
import com.selmevia.insight.core.domain.Credentials;
import com.selmevia.insight.core.domain.Media;
import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.insight.core.domain.MediaFieldValue;
import com.selmevia.insight.core.domain.MediaGroup;
import com.selmevia.insight.core.domain.Presentation;
import com.selmevia.insight.core.domain.User;
import com.selmevia.insight.core.domain.logic.InsightFacade;
import com.selmevia.insight.core.domain.search.MediaResult;
import com.selmevia.insight.core.utils.InsightCoreUtils;
import com.selmevia.insight.core.utils.ParsingUtils;
import com.selmevia.insight.core.utils.UrlUtils;
import com.selmevia.insight.web.ParameterManager;
import com.selmevia.insight.web.SessionManager;
import com.selmevia.insight.web.WebMessageManager;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.logging.Log;
import org.springframework.context.MessageSource;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.view.RedirectView;

/**
 * Has static helpers only. getCollectionIdFromLunaMediaId and getValidatedSortFields are called
 * without qualification and are not defined here, so they come from InsightCoreUtils.
 */
public class InsightWebUtils extends InsightCoreUtils {

    /**
     * Appended after the extension by constructMediaTemplateSourceUrl, so every template source
     * path it builds names a JSP.
     */
    protected static final String TEMPLATE_SUFFIX = ".jsp";

    /**
     * Maps a content type name given to constructStaticUrl to the message key of its root
     * directory. THEME has no key, so it adds no directory.
     */
    private static enum ContentTypes {
        JS(MessageManager.MessageKeys.JS_ROOT_DIRECTORY),
        CSS(MessageManager.MessageKeys.CSS_ROOT_DIRECTORY),
        THEME(null),
        IMAGE(MessageManager.MessageKeys.IMAGES_ROOT_DIRECTORY),
        HELP(MessageManager.MessageKeys.HELP_ROOT_DIRECTORY);

        private MessageManager.MessageKeys directory;

        ContentTypes(MessageManager.MessageKeys in) {
            this.directory = in;
        }

        /**
         * The directory is looked up per request through WebMessageManager. A constant without a
         * key returns "", so constructStaticUrl puts nothing in front of the url.
         */
        public String getDirectory(HttpServletRequest request) {
            if (this.directory == null) {
                return "";
            }
            return WebMessageManager.getMessage(directory, request);
        }
    }

    /**
     * Domain, context and page are joined with no separator, so any slash between them must
     * already be part of the values; the same holds for every concatenating method below.
     */
    public static String constructMediaGroupsTotalUrl(String domain,
     String appContext, MessageSource messageSource) {
        // The three-argument getMessage with a null locale throws a NoSuchMessageException for a
        // missing key instead of returning null. Every lookup of this form in the class behaves
        // the same way.
        String page = messageSource.getMessage(MessageManager.MessageKeys.VIEW_TOTAL_GROUPS_URL.getValue(), null, null);

        return domain + appContext + page;
    }

    public static String constructMediaGroupsUrl(String domain,
     String appContext, MessageSource messageSource) {
        String page = messageSource.getMessage(MessageManager.MessageKeys.GROUPS_PAGE.getValue(), null, null);
        return constructMediaGroupsUrl(domain, appContext, page);
    }

    public static String constructCreateMediaGroupsUrl(String domain,
     String appContext, MessageSource messageSource) {
        String page = messageSource.getMessage(MessageManager.MessageKeys.CREATE_GROUPS_URL.getValue(), null, null);
        return constructBasicUrl(domain, appContext, page);
    }

    /**
     * Uses the same page as constructCreateMediaGroupsUrl and only rewrites the domain to https;
     * the other Ssl methods follow this pattern.
     */
    public static String constructSslCreateMediaGroupsUrl(String domain,
     String appContext, MessageSource messageSource) {
        String page = messageSource.getMessage(MessageManager.MessageKeys.CREATE_GROUPS_URL.getValue(), null, null);
        String sslDomain = constructSslDomain(domain);
        return constructBasicUrl(sslDomain, appContext, page);
    }

    public static String constructCreatePresentationsUrl(String domain,
     String appContext, MessageSource messageSource) {
        String page = messageSource.getMessage(MessageManager.MessageKeys.CREATE_PRESENTATIONS_URL.getValue(), null,
         null);
        return constructBasicUrl(domain, appContext, page);
    }

    public static String constructSslCreatePresentationsUrl(String domain,
     String appContext, MessageSource messageSource) {
        String page = messageSource.getMessage(MessageManager.MessageKeys.CREATE_PRESENTATIONS_URL.getValue(), null,
         null);
        String sslDomain = constructSslDomain(domain);
        return constructBasicUrl(sslDomain, appContext, page);
    }

    public static String constructMediaGroupsUrl(String domain,
     String appContext, String view) {
        return domain + appContext + view;
    }

    public static String constructPresentationsUrl(String domain,
     String appContext, MessageSource messageSource) {
        String page = messageSource.getMessage(MessageManager.MessageKeys.PRESENTATIONS_PAGE.getValue(), null, null);
        return constructPresentationsUrl(domain, appContext, page);
    }

    public static String constructPresentationsUrl(String domain,
     String appContext, String view) {
        return domain + appContext + view;
    }

    public static String constructPresentationTotalUrl(String domain,
     String appContext, MessageSource messageSource) {
        String page = messageSource.getMessage(MessageManager.MessageKeys.VIEW_TOTAL_PRESENTATIONS_URL.getValue(),
         null, null);

        return domain + appContext + page;
    }

    public static String constructHomePageAllCollectionsUrl(String domain,
     String appContext, MessageSource messageSource) {
        return domain + appContext + messageSource
         .getMessage(MessageManager.MessageKeys.VIEW_HOME_ALL_COLLECTIONS_URL.getValue(), null, null);
    }

    public static String constructHomePagePublicCollectionsUrl(String domain,
     String appContext, MessageSource messageSource) {
        return domain + appContext + messageSource
         .getMessage(MessageManager.MessageKeys.VIEW_HOME_PUBLIC_COLLECTIONS_URL.getValue(), null, null);
    }

    public static String constructMediaCollectionTotalUrl(String domain,
     String appContext, MessageSource messageSource) {
        return domain + appContext + messageSource
         .getMessage(MessageManager.MessageKeys.MEDIA_COLLECTION_TOTAL_URL.getValue(), null, null);
    }

    /**
     * Returns null for a pid of zero or below, so callers must test the result. Otherwise pid and
     * then format are added through UrlUtils.appendParameter.
     */
    public static String constructPresentationExportUrl(String domain,
     String appContext, int pid, String format, MessageSource messageSource) {
        if (pid > 0) {
            String page = messageSource.getMessage(MessageManager.MessageKeys.EXPORT_PRESENTATION_URL.getValue(),
             null, null);
            String url = UrlUtils.appendParameter(domain + appContext + page, "pid", pid);
            url = UrlUtils.appendParameter(url, "format", format);
            return url;
        }
        return null;
    }

    public static String constructPresentationUrl(String domain,
     String appContext, int pid, Presentation presentation, MessageSource messageSource) {
        // The result is null only when there is neither a presentation nor a positive pid.
        if (presentation == null && pid <= 0) {
            return null;
        }

        String page = messageSource.getMessage(MessageManager.MessageKeys.VIEW_PRESENTATION_URL.getValue(), null, null);
        // The pid follows the page text directly with no slash in between, unlike
        // constructMediaGroupUrl. The fixed sipc=1 parameter is added by string concatenation, not
        // through UrlUtils.
        return domain + appContext + page + pid + "?sipc=1";
    }

    public static String constructMediaGroupUrl(String domain,
     String appContext, int pid, MediaGroup group, MessageSource messageSource) {
        if (group == null && pid <= 0) {
            return null;
        }

        String page = messageSource.getMessage(MessageManager.MessageKeys.VIEW_GROUP_URL.getValue(), null, null);
        // A slash is put between the group page and the pid, so the page message must not end in
        // one.
        return domain + appContext + page + "/" + pid;
    }

    public static String constructLoginUrl(String domain,
     String appContext, MessageSource messageSource,
     String addMediaToDefaultGroup, String cloneMediaGroup,
     String addPageToDefaultGroup, Object mediaId,
     Object mediaGroupId, Object pageId) {
        // Starts from the plain login page. Each flag that follows, when non-empty, replaces the
        // whole view, so when several are set the last one checked wins: clone group over add page
        // over add media. For example, addPageToDefaultGroup "1" with mediaId 12 and pageId 3
        // gives the add-page login path followed by "/12?pageId=3".
        String view = messageSource.getMessage(MessageManager.MessageKeys.LOGIN_URL.getValue(), null, null);
        
        if (StringUtils.isNotEmpty(addMediaToDefaultGroup)) {
            view = messageSource.getMessage(MessageManager.MessageKeys.LOGIN_URL_ADD_MEDIA_TO_DEFAULT_GROUP
             .getValue(), null, null) + "/" + mediaId;
        }
        if (StringUtils.isNotEmpty(addPageToDefaultGroup)) {
            view = messageSource.getMessage(MessageManager.MessageKeys.LOGIN_URL_ADD_PAGE_TO_DEFAULT_GROUP
             .getValue(), null, null) + "/" + mediaId + "?pageId=" + pageId;
        }
        if (StringUtils.isNotEmpty(cloneMediaGroup)) {
            view = messageSource.getMessage(MessageManager.MessageKeys.LOGIN_URL_CLONE_MEDIA_GROUP.getValue(), null,
             null) + "/" + mediaGroupId;
        }

        return constructBasicUrl(domain, appContext, view);
    }

    public static String constructSslLoginUrl(String domain,
     String appContext, MessageSource messageSource,
     String addMediaToDefaultGroup, String cloneMediaGroup,
      String addPageToDefaultGroup, Object mediaId,
     Object mediaGroupId, Object pageId) {
        // Picks the view the same way as constructLoginUrl, but the result is joined onto the
        // https form of the domain.
        String view = messageSource.getMessage(MessageManager.MessageKeys.LOGIN_URL.getValue(), null, null);
        if (StringUtils.isNotEmpty(addMediaToDefaultGroup)) {
            view = messageSource.getMessage(MessageManager.MessageKeys.LOGIN_URL_ADD_MEDIA_TO_DEFAULT_GROUP
             .getValue(), null, null) + "/" + mediaId;
        }

        if (StringUtils.isNotEmpty(addPageToDefaultGroup)) {
            view = messageSource.getMessage(MessageManager.MessageKeys.LOGIN_URL_ADD_PAGE_TO_DEFAULT_GROUP
             .getValue(), null, null) + "/" + mediaId + "?pageId=" + pageId;
        }
        if (StringUtils.isNotEmpty(cloneMediaGroup)) {
            view = messageSource.getMessage(MessageManager.MessageKeys.LOGIN_URL_CLONE_MEDIA_GROUP
             .getValue(), null, null) + "/" + mediaGroupId;
        }

        String sslDomain = constructSslDomain(domain);

        return constructBasicUrl(sslDomain, appContext, view);
    }

    public static String constructLogoutUrl(String domain,
     String appContext, MessageSource messageSource) {
        String view = messageSource.getMessage(MessageManager.MessageKeys.LOGOUT_URL.getValue(), null, null);
        return constructBasicUrl(domain, appContext, view);
    }

    public static String constructSslLogoutUrl(String domain,
     String appContext, MessageSource messageSource) {
        String view = messageSource.getMessage(MessageManager.MessageKeys.LOGOUT_URL.getValue(), null, null);
        String sslDomain = constructSslDomain(domain);

        return constructBasicUrl(sslDomain, appContext, view);
    }

    public static String constructSslDomain(String domain) {
        if (StringUtils.isNotEmpty(domain)) {

            String [] domArray = domain.split(":");
            // With a port there are three parts and the port is joined back on; without a port
            // only the host part after the scheme is kept.
            String post = domArray.length > 2? domArray[1] + ":" + domArray[2] : domArray[1];

            return "https:" + post;
        }

        return "";
    }

    public static String constructBasicUrl(String domain,
     String appContext, String view) {
        return domain + appContext + view;
    }

    public static String constructUserSettingsUrl(
     String domain, String appContext,
     MessageSource messageSource) {
        return constructBasicUrl(domain, appContext, messageSource
         .getMessage(MessageManager.MessageKeys.USER_SETTINGS_URL.getValue(), null, null));
    }

    public static String constructSslUserSettingsUrl(
     String domain, String appContext, MessageSource messageSource) {
        String sslDomain = constructSslDomain(domain);

        return constructBasicUrl(sslDomain, appContext, messageSource
         .getMessage(MessageManager.MessageKeys.USER_SETTINGS_URL.getValue(), null, null));
    }

    public static String constructRegisterUrl(String domain,
     String appContext, MessageSource messageSource) {
        return constructBasicUrl(domain, appContext, messageSource
         .getMessage(MessageManager.MessageKeys.REGISTER_URL.getValue(), null, null));
    }

    public static String constructSslRegisterUrl(String domain,
     String appContext, MessageSource messageSource) {
        String sslDomain = constructSslDomain(domain);

        return constructBasicUrl(sslDomain, appContext, messageSource.getMessage(MessageManager.MessageKeys.REGISTER_URL
         .getValue(), null, null));
    }

    /**
     * Starts from the url recorded by setRequestUrl, so the link points at the page the visitor
     * asked for rather than the JSP that renders it. It then copies the request parameters and
     * adds printerFriendly=1.
     */
    public static String constructPrintFriendlyUrl(HttpServletRequest request) {
        // The url the request came in with: in a view's JSP the request URL is the JSP's.
        String rawUrl = getRequestUrl(request);

        // These names go to UrlUtils.appendParameters in the same slot where constructThumbnailUrl
        // passes the names it then sets itself.
        String[] passwordsParams = ParameterManager.getPassswordParamNames(request);

        String url = UrlUtils.appendParameters(rawUrl, request, passwordsParams);
        String printUrl = UrlUtils.appendParameter(url, ParameterManager.ParamNames.printerFriendly.toString(), "1");

        return printUrl;
    }

    /**
     * Chooses the slideshow in priority order: a group object, then a positive mgid, then a
     * non-empty query. With none of these the result is null.
     */
    public static String constructSlideShowUrl(String domain, String appContext,
     MediaGroup group, String query, String sort, int mgid, MessageSource messageSource, String wwww) {
        String toReturn = null;
        String page;

        if (group != null) {
            page = messageSource.getMessage(MessageManager.MessageKeys.VIEW_SLIDESHOW_GROUP_URL.getValue(), null,
             null);
            // Both group forms use the group slideshow page with the id as the last path segment.
            toReturn = domain + appContext + page + "/" + group.getId();
        } else if (mgid > 0) {
            page = messageSource.getMessage(MessageManager.MessageKeys.VIEW_SLIDESHOW_GROUP_URL.getValue(), null,
             null);
            toReturn = domain + appContext + page + "/" + mgid;
        } else if (!StringUtils.isEmpty(query)) {
            // The search form uses the search slideshow page. When wwww is non-empty it adds one
            // more path segment, then the q parameter, then sort when sort is not null.
            page = messageSource.getMessage(MessageManager.MessageKeys.VIEW_SLIDESHOW_SEARCH_URL.getValue(), null,
             null);
            toReturn = domain + appContext + page;
            if (wwww.length() > 0) {
                toReturn = toReturn + "/" + wwww;
            }
            toReturn = UrlUtils.appendParameter(toReturn, "q", query);

            if (sort != null) {
                toReturn = UrlUtils.appendParameter(toReturn, "sort", sort);
            }
        }

        return toReturn;
    }

    /**
     * If directory is not null, it will use that as the static location If
     * content type is not null, it will use that as the static location
     *
     * @param includeDomain include domain as part of url
     * @param directory     a directory to look at for the image
     * @param contentType   a contentType enumerator
     * @param url           the url of the iamge
     * @param request       HttpServletRequest of browser
     * @return the static url
     */
    public static String constructStaticUrl(boolean includeDomain, String directory,
     String contentType, String url, HttpServletRequest request) {

        // Starts empty, so without includeDomain the result carries no web app context prefix.
        String returnUrl = "";

        if (includeDomain) {
            returnUrl = returnUrl + ParameterManager.getWebAppContext(request);
        }
        // An explicit directory wins over the content type, and the content type wins over
        // guessing from the extension. For example, no directory, no content type and url
        // "main.css" gives the CSS root directory followed by "main.css".
        if (directory != null) {
            returnUrl += directory;
        } else if (contentType != null) {
            // The name is upper-cased, so "css" and "CSS" both work. A name that matches none of
            // the five constants makes valueOf throw an IllegalArgumentException.
            returnUrl += ContentTypes.valueOf(contentType.toUpperCase()).getDirectory(request);
        } else {
            returnUrl += parseUrl(url, request);
        }

        // The url is always appended last, whichever branch chose the prefix.
        return returnUrl + url;
    }

    /**
     * Only the endings .js, .css, .jpg and .gif are recognised, and the match is case-sensitive.
     * ".png" or ".JPG" get no directory, and the url is used as given.
     */
    private static String parseUrl(String url, HttpServletRequest request) {
        if (url.endsWith(".js")) {
            return WebMessageManager.getMessage(MessageManager.MessageKeys.JS_ROOT_DIRECTORY, request);
        } else if (url.endsWith(".css")) {
            return WebMessageManager.getMessage(MessageManager.MessageKeys.CSS_ROOT_DIRECTORY, request);
        } else if (url.endsWith(".jpg") || url.endsWith(".gif")) {
            return WebMessageManager.getMessage(MessageManager.MessageKeys.IMAGES_ROOT_DIRECTORY, request);
        } else {
            return "";
        }
    }

    /**
     * Constructs the url to be used when fetching a thumbnail image.
     *
     * @param url        the thumbnail url
     * @param resolution the resolution of the thumbnail
     * @param pageSize   the page sized of the thumbnail
     * @param request    the http request object
     * @return the thumbnail url
     */
    public static String constructThumbnailUrl(String url, String resolution, String pageSize, HttpServletRequest request) {
        // res and pgs are passed as the name list to appendParameters and then appended from the
        // arguments, so their values come from the caller rather than from the request.
        url = UrlUtils.appendParameters(url, request, new String[]{"res", "pgs"});

        url = UrlUtils.appendParameter(url, "res", resolution);
        url = UrlUtils.appendParameter(url, "pgs", pageSize);

        return url;
    }

    /**
     * As above, with the theme and layout parameters set as well (a null value leaves one out).
     */
    public static String constructThumbnailUrl(String url, String resolution, String pageSize, String theme,
     String layout, HttpServletRequest request) {
        // Same pattern as the four-argument form, with theme and layout included in the name list
        // and appended afterwards.
        url = UrlUtils.appendParameters(url, request, new String[]{"res", "pgs", "theme", "layout"});
        url = UrlUtils.appendParameter(url, "res", resolution);
        url = UrlUtils.appendParameter(url, "pgs", pageSize);
        url = UrlUtils.appendParameter(url, "theme", theme);
        url = UrlUtils.appendParameter(url, "layout", layout);
        return url;
    }

    /**
     * Constructs the url to be used when fetching a thumbnail image by
     * prefixing it with the domain.
     *
     * @param messageSource the messageSource to retrieve keys
     * @param url           the thumbnail url
     * @param request       the http request object
     * @return the thumbnail url
     */
    public static String constructCurrentThumbnailUrl(String domain, String appContext,
     MessageSource messageSource, String url, HttpServletRequest request) {

        return domain + url;
    }

    public static String constructBrowseAllUrl(String domain, String appContext,
     MessageSource messageSource) {
        // Joins the domain, the context and the browse-all page.
        String url = domain + appContext;

        url += messageSource.getMessage(MessageManager.MessageKeys.VIEW_ALL_URL.getValue(), null, null);

        return url;
    }

    public static String constructBrowseAllUrl(String domain, String appContext,
     String view) {
        return domain + appContext + view;

    }

    public static String constructAdvancedSearchUrl(String domain, String appContext,
     MessageSource messageSource) {

        return domain + appContext + messageSource.getMessage(MessageManager.MessageKeys.ADVANCED_SEARCH_URL
         .getValue(), null, null);
    }

    public static String constructMyMediaUrl(String domain, String appContext,
     MessageSource messageSource) {
        String url = domain + appContext;

        url += messageSource.getMessage(MessageManager.MessageKeys.MY_MEDIA_URL.getValue(), null, null);

        return url;
    }

    public static String constructMyMediaUploadUrl(String domain,
     String appContext, MessageSource messageSource) {

        String url = domain + appContext;

        url += messageSource.getMessage(MessageManager.MessageKeys.MY_MEDIA_UPLOAD_URL.getValue(), null, null);

        return url;
    }

    public static String constructW4UrlConverter(String domain, String appContext,
     String page, ArrayList<String> who, ArrayList<String> what, ArrayList<String> where, 
     ArrayList<String> when, String collection, String outputString
     ) {
        // A null collection adds nothing. Any other value, the empty string included, gets a
        // trailing slash before outputString.
        if (collection == null) {
            collection = "";
        } else {
            collection = collection + "/";
        }
        return domain + appContext + page + "/"
            + collection + outputString;
    }

    /**
     * Each of who, what, where and when comes in the "/value" form made by setW4, and a bare "/"
     * means that facet is unset and is skipped. For example, who "/Rivers", what "/", where "/Old
     * Maps" and when "/" give page + "/who/Rivers/where/Old+Maps". Each argument must be non-null
     * and start with its slash, because the first character is dropped without a check.
     */
    public static String constructW4UrlParser(String domain, String appContext,
     String page, String who, String what, String where, 
     String when) {
        String args = "";
        String decode = "";
        if (!who.equals("/")) {
            // The variable named decode holds the value before encoding. encode applies UTF-8 form
            // encoding, which turns spaces into "+" and "/" into "%2F", so one value stays one
            // path segment.
            decode = who.substring(1);
            args = args + "/who/" + encode(decode);
        }
        if (!what.equals("/")) {
            decode = what.substring(1);
            args = args + "/what/" + encode(decode);
        }
        if (!where.equals("/")) {
            decode = where.substring(1);
            args = args + "/where/" + encode(decode);
        }
        if (!when.equals("/")) {
            decode = when.substring(1);
            args = args + "/when/" + encode(decode);
        }
        return domain + appContext + page + args;
    }

    public static String constructW4UrlAdder(String domain, String appContext,
     String page, String collection, String output, String params) {
        // Unlike constructW4UrlConverter, a blank collection (empty or whitespace only) is dropped
        // entirely. params follows output directly, so it must bring its own separator.
        if (StringUtils.isBlank(collection)) {
            collection = "";
        } else {
            collection = collection + "/";
        }        
        return domain + appContext + page + '/' + collection
            + output + params;
    }
    /**
     * value is form-encoded and type is lower-cased. For example, type "Who" with value "Red Fox"
     * gives the browse-all page + "/who/Red+Fox".
     */
    public static String constructBrowseByTitleW4Url(String domain, String appContext,
     MessageSource messageSource, String type, String value) {
        try {
            value = URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            //ignore
        }
        return domain + appContext + messageSource.getMessage(MessageManager.MessageKeys.VIEW_ALL_URL.getValue(),
          null, null)
          + "/" + type.toLowerCase() + "/" + value;
    }
    public static String constrcutOpenPresentationUrl(String domain, String appContext,
     MessageSource messageSource) {

        String url = "";

        // A null or empty domain is left out, so the result is then a path that starts at the app
        // context.
        if (StringUtils.isNotEmpty(domain)) {
            url += domain;
        }

        url += appContext
         + messageSource.getMessage(MessageManager.MessageKeys.OPEN_PRESENTATION_URL.getValue(), null,
         null);

        return url;
    }

    public static String constructWorkspaceUrl(String domain,
     String appContext, MessageSource messageSource) {
        String page = messageSource.getMessage(MessageManager.MessageKeys.WORKSPACE_URL.getValue(), null, null);
        return constructBasicUrl(domain, appContext, page);
    }

    /**
     * Produces the "/value" form that constructW4UrlParser expects. setW4("") gives "/", which the
     * parser treats as unset.
     */
    public static String setW4(String w) {
        return "/" + w;
    }

    public static String constructOnlineMediaSearchUrl(String domain,
     String appContext, MessageSource messageSource) {
        String page = messageSource.getMessage(MessageManager.MessageKeys.ONLINE_MEDIA_SEARCH_URL.getValue(), null,
         null);
        return constructBasicUrl(domain, appContext, page);
    }

    /**
     * Joins directory, view and extension into one path, adding a slash after the directory and
     * after the view only when one is missing. ("templates", "jpg", "detail") gives
     * "templates/detail/jpg.jsp", and "templates/" as the directory gives the same result.
     */
    public static String constructMediaTemplateSourceUrl(String templateDirectory,
     String extension, String view) {

        String toReturn = "";
        toReturn = toReturn + templateDirectory;

        if (!toReturn.endsWith("/")) {
            toReturn = toReturn + "/";
        }

        toReturn = toReturn + view;

        if (!toReturn.endsWith("/")) {
            toReturn = toReturn + "/";
        }

        toReturn = toReturn + extension;
        toReturn = toReturn + TEMPLATE_SUFFIX;

        return toReturn;
    }

    public static String constructMediaTemplateUrl(String domain,
     String appContext, MessageSource messageSource) {
        String page = messageSource.getMessage(MessageManager.MessageKeys.MEDIA_TEMPLATE_URL.getValue(), null, null);
        return constructBasicUrl(domain, appContext, page);
    }

    /**
     * Unlike the private decode below, malformed input comes back unchanged rather than as "". A
     * "+" decodes to a space.
     */
    public static String constructDecodedString(String value) {
        try {
            value = URLDecoder.decode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // This can't happens really
        } catch (Exception e) {
            // malformed input is returned undecoded
        }
        return value;
    }

    /**
     * Escapes the w4 values and the relay button query names and values.
     */
    private static String encode(String value) {
        String toReturn = "";
        try {
            toReturn = URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // this can not happen realistically;
        }
        return toReturn;
    }

    /**
     * Decodes the sort parameter in validateParameters and the id part in getMediaIdFromUrl.
     */
    private static String decode(String value) {
        String toReturn = "";
        try {
            toReturn = URLDecoder.decode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // this can not happen realistically;
        } catch (Exception e) {
            // malformed input yields an empty string
        }
        return toReturn;
    }

    /**
     * Request attribute holding the url of the request as it came in, before any forward.
     */
    public static final String REQUEST_URL_ATTRIBUTE = "lunaRequestUrl";

    /**
     * Matches exactly two hex digits, in either case, between dollar signs; group 1 holds the
     * digits.
     */
    private static final Pattern HEX_CHARACTER = Pattern.compile("\\$([0-9A-Fa-f]{2})\\$");

    /**
     * Records only the first url seen. A later call, for example after a forward to a JSP, finds
     * the attribute already set and keeps the original. It must run before the forward for
     * getRequestUrl to return the url the request came in with.
     */
    public static void setRequestUrl(HttpServletRequest request) {
        if (request.getAttribute(REQUEST_URL_ATTRIBUTE) == null) {
            request.setAttribute(REQUEST_URL_ATTRIBUTE, request.getRequestURL().toString());
        }
    }

    /**
     * The url (without query string) of the request as it came in; the current one when none was
     * recorded.
     */
    public static String getRequestUrl(HttpServletRequest request) {
        Object url = request.getAttribute(REQUEST_URL_ATTRIBUTE);
        return url != null ? url.toString() : request.getRequestURL().toString();
    }

    /**
     * The base url of the library (editor) web app: the full url message when it holds one, else
     * the library path on this domain.
     */
    public static String constructLibraryUrl(HttpServletRequest request) {
        // startsWithIgnoreCase on "http" also accepts "https" in any case. A null message fails
        // the test and falls through to the domain-relative form.
        String fullUrl = WebMessageManager.getMessage(MessageManager.MessageKeys.FULL_LIBRARY_URL, request);
        if (StringUtils.startsWithIgnoreCase(fullUrl, "http")) {
            return fullUrl;
        }
        return ParameterManager.getWebAppDomain(request)
                + WebMessageManager.getMessage(MessageManager.MessageKeys.LIBRARY_URL, request);
    }

    public static String constructHomePagePrivateCollectionsUrl(String domain,
     String appContext, MessageSource messageSource) {
        return domain + appContext + messageSource
         .getMessage(MessageManager.MessageKeys.VIEW_HOME_PRIVATE_COLLECTIONS_URL.getValue(), null, null);
    }

    /**
     * The canonical url of a thumbnail page: the collection page when a collection abbreviation
     * (cic) is given, else the search page for a query, else all media; followed by the w4 path,
     * then the paging, sort and query parameters.
     */
    public static String constructCanonicalThumbnailUrl(String domain, String appContext, String w4Path,
     MessageSource messageSource, String offset, String pageSize, String sort, String query, String cic) {
        // The page is chosen in the order cic, then query, then all media. The query is still
        // appended as q when cic has chosen the page. For example, cic "ABC", query "maps" and
        // offset "20" give the collection page + "/ABC", then the w4 path, then os=20 and q=maps.
        // Parameters are added in the order os, pgs, sort, q.
        String url = domain + appContext;
        if (StringUtils.isNotEmpty(cic)) {
            url += messageSource.getMessage(MessageManager.MessageKeys.VIEW_MEDIA_COLLECTION_URL.getValue(), null, null) + "/" + cic;
        } else if (StringUtils.isNotEmpty(query)) {
            url += messageSource.getMessage(MessageManager.MessageKeys.VIEW_SEARCH_URL.getValue(), null, null);
        } else {
            url += messageSource.getMessage(MessageManager.MessageKeys.VIEW_ALL_URL.getValue(), null, null);
        }
        // defaultString makes a null w4 path add nothing, where plain concatenation would add
        // "null".
        url += StringUtils.defaultString(w4Path);
        if (StringUtils.isNotEmpty(offset)) {
            url = UrlUtils.appendParameter(url, ParameterManager.ParamNames.os.toString(), offset);
        }
        if (StringUtils.isNotEmpty(pageSize)) {
            url = UrlUtils.appendParameter(url, ParameterManager.ParamNames.pgs.toString(), pageSize);
        }
        if (StringUtils.isNotEmpty(sort)) {
            url = UrlUtils.appendParameter(url, ParameterManager.ParamNames.sort.toString(), sort);
        }
        if (StringUtils.isNotEmpty(query)) {
            url = UrlUtils.appendParameter(url, ParameterManager.ParamNames.q.toString(), query);
        }
        return url;
    }

    /**
     * Checks a url's parameters against the collections: the sort parameter keeps only the fields
     * the collections can sort by (it is dropped when none is left), and a parameter with a known
     * pattern (ParameterManager.paramRegexMap) is dropped when its value does not match. Without
     * collections the sort is left alone.
     */
    public static String validateParameters(List<MediaCollection> mcs, String url) {
        // A null or empty url is returned as it is.
        if (StringUtils.isEmpty(url)) {
            return url;
        }
        String sortName = ParameterManager.ParamNames.sort.toString();
        String sort = UrlUtils.getParameter(url, sortName);
        if (StringUtils.isNotEmpty(sort) && mcs != null && !mcs.isEmpty()) {
            // The sort value is decoded before it is split on commas, so an encoded comma "%2C"
            // also separates fields. For example, "title,date" is checked as the two fields
            // "title" and "date".
            String validSort = getValidatedSortFields(ParsingUtils.splitToArrayList(decode(sort), ","), mcs);
            // The old sort is always removed before the checked one is added back, so when no
            // field survives the url has no sort parameter at all.
            url = UrlUtils.stripParameter(url, sortName);
            if (StringUtils.isNotEmpty(validSort)) {
                url = UrlUtils.appendParameter(url, sortName, validSort);
            }
        }
        // Each pattern is compiled on every call and tested with find, so an unanchored pattern
        // accepts a value when any part of it matches. A parameter is removed only when it is
        // present, non-empty and matched nowhere.
        for (Map.Entry<String, String> entry : ParameterManager.paramRegexMap.entrySet()) {
            String value = UrlUtils.getParameter(url, entry.getKey());
            if (StringUtils.isNotEmpty(value) && !Pattern.compile(entry.getValue()).matcher(value).find()) {
                url = UrlUtils.stripParameter(url, entry.getKey());
            }
        }
        return url;
    }

    /**
     * A collection is in the list when its id or abbreviated name is the collection part of the
     * media id.
     */
    public static boolean isMediaInCollections(String mediaId, List<MediaCollection> mcs) {
        // The collection part is compared with both the id and the abbreviated name. The result is
        // false for a null list, an empty list, or a media id with no collection part.
        String collectionId = getCollectionIdFromLunaMediaId(mediaId);
        if (mcs != null && StringUtils.isNotEmpty(collectionId)) {
            for (MediaCollection mc : mcs) {
                if (collectionId.equals(mc.getId()) || collectionId.equals(mc.getAbbreviatedName())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The media id of a detail url (".../detail/{id}[:title]...").
     */
    public static String getMediaIdFromUrl(String url) {
        // Example: "/app/detail/M1:Title/more?x=1" gives "M1:Title/more?x=1" after "/detail/".
        // Cutting at "?" and then at "/" leaves "M1:Title", and cutting at the colon gives "M1". A
        // url without "/detail/" gives "".
        String part = StringUtils.substringAfter(StringUtils.defaultString(url), "/detail/");
        part = StringUtils.substringBefore(StringUtils.substringBefore(part, "?"), "/");
        // Decoding happens after the cut at "/", so an encoded "%2F" inside the id comes out as
        // "/" in the result.
        part = UrlUtils.removeJsessionParameter(decode(part));
        int splitIndex = part.indexOf(':');
        // A colon at index 0 is not treated as a separator, so the whole part is returned.
        return splitIndex > 0 ? part.substring(0, splitIndex) : part;
    }

    /**
     * The media group id of a group url (".../group/{id}" or a mgid parameter), or -1.
     */
    public static int getGroupIdFromUrl(String url) {
        if (StringUtils.isEmpty(url)) {
            return -1;
        }
        // The mgid parameter is checked first and wins over a group id in the path.
        String mgid = UrlUtils.getParameter(url, ParameterManager.ParamNames.mgid.toString());
        if (NumberUtils.isDigits(mgid)) {
            // isDigits rejects null, empty strings and signs. A digit string too large for an int
            // makes toInt fall back to -1.
            return NumberUtils.toInt(mgid, -1);
        }
        // Example: "/app/group/42/x?y=1" is cut at "?" and after "/group/", then before "/",
        // leaving "42", which gives 42.
        String part = StringUtils.substringAfter(StringUtils.substringBefore(url, "?"), "/group/");
        part = StringUtils.substringBefore(part, "/");
        return NumberUtils.isDigits(part) ? NumberUtils.toInt(part, -1) : -1;
    }

    /**
     * True when the text holds a character written in hex form, "$XX$" (e.g. "$3B$" for ';').
     */
    public static boolean hasHex(String value) {
        // A null value gives false.
        return value != null && HEX_CHARACTER.matcher(value).find();
    }

    /**
     * Turns every "$XX$" back into its character.
     */
    public static String convertHexToString(String value) {
        Matcher m = HEX_CHARACTER.matcher(value);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            // Example: "a$20$b" becomes "a b". quoteReplacement is needed because the decoded
            // character can be '$' (from "$24$") or a backslash, which appendReplacement would
            // otherwise read as a group reference or an escape. parseInt cannot fail, since the
            // pattern only lets two hex digits through.
            m.appendReplacement(sb, Matcher.quoteReplacement(String.valueOf((char) Integer.parseInt(m.group(1), 16))));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /**
     * Access for fully restricted credentials: when reCAPTCHA is on, the visitor is sent to the
     * verification page (back to this page afterwards) until the session is verified; without it
     * the visitor has to sign in and is sent to the login page. Null when access is granted, or on
     * the login page itself.
     */
    public static ModelAndView handleAccessVerification(HttpServletRequest request, Authenticable authenticable,
     InsightFacade insight, String loginView, Log log) {
        // Checked first: without credentials, or with credentials that are not fully restricted,
        // access is granted before the request is read.
        if (authenticable == null || authenticable.getCredentials() == null
                || !authenticable.getCredentials().isFullyRestricted()) {
            return null;
        }
        String loginPage = WebMessageManager.getMessage(MessageManager.MessageKeys.LOGIN_URL, request);
        // getPathInfo is used when the servlet provides one, otherwise the servlet path. The
        // comparison with the login page is exact, so the login page never redirects to itself.
        String path = request.getPathInfo() != null ? request.getPathInfo() : request.getServletPath();
        if (StringUtils.equals(path, loginPage)) {
            return null;
        }
        // The url to return to is the request URI plus the query string, with no scheme or host,
        // so after verification or sign-in the visitor comes back with the same parameters.
        String currentUrl = request.getRequestURI()
                + (StringUtils.isNotEmpty(request.getQueryString()) ? "?" + request.getQueryString() : "");
        String servletBase = request.getContextPath() + request.getServletPath();
        ApplicationConfiguration acp = insight.getApplicationConfiguration();
        String url;
        // reCAPTCHA applies only when an ApplicationConfiguration exists and enables it; otherwise
        // the login branch decides.
        if (acp != null && acp.isRecaptchaV3Enabled()) {
            if (SessionManager.isVerified(request)) {
                return null;
            }
            url = UrlUtils.appendParameter(servletBase + "/verify", "redirectUrl", currentUrl);
        } else {
            // A signed-in User passes only in this branch. With reCAPTCHA enabled, a User must
            // still have a verified session.
            if (authenticable instanceof User) {
                return null;
            }
            url = UrlUtils.appendParameter(servletBase + loginPage, ParameterManager.ParamNames.returnUrl.toString(), currentUrl);
        }
        // loginView is read only for this debug message.
        if (log != null) {
            log.debug("Access verification required (" + loginView + "): " + url);
        }
        return new ModelAndView(new RedirectView(url));
    }

    /**
     * Browsing facets needs the same access as viewing media.
     */
    public static ModelAndView handleFacetsAccessRestriction(HttpServletRequest request, Authenticable authenticable,
     InsightFacade insight, String loginView, Log log) {
        // Delegates unchanged, so facet pages redirect in exactly the same cases as media pages.
        return handleAccessVerification(request, authenticable, insight, loginView, log);
    }

    /**
     * The session form of a category: its id and name, the collections of it the entity may see,
     * and the same for its children.
     */
    public static LinkedHashMap<String, Object> contructCategoryObj(Category category, Authenticable authenticable,
     InsightFacade insight) {
        // LinkedHashMap keeps the keys in the order categoryId, name, collections, children.
        // "collections" is always present and may be empty; "children" is added only when the
        // category has children.
        LinkedHashMap<String, Object> toReturn = new LinkedHashMap<String, Object>();
        toReturn.put("categoryId", Integer.valueOf(category.getId()));
        toReturn.put("name", category.getCategory());
        List<LinkedHashMap<String, Object>> collections = new ArrayList<LinkedHashMap<String, Object>>();
        List<MediaCollection> mcs = insight.getOrderedCollectionsInCurrentCategory(authenticable, category.getId());
        if (mcs != null) {
            for (MediaCollection mc : mcs) {
                LinkedHashMap<String, Object> collection = new LinkedHashMap<String, Object>();
                collection.put("collectionId", mc.getId());
                collection.put("abbreviatedName", mc.getAbbreviatedName());
                collection.put("name", mc.getCollectionName());
                collections.add(collection);
            }
        }
        toReturn.put("collections", collections);
        if (category.getChildren() != null && !category.getChildren().isEmpty()) {
            List<LinkedHashMap<String, Object>> children = new ArrayList<LinkedHashMap<String, Object>>();
            for (Category child : category.getChildren()) {
                // Recurses once per descendant, and each level asks the facade for its own
                // collections.
                children.add(contructCategoryObj(child, authenticable, insight));
            }
            toReturn.put("children", children);
        }
        return toReturn;
    }

    /**
     * The relay (buy) button of a media item, when its collection has one configured: base url,
     * the query string built from the configured parameters and media field values, and the
     * button text. Null when the collection has no button.
     */
    public static Map<String, String> constructRelayButton(ApplicationConfiguration acp, Media media, String mediaId,
     InsightFacade insight) {
        // Both public overloads reduce to the private form, which takes a media id string and the
        // item's field values.
        return constructRelayButton(acp, mediaId, media.getFieldValues());
    }

    public static Map<String, String> constructRelayButton(ApplicationConfiguration acp, MediaResult mediaResult,
     InsightFacade insight, Credentials credentials) {
        return constructRelayButton(acp, String.valueOf(mediaResult.getIdentity()), mediaResult.getFieldValues());
    }

    private static Map<String, String> constructRelayButton(ApplicationConfiguration acp, String mediaId, List fieldValues) {
        String collectionId = getCollectionIdFromLunaMediaId(mediaId);
        // The position of the media's collection id in the buy-button collection list selects the
        // entries of the parallel base url and custom text lists. For example, collection ids
        // ["A","B"] with base urls ["u1"] and a media item in B give index 1. That is past the end
        // of the base url list, so the buy link base url is used; if that is empty too, the result
        // is null.
        int button = acp == null || acp.getBuyButtonCollectionId() == null ? -1 : acp.getBuyButtonCollectionId().indexOf(collectionId);
        if (button < 0) {
            return null;
        }
        // The bounds check lets the base url list be shorter than the collection list.
        String baseUrl = button < acp.getBuyButtonBaseUrl().size() ? acp.getBuyButtonBaseUrl().get(button) : null;
        if (StringUtils.isEmpty(baseUrl)) {
            baseUrl = acp.getBuyLinkBaseUrl();
        }
        if (StringUtils.isEmpty(baseUrl)) {
            return null;
        }
        StringBuilder query = new StringBuilder();
        // The parameter name, source field and collection lists line up by index. An entry is
        // skipped when its name or source field is missing, or when it is tied to another
        // collection. A missing collection entry applies the parameter to every collection.
        for (int i = 0; i < acp.getBuyLinkParamName().size(); i++) {
            String name = acp.getBuyLinkParamName().get(i);
            String srcField = i < acp.getBuyLinkParamSrcField().size() ? acp.getBuyLinkParamSrcField().get(i) : null;
            String paramCollection = i < acp.getBuyLinkCollectionId().size() ? acp.getBuyLinkCollectionId().get(i) : null;
            if (name == null || srcField == null || (paramCollection != null && !paramCollection.equals(collectionId))) {
                continue;
            }
            String value = findFieldValue(fieldValues, srcField);
            // A field with no value adds no pair. Pairs are joined by "&" with no leading
            // separator, and both sides are form-encoded, so name "sku" with value "A 1" gives
            // "sku=A+1".
            if (value != null) {
                query.append(query.length() == 0 ? "" : "&").append(encode(name)).append("=").append(encode(value));
            }
        }
        Map<String, String> toReturn = new HashMap<String, String>();
        toReturn.put("buyLinkBaseUrl", baseUrl);
        toReturn.put("buyLinkQueryString", query.toString());
        // The custom text is null when its list has no entry at this index.
        toReturn.put("buyButtonCustomText", button < acp.getBuyButtonCustomText().size() ? acp.getBuyButtonCustomText().get(button) : null);
        return toReturn;
    }

    /**
     * The first field with a non-null value whose name or display name equals fieldName, ignoring
     * case, wins. Every element is cast to MediaFieldValue, so the list must hold only those.
     */
    private static String findFieldValue(List fieldValues, String fieldName) {
        if (fieldValues != null) {
            for (Object o : fieldValues) {
                MediaFieldValue fv = (MediaFieldValue) o;
                if (fv.getField() != null && fv.getValue() != null
                        && (fieldName.equalsIgnoreCase(fv.getField().getFieldName()) || fieldName.equalsIgnoreCase(fv.getField().getDisplayName()))) {
                    return fv.getValue().toString();
                }
            }
        }
        return null;
    }

    /**
     * A viewer url for a start url of the lite site: absolute urls stay, paths are put on this
     * web app.
     */
    public static String toLunaUrl(HttpServletRequest request, String startUrl) {
        // Null and empty start urls are returned unchanged, and the "http" test also covers
        // "https".
        if (StringUtils.isEmpty(startUrl) || StringUtils.startsWithIgnoreCase(startUrl, "http")) {
            return startUrl;
        }
        // A path already under the context path only gets the domain in front. Other paths go
        // under the servlet context, with a slash added when missing. With context "/app",
        // "/app/x" gives the domain + "/app/x", and both "x" and "/x" give the servlet context +
        // "/x".
        if (startUrl.startsWith(request.getContextPath() + "/")) {
            return ParameterManager.getWebAppDomain(request) + startUrl;
        }
        return ParameterManager.getWebAppServletContext(request) + (startUrl.startsWith("/") ? "" : "/") + startUrl;
    }

    /**
     * The url to show for a site preference: 0 the full site (the url itself), 1 the lite site
     * (lunaversalPath with the url as startUrl), 2 the lite site for mobile browsers only.
     */
    public static String getUrlBySitePreference(HttpServletRequest request, String url, String lunaversalPath, int sitePreference) {
        // Preference 2 switches to the lite site only when the User-Agent contains "mobi" in any
        // case, as a "Mobile" browser does. A missing header fails that test, so the full url is
        // shown.
        boolean lite = sitePreference == 1
                || (sitePreference == 2 && StringUtils.containsIgnoreCase(request.getHeader("User-Agent"), "mobi"));
        // Without a lite path the url is returned even when the lite site was asked for.
        if (!lite || StringUtils.isEmpty(lunaversalPath)) {
            return url;
        }
        // A lite path that starts with "/" is put on this web app's domain; any other value is
        // used as given.
        String litePath = lunaversalPath.startsWith("/") ? ParameterManager.getWebAppDomain(request) + lunaversalPath : lunaversalPath;
        return UrlUtils.appendParameter(litePath, ParameterManager.ParamNames.startUrl.toString(), url);
    }

    /**
     * The lite site shows the home, thumbnail and detail pages.
     */
    public static boolean isLunaLiteCompatiblePage(String url, MessageSource messageSource) {
        if (StringUtils.isEmpty(url)) {
            return false;
        }
        // The query string is dropped, so a page name that only appears in a parameter does not
        // count.
        String path = StringUtils.substringBefore(url, "?");
        MessageManager.MessageKeys[] pages = { MessageManager.MessageKeys.VIEW_ALL_URL, MessageManager.MessageKeys.VIEW_SEARCH_URL,
                MessageManager.MessageKeys.VIEW_MEDIA_COLLECTION_URL, MessageManager.MessageKeys.VIEW_GROUP_URL,
                MessageManager.MessageKeys.VIEW_DETAIL_URL };
        for (MessageManager.MessageKeys page : pages) {
            // The four-argument getMessage with a null default returns null for a missing key
            // instead of throwing, and that page is then skipped.
            String pageUrl = messageSource.getMessage(page.getValue(), null, null, null);
            // contains matches the page path anywhere in the url, so urls with a context prefix or
            // extra segments still qualify.
            if (StringUtils.isNotEmpty(pageUrl) && path.contains(pageUrl)) {
                return true;
            }
        }
        return false;
    }
}
