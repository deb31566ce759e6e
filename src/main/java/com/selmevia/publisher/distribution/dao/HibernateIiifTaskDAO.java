/*
 * Builds and runs a Hibernate Criteria query over IiifTask rows in the current session. The query
 * applies optional paging, equality filters on id, name and uri, an exclusion of rows whose status
 * is "deleted", and a single sort order. Generic persistence comes from the HibernateDAO parent,
 * which is given the entity class in the constructor.
 */
package com.selmevia.publisher.distribution.dao;

import com.selmevia.publisher.common.dao.HibernateDAO;
import com.selmevia.publisher.common.util.db.DBUtil;
import com.selmevia.publisher.distribution.IiifException;
import com.selmevia.publisher.distribution.task.IiifTask;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;

public class HibernateIiifTaskDAO extends HibernateDAO<IiifTask, Long> implements IiifTaskDAO {

    protected final Log logger = LogFactory.getLog(getClass());

    public HibernateIiifTaskDAO() {
        super(IiifTask.class);
    }

    /**
     * Each null argument leaves its filter or page bound off, so all nulls with isOnlyActive false
     * return every task sorted by id ascending. Example: firstResult 20, maxResult 10,
     * sortProperty null and descending order give rows 21 to 30 sorted by id descending.
     */
    public List<IiifTask> getScheduledTaskList(Integer firstResult, Integer maxResult,
                                               Long taskId, String taskName, String uri, boolean isOnlyActive, String sortProperty, boolean isAscendingOrder)
            throws IiifException {
        logger.debug("getScheduledTaskList(...)");

        List<IiifTask> taskList = null;
        Session session = null;

        // No session is closed here, so the session's lifetime belongs to whatever DBUtil binds it
        // to.
        session = DBUtil.getCurrentSession();
        Criteria crit = session.createCriteria(IiifTask.class);

        if (firstResult != null) {
            crit.setFirstResult(firstResult);
        }
        if (maxResult != null) {
            crit.setMaxResults(maxResult);
        }
        if (taskId != null) {
            crit.add(Restrictions.eq("id", taskId));
        }
        if (taskName != null) {
            crit.add(Restrictions.eq("name", taskName));
        }
        if (uri != null) {
            crit.add(Restrictions.eq("uri", uri));
        }
        // Rows whose status is null also drop out, because an SQL inequality against null is not
        // true.
        if (isOnlyActive) {
            crit.add(Restrictions.ne("status", "deleted"));
        }
        if (sortProperty == null) {
            sortProperty = "id";
        }
        // sortProperty must name a mapped IiifTask property, or Hibernate fails when list() runs.
        if (isAscendingOrder) {
            taskList = crit.addOrder(Order.asc(sortProperty)).list();

        } else {
            taskList = crit.addOrder(Order.desc(sortProperty)).list();
        }

        return taskList;
    }

}
