package com.selmevia.publisher.distribution.quartz;

import com.talrabex.las.quartz.QuartzJob;
import com.selmevia.publisher.common.util.db.DBUtil;
import com.selmevia.publisher.distribution.IiifException;
import com.selmevia.publisher.distribution.dao.HibernateIiifTaskDAO;
import com.selmevia.publisher.distribution.dao.HibernateIiifTaskLogDAO;
import com.selmevia.publisher.distribution.dao.IiifTaskDAO;
import com.selmevia.publisher.distribution.dao.IiifTaskLogDAO;
import com.selmevia.publisher.distribution.task.AbstractIiifTask;
import com.selmevia.publisher.distribution.task.IiifTask;
import com.selmevia.publisher.distribution.task.IiifTaskLog;

import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**************************************************************************
 ***** This class implements Quartz interface allowing the application *****
 ***** to schedule jobs. Upon job execution, it populates IiifTask    *****
 ***** from the Quartz JobDataMap, executes it and records the result ***
 **************************************************************************/

public abstract class AbstractIiifQuartzJob implements IiifQuartzJob, QuartzJob {

    /*****************************************************************/
    /***                       Instance Var                    ******/
    /*****************************************************************/
	
    protected IiifTask task = null;
    protected final Log logger = LogFactory.getLog(getClass());
    /**
     * Shared by every job instance and loaded once, when the class is first initialised; a failure
     * here makes the class unusable for the rest of the JVM.
     */
    protected static ApplicationContext applicationContext = null;
	
    static{
        applicationContext = new ClassPathXmlApplicationContext("iiif-task.xml");
    }
	
    /*****************************************************************/
    /***                       Abstract Methods                ******/
    /*****************************************************************/
    public abstract IiifTask createTask();
    public abstract String getClassName();

    /*****************************************************************/
    /***                       Public Methods                  ******/
    /*****************************************************************/
	
    /**
     * Method loadTask.
     * This method retrieves task information from the database
     * and then populates it from the JobDataMap.
     */
    public boolean loadTask(Session session, JobDataMap dataMap) throws HibernateException, IiifException {
        boolean isNewTask = false;
        printDataMap(dataMap);
        logger.debug("dataMap.getString(IiifSchedulerInfo.NAME): " +dataMap.getString("TASK_NAME"));
        // The entity name comes from getClassName(), so each subclass queries its own task type.
        // No row gives null; more than one row with the same name makes uniqueResult() throw.
        task = (IiifTask)
            session.createQuery("from "+getClassName()+" where name = :name")
            .setParameter("name",dataMap.getString("TASK_NAME"))
            .uniqueResult();
        // No stored task with this name, so a new one from createTask() is filled from the data
        // map.
        if(task==null){
            isNewTask = true;
            task = createTask();
        }
        else{
            logger.debug("uri: "+task.getUri());
        }
        // Data map values overwrite the stored fields, including status. A missing key sets the
        // field to null.
        loadProperties(dataMap);
        return isNewTask;
    }
	
    /**
     * <code>loadProperties</code> from the JobDataMap to the task
     */
    protected void loadProperties(JobDataMap dataMap) {
        task.setName(dataMap.getString("TASK_NAME"));
        task.setUri(dataMap.getString("URI"));
        task.setCronExpression(dataMap.getString("CRON_EXPRESSION"));
        task.setStatus(dataMap.getString("STATUS"));
        task.setCollectionName(dataMap.getString("COLLECTION_NAME"));
        task.setInstitutionName(dataMap.getString("INSTITUTION_NAME"));
        task.setCollectionType(dataMap.getString("COLLECTION_TYPE"));
    }
	

    /*****************************************************************/
    /***                       Execution Methods               ******/
    /*****************************************************************/

    /**
     * This method allows the job to run and record all the information 
     * about its results.
     */
    public void execute(JobExecutionContext context) throws JobExecutionException {
        JobDetail jobDetail = context.getJobDetail();
        // Without a job detail there is no data map, and nothing runs or is recorded.
        if (jobDetail != null) {
            JobDataMap dataMap = context.getJobDetail().getJobDataMap();
            // Scheduled runs record "completed" and only run when the task is active.
            execute(dataMap,"completed",false);
        }
    }
 	
    /**
     * This method allows the job to run and record all the information 
     * about its results.
     */
    public void execute(JobDataMap dataMap, String successCode, boolean runForced) throws JobExecutionException {
        IiifTaskLog taskLog = new IiifTaskLog();
        boolean taskActive = false;
        HibernateIiifTaskDAO taskDAO = null;
        Set<IiifTaskLog> storedLogs = null;
        try {
            // Holds the shared DB lock for the status change only. The transaction commits before
            // the task runs, so "in-progress" is stored while it executes, which is what
            // TaskResumer looks for at startup.
            synchronized(DBUtil.getLock()){
                taskDAO = new HibernateIiifTaskDAO();
                taskDAO.beginTransaction();
                loadTask(DBUtil.getCurrentSession(), dataMap);
                // The status checked here is the STATUS value from the data map, because
                // loadProperties has already copied it in.
                taskActive = ("active".equals(task.getStatus()));
                if(taskActive||runForced){				
                    task.setStatus("in-progress");
                    if(task.getTaskLogs()!=null)storedLogs = new HashSet<IiifTaskLog>(task.getTaskLogs());
                }
                // Saved even when the task does not run, so the data map values are stored either
                // way.
                taskDAO.save(task);
                taskDAO.commitTransaction();
            } // end sync
            // The task itself runs outside the DB lock, so a long run does not block other DB
            // writes.
            if(taskActive||runForced){
                taskLog = new IiifTaskLog();
                taskLog.setStartTime(new Date());
                execute();
                taskLog.setResult(successCode);
                taskLog.setEndTime(new Date());
            }
        }
        catch(IiifException le){
            le.printStackTrace();
            // Rollback is wrapped because the failure may come after the commit, or before any
            // transaction began.
            try{DBUtil.rollback();}catch(Exception ee){ee.printStackTrace();}
            if(taskActive||runForced){		
                taskLog.setResult("error.task-execution");
            }		
        }catch (HibernateException he) {
            DBUtil.rollback();
            if(taskActive||runForced){
                taskLog.setResult("error.db-at-task-execution");
            }
            he.printStackTrace();
        } catch (Exception e) {//Unknown Exception
            try{DBUtil.rollback();}catch(Exception ee){ee.printStackTrace();}
            if(taskActive||runForced){		
                taskLog.setResult("error.task-execution");
            }
            e.printStackTrace();
        } finally {
            // After any run, each log added during the run is written and then the new one, always with
            // status "active". This puts the task back to active, whether the run succeeded or
            // failed.
            if(taskActive||runForced){
                try{
                    Set<IiifTaskLog> progressLogs = task.getTaskLogs();
                    // Nothing is recorded, not even the new log, when the task has no log set.
                    if(progressLogs!=null){
                        IiifTaskLog l = null;
                        for(Iterator i=progressLogs.iterator();i.hasNext();){
                            l = (IiifTaskLog)i.next();
                            if(storedLogs!=null&&storedLogs.contains(l))continue;
                            try{
                                // A failed record for one log is printed and the rest are still
                                // written.
                                record(dataMap,"active",l.getResult(),l.getStartTime(),l.getEndTime(),l.getNotes());
                            }
                            catch(Exception e){e.printStackTrace();}
                        }
                        record(dataMap,"active",taskLog.getResult(),taskLog.getStartTime(),taskLog.getEndTime(),taskLog.getNotes());
                    }
                }
                catch(Exception e){e.printStackTrace();}
            }			
        }
    }

    /**
     * <p>Note: This is the method which actually perform the task,
     *          but it needs to follow the "synchronized" practice.</p>
     *
     * @throws Exception
     * @see com.selmevia.publisher.distribution.task.AbstractIiifTask
     */
    public void execute() throws Exception {
        //execute task levels in critical section
        synchronized(AbstractIiifTask.getTaskLock(task)){
            try {
                //execute task
                task.execute();
            }
            finally {
                //remove lock if task was successful or not
                AbstractIiifTask.removeTaskLock(task);
            }
        } // end sync
    }

    /*****************************************************************/
    /***                       Property Methods                ******/
    /*****************************************************************/
    public IiifTask getTask(){ return task;}
    public void setTask(IiifTask theTask){task = theTask;}

    /*****************************************************************/
    /***                       Recording Method                ******/
    /*****************************************************************/
    /**
     * Method record is used to record the result of job run.
     */	
    public void record(JobDataMap dataMap, String taskStatus, String taskResult, Date startTime, Date endTime, String notes) throws IiifException {
        IiifTaskDAO taskDAO = null;
        IiifTaskLogDAO taskLogDAO = null;
        try {
            // Each record is its own transaction under the DB lock. The task is reloaded, so the
            // task field points to a fresh instance afterwards.
            synchronized(DBUtil.getLock()){
                taskDAO = new HibernateIiifTaskDAO();
                taskLogDAO = new HibernateIiifTaskLogDAO();
                taskDAO.beginTransaction();
                IiifTaskLog taskLog = new IiifTaskLog();
                taskLog.setStartTime(startTime);
                taskLog.setEndTime(endTime);
                if(notes!=null)taskLog.setNotes(notes);
                taskLog.setResult(taskResult);
                // load the task details from database
                loadTask(DBUtil.getCurrentSession(), dataMap);
                // sets the last status of task 
                task.setStatus(taskStatus);
                // this allows to save additional information
                // if required
                recordAdditionalInfo(DBUtil.getCurrentSession(), dataMap, taskStatus, taskResult, startTime, endTime);
                // The log is saved before it is linked, so the task save refers to a stored log.
                taskLogDAO.save(taskLog);
                //binds task and it's log together
                Set<IiifTaskLog> taskLogSet = task.getTaskLogs();
                // A task loaded without a log set gets a new one holding just this log.
                if(taskLogSet!=null){
                    taskLogSet.add(taskLog);
                }
                else{
                    taskLogSet = new HashSet<IiifTaskLog>();
                    taskLogSet.add(taskLog);
                    task.setTaskLogs(taskLogSet);
                }
                taskDAO.save(task);
                taskDAO.commitTransaction();
            } // end sync
        } catch (Exception e) {
            // Every failure rolls back and is rethrown as IiifException, so the caller decides
            // whether to continue.
            DBUtil.rollback();
            logger.error("record()", e);
            throw new IiifException(e);
        }
    }
	
    /**
     * Method record is used to record the result of job run.
     */	
    public void record(JobDataMap dataMap, String taskStatus, String taskResult, Date startTime, Date endTime) throws IiifException {
        // With null notes, setNotes is never called on the new log.
        this.record(dataMap, taskStatus, taskResult, startTime, endTime, null);
    }
	
    /**
     * Hook for saving additional information within the session
     * used to record the task result.
     */
    public void recordAdditionalInfo(Session session, JobDataMap dataMap,String taskStatus, String taskResult, Date startTime, Date endTime) throws IiifException {
        //DO NOTHING
        //Subclasses may override this method
    }

    /**
     * Method printDataMap.
     * This method prints the values of JobDataMap.
     */
    public void printDataMap(JobDataMap dataMap) {
        // Logs every data map entry at debug level; values are written as their toString().
        Map<String,Object> wmap = dataMap.getWrappedMap();
        String k = null;
        Set<String> keys = wmap.keySet();
        for(Iterator<String> itr = keys.iterator();itr.hasNext();){
            k = itr.next();
            logger.debug("key = "+k+", value = "+wmap.get(k));
        }
    }
	
    /**
     * Method recordTaskLog.
     * This method records task log.
     */
    protected void recordTaskLog(JobDataMap dataMap,IiifTaskLog taskLog) {
        IiifTaskDAO taskDAO = null;
        Set<IiifTaskLog> taskLogSet = null;
        // Uses the same DB lock as record() and execute().
        synchronized(DBUtil.getLock()){
            taskDAO = new HibernateIiifTaskDAO();
            try{
                taskDAO.beginTransaction();
                loadTask(DBUtil.getCurrentSession(), dataMap);
                taskLogSet = task.getTaskLogs();
                // Assumes the task already has a log set; unlike record(), this does not create
                // one.
                taskLogSet.add(taskLog);
                taskDAO.save(task);
                taskDAO.commitTransaction();
            } catch(IiifException ie) {
                DBUtil.rollback();
                ie.printStackTrace();
            }	
        }
    }
	
}
