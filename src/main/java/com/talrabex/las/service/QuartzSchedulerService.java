/*
 * Schedules, reschedules and deletes LAS tasks as Quartz jobs, keeping a QuartzQueryService entry
 * for each job in step with Quartz. schedule builds the cron trigger, registers the task, then
 * hands the job to Quartz and logs the result. reschedule and deleteSchedule find the job by task
 * name, or by id through the query service, and refuse while the task's lock is in use. Every path
 * uses queryService(), so the service set through setQueryService must be a QuartzQueryService.
 */
package com.talrabex.las.service;

import com.talrabex.las.LASException;
import com.talrabex.las.command.SchedulerInformation;
import com.talrabex.las.export.CollectionIndexCreator;
import com.talrabex.las.quartz.LASQuartzJob;
import com.talrabex.las.task.AbstractTask;
import com.talrabex.las.util.ExceptionUtil;
import com.talrabex.las.util.io.InsightReader;

import java.text.ParseException;
import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.quartz.CronExpression;
import org.quartz.CronScheduleBuilder;
import org.quartz.CronTrigger;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.TriggerBuilder;
import org.quartz.TriggerKey;

/**
 * Schedules LAS tasks as Quartz cron jobs (LASQuartzJob). A task's name is its job name, job
 * group, trigger name and trigger group; a new task without a name is named after its collection
 * and the time it was scheduled. The tasks and their logs are kept by the QuartzQueryService.
 */
public class QuartzSchedulerService implements SchedulerService {

	protected final Log logger = LogFactory.getLog(getClass());

	protected Scheduler scheduler = null;
	protected QueryService queryService = null;
	protected CronService cronService = null;
	protected InsightReader archiveReader = null;
	protected CollectionIndexCreator collectionIndexCreator = null;

	public String scheduleArchiverCollectionIndexCreator(SchedulerInformation si) throws LASException {
		return schedule(si, "archiver-collection-index-creator");
	}

	public String scheduleArchiver(SchedulerInformation si) throws LASException {
		return schedule(si, "archiver");
	}

	public String scheduleCollectionIndexCreator(SchedulerInformation si) throws LASException {
		return schedule(si, "collection-index-creator");
	}

	public String scheduleLoader(SchedulerInformation si) throws LASException {
		return schedule(si, "loader");
	}

	/**
	 * Returns the task's name, or null when a task of that name is scheduled already.
	 */
	protected String schedule(SchedulerInformation si, String taskType) throws LASException {
		Date startTime = new Date();
		// Stored before addTask so the query service can tell task types apart;
		// getLatestTaskSchedulerInformation, for example, skips "loader" settings.
		si.setTaskType(taskType);
		String jobName = si.getTaskName();
		if (jobName == null) {
			String collectionName = si.getCollectionName();
			// A 60-character collection name keeps its first 50 characters, giving "<50
			// chars>-<millis>"; a null collection name gives "null-<millis>".
			if (collectionName != null && collectionName.length() > 50) {
				collectionName = collectionName.substring(0, 50);
			}
			jobName = collectionName + "-" + System.currentTimeMillis();
		}
		try {
			// An existing job of that name is left alone; the null return tells the caller nothing
			// was scheduled.
			if (scheduler.checkExists(new JobKey(jobName, jobName))) {
				logger.info("schedule(..): task " + jobName + " is scheduled already");
				return null;
			}
			// Built first, so a bad cron expression throws before anything is registered in the
			// query service or Quartz.
			CronTrigger trigger = createCronTrigger(jobName, si);
			JobDetail jobDetail = JobBuilder.newJob(LASQuartzJob.class).withIdentity(jobName, jobName)
					.usingJobData(LASQuartzJob.TASK_NAME, jobName).build();
			jobDetail.getJobDataMap().put(LASQuartzJob.QUERY_SERVICE, queryService());
			if (archiveReader != null) {
				jobDetail.getJobDataMap().put(LASQuartzJob.ARCHIVE_READER, archiveReader);
			}
			if (collectionIndexCreator != null) {
				jobDetail.getJobDataMap().put(LASQuartzJob.INDEX_CREATOR, collectionIndexCreator);
			}
			// The task must exist before Quartz can fire the job, and before record below, which
			// logs nothing for an unknown name.
			queryService().addTask(jobName, si);
			scheduler.scheduleJob(jobDetail, trigger);
			queryService().record(jobName, "active", "scheduled", startTime, new Date(), si.getCronExpression());
			logger.info("schedule(..): scheduled " + taskType + " " + jobName + " at " + si.getCronExpression());
		} catch (SchedulerException e) {
			// Undoes the addTask above when Quartz refuses the job; removeTask does nothing for a
			// name it does not hold.
			queryService().removeTask(jobName);
			// throwLASException always throws, so the job name is returned only on success.
			ExceptionUtil.throwLASException("error.schedule", e.getMessage());
		}
		return jobName;
	}

	/**
	 * Gives a scheduled task its new settings and cron expression.
	 */
	public boolean reschedule(SchedulerInformation si) throws LASException {
		Date startTime = new Date();
		// Uses the task name when set, otherwise looks the name up from the task id.
		String jobName = taskName(si);
		try {
			// throwLASException throws, so everything after this runs only for an existing job.
			if (jobName == null || !scheduler.checkExists(new JobKey(jobName, jobName))) {
				ExceptionUtil.throwLASException("error.specified-job-does-not-exist-for-reschedule", jobName);
			}
			if (AbstractTask.isTaskLockUsed(jobName)) {
				ExceptionUtil.throwLASException("error.cannot-reschedule-or-delte-task-while-executing", jobName);
			}
			// getTaskLock marks the task as in use while the trigger is replaced, so a concurrent
			// reschedule or delete fails its lock check; the finally releases the mark even when
			// Quartz throws.
			synchronized (AbstractTask.getTaskLock(jobName)) {
				try {
					CronTrigger trigger = createCronTrigger(jobName, si);
					scheduler.rescheduleJob(new TriggerKey(jobName, jobName), trigger);
					// With an existing name, addTask keeps the task's id and swaps in the new
					// settings.
					queryService().addTask(jobName, si);
				} finally {
					AbstractTask.removeTaskLock(jobName);
				}
			}
			// A null status leaves the task's current status unchanged.
			queryService().record(jobName, null, "rescheduled", startTime, new Date(), si.getCronExpression());
		} catch (SchedulerException e) {
			ExceptionUtil.throwLASException("error.reschedule", e.getMessage());
		}
		return true;
	}

	public boolean deleteSchedule(SchedulerInformation si) throws LASException {
		String jobName = taskName(si);
		boolean deleted = false;
		try {
			if (jobName == null || !scheduler.checkExists(new JobKey(jobName, jobName))) {
				ExceptionUtil.throwLASException("error.specified-job-does-not-exist-for-delete", jobName);
			}
			if (AbstractTask.isTaskLockUsed(jobName)) {
				ExceptionUtil.throwLASException("error.cannot-delete-task-while-executing", jobName);
			}
			// When Quartz reports no deletion, the task stays in the query service.
			deleted = scheduler.deleteJob(new JobKey(jobName, jobName));
			if (deleted) {
				queryService().removeTask(jobName);
			}
		} catch (SchedulerException e) {
			ExceptionUtil.throwLASException("error.delete-scheduled-job", e.getMessage());
		}
		return deleted;
	}

	protected String taskName(SchedulerInformation si) throws LASException {
		String jobName = si.getTaskName();
		if (jobName == null && si.getTaskId() != null) {
			// Null when no task has that id, which the callers treat as a missing job.
			jobName = queryService.getTaskName(si.getTaskId());
		}
		return jobName;
	}

	/**
	 * A trigger on the schedule's cron expression, built from its parts when it has none.
	 */
	protected CronTrigger createCronTrigger(String jobName, SchedulerInformation si) throws LASException {
		// Fills in the cron expression from the schedule's parts when none is given.
		if (si.getCronExpression() == null) {
			cronService.populateCronExpression(si);
		}
		CronExpression cronExpression = null;
		try {
			cronExpression = new CronExpression(si.getCronExpression());
		} catch (ParseException e) {
			// This throws, so cronExpression is set whenever the next line runs.
			ExceptionUtil.throwLASException("error.cron-expression", si.getCronExpression());
		}
		// The trigger's key (jobName, jobName) is the one reschedule passes to rescheduleJob.
		return TriggerBuilder.newTrigger().withIdentity(jobName, jobName)
				.withSchedule(CronScheduleBuilder.cronSchedule(cronExpression)).build();
	}

	/**
	 * Throws ClassCastException unless the injected QueryService is a QuartzQueryService.
	 */
	protected QuartzQueryService queryService() {
		return (QuartzQueryService) queryService;
	}

	public void setScheduler(Scheduler theScheduler) {
		this.scheduler = theScheduler;
	}

	public Scheduler getScheduler() {
		return scheduler;
	}

	public QueryService getQueryService() {
		return queryService;
	}

	public void setQueryService(QueryService service) {
		this.queryService = service;
	}

	public CronService getCronService() {
		return cronService;
	}

	public void setCronService(CronService service) {
		this.cronService = service;
	}

	public InsightReader getArchiveReader() {
		return archiveReader;
	}

	public void setArchiveReader(InsightReader reader) {
		this.archiveReader = reader;
	}

	public void setCollectionIndexCreator(CollectionIndexCreator creator) {
		this.collectionIndexCreator = creator;
	}
}
