package com.selmevia.publisher.distribution.quartz;

import com.talrabex.las.command.Schedule;
import com.talrabex.las.quartz.QuartzJob;
import com.talrabex.las.quartz.RunImmediatelyHelper;
import com.talrabex.las.service.CronService;
import com.selmevia.publisher.distribution.IiifException;
import com.selmevia.publisher.distribution.IiifSchedulerInfo;
import com.selmevia.publisher.distribution.task.AbstractIiifTask;
import com.selmevia.publisher.distribution.task.IiifCollectionImport;
import com.selmevia.publisher.distribution.task.IiifTaskLog;

import java.text.ParseException;
import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.quartz.CronExpression;
import org.quartz.CronScheduleBuilder;
import org.quartz.CronTrigger;
import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.TriggerBuilder;

/**
 * Schedules, reschedules and deletes Quartz cron jobs for IIIF tasks. Each job uses its task name
 * as job name, job group, trigger name and trigger group, so one name maps to one job and one
 * trigger.
 */
public class IiifQuartzSchedulerService {
	
	protected final Log logger = LogFactory.getLog(getClass());
	protected Scheduler scheduler = null;
	protected CronService cronService = null;
	protected IiifQuartzQueryService queryService = null;
	

	public boolean deleteSchedule(IiifSchedulerInfo sInfo) throws IiifException {
		return deleteSchedule(sInfo, false);
	}
	
	/**
	 * With reschedule true the caller already holds this task's lock and has created its map
	 * entry. So the in-use check is skipped, nothing is recorded, and the entry is left for the
	 * caller to remove.
	 */
	protected boolean deleteSchedule(IiifSchedulerInfo sInfo, boolean reschedule) throws IiifException {
		
		boolean isDeleted = false;
		Date startTime = new Date();
		
		String jobName = sInfo.getTaskName();
		
		if (jobName == null) {
			// get the task name from the task id
			jobName = queryService.getTaskName(sInfo.getTaskId());
			sInfo.setTaskName(jobName); // save it in case we need to record the delete
		}
		
		String jobGroupStr = jobName;
		
		try {
			JobDetail scheduledJobDetail = scheduler.getJobDetail(new JobKey(jobName, jobGroupStr));
		
			if (scheduledJobDetail == null) {
				// A missing job is an error rather than a false return, so false can only come
				// from deleteJob itself.
				throw new IiifException("Job does not exists!");
			}
			
			// This check must run before getTaskLock below, because getTaskLock itself adds the
			// map entry that makes a task look in use.
			if (AbstractIiifTask.isTaskLockUsed(jobName) && !reschedule) {
				throw new IiifException("Cannot delete task while running!");
			}
			
			// Java monitors are reentrant, so the nested call from schedule(..), which already
			// holds this same lock object, does not block here.
			synchronized (AbstractIiifTask.getTaskLock(jobName)) {
				try {
				isDeleted = scheduler.deleteJob(new JobKey(jobName, jobGroupStr));
				
				QuartzJob quartzJob = null;
				
				if (isDeleted && !reschedule) {
					// The job class is instantiated only to write the task log entry; it is not
					// executed.
					quartzJob = (QuartzJob)scheduledJobDetail.getJobClass().newInstance();
					quartzJob.record(scheduledJobDetail.getJobDataMap(), "deleted", "deleted", startTime, new Date());
				}
				} finally {
					// removes the AbstractIiifTask.taskLockMap entry for this task (a reschedule removes it itself)
					if (!reschedule) AbstractIiifTask.removeTaskLock(jobName);
				}
			}
		}
		catch (IiifException le) {
			// Rethrown as is so the generic handler below does not wrap it a second time.
			throw le;
		}
		catch (SchedulerException se) {
			se.printStackTrace();
			throw new IiifException(se);
		}
		// General error handler for any other error
		catch (Exception e) {
			e.printStackTrace();
			throw new IiifException(e);
		}
		return isDeleted;
	}
	
	public Scheduler getScheduler() {
		return this.scheduler;
	}
	
	/**
	 * Creates and returns the JobDetail to be used for the
	 * scheduler.
	 * 
	 * @param jobDetailStr String
	 * @param jobGroupStr String
	 * @param sInfo IiifSchedulerInfo
	 * @param IiifQuartzJobClass Class
	 * @return JobDetail
	 */
	protected JobDetail createJobDetail(String jobDetailStr,
		String jobGroupStr,
		IiifSchedulerInfo sInfo,
		Class<?> IiifQuartzJobClass) {
		
		JobBuilder jobBuilder = JobBuilder.newJob((Class<? extends Job>) IiifQuartzJobClass).withIdentity(jobDetailStr, jobGroupStr);

		JobDetail jobDetail = jobBuilder.build(); 
		JobDataMap dataMap = jobDetail.getJobDataMap();
		
		// TASK_NAME equals the job name, which is also the job group and the task lock key.
		dataMap.put("TASK_NAME", jobDetailStr);
		dataMap.put("TASK_TYPE", sInfo.getTaskType());
		dataMap.put("DESCRIPTION", sInfo.getDescription());

		dataMap.put("COLLECTION_ID", sInfo.getCollectionId());
		dataMap.put("COLLECTION_NAME", sInfo.getCollectionName());
		dataMap.put("COLLECTION_TYPE", sInfo.getCollectionType());

		dataMap.put("INSTITUTION_NAME", sInfo.getInstitutionName());


		dataMap.put("URI", sInfo.getUri());
		dataMap.put("STATUS", sInfo.getStatus());
		dataMap.put("SECONDS", sInfo.getSeconds());
		dataMap.put("MINUTES", sInfo.getMinutes());
		dataMap.put("HOURS", sInfo.getHours());
		// Flags are stored as the strings "true" or "false" rather than as booleans.
		dataMap.put("WEEK", Boolean.toString(sInfo.isWeekly()));
		dataMap.put("MONTH", sInfo.getMonth());
		dataMap.put("DAY_OF_MONTH", sInfo.getDayOfMonth());
		dataMap.put("DAY_OF_WEEK", sInfo.getDayOfWeek());
		dataMap.put("CRON_EXPRESSION", sInfo.getCronExpression());
		
		dataMap.put("RUN_SCHEDULED_TASK_IMMEDIATELY", Boolean.toString(sInfo.isRunScheduledTaskImmediately()));
				
		return jobDetail;
	}	/**
	 * Creates and returns the cron trigger to be used for the 
	 * scheduler.
	 * If there is an error in the cron expression it throws an
	 * IiifException with the ParseException as its cause.
	 * @param cronTriggerStr String
	 * @param triggerGroupStr String
	 * @param jobDetailStr String
	 * @param jobGroupStr String
	 * @param sInfo Schedule
	 * @return CronTrigger
	 * @throws Exception
	 */
	protected CronTrigger createCronTrigger(String cronTriggerStr,
		String triggerGroupStr,
		String jobDetailStr,
		String jobGroupStr,
		Schedule sInfo) throws Exception {

		// Check the cron expression for problems
		// if the cronExpression has not been populated yet,
		// then we need to populate it now so it can be validated.
		CronTrigger cronTrigger = null;
		try {
			// When the cron expression is missing it is filled in on sInfo itself, so the caller's
			// object changes.
			if (sInfo.getCronExpression() == null) {
				cronService.populateCronExpression(sInfo);
			}
			CronExpression cexp = new CronExpression(sInfo.getCronExpression());

			cronTrigger = TriggerBuilder.newTrigger() 
					.withIdentity(cronTriggerStr, triggerGroupStr) 
					.withSchedule(CronScheduleBuilder.cronSchedule(cexp) ) 
					.build();
		
		} catch (ParseException e) {
			logger.error("e.getMessage: " + e.getMessage());
			logger.error("e.localizedmsg: " + e.getLocalizedMessage());
			logger.error("e.cause: " + e.getCause());
			// Only parse errors are wrapped here; other failures, such as from
			// populateCronExpression, propagate as thrown.
			throw new IiifException("Error in Cron Expression", e);
		}

		return cronTrigger;
	}

	
	/**
	 * Sets up the job name so we avoid collision.
	 * This is done so the user doesn't have to worry about
	 * having the same collection name over a duration of time.
	 * @param reschedule boolean
	 * @param sInfo IiifSchedulerInfo
	 * @param timeMillis long
	 * @return String
	 */
	protected String getJobName(boolean reschedule, IiifSchedulerInfo sInfo, long timeMillis) throws IiifException {
		String jobName = null;
		// Rescheduling keeps the existing name so the Quartz job key stays the same.
		if (reschedule) {
			jobName = sInfo.getTaskName();

			if (jobName == null) {
				// get the task name from the task id
				jobName = queryService.getTaskName(sInfo.getTaskId());
			}
		}
		else {
			
			String collectionName = sInfo.getCollectionName();
			
			// This avoids collisions and keeps the names shorter to display.
			if (collectionName != null && collectionName.length() > 50) {
				jobName = collectionName.substring(0, 50) + "-" + Long.toString(timeMillis);
			}
			else {
				jobName = collectionName + "-" + Long.toString(timeMillis);
			}
		}
		return jobName;
	}
	
	

	
	/**
	 * Schedules a new job in Quartz
	 * 
	 * @param sInfo
	 * @return
	 */
	public String schedule(IiifSchedulerInfo sInfo) throws IiifException {
	
		Class<?> jobClass = null;
		// Any other task type, including null, is scheduled as a discovery job.
		if (sInfo.getTaskType() != null && sInfo.getTaskType().equals(IiifCollectionImport.taskType))
			jobClass = IiifQuartzCollectionImportJob.class; 
		else
			jobClass = IiifQuartzDiscoveryJob.class;
		return schedule(sInfo, jobClass, false);
	}

	/**
	 * Reschedules the Quartz job
	 * If task is in the middle of executing this throws an 
	 * IiifException. Otherwise it makes sure it is scheduled
	 * 
	 * @param sInfo
	 * @return
	 */
	public String reschedule(IiifSchedulerInfo sInfo) throws IiifException {
	
		Class<?> jobClass = null;
		if (sInfo.getTaskType() != null && sInfo.getTaskType().equals(IiifCollectionImport.taskType))
			jobClass = IiifQuartzCollectionImportJob.class; 
		else
			jobClass = IiifQuartzDiscoveryJob.class;
		return schedule(sInfo, jobClass, true);
	}

	/**
	 * Schedules or reschedules a job in Quartz
	 * 
	 * @param sInfo
	 * @param IiifQuartzJobClass
	 * @param reschedule
	 * @return
	 * @throws IiifException
	 */
	protected String schedule(IiifSchedulerInfo sInfo, Class<?> IiifQuartzJobClass, boolean reschedule) throws IiifException {
		
		Date startTime = new Date();
		
		String jobName = null;
		
		// The task name must already be set here, because this method never calls getJobName.
		jobName = sInfo.getTaskName();
		logger.debug("schedule(..): jobName = " + jobName + ", cronExpression = " + sInfo.getCronExpression());
				
		String jobGroupStr = jobName;
		
		String cronTriggerStr = jobName;

		String triggerGroupStr = jobName;
		
		try {

			JobDetail scheduledJobDetail = scheduler.getJobDetail(new JobKey(jobName, jobGroupStr));
			
			// The trigger is built and the cron expression validated before the existence check,
			// so a bad expression fails even when nothing would be scheduled.
			CronTrigger cronTrigger = createCronTrigger(cronTriggerStr,
				triggerGroupStr,
				jobName,
				jobGroupStr,
				sInfo);
			
			JobDetail jobDetail = null;
			QuartzJob quartzJob = null;
			
			logger.debug("schedule(..): scheduledJobDetail = " + scheduledJobDetail + ", reschedule = " + reschedule);
			
			// When the job already exists and reschedule is false, nothing is scheduled or
			// recorded and jobDetail stays null.
			if (scheduledJobDetail == null || reschedule) {	

				String taskResult = null;
				
				jobDetail = createJobDetail(jobName,
					jobGroupStr,
					sInfo,
					IiifQuartzJobClass);

				// Checked before getTaskLock below, since taking the lock adds the map entry this
				// check looks for.
				if (AbstractIiifTask.isTaskLockUsed(jobName) && reschedule) {
					throw new IiifException("Cannot reschedule or delete task while executing");
				}
				
				// Delete and schedule happen under one per-task lock, so no other delete or
				// reschedule of this name can fall between them.
				synchronized (AbstractIiifTask.getTaskLock(jobName)) {
					try {
					if (reschedule && scheduledJobDetail != null) {
						// we delete the current job because we are rescheduling (a job the in-memory
						// scheduler lost at a restart, e.g. one TaskResumer resumes, is scheduled anew)
						deleteSchedule(sInfo, true);
					}
					logger.debug("schedule(..): now scheduling " + jobName);
					scheduler.scheduleJob(jobDetail, cronTrigger);
					
					taskResult = reschedule ? IiifTaskLog.RESCHEDULED : IiifTaskLog.SCHEDULED;
					} finally {
					// removes the AbstractIiifTask.taskLockMap entry for this task
					AbstractIiifTask.removeTaskLock(jobName);
					}
				}
				
				// Recording happens after the lock is released, using the status from sInfo and
				// the scheduled or rescheduled result.
				quartzJob = (QuartzJob)jobDetail.getJobClass().newInstance();
				quartzJob.record(jobDetail.getJobDataMap(), sInfo.getStatus(), taskResult, startTime, new Date());
				
			}
			// Starts the scheduler if it is not already started
			if (!scheduler.isStarted()) {
				// Jobs added to a scheduler that is not started do not fire until it starts.
				scheduler.start();
			}
			
			if (sInfo.isRunScheduledTaskImmediately() && jobDetail != null) {
				// The immediate run is in addition to the cron schedule. It runs on its own
				// thread, so this method returns before it finishes.
				runTaskImmediately(quartzJob, jobDetail.getJobDataMap(), IiifTaskLog.RUN_IMMEDIATELY_COMPLETED);
			}
			
		} 
		catch (IiifException le) {
			throw le;
		}		
		catch (SchedulerException se) {
			se.printStackTrace();
			throw new IiifException("Error setting up schedule", se);
		}
		// General error handler for any other error
		catch (Exception e) {
			e.printStackTrace();
			throw new IiifException("Error setting up schedule", e);
		}
		
		try {
			// this is needed to separate entries date/times
			Thread.sleep(1L);
		} catch (InterruptedException e) {
		}
		
		
		return jobName;
	}


	public void setScheduler(Scheduler theScheduler) {
		this.scheduler = theScheduler;
	}

	public IiifQuartzQueryService getQueryService() {
		return queryService;
	}

	public void setQueryService(IiifQuartzQueryService queryService) {
		this.queryService = queryService;
	}


	public void setCronService(CronService theCronService) {
		this.cronService = theCronService;
	}


	public CronService getCronService() {
		return cronService;
	}
	
    /**
     * Runs a threaded quartz job immediately.
     * @param quartzJob QuartzJob
     * @param jobDataMap JobDataMap
     * @param resultCode String
     */
    protected void runTaskImmediately(QuartzJob quartzJob, JobDataMap jobDataMap, String resultCode) {
    	
		// Each call starts a plain new thread rather than a Quartz worker thread.
		RunImmediatelyHelper helper = new RunImmediatelyHelper(quartzJob);
		
		helper.setJobDataMap(jobDataMap);
		helper.setResultCode(resultCode);

		// create the thread and run the helper class
		Thread thread = new Thread(helper);
		thread.start();
	}
	
	
}
