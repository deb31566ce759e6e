/*
 * Spring MVC controller that lets editors list, view, create, edit and delete media collections,
 * edit their templates and header graphics, and start index, book text and cloud upload jobs.
 * Handlers check Shiro permissions first, then read collections from the editor service's
 * in-memory cache and its schemas and templates. Changes are saved through CollectionService and
 * repository schema writes, then pushed to the media collection exporter and the permission setup
 * requester. Create and edit share private builders that turn parallel request lists into buy
 * link, facet, alphasort and OAI settings, and report validation errors by redirecting with a
 * URL-encoded HTML list. setInscribe must run before any handler that uses controllerHelper,
 * because that helper is built there.
 */
package com.selmevia.orion.editor.controllers;

import com.talrabex.webadmin.distribution.PermissionSetupRequester;
import com.talrabex.webadmin.util.LunaSecurityUtils;
import com.selmevia.inscribe.domain.CloudStorageProperty;
import com.selmevia.inscribe.domain.Collection;
import com.selmevia.inscribe.domain.LunaCollectionId;
import com.selmevia.inscribe.domain.MediaBatchElementConstants;
import com.selmevia.inscribe.service.CollectionService;
import com.selmevia.inscribe.service.PublishLogService;
import com.selmevia.insight.core.domain.Authenticable;
import com.selmevia.insight.core.domain.ExtendedCollectionProperties;
import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.insight.core.domain.MediaField;
import com.selmevia.insight.core.domain.Sps;
import com.selmevia.insight.core.domain.User;
import com.selmevia.insight.core.utils.UrlUtils;
import com.selmevia.orion.editor.domain.MediaVo;
import com.selmevia.orion.editor.domain.Schema;
import com.selmevia.orion.editor.domain.Template;
import com.selmevia.orion.editor.domain.service.BookSearchTextRebuilder;
import com.selmevia.orion.editor.domain.service.Editor;
import com.selmevia.orion.editor.domain.service.MediaBatchElementsRebuilder;
import com.selmevia.orion.editor.domain.service.SolrIndexRebuilder;
import com.selmevia.orion.editor.domain.service.SourceCloudUploader;
import com.selmevia.orion.editor.media.MediaServiceFacade;
import com.selmevia.orion.editor.support.BaseXMLDoc;
import com.selmevia.orion.editor.support.CollectionMapper;
import com.selmevia.orion.editor.support.CollectionTools;
import com.selmevia.orion.editor.util.XmlUtil;
import com.selmevia.orion.editor.views.JsonView2;
import com.selmevia.orion.editor.web.MessageManager;
import com.selmevia.orion.editor.web.ParameterManager;
import com.selmevia.orion.editor.web.SessionManager;
import com.selmevia.orion.editor.web.WebMessageManager;
import com.selmevia.publisher.distribution.exporter.MediaCollectionExporter;
import com.selmevia.security.permission.PermissionManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.validation.Valid;

import net.sf.json.JSON;
import net.sf.json.JSONObject;
import net.sf.json.JSONSerializer;
import net.sf.json.xml.XMLSerializer;

import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.subject.Subject;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.util.StringUtils;
import org.springframework.validation.BindingResult;
import org.springframework.validation.FieldError;
import org.springframework.validation.ObjectError;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;
import org.springframework.web.servlet.ModelAndView;

/**
 * Handles requests for managing collections
 */

@Controller
@RequestMapping("**/collection")
public class CollectionEditor {

	/**
	 * Editor service shared by every handler: it supplies the collection cache, schemas,
	 * templates, repository, searcher and exporter used throughout, and setInscribe also builds
	 * controllerHelper from it.
	 */
	protected Editor inscribe;
	protected SolrIndexRebuilder inscribeReIndexer;
	protected BookSearchTextRebuilder bookTextRebuilder;
	protected MediaBatchElementsRebuilder batchElementsRebuilder;
	/**
	 * Name of the view rendered by both getCollection and getCollectionForm; the form sets
	 * isCreateNew to switch that page into creation mode.
	 */
	protected String view;
	/**
	 * Directory for uploaded header graphics. getGraphicFile appends a bare file name to this
	 * string without adding a separator, so the configured path needs a trailing separator for
	 * files to land inside it.
	 */
	protected String graphicDirectoryPath;
	/**
	 * URL prefix joined with "/" and a file name to build the graphic URLs sent to the browser,
	 * both after an upload and when listing graphics.
	 */
	protected String graphicUrlBasePath;
	/**
	 * Stays null until setInscribe runs, so handlers that call getUser depend on the editor having
	 * been injected first.
	 */
	protected ControllerHelper controllerHelper = null;
	protected PermissionSetupRequester permissionSetupRequester;
	/**
	 * Only forwarded to the collection page as isBookTextRebuildEnabled; rebuildBookText itself
	 * does not read it.
	 */
	protected boolean bookTextRebuildEnabled = false;
	private static final Logger log = Logger.getLogger(CollectionEditor.class);
	/**
	 * Upper bound on the media count polls in refreshIndex; with three seconds between polls this
	 * limits the wait to about 300 seconds.
	 */
	private static final int MAX_RETRY = 100;
	/**
	 * Batch size passed to addToLunaIndex when refreshIndex republishes a collection; defaults to
	 * 500 and can be changed through setBatchSize.
	 */
	private int batchSize = 500;
	/**
	 * Supplies the US English text shown when an uploaded graphic already exists.
	 */
	private MessageSource messageSource;

	/**
	 * Entry page of the collection editor. It sends the user to the creation form, the session's
	 * current collection, the first collection, or a plain list. Collections come from the editor
	 * cache with the default collection, whose id string is DEFAULT~0~0, filtered out.
	 */
	@RequestMapping(value = "/collections", method = RequestMethod.GET)
	protected ModelAndView getCollections(HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		List<Collection> collectionCache = inscribe.getCollectionCache();
		List<Collection> collectionList = new ArrayList<Collection>();
		String isSchemaEditorRequest = request
				.getParameter(ParameterManager.ParamNames.schemaEditor
						.toString());
		boolean schemaEditorRequest = false;
		// Boolean.parseBoolean returns true only for "true" in any case, so a missing, empty or
		// other value counts as false.
		if (isSchemaEditorRequest != null && !isSchemaEditorRequest.isEmpty()) {
			schemaEditorRequest = Boolean.parseBoolean(isSchemaEditorRequest);
		}

		// The session's current collection id; it is matched case-insensitively against the
		// filtered list, so a stale or default id falls through to the later branches.
		String lcid = SessionManager.getCurrentCollection(request);
		boolean isValidCollection = false;

		Subject subject = SecurityUtils.getSubject();
		boolean isSuperAdmin = subject.hasRole(PermissionManager
				.getRoleSuperAdmin());

		if (!(collectionCache == null || collectionCache.isEmpty())) {
			collectionList = new ArrayList<Collection>();

			Iterator<Collection> iter = collectionCache.iterator();
			while (iter.hasNext()) {
				Collection col = iter.next();

				// filter out the default collection
				if (!col.getCollectionIdString().equals("DEFAULT~0~0")) {
					collectionList.add(col);
				}
			}
		}

		// When no collection except the default exists, users who may create collections go
		// straight to the creation form, and everyone else gets an empty list view. collectionList
		// is never null at this point, so only the size test matters.
		if ((collectionList == null || collectionList.size() == 0) && (isSuperAdmin || subject.isPermitted("create:collection"))) {
			return new ModelAndView("redirect:/e/collection/form");
		} else {
			for (Collection col : collectionList) {
				if (col.getCollectionIdString().equalsIgnoreCase(lcid)) {
					isValidCollection = true;
					break;
				}
			}

			// A valid current collection takes priority over the schemaEditor flag, which only
			// selects the first listed collection when the session holds no usable id.
			if (isValidCollection) {
				return new ModelAndView("redirect:/e/collection/" + lcid);
			} else {
				if (schemaEditorRequest && collectionList.size() > 0) {
					return new ModelAndView("redirect:/e/collection/" + collectionList.get(0).getId().toString());
				}

				ModelAndView collectionListView = new ModelAndView("schema/collectionList");
				collectionListView.addObject("collectionList", collectionList);
				collectionListView.addObject("isCollectionEditor", true);

				return collectionListView;
			}

		}

	}

	/**
	 * Returns the collection details view
	 *
	 * @param request
	 *            the servlet request object
	 *
	 * @param response
	 *            the servlet response object
	 *
	 * @return model and view that contains collection details view
	 *
	 */
	@RequestMapping(value = "/{lcid}", method = RequestMethod.GET)
	protected ModelAndView getCollection(HttpServletRequest request,
			HttpServletResponse response,
			@PathVariable("lcid") String lcid) throws Exception {

		ModelAndView m = new ModelAndView(view);
		Subject subject = SecurityUtils.getSubject();
		// Users without the collection manager permission are turned away. Those who also lack the
		// template manager permission go to the server root over http, with the port appended
		// unless it is 80 (for example host:8080). Template managers with any create, edit or
		// delete template permission go to the template list. A template manager with none of
		// those three falls through and sees the page.
		if(!subject.isPermitted(PermissionManager.getLunaCollectionManager())){
		    if(!subject.isPermitted(PermissionManager.getLunaTemplateManager())){
		        return new ModelAndView("redirect:http://" + request.getServerName() + (request.getServerPort() == 80 ? "" : ":" + request.getServerPort()));
            }else{
		        if(subject.isPermitted("create:template") || subject.isPermitted("edit:template") || subject.isPermitted("delete:template")){
		            return new ModelAndView("redirect:/e/template/templates");
                }
            }

		}

		// The default collection is never shown here. It is the hidden base whose repository path
		// and Sps entries new collections take over.
		if (lcid.equals("DEFAULT~0~0")) {
			return new ModelAndView("redirect:/e/collection/collections");
		}

		List<Collection> collectionCache = inscribe.getCollectionCache();
		List<Collection> collectionList = null;

		// A schema is required because the field lists, date fields and primary entity name all
		// come from its template; without one the user is sent back to the list.
		Schema collectionSchema = inscribe.getSchema(lcid);

		if(collectionSchema == null){
			return new ModelAndView("redirect:/e/collection/collections");
		}

		// Only super admins receive the owner, read from the creator stored in the schema
		// document, so the page can show it and editCollection can accept an override.
		if(subject != null && subject.hasRole(PermissionManager.getRoleSuperAdmin())){
			m.addObject("isSuperAdmin",true);
			m.addObject("owner",CollectionTools.getCreator(collectionSchema.getDocument()));
		}


		HashMap<String, String> collectionInfoMap = new HashMap<String, String>();
		Map<String, String> fieldMap = new LinkedHashMap<String, String>();
		// The empty key with "--" is the no-selection option of the field dropdowns. The entry
		// built from "media" plus the FILENAME index field lets the file name be chosen like a
		// template field.
		fieldMap.put("", "--");
		fieldMap.put("media" + MediaVo.INDEX_FIELD.FILENAME.toString(), WebMessageManager.getMessage(MessageManager.MessageKeys.MEDIA_FIELD_FILENAME_TITLE, request));
		@SuppressWarnings("unchecked")
		List<String> fieldList = collectionSchema.getTemplate().getFieldList();

		if (fieldList != null) {
			for (String fn : fieldList) {
				fieldMap.put(fn, collectionSchema.getTemplate().getDisplayName(fn));
			}
		}

		// Reordered by value, that is by display name, so the dropdown reads in order; maps built
		// later from fieldMap, such as dateFieldMap, keep this order.
		fieldMap = Template.MapUtil.sortByValue(fieldMap);
		Collection thisCollection = null;

		// One pass over the cache builds three things: the selectable collections without the
		// default, the collection being edited, and an info string per collection taken from its
		// schema XML. Collections with no schema get no info entry.
		if (!(collectionCache == null || collectionCache.isEmpty())) {
			Iterator<Collection> iter = collectionCache.iterator();
			collectionList = new ArrayList<Collection>();
			while (iter.hasNext()) {
				Collection col = iter.next();

				// filter out the default collection
				if (!col.getCollectionIdString().equals("DEFAULT~0~0")) {
					collectionList.add(col);

					if (col.getCollectionIdString().equals(lcid)) {
						thisCollection = col;
					}

					Schema s = inscribe.getSchema(col.getCollectionIdString());
					if(s != null){
						collectionInfoMap.put(col.getCollectionIdString(), CollectionTools.getXmlInfo(s.getDocument()));
					}
				}
			}
		}

		// The id must also be present in the cache; having a schema alone is not enough to open
		// the page.
		if (thisCollection == null) {
			return new ModelAndView("redirect:/e/collection/collections");
		}

		// Stored in the session so that getCollections returns to this collection next time.
		SessionManager.setCurrentCollection(request, lcid);

		String collectionName = thisCollection.getCollectionName();
		m.addObject("collName", collectionName);
		m.addObject("templateName", thisCollection.getTemplateName());

		String pdname = collectionSchema.getTemplate().getPrimaryEntity().getDisplay();

		m.addObject("selectedTemplate", pdname);
		// Fixed Dublin Core element names offered as OAI mapping targets; keys and labels are
		// identical, and getCollectionForm builds the same map.
		LinkedHashMap<String, String> dcFieldMap = new LinkedHashMap<String, String>();

		dcFieldMap.put("Title", "Title");
		dcFieldMap.put("Creator", "Creator");
		dcFieldMap.put("Subject", "Subject");
		dcFieldMap.put("Description", "Description");
		dcFieldMap.put("Publisher", "Publisher");
		dcFieldMap.put("Contributor", "Contributor");
		dcFieldMap.put("Date", "Date");
		dcFieldMap.put("Type", "Type");
		dcFieldMap.put("Format", "Format");
		dcFieldMap.put("Identifier", "Identifier");
		dcFieldMap.put("Source", "Source");
		dcFieldMap.put("Language", "Language");
		dcFieldMap.put("Relation", "Relation");
		dcFieldMap.put("Coverage", "Coverage");
		dcFieldMap.put("Rights", "Rights");

		m.addObject(ControllerHelper.params.COLLECTIONS.toString(), collectionList);

		m.addObject("templates", inscribe.listTemplateNames());
		m.addObject("fieldList", fieldMap);
		m.addObject("dcFieldList", dcFieldMap);

		// Maps each source field to its list of Dublin Core targets, in the form that
		// buildOaiMappings produces on save.
		HashMap<String, ArrayList<String>> oaiMappings = thisCollection
				.getOaiFieldMap();

		m.addObject("oaiMappings", oaiMappings);

		String titleField = thisCollection.getTitleField();
		List<String> whoFields = thisCollection.getWhoFields();
		List<String> whatFields = thisCollection.getWhatFields();
		List<String> whereFields = thisCollection.getWhereFields();
		List<String> whenFields = thisCollection.getWhenFields();
		List<String> summaryFields = thisCollection.getSummaryFields();

		m.addObject("titleField", titleField);
		m.addObject("whoFields", whoFields);
		m.addObject("whatFields", whatFields);
		m.addObject("whereFields", whereFields);
		m.addObject("whenFields", whenFields);
		m.addObject("summaryFields", summaryFields);

		String introductionText = thisCollection.getShortDescription();
		String headerGraphicUrl = thisCollection.getHeaderGraphicUrl();
		Integer defaultGroupId = thisCollection.getDefaultGroupId();
		Boolean useAsDefault = thisCollection.getUseAsDefault();
		String theme = thisCollection.getTheme();
		List<String> thumbFields = thisCollection.getThumbFields();
		List<String> sortFields = thisCollection.getSortFields();
		List<String> relatedItemFields = thisCollection.getRelatedItemFields();
		String canonicalServerAddress = thisCollection
				.getCanonicalServerAddress();
		String buyButtonBaseUrl = thisCollection.getBuyButtonBaseUrl();
		Map<String, String> buyButtonParams = thisCollection
				.getBuyButtonParamMap();
		String buyButtonCustomText = thisCollection.getBuyButtonCustomText();
		String defaultDateField = thisCollection.getDefaultDateField();

		List<String> dateFields = collectionSchema.getTemplate().getDateFields();
		LinkedHashMap<String, String> facetFields = thisCollection
				.getFacetFieldMap();
		Map<String, String> dateFieldMap = new LinkedHashMap<String, String>();
		dateFieldMap.put("", "--");

		// Only fields the template marks as dates are offered as the default date field. They keep
		// fieldMap order and start with the same "--" empty option.
		if (!dateFields.isEmpty()) {
			for (String f : fieldMap.keySet()) {
				if (dateFields.contains(f)) {
					dateFieldMap.put(f, fieldMap.get(f));
				}
			}
		}

		m.addObject("introductionText", introductionText);
		m.addObject("headerGraphicUrl", headerGraphicUrl);
		m.addObject("defaultGroupId", defaultGroupId);
		m.addObject("useAsDefault", useAsDefault);
		m.addObject("theme", theme);
		m.addObject("thumbFields", thumbFields);
		m.addObject("sortFields", sortFields);
		m.addObject("relatedItemFields", relatedItemFields);
		m.addObject("canonicalServerAddress", canonicalServerAddress);
		m.addObject("buyButtonBaseUrl", buyButtonBaseUrl);
		m.addObject("buyButtonParams", buyButtonParams);
		m.addObject("buyButtonCustomText", buyButtonCustomText);
		m.addObject("facetFields", facetFields);
		m.addObject("dateFields", dateFieldMap);
		m.addObject("defaultDateField", defaultDateField);

		// facet settings
		String primaryFacetField = thisCollection.getPrimaryFacetField();

		// Facet settings are put in the model only when set, so the page must handle their
		// absence.
		if (primaryFacetField != null) {
			m.addObject("primaryFacetField", primaryFacetField);
		}

		List<String> alphasortedFacetFields = thisCollection.getAlphasortedFacetFields();

		if (alphasortedFacetFields != null) {
			m.addObject("alphasortedFacetFields", alphasortedFacetFields);
		}

		boolean isUserDefinedFieldsDisplayed = thisCollection.getIsUserDefinedFieldsDisplayed();
		boolean isExifDisplayed = thisCollection.getIsExifDisplayed();
		boolean isIptcDisplayed = thisCollection.getIsIptcDisplayed();
		boolean isXmpDisplayed = thisCollection.getIsXmpDisplayed();
		boolean isUserDefinedFieldsSearchable = thisCollection
				.getIsUserDefinedFieldsSearchable();
		boolean isExifSearchable = thisCollection.getIsExifSearchable();
		boolean isIptcSearchable = thisCollection.getIsIptcSearchable();
		boolean isXmpSearchable = thisCollection.getIsXmpSearchable();
		boolean imageAnalysisEnabled = thisCollection.getImageAnalysisEnabled();
		boolean isUploadSource = thisCollection.getIsUploadSource();
		boolean isShared = thisCollection.getIsShared();

		m.addObject("isUserDefinedFieldsDisplayed",
				isUserDefinedFieldsDisplayed);
		m.addObject("isExifDisplayed", isExifDisplayed);
		m.addObject("isIptcDisplayed", isIptcDisplayed);
		m.addObject("isXmpDisplayed", isXmpDisplayed);
		m.addObject("isUserDefinedFieldsSearchable",
				isUserDefinedFieldsSearchable);
		m.addObject("isExifSearchable", isExifSearchable);
		m.addObject("isIptcSearchable", isIptcSearchable);
		m.addObject("isXmpSearchable", isXmpSearchable);
		m.addObject("imageAnalysisEnabled", imageAnalysisEnabled);
		m.addObject("isUploadSource",isUploadSource);
		m.addObject("isShared",isShared);

		m.addObject("isLabelFacetEnabled", thisCollection.isLabelFacetEnabled());
		m.addObject("isLandmarkFacetEnabled",thisCollection.isLandmarkFacetEnabled());

		m.addObject("lcid", lcid);
		m.addObject("lunaCollectionId", lcid);
		m.addObject("collectionInfoMap", collectionInfoMap);

		m.addObject("isCollectionEditor", true);

		// Fixed field names the page uses for the label and landmark facets; getCollectionForm
		// passes the same pair.
		m.addObject("labelFieldName", "IA_label");
		m.addObject("landmarkFieldName", "IA_landmark");

		// Cloud settings are reduced to two checkboxes. Storage mode 1 means cloud storage with
		// the local copy removed, and 2 means cloud storage with the local copy kept, matching
		// what editCollection and createCollection write.
		CloudStorageProperty cloudProp = thisCollection.getCloudStorageProperty();

		if (cloudProp != null) {
			m.addObject("isCloudEnabled", true);

			if (cloudProp != null && cloudProp.getCloudType() != null) {
				m.addObject("cloudType", cloudProp.getCloudType().toUpperCase());
			}

			if (cloudProp.getMediaStorageModeMap() != null) {
				Integer sourceStorageMode = cloudProp.getMediaStorageModeMap()
						.get(MediaBatchElementConstants.BATCH_ELEMENT_TYPE.SOURCE.toString());

				Integer supplStorageMode = cloudProp.getMediaStorageModeMap()
						.get(MediaBatchElementConstants.BATCH_ELEMENT_TYPE.SUPPL.toString());

				boolean isSupplSrcInCloud = false;
				boolean isRemoveSupplSrcFromLocal = false;

				// SUPPL is read after SOURCE, so when both are set the SUPPL mode decides. For
				// example, SOURCE 1 and SUPPL 2 give in-cloud true and remove false. Any other
				// mode, such as 0, leaves both flags as they were.
				if (sourceStorageMode != null) {
					if (sourceStorageMode.equals(1)) {
						isSupplSrcInCloud = true;
						isRemoveSupplSrcFromLocal = true;
					} else if (sourceStorageMode.equals(2)) {
						isSupplSrcInCloud = true;
						isRemoveSupplSrcFromLocal = false;
					}
				}

				if (supplStorageMode != null) {
					if (supplStorageMode.equals(1)) {
						isSupplSrcInCloud = true;
						isRemoveSupplSrcFromLocal = true;
					} else if (supplStorageMode.equals(2)) {
						isSupplSrcInCloud = true;
						isRemoveSupplSrcFromLocal = false;
					}
				}

				// Ties the remove flag to cloud storage, so the page never shows local removal
				// without cloud storage.
				if (!isSupplSrcInCloud) {
					isRemoveSupplSrcFromLocal = false;
				}

				m.addObject("isSupplSrcInCloud", isSupplSrcInCloud);
				m.addObject("isRemoveSupplSrcFromLocal",
						isRemoveSupplSrcFromLocal);

			}

		} else {
			m.addObject("isCloudEnabled", false);
		}

		m.addObject("isBookTextRebuildEnabled",bookTextRebuildEnabled);

		// errorMsg carries the HTML list that editCollection builds when validation fails. It is
		// added only when non-empty.
		String errorMsg = request.getParameter("errorMsg");

		if (!StringUtils.isEmpty(errorMsg)) {
			m.addObject("errorMsg", errorMsg);
		}

		return m;

	}

	/**
	 * update collection details and redirect to collection details view
	 *
	 * @param editedColl
	 *            collection object
	 *
	 * @param result
	 *            binding result
	 *
	 * @param lcid
	 *            lunaCollectionId of the edited collection
	 *
	 * @param request
	 *            the servlet request object
	 *
	 * @param response
	 *            the servlet response object
	 *
	 * @return model and view that contains collection details view
	 *
	 */

	@RequestMapping(value = "/{lcid}", method = RequestMethod.POST)
	protected ModelAndView editCollection(
			@Valid @ModelAttribute("collection") Collection editedColl,
			BindingResult result,
			@RequestParam("oaiFieldMappings") List<String> oaiFieldMappings,
			@RequestParam("buyLinkParamName") List<String> buyLinkParamName,
			@RequestParam("buyLinkParamSrcField") List<String> buyLinkParamSrcField,
			@RequestParam(value = "facetCustomName", required = false) List<String> facetCustomName,
			@RequestParam(value = "facetFieldSrcField", required = false) List<String> facetFieldSrcField,
			@RequestParam(value ="alphasortField", required = false) List<String> alphasortFields,
			@RequestParam(value ="primaryFacetField", required = false) String primaryFacetField,
			@RequestParam("buyButtonCustomText") String buyButtonCustomText,
			@RequestParam(value ="collectionOwner", required = false) String owner,
			@PathVariable("lcid") String lcid,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {

		Subject subject = SecurityUtils.getSubject();
		Object username = subject.getPrincipal();

		// Only users with edit permission for this exact id may save; others are redirected back
		// to the collection page with no error message.
		if(!subject.isPermitted("edit:collection:"+ lcid)){
			return new ModelAndView("redirect:/e/collection/" + lcid);
		}

		if (result != null) {

			// Field validation errors become an HTML list of default messages, URL-encoded into
			// the errorMsg parameter, and the response is redirected directly under the /editor
			// prefix. Returning null tells Spring MVC that the response is already handled. Errors
			// that are not field errors are left out of the list.
			if (result.hasErrors()) {
				String errorMsgs = "<ul>";
				for (ObjectError oe : result.getAllErrors()) {

					if (oe instanceof FieldError) {
						errorMsgs += "<li>"
								+ ((FieldError) oe).getDefaultMessage()
								+ "</li>";
					}
				}

				errorMsgs += "</ul>";

				if (!StringUtils.isEmpty(lcid)) {
					response.sendRedirect("/editor/e/collection/"
							+ lcid
							+ "?errorMsg="
							+ URLEncoder.encode(errorMsgs, "UTF-8"));
				} else {
					response.sendRedirect("/editor/e/collection/form?errorMsg="
							+ URLEncoder.encode(errorMsgs, "UTF-8"));
				}

				return null;
			}
		}

		// Loads the stored collection and copies the bound form values onto it with copyTo. The
		// settings taken from separate request parameters below are then applied on top.
		Collection thisCollection = getCollectionById(lcid);

		log.info("Updating collection: " + thisCollection.getCollectionName()	+ " id: " + thisCollection.getId());

		editedColl.copyTo(thisCollection);

		// Buy button parameters arrive as two parallel lists. buildBuyLinkParams pairs them by
		// position and returns null when the lengths differ.
		Map<String, String> buyButtonParamMap = buildBuyLinkParams(
				buyLinkParamName, buyLinkParamSrcField);
		thisCollection.setBuyButtonParamMap(buyButtonParamMap);

		if (buyButtonCustomText != null) {
			thisCollection.setBuyButtonCustomText(buyButtonCustomText);
		}

		// facet settings
		LinkedHashMap<String, String> facetFieldMap = buildFacetFields(
				facetCustomName, facetFieldSrcField);
		thisCollection.setFacetFieldMap(facetFieldMap);

		// alphasortField values are 1-based positions into the raw facetCustomName list. When
		// either list is absent the result is null and the stored setting is left unchanged.
		List<String> alphasortedFacetFields = buildAlphasortFacetFields(facetCustomName, alphasortFields);

		if(alphasortedFacetFields != null){
			thisCollection.setAlphasortedFacetFields(alphasortedFacetFields);
		}

		List<String> thumbFields = thisCollection.getThumbFields();
		List<String> summaryFields = thisCollection.getSummaryFields();
		List<String> sortFields = thisCollection.getSortFields();
		List<String> relatedItemFields = thisCollection.getRelatedItemFields();

		// Dropdowns post "" for an unused slot. removeAll drops every "" and null element, so
		// ["title", "", null] becomes ["title"].
		thumbFields.removeAll(Arrays.asList("", null));
		summaryFields.removeAll(Arrays.asList("", null));
		sortFields.removeAll(Arrays.asList("", null));
		relatedItemFields.removeAll(Arrays.asList("", null));

		thisCollection.setThumbFields(thumbFields);
		thisCollection.setSummaryFields(summaryFields);
		thisCollection.setSortFields(sortFields);
		thisCollection.setRelatedItemFields(relatedItemFields);

		// Malformed mapping entries are already skipped inside buildOaiMappings. This catch only
		// covers a failure of the whole call, in which case the stored mappings stay unchanged.
		try {
			HashMap<String, ArrayList<String>> oaiFm = buildOaiMappings(oaiFieldMappings);
			thisCollection.setOaiFieldMap(oaiFm);
		} catch (Exception e) {
			log.error("Unable to set OAI mappings.");
			e.printStackTrace();
		}

		boolean isCloudEnabled = ParameterManager.getIsCloudEnabled(request, false);
		boolean isSupplSrcInCloud = ParameterManager.getIsSupplSrcInCloud(request, false);
		boolean isRemoveSupplSrcFromLocal = ParameterManager.getIsRemoveSupplSrcFromLocal(request, false);
		String cloudType = ParameterManager.getCloudType(request);

		// The cloud property is rebuilt from the request on each save. SOURCE and SUPPL always get
		// the same mode, and a mode is recorded only when supplementary sources go to the cloud.
		// An enabled cloud with local-only storage therefore stores an empty mode map, which
		// getCollection reads as both flags false. When cloud is not enabled, this method sets no
		// cloud property.
		if (isCloudEnabled) {
			CloudStorageProperty cloudProp = new CloudStorageProperty();
			cloudProp.setCloudType(cloudType);

			int storageMode = -1;

			if (!isSupplSrcInCloud) {
				// local only
				storageMode = 0;
			} else {
				// cloud, local copy kept
				storageMode = 2;

				if (isRemoveSupplSrcFromLocal) {
					// cloud, local copy removed
					storageMode = 1;
				}
			}

			if (isSupplSrcInCloud) {
				cloudProp.addMediaStorageMode(MediaBatchElementConstants.BATCH_ELEMENT_TYPE.SOURCE.toString(), storageMode);
				cloudProp.addMediaStorageMode(MediaBatchElementConstants.BATCH_ELEMENT_TYPE.SUPPL.toString(), storageMode);
			}

			thisCollection.setCloudStorageProperty(cloudProp);
		}

		// Date fields always come from the collection's current template, not from the form.
		Schema collectionSchema = inscribe.getSchema(lcid);
		List<String> dateFields = collectionSchema.getTemplate().getDateFields();
		thisCollection.setDateFields(dateFields);

		// The collection record is saved first. The schema built below is then generated from the
		// updated collection together with its unchanged template.
		CollectionService.updateCollection(thisCollection);

		// Creator and creation date are read from the old schema document before it is replaced,
		// so they can be copied into the newly built schema. Modified-by is set to the current
		// principal.
		String savedCreator = CollectionTools.getCreator(collectionSchema.getDocument());
		String savedCreatedDate = CollectionTools.getCreatedDate(collectionSchema.getDocument());

		Template currentTemplate = collectionSchema.getTemplate();
		Schema updatedCollectionSchema = new Schema(thisCollection, currentTemplate);


		// Only a super admin can reassign the owner, and only with a non-blank value that differs
		// from the stored creator.
		if(subject != null && subject.hasRole(PermissionManager.getRoleSuperAdmin())){
			if(org.apache.commons.lang.StringUtils.isNotBlank(owner)){
				if(!org.apache.commons.lang.StringUtils.equals(savedCreator, owner)){
					savedCreator = owner;
				}
			}
		}


		CollectionTools.setSchemaCreator(updatedCollectionSchema.getDocument(), savedCreator);
		CollectionTools.setSchemaModBy(updatedCollectionSchema.getDocument(), username.toString());
		CollectionTools.setSchemaCreatedDate(updatedCollectionSchema.getDocument(), savedCreatedDate);

		// The cloud bucket is requested on every save with cloud enabled, before the schema is
		// written.
		if (isCloudEnabled) {
			inscribe.createCloudCollectionBucket(thisCollection.getId());
		}

		inscribe.getRepository().writeCollectionSchema(thisCollection.getId(), updatedCollectionSchema);

		// update cached collection
		inscribe.updateCollectionCache(thisCollection);
		inscribe.getCollectionOwner(thisCollection.getId().toString(), true);

		// Publishing step. The collection is mapped to a MediaCollection and exported unless its
		// type is distribution. A mapping failure is only logged, which leaves mc null and skips
		// the export.
		MediaCollectionExporter mce = inscribe.getMediaCollectionExporter();
		MediaCollection mc = null;
		try {
			mc = CollectionMapper.createMediaCollection
					(thisCollection, currentTemplate, WebMessageManager.getMessage
							(MessageManager.MessageKeys.MEDIA_FIELD_FILENAME_TITLE, request));
		} catch (Exception e) {
			log.error("Error in saving the collection.", e);
		}

		if (mc != null && !MediaCollection.CollectionType.distribution.toString().equals(mc.getCollectionType())) {
			// Export needs a successful exporter login. After exporting, cached authorization data
			// is cleared so later permission checks are recomputed. A failure in either step is
			// only logged.
			if (mce.login()) {
				try {
					mce.export(mc);
				} catch (Exception e) {
					log.error("Error in publishing changes to viewer.", e);
				}

				try {
					// clear cached authorization
					LunaSecurityUtils.clearAllCachedAuthorizationInfo();
				} catch (Exception e) {
					log.debug("Error in clearing security cache!");

					e.printStackTrace();
				}
			} else {
				log.error("Failed logging in. Could not export collection to Luna viewer. Check username or password.");
			}
		}
		else {
			log.error("Failed logging in. Could not export collection to Luna viewer. Check username or password.");
		}

		// Writes the id back to the bound form object. The redirect then loads the page again from
		// the cache.
		editedColl.setId(thisCollection.getId());

		return new ModelAndView("redirect:/e/collection/"	+ lcid);
	}

	/**
	 * GET on /distribution answers true with status 201 Created and the header
	 * LibraryManagerStatus set to created. The catch branch would answer false with METHOD_FAILURE
	 * and the header set to failed.
	 */
	@RequestMapping(value = "/distribution", method = RequestMethod.GET)
	public ResponseEntity<Boolean> testCollection() {
		HttpHeaders responseHeaders = new HttpHeaders();
		ResponseEntity<Boolean> responseEntity = null;
		boolean result = false;
		try {
			result = true;
			responseHeaders.set("LibraryManagerStatus", "created");
			responseEntity = new ResponseEntity<Boolean>(result,
					responseHeaders, HttpStatus.CREATED);

			log.info("template saved: template name = ");
		} catch (Exception e) {
			result = false;

			responseHeaders.set("LibraryManagerStatus", "failed");
			responseEntity = new ResponseEntity<Boolean>(result,
					responseHeaders, HttpStatus.METHOD_FAILURE);
			e.printStackTrace();
		}

		return responseEntity;
	}

	/**
	 * Complete the distribution request by converting the given MediaCollection
	 * to a Collection and saving it
	 *
	 * @param mc
	 *            the media collection to save
	 */
	@RequestMapping(value = "/distribution", method = RequestMethod.POST, headers = "Accept=application/xml, application/json")
	public ResponseEntity<MediaCollection> saveDistributedCollection(
			@RequestBody MediaCollection mc, HttpServletRequest request,
			HttpServletResponse response) {

		// Receives a MediaCollection from a distribution request and creates a matching collection
		// through createCollection. It returns the same object with the new ids filled in.
		log.info("saveTemplate(..): POST, Passed collection name = "+ mc.getCollectionName());
		Subject subject = SecurityUtils.getSubject();

		HttpHeaders responseHeaders = new HttpHeaders();
		ResponseEntity<MediaCollection> responseEntity = null;

		// check permission
		if (! subject.isPermitted("create:collection")) {
			// Callers without create:collection get 401 with an empty body and the header
			// LunaStatus set to failed.
			responseHeaders.set("LunaStatus", "failed");
			responseEntity = new ResponseEntity<MediaCollection>(null,responseHeaders, HttpStatus.UNAUTHORIZED);
			return responseEntity;
		}
		try {
			log.debug("saveDistributedCollection(..): collection name = "+ mc.getCollectionName());
			// The template comes from the "template" query parameter and replaces any templateName
			// that the conversion took from the media fields.
			Collection newColl = convertMediaCollectionToLibraryManagerCollection(mc);

			// use the template named in the request
			String templateName = request.getParameter("template");
			newColl.setTemplateName(templateName);


			// createCollection is reused with empty lists for its form parameters. Equal-length
			// empty lists give an empty buy button map and facet map, no alphasorted fields and no
			// OAI mappings.
			List<String> oaiFieldMappings = new ArrayList<String>();
			List<String> buyLinkParamName = new ArrayList<String>();
			List<String> buyLinkParamSrcField = new ArrayList<String>();
			String buyButtonCustomText = null;
			List<String> facetFieldName = new ArrayList<String>();
			List<String> facetFieldSrcField = new ArrayList<String>();
			String primaryFacetField = "";
			List<String> alphasortFields = new ArrayList<String>();

			List<Collection> collectionList = inscribe.getCollectionCache();
			String result = null;

			Collection existingCollection = null;
			// Names are compared exactly, case included. A match throws, which the catch below
			// turns into a METHOD_FAILURE response.
			for (Collection c : collectionList) {
				String collectionName = newColl.getCollectionName();
				if (collectionName!=null && collectionName.equals(c.getCollectionName())) {
					existingCollection = c;
					break;
				}
			}


			Object o = null;
			LunaCollectionId lcid = null;
			if (existingCollection != null) {
				throw new Exception("Collection already exists");
			}else {
				// Passing null as the BindingResult skips the validation block in
				// createCollection. On success createCollection writes the new id into newColl,
				// and that id fills the ids returned in mc. If newColl has no id, the toString
				// call throws and the request ends in the failure response.
				o = createCollection(newColl, null,
								oaiFieldMappings, buyLinkParamName,
								buyLinkParamSrcField, buyButtonCustomText,
								facetFieldName, facetFieldSrcField,
								alphasortFields, primaryFacetField,
								request, response);

				result = newColl.getId().toString();
				lcid = newColl.getId();

				if (lcid != null) {
					mc.setInstitutionId(lcid.getInstitutionId());
					mc.setCollectionId(lcid.getCollectionId());
					mc.setUniqueCollectionId(lcid.getUniqueCollectionId());
				}

				responseHeaders.set("LunaStatus", "created");
				responseEntity = new ResponseEntity<MediaCollection>(mc,
						responseHeaders, HttpStatus.CREATED);
				log.info("template saved: collection name = "+ mc.getCollectionName() + ", result = " + result);
			}
		}
		catch (Exception e) {
			// Every failure, including a duplicate name, returns the posted MediaCollection
			// unchanged with METHOD_FAILURE and the header LunaStatus set to failed.
			responseHeaders.set("LunaStatus", "failed");
			responseEntity = new ResponseEntity<MediaCollection>(mc,
					responseHeaders, HttpStatus.METHOD_FAILURE);
			log.error("Error in saving distributed collection!",e);
			e.printStackTrace();
		}

		return responseEntity;
	}

	/**
	 * Builds a Collection from a MediaCollection received for distribution. The local class first
	 * sorts the media field lists into a multi-value map keyed by Collection property names.
	 * convert then copies the extended properties and applies only the keys present in that map,
	 * so absent lists keep the values the Collection constructor gave them.
	 */
	Collection convertMediaCollectionToLibraryManagerCollection(final MediaCollection mc) {
		class FieldConversion {
			Collection convert(final MediaCollection mc) {
				final Collection c = new Collection(mc);
				final MultiValueMap<String, String> map = mediaFieldsToNameValuePairs(mc);
				final ExtendedCollectionProperties ec = mc.getExtendedCollectionProperties();

				// extended collection properties
				c.setBuyButtonBaseUrl(ec.getBuyButtonBaseUrl());
				c.setBuyButtonParamMap(ec.getBuyButtonParamMap());
				c.setCanonicalServerAddress(mc.getExtendedCollectionProperties().getCanonicalServerAddress());
				c.setHeaderGraphicUrl(ec.getHeaderGraphicUrl());
				c.setDefaultGroupId(ec.getDefaultGroupId());
				c.setUseAsDefault(ec.getUseAsDefault());
				// Several display and search flags are forced on for distributed collections; the
				// EXIF display and IPTC search flags are not set here.
				c.setIsExifSearchable(true);
				c.setIsIptcDisplayed(true);
				c.setIsUserDefinedFieldsDisplayed(true);
				c.setIsUserDefinedFieldsSearchable(true);
				c.setIsXmpDisplayed(true);
				c.setIsXmpSearchable(true);
				c.setShortDescription(ec.getIntroductionText());
				c.setTheme(ec.getTheme());
				c.setCollectionType(mc.getCollectionType());
				c.setIsShared(mc.isShared());

				// Sps entries sent with the collection are copied into the local Sps type with a
				// fixed last argument of 2. Every Sps entry of the default collection is then
				// added as well.
				if (ec.getSpsList() != null) {
					for (final Sps sps : ec.getSpsList()) {
						c.addSps(new com.selmevia.inscribe.domain.Sps(sps.getResolutionSize(), sps.getMediaType(), sps.getFormat(), sps.getUrl(), 2));
					}
				}

				final Collection defaultCollection = CollectionService.getCollectionByLunaCollectionId("DEFAULT~0~0");
				if (defaultCollection != null) {
					for (final com.selmevia.inscribe.domain.Sps sps : defaultCollection.getSpsMap().values()) {
						c.addSps(sps);
					}
				}

				String v = null;
				List<String> values = null;
				// get returns every value for a key, while getFirst returns only the first. With
				// two display title fields, the first one encountered becomes the title field.
				if ((values = map.get("sortFields")) != null)
					c.setSortFields(values);
				if ((values = map.get("summaryFields")) != null)
					c.setSummaryFields(values);
				if ((values = map.get("thumbFields")) != null)
					c.setThumbFields(values);
				if ((v = map.getFirst("titleField")) != null)
					c.setTitleField(v);
				if ((values = map.get("whatFields")) != null)
					c.setWhatFields(values);
				if ((values = map.get("whenFields")) != null)
					c.setWhenFields(values);
				if ((values = map.get("whereFields")) != null)
					c.setWhereFields(values);
				if ((values = map.get("whoFields")) != null)
					c.setWhoFields(values);
				if ((v = map.getFirst("templateName")) != null)
					c.setTemplateName(v);

				return c;
			}

			/**
			 * Keys follow the Collection setter names so that convert can look them up. Summary,
			 * sort and preview lists go under summaryFields, sortFields and thumbFields. Each
			 * media field with a W4 type is also added under the type's text, lowercased, plus
			 * "Fields", so a type that prints as WHO lands under whoFields.
			 */
			MultiValueMap<String, String> mediaFieldsToNameValuePairs(
					final MediaCollection mc) {
				final LinkedMultiValueMap<String, String> map = new LinkedMultiValueMap<String, String>();

				if (mc == null)
					log.error("MediaCollection is not set.");

				if (mc.getSummaryDescriptionMediaFields() != null) {
					for (final MediaField mf : mc
							.getSummaryDescriptionMediaFields())
						map.add("summaryFields",
								Template.cleanName(mf.getFieldName()));
				}
				if (mc.getDefaultCollectionSortFields() != null) {
					for (final MediaField mf : mc
							.getDefaultCollectionSortFields())
						map.add("sortFields",
								Template.cleanName(mf.getFieldName()));
				}
				if (mc.getPreviewMediaFields() != null) {
					for (final MediaField mf : mc.getPreviewMediaFields()) {
						map.add("thumbFields",
								Template.cleanName(mf.getFieldName()));
					}
				}

				// LinkedMultiValueMap keeps insertion order, so the order within each list follows
				// the order of the media fields.
				for (final MediaField mf : mc.getMediaFields()) {
					if (mf.getW4Type() != null) {
						log.debug("mf.getW4Type() = " + mf.getW4Type());
						map.add(mf.getW4Type().toString().toLowerCase()
								+ "Fields",
								Template.cleanName(mf.getFieldName()));
					}

					if (mf.isDisplayTitleField()) {
						map.add("titleField",
								Template.cleanName(mf.getFieldName()));
					}
				}

				return map;
			}
		}
		return new FieldConversion().convert(mc);
	}

	/**************************************
	 * e/collection/json/{lcid}[GET/POST] *
	 **************************************
	 */

	/**
	 * Returns the collection schema
	 *
	 * @param request
	 *            the servlet request object
	 *
	 * @param response
	 *            the servlet response object
	 *
	 * @return output in JSON format
	 *
	 */

	@RequestMapping(value = "/json/{lcid}", method = RequestMethod.GET)
	@ResponseBody
	protected String getTemplate(
			@PathVariable("lcid") String lcid,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {

		Subject subject = SecurityUtils.getSubject();
		// Super admins, or users with edit permission on this id, may read the schema; anyone else
		// gets an exception rather than a redirect.
		if (!subject.hasRole(PermissionManager.getRoleSuperAdmin()) && !subject.isPermitted("edit:collection:" + lcid)) {
			throw new Exception("User does not have permission");
		}

		Schema collectionSchema = inscribe.getSchema(lcid);
		// The whole collection schema, including its template, is returned as JSON.
		return collectionSchema.toJSON();
	}

	/**************************************
	 * e/collection/form[GET] *
	 **************************************
	 */

	/**
	 * Returns the collection form view
	 *
	 * @param request
	 *            the servlet request object
	 *
	 *
	 * @return model and view that contains collection list view
	 *
	 */
	@RequestMapping(value = "/form", method = RequestMethod.GET)
	protected ModelAndView getCollectionForm(HttpServletRequest request) {

		ModelAndView m = new ModelAndView(view);

		// Unlike getCollection, an empty errorMsg is still added, because only null is excluded.
		String errorMsg = request.getParameter("errorMsg");

		if (errorMsg != null) {
			m.addObject("errorMsg", errorMsg);
		}

		List<Collection> collectionCache = inscribe.getCollectionCache();
		List<Collection> collectionList = null;

		// The list holds only collections the user may edit or read, or all of them for super
		// admins, and never the default collection.
		if (!(collectionCache == null || collectionCache.isEmpty())) {
			collectionList = new ArrayList<Collection>();

			Subject subject = SecurityUtils.getSubject();
			boolean isSuperAdmin = subject.hasRole(PermissionManager.getRoleSuperAdmin());
			Iterator<Collection> iter = collectionCache.iterator();
			while (iter.hasNext()) {
				Collection col = iter.next();

				// filter out the default collection
				if (!col.getCollectionIdString().equals("DEFAULT~0~0") &&
						(isSuperAdmin ||
								subject.isPermitted("edit:collection:"+col.getId().toString())||
								subject.isPermitted("read:collection:"+col.getId().toString()))) {
					collectionList.add(col);
				}
			}
		}

		LinkedHashMap<String, String> dcFieldMap = new LinkedHashMap<String, String>();

		dcFieldMap.put("Title", "Title");
		dcFieldMap.put("Creator", "Creator");
		dcFieldMap.put("Subject", "Subject");
		dcFieldMap.put("Description", "Description");
		dcFieldMap.put("Publisher", "Publisher");
		dcFieldMap.put("Contributor", "Contributor");
		dcFieldMap.put("Date", "Date");
		dcFieldMap.put("Type", "Type");
		dcFieldMap.put("Format", "Format");
		dcFieldMap.put("Identifier", "Identifier");
		dcFieldMap.put("Source", "Source");
		dcFieldMap.put("Language", "Language");
		dcFieldMap.put("Relation", "Relation");
		dcFieldMap.put("Coverage", "Coverage");
		dcFieldMap.put("Rights", "Rights");

		// The collections entry is left out of the model entirely when the user can see none.
		if (collectionList != null && collectionList.size() > 0) {
			m.addObject(ControllerHelper.params.COLLECTIONS.toString(), collectionList);
		}

		m.addObject("templates", inscribe.listTemplateNames());
		m.addObject("dcFieldList", dcFieldMap);
		m.addObject("isCollectionEditor", true);
		m.addObject("isCreateNew", true);

		m.addObject("labelFieldName", "IA_label");
		m.addObject("landmarkFieldName", "IA_landmark");

		return m;
	}

	/**************************************
	 * e/collection/new/creation[POST] *
	 **************************************
	 */

	/**
	 * Handles creation of new collection
	 *
	 * @param newColl
	 *            new collection data
	 *
	 * @param result
	 *            binding result
	 *
	 * @param oaiFieldMappings
	 *            oai field mappings of new collection
	 *
	 * @param request
	 *            the servlet request object
	 *
	 * @param response
	 *            the servlet response object
	 *
	 * @return model and view that contains collection details view
	 *
	 */
	@RequestMapping(value = "/new/creation", method = RequestMethod.POST)
	protected ModelAndView createCollection(
			@Valid @ModelAttribute("collection") Collection newColl,
			BindingResult result,
			@RequestParam("oaiFieldMappings") List<String> oaiFieldMappings,
			@RequestParam("buyLinkParamName") List<String> buyLinkParamName,
			@RequestParam("buyLinkParamSrcField") List<String> buyLinkParamSrcField,
			@RequestParam("buyButtonCustomText") String buyButtonCustomText,
			@RequestParam(value = "facetCustomName", required = false) List<String> facetCustomName,
			@RequestParam(value = "facetFieldSrcField", required = false) List<String> facetFieldSrcField,
			@RequestParam(value ="alphasortField", required = false) List<String> alphasortFields,
			@RequestParam(value ="primaryFacetField", required = false) String primaryFacetField,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {

		Subject subject = SecurityUtils.getSubject();
		Object username = subject.getPrincipal();

		// Without create:collection the user is redirected to the list under the current servlet
		// path.
		if(!subject.isPermitted("create:collection")){
			return new ModelAndView("redirect:"+request.getServletPath()+"/collection/collections");
		}

		if (result != null) {

			// Same HTML error list as in editCollection, but it always goes back to the form,
			// because a new collection has no page yet.
			if (result.hasErrors()) {
				String errorMsgs = "<ul>";

				for (ObjectError oe : result.getAllErrors()) {

					if (oe instanceof FieldError) {
						errorMsgs += "<li>"
								+ ((FieldError) oe).getDefaultMessage()
								+ "</li>";
					}
				}

				errorMsgs += "</ul>";
				response.sendRedirect("/editor/e/collection/form?errorMsg="
						+ URLEncoder.encode(errorMsgs, "UTF-8"));
				return null;
			}
		}

		// check for duplicate collection name
		List<Collection> collectionCache = inscribe.getCollectionCache();
		// Names are compared exactly, case included, against every cached collection, the default
		// one too. A match redirects to the form with the name-exists message.
		Iterator<Collection> i = collectionCache.iterator();
		boolean collectionNameExists = false;

		while (i.hasNext()) {
			Collection col = i.next();

			if(newColl.getCollectionName().equals(col.getCollectionName())){
				collectionNameExists = true;
				break;
			}
		}

		if (collectionNameExists) {
			String errorMsgs = "<ul>";
			errorMsgs += WebMessageManager.getMessage(MessageManager.MessageKeys.ERROR_COLLECTION_NAME_EXISTS,request);
			errorMsgs += "</ul>";
			response.sendRedirect("/editor/e/collection/form?errorMsg="	+ URLEncoder.encode(errorMsgs, "UTF-8"));
			return null;
		}

		// An id bound from the form is kept. Otherwise the next free id is computed from the
		// institution id message and the paths of all collection repositories.
		LunaCollectionId newId = newColl.getId();

		if (newId == null) {
			String institutionId = WebMessageManager.getMessage(MessageManager.MessageKeys.LIBRARY_INSTITUTION_ID,request);
			newId = CollectionTools.getNextAvailableLunaCollectionId(institutionId,inscribe.getRepository().getAllCollectionRepositoryPath());
		}

		// The default collection must exist, because its repository base path is passed to the new
		// collection before copyTo fills in the form values.
		Collection defaultCollection = CollectionService.getCollectionByLunaCollectionId("DEFAULT~0~0");
		String defaultRepositoryBasePath = defaultCollection.getRepositoryBasePath();

		Collection newCollection = new Collection(newId, "",defaultRepositoryBasePath);
		newColl.copyTo(newCollection);

		// The stored name is the submitted name after passing through UrlUtils.sanitize.
		newCollection.setCollectionName(UrlUtils.sanitize(newColl.getCollectionName()));

		// buy button params
		Map<String, String> buyButtonParamMap = buildBuyLinkParams(
				buyLinkParamName, buyLinkParamSrcField);
		newCollection.setBuyButtonParamMap(buyButtonParamMap);

		if (buyButtonCustomText != null) {
			newCollection.setBuyButtonCustomText(buyButtonCustomText);
		}

		// facet field
		LinkedHashMap<String, String> facetFieldMap = buildFacetFields(
				facetCustomName, facetFieldSrcField);
		newCollection.setFacetFieldMap(facetFieldMap);

		// alphasorted facet field
		List<String> alphasortedFacetFields = buildAlphasortFacetFields(facetCustomName, alphasortFields);
		// A null result, when either facet list is absent, leaves the new collection's default
		// alphasort setting in place.
		if(alphasortedFacetFields != null){
			newCollection.setAlphasortedFacetFields(alphasortedFacetFields);
		}

		// drop empty entries from summary, sort and thumb fields
		List<String> thumbFields = newCollection.getThumbFields();
		List<String> summaryFields = newCollection.getSummaryFields();
		List<String> sortFields = newCollection.getSortFields();

		thumbFields.removeAll(Arrays.asList("", null));
		summaryFields.removeAll(Arrays.asList("", null));
		sortFields.removeAll(Arrays.asList("", null));

		newCollection.setThumbFields(thumbFields);
		newCollection.setSummaryFields(summaryFields);
		newCollection.setSortFields(sortFields);

		boolean isCloudEnabled = ParameterManager.getIsCloudEnabled(request,false);
		boolean isSupplSrcInCloud = ParameterManager.getIsSupplSrcInCloud(request, false);
		boolean isRemoveSupplSrcFromLocal = ParameterManager.getIsRemoveSupplSrcFromLocal(request, false);
		String cloudType = ParameterManager.getCloudType(request);

		// Same storage mode rules as in editCollection; the cloud property is attached only when
		// cloud is enabled.
		if (isCloudEnabled) {

			CloudStorageProperty cloudProp = new CloudStorageProperty();
			cloudProp.setCloudType(cloudType);

			int storageMode = -1;

			if (!isSupplSrcInCloud) {
				// local only
				storageMode = 0;
			} else {
				// cloud, local copy kept
				storageMode = 2;

				if (isRemoveSupplSrcFromLocal) {
					// cloud, local copy removed
					storageMode = 1;
				}
			}

			if (isSupplSrcInCloud) {
				cloudProp.addMediaStorageMode(MediaBatchElementConstants.BATCH_ELEMENT_TYPE.SOURCE.toString(),storageMode);
				cloudProp.addMediaStorageMode(MediaBatchElementConstants.BATCH_ELEMENT_TYPE.SUPPL.toString(), storageMode);
			}

			newCollection.setCloudStorageProperty(cloudProp);
		}

		try {
			HashMap<String, ArrayList<String>> oaiFm = buildOaiMappings(oaiFieldMappings);
			newCollection.setOaiFieldMap(oaiFm);
		} catch (Exception e) {
			log.error("Unable to set OAI mappings.");
			e.printStackTrace();
		}

		//get the template
		Template t = inscribe.getTemplate(newCollection.getTemplateName());

		// The template named in the form must exist. This is checked after the collection is built
		// but before anything is stored.
		if(t == null){
			String errorMsgs = "<ul>";
			String msg = WebMessageManager.getMessage(MessageManager.MessageKeys.ERROR_INVALID_TEMPLATE,request);
			errorMsgs += msg;
			errorMsgs += "</ul>";
			response.sendRedirect("/editor/e/collection/form?errorMsg="+ URLEncoder.encode(errorMsgs, "UTF-8"));
			return null;
		}

		// The collection record is created first. The schema, built from the collection and
		// template and stamped with the current user as creator and modifier, is then used to
		// initialize the repository.
		CollectionService.createNewCollection(newCollection);

		Schema collectionSchema = new Schema(newCollection,t);
		CollectionTools.setSchemaCreator(collectionSchema.getDocument(), username.toString());
		CollectionTools.setSchemaModBy(collectionSchema.getDocument(), username.toString());

		// Repository initialization, cache insertion, bucket creation and the session update share
		// one try. Any failure in them prints the stack trace and redirects to the form with the
		// unexpected-error message.
		try {
			// initialize the collection in the repository
			inscribe.getRepository().initialize(newCollection,collectionSchema);

			// add the new collection to the cache
			inscribe.addToCollectionCache(newCollection);

			if(isCloudEnabled){
				inscribe.createCloudCollectionBucket(newCollection.getId());
			}

			// The new collection is appended to the session's list of collections in context; the
			// list is created when the session has none.
			List<Collection> collectionList = SessionManager.getCollectionsInContext(request);

			if (collectionList == null) {
				collectionList = new ArrayList<Collection>();
			}

			collectionList.add(newCollection);

			SessionManager.setCollectionsInContext(request, collectionList);

		} catch (Exception e) {
			e.printStackTrace();

			String errorMsgs = "<ul>";
			String msg = WebMessageManager.getMessage(MessageManager.MessageKeys.ERROR_UNEXPECTED_ERROR,request);
			errorMsgs += msg;
			errorMsgs += "</ul>";
			response.sendRedirect("/editor/e/collection/form?errorMsg="+ URLEncoder.encode(errorMsgs, "UTF-8"));
			return null;
		}

		// From here on the collection exists. newColl receives the id so that callers such as
		// saveDistributedCollection can read it.
		newColl.setId(newCollection.getId());

		// Publishing and permission setup each need their own login. A failed login is logged and
		// that step is skipped, but the redirect still happens.
		MediaCollectionExporter mce = inscribe.getMediaCollectionExporter();

		MediaCollection mc = CollectionMapper.createMediaCollection(newCollection, t,
				WebMessageManager.getMessage(MessageManager.MessageKeys.MEDIA_FIELD_FILENAME_TITLE, request));

		if (mc != null) {
			if (mce.login()) {
				mce.export(mc);
			} else {
				log.error("Failed logging in. Could not export collection to Luna viewer. Check username or password.");
			}
		}
		if (mc != null) {
			// Permissions are requested for the username of the user that controllerHelper returns
			// for this request.
			if (permissionSetupRequester.login()) {
				// get luna user
				User user = controllerHelper.getUser(request);

				//setup luna permission
				permissionSetupRequester.requestPermissionSetup(mc, user.getUsername());
			} else {
				log.error("Failed logging in. Could not set up permission in WebAdmin. Check username or password.");
			}
		}

		// When the session holds an authenticated viewer entity, the new MediaCollection is added
		// to its collection list and the entity is stored back in the session.
		Authenticable u = SessionManager.getLunaViewerAuthenticatedEntity(request);

		if (u != null) {
			ArrayList<MediaCollection> mcs = u.getMediaCollections();

			if (mcs == null) {
				mcs = new ArrayList<MediaCollection>();
			}

			mcs.add(mc);
			u.setMediaCollections(mcs);
			SessionManager.setLunaViewerAuthenticatedEntity(request, u);
		}

		// newId is the id the collection was built with, so the redirect opens the new
		// collection's page.
		return new ModelAndView("redirect:/e/collection/"+ newId.toString());
	}

	/**
	 * This is ajax call by new collection form,
	 * Return fields as Json array for the selected templates
	 *
	 * @param templateName
	 *            name of the selected template
	 */
	@RequestMapping(value = "/fields/{templateName}", method = RequestMethod.GET)
	@ResponseBody
	protected String getTemplateFields(@PathVariable("templateName") String templateName,
			HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		// Returns {"fieldMap": {...}, "dateFieldMap": {...}} for the creation form. Template
		// fields are sorted by value and the filename entry is appended after them.
		JSONObject data  = new JSONObject();
		JSONObject fieldMap = new JSONObject();
		JSONObject dateFieldMap = new JSONObject();

		Template t = inscribe.getTemplate(templateName);
		fieldMap.accumulateAll(Template.MapUtil.sortByValue(t.getFieldDisplayMap()));
		fieldMap.accumulate("media"+ MediaVo.INDEX_FIELD.FILENAME.toString(), WebMessageManager.getMessage(MessageManager.MessageKeys.MEDIA_FIELD_FILENAME_TITLE, request));
		// dateFieldMap keeps only keys the template lists as date fields, in fieldMap order; the
		// filename entry appears only if it is listed.
		if(t.getDateFields() != null){
			for (Object k : fieldMap.keySet()) {
				if (t.getDateFields().contains((String)k)) {
					dateFieldMap.put((String)k, fieldMap.get(k));
				}
			}
		}
		
		data.put("fieldMap", fieldMap);
		data.put("dateFieldMap",dateFieldMap);
		
		return data.toString();
	}

	/**
	 * This is ajax call by file upload in collection editor/form
	 *
	 * Upload the file to the designated server path
	 *
	 */
	@RequestMapping(value = "/graphics/{lcid}", method = RequestMethod.POST)
	public Object doUpload(@PathVariable("lcid") String lcid,
			HttpServletRequest request, HttpServletResponse response)
					throws Exception {

		WebMessageManager.getMessage(MessageManager.MessageKeys.LIBRARY_INSTITUTION_ID,request);

		Subject subject = SecurityUtils.getSubject();

		// Only users who may edit this collection can upload, but files go into the one shared
		// graphic directory, not a folder per collection.
		if (!subject.isPermitted("edit:collection:"+ lcid)) {
			throw new Exception("User does not have permission");
		}

		// A request that is not multipart renders a null result. The cast below relies on Spring's
		// multipart resolver having wrapped the request.
		boolean isMultipart = ServletFileUpload.isMultipartContent(request);
		if (isMultipart) {

			// Handle file upload
			// using spring upload support

			MultipartHttpServletRequest multipartRequest = (MultipartHttpServletRequest) request;
			MultiValueMap<String, MultipartFile> map = multipartRequest
					.getMultiFileMap();

			List<Map<String, Object>> jsonObjects = new ArrayList<Map<String, Object>>();

			// Every file under every form key is handled. Files not ending in .jpg, .jpeg, .gif or
			// .png, compared ignoring case, are skipped without any entry in the result.
			if (map != null) {

				Iterator iter = map.keySet().iterator();

				while (iter.hasNext()) {
					String str = (String) iter.next();
					List<MultipartFile> fileList = map.get(str);

					for (MultipartFile mpf : fileList) {

						// check the file type is image
						if (StringUtils.endsWithIgnoreCase(
								mpf.getOriginalFilename(), ".jpg")
								|| StringUtils.endsWithIgnoreCase(
										mpf.getOriginalFilename(), ".jpeg")
										|| StringUtils.endsWithIgnoreCase(
												mpf.getOriginalFilename(), ".gif")
										|| StringUtils.endsWithIgnoreCase(
												mpf.getOriginalFilename(), ".png")) {

							Map<String, Object> uploadResult = new HashMap<String, Object>();

							// getGraphicFile rejects names with directory parts, so such a file is
							// skipped without any entry in the result.
							File localFile = getGraphicFile(mpf.getOriginalFilename());

							if (localFile == null) {
								continue;
							}

							// Existing files are never overwritten. The result instead gets an
							// error entry with the error icon class and the file name followed by
							// the configured message.
							if (localFile.exists()) {
								uploadResult.put("icon_class", "licon-error");
								uploadResult.put(
										"error",
										mpf.getOriginalFilename()+ " " + messageSource.getMessage(
												"collectionEditor.header.graphic.already.exists", null,
												Locale.US));

								jsonObjects.add(uploadResult);

								continue;
							}

							// mkdirs creates the graphic directory on the first upload. The stream
							// is closed in finally even when writing fails.
							localFile.getParentFile().mkdirs();
							OutputStream out = new FileOutputStream(localFile);
							try {
								out.write(mpf.getBytes());
							} finally {
								out.close();
							}

							// A success entry carries only the public URL; for example, a base of
							// /graphics and logo.png give /graphics/logo.png.
							uploadResult.put("path", graphicUrlBasePath + "/"
									+ mpf.getOriginalFilename());

							jsonObjects.add(uploadResult);
						}
					}
				}

			}

			// The response is a JSON array with one object per accepted image, in processing
			// order.
			return JsonView2.Render(jsonObjects, request, response);

		}

		return JsonView2.Render(null, request, response);
	}

	/**
	 * Save template as JSON fed by ajax call through request
	 *
	 * @param lcid
	 *            lcid of the given collection
	 *
	 * @param request
	 *            the servlet request object
	 *
	 * @param response
	 *            the servlet response object
	 *
	 * @return output in JSON format
	 *
	 */
	@RequestMapping(value = "/json/{lcid}", method = RequestMethod.POST)
	@ResponseBody
	protected String editCollectionTemplate(
			@PathVariable("lcid") String lcid,
			HttpServletRequest request, HttpServletResponse response)
					throws Exception {

		Subject subject = SecurityUtils.getSubject();
		Object username = subject.getPrincipal();

		// Super admins, or holders of edit permission on this id, may save the template; others
		// get an exception.
		if (!subject.hasRole(PermissionManager.getRoleSuperAdmin()) && !subject.isPermitted("edit:collection:" + lcid)) {
			throw new Exception("User does not have permission");
		}

		Collection thisCollection = getCollectionById(lcid);

		String data = request.getParameter("value");

		// json-lib writes the JSON as XML under an entities root, with array items named _e and no
		// type hint attributes. The XPath below can then find entities, and renameElements turns
		// each _e into entity.
		JSON json = JSONSerializer.toJSON(data);
		 XMLSerializer xmlSerializer = new XMLSerializer();
		 xmlSerializer.setRootName(   "entities"   );
		 xmlSerializer.setElementName( "_e" );
		 xmlSerializer.setTypeHintsCompatibility(false);
		 xmlSerializer.setTypeHintsEnabled( false );

		final String xml = xmlSerializer.write(json);
		final Document updatedXml = DocumentHelper.parseText(xml);
		// The entities node is cloned, which gives a copy with no parent, before
		// getFullTemplateDoc places it in a complete template document.
		final Node updatedEntities = (Node) updatedXml.selectSingleNode("//descendant-or-self::entities").clone();
		final Document newTmplDoc =  CollectionTools.getFullTemplateDoc((Element) updatedEntities);
		// normalize, renameElements and orderElements run in this order on the same entities
		// element before names are collected, so the duplicate checks see the final structure.
		XmlUtil.normalize((Element) newTmplDoc.selectSingleNode("//descendant-or-self::entities"));
		XmlUtil.renameElements((Element) newTmplDoc.selectSingleNode("//descendant-or-self::entities"), "_e", "entity");
		XmlUtil.orderElements((Element) newTmplDoc.selectSingleNode("//descendant-or-self::entities"));
		final List<String> entityList = XmlUtil.getEntityList((Element) newTmplDoc.selectSingleNode("//descendant-or-self::entities"));
		final List<String> fieldList = XmlUtil.getFieldList((Element) newTmplDoc.selectSingleNode("//descendant-or-self::entities"));
		// Comparing set size with list size detects duplicates: entities [a, b, a] give a set of
		// two against a list of three.
		final Set<String> entitySet = new HashSet<String>(entityList);
		final Set<String> fieldSet = new HashSet<String>(fieldList);

		// duplicate entity names: keep the stored template
		if (entitySet.size() < entityList.size()) {
			// The client receives status 304 together with the stored template's JSON, so it gets
			// the template that remains in force.
			response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
			final Template t = inscribe.getSchema(lcid).getTemplate();
			return t.toJSON();
		}

		// duplicate field names: keep the stored template
		if (fieldSet.size() < fieldList.size()) {
			response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
			final Template t = inscribe.getSchema(lcid).getTemplate();
			return t.toJSON();
		}

		// The pretty-printed XML is built on every call, even when debug logging is off.
		String debug3= BaseXMLDoc.prettyPrintXML(newTmplDoc);
		log.debug(debug3);

		// Creator and creation date are carried over from the stored schema; only modified-by
		// changes, to the current principal.
		Schema collectionSchema = inscribe.getSchema(lcid);
		String savedCreator = CollectionTools.getCreator(collectionSchema.getDocument());
		String savedCreatedDate = CollectionTools.getCreatedDate(collectionSchema.getDocument());

		Template t = new Template(newTmplDoc);
		Schema updatedCollectionSchema = new Schema(thisCollection,t);
		CollectionTools.setSchemaCreator(updatedCollectionSchema.getDocument(), savedCreator);
		CollectionTools.setSchemaModBy(updatedCollectionSchema.getDocument(), username.toString());
		CollectionTools.setSchemaCreatedDate(updatedCollectionSchema.getDocument(), savedCreatedDate);

		// Only the collection schema is written here; CollectionService is not called.
		inscribe.getRepository().writeCollectionSchema(thisCollection.getId(), updatedCollectionSchema);

		final MediaCollectionExporter mce = inscribe.getMediaCollectionExporter();
		final MediaCollection mc = CollectionMapper.createMediaCollection(thisCollection, updatedCollectionSchema.getTemplate(),
										WebMessageManager.getMessage(MessageManager.MessageKeys.MEDIA_FIELD_FILENAME_TITLE, request));
		// Export runs only when mapping returns a MediaCollection and the login succeeds. In
		// either failure case the same login error is logged.
		if (mc != null && mce.login()) {
			mce.export(mc);
			try {
				// clear cached authorization
				LunaSecurityUtils.clearAllCachedAuthorizationInfo();
			} catch (final Exception e) {
				log.debug("Error in clearing security cache!");
				e.printStackTrace();
			}
		} else {
			log.error("Failed logging in. Could not export collection to Luna viewer. Check username or password.");
		}
		// Returns the schema as saved, so the editor shows what was stored.
		return updatedCollectionSchema.toJSON();
	}

	/**************************************************
	 * e/collection/{lcid}[DELETE] *
	 **************************************************
	 */

	/**
	 * Handles delete of existing collection
	 *
	 * @param lcid
	 *            lcid of the collection which has to be deleted
	 *
	 * @param request
	 *            the servlet request object
	 *
	 * @param response
	 *            the servlet response object
	 *
	 * @return model and view that contains collection list view
	 *
	 */
	@RequestMapping(value = "/{lcid}", method = RequestMethod.DELETE)
	protected ModelAndView deleteCollection(
			@PathVariable("lcid") String lcid, HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		Subject subject = SecurityUtils.getSubject();

		// Deletion needs the general delete:collection permission, not one tied to this id.
		// Without it, the JSON response is simply the list path.
		if (!subject.isPermitted("delete:collection")) {
			return	JsonView2.Render("/editor/e/collection/collections", request, response);
		}

		List<Collection> collectionCache = inscribe.getCollectionCache();
		List<Collection> collectionList = null;
		Collection thisCollection = null;

		// The cache pass picks out the target, which is never the default collection, and collects
		// the remaining non-default collections. That remaining list later decides where the
		// client goes next.
		if (!(collectionCache == null || collectionCache.isEmpty())) {
			collectionList = new ArrayList<Collection>();

			Iterator<Collection> iter = collectionCache.iterator();
			while (iter.hasNext()) {
				Collection col = iter.next();

				if (col.getCollectionIdString().equals(lcid) && !"DEFAULT~0~0".equals(lcid)) {
					thisCollection = col;
					continue;
				}

				// filter out the default collection
				if (!col.getCollectionIdString().equals("DEFAULT~0~0")) {
					collectionList.add(col);
				}
			}
		}

		controllerHelper.getUser(request);

		// the schema is read before the purge removes the collection's folder
		Schema s = thisCollection == null ? null : inscribe.getSchema(thisCollection.getId());
		if (thisCollection != null) {
			inscribe.purgeLibraryCollection(thisCollection.getId());
		}

		// The id is also removed from the session's collection ids in context.
		List<String> collectionIdsInContext = SessionManager
				.getCollectionIdsInContext(request);

		if (collectionIdsInContext != null && thisCollection != null) {
			collectionIdsInContext.remove(thisCollection
					.getCollectionIdString());
		}

		if (thisCollection != null) {

			// Media records are deleted first, then the collection record. A failure is logged and
			// cleanup continues with the cache, the viewer and the permissions.
			try {
				MediaServiceFacade.getInstance().deleteAllMediasByCollection(thisCollection);
				CollectionService.deleteCollection(thisCollection);
			} catch (final Exception e1) {
				log.error("database deletion failed for collection " + thisCollection.getId(), e1);
			}

			// remove the collection from the cache
			inscribe.removeFromCollectionCache(thisCollection);

			// The exporter removes the template by id string and commits, but only after a
			// successful login.
			final MediaCollectionExporter mce = inscribe.getMediaCollectionExporter();

			if (mce.login()) {
				mce.deleteTemplate(thisCollection.getCollectionIdString());
				mce.commit();
			} else {
				log.error("Failed logging in. Could not delete collection from Luna viewer. Check username or password.");
			}

			// Uses the template from the schema read before the purge; the resulting
			// MediaCollection feeds the permission purge request.
			MediaCollection mc = CollectionMapper.createMediaCollection(
			        thisCollection, s.getTemplate(),
					WebMessageManager.getMessage(MessageManager.MessageKeys.MEDIA_FIELD_FILENAME_TITLE, request));

			if (permissionSetupRequester.login()) {
				permissionSetupRequester.requestPermissionPurge(mc);
			} else {
				log.error("Failed logging in. Could not delete permissions from WebAdmin. Check username or password.");
			}

			// Publish log entries for the collection are deleted last.
			PublishLogService publishService = new PublishLogService();
			publishService.deleteAllEntities(thisCollection.getId());

		}

		// The JSON body is the editor path the client should open next. It is the creation form
		// when no collections remain; otherwise it is /editor/e/collection/ followed by the first
		// remaining collection's id.
		if (collectionList == null || collectionList.size() == 0) {

			return
					JsonView2.Render("/editor/e/collection/form"	, request, response);
		} else {

			return
					JsonView2.Render("/editor/e/collection/"+ collectionList.get(0).getId().toString(), request, response);

		}
	}

	/**
	 * Returns the available graphics
	 *
	 * @param request
	 *            the servlet request object
	 *
	 * @param response
	 *            the servlet response object
	 *
	 * @return output in JSON format
	 *
	 */

	@RequestMapping(value = "/graphics", method = RequestMethod.GET)
	protected Object getAvailableGraphics(HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		// Lists every image in the graphic directory as URLs; no permission check is made on this
		// path.
		return JsonView2.Render(getAvailableGraphics(), request, response);

	}

	/**
	 * Deletes the selected graphic
	 *
	 * @param lcid
	 *            lcid of the collection the graphic belongs to
	 *
	 * @param request
	 *            the servlet request object
	 *
	 * @param response
	 *            the servlet response object
	 *
	 * @return output in JSON format
	 *
	 */

	@RequestMapping(value = "/graphics/{lcid}", method = RequestMethod.DELETE)
	protected Object deleteGraphic(@PathVariable("lcid") String lcid,
			HttpServletRequest request, HttpServletResponse response)
					throws Exception {

		WebMessageManager.getMessage(MessageManager.MessageKeys.LIBRARY_INSTITUTION_ID,request);
		Subject subject = SecurityUtils.getSubject();

		// Without edit permission, a redirect view is returned instead of JSON.
		if (!subject.isPermitted("edit:collection:" + lcid)) {
			return new ModelAndView("redirect:/e/collection/collections");
		}

		String graphicUrl = request.getParameter("graphicUrl");
		// Only the text after the last '/' of graphicUrl is used, so /graphics/logo.png names
		// logo.png in the graphic directory.
		String filename = graphicUrl.substring(graphicUrl.lastIndexOf('/') + 1);

		File ft = getGraphicFile(filename);

		// A missing or rejected file is ignored; either way the refreshed list is returned.
		if (ft != null && ft.exists()) {
			ft.delete();
		}

		return JsonView2.Render(getAvailableGraphics(), request, response);
	}

	/**
	 * Maps a client file name to a file in the graphic directory, or returns null. The name must
	 * equal its own last path component and must not be empty, "." or "..". So "logo.png" passes,
	 * while "a/logo.png" and "../logo.png" are rejected. The result joins the directory string and
	 * the name directly, so the directory path needs a trailing separator.
	 */
	private File getGraphicFile(String filename) {
		if (filename == null) {
			return null;
		}
		String name = new File(filename).getName();
		if (name.isEmpty() || !name.equals(filename) || ".".equals(name) || "..".equals(name)) {
			return null;
		}
		return new File(graphicDirectoryPath + name);
	}

	private ArrayList<String> getAvailableGraphics() {

		// File.list returns null when the path is missing or is not a directory, which gives an
		// empty list. Entries follow File.list order, which is not guaranteed.
		File dir = new File(graphicDirectoryPath);
		String[] children = dir.list();
		ArrayList<String> availableGraphicUrls = new ArrayList<String>();

		if (children != null) {

			for (int i = 0; i < children.length; i++) {

				// Same four extensions as doUpload, matched ignoring case.
				if (StringUtils.endsWithIgnoreCase(children[i], ".jpg")
						|| StringUtils.endsWithIgnoreCase(children[i], ".jpeg")
						|| StringUtils.endsWithIgnoreCase(children[i], ".gif")
						|| StringUtils.endsWithIgnoreCase(children[i], ".png")) {

					availableGraphicUrls.add(graphicUrlBasePath + "/"
							+ children[i]);
				}
			}
		}

		return availableGraphicUrls;
	}

	/**
	 * Returns null for the default collection id. Any other id is parsed into a LunaCollectionId
	 * and looked up through the editor.
	 */
	private Collection getCollectionById(String lcid) {

		if("DEFAULT~0~0".equals(lcid)){
			return null;
		}

		return inscribe.getCollectionById(new LunaCollectionId(lcid));
	}

	/**
	 * Pairs names with source fields by position and skips pairs where either side is null or
	 * empty. Lists of different lengths return null, and a repeated name keeps the last source
	 * field. Example: names [isbn, ""] and fields [ISBN, Price] give {isbn=ISBN}.
	 */
	private Map<String, String> buildBuyLinkParams(List<String> buyLinkParamName, List<String> buyLinkParamSrcField){

		Map<String, String> buyButtonParamMap = new HashMap<String, String>();

		if (buyLinkParamName.size() != buyLinkParamSrcField.size()) {
			return null;
		}

		int i = 0;
		for (i = 0; i < buyLinkParamName.size(); i++) {
			if (StringUtils.isEmpty(buyLinkParamName.get(i)) || StringUtils.isEmpty(buyLinkParamSrcField.get(i))) {
				continue;
			}
			buyButtonParamMap.put(buyLinkParamName.get(i),buyLinkParamSrcField.get(i));
		}

		return buyButtonParamMap;
	}

	/**
	 * Same pairing as buildBuyLinkParams, but kept in input order in a LinkedHashMap. A missing
	 * list gives an empty map, and lists of different lengths give null.
	 */
	private LinkedHashMap<String, String> buildFacetFields(List<String> facetFieldName, List<String> facetFieldSrcField) {

		LinkedHashMap<String, String> facetFieldMap = new LinkedHashMap<String, String>();

		if(facetFieldName!=null && facetFieldSrcField!=null) {

			if (facetFieldName.size() != facetFieldSrcField.size()) {
				return null;
			}

			int i = 0;
			for (i = 0; i < facetFieldName.size(); i++) {
				if (StringUtils.isEmpty(facetFieldName.get(i)) || StringUtils.isEmpty(facetFieldSrcField.get(i))) {
					continue;
				}
				facetFieldMap.put(facetFieldName.get(i),facetFieldSrcField.get(i));
			}
		}

		return facetFieldMap;
	}

	/**
	 * Each entry has the form source field, then "]|#", then a Dublin Core element. Spring's split
	 * cuts at the first delimiter, so "creator]|#Creator" maps creator to [Creator], and repeated
	 * source fields collect several elements. For an entry without the delimiter, split returns
	 * null and the empty catch skips it.
	 */
	private HashMap<String, ArrayList<String>> buildOaiMappings(List<String> oaiFieldMappings) throws Exception{

		HashMap<String, ArrayList<String>> oaiFm = new HashMap<String, ArrayList<String>>();

		for (int i = 0; i < oaiFieldMappings.size(); i++) {

			try {
				String[] tokens = StringUtils.split(oaiFieldMappings.get(i),"]|#");
				String srcField = tokens[0];
				String dcFieldString = tokens[1];

				ArrayList<String> dcFieldList = oaiFm.get(srcField);

				if (dcFieldList == null) {
					dcFieldList = new ArrayList<String>();
				}

				dcFieldList.add(dcFieldString);
				oaiFm.put(srcField, dcFieldList);
			} catch (Exception e) {
			}
		}

		return oaiFm;
	}

	/**
	 * Refresh Luna index fed by ajax call through request
	 *
	 * @param lcid
	 *            lcid of the given collection
	 *
	 *
	 * @return output in JSON format
	 *
	 */
	@RequestMapping(value = "/index", method = RequestMethod.POST)
	protected Object refreshIndex(@RequestParam("lcid") String lcid,	HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		Subject subject = SecurityUtils.getSubject();

		// Without permission a redirect view is returned, and the default collection id is sent
		// back to the list.
		if (!subject.isPermitted("edit:collection:" + lcid)) {
			return new ModelAndView("redirect:"+request.getServletPath()+"/collection/collections");
		}

		if (lcid.equals("DEFAULT~0~0")) {
			 return new ModelAndView("redirect:/e/collection/collections");
		}
		
		// get the correct collection
		List<Collection> collectionCache = inscribe.getCollectionCache();
		
		// The collection is taken from the cache by case-insensitive id match.
		Collection mc = null;
		for (Collection c : collectionCache) {
			if (lcid.equalsIgnoreCase(c.getCollectionIdString())) {
				mc = c;
				break;
			}
		}

		// Existing index data for the collection is purged for the requesting user before
		// republishing.
		User user = controllerHelper.getUser(request);

		// purge the existing data
		inscribe.purgeLunaIndex(mc.getId(), user);

		// publish current data
		MediaCollectionExporter mce = inscribe.getMediaCollectionExporter();
		// After login, the exporter's media count is polled until it reaches zero, so republishing
		// starts from an emptied index. The first query runs at once with retry 1, and each
		// further query waits 3 seconds. The loop ends at count 0 or once retry reaches 101, that
		// is after at most 101 queries and about 300 seconds of waiting. Publishing then runs
		// whether or not the count reached zero.
		if (mce.login()) {

			int retry = 0;
			long mediaCount = -1;

			do {

				if (retry > 0) {
					Thread.sleep(3000);
				}

				retry ++;
				mediaCount = mce.queryMediaCount(mc.getCollectionIdString());

				// Every poll is logged at warn level with the current count and retry number.
				if (retry > 0) {
					log.warn("Current media count for [" + mc.getCollectionIdString() + "]: " + mediaCount + " Retry #"+ retry);
				}

			} while (retry <= MAX_RETRY && mediaCount != 0);

			// Republishes in batches of batchSize, 500 unless configured otherwise.
			inscribe.addToLunaIndex(mc.getId(), user, this.batchSize);
		}

		return JsonView2.Render("", request, response);
	}


	@RequestMapping(value = "/library/index", method = RequestMethod.POST)
	protected Object refreshLibraryIndex(@RequestParam("lcid") String lcid,	HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		// Rebuilds the editor's own search index for one collection id. Existing documents for the
		// id are deleted, the index is rebuilt for the requesting user, and batch elements are
		// rebuilt as well when that rebuilder is enabled.
		Subject subject = SecurityUtils.getSubject();

		if (!subject.isPermitted("edit:collection:"+ lcid)) {
			return new ModelAndView("redirect:" + request.getServletPath() + "/collection/collections");
		}
		List<Collection> collectionCache = inscribe.getCollectionCache();

		Collection mc = null;
		for (Collection c : collectionCache) {
			if (lcid.equalsIgnoreCase(c.getCollectionIdString())) {
				mc = c;
				break;
			}
		}
		User user = controllerHelper.getUser(request);

		// Deleting before rebuilding ensures that documents for media no longer present do not
		// remain in the index.
		inscribe.getSearcher().deleteByCollectionId(lcid);
		inscribeReIndexer.rebuildIndex(new LunaCollectionId(lcid), user);
		
		if(batchElementsRebuilder.isEnabled()){
			batchElementsRebuilder.rebuild(new LunaCollectionId(lcid), user);
		}

		return JsonView2.Render("", request, response);
	}

	/**
	 * Rebuild media text for Book collections
	 *
	 * @param lcid
	 *            lcid of the given collection
	 */
	@RequestMapping(value = "/book/text", method = RequestMethod.POST)
	protected Object rebuildBookText(
			@RequestParam("lcid") String lcid,
			HttpServletRequest request, HttpServletResponse response) throws Exception {

		// Rebuilds book search text for the cached collection whose id matches case-insensitively,
		// on behalf of the requesting user.
		Subject subject = SecurityUtils.getSubject();

		if (!subject.isPermitted("edit:collection:" + lcid)) {
			return new ModelAndView("redirect:"
					+ request.getServletPath() + "/collection/collections");
		}

		List<Collection> collectionCache = inscribe.getCollectionCache();

		Collection mc = null;
		for (Collection c : collectionCache) {
			if (lcid.equalsIgnoreCase(c.getCollectionIdString())) {
				mc = c;
				break;
			}
		}

		User user = controllerHelper.getUser(request);

		bookTextRebuilder.rebuildBooks(mc, user);

		return JsonView2.Render("", request, response);
	}

	/**
	 * Upload source medias to the configured cloud server
	 *
	 * @param lcid
	 *            lcid of the given collection
	 */
	@RequestMapping(value = "/library/uploadToCloud", method = RequestMethod.GET)
	protected Object uploadSourceMediasToCloud(
			@RequestParam("lcid") String lcid,
			HttpServletRequest request, HttpServletResponse response) throws Exception {

		// Starts uploading a collection's source media to its configured cloud storage.
		Subject subject = SecurityUtils.getSubject();

		if (!subject.isPermitted("edit:collection:"+ lcid)) {
			return new ModelAndView("redirect:" + request.getServletPath() + "/collection/collections");
		}

		List<Collection> collectionCache = inscribe.getCollectionCache();

		Collection mc = null;
		for (Collection c : collectionCache) {
			if (lcid.equalsIgnoreCase(c.getCollectionIdString())) {
				mc = c;
				break;
			}
		}

		User user = controllerHelper.getUser(request);

		// The upload starts only when the collection is cloud enabled and its cloud property
		// enables the SOURCE element type; otherwise a JSON message says cloud is not enabled.
		if (!mc.isCloudEnabled() || !mc.getCloudStorageProperty().isCloudEnabled(MediaBatchElementConstants.BATCH_ELEMENT_TYPE.SOURCE.toString())) {
			return JsonView2.Render("Cloud is not enabled for this collection.....", request, response);
		}

		// uploadSourceFiles gets a new id parsed from the request parameter. The progress message
		// is rendered once that call returns.
		SourceCloudUploader.uploadSourceFiles(new LunaCollectionId(lcid),inscribe, user);

		return JsonView2.Render("Uploading source to Cloud.....", request,response);
	}

	/**
	 * Injected Inscribe Search object
	 */
	public void setInscribe(final Editor editor) {
		// ControllerHelper is built from the editor here, so replacing the editor also replaces
		// the helper.
		this.inscribe = editor;
		this.controllerHelper = new ControllerHelper(this.inscribe);
	}

	public void setView(String view) {
		this.view = view;
	}

	public void setGraphicDirectoryPath(String path) {
		this.graphicDirectoryPath = path;
	}

	public void setGraphicUrlBasePath(String graphicUrlBasePath) {
		this.graphicUrlBasePath = graphicUrlBasePath;
	}

	/**
	 * Injected setup requester object to handle a permission setup request to
	 * luna permission web service.
	 */
	public void setPermissionSetupRequester(final PermissionSetupRequester requester) {
		// Used after creating a collection to request permission setup, and after deleting one to
		// request a permission purge; each use needs its own login.
		this.permissionSetupRequester = requester;
	}

	public MessageSource getMessageSource() {
		return messageSource;
	}

	@Autowired
	public void setMessageSource(MessageSource messageSource) {
		this.messageSource = messageSource;
	}

	public int getBatchSize() {
		return batchSize;
	}

	public void setBatchSize(int batchSize) {
		this.batchSize = batchSize;
	}

	@Autowired
	public SolrIndexRebuilder getInscribeReIndexer() {
		return inscribeReIndexer;
	}

	public void setInscribeReIndexer(SolrIndexRebuilder inscribeReIndexer) {
		this.inscribeReIndexer = inscribeReIndexer;
	}

	@Autowired
	public MediaBatchElementsRebuilder getBatchElementsRebuilder() {
		return batchElementsRebuilder;
	}

	public void setBatchElementsRebuilder(
			MediaBatchElementsRebuilder batchElementsRebuilder) {
		this.batchElementsRebuilder = batchElementsRebuilder;
	}

	@Autowired
	public BookSearchTextRebuilder getBookTextRebuilder() {
		return bookTextRebuilder;
	}

	public void setBookTextRebuilder(BookSearchTextRebuilder bookTextRebuilder) {
		this.bookTextRebuilder = bookTextRebuilder;
	}

	public boolean isBookTextRebuildEnabled() {
		return bookTextRebuildEnabled;
	}

	public void setBookTextRebuildEnabled(boolean bookTextRebuildEnabled) {
		this.bookTextRebuildEnabled = bookTextRebuildEnabled;
	}

	/**
	 * Turns 1-based positions into facet names from the raw facetCustomName list, blanks included,
	 * so positions match the form rows. Example: names [Artist, Date] with positions ["2"] give
	 * [Date]. NumberUtils.toInt yields 0 for text it cannot parse, so position -1 throws and that
	 * entry is skipped after the stack trace is printed. A null for either list returns null, and
	 * callers then keep the existing setting.
	 */
	private List<String> buildAlphasortFacetFields(List<String> facetCustomName, List<String> alphasortFields) {
		if(facetCustomName==null||alphasortFields==null){
			return null;
		}
		List<String> alphasortFieldList = new ArrayList<String>();
		for(String index: alphasortFields){
			try{
				alphasortFieldList.add(facetCustomName.get(NumberUtils.toInt(index)-1));
			}catch(Exception e){
				e.printStackTrace();
			}
		}

		return alphasortFieldList;
	}

}
