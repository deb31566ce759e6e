package com.selmevia.inscribe.dao;

import com.selmevia.inscribe.domain.Filter;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Description: This class is used to perform all operations related to
 * filters. i.e. create (both public and private), save, reused as well as
 * user management of the filters. When filters are created, they can be
 * marked as public so they can be reused by other users.
 */
public class MediaFilterDao extends BaseDao {
	/**
	 * The constructor is private, so getInstance is the only way to get this DAO. The table names
	 * below are static, so the values set through this instance hold for every caller.
	 */
	private static MediaFilterDao thisInstance = null;
	private static String mediaFilterTable;
	private static String userFilterMapTable;
	
	public static MediaFilterDao getInstance() {
		if (thisInstance == null) {
			synchronized (MediaFilterDao.class) {
				if (thisInstance == null) {
					thisInstance= new MediaFilterDao();
				}
			}
		}
		return thisInstance;
	}

	private MediaFilterDao() {}

	/**
	 * Description: This method is used to insert new Media Filters.
	 */
	public void insertMediaFilter(Filter filter, Connection conn)
			throws SQLException {
		PreparedStatement pstmt = null;
		int filterId = -1;

		String sql = "INSERT INTO " + mediaFilterTable + 
		"(id, userId, name, query, ispublic) VALUES(?, ?, ?, ?, ?)";
		try {
			synchronized (MediaFilterDao.class) {
			// A positive id on the filter is kept. Zero or negative takes one above the current
			// maximum id: a highest stored id of 41 gives 42, and an empty table gives 1, because
			// MAX(id) is SQL NULL and getInt reads NULL as 0.
			filterId = (filter.getId() > 0 ? filter.getId() : getNewFilterId(conn));
			pstmt = conn.prepareStatement(sql);
			int i = 1;
			pstmt.setInt(i++, filterId);
			// The owner id is bound as text, as every USERID parameter in this class is.
			pstmt.setString(i++, String.valueOf(filter.getOwnerId()));
			pstmt.setString(i++, filter.getName());
			pstmt.setString(i++, filter.getQuery());
			// Only 1 counts as public when rows are read back, and getFiltersForUser matches
			// ISPUBLIC against '1'.
			pstmt.setInt(i++, (filter.isPublic() ? 1 : 0));
			pstmt.execute();
			}
			// The id is written back only after execute returns, so a failed insert leaves the
			// filter's id as it was.
			filter.setId(filterId);
		}
		finally {
			closeResources(pstmt);
		}
	}

	/**
	 * Description: This method is used to get Media Filter for the given id.
	 */
	public Filter getFilterById(int filterId, Connection conn)
	throws SQLException {
		PreparedStatement pstmt = null;
		String sql = "SELECT * FROM " + mediaFilterTable + " WHERE id=?";
		Filter filter = null;
		ResultSet rs = null;
		try {
			pstmt = conn.prepareStatement(sql);
			pstmt.setInt(1, filterId);
			rs = pstmt.executeQuery();
			if (rs != null) {
				while (rs.next()) {
					filter = new Filter(rs.getInt("ID"), rs.getString("NAME"), rs.getString("QUERY"), 
							rs.getInt("USERID"), (rs.getInt("ISPUBLIC") == 1));
				    // Only the first matching row is used. With no row the method returns null.
				    break;
				}
			}
		}
		finally {
			closeResources(pstmt, rs);
		}
		return filter;
		
	}
	
	/**
	 * Description: This method is used to update the given filter information.
	 */
	public boolean updateFilter(Filter filter, Connection conn)
			throws SQLException {
		boolean isUpdated = false;
		PreparedStatement pstmt = null;
		String sql = "UPDATE " + mediaFilterTable + 
		" SET  NAME = ?, QUERY = ?, ISPUBLIC = ? WHERE ID= ?";

		try {
			pstmt = conn.prepareStatement(sql);
			pstmt.setString(1, filter.getName());
			pstmt.setString(2, filter.getQuery());
			pstmt.setInt(3, (filter.isPublic() ? 1 : 0));
			pstmt.setInt(4, filter.getId());
			// False when no row has this id. The owner is never changed here.
			if (pstmt.executeUpdate() > 0) {
				isUpdated = true;
			}
		}
		finally {
			closeResources(pstmt);
		}
		return isUpdated;
	}
	
	/**
	 * Description: This method will return all the filters belonging to
	 * the given user and all other public filters.
	 */
	public List<Filter> getFiltersForUser(int userId, Connection conn)
	throws SQLException {
		PreparedStatement pstmt = null;
		PreparedStatement pstmt1 = null;
		String sql = "SELECT * FROM " + mediaFilterTable + 
			" WHERE USERID=?  OR ISPUBLIC='1'  ";
		
		String qsSql = "SELECT FILTERID FROM " + userFilterMapTable +
		     " WHERE USERID=? AND FILTERID=? ";
		
		List<Filter> filterList = null;
		ResultSet rs = null;
		ResultSet rs1 = null;
		try {
			pstmt = conn.prepareStatement(sql);
			pstmt.setString(1, String.valueOf(userId));
			rs = pstmt.executeQuery();
			if (rs != null) {
				filterList = new ArrayList<Filter>();
				// Prepared once and rebound for each filter. The inner finally closes rs1 on every
				// pass, so at most one of its result sets is open at a time.
				pstmt1 = conn.prepareStatement(qsSql);
				while (rs.next()) {
					Filter filter = new Filter(rs.getInt("ID"), rs.getString("NAME"), rs.getString("QUERY"), 
							rs.getInt("USERID"), (rs.getInt("ISPUBLIC") == 1));
					try {
						// Set if this filter is in QUick Search list for the user.
						pstmt1.setString(1, String.valueOf(userId));
						pstmt1.setInt(2, filter.getId());
						rs1 = pstmt1.executeQuery();
						// Any mapping row for this user and filter marks it as in quick search.
						if (rs1 != null && rs1.next()) {
							filter.setInQuickSearch(true);
						}
					}
					finally {
						closeResources(null, rs1);
					}
					
					// Set if this filter is my search.
					filter.setMySearch(userId);
					filterList.add(filter);
				}
			}
		}
		finally {
			closeResources(pstmt, rs);
			closeResources(pstmt1);
		}
		// With no rows this is an empty list. It is null only if executeQuery returned null.
		return filterList;
	}

	/**
	 * Description: This method will return all the filters marked as Quick Search
	 * belonging to the given user.
	 */
	public List<Filter> getFilterQuickListForUser(int userId, Connection conn)
			throws SQLException {
		PreparedStatement pstmt = null;
		// Only filters mapped to the user in the map table are returned, whoever owns them and
		// whether or not they are public.
		String sql = "SELECT * FROM " + mediaFilterTable + 
		        " WHERE ID in(" + 
				    "  SELECT FILTERID FROM " + userFilterMapTable +
				    " WHERE USERID=?" +
		        ")";
		List<Filter> filterList = null;
		ResultSet rs = null;
		try {
			pstmt = conn.prepareStatement(sql);
			pstmt.setString(1, String.valueOf(userId));
			rs = pstmt.executeQuery();
			if (rs != null) {
				filterList = new ArrayList<Filter>();
				while (rs.next()) {
					Filter filter = new Filter(rs.getInt("ID"), rs.getString("NAME"), rs.getString("QUERY"), 
							rs.getInt("USERID"), (rs.getInt("ISPUBLIC") == 1));
					
					// Set if this filter is my search.
					filter.setMySearch(userId);
					filterList.add(filter);
				}
			}
		}
		finally {
			closeResources(pstmt, rs);
		}
		return filterList;
	}
	
	/**
	 * Description: This method will add the given filter id to the given user id
	 * so it will appear in the QUick Search filters list. This is a user specific
	 * filter. i.e. Other users will not be able to see it in their quick search list.
	 */
	public boolean addFilterForUser(int userId, int filterId, Connection conn)
			throws SQLException {
		String sql = "SELECT COUNT(*) FROM " + userFilterMapTable +
		          " WHERE USERID=? AND FILTERID=?";
		PreparedStatement pstmt1 = null;
		PreparedStatement pstmt2 = null;
		ResultSet rs = null;
		try {
			// Check to see if the filter is already in the quick search list for the user.
			pstmt1 = conn.prepareStatement(sql);
			pstmt1.setString(1, String.valueOf(userId));
			pstmt1.setInt(2, filterId);
			rs = pstmt1.executeQuery();
			// COUNT(*) gives exactly one row. A count above zero returns true without inserting,
			// so repeated calls never add a second mapping row. True therefore means either newly
			// added or already there.
			while (rs != null && rs.next()) {
				int count = rs.getInt(1);
				if (count > 0) {
					// Indicate that the filter is already added.
					return true;
				}
			}
			sql = "INSERT INTO " + userFilterMapTable + " (USERID, FILTERID) VALUES(?,?)";
			pstmt2 = conn.prepareStatement(sql);
			pstmt2.setString(1, String.valueOf(userId));
			pstmt2.setInt(2, filterId);
			// True when the insert affected at least one row.
			return (pstmt2.executeUpdate() > 0);
		}
		finally {
			closeResources(pstmt1, rs);
			closeResources(pstmt2);
		}
	}

	/**
	 * Description: This method will remove the given filter from the given user
	 * Quick Search list. This will only remove the filter from that user's list.
	 */
	public void removeFilterForUser(String userId, int filterId, Connection conn)
	throws SQLException {
		PreparedStatement pstmt = null;
		try {
			// Deletes nothing and raises nothing when no mapping exists.
			String sql = "DELETE FROM " + userFilterMapTable + " WHERE USERID = ? AND FILTERID= ?";
			pstmt = conn.prepareStatement(sql);
			pstmt.setString(1, userId);
			pstmt.setInt(2, filterId);
			pstmt.execute();
		}
		finally {
			closeResources(pstmt);
		}
	}
	
	/**
	 * Description: This will delete the given filter from anyone's quick
	 * search list. i.e. Delete it from all the users who have it. This will
	 * not delete the filter.
	 */
	public boolean deleteFilterFromQuickList(int filterId, Connection conn)
	throws SQLException {
		PreparedStatement pstmt = null;
		String sql = "DELETE FROM " + userFilterMapTable + " WHERE FILTERID = ?";
		try {
			pstmt = conn.prepareStatement(sql);
			pstmt.setInt(1, filterId);
			return (pstmt.executeUpdate() > 0);
			
		}
		finally {
			closeResources(pstmt);
		}
	}

	/**
	 * Description: This method will delete the given filter from the system.
	 */
	public boolean deleteFilter(int filterId, Connection conn)
	throws SQLException {
		PreparedStatement pstmt = null;
		// Only the filter row is deleted. Mapping rows with this id stay until
		// deleteFilterFromQuickList removes them.
		String sql = "DELETE FROM " + mediaFilterTable + " WHERE ID = ?";
		try {
			pstmt = conn.prepareStatement(sql);
			pstmt.setInt(1, filterId);
			return (pstmt.executeUpdate() > 0);
		}
		finally {
			closeResources(pstmt);
		}
	}

	/**
	 * Description: This method returns the next filter id, one above the highest
	 * stored filter id. It is used to create serial filter ids when they are created.
	 */
	private int getNewFilterId(Connection conn)
			throws SQLException {
		int id = -1;
		String sql = "SELECT MAX(id) FROM " + mediaFilterTable;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			if (conn != null) {
				stmt = conn.prepareStatement(sql);
				synchronized(MediaFilterDao.class) {
					rs = stmt.executeQuery();
					if (rs != null) {
						while (rs.next()) {
							id = rs.getInt(1);
							break;
						}
					}
					// -1 is returned only when conn is null or no row comes back. Otherwise the
					// result is the highest id plus one.
					if (id != -1) id++;
				}
			}
		}
		finally {
			closeResources(stmt, rs);
		}
	
		return id;
	}

	/**
	 * Description: This method is used to set the table name where filters are stored.
	 */
	public void setMediaFilterTable(String mediaFilterTable) {
		// Must be set before any other method runs, because each SQL string is built from this
		// name when the call is made.
		MediaFilterDao.mediaFilterTable = mediaFilterTable;
	}
	
	/**
	 * Description: This method is used to set the table name where mapping
	 * for user filters is stored.
	 */
	public void setUserFilterMapTable(String userFilterMapTable) {
		MediaFilterDao.userFilterMapTable = userFilterMapTable;
	}

	public String getMediaFilterTable() {
		return mediaFilterTable;
	}

	public String getUserFilterMapTable() {
		return userFilterMapTable;
	}
}
