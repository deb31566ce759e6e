/*
 * Stores, updates, deletes and reads media-batch rows in a table whose name is held in a static
 * field set through setMediaBatchTable and spliced into every SQL string. Rows are keyed by a
 * collection triple (unique collection id, institution id and a collection id parsed from a String
 * to int) plus a batchId. New batch ids come from an in-memory counter that getInstance seeds from
 * MAX(batchId) and getNewBatchId increments. Callers supply and keep ownership of the Connection
 * for every public method, and each method closes only the statements and result sets it opened.
 * Most readers skip rows whose batchStatus is negative and rebuild MediaBatch objects from the
 * selected columns.
 */
package com.selmevia.inscribe.dao;

import com.selmevia.inscribe.domain.Collection;
import com.selmevia.inscribe.domain.Lps;
import com.selmevia.inscribe.domain.LunaCollectionId;
import com.selmevia.inscribe.domain.MediaBatch;
import com.selmevia.inscribe.service.CollectionService;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * The constructor is private and empty, so the only state is held in static fields, and every
 * caller of getInstance shares the same table name and id counter.
 */
public class CcMediaBatchDao extends BaseDao {

	/**
	 * Declared volatile so that a thread that sees a non-null instance also sees the counter value
	 * that was seeded before the instance was published.
	 */
	private static volatile CcMediaBatchDao thisInstance = null;

	/**
	 * Holds the highest batch id handed out so far. -1 means it has not been seeded yet;
	 * getLastBatchId raises any negative value to 0.
	 */
	private static long lastBatchId = -1;

	private static final Logger log = Logger.getLogger(CcMediaBatchDao.class);

	/**
	 * Spliced into the SQL text rather than bound as a parameter, so it must be set before any
	 * query runs; until then the SQL names a null table.
	 */
	private static String mediaBatchTable;

	/**
	 * Uses double-checked locking so that the lock is taken only while the instance is still null,
	 * and the counter is seeded exactly once here.
	 */
	public static CcMediaBatchDao getInstance() {
		if (thisInstance == null) {
			synchronized (CcMediaBatchDao.class) {
				if (thisInstance == null) {
					CcMediaBatchDao instance = new CcMediaBatchDao();
					// The counter is seeded before the instance is assigned, so no thread can
					// reach getNewBatchId through this instance before seeding has run.
					lastBatchId = instance.getLastBatchId();
					thisInstance = instance;
				}
			}
		}
		return thisInstance;
	}


	private CcMediaBatchDao() {
	}

	/**
	 * Passes true, so the batch always gets a fresh id from the counter and any id already on the
	 * object is replaced.
	 */
	public long createNewBatch(MediaBatch mediaBatch, Connection conn)
			throws SQLException {
		return createNewBatch(mediaBatch, conn, true);
	}

	/**
	 * Inserts one row and returns its batch id, writing that id back onto mediaBatch.
	 * startingMediaId is fixed to -1 in the SQL, so 14 columns take 13 placeholders, matching the
	 * 13 setter calls in order. With isCreateNewId false the caller's id is used and the counter
	 * does not move.
	 */
	public long createNewBatch(MediaBatch mediaBatch, Connection conn,
			boolean isCreateNewId) throws SQLException {
		long newBatchId = -1;
		PreparedStatement pstmt = null;
		String query = "INSERT INTO "
				+ mediaBatchTable
				+ "(uniqueCollectionId, institutionid, collectionid, batchId, batchName, batchStatus, resolutionProfileId, destDir, lpsDir, mappingFieldId, urlPrefix, startingMediaId, batchType, userId) "
				+ "values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, -1, ?, ? )";
		try {
			pstmt = conn.prepareStatement(query);
			if (isCreateNewId) {
				// The counter is advanced before the insert runs, so if the insert throws, this id
				// is used up and the next call gets the one after it.
				newBatchId = getNewBatchId();
			} else {
				newBatchId = mediaBatch.getBatchId();
			}

			int i = 1;
			pstmt.setInt(i++, mediaBatch.getCollection().getId()
					.getUniqueCollectionId());
			pstmt.setString(i++, mediaBatch.getCollection().getId()
					.getInstitutionId());
			// The collection id is stored as a String. A non-numeric value throws
			// NumberFormatException before execution, and the finally block still closes the
			// statement.
			pstmt.setInt(i++,
					Integer.parseInt(mediaBatch.getCollection().getId()
							.getCollectionId()));
			pstmt.setLong(i++, newBatchId);
			pstmt.setString(i++, mediaBatch.getBatchName());
			pstmt.setInt(i++, mediaBatch.getBatchStatus());
			pstmt.setInt(i++, mediaBatch.getResolutionProfileId());
			pstmt.setString(i++, mediaBatch.getDestDir());
			// A batch with no Lps value gets one derived from its new id. The value is checked
			// again afterwards, and a value that is still null is written as SQL NULL.
			if (mediaBatch.getLps() == null
					|| mediaBatch.getLps().getLpsValue() == null) {
				mediaBatch.setLps(newBatchId);
			}
			if (mediaBatch.getLps().getLpsValue() != null) {
				pstmt.setString(i++, mediaBatch.getLps().getLpsValue());
			} else {
				pstmt.setNull(i++, Types.VARCHAR);
			}
			pstmt.setLong(i++, mediaBatch.getMappingFieldId());
			pstmt.setString(i++, mediaBatch.getUrlPrefix());
			pstmt.setInt(i++, mediaBatch.getBatchType());
			// A user id of 0 or below is stored as NULL. For example, userId 0 gives NULL and
			// userId 7 gives 7.
			if (mediaBatch.getUserId() > 0) {
				pstmt.setLong(i++, mediaBatch.getUserId());
			} else {
				pstmt.setNull(i++, Types.BIGINT);
			}

			pstmt.execute();

			// The id is copied onto the object only after execute returns, so a failed insert
			// leaves the object's batchId unchanged, although its Lps may already have been set.
			mediaBatch.setBatchId(newBatchId);

		} finally {
			closeResources(pstmt);
		}
		return mediaBatch.getBatchId();
	}

	/**
	 * Writes only batchStatus, matching the row on the full four-part key. It returns false
	 * without touching the database when batchId is 0 or below, and true when at least one row was
	 * updated.
	 */
	public boolean updateBatch(MediaBatch mediaBatch, Connection conn)
			throws SQLException {
		boolean isUpdateSuccessful = false;

		if (mediaBatch.getBatchId() > 0) {
			StringBuffer updateSql = new StringBuffer("UPDATE ");
			updateSql.append(mediaBatchTable);
			updateSql.append(" SET batchStatus = ? ");
			updateSql
					.append("WHERE uniqueCollectionId = ? AND institutionid = ? AND collectionid = ? AND batchId = ?");

			PreparedStatement pstmt = null;

			try {
				pstmt = conn.prepareStatement(updateSql.toString());
				int i = 1;
				pstmt.setInt(i++, mediaBatch.getBatchStatus());
				pstmt.setLong(i++, mediaBatch.getCollection().getId()
						.getUniqueCollectionId());
				pstmt.setString(i++, mediaBatch.getCollection().getId()
						.getInstitutionId());
				pstmt.setInt(i++,
						Integer.parseInt(mediaBatch.getCollection().getId()
								.getCollectionId()));
				pstmt.setLong(i++, mediaBatch.getBatchId());

				if (pstmt.executeUpdate() > 0) {
					isUpdateSuccessful = true;
				}

			} finally {
				closeResources(pstmt);
			}
		}

		return isUpdateSuccessful;
	}

	/**
	 * Renames a batch, matched on the same four-part key. As in the status updates, an unsaved
	 * batch (batchId of 0 or below) issues no SQL and yields false.
	 */
	public boolean updateBatchName(MediaBatch mediaBatch, Connection conn)
			throws SQLException {
		boolean isUpdateSuccessful = false;

		if (mediaBatch.getBatchId() > 0) {
			StringBuffer updateSql = new StringBuffer("UPDATE "
					+ mediaBatchTable + " SET batchname = ? ");
			updateSql
					.append("WHERE uniqueCollectionId = ? AND institutionid = ? AND collectionid = ? AND batchId = ?");

			PreparedStatement pstmt = null;

			try {
				pstmt = conn.prepareStatement(updateSql.toString());
				int i = 1;
				pstmt.setString(i++, mediaBatch.getBatchName());
				pstmt.setLong(i++, mediaBatch.getCollection().getId()
						.getUniqueCollectionId());
				pstmt.setString(i++, mediaBatch.getCollection().getId()
						.getInstitutionId());
				pstmt.setInt(i++,
						Integer.parseInt(mediaBatch.getCollection().getId()
								.getCollectionId()));
				pstmt.setLong(i++, mediaBatch.getBatchId());

				if (pstmt.executeUpdate() > 0) {
					isUpdateSuccessful = true;
				}

			} finally {
				closeResources(pstmt);
			}
		}

		return isUpdateSuccessful;
	}

	/**
	 * Sets batchStatus on the row matched by the four-part key. It returns true only if
	 * executeUpdate reports at least one affected row.
	 */
	public boolean updateBatchStatus(MediaBatch mediaBatch, Connection conn)
			throws SQLException {
		boolean isUpdateSuccessful = false;

		if (mediaBatch.getBatchId() > 0) {
			StringBuffer updateSql = new StringBuffer("UPDATE "
					+ mediaBatchTable + " SET batchstatus = ? ");
			updateSql
					.append("WHERE uniqueCollectionId = ? AND institutionid = ? AND collectionid = ? AND batchId = ?");

			PreparedStatement pstmt = null;

			try {
				pstmt = conn.prepareStatement(updateSql.toString());
				int i = 1;
				pstmt.setInt(i++, mediaBatch.getBatchStatus());
				pstmt.setLong(i++, mediaBatch.getCollection().getId()
						.getUniqueCollectionId());
				pstmt.setString(i++, mediaBatch.getCollection().getId()
						.getInstitutionId());
				pstmt.setInt(i++,
						Integer.parseInt(mediaBatch.getCollection().getId()
								.getCollectionId()));
				pstmt.setLong(i++, mediaBatch.getBatchId());

				if (pstmt.executeUpdate() > 0) {
					isUpdateSuccessful = true;
				}

			} finally {
				closeResources(pstmt);
			}
		}
		return isUpdateSuccessful;
	}

	/**
	 * Looks a row up by batchId alone, without the collection key. It returns -1 for a batchId of
	 * 0 or below or when no row matches, and the first row's status when several match.
	 */
	public int getBatchStatus(long batchId, Connection conn)
			throws SQLException {
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		int status = -1;

		if (batchId > 0) {
			StringBuffer query = new StringBuffer("SELECT batchstatus FROM "
					+ mediaBatchTable);
			query.append(" WHERE batchId = ?");
			try {
				pstmt = conn.prepareStatement(query.toString());
				int i = 1;
				pstmt.setLong(i++, batchId);

				rs = pstmt.executeQuery();
				if (rs != null) {
					if (rs.next()) {
						status = rs.getInt("batchstatus");
					}
				}
			} catch (Exception e) {
				// any failure leaves the status at -1
			} finally {
				closeResources(pstmt);
			}
		}
		return status;
	}

	/**
	 * Deletes every row with this batchId in any collection, without a range check on the id. It
	 * returns true if at least one row was removed, and SQL errors propagate to the caller.
	 */
	public boolean deleteMediaBatchById(long batchId, Connection conn)
			throws SQLException {
		boolean isMediaBatchDeleted = false;

		String deleteSql = "DELETE FROM " + mediaBatchTable
				+ " WHERE batchId = ?";
		PreparedStatement pstmt = null;

		try {
			pstmt = conn.prepareStatement(deleteSql);
			pstmt.setLong(1, batchId);
			isMediaBatchDeleted = pstmt.executeUpdate() > 0;

		} finally {
			closeResources(pstmt);
		}

		return isMediaBatchDeleted;
	}

	/**
	 * Removes all of the collection's batches, including those with a negative status, since there
	 * is no status filter. The catch rethrows the same exception, and the finally block closes the
	 * statement either way.
	 */
	public void deleteAllByCollection(LunaCollectionId lunaCollectionId,
			Connection conn) throws SQLException {
		StringBuilder deleteSql = new StringBuilder("DELETE  FROM ").append(
				mediaBatchTable).append(
				" WHERE  uniqueCollectionId = ?  AND ").append(
				"institutionid = ? and collectionid = ?");

		PreparedStatement pstmt = null;
		try {
			pstmt = conn.prepareStatement(deleteSql.toString());
			pstmt.setInt(1, lunaCollectionId.getUniqueCollectionId());
			pstmt.setString(2, lunaCollectionId.getInstitutionId());
			pstmt.setInt(3,
					Integer.parseInt(lunaCollectionId.getCollectionId()));
			pstmt.executeUpdate();

		} catch (SQLException e) {
			throw e;
		} finally {
			closeResources(pstmt);
		}
	}

	/**
	 * Unlike the lookups by name and by lpsDir, this query has no batchStatus filter, so a batch
	 * with a negative status is still returned. It returns null when no row matches or when any
	 * exception occurs, because the error is logged and not rethrown.
	 */
	public MediaBatch getMediaBatchByBatchId(long id, Collection collection,
			Connection conn) throws SQLException {
		StringBuilder selectSql = new StringBuilder(
				"SELECT a.batchName, a.batchStatus, a.userId, ").append(
				"a.resolutionProfileId, ").append(
				" a.destDir, a.lpsDir, a.mappingFieldId, a.batchType FROM ")
				.append(mediaBatchTable).append(" a  WHERE batchId=? AND ")
				.append(" a.INSTITUTIONID = ? AND ").append(
						"a.COLLECTIONID = ? AND  a.UNIQUECOLLECTIONID = ?  ");

		PreparedStatement pstmt = null;
		ResultSet rs = null;

		MediaBatch mediaBatch = null;

		try {
			pstmt = conn.prepareStatement(selectSql.toString());

			int i = 1;
			pstmt.setLong(i++, id);
			pstmt.setString(i++, collection.getId().getInstitutionId());
			pstmt.setInt(i++,
					Integer.parseInt(collection.getId().getCollectionId()));
			pstmt.setLong(i++, collection.getId().getUniqueCollectionId());

			rs = pstmt.executeQuery();
			if (rs != null) {
				if (rs.next()) {
					// The row carries no batchId column, so the id the caller asked for is set on
					// the object afterwards.
					mediaBatch = new MediaBatch(collection, rs
							.getString("batchName"),
							rs.getInt("batchStatus"), rs.getLong("userId"),
							rs.getInt("resolutionProfileId"), new Lps(rs
									.getString("lpsDir")), rs
									.getString("destDir"), rs
									.getInt("batchType"), null);
					mediaBatch.setBatchId(id);
				}
			}
		} catch (Exception e) {
			log.error("Error in getMediaBatchByBatchId()");
			e.printStackTrace();
		} finally {
			closeResources(pstmt, rs);
		}
		return mediaBatch;
	}

	/**
	 * Looks up batches of type 0 only.
	 */
	public MediaBatch getMediaBatchByName(String name, Collection collection,
			Connection conn) throws SQLException {
		return getMediaBatchByName(name, 0, collection, conn);
	}

	/**
	 * Returns the first row that matches the name, collection and type with a status of 0 or more.
	 * It returns null when nothing matches or when any exception is raised, since the error is
	 * logged and swallowed.
	 */
	public MediaBatch getMediaBatchByName(String name, int batchType,
			Collection collection, Connection conn) throws SQLException {
		StringBuilder selectSql = new StringBuilder(
				"SELECT a.batchId, a.batchStatus, a.userId, ").append(
				"a.resolutionProfileId, ").append(
				" a.destDir, a.lpsDir, a.mappingFieldId, a.batchType FROM ")
				.append(mediaBatchTable).append(" a  WHERE batchName=? AND ")
				.append("a.uniqueCollectionId = ?").append(
						" AND a.institutionid = ? and ").append(
						"a.collectionid = ? AND batchType = ? AND ").append(
						"batchStatus >= 0");

		PreparedStatement pstmt = null;
		ResultSet rs = null;

		MediaBatch mediaBatch = null;

		try {
			pstmt = conn.prepareStatement(selectSql.toString());

			int i = 1;
			pstmt.setString(i++, name);
			pstmt.setInt(i++, collection.getId().getUniqueCollectionId());
			pstmt.setString(i++, collection.getId().getInstitutionId());
			pstmt.setInt(i++,
					Integer.parseInt(collection.getId().getCollectionId()));
			pstmt.setInt(i++, batchType);

			rs = pstmt.executeQuery();
			if (rs != null) {
				if (rs.next()) {
					mediaBatch = new MediaBatch(collection, name, rs
							.getInt("batchStatus"), rs.getLong("userId"), rs
							.getInt("resolutionProfileId"), new Lps(rs
							.getString("lpsDir")), rs.getString("destDir"), rs
							.getInt("batchType"), null);
					mediaBatch.setBatchId(rs.getLong("batchId"));
				}
			}
		} catch (Exception e) {
			log.error("Error in getMediaBatchByBatchId()");
			e.printStackTrace();
		} finally {
			closeResources(pstmt, rs);
		}
		return mediaBatch;
	}

	/**
	 * Returns every batch in the collection with a non-negative status. An empty result gives an
	 * empty list, and SQL errors propagate because there is no catch.
	 */
	public List<MediaBatch> getMediaBatchesByCollection(Collection collection,
			int batchType, Connection conn) throws SQLException {
		StringBuilder selectSql = new StringBuilder(
				"SELECT batchId, batchName, batchStatus, userId, ").append(
				"resolutionProfileId, ").append(
				"destDir, lpsDir, batchType FROM ").append(mediaBatchTable)
				.append(" WHERE uniqueCollectionId = ?  AND ").append(
						"institutionid = ? and collectionid = ? AND ").append(
						"batchStatus >= 0 ");
		// Passing -1 means any type. The clause and its parameter are added under the same test,
		// so the placeholder count stays right: batchType 1 binds 4 values and -1 binds 3.
		if (batchType != -1) {
			selectSql.append("AND batchType = ?");
		}

		PreparedStatement pstmt = null;
		ResultSet rs = null;
		MediaBatch mediaBatch;

		List<MediaBatch> mediaBatchList = null;

		try {
			pstmt = conn.prepareStatement(selectSql.toString());

			int i = 1;
			pstmt.setInt(i++, collection.getId().getUniqueCollectionId());
			pstmt.setString(i++, collection.getId().getInstitutionId());
			pstmt.setInt(i++,
					Integer.parseInt(collection.getId().getCollectionId()));
			if (batchType != -1) {
				pstmt.setInt(i++, batchType);
			}

			rs = pstmt.executeQuery();
			if (rs != null) {
				mediaBatchList = new ArrayList<MediaBatch>();
				while (rs.next()) {
					String lpsDir = rs.getString("lpsDir");
					mediaBatch = new MediaBatch(collection, rs
							.getString("batchName"), rs.getInt("batchStatus"),
							rs.getLong("userId"), rs
									.getInt("resolutionProfileId"), new Lps(
									lpsDir), rs.getString("destDir"), rs
									.getInt("batchType"), null);
					mediaBatch.setBatchId(rs.getLong("batchId"));
					mediaBatchList.add(mediaBatch);
				}
			}
		} finally {
			closeResources(pstmt, rs);
		}

		return mediaBatchList;
	}

	/**
	 * Only batches of type 0 that belong to the given user are returned. userId is not selected,
	 * so the argument is copied into each object.
	 */
	public List<MediaBatch> getMediaBatchesByUser(Collection collection,
			long userId, Connection conn) throws SQLException {
		StringBuilder selectSql = new StringBuilder(
				"SELECT batchId, batchName, batchStatus,  resolutionProfileId, ")
				.append("destDir, lpsDir, batchType FROM ")
				.append(mediaBatchTable)
				.append(" WHERE uniqueCollectionId = ?  AND ")
				.append("institutionid = ? and collectionid = ? AND ").append(
						"batchStatus >= 0 ").append("AND userId = ? AND ")
				.append("batchType = 0");

		PreparedStatement pstmt = null;
		ResultSet rs = null;
		MediaBatch mediaBatch;

		List<MediaBatch> mediaBatchList = null;
		
		try {
			int i = 1;
			pstmt = conn.prepareStatement(selectSql.toString());
			pstmt.setInt(i++, collection.getId().getUniqueCollectionId());
			pstmt.setString(i++, collection.getId().getInstitutionId());
			pstmt.setInt(i++,
					Integer.parseInt(collection.getId().getCollectionId()));
			pstmt.setLong(i++, userId);
			rs = pstmt.executeQuery();
			if (rs != null) {
				mediaBatchList = new ArrayList<MediaBatch>();
				while (rs.next()) {
					mediaBatch = new MediaBatch(collection, rs
							.getString("batchName"), rs.getInt("batchStatus"),
							userId, rs.getInt("resolutionProfileId"), new Lps(
									rs.getString("lpsDir")), rs
									.getString("destDir"), rs
									.getInt("batchType"), null);
					mediaBatch.setBatchId(rs.getLong("batchId"));
					mediaBatchList.add(mediaBatch);
				}
			}
		} finally {
			closeResources(pstmt, rs);
		}
		
		

		return mediaBatchList;
	}
	
	/**
	 * Spans all collections. For each row, the Collection is rebuilt from the row's three key
	 * columns through CollectionService, so every row costs one extra lookup.
	 */
	public List<MediaBatch> getMediaBatchesByStatus(int status, Connection conn) throws SQLException {
		StringBuilder selectSql = new StringBuilder(
				"SELECT institutionId, collectionId, uniqueCollectionId, batchId, batchName, batchStatus, userId,  resolutionProfileId, ")
				.append("destDir, lpsDir, batchType FROM ")
				.append(mediaBatchTable)
				.append(" WHERE batchStatus = ? ")
				;

		PreparedStatement pstmt = null;
		ResultSet rs = null;
		MediaBatch mediaBatch;

		List<MediaBatch> mediaBatchList = null;
		
		try {
			int i = 1;
			pstmt = conn.prepareStatement(selectSql.toString());
			pstmt.setInt(i++, status);
			rs = pstmt.executeQuery();
			if (rs != null) {
				mediaBatchList = new ArrayList<MediaBatch>();
				while (rs.next()) {
					String iid = rs.getString("institutionId");
					// String.valueOf turns a SQL NULL collectionId into the text "null" rather
					// than a null reference.
					String cid = String.valueOf(rs.getString("collectionId"));
					int ucid = rs.getInt("uniqueCollectionId");
					LunaCollectionId lcid = new LunaCollectionId(iid, cid, ucid);
					Collection c = CollectionService.getCollectionById(lcid);
					
					mediaBatch = new MediaBatch(c, rs
							.getString("batchName"), rs.getInt("batchStatus"),
							rs.getLong("userId"), rs.getInt("resolutionProfileId"), new Lps(
									rs.getString("lpsDir")), rs
									.getString("destDir"), rs
									.getInt("batchType"), null);
					mediaBatch.setBatchId(rs.getLong("batchId"));
					mediaBatch.setBatchStatus(status);
					mediaBatchList.add(mediaBatch);
				}
			}
		} finally {
			closeResources(pstmt, rs);
		}
		return mediaBatchList;
	}

	/**
	 * lpsDir is not selected; the caller's value is reused to build the Lps. Only the first
	 * matching row is returned, and the result is null when there is none.
	 */
	public MediaBatch getMediaBatchByLpsDir(Collection collection,
			String lpsDir, Connection conn) throws SQLException {
		StringBuilder selectSql = new StringBuilder(
				"SELECT batchId, batchName, batchStatus,  resolutionProfileId, ").append(
				"destDir, userId, batchType FROM ").append(mediaBatchTable)
				.append(" a WHERE uniqueCollectionId = ?  AND ")
				.append("a.institutionid = ? and a.collectionid = ? AND ")
				.append("batchStatus >= 0 ")
				.append(" AND a.lpsDir = ? ");

		PreparedStatement pstmt = null;
		ResultSet rs = null;
		MediaBatch mediaBatch = null;

		try {
			pstmt = conn.prepareStatement(selectSql.toString());

			pstmt.setInt(1, collection.getId().getUniqueCollectionId());
			pstmt.setString(2, collection.getId().getInstitutionId());
			pstmt.setInt(3,
					Integer.parseInt(collection.getId().getCollectionId()));
			pstmt.setString(4, lpsDir);

			rs = pstmt.executeQuery();
			if (rs != null) {
				if (rs.next()) {
					mediaBatch = new MediaBatch(collection, rs
							.getString("batchName"),
							rs.getInt("batchStatus"), rs.getLong("userId"), rs
									.getInt("resolutionProfileId"), new Lps(
									lpsDir), rs.getString("destDir"), rs
									.getInt("batchType"), null);
					mediaBatch.setBatchId(rs.getLong("batchId"));
				}
			}
		} finally {
			closeResources(pstmt, rs);
		}
		return mediaBatch;
	}

	/**
	 * Matches the authority name against the urlPrefix column, for batches of type 2 with a
	 * non-negative status. Exceptions are printed, not thrown, so the result is null if the
	 * failure happens before the list exists, or a partial list if it happens while rows are being
	 * read.
	 */
	public List<MediaBatch> getBatchesByAuthorityName(Collection collection,
			String authorityName, Connection conn) throws SQLException {
		StringBuilder selectSql = new StringBuilder(
				"SELECT batchId, batchName, batchStatus, userId, ").append(
				"resolutionProfileId, ").append(
				"destDir, lpsDir, batchType FROM ").append(mediaBatchTable)
				.append(" WHERE uniqueCollectionId = ?  AND ").append(
						"institutionid = ? and collectionid = ? ").append(
						"AND batchType = 2 AND batchStatus >= 0 AND ").append(
						"urlPrefix = ?");

		PreparedStatement pstmt = null;
		ResultSet rs = null;
		MediaBatch mediaBatch;

		List<MediaBatch> mediaBatchList = null;

		try {
			int i = 1;
			pstmt = conn.prepareStatement(selectSql.toString());
			pstmt.setInt(i++, collection.getId().getUniqueCollectionId());
			pstmt.setString(i++, collection.getId().getInstitutionId());
			pstmt.setInt(i++,
					Integer.parseInt(collection.getId().getCollectionId()));
			pstmt.setString(i++, authorityName);

			rs = pstmt.executeQuery();
			if (rs != null) {
				mediaBatchList = new ArrayList<MediaBatch>();
				while (rs.next()) {
					// The Lps is left null because lpsDir is read from the row but not passed on.
					// urlPrefix is filled in from the argument instead.
					mediaBatch = new MediaBatch(collection, rs
							.getString("batchName"), rs.getInt("batchStatus"),
							rs.getLong("userId"), rs
									.getInt("resolutionProfileId"), null, rs
									.getString("destDir"), rs
									.getInt("batchType"), null);
					mediaBatch.setBatchId(rs.getLong("batchId"));
					mediaBatch.setUrlPrefix(authorityName);
					mediaBatchList.add(mediaBatch);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeResources(pstmt, rs);
		}

		return mediaBatchList;
	}

	/**
	 * Opens and closes its own connection through BaseDao rather than taking the caller's. It
	 * writes the static counter directly and returns it. MAX over an empty table is SQL NULL,
	 * which getLong reads as 0.
	 */
	private long getLastBatchId() {
		String sql = "SELECT MAX(batchId) FROM " + mediaBatchTable;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Connection conn = null;
		try {
			conn = getConnection();
			if (conn != null) {
				stmt = conn.prepareStatement(sql);
				rs = stmt.executeQuery();
				if (rs != null) {
					if (rs.next()) {
						lastBatchId = rs.getLong(1);
					}
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
			System.err.println("Error while getting the max batch id "
					+ e.toString());
		} finally {
			// Whatever the outcome, a negative counter becomes 0. For example, a startup value of
			// -1 with no connection or a failed query leaves 0, so the first new id is 1.
			if (lastBatchId < 0) {
				lastBatchId = 0;
			}
			closeResources(stmt, rs);
			closeConnection(conn);
		}

		return lastBatchId;
	}

	/**
	 * Ids come from this counter, not from the database. Synchronized on the single instance, so
	 * concurrent inserts never get the same id. If MAX(batchId) was 41 at startup, the next ids
	 * are 42, 43 and so on. Rows added by other writers do not move the counter. A counter that
	 * could not be seeded at getInstance (no table name or DataSource yet) is seeded here.
	 */
	private synchronized long getNewBatchId() {
		// Reseeding on a value of 0 or below covers both a counter that was never seeded and an
		// empty table. After the first increment the counter is positive, so later calls skip the
		// query.
		if (lastBatchId <= 0) {
			getLastBatchId();
		}
		lastBatchId = lastBatchId + 1;
		return lastBatchId;
	}

	/**
	 * Although this is an instance method, it writes the static field, so the table name changes
	 * for every caller.
	 */
	public void setMediaBatchTable(String mediaBatchTable) {
		CcMediaBatchDao.mediaBatchTable = mediaBatchTable;
	}

	public String getMediaBatchTable() {
		return mediaBatchTable;
	}
}
