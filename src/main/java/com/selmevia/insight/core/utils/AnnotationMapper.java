/*
 * Maps annotations between forms. Annotation objects become PublisherAnnotation index documents,
 * one per annotation plus a parent document per media, and W3C Web Annotation JSON becomes an
 * Annotation. The JSON path reads the target for canvas, manifest and media id. It then flattens
 * the selectors with collectSelectors and turns a fragment or an SVG path or polygon into bounds
 * and a point string via svgOutline and outlinePoints. It builds history entries from the bodies
 * using parseCreated and userIdOf. Every method is static and shares only the logger and the
 * precompiled patterns.
 */
package com.selmevia.insight.core.utils;

import com.selmevia.insight.core.domain.Annotation;
import com.selmevia.insight.core.domain.AnnotationHistory;
import com.selmevia.insight.core.domain.LunaMedia;
import com.selmevia.publisher.common.domain.PublisherAnnotation;
import com.selmevia.publisher.common.domain.PublisherMedia;
import com.talrabex.insight.server.SimpleDate;

import de.digitalcollections.iiif.model.sharedcanvas.Manifest;

import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.PathIterator;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.batik.parser.AWTPathProducer;
import org.apache.batik.parser.AWTPolygonProducer;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class AnnotationMapper {
    protected static Log logger = LogFactory.getLog(AnnotationMapper.class);

    /**
     * An exception while filling is logged and the document is returned with the fields added so
     * far; a null annotation fails on the first getter and yields an empty document. Optional
     * values are written only when non-null.
     */
    public static PublisherAnnotation createPublisherAnnotation(Annotation annot) {
        PublisherAnnotation pa = new PublisherAnnotation();

        try {
            pa.addField(PublisherAnnotation.ANNOTATION_ID, annot.getId());
            pa.addField(PublisherAnnotation.USER_ID, annot.getUserId());
            pa.addField(PublisherAnnotation.MEDIA_ID, annot.getMediaId());
            pa.addField(PublisherAnnotation.MEDIA_COLLECTION_ID,
                    InsightCoreUtils.getCollectionIdFromLunaMediaId(annot.getMediaId()));
            pa.addField(PublisherAnnotation.MEDIA_GROUP_ID, annot.getMgid());

            if (annot.getColor() != null)
                pa.addField("color", annot.getColor());

            if (annot.getAnnotationUri() != null)
                pa.addField(PublisherAnnotation.ANNOTATION_URI, annot.getAnnotationUri());
            if (annot.getContextUri() != null)
                pa.addField("context", annot.getContextUri());
            if (annot.getManifestUri() != null)
                pa.addField(PublisherAnnotation.MANIFEST_URI, annot.getManifestUri());
            if (annot.getCanvasUri() != null)
                pa.addField(PublisherAnnotation.CANVAS_URI, annot.getCanvasUri());
            if (annot.getCollectionUri() != null)
                pa.addField(PublisherAnnotation.COLLECTION_URI, annot.getCollectionUri());
            if (annot.getSelector() != null)
                pa.addField(PublisherAnnotation.SELECTOR, annot.getSelector());
            // where the annotation came from (an import's source), read by replaceSourceValuesInAnnotationIndex
            // and deleteAnnotationsBySource
            if (annot.getSource() != null)
                pa.addField(PublisherAnnotation.SOURCE, annot.getSource());

            // The raw markup goes to the full-text field unchanged, while Jsoup's text() strips
            // the tags for the search field, so "<p>red roof</p>" is stored there as "red roof".
            if (annot.getAnnotation() != null) {
                pa.addField(PublisherAnnotation.FULL_TEXT_SEARCH_FIELD, annot.getAnnotation());
                Document doc = Jsoup.parse(annot.getAnnotation());
                pa.addField(PublisherAnnotation.ANNOTATION_SEARCH_FIELD, doc.text());
            }

        } catch (Exception e) {
            logger.error("conversion manifest to publisher media failed", e);
        }

        return pa;
    }

    public static void populatePublisherAnnotation(PublisherAnnotation pa, Manifest m) {
    }

    /**
     * The parent document of a media in the annotation index: keyed by the media id, it holds the
     * plain text of all the media's annotations, so media can be found by their annotations.
     */
    public static PublisherAnnotation createPublisherAnnotationParentDoc(String mediaId, List<Annotation> annotations) {
        PublisherAnnotation pa = new PublisherAnnotation();
        pa.addField(PublisherAnnotation.MEDIA_ID, mediaId);
        pa.addField(PublisherAnnotation.MEDIA_COLLECTION_ID, InsightCoreUtils.getCollectionIdFromLunaMediaId(mediaId));
        // A null list gives a document with only the media and collection ids; null annotations
        // and blank texts are skipped, and each remaining text is added under the same field name.
        if (annotations != null) {
            for (Annotation annot : annotations) {
                if (annot != null && StringUtils.isNotBlank(annot.getAnnotation())) {
                    pa.addField(PublisherMedia.ANNOTATION_SEARCH_FIELD, Jsoup.parse(annot.getAnnotation()).text());
                }
            }
        }
        return pa;
    }

    /**
     * DOTALL lets an SVG span line breaks, and the reluctant .*? ends each match at the nearest
     * </svg>, so "<svg>a</svg> x <svg>b</svg>" gives two matches and " x " stays outside both.
     */
    private static final Pattern SVG_ELEMENT = Pattern.compile("(?s)<svg.*?</svg>");

    /**
     * Turns the double quotes inside SVG markup (escaped or not) into single quotes, so the SVG can
     * stand in a JSON string: {"value":"<svg xmlns="..."/>"} becomes {"value":"<svg
     * xmlns='...'/>"}. Text outside the SVG is left as it is.
     */
    public static String fixSvgQuotes(String text) {
        if (text == null) {
            return null;
        }
        Matcher m = SVG_ELEMENT.matcher(text);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            // Escaped quotes must be replaced first: replacing plain quotes first would turn \"
            // into \' and leave the backslash behind.
            String svg = m.group().replace("\\\"", "'").replace("\"", "'");
            // quoteReplacement stops appendReplacement from reading $ or \ in the SVG as group
            // references or escapes, which could throw or alter the text.
            m.appendReplacement(sb, Matcher.quoteReplacement(svg));
        }
        // appendTail copies the text after the last match; with no SVG at all the whole input
        // comes back unchanged.
        m.appendTail(sb);
        return sb.toString();
    }

    /**
     * No user map is passed, so history user ids come only from numeric creator names, and the
     * selector is rebuilt in its stored form.
     */
    public static Annotation webAnnoToAnnotation(JSONObject json, String iiifBaseUrl, LunaMedia media,
            String manifestUri, String canvasUri) {
        return webAnnoToAnnotation(json, iiifBaseUrl, media, manifestUri, canvasUri, null, true);
    }

    /**
     * Reads a W3C Web Annotation (IIIF 3) into an Annotation; the reverse of IiifMapper.toIiif3.
     * Each body becomes a history entry (value, purpose, creator, created), the newest one the
     * annotation's text. The target gives the canvas and manifest unless canvasUri and manifestUri
     * are given, and its fragment or SVG selector the position, size and outline.
     *
     * @param userMap user names by user id, to know the creators of the bodies by name; or null
     * @param storedSelector true to keep the selector the way the annotations store it (an
     *            oa:Choice of the fragment and the SVG), false to keep it as the JSON gives it
     */
    public static Annotation webAnnoToAnnotation(JSONObject json, String iiifBaseUrl, LunaMedia media,
            String manifestUri, String canvasUri, Map<Integer, String> userMap, boolean storedSelector) {
        Annotation annot = new Annotation();

        // The id is read from "id" or, failing that, "@id"; the numeric id is the last path
        // segment, so ".../annotation/42" gives 42 and a non-numeric segment gives 0.
        String annotationUri = json.optString("id", json.optString("@id", null));
        if (StringUtils.isNotBlank(annotationUri)) {
            annot.setAnnotationUri(annotationUri);
            annot.setId(NumberUtils.toInt(StringUtils.substringAfterLast(annotationUri, "/"), 0));
        }
        if (json.has("@context")) {
            Object context = json.get("@context");
            // An array context contributes only its first entry; any other value is stored in its
            // string form.
            annot.setContextUri(context instanceof JSONArray ? ((JSONArray) context).optString(0) : String.valueOf(context));
        }

        // the target: a uri, or an object with its source and selector
        Object target = json.opt("target");
        // Only the first of several targets is read.
        if (target instanceof JSONArray) {
            target = ((JSONArray) target).opt(0);
        }
        Object selector = null;
        String source = null;
        if (target instanceof JSONObject) {
            JSONObject t = (JSONObject) target;
            source = t.optString("source", t.optString("id", null));
            selector = t.opt("selector");
            Object partOf = t.opt("partOf");
            if (partOf instanceof JSONArray) {
                partOf = ((JSONArray) partOf).opt(0);
            }
            // The manifest comes from the target's partOf only when the caller gave none.
            if (manifestUri == null && partOf instanceof JSONObject) {
                manifestUri = ((JSONObject) partOf).optString("id", null);
            }
        } else if (target != null) {
            source = String.valueOf(target);
        }
        String fragment = null;
        // A fragment on the source uri is split off, so ".../canvas/c1#xywh=10,20,30,40" leaves
        // ".../canvas/c1" as the canvas; a FragmentSelector read below replaces this fragment.
        if (source != null && source.contains("#")) {
            fragment = StringUtils.substringAfter(source, "#");
            source = StringUtils.substringBefore(source, "#");
        }
        // A canvasUri from the caller wins over the target, yet the fragment above is still taken
        // from the target's source.
        annot.setCanvasUri(canvasUri != null ? canvasUri : source);
        annot.setManifestUri(manifestUri);
        // The media id comes from the media object when given, else from the path segment after
        // "iiif/m/" in the canvas uri, so ".../iiif/m/abc/canvas/c1" gives "abc".
        if (media != null) {
            annot.setMediaId(media.getId());
        } else if (annot.getCanvasUri() != null && annot.getCanvasUri().contains("iiif/m/")) {
            annot.setMediaId(StringUtils.substringBefore(StringUtils.substringAfter(annot.getCanvasUri(), "iiif/m/"), "/"));
        }
        // Built only when the JSON gave no uri; no separator is added after the base, so a base
        // "B/" with media "abc" and id 42 gives "B/abc/annotation/42".
        if (annot.getAnnotationUri() == null && iiifBaseUrl != null && annot.getMediaId() != null && annot.getId() > 0) {
            annot.setAnnotationUri(iiifBaseUrl + annot.getMediaId() + "/annotation/" + annot.getId());
        }

        // the selectors: a fragment ("xywh=pixel:x,y,w,h") and an SVG outline
        String svg = null;
        List<Object> selectors = new ArrayList<Object>();
        // collectSelectors adds only JSON objects, so the cast below holds. When several selectors
        // share a type, the last one read wins. Types match by suffix ignoring case, so
        // "oa:SvgSelector" and "SvgSelector" are both read.
        collectSelectors(selector, selectors);
        for (Object o : selectors) {
            JSONObject sel = (JSONObject) o;
            String type = sel.optString("type", sel.optString("@type", ""));
            if (StringUtils.endsWithIgnoreCase(type, "FragmentSelector")) {
                fragment = sel.optString("value", null);
            } else if (StringUtils.endsWithIgnoreCase(type, "SvgSelector")) {
                svg = sel.optString("value", null);
            }
        }
        Rectangle bounds = null;
        // "xywh=pixel:10,20,30,40" loses its "pixel:" prefix and gives a 10,20,30,40 rectangle.
        // Fractions are truncated, so 10.7 becomes 10, and a non-number reads as 0. Anything but
        // four values after split, which drops empty items, leaves no bounds.
        if (fragment != null && fragment.contains("xywh=")) {
            String xywh = StringUtils.substringAfter(fragment, "xywh=");
            if (xywh.contains(":")) { // "pixel:"
                xywh = StringUtils.substringAfter(xywh, ":");
            }
            String[] dim = StringUtils.split(xywh, ',');
            if (dim.length == 4) {
                bounds = new Rectangle((int) NumberUtils.toFloat(dim[0]), (int) NumberUtils.toFloat(dim[1]),
                        (int) NumberUtils.toFloat(dim[2]), (int) NumberUtils.toFloat(dim[3]));
            }
        }
        // Fragment bounds win; the SVG outline's enclosing integer rectangle is used only when no
        // fragment gave four values.
        Shape outline = svg == null ? null : svgOutline(svg);
        if (bounds == null && outline != null) {
            bounds = outline.getBounds();
        }
        if (bounds != null) {
            annot.setxPos(bounds.x);
            annot.setyPos(bounds.y);
            annot.setfWidth(bounds.width);
            annot.setfHeight(bounds.height);
            // Image coordinates follow the SVG outline when there is one, else the rectangle,
            // which for 10,20,30,40 gives "10 20,40 20,40 60,10 60,10 20".
            annot.setImageCoordinates(outlinePoints(outline != null ? outline : bounds));
        }
        // With storedSelector false the target's selector is kept as raw JSON, or stays unset when
        // there was none. Otherwise it is rebuilt from the integer bounds, so
        // "xywh=pixel:10.5,20,30,40" becomes "xywh=10,20,30,40", and it is paired with the
        // quote-fixed SVG in an oa:Choice when there is one.
        if (!storedSelector) {
            if (selector != null) {
                annot.setSelector(selector.toString());
            }
        } else if (bounds != null || svg != null) {
            JSONObject fragSel = new JSONObject();
            fragSel.put("@type", "oa:FragmentSelector");
            // An SVG whose outline could not be read, with no fragment, leaves an empty fragment
            // value.
            fragSel.put("value", bounds == null ? "" : "xywh=" + bounds.x + "," + bounds.y + "," + bounds.width + "," + bounds.height);
            if (svg != null) {
                JSONObject svgSel = new JSONObject();
                svgSel.put("@type", "oa:SvgSelector");
                svgSel.put("value", fixSvgQuotes(svg));
                JSONObject choice = new JSONObject();
                choice.put("@type", "oa:Choice");
                choice.put("default", fragSel);
                choice.put("item", svgSel);
                annot.setSelector(choice.toString());
            } else {
                annot.setSelector(fragSel.toString());
            }
        }

        // the bodies: the text and who wrote it when
        List<AnnotationHistory> history = new ArrayList<AnnotationHistory>();
        Object bodies = json.opt("body");
        // A single body object is wrapped into a fresh array; a string or a missing body gives an
        // empty list and so no history.
        JSONArray bodyList = bodies instanceof JSONArray ? (JSONArray) bodies : new JSONArray();
        if (bodies instanceof JSONObject) {
            bodyList.add(bodies);
        }
        AnnotationHistory newest = null;
        for (int i = 0; i < bodyList.size(); i++) {
            // Entries that are not objects, such as plain strings, are skipped.
            if (!(bodyList.get(i) instanceof JSONObject)) {
                continue;
            }
            JSONObject body = bodyList.getJSONObject(i);
            AnnotationHistory hist = new AnnotationHistory();
            hist.setAnnotationId(annot.getId());
            hist.setValue(body.optString("value", null));
            hist.setPurpose(body.optString("purpose", null));
            Object creator = body.opt("creator");
            if (creator instanceof JSONObject) {
                String name = ((JSONObject) creator).optString("name", null);
                hist.setCreatorType(((JSONObject) creator).optString("type", null));
                hist.setCreatorName(name);
                // A creator that is not an object leaves name, type and user id unset.
                hist.setUserId(userIdOf(name, userMap));
            }
            // A missing or unreadable created date becomes the current time before SimpleDate
            // formats it.
            hist.setModifiedTimestamp(new SimpleDate(parseCreated(body.optString("created", null))).toString());
            history.add(hist);
            // The newest body is chosen by comparing timestamp strings, and >= lets a later body
            // with an equal timestamp replace an earlier one, so among ties the last body in the
            // array wins.
            if (newest == null || hist.getModifiedTimestamp().compareTo(newest.getModifiedTimestamp()) >= 0) {
                newest = hist;
            }
        }
        annot.setHistory(history);
        // With no object bodies the text and modified timestamp are left as the new Annotation had
        // them.
        if (newest != null) {
            annot.setAnnotation(newest.getValue());
            annot.setModifiedTimestamp(newest.getModifiedTimestamp());
        }
        return annot;
    }

    /**
     * Gathers the selector objects of a selector, a list of them or a choice of them.
     */
    private static void collectSelectors(Object selector, List<Object> selectors) {
        // An object holding default, item or items is a container and is not added itself. Its
        // parts are visited in that order, so a Choice of a fragment and an SVG yields [fragment,
        // svg]; strings and nulls are ignored.
        if (selector instanceof JSONArray) {
            for (Object o : (JSONArray) selector) {
                collectSelectors(o, selectors);
            }
        } else if (selector instanceof JSONObject) {
            JSONObject sel = (JSONObject) selector;
            if (sel.has("items") || sel.has("default") || sel.has("item")) {
                collectSelectors(sel.opt("default"), selectors);
                collectSelectors(sel.opt("item"), selectors);
                collectSelectors(sel.opt("items"), selectors);
            } else {
                selectors.add(sel);
            }
        }
    }

    /**
     * Group 1 is the first d attribute of a path tag, in either quote style; the whitespace
     * required right before d keeps attributes such as id from matching.
     */
    private static final Pattern SVG_PATH = Pattern.compile("<path[^>]*?\\sd\\s*=\\s*[\"']([^\"']*)[\"']");
    /**
     * Same for the points list of a polygon or polyline tag.
     */
    private static final Pattern SVG_POINTS = Pattern.compile("<poly(?:gon|line)[^>]*?\\spoints\\s*=\\s*[\"']([^\"']*)[\"']");

    /**
     * The outline the first path or polygon of the SVG draws, or null.
     */
    private static Shape svgOutline(String svg) {
        // A path is tried before any polygon wherever each sits in the markup, and only the first
        // match is used; a Batik parse error is logged and yields null, so no bounds come from the
        // SVG.
        try {
            Matcher m = SVG_PATH.matcher(svg);
            if (m.find()) {
                return AWTPathProducer.createShape(new StringReader(m.group(1)), PathIterator.WIND_NON_ZERO);
            }
            m = SVG_POINTS.matcher(svg);
            if (m.find()) {
                return AWTPolygonProducer.createShape(new StringReader(m.group(1)), PathIterator.WIND_NON_ZERO);
            }
        } catch (Exception e) {
            logger.error("Cannot read the svg outline: " + svg, e);
        }
        return null;
    }

    /**
     * The outline's corner points as "x y,x y,...", closed (the last point is the first), as the
     * annotation index keeps image coordinates.
     */
    private static String outlinePoints(Shape outline) {
        StringBuilder sb = new StringBuilder();
        String first = null;
        String last = null;
        double[] c = new double[6];
        // Flattening with a limit of 1.0 turns curves into straight segments off by at most one
        // unit; coordinates are truncated to int and a point equal to the one before it is
        // dropped.
        for (PathIterator it = outline.getPathIterator(null, 1.0); !it.isDone(); it.next()) {
            int type = it.currentSegment(c);
            // A close segment carries no coordinates, so the stale values left in c must not be
            // read.
            if (type == PathIterator.SEG_CLOSE) {
                continue;
            }
            String point = (int) c[0] + " " + (int) c[1];
            if (first == null) {
                first = point;
            }
            if (!point.equals(last)) {
                sb.append(sb.length() == 0 ? "" : ",").append(point);
                last = point;
            }
        }
        // The first point is appended again only if the path did not already end there, so any
        // non-empty result is closed; an empty shape gives null.
        if (first != null && !first.equals(last)) {
            sb.append(",").append(first);
        }
        return sb.length() == 0 ? null : sb.toString();
    }

    /**
     * Reads "created" ("2022-05-20T12:45:02Z"); now when it is missing or unreadable.
     */
    private static Date parseCreated(String created) {
        if (StringUtils.isNotBlank(created)) {
            try {
                // A new formatter per call, since SimpleDateFormat is not thread-safe; the pattern
                // needs a literal trailing Z, so fractional seconds or a "+02:00" offset fail to
                // parse and fall back to now.
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
                // The Z is matched as a literal, not read, so this zone makes the time count as
                // UTC.
                df.setTimeZone(TimeZone.getTimeZone("Zulu"));
                return df.parse(created);
            } catch (Exception e) {
                logger.debug("Cannot read created date: " + created);
            }
        }
        return new Date();
    }

    /**
     * The id of the user of that name in the map, or the name itself when it is a user id (the
     * way toIiif3 names unknown creators); else 0.
     */
    private static int userIdOf(String name, Map<Integer, String> userMap) {
        if (name == null) {
            return 0;
        }
        // The first entry whose name matches exactly is returned, so with duplicate names the
        // map's iteration order decides; a name found here wins even if it is numeric.
        if (userMap != null) {
            for (Map.Entry<Integer, String> e : userMap.entrySet()) {
                if (name.equals(e.getValue())) {
                    return e.getKey();
                }
            }
        }
        // A name not in the map gives its number when numeric, so "17" gives 17 and "x7" gives 0.
        return NumberUtils.toInt(name, 0);
    }

    public static void main(String args[]) {
        String payloadRequest = "{" +
                "  \"@context\": \"http://iiif.io/api/presentation/2/context.json\"," +
                "  \"@type\": \"oa:Annotation\"," +
                "  \"motivation\": [" +
                "    \"oa:commenting\"" +
                "  ]," +
                "  \"resource\": [" +
                "    {" +
                "      \"@type\": \"dctypes:Text\"," +
                "      \"format\": \"text/html\"," +
                "      \"chars\": \"<p>haha</p>\"" +
                "    }" +
                "  ]," +
                "  \"on\": [" +
                "    {" +
                "      \"@type\": \"oa:SpecificResource\"," +
                "      \"full\": \"https://annotations-test.example/luna/servlet/iiif/m/luna715~18~18~2~100012703/canvas/c1\"," +
                "      \"selector\": {" +
                "        \"@type\": \"oa:Choice\"," +
                "        \"default\": {" +
                "          \"@type\": \"oa:FragmentSelector\"," +
                "          \"value\": \"xywh=77,43,135,152\"" +
                "        }," +
                "        \"item\": {" +
                "          \"@type\": \"oa:SvgSelector\"," +
                "          \"value\": \"<svg xmlns='http://www.w3.org/2000/svg'><path xmlns=\\\"http://www.w3.org/2000/svg\\\" d=\\\"M119.87618,89.17465c-1.8497,0 -4.88934,-1.78394 -8.49788,-1.06224c-8.70005,1.74001 -16.2314,12.53513 -20.18247,19.12023c-2.87883,4.79805 -9.35307,10.22177 -10.62235,15.93353c-3.57925,16.10664 -6.38253,30.69499 3.18671,44.61388c10.18975,14.82145 32.90499,17.48992 48.86282,21.24471c9.18981,2.16231 16.79314,5.05426 26.55588,5.31118c2.58216,0.06795 35.59797,2.6425 41.42717,-3.18671c5.17667,-5.17667 6.03378,-17.88938 7.43565,-24.43141c2.72619,-12.7222 5.40101,-28.14132 3.18671,-41.42717c-1.08042,-6.48255 -6.96881,-12.42884 -10.62235,-16.99576c-9.9668,-12.45851 -19.71356,-24.26873 -31.86706,-33.99153c-16.99372,-13.59498 -19.59882,-30.80482 -43.55165,-30.80482c-1.00138,0 -5.24052,-0.56644 -6.37341,0c-4.78419,2.3921 -4.55291,7.2853 -6.37341,12.74682c-8.02827,24.0848 13.0369,34.35413 25.49365,49.92506c4.35479,5.44349 8.71059,11.61412 12.74682,16.99576c1.91936,2.55915 14.13482,18.79448 8.49788,24.43141c-2.96449,2.96449 -12.97493,1.84643 -16.99576,3.18671c-1.85712,0.61904 -8.52219,6.3491 -10.62235,4.24894c-2.14207,-2.14207 -14.32602,-22.85222 -10.62235,-26.55588c3.26126,-3.26126 15.33412,-1.06224 20.18247,-1.06224\\\" data-paper-data=\\\"{&quot;strokeWidth&quot;:1,&quot;deleteIcon&quot;:null,&quot;editable&quot;:true,&quot;annotation&quot;:null}\\\" id=\\\"smooth_path_bd26ec95-9188-4b2f-8700-0c6af1d5bd99\\\" fill=\\\"none\\\" fill-rule=\\\"nonzero\\\" stroke=\\\"#00bfff\\\" stroke-width=\\\"1\\\" stroke-linecap=\\\"butt\\\" stroke-linejoin=\\\"miter\\\" stroke-miterlimit=\\\"10\\\" stroke-dasharray=\\\"\\\" stroke-dashoffset=\\\"0\\\" font-family=\\\"none\\\" font-weight=\\\"none\\\" font-size=\\\"none\\\" text-anchor=\\\"none\\\" style=\\\"mix-blend-mode: normal\\\"/></svg>\"" +
                "        }" +
                "      }," +
                "      \"within\": {" +
                "        \"@id\": \"https://annotations-test.example/luna/servlet/iiif/m/luna715~18~18~2~100012703/manifest\"," +
                "        \"@type\": \"sc:Manifest\"" +
                "      }" +
                "    }" +
                "  ]" +
                "}";

        JSONObject jsonObj = JSONObject.fromObject(payloadRequest);
        Object o = jsonObj.get("motivation");
        // A one-element motivation array is replaced by its single value, so ["oa:commenting"]
        // becomes "oa:commenting"; arrays of other sizes stay as they are.
        if (o instanceof JSONArray && ((JSONArray) o).size() == 1) {
            Object motObj = ((JSONArray)o).get(0);
            jsonObj.put("motivation", motObj);
        }

        String iiifBaseUrl = "http://iiif-dev.example/luna/servlet/iiif";
    }
}
