package com.selmevia.orion.editor.support;

import com.talrabex.insight.server.ImageFile;
import com.talrabex.insight.server.security.MediaSecurityIOException;
import com.selmevia.inscribe.domain.Collection;
import com.selmevia.inscribe.domain.ImageResFile;
import com.selmevia.inscribe.domain.Lps;
import com.selmevia.inscribe.domain.LunaCollectionId;
import com.selmevia.inscribe.domain.Media;
import com.selmevia.inscribe.domain.MediaBatch;
import com.selmevia.inscribe.domain.MediaBatchElement;
import com.selmevia.orion.editor.domain.MediaVo;
import com.selmevia.orion.editor.media.storage.GoogleStorageService;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * Manages media batches, their files and supplementary files within a collection.
 */
public interface MediaManagerDAO
{

	public void initialize();
	
	/**
	 * gets the default batch name prefix 
	 * @return String: the prefix
	 */
	public abstract String getDefaultBatchNamePrefix();

	/**
	 * gets the moved batch name prefix 
	 * @return String: the prefix
	 */
	public abstract String getMovedBatchNamePrefix();

	/**
	 * gets the copied batch name prefix 
	 * @return String: the prefix
	 */
	public abstract String getCopiedBatchNamePrefix();
	
	/**
	 * gets the book batch prefix 
	 * @return String: the prefix
	 */
	public abstract String getBookBatchPrefix();


	/**
	 * takes a list of media files and adds them to the specified collection and returns the resulting MediaBatch object
	 * 
	 * @param Collection $collection: the collection
	 * @param String $batchName: the name to give the created batch
	 * @param String $description: the description of the batch
	 * @param List $files: the media files to be added
	 * @throws Exception
	 * @return MediaBatch: a new media batch object
	 */
	public abstract MediaBatch createBatch(Collection collection, String batchName, String description, List<File> files) throws Exception;  
	/**
	 * Overload that takes lpsId and an Lps in place of a batch name.
	 */
	public abstract MediaBatch createBatch(Collection collection, String lpsId, Lps lps, String description, List<File> files) throws Exception; 
	
	public abstract MediaBatch createBookBatch(Collection collection, String batchName, String description, List<File> files) throws Exception;
	public abstract MediaBatch createAuthorityBatch(Collection collection, String batchName, String authorityName, String description) throws Exception;
	
	
	/**
	 * gets a batch by id
	 * @param collection - the collection 
	 * @param batchId - the id of the batch
	 * @return MediaBatch: the retrieved batch
	 * @throws Exception
	 */
	public abstract MediaBatch getBatch(Collection collection, long batchId) throws Exception;
	/**
	 * isActive selects which batches the lookup considers.
	 */
	public abstract MediaBatch getBatch(Collection collection, long batchId, boolean isActive) throws Exception;

	public abstract MediaBatch getBatchByName(Collection collection, String batchName) throws Exception; 
	/**
	 * The meaning of the int status values is defined by the implementation; no constants are
	 * declared here.
	 */
	public abstract MediaBatch getBatchByName(Collection collection, String batchName, int status) throws Exception; 
	
	/**
	 * add files to an existing batch
	 * @param collection
	 * @param batchId
	 * @param files - File objects to be added to the batch
	 * @return the updated MediaBatch
	 * @throws Exception
	 */
	public abstract MediaBatch addBatchElements(Collection collection, long batchId, List<File> files) throws Exception;
	/**
	 * Adds supplementary files to one media in the batch. Each file is paired with a string, and
	 * one supplFileType applies to all of them.
	 */
	public abstract MediaBatch addBatchElements(Collection collection, long batchId, long mediaId, Map<File, String> supplFileData, String supplFileType) throws Exception;
	
	
	/**
	 * deletes a batch from a Collection and its associated files, returns the deleted files
	 * 
	 * @param Collection $collection: the collection
	 * @param long $batchId: the id of the batch to be deleted
	 * @throws Exception
	 * @return List: the deleted files
	 */
	public abstract List<String> deleteBatch(Collection collection, long batchId) throws Exception;
	
	
	/**
	 * Returns a boolean result instead of the removed paths that deleteBatch returns.
	 */
	public abstract boolean deleteMedia(Collection collection, long mediaId) throws Exception;
	

	/**
	 * gets a list of batches in a collection
	 * @param collection
	 * @return the list of MediaBatch objects
	 * @throws Exception
	 */
	public abstract List<MediaBatch> getBatchList(Collection collection) throws Exception; 
	public abstract List<MediaBatch> getBatchList(Collection collection, int status) throws Exception;

	
	public abstract List<MediaBatch> getBatchListByUser(Collection collection, long userId) throws Exception; 
	
	/**
	 * Declares MediaSecurityIOException, not the general Exception the other methods declare.
	 */
	public abstract List<ImageFile> uploadMediaFiles(List<ImageFile> uploadFiles, String folder, String orgName) throws MediaSecurityIOException;
	
	public abstract MediaBatch getBatchByLps(Collection collection, String lpsId) throws Exception;
	
	
	public abstract List<MediaBatch> getBatchesByAuthorityName(Collection collection, String authorityName) throws Exception;
	
	public abstract boolean moveMediaFiles(Media sourceMedia, Media targetMedia) throws Exception;
	/**
	 * overwrite chooses whether existing target files are replaced; the two-argument form leaves
	 * that to the implementation.
	 */
	public abstract boolean moveMediaFiles(Media sourceMedia, Media targetMedia, boolean overwrite) throws Exception;
	
	public abstract String generateLocalFilePath(Media media, ImageResFile resFile);
	
	public abstract String getBaseMediaURL();
	
	public abstract GoogleStorageService getGoogleStorageService();

	public abstract boolean deleteSourceFile(long batchId, MediaVo mediaVo, MediaBatchElement element, LunaCollectionId collectionId);
	/**
	 * The hasResourceList variants take one extra flag; the shorter forms leave its value to the
	 * implementation.
	 */
	public abstract boolean deleteSourceFile(long batchId, MediaVo mediaVo, MediaBatchElement element, LunaCollectionId collectionId, boolean hasResourceList);
	public abstract boolean deleteSupplFile(long batchId, MediaVo mediaVo, MediaBatchElement element, LunaCollectionId collectionId);
	public abstract boolean deleteSupplFile(long batchId, MediaVo mediaVo, MediaBatchElement element, LunaCollectionId collectionId, boolean hasResourceList);
	
	public abstract List<MediaBatchElement> getSupplBatchElements(long batchId, long mediaId, LunaCollectionId collectionId);
	public abstract MediaBatchElement getSupplBatchElementById(long batchId, long mediaId, long elementId, LunaCollectionId collectionId);
	
	public abstract String getSupplDownloadUrl(long batchId, MediaVo media, MediaBatchElement element, LunaCollectionId collectionId);
	public abstract File copySupplFile(Media sourceMedia, MediaBatchElement sourceElement, Media targetMedia, MediaBatchElement targetElement) throws Exception;
	
}
