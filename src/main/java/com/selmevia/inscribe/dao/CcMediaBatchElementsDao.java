/*
 * Reads and writes rows of the batch-elements table on a connection the caller passes in; no
 * method here opens, commits or closes it, so several calls can share one transaction. Inserts and
 * updates bind the same eighteen columns, in COLUMNS order, through setColumns. Every read
 * rebuilds the element through read, which also rebuilds the Media the element became when the row
 * has a media id. Queries tell an element standing for its media from supplementary and SOURCE
 * ones by elementType and parentElementId.
 */
package com.selmevia.inscribe.dao;

import com.selmevia.inscribe.domain.Lps;
import com.selmevia.inscribe.domain.LunaCollectionId;
import com.selmevia.inscribe.domain.Media;
import com.selmevia.inscribe.domain.MediaBatchElement;
import com.talrabex.insight.server.SimpleDate;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

/**
 * Singleton DAO for the elements of media batches: one row a source file, with the media it
 * became. Element ids are MAX(batchElementId) + 1 within the batch, computed in Java. A
 * supplementary element points at its media's main element through parentElementId; a SOURCE
 * element is its own parent.
 */
public class CcMediaBatchElementsDao extends BaseDao {
	/**
	 * Built lazily by getInstance and then reused for every caller.
	 */
	private static CcMediaBatchElementsDao thisInstance = null;
	/**
	 * Static, so the setter changes the table for every caller at once; it is concatenated into
	 * every SQL string of this class.
	 */
	private static String mediaBatchElementsTable = "LL_MEDIABATCHELEMENTS";

	/**
	 * The order here must match the order in which setColumns binds values and the SET list of
	 * updateMediaBatchElement; read looks columns up by name, so order does not matter there.
	 */
	private static final String COLUMNS = "batchElementId, elementType, elementStatus, srcFilePath, srcFileName, "
			+ "parentElementId, objectKeyFieldId, objectKey, processedTime, lastPublishedTime, mediaId, mediaType, "
			+ "lpsDir, thumbnailUrl, crc32c, googleCloudUploadTime, googleCloudLastCheckTime, googleCloudStatus";

	private CcMediaBatchElementsDao() {
	}

	/**
	 * The class lock is taken only while no instance exists; the second null check stops two
	 * threads that both saw null from each building one.
	 */
	public static CcMediaBatchElementsDao getInstance() {
		if (thisInstance == null) {
			synchronized (CcMediaBatchElementsDao.class) {
				if (thisInstance == null) {
					thisInstance = new CcMediaBatchElementsDao();
				}
			}
		}
		return thisInstance;
	}

	/**
	 * ImageFileDao keeps its own copy of this table name for its batch subqueries, so both setters
	 * need the same value.
	 */
	public void setMediaBatchElementsTable(String mediaBatchElementsTable) {
		CcMediaBatchElementsDao.mediaBatchElementsTable = mediaBatchElementsTable;
	}

	/**
	 * Gives the element the next id of its batch and writes it; the id is set on the element.
	 */
	public synchronized long addCcMediaBatchElement(long batchId, MediaBatchElement element, Connection conn)
			throws SQLException {
		// The query below returns one row even for an empty batch; MAX is then NULL, which getLong
		// reads as 0, so the first element gets 1. A batch whose highest id is 7 gives 8. The
		// initial 1 applies only if no row comes back at all.
		long elementId = 1;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			pstmt = conn.prepareStatement("SELECT MAX(batchElementId) FROM " + mediaBatchElementsTable + " WHERE batchId = ?");
			pstmt.setLong(1, batchId);
			rs = pstmt.executeQuery();
			if (rs.next()) {
				elementId = rs.getLong(1) + 1;
			}
		} finally {
			closeResources(pstmt, rs);
		}
		// Must be set before the insert, because setColumns binds the element's own id as the
		// first column.
		element.setBatchElementId(elementId);
		String sql = "INSERT INTO " + mediaBatchElementsTable + " (batchId, lunaCollectionId, " + COLUMNS
				+ ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		try {
			pstmt = conn.prepareStatement(sql);
			pstmt.setLong(1, batchId);
			Media media = element.getMedia();
			// The collection id comes from the media, so an element without media stores NULL
			// here; deleteAllByCollection reaches such rows through their batch instead.
			pstmt.setString(2, media != null && media.getLunaCollectionId() != null ? media.getLunaCollectionId().toString() : null);
			setColumns(pstmt, 3, element);
			pstmt.executeUpdate();
		} finally {
			closeResources(pstmt);
		}
		// Reached only after the insert succeeded; an exception leaves the modified flag set.
		element.setModifiedSinceLastCommit(false);
		return elementId;
	}

	/**
	 * Matches on batchId and batchElementId; batchElementId is also in the SET list, so it is
	 * rewritten with the same value. When no row matches, the method returns false and the
	 * modified flag stays set.
	 */
	public boolean updateMediaBatchElement(long batchId, MediaBatchElement element, Connection conn) throws SQLException {
		String sql = "UPDATE " + mediaBatchElementsTable + " SET batchElementId = ?, elementType = ?, elementStatus = ?, "
				+ "srcFilePath = ?, srcFileName = ?, parentElementId = ?, objectKeyFieldId = ?, objectKey = ?, "
				+ "processedTime = ?, lastPublishedTime = ?, mediaId = ?, mediaType = ?, lpsDir = ?, thumbnailUrl = ?, "
				+ "crc32c = ?, googleCloudUploadTime = ?, googleCloudLastCheckTime = ?, googleCloudStatus = ? "
				+ "WHERE batchId = ? AND batchElementId = ?";
		PreparedStatement pstmt = null;
		try {
			pstmt = conn.prepareStatement(sql);
			// setColumns starting at 1 returns 19, so batchId goes to parameter 19 and the element
			// id to 20.
			int i = setColumns(pstmt, 1, element);
			pstmt.setLong(i++, batchId);
			pstmt.setLong(i, element.getBatchElementId());
			boolean updated = pstmt.executeUpdate() > 0;
			if (updated) {
				element.setModifiedSinceLastCommit(false);
			}
			return updated;
		} finally {
			closeResources(pstmt);
		}
	}

	/**
	 * Binds from index i onward and returns the index after the last one; starting at 3, as the
	 * insert does, it fills 3 to 20 and returns 21. With no media, mediaType is 0 and lpsDir is
	 * NULL.
	 */
	private int setColumns(PreparedStatement pstmt, int i, MediaBatchElement element) throws SQLException {
		Media media = element.getMedia();
		pstmt.setLong(i++, element.getBatchElementId());
		pstmt.setString(i++, element.getElementType());
		pstmt.setInt(i++, element.getElementStatus());
		pstmt.setString(i++, element.getSrcFilePath());
		pstmt.setString(i++, element.getSrcFileName());
		pstmt.setInt(i++, element.getParentElementId());
		pstmt.setInt(i++, element.getObjectKeyFieldId());
		pstmt.setString(i++, element.getObjectKey());
		setTime(pstmt, i++, element.getProcessedTime());
		setTime(pstmt, i++, element.getLastPublishedTime());
		pstmt.setLong(i++, element.getMediaId());
		pstmt.setInt(i++, media != null ? media.getType() : 0);
		pstmt.setString(i++, media != null && media.getLps() != null ? media.getLps().getLpsValue() : null);
		pstmt.setString(i++, element.getThumbnailUrl());
		pstmt.setString(i++, element.getCrc32c());
		pstmt.setString(i++, element.getGoogleCloudUploadTime());
		pstmt.setString(i++, element.getGoogleCloudLastCheckTime());
		pstmt.setInt(i++, element.getGoogleCloudStatus());
		return i;
	}

	/**
	 * A missing date is stored as SQL NULL rather than 0, so getTime can tell it apart and give
	 * null back.
	 */
	private static void setTime(PreparedStatement pstmt, int i, SimpleDate date) throws SQLException {
		if (date == null) {
			pstmt.setNull(i, Types.BIGINT);
		} else {
			pstmt.setLong(i, date.getAsLong());
		}
	}

	/**
	 * wasNull must follow getLong directly, because it reports on the last column read; a stored 0
	 * gives a SimpleDate, NULL gives null.
	 */
	private static SimpleDate getTime(ResultSet rs, String column) throws SQLException {
		long value = rs.getLong(column);
		return rs.wasNull() ? null : new SimpleDate(value);
	}

	public void deleteMediaBatchElementById(long batchId, long batchElementId, Connection conn) throws SQLException {
		delete("batchId = ? AND batchElementId = ?", conn, batchId, batchElementId);
	}

	/**
	 * No batch or collection condition, so every element of that media id is removed, in all
	 * batches.
	 */
	public void deleteMediaBatchElementByMediaId(long mediaId, Connection conn) throws SQLException {
		delete("mediaId = ?", conn, mediaId);
	}

	public void deleteMediaBatchElementByBatchId(long batchId, Connection conn) throws SQLException {
		delete("batchId = ?", conn, batchId);
	}

	/**
	 * Removes the elements of the collection's media and of its batches, elements without media
	 * included; run it before the batches themselves are removed.
	 */
	public void deleteAllByCollection(LunaCollectionId lunaCollectionId, Connection conn) throws SQLException {
		PreparedStatement pstmt = null;
		try {
			// The lunaCollectionId condition catches elements that have media. The subquery finds
			// the collection's batches in CcMediaBatchDao's table, which catches elements without
			// media; it needs those batch rows to still exist.
			pstmt = conn.prepareStatement("DELETE FROM " + mediaBatchElementsTable + " WHERE lunaCollectionId = ? OR batchId IN"
					+ " (SELECT batchId FROM " + CcMediaBatchDao.getInstance().getMediaBatchTable()
					+ " WHERE uniqueCollectionId = ? AND institutionid = ? AND collectionid = ?)");
			pstmt.setString(1, lunaCollectionId.toString());
			pstmt.setInt(2, lunaCollectionId.getUniqueCollectionId());
			pstmt.setString(3, lunaCollectionId.getInstitutionId());
			// Integer.parseInt throws NumberFormatException for a collection id that is not
			// numeric, before anything is deleted.
			pstmt.setInt(4, Integer.parseInt(lunaCollectionId.getCollectionId()));
			pstmt.executeUpdate();
		} finally {
			closeResources(pstmt);
		}
	}

	/**
	 * Each value is bound as a long, in order, to the placeholders of the where text.
	 */
	private void delete(String where, Connection conn, long... values) throws SQLException {
		PreparedStatement pstmt = null;
		try {
			pstmt = conn.prepareStatement("DELETE FROM " + mediaBatchElementsTable + " WHERE " + where);
			for (int i = 0; i < values.length; i++) {
				pstmt.setLong(i + 1, values[i]);
			}
			pstmt.executeUpdate();
		} finally {
			closeResources(pstmt);
		}
	}

	/**
	 * Every element of the batch, supplementary ones included.
	 */
	public List<MediaBatchElement> getAllBatchElements(long batchId, LunaCollectionId lunaCollectionId, Connection conn)
			throws SQLException {
		// maxCount 0 means no row limit.
		return select("batchId = ? ORDER BY batchElementId", lunaCollectionId, conn, 0, batchId);
	}

	/**
	 * The elements of the batch that stand for its media themselves, not their supplementary files.
	 */
	public List<MediaBatchElement> getBatchElements(long batchId, LunaCollectionId lunaCollectionId, Connection conn)
			throws SQLException {
		// elementType IS NULL is tested on its own because NOT IN on a NULL value is unknown in
		// SQL and would drop those rows.
		return select("batchId = ? AND (elementType IS NULL OR elementType NOT IN ('SUPPL', 'SOURCE')) ORDER BY batchElementId",
				lunaCollectionId, conn, 0, batchId);
	}

	public MediaBatchElement getBatchElementByFilename(String filename, long batchId, LunaCollectionId lunaCollectionId,
			Connection conn) throws SQLException {
		// When several elements share the file name, only the first row the database returns is
		// used.
		String sql = "SELECT " + COLUMNS + " FROM " + mediaBatchElementsTable + " WHERE batchId = ? AND srcFileName = ?";
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			pstmt = conn.prepareStatement(sql);
			pstmt.setLong(1, batchId);
			pstmt.setString(2, filename);
			rs = pstmt.executeQuery();
			return rs.next() ? read(rs, lunaCollectionId) : null;
		} finally {
			closeResources(pstmt, rs);
		}
	}

	public MediaBatchElement getRawBatchElement(long batchId, long mediaId, LunaCollectionId lunaCollectionId,
			Connection conn) throws SQLException {
		// maxCount 1 caps the result through setMaxRows; there is no ORDER BY, so the database
		// picks the row when several match.
		List<MediaBatchElement> elements = select(
				"batchId = ? AND mediaId = ? AND (elementType IS NULL OR elementType NOT IN ('SUPPL', 'SOURCE'))",
				lunaCollectionId, conn, 1, batchId, mediaId);
		return elements.isEmpty() ? null : elements.get(0);
	}

	/**
	 * The supplementary and SOURCE elements under one parent element, at most maxCount of them
	 * (all when maxCount is 0 or less); with includeParent the parent itself comes along when it
	 * is its own parent.
	 */
	public List<MediaBatchElement> getSupplBatchElementsByParent(long batchId, long parentElementId,
			LunaCollectionId lunaCollectionId, Connection conn, boolean includeParent, int maxCount) throws SQLException {
		// A SOURCE element is its own parent, so leaving out rows whose id equals their parent id
		// drops it and keeps only the supplementary ones.
		String where = "batchId = ? AND parentElementId = ?" + (includeParent ? "" : " AND batchElementId <> parentElementId")
				+ " ORDER BY batchElementId";
		return select(where, lunaCollectionId, conn, maxCount, batchId, parentElementId);
	}

	/**
	 * lunaCollectionId is not bound into the query; it only goes into the Media objects that read
	 * builds.
	 */
	private List<MediaBatchElement> select(String where, LunaCollectionId lunaCollectionId, Connection conn, int maxCount,
			long... values) throws SQLException {
		String sql = "SELECT " + COLUMNS + " FROM " + mediaBatchElementsTable + " WHERE " + where;
		List<MediaBatchElement> elements = new ArrayList<MediaBatchElement>();
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			pstmt = conn.prepareStatement(sql);
			for (int i = 0; i < values.length; i++) {
				pstmt.setLong(i + 1, values[i]);
			}
			if (maxCount > 0) {
				pstmt.setMaxRows(maxCount);
			}
			rs = pstmt.executeQuery();
			while (rs.next()) {
				elements.add(read(rs, lunaCollectionId));
			}
		} finally {
			closeResources(pstmt, rs);
		}
		return elements;
	}

	/**
	 * A Media is built only when mediaId differs from NO_MEDIA_ID; a NULL mediaId column reads as
	 * 0. A NULL lpsDir gives a null Lps, and the media takes the element's source file name as its
	 * file name.
	 */
	private MediaBatchElement read(ResultSet rs, LunaCollectionId lunaCollectionId) throws SQLException {
		MediaBatchElement element = new MediaBatchElement(rs.getLong("batchElementId"), rs.getString("elementType"),
				rs.getInt("elementStatus"), rs.getString("srcFilePath"), rs.getString("srcFileName"),
				rs.getInt("parentElementId"), rs.getInt("objectKeyFieldId"), rs.getString("objectKey"),
				getTime(rs, "processedTime"), getTime(rs, "lastPublishedTime"));
		long mediaId = rs.getLong("mediaId");
		if (mediaId != MediaBatchElement.NO_MEDIA_ID) {
			String lpsDir = rs.getString("lpsDir");
			element.setMedia(new Media(lunaCollectionId, mediaId, rs.getInt("mediaType"),
					lpsDir == null ? null : new Lps(lpsDir), rs.getString("srcFileName")));
		}
		element.setThumbnailUrl(rs.getString("thumbnailUrl"));
		element.setCrc32c(rs.getString("crc32c"));
		element.setGoogleCloudUploadTime(rs.getString("googleCloudUploadTime"));
		element.setGoogleCloudLastCheckTime(rs.getString("googleCloudLastCheckTime"));
		element.setGoogleCloudStatus(rs.getInt("googleCloudStatus"));
		return element;
	}
}
