/*
 * Wraps OAuthConsumerDao calls in per-call JDBC connection handling for reading, creating,
 * deleting and listing OAuth consumers. Each method gets a connection from the DAO singleton,
 * hands it to one DAO call and passes it to closeConnection in a finally block, so no connection
 * outlives a call. Reads run without explicit transaction control. Create and delete switch off
 * auto-commit, commit after the DAO call and roll back on SQLException.
 */
package com.selmevia.inscribe.service;

import com.selmevia.inscribe.dao.OAuthConsumerDao;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import net.oauth.OAuthConsumer;

public class OAuthConsumerService {

    /**
     * Any SQLException from the DAO reaches the caller after the finally block has closed the
     * connection; otherwise the result is whatever the DAO returned for the key.
     */
    public OAuthConsumer getOAuthConsumer(String consumerKey) throws SQLException {
        Connection conn = null;
        OAuthConsumer oAuthConsumer = null;
        OAuthConsumerDao oAuthConsumerDao = OAuthConsumerDao.getInstance();
        try {
            conn = oAuthConsumerDao.getConnection();
            oAuthConsumer = OAuthConsumerDao.getInstance().getOAuthConsumer(consumerKey, conn);

        } finally {
            oAuthConsumerDao.closeConnection(conn);
        }
        return oAuthConsumer;
    }



    public void createOAuthConsumer(OAuthConsumer consumer) throws Exception {
        OAuthConsumerDao oAuthConsumerDao = OAuthConsumerDao.getInstance();
        Connection conn = null;

        try {
            conn = oAuthConsumerDao.getConnection();
            // A null connection fails fast with a plain Exception before setAutoCommit would
            // dereference it; the finally block still passes that null to closeConnection.
            if (conn == null) {
                throw new Exception("Connection is null");
            }
            // With auto-commit off, the insert takes effect only at the commit below, and a
            // SQLException can still undo it with rollback.
            conn.setAutoCommit(false);
            oAuthConsumerDao.createOAuthConsumer(consumer, conn);
            conn.commit();
        } catch (SQLException e) {
            // A failed rollback is only printed, so the caller still gets the original
            // SQLException.
            try {
                conn.rollback();
            } catch (Exception rollBackException) {
                rollBackException.printStackTrace();
            }
            throw e;
        } finally {
            oAuthConsumerDao.closeConnection(conn);
        }

    }

    /**
     * Unlike create, a SQLException here is logged and rolled back but not rethrown, so the caller
     * gets the flag value set before the failure; other exceptions, such as the null-connection
     * one, still propagate.
     */
    public boolean deleteConsumer(String consumerKey) throws Exception {
        boolean isConsumerDeleted = false;

        OAuthConsumerDao oAuthConsumerDao = OAuthConsumerDao.getInstance();
        Connection conn = null;

        try {
            conn = oAuthConsumerDao.getConnection();

            if (conn == null) {
                throw new Exception("Connection is null");
            }

            conn.setAutoCommit(false);

            isConsumerDeleted = oAuthConsumerDao.deleteConsumerByKey(consumerKey, conn);

            conn.commit();

        } catch (SQLException e) {
            e.printStackTrace();
            System.out.println("Error while deleting consumer " + e.toString());
            try {

                conn.rollback();
            } catch (Exception rollBackException) {
                // Returning from inside the catch still runs the finally block, so the connection
                // is closed even when rollback fails.
                return isConsumerDeleted;
            }

        } finally {
            oAuthConsumerDao.closeConnection(conn);
        }
        return isConsumerDeleted;
    }
    
    public List<OAuthConsumer> getOAuthConsumers() throws SQLException {
        Connection conn = null;
        List<OAuthConsumer> oAuthConsumers = null;
        OAuthConsumerDao oAuthConsumerDao = OAuthConsumerDao.getInstance();
        try {
            conn = oAuthConsumerDao.getConnection();
            oAuthConsumers = OAuthConsumerDao.getInstance().getOAuthConsumers(conn);

        } finally {
            oAuthConsumerDao.closeConnection(conn);
        }
        return oAuthConsumers;
    }
    
    public List<OAuthConsumer> getOAuthConsumersByUserId(int userId) throws SQLException {
        Connection conn = null;
        List<OAuthConsumer> oAuthConsumers = null;
        OAuthConsumerDao oAuthConsumerDao = OAuthConsumerDao.getInstance();
        try {
            conn = oAuthConsumerDao.getConnection();
            oAuthConsumers = OAuthConsumerDao.getInstance().getOAuthConsumersByUserId(conn, userId);
        } finally {
            oAuthConsumerDao.closeConnection(conn);
        }
        return oAuthConsumers;
    }
}
