/*
 * Renders an OAI-PMH XML response from Spring model entries, building a dom4j document and writing
 * it to the response. renderMergedOutputModel echoes the request, then writes either an error
 * element or one element named after the verb, filled according to the verb. Record and identifier
 * output takes its results, datestamps and collections from the model; the helper getters turn
 * missing or mistyped model entries into null, empty or -1 values. In oai_dc, source fields are
 * mapped to Dublin Core names through field relations, and that mapping is cached per standard in
 * collectionStandardMap. Any other prefix emits raw field values as elements named after the
 * fields.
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
import java.util.TimeZone;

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
	 * Model keys echoed as attributes of the request element, in this order, when the model holds
	 * a value for them.
	 */
	String[] REQUEST_PARAMS = { "verb", "identifier", "set", "from", "until", "metadataPrefix", "resumptionToken" };
	/**
	 * Identify children, written in this order and only when the model value is non-null and
	 * non-empty.
	 */
	String[] IDENTITYFIELDS = { "repositoryName", "baseURL", "protocolVersion", "adminEmail", "earliestDatestamp",
			"deletedRecord", "granularity", "description" };

	// Characters replaced with "_" when field names are used as XML element names
	char[] XMLRESERVEDCHARACTERS = {'-',':','.','(', ')', '<', '>','/','{', '}','[', ']'};

	/**
	 * Cache from standard name to a map of Dublin Core field name to source field names; filled on
	 * first use per name and shared across renders, so it is only touched inside the synchronized
	 * getStandardMap.
	 */
	protected HashMap<String, Map> collectionStandardMap = new HashMap<String, Map>();

	public OAIView() {
		setContentType("text/xml;charset=UTF-8");
	}

	@SuppressWarnings("rawtypes")
	protected void renderMergedOutputModel(Map model, HttpServletRequest request, HttpServletResponse response)
			throws Exception {

		DocumentFactory documentFactory = new DocumentFactory();

		// The empty prefix makes the OAI namespace the default namespace of the document.
		Namespace ns = documentFactory.createNamespace("", "http://www.openarchives.org/OAI/2.0/");
		Element root = documentFactory.createElement(QName.get("OAI-PMH", ns));

		root.addNamespace("xsi", "http://www.w3.org/2001/XMLSchema-instance");
		root.addAttribute(QName.get("schemaLocation", "xsi", "http://www.w3.org/2001/XMLSchema-instance"),
				"http://www.openarchives.org/OAI/2.0/ http://www.openarchives.org/OAI/2.0/OAI-PMH.xsd");

		root.addElement("responseDate").setText(formatDate(new Date()));

		Document d = DocumentHelper.createDocument(root);
		d.setXMLEncoding("UTF-8");

		// The request element carries the echoed parameters as attributes and the request URI,
		// without query string, as its text.
		Element req = root.addElement("request");
		for (String param : REQUEST_PARAMS) {
			if (model.get(param) != null) {
				req.addAttribute(param, getString(model, param));
			}
		}
		req.setText(request.getRequestURI());

		// getString gives null for an absent key and "" only when the value is not a String.
		String errType = getString(model, "error");
		String prefix = getString(model, "metadataPrefix");
		String verb = getString(model, "verb");

		List<MediaCollection> collections = getCollections(model);
		List<MediaFieldRelation> mediaFieldRelations = getMediaFieldRelations(model);

		// A non-empty error replaces the verb element entirely; the error value is used both as
		// text and as the code attribute.
		if (errType != null && errType.length() != 0) {
			Element err = root.addElement("error");
			err.setText(errType);
			err.addAttribute("code", errType);
			logger.info("error:" + errType + " verb:" + verb + " prefix:" + prefix);
		} else {
			// The element name is the verb itself, for example "ListRecords".
			Element v = root.addElement(verb);

			if (verb.equals("Identify")) {
				for (String fld : IDENTITYFIELDS) {
					String res = getString(model, fld);
					if (res != null && res.length() > 0) {
						// Values are HTML-escaped here, and dom4j applies its own XML escaping
						// again when writing.
						v.addElement(fld).setText(StringEscapeUtils.escapeHtml(res));
					}
				}
			}

			if (verb.equals("ListMetadataFormats")) {

				// One format per collection, prefixed by its abbreviated name; for "abc" the
				// schema is the web app context plus "/schema/abc/oai_schema.xsd".
				for (MediaCollection mc : collections) {
					Element f = v.addElement("metadataFormat");
					f.addElement("metadataPrefix").setText(mc.getAbbreviatedName());
					f.addElement("schema").setText(
							ParameterManager.getWebAppContext(request) + "/schema/" + mc.getAbbreviatedName()
									+ "/oai_schema.xsd");
					f.addElement("metadataNamespace").setText(
							ParameterManager.getWebAppContext(request) + "/schema/" + mc.getAbbreviatedName() + "/");
				}
				// oai_dc is listed after all collection formats.
				Element f = v.addElement("metadataFormat");
				f.addElement("metadataPrefix").setText("oai_dc");
				f.addElement("schema").setText("http://www.openarchives.org/OAI/2.0/oai_dc.xsd");
				f.addElement("metadataNamespace").setText("http://www.openarchives.org/OAI/2.0/oai_dc/");
			}

			if (verb.equals("ListSets")) {
				Object sets_ = model.get("sets");
				// Only an ArrayList is read; anything else leaves the ListSets element empty.
				if (sets_ instanceof ArrayList<?>) {
					List<?> sets = (ArrayList<?>) sets_;

					for (Object mc_ : sets) {
						MediaCollection mc = (MediaCollection) mc_;
						Element set = v.addElement("set");
						if (mc.getId() != null) {
							set.addElement("setSpec").setText(mc.getId());
						}
						if (mc.getCollectionName() != null) {
							set.addElement("setName").setText(StringEscapeUtils.escapeHtml(mc.getCollectionName()));
						}
						// The set description is an oai_dc block holding only the properties that
						// are non-null.
						Element oaidc = set.addElement("setDescription");
						oaidc = initOAIDCElement(oaidc);
						if (mc.getId() != null) {
							oaidc.addElement("dc:identifier").setText(
									ParameterManager.getWebAppServletContext(request) + "/" + mc.getId());
						}
						if (mc.getExtendedCollectionProperties().getIntroductionText() != null) {
							oaidc.addElement("dc:description").setText(
									StringEscapeUtils.escapeHtml(mc.getExtendedCollectionProperties()
											.getIntroductionText()));
						}
						if (mc.getLanguageCode() != null) {
							oaidc.addElement("dc:language").setText(mc.getLanguageCode());
						}
						if (mc.getCopyrightStatement() != null) {
							oaidc.addElement("dc:rights")
									.setText(StringEscapeUtils.escapeHtml(mc.getCopyrightStatement()));
						}
					}
				}
			}

			// Matches GetRecord, ListRecords and ListIdentifiers; record verbs wrap each header in
			// a record element, identifier verbs put headers directly under the verb element.
			if (verb.contains("Record") || verb.contains("Identifier")) {
				Object results_ = model.get("results");
				// Maps a result identity string to its time as epoch milliseconds in string form.
				HashMap<String, String> timeMap = getMap(model, "timeMap");
				if (results_ instanceof List<?>) {
					for (Object res_ : ((List<?>) results_)) {
						Element rt = v;
						if (verb.contains("Record")) {
							rt = v.addElement("record");
						}
						if (res_ instanceof MediaResult) {
							MediaResult res = (MediaResult) res_;
							Element header = rt.addElement("header");
							header.addElement("identifier").setText(
									StringEscapeUtils.escapeHtml(res.getIdentity().toString()));
							String date = "1979-01-01T00:00:00Z";
							// formatDate(String) falls back to epoch 0, "1970-01-01T00:00:00Z",
							// when the identity has no entry and parsing fails.
							date = formatDate(timeMap.get(res.getIdentity().toString()));
							header.addElement("datestamp").setText(date);
							// The set is the collection whose id plus "~" prefixes the identity.
							header.addElement("setSpec").setText(
									StringEscapeUtils.escapeHtml(findIdInCollection(res.getIdentity().toString(),
											collections).getId()));

							if (verb.contains("Record")) {
								rt = rt.addElement("metadata");
								// oai_dc
								if (prefix.equals("oai_dc")) {
									Element oaidc = initOAIDCElement(rt);

									// Maps each Dublin Core name to the source field names feeding
									// it, in the order the relations were first seen.
									Map<String, List> fieldMappings = getStandardMap(res, mediaFieldRelations);
									if (fieldMappings != null) {
										Set st = fieldMappings.keySet();
										Iterator itr = st.iterator();
										while (itr.hasNext()) {
											String dcField = (String) itr.next();
											List mappedFields = fieldMappings.get(dcField);
											for (Object fld : mappedFields) {
												// Each mapped source field adds its own dc element,
												// so two sources for "Title" can give two dc:title
												// elements.
												String toAdd = getFieldValue(res.getFieldValues(), (String) fld);
												if (toAdd != null && toAdd.length() > 0) {
													oaidc.addElement("dc:" + dcField.toLowerCase()).setText(
															toAdd);
												}
											}
										}
									}

									// Added after all mapped fields, pointing to the item's detail
									// page.
									oaidc.addElement("dc:identifier").setText(
											StringEscapeUtils.escapeHtml(ParameterManager
													.getWebAppServletContext(request)
													+ "/detail/"
													+ res.getIdentity().toString()));
								} else {
									// Any other prefix writes the result's raw fields inside an
									// object element namespaced by the collection's abbreviated
									// name.
									MediaCollection mc = findIdInCollection(res.getIdentity().toString(), collections);
									Element meta_ = initLunalement(rt, request, mc.getAbbreviatedName());
									for (MediaFieldValue mfv : res.getFieldValues()) {
										if (mfv.getField() != null) {
											String fieldName = mfv.getField().getFieldName();
											// A field whose name is null is skipped.
											if(fieldName == null) continue;
											// drop everything from the "]|#" marker onwards
											if(fieldName.indexOf("]|#") > 0)
												fieldName = fieldName.substring(0,fieldName.indexOf("]|#"));
											// A name like "Title]|#en" becomes "Title"; because
											// the test is > 0, a marker at position 0 is left in
											// place.
											meta_.addElement(escapedXMLReservedChar(fieldName)).setText(
													mfv.getValue().toString());
										}
									}

								}

							}

						}
					}
					// getInteger gives -1 for an absent count, which suppresses the token;
					// otherwise the prefix is prepended, so prefix "oai_dc" and token "100" give
					// "oai_dc:100".
					String nt = getString(model, "nextToken");
					int ls = getInteger(model, "totalNumberOfResults");
					if (nt != null && ls > 1 && !verb.contains("Get")) {
						if (prefix != null)
							nt = prefix + ":" + nt;
						v.addElement("resumptionToken").addAttribute("completeListSize", String.valueOf(ls))
								.setText(nt);
					}
				}
			}

		}

		// Write failures are printed and swallowed, so rendering does not throw for them.
		OutputFormat format = OutputFormat.createPrettyPrint();
		format.setEncoding("UTF-8");
		XMLWriter writer;
		try {
			response.setContentType("text/xml; charset=UTF-8");
			writer = new XMLWriter(response.getWriter(), format);
			writer.write(d);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the first collection whose id plus "~" prefixes the id, or null; "abc~12" matches
	 * collection "abc" but not "ab".
	 */
	MediaCollection findIdInCollection(String id, List<MediaCollection> mcs) {
		for (MediaCollection mc : mcs) {
			if (id.startsWith(mc.getId() + "~"))
				return mc;
		}
		return null;
	}

	@SuppressWarnings("rawtypes")
	List<MediaCollection> getCollections(Map model) {
		List<MediaCollection> colls = new ArrayList<MediaCollection>();
		Object collections_ = model.get("collections");
		if (collections_ instanceof ArrayList<?>) {
			List<?> collections = (ArrayList<?>) collections_;
			for (Object mc_ : collections) {
				if (mc_ instanceof MediaCollection) {
					colls.add((MediaCollection) mc_);
				}
			}
		}
		return colls;
	}

	@SuppressWarnings("rawtypes")
	List<MediaFieldRelation> getMediaFieldRelations(Map model) {
		List<MediaFieldRelation> mfrs = new ArrayList<MediaFieldRelation>();
		Object mediaFieldRelations_ = model.get("mediaFieldRelations");
		if (mediaFieldRelations_ instanceof ArrayList<?>) {
			List<?> mediaFieldRelations = (ArrayList<?>) mediaFieldRelations_;
			for (Object mfr_ : mediaFieldRelations) {
				if (mfr_ instanceof MediaFieldRelation) {
					mfrs.add((MediaFieldRelation) mfr_);
				}
			}
		}
		return mfrs;
	}

	/**
	 * Returns the first value whose field name matches case-insensitively, cast to String, or null
	 * when none match.
	 */
	String getFieldValue(List<MediaFieldValue> mfvs, String fieldName) {
		for (MediaFieldValue mfv : mfvs) {
			if (StringUtils.equalsIgnoreCase(mfv.getField().getFieldName(), fieldName)) {
				return (String) mfv.getValue();
			}
		}
		return null;
	}

	/**
	 * Builds the mapping once per standard name: relations whose source standard matches
	 * case-insensitively are grouped by destination field, keeping source names in relation order;
	 * later calls return the cached map, so relations passed on later calls are ignored for that
	 * name.
	 */
	synchronized Map<String, List> getStandardMap(MediaResult result, List<MediaFieldRelation> mediaFieldRelations) {
		String standardName = InsightCoreUtils.getCollectionIdFromLunaMediaId((String) result.getIdentity());

		if (!collectionStandardMap.containsKey(standardName)) {
			LinkedHashMap<String, List> standardFieldMap = new LinkedHashMap<String, List>();
			for (MediaFieldRelation mfr : mediaFieldRelations) {
				if (StringUtils.equalsIgnoreCase(mfr.getSourceStandardId(), standardName)) {
					List fieldNames;

					if (!standardFieldMap.containsKey(mfr.getDestFieldName())) {
						fieldNames = new ArrayList<String>();
					}else {
						fieldNames = standardFieldMap.get(mfr.getDestFieldName());
						
					}
					fieldNames.add(mfr.getSourceFieldName());
					standardFieldMap.put(mfr.getDestFieldName(), fieldNames);

					
				}
			}
			collectionStandardMap.put(standardName, standardFieldMap);
		}
		return collectionStandardMap.get(standardName);
	}

	/**
	 * Get the date formatted appropriately for the OAI-PMH format.
	 * 
	 * @param date
	 * @return
	 */
	String formatDate(Date date) {
		// A new formatter per call, since SimpleDateFormat keeps state; the trailing Z is a
		// literal, made correct by formatting in UTC.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
		return formatter.format(date);
	}

	/**
	 * Takes the string value of number of milliseconds since epoch and formats the given date in a appropriate format.
	 * 
	 * @param date
	 * @return
	 */
	private String formatDate(String date) {
		try {
			// Any parse failure, including a null string, yields the epoch 0 datestamp.
			return formatDate(new Date(Long.parseLong(date)));
		} catch (Exception e) {
			e.printStackTrace();
			return formatDate(new Date(0));
		}
	}

	/**
	 * returns the stringified value in a model for the given key
	 * 
	 * @param model
	 * @param string
	 * @return
	 */
	@SuppressWarnings({ "rawtypes" })
	private String getString(Map model, String string) {
		try {
			// A non-String value throws ClassCastException and yields "".
			return (String) model.get(string);
		} catch (Exception e) {
			return "";
		}
	}

	@SuppressWarnings({ "rawtypes" })
	private int getInteger(Map model, String string) {
		try {
			// An absent key unboxes null and throws, giving -1; a non-Integer value also gives -1.
			return (Integer) model.get(string);
		} catch (Exception e) {
			return -1;
		}
	}

	@SuppressWarnings({ "rawtypes" })
	private HashMap getMap(Map model, String string) {
		try {
			// A value that is not a HashMap gives null.
			return (HashMap) model.get(string);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Method to initialize oai_dc element
	 * 
	 * @param oaidc_
	 * @return
	 */
	private Element initOAIDCElement(Element oaidc_) {
		// Declares the dc and xsi namespaces on oai_dc:dc so the "dc:" child names added by
		// callers resolve.
		Element oaidc = oaidc_.addElement("oai_dc:dc", "http://www.openarchives.org/OAI/2.0/oai_dc/");
		oaidc.add(Namespace.get("dc", "http://purl.org/dc/elements/1.1/"));
		oaidc.addNamespace("xsi", "http://www.w3.org/2001/XMLSchema-instance");
		oaidc.addAttribute(QName.get("schemaLocation", "xsi", "http://www.w3.org/2001/XMLSchema-instance"),
				"http://www.openarchives.org/OAI/2.0/oai_dc/ " + "http://www.openarchives.org/OAI/2.0/oai_dc.xsd");
		return oaidc;
	}

	/**
	 * Method to initialize the lunaXML element
	 * 
	 * @param luna_
	 * @param request
	 * @param name
	 * @return
	 */
	private Element initLunalement(Element luna_, HttpServletRequest request, String name) {
		Element luna = luna_.addElement(
				"object",
				request.getScheme()
						+ "://"
						+ request.getServerName()
						+ (request.getServerPort() == 80 ? "" : (":" + request.getServerPort()))
						+ request.getServletPath() + "/scheme/" + name + "/");
		return luna;
	}
	
	/**
	 * Luna XML elements: replaces the characters in XMLRESERVEDCHARACTERS, and any other
	 * character not allowed in element names, with '_'
	 * so that field names can be used as element names.
	 * @param str
	 * @return
	 */
	private String escapedXMLReservedChar( String str){
		// The listed characters are replaced first; the regex then replaces anything that is not a
		// letter, mark, digit or underscore, so "dc.title (main)" becomes "dc_title__main_".
		String toReturn = str;
		for(char symbol:XMLRESERVEDCHARACTERS){
			toReturn = toReturn.replace(symbol, '_');
		}
		toReturn = toReturn.replaceAll("[^\\p{L}\\p{M}\\p{N}_]", "_");
		return toReturn;
		
	}

}
