package com.talrabex.las.quartz;

import com.talrabex.las.LASException;

import java.util.Date;

import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionException;

/**
 * A Quartz job of a task that runs from the settings in its job data map and records the
 * outcome of each run (and of each scheduling change) in the task's log.
 */
public interface QuartzJob extends Job {

	/**
	 * Runs the task of the data map now; runForced runs it even when it is not active.
	 * successCode is the result recorded when the run succeeds.
	 */
	public void execute(JobDataMap dataMap, String successCode, boolean runForced) throws JobExecutionException;

	/**
	 * Records a status and result of the task of the data map, with the time it took.
	 */
	public void record(JobDataMap dataMap, String taskStatus, String taskResult, Date startTime, Date endTime)
			throws LASException;
}
