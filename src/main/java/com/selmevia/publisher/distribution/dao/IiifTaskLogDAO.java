/*
 * Persistence contract for IiifTaskLog entities keyed by Long, with no operations beyond
 * GenericDAO.
 */
package com.selmevia.publisher.distribution.dao;

import com.selmevia.publisher.common.dao.GenericDAO;
import com.selmevia.publisher.distribution.task.IiifTaskLog;

public interface IiifTaskLogDAO extends GenericDAO<IiifTaskLog, Long> {

}
