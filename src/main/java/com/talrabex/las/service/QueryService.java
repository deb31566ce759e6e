/*
 * Read-side contract over scheduled tasks and their logs. Tasks and logs can be fetched singly or
 * as lists, by query object, id or name. Lists can be paged with start and limit and sorted on a
 * named field with optional case folding. getTaskName and getTaskId map between the two task keys.
 * Scheduler information is available per task or, for the latest one, per institution, collection
 * and vc id.
 */
package com.talrabex.las.service;

import com.talrabex.las.LASException;
import com.talrabex.las.command.SchedulerInformation;
import com.talrabex.las.command.TaskLogQuery;
import com.talrabex.las.command.TaskQuery;
import com.talrabex.las.task.Task;
import com.talrabex.las.task.TaskLog;

import java.util.List;

import org.quartz.Scheduler;

public interface QueryService {

	public Task getScheduledTask(TaskQuery query) throws LASException;
	public List<Task> getScheduledTaskList(TaskQuery query) throws LASException; 

	public Task getScheduledTask(Long taskId) throws LASException; 
	public Task getScheduledTask(String taskName) throws LASException; 

	public SchedulerInformation getLatestTaskSchedulerInformation(
			String institutionId, long collectionId, String vcId) throws LASException;

	public SchedulerInformation getTaskSchedulerInformation(String taskName) throws LASException;
	public SchedulerInformation getTaskSchedulerInformation(Long taskId) throws LASException;
	/**
	 * The boxed Integer and Long parameters in these paged methods can be passed as null; how null
	 * is treated is left to the implementation.
	 */
	public List<Task> getScheduledTaskList(Integer start, Integer limit, 
			boolean descending) throws LASException; 
	public List<Task> getScheduledTaskList(Integer start, Integer limit, 
			boolean descending, String sortedOn, boolean ignoreCase) 
		throws LASException; 
	public int getNumberScheduledTasks(boolean tasksExecuting) throws LASException; 

	public TaskLog getTaskLog(TaskLogQuery query) throws LASException;
	public TaskLog getTaskLog(Long taskId) throws LASException;
	public List<TaskLog> getTaskLogList(TaskLogQuery query) throws LASException;
	public List<TaskLog> getTaskLogList(Integer start, Integer limit, 
			Long collectionId, Long taskId) 
		throws LASException; 
	public List<TaskLog> getTaskLogList(Integer start, Integer limit, 
			Long collectionId, Long taskId, String sortedOn, boolean ignoreCase) 
		throws LASException; 

	public String getTaskName(Long taskId) throws LASException;
	public Long getTaskId(String taskName) throws LASException;
	public void adjustTaskStatus() throws LASException ;

	public void setScheduler(Scheduler scheduler);
	public Scheduler getScheduler();

}
