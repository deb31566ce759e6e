/*
 * Quartz job for resource discovery tasks: the base job looks up a stored ResourceDiscovery by the
 * JobDataMap task name and builds a new one through createTask when none exists.
 */
package com.selmevia.publisher.distribution.quartz;

import com.selmevia.publisher.distribution.IiifException;
import com.selmevia.publisher.distribution.task.IiifTask;
import com.selmevia.publisher.distribution.task.ResourceDiscovery;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.quartz.JobDataMap;

public class IiifQuartzDiscoveryJob extends AbstractIiifQuartzJob {

    protected final Log logger = LogFactory.getLog(getClass());
	
    public IiifQuartzDiscoveryJob() {
        super();
    }

    @Override
    public IiifTask createTask() {
        return new ResourceDiscovery();
    }
	
    public boolean loadTask(Session session, JobDataMap dataMap) throws HibernateException, IiifException {
        boolean isNewTask = super.loadTask(session, dataMap);
        return isNewTask;
    }

    @Override
    public String getClassName() {
        // Used as the entity name in the base class's HQL query, so it must match the mapped
        // ResourceDiscovery entity.
        return "ResourceDiscovery";
    }	
}
