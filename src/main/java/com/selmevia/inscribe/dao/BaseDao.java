package com.selmevia.inscribe.dao;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.sql.DataSource;

import org.apache.log4j.Logger;

/**
 * JDBC base of the inscribe DAOs. They are singletons, so the program's DataSource is held once
 * for all of them: setDataSource on any DAO sets it for every DAO. Connections come from it and
 * go back to it on closeConnection.
 */
public class BaseDao {
	private static final Logger log = Logger.getLogger(BaseDao.class);

	private static DataSource dataSource;

	public void setDataSource(DataSource dataSource) {
		BaseDao.dataSource = dataSource;
	}

	public Connection getConnection() throws SQLException {
		if (dataSource == null) {
			throw new SQLException("No DataSource set on the inscribe DAOs");
		}
		return dataSource.getConnection();
	}

	public void closeConnection(Connection conn) {
		if (conn != null) {
			try {
				conn.close();
			} catch (SQLException e) {
				log.error("Error closing connection", e);
			}
		}
	}

	public void closeResources(Statement stmt) {
		closeResources(stmt, null);
	}

	public void closeResources(Statement stmt, ResultSet rs) {
		try {
			if (rs != null) {
				rs.close();
			}
			if (stmt != null) {
				stmt.close();
			}
		} catch (SQLException e) {
			log.error("Error closing statement", e);
		}
	}
}
