/*
 * Hibernate-backed DAO for IiifTaskLog entities keyed by Long, adding nothing beyond the
 * operations inherited from HibernateDAO.
 */
package com.selmevia.publisher.distribution.dao;

import com.selmevia.publisher.common.dao.HibernateDAO;
import com.selmevia.publisher.distribution.task.IiifTaskLog;

public class HibernateIiifTaskLogDAO extends HibernateDAO<IiifTaskLog, Long>
		implements IiifTaskLogDAO {

	public HibernateIiifTaskLogDAO() {
		super(IiifTaskLog.class);
	}

}
