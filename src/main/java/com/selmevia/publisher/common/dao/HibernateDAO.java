/*
 * Generic Hibernate data access for one entity class. Every method fetches the current thread's
 * session afresh through getSession, so all calls share whatever session and transaction DBUtil
 * binds to the thread. Callers bracket writes with beginTransaction and commitTransaction. The
 * list forms of save and delete loop over the single-entity versions.
 */
package com.selmevia.publisher.common.dao;

import com.selmevia.publisher.common.util.db.DBUtil;

import java.io.Serializable;
import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.Example;

/**
 * GenericDAO over the Hibernate session of the current thread (DBUtil). Writes take effect when
 * the caller commits the transaction it began with beginTransaction.
 */
public class HibernateDAO<T, ID extends Serializable> implements GenericDAO<T, ID> {

	protected Class<T> persistentClass;

	public HibernateDAO(Class<T> persistentClass) {
		this.persistentClass = persistentClass;
	}

	protected Session getSession() {
		return DBUtil.getCurrentSession();
	}

	@Override
	public T findByPrimaryKey(ID id) {
		// Session.get returns null when no row has this id.
		return getSession().get(persistentClass, id);
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<T> findAll(int startIndex, int fetchSize) {
		Criteria crit = getSession().createCriteria(persistentClass);
		crit.setFirstResult(startIndex);
		// A fetchSize of zero or below leaves the result unbounded, so findAll(0, 0) returns every
		// row.
		if (fetchSize > 0) {
			crit.setMaxResults(fetchSize);
		}
		return crit.list();
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<T> findByExample(T exampleInstance, String[] excludeProperty) {
		Example example = Example.create(exampleInstance);
		// Example already ignores null-valued properties; the listed names are also left out of
		// the match.
		if (excludeProperty != null) {
			for (String p : excludeProperty) {
				example.excludeProperty(p);
			}
		}
		return getSession().createCriteria(persistentClass).add(example).list();
	}

	@Override
	public T save(T entity) {
		// saveOrUpdate inserts a transient entity or reattaches a detached one, and the same
		// instance is handed back.
		getSession().saveOrUpdate(entity);
		return entity;
	}

	@Override
	public void delete(T entity) {
		getSession().delete(entity);
	}

	@Override
	public void delete(List<T> entityList) {
		for (T entity : entityList) {
			delete(entity);
		}
	}

	@Override
	public List<T> save(List<T> entityList) {
		for (T entity : entityList) {
			save(entity);
		}
		return entityList;
	}

	@Override
	public void beginTransaction() {
		getSession().beginTransaction();
	}

	@Override
	public void commitTransaction() {
		getSession().getTransaction().commit();
	}
}
