/*
 * Reads and writes find-and-replace log records through FindReplaceLogDao, with each call taking
 * its own connection and closing it in finally. When the class loads, a static map is filled with
 * every record keyed by id; if loading fails the error is printed and the map stays empty. Writes
 * run with autocommit off and commit once the DAO call returns. On SQLException they roll back;
 * create and update rethrow, while delete returns false instead.
 */
package com.selmevia.inscribe.service;

import com.selmevia.inscribe.dao.FindReplaceLogDao;
import com.selmevia.inscribe.domain.FindReplace;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.List;

public class FindReplaceLogService {

  // TODO: Maybe want to reset the cache after logging out
  private static Hashtable<Long, FindReplace> findReplaceCache = new Hashtable<Long, FindReplace>();

  static {
    FindReplaceLogDao findReplaceDao = FindReplaceLogDao.getInstance();
    Connection conn = null;
    List<FindReplace> findReplaceList = null;
    try {
      conn = findReplaceDao.getConnection();
      // Throwing on a null connection routes it to the catch below, so the map is left empty
      // rather than class loading failing.
      if (conn == null) {
        throw new Exception("Connection is null");
      }
      conn.setAutoCommit(false);
      findReplaceList = findReplaceDao.getAllFindReplaces(conn);
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      findReplaceDao.closeConnection(conn);
    }

    if (findReplaceList != null) {
      for (FindReplace findRep : findReplaceList) {
        findReplaceCache.put(findRep.getId(), findRep);
      }
    }
  }

  public static List<FindReplace> getFindReplaceLogByUserId(long userId) throws SQLException {

    Connection conn = null;
    List<FindReplace> findReplaceLogs = null;
    FindReplaceLogDao findReplaceDao = FindReplaceLogDao.getInstance();
    try {
      conn = findReplaceDao.getConnection();
      // No null check here and autocommit keeps its default; an SQLException from the DAO reaches
      // the caller after the connection is closed.
      findReplaceLogs = FindReplaceLogDao.getInstance().getFindReplacesByUserId(userId, conn);
    } finally {
      findReplaceDao.closeConnection(conn);
    }
    return findReplaceLogs;
  }

  public static FindReplace getFindReplaceLog(int findReplaceLogId) throws SQLException {
    Connection conn = null;
    FindReplace findReplaceLog = null;
    FindReplaceLogDao findReplaceLogDao = FindReplaceLogDao.getInstance();
    try {
      conn = findReplaceLogDao.getConnection();
      findReplaceLog = FindReplaceLogDao.getInstance().getFindReplaceById(findReplaceLogId, conn);
    } finally {
      findReplaceLogDao.closeConnection(conn);
    }
    return findReplaceLog;
  }

  public static long createFindReplaceLog(FindReplace findReplace) throws Exception {

    FindReplaceLogDao findreplaceLogDao = FindReplaceLogDao.getInstance();
    Connection conn = null;
    // Returned unchanged only if the DAO itself reports -1; every failure path throws instead.
    long findReplaceLogId = -1;
    try {
      conn = findreplaceLogDao.getConnection();
      if (conn == null) {
        throw new Exception("Connection is null");
      }
      conn.setAutoCommit(false);
      findReplaceLogId = findreplaceLogDao.createFindReplace(findReplace, conn);

      conn.commit();
    } catch (SQLException e) {
      try {
        conn.rollback();
      } catch (Exception rollBackException) {
        // A failed rollback is printed, and the original SQLException is still rethrown.
        rollBackException.printStackTrace();
      }

      throw e;
    } finally {
      findreplaceLogDao.closeConnection(conn);

    }

    return findReplaceLogId;
  }

  public static boolean updateFindReplaceStatus(FindReplace findReplace) throws Exception {

    FindReplaceLogDao findReplaceLogDao = FindReplaceLogDao.getInstance();
    Connection conn = null;
    boolean isUpdateSuccesful = false;
    try {
      conn = findReplaceLogDao.getConnection();
      if (conn == null) {
        throw new Exception("Connection is null");
      }
      conn.setAutoCommit(false);
      // The DAO's boolean is returned only after the commit succeeds.
      isUpdateSuccesful = findReplaceLogDao.updateFindReplaceStatus(findReplace, conn);

      conn.commit();
    } catch (SQLException e) {
      try {
        conn.rollback();
      } catch (Exception rollBackException) {
        rollBackException.printStackTrace();
      }

      throw e;
    } finally {
      findReplaceLogDao.closeConnection(conn);
    }
    return isUpdateSuccesful;
  }

  public static boolean deleteFindReplace(int findReplaceId) throws Exception {
    boolean deleted = false;
    FindReplaceLogDao findReplaceLogDao = FindReplaceLogDao.getInstance();
    Connection conn = null;
    try {
      conn = findReplaceLogDao.getConnection();
      if (conn == null) {
        throw new Exception("Connection is null");
      }
      conn.setAutoCommit(false);
      findReplaceLogDao.deleteFindReplace(findReplaceId, conn);
      conn.commit();
      // Reached only after commit, so true means the delete was committed.
      deleted = true;
    } catch (SQLException e) {
      e.printStackTrace();
      try {
        conn.rollback();
      } catch (Exception e2) {
        // Do nothing
      }
    } finally {
      findReplaceLogDao.closeConnection(conn);
    }
    return deleted;
  }
}
