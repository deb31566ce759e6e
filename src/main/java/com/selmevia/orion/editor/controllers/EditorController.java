package com.selmevia.orion.editor.controllers;

import com.selmevia.inscribe.domain.LunaCollectionId;
import com.selmevia.insight.core.domain.User;
import com.selmevia.orion.editor.domain.InscribeMedia;
import com.selmevia.orion.editor.domain.Record;
import com.selmevia.orion.editor.domain.Schema;
import com.selmevia.orion.editor.domain.Template;
import com.selmevia.orion.editor.lucene.SolrRepositorySearcher;
import com.selmevia.orion.editor.support.CollectionTools;
import com.selmevia.orion.editor.support.SearchDAO;
import com.selmevia.security.permission.PermissionManager;

import java.util.Collection;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.subject.Subject;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.servlet.ModelAndView;

@Controller
public class EditorController extends CollectionAwareMultiActionController {
    private final static Logger log = Logger.getLogger(EditorController.class);
    private static final String recordEditorView = "recordEditorView";
    private static final String authorityEditorView = "authorityEditorView";


    // Handle edit operations for authorities and records
    @RequestMapping("/edit/**")
    public ModelAndView handleRequest(final HttpServletRequest request, final HttpServletResponse response)
	    throws Exception {

	ModelAndView mv = new ModelAndView();
	controllerHelper.populateModelForUserSettings(request, mv);

	String idString = controllerHelper.getId(request);
	Subject subject = SecurityUtils.getSubject();

	// The raw id is first converted with InscribeMedia.getRecordId; when that yields null, the
	// request's id string is used as is.
	String id = InscribeMedia.getRecordId(idString, true);
	if (id == null) {
	    id = idString;
	}

	int version = controllerHelper.getVersion(request);
	String path = controllerHelper.getAbsolutePath(request);
	LunaCollectionId lunaCollectionId = controllerHelper.getCollectionId(request);
	User user = controllerHelper.getUser(request);

	String part = controllerHelper.getPart(request);
	String entityName = null;

	Schema schema = inscribe.getSchema(lunaCollectionId);
	Template.entityType recordType = Template.entityType.Record;

	// A part that differs from the id, or the literal "new", means authority editing: part
	// "person" with id "42" takes this branch, while part "42" with id "42" falls to the record
	// editor.
	if (StringUtils.isNotEmpty(part) && (!part.equals(idString) || part.equals("new"))) {
	    // Indicates that this is an authority record.

	    // test for edit:authority permission. user can see a record but cannot edit the authority!
	    if (!subject.hasRole(PermissionManager.getRoleSuperAdmin())
		    && !subject.isPermitted("edit:authority:" + lunaCollectionId)) {

		// redirect to media page
		return new ModelAndView("redirect:" + "/e/" + lunaCollectionId + "/media/get");
	    }

	    // The entity type comes from the schema template's mapping for the part name, and that
	    // type drives both the search query and the record lookup below.
	    recordType = schema.getTemplate().getEntityType(part);
	    entityName = part;
	    mv.setViewName(authorityEditorView);
	    Map<String, String> entityFieldList = inscribe.getEntityFields(schema, entityName);

	    // set sort and edit fields - to be fetched from their defaults
	    mv.addObject(ControllerHelper.params.FIELDS_FOR_SORT.toString(), entityFieldList);
	    // The same entity field map is offered for both sort and thumbnail choices.
	    mv.addObject(ControllerHelper.params.FIELDS_FOR_THUMBNAIL.toString(), entityFieldList);
	} else {
	    // Blanking these keeps the later lookups and model values consistent with plain record
	    // editing.
	    entityName = "";
	    part = "";
	    mv.setViewName(recordEditorView);
	}

	controllerHelper.populateModelFromQS(request, mv);
	// Edit record(s)
	if (StringUtils.isNotEmpty(id)) {
	    String vlist = "";

	    // Fetch the records related to this record

	    if (!id.equals("new")) {
		// Independent authorities are searched by an escaped authority id built from the
		// collection and id; any other type uses the type text, a hyphen and the id, so id 42
		// gives "ln_ID:" plus the type text plus "-42".
		String q = recordType.equals(Template.entityType.Independent) ? "ln_ID:"
			+ SolrRepositorySearcher.escapeCollectionSeparator(CollectionTools.constructAuthorityId(
				lunaCollectionId, id)) : "ln_ID:" + recordType.toString() + "-" + id;
		Map<String, Collection<Object>> flds = inscribe.findRecord(lunaCollectionId, recordType, entityName,
			q, null, null, null);
		if (flds != null) {
		    // Only the internal related-record field of the search result is exposed to the view,
		    // as "related".
		    mv.addObject("related", flds.get(SearchDAO.INTERNAL._RELATED_RECORD.toString()));
		}
	    }

	    // Loads the record at the version taken from the request, so the editor can open an older
	    // version.
	    Record record = inscribe.getRecord(lunaCollectionId, recordType, entityName, id, user, version);
	    if (record != null) {
		mv.addObject(ControllerHelper.params.VERSIONS.toString(), vlist);

		RecordEditorHelper editorHelper = new RecordEditorHelper();
		editorHelper.constructModelAndView(mv, user, lunaCollectionId, record, controllerHelper.getVersion(
			request), recordType, path, inscribe, request);

		// Authority names and display names are added only for non-Record types, which the
		// record-editor path never produces because it keeps the Record type.
		if (recordType != Template.entityType.Record) {
		    mv.addObject("ename", entityName);
		    if (entityName != null) {
			mv.addObject("authorityDisplayName", schema.getTemplate().getEntityDisplayName(entityName));
			mv.addObject("entityName", entityName);
		    }
		}
	    } else {
		// A missing record switches to the error page view but keeps the model already filled.
		mv.setViewName("errorPageView");
	    }
	}

	return mv;
    }

}
