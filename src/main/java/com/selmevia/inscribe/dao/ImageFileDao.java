/*
 * Every method works on a caller's connection and leaves it open. All four insert paths call
 * assignMediaId first, so one Media object passed to several of them keeps the id it got on the
 * first. Reads build each Media from the map table, then fill it with its resolution files in one
 * more query per media. Deletes that touch the map table remove the dependent file rows first. The
 * batch-elements table is read here only in subqueries that link media to batches.
 */
package com.selmevia.inscribe.dao;

import com.selmevia.inscribe.domain.ImageResFile;
import com.selmevia.inscribe.domain.Lps;
import com.selmevia.inscribe.domain.LunaCollectionId;
import com.selmevia.inscribe.domain.Media;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Singleton DAO for the media of collections: the collection-media map (one row a media), the
 * resolution files of each media and its supplementary files. A new media (id 0 or less) gets
 * MAX(mediaId) + 1 of its collection when its first row is written.
 */
public class ImageFileDao extends BaseDao {
	private static ImageFileDao thisInstance = null;
	private static String collectionMediaTable = "LL_COLLECTIONMEDIA";
	private static String mediaResolutionTable = "LL_MEDIARESOLUTIONS";
	private static String supplFileTable = "LL_MEDIASUPPLFILES";
	/**
	 * A separate copy of the batch-elements table name; it must match the one set on
	 * CcMediaBatchElementsDao for the batch subqueries to find the right rows.
	 */
	private static String mediaBatchElementsTable = "LL_MEDIABATCHELEMENTS";

	/**
	 * Shared by insertFile and selectFiles for both the resolution and supplementary tables, so
	 * both tables need these seven columns.
	 */
	private static final String FILE_COLUMNS = "spsNum, resFileName, resolutionSize, format, width, height, mediaType";

	private ImageFileDao() {
	}

	public static ImageFileDao getInstance() {
		if (thisInstance == null) {
			synchronized (ImageFileDao.class) {
				if (thisInstance == null) {
					thisInstance = new ImageFileDao();
				}
			}
		}
		return thisInstance;
	}

	public void setCollectionMediaTable(String collectionMediaTable) {
		ImageFileDao.collectionMediaTable = collectionMediaTable;
	}

	public void setMediaResolutionTable(String mediaResolutionTable) {
		ImageFileDao.mediaResolutionTable = mediaResolutionTable;
	}

	public void setSupplFileTable(String supplFileTable) {
		ImageFileDao.supplFileTable = supplFileTable;
	}

	public void setMediaBatchElementsTable(String mediaBatchElementsTable) {
		ImageFileDao.mediaBatchElementsTable = mediaBatchElementsTable;
	}

	/**
	 * Gives a new media the next id of its collection. Ids already used by resolution rows count
	 * too, since those are written before the map row.
	 */
	private synchronized void assignMediaId(Media media, Connection conn) throws SQLException {
		// A media that already has an id keeps it, so repeated writes of the same object do not
		// renumber it.
		if (media.getMediaId() > 0) {
			return;
		}
		// Takes the larger maximum of the two tables; with the map's highest id 4 and the
		// resolutions' 6, the new media gets 7. A collection with no rows gives MAX NULL, which
		// reads as 0, so the first id is 1.
		long maxId = 0;
		for (String table : new String[] {collectionMediaTable, mediaResolutionTable}) {
			PreparedStatement pstmt = null;
			ResultSet rs = null;
			try {
				pstmt = conn.prepareStatement("SELECT MAX(mediaId) FROM " + table + " WHERE lunaCollectionId = ?");
				pstmt.setString(1, media.getLunaCollectionId().toString());
				rs = pstmt.executeQuery();
				if (rs.next()) {
					maxId = Math.max(maxId, rs.getLong(1));
				}
			} finally {
				closeResources(pstmt, rs);
			}
		}
		media.setMediaId(maxId + 1);
	}

	public void createNewMedia(Media media, ImageResFile resFile, Connection conn) throws SQLException {
		assignMediaId(media, conn);
		insertFile(mediaResolutionTable, media, resFile, conn);
	}

	public void createNewSupplFile(Media media, ImageResFile resFile, Connection conn) throws SQLException {
		assignMediaId(media, conn);
		insertFile(supplFileTable, media, resFile, conn);
	}

	/**
	 * Writes every resolution file the media holds.
	 */
	public boolean addMediaResolutions(Media media, Connection conn) throws SQLException {
		assignMediaId(media, conn);
		// Rows are written one at a time; an exception stops the loop, and the rows already
		// inserted are left to the caller's transaction. When no exception occurs the method
		// returns true.
		for (ImageResFile resFile : media.getImageFiles()) {
			insertFile(mediaResolutionTable, media, resFile, conn);
		}
		return true;
	}

	/**
	 * Nine placeholders: the collection id and media id, then the seven FILE_COLUMNS in their
	 * listed order.
	 */
	private void insertFile(String table, Media media, ImageResFile resFile, Connection conn) throws SQLException {
		PreparedStatement pstmt = null;
		try {
			pstmt = conn.prepareStatement("INSERT INTO " + table + " (lunaCollectionId, mediaId, " + FILE_COLUMNS
					+ ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)");
			int i = 1;
			pstmt.setString(i++, media.getLunaCollectionId().toString());
			pstmt.setLong(i++, media.getMediaId());
			pstmt.setInt(i++, resFile.getSpsNum());
			pstmt.setString(i++, resFile.getResFileName());
			pstmt.setInt(i++, resFile.getResolutionSize());
			pstmt.setString(i++, resFile.getFormat());
			pstmt.setInt(i++, resFile.getWidth());
			pstmt.setInt(i++, resFile.getHeight());
			pstmt.setInt(i++, resFile.getMediaType());
			pstmt.executeUpdate();
		} finally {
			closeResources(pstmt);
		}
	}

	/**
	 * Adds the media's row to the collection-media map; true when a row was written.
	 */
	public boolean addCollectionMediaMap(Media media, Connection conn) throws SQLException {
		assignMediaId(media, conn);
		PreparedStatement pstmt = null;
		try {
			pstmt = conn.prepareStatement("INSERT INTO " + collectionMediaTable
					+ " (lunaCollectionId, mediaId, mediaType, lpsDir, fileName, title, description, copyright)"
					+ " VALUES (?, ?, ?, ?, ?, ?, ?, ?)");
			int i = 1;
			pstmt.setString(i++, media.getLunaCollectionId().toString());
			pstmt.setLong(i++, media.getMediaId());
			pstmt.setInt(i++, media.getType());
			pstmt.setString(i++, media.getLps() != null ? media.getLps().getLpsValue() : null);
			pstmt.setString(i++, media.getFileName());
			pstmt.setString(i++, media.getTitle());
			pstmt.setString(i++, media.getDescription());
			pstmt.setString(i++, media.getCopyright());
			return pstmt.executeUpdate() > 0;
		} finally {
			closeResources(pstmt);
		}
	}

	public Media getMediaById(LunaCollectionId lunaCollectionId, long mediaId, Connection conn) throws SQLException {
		List<Media> media = selectMedia("m.lunaCollectionId = ? AND m.mediaId = ?", lunaCollectionId, conn,
				lunaCollectionId.toString(), mediaId);
		return media.isEmpty() ? null : media.get(0);
	}

	public List<Media> getMediaByCollection(LunaCollectionId lunaCollectionId, Connection conn) throws SQLException {
		return selectMedia("m.lunaCollectionId = ?", lunaCollectionId, conn, lunaCollectionId.toString());
	}

	/**
	 * The media of a batch are those its elements became.
	 */
	public List<Media> getMediaByBatch(LunaCollectionId lunaCollectionId, long batchId, Connection conn)
			throws SQLException {
		// IN tests membership, so a media that several elements of the batch point at is returned
		// once.
		return selectMedia("m.lunaCollectionId = ? AND m.mediaId IN (SELECT e.mediaId FROM " + mediaBatchElementsTable
				+ " e WHERE e.batchId = ?)", lunaCollectionId, conn, lunaCollectionId.toString(), batchId);
	}

	/**
	 * The where text is qualified with the alias m and its values are bound in order with
	 * setObject. Rows are collected and the first result set is closed before the resolution
	 * queries run, so only one result set is open on the connection at a time; n media cost n + 1
	 * queries.
	 */
	private List<Media> selectMedia(String where, LunaCollectionId lunaCollectionId, Connection conn, Object... values)
			throws SQLException {
		List<Media> mediaList = new ArrayList<Media>();
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			pstmt = conn.prepareStatement("SELECT m.mediaId, m.mediaType, m.lpsDir, m.fileName, m.title, m.description,"
					+ " m.copyright FROM " + collectionMediaTable + " m WHERE " + where + " ORDER BY m.mediaId");
			for (int i = 0; i < values.length; i++) {
				pstmt.setObject(i + 1, values[i]);
			}
			rs = pstmt.executeQuery();
			while (rs.next()) {
				String lpsDir = rs.getString("lpsDir");
				Media media = new Media(lunaCollectionId, rs.getLong("mediaId"), rs.getInt("mediaType"),
						lpsDir == null ? null : new Lps(lpsDir), rs.getString("fileName"));
				media.setTitle(rs.getString("title"));
				media.setDescription(rs.getString("description"));
				media.setCopyright(rs.getString("copyright"));
				mediaList.add(media);
			}
		} finally {
			closeResources(pstmt, rs);
		}
		for (Media media : mediaList) {
			media.setImageFiles(getMediaResolutions(lunaCollectionId, media.getMediaId(), conn));
		}
		return mediaList;
	}

	public List<ImageResFile> getMediaResolutions(LunaCollectionId lunaCollectionId, long mediaId, Connection conn)
			throws SQLException {
		return selectFiles(mediaResolutionTable, lunaCollectionId, mediaId, conn);
	}

	public List<ImageResFile> getSupplFiles(LunaCollectionId lunaCollectionId, long mediaId, Connection conn)
			throws SQLException {
		return selectFiles(supplFileTable, lunaCollectionId, mediaId, conn);
	}

	private List<ImageResFile> selectFiles(String table, LunaCollectionId lunaCollectionId, long mediaId, Connection conn)
			throws SQLException {
		List<ImageResFile> files = new ArrayList<ImageResFile>();
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			pstmt = conn.prepareStatement("SELECT " + FILE_COLUMNS + " FROM " + table
					+ " WHERE lunaCollectionId = ? AND mediaId = ? ORDER BY resolutionSize");
			pstmt.setString(1, lunaCollectionId.toString());
			pstmt.setLong(2, mediaId);
			rs = pstmt.executeQuery();
			while (rs.next()) {
				files.add(new ImageResFile(rs.getInt("spsNum"), rs.getString("resFileName"), rs.getInt("resolutionSize"),
						rs.getString("format"), rs.getInt("width"), rs.getInt("height"), null, rs.getInt("mediaType")));
			}
		} finally {
			closeResources(pstmt, rs);
		}
		return files;
	}

	public void deleteMediaResolutions(long mediaId, LunaCollectionId lunaCollectionId, Connection conn)
			throws SQLException {
		delete(mediaResolutionTable, "lunaCollectionId = ? AND mediaId = ?", conn, lunaCollectionId.toString(), mediaId);
	}

	/**
	 * Removes the one resolution file of the media with the file's SPS number, size and format;
	 * no file, nothing removed.
	 */
	public void deleteMediaResolution(long mediaId, ImageResFile resFile, LunaCollectionId lunaCollectionId,
			Connection conn) throws SQLException {
		if (resFile != null) {
			// Every resolution row matching all five values is removed, even if several do.
			delete(mediaResolutionTable, "lunaCollectionId = ? AND mediaId = ? AND spsNum = ? AND resolutionSize = ? AND format = ?",
					conn, lunaCollectionId.toString(), mediaId, resFile.getSpsNum(), resFile.getResolutionSize(),
					resFile.getFormat());
		}
	}

	public void deleteSupplFilesByMediaId(long mediaId, LunaCollectionId lunaCollectionId, Connection conn)
			throws SQLException {
		delete(supplFileTable, "lunaCollectionId = ? AND mediaId = ?", conn, lunaCollectionId.toString(), mediaId);
	}

	public void deleteSupplFileByName(long mediaId, LunaCollectionId lunaCollectionId, String fileName, Connection conn)
			throws SQLException {
		delete(supplFileTable, "lunaCollectionId = ? AND mediaId = ? AND resFileName = ?", conn,
				lunaCollectionId.toString(), mediaId, fileName);
	}

	/**
	 * Removes the media from the collection-media map with its resolution files.
	 */
	public void deleteMediaFileByMediaId(long mediaId, LunaCollectionId lunaCollectionId, Connection conn)
			throws SQLException {
		// The resolution rows go first and the map row last; supplementary files are not touched
		// here.
		deleteMediaResolutions(mediaId, lunaCollectionId, conn);
		delete(collectionMediaTable, "lunaCollectionId = ? AND mediaId = ?", conn, lunaCollectionId.toString(), mediaId);
	}

	/**
	 * Removes the media of a batch, with their resolution and supplementary files.
	 */
	public void deleteMediaFileByBatchId(long batchId, LunaCollectionId lunaCollectionId, Connection conn)
			throws SQLException {
		// The subquery reads the batch's elements, so this must run while those element rows still
		// exist; once they are deleted, it matches nothing.
		String inBatch = "lunaCollectionId = ? AND mediaId IN (SELECT e.mediaId FROM " + mediaBatchElementsTable
				+ " e WHERE e.batchId = ?)";
		// Supplementary files, then resolutions, then the map, the same order used for a whole
		// collection below.
		for (String table : new String[] {supplFileTable, mediaResolutionTable, collectionMediaTable}) {
			delete(table, inBatch, conn, lunaCollectionId.toString(), batchId);
		}
	}

	public void deleteAllMediaByCollection(LunaCollectionId lunaCollectionId, Connection conn) throws SQLException {
		for (String table : new String[] {supplFileTable, mediaResolutionTable, collectionMediaTable}) {
			delete(table, "lunaCollectionId = ?", conn, lunaCollectionId.toString());
		}
	}

	/**
	 * Values are bound in order with setObject, so the strings and numbers passed in keep their
	 * Java types.
	 */
	private void delete(String table, String where, Connection conn, Object... values) throws SQLException {
		PreparedStatement pstmt = null;
		try {
			pstmt = conn.prepareStatement("DELETE FROM " + table + " WHERE " + where);
			for (int i = 0; i < values.length; i++) {
				pstmt.setObject(i + 1, values[i]);
			}
			pstmt.executeUpdate();
		} finally {
			closeResources(pstmt);
		}
	}
}
