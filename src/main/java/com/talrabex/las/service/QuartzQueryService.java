package com.talrabex.las.service;

import com.talrabex.las.LASException;
import com.talrabex.las.command.SchedulerInformation;
import com.talrabex.las.command.TaskLogQuery;
import com.talrabex.las.command.TaskQuery;
import com.talrabex.las.task.AbstractTask;
import com.talrabex.las.task.ScheduledTask;
import com.talrabex.las.task.Task;
import com.talrabex.las.task.TaskLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang3.SerializationUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.quartz.Scheduler;

/**
 * The tasks scheduled in this LAS (one per Quartz job, under the job's name) and their logs. They
 * live as long as the Quartz scheduler's jobs (Quartz keeps its jobs in memory), so both start
 * empty; RefreshListener schedules the loader again at start-up.
 */
public class QuartzQueryService implements QueryService {

	protected final Log logger = LogFactory.getLog(getClass());

	protected Scheduler scheduler = null;

	protected final Map<Long, ScheduledTask> tasks = new LinkedHashMap<Long, ScheduledTask>();
	protected final AtomicLong nextTaskId = new AtomicLong(1);
	protected final AtomicLong nextTaskLogId = new AtomicLong(1);

	// ================= kept by the scheduler service and the Quartz job ==================//

	/**
	 * Adds a task of the given name and settings, with a new id; an existing task of that name
	 * takes the new settings.
	 */
	public ScheduledTask addTask(String taskName, SchedulerInformation si) {
		synchronized (tasks) {
			ScheduledTask task = findTask(taskName);
			if (task == null) {
				task = new ScheduledTask();
				task.setId(nextTaskId.getAndIncrement());
				task.setName(taskName);
				tasks.put(task.getId(), task);
			}
			task.setSchedulerInformation(si);
			si.setTaskId(task.getId());
			si.setTaskName(taskName);
			return task;
		}
	}

	public void removeTask(String taskName) {
		synchronized (tasks) {
			ScheduledTask task = findTask(taskName);
			if (task != null) {
				tasks.remove(task.getId());
			}
		}
	}

	/**
	 * Sets the status of the named task and adds an entry to its log.
	 */
	public void record(String taskName, String status, String result, Date startTime, Date endTime, String notes) {
		ScheduledTask task = findTask(taskName);
		if (task == null) {
			logger.info("record(..): no task " + taskName + " for result " + result);
			return;
		}
		if (status != null) {
			task.setStatus(status);
		}
		TaskLog log = new TaskLog();
		log.setId(nextTaskLogId.getAndIncrement());
		log.setTaskId(task.getId());
		log.setStartTime(startTime);
		log.setEndTime(endTime);
		log.setResult(result);
		log.setNotes(notes);
		task.getTaskLogs().add(log);
	}

	public ScheduledTask findTask(String taskName) {
		synchronized (tasks) {
			for (ScheduledTask t : tasks.values()) {
				if (t.getName().equals(taskName)) {
					return t;
				}
			}
		}
		return null;
	}

	protected List<ScheduledTask> allTasks() {
		synchronized (tasks) {
			return new ArrayList<ScheduledTask>(tasks.values());
		}
	}

	// ========================== QueryService ===========================================//

	public Task getScheduledTask(TaskQuery query) throws LASException {
		List<Task> list = getScheduledTaskList(query);
		return list.isEmpty() ? null : list.get(0);
	}

	public List<Task> getScheduledTaskList(TaskQuery query) throws LASException {
		List<Task> list = new ArrayList<Task>();
		for (ScheduledTask t : allTasks()) {
			if ((query.getTaskId() == null || query.getTaskId().equals(t.getId()))
					&& (query.getTaskName() == null || query.getTaskName().equals(t.getName()))) {
				list.add(t);
			}
		}
		return list;
	}

	public Task getScheduledTask(Long taskId) throws LASException {
		synchronized (tasks) {
			return taskId == null ? null : tasks.get(taskId);
		}
	}

	public Task getScheduledTask(String taskName) throws LASException {
		return taskName == null ? null : findTask(taskName);
	}

	/**
	 * The settings of the newest task on the collection (institution id, collection id, vc id) that
	 * is not a loader (the loader is rescheduled on its own page).
	 */
	public SchedulerInformation getLatestTaskSchedulerInformation(String institutionId, long collectionId, String vcId)
			throws LASException {
		SchedulerInformation latest = null;
		for (ScheduledTask t : allTasks()) {
			SchedulerInformation si = t.getSchedulerInformation();
			if (si != null && !"loader".equals(si.getTaskType()) && collectionId == si.getCollectionId()
					&& institutionId != null && institutionId.equals(si.getInstitutionId())
					&& (vcId == null || si.getVcId() == null || vcId.equals(si.getVcId()))) {
				latest = si;
			}
		}
		return latest;
	}

	/**
	 * A copy of the task's settings: a form bound to it changes the task only when it is rescheduled.
	 */
	public SchedulerInformation getTaskSchedulerInformation(String taskName) throws LASException {
		ScheduledTask t = taskName == null ? null : findTask(taskName);
		return t == null ? null : SerializationUtils.clone(t.getSchedulerInformation());
	}

	public SchedulerInformation getTaskSchedulerInformation(Long taskId) throws LASException {
		ScheduledTask t = (ScheduledTask) getScheduledTask(taskId);
		return t == null ? null : SerializationUtils.clone(t.getSchedulerInformation());
	}

	public List<Task> getScheduledTaskList(Integer start, Integer limit, boolean descending) throws LASException {
		return getScheduledTaskList(start, limit, descending, "id", false);
	}

	/**
	 * A page of the tasks sorted on "id", "name" or "status"; a null start is 0, a null limit
	 * means all.
	 */
	public List<Task> getScheduledTaskList(Integer start, Integer limit, boolean descending, final String sortedOn,
			final boolean ignoreCase) throws LASException {
		List<ScheduledTask> all = allTasks();
		Comparator<ScheduledTask> c = new Comparator<ScheduledTask>() {
			public int compare(ScheduledTask a, ScheduledTask b) {
				if ("name".equals(sortedOn) || "status".equals(sortedOn)) {
					String x = "name".equals(sortedOn) ? a.getName() : a.getStatus();
					String y = "name".equals(sortedOn) ? b.getName() : b.getStatus();
					x = x == null ? "" : x;
					y = y == null ? "" : y;
					return ignoreCase ? x.compareToIgnoreCase(y) : x.compareTo(y);
				}
				return a.getId().compareTo(b.getId());
			}
		};
		Collections.sort(all, descending ? Collections.reverseOrder(c) : c);
		return new ArrayList<Task>(page(all, start, limit));
	}

	/**
	 * The number of tasks; with tasksExecuting, the number of those running now.
	 */
	public int getNumberScheduledTasks(boolean tasksExecuting) throws LASException {
		int n = 0;
		for (ScheduledTask t : allTasks()) {
			if (!tasksExecuting || AbstractTask.isTaskLockUsed(t.getName())) {
				n++;
			}
		}
		return n;
	}

	public TaskLog getTaskLog(TaskLogQuery query) throws LASException {
		List<TaskLog> list = getTaskLogList(query);
		return list.isEmpty() ? null : list.get(list.size() - 1);
	}

	/**
	 * The newest log entry of the task.
	 */
	public TaskLog getTaskLog(Long taskId) throws LASException {
		TaskLogQuery query = new TaskLogQuery();
		query.setTaskId(taskId);
		return getTaskLog(query);
	}

	public List<TaskLog> getTaskLogList(TaskLogQuery query) throws LASException {
		return getTaskLogList(null, null, query.getCollectionId(), query.getTaskId());
	}

	public List<TaskLog> getTaskLogList(Integer start, Integer limit, Long collectionId, Long taskId)
			throws LASException {
		List<TaskLog> logs = new ArrayList<TaskLog>();
		for (ScheduledTask t : allTasks()) {
			SchedulerInformation si = t.getSchedulerInformation();
			if ((taskId == null || taskId.equals(t.getId()))
					&& (collectionId == null || (si != null && collectionId.longValue() == si.getCollectionId()))) {
				synchronized (t.getTaskLogs()) {
					logs.addAll(t.getTaskLogs());
				}
			}
		}
		Collections.sort(logs, new Comparator<TaskLog>() {
			public int compare(TaskLog a, TaskLog b) {
				return a.getId().compareTo(b.getId());
			}
		});
		return page(logs, start, limit);
	}

	/**
	 * Sorted on "result", "startTime" or "endTime"; otherwise in the order they were written.
	 */
	public List<TaskLog> getTaskLogList(Integer start, Integer limit, Long collectionId, Long taskId,
			final String sortedOn, final boolean ignoreCase) throws LASException {
		List<TaskLog> logs = getTaskLogList(null, null, collectionId, taskId);
		Collections.sort(logs, new Comparator<TaskLog>() {
			public int compare(TaskLog a, TaskLog b) {
				if ("result".equals(sortedOn)) {
					String x = a.getResult() == null ? "" : a.getResult();
					String y = b.getResult() == null ? "" : b.getResult();
					return ignoreCase ? x.compareToIgnoreCase(y) : x.compareTo(y);
				} else if ("startTime".equals(sortedOn) || "endTime".equals(sortedOn)) {
					Date x = "startTime".equals(sortedOn) ? a.getStartTime() : a.getEndTime();
					Date y = "startTime".equals(sortedOn) ? b.getStartTime() : b.getEndTime();
					return Long.compare(x == null ? 0 : x.getTime(), y == null ? 0 : y.getTime());
				}
				return a.getId().compareTo(b.getId());
			}
		});
		return page(logs, start, limit);
	}

	public String getTaskName(Long taskId) throws LASException {
		Task t = getScheduledTask(taskId);
		return t == null ? null : t.getName();
	}

	public Long getTaskId(String taskName) throws LASException {
		Task t = getScheduledTask(taskName);
		return t == null ? null : t.getId();
	}

	/**
	 * A task left "in-progress" though it no longer runs becomes active again.
	 */
	public void adjustTaskStatus() throws LASException {
		for (ScheduledTask t : allTasks()) {
			if ("in-progress".equals(t.getStatus()) && !AbstractTask.isTaskLockUsed(t.getName())) {
				t.setStatus("active");
			}
		}
	}

	protected static <T> List<T> page(List<T> list, Integer start, Integer limit) {
		int from = start == null ? 0 : Math.max(0, Math.min(start, list.size()));
		int to = limit == null ? list.size() : Math.min(list.size(), from + Math.max(0, limit));
		return new ArrayList<T>(list.subList(from, to));
	}

	public void setScheduler(Scheduler theScheduler) {
		this.scheduler = theScheduler;
	}

	public Scheduler getScheduler() {
		return scheduler;
	}
}
