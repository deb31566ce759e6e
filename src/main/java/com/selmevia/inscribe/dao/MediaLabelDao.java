/*
 * Every method runs on the caller's connection and leaves it open. Label reads go through
 * selectLabels: it loads the matching labels ordered by name, then loads each label's shared users
 * and sets its owner and can-edit flags for the asking user. Media reads go through selectMedia,
 * which returns distinct collection, record and media triples. Queries limited to what a user can
 * reach append accessible(), whose two placeholders both take the user id. Permissions are stored
 * as a single long, so only the first 64 bits of a BitSet are kept.
 */
package com.selmevia.inscribe.dao;

import com.selmevia.inscribe.domain.Label;
import com.selmevia.inscribe.domain.Label.LabelMedia;
import com.selmevia.inscribe.domain.Label.PERMISSION;
import com.selmevia.inscribe.domain.Label.labelType;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Singleton DAO for media labels: the labels (owner, name, type), the users a label is shared
 * with (each with its permission bits, stored as a number) and the media a label holds (by
 * collection id, record id and media id). A user reaches a label he owns or one shared with him.
 */
public class MediaLabelDao extends BaseDao {
	private static MediaLabelDao thisInstance = null;
	private static String labelTable = "LL_LABELS";
	private static String labelUserTable = "LL_LABELUSERS";
	private static String labelMediaTable = "LL_LABELMEDIA";

	private MediaLabelDao() {
	}

	public static MediaLabelDao getInstance() {
		if (thisInstance == null) {
			synchronized (MediaLabelDao.class) {
				if (thisInstance == null) {
					thisInstance = new MediaLabelDao();
				}
			}
		}
		return thisInstance;
	}

	public void setLabelTable(String labelTable) {
		MediaLabelDao.labelTable = labelTable;
	}

	public void setLabelUserTable(String labelUserTable) {
		MediaLabelDao.labelUserTable = labelUserTable;
	}

	public void setLabelMediaTable(String labelMediaTable) {
		MediaLabelDao.labelMediaTable = labelMediaTable;
	}

	/** The labels a user owns or is shared with, as an SQL condition on l.id with the user id twice. */
	private static String accessible() {
		// The first placeholder is compared with the label's owner and the second with the sharing
		// table's user column; callers bind the user id to both, and values after them follow.
		return "(l.userId = ? OR l.id IN (SELECT u.labelId FROM " + labelUserTable + " u WHERE u.userId = ?))";
	}

	/**
	 * Writes the label and sets the id the database gave it.
	 */
	public int insertLabel(Label label, Connection conn) throws SQLException {
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			pstmt = conn.prepareStatement("INSERT INTO " + labelTable
					+ " (userId, name, description, type, password) VALUES (?, ?, ?, ?, ?)", Statement.RETURN_GENERATED_KEYS);
			pstmt.setInt(1, label.getUserId());
			pstmt.setString(2, label.getName());
			pstmt.setString(3, label.getDescription());
			// The enum is stored as its toString text and read back as a string into the Label
			// constructor.
			pstmt.setString(4, label.getType() != null ? label.getType().toString() : null);
			pstmt.setString(5, label.getPassword());
			pstmt.executeUpdate();
			rs = pstmt.getGeneratedKeys();
			if (rs.next()) {
				label.setId(rs.getInt(1));
			}
		} finally {
			closeResources(pstmt, rs);
		}
		return label.getId();
	}

	public boolean updateLabel(Label label, Connection conn) throws SQLException {
		// True when a row with the label's id was found.
		return update("UPDATE " + labelTable + " SET name = ?, description = ?, type = ?, password = ? WHERE id = ?", conn,
				label.getName(), label.getDescription(), label.getType() != null ? label.getType().toString() : null,
				label.getPassword(), label.getId()) > 0;
	}

	public boolean addLabelUserMap(int labelId, Map<String, BitSet> users, Connection conn) throws SQLException {
		for (Map.Entry<String, BitSet> user : users.entrySet()) {
			// Only the first long is stored, so bits 64 and up are dropped; bits 0 and 2 give 5,
			// and an empty BitSet gives an empty array and so 0.
			long[] bits = user.getValue().toLongArray();
			// Deleting before inserting replaces a user's existing entry. Users left out of the
			// map keep their rows.
			update("DELETE FROM " + labelUserTable + " WHERE labelId = ? AND userId = ?", conn, labelId, user.getKey());
			update("INSERT INTO " + labelUserTable + " (labelId, userId, permissions) VALUES (?, ?, ?)", conn, labelId,
					user.getKey(), bits.length > 0 ? bits[0] : 0L);
		}
		return true;
	}

	public void addLabelMedia(int labelId, String collectionId, String recordId, String mediaId, Connection conn)
			throws SQLException {
		// No duplicate check; adding the same media twice writes two rows, and selectMedia's
		// DISTINCT hides the copies.
		update("INSERT INTO " + labelMediaTable + " (labelId, collectionId, recordId, mediaId) VALUES (?, ?, ?, ?)", conn,
				labelId, collectionId, recordId, mediaId);
	}

	public Label getLabelById(int labelId, Connection conn) throws SQLException {
		List<Label> labels = selectLabels("l.id = ?", -1, conn, labelId);
		return labels.isEmpty() ? null : labels.get(0);
	}

	public Label getLabelByName(int userId, String name, Connection conn) throws SQLException {
		// Only labels the user owns match by name, not ones shared with him.
		List<Label> labels = selectLabels("l.userId = ? AND l.name = ?", userId, conn, userId, name);
		return labels.isEmpty() ? null : labels.get(0);
	}

	/**
	 * The user's own labels of a type; a null type gives all of them.
	 */
	public List<Label> getLabelsByOwner(int userId, labelType type, Connection conn) throws SQLException {
		if (type == null) {
			return selectLabels("l.userId = ?", userId, conn, userId);
		}
		return selectLabels("l.userId = ? AND l.type = ?", userId, conn, userId, type.toString());
	}

	public List<Label> getLabelsForUser(int userId, Connection conn) throws SQLException {
		// The user id is bound as an int for the owner column and as a string for the sharing
		// table's user column.
		return selectLabels(accessible(), userId, conn, userId, String.valueOf(userId));
	}

	public List<Label> getLabelsForUserByType(int userId, String type, Connection conn) throws SQLException {
		return selectLabels(accessible() + " AND l.type = ?", userId, conn, userId, String.valueOf(userId), type);
	}

	/**
	 * The labels of a type that the user owns or that are shared with him with the given
	 * permission.
	 */
	public List<Label> getLabelsForUserByType(int userId, String type, PERMISSION permission, Connection conn)
			throws SQLException {
		List<Label> labels = new ArrayList<Label>();
		// The permission filter runs in Java on the type query's result; checkPermission is
		// Label's own check.
		for (Label label : getLabelsForUserByType(userId, type, conn)) {
			if (label.checkPermission(userId, permission)) {
				labels.add(label);
			}
		}
		return labels;
	}

	public List<Label> getLabelsForMedia(int userId, String collectionId, String mediaId, Connection conn)
			throws SQLException {
		// Matches on collection and media id only; the record id is not compared.
		return selectLabels(accessible() + " AND l.id IN (SELECT m.labelId FROM " + labelMediaTable
				+ " m WHERE m.collectionId = ? AND m.mediaId = ?)", userId, conn, userId, String.valueOf(userId),
				collectionId, mediaId);
	}

	public List<Label> getLabelsForRecord(int userId, String collectionId, String recordId, Connection conn)
			throws SQLException {
		return selectLabels(accessible() + " AND l.id IN (SELECT m.labelId FROM " + labelMediaTable
				+ " m WHERE m.collectionId = ? AND m.recordId = ?)", userId, conn, userId, String.valueOf(userId),
				collectionId, recordId);
	}

	/**
	 * The ids of the user's labels that hold any of the media.
	 */
	public List<String> getLabelIdsForMedias(int userId, List<LabelMedia> medias, Connection conn) throws SQLException {
		List<String> labelIds = new ArrayList<String>();
		for (LabelMedia media : medias) {
			// One query per media. The contains check drops repeated ids, so each label id appears
			// once, in the order first found.
			for (Label label : getLabelsForMedia(userId, media.getCollectionIdString(), media.getMediaId(), conn)) {
				if (!labelIds.contains(String.valueOf(label.getId()))) {
					labelIds.add(String.valueOf(label.getId()));
				}
			}
		}
		return labelIds;
	}

	/**
	 * userId is not bound into the query; it is used only to set each label's flags. The
	 * shared-users map is set only when the label has users.
	 */
	private List<Label> selectLabels(String where, int userId, Connection conn, Object... values) throws SQLException {
		List<Label> labels = new ArrayList<Label>();
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			pstmt = conn.prepareStatement("SELECT l.id, l.userId, l.name, l.description, l.type, l.password FROM "
					+ labelTable + " l WHERE " + where + " ORDER BY l.name");
			set(pstmt, values);
			rs = pstmt.executeQuery();
			while (rs.next()) {
				Label label = new Label(rs.getInt("id"), rs.getString("name"), rs.getString("description"),
						rs.getString("type"), rs.getInt("userId"));
				label.setPassword(rs.getString("password"));
				labels.add(label);
			}
		} finally {
			closeResources(pstmt, rs);
		}
		for (Label label : labels) {
			// One more query per label, run after the label result set is closed.
			Map<String, BitSet> users = getLabelUsers(label.getId(), conn);
			if (!users.isEmpty()) {
				label.setSharedUsers(users);
			}
			label.setIsOwner(userId);
			label.setCanEdit(label.checkPermission(userId, PERMISSION.EDIT));
		}
		return labels;
	}

	public Map<String, BitSet> getLabelUsers(int labelId, Connection conn) throws SQLException {
		Map<String, BitSet> users = new HashMap<String, BitSet>();
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			pstmt = conn.prepareStatement("SELECT userId, permissions FROM " + labelUserTable + " WHERE labelId = ?");
			pstmt.setInt(1, labelId);
			rs = pstmt.executeQuery();
			while (rs.next()) {
				// The stored long is turned back into bits; 5 gives bits 0 and 2.
				users.put(rs.getString("userId"), BitSet.valueOf(new long[] {rs.getLong("permissions")}));
			}
		} finally {
			closeResources(pstmt, rs);
		}
		return users;
	}

	public List<LabelMedia> getLabelMediaIds(int labelId, Connection conn) throws SQLException {
		return selectMedia("m.labelId = ?", conn, labelId);
	}

	public List<LabelMedia> getLabelMediaIds(int labelId, String collectionId, Connection conn) throws SQLException {
		return selectMedia("m.labelId = ? AND m.collectionId = ?", conn, labelId, collectionId);
	}

	public List<LabelMedia> getAllLabelMediaIds(String collectionId, Connection conn) throws SQLException {
		return selectMedia("m.collectionId = ?", conn, collectionId);
	}

	/**
	 * The media of the given labels in one collection, from the labels the user can reach.
	 */
	public List<LabelMedia> getMediasByLabelIds(List<String> labelIds, String userId, String collectionId,
			Connection conn) throws SQLException {
		// An empty list returns at once, since IN () with no values is not valid SQL.
		if (labelIds.isEmpty()) {
			return new ArrayList<LabelMedia>();
		}
		// Three ids give "?, ?, ?". The values list then follows the placeholder order: the ids,
		// the collection id, and the user id twice for accessible().
		String in = String.join(", ", Collections.nCopies(labelIds.size(), "?"));
		List<Object> values = new ArrayList<Object>(labelIds);
		values.add(collectionId);
		values.add(userId);
		values.add(userId);
		return selectMedia("m.labelId IN (" + in + ") AND m.collectionId = ? AND m.labelId IN (SELECT l.id FROM "
				+ labelTable + " l WHERE " + accessible() + ")", conn, values.toArray());
	}

	private List<LabelMedia> selectMedia(String where, Connection conn, Object... values) throws SQLException {
		List<LabelMedia> medias = new ArrayList<LabelMedia>();
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			// DISTINCT collapses a media that is held by several of the matched labels, or held
			// twice by one.
			pstmt = conn.prepareStatement("SELECT DISTINCT m.collectionId, m.recordId, m.mediaId FROM " + labelMediaTable
					+ " m WHERE " + where);
			set(pstmt, values);
			rs = pstmt.executeQuery();
			while (rs.next()) {
				medias.add(Label.constructLabelMedia(rs.getString("collectionId"), rs.getString("recordId"),
						rs.getString("mediaId")));
			}
		} finally {
			closeResources(pstmt, rs);
		}
		return medias;
	}

	public void removeLabelUsers(int labelId, Connection conn) throws SQLException {
		update("DELETE FROM " + labelUserTable + " WHERE labelId = ?", conn, labelId);
	}

	public void removeLabelMedias(int labelId, Connection conn) throws SQLException {
		update("DELETE FROM " + labelMediaTable + " WHERE labelId = ?", conn, labelId);
	}

	public void removeLabelMedia(int labelId, String collectionId, String recordId, String mediaId, Connection conn)
			throws SQLException {
		update("DELETE FROM " + labelMediaTable + " WHERE labelId = ? AND collectionId = ? AND recordId = ? AND mediaId = ?",
				conn, labelId, collectionId, recordId, mediaId);
	}

	public void removeLabelMedia(String collectionId, String recordId, String mediaId, Connection conn)
			throws SQLException {
		// No label condition, so the media is removed from every label that holds it.
		update("DELETE FROM " + labelMediaTable + " WHERE collectionId = ? AND recordId = ? AND mediaId = ?", conn,
				collectionId, recordId, mediaId);
	}

	public void removeLabel(int labelId, Connection conn) throws SQLException {
		// Removes only the label row; its user and media rows stay unless removeLabelUsers and
		// removeLabelMedias are called too.
		update("DELETE FROM " + labelTable + " WHERE id = ?", conn, labelId);
	}

	private int update(String sql, Connection conn, Object... values) throws SQLException {
		PreparedStatement pstmt = null;
		try {
			pstmt = conn.prepareStatement(sql);
			set(pstmt, values);
			return pstmt.executeUpdate();
		} finally {
			closeResources(pstmt);
		}
	}

	/**
	 * Binds each value with setObject, starting at placeholder 1, in the order given.
	 */
	private static void set(PreparedStatement pstmt, Object... values) throws SQLException {
		for (int i = 0; i < values.length; i++) {
			pstmt.setObject(i + 1, values[i]);
		}
	}
}
