package com.selmevia.insight.core.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;

/**
 * Description: This class manages the url parts of this application
 */

public class UrlUtils {

    /**
     * The function removes the given parameterName and its value from the given url and returns the resulting url. This handles
     * ? (first) and & (not first) parameters.
     *
     * @param url           The input url.
     * @param parameterName The name of the parameter to remove.
     * @return The input url without the given parameter.
     */
    public static String removeParameter(String url, String parameterName) {
        String toReturn = "";
        if (url != null) {
            try {
                // The url is decoded, so the result stays decoded except for kept
                // parameters, which appendParameter re-encodes. A null url gives "", and an url
                // without the parameter comes back decoded but otherwise unchanged.
                toReturn = decodeLenient(url);
                // Matching on "name=" keeps a longer name such as "pages=" when removing "page".
                parameterName = parameterName + "=";
                if (toReturn.contains(parameterName)) {
                    // split[0] is the part before the first "?" or "&"; each later part is one
                    // name=value pair.
                    String[] split = url.split("&|\\?");
                    toReturn = decodeLenient(split[0]);
                    for (int i = 1; i < split.length; i++) {
                        String part = split[i];
                        if (!ParsingUtils.startsWithIgnoreCaseTrim(decodeLenient(part), parameterName)) {
                            // add it
                            String[] nameValue = part.split("=", 2);
                            // Re-adding through appendParameter strips an earlier pair of the same
                            // name, so duplicates collapse to the last one kept.
                            if (nameValue.length > 1 && nameValue[1].length() > 0) {
                                toReturn = appendParameter(toReturn, decodeLenient(nameValue[0]), decodeLenient(nameValue[1]));
                            } else {
                                toReturn += (toReturn.contains("?") ? "&" : "?") + part;
                            }
                        }
                    }
                }
            } catch (UnsupportedEncodingException e) {
                // UTF-8 is a charset every Java runtime supports, so this fallback is not reached
                // in practice.
                toReturn = url;
            }
        }
        return toReturn;
    }

    private static String decodeLenient(String value) throws UnsupportedEncodingException {
        return URLDecoder.decode(value.replaceAll("%(?![0-9a-fA-F]{2})", "%25"), "UTF-8");
    }


    /**
     * Function that requires URL, parameterName and paramValue, concatenates it and returns the string as Web Safe
     *
     * @param url            URL which has to be modified
     * @param parameterName Name of the parameter it want to write
     * @param parameterValue Value that needs to be assigned to the parameter
     * @return Complete URL with all modifications
     */
    public static String appendParameter(String url, String parameterName, int parameterValue) {
        return appendParameter(url, parameterName, String.valueOf(parameterValue));
    }

    /**
     * Function that requires URL, parameterName and paramValue, concatenates it and returns the string as Web Safe
     *
     * @param url             URL which has to be modified
     * @param parameterName  Name of the parameter it want to write
     * @param parameterValue Value that needs to be assigned to the parameter
     * @return Complete URL with all modifications
     */
    public static String appendParameter(String url, String parameterName, boolean parameterValue) {
        return appendParameter(url, parameterName, String.valueOf(parameterValue));
    }

    /**
     * Function that requires URL, parameterName and paramValue, concatenates it and returns the string as Web Safe
     *
     * @param url             URL which has to be modified
     * @param parameterName  Name of the parameter it want to write
     * @param parameterValue Value that needs to be assigned to the parameter
     * @return Complete URL with all modifications
     */
    public static String appendParameter(String url, String parameterName, String parameterValue) {
        String toReturn = url;

        // A null or empty url, name or value leaves the url unchanged.
        if (StringUtils.isNotEmpty(url) && StringUtils.isNotEmpty(parameterName) &&
                StringUtils.isNotEmpty(parameterValue)) {

            // remove existing
            url = stripParameter(url, parameterName);

            // The separator is "&" once the url already holds a query, else "?". Example:
            // "/s?q=cat" plus page=2 gives "/s?q=cat&page=2".
            if (url.contains("?")) {
                url += "&";
            } else {
                url += "?";
            }

            try {
                // Only the name and value are encoded; the url is used as given.
                toReturn = url + URLEncoder.encode(parameterName, "UTF-8") + "=" + URLEncoder.encode(parameterValue, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                // On failure the caller gets this marker string instead of the url.
                toReturn = "UNABLE_TO_URLEncoder.encode";
            }

        }
        return toReturn;
    }

    /**
     * Append all the parameters in the request to the url
     *
     * @param url     The input url
     * @param request The request to grab the parameters from
     * @return The url with all parameters in the request appended to it.
     */
    public static String appendParameters(String url, HttpServletRequest request) {
        return appendParameters(url, request, new String[0]);
    }

    /**
     * Append all the parameters in the request to the url
     *
     * @param url     The input url.
     * @param request The request to grab the parameters from
     * @param skip    If there are parameters to be skipped, then put the parameter here.
     * @return The url with all parameters in the request appended to it.
     */
    public static String appendParameters(String url, HttpServletRequest request, String[] skip) {
        if (StringUtils.isNotEmpty(url) && request != null) {
            // Keys are appended in the map's iteration order, and each one replaces a same-named
            // pair already in the url.
            Iterator it = request.getParameterMap().keySet().iterator();
            while (it.hasNext()) {
                String key = String.valueOf(it.next());
                // Keys matched against skip by ParsingUtils.equalsIgnoreCase are not copied.
                if (!ParsingUtils.equalsIgnoreCase(key, skip)) {
                    // getParameter returns only the first value of a multi-valued parameter.
                    String value = request.getParameter(key);
                    // Parameters with an empty value are left out.
                    if (!StringUtils.isEmpty(key) && !StringUtils.isEmpty(value)) {
                        url = appendParameter(url, key, value);
                    }
                }
            }
        }
        return url;
    }

    /**
     * Append all the parameters in the request to the url
     *
     * @param url     The input url.
     * @param request The request to grab the parameters from
     * @param skip    The parameter to be skipped.
     * @return The url with all parameters in the request appended to it.
     */
    public static String appendParameters(String url, HttpServletRequest request, List<String> skip) {
        String[] arr = new String[0];
        // A null list means nothing is skipped.
        if (skip != null) {
            arr = skip.toArray(arr);
        }
        return appendParameters(url, request, arr);
    }

    /**
     * Remove the given parameters from the url if they exist
     *
     * @param url    The url to remove the parameters from
     * @param params The paramters to remove
     * @return The input url without the given parameters, or the input url if the parameters didn't exist.
     */
    public static String stripParameters(String url, String[] params) {
        // Each name is stripped once, in array order; a repeated parameter keeps its later
        // occurrences.
        for (int index = 0; index < params.length; index++) {
            url = stripParameter(url, params[index]);
        }
        return url;
    }

    /**
     * Remove the given parameter from the url if it does exist
     *
     * @param url   The url to remove the parameter from
     * @param param The paramter to remove
     * @return The input url without the given parameter, or the input url if it didn't exist
     */
    public static String stripParameter(String url, String param) {
        // The name must follow "?" or "&" and be followed by "=", so "xpage=" does not match
        // "page". The match is case-sensitive.
        if (!(url.contains("?" + param + "=")) && !(url.contains("&" + param + "="))) {
            return url;
        }
        String delim = "&";
        //determine if we want to split the string at a ?
        if (url.contains("?" + param + "=")) {
            // When the name appears after both "?" and "&", the "?" occurrence is the one removed.
            delim = "?";
        }
        // s1 keeps everything up to and including the delimiter; s2 starts at the name.
        String s1 = url.substring(0, url.indexOf(delim + param + "=") + 1);
        String s2 = url.substring(url.indexOf(delim + param + "=") + 1);
        if (s2.indexOf("&") > -1) {
            // The pair and its trailing "&" are dropped, so the next pair takes over the
            // delimiter. Example: "/a?x=1&y=2" without x gives "/a?y=2".
            return s1 + s2.substring(s2.indexOf("&") + 1);
        } else {
            // If it was the last pair, the delimiter goes too. Example: "/a?y=2&x=1" without x
            // gives "/a?y=2".
            return s1.substring(0, s1.length() - 1);
        }
    }

    /**
     * Grab the give parameter from the given url and returns an empty string, if the parameter doesn't exist.
     *
     * @param url   The url to retrieve the param value from
     * @param param The param whose value you need
     * @return The value of the input param, Or empty string if it's not there.
     */
    public static String getParameter(String url, String param) {
        // An absent parameter gives "", never null.
        if (!(url.contains("?" + param + "=")) && !(url.contains("&" + param + "="))) {
            return "";
        }
        String delim = "&";
        //determine if we want to split the string at a ?
        if (url.contains("?" + param + "=")) {
            delim = "?";
        }

        // The offset skips the delimiter, the name and "=". Example: in "/a?x=1&y=2", "&y=" sits
        // at 6, so the value starts at 6+1+1+1=9 and is "2". The value is not decoded.
        String s1 = url.substring(url.indexOf(delim + param + "=") + delim.length() + param.length() + 1);
        // the value ends at the next parameter separator
        if (s1.contains("&")) {
            s1 = s1.substring(0, s1.indexOf("&"));
        }
        return s1;
    }

    /**
     * Parses the last value on the URL assuming that the URL has values separated by "/".
     * This is used in certain cases to pull id's off of the end of the URL requested.
     *
     * @param url The url to parse the last value from
     * @return The last value on the url
     */
    public static String parseLastValue(String url) {
        String toReturn = null;
        if (url != null) {
            // String.split drops trailing empty parts, so "/items/42/" yields "42". Plain "/"
            // yields no parts and returns null.
            String[] uriParts = url.split("/");
            if (!ArrayUtils.isEmpty(uriParts)) {
                toReturn = uriParts[uriParts.length - 1];
            }
        }
        return toReturn;
    }

    /**
     * Parses the last value on the URL assuming that the URL has values separated by "/" and
     * that the value is an int. This is used in certain cases to pull id's off of the end of the URL requested.
     *
     * @param url          The url to parse the last value from
     * @param defaultValue The default value to fall back on
     * @return The last value in the requested url
     */
    public static int parseLastValueAsInt(String url, int defaultValue) {
        // A null or non-numeric last part gives defaultValue. Example: "/item/42" gives 42 and
        // "/item/abc" gives the default.
        return NumberUtils.toInt(parseLastValue(url), defaultValue);
    }

    /**
     * Collects the decoded path segments after the first "who/" until a "what", "where" or "when"
     * segment. Empty, "who" and "showAll" segments are skipped. Example: "/who/Smith/what/map"
     * gives [Smith].
     */
    public static final ArrayList<String> getWhoListFromURL(String url) {
        ArrayList<String> who = new ArrayList<String>();
        String[] theRest;
        if (url.contains("who/")) {
            theRest = url.substring(url.indexOf("who/") + 4).split("/");
            try {
                for (int index = 0; index < theRest.length; index++) {
                    theRest[index] = URLDecoder.decode(theRest[index], "UTF-8");
                }
            } catch (UnsupportedEncodingException e) {
                url = "UNABLE_TO_URLDecoder.decode";
            }
            for (String s : theRest) {
                // Facet keywords are compared case-insensitively, and the first other facet ends
                // the list.
                if (!s.equalsIgnoreCase("what") && !s.equalsIgnoreCase("where") && !s.equalsIgnoreCase("when")) {
                    if (!s.equalsIgnoreCase("who") && s.length() != 0 && !s.equalsIgnoreCase("showAll")) {
                        who.add(s);
                    }
                } else {
                    break;
                }
            }
        }
        return who;
    }

    /**
     * Same rules as getWhoListFromURL, starting after the first "what/" and stopping at "who",
     * "where" or "when".
     */
    public static final ArrayList<String> getWhatListFromURL(String url) {
        ArrayList<String> what = new ArrayList<String>();
        String[] theRest;
        if (url.contains("what/")) {
            theRest = url.substring(url.indexOf("what/") + 5).split("/");
            try {
                for (int index = 0; index < theRest.length; index++) {
                    theRest[index] = URLDecoder.decode(theRest[index], "UTF-8");
                }
            } catch (UnsupportedEncodingException e) {
                url = "UNABLE_TO_URLDecoder.decode";
            }
            for (String s : theRest) {
                if (!s.equalsIgnoreCase("who") && !s.equalsIgnoreCase("where") && !s.equalsIgnoreCase("when")) {
                    if (!s.equalsIgnoreCase("what") && s.length() != 0 && !s.equalsIgnoreCase("showAll")) {
                        what.add(s);
                    }
                } else {
                    break;
                }
            }
        }
        return what;
    }

    /**
     * Same rules as getWhoListFromURL, starting after the first "when/" and stopping at "who",
     * "where" or "what".
     */
    public static final ArrayList<String> getWhenListFromURL(String url) {
        ArrayList<String> when = new ArrayList<String>();
        String[] theRest;
        if (url.contains("when/")) {
            theRest = url.substring(url.indexOf("when/") + 5).split("/");
            try {
                for (int index = 0; index < theRest.length; index++) {
                    theRest[index] = URLDecoder.decode(theRest[index], "UTF-8");
                }
            } catch (UnsupportedEncodingException e) {
                url = "UNABLE_TO_URLDecoder.decode";
            }
            for (String s : theRest) {
                if (!s.equalsIgnoreCase("who") && !s.equalsIgnoreCase("where") && !s.equalsIgnoreCase("what")) {
                    if (!s.equalsIgnoreCase("when") && s.length() != 0 && !s.equalsIgnoreCase("showAll")) {
                        when.add(s);
                    }
                } else {
                    break;
                }
            }
        }
        return when;
    }

    /**
     * Same rules as getWhoListFromURL, starting after the first "where/" and stopping at "who",
     * "when" or "what".
     */
    public static final ArrayList<String> getWhereListFromURL(String url) {
        ArrayList<String> where = new ArrayList<String>();
        String[] theRest;
        if (url.contains("where/")) {
            theRest = url.substring(url.indexOf("where/") + 6).split("/");
            try {
                for (int index = 0; index < theRest.length; index++) {
                    theRest[index] = URLDecoder.decode(theRest[index], "UTF-8");
                }
            } catch (UnsupportedEncodingException e) {
                url = "UNABLE_TO_URLDecoder.decode";
            }
            for (String s : theRest) {
                if (!s.equalsIgnoreCase("who") && !s.equalsIgnoreCase("when") && !s.equalsIgnoreCase("what")) {
                    if (!s.equalsIgnoreCase("where") && s.length() != 0 && !s.equalsIgnoreCase("showAll")) {
                        where.add(s);
                    }
                } else {
                    break;
                }
            }
        }
        return where;
    }

    public static String getCollectionFromURL(String url) {
        return getCollectionFromURL(url, null);
    }

    public static String getCollectionFromURL(String url, String vpath) {
        String[] theRest;
        try {
            // Decoding first turns encoded slashes into real segment separators before matching.
            url = URLDecoder.decode(url, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            url = "UNABLE_TO_URLDecoder.decode";
        }

        if(vpath == null) {
            vpath = "collection/";
        }
        String collection = null;
        if (url.contains(vpath)) {
            // The last occurrence of vpath is used, and only the next segment is returned.
            // Example: "/x/collection/Maps/who/a" gives "Maps". An url ending right at vpath gives
            // "", and an url without vpath gives null.
            theRest = url.substring(url.lastIndexOf(vpath) + vpath.length()).split("/");
            collection = theRest[0];
        }
        return collection;
    }


    public final static String getSearchFriendlyURL(String url, String contextPath, String str)
            throws UnsupportedEncodingException {
        url = URLDecoder.decode(url, "UTF-8");
        ArrayList<String> who = UrlUtils.getWhoListFromURL(url);
        ArrayList<String> what = UrlUtils.getWhatListFromURL(url);
        ArrayList<String> where = UrlUtils.getWhereListFromURL(url);
        ArrayList<String> when = UrlUtils.getWhenListFromURL(url);

        String collection = UrlUtils.getCollectionFromURL(url);
        if (collection == null) {
            collection = "";
        } else {
            collection += "/";
        }
        // Output is contextPath + str + "/" + the collection with a trailing "/", then the facets
        // in who, what, where, when order, then the query string.
        String output = contextPath + str + "/" + collection;
        output += UrlUtils.createSlashedW4String(who, what, where, when);
        output += getParams(url);

        // The whole result is encoded once more, so slashes become %2F and facet values already
        // encoded in createSlashedW4String are encoded twice.
        output = URLEncoder.encode(output, "UTF-8");

        return output;
    }

    public final static String getParams(String url) {
        if (url.contains("?")) {
            // The result runs from the first "?" inclusive to the end.
            return url.substring(url.indexOf("?"), url.length());
        } else {
            return "";
        }
    }

    /**
     * The facets always come out in who, what, where, when order. A prefix is written only for a
     * non-empty list, and each value is encoded and followed by "/". Example: who=[A B] and
     * when=[1900] give "who/A+B/when/1900/".
     */
    public final static String createSlashedW4String(ArrayList<String> who, ArrayList<String> what,
                                                     ArrayList<String> where, ArrayList<String> when)
            throws UnsupportedEncodingException {
        String output = "";

        if (who.size() > 0) {
            output += "who/";
        }
        for (String s : who) {
            s = URLEncoder.encode(s, "UTF-8");
            output += s;
            output += "/";
        }

        if (what.size() > 0) {
            output += "what/";
        }
        for (String s : what) {
            s = URLEncoder.encode(s, "UTF-8");
            output += s;
            output += "/";
        }

        if (where.size() > 0) {
            output += "where/";
        }
        for (String s : where) {
            s = URLEncoder.encode(s, "UTF-8");
            output += s;
            output += "/";
        }

        if (when.size() > 0) {
            output += "when/";
        }
        for (String s : when) {
            s = URLEncoder.encode(s, "UTF-8");
            output += s;
            output += "/";
        }
        return output;
    }

    public final static String getSlashedUrl(String request_url) {
        String[] split = request_url.split("&");
        for (int i = 0; i <= split.length - 1; i++) // remove these special cases from our slashed url
        {
            // contains() also matches names ending in "q" such as "freq=". The first part is never
            // removed, because the replacement looks for a leading "&".
            if (split[i].contains("q=") || split[i].contains("sort=")) {
                request_url = request_url.replace("&" + split[i], "");
            }
        }
        // The order matters: spaces become "+", then every "+" becomes "%2b", so spaces and
        // literal plus signs both end as "%2b". Example: "/s?who=a b" gives "/s/who/a%2bb/".
        request_url =
                request_url.replace("?", "/").replace("=", "/").replace("&", "/").replace(" ", "+").replace("+", "%2b").replace(
                        " ", "%2b").replace(",", "%2c").replace(":", "%3a");
        // A trailing "/" is always present in the result.
        if (!request_url.substring(request_url.length() - 1).equals("/")) {
            request_url = request_url + "/";
        }
        return request_url;
    }

    //strips everything from the first "&" on
    public final static String stripAllParameters(String url) {
        // The first pair after "?" survives. Example: "/a?x=1&y=2" gives "/a?x=1".
        if (url.contains("&")) {
            return url.substring(0, url.indexOf("&"));
        } else {
            return url;
        }
    }

    public final static String createSlashedURLForGroup(String URI) {

        // Only the first "?" and the first "=" change. Example: "group?mediaGroupId=5" gives
        // "group/mediaGroupId/5".
        return URI.replaceFirst("\\?", "/").replaceFirst("=", "/");
    }

    public final static String revertURLForGroup(String URI) {

        // This is the inverse of createSlashedURLForGroup. In the replacement, "\\?" yields a
        // literal "?".
        return URI.replaceFirst("group/", "group\\?").replaceFirst("mediaGroupId/", "mediaGroupId=");
    }

    public final static ArrayList<String> setupWho(String URI) {
        return UrlUtils.getWhoListFromURL(URI);
    }

    public final static ArrayList<String> setupWhat(String URI) {
        return UrlUtils.getWhatListFromURL(URI);
    }

    public final static ArrayList<String> setupWhere(String URI) {
        return UrlUtils.getWhereListFromURL(URI);
    }

    public final static ArrayList<String> setupWhen(String URI) {
        return UrlUtils.getWhenListFromURL(URI);
    }

    /**
     * Switches an https url to http; other urls come back unchanged.
     */
    public static String forceHttp(String url) {
        if (url != null && url.startsWith("https://")) {
            return "http://" + url.substring("https://".length());
        }
        return url;
    }

    /**
     * Switches an http url to https; other urls come back unchanged.
     */
    public static String forceHttps(String url) {
        if (url != null && url.startsWith("http://")) {
            return "https://" + url.substring("http://".length());
        }
        return url;
    }

    /**
     * Removes a ";jsessionid=..." path parameter (up to the query string).
     */
    public static String removeJsessionParameter(String url) {
        if (url == null) {
            return null;
        }
        return url.replaceAll("(?i);jsessionid=[^?#/]*", "");
    }

    /**
     * Trims the url and drops any jsessionid path parameter from it.
     */
    public static String cleanupUrl(String url) {
        return removeJsessionParameter(StringUtils.trim(url));
    }

    /**
     * Drops the characters that let a value break out of an html attribute or script: angle
     * brackets, quotes, back ticks, and "javascript:" prefixes.
     */
    public static String sanitize(String value) {
        if (value == null) {
            return null;
        }
        String toReturn = value.replaceAll("[<>\"'`]", "");
        return toReturn.replaceAll("(?i)javascript:", "");
    }

    /**
     * Url-decodes the value (UTF-8) and then sanitizes it. A value that cannot be decoded is
     * sanitized as given.
     */
    public static String decodeAndSanitize(String value) {
        if (value == null) {
            return null;
        }
        String decoded = value;
        try {
            decoded = URLDecoder.decode(value.replaceAll("%(?![0-9a-fA-F]{2})", "%25"), "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            decoded = value;
        }
        return sanitize(decoded);
    }

    /**
     * Decodes and sanitizes the value, then escapes it for use inside html.
     */
    public static String decodeSanitizeForHtml(String value) {
        return org.apache.commons.lang.StringEscapeUtils.escapeHtml(decodeAndSanitize(value));
    }

    /**
     * The url-decoded value of a token parameter in the url, or null.
     */
    public static String extractTokenFromUrl(String url, String parameterName) {
        String value = url == null ? null : StringUtils.trimToNull(getParameter(url, parameterName));
        if (value != null) {
            try {
                value = URLDecoder.decode(value, "UTF-8");
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                // keep the raw value
            }
        }
        return value;
    }
}
