/*
 * Builds an Atom feed from a model map. buildFeedMetadata sets the feed's self link, title, link
 * and description from the collection and group data in the model. It also sets the published date
 * to the newest processed time among the results. buildFeedEntries turns each MediaResult into an
 * entry that carries Media RSS foreign markup and an HTML description of field values. Both
 * methods read the result list only through fetchObject, so a subclass that overrides it changes
 * the source for both. Video and audio entries take their URLs from the MULTIMEDIA list, and their
 * MIME type from a MimetypesFileTypeMap extended with the comma-separated mimeTypes setting.
 */
package com.selmevia.insight.web.servlet.view;

import com.selmevia.insight.core.MessageManager;
import com.selmevia.insight.core.domain.ExternalMedia;
import com.selmevia.insight.core.domain.LunaMedia;
import com.selmevia.insight.core.domain.Media;
import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.insight.core.domain.MediaFieldValue;
import com.selmevia.insight.core.domain.search.MediaResult;
import com.selmevia.insight.core.domain.search.lucene.LuceneMediaResult;
import com.selmevia.insight.core.utils.FileUtils;
import com.selmevia.insight.core.utils.ParsingUtils;
import com.selmevia.insight.core.utils.UrlUtils;
import com.selmevia.insight.web.ParameterManager;
import com.selmevia.insight.web.WebMessageManager;
import com.rometools.rome.feed.synd.SyndContentImpl;
import com.rometools.rome.feed.synd.SyndEntryImpl;
import com.rometools.rome.feed.synd.SyndFeed;
import com.rometools.rome.feed.synd.SyndLinkImpl;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.activation.MimetypesFileTypeMap;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringEscapeUtils;
import org.jdom2.Element;
import org.jdom2.Namespace;
import org.jdom2.output.XMLOutputter;

/**
 * An extension of the AbstractAtomFeedView that takes in clear objects and uses them to
 * populate the feed metadata and entries.  Mime type detection can be configured through
 * the setters.
 */
public class SimpleContentAtomView extends AbstractAtomFeedView
{

	// the object names to grab from the model
    public final static String OBJECT_TO_CONVERT = "object";
    /**
     * Model key read by fetchObject; its value is treated as a list of MediaResult.
     */
    public final static String OBJECTS_TO_CONVERT = "objects";
    /**
     * Model key for a HashMap holding mgid, groupName and isFullData. Both builders cast and read
     * it without a null check, so it must be present when collections is a List and whenever
     * entries are built.
     */
    public final static String META = "meta";
    public final static String COLLECTIONS = "collections";
    /**
     * Model key for the total media count, used only in a group feed's description.
     */
    public final static String TOTALMEDIACOUNTS = "totalMediaCount";
    /**
     * Model key for the list of Media searched for each video or audio entry's source URL; it is
     * cast to a List when such an entry is built.
     */
    public final static String MULTIMEDIA = "multimedia";
    /**
     * Model key for a String used as the description of collection feeds.
     */
    public final static String ADDITIONALMESSAGE = "additionalMessage";

    // List of mime types to loop through for Mime type detection if you don't have a default local mime type file set up
    public String mimeTypes;
    protected String defaultExtension;

    /**
     * Collection handling runs only when the COLLECTIONS entry is a List. The published date is
     * set only when the objects entry is an ArrayList.
     */
    protected void buildFeedMetadata(Map model, SyndFeed feed, HttpServletRequest request)
    {

        Object objects = fetchObject(model, request);
        Object meta = model.get(META);
        Object collections = model.get(COLLECTIONS);
        Object mediaCount = model.get(TOTALMEDIACOUNTS);
        Object additionalMessage = model.get(ADDITIONALMESSAGE);

        String path = request.getScheme() + "://" + request.getServerName() + (request.getServerPort() == 80 ? "" : ":" + request.getServerPort());

        if (collections instanceof List)
        {

            // Full request URL with its query string; the rand parameter is stripped, so the feed
            // id and self link do not carry it.
            String url = path + request.getRequestURI() + (request.getQueryString() == null ? "" : "?" + request.getQueryString());
            url = UrlUtils.stripParameter(url, "rand");
            feed.setUri(url);

            SyndLinkImpl link = new SyndLinkImpl();
            link.setHref(url);
            link.setRel("self");
            List links = new ArrayList();
            links.add(link);
            feed.setLinks(links);

            // A positive mgid means a group feed, which takes precedence over any collection
            // title. mgid must be an Integer in meta, or the unboxing fails.
            if (((Integer) ((HashMap) meta).get("mgid")).intValue() > 0)
            {
                feed.setTitle((String) ((HashMap) meta).get("groupName"));
                feed.setLink(ParameterManager.getWebAppServletContext(request) + "/view/group/" + ((HashMap) meta).get("mgid"));
                feed.setDescription("Media count: " + mediaCount);

            } else if (collections instanceof List)
            {

                List<MediaCollection> list = (List) collections;
                // With several collections, ids are joined with commas and names with comma-space;
                // e.g. collections 3 "Maps" and 7 "Prints" give the title "Multiple Collections:
                // Maps, Prints" and a link ending in ?cic=3,7.
                if (list.size() > 1)
                {
                    String mcIds = "";
                    String mcNames = "";

                    for (MediaCollection mc : list)
                    {
                        // The separator goes before every item except the first, which is detected
                        // by mcIds still being empty.
                        if (mcIds.length() != 0)
                        {
                            mcIds += ",";
                            mcNames += ", ";
                        }
                        mcIds += mc.getId();
                        mcNames += mc.getCollectionName();
                    }

                    feed.setTitle("Multiple Collections: " + mcNames);
                    feed.setLink(ParameterManager.getWebAppServletContext(request) + "?cic=" + mcIds);
                    feed.setDescription((String) additionalMessage);
                } else if (list.size() != 0)
                {

                    feed.setTitle(list.get(0).getCollectionName());
                    feed.setLink(ParameterManager.getWebAppServletContext(request) + "/" + list.get(0).getId());
                    feed.setDescription((String) additionalMessage);
                } else
                {
                    // With an empty collection list, the title, link and description come from
                    // localized default messages.
                    feed.setTitle(WebMessageManager.getMessage(MessageManager.MessageKeys.RSS_DEFAULT_TITLE, request));
                    feed.setLink(WebMessageManager.getMessage(MessageManager.MessageKeys.RSS_DEFAULT_LINK, request));
                    feed.setDescription(WebMessageManager.getMessage(MessageManager.MessageKeys.RSS_DEFAULT_DESCRIPTION, request));
                }
            }
        }

        if (objects instanceof ArrayList)
        {
            List<MediaResult> contentList = (ArrayList) objects;
            // -1 means no timestamp was found yet; the loop keeps the largest _processedDateMilli
            // across all results.
            long feedLastMod = -1l;
            for (MediaResult content : contentList)
            {
                long lastMod = -1l;

                try
                {
                    // A result that is not a LuceneMediaResult, or lacks a parseable
                    // _processedDateMilli, throws here and is ignored, leaving lastMod at -1.
                    LuceneMediaResult lmr = (LuceneMediaResult) content;
                    lastMod = Long.parseLong((String) lmr.getAttributes().get("_processedDateMilli"));
                } catch (Exception e)
                {
                    // do nothing
                }

                if (lastMod > feedLastMod)
                    feedLastMod = lastMod;
            }

            // If no result had a timestamp, and for an empty list, the feed date falls back to the
            // current time.
            if (feedLastMod == -1l)
            {
                feedLastMod = System.currentTimeMillis();
            }

            feed.setPublishedDate(new Date(feedLastMod));
        }

    }


    /**
     * Subclasses must implement this method to generate the entries for an Atom feed.
     *
     * @param model      the model Map
     * @param httpServletRequest the request
     * @param httpServletResponse the response
     * @return the feed entries
     */
    protected List buildFeedEntries(Map model, HttpServletRequest httpServletRequest,
                                    HttpServletResponse httpServletResponse) throws Exception
    {
        // Base URL for detail links; unlike the metadata path, this one includes the context path.
        String path = httpServletRequest.getScheme() + "://" + httpServletRequest.getServerName() + (
                httpServletRequest.getServerPort() == 80 ? "" :
                        ":" + httpServletRequest.getServerPort());
        path += httpServletRequest.getContextPath();

        List entries = new ArrayList();
        Object objects = fetchObject(model, httpServletRequest);
        Object multimedia = model.get(MULTIMEDIA);
        Object meta = model.get(META);
        // Entries are built only when the objects entry is a List; otherwise the returned list is
        // empty.
        if (objects instanceof List)
        {
            List<MediaResult> contentList = (List) objects;
            for (MediaResult content : contentList)
            {

                long lastMod = -1l;
                SyndEntryImpl entry = new SyndEntryImpl();

                Namespace mRssNS = Namespace.getNamespace("media", "http://search.yahoo.com/mrss/");
                List<Element> foreignMarkup = new ArrayList<Element>();
                List<Element> tempForeignMarkup = new ArrayList();

                if (content instanceof MediaResult)
                {
                    try
                    {
                        LuceneMediaResult lmr = (LuceneMediaResult) content;
                        // Same timestamp lookup as the feed metadata, but each entry falls back to
                        // the current time on its own.
                        lastMod = Long.parseLong((String) lmr.getAttributes().get("_processedDateMilli"));
                    } catch (Exception e)
                    {
                        // do nothing
                    }

                    if (lastMod == -1l)
                    {
                        lastMod = System.currentTimeMillis();
                    }

                    // The link and the id are the same detail URL, built from the result's
                    // identity.
                    entry.setLink(path + "/servlet/detail/" + content.getIdentity().toString());
                    entry.setUri(path + "/servlet/detail/" + content.getIdentity().toString());


                    entry.setTitle(content.getDisplayName());
                    entry.setPublishedDate(new Date(lastMod));

                    // Add the related metadata as Media RSS elements
                    foreignMarkup.add(new Element("title", mRssNS).setText(content.getDisplayName()));
                    Element eContent = new Element("content", mRssNS);

                    // Images use size 1 as the thumbnail and size 2 as the content URL. Video and
                    // audio take the content URL from the multimedia list. Anything else uses the
                    // two sizes with no medium attribute.
                    if (content.isImage())
                    {
                        foreignMarkup.add(new Element("thumbnail", mRssNS).setAttribute("url", rssSupportedUrl(content.getUrlSize1(), httpServletRequest)));
                        eContent.setAttribute("medium", "image");
                        eContent.setAttribute("url", rssSupportedUrl(content.getUrlSize2(), httpServletRequest));
                    } else if (content.isVideo() || content.isAudio())
                    {
                        foreignMarkup.add(new Element("thumbnail", mRssNS).setAttribute("url", rssSupportedUrl(content.getUrlSize1(), httpServletRequest)));
                        // medium is set only for the exact upper-case names VIDEO and AUDIO, and
                        // is written in lower case.
                        if (content.getMediaType().equals("VIDEO") || content.getMediaType().equals("AUDIO"))
                        {
                            eContent.setAttribute("medium", content.getMediaType().toLowerCase());
                        }
                        // If no multimedia item matches the identity, the lookup returns null,
                        // which rssSupportedUrl turns into an empty url.
                        eContent.setAttribute("url", rssSupportedUrl(getUrlSourceFromMultimediaList(content.getIdentity().toString(), multimedia), httpServletRequest));
                        eContent.setAttribute("type", rssSupportedUrl(getMimeType(getUrlSourceFromMultimediaList(content.getIdentity().toString(), multimedia)), httpServletRequest));
                    } else
                    {
                        foreignMarkup.add(new Element("thumbnail", mRssNS).setAttribute("url", rssSupportedUrl(content.getUrlSize1(), httpServletRequest)));
                        eContent.setAttribute("url", rssSupportedUrl(content.getUrlSize2(), httpServletRequest));
                    }

                    foreignMarkup.add(eContent);

                    entry.setForeignMarkup(foreignMarkup);

                    SyndContentImpl description = new SyndContentImpl();
                    description.setType("text/html");

                    // The description is a p element holding the size-1 image, followed by one P
                    // per field. XMLOutputter serializes it, so the text is XML-escaped.
                    Element body = new Element("p");
                    Element img = new Element("IMG");

                    img.setAttribute("src", rssSupportedUrl(content.getUrlSize1(), httpServletRequest));
                    body.addContent(img);

                    // display either full or preview data
                    List contents = null;
                    // isFullData of "true" or "1", in any case, selects all field values sorted by
                    // display order. Any other value, or no value, selects the preview values in
                    // their given order.
                    String isFullData = (String) ((HashMap) meta).get("isFullData");

                    if ((isFullData != null) && (isFullData.equalsIgnoreCase("true") || isFullData.equalsIgnoreCase("1")))
                    {
                        contents = content.getFieldValues();
                        // Sorts the list returned by getFieldValues in place.
                        Collections.sort(contents, fieldValueDisplayOrderComparator);
                    } else
                    {
                        contents = content.getPreviewFieldValues();
                    }


                    for (Object fieldValue : contents)
                    {
                        MediaFieldValue mfv = (MediaFieldValue) fieldValue;
                        Element p = new Element("P");
                        Element b = new Element("B");
                        Element s = new Element("SPAN");

                        p.addContent(b.setText(mfv.getField().getDisplayName() + ": "));
                        // Values are HTML-unescaped first, so the outputter escapes them exactly
                        // once; e.g. &amp; in a value becomes & and is written back as &amp;.
                        p.addContent(s.setText(StringEscapeUtils.unescapeHtml(mfv.getValue().toString())));

                        body.addContent(p);
                    }

                    XMLOutputter outputter = new XMLOutputter();
                    description.setValue(outputter.outputString(body));
                    entry.setDescription(description);
                    entries.add(entry);
                }

            }
        }

        return entries;
    }

    /**
     * Hook for subclasses: both builders get the result list only from here, and here it is the
     * OBJECTS_TO_CONVERT entry.
     */
    protected Object fetchObject(Map model, HttpServletRequest request)
    {
        return model.get(OBJECTS_TO_CONVERT);
    }

    private String rssSupportedUrl(String path, HttpServletRequest request)
    {
        if (path == null)
            return "";

        return (path.startsWith("/luna") ? request.getScheme() + "://" + request.getServerName() + (
                request.getServerPort() == 80 ? "" : ":" + request.getServerPort()) + path : path);
    }

    /**
     * Returns the URL of the first Media whose identity matches mid, or null if none does.
     * LunaMedia identity is compared with equals against mid, ExternalMedia identity as a string
     * ignoring case, and other Media types are skipped.
     */
    private String getUrlSourceFromMultimediaList(String mid, Object multimedia)
    {
        for (Media em : (List<Media>) multimedia)
        {
            if (em instanceof LunaMedia)
            {
                LunaMedia lm = (LunaMedia) em;
                if (lm.getIdentity().equals(mid))
                {
                    return ((LunaMedia) em).getUrlSource();
                }
            } else if (em instanceof ExternalMedia)
            {
                ExternalMedia emedia = (ExternalMedia) em;
                if (emedia.getIdentity().toString().equalsIgnoreCase(mid))
                {
                    return emedia.getLargestUrlAvailable();
                }
            }

        }

        return null;
    }

    /**
     * Comma-separated entries that are added to a fresh MIME map on each lookup.
     */
    public void setMimeTypes(String mime)
    {
        this.mimeTypes = mime;
    }

    public void setDefaultExtension(String defaultExtension)
    {
        this.defaultExtension = defaultExtension;
    }

    /**
     * A new map is built on every call, so the current mimeTypes value applies to each lookup. The
     * type is chosen from the file name derived from the URL.
     */
    private String getMimeType(String url)
    {
        String filename = FileUtils.getFullMediaFileNameFromUrl(url, false);
        File f = new File(filename);
        MimetypesFileTypeMap mtftm = new MimetypesFileTypeMap();

        mtftm = addMimeTypesToList(mtftm);

        return mtftm.getContentType(f);
    }

    private MimetypesFileTypeMap addMimeTypesToList(MimetypesFileTypeMap mftm)
    {
        // Each comma-separated piece is passed to addMimeTypes, which takes entries in the
        // mime.types line format.
        String[] mimeTypesArr = ParsingUtils.splitIgnoreCaseTrim(mimeTypes, ",");

        for (String m : mimeTypesArr)
        {
            mftm.addMimeTypes(m);
        }

        return mftm;
    }


    /**
     * Orders field values by their field's display order, ascending. It compares rather than
     * subtracts, so extreme int values cannot overflow.
     */
    private static Comparator fieldValueDisplayOrderComparator = new Comparator()
    {
        public int compare(Object f1, Object f2)
        {
            int d1 = ((MediaFieldValue) f1).getField().getDisplayOrder();
            int d2 = ((MediaFieldValue) f2).getField().getDisplayOrder();

            return (d1 < d2 ? -1 : (d1 == d2 ? 0 : 1));
        }
    };
}
