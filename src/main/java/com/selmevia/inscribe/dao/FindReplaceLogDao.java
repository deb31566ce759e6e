/*
 * Stores and reads find-and-replace request records in one table, with one row per request keyed
 * by a numeric id. Creation assigns the id itself: it reads the current maximum id on a separate
 * connection and adds one, inside a method synchronized on the singleton. The other operations run
 * on the connection the caller passes in, and close only their own statements and result sets. The
 * read methods catch exceptions, log them, and return what they read so far (or null for the
 * single lookup). Insert, update and delete let a SQLException from the statement reach the
 * caller.
 */
package com.selmevia.inscribe.dao;

import com.selmevia.inscribe.domain.FindReplace;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class FindReplaceLogDao extends BaseDao {
	private static final Logger log = Logger.getLogger(FindReplaceLogDao.class);
	private static FindReplaceLogDao thisInstance = null;
	/**
	 * Upper length for the stored query text; longer text is cut to its first 5000 characters
	 * before the insert.
	 */
	private static int MAX_COLUMN_SIZE = 5000;
	/**
	 * Default table name. It is an instance field, replaceable through the setter, and it is
	 * concatenated into every SQL string here.
	 */
	private String findReplaceTable = "LL_FINDREPLACELOG";
	
	private FindReplaceLogDao() {}
	
	public static FindReplaceLogDao getInstance() {
		if (thisInstance == null) {
			synchronized (FindReplaceLogDao.class) {
				if (thisInstance == null) {
					thisInstance = new FindReplaceLogDao();
				}
			}
		}
		return thisInstance;
	}
	
	/**
	 * Synchronized on the singleton, so calls in this process take ids one at a time. On an empty
	 * table getLastId gives 0 and the new id is 1; with a maximum of 41 the new id is 42. The
	 * returned value equals the id set on findRep.
	 */
	public synchronized long createFindReplace(FindReplace findRep, Connection conn) throws SQLException {
		long maxId = getLastId();
		findRep.setId(++maxId);
		
		PreparedStatement pstmt = null;
		// The truncation is made on the caller's object, so after this call findRep holds the
		// shortened query.
		if (findRep.getQuery().length() > MAX_COLUMN_SIZE) {
			findRep.setQuery(findRep.getQuery().substring(0, MAX_COLUMN_SIZE));
		}
						
		// offset is quoted with backticks because OFFSET is an SQL keyword. The 13 placeholders
		// are filled in this column order by the counter i below, so the two lists must change
		// together.
		String query = "INSERT INTO " + 
			findReplaceTable + 
			"( id, query, findField, findValue, replaceValue, entityType, collectionId, userId, requestTimestamp, " +
			"status, count, pageSize, `offset` ) " +
			" values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
			
		try { 
			pstmt = conn.prepareStatement(query);
		    int i = 1;
		    
		    pstmt.setLong(i++, findRep.getId());
			pstmt.setString(i++, findRep.getQuery());
			pstmt.setString(i++, findRep.getFindField());
			pstmt.setString(i++, findRep.getFindValue());
			pstmt.setString(i++, findRep.getReplaceValue());
			pstmt.setString(i++, findRep.getEntityType());
			pstmt.setString(i++, findRep.getCollectionId());
			pstmt.setLong(i++, findRep.getUserId());
			pstmt.setLong(i++, findRep.getRequestTimestamp());
			pstmt.setInt(i++, findRep.getStatus());
			pstmt.setLong(i++, findRep.count);
			pstmt.setInt(i++, findRep.getPageSize());
			pstmt.setInt(i++, findRep.getOffset());
		    
		    pstmt.execute();
		} finally {
			closeResources(pstmt);
		}
		
		return maxId;
	}
	
	/**
	 * Writes status, query and count for the row with findRep's id. Returns true when at least one
	 * row changed, and false when no row has that id.
	 */
	public boolean updateFindReplaceStatus(FindReplace findRep, Connection conn) throws SQLException {
		PreparedStatement pstmt = null;
		boolean isUpdateSuccessful = false;
		
		// Update the status, query and count:
		String query = "UPDATE " + findReplaceTable + " SET status = ?, query = ?, count = ? WHERE ID = ?";
			
		try {
			pstmt = conn.prepareStatement(query);
			int i = 1;
			pstmt.setLong(i++, findRep.getStatus());
			pstmt.setString(i++, findRep.getQuery());
			pstmt.setLong(i++, findRep.count);
			pstmt.setLong(i++, findRep.getId());
			if (pstmt.executeUpdate() > 0) {
				isUpdateSuccessful = true;
			}
		} finally {
			closeResources(pstmt);
		}

		return isUpdateSuccessful;
	}
	
	/**
	 * Returns every row for the user in whatever order the database yields, since there is no
	 * ORDER BY. After a failure it logs and returns the rows read before the error.
	 */
	public List<FindReplace> getFindReplacesByUserId(long userId, Connection conn) throws SQLException {
		String selectSql = "SELECT id, query, findField, findValue, replaceValue, entityType, collectionId, userId, " + 
			"requestTimestamp, status, count, pageSize, `offset` FROM " +
			findReplaceTable + " WHERE userId=?";
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		List<FindReplace> findReplaceList = new ArrayList<FindReplace>();
		
		// Return the entries read so far if any exceptions occur:
		try {
			pstmt = conn.prepareStatement(selectSql);
			int i = 1;
			pstmt.setLong(i++, userId);
			rs = pstmt.executeQuery();

			while (rs.next()) {
				FindReplace findRep = new FindReplace(rs.getInt("id"), rs.getString("query"), rs.getString("findField"),
						rs.getString("findValue"), rs.getString("replaceValue"), rs.getString("entityType"), 
						rs.getString("collectionId"), rs.getLong("userId"), rs.getLong("requestTimestamp"), 
						rs.getInt("status"), rs.getInt("count"), rs.getInt("pageSize"), rs.getInt("offset")
				);
				findReplaceList.add(findRep);
			}
		} catch (Exception e) {
			log.error("Error in getFindReplacesByUserId()"); 
			e.printStackTrace(); 
		} finally {
			closeResources(pstmt, rs);
		}
		
		return findReplaceList;
	}
	
	/**
	 * Same mapping as the per-user read, without a filter; an empty list comes back on an empty
	 * table or on an immediate failure.
	 */
	public List<FindReplace> getAllFindReplaces(Connection conn) throws SQLException {
		String selectSql = "SELECT id, query, findField, findValue, replaceValue, entityType, collectionId, userId, " +
			"requestTimestamp, status, count, pageSize, `offset` FROM " +
			findReplaceTable;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		List<FindReplace> findReplaceList = new ArrayList<FindReplace>();

		// Return the entries read so far if any exceptions occur:
		try {
			pstmt = conn.prepareStatement(selectSql);
			rs = pstmt.executeQuery();

			while (rs.next()) {
				FindReplace findRep = new FindReplace(rs.getInt("id"), rs.getString("query"), rs.getString("findField"),
						rs.getString("findValue"), rs.getString("replaceValue"), rs.getString("entityType"),
						rs.getString("collectionId"), rs.getLong("userId"), rs.getLong("requestTimestamp"),
						rs.getInt("status"), rs.getInt("count"), rs.getInt("pageSize"), rs.getInt("offset"));

				findReplaceList.add(findRep);
			}
		} catch (Exception e) {
			log.error("Error in getAllfindReplaces()"); 
			e.printStackTrace(); 
		} finally {
			closeResources(pstmt, rs);
		}	

		return findReplaceList;
	}
	
	/**
	 * The id is not selected, so it comes from the argument. Returns null when no row matches or
	 * when any exception occurs.
	 */
	public FindReplace getFindReplaceById(int findReplaceId, Connection conn) throws SQLException {
		String selectSql = "SELECT query, findField, findValue, replaceValue, entityType, collectionId, userId, " +
			"requestTimestamp, status, count, pageSize, `offset` FROM " +
			findReplaceTable + " WHERE id=?";
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		FindReplace findRep = null;

		// Return null if any exceptions occur:
		try {
			pstmt = conn.prepareStatement(selectSql);
			pstmt.setInt(1, findReplaceId);
			rs = pstmt.executeQuery();

			if (rs != null && rs.next()) {
				findRep = new FindReplace(
					findReplaceId, rs.getString("query"), rs.getString("findField"), rs.getString("findValue"), 
					rs.getString("replaceValue"), rs.getString("entityType"), rs.getString("collectionId"), 
					rs.getLong("userId"), rs.getLong("requestTimestamp"), rs.getInt("status"), 
					rs.getInt("count"), rs.getInt("pageSize"), rs.getInt("offset")
				);
			}
		} catch (Exception e) {
			log.error("Error in getfindReplaceById()"); 
			e.printStackTrace(); 
		} finally {
			closeResources(pstmt, rs);
		}
		
		return findRep;
	}

	/**
	 * True only when at least one row was removed; an unknown id returns false rather than
	 * throwing.
	 */
	public boolean deleteFindReplace(int id, Connection conn) throws SQLException {
		boolean deleted = false;	
		String deleteSql = "DELETE FROM " + findReplaceTable + " WHERE id = ?";
		PreparedStatement pstmt = null;

		try {
			pstmt = conn.prepareStatement(deleteSql);
			pstmt.setInt(1, id);
			deleted = pstmt.executeUpdate() > 0;
		} finally {
			closeResources(pstmt);
		}
		
		return deleted;
	}
	
	/**
	 * MAX(id) on an empty table yields SQL NULL, which getLong reads as 0. A query failure or a
	 * null connection leaves -1, which the finally block clamps to 0, so the next id is 1 in each
	 * case. This method uses and closes its own connection from getConnection, not the caller's.
	 */
	private long getLastId() {
		long maxId = -1;
	
		String sql = "SELECT MAX(id) FROM " + findReplaceTable;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Connection conn = null;
		
		try {
			conn = getConnection();
			if (conn != null) {
				stmt = conn.prepareStatement(sql);
				rs = stmt.executeQuery();
				if (rs != null && rs.next()) {
					maxId = rs.getLong(1);
				}
			}
		}
		catch (SQLException e) {
			e.printStackTrace();
			System.err.println("Error while getting the max batch id " + e.toString());
		}
		finally {
			if (maxId < 0) {
				maxId = 0;
			}
			closeResources(stmt, rs);
			closeConnection(conn);
		}

		return maxId;
	}

	/**
	 * @return the findReplaceTable
	 */
	public String getFindReplaceTable() {
		return findReplaceTable;
	}

	/**
	 * @param findReplaceTable the findReplaceTable to set
	 */
	public void setFindReplaceTable(String findReplaceTable) {
		this.findReplaceTable = findReplaceTable;
	}
}
