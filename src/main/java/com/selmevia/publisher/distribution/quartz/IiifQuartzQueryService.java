/*
 * Each public method reaches the task store only through getScheduledTaskList, which holds
 * DBUtil's lock for the whole transaction. Filtering by status and paging happen in memory on the
 * full list, ordered by id. Lookups of a single task pass the id on to the DAO.
 */
package com.selmevia.publisher.distribution.quartz;

import com.selmevia.publisher.common.util.db.DBUtil;
import com.selmevia.publisher.distribution.IiifSchedulerInfo;
import com.selmevia.publisher.distribution.dao.HibernateIiifTaskDAO;
import com.selmevia.publisher.distribution.dao.IiifTaskDAO;
import com.selmevia.publisher.distribution.task.AbstractIiifTask;
import com.selmevia.publisher.distribution.task.IiifTask;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.Transaction;

/**
 * Reads the scheduled IIIF tasks from the task store (HibernateIiifTaskDAO unless another DAO is
 * set), each call in its own transaction.
 */
public class IiifQuartzQueryService {

	protected final Log logger = LogFactory.getLog(getClass());

	protected IiifTaskDAO taskDAO = new HibernateIiifTaskDAO();

	/**
	 * The tasks with the given status, ordered by id (ascending or descending).
	 */
	public List<IiifTask> getScheduledTaskByStatus(Integer firstResult, Integer maxResult, String status, boolean isAscendingOrder) {
		List<IiifTask> tasks = new ArrayList<IiifTask>();
		// The status is not passed to the DAO, so every task, active or not, is loaded and then
		// filtered here; firstResult therefore counts among the matching tasks only.
		for (IiifTask t : getScheduledTaskList(null, null, null, false, isAscendingOrder)) {
			if (status == null || status.equals(t.getStatus())) {
				tasks.add(t);
			}
		}
		// Both bounds are clamped to the list, so out-of-range values give an empty page rather
		// than an exception; e.g. with 5 matches, firstResult 3 and maxResult 10 give from 3 and
		// to 5, which is two tasks, and a negative maxResult gives an empty page.
		int from = firstResult == null ? 0 : Math.min(Math.max(firstResult, 0), tasks.size());
		int to = maxResult == null ? tasks.size() : Math.max(from, Math.min(from + maxResult, tasks.size()));
		// The copy detaches the page from the backing filtered list.
		return new ArrayList<IiifTask>(tasks.subList(from, to));
	}

	/**
	 * The schedule of the task with this id, or null when there is no such task.
	 */
	public IiifSchedulerInfo getTaskSchedulerInformation(Long taskId) {
		// isOnlyActive is false, so an inactive task still gets its schedule; only the first
		// result is used.
		List<IiifTask> tasks = getScheduledTaskList(null, null, taskId, false, true);
		if (tasks.isEmpty()) {
			return null;
		}
		IiifTask t = tasks.get(0);
		IiifSchedulerInfo info = new IiifSchedulerInfo();
		info.setTaskId(t.getId());
		info.setTaskName(t.getName());
		info.setUri(t.getUri());
		info.setCronExpression(t.getCronExpression());
		info.setCollectionId(t.getCollectionId());
		info.setCollectionName(t.getCollectionName());
		info.setInstitutionName(t.getInstitutionName());
		info.setCollectionType(t.getCollectionType());
		info.setStatus(t.getStatus());
		// Only AbstractIiifTask subclasses carry a task type; any other IiifTask leaves it null.
		info.setTaskType(t instanceof AbstractIiifTask ? ((AbstractIiifTask) t).getTaskType() : null);
		return info;
	}

	/**
	 * The name of the task with this id, or null.
	 */
	public String getTaskName(Long taskId) {
		List<IiifTask> tasks = getScheduledTaskList(null, null, taskId, false, true);
		return tasks.isEmpty() ? null : tasks.get(0).getName();
	}

	protected List<IiifTask> getScheduledTaskList(Integer firstResult, Integer maxResult, Long taskId,
			boolean isOnlyActive, boolean isAscendingOrder) {
		// Holding the lock across begin, query and commit keeps other code that synchronizes on
		// the same lock out until this transaction ends.
		synchronized (DBUtil.getLock()) {
			Transaction tx = DBUtil.getCurrentSession().beginTransaction();
			try {
				List<IiifTask> tasks = taskDAO.getScheduledTaskList(firstResult, maxResult, taskId, null, null,
						isOnlyActive, "id", isAscendingOrder);
				tx.commit();
				// A null from the DAO becomes an empty list, which the callers rely on for isEmpty
				// and iteration.
				return tasks == null ? new ArrayList<IiifTask>() : tasks;
			} catch (RuntimeException e) {
				// The transaction is rolled back before the exception is rethrown, so it is not
				// left open.
				DBUtil.rollback();
				throw e;
			}
		}
	}

	public IiifTaskDAO getTaskDAO() {
		return taskDAO;
	}

	public void setTaskDAO(IiifTaskDAO taskDAO) {
		this.taskDAO = taskDAO;
	}
}
