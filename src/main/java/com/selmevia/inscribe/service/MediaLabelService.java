/*
 * Service layer for user labels, which group media entries and can be shared with other users
 * through a map of user keys to BitSets. Each method takes a connection from the MediaLabelDao
 * singleton, runs one or more DAO calls on it and closes it in finally. Reading a label builds it
 * in three steps: the base row, then its media entries, then its shared-user map. Creating a label
 * writes the same three parts in that order. deleteLabelById is the only method that turns off
 * auto-commit and commits its statements together. The other multi-step writes run under the
 * connection's existing commit mode.
 */
package com.selmevia.inscribe.service;

import com.selmevia.inscribe.dao.MediaLabelDao;
import com.selmevia.inscribe.domain.Label;
import com.selmevia.inscribe.domain.Label.LabelMedia;
import com.selmevia.inscribe.domain.Label.PERMISSION;
import com.selmevia.inscribe.domain.Label.labelType;
import com.selmevia.inscribe.domain.LunaCollectionId;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.BitSet;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class MediaLabelService {

    /**
     * Taken from the DAO singleton when the service is constructed and shared by every method of
     * this instance.
     */
    MediaLabelDao mediaLabelDao = MediaLabelDao.getInstance();

    public int createLabel(Label userLabel) throws Exception {

        Connection conn = null;

        try {
            conn = mediaLabelDao.getConnection();

            //create the user-label for specified user
            mediaLabelDao.insertLabel(userLabel, conn);

            // The insert is expected to leave a positive id on the label. Otherwise -1 is
            // returned, and no shared users or media are written.
            if (userLabel.getId() <= 0) {
                return -1;
            }

            // add the users to whom this label is shared with
            if (userLabel.getSharedUsers() != null && !userLabel.getSharedUsers().isEmpty()) {
                mediaLabelDao.addLabelUserMap(userLabel.getId(), userLabel.getSharedUsers(), conn);
            }

            // Each media entry is a separate DAO call on the same connection, made in list order.
            // A null media list writes nothing.
            if (userLabel.getMedias() != null) {
                for (LabelMedia media : userLabel.getMedias()) {
                    mediaLabelDao.addLabelMedia(userLabel.getId(), media.getCollectionIdString(), media.getRecordId(), media.getMediaId(), conn);
                }
            }

            return userLabel.getId();

        } catch (SQLException e) {
            throw e;
        } finally {
            mediaLabelDao.closeConnection(conn);
        }

    }

    public Label getLabelById(int labelId, String iid) throws Exception {
        Label userLabel = null;

        Connection conn = null;

        try {
            conn = mediaLabelDao.getConnection();

            // get base label information
            userLabel = mediaLabelDao.getLabelById(labelId, conn);

            // When no label matches, null is returned without querying media or shared users.
            if (userLabel != null) {

                List<LabelMedia> labelMediaIds;
                // get all medias associated with this label
                if (StringUtils.isNotEmpty(iid)) {
                    labelMediaIds = mediaLabelDao.getLabelMediaIds(labelId, iid, conn);
                } else {
                    labelMediaIds = mediaLabelDao.getLabelMediaIds(labelId, conn);
                }
                userLabel.setMedias(labelMediaIds);

                // get all users to whom this label is shared with
                Map<String, BitSet> sharedUserMap = mediaLabelDao.getLabelUsers(labelId, conn);
                userLabel.setSharedUsers(sharedUserMap);
            }

        } finally {
            mediaLabelDao.closeConnection(conn);
        }

        return userLabel;
    }

    public List<LabelMedia> getMediasByLabelIds(List<String> labelIds, String userId, String iid) throws Exception {
        Connection conn = null;

        List<LabelMedia> labelMediaIds = null;

        // A null or empty id list returns null without opening a connection, so callers must
        // handle null rather than an empty list.
        if (CollectionUtils.isNotEmpty(labelIds)) {
            try {
                conn = mediaLabelDao.getConnection();

                // get all medias associated with the given labels
                labelMediaIds = mediaLabelDao.getMediasByLabelIds(labelIds, userId, iid, conn);
            } finally {
                mediaLabelDao.closeConnection(conn);
            }
        }

        return labelMediaIds;
    }

    public Label getLabelByName(int userId, String labelName) throws Exception {
        Label userLabel = null;

        Connection conn = null;

        try {
            conn = mediaLabelDao.getConnection();

            // get base label information
            userLabel = mediaLabelDao.getLabelByName(userId, labelName, conn);

            // Builds the label the same way as getLabelById, except that it always loads all
            // media, with no iid filter.
            if (userLabel != null) {

                // get all medias associated with this label
                List<LabelMedia> labelMediaIds = mediaLabelDao.getLabelMediaIds(userLabel.getId(), conn);
                userLabel.setMedias(labelMediaIds);

                // get all users to whom this label is shared with
                Map<String, BitSet> sharedUserMap = mediaLabelDao.getLabelUsers(userLabel.getId(), conn);
                userLabel.setSharedUsers(sharedUserMap);

            }

        } finally {
            mediaLabelDao.closeConnection(conn);
        }

        return userLabel;
    }

    public List<LabelMedia> getAllLabeledMedias(String lunaCollectionId) throws Exception {

        Connection conn = null;

        try {
            conn = mediaLabelDao.getConnection();

            // get all medias associated for labels in the this collection
            return mediaLabelDao.getAllLabelMediaIds(lunaCollectionId, conn);

        } finally {
            mediaLabelDao.closeConnection(conn);
        }

    }

    public List<Label> getLabelsByMedia(int userId, LunaCollectionId collectionId, String mediaId) throws Exception {

        List<Label> labelList = null;

        Connection conn = null;

        try {
            conn = mediaLabelDao.getConnection();

            // The DAO takes the string form of the collection id. A null collectionId throws
            // NullPointerException here, after the connection is open, and finally still closes
            // it.
            labelList = mediaLabelDao.getLabelsForMedia(userId, collectionId.toString(), mediaId, conn);

        } finally {
            mediaLabelDao.closeConnection(conn);
        }

        return labelList;

    }

    public List<String> getLabelsByMediaList(int userId, List<LabelMedia> labelMediaList) throws Exception {
        List<String> labelList = null;

        Connection conn = null;

        try {
            conn = mediaLabelDao.getConnection();

            labelList = mediaLabelDao.getLabelIdsForMedias(userId, labelMediaList, conn);

        } finally {
            mediaLabelDao.closeConnection(conn);
        }

        return labelList;
    }

    public List<Label> getLabelsByRecord(int userId, LunaCollectionId collectionId, String recordId) throws Exception {

        List<Label> labelList = null;

        Connection conn = null;

        try {
            conn = mediaLabelDao.getConnection();

            labelList = mediaLabelDao.getLabelsForRecord(userId, collectionId.toString(), recordId, conn);

        } finally {
            mediaLabelDao.closeConnection(conn);
        }

        return labelList;

    }

    public List<Label> getLabelsByUser(int userId, labelType type) throws Exception {

        List<Label> labelList = null;

        Connection conn = null;

        try {
            conn = mediaLabelDao.getConnection();

            // The enum itself goes to getLabelsByOwner, while getLabelsByType passes
            // type.toString() to a different DAO query.
            labelList = mediaLabelDao.getLabelsByOwner(userId, type, conn);

        } finally {
            mediaLabelDao.closeConnection(conn);
        }

        return labelList;

    }

    public List<Label> getLabelsForUser(int userId) throws Exception {

        List<Label> labelList = null;

        Connection conn = null;

        try {
            conn = mediaLabelDao.getConnection();

            labelList = mediaLabelDao.getLabelsForUser(userId, conn);

        } finally {
            mediaLabelDao.closeConnection(conn);
        }

        return labelList;

    }

    public List<Label> getLabelsByType(int userId, labelType type) throws Exception {

        List<Label> labelList = null;

        Connection conn = null;

        try {
            conn = mediaLabelDao.getConnection();

            // The label type is sent as its string form. The overload below adds a permission
            // filter to the same query.
            labelList = mediaLabelDao.getLabelsForUserByType(userId, type.toString(), conn);

        } finally {
            mediaLabelDao.closeConnection(conn);
        }

        return labelList;

    }

    public List<Label> getLabelsByType(int userId, labelType type, PERMISSION permissionType) throws Exception {

        List<Label> labelList = null;

        Connection conn = null;

        try {
            conn = mediaLabelDao.getConnection();

            labelList = mediaLabelDao.getLabelsForUserByType(userId, type.toString(), permissionType, conn);

        } finally {
            mediaLabelDao.closeConnection(conn);
        }

        return labelList;

    }

    public boolean updateLabel(Label userLabel) throws Exception {

        // The method returns false only when the DAO itself reports false. Failures arrive as
        // exceptions instead.
        boolean isUpdated = false;

        Connection conn = null;

        try {
            conn = mediaLabelDao.getConnection();

            //update the user-label for specified user
            isUpdated = mediaLabelDao.updateLabel(userLabel, conn);

        } finally {
            mediaLabelDao.closeConnection(conn);
        }

        return isUpdated;
    }

    public boolean updateLabelUser(int labelId, Map<String, BitSet> userList, boolean isAdd) throws Exception {

        boolean isUpdated = false;

        Connection conn = null;

        try {
            conn = mediaLabelDao.getConnection();

            // With isAdd false, the call replaces the sharing: every existing shared user is
            // removed, then userList is added. With isAdd true, userList is added to the current
            // users. In both cases the result comes only from addLabelUserMap.
            if (!isAdd) {
                mediaLabelDao.removeLabelUsers(labelId, conn);
            }

            isUpdated = mediaLabelDao.addLabelUserMap(labelId, userList, conn);

        } finally {
            mediaLabelDao.closeConnection(conn);
        }

        return isUpdated;
    }

    public boolean updateLabelMedia(int labelId, List<LabelMedia> mediaList, boolean isAdd) throws Exception {

        boolean isUpdated = false;

        Connection conn = null;

        try {
            conn = mediaLabelDao.getConnection();

            // Each entry is added or removed by its own DAO call, in list order. A null mediaList
            // throws NullPointerException.
            if (isAdd) {
                for (LabelMedia media : mediaList) {
                    mediaLabelDao.addLabelMedia(labelId, media.getCollectionIdString(), media.getRecordId(), media.getMediaId(), conn);
                }
            } else {
                for (LabelMedia media : mediaList) {
                    mediaLabelDao.removeLabelMedia(labelId, media.getCollectionIdString(), media.getRecordId(), media.getMediaId(), conn);
                }
            }

            // True means only that every DAO call returned without throwing. It does not report
            // how many rows changed.
            isUpdated = true;

        } finally {
            mediaLabelDao.closeConnection(conn);
        }

        return isUpdated;
    }

    public boolean removeFromLabel(String iid, String recordId, String mediaId) throws Exception {

        boolean isUpdated = false;

        Connection conn = null;

        try {
            conn = mediaLabelDao.getConnection();

            // Uses the DAO overload keyed by iid, record id and media id, with no label id.
            mediaLabelDao.removeLabelMedia(iid, recordId, mediaId, conn);

            isUpdated = true;

        } finally {
            mediaLabelDao.closeConnection(conn);
        }

        return isUpdated;
    }

    public boolean deleteLabelById(int labelId) throws Exception {

        Connection conn = null;

        try {
            conn = mediaLabelDao.getConnection();

            // Auto-commit is switched off so that the three removals become visible together at
            // the commit. The order is shared users, then media links, then the label row itself.
            conn.setAutoCommit(false);

            //delete the record for all shared user
            mediaLabelDao.removeLabelUsers(labelId, conn);

            //delete medias associated with label
            mediaLabelDao.removeLabelMedias(labelId, conn);

            //delete the user-label for specified user
            mediaLabelDao.removeLabel(labelId, conn);

            // If any step throws, this commit is not reached, and the exception propagates after
            // closeConnection.
            conn.commit();

        } finally {
            mediaLabelDao.closeConnection(conn);
        }

        // The method returns true whenever no exception was thrown. Failures surface only as
        // exceptions.
        return true;
    }
}
