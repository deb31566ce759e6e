/*
 * Builds an Atom feed from a model of media search results. buildFeedMetadata sets the feed's self
 * link, title, link and description from the "collections" and "meta" entries, and its published
 * date from the newest result. buildFeedEntries turns each result into an entry carrying Media RSS
 * title, thumbnail and content elements plus an HTML description of its field values. Both methods
 * read the results through fetchObject. Video and audio entries find their source URL in the
 * "multimedia" list and guess its MIME type from the configured mime types, so setMimeTypes must
 * have been given a non-null value before such entries are built.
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
import com.sun.syndication.feed.synd.SyndContent;
import com.sun.syndication.feed.synd.SyndContentImpl;
import com.sun.syndication.feed.synd.SyndEntry;
import com.sun.syndication.feed.synd.SyndEntryImpl;
import com.sun.syndication.feed.synd.SyndFeed;
import com.sun.syndication.feed.synd.SyndLink;
import com.sun.syndication.feed.synd.SyndLinkImpl;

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
import org.jdom.Element;
import org.jdom.Namespace;
import org.jdom.output.XMLOutputter;

public class SimpleContentAtomView extends AbstractAtomFeedView {

	public static final String OBJECT_TO_CONVERT = "object";
	public static final String OBJECTS_TO_CONVERT = "objects";
	public static final String META = "meta";
	public static final String COLLECTIONS = "collections";
	public static final String TOTALMEDIACOUNTS = "totalMediaCount";
	public static final String MULTIMEDIA = "multimedia";	
	public static final String ADDITIONALMESSAGE = "additionalMessage";
	
	/**
	 * Comma-separated pieces of the configured string, each handed to
	 * MimetypesFileTypeMap.addMimeTypes whenever a MIME type is looked up.
	 */
	protected String[] mimeTypes;
	protected String defaultExtension;

	@SuppressWarnings("unchecked")
	@Override
	protected void buildFeedMetadata(Map model, SyndFeed feed, HttpServletRequest request) {
		
		Object obj = fetchObject(model, request);
		Object meta = model.get(META);
		Object cols = model.get(COLLECTIONS);
		Object mediaCount = model.get(TOTALMEDIACOUNTS);
		Object additionalMessage = model.get(ADDITIONALMESSAGE);

		String path = request.getScheme() + "://" + request.getServerName()
				+ (request.getServerPort() == 80 ? "" : ":" + request.getServerPort());

		// adding "self" link to the feed
		
		if(cols instanceof List){
			
			String url = path  + request.getRequestURI()  + (request.getQueryString() == null ? "" : "?" + request.getQueryString());
			// The full request URL, run through UrlUtils.stripParameter for "rand", becomes both
			// the feed id and the "self" link.
			url = UrlUtils.stripParameter(url, "rand");
			
			feed.setUri(url);
			
			SyndLink link = new SyndLinkImpl();
			link.setHref(url);
			link.setRel("self");
			
			List links = new ArrayList();
	        links.add(link);
	        feed.setLinks(links);

			
			// When collections is a List, meta must be a HashMap holding an Integer "mgid", or the
			// casts fail. A positive mgid makes this a group feed, titled by "groupName" and
			// linked to /view/group/<mgid>.
			if (((Integer)((HashMap)meta).get("mgid")).intValue() > 0) {
				feed.setTitle((String)((HashMap)meta).get("groupName"));
				feed.setLink(ParameterManager.getWebAppServletContext(request) + "/view/group/" + ((Integer)((HashMap)meta).get("mgid")));
				feed.setDescription("Media count: " + mediaCount);
				
			} else if (cols instanceof List) {
				List<MediaCollection> list = (List)cols;
				if (list.size() > 1) {
					// Ids and names are joined in list order, so collections 3 "A" and 7 "B" give
					// the title "Multiple Collections: A, B" and the link "?cic=3,7".
					String mcIds = "";
					String mcNames = "";

					for (MediaCollection mc : list) {
						if (mcIds.length() != 0) {
							mcIds += ",";
							mcNames += ", ";
						}
						mcIds += mc.getId();
						mcNames += mc.getCollectionName(); 
					}
									
					feed.setTitle("Multiple Collections: " + mcNames);
					feed.setLink(ParameterManager.getWebAppServletContext(request) + "?cic=" + mcIds);					
					feed.setDescription((String)additionalMessage);
					
				} else if (list.size() != 0) {
					
					feed.setTitle((list.get(0)).getCollectionName());
					feed.setLink(ParameterManager.getWebAppServletContext(request) + "/" + list.get(0).getId());
					feed.setDescription((String)additionalMessage);
			
				}else{
					// An empty collection list falls back to the localized default title, link and
					// description.
					feed.setTitle(WebMessageManager.getMessage(MessageManager.MessageKeys.RSS_DEFAULT_TITLE, request));
					feed.setLink(WebMessageManager.getMessage(MessageManager.MessageKeys.RSS_DEFAULT_LINK, request));
					feed.setDescription(WebMessageManager.getMessage(MessageManager.MessageKeys.RSS_DEFAULT_DESCRIPTION, request));
				}
			}
		}
		
		// Only an ArrayList sets the published date. A result that is not a LuceneMediaResult, or
		// whose "_processedDateMilli" is missing or not a number, is skipped by the swallowed
		// exception. Values 1000 and 2000 give 2000, and with no usable value the current time is
		// used.
		if (obj instanceof ArrayList) {
			List<MediaResult> contentList = (ArrayList)obj;
			
			long feedLastMod = -1;
			for (MediaResult content : contentList) {
				long lastMod = -1;
				try{LuceneMediaResult lmr = (LuceneMediaResult)content;
					 lastMod = Long.parseLong((String)lmr.getAttributes().get("_processedDateMilli"));
				 }catch (Exception e){}
				if (lastMod > feedLastMod)
					feedLastMod = lastMod;
			}
			// make sure we have something for the last modified field
			if (feedLastMod == -1)
				feedLastMod = System.currentTimeMillis();
			feed.setPublishedDate(new java.util.Date(feedLastMod));
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	protected List buildFeedEntries(Map model, HttpServletRequest request, HttpServletResponse response) throws Exception {
		String path = request.getScheme() + "://" + request.getServerName()
		+ (request.getServerPort() == 80 ? "" : ":" + request.getServerPort());
		path+=request.getContextPath();
		List entries = new ArrayList();

		Object obj = fetchObject(model, request);
		Object multimedia = model.get(MULTIMEDIA);
		Object meta = model.get(META);
		if (obj instanceof List) {
				List<MediaResult> contentList = (List)obj;
				for (MediaResult content : contentList) {
					long lastMod= -1;
					SyndEntryImpl impl = new SyndEntryImpl();
					Namespace mRssNS = Namespace.getNamespace("media", "http://search.yahoo.com/mrss/");
					List foreignMarkup = new ArrayList();
					List<SyndLink> hrefItems = new ArrayList();
 										
					// Always true for a non-null element, so only null elements in the list are
					// skipped.
					if (content instanceof MediaResult) {		
						try{LuceneMediaResult lmr = (LuceneMediaResult)content;
							 // Each entry gets its own processed date, or the current time at the
							 // moment it is built when none can be read.
							 lastMod = Long.parseLong((String)lmr.getAttributes().get("_processedDateMilli"));
						 }catch (Exception e){}
						if (lastMod == -1)
							lastMod = System.currentTimeMillis();
						
						((SyndEntry)impl).setLink(path + "/servlet/detail/" + content.getIdentity().toString());
						((SyndEntry)impl).setUri(path + "/servlet/detail/"  + content.getIdentity().toString());		
						
						((SyndEntry)impl).setTitle(content.getDisplayName());
						((SyndEntry)impl).setPublishedDate(new java.util.Date(lastMod));
						
						foreignMarkup.add(new Element("title", mRssNS).setText(content.getDisplayName()));
						
						Element eContent = new Element("content", mRssNS);
						// Images get a size-1 thumbnail and size-2 content marked medium "image".
						if (content.isImage()) {
							foreignMarkup.add(new Element("thumbnail", mRssNS).setAttribute("url", rssSupportedUrl(content.getUrlSize1(), request)));
							eContent.setAttribute("medium", "image");
							eContent.setAttribute("url", rssSupportedUrl(content.getUrlSize2(), request));
							
						} else if (content.isVideo() || content.isAudio()) {
							foreignMarkup.add(new Element("thumbnail", mRssNS).setAttribute("url", rssSupportedUrl(content.getUrlSize1(), request)));

							// The medium attribute is set only when the type string is exactly
							// "VIDEO" or "AUDIO", and is written in lower case.
							if (content.getMediaType().equals("VIDEO") || content.getMediaType().equals("AUDIO"))
								eContent.setAttribute("medium", content.getMediaType().toLowerCase());
							
							// The source URL comes from the multimedia list. When no item matches,
							// the lookup gives null, which rssSupportedUrl turns into an empty url
							// attribute.
							eContent.setAttribute("url", rssSupportedUrl(getUrlSourceFromMultimediaList(content.getIdentity().toString(), multimedia), request));
							eContent.setAttribute("type", rssSupportedUrl(getMimeType(getUrlSourceFromMultimediaList(content.getIdentity().toString(), multimedia)), request));
														
						} else {
							// Any other result gets a thumbnail and size-2 content with no medium
							// attribute.
							foreignMarkup.add(new Element("thumbnail", mRssNS).setAttribute("url", rssSupportedUrl(content.getUrlSize1(), request)));
							eContent.setAttribute("url", rssSupportedUrl(content.getUrlSize2(), request));
						}
						
						foreignMarkup.add(eContent);
												
						((SyndEntry)impl).setForeignMarkup(foreignMarkup);
																	
						SyndContent description = new SyndContentImpl();
						description.setType("text/html");
						
						// The HTML description is a paragraph holding the size-1 thumbnail image,
						// followed by one paragraph per field value.
						Element body = new Element("p");
						Element img = new Element("IMG");
						img.setAttribute("src", rssSupportedUrl(content.getUrlSize1(), request));
						body.addContent(img);

						// An "isFullData" of "true" or "1", in any case, selects every field value
						// sorted by display order. Any other value, or none, selects the preview
						// values in their given order.
						String isFullData = (String)((HashMap)meta).get("isFullData");
						List contents = null;
						if (isFullData != null && (isFullData.equalsIgnoreCase("true") || isFullData.equalsIgnoreCase("1"))) { 
							contents = content.getFieldValues();
							Collections.sort(contents, fieldValueDisplayOrderComparator);
						} else {
							contents = content.getPreviewFieldValues();
						}
						
						for (Object fieldValueObject : contents) {
							MediaFieldValue fieldValue = (MediaFieldValue)fieldValueObject;

							Element p = new Element("P");					
							Element b = new Element("B");
							Element s = new Element("SPAN");
							
							// Each field renders as a bold "Label: " followed by its value in a
							// span.
							p.addContent(b.setText(fieldValue.getField().getDisplayName() + ": "));
							// Values are unescaped first because XMLOutputter escapes text on
							// output, so a stored "&amp;" is not escaped twice.
							p.addContent(s.setText(StringEscapeUtils.unescapeHtml((fieldValue.getValue().toString()))));

							body.addContent(p);
						}
						
						XMLOutputter outputter = new XMLOutputter();						
						// XMLOutputter serializes the element tree and escapes its text, and the
						// result is stored as text/html.
						description.setValue(outputter.outputString(body));
						
						((SyndEntry)impl).setDescription(description);

						// Add the entry
						entries.add(impl);
					}
				}
		}
		// Entries follow the order of the results. The list is empty when the "objects" entry is
		// not a List.
		return entries;
	}

	/**
	 * Returns the model's "objects" entry. Both builders read results only through this method, so
	 * an override changes the source of both the metadata and the entries.
	 */
	protected Object fetchObject(Map model, HttpServletRequest request) {
		Object obj = model.get(OBJECTS_TO_CONVERT);
		return obj;
	}
	
	private String rssSupportedUrl(String path, HttpServletRequest request) {
		if (path == null)
			return "";

		if (path.startsWith("/luna"))
			path = request.getScheme() + "://" + request.getServerName()
				+ (request.getServerPort() == 80 ? "" : ":" + request.getServerPort())
				+ path;
		return path;
	}

	/**
	 * Expects multimedia to be a List of Media and returns the first match in list order.
	 * LunaMedia identities are compared with equals against the id string, while ExternalMedia
	 * identities are compared as strings ignoring case. When nothing matches, the result is null.
	 */
	private String getUrlSourceFromMultimediaList(String mid, Object multimedia) {
		List<Media> mmList = (List)multimedia;
		for (Media em : mmList) {
			if (em instanceof LunaMedia) {
				LunaMedia lm = (LunaMedia)em;
				if (lm.getIdentity().equals(mid))
					return ((LunaMedia)em).getUrlSource();
			} else if (em instanceof ExternalMedia) {
				ExternalMedia emedia = (ExternalMedia)em;
				if (emedia.getIdentity().toString().equalsIgnoreCase(mid))
					return emedia.getLargestUrlAvailable();
			}			
		}
		return null;
	}
	
	/**
	 * Sets the mime types.
	 */
	public void setMimeTypes(String mime) {
		// A null argument keeps any earlier value.
		if (mime != null) {
			mimeTypes = ParsingUtils.splitIgnoreCaseTrim(mime, ",");
		}
	}

	/**
	 * Sets the default extension
	 */
	public void setDefaultExtension(String defaultExtension) {
		this.defaultExtension = defaultExtension;
	}

	private String getMimeType(String url) {
		// The type is looked up from the file name derived from the URL. A fresh map of the
		// defaults plus the configured entries is built on every call, and MimetypesFileTypeMap
		// answers application/octet-stream for unknown extensions.
		String filename = FileUtils.getFullMediaFileNameFromUrl(url, false);
		File f = new File(filename);
		MimetypesFileTypeMap mtftm = new MimetypesFileTypeMap();
        mtftm = addMimeTypesToList(mtftm);
        String mimeType = mtftm.getContentType(f);
		return mimeType;
	}
	
	private MimetypesFileTypeMap addMimeTypesToList(MimetypesFileTypeMap mftm) {
		for (String m : mimeTypes) {
            mftm.addMimeTypes(m);
		}
		return mftm;
	}
	
	/**
	 * Orders field values by ascending field display order, so orders 2 and 5 compare as -1.
	 * Collections.sort is stable, so equal orders keep their original sequence.
	 */
	private static Comparator fieldValueDisplayOrderComparator = new Comparator(){
		public int compare(Object f1, Object f2) {
			int d1 = ((MediaFieldValue)f1).getField().getDisplayOrder();
			int d2 = ((MediaFieldValue)f2).getField().getDisplayOrder();
			return (d1 < d2) ? -1 : (d1 == d2) ? 0 : 1;
		}
	};
}
