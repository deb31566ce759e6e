/*
 * Reads values from an HttpServletRequest for the web layer. Most methods look up a request
 * parameter named by a ParamNames constant and turn it into a string, an int or a boolean. Several
 * id readers fall back to the last path segment of the request URI when the parameter is absent,
 * and some cut a ';' or ':' suffix from that segment. The URL builders combine SessionManager's
 * domain and application context with path info and query string, and getReturnUrl uses isOnDomain
 * to keep a return target on the web app domain. All methods are static, and the only shared state
 * is paramRegexMap, which validateParameter consults.
 */
package com.selmevia.insight.web;

import com.selmevia.insight.core.domain.Authenticable;
import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.insight.core.domain.MediaField;
import com.selmevia.insight.core.utils.UrlUtils;
import com.selmevia.insight.web.utils.InsightWebUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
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
import org.springframework.util.CollectionUtils;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.servlet.support.RequestContext;

/**
 * Collection of utility methods to retrieve parameter values.
 *
 */
public class ParameterManager {

    /**
     * Maps a parameter name to the regular expression its value must match in validateParameter;
     * names absent here pass on name alone. The map is a public mutable HashMap, so entries added
     * at runtime change validation for every caller. Keys are enum names, matched with exact case.
     */
    public static Map<String, String> paramRegexMap = new HashMap<String, String>() {{
        // Accepts a list of entries, each made of word characters, '~', digits, '~', digits, and
        // ending in a comma or end of input. The comma and tilde may also appear percent-encoded
        // as %2C and %7E. Because of the ^ and $ anchors the whole value must consist of such
        // entries: "abc~1~2,def~3~4" matches, "abc~1" does not.
        put(ParamNames.cic.toString(),"^([\\w]+~[0-9]+~[0-9]+(%2C|,|$)|[\\w]+%7E[0-9]+%7E[0-9]+(%2C|,|$))+$");
        // Only a single "0" or "1" passes.
        put(ParamNames.sipc.toString(),"^[0-1]$");
    }};

    /**
     * Each constant's name is the literal request parameter name, because an enum's toString
     * returns the constant name. Renaming a constant changes which parameter every reader below
     * looks up, and cic and sipc also key paramRegexMap.
     */
    public enum ParamNames {
        who, what, where, when, q, qvq, fullTextSearch,
        sort, username, password, passwordConfirm, firstName, lastName, email,
        loginMessage, pgs, res, returnUrl, mgid,
        viewType, mid, mediaId, pid, sid, fid, nip, formSubmit, targetGroup, os, batch,
        batchSize, bs, printerFriendly, widgetFormat, widgetType, controls, nsip, mediaTemplate,
        collectionIds, term, aspectRatio, mediaFieldName, mediaGroupPassword, presentationPassword,
        format, embedded, showTip, showAll, smguid,fcdguid,pdcguid, hideAllTips,
        cic,lc, view, ext, tpath, advancedSearchShowTip,
        anttid, xpos, ypos, imgWidth, imgHeight, annotation, annotPubliclyViewable, annotSearch,color,mode,xres,
        mappedUrl,token,showFirstDetail,sipc,prefix,searchUrl,
        dateRangeStart, dateRangeEnd, dateRangeSearch,includeIiifManifest,includeIiifCollection,
        excludeMetadata,version,theme,startUrl,excludeFacets,uri,viewerType,cat,json,homepageView,label,
        collectionLevelAnnotEdit,annotId,annotIds,page,origin,messageId,callback,source,
        sourceToDelete,annotView,layout,message_token
    }

    /**
     * Returns false for a name that is not a ParamNames constant, compared case-sensitively unlike
     * isParamExists. Returns true for a known name with no entry in paramRegexMap, and otherwise
     * whether value matches that entry's regex. The pattern is compiled on every call. value must
     * be non-null when the name has a regex, since Pattern.matcher dereferences it. Example:
     * ("sipc", "1") is true, ("sipc", "2") is false, and ("Sipc", "1") is false because the name
     * lookup fails.
     */
    public static boolean validateParameter(String param, String value) {
        boolean valid = true;
        ParamNames[] paramNames = ParamNames.values();
        boolean found = false;
        // The loop keeps scanning after a match; only the found flag matters.
        for(int i=0;i<paramNames.length;i++){
            if(paramNames[i].toString().equals(param)){
                found = true;
            }
        }
        if(!found){
            return false;
        }
        else{
            if(paramRegexMap.containsKey(param)){
                String regex = paramRegexMap.get(param);
                Pattern pt = Pattern.compile(regex);
                Matcher m = pt.matcher(value);
                // find is used, but the anchors in each stored regex make it require the whole
                // value to match.
                valid = m.find();
            }
        }
        return valid;
    }

    /**
     * A missing or non-numeric value yields defaultValue, because NumberUtils.toInt returns it
     * instead of throwing.
     */
    public static int getBatch(HttpServletRequest request, int defaultValue) {
        return NumberUtils.toInt(request.getParameter(ParamNames.batch.toString()), defaultValue);
    }

    public static int getBatchSize(HttpServletRequest request, int defaultValue) {
        int toReturn = NumberUtils.toInt(request.getParameter(ParamNames.batchSize.toString()), defaultValue);
        // batchSize wins unless it parses to exactly defaultValue, in which case bs is tried.
        // Example with default 20: batchSize=50 gives 50, no batchSize with bs=30 gives 30, and
        // batchSize=20 with bs=30 also gives 30, because an explicit value equal to the default
        // looks the same as a missing one.
        if (toReturn == defaultValue) {
            toReturn = NumberUtils.toInt(request.getParameter(ParamNames.bs.toString()), defaultValue);
        }
        return toReturn;
    }

    /**
     * Reads mgid, else the last URI segment, then keeps only the text before the first ';' and
     * parses it. Example: "/app/group/12;x=1" gives "12;x=1", then "12", then 12.
     */
    public static int getMediaGroupId(HttpServletRequest request, int defaultValue) {
        String mgidString = request.getParameter(ParamNames.mgid.toString());
        if (mgidString == null) {
            String[] uriParts = request.getRequestURI().split("/");
            int numParts = uriParts.length;
            // The last segment is not used when the segment before it is who, what, where or when
            // in any case. So for "/app/who/Smith" mgidString stays null and defaultValue is
            // returned. A URI that splits into fewer than two parts also leaves it null.
            if (numParts > 1 && !uriParts[numParts - 2].equalsIgnoreCase("when") &&
                    !uriParts[numParts - 2].equalsIgnoreCase("what") && !uriParts[numParts - 2].equalsIgnoreCase("where")
                    && !uriParts[numParts - 2].equalsIgnoreCase("who")) {
                mgidString = uriParts[numParts - 1];
            }
        }
        // StringUtils.split returns null for null input, so a missing value reaches toInt as null
        // and gives defaultValue.
        String[] groupIdParts = StringUtils.split(mgidString, ";");
        if (groupIdParts != null && groupIdParts.length > 0) {
            mgidString = groupIdParts[0];
        }
        return NumberUtils.toInt(mgidString, defaultValue);
    }

    /**
     * Generic integer reader for any ParamNames constant, with no URI fallback.
     */
    public static int getIntId(HttpServletRequest request, ParamNames param, int defaultValue) {
        return NumberUtils.toInt(request.getParameter(param.toString()), defaultValue);
    }

    /**
     * Tries mediaId, then mid, then the last URI segment cut at its first ':'. Whatever is found,
     * including an explicit parameter, is returned only if it passes
     * InsightWebUtils.isValidLunaMediaIdFormat or is all digits; otherwise the result is null.
     */
    public static String getMediaId(HttpServletRequest request) {
        String mediaId = request.getParameter(ParamNames.mediaId.toString());
        if (mediaId == null) {
            mediaId = request.getParameter(ParamNames.mid.toString());
        }
        if (mediaId == null) {
            String[] uriParts = null;

            // For a URI ending in .jsp, the segments come from the request bound to the current
            // thread by RequestContextHolder, not from the passed request. That call throws
            // IllegalStateException when no request is bound to the thread.
            if (request.getRequestURI().endsWith(".jsp")) {
                uriParts = ((ServletRequestAttributes) RequestContextHolder.currentRequestAttributes()).getRequest().getRequestURI().split("/");
            } else {
                // Other URIs are percent-decoded as UTF-8 before splitting. Every Java platform
                // must support UTF-8, so the catch does not run in practice; if it did, url would
                // stay empty.
                String url = "";
                try {
                    url = URLDecoder.decode(request.getRequestURI(), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    //nothing to do here
                }
                //clean up url if jsession id exists in request uri
                url = UrlUtils.removeJsessionParameter(url);

                // Splitting happens after decoding, so an encoded '/' (%2F) inside the id becomes
                // a separator and only the text after it is kept.
                uriParts = url.split("/");
            }
            int numParts = uriParts.length;
            String lastPart = uriParts[numParts - 1];
            // Only a colon after the first character cuts the segment. Example: "ABC123:extra"
            // becomes "ABC123", while ":x" has index 0 and is kept whole.
            int splitIndex = StringUtils.indexOf(lastPart, ':');
            if (splitIndex > 0) {

                // luna mid with attribute, strip off at
                // our split character, ie ':'
                lastPart = StringUtils.substring(lastPart, 0,
                        splitIndex);
            }
            mediaId = lastPart;
        }

        // NumberUtils.isDigits is false for null and for an empty string, so those cases depend on
        // isValidLunaMediaIdFormat alone. A value like "12345" passes the digit test regardless of
        // the format check.
        if ((!InsightWebUtils.isValidLunaMediaIdFormat(mediaId)) && !NumberUtils.isDigits(mediaId)) {

            // just prevent things from breaking if you enter gobblygook for
            // a mediaId
            mediaId = null;
        }

        return mediaId;
    }


    /**
     * Uses anttid, else the last URI segment. NumberUtils.toInt without a default yields 0 when
     * the text is missing or non-numeric, so 0 also stands for no id. The two-argument overload
     * further down reads annotId instead and has no URI fallback.
     */
    public static int getAnnotationId(HttpServletRequest request) {
        String anttidString = request.getParameter(ParamNames.anttid.toString());
        if (anttidString == null) {
            String[] uriParts = request.getRequestURI().split("/");
            int numParts = uriParts.length;
            anttidString = uriParts[numParts - 1];
        }
        return NumberUtils.toInt(anttidString);
    }

    /**
     * Boolean.parseBoolean is true only for "true" in any case, so any other value, including "1"
     * or "yes", gives false. Unlike the iiif flags, this falls back to the last URI segment.
     */
    public static boolean getAnnotPubliclyViewable(HttpServletRequest request) {
        String publiclyViewable = request.getParameter(ParamNames.annotPubliclyViewable.toString());
        if (publiclyViewable == null) {
            String[] uriParts = request.getRequestURI().split("/");
            int numParts = uriParts.length;
            publiclyViewable = uriParts[numParts - 1];
        }
        return Boolean.parseBoolean(publiclyViewable);
    }

    /**
     * Same pattern as getAnnotationId: the parameter, else the last URI segment, parsed with 0 for
     * missing or non-numeric text.
     */
    public static int getXPos(HttpServletRequest request) {
        String xposString = request.getParameter(ParamNames.xpos.toString());
        if (xposString == null) {
            String[] uriParts = request.getRequestURI().split("/");
            int numParts = uriParts.length;
            xposString = uriParts[numParts - 1];
        }
        return NumberUtils.toInt(xposString);
    }

    /**
     * Works like getXPos but reads ypos; a non-numeric last segment such as a page name yields 0.
     */
    public static int getYPos(HttpServletRequest request) {
        String yposString = request.getParameter(ParamNames.ypos.toString());
        if (yposString == null) {
            String[] uriParts = request.getRequestURI().split("/");
            int numParts = uriParts.length;
            yposString = uriParts[numParts - 1];
        }
        return NumberUtils.toInt(yposString);
    }

    /**
     * imgWidth follows the same parameter-then-URI rule, with 0 as the fallback.
     */
    public static int getImgWidth(HttpServletRequest request) {
        String imgWidthString = request.getParameter(ParamNames.imgWidth.toString());
        if (imgWidthString == null) {
            String[] uriParts = request.getRequestURI().split("/");
            int numParts = uriParts.length;
            imgWidthString = uriParts[numParts - 1];
        }
        return NumberUtils.toInt(imgWidthString);
    }

    /**
     * imgHeight follows the same parameter-then-URI rule, with 0 as the fallback.
     */
    public static int getImgHeight(HttpServletRequest request) {
        String imgHeightString = request.getParameter(ParamNames.imgHeight.toString());
        if (imgHeightString == null) {
            String[] uriParts = request.getRequestURI().split("/");
            int numParts = uriParts.length;
            imgHeightString = uriParts[numParts - 1];
        }
        return NumberUtils.toInt(imgHeightString);
    }

    public static String getAnnotation(HttpServletRequest request) {
        return request.getParameter(ParamNames.annotation.toString());
    }

    public static String getColor(HttpServletRequest request) {
        return request.getParameter(ParamNames.color.toString());
    }

    /**
     * The who, what, where and when readers return the raw parameter or null, with no URI fallback
     * or trimming.
     */
    public static String getWho(HttpServletRequest request) {
        return request.getParameter(ParamNames.who.toString());
    }

    public static String getWhat(HttpServletRequest request) {
        return request.getParameter(ParamNames.what.toString());
    }

    public static String getWhere(HttpServletRequest request) {
        return request.getParameter(ParamNames.where.toString());
    }

    public static String getWhen(HttpServletRequest request) {
        return request.getParameter(ParamNames.when.toString());
    }

    public static String getQuery(HttpServletRequest request) {
        return request.getParameter(ParamNames.q.toString());
    }

    public static String getDateRangeStart(HttpServletRequest request) { return request.getParameter(ParamNames.dateRangeStart.toString()); }

    public static String getDateRangeEnd(HttpServletRequest request) { return request.getParameter(ParamNames.dateRangeEnd.toString()); }

    public static String getQvq(HttpServletRequest request) {
        return request.getParameter(ParamNames.qvq.toString());
    }

    public static String getFullTextSearch(HttpServletRequest request) {
        return request.getParameter(ParamNames.fullTextSearch.toString());
    }

    public static String getDateRangeSearch(HttpServletRequest request) { return request.getParameter(ParamNames.dateRangeSearch.toString());}

    public static String getSort(HttpServletRequest request) {
        return request.getParameter(ParamNames.sort.toString());
    }

    /**
     * Reads PagedResults.PARAMETER_OFFSET rather than the os constant in ParamNames. Both the
     * parsed value and defaultInt are clamped at 0, so getOffset(request, -5) with no parameter
     * returns 0.
     */
    public static int getOffset(HttpServletRequest request, int defaultInt) {
        int os = NumberUtils.toInt(request.getParameter(PagedResults.PARAMETER_OFFSET), defaultInt);

        // default to 0 if anyone passes in a negative offset.
        os = Math.max(0, os);
        return os;
    }

    /**
     * The credential readers return raw, untrimmed values. getPassswordParamNames lists the
     * parameter names that carry passwords.
     */
    public static String getUsername(HttpServletRequest request) {
        return request.getParameter(ParamNames.username.toString());
    }

    public static String getPassword(HttpServletRequest request) {
        return request.getParameter(ParamNames.password.toString());
    }

    public static String getPasswordConfirm(HttpServletRequest request) {
        return request.getParameter(ParamNames.passwordConfirm.toString());
    }

    public static String getFirstName(HttpServletRequest request) {
        return request.getParameter(ParamNames.firstName.toString());
    }

    public static String getLastName(HttpServletRequest request) {
        return request.getParameter(ParamNames.lastName.toString());
    }

    public static String getEmail(HttpServletRequest request) {
        return request.getParameter(ParamNames.email.toString());
    }

    public static String getLoginMessage(HttpServletRequest request) {
        return request.getParameter(ParamNames.loginMessage.toString());
    }

    public static String getResolutionSize(HttpServletRequest request) {
        return request.getParameter(ParamNames.res.toString());
    }

    /**
     * A missing or non-numeric pgs gives defaultSize. No bound is applied, so 0 or negative sizes
     * pass through.
     */
    public static int getPageSize(HttpServletRequest request, int defaultSize) {
        return NumberUtils.toInt(request.getParameter(ParamNames.pgs.toString()), defaultSize);
    }
    
    /**
     * -1 marks an absent or non-numeric layout.
     */
    public static int getLayout(HttpServletRequest request) {
    		return NumberUtils.toInt(request.getParameter(ParamNames.layout.toString()), -1);
    }

    public static String getMediaGroupPassword(HttpServletRequest request) {
        return request.getParameter(ParamNames.mediaGroupPassword.toString());
    }

    public static String getCollectionIds(HttpServletRequest request) {
        return request.getParameter(ParamNames.collectionIds.toString());
    }

    public static String getTerm(HttpServletRequest request) {
        return request.getParameter(ParamNames.term.toString());
    }

    public static String getMediaFieldName(HttpServletRequest request) {
        return request.getParameter(ParamNames.mediaFieldName.toString());
    }
    
    public static String getPresentationPassword(HttpServletRequest request) {
        return request.getParameter(ParamNames.presentationPassword.toString());
    }

    public static String getFormat(HttpServletRequest request) {
        return request.getParameter(ParamNames.format.toString());
    }

    /**
     * Returns null when the parameter is absent. Any casing of true or false is returned as given,
     * so "TRUE" stays "TRUE". Anything else, such as "yes", becomes "false".
     */
    public static String getEmbedded(HttpServletRequest request) {
        String embed = request.getParameter(ParamNames.embedded.toString());
        if(embed != null && !embed.equalsIgnoreCase("true") && !embed.equalsIgnoreCase("false")) {
            embed = "false";
        }
        return embed;
    }

    /**
     * Reads xres, which is a separate parameter from the res read by getResolutionSize.
     */
    public static String getExportResolutionSize(HttpServletRequest request) {
        return request.getParameter(ParamNames.xres.toString());
    }
    
    /**
     * The test is case-sensitive: only the exact text "true" counts, so "TRUE" or "1" gives false.
     */
    public static boolean isFormSubmit(HttpServletRequest request) {
        return request.getParameter(ParamNames.formSubmit.toString()) != null &&
                request.getParameter(ParamNames.formSubmit.toString()).equals("true");
    }

    /**
     * All URL builders below start from this domain supplied by SessionManager.
     */
    public static String getWebAppDomain(HttpServletRequest request) {
        return SessionManager.getDomain(request);
    }

    /**
     * Concatenates the domain, the application context from SessionManager, and the path plus
     * query string from getPageContext.
     */
    public static String getFullUrl(HttpServletRequest request) {
        return getWebAppServletContext(request) + getPageContext(request);
    }

    /**
     * Differs from getWebAppServletContext only in using the servlet container's context path
     * instead of SessionManager.getApplicationContext.
     */
    public static String getWebAppContext(HttpServletRequest request) {
        return getWebAppDomain(request) + request.getContextPath();
    }

    public static String getWebAppServletContext(HttpServletRequest request) {
        return getWebAppDomain(request) + SessionManager.getApplicationContext(request);
    }

    /**
     * When the request has no path info and a Spring RequestContext is stored under the "rc"
     * attribute, its query string is used; otherwise the request's own query string is used. A
     * non-empty string is returned with a leading '?', and null or empty gives "", so callers can
     * append the result directly.
     */
    public static String getQueryString(HttpServletRequest request) {
        RequestContext rc = (RequestContext) request.getAttribute("rc");
        if (request.getPathInfo() == null && rc != null){
            return rc.getQueryString() != null && !rc.getQueryString().equals("") ? "?" + rc.getQueryString() : "";
        } else {
            return request.getQueryString() != null && !request.getQueryString().equals("") ? "?" + request.getQueryString() : "";
        }
    }

    /**
     * With no path info and an "rc" RequestContext, the path is the RequestContext URI with as
     * many leading characters removed as the application context has. Example: URI
     * "/app/search/who" with context "/app" gives "/search/who". Otherwise path info is used. The
     * query string from getQueryString is appended in both cases.
     */
    public static String getPageContext(HttpServletRequest request) {
        String queryString = getQueryString(request);
        if (request.getPathInfo() == null) {
            RequestContext rc = (RequestContext) request.getAttribute("rc");
            if (rc != null) {
                return rc.getRequestUri().substring(SessionManager.getApplicationContext(request).length()) + queryString;
            }
        }
        return request.getPathInfo() + queryString;
    }

    /**
     * Delegates with no default, so the Referer header becomes the last fallback.
     */
    public static String getReturnUrl(HttpServletRequest request) {
        return getReturnUrl(request, null);
    }

    /**
     * Chooses the first of these: a returnUrl request attribute, a non-empty returnUrl parameter,
     * defaultUrl, or the Referer header when it points under the servlet context. The result is
     * then replaced by the servlet context URL when it is non-empty and not on the web app domain
     * according to isOnDomain. If nothing applies, "" is returned.
     */
    public static String getReturnUrl(HttpServletRequest request, String defaultUrl) {
        String toReturn = "";
        Object obj = request.getAttribute(ParamNames.returnUrl.toString());
        if (obj != null) {
            toReturn = obj.toString();
        } else if (!StringUtils.isEmpty(request.getParameter(ParamNames.returnUrl.toString()))) {
            toReturn = request.getParameter(ParamNames.returnUrl.toString());
        } else if (StringUtils.isNotEmpty(defaultUrl)) {
            toReturn = defaultUrl;
        } else {
            String referer = request.getHeader("Referer");
            String context = getWebAppServletContext(request);
            if (referer != null) {
                referer = StringUtils.removeStart(referer, "https");
                referer = StringUtils.removeStart(referer, "http");
                context = StringUtils.removeStart(context, "https");
                context = StringUtils.removeStart(context, "http");

                if (referer.contains(context)) {
                    // The original header, scheme included, is returned, not the stripped copy.
                    toReturn = request.getHeader("Referer");
                }
            }
        }

        // Both the candidate and the domain pass through UrlUtils.forceHttp before the comparison.
        // The check also applies to attribute, parameter and defaultUrl values, not only to the
        // Referer.
        if (!StringUtils.isEmpty(UrlUtils.forceHttp(toReturn)) &&
                !isOnDomain(UrlUtils.forceHttp(toReturn), UrlUtils.forceHttp(getWebAppDomain(request)))) {
            toReturn = getWebAppServletContext(request);
        }
        return toReturn;
    }

    private static boolean isOnDomain(String url, String domain) {
        if (!StringUtils.startsWith(url, domain)) {
            return false;
        }
        if (url.length() == domain.length()) {
            return true;
        }
        char next = url.charAt(domain.length());
        return next == '/' || next == '?' || next == '#';
    }
    
    /**
     * Works like getMediaGroupId but without the who/what/where/when check: pid, else the last URI
     * segment, cut at the first ';'. Example: "/app/pres/7;jsessionid=x" gives 7, and
     * "/app/pres/title" gives defaultValue.
     */
    public static int getPresentationId(HttpServletRequest request, int defaultValue) {
        String pidString = request.getParameter(ParamNames.pid.toString());
        if (pidString == null) {
            String[] uriParts = request.getRequestURI().split("/");
            int numParts = uriParts.length;
            pidString = uriParts[numParts - 1];
        }
        String[] presIdParts = StringUtils.split(pidString, ";");
        if (presIdParts != null && presIdParts.length > 0) {
            pidString = presIdParts[0];
        }
        return NumberUtils.toInt(pidString, defaultValue);
    }

    
    /**
     * No URI fallback, unlike getPresentationId and getFolderId.
     */
    public static int getSlideId(HttpServletRequest request, int defaultValue) {
        return NumberUtils.toInt(request.getParameter(ParamNames.sid.toString()), defaultValue);
    }

    /**
     * Falls back to the last URI segment without removing a ';' suffix, so "15;x=1" yields
     * defaultValue.
     */
    public static int getFolderId(HttpServletRequest request, int defaultValue) {
        String fidString = request.getParameter(ParamNames.fid.toString());
        if (fidString == null) {
            String[] uriParts = request.getRequestURI().split("/");
            int numParts = uriParts.length;
            fidString = uriParts[numParts-1];
        }
        return NumberUtils.toInt(fidString,defaultValue);
    }

    /**
     * Returns the last URI segment as is. getRequestURI is not percent-decoded, so escapes such as
     * %20 remain.
     */
    public static String getTitle(HttpServletRequest request) {
        String[] uriParts = request.getRequestURI().split("/");
        int numParts = uriParts.length;
        return uriParts[numParts-1];
    }

    
    /**
     * nip is read with defaultValue for missing or non-numeric text.
     */
    public static int getNewIndexPosition(HttpServletRequest request, int defaultValue) {
        return NumberUtils.toInt(request.getParameter(ParamNames.nip.toString()), defaultValue);
    }

    /**
     * Uses no prefix when extracting the collection from the URI.
     */
    public static MediaCollection getMediaCollection(HttpServletRequest request) {
        return getMediaCollection(request, null);
    }
    /**
     * Returns null unless the authenticated entity from SessionManager has collections. In that
     * case the value UrlUtils extracts from the URI is compared, ignoring case, with each
     * collection's abbreviated name, collection name, institution id and id. The first collection
     * in list order with any match is returned, and null list entries are skipped.
     */
    public static MediaCollection getMediaCollection(HttpServletRequest request, String prefix) {

        MediaCollection toReutrn = null;

        Authenticable authenticable = SessionManager.getAuthenticatedEntity(request);
        if (authenticable != null) {

            List<MediaCollection> mediaCollections = authenticable.getMediaCollections();
            if (!CollectionUtils.isEmpty(mediaCollections)) {

                String value = UrlUtils.getCollectionFromURL(request.getRequestURI(), prefix);

                for (MediaCollection c : mediaCollections) {
                    if (c != null && (StringUtils.equalsIgnoreCase(value, c.getAbbreviatedName()) ||
                            StringUtils.equalsIgnoreCase(value, c.getCollectionName()) ||
                                StringUtils.equalsIgnoreCase(value, c.getInstitutionId()) ||
                                    StringUtils.equalsIgnoreCase(value, c.getId()))) {

                        toReutrn = c;
                        break;
                    }
                }
            }
        }
        return toReutrn;
    }

    /**
     * Takes the URI value extracted with prefix, splits it on '-' and uses the first token as a
     * category id, then searches each root of the session category trees in order. Example:
     * "12-maps" gives id 12. NumberUtils.isNumber also accepts forms like "1.5" or "0x1A", which
     * Integer.valueOf rejects, so those return null through the catch. Returns null when there is
     * no authenticated entity, no categories, no token or no match.
     */
    public static LinkedHashMap getCategory(HttpServletRequest request, String prefix) {

        Authenticable authenticable = SessionManager.getAuthenticatedEntity(request);
        // Categories are read before the authentication check but are used only when an entity is
        // present.
        ArrayList<LinkedHashMap> categories = SessionManager.getCategories(request);
        if (authenticable != null) {
            String str = UrlUtils.getCollectionFromURL(request.getRequestURI(), prefix);

            String[] tokens = StringUtils.split(str, '-');

            if (tokens != null && categories != null && tokens.length > 0 && NumberUtils.isNumber(tokens[0])) {
                int id;
                try {
                    id = Integer.valueOf(tokens[0]);
                } catch (NumberFormatException e) {
                    return null;
                }
                for(LinkedHashMap info : categories) {
                    LinkedHashMap toReturn = findCategory(id, info);
                    if (toReturn != null) {
                        return toReturn;
                    }

                }
            }
        }
        return null;
    }

    /**
     * Depth-first pre-order search: the node itself, then each entry of its "children" list
     * recursively, returning the first node whose "categoryId" equals id. id is boxed to Integer
     * and Integer.equals is type-strict, so the stored categoryId must be an Integer; a Long or
     * String with the same number never matches.
     */
    private static LinkedHashMap findCategory(int id, LinkedHashMap categoryInfo) {
        if (categoryInfo == null) {
            return null;
        } else if (categoryInfo.get("categoryId").equals(id)) {
            return categoryInfo;
        } else {

            if (categoryInfo.containsKey("children")) {
                // The children value is cast unchecked to a list of maps; a node without that key
                // ends the search on its branch.
                ArrayList<LinkedHashMap> children = (ArrayList)categoryInfo.get("children");
                for (LinkedHashMap childInfo : children) {
                    LinkedHashMap childReturn = findCategory(id, childInfo);
                    if (childReturn != null) {
                        return childReturn;
                    }
                }

            }

        }
        return null;
    }

    /**
     * Any non-blank value counts, so printerFriendly=false still returns true. A whitespace-only
     * or absent value returns false.
     */
    public static boolean isPrinterFriendly(HttpServletRequest request) {
        String value = request.getParameter(ParamNames.printerFriendly.toString());
        if (!StringUtils.isEmpty(StringUtils.trimToEmpty(value))) {
            return true;
        }
        return false;
    }

    /**
     * True for a non-blank widgetFormat other than ticker, simple, fancy or web, in any case.
     * Those four formats are handled by isBlankTemplate and isWebWidget instead. Example:
     * widgetFormat=custom is true here, while widgetFormat=fancy is false here and true in
     * isBlankTemplate.
     */
    public static boolean isWidget(HttpServletRequest request) {
        String value = request.getParameter(ParamNames.widgetFormat.toString());
        if (!StringUtils.isEmpty(StringUtils.trimToEmpty(value)) &&
                !value.equalsIgnoreCase("ticker") && !value.equalsIgnoreCase("simple") &&
                    !value.equalsIgnoreCase("fancy") && !value.equalsIgnoreCase("web")) {
            return true;
        }
        return false;
    }

    /**
     * True when widgetFormat is web in any case or when the URI contains "/webwidget/", so a web
     * widget page is detected even without the parameter.
     */
    public static boolean isWebWidget(HttpServletRequest request) {

        String value = request.getParameter(ParamNames.widgetFormat.toString());
        if (!StringUtils.isEmpty(StringUtils.trimToEmpty(value)) && value.equalsIgnoreCase("web")) {
            return true;
        }
        if (request.getRequestURI().contains("/webwidget/")) {
            return true;
        }
        return false;
    }

    /**
     * True when mode is non-blank or widgetFormat is ticker, simple or fancy in any case. The
     * literal "widgetFormat" is the same name as ParamNames.widgetFormat.
     */
    public static boolean isBlankTemplate(HttpServletRequest request) {
        String value = request.getParameter(ParamNames.mode.toString());
        String value1 = request.getParameter("widgetFormat");
        if (!StringUtils.isEmpty(StringUtils.trimToEmpty(value)) ||
                (!StringUtils.isEmpty(StringUtils.trimToEmpty(value1)) &&
                        (value1.equalsIgnoreCase("ticker") || value1.equalsIgnoreCase("simple") ||
                                value1.equalsIgnoreCase("fancy")))) {
            return true;
        }
        return false;
    }
    
    /**
     * Presence test: any non-blank value means true.
     */
    public static boolean isMediaTemplate(HttpServletRequest request) {
        String value = request.getParameter(ParamNames.mediaTemplate.toString());
        if (!StringUtils.isEmpty(StringUtils.trimToEmpty(value))) {
            return true;
        }
        return false;
    } 

    /**
     * Presence test like isMediaTemplate, so showFirstDetail=0 still returns true.
     */
    public static boolean showFirstDetail(HttpServletRequest request) {
        String value = request.getParameter(ParamNames.showFirstDetail.toString());
        if (!StringUtils.isEmpty(StringUtils.trimToEmpty(value))) {
            return true;
        }
        return false;
    }   
    
    public static String getMessageToken(HttpServletRequest request) {
        return request.getParameter(ParamNames.message_token.toString());
    }

    public static String getSiteMaintenanceGuid(HttpServletRequest request) {
        return request.getParameter(ParamNames.smguid.toString());
    }
    
    public static String getFetchExternalPublicContentGuid(HttpServletRequest request) {
        return request.getParameter(ParamNames.fcdguid.toString());
    }
    
    public static String getPublishDistributedContentGuid(HttpServletRequest request) {
        return request.getParameter(ParamNames.pdcguid.toString());
    }
    
    public static String getAspectRatio(HttpServletRequest request) {
        return request.getParameter(ParamNames.aspectRatio.toString());
    }

    /**
     * Defaults to true. Only "false" in any case turns tips off; an absent or any other value
     * shows them.
     */
    public static boolean getShowTip(HttpServletRequest request) {
        String value = request.getParameter(ParamNames.showTip.toString());
        if (value != null) {
            if (value.equalsIgnoreCase("false")) {
                return false;
            } else {
                return true;
            }
        } else {
            return true;
        }
    }

    /**
     * Substring test: true when showAll contains the type's string form, ignoring case. Example:
     * showAll="who,when" matches a type whose toString is "WHO".
     */
    public static boolean isShowAll(HttpServletRequest request, MediaField.W4Type type) {
        String showAll = request.getParameter(ParamNames.showAll.toString());

        if (StringUtils.isNotEmpty(showAll) && showAll.toLowerCase().indexOf(type.toString().toLowerCase()) >= 0) {
            return true;
        }
        return false;
    }


    /**
     * Same rule as getShowTip, applied to advancedSearchShowTip.
     */
    public static boolean getAdvancedSearchShowTip(HttpServletRequest request) {
        String value = request.getParameter(ParamNames.advancedSearchShowTip.toString());
        if (value != null) {
            if (value.equalsIgnoreCase("false")) {
                return false;
            } else {
                return true;
            }
        } else {
            return true;
        }
    }
    
    /**
     * Opposite default to getShowTip: only "true" in any case hides tips.
     */
    public static boolean getHideAllTips(HttpServletRequest request) {
        String value = request.getParameter(ParamNames.hideAllTips.toString());
        if (value != null) {
            if (value.equalsIgnoreCase("true")) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Never returns null; missing path info becomes "/".
     */
    public static String getCurrentPathInfo(HttpServletRequest request) {
        String currentPath = request.getPathInfo();

        if (currentPath != null) {
            return currentPath;
        } else {
            return "/";
        }

    }
    
    /**
     * Builds a new array of the four parameter names that carry passwords on each call, so callers
     * may modify it.
     */
    public static String[] getPassswordParamNames(HttpServletRequest request) {
        String[] parameterPasswords = new String[] {ParamNames.mediaGroupPassword.toString(), 
            ParamNames.presentationPassword.toString(), ParamNames.password.toString(), 
            ParamNames.passwordConfirm.toString()};
        return parameterPasswords;
    }

    /**
     * Returns the raw cic value. Its format is checked by validateParameter through paramRegexMap,
     * not here.
     */
    public static String getCollectionsInContext(HttpServletRequest request) {
        return request.getParameter(ParamNames.cic.toString());
    }
    
    public static String getLimitCollections(HttpServletRequest request) {
        return request.getParameter(ParamNames.lc.toString());
    }
    
    /**
     * Passes tpath, ext and view, each possibly null, to
     * InsightWebUtils.constructMediaTemplateSourceUrl.
     */
    public static String getMediaTemplateUrl(HttpServletRequest request) {
        
        String templateDirectory = request.getParameter(ParamNames.tpath.toString());
        String extension = request.getParameter(ParamNames.ext.toString());
        String view = request.getParameter(ParamNames.view.toString());
        
        return InsightWebUtils.constructMediaTemplateSourceUrl(templateDirectory, extension, view);
    }
    
    /**
     * The attribute takes precedence over the parameter, as in getReturnUrl, but there is no
     * domain check. Returns "" when neither is set.
     */
    public static String getMappedUrl(HttpServletRequest request) {
        String toReturn = "";
        Object obj = request.getAttribute(ParamNames.mappedUrl.toString());
        if (obj != null) {
            toReturn = obj.toString();
        } else if (!StringUtils.isEmpty(request.getParameter(ParamNames.mappedUrl.toString()))) {
            toReturn = request.getParameter(ParamNames.mappedUrl.toString());
        }
        return toReturn;
    }
    
    /**
     * Falls back to the last URI segment only when the URI splits into at least two parts.
     * "/api/abc" gives "abc", and a URI with no '/' gives null.
     */
    public static String getToken(HttpServletRequest request) {
        String token = request.getParameter(ParamNames.token.toString());
        if (token == null) {
            String[] uriParts = request.getRequestURI().split("/");
            int numParts = uriParts.length;
            if (numParts > 1) {
            	token = uriParts[numParts-1];
            }
        }
        return token;
    }
    
    /**
     * Accepts "1", "yes", "true" or "on" in any case; everything else, including absence, is
     * false. isIncludeIiifCollection, isExcludeMetadata, isJson and isExcludeFacets use the same
     * rule.
     */
    public static boolean isIncludeIiifManifest(HttpServletRequest request) {
    	String mu = request.getParameter(ParamNames.includeIiifManifest.toString());
    	if (mu != null) {
    		if ("1".equalsIgnoreCase(mu) || "yes".equalsIgnoreCase(mu) || "true".equalsIgnoreCase(mu) || "on".equalsIgnoreCase(mu)) {
        		return true;
        	}
    	}
    	return false;
    }

    public static boolean isIncludeIiifCollection(HttpServletRequest request) {
    	String mu = request.getParameter(ParamNames.includeIiifCollection.toString());
    	if (mu != null) {
    		if ("1".equalsIgnoreCase(mu) || "yes".equalsIgnoreCase(mu) || "true".equalsIgnoreCase(mu) || "on".equalsIgnoreCase(mu)) {
        		return true;
        	}
    	}
    	return false;
    }
    
    public static boolean isExcludeMetadata(HttpServletRequest request) {
    	String mu = request.getParameter(ParamNames.excludeMetadata.toString());
    	if (mu != null) {
    		if ("1".equalsIgnoreCase(mu) || "yes".equalsIgnoreCase(mu) || "true".equalsIgnoreCase(mu) || "on".equalsIgnoreCase(mu)) {
        		return true;
        	}
    	}
    	return false;
    }

    public static boolean isJson(HttpServletRequest request) {
        String j = request.getParameter(ParamNames.json.toString());
        if (j != null) {
            if ("1".equalsIgnoreCase(j) || "yes".equalsIgnoreCase(j) || "true".equalsIgnoreCase(j) || "on".equalsIgnoreCase(j)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * The name check ignores case, so "CIC" passes here but fails validateParameter.
     */
    public static boolean isParamExists(String param)
    {
    	for (ParamNames me : ParamNames.values()) {
    	    if (me.name().equalsIgnoreCase(param))
    	    	return true;
    	}
    	return false;
    }

    public static String getPrefix(HttpServletRequest request) {
        return request.getParameter(ParamNames.prefix.toString());
    }

    public static String getSearchUrl(HttpServletRequest request) {
        return request.getParameter(ParamNames.searchUrl.toString());
    }

    /**
     * A missing or non-numeric version gives defaultValue.
     */
    public static int getVersion(HttpServletRequest request, int defaultValue) {
    	return NumberUtils.toInt(request.getParameter(ParamNames.version.toString()), defaultValue);
    }
    
    public static String getTheme(HttpServletRequest request) {
    	return request.getParameter(ParamNames.theme.toString());
    }

    public static String getStartUrl(HttpServletRequest request) {
    	return request.getParameter(ParamNames.startUrl.toString());
    }

    public static boolean isExcludeFacets(HttpServletRequest request) {
    	String mu = request.getParameter(ParamNames.excludeFacets.toString());
    	if (mu != null) {
    		if ("1".equalsIgnoreCase(mu) || "yes".equalsIgnoreCase(mu) || "true".equalsIgnoreCase(mu) || "on".equalsIgnoreCase(mu)) {
        		return true;
        	}
    	}
    	return false;
    }

    public static String getUri(HttpServletRequest request) {
    	return request.getParameter(ParamNames.uri.toString());
    }

    /**
     * Overloads the map-returning getCategory; reads cat with -1 for missing or non-numeric
     * values.
     */
    public static int getCategory(HttpServletRequest request) {
        return NumberUtils.toInt(request.getParameter(ParamNames.cat.toString()), -1);
    }

    /**
     * -1 marks an absent or non-numeric homepageView, as with annotView below.
     */
    public static int getHomepageView(HttpServletRequest request) {
        return NumberUtils.toInt(request.getParameter(ParamNames.homepageView.toString()), -1);
    }
    
    public static int getAnnotView(HttpServletRequest request) {
        return NumberUtils.toInt(request.getParameter(ParamNames.annotView.toString()), -1);
    }
    
    public static String getLabel(HttpServletRequest request) {
    	return request.getParameter(ParamNames.label.toString());
    }
    
    public static String getAnnotationSearch(HttpServletRequest request) {
        return request.getParameter(ParamNames.annotSearch.toString());
    }

    public static String getViewerType(HttpServletRequest request) {
        return request.getParameter(ParamNames.viewerType.toString());
    }
    
    /**
     * Checks "1" and "0" exactly, then falls back to Boolean.parseBoolean. So "true" in any case
     * is true, and everything else, including "yes", is false.
     */
    public static boolean getCollectionLevelAnnotEdit(HttpServletRequest request) {
        String collectionLevelAnnotEdit = request.getParameter(ParamNames.collectionLevelAnnotEdit.toString());
        if (collectionLevelAnnotEdit == null) {
            return false;
        }
        if ("1".equals(collectionLevelAnnotEdit)) {
            return true;
        }
        else if ("0".equals(collectionLevelAnnotEdit)) {
        	return false;
        }
        
        return Boolean.parseBoolean(collectionLevelAnnotEdit);
    }
    
    /**
     * Reads annotId with a caller default. getAnnotationId(request), by contrast, reads anttid,
     * falls back to the URI and defaults to 0.
     */
    public static int getAnnotationId(HttpServletRequest request, int defaultValue) {
        return NumberUtils.toInt(request.getParameter(ParamNames.annotId.toString()), defaultValue);
    }
    
    public static String getAnnotationIds(HttpServletRequest request) {
        return request.getParameter(ParamNames.annotIds.toString());
    }
    
    public static String getOrigin(HttpServletRequest request) {
        return request.getParameter(ParamNames.origin.toString());
    }
    
    public static String getMessageId(HttpServletRequest request) {
        return request.getParameter(ParamNames.messageId.toString());
    }
    
    public static String getCallback(HttpServletRequest request) {
        return request.getParameter(ParamNames.callback.toString());
    }
    
    /**
     * A missing or non-numeric page gives defaultSize.
     */
    public static int getPage(HttpServletRequest request, int defaultSize) {
        return NumberUtils.toInt(request.getParameter(ParamNames.page.toString()), defaultSize);
    }
    
    public static String getSource(HttpServletRequest request) {
        return request.getParameter(ParamNames.source.toString());
    }
    
    public static String getSourceToDelete(HttpServletRequest request) {
        return request.getParameter(ParamNames.sourceToDelete.toString());
    }
    
    public static String getMode(HttpServletRequest request) {
        return request.getParameter(ParamNames.mode.toString());
    }
}
