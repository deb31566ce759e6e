/*
 * Reads and writes export records through ExportDao, opening a connection per call and closing it
 * in finally whatever the outcome. At class load it also fills a static map of all exports keyed
 * by id; a failed load only prints the error. Write methods turn autocommit off, commit after the
 * DAO call and roll back on SQLException; create and update then rethrow, while delete reports
 * failure through its return value.
 */
package com.selmevia.inscribe.service;

import com.selmevia.inscribe.dao.ExportDao;
import com.selmevia.inscribe.domain.Export;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.List;

public class ExportService {

  // TODO: Maybe want to reset the cache after logging out
  private static Hashtable<Long, Export> exportCache = new Hashtable<Long, Export>();

  static {
    // A null connection is turned into an exception so the load is skipped and the map stays empty
    // instead of class loading failing.
    ExportDao exportDao = ExportDao.getInstance();
    Connection conn = null;
    List<Export> exports = null;
    try {
      conn = exportDao.getConnection();
      if (conn == null) {
        throw new Exception("Connection is null");
      }
      conn.setAutoCommit(false);
      exports = exportDao.getAllExports(conn);
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      exportDao.closeConnection(conn);
    }

    if (exports != null) {
      for (Export exp : exports) {
        exportCache.put(exp.getId(), exp);
      }
    }
  }

  public static List<Export> getExportsByUserId(long userId) throws SQLException {

    Connection conn = null;
    List<Export> exports = null;
    ExportDao exportDao = ExportDao.getInstance();
    try {
      conn = exportDao.getConnection();
      // No null check or autocommit change here: a null connection from the DAO is passed straight
      // into the query call.
      exports = ExportDao.getInstance().getExportsByUserId(userId, conn);
    } finally {
      exportDao.closeConnection(conn);
    }
    return exports;
  }

  public static Export getExport(int exportId) throws SQLException {
    Connection conn = null;
    Export export = null;
    ExportDao exportDao = ExportDao.getInstance();
    try {
      conn = exportDao.getConnection();
      export = ExportDao.getInstance().getExportById(exportId, conn);
    } finally {
      exportDao.closeConnection(conn);
    }
    return export;
  }

  public static long createExport(Export export) throws Exception {

    ExportDao exportDao = ExportDao.getInstance();
    Connection conn = null;
    long exportId = -1;
    try {
      conn = exportDao.getConnection();
      if (conn == null) {
        throw new Exception("Connection is null");
      }
      conn.setAutoCommit(false);
      exportId = exportDao.createExport(export, conn);

      conn.commit();
    } catch (SQLException e) {
      try {
        conn.rollback();
      } catch (Exception rollBackException) {
        // A rollback failure is printed, but the original SQLException is still the one rethrown.
        rollBackException.printStackTrace();
      }

      throw e;
    } finally {
      exportDao.closeConnection(conn);

    }

    return exportId;
  }

  public static boolean updateExportStatus(Export export) throws Exception {

    ExportDao exportDao = ExportDao.getInstance();
    Connection conn = null;
    boolean isUpdateSuccesful = false;
    try {
      conn = exportDao.getConnection();
      if (conn == null) {
        throw new Exception("Connection is null");
      }
      conn.setAutoCommit(false);
      isUpdateSuccesful = exportDao.updateExportStatus(export, conn);

      conn.commit();
    } catch (SQLException e) {
      try {
        conn.rollback();
      } catch (Exception rollBackException) {
        rollBackException.printStackTrace();
      }

      throw e;
    } finally {
      exportDao.closeConnection(conn);
    }
    return isUpdateSuccesful;
  }

  public static boolean deleteExport(int exportId) throws Exception {
    boolean deleted = false;
    ExportDao exportDao = ExportDao.getInstance();
    Connection conn = null;
    try {
      conn = exportDao.getConnection();
      if (conn == null) {
        throw new Exception("Connection is null");
      }
      conn.setAutoCommit(false);
      exportDao.deleteExport(exportId, conn);
      conn.commit();
      // Set only after commit succeeds, so true means the delete was committed.
      deleted = true;
    } catch (SQLException e) {
      e.printStackTrace();
      try {
        conn.rollback();
      } catch (Exception e2) {
        // Do nothing
      }
    } finally {
      exportDao.closeConnection(conn);
    }
    return deleted;
  }
}
