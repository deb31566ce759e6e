/*
 * On each Spring context refresh, this looks up tasks left with status "in-progress" and resumes
 * some of them through the scheduler service. For every such task with a positive id it loads the
 * scheduler information from the query service. Only ResourceDiscovery tasks whose name lock is
 * not in use are flagged to run immediately and passed to reschedule; all other tasks are skipped.
 * Both services are injected through setters and must be set before the first refresh arrives.
 */
package com.selmevia.publisher.distribution.listener;

import com.talrabex.las.LASException;
import com.talrabex.las.util.ExceptionUtil;
import com.selmevia.publisher.distribution.IiifSchedulerInfo;
import com.selmevia.publisher.distribution.quartz.IiifQuartzQueryService;
import com.selmevia.publisher.distribution.quartz.IiifQuartzSchedulerService;
import com.selmevia.publisher.distribution.task.AbstractIiifTask;
import com.selmevia.publisher.distribution.task.IiifTask;
import com.selmevia.publisher.distribution.task.ResourceDiscovery;

import java.util.Iterator;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;

/*************************************************************************/
/***** This class listens to the context refresh event. If an in-    *****/
/***** progress task is found in the database, depending on the      *****/
/***** condition it reschedules the task to be clean and safe        *****/
/*************************************************************************/

public class TaskResumer implements ApplicationListener<ContextRefreshedEvent> {

    /*****************************************************************/
    /***                       Instance Var                    ******/
    /*****************************************************************/

    protected IiifQuartzSchedulerService iiifSchedulerService = null;
    /**
     * Source of the in-progress task list and of each task's scheduler information.
     */
    protected IiifQuartzQueryService queryService = null;
    protected final Log logger = LogFactory.getLog(getClass());


    /*****************************************************************/
    /***                    Public Method - Event Handling      ******/
    /*****************************************************************/

    public void onApplicationEvent(ContextRefreshedEvent event) {
        IiifSchedulerInfo schedulerInformation = null;
        IiifTask t = null;
        List<IiifTask> brokenTasks = queryService.getScheduledTaskByStatus(null,null, "in-progress",true);
        // A null result is logged as zero; a null list and an empty list both skip the loop below.
        logger.debug("Number of broken tasks: "+((brokenTasks==null)?0:brokenTasks.size()));
        if(CollectionUtils.isNotEmpty(brokenTasks)){
            // LASException is checked and this listener cannot declare it, so it leaves unchecked.
            try {
            for(Iterator i=brokenTasks.iterator();i.hasNext();){
                t = (IiifTask)i.next();
                // Tasks with an id of zero or less are never looked up or rescheduled.
                if (t.getId() > 0) {
                    schedulerInformation = queryService.getTaskSchedulerInformation(t.getId());
                    // A missing scheduler record is handed to ExceptionUtil, and any LASException
                    // ends the whole pass, so later tasks in the list are not resumed.
                    if (schedulerInformation == null) ExceptionUtil.throwLASException("error.specified-job-does-not-exist-for-reschedule");
                    schedulerInformation.setStatus("in-progress");
                    // only resource discovery tasks whose lock is free are resumed
                    if(!(t instanceof ResourceDiscovery)) continue;
                    String taskName = schedulerInformation.getTaskName();
                    // The lock is checked by the name taken from the scheduler information, not
                    // from the task object.
                    if(AbstractIiifTask.isTaskLockUsed(taskName)) continue;
                    // Flags an immediate run on the scheduler information before passing it to
                    // reschedule.
                    schedulerInformation.setRunScheduledTaskImmediately(true);
                    iiifSchedulerService.reschedule(schedulerInformation);
                }
            }
            } catch (LASException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /*****************************************************************/
    /***                    Property Methods                    ******/
    /*****************************************************************/

    public IiifQuartzQueryService getQueryService() { return queryService; }
    public void setQueryService(IiifQuartzQueryService qs) { queryService = qs; }

    public IiifQuartzSchedulerService getIiifSchedulerService() { return iiifSchedulerService; }
    /**
     * Scheduler used to reschedule resumed tasks; if it is null, the first resumable task fails.
     */
    public void setIiifSchedulerService( IiifQuartzSchedulerService iiifss ) { iiifSchedulerService = iiifss; }

}
