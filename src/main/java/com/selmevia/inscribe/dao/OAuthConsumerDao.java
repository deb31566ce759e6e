package com.selmevia.inscribe.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import net.oauth.OAuthConsumer;

import org.apache.log4j.Logger;

/**
 * Description: This class will be used to interact with the Database for create, read and delete operations of Consumer
 * 
 */

public class OAuthConsumerDao extends BaseDao {
	
	private static final Logger log = Logger.getLogger(OAuthConsumerDao.class);
	/**
	 * Single shared instance. The constructor is private and getInstance creates it on first use.
	 */
	private static volatile OAuthConsumerDao thisInstance = null;
	private String oAuthConsumerTable;

	private OAuthConsumerDao() {
		// Used until setOAuthConsumerTable replaces it. Every SQL string is built from the current
		// value.
		this.oAuthConsumerTable = "LL_OAUTHCONSUMERS"; // Default table.
	}

	public static OAuthConsumerDao getInstance() {
		if (thisInstance == null) {
			synchronized (OAuthConsumerDao.class) {
				if (thisInstance == null) {
					thisInstance= new OAuthConsumerDao();
				}
			}
		}
		return thisInstance;
	}

	/**
	 * Description: This method is used to create new Consumer.
	 */
	public void createOAuthConsumer(OAuthConsumer consumer, Connection conn)
			throws SQLException {
		PreparedStatement pstmt = null;
		// consumerId is not supplied. Its value comes from the table and is read back by the
		// select methods.
		String query = "INSERT INTO " + this.oAuthConsumerTable
				+ "( consumerName, consumerKey, consumerSecret, callBackUrl, description, createdTimeStamp, userId " + " ) "
				+ " values (" + "?, ?, ?, ?, ?, ?, ? )";
		try {
			pstmt = conn.prepareStatement(query);
			int i = 1;

			pstmt.setString(i++, consumer.getConsumerName());
			pstmt.setString(i++, consumer.getConsumerKey());
			pstmt.setString(i++, consumer.getConsumerSecret());
			pstmt.setString(i++, consumer.getCallbackURL());
			pstmt.setString(i++, consumer.getDescription());
			// The timestamp is stored as text. Readers turn it back into a Long, and SQL NULL
			// stays null.
			pstmt.setString(i++, (consumer.getCreatedTimeStamp() == null) ? null : String.valueOf(consumer.getCreatedTimeStamp()));
			pstmt.setInt(i++, consumer.getUserId());

			pstmt.execute();
		} finally {
			closeResources(pstmt);
		}
	}

	/**
	 * Description: This method will be used to get consumer for provided consumer key.
	 */
	public OAuthConsumer getOAuthConsumer(String consumerKey, Connection conn)
			throws SQLException {

		String selectSql = "SELECT consumerId, consumerName, consumerKey, consumerSecret, "
				+ "callBackUrl, description, createdTimeStamp, userId FROM " + this.oAuthConsumerTable + " WHERE consumerKey=?";

		PreparedStatement pstmt = null;
		ResultSet rs = null;
		OAuthConsumer consumer = null;

		try {
			pstmt = conn.prepareStatement(selectSql);

			int i = 1;
			pstmt.setString(i++, consumerKey);
			rs = pstmt.executeQuery();

			if (rs != null) {
				// Only the first row with this key is used.
				if (rs.next()) {
					consumer = new OAuthConsumer(rs.getString("callbackUrl"), 
							rs.getString("consumerName"), 
							rs.getString("consumerKey"), 
							rs.getString("consumerSecret"), 
							null,
							rs.getInt("consumerId"),
							rs.getString("description"),
							(rs.getString("createdTimeStamp") == null) ? null : new Long(rs.getString("createdTimeStamp")),
							rs.getInt("userId")
							);
				} 
			}

		} catch (Exception e) {
			// Any exception, including a timestamp that is not a number, is logged and not
			// rethrown. A null result therefore means either no match or a logged error.
			log.error("Error in getOAuthConsumer()");
			e.printStackTrace();
		} finally {
			closeResources(pstmt, rs);
		}

		return consumer;
	}

	/**
	 * Description: This method will be used to get all the available consumers information.
	 */
	public List<OAuthConsumer> getOAuthConsumers(Connection conn)
			throws SQLException {

		String selectSql = "SELECT consumerId, consumerName, consumerKey, consumerSecret, "
				+ "callBackUrl, description, createdTimeStamp, userId FROM " + this.oAuthConsumerTable ;

		PreparedStatement pstmt = null;
		ResultSet rs = null;
		List<OAuthConsumer> consumers = new ArrayList<OAuthConsumer>();

		try {
			pstmt = conn.prepareStatement(selectSql);

			rs = pstmt.executeQuery();

			// A database error is rethrown. On any other error the rows read so far are returned, so
			// the list may be partial or empty.
			while (rs.next()) {
					consumers.add(new OAuthConsumer(rs.getString("callbackUrl"), 
							rs.getString("consumerName"), 
							rs.getString("consumerKey"), 
							rs.getString("consumerSecret"), 
							null,
							rs.getInt("consumerId"),
							rs.getString("description"),
							(rs.getString("createdTimeStamp") == null) ? null : new Long(rs.getString("createdTimeStamp")),
							rs.getInt("userId")
							)
					);
			} 
		} catch (Exception e) {
			log.error("Error in getOAuthConsumers()");
			e.printStackTrace();
			if (e instanceof SQLException) {
				throw (SQLException) e;
			}
		} finally {
			closeResources(pstmt, rs);
		}

		return consumers;
	}


	/**
	 * Description: This method will be used to get all the available consumers created for provided userId.
	 */
	public List<OAuthConsumer> getOAuthConsumersByUserId(Connection conn, int userId)
			throws SQLException {

		String selectSql = "SELECT consumerId, consumerName, consumerKey, consumerSecret, "
				+ "callBackUrl, description, createdTimeStamp, userId FROM " + this.oAuthConsumerTable + " WHERE userId = ?";

		PreparedStatement pstmt = null;
		ResultSet rs = null;
		List<OAuthConsumer> consumers = new ArrayList<OAuthConsumer>();

		try {
			pstmt = conn.prepareStatement(selectSql);

			int i = 1;
			pstmt.setInt(i++, userId);
				
			rs = pstmt.executeQuery();

			// Same as getOAuthConsumers: a database error is rethrown; on any other error the list
			// holds only the rows read before it.
			while (rs.next()) {
					consumers.add(new OAuthConsumer(rs.getString("callbackUrl"), 
							rs.getString("consumerName"), 
							rs.getString("consumerKey"), 
							rs.getString("consumerSecret"), 
							null,
							rs.getInt("consumerId"),
							rs.getString("description"),
							(rs.getString("createdTimeStamp") == null) ? null : new Long(rs.getString("createdTimeStamp")),
							rs.getInt("userId")
							)
					);
			} 
		} catch (Exception e) {
			log.error("Error in getOAuthConsumersByUserId()");
			e.printStackTrace();
			if (e instanceof SQLException) {
				throw (SQLException) e;
			}
		} finally {
			closeResources(pstmt, rs);
		}

		return consumers;
	}

	/**
	 * Description: This method will be used to delete consumer for provided consumer key.
	 */
	public boolean deleteConsumerByKey(String consumerKey, Connection conn)
	throws SQLException {
		boolean isConsumerKeyDeleted = false;		
			
		final String deleteSql = "DELETE FROM " + oAuthConsumerTable + " WHERE consumerKey = ?";
			
		PreparedStatement pstmt = null;
			
			try {
				pstmt = conn.prepareStatement(deleteSql);
				pstmt.setString(1, consumerKey);
				
				// True only when at least one row with this key was removed.
				if (pstmt.executeUpdate() > 0) {
					isConsumerKeyDeleted = true;
				}
			} finally {
				closeResources(pstmt);
			}
			
			return isConsumerKeyDeleted;
	}

	/**
	 * Description: This method is used to set the table name where consumer information is stored.
	 */
	public void setOAuthConsumerTable(String oAuthConsumerTable) {
		this.oAuthConsumerTable = oAuthConsumerTable;
	}

	public String getOAuthConsumerTable() {
		return oAuthConsumerTable;
	}	
}
