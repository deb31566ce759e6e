/*
 * Contract for scheduling work on a Quartz Scheduler from a SchedulerInformation. The four
 * schedule methods each return a String, while reschedule and deleteSchedule report their outcome
 * as a boolean. A QueryService is held alongside the scheduler through its own getter and setter.
 */
package com.talrabex.las.service;

import com.talrabex.las.LASException;
import com.talrabex.las.command.SchedulerInformation;

import org.quartz.Scheduler;

public interface SchedulerService {

	public String scheduleArchiverCollectionIndexCreator(
		SchedulerInformation schedulerInformation) throws LASException;
	public String scheduleArchiver(
		SchedulerInformation schedulerInformation) throws LASException;
	public String scheduleCollectionIndexCreator(
		SchedulerInformation schedulerInformation) throws LASException;
	public String scheduleLoader(
		SchedulerInformation schedulerInformation) throws LASException;
	public boolean reschedule(SchedulerInformation schedulerInformation) throws LASException;
	public boolean deleteSchedule(
		SchedulerInformation schedulerInformation) throws LASException;
	public void setScheduler(Scheduler scheduler);
	public Scheduler getScheduler();
	public QueryService getQueryService();
	public void setQueryService(QueryService service);

}
