package com.selmevia.publisher.distribution.task;

import java.io.Serializable;
import java.text.ParseException;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.redhogs.cronparser.CronExpressionDescriptor;

import org.quartz.SchedulerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Base for IIIF tasks. Besides the per-instance task fields, it keeps static state shared by all
 * tasks: the per-name lock map, the shared API lock and the Spring context.
 */
public abstract class AbstractIiifTask implements IiifTask, Serializable {

	private static final long serialVersionUID = -5125977972875882852L;

	protected Long id;
	protected String collectionId;
	protected String name;
	protected String cronExpression;
	protected SchedulerFactory schedulerFactory;
	protected IiifTask nextTask;
	protected Set<IiifTaskLog> taskLogs;
	protected String status;
	protected Date lastRunTime;
	protected String lastRunStatus;
	
	// keeps track of all the tasks and uses a single task lock for each task
	protected static Map<String, Object> taskLockMap = Collections.synchronizedMap(new HashMap<String, Object>());
	
	/**
	 * Loaded once when the class is initialized. Subclasses look up their DAO beans from it in
	 * field initializers, so constructing any task depends on iiif-task.xml being on the
	 * classpath.
	 */
	protected static ApplicationContext applicationContext = new ClassPathXmlApplicationContext("iiif-task.xml");
    
	
	/**
	 * The lock used for LUNA API calls.
	 */
	protected static Object lunaApiLock;
	
	static {
		// this object is used to sync on locations that need thread safety
		lunaApiLock = new Object();
	}

    public AbstractIiifTask() {
    	collectionId = null;
    	name = null;
    	cronExpression = null;
    	schedulerFactory = null;
    	nextTask = null;
    	taskLogs = null;
		// New tasks start active; id stays null until set.
		status = ACTIVE;
		lastRunTime = null;
		lastRunStatus = null;
    }
	
	public void setId(Long id) {
		this.id = id;
	}
	public Long getId() {
		return id;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getName() {
		return name;
	}


	@Override
	abstract public void execute();
	
	public String getCollectionId() {
		return collectionId;
	}

	public void setCollectionId(String collectionId) {
		this.collectionId = collectionId;
	}
	
	public String getCronExpression() {
		return cronExpression;
	}

	public void setCronExpression(String cronExpression) {
		this.cronExpression = cronExpression;
	}
	
	public String getHrCron() {
		// Returns null rather than throwing when the cron expression cannot be parsed.
		try {
			return CronExpressionDescriptor.getDescription(cronExpression);
		} catch (ParseException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	public void setSchedulerFactory(SchedulerFactory theSchedulerFactory) {
		this.schedulerFactory = theSchedulerFactory;
	}

	public SchedulerFactory getSchedulerFactory() {
		return schedulerFactory;
	}
	
	public void setLastRunTime(Date lastRunTime) {
		this.lastRunTime = lastRunTime;
	}

	public Date getLastRunTime() {
		return lastRunTime;
	}
	
	public void setLastRunStatus(String lastRunStatus) {
		this.lastRunStatus = lastRunStatus;
	}

	public String getLastRunStatus() {
		return lastRunStatus;
	}

	@Override
	public void setStatus(String theStatus) {
		status = theStatus;
		// The status propagates down the whole nextTask chain.
		if (nextTask != null) {
			nextTask.setStatus(theStatus);
		}
	}
	
	@Override
	public String getStatus() {
		return status;
	}

	/**
	 * Gets the lock for the given task
	 * If none exists then a new Object is created and returned and added 
	 * to the map. 
	 * 
	 * @param task IiifTask
	 * @return Object
	 */
	public static Object getTaskLock(IiifTask task) {
		return getTaskLock(task.getName());
	}

	/**
	 * Lookup and creation happen under the map's own monitor, so two threads asking for the same
	 * name always receive the same object.
	 */
	public static Object getTaskLock(String taskName) {
		Object lock = null;
		synchronized (taskLockMap) {
			lock = taskLockMap.get(taskName);
			if (lock == null) {
				lock = new Object();
				taskLockMap.put(taskName, lock);
			}
		}
		return lock;
	}


	/**
	 * This determines if a task has used a lock
	 * The task is removed from the taskLockMap whenever the task is
	 * scheduled, rescheduled or deleted
	 * 
	 * @param task IiifTask
	 * @return boolean True only if the task has used the lock
	 */
	public static boolean isTaskLockUsed(IiifTask task) {
		return isTaskLockUsed(task.getName());
	}

	/**
	 * True whenever an entry exists, including one created only by getTaskLock. So every
	 * getTaskLock call must be paired with removeTaskLock, or the task keeps being reported as in
	 * use.
	 */
	public static boolean isTaskLockUsed(String taskName) {
		boolean isUsed = false;
		synchronized (taskLockMap) {
			Object obj = taskLockMap.get(taskName);
			if (obj != null) {
				isUsed = true;
			}
		}
		return isUsed;
	}
	

	/**
	 * Removes the task lock so we can use it again
	 * @param task IiifTask
	 * @return boolean
	 */
	public static boolean removeTaskLock(IiifTask task) {
		return removeTaskLock(task.getName());
	}

	/**
	 * Returns true only if an entry existed. The next getTaskLock for this name creates a new
	 * object, which does not exclude a thread still synchronized on the removed one.
	 */
	public static boolean removeTaskLock(String taskName) {
		boolean isTaskLockRemoved = false;
		synchronized (taskLockMap) {
			Object lock = taskLockMap.remove(taskName);
			if (lock != null) {
				isTaskLockRemoved = true;
			}
		}
		return isTaskLockRemoved;
	}
	

	
	public static Object getLunaApiLock() {
		return lunaApiLock;
	}
	
	public String getTaskType() {
		// Relies on each subclass returning its taskType constant from toString.
		return this.toString();
	}

	@Override
	public Set<IiifTaskLog> getTaskLogs() {
		return taskLogs;
	}

	@Override
	public void setTaskLogs(Set<IiifTaskLog> taskLogs) {
		this.taskLogs = taskLogs;
	}
	

}
