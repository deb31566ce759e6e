/*
 * Contract for a schedulable IIIF task: identity, source URI, collection details, cron schedule,
 * run history and a status drawn from the constants below.
 */
package com.selmevia.publisher.distribution.task;

import com.selmevia.publisher.distribution.IiifException;

import java.util.Date;
import java.util.Set;

import org.quartz.SchedulerFactory;

public interface IiifTask {
	
	/**
	 * AbstractIiifTask starts every task as ACTIVE, and its setStatus passes each new value down
	 * the nextTask chain.
	 */
	public static final String ACTIVE = "active";
	public static final String INACTIVE = "inactive";
	public static final String DELETED = "deleted";
	public static final String IN_PROGRESS = "in-progress";
	
	public void setId(Long id);
	public Long getId();

	/**
	 * Both implementations here override this without the checked exception and run their next
	 * task after their own work.
	 */
	public void execute() throws IiifException;
	
	public void setName(String name);
	/**
	 * AbstractIiifTask keys its per-task lock map by this name.
	 */
	public String getName();


	public String getUri();
	public void setUri(String uri);

	/**
	 * Sets the cron expression.
	 * 
	 * @param cronExpression String
	 */
	public void setCronExpression(String cronExpression);

	/**
	 * Gets the cron expression.
	 * 
	 * @return String
	 */
	public String getCronExpression();

	public String getCollectionId();
	public void setCollectionId(String id);

	public String getCollectionName();
	public void setCollectionName(String name);
	
	public String getInstitutionName();
	public void setInstitutionName(String name);


	public String getCollectionType();
	public void setCollectionType(String collectionType);

	
	public void setSchedulerFactory(SchedulerFactory schedulerFactory);
	public SchedulerFactory getSchedulerFactory();

	public void setLastRunTime(Date lastRunTime);
	public Date getLastRunTime();
	
	public void setLastRunStatus(String lastRunStatus);
	public String getLastRunStatus();
	
	public void setStatus(String status);
	public String getStatus();
	
	/**
	 * Both implementations replace this set with the DAO's progress logs when a URI is set.
	 */
	public Set<IiifTaskLog> getTaskLogs();
	public void setTaskLogs(Set<IiifTaskLog> taskLogs);
	
}
