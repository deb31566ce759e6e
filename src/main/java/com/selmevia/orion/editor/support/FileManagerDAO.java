/*
 * Declares file storage operations keyed by collection id: looking up a file by entity name and
 * key, listing ids, building full paths, saving files with or without an entity type, and
 * initializing or shutting down the manager.
 */
package com.selmevia.orion.editor.support;

import com.selmevia.inscribe.domain.LunaCollectionId;
import com.selmevia.orion.editor.domain.Template;

import java.io.File;
import java.io.IOException;
import java.util.Collection;

public interface FileManagerDAO {
	
	public String getFile(LunaCollectionId collectionId, String entityName, String key) throws IOException;
	
	public Collection<LunaCollectionId> listFiles(LunaCollectionId collectionId);
	
	public String getFullPath(LunaCollectionId collectionId, String type, String filename);
	
	public void saveFile(LunaCollectionId collectionId, File file);
	
	public void saveFile(LunaCollectionId collectionId, Template.entityType type, File file);
	
	public void initializeManager(LunaCollectionId collectionId);
	
	public void initializeManager();
	
	public void shutdown();

}
