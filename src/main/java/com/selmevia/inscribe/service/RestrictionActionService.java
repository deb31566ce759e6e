/*
 * Offers static operations on restriction actions through RestrictionActionDao, and each takes a
 * connection from the DAO singleton and releases it in a finally block. When the class is first
 * initialised, a static block reads every action into a Hashtable keyed by id. Reads pass
 * SQLException on to the caller. Create and update run in a manual transaction that rolls back on
 * SQLException and rethrows it, while delete rolls back and reports failure through its return
 * value instead.
 */
package com.selmevia.inscribe.service;

import com.selmevia.inscribe.dao.RestrictionActionDao;
import com.selmevia.inscribe.domain.RestrictionAction;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.List;

public class RestrictionActionService {

    /**
     * Filled once during class initialisation from getAllActions; Hashtable synchronizes each
     * access to the map.
     */
    private static Hashtable<Long, RestrictionAction> actionCache = new Hashtable<Long, RestrictionAction>();

    static {
        // Runs once when the class initialises; any exception, including the null-connection one,
        // is only printed, so the class still loads with an empty cache.
        RestrictionActionDao actionDao = RestrictionActionDao.getInstance();
        Connection conn = null;
        List<RestrictionAction> actions = null;

        try {
            conn = actionDao.getConnection();

            if (conn == null) {
                throw new Exception("Connection is null");
            }
            conn.setAutoCommit(false);
            actions = actionDao.getAllActions(conn);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            actionDao.closeConnection(conn);
        }

        // actions stays null when loading failed, so this guard leaves the cache empty; if ids
        // repeat, the action put last wins.
        if (actions != null) {
            for (RestrictionAction action : actions) {
                actionCache.put(action.getId(), action);
            }
        }
    }

    public static List<RestrictionAction> getActionsByUserId(int userId) throws SQLException {
        Connection conn = null;
        List<RestrictionAction> actions = null;
        RestrictionActionDao actionDao = RestrictionActionDao.getInstance();

        try {
            conn = actionDao.getConnection();
            actions = RestrictionActionDao.getInstance().getActionsByUserId(userId, conn);

        } finally {
            actionDao.closeConnection(conn);
        }
        return actions;
    }

    public static RestrictionAction getAction(int actionId) throws SQLException {
        Connection conn = null;
        RestrictionAction action = null;
        RestrictionActionDao actionDao = RestrictionActionDao.getInstance();

        try {
            conn = actionDao.getConnection();
            action = RestrictionActionDao.getInstance().getActionById(actionId, conn);

        } finally {
            actionDao.closeConnection(conn);
        }
        return action;
    }

    public static long createAction(RestrictionAction action) throws Exception {
        RestrictionActionDao actionDao = RestrictionActionDao.getInstance();
        Connection conn = null;
        // -1 is only the starting value: on success the DAO's returned id replaces it, and on
        // SQLException the exception is rethrown, so no id is returned.
        long actionId = -1;

        try {
            conn = actionDao.getConnection();

            if (conn == null) {
                throw new Exception("Connection is null");
            }

            // Auto-commit is off so the insert and its commit form one unit that rollback can
            // undo.
            conn.setAutoCommit(false);
            actionId = actionDao.createAction(action, conn);
            conn.commit();

        } catch (SQLException e) {
            try {
                conn.rollback();
            } catch (Exception rollBackException) {
                rollBackException.printStackTrace();
            }
            throw e;
        } finally {
            actionDao.closeConnection(conn);
        }

        return actionId;
    }

    public static boolean updateActionStatus(RestrictionAction action) throws Exception {
        RestrictionActionDao actionDao = RestrictionActionDao.getInstance();
        Connection conn = null;
        boolean isUpdateSuccesful = false;

        try {
            conn = actionDao.getConnection();

            if (conn == null) {
                throw new Exception("Connection is null");
            }

            conn.setAutoCommit(false);
            isUpdateSuccesful = actionDao.updateRestrictionActionStatus(action, conn);
            // The DAO's boolean is returned only if commit succeeds; a SQLException from either
            // call triggers rollback and is rethrown.
            conn.commit();

        } catch (SQLException e) {
            try {
                conn.rollback();
            } catch (Exception rollBackException) {
                rollBackException.printStackTrace();
            }
            throw e;
        } finally {
            actionDao.closeConnection(conn);
        }

        return isUpdateSuccesful;
    }

    /**
     * The DAO's result is not checked: deleted becomes true once commit returns, and a
     * SQLException leaves it false after rollback instead of propagating. Exceptions of other
     * types, such as the null-connection one, still reach the caller.
     */
    public static boolean deleteAction(int actionId) throws Exception {
        boolean deleted = false;
        RestrictionActionDao actionDao = RestrictionActionDao.getInstance();
        Connection conn = null;

        try {
            conn = actionDao.getConnection();

            if (conn == null) {
                throw new Exception("Connection is null");
            }

            conn.setAutoCommit(false);
            actionDao.deleteAction(actionId, conn);
            conn.commit();
            deleted = true;
        } catch (SQLException e) {
            e.printStackTrace();

            try {
                conn.rollback();
            } catch (Exception rollBackException) {
                // Returning here still runs the finally block, so the connection is closed even
                // when rollback fails.
                return deleted;
            }
        } finally {
            actionDao.closeConnection(conn);
        }
        return deleted;
    }
}
