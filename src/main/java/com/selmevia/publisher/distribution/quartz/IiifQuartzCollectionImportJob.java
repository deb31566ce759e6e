/*
 * Quartz job whose task type is collection import: the base job queries stored
 * IiifCollectionImport records by the task name in the JobDataMap, and creates a new
 * IiifCollectionImport through createTask only when none matches.
 */
package com.selmevia.publisher.distribution.quartz;

import com.selmevia.publisher.distribution.IiifException;
import com.selmevia.publisher.distribution.task.IiifCollectionImport;
import com.selmevia.publisher.distribution.task.IiifTask;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.quartz.JobDataMap;

public class IiifQuartzCollectionImportJob extends AbstractIiifQuartzJob {

    protected final Log logger = LogFactory.getLog(getClass());
	
    public IiifQuartzCollectionImportJob() {
        super();
    }

    @Override
    public IiifTask createTask() {
        return new IiifCollectionImport();
    }
	
    /**
     * With debug logging on, this logs each data map entry before delegating to the base; it
     * returns true when a new task was created.
     */
    public boolean loadTask(Session session, JobDataMap dataMap) throws HibernateException, IiifException {
        if(logger.isDebugEnabled()){
            for(Object key:dataMap.keySet()){
                logger.debug("Key: "+key+" Value: "+dataMap.get(key));
            }
        }

        boolean isNewTask = super.loadTask(session, dataMap);
        return isNewTask;
    }

    @Override
    public String getClassName() {
        return "IiifCollectionImport";
    }
}
