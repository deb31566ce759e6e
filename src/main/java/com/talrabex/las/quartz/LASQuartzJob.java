package com.talrabex.las.quartz;

import com.talrabex.las.LASException;
import com.talrabex.las.command.SchedulerInformation;
import com.talrabex.las.export.CollectionIndexCreator;
import com.talrabex.las.insight.collection.CollectionArchiver;
import com.talrabex.las.service.QuartzQueryService;
import com.talrabex.las.task.AbstractTask;
import com.talrabex.las.task.ScheduledTask;
import com.talrabex.las.util.ExceptionUtil;
import com.talrabex.las.util.io.InsightReader;

import java.io.File;
import java.util.Arrays;
import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.quartz.DisallowConcurrentExecution;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * The Quartz job of a LAS task (see QuartzSchedulerService). Its data map names the task
 * (TASK_NAME) and holds the query service that keeps the task and its log, the reader of LAS
 * archives and the collection index creator. A run of an active task (or a forced run) holds the task's lock, so the task can not
 * be rescheduled or deleted meanwhile, and is written to the task's log.
 *
 * The loader loads every LAS archive (*.zip) of the task's directory that changed since its last
 * successful run, in name order, through the archive reader (LASZipReader: template and records
 * to the viewer). The archiver writes the task's collection, read from its user server, as such an
 * archive in the task's directory (CollectionArchiver). The collection-index-creator writes the
 * task's collection, read from the LAS archives of the task's directory, as its Lucene index under
 * the viewer's collections folder (CollectionIndexCreator).
 */
@DisallowConcurrentExecution
public class LASQuartzJob implements QuartzJob {

	public static final String TASK_NAME = "TASK_NAME";
	public static final String QUERY_SERVICE = "queryService";
	public static final String ARCHIVE_READER = "archiveReader";
	public static final String INDEX_CREATOR = "collectionIndexCreator";

	protected final Log logger = LogFactory.getLog(getClass());

	public void execute(JobExecutionContext context) throws JobExecutionException {
		execute(context.getMergedJobDataMap(), "completed", false);
	}

	public void execute(JobDataMap dataMap, String successCode, boolean runForced) throws JobExecutionException {
		QuartzQueryService queryService = (QuartzQueryService) dataMap.get(QUERY_SERVICE);
		String taskName = dataMap.getString(TASK_NAME);
		ScheduledTask task = queryService.findTask(taskName);
		if (task == null) {
			logger.info("execute(..): no task " + taskName);
			return;
		}
		String status = task.getStatus();
		if (!"active".equals(status) && !runForced) {
			logger.debug("execute(..): task " + taskName + " is " + status);
			return;
		}
		if (AbstractTask.isTaskLockUsed(taskName)) {
			logger.info("execute(..): task " + taskName + " is running or being rescheduled");
			return;
		}
		Date startTime = new Date();
		String result = successCode;
		String notes = null;
		synchronized (AbstractTask.getTaskLock(taskName)) {
			try {
				task.setStatus("in-progress");
				notes = run(task, (InsightReader) dataMap.get(ARCHIVE_READER),
						(CollectionIndexCreator) dataMap.get(INDEX_CREATOR));
				task.setLastSuccessTime(startTime);
			} catch (Exception e) {
				logger.error("execute(..): task " + taskName + " failed: " + e.getMessage(), e);
				result = "error.task-execution";
				notes = e.getMessage();
			} finally {
				AbstractTask.removeTaskLock(taskName);
			}
		}
		queryService.record(taskName, "in-progress".equals(status) ? "active" : status, result, startTime, new Date(), notes);
	}

	public void record(JobDataMap dataMap, String taskStatus, String taskResult, Date startTime, Date endTime)
			throws LASException {
		QuartzQueryService queryService = (QuartzQueryService) dataMap.get(QUERY_SERVICE);
		queryService.record(dataMap.getString(TASK_NAME), taskStatus, taskResult, startTime, endTime, null);
	}

	/**
	 * Runs the task; returns the notes for its log.
	 */
	protected String run(ScheduledTask task, InsightReader archiveReader, CollectionIndexCreator indexCreator)
			throws LASException {
		SchedulerInformation si = task.getSchedulerInformation();
		if ("archiver".equals(si.getTaskType())) {
			return new CollectionArchiver().archive(si);
		} else if ("collection-index-creator".equals(si.getTaskType())) {
			return indexCreator.createCollectionIndex(si);
		} else if ("archiver-collection-index-creator".equals(si.getTaskType())) {
			return new CollectionArchiver().archive(si) + "; " + indexCreator.createCollectionIndex(si);
		} else if (!"loader".equals(si.getTaskType())) {
			ExceptionUtil.throwLASException("error.task-execution", "this LAS runs no " + si.getTaskType() + " task");
		}
		if (archiveReader == null) {
			ExceptionUtil.throwLASException("error.task-execution", "no archive reader");
		}
		File dir = si.getDirectoryPath() == null ? null : new File(si.getDirectoryPath());
		if (dir == null || !dir.isDirectory()) {
			ExceptionUtil.throwLASException("error.directory-path-required", si.getDirectoryPath());
		}
		File[] archives = dir.listFiles((d, name) -> name.toLowerCase().endsWith(".zip"));
		Arrays.sort(archives);
		Date since = task.getLastSuccessTime();
		int loaded = 0;
		for (File archive : archives) {
			if (since != null && archive.lastModified() < since.getTime()) {
				continue;
			}
			logger.info("run(): loading " + archive);
			synchronized (archiveReader) {
				archiveReader.setResource(archive);
				archiveReader.init();
				try {
					archiveReader.read();
				} finally {
					archiveReader.close();
				}
			}
			loaded++;
		}
		return "loaded " + loaded + " archive(s) from " + dir;
	}
}
