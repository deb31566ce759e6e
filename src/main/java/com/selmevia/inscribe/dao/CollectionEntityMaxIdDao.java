/*
 * Keeps one counter row for each pair of collection and entity type, keyed on the collection id's
 * string form and the type name. Each call takes its own connection and closes it in finally.
 * SQLException, including the one BaseDao throws when no DataSource is set, is caught and logged,
 * not passed on. So a failed read looks the same as a pair that has no row yet.
 */
package com.selmevia.inscribe.dao;

import com.selmevia.inscribe.domain.LunaCollectionId;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

/**
 * Singleton DAO for the highest id given so far to each entity type (record, authority, ...) of a
 * collection. Failures are logged: a read gives 0 and a write false.
 */
public class CollectionEntityMaxIdDao extends BaseDao {
	private static final Logger log = Logger.getLogger(CollectionEntityMaxIdDao.class);
	private static CollectionEntityMaxIdDao thisInstance = null;
	private static String entityMaxIdTable = "LL_COLLECTIONENTITYMAXIDS";

	private CollectionEntityMaxIdDao() {
	}

	public static CollectionEntityMaxIdDao getInstance() {
		if (thisInstance == null) {
			synchronized (CollectionEntityMaxIdDao.class) {
				if (thisInstance == null) {
					thisInstance = new CollectionEntityMaxIdDao();
				}
			}
		}
		return thisInstance;
	}

	public void setEntityMaxIdTable(String entityMaxIdTable) {
		CollectionEntityMaxIdDao.entityMaxIdTable = entityMaxIdTable;
	}

	public long getEntityMaxId(LunaCollectionId lunaCollectionId, String entityType) {
		Connection conn = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			conn = getConnection();
			pstmt = conn.prepareStatement("SELECT maxId FROM " + entityMaxIdTable
					+ " WHERE lunaCollectionId = ? AND entityType = ?");
			pstmt.setString(1, lunaCollectionId.toString());
			pstmt.setString(2, entityType);
			rs = pstmt.executeQuery();
			// No row for the pair gives 0, the same value a failure gives.
			return rs.next() ? rs.getLong(1) : 0;
		} catch (SQLException e) {
			log.error("Error reading the max id of " + entityType + " in " + lunaCollectionId, e);
			return 0;
		} finally {
			closeResources(pstmt, rs);
			closeConnection(conn);
		}
	}

	public boolean setEntityMaxId(LunaCollectionId lunaCollectionId, String entityType, long entityId) {
		Connection conn = null;
		PreparedStatement pstmt = null;
		try {
			conn = getConnection();
			// REPLACE INTO, MySQL syntax, deletes a row that clashes on a unique key and then
			// inserts the new one. With such a key on collection and type, each pair keeps a
			// single row; a replacement reports 2 affected rows, still greater than 0.
			pstmt = conn.prepareStatement("REPLACE INTO " + entityMaxIdTable
					+ " (lunaCollectionId, entityType, maxId) VALUES (?, ?, ?)");
			pstmt.setString(1, lunaCollectionId.toString());
			pstmt.setString(2, entityType);
			pstmt.setLong(3, entityId);
			return pstmt.executeUpdate() > 0;
		} catch (SQLException e) {
			log.error("Error writing the max id of " + entityType + " in " + lunaCollectionId, e);
			return false;
		} finally {
			closeResources(pstmt);
			closeConnection(conn);
		}
	}
}
