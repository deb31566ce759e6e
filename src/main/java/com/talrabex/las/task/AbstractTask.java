package com.talrabex.las.task;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Base of the LAS tasks. Each task name has one lock object while the task runs or is being
 * (re)scheduled; a task whose lock is in use must not be rescheduled or deleted.
 */
public abstract class AbstractTask implements Task {

	protected static Map<String, Object> taskLockMap = Collections.synchronizedMap(new HashMap<String, Object>());

	protected Long id = null;
	protected String name = null;
	protected String status = "active";

	public Long getId() { return id; }
	public void setId(Long id) { this.id = id; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getStatus() { return status; }
	public void setStatus(String s) { this.status = s; }

	/**
	 * The lock of the named task, created on first use; it stays in use until removeTaskLock.
	 */
	public static Object getTaskLock(String taskName) {
		synchronized (taskLockMap) {
			Object lock = taskLockMap.get(taskName);
			if (lock == null) {
				lock = new Object();
				taskLockMap.put(taskName, lock);
			}
			return lock;
		}
	}

	public static boolean isTaskLockUsed(String taskName) {
		return taskLockMap.containsKey(taskName);
	}

	public static boolean removeTaskLock(String taskName) {
		return taskLockMap.remove(taskName) != null;
	}
}
