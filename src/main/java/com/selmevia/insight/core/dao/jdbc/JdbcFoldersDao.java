/*
 * Reads, saves and deletes a user's folders through the inherited JDBC helpers. Each SQLException
 * is logged by message, printed with its stack trace and rethrown as a Spring
 * DataRetrievalFailureException naming the user or folder id.
 */
package com.selmevia.insight.core.dao.jdbc;

import com.selmevia.insight.core.dao.FoldersDao;
import com.selmevia.insight.core.domain.Folder;
import com.selmevia.insight.core.domain.User;

import java.sql.SQLException;
import java.util.List;

import org.springframework.dao.DataRetrievalFailureException;

public class JdbcFoldersDao extends JdbcBaseDao implements FoldersDao {

    @Override
    public List<Folder> getFolders(User user) {
        try {
            // Loads every Folder whose userId matches the user's id, boxed as Integer for the
            // helper; the raw List cast adapts the helper's return type.
            return (List) constructObjects(Folder.class, "userId", Integer.valueOf(user.getId()));
        } catch (SQLException e) {
            log.error(e.getMessage());
            e.printStackTrace();
            throw new DataRetrievalFailureException("Unexpected error, unable to retrieve Folders for User id="+user.getId(), e);
        }
    }

    @Override
    public void deleteFolder(Folder folder) {
        try {
            deleteObject(folder);
        } catch (SQLException e) {
            log.error(e.getMessage());
            e.printStackTrace();
            throw new DataRetrievalFailureException("Unexpected error, unable to delete folder with id="+folder.getId(), e);
        }
    }

    @Override
    public void saveFolder(Folder folder) {
        try {
            saveObject(folder);
        } catch (SQLException e) {
            log.error(e.getMessage());
            e.printStackTrace();
            throw new DataRetrievalFailureException("Unexpected error, unable to save folder with id="+folder.getId(), e);
        }
    }
}
