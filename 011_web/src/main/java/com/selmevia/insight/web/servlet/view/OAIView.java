/*
 * Renders an OAI-PMH 2.0 XML response from a Spring model map, building a dom4j tree and
 * pretty-printing it to the servlet writer. renderMergedOutputModel first writes the root, the
 * responseDate and an echo of the request, then writes either one error element or one element
 * named after the verb. The verb branches handle Identify, ListMetadataFormats, ListSets and the
 * record/identifier verbs. The helper methods read loosely typed model entries, falling back to
 * null, "" or -1 instead of throwing. getStandardMap caches Dublin Core field mappings per
 * standard name in an instance map that outlives a single render.
 */
package com.selmevia.insight.web.servlet.view;

import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.insight.core.domain.MediaFieldRelation;
import com.selmevia.insight.core.domain.MediaFieldValue;
import com.selmevia.insight.core.domain.search.MediaResult;
import com.selmevia.insight.core.utils.InsightCoreUtils;
import com.selmevia.insight.web.ParameterManager;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;
import org.springframework.web.servlet.view.AbstractView;

public class OAIView extends AbstractView {
	
	/**
	 * Model keys that are copied as attributes onto the echoed request element, and only when the
	 * model holds a non-null value for them.
	 */
	String[] REQUEST_PARAMS = {"verb", "identifier", "set", "from", "until", "metadataPrefix", "resumptionToken"};
	/**
	 * Model keys that are written as children of Identify, in this order, skipping null or empty
	 * values.
	 */
	String[] IDENTITYFIELDS = {"repositoryName", "baseURL", "protocolVersion", "adminEmail", "earliestDatestamp", "deletedRecord", "granularity", "description"};
	/**
	 * Characters that escapedXMLReservedChar turns into '_' so that a field name can serve as an
	 * element name.
	 */
	char [] XMLRESERVEDCHARACTERS ={'-',':','.','(',')','<','>','/','{','}','[',']'};
	
	//This maps the mediaFieldRelation key (the sourceStandardId)to destination fields	
	protected HashMap<String,Map> collectionStandardMap = new HashMap<String,Map>();
	
	/**
	 * The content type is set here for the view and set again just before writing.
	 */
	public OAIView(){
		this.setContentType("text/xml;charset=UTF-8");
	}
	
	/**
	 * Render the passed object for this View type
	 */
	protected void renderMergedOutputModel(Map model, HttpServletRequest request, HttpServletResponse response)  throws Exception 
	{
		/* Namespace configuration for the root element */
		DocumentFactory documentFactory = new DocumentFactory();
		// The OAI namespace is the default namespace (empty prefix), so child elements added by
		// plain name fall into the OAI namespace.
		Namespace ns = documentFactory.createNamespace("", "http://www.openarchives.org/OAI/2.0/");
		Element root = documentFactory.createElement(QName.get("OAI-PMH", ns));
		root.addNamespace("xsi", "http://www.w3.org/2001/XMLSchema-instance");
		root.addAttribute(QName.get("schemaLocation","xsi", "http://www.w3.org/2001/XMLSchema-instance"), "http://www.openarchives.org/OAI/2.0/ http://www.openarchives.org/OAI/2.0/OAI-PMH.xsd");

		root.addElement("responseDate").setText(formatDate(new Date()));
		Document doc = DocumentHelper.createDocument(root);
		doc.setXMLEncoding("UTF-8");
		
		Element req = root.addElement("request");
		for(String param : REQUEST_PARAMS) {
			// getString is used even for these, so a non-String value makes getString return an
			// empty string rather than skip the attribute.
			if (model.get(param)!=null) req.addAttribute(param, getString(model, param));
		}
		req.setText(request.getRequestURI());
		
		/** Fields present in every case */
		String errType = getString(model, "error");
		String prefix = getString(model, "metadataPrefix");
		String verb = getString(model, "verb");
		/** Relevant lists */
		List<MediaCollection> collections = getCollections(model);
		List<MediaFieldRelation> mediaFieldRelations = getMediaFieldRelations(model);
		/** ERROR HANDLING */
		if (errType == null || errType.length() == 0) {
			// The verb string becomes the element name directly, for example <ListRecords>, and
			// every verb branch below appends to this element.
			Element verbElement = root.addElement(verb);
			if (verb.equals("Identify")) {
				for (String fld : IDENTITYFIELDS) {
					String res = getString(model, fld);
					if (res!=null && res.length()>0) verbElement.addElement(fld).setText(StringEscapeUtils.escapeHtml(res));
				}
			} 
			if (verb.equals("ListMetadataFormats")) {
				for (MediaCollection mc : collections) {
					Element f = verbElement.addElement("metadataFormat");
					f.addElement("metadataPrefix").setText(mc.getAbbreviatedName());
					// Each collection's abbreviated name acts as its metadataPrefix, and the
					// schema and namespace URLs are derived from that name under the web app
					// context.
					f.addElement("schema").setText(ParameterManager.getWebAppContext(request) +"/schema/" + mc.getAbbreviatedName() + "/oai_schema.xsd");
					f.addElement("metadataNamespace").setText(ParameterManager.getWebAppContext(request) + "/schema/" + mc.getAbbreviatedName() + "/");
				}
				// Add oai dc for all relations config
				Element f = verbElement.addElement("metadataFormat");
				// oai_dc is always listed last, after any per-collection formats, even when the
				// collection list is empty.
				f.addElement("metadataPrefix").setText("oai_dc");
				f.addElement("schema").setText("http://www.openarchives.org/OAI/2.0/oai_dc.xsd");
				f.addElement("metadataNamespace").setText("http://www.openarchives.org/OAI/2.0/oai_dc/");
			}
			if (verb.equals("ListSets")) {
				Object setsValue = model.get("sets");
				// Only an ArrayList is accepted; each element is cast to MediaCollection without a
				// check, so any other element type throws ClassCastException.
				if (setsValue instanceof ArrayList) {
					List sets = (ArrayList) setsValue;
					for (Object collectionObj : sets) {
							MediaCollection mc = (MediaCollection) collectionObj;
							Element set = verbElement.addElement("set");
							if (mc.getId() != null)
								set.addElement("setSpec").setText(mc.getId());
							if (mc.getCollectionName() != null)
								set.addElement("setName").setText(StringEscapeUtils.escapeHtml(mc.getCollectionName()));
							// The set description is an oai_dc block whose dc:identifier is the
							// servlet context URL joined to the collection id by '/'.
							Element oaidc = set.addElement("setDescription");
							oaidc = initOAIDCElement(oaidc);								
							if (mc.getId() != null)	
								oaidc.addElement("dc:identifier").setText(ParameterManager.getWebAppServletContext(request) + '/' + mc.getId());
							if (mc.getExtendedCollectionProperties().getIntroductionText() != null) 								
								oaidc.addElement("dc:description").setText(StringEscapeUtils.escapeHtml(mc.getExtendedCollectionProperties().getIntroductionText()));
							if (mc.getLanguageCode() != null) 
								oaidc.addElement("dc:language").setText(mc.getLanguageCode());
							if (mc.getCopyrightStatement() !=null)
								oaidc.addElement("dc:rights").setText(StringEscapeUtils.escapeHtml(mc.getCopyrightStatement()));
						}
					}
			}
			// Matches GetRecord, ListRecords and ListIdentifiers; identifier verbs put each header
			// straight under the verb element, while record verbs wrap it in a record element.
			if (verb.contains("Record") || verb.contains("Identifier")) {
				Object resultsValue = model.get("results");
				HashMap<String, String> timeMap = getMap(model,"timeMap");
				if (resultsValue instanceof List) {					
					for (Object resultObj : (List) resultsValue) {
						Element rt = verbElement;
						if (verb.contains("Record")) {
							rt = verbElement.addElement("record");
						}
						if (resultObj instanceof MediaResult) {
							MediaResult res = (MediaResult) resultObj;
							Element header  = rt.addElement("header");
							header.addElement("identifier").setText(StringEscapeUtils.escapeHtml(res.getIdentity().toString()));
							String date = "1979-01-01T00:00:00Z";
							// The timeMap value is read as epoch milliseconds; a missing or
							// unparsable entry yields the date for epoch 0.
							date = formatDate(timeMap.get(res.getIdentity().toString()));
							header.addElement("datestamp").setText(date);
							// The setSpec is the id of the collection whose id, followed by '~',
							// prefixes the media identity.
							header.addElement("setSpec").setText(StringEscapeUtils.escapeHtml(findIdInCollection(res.getIdentity().toString(), collections).getId()));
							
							if (verb.contains("Record")) {
								rt = rt.addElement("metadata");
								//process additional identifiers for OAI_DC
								// Additional identifiers is a comma separated list with possible values 'DETAILVIEW','SIZE0','SIZE1','SIZE2','SIZE3','SIZE4'
								String idStr = getString(model,"additionalIdentifiers");
								String [] additionalIdentifiers = null;
								// by default all detail view and thumbnails are excluded
								boolean includeDetailView=false;
								int thumbnailImageResolution=-1;
								try {
									// A missing additionalIdentifiers entry makes split throw; the
									// catch then keeps the defaults of no detail view and
									// resolution -1. Entries match case-insensitively, and the
									// largest size wins, so "DETAILVIEW,Size1,SIZE3" gives
									// includeDetailView true and resolution 3.
									additionalIdentifiers = idStr.split(",");
									for (int i=0; i<additionalIdentifiers.length; i++) {
										if (additionalIdentifiers[i].equalsIgnoreCase("detailview"))
											includeDetailView = true;
										else if (additionalIdentifiers[i].equalsIgnoreCase("Size0"))
											thumbnailImageResolution = Math.max(thumbnailImageResolution, 0);
										else if (additionalIdentifiers[i].equalsIgnoreCase("Size1"))
											thumbnailImageResolution = Math.max(thumbnailImageResolution, 1);
										else if (additionalIdentifiers[i].equalsIgnoreCase("Size2"))
											thumbnailImageResolution = Math.max(thumbnailImageResolution, 2);
										else if (additionalIdentifiers[i].equalsIgnoreCase("Size3"))
											thumbnailImageResolution = Math.max(thumbnailImageResolution, 3);
										else if (additionalIdentifiers[i].equalsIgnoreCase("Size4"))
											thumbnailImageResolution = Math.max(thumbnailImageResolution, 4);
									}
								}
								catch (Exception e) {
									// no additional identifiers will be included
								}
								if (prefix.equals("oai_dc")) {
									Element oaidc = initOAIDCElement(rt);
									if (includeDetailView)
										oaidc.addElement("dc:identifier").setText(StringEscapeUtils.escapeHtml(ParameterManager.getWebAppServletContext(request) + "/detail/" + res.getIdentity().toString()));

									// Resolution -1 matches no case, so no thumbnail identifier is
									// written; otherwise one thumbnail URL is written, falling
									// back to smaller sizes.
									switch (thumbnailImageResolution) {
									case 4:
										oaidc.addElement("dc:identifier").setText(getMaxAvailableThumbnailUrl(res,4));									
										break;
									case 3:
										oaidc.addElement("dc:identifier").setText(getMaxAvailableThumbnailUrl(res,3));									
										break;
									case 2:
										oaidc.addElement("dc:identifier").setText(getMaxAvailableThumbnailUrl(res,2));									
										break;
									case 1:
										oaidc.addElement("dc:identifier").setText(getMaxAvailableThumbnailUrl(res,1));									
										break;
									case 0:
										oaidc.addElement("dc:identifier").setText(getMaxAvailableThumbnailUrl(res,0));									
										break;
									}

									// Each destination field can have several source fields; every
									// non-empty source value becomes its own dc element, so
									// "Title" mapped from two sources can give two dc:title
									// elements.
									Map<String, List> fieldMappings = getStandardMap(res, mediaFieldRelations);
									if (fieldMappings != null) { // if some fields need to be mapped                   
										Set st = fieldMappings.keySet();
										Iterator itr = st.iterator();
										while (itr.hasNext()) {
		
											String dcField = (String) itr.next();
											List mappedFields = fieldMappings.get((dcField));
											for (Object fld : mappedFields) {
												String toAdd = getFieldValue(res.getFieldValues(), (String) fld);                            
												if (toAdd != null && toAdd.length()>0) {
													oaidc.addElement("dc:"+dcField.toLowerCase()).setText(StringEscapeUtils.escapeHtml(toAdd));
												}
											}
										}
									}
								}
								else {
								//Add record by prefix
								MediaCollection mc = findIdInCollection(res.getIdentity().toString(), collections);
								// Records in a collection prefix go under an "object" element
								// whose namespace is built from the current request URL and the
								// collection's abbreviated name.
								Element metadata = initLunalement(rt,request,mc.getAbbreviatedName());

								for(MediaFieldValue mfv : res.getFieldValues()) {
									if (mfv.getField()!=null){
										//check to see if paging is on and strip that off
										String fieldName = mfv.getField().getFieldName();
										if (fieldName==null) continue;
										// Drops a paging suffix starting at "]|#", so "Title]|#2"
										// becomes "Title"; a marker at index 0 is left in place.
										if (fieldName.indexOf("]|#") > 0) {
											fieldName = fieldName.substring(0, fieldName.indexOf("]|#"));
										}										
										metadata.addElement(escapedXMLReservedChar(fieldName)).setText(StringEscapeUtils.escapeHtml(mfv.getValue().toString()));
									}
								}
							}}
						}
					}
					String nt = getString(model,"nextToken");
					// A missing or non-Integer total gives -1, which suppresses the resumption
					// token.
					int ls = getInteger(model,"totalNumberOfResults"); 
					int os = getInteger(model,"offset");
					if (nt == null) {
						nt = "";
					}
					// The cursor comes from offset (-1 if absent), and the token text is empty
					// when no nextToken is given, which still emits the element.
					if (ls > 1 && !verb.contains("Get")) { // resumptionToken isn't to be used for single record
						verbElement.addElement("resumptionToken").addAttribute("completeListSize",Integer.valueOf(ls).toString()).addAttribute("cursor",Integer.valueOf(os).toString()).setText(nt);
					}
				}
			}
		} else {
			// In the error branch no verb element is written; the error value is used both as the
			// text and as the code attribute.
			Element err = root.addElement("error");
			err.setText(errType);
			err.addAttribute("code", errType);
			logger.info("error:" + errType + " verb:" + verb + " prefix:" + prefix);
		}
		// Write failures are only printed, so the response may be partial and the caller sees no
		// exception.
		OutputFormat format = OutputFormat.createPrettyPrint();
		format.setEncoding("UTF8");
		
		try {
			response.setContentType("text/xml; charset=UTF-8");
			XMLWriter writer = new XMLWriter(response.getWriter(), format);        
			writer.write(doc);
		} catch (UnsupportedEncodingException e2) {
			e2.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Returns the first collection whose id plus '~' prefixes the identity, for example collection
	 * "ABC" for "ABC~12~3"; returns null when none matches.
	 */
	MediaCollection findIdInCollection(String id, List<MediaCollection>  mcs) {
		for (MediaCollection mc : mcs) {
			if (id.startsWith(mc.getId() + '~')) return mc;
		}
		return null;
	}

	/**
	 * Keeps only MediaCollection elements of an ArrayList under "collections"; any other value
	 * yields an empty list, never null.
	 */
	List<MediaCollection> getCollections(Map model) {
		List<MediaCollection> colls = new ArrayList<MediaCollection>();
		Object collectionsValue = model.get("collections");
		if (collectionsValue instanceof ArrayList) {
			List collections = (ArrayList) collectionsValue;				
			for (Object collectionObj : collections) {
				if (collectionObj instanceof MediaCollection) colls.add((MediaCollection) collectionObj);
			}
		}
		return colls;
	}


	/**
	 * Like getCollections: keeps MediaFieldRelation elements from an ArrayList under
	 * "mediaFieldRelations" and returns an empty list otherwise.
	 */
	List<MediaFieldRelation> getMediaFieldRelations(Map model){
		List<MediaFieldRelation> mfrs = new ArrayList<MediaFieldRelation>();
		Object relationsValue = model.get("mediaFieldRelations");
		if (relationsValue instanceof ArrayList) {
			List mediaFieldRelations = (ArrayList) relationsValue;				
			for (Object relationObj : mediaFieldRelations) {	
				if (relationObj instanceof MediaFieldRelation) mfrs.add((MediaFieldRelation) relationObj);
			}
		}
		return mfrs;
	}
	
	/**
	 * Returns the first value whose field name matches ignoring case; the value is cast to String.
	 */
	String getFieldValue(List<MediaFieldValue> mfvs, String fieldName) {
		for (MediaFieldValue mfv : mfvs) {
			if (StringUtils.equalsIgnoreCase(mfv.getField().getFieldName(), fieldName)) return (String)mfv.getValue();
		}
		return null;
	}

	/**
	 * Builds a map from destination field to source field names for the result's standard, for
	 * example relations (Title→title) and (Alt Title→title) give {title: [Title, Alt Title]}. The
	 * LinkedHashMap keeps the order in which relations appear. The map is built only on the first
	 * call for a standard name, and later calls reuse it without consulting the relation list.
	 */
	Map<String, List> getStandardMap(MediaResult result, List<MediaFieldRelation> mediaFieldRelations) {
			
		String standardName = InsightCoreUtils.getCollectionIdFromLunaMediaId((String)result.getIdentity());
		if (!collectionStandardMap.containsKey(standardName)) {
			LinkedHashMap<String, List> standardFieldMap = new LinkedHashMap<String, List>();
			for (MediaFieldRelation mfr : mediaFieldRelations) {
				if (StringUtils.equalsIgnoreCase(mfr.getSourceStandardId(), standardName)) {
					List fieldNames; 
					if (!standardFieldMap.containsKey(mfr.getDestFieldName()))
						fieldNames = new ArrayList();
					else {
						fieldNames = standardFieldMap.get(mfr.getDestFieldName());
					}
					fieldNames.add(mfr.getSourceFieldName());
					standardFieldMap.put(mfr.getDestFieldName(), fieldNames);
				}
			}
			// An empty map is cached too when no relation matches, so later calls skip the scan
			// for that name.
			collectionStandardMap.put(standardName, standardFieldMap);
		}
		
		return collectionStandardMap.get(standardName);
	}
	
	String formatDate(Date date) {
		// e.g. 2010-02-26T20:00:00Z
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");				
		return formatter.format(date);
	}
	
	private String formatDate(String date) {
		try {
			// The string must be decimal epoch milliseconds; null and non-numeric input both end
			// in the epoch-0 fallback after a printed stack trace.
			return formatDate(new Date(Long.parseLong(date)));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return formatDate(new Date(0)); // return 0 in case of error
	}
	
	private String getString(Map model, String string){
		try {
			// A missing key gives null, while a non-String value gives "".
			return (String)model.get(string);
		} catch(Exception e) {
			return "";
		}
	}
	private int getInteger(Map model, String string) {
		try {
			// A missing key fails on unboxing null and, like a wrong type, yields -1.
			return (Integer)model.get(string);
		} catch(Exception e) {
			return -1;
		}
	}

	private HashMap getMap(Map model, String string) {
		try {
			return (HashMap)model.get(string);
		} catch(Exception e) {
			return null;
		}
	}

	private Element initOAIDCElement(Element parent){
		// Creates an oai_dc:dc element declaring the dc and xsi namespaces, so callers can add
		// "dc:..." children directly.
		Element oaidc = (parent.addElement("oai_dc:dc","http://www.openarchives.org/OAI/2.0/oai_dc/"));
		oaidc.add(Namespace.get("dc", "http://purl.org/dc/elements/1.1/"));
		oaidc.addNamespace("xsi", "http://www.w3.org/2001/XMLSchema-instance");
		
		oaidc.addAttribute(QName.get("schemaLocation","xsi", "http://www.w3.org/2001/XMLSchema-instance"), "http://www.openarchives.org/OAI/2.0/oai_dc/ http://www.openarchives.org/OAI/2.0/oai_dc.xsd");
		return oaidc;
	}
	
	private Element initLunalement(Element parent, HttpServletRequest request, String name ){
		// The port is omitted only for 80, so an https request on port 443 still gets ":443" in
		// the namespace URI.
		Element luna = (parent.addElement("object",request.getScheme() + "://" + request.getServerName() 
				+ (request.getServerPort() == 80? "" : ":" + request.getServerPort()) 
				+ request.getServletPath() + "/scheme/" + name + "/"));
		return luna;
		
	}
		
	/**
	 * Each listed character becomes '_', so "a.b:c" becomes "a_b_c"; spaces and other characters
	 * are kept.
	 */
	private String escapedXMLReservedChar(String str){
		String toReturn = str;
		for (char symbol: XMLRESERVEDCHARACTERS){
			toReturn=toReturn.replace(symbol, '_');
		}
		return toReturn;
	}
	
	/**
	 * Returns the escaped URL of the requested size if it is non-null, otherwise the next smaller
	 * non-null size, otherwise null. Larger sizes may be read first while toReturn is null, but
	 * the requested size's check always overwrites them; for request 2 with sizes 3 and 1 present
	 * and 2 missing, size 3 is read, then replaced by the null size 2, then size 1 is returned.
	 */
	private String getMaxAvailableThumbnailUrl(MediaResult mr,int requestedSize){
		String toReturn = null;
		//if the user requested SIZE4 use it if available
		if (requestedSize==4) toReturn=StringEscapeUtils.escapeHtml(mr.getUrlSize4());
		//if the user requested SIZE3 / or failed for SIZE4 return the largest if available
		if (toReturn==null || (requestedSize==3)) toReturn=StringEscapeUtils.escapeHtml(mr.getUrlSize3());

		//if the user requested SIZE2 / or failed for SIZE3 return the largest if available
		if (toReturn==null || (requestedSize==2)) toReturn=StringEscapeUtils.escapeHtml(mr.getUrlSize2());

		//if the user requested SIZE1 / or failed for SIZE2 return the largest if available
		if (toReturn==null || (requestedSize==1)) toReturn=StringEscapeUtils.escapeHtml(mr.getUrlSize1());
	
		//if the user requested SIZE0 / or failed for SIZE1 return the largest if available
		if (toReturn==null || (requestedSize==0)) toReturn=StringEscapeUtils.escapeHtml(mr.getUrlSize0());
		return toReturn; 
	}

}
