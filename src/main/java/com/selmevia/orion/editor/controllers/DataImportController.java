/*
 * Spring form controller that takes an uploaded file, stores it, and imports it into a collection
 * as either a data file or media. showForm fills the form model with the request's collection and
 * the user's project list. onSubmit reads the collection, user, batch id and project label choice,
 * copies the upload into a new temporary directory, saves it to the collection's file store, and
 * then calls importData in the same request before redirecting. importData picks a branch by file
 * extension, and all instances share one lazily created MediaImporter.
 */
package com.selmevia.orion.editor.controllers;

import com.selmevia.inscribe.domain.Collection;
import com.selmevia.inscribe.domain.LunaCollectionId;
import com.selmevia.inscribe.service.CollectionService;
import com.selmevia.insight.core.domain.User;
import com.selmevia.insight.core.utils.FileUtils;
import com.selmevia.orion.editor.domain.MediaVo;
import com.selmevia.orion.editor.domain.Project;
import com.selmevia.orion.editor.domain.Schema;
import com.selmevia.orion.editor.domain.Template;
import com.selmevia.orion.editor.domain.service.ProjectEditor;
import com.selmevia.orion.editor.jobs.ImportDataFileTask;
import com.selmevia.orion.editor.jobs.LogObject;
import com.selmevia.orion.editor.media.MediaImporter;
import com.selmevia.orion.editor.support.FileUploadBean;
import com.selmevia.orion.editor.web.ParameterManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.stereotype.Controller;
import org.springframework.validation.BindException;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.servlet.ModelAndView;

@Controller
public class DataImportController extends CollectionAwareSimpleFormController {

    /**
     * Base directory for per-upload temporary folders, read once from the JVM's java.io.tmpdir
     * property.
     */
    private static final String tempImportDir = System.getProperty("java.io.tmpdir");
    private ProjectEditor projectEditor;

    /**
     * Static, so every instance of the controller shares one importer; it is built on first media
     * import inside a lock on the class.
     */
    private static MediaImporter mediaImporter = null;
    private static final Logger log = Logger.getLogger(DataImportController.class);


    @Override
    protected ModelAndView showForm(HttpServletRequest request, HttpServletResponse response, BindException errors)
	    throws Exception {

	ModelAndView mv = new ModelAndView(getFormView());
	User user = controllerHelper.getUser(request);

	controllerHelper.populateModelFromQS(request, mv);

	// The collection id drives both the collection object placed in the model and the project list
	// filtered for this user.
	LunaCollectionId lunaCollectionId = controllerHelper.getCollectionId(request);
	Collection collection = CollectionService.getCollectionById(lunaCollectionId);

	mv.addObject("projectList", projectEditor.getProjectList(lunaCollectionId, user));
	mv.addObject(ControllerHelper.params.COLLECTION.toString(), collection);

	return mv;
    }

    @Override
    @RequestMapping(value = "/import/**", method = RequestMethod.POST)
    protected ModelAndView onSubmit(HttpServletRequest request, HttpServletResponse response, Object command,
	    BindException errors) throws ServletException, IOException, Exception {

	FileUploadBean bean = (FileUploadBean) command;

	LunaCollectionId lunaCollectionId = controllerHelper.getCollectionId(request);
	Schema schema = inscribe.getSchema(lunaCollectionId);
	User user = controllerHelper.getUser(request);

	// Deal with batch id
	String batchId = request.getParameter(ParameterManager.ParamNames.batchId.toString());

	// project
	int projectLabelId = 0;
	// Stays null unless the collection is valid and no existing label id above zero was chosen.
	String projectLabelName = null;
	// A valid collection-id
	if (lunaCollectionId.isValidCollection()) {
	    String projectLabelIdStr = bean.getProjectLabelId();
	    if (StringUtils.isNotEmpty(projectLabelIdStr)) {
		// A non-numeric label id makes parseInt throw NumberFormatException, which leaves onSubmit
		// before any file is handled.
		projectLabelId = Integer.parseInt(projectLabelIdStr);
	    }

	    // No existing label selected - use the name of the new label
	    if (projectLabelId < 1) {
		projectLabelName = bean.getNewProjectLabel();
	    }

	}

	MultipartFile file = bean.getFile();
	if (file != null) {

	    // save a copy of file on local disk, keeping only the file name part of the upload name
	    File uploadDir = Files.createTempDirectory(new File(tempImportDir).toPath(), "upload").toFile();
	    // Wrapping the client name in a File and taking getName drops any directory part, so an
	    // upload named "a/b/data.csv" is written as uploadDir/data.csv.
	    File f = new File(uploadDir, new File(file.getOriginalFilename()).getName());
	    file.transferTo(f);

	    // upload file to store
	    inscribe.getFileManager().saveFile(lunaCollectionId, f);

	    // import file
	    // this is not a background job
	    ImportDataFileTask task = new ImportDataFileTask();
	    controllerHelper.populateTask(request, task);
	    task.setFileName(file.getOriginalFilename());

	    importData(schema, f, user, batchId, projectLabelId, projectLabelName);
	    // File.delete removes a directory only when it is empty, so this succeeds only after
	    // importData has deleted the saved file, which it does in its data-file and media
	    // branches.
	    uploadDir.delete();
	}


	// set where to redirect
	String jobId = lunaCollectionId.toString();
	// The collection id string is the last path segment of the redirect target, for example
	// /watch/Import/ followed by that id.
	response.sendRedirect(request.getContextPath() + request.getServletPath() + "/watch/Import/" + jobId);

	// the redirect is the whole answer, so no view follows it
	return null;
    }

    private void importData(final Schema schema, final File file, final User user, final String batchIdStr,
	    final int projectLabelId, final String projectLabelName) {

	log.info("processing file:" + file.getAbsolutePath());

	Collection collection = null;

	// With no schema or an invalid collection id, the collection whose unique id is 0 is used
	// instead.
	if (schema != null && schema.getLunaCollectionId().isValidCollection()) {
	    collection = CollectionService.getCollectionById(schema.getLunaCollectionId());
	} else {
	    collection = CollectionService.getCollectionByUniqueId(0);
	}

	// Stays -1 when the batch id is missing or not a number; a bad value is logged and the import
	// still runs.
	long batchId = -1;
	if (StringUtils.isNotEmpty(batchIdStr)) {
	    try {
		batchId = Long.parseLong(batchIdStr);
	    } catch (NumberFormatException e) {
		log.error(" invalid batch id -" + batchIdStr);
	    }
	}

	String ext = FileUtils.getFileExtension(file.getName());
	// Files with a recognised data extension are loaded as records; anything else goes to the
	// media branch, but only if media processing is available, and otherwise the file is left in
	// place.
	if (inscribe.isValidDataFileExtension(ext)) {

	    try {
		inscribe.loadDataFile(schema, Template.entityType.Record, null, file.getName(), user, new LogObject("/tmp/",
			file.getName()));

	    } catch (Exception e) {
		log.error("Importing data file failed: " + file.getName(), e);
	    }

	    // Runs whether or not loading threw, because the exception is caught and logged above.
	    file.delete();
	} else if (inscribe.canProcessMedia()) {
	    // Media is read from the stored copy, resolved by file name through the file manager for
	    // the chosen collection, not from the temporary file.
	    File mediaFile = new File(inscribe.getFileManager().getFullPath(collection.getId(), file.getName(),
		    null));
	    List<File> filesToBeProcessed = new ArrayList<File>();
	    filesToBeProcessed.add(mediaFile);

	    // Double creation is prevented by the class-level lock, since concurrent requests may
	    // reach this point together.
	    synchronized (DataImportController.class) {
		if (mediaImporter == null) {
		    mediaImporter = new MediaImporter(inscribe);
		}
	    }

	    // The batch id, which may be -1, is passed through to the importer unchanged.
	    List<MediaVo> mediaList = mediaImporter.importMedia(batchId, filesToBeProcessed, collection, user,
		    "Media import thru WebInscribe");

	    // Handle label
	    if (mediaList != null && !mediaList.isEmpty()
		    && (StringUtils.isNotEmpty(projectLabelName) || projectLabelId > 0)) {
		try {
		    Project project = null;


		} catch (Exception e) {
		    e.printStackTrace();
		    log.error("Adding media to the project failed", e);

		}

	    }
	    file.delete();
	}

    }

    public void setProjectEditor(final ProjectEditor projectEditor) {
	this.projectEditor = projectEditor;
    }

}
