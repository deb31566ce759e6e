/*
 * Reads and writes publish-log entries through LibraryPublisherLoggerDao, and each method opens a
 * connection from the DAO singleton and closes it in a finally block. Failures are caught and
 * logged rather than thrown: writes return false, the count returns 0, list queries return null
 * and deletes only log. Adding an entry first refreshes modification timestamps through
 * addTimeStamp, which can also run alone, as the command-line entry point does after loading a
 * Spring context. Cleanup can run inline or on a new background thread.
 */
package com.selmevia.inscribe.service;

import com.selmevia.inscribe.dao.LibraryPublisherLoggerDao;
import com.selmevia.inscribe.domain.LunaCollectionId;
import com.selmevia.inscribe.domain.PublishEntity;

import java.sql.Connection;
import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public class PublishLogService {

	/**
	 * Each service instance is bound to the shared DAO singleton when it is constructed.
	 */
	private LibraryPublisherLoggerDao publishLoggerDao = LibraryPublisherLoggerDao.getInstance();

	private final static Logger logger = Logger.getLogger(PublishLogService.class);

	public PublishLogService() {

	}

	public boolean addPublishLog(PublishEntity publishEntity) {
		Connection conn = null;
		try {
			conn = publishLoggerDao.getConnection();
			// Timestamps are refreshed on the same connection before the insert; if addTimeStamp
			// throws, create is never called and false is returned.
			publishLoggerDao.addTimeStamp(conn);
			return publishLoggerDao.create(publishEntity, conn);
		} catch (Exception e) {
			logger.error("Could not add publish log", e);
			return false;
		} finally {
			publishLoggerDao.closeConnection(conn);
		}

	}

	public boolean populateModfiedTimestamps() {
		Connection conn = null;
		try {
			conn = publishLoggerDao.getConnection();
			publishLoggerDao.addTimeStamp(conn);
		} catch (Exception e) {
			logger.error("Could not add to modifiedtimestamp", e);
			return false;
		} finally {
			publishLoggerDao.closeConnection(conn);
		}
		// true is returned only when addTimeStamp finished without an exception.
		return true;

	}

	public boolean updatePublishLog(PublishEntity publishEntity) {
		Connection conn = null;
		try {
			conn = publishLoggerDao.getConnection();
			return publishLoggerDao.update(publishEntity, conn);
		} catch (Exception e) {
			logger.error("Could not update publish log", e);
			return false;
		} finally {
			publishLoggerDao.closeConnection(conn);
		}
	}

	public int getPublishLogCount(List<String> cids, String status) {

		Connection conn = null;
		try {
			conn = publishLoggerDao.getConnection();
			return publishLoggerDao.getCountByStatus(cids, status, conn);
		} catch (Exception e) {
			logger.error(e);
			// A failure and an empty match both come back as 0.
			return 0;
		} finally {
			publishLoggerDao.closeConnection(conn);
		}
	}

	public List<PublishEntity> getPublishLogs(List<String> cids, String status, int pageNo, int pageSize) {

		Connection conn = null;
		try {
			conn = publishLoggerDao.getConnection();
			return publishLoggerDao.getByStatus(cids, status, pageNo, pageSize, conn);
		} catch (Exception e) {
			logger.error(e);
			// Failure is signalled by null rather than an empty list, so callers must check for
			// null before iterating.
			return null;
		} finally {
			publishLoggerDao.closeConnection(conn);

		}
	}

	public List<PublishEntity> getPublishLogsBeforeLastId(List<String> cids, String status, int lastId, int pageSize) {
		Connection conn = null;
		try {
			conn = publishLoggerDao.getConnection();
			// The DAO call takes pageSize ahead of lastId, the reverse of this method's parameter
			// order.
			return publishLoggerDao.getByStatusBeforeLastId(cids, status, pageSize, lastId, conn);
		} catch (Exception e) {
			logger.error(e);
			return null;
		} finally {
			publishLoggerDao.closeConnection(conn);

		}
	}

	/**
	 * isAll true removes entities of every status; the single-argument overload below removes only
	 * PROCESSED ones.
	 */
	public void deleteAllEntities(LunaCollectionId collId) {
		deletePublishEntities(collId, true);

	}

	public void deletePublishEntities(LunaCollectionId collId) {
		deletePublishEntities(collId, false);

	}

	public void deletePublishEntities(LunaCollectionId collId, boolean isAll) {

		Connection conn = null;
		try {
			conn = publishLoggerDao.getConnection();
			// a null status deletes entities of every status
			publishLoggerDao.deleteByStatus(collId, isAll ? null : PublishEntity.statusType.PROCESSED.toString(), conn);
		} catch (Exception e) {
			logger.error("Deleting publish Entities failed", e);
		} finally {
			publishLoggerDao.closeConnection(conn);
		}

	}

	public boolean cleanUpPublisherlogs() {
		Connection conn = null;
		try {
			// Delegates to the DAO's scheduled cleanup without opening a connection, so conn is
			// still null when it reaches closeConnection.
			publishLoggerDao.scheduleCleanupAfterStartup();
		} catch (Exception e) {
			logger.error("Could not clean up publisher logs", e);
			return false;
		} finally {
			publishLoggerDao.closeConnection(conn);
		}
		return false;

	}

	public void cleanUpPublisherlogsAsync() {
		// Create new thread
        Thread thread = new Thread(() -> {
            // Run the code in the background thread
            logger.info("Starting cleanupPublisherLogs() in background thread...");
            // Runs on a newly created thread, so the caller returns at once; exceptions are
            // already caught inside cleanUpPublisherlogs, so the finishing log line is reached
            // unless an Error escapes.
            cleanUpPublisherlogs();
            logger.info("Finished cleanupPublisherLogs() in background thread.");
        });

        // Start the thread
        thread.start();
	}

	public static void main(String[] args) {
		// args[0] must name a Spring XML file on the classpath; with no argument this throws
		// ArrayIndexOutOfBoundsException before the try block.
		new ClassPathXmlApplicationContext(args[0]);
		try {
			PublishLogService publishService = new PublishLogService();
			publishService.populateModfiedTimestamps();
		} catch (Exception e) {
			logger.error("Encountered error in main()", e);
		}
	}
}
