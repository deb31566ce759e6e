/*
 * Records publishing actions as rows of one database table and reads them back by status, turning
 * rows into PublishEntity objects. The table name lives in a static field and is placed into each
 * SQL string when the statement is built, so it has to be set before the first call. create and
 * update write one row per entity ID inside one transaction on the caller's connection and commit
 * it themselves. The query methods page through rows by status and optional collection IDs, with
 * getByStatus choosing between an offset query and getByStatusBeforeLastId through isLastPage and
 * getCountByStatus. addTimeStamp back-fills MODIFIEDTIMESTAMP from the MODIFIEDTIME text, and
 * scheduleCleanupAfterStartup later deletes old rows in committed batches on a connection the
 * class obtains itself.
 */
package com.selmevia.inscribe.dao;

import com.selmevia.inscribe.domain.LunaCollectionId;
import com.selmevia.inscribe.domain.PublishEntity;
import com.selmevia.inscribe.service.CollectionService;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * getInstance hands out one shared instance. The only mutable state is the static table name and
 * the populateTimestampRunning flag, so every caller of that instance sees the same values.
 */
public class LibraryPublisherLoggerDao extends BaseDao {
    /**
     * Created lazily by getInstance and null until its first call.
     */
    private static LibraryPublisherLoggerDao thisInstance = null;
    private final Logger logger = Logger.getLogger(LibraryPublisherLoggerDao.class);
    /**
     * Built per call, like the other statements, so a table name set after getInstance applies.
     */
    private String insertSql() { return "INSERT INTO " + LibraryPublisherLoggerDao.publisherLogTable + " (USERID, ENTITYID, LUNACOLLECTIONID, CREATIONTIME, STATUS, ACTION, TOTALRETRY) VALUES(?, ?, ?, ?, ?, ?, 0)"; }

    /**
     * Used only by addTimeStamp: after every 1000th updated row it commits and then sleeps
     * SLEEP_TIME_SECONDS. With 5,000 rows it commits and pauses five times before the final
     * commit.
     */
    private static final int BATCH_SIZE_BEFORE_SLEEP = 1000;
    private static final int SLEEP_TIME_SECONDS = 1;

    /**
     * Static, so one table name serves every instance. Each SQL string reads it at call time, so
     * it must be set through setPublisherLogTable before any query runs; otherwise the text null
     * is placed where the table name goes.
     */
    private static String publisherLogTable;
    /**
     * Stops addTimeStamp from starting a second run on this instance while one is under way. It is
     * set at the start of a run and cleared in that run's finally block.
     */
    private boolean populateTimestampRunning = false;

    /**
     * Double-checked creation: the class lock is taken only while no instance exists. The second
     * null test inside the lock stops two threads that both passed the first test from each
     * creating one.
     */
    public static LibraryPublisherLoggerDao getInstance() {
        if (thisInstance == null) {
            synchronized (LibraryPublisherLoggerDao.class) {
                if (thisInstance == null) {
                    thisInstance = new LibraryPublisherLoggerDao();
                }
            }
        }
        return thisInstance;
    }

    /**
     * Inserts one row per ID in publishEntity.getIds(), all sharing the user, collection, status,
     * action and one CREATIONTIME text; TOTALRETRY starts at 0 from the SQL. Returns true once the
     * loop finishes even if single rows failed, and false only when preparing the statement or
     * switching off auto-commit throws. The connection is left with auto-commit off.
     */
    public boolean create(PublishEntity publishEntity, Connection conn) {
        boolean isCreated = false;
        PreparedStatement stmt = null;

        try {
            stmt = conn.prepareStatement(insertSql());
            // With auto-commit off, each successful insert waits for the single commit in the
            // finally block. That block runs even after an exception, so rows inserted before a
            // failure are still committed.
            conn.setAutoCommit(false);
            // Taken once before the loop, so every row of this call gets the same Date.toString()
            // text, stored as a string rather than a SQL timestamp.
            String currentTime = new java.util.Date().toString();
            int n = publishEntity.getIds().size();

            for(int i = 0; i < n; ++i) {
                // A failing entry is logged and skipped, so the remaining IDs are still inserted.
                try {
                    stmt.setLong(1, publishEntity.getUserId());
                    stmt.setString(2, String.valueOf(publishEntity.getIds().get(i)));
                    stmt.setString(3, publishEntity.getCollection().getId().toString());
                    stmt.setString(4, currentTime);
                    stmt.setString(5, publishEntity.getStatus());
                    stmt.setString(6, publishEntity.getAction().toString());

                    stmt.execute();
                } catch (Exception entryEx) {
                    this.logger.error("Publisher log table create entry failed for " + publishEntity.getIds().get(i), entryEx);
                }
            }
            isCreated = true;
        } catch (Exception e) {
            this.logger.error("Publisher log table create failed", e);
        } finally {
            try {
                conn.commit();
            } catch (SQLException commitEx) {
                this.logger.error("Publisher log  create failed during commit", commitEx);
            }
            this.closeResources(stmt);
        }
        return isCreated;
    }

    /**
     * For each entity ID in the collection, sets the given status, stamps MODIFIEDTIME as
     * Date.toString() text and MODIFIEDTIMESTAMP as a Timestamp of the same instant, and adds one
     * to TOTALRETRY. Rows already PROCESSED are excluded by the WHERE clause, so they keep their
     * status and retry count. Commit and return rules match create.
     */
    public boolean update(PublishEntity publishEntity, Connection conn) {
        boolean isUpdated = false;
        // The PROCESSED constant's toString is written into the SQL text, while every other value
        // is a bound parameter.
        String updateSql = "UPDATE " + publisherLogTable + " SET STATUS=?, MODIFIEDTIME=?, MODIFIEDTIMESTAMP=?, TOTALRETRY = TOTALRETRY+1 WHERE LUNACOLLECTIONID=? AND ENTITYID=? AND STATUS!='" + PublishEntity.statusType.PROCESSED + "'";

        PreparedStatement stmt = null;
        // One Date feeds both time columns, so for every ID in the call the text and the timestamp
        // describe the same moment.
        Date date = new Date();
        String currentTime = date.toString();
        Timestamp timestamp = new Timestamp(date.getTime());

        try {

            conn.setAutoCommit(false);
            stmt = conn.prepareStatement(updateSql);
            int n = publishEntity.getIds().size();

            for(int i = 0; i < n; ++i) {
                try {
                    stmt.setString(1, publishEntity.getStatus());
                    stmt.setString(2, currentTime);
                    stmt.setTimestamp(3, timestamp);
                    stmt.setString(4, publishEntity.getCollection().getId().toString());
                    stmt.setString(5, String.valueOf(publishEntity.getIds().get(i)));

                    // Changes every matching row, so if several non-processed rows share a
                    // collection and entity ID, all of them are updated.
                    stmt.execute();
                } catch (Exception entryEx) {
                    this.logger.error("Publisher log update failed for " + publishEntity.getIds().get(i), entryEx);
                }
            }
            isUpdated = true;
        } catch (Exception e) {
            this.logger.error("Publisher log update failed  ", e);
        } finally {
            try {
                conn.commit();
            } catch (SQLException commitEx) {
                this.logger.error("Publisher log  update  failed during commit", commitEx);
            }
            this.closeResources(stmt);
        }

        return isUpdated;
    }

    /**
     * Removes the collection's rows. With a null status every row of the collection goes;
     * otherwise only rows with that status go. Errors are logged, not thrown, and no commit is
     * issued here, so the outcome follows the connection's auto-commit setting.
     */
    public void deleteByStatus(LunaCollectionId collId, String status, Connection conn) {
        String deleteSql = "DELETE FROM " + publisherLogTable + " WHERE LUNACOLLECTIONID=?";
        if (status != null) {
            deleteSql = deleteSql + " AND STATUS=?";
        }

        PreparedStatement stmt = null;

        try {
            stmt = conn.prepareStatement(deleteSql);
            stmt.setString(1, collId.toString());
            if (status != null) {
                stmt.setString(2, status);
            }

            stmt.execute();
        } catch (Exception e) {
            this.logger.error("Delete failed for collId=" + collId.toString(), e);
        } finally {
            this.closeResources(stmt);
        }
    }

    /**
     * Counts rows with the given status, optionally limited to the collection IDs in cids; a null
     * cids counts across all collections. A blank status returns 0 without querying, and any
     * database error is logged and also yields 0.
     */
    public int getCountByStatus(List<String> cids, String status, Connection conn) {
        long startTime = System.currentTimeMillis();
        int count = 0;
        if (StringUtils.isBlank(status)) {
            return 0;
        }
        String selectSql = "SELECT COUNT(*) FROM " + publisherLogTable + " WHERE STATUS=? ";
        // Builds one placeholder per collection ID. For example, cids [a, b] gives AND
        // LUNACOLLECTIONID IN (?,?), bound below as parameters 2 and 3 after the status in
        // parameter 1.
        if (cids != null) {
            String condition = "AND LUNACOLLECTIONID IN (";
            for (int n = 0; n < cids.size(); n++) {
                if (n > 0) {
                    condition = condition + ",";
                }

                condition = condition + "?";
            }

            condition = condition + ")";
            selectSql = selectSql + condition;
        }

        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            pstmt = conn.prepareStatement(selectSql);
            pstmt.setString(1, status);
            if (cids != null) {
                for (int n = 0; n < cids.size(); n++) {
                    pstmt.setString(n + 2, cids.get(n));
                }
            }
            logger.debug("Running: " + selectSql);
            rs = pstmt.executeQuery();

            if (rs != null && rs.next()) {
                count = rs.getInt(1);
            }
        } catch (Exception e) {
            logger.error("Error in getCountByStatus()");
            e.printStackTrace();
        } finally {
            closeResources(pstmt, rs);
        }

        logger.debug("getCountByStatus() time elapsed: " + (System.currentTimeMillis() - startTime) + "ms");
        return count;
    }

    /**
     * Fetches up to pageSize rows with the status, highest IDs first, and returns them in
     * ascending ID order. It uses two queries: the first selects only IDs with the filters,
     * ordering and LIMIT, and the second loads full rows for exactly those IDs. A blank status
     * returns null, while no matching IDs gives an empty list.
     */
    public List<PublishEntity> getByStatusBeforeLastId(List<String> cids, String status, int pageSize, int lastId, Connection conn) {
        long startTime = System.currentTimeMillis();
        List<PublishEntity> entityList = new ArrayList<>();
        if (StringUtils.isBlank(status)) {
            return null;
        }
        String selectIdSql = "SELECT ID FROM " + publisherLogTable + " WHERE STATUS=? ";

        if (cids != null) {
            String condition = "AND LUNACOLLECTIONID IN (";
            for (int n = 0; n < cids.size(); n++) {
                if (n > 0) {
                    condition = condition + ",";
                }

                condition = condition + "?";
            }

            condition = condition + ")";

            // Keeps IDs below lastId only. A lastId of 0 or less, such as the -1 passed by
            // getByStatus, adds no upper bound.
            if (lastId > 0) {
                condition = condition + " AND ID < " + lastId;
            }

            selectIdSql = selectIdSql + condition;
        }

        selectIdSql = selectIdSql + " ORDER BY ID DESC, MODIFIEDTIMESTAMP DESC";

        // LIMIT 0,n takes the first n rows of the descending order, that is the n highest IDs. A
        // pageSize of 0 or less leaves the result unlimited.
        if (pageSize > 0) {
            selectIdSql = selectIdSql + " LIMIT 0," + pageSize;
        }

        PreparedStatement pstmt = null;
        PreparedStatement idPstmt = null;
        ResultSet rs = null;
        ResultSet idRs = null;
        List<Long> idList = new ArrayList<>();
        try {
            logger.debug("Running selectIdSql: " + selectIdSql);
            idPstmt = conn.prepareStatement(selectIdSql);
            idPstmt.setString(1, status);
            if (cids != null) {
                for (int n = 0; n < cids.size(); n++) {
                    idPstmt.setString(n + 2, cids.get(n));
                }
            }
            idRs = idPstmt.executeQuery();
            while (idRs.next()) {
                idList.add(idRs.getLong("ID"));
            }
        } catch (Exception e) {
            logger.error("Error in getByStatus()", e);
        } finally {
            closeResources(idPstmt, idRs);
        }

        // Returning here avoids building the second query with an empty IN list.
        if (idList.size() == 0) {
            return entityList;
        }

        // The IDs were read from the database as longs and are joined straight into the text,
        // giving for example ID IN (42,41,40).
        String selectAllSql = "SELECT * FROM " + publisherLogTable + " WHERE ID IN (" + StringUtils.join(idList, ",") + ") ORDER BY ID DESC, MODIFIEDTIMESTAMP DESC";
        try {
            pstmt = conn.prepareStatement(selectAllSql);

            logger.debug("Running selectAllSql: " + pstmt.toString());

            rs = pstmt.executeQuery();

            while (rs.next()) {
                String st = rs.getString("STATUS");
                String act = rs.getString("ACTION");
                // A STATUS or ACTION text that matches none of the listed constants leaves that
                // enum null in the built entity.
                PublishEntity.statusType sType = null;
                PublishEntity.actionType aType = null;
                if (st.equals(PublishEntity.statusType.ACTIVE.toString())) {
                    sType = PublishEntity.statusType.ACTIVE;
                } else if (st.equals(PublishEntity.statusType.PROCESSED.toString())) {
                    sType = PublishEntity.statusType.PROCESSED;
                } else if (st.equals(PublishEntity.statusType.FAILED.toString())) {
                    sType = PublishEntity.statusType.FAILED;
                }
                if (act.equals(PublishEntity.actionType.UPDATE.toString())) {
                    aType = PublishEntity.actionType.UPDATE;
                } else if (act.equals(PublishEntity.actionType.DELETE.toString())) {
                    aType = PublishEntity.actionType.DELETE;
                } else if (act.equals(PublishEntity.actionType.BATCH_UPDATE.toString())) {
                    aType = PublishEntity.actionType.BATCH_UPDATE;
                } else if (act.equals(PublishEntity.actionType.PURGE.toString())) {
                    aType = PublishEntity.actionType.PURGE;
                }
                // Each row looks up its collection through CollectionService, so there is one
                // lookup per row.
                entityList.add(new PublishEntity(
                        rs.getLong("USERID"),
                        CollectionService.getCollectionByLunaCollectionId(rs.getString("LUNACOLLECTIONID")),
                        rs.getString("ENTITYID"),
                        sType,
                        aType,
                        rs.getTimestamp("MODIFIEDTIMESTAMP"),
                        rs.getInt("ID")
                ));
            }
        } catch (Exception e) {
            logger.error("Error in getByStatus()", e);
        } finally {
            closeResources(pstmt, rs);
        }
        Collections.reverse(entityList); // Return as ASC
        logger.debug("getByStatusBeforeLastId() time elapsed: " + (System.currentTimeMillis() - startTime) + "ms");
        return entityList;
    }

    /**
     * Tells whether the zero-based pageNo is the final page for pageSize. With 25 rows and
     * pageSize 10, pageCount is 2 and the remainder 5, so page 2 is last; with 20 rows the
     * remainder is 0 and page 1 is last. With no rows the target is -1, which no accepted pageNo
     * equals. A negative pageNo or a non-positive pageSize returns false without counting.
     */
    public boolean isLastPage(List<String> cids, String status, int pageNo, int pageSize, Connection conn) {
        boolean isLastPage = false;
        if (pageNo < 0 || pageSize <= 0) {
            return isLastPage;
        }
        int total = getCountByStatus(cids, status, conn);
        int pageCount = total / pageSize;
        if (total % pageSize > 0) {
            isLastPage = (pageNo == pageCount);  // last page
        } else {
            isLastPage = (pageNo == pageCount - 1); // last page
        }
        return isLastPage;
    }

    /**
     * Returns the zero-based page pageNo of rows with the status, in ascending ID order,
     * optionally limited to cids. The last page goes through getByStatusBeforeLastId and other
     * pages through an offset query. A blank status returns null; database errors are logged and
     * the rows read so far are returned.
     */
    public List<PublishEntity> getByStatus(List<String> cids, String status, int pageNo, int pageSize, Connection conn) {
        long startTime = System.currentTimeMillis();
        List<PublishEntity> entityList = new ArrayList<>();
        if (StringUtils.isBlank(status)) {
            return null;
        }

        if (isLastPage(cids, status, pageNo, pageSize, conn)) {
            // Counted a second time here, separately from the count taken inside isLastPage.
            int total = getCountByStatus(cids, status, conn);
            // The last page holds the remainder, or a full page when the total divides evenly; for
            // example, 20 rows at pageSize 10 give 10.
            int lastPageSize = total % pageSize;
            if (lastPageSize == 0) {
                lastPageSize = pageSize;
            }
            // The last page is taken as the lastPageSize highest IDs, the same rows that the
            // offset over ID order below gives. Example: 25 rows, pageSize 10 and pageNo 2 give
            // the 5 highest IDs.
            return getByStatusBeforeLastId(cids, status, lastPageSize, -1, conn);
        }

        String selectSql = "SELECT * FROM " + publisherLogTable + " WHERE STATUS=? ";

        if (cids != null) {
            String condition = "AND LUNACOLLECTIONID IN (";
            for (int n = 0; n < cids.size(); n++) {
                if (n > 0) {
                    condition = condition + ",";
                }

                condition = condition + "?";
            }

            condition = condition + ")";
            selectSql = selectSql + condition;
        }

        selectSql = selectSql + " ORDER BY ID ASC";

        // Paging is zero-based: pageNo 1 with pageSize 10 gives LIMIT 10,10, which is rows 11 to
        // 20 in ID order. A negative offset or a pageSize of 0 or less leaves the query without
        // LIMIT, so every matching row is returned.
        int offset = pageSize * pageNo;
        if (offset >= 0 && pageSize > 0) {
            selectSql = selectSql + " LIMIT " + offset + "," + pageSize;
        }

        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            logger.debug("Running selectSql: " + selectSql);

            pstmt = conn.prepareStatement(selectSql);
            pstmt.setString(1, status);
            if (cids != null) {
                for (int n = 0; n < cids.size(); n++) {
                    pstmt.setString(n + 2, cids.get(n));
                }
            }
            rs = pstmt.executeQuery();

            while (rs.next()) {
                String st = rs.getString("STATUS");
                String act = rs.getString("ACTION");
                PublishEntity.statusType sType = null;
                PublishEntity.actionType aType = null;
                if (st.equals(PublishEntity.statusType.ACTIVE.toString())) {
                    sType = PublishEntity.statusType.ACTIVE;
                } else if (st.equals(PublishEntity.statusType.PROCESSED.toString())) {
                    sType = PublishEntity.statusType.PROCESSED;
                } else if (st.equals(PublishEntity.statusType.FAILED.toString())) {
                    sType = PublishEntity.statusType.FAILED;
                }
                if (act.equals(PublishEntity.actionType.UPDATE.toString())) {
                    aType = PublishEntity.actionType.UPDATE;
                } else if (act.equals(PublishEntity.actionType.DELETE.toString())) {
                    aType = PublishEntity.actionType.DELETE;
                } else if (act.equals(PublishEntity.actionType.BATCH_UPDATE.toString())) {
                    aType = PublishEntity.actionType.BATCH_UPDATE;
                } else if (act.equals(PublishEntity.actionType.PURGE.toString())) {
                    aType = PublishEntity.actionType.PURGE;
                }
                entityList.add(new PublishEntity(
                        rs.getLong("USERID"),
                        CollectionService.getCollectionByLunaCollectionId(rs.getString("LUNACOLLECTIONID")),
                        rs.getString("ENTITYID"),
                        sType,
                        aType,
                        rs.getTimestamp("MODIFIEDTIMESTAMP"),
                        rs.getInt("ID")
                ));
            }

        } catch (Exception e) {
            logger.error("Error in getByStatus()");
            e.printStackTrace();
        } finally {
            closeResources(pstmt, rs);
        }

        logger.debug("getByStatus() time elapsed: " + (System.currentTimeMillis() - startTime) + "ms");
        return entityList;
    }

    /*
    Fills MODIFIEDTIMESTAMP for existing rows by parsing their MODIFIEDTIME string,
    committing and pausing after every BATCH_SIZE_BEFORE_SLEEP rows.
    */
    public void addTimeStamp(Connection conn) {
        DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss");

        // Returns at once when a run is already in progress on this instance.
        if (populateTimestampRunning) {
            return;
        }
        populateTimestampRunning = true;
        long startTime = System.currentTimeMillis();
        String selectSql = "SELECT * FROM " + publisherLogTable + " WHERE MODIFIEDTIMESTAMP is null AND MODIFIEDTIME is not null";


        PreparedStatement pstmt = null;
        PreparedStatement pstmt2 = null;
        ResultSet rs = null;
        try {
            conn.setAutoCommit(false);

            // A scrollable result set is needed so that last() and getRow() can count the rows
            // before beforeFirst() rewinds them.
            pstmt = conn.prepareStatement(selectSql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);

            rs = pstmt.executeQuery();
            if (rs != null) {
                rs.beforeFirst();
                rs.last();
                int size = rs.getRow();
                logger.info("Number of rows to be updated: " + size);
                System.out.println("Number of rows to be updated: " + size);
                rs.beforeFirst();
            }
            int rowNumber = 0;
            while (rs.next()) {
                rowNumber++;
                logger.debug("Updating row: " + rowNumber);
                // The update below matches each row by all of its copied columns rather than by
                // ID, so rows identical in those columns all receive the timestamp.
                LocalDateTime now = LocalDateTime.now();
                System.out.println(dtf.format(now) + ": Updating row: " + rowNumber);
                String st = rs.getString("STATUS");
                String act = rs.getString("ACTION");
                long userID = rs.getLong("USERID");
                String cid = rs.getString("LUNACOLLECTIONID");
                String eid = rs.getString("ENTITYID");
                String create = rs.getString("CREATIONTIME");
                String mod = rs.getString("MODIFIEDTIME");

                // original format is like "Tue Jun 27 16:39:40 -0700 2017"
                SimpleDateFormat sdf = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", new Locale("us"));
                // The parse call sits outside the inner try. A MODIFIEDTIME text that does not fit
                // the pattern therefore ends the whole loop through the outer catch, and rows
                // updated before it are still committed in the finally block.
                java.util.Date date = sdf.parse(mod);
                Timestamp mysqlTimestamp = new Timestamp(date.getTime());

                String updateSql = "UPDATE " + publisherLogTable + " SET MODIFIEDTIMESTAMP=? WHERE STATUS=? AND ACTION=? AND USERID=? AND LUNACOLLECTIONID=? AND ENTITYID=? AND CREATIONTIME=? AND MODIFIEDTIME=?";
                try {
                    // A fresh statement is prepared for every row and closed in the finally block
                    // below.
                    pstmt2 = conn.prepareStatement(updateSql);

                    pstmt2.setTimestamp(1, mysqlTimestamp);
                    pstmt2.setString(2, st);
                    pstmt2.setString(3, act);
                    pstmt2.setLong(4, userID);
                    pstmt2.setString(5, cid);
                    pstmt2.setString(6, eid);
                    pstmt2.setString(7, create);
                    pstmt2.setString(8, mod);

                    pstmt2.execute();
                    // Every 1000th row commits the work so far and pauses one second. Rows after
                    // the last multiple wait for the commit in the outer finally block.
                    if (rowNumber % BATCH_SIZE_BEFORE_SLEEP == 0) {
                        conn.commit();
                        logger.debug("Thread sleep for seconds: " + SLEEP_TIME_SECONDS);
                        System.out.println("Thread sleep for seconds: " + SLEEP_TIME_SECONDS);
                        Thread.sleep(SLEEP_TIME_SECONDS * 1000);
                    }
                } catch (Exception e) {
                    logger.error("Error setting timestamp " + mysqlTimestamp, e);
                    e.printStackTrace();
                } finally {
                    closeResources(pstmt2);
                    pstmt2 = null;
                }
            }

        } catch (Exception e) {
            logger.error("Error in addTimeStamp()", e);
            e.printStackTrace();
        } finally {
            // Commits whatever is pending and puts the connection back in auto-commit mode. The
            // running flag is cleared afterwards so a later call can run.
            try {
                conn.commit();
                conn.setAutoCommit(true);
            } catch (SQLException e) {
                logger.error("Publisher log create failed during commit", e);
                e.printStackTrace();
            }
            closeResources(pstmt2);
            closeResources(pstmt);
            populateTimestampRunning = false;
        }
        logger.debug("addTimeStamp() time elapsed: " + (System.currentTimeMillis() - startTime) + "ms");
        System.out.println("addTimeStamp() time elapsed: " + (System.currentTimeMillis() - startTime) + "ms");
    }

    /**
     * Deletes publish-log rows except each entity's newest row (highest ID per ENTITYID) and rows
     * whose MODIFIEDTIMESTAMP falls within the last year. The IDs to keep are gathered in a
     * temporary table, then the rest are deleted batchSize rows at a time, with a commit after
     * each batch, until a batch deletes nothing. On an error the open transaction is rolled back,
     * but earlier committed batches stay deleted.
     */
    private void cleanupPublisherLogSafely(int batchSize) throws SQLException {
        logger.info("Starting full cleanup of ll_publisherlog safely...");
        long startTime = System.currentTimeMillis();

        PreparedStatement pstmt = null;
        Statement stmt = null;

        Connection conn = getConnection();
        try {
            conn.setAutoCommit(false); // Start transaction for setup

            stmt = conn.createStatement();

            // 1. Create temp table
            logger.info("Creating temp table log_ids_to_keep...");
            stmt.execute("CREATE TEMPORARY TABLE log_ids_to_keep (ID BIGINT PRIMARY KEY)");

            // 2. Insert latest ID per ENTITYID
            logger.info("Inserting latest IDs per ENTITYID...");
            // MAX(ID) per ENTITYID keeps the newest row of every entity, whatever its age or
            // collection.
            stmt.executeUpdate("INSERT INTO log_ids_to_keep (ID) SELECT MAX(ID) FROM " + publisherLogTable + " GROUP BY ENTITYID");

            // 3. Insert IDs modified in the last 1 year
            logger.info("Inserting IDs from last 1 year...");
            // INSERT IGNORE skips IDs already placed by the previous step, which the primary key
            // would otherwise reject. Rows with a null MODIFIEDTIMESTAMP are not kept by this
            // step.
            stmt.executeUpdate("INSERT IGNORE INTO log_ids_to_keep (ID) SELECT ID FROM " + publisherLogTable + " WHERE MODIFIEDTIMESTAMP >= NOW() - INTERVAL 1 YEAR");

            conn.commit(); // Commit temp table setup (outside batch loop)

            logger.info("Starting batch deletion...");

            // The extra derived table temp_delete_set lets the inner SELECT read the same table
            // the DELETE changes and apply LIMIT, which MySQL refuses inside a plain IN subquery.
            String deleteSql = "DELETE FROM " + publisherLogTable + " WHERE ID IN (" +
                               "   SELECT ID FROM (" +
                               "     SELECT ID FROM " + publisherLogTable +
                               "     WHERE ID NOT IN (SELECT ID FROM log_ids_to_keep)" +
                               "     LIMIT ?" +
                               "   ) AS temp_delete_set" +
                               " )";

            int totalDeleted = 0;
            int deleted = 0;

            // With batchSize 50000 and 120000 rows to remove, the batches delete 50000, 50000,
            // 20000 and 0, sleeping one second after each of the first three.
            do {
                pstmt = conn.prepareStatement(deleteSql);
                pstmt.setInt(1, batchSize);
                deleted = pstmt.executeUpdate();
                conn.commit(); // Commit each batch immediately

                totalDeleted += deleted;
                logger.warn("Deleted " + deleted + " rows in this batch. Total deleted so far: " + totalDeleted);

                if (deleted > 0) {
                    Thread.sleep(1000); // Sleep only if last batch deleted something
                }
            } while (deleted > 0);
        } catch (Exception e) {
            logger.error("Error during cleanupPublisherLogSafely()", e);
            try {
                conn.rollback();
            } catch (SQLException rollbackEx) {
                logger.error("Rollback failed during cleanup", rollbackEx);
            }
        } finally {
            closeResources(pstmt);
            closeResources(stmt);
            try {
                conn.setAutoCommit(true);
            } catch (SQLException e) {
                logger.error("Failed to reset autoCommit after cleanup", e);
            }
        }
        logger.info("cleanupPublisherLogSafely() completed. Total time: " + (System.currentTimeMillis() - startTime) + " ms");
    }

    /**
     * Runs cleanupPublisherLogSafely once, with batches of 50000 rows, twelve hours after this
     * call, on a new single-thread scheduler made for that call. The task shuts its scheduler down
     * in finally, so the thread ends after the run whether or not it failed. Errors from the run
     * are logged, not passed back to the caller.
     */
    public void scheduleCleanupAfterStartup() throws SQLException {
        ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
        logger.info("Scheduling cleanupPublisherLogSafely() to run in the future.");
        Runnable cleanupTask = () -> {
            logger.info("Running scheduled cleanupPublisherLogSafely task...");
            try {
                cleanupPublisherLogSafely(50000);
            } catch (Exception e) {
                logger.error("Scheduled cleanup task failed", e);
            } finally {
                scheduler.shutdown();
            }
        };
        long delayHours = 12; // Delay execution by 12 hours
        scheduler.schedule(cleanupTask, delayHours, TimeUnit.HOURS);
        logger.warn("Scheduled cleanupPublisherLogSafely() to run in " + delayHours + " hours.");
    }

    public String getPublisherLogTable() {
        return publisherLogTable;
    }

    /**
     * An instance method that writes the static field, so the new name applies to every instance
     * and to every statement built after it.
     */
    public void setPublisherLogTable(String publisherLogTable) {
        LibraryPublisherLoggerDao.publisherLogTable = publisherLogTable;
    }
}
