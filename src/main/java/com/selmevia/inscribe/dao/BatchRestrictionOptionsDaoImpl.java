/*
 * Stores batch restriction options in one SQL table over JDBC, keyed by batchId; each row holds a
 * query, a run time, a permitted-user list kept as a string, and an integer restriction type. Each
 * method builds its SQL from the static table name at call time. It then takes a connection from
 * BaseDao's getConnection and passes the statement, result set and connection to BaseDao's close
 * helpers in a finally block. findAll reads only the ids and loads each row through findById.
 */
package com.selmevia.inscribe.dao;

import com.selmevia.inscribe.domain.BatchRestrictionOptions;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

public class BatchRestrictionOptionsDaoImpl extends BaseDao implements BatchRestrictionOptionsDao {

    /**
     * Static and concatenated into every statement rather than bound, since a JDBC parameter
     * cannot stand for a table name; a change here applies to all instances.
     */
    private static String batchRestrictionOptionsTable = "ll_batchrestrictions";

    @Override
    public void save(BatchRestrictionOptions options) throws Exception {
        // REPLACE INTO writes a new row or, where a row with the same key already exists, replaces
        // it, so save serves for both create and update.
        String insertSQL = "REPLACE INTO " + batchRestrictionOptionsTable +
                " (batchId, query, runAt, permittedUserList, restrictionType) VALUES (?, ?, ?, ?, ?)";
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            conn = getConnection();

            stmt = conn.prepareStatement(insertSQL);
            stmt.setLong(1, options.getBatchId());
            stmt.setString(2, options.getQuery());
            // Timestamp.valueOf throws NullPointerException when runAt is null, so the options
            // must carry a run time before they are saved.
            stmt.setTimestamp(3, Timestamp.valueOf(options.getRunAt()));
            stmt.setString(4, options.getPermittedUsersAsString());
            stmt.setInt(5, options.getRestrictionType());

            stmt.executeUpdate();
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            closeResources(stmt, rs);
            closeConnection(conn);
        }
    }

    @Override
    public BatchRestrictionOptions findById(long batchId) throws Exception {

        String querySQL = "SELECT query, runAt, permittedUserList, restrictionType FROM "
                + batchRestrictionOptionsTable + " WHERE batchId = ?";
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        BatchRestrictionOptions options = new BatchRestrictionOptions();
        options.setBatchId(batchId);

        try {
            conn = getConnection();
            stmt = conn.prepareStatement(querySQL);
            stmt.setLong(1, batchId);
            rs = stmt.executeQuery();

            if (rs.next()) {

                options.setQuery(rs.getString("query"));
                // A null runAt column makes getTimestamp return null, and this line then throws;
                // the catch below prints and rethrows that exception.
                options.setRunAt(rs.getTimestamp("runAt").toLocalDateTime());

                options.setPermittedUsersFromString(rs.getString("permittedUserList"));
                options.setRestrictionType(rs.getInt("restrictionType"));

                return options;
            } else {
                // Null means no row matched. The catch below prints the exception and rethrows it.
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            closeResources(stmt, rs);
            closeConnection(conn);
        }
    }

    @Override
    public List<BatchRestrictionOptions> findAll() throws Exception {
        String sql = "SELECT batchId FROM " + batchRestrictionOptionsTable;
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<BatchRestrictionOptions> result = new ArrayList<>();

        try {
            conn = getConnection();
            stmt = conn.prepareStatement(sql);
            rs = stmt.executeQuery();

            // Each id leads to a separate findById call that opens its own connection while this
            // one stays open; a row deleted between the two reads comes back null and is skipped.
            while (rs.next()) {
                long id = rs.getLong("batchId");
                BatchRestrictionOptions option = findById(id);
                if (option != null) {
                    result.add(option);
                }
            }
        } finally {
            closeResources(stmt, rs);
            closeConnection(conn);
        }
        return result;
    }

    @Override
    public void deleteById(long batchId) throws Exception {
        String deleteOptionsSQL = "DELETE FROM " + batchRestrictionOptionsTable + " WHERE batchId = ?";
        Connection conn = null;
        PreparedStatement stmt = null;

        try {
            conn = getConnection();
            // With auto-commit off the delete takes effect only at commit; deleting an id that has
            // no row changes nothing and raises no error.
            conn.setAutoCommit(false);  // Manage transaction manually

            stmt = conn.prepareStatement(deleteOptionsSQL);
            stmt.setLong(1, batchId);
            stmt.executeUpdate();

            conn.commit();
        } catch (Exception e) {
            if (conn != null) {
                conn.rollback();  // Rollback on error
            }
            throw e;
        } finally {
            closeResources(stmt);
            closeConnection(conn);
        }
    }

    /**
     * Later calls of every method on any instance use the new table name, since each builds its
     * SQL when it runs.
     */
    public static void setBatchRestrictionOptionsTable(String batchRestrictionOptionsTablePar) {
     batchRestrictionOptionsTable = batchRestrictionOptionsTablePar;
 }


}
