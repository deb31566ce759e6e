package com.selmevia.orion.editor.jobs;

import com.selmevia.inscribe.service.CollectionService;
import com.selmevia.insight.core.domain.User;
import com.selmevia.orion.editor.domain.Schema;
import com.selmevia.orion.editor.domain.Template;
import com.selmevia.orion.editor.domain.service.Editor;
import com.selmevia.orion.editor.media.MediaImporter;

import java.io.File;
import java.util.Collections;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.SchedulerException;
import org.springframework.context.ApplicationContext;

/**
 * This job checks the watchDir for collection directories and processes the files found in them.
 * Sub-directories with a numeric name are treated as batch directories and the files inside them are processed too.
 * Data files are saved and loaded into the collection; other files are removed when media can be processed.
 */
public class WatchJob implements Job{
	private static final Logger logger = Logger.getLogger(WatchJob.class);
	public static final String APPLICATION_CONTEXT_KEY = "applicationContext";
	public static final String LOGPATH_KEY = "LOGPATH";
	
	private ApplicationContext appCtx;
	private Editor inscribe;
	private JobDetail detail;
	private JobDataMap data;
	private String watchPath = "C:/Documents and Settings//Desktop/luna/watch";
	private String logPath;
	private boolean didSomething = false;
	
	//Set data from jobdetail
	protected void init(JobExecutionContext context) throws JobExecutionException, SchedulerException {
		appCtx = getApplicationContext(context);
		inscribe = (Editor)appCtx.getBean("inscribe");
		detail = context.getJobDetail();
		data = detail.getJobDataMap();
		watchPath = inscribe.getWatchDir();
		logPath = (String) data.get(LOGPATH_KEY);
	}
	
	/*
	 * Checks the watch dir for collections to process
	 */
	@Override
	public void execute(JobExecutionContext context) throws JobExecutionException {
		try {
			init(context);
		} catch (SchedulerException ex) {
			logger.error("init failed", ex);
		}
		LogObject logObj = new LogObject(logPath, "process");
		File f = new File(watchPath);
		if (!f.exists()) {
			f.mkdirs();
		}
		File[] fileList = f.listFiles();
		if (fileList != null) {
			for (File collection : fileList) {
				if (!collection.getName().startsWith(".")) {	//Skip hidden files
					try {
						logger.debug("Collection name = " + collection.getName());
						// The collection directory's name is the schema key.
						Schema s = inscribe.getSchema(collection.getName());
						logger.debug("processing files for:" + s.getLunaCollectionId());
						// listFiles returns null for a plain file at the top of the watch dir. The
						// resulting exception is logged below and the next entry is tried.
						for (File file : collection.listFiles()) {
							if (!file.getName().startsWith(".")) {	//Skip hidden files
								if (file.isDirectory() && StringUtils.isNumeric(file.getName())) {	//Batch directory
									// isNumeric accepts digits only, so a name never has a sign. A
									// name too long for an int throws NumberFormatException, and
									// the catch below then skips the rest of this collection.
									int batch = Integer.parseInt(file.getName());
									for (File subFile : file.listFiles()) {	//Process files in the batch directory
										if (!subFile.getName().startsWith(".")) {	//Skip hidden files
											processFile(s, subFile, batch);
										}
									}
								} else { //Process data from non batch directories
									// -1 marks a file outside any batch directory.
									processFile(s, file, -1);
								}
							}
						}
					} catch (Exception ex) {
						logger.error("execute", ex);
					}
				}
			}
		}
		// Add completion statement
		if (didSomething) {
			logObj.log("JOB COMPLETED\r\n");
		}
		logObj.close();
	}
	
	/**
	 * Gets the ApplicationContext from the given JobExecutionContext.
	 * 
	 * @param context the JobExecutionContext
	 * 
	 * @return ApplicationContext the application context to get Spring beans from
	 * 
	 * @exception JobExecutionException if no application context is available from the JobExecutionContext
	 * @exception SchedulerException if the SchedulerContext can not be retrieved from the JobExecutionContext
	 */
	private ApplicationContext getApplicationContext(JobExecutionContext context) throws JobExecutionException, SchedulerException {
		ApplicationContext appCtx = null;

		// Lookup order: scheduler context, then this execution's context, then the static Editor
		// context. The first non-null wins, and the job fails only when all three are null.
		appCtx = (ApplicationContext) context.getScheduler().getContext().get(APPLICATION_CONTEXT_KEY);

		if (appCtx == null) {
			appCtx = (ApplicationContext) context.get(APPLICATION_CONTEXT_KEY);
		}

		if (appCtx == null) {
			appCtx = Editor.getApplicationContext();
		}

		if (appCtx == null) {
			throw new JobExecutionException("No application context available in scheduler context for key \"" + APPLICATION_CONTEXT_KEY + "\"");
		}

		return appCtx;
	}
	
	private void processFile(Schema s, File file, int batch) {
		// Set for every non-hidden file handed in, so JOB COMPLETED is logged only when a run
		// touched at least one file.
		didSomething = true;
		logger.info("processing file:" + file.getAbsolutePath());
		String ext = FilenameUtils.getExtension(file.getName());
		if(inscribe.isValidDataFileExtension(ext)){
				inscribe.getFileManager().saveFile(s.getLunaCollectionId(), file);
				try {
					inscribe.loadDataFile(s, Template.entityType.Record, null, file.getName(), new User(), new LogObject(logPath,file.getName()));
				} catch (Exception e) {
					// load failures are logged; the file is removed regardless
					logger.error("failed to load data file:" + file.getAbsolutePath(), e);
				}
				// The data file is deleted whether or not loading succeeded, after saveFile was
				// called for it.
				file.delete();
			} else {
				// Other files stay in place while media cannot be processed, so every later run
				// logs and revisits them. Media are stored like data files and imported from the
				// store into the batch of their folder (a new batch outside one), then removed.
				if(inscribe.canProcessMedia()){
					inscribe.getFileManager().saveFile(s.getLunaCollectionId(), file);
					File stored = new File(inscribe.getFileManager().getFullPath(s.getLunaCollectionId(), file.getName(), null));
					new MediaImporter(inscribe).importMedia(batch, Collections.singletonList(stored),
							CollectionService.getCollectionById(s.getLunaCollectionId()), new User(), "Media import thru watch folder");
					file.delete();
				}
				
			}
		}

}
