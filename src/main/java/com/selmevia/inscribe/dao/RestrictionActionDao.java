/*
 * Stores restriction actions in one table, by default LL_RESTRICTIONACTIONS, through one shared
 * instance from getInstance. createAction gives each new row the next id by taking the current
 * maximum from getLastId and adding one, then inserts on the caller's connection. The read methods
 * map each row to a RestrictionAction from the same column list, and any error that is not an
 * SQLException is logged and rethrown wrapped in one. Every method addresses the table named in
 * actionTable, which is set only by the constructor.
 */
package com.selmevia.inscribe.dao;

import com.selmevia.inscribe.domain.RestrictionAction;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class RestrictionActionDao extends BaseDao {
	
	private static final Logger log = Logger.getLogger(RestrictionActionDao.class);
	/**
	 * Marked volatile so that a thread that sees a non-null instance in the unlocked check also
	 * sees it fully built.
	 */
	private static volatile RestrictionActionDao thisInstance = null;
	/**
	 * Longest query text kept; createAction cuts longer text to its first 5000 characters before
	 * writing it.
	 */
	private static int MAX_COLUMN_SIZE=5000;
	private String actionTable;

	private RestrictionActionDao() {
		this.actionTable = "LL_RESTRICTIONACTIONS"; // Default table.
	}

	public static RestrictionActionDao getInstance() {
		if (thisInstance == null) {
			synchronized (RestrictionActionDao.class) {
				// The second null test inside the lock stops two threads that both passed the
				// first test from each building an instance.
				if (thisInstance == null) {
					thisInstance= new RestrictionActionDao();
				}
			}
		}
		return thisInstance;
	}

	/**
	 * Description: This method is used to create new RestrictionAction.
	 */
	public synchronized long createAction(RestrictionAction action, Connection conn)
			throws SQLException {
		// This runs under the method lock, so two createAction calls on this instance cannot read
		// the same maximum. Example: a highest stored id of 41 gives the new action id 42, which
		// is also the value returned; an empty table gives 1.
		long maxId = getLastId();
		action.setId(++maxId);
		PreparedStatement pstmt = null;
		// The query must not be null, since its length is read. A 5200-character query is stored
		// as its first 5000 characters, and the action object itself keeps the shortened text.
		if(action.getQuery().length() > MAX_COLUMN_SIZE){
			action.setQuery(action.getQuery().substring(0, MAX_COLUMN_SIZE));
		}
		// Backticks quote offset as an identifier because it is an SQL keyword. The column order
		// here must match the order of the setter calls below.
		String query = "INSERT INTO " + this.actionTable
				+ "( id, query, collectionId, userId, requestTimestamp, status, count, pageSize, `offset`, modificationName, description, permittedUserList, restrictionType ) "
				+ " values (" + "?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		try {
			pstmt = conn.prepareStatement(query);
			int i = 1;
			
			pstmt.setLong(i++, action.getId());
			pstmt.setString(i++, action.getQuery());
			pstmt.setString(i++, action.getCollectionId());
			pstmt.setLong(i++, action.getUserId());
			pstmt.setLong(i++, action.getRequestTimestamp());
			pstmt.setInt(i++, action.getStatus());
			pstmt.setLong(i++, action.count);
			pstmt.setInt(i++, action.getPageSize());
			pstmt.setInt(i++, action.getOffset());
			pstmt.setString(i++, action.getModificationName());
			pstmt.setString(i++, action.getDescription());
			// The permitted user list must not be null. Its entries are stored as one comma-joined
			// string, so u1 and u2 become u1,u2, and the readers hand that string to the
			// constructor unsplit.
			pstmt.setString(i++, String.join(",", action.getPermittedUserList()));
			// The restrictionType column holds the action's option value.
			pstmt.setInt(i++, action.getOption());
			pstmt.execute();
		} finally {
			closeResources(pstmt);
		}

		// maxId was incremented above, so this is the id just given to the action, not the old
		// maximum.
		return maxId;
	}

	/**
	 * Writes only status and count for the row whose id matches the action's id; returns false
	 * when no row has that id.
	 */
	public boolean updateRestrictionActionStatus(RestrictionAction action, Connection conn) throws SQLException{
		PreparedStatement pstmt = null;		
		boolean isUpdateSuccessful = false;
		String query = "UPDATE " + this.actionTable + " SET status = ?, count = ? WHERE ID = ?";
		try{
			pstmt = conn.prepareStatement(query);
			int i = 1;
			pstmt.setLong(i++, action.getStatus());
			pstmt.setLong(i++,action.count);
			pstmt.setLong(i++, action.getId());
			
			if((pstmt.executeUpdate()) > 0){
				isUpdateSuccessful = true;
			}			
		}finally{
			closeResources(pstmt);
		}
		return isUpdateSuccessful;
	}
	
	/**
	 * Description: This method will be used to get all the available RestrictionAction of requested user.
	 */
	public List<RestrictionAction> getActionsByUserId(long userId, Connection conn)
			throws SQLException {

		// All three readers select the same columns and pass them to the constructor in this
		// order, so a new column must be added to each of them.
		String selectSql = "SELECT id, query, collectionId, userId, requestTimestamp, status, count, pageSize, `offset`, modificationName, description, permittedUserList, restrictionType FROM " 
				+ this.actionTable + " WHERE userId=?";

		PreparedStatement pstmt = null;
		ResultSet rs = null;
		List<RestrictionAction> actions = new ArrayList<RestrictionAction>();

		try {
			pstmt = conn.prepareStatement(selectSql);

			int i = 1;
			pstmt.setLong(i++, userId);
			rs = pstmt.executeQuery();

			while (rs.next()) {
					RestrictionAction action = new RestrictionAction(rs.getInt("id"), 
							rs.getString("query"),
							rs.getString("collectionId"),
							rs.getLong("userId"),
							rs.getLong("requestTimestamp"),
							rs.getInt("status"),
							rs.getInt("count"),
							rs.getInt("pageSize"),
							rs.getInt("offset"),
							null,
							rs.getString("modificationName"),
							rs.getString("description"),
							rs.getString("permittedUserList"),
							rs.getInt("restrictionType")
							 );
					
					actions.add(action);
					
			} 
		} catch (Exception e) {
			// The error is logged and rethrown.
			log.error("Error in getActionsByUserId()",e);	
			// Any other exception raised while building the rows is wrapped, so callers only see
			// SQLException.
			throw e instanceof SQLException ? (SQLException) e : new SQLException(e);
		} finally {
			closeResources(pstmt, rs);
		}

		return actions;
	}

	/**
	 * Description: This method will be used to get all the RestrictionAction available in system.
	 */
	public List<RestrictionAction> getAllActions(Connection conn)
			throws SQLException {

		// With no WHERE clause, every stored action is read into the list at once.
		String selectSql = "SELECT id, query, collectionId, userId, requestTimestamp, status, count, pageSize, `offset`, modificationName, description, permittedUserList, restrictionType FROM " 
				+ this.actionTable ;

		PreparedStatement pstmt = null;
		ResultSet rs = null;
		List<RestrictionAction> actions = new ArrayList<RestrictionAction>();

		try {
			pstmt = conn.prepareStatement(selectSql);
			
			rs = pstmt.executeQuery();

			while (rs.next()) {
					RestrictionAction action = new RestrictionAction(rs.getInt("id"), 
																	  rs.getString("query"),
																	  rs.getString("collectionId"),
																	  rs.getLong("userId"),
																	  rs.getLong("requestTimestamp"),
																	  rs.getInt("status"),
																	  rs.getInt("count"),
																	  rs.getInt("pageSize"),
																	  rs.getInt("offset"),
																	  null,
																	  rs.getString("modificationName"),
																	  rs.getString("description"),
																	  rs.getString("permittedUserList"),
																	  rs.getInt("restrictionType")
																	 );
					
					actions.add(action);
				
			} 
		} catch (Exception e) {
			log.error("Error in getAllExports()");
			e.printStackTrace();
			// Same wrapping as getActionsByUserId.
			throw e instanceof SQLException ? (SQLException) e : new SQLException(e);
		} finally {
			closeResources(pstmt, rs);
		}

		return actions;
	}

	/**
	 * Description: This method will be used to get the RestrictionAction information for provided actionId.
	 */
	public RestrictionAction getActionById(int actionId, Connection conn)
			throws SQLException {

		String selectSql = "SELECT id, query, collectionId, userId, requestTimestamp, status, count, pageSize, `offset`, modificationName, description, permittedUserList, restrictionType FROM " 
				+ this.actionTable + " WHERE id=?";

		PreparedStatement pstmt = null;
		ResultSet rs = null;
		RestrictionAction action = null;

		try {
			pstmt = conn.prepareStatement(selectSql);
			pstmt.setInt(1, actionId);

			rs = pstmt.executeQuery();

			if (rs != null) {
				if (rs.next()) {
					action = new RestrictionAction(rs.getInt("id"), 
							rs.getString("query"),
							rs.getString("collectionId"),
							rs.getLong("userId"),
							rs.getLong("requestTimestamp"),
							rs.getInt("status"),
							rs.getInt("count"),
							rs.getInt("pageSize"),
							rs.getInt("offset"),
							null,
						  	rs.getString("modificationName"),
						    rs.getString("description"),
						    rs.getString("permittedUserList"),
						    rs.getInt("restrictionType")
						  );
				} 
			}
		} catch (Exception e) {
			// Null means no such id. An error is logged and rethrown.
			log.error("Error in getActionById()", e);	
			throw e instanceof SQLException ? (SQLException) e : new SQLException(e);
		} finally {
			closeResources(pstmt, rs);
		}

		return action;
	}
	
	/**
	 * Description: This method will be used to delete action for provided actionId.
	 */
	public boolean deleteAction(int id, Connection conn)
	throws SQLException {
		boolean isActionDeleted = false;		
			
		final String deleteSql = "DELETE FROM " + actionTable + " WHERE id = ?";
			
		PreparedStatement pstmt = null;
			
			try {
				pstmt = conn.prepareStatement(deleteSql);
				pstmt.setInt(1, id);
				
				// True only when a row with this id existed and was removed; a missing id returns
				// false without an error.
				if (pstmt.executeUpdate() > 0) {
					isActionDeleted = true;
				}
			} finally {
				closeResources(pstmt);
			}
			
			return isActionDeleted;
	}

	/**
	 * Returns the highest stored id, never less than 0. It reads through its own connection from
	 * getConnection and closes that connection itself, rather than using the caller's. On an empty
	 * table MAX(id) is SQL NULL, which getLong reads as 0. A missing connection or an SQLException
	 * leaves -1, which the finally block turns into 0, so createAction then uses id 1.
	 */
	private long getLastId() {
		long maxId = -1;
		String sql = "SELECT MAX(id) FROM " + actionTable;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Connection conn = null;
		try {
			conn = getConnection();
			if (conn != null) {
				stmt = conn.prepareStatement(sql);
				rs = stmt.executeQuery();
				if (rs != null) {
					while (rs.next()) {
						// MAX returns a single row, so only the first row is read.
						maxId = rs.getLong(1);
						break;
					}
				}
			}
		} catch (SQLException e) {
			// The error is printed rather than thrown, so createAction goes on with the fallback
			// value of 0.
			e.printStackTrace();
			System.err.println("Error while getting the max batch id " + e.toString());
		} finally {
			if (maxId < 0) {
				maxId = 0;
			}
			closeResources(stmt, rs);
			closeConnection(conn);
		}

		return maxId;
	}
}
