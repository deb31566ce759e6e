/*
 * Starts and stops the Quartz scheduler in step with the Spring application context. On a refresh
 * it looks up the query service and the scheduler from the context. It then adjusts stored task
 * status, starts the scheduler if it is not already running, applies the debug level and error
 * properties, and schedules the loader task when none exists under its configured name. On close
 * it shuts the scheduler down. scheduleLoader reads the context and query service fields that the
 * refresh branch sets, so it must run after them.
 */
package com.talrabex.las.web.listener;

import com.talrabex.insight.server.Debug;
import com.talrabex.las.LASException;
import com.talrabex.las.command.SchedulerInformation;
import com.talrabex.las.service.QueryService;
import com.talrabex.las.service.SchedulerService;
import com.talrabex.las.task.Task;
import com.talrabex.las.util.ExceptionUtil;

import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextClosedEvent;
import org.springframework.context.event.ContextRefreshedEvent;

/**
 * Title:        LAS
 * Description:  A listener that starts the scheduler when the context is refreshed
 *               and shuts it down when the context is closed.
 */
public class RefreshListener implements ApplicationListener
{
	protected final Log logger = LogFactory.getLog(getClass());

	/**
	 * Default of 3 is passed to Debug.setDebugLevel on every refresh unless the setter replaced
	 * it.
	 */
	protected int insightDebugLevel = 3;

	protected Properties errorProperties = null;

	/**
	 * Set during the refresh branch and then reused by scheduleLoader.
	 */
	ApplicationContext applicationContext = null;
	SchedulerInformation schedulerInformationForLoader = null;
	SchedulerService schedulerService = null;
	QueryService queryService = null;


	public void onApplicationEvent(ApplicationEvent event)
	{
		logger.debug("onApplicationEvent(...)");

		if (event instanceof ContextRefreshedEvent)
		{
			ContextRefreshedEvent crEvent = (ContextRefreshedEvent)event;

			applicationContext = crEvent.getApplicationContext();

			queryService = (QueryService)applicationContext.getBean("queryService");
			
			Scheduler scheduler = (Scheduler)applicationContext.getBean("scheduler");

			try
			{
				// This runs first in the same try block as the start call, so a LASException here
				// skips starting the scheduler.
				queryService.adjustTaskStatus();

				if (!scheduler.isStarted())
				{
					scheduler.start();
					logger.info("onApplicationEvent(...):  Scheduler started.");
				}
			
			} catch (SchedulerException e) {

				logger.info("Error: onApplicationEvent(...): ContextRefreshedEvent: " + e.getMessage());
			
			} catch (LASException le) {

				logger.info("Error: onApplicationEvent(...): " + le.getMessage());
			}

			// Applied whether or not the try block above failed.
			Debug.setDebugLevel(insightDebugLevel);
			ExceptionUtil.setErrorProperties(errorProperties);

			logger.info("Insight lib debug level is set to: " + Debug.getDebugLevel());
			
			// Schedule the loader unless it already exists.
			scheduleLoader();

		} else if (event instanceof ContextClosedEvent) {
			
			ContextClosedEvent ccEvent = (ContextClosedEvent)event;
		
			// This local shadows the field and reads the context that is closing.
			ApplicationContext applicationContext = ccEvent.getApplicationContext();
			
			Scheduler scheduler = (Scheduler)applicationContext.getBean("scheduler");
			
			try
			{
				// The shutdown is skipped for a scheduler that never started, so a failed start on
				// refresh leaves nothing to stop.
				if (scheduler.isStarted())
				{
					logger.info("onApplicationEvent(...):  Scheduler shutting down.");
					scheduler.shutdown();
					logger.info("onApplicationEvent(...):  Scheduler has been shut down.");
				}
			
			} catch (SchedulerException e) {

				logger.info("Error: onApplicationEvent(...): ContextClosedEvent: " + e.getMessage());
			}
		}
	}


	/* Primary Setters and Getters */

	public void setInsightDebugLevel(int level)
	{
		this.insightDebugLevel = level;
	}

	public int getInsightDebugLevel()
	{
		return insightDebugLevel;
	}

	public void setErrorProperties(Properties p)
	{
		this.errorProperties = p;
	}

	public Properties getProperties()
	{
		return errorProperties;
	}

	
	/**
	 * Looks up the loader's scheduler information and the scheduler service as beans. It schedules
	 * the loader only when the query service returns no task under that name.
	 */
	void scheduleLoader()
	{
		logger.debug("sheduleLoader()");
		
		schedulerInformationForLoader = (SchedulerInformation)applicationContext.getBean("theSchedulerInformationForLoader");
		schedulerService = (SchedulerService)applicationContext.getBean("schedulerService");
		
		Task loader = null;

		try
		{
			// If this lookup throws, the trace is printed and loader stays null, so the code below
			// schedules a new loader.
			loader = queryService.getScheduledTask(schedulerInformationForLoader.getTaskName());
		
		} catch (LASException le) {
		
			le.printStackTrace();
		}
		
		logger.debug("sheduleLoader(): found loader? " + loader);
		
		try
		{
			// Loader did not exist, then try scheduling it now.
			if (loader == null)
			{
				logger.debug("scheduleLoader(): Loader did not exist. Scheduled a new loader.");

				schedulerService.scheduleLoader(schedulerInformationForLoader);
			}

		} catch (LASException le) {
		
			le.printStackTrace();
		}
	}
}
