/*
 * Declares per-user folder access: listing a User's folders and saving or deleting one Folder.
 */
package com.selmevia.insight.core.dao;

import com.selmevia.insight.core.domain.Folder;
import com.selmevia.insight.core.domain.User;

import java.util.List;

public interface FoldersDao {

    public List<Folder> getFolders(User user);
    
    public void saveFolder(Folder folder);
    
    public void deleteFolder(Folder folder);
}
