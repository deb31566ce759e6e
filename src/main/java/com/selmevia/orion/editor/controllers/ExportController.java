package com.selmevia.orion.editor.controllers;

import com.selmevia.inscribe.domain.Collection;
import com.selmevia.inscribe.domain.Export;
import com.selmevia.inscribe.domain.LunaCollectionId;
import com.selmevia.inscribe.service.CollectionService;
import com.selmevia.inscribe.service.ExportService;
import com.selmevia.insight.core.domain.User;
import com.selmevia.orion.editor.domain.Schema;
import com.selmevia.orion.editor.domain.service.Editor;
import com.selmevia.orion.editor.lucene.SolrRepositorySearcher;
import com.selmevia.orion.editor.support.SearchDAO;
import com.selmevia.orion.editor.views.JsonView2;
import com.selmevia.orion.editor.web.SessionManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.subject.Subject;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.ModelAndView;

// Handles listing, deleting, downloading and creating exports.

@Controller
@RequestMapping("**/export")
public class ExportController {
    /**
     * Editor service used for schemas, collections and the export work itself.
     */
    protected Editor inscribe;
    protected String view;

    /**
     * Null until setInscribe runs.
     */
    protected ControllerHelper controllerHelper = null;

    /**
     * Values of the exportOption request parameter, which selects how much of the result set is
     * exported.
     */
    public static final int EXPORT_OPTION_CURRENT_PAGE = 1;
    public static final int EXPORT_OPTION_SEARCH_RESULTS = 2;
    public static final int EXPORT_OPTION_SELECTION = 3;

    /**
     * Compared against the exportFormat and exportType request parameters.
     */
    public static final String EXPORT_FORMAT_CSV = "CSV";
    public static final String EXPORT_FORMAT_XML = "XML";
    public static final String EXPORT_TYPE_IMAGE = "IMAGE";

    private static final Logger logger = Logger.getLogger(ExportController.class);

    @RequestMapping(value = "/all", method = RequestMethod.GET)
    protected ModelAndView getExports(final HttpServletRequest request, final HttpServletResponse response) {
	ModelAndView mv = new ModelAndView(view);

	controllerHelper.populateModelForUserSettings(request, mv);

	User user = controllerHelper.getUser(request);
	LunaCollectionId lunaCollectionId = controllerHelper.getCollectionId(request);
	List<Export> exports = null;
	// Maps each cached collection's id string to its name so the view can label exports by
	// collection.
	Map<String, String> collectionNames = new HashMap<String, String>();
	List<Collection> collectionCache = inscribe.getCollectionCache();

	if (collectionCache != null) {
	    for (Collection c : collectionCache) {
		collectionNames.put(c.getCollectionIdString(), c.getCollectionName());
	    }
	}

	try {
	    exports = ExportService.getExportsByUserId(user.getId());
	    // The user's exports are shown in the reverse of the order the service returns them.
	    Collections.reverse(exports);
	} catch (SQLException e) {
	    // On a database error the list stays null and the view still renders.
	    e.printStackTrace();
	}
	mv.addObject("exportList", exports);
	mv.addObject("lunaCollectionId", lunaCollectionId);
	mv.addObject("collectionNameMap", collectionNames);

	return mv;
    }

    @RequestMapping(value = "/{exportId}", method = RequestMethod.DELETE)
    protected ModelAndView delete(final HttpServletRequest request, final HttpServletResponse response,
	    @PathVariable("exportId") final Integer exportId) {
	ModelAndView mv = new ModelAndView(view);

	User user = controllerHelper.getUser(request);

	try {
	    Export exp = ExportService.getExport(exportId);
	    if (exp != null) {
		// only the owner may delete the export and its file
		if (exp.getUserId() == user.getId()) {
		    ExportService.deleteExport(exportId);
		    // The export record is removed first, then the stored export for that collection; a
		    // non-owner or an unknown id leaves both untouched.
		    inscribe.deleteExport(new LunaCollectionId(exp.getCollectionId()), exportId);
		}
	    }
	} catch (Exception e) {
	    e.printStackTrace();
	}

	// The response is a JSON rendering that points the client to the export list path, whether or
	// not anything was deleted.
	return JsonView2.Render("/editor/e/export/all", request, response);
    }

    @RequestMapping(value = "/download/{exportId}", method = RequestMethod.GET)
    protected byte[] download(final HttpServletRequest request, final HttpServletResponse response,
	    @PathVariable("exportId") final Integer exportId) throws SQLException {
	ModelAndView mv = new ModelAndView(view);

	Subject subject = SecurityUtils.getSubject();

	User user = controllerHelper.getUser(request);

	Export exp = ExportService.getExport(exportId);

	// only the owner may download the export file
	if (exp == null || user == null || exp.getUserId() != user.getId()) {
	    response.setStatus(HttpServletResponse.SC_NOT_FOUND);
	    return null;
	}

	File expFile = inscribe.getRepository().getExportFile(new LunaCollectionId(exp.getCollectionId()), exportId,
		exp.getFilename());
	if (expFile == null) {
	    response.setStatus(HttpServletResponse.SC_NOT_FOUND);
	    return null;
	}
	try {
	    OutputStream outStream = response.getOutputStream();


	    response.setContentType("application/x-download");
	    // The download file name is taken from the stored file, not from the export record.
	    response.setHeader("Content-Disposition", "attachment; filename=" + expFile.getName());

	    InputStream inStream = new FileInputStream(expFile);
	    try {
		int read = 0;
		// Copies the file to the response in 1024-byte chunks until read returns -1.
		byte[] bytes = new byte[1024];
		while ((read = inStream.read(bytes)) != -1) {
		    outStream.write(bytes, 0, read);
		}
	    } finally {
		// The input stream is closed even if writing to the client fails partway.
		inStream.close();
	    }
	    outStream.flush();
	    outStream.close();
	    response.flushBuffer();
	} catch (IOException e) {
	    e.printStackTrace();
	    // consider displaying an error message to user

	}

	// The body has already been written to the response stream, so nothing is returned.
	return null;
    }

    @RequestMapping(value = "/", method = RequestMethod.POST)
    protected
	    void
	    export(
		    @RequestParam(value = "collectionId", required = true, defaultValue = "") final String collectionId,
		    @RequestParam(value = "q", required = true, defaultValue = "") String query,
		    @RequestParam(value = "search", required = true, defaultValue = "") String search,
		    final HttpServletRequest request, final HttpServletResponse response) throws Exception {
	User user = controllerHelper.getUser(request);
	Collection collection = CollectionService.getCollectionByLunaCollectionId(collectionId);
	LunaCollectionId lunaCollectionId = collection.getId();
	Schema schema = inscribe.getSchema(collectionId);
	Subject subject = SecurityUtils.getSubject();

	String[] activeIds = request.getParameterValues("activeIds");
	String[] selectedFields = request.getParameterValues("selectedFields");
	String[] selectedIntFields = request.getParameterValues("selectedIntFields");
	String exportOption = request.getParameter("exportOption");
	String expFormat = request.getParameter("exportFormat");
	String expType = request.getParameter("exportType");
	String expResSize = request.getParameter("exportSize");
	String expBatchSize = request.getParameter("xmlBatchSize");
	String expPageSize = request.getParameter("pageSize");
	String expOffset = request.getParameter("offset");

	String labelId = request.getParameter("label");
	// With no query but a label parameter, the query becomes a label filter, so label 7 gives
	// "q_library_label=7".
	if (StringUtils.isBlank(query) && labelId != null) {
	    query = "q_library_label=" + labelId;
	}

	// Image exports skip this check; every other type needs the export:entity permission for the
	// collection, and a failed check returns with no body.
	if (!expType.equals(EXPORT_TYPE_IMAGE)
		&& !subject.isPermitted("export:entity:" + collection.getCollectionIdString())) {
	    return;
	}

	int exportFormat = 0;
	int resolutionSize = -1;
	int batchSize = -1;
	int pageSize = -1;
	int offset = -1;

	// Images map to 3; a missing format or CSV maps to 1; XML maps to 2; any other format stays 0.
	if (expType.equals(EXPORT_TYPE_IMAGE)) {
	    exportFormat = 3;
	} else if (expFormat == null || expFormat.equals(EXPORT_FORMAT_CSV)) {
	    exportFormat = 1;
	} else if (expFormat.equals(EXPORT_FORMAT_XML)) {
	    exportFormat = 2;
	}

	try {
	    // A missing or non-numeric size leaves resolutionSize at -1.
	    resolutionSize = Integer.valueOf(expResSize);
	} catch (NumberFormatException e) {
	    // The user did not select a resolution
	}

	// An image export without a resolution is dropped.
	if (resolutionSize == -1 && expType.equals(EXPORT_TYPE_IMAGE)) {
	    return;
	}

	// JP2K export is disabled
	if (resolutionSize == 100 && !ControllerHelper.isJp2kExportAllowed(collection.getCollectionIdString())) {
	    return;
	}

	// source export is disabled
	if (resolutionSize == 101 && !ControllerHelper.isSourceExportAllowed(collection.getCollectionIdString())) {
	    return;
	}

	// Provided resolution is disabled
	if (resolutionSize < 100
		&& resolutionSize > ControllerHelper.getMaxAllowedExpRes(collection.getCollectionIdString())) {
	    return;
	}
	// Batch size, page size and offset each stay -1 when missing or non-numeric.
	try {
	    batchSize = Integer.valueOf(expBatchSize);
	} catch (NumberFormatException e) {
	}
	try {
	    pageSize = Integer.valueOf(expPageSize);
	} catch (NumberFormatException e) {
	}
	try {
	    offset = Integer.valueOf(expOffset);
	} catch (NumberFormatException e) {
	}
	// The user's current sort fields for this collection, kept in the session, set the export
	// order.
	List<String> sortFields = SessionManager.getUserSortFields(request, lunaCollectionId);

	List<String> displayNames = new ArrayList<String>();

	if (selectedFields != null) {
	    for (int i = 0; i < selectedFields.length; i++) {
		// Only fields prefixed "$record_" count: the 8-character prefix is removed in place, so
		// "$record_title" becomes "title", and its template display name is added; a failed lookup
		// is printed and skipped.
		if (selectedFields[i].startsWith("$record_")) {
		    try {
			selectedFields[i] = selectedFields[i].substring(8);
			displayNames.add(schema.getTemplate().getDisplayName(selectedFields[i]));
		    } catch (Exception e) {
			e.printStackTrace();
		    }
		}
	    }
	}

	if (selectedIntFields != null) {
	    for (int i = 0; i < selectedIntFields.length; i++) {
		// Internal field names are added as given, after the record field display names.
		displayNames.add(selectedIntFields[i]);
	    }
	}

	try {
	    // A missing or non-numeric exportOption throws, and the exception is printed and rethrown
	    // below; a number other than 1, 2 or 3 exports nothing.
	    int opt = Integer.parseInt(exportOption);
	    if (opt == EXPORT_OPTION_CURRENT_PAGE) {
		// Current page export is the only option that passes the parsed page size and offset.
		inscribe.exportRecords(query, collection, user, displayNames, sortFields, exportFormat, search,
			resolutionSize, batchSize, pageSize, offset);
	    } else if (opt == EXPORT_OPTION_SEARCH_RESULTS) {
		// Page size -1 with offset 0 asks for the whole search result.
		inscribe.exportRecords(query, collection, user, displayNames, sortFields, exportFormat, search,
			resolutionSize, batchSize, -1, 0);
	    } else if (opt == EXPORT_OPTION_SELECTION) {
		query = "";
		// Builds one space-separated clause per selected id, so ids a and b give the internal id
		// field, a colon and a, then a space and the same clause for b.
		for (String id : activeIds) {
		    if (!query.isEmpty()) {
			query += " ";
		    }
		    query += SearchDAO.INTERNAL._ID + ":" + id;
		}
		if (activeIds.length > 0) {
		    // When ids are selected the search mode is cleared, so the query built from those ids
		    // is always escaped next.
		    search = "";
		}

		boolean isQuickSearch = search.equals("qs");
		if (!isQuickSearch) {
		    // Collection separators in the query are escaped unless this is a quick search.
		    query = SolrRepositorySearcher.escapeCollectionSeparator(query);
		}
		inscribe.exportRecords(query, collection, user, displayNames, sortFields, exportFormat, search,
			resolutionSize, batchSize, -1, 0);
	    }
	} catch (Exception e) {
	    e.printStackTrace();
	    throw e;
	}
    }

    public void setInscribe(final Editor inscribe) {
	this.inscribe = inscribe;
	// The helper is rebuilt around the new editor, so controllerHelper always wraps the current
	// inscribe.
	this.controllerHelper = new ControllerHelper(inscribe);
    }

    public void setView(final String view) {
	this.view = view;
    }

}
