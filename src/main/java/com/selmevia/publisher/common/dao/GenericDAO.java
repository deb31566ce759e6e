/*
 * Generic persistence contract for entities of type T with a serializable ID. It covers lookup by
 * key, paged listing, query by example, single and batch save or delete, and begin and commit of a
 * transaction.
 */
package com.selmevia.publisher.common.dao;

import java.io.Serializable;
import java.util.List;

public interface GenericDAO<T, ID extends Serializable> {

    T findByPrimaryKey(ID id);

    List<T> findAll(int startIndex, int fetchSize);

    List<T> findByExample(T exampleInstance, String[] excludeProperty);

    T save(T entity);

    void delete(T entity);

    void delete(List<T> entityList);

    List<T> save(List<T> entityList);

    void beginTransaction();

    void commitTransaction();
}
