/*
 * Persistence contract for IiifTask: generic Long-keyed operations plus the filtered, paged and
 * sorted listing that HibernateIiifTaskDAO builds with Criteria.
 */
package com.selmevia.publisher.distribution.dao;

import com.selmevia.publisher.common.dao.GenericDAO;
import com.selmevia.publisher.distribution.task.IiifTask;

import java.util.List;

public interface IiifTaskDAO extends GenericDAO<IiifTask, Long> {
	public List<IiifTask> getScheduledTaskList(Integer firstResult,
			Integer maxResult, Long taskId, String taskName, String uri,
			boolean isOnlyActive, String sortProperty, boolean isAscendingOrder);

}
