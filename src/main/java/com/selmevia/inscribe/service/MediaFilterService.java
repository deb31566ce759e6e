/*
 * Wraps MediaFilterDao calls for saved media filters. Each public method takes one connection from
 * the DAO singleton, passes it to one or more DAO calls and hands it to closeConnection in a
 * finally block, even when a call throws. Creating a filter can also put it on the owner's
 * quick-search list. Deleting a filter clears its quick-list links before the filter row, on the
 * same connection. No method here changes the commit mode, so multi-step methods run each DAO call
 * under whatever mode the connection already has.
 */
package com.selmevia.inscribe.service;

import com.selmevia.inscribe.dao.MediaFilterDao;
import com.selmevia.inscribe.domain.Filter;

import java.sql.Connection;
import java.util.List;

public class MediaFilterService {

    /**
     * Taken from the DAO singleton when the service is constructed and shared by every method of
     * this instance.
     */
    MediaFilterDao mediaFilterDao = MediaFilterDao.getInstance();

    public int createFilter(Filter filter) throws Exception {

        // Declared outside the try so the finally block can reach it; if getConnection throws,
        // closeConnection is called with null.
        Connection conn = null;

        try {
            conn = mediaFilterDao.getConnection();

            mediaFilterDao.insertMediaFilter(filter, conn);

            // An id above zero after the insert is taken to mean the row was written. With an id
            // of 0 or less the quick-list step is skipped, and that same id is still returned.
            if (filter.getId() > 0 && filter.isInQuickSearch()) {

                // add into user filter quick list
                mediaFilterDao.addFilterForUser(filter.getOwnerId(), filter.getId(), conn);
            }

        } finally {
            mediaFilterDao.closeConnection(conn);
        }
        // Returns the id as left on the filter after the insert, the same value tested above.
        return filter.getId();
    }

    public Filter getFilter(int filterId) throws Exception {

        Connection conn = null;

        try {
            conn = mediaFilterDao.getConnection();

            return mediaFilterDao.getFilterById(filterId, conn);

        } finally {
            mediaFilterDao.closeConnection(conn);
        }
    }

    public List<Filter> getAllFiltersForUser(int userId) throws Exception {
        List<Filter> filterList = null;

        Connection conn = null;

        try {
            conn = mediaFilterDao.getConnection();

            filterList = mediaFilterDao.getFiltersForUser(userId, conn);

        } finally {
            mediaFilterDao.closeConnection(conn);
        }
        return filterList;
    }

    public List<Filter> getFilterQuickListForUser(int userId) throws Exception {
        List<Filter> filterList = null;

        Connection conn = null;

        try {
            conn = mediaFilterDao.getConnection();

            filterList = mediaFilterDao.getFilterQuickListForUser(userId, conn);

        } finally {
            mediaFilterDao.closeConnection(conn);
        }
        return filterList;

    }
    
    public boolean updateFilter(Filter filter) throws Exception {

        Connection conn = null;

        try {
            conn = mediaFilterDao.getConnection();
            return mediaFilterDao.updateFilter(filter, conn);

        } finally {
            mediaFilterDao.closeConnection(conn);
        }
    }

    public boolean addFilterForUser(int filterId, int userId) throws Exception {

        Connection conn = null;

        try {
            conn = mediaFilterDao.getConnection();

            // The DAO takes the user id first, the reverse of this method's parameter order.
            return mediaFilterDao.addFilterForUser(userId, filterId, conn);
        } finally {
            mediaFilterDao.closeConnection(conn);
        }

    }

    public void removeFilterForUser(int filterId, String userId) throws Exception {

        Connection conn = null;

        try {
            conn = mediaFilterDao.getConnection();

            mediaFilterDao.removeFilterForUser(userId, filterId, conn);

        } finally {
            mediaFilterDao.closeConnection(conn);
        }
    }

    public boolean deleteFilter(int filterId) throws Exception {

        Connection conn = null;

        try {
            conn = mediaFilterDao.getConnection();

            // remove associations
            mediaFilterDao.deleteFilterFromQuickList(filterId, conn);

            //remove filter
            return mediaFilterDao.deleteFilter(filterId, conn);

        } finally {
            mediaFilterDao.closeConnection(conn);
        }

    }
    
}
